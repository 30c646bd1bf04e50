/*
 * Turns bytes, fed one at a time to parseByte, into a DmccMessage and returns the new state after
 * each byte. A header of two bars comes first, with an optional checksum-type number, colon-led
 * command and response ids and an optional ';' flag; it ends with '>' for a command or a bracketed
 * status code for a response. A backslash-escaped payload ended by CR LF follows. At FOOTER_LF,
 * bytes are ignored until startBinaryData ends the message or moves to BINARY_DATA. The byte after
 * a finished or failed message replaces the message object, so getMessage must be read first.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DmccParser {

    enum ParserState {
        EMPTY,                  // no message has been parsed yet
        ERROR,                  // error occurred

        AT_HEADER_END,          // message header has been parsed
        AT_MESSAGE_END,         // message footer has been parsed, the parsing is finished

        HEADER_BAR1,            // message header: the first bar is parsed, second bar follows
        HEADER_BAR2,            // message header: the second bar is parsed, number/colon/semicolon/'>'/'[' follows

        HEADER_CHECKSUM_TYPE,   // message header: checksum type is parsed
        HEADER_COLON1,          // message header: colon followed by command id
        HEADER_COMMAND_ID,      // message header: command number is parsed
        HEADER_SEMICOLON,       // message header: semicolon (response mode flag follows)
        HEADER_RESP_MODE_FLAG,  // message header: response mode flag
        HEADER_COMMAND_END,     // message header: command end is parsed
        PAYLOAD,                // message payload
        CHECKSUM,               // message checksum
        FOOTER_CR,              // message footer: CR character
        FOOTER_LF,              // message footer: LF character

        HEADER_COLON2,          // message header: colon followed by response id
        HEADER_RESPONSE_ID,     // message header: response id is parsed
        STATUS_OPEN_BRACKET,    // response status: opening bracket character
        STATUS_CODE,            // response status: status code
        STATUS_CLOSE_BRACKET,   // response status: closing bracket character
        BINARY_DATA,            // binary data sent with message

        HEADER_FIRST_NUM        // message header: the first number is parsed, following can be colon/semicolon/'>'/'['
    }

    /**
     * Current grammar position; only setState writes it, and reportError forces ERROR so the next
     * parseByte starts over.
     */
    private ParserState state;
    /**
     * Set by the first header number; reset restores NoChecksum, so a header without that number
     * never strips a checksum byte.
     */
    private ChecksumType checksumType;
    private DmccMessage message;
    /**
     * Digits of the header number being read; each field clears it on its first digit, except the
     * checksum-type number, which relies on reset having cleared it.
     */
    private StringBuilder token;
    /**
     * Decoded payload as boxed Byte values in arrival order, turned into the payload string at the
     * footer and then cleared.
     */
    private List payloadBytes;
    /**
     * Last decoded payload byte, removed from the payload when the checksum type is XorAtFooter;
     * zero otherwise.
     */
    private byte checksum;
    /**
     * True while a backslash has been read and the byte after it is not yet decoded.
     */
    private Boolean escaped;
    private Charset ascii;
    /**
     * Binary bytes still expected after startBinaryData; reaching zero ends the message.
     */
    private int remainingBinary;
    private int declaredLength;
    private Logger logger;

    DmccParser(Logger logger) {
        // The token and list must exist before reset runs, because reset clears them in place; the
        // logger is assigned afterwards and may be null.
        message = new DmccMessage();
        ascii = Charset.forName("US-ASCII");
        token = new StringBuilder();
        payloadBytes = new ArrayList();

        reset();
        this.logger = logger;
    }

    /**
     * Values below 32 print as hex, such as <0x0A>. Since Java bytes are signed, bytes above 0x7F
     * also take this path, such as <0x80>. Other bytes print as their ASCII character; first says
     * which header bar was expected.
     */
    private void reportUnexpectedByte(Boolean first, byte b) {
        reportError(String.format("unexpected byte: %s (%s | is expected)",
                (b < 32) ? String.format("<0x%02X>", b) : new String(new byte[] {b}, ascii),
                (first) ? "first" : "second"));
    }

    private Boolean parseChecksumType(String token) {
        // Only the exact tokens 0 and 1 are accepted, so 01 or 10 fail even though one of them has
        // value 1.
        if (token.equals("0")) {
            checksumType = ChecksumType.NoChecksum;
            return true;

        } else if (token.equals("1")) {
            checksumType = ChecksumType.XorAtFooter;
            return true;
        }
        reportError(String.format("invalid checksum type: %s", token));
        return false;
    }

    /**
     * The token holds only digits here, so parsing fails only past the int range, e.g. 2147483648,
     * which becomes a parse error.
     */
    private Boolean parseCommandId(String token) {
        try {
            message.setCommandId(Integer.parseInt(token));
            return true;

        } catch (NumberFormatException ex) {
            reportError(String.format("invalid command id: %s", token));
            return false;
        }
    }

    private Boolean parseResponseId(String token) {
        try {
            message.setResponseId(Integer.parseInt(token));
            return true;

        } catch (NumberFormatException ex) {
            reportError(String.format("invalid response id: %s", token));
            return false;
        }
    }

    /**
     * setStatus maps the number to a constant itself, so an unknown code still succeeds here and
     * only yields INVALID_STATUS_CODE.
     */
    private Boolean parseStatusCode(String token) {
        try {
            message.setStatus(Integer.parseInt(token));
            return true;

        } catch (NumberFormatException ex) {
            reportError(String.format("invalid status code: %s", token));
            return false;
        }
    }

    private void log(String item, String message) {
        if (logger != null && logger.isEnabled()) {
            logger.log(item, message);
        }
    }

    /**
     * Callers check the resulting ERROR state or the false result so that no further transition
     * happens for the current byte.
     */
    private void reportError(String details) {
        log("DMCC parser", String.format("parse error: %s", details));
        setState(ParserState.ERROR);
    }

    /**
     * Runs at the start of every parseByte, so a finished, failed or unstarted parse begins a
     * fresh message with the incoming byte; FOOTER_LF and BINARY_DATA are left alone so the
     * message survives.
     */
    private void resetIfNeeded() {
        if (state == ParserState.EMPTY || state == ParserState.AT_MESSAGE_END)
            reset();

        if (state == ParserState.ERROR)
            reset();
    }

    /**
     * Only reached in BINARY_DATA, where startBinaryData made the count positive, so it hits
     * exactly zero; e.g. with 3 expected, the third byte gives AT_MESSAGE_END.
     */
    private void writeBinaryByte (byte b) {
        message.getBinaryData().write(b);
        remainingBinary--;
        if (remainingBinary == 0)
           setState(ParserState.AT_MESSAGE_END);
    }

    /**
     * A backslash arms escaped, and the next byte maps n, t, r, quote, bar or another backslash to
     * LF, tab, CR, quote, bar or one backslash. It also finishes the footer while the state is
     * FOOTER_CR.
     */
    private void parsePayloadByte(byte b) {
        switch (b) {
            case '\\':
                if (escaped) {
                    payloadBytes.add((byte)'\\');
                    escaped = false;
                } else {
                    escaped = true;
                }
                break;
            case 'n':
                if (escaped) {
                    payloadBytes.add((byte)'\n');
                    escaped = false;
                } else {
                    payloadBytes.add(b);
                }
                break;
            // A raw CR is taken as the footer candidate; if no LF follows, it is kept as payload.
            // A pending backslash before it is kept as a literal.
            case '\r':
                if (state != ParserState.FOOTER_CR) {
                    // first \r seen, this should be the footer CR
                    if (escaped) {
                        payloadBytes.add((byte)'\\');
                        escaped = false;
                    }
                    setState(ParserState.FOOTER_CR);
                } else {
                    // Reached when parseByte passes on a second CR in FOOTER_CR, so the earlier CR
                    // is stored and the new one stays pending; e.g. a, CR, CR, LF ends with
                    // payload a plus one CR.
                    payloadBytes.add((b));
                }
                break;
            case '\n':
                if (state == ParserState.FOOTER_CR) {
                    // The state is set before the checksum check so that reportError can overwrite
                    // it; the ERROR test below then skips building the payload.
                    setState(ParserState.FOOTER_LF);
                    if (checksumType == ChecksumType.XorAtFooter) {
                        // The checksum is the last decoded byte, so decoded bytes a, b, X give
                        // checksum X and payload ab; an empty list is an error.
                        if (payloadBytes.size() < 1) {
                            reportError ("missing checksum byte");
                        } else {
                            checksum = (Byte) payloadBytes.get(payloadBytes.size() - 1);
                            payloadBytes.remove(payloadBytes.size() - 1);
                        }
                    }

                    if (state != ParserState.ERROR) {
                        message.setPayload(new String(toByteArray(payloadBytes), ascii));
                        payloadBytes.clear();
                    }
                } else {
                    // An LF not preceded by CR is ordinary payload.
                    payloadBytes.add(b);
                }

                break;
            case 't':
                if (escaped) {
                    payloadBytes.add((byte)'\t');
                    escaped = false;
                } else {
                    payloadBytes.add(b);
                }
                break;
            case '"':
                if (escaped) {
                    payloadBytes.add((byte)'"');
                    escaped = false;
                } else {
                    payloadBytes.add(b);
                }
                break;
            case '|':
                if (escaped) {
                    payloadBytes.add((byte)'|');
                    escaped = false;
                } else {
                    payloadBytes.add(b);
                }
                break;
            case 'r':
                if (escaped) {
                    payloadBytes.add((byte)'\r');
                    escaped = false;
                } else {
                    payloadBytes.add(b);
                }
                break;
            default:
                // Unknown escapes keep both bytes, e.g. a backslash then x stays as two bytes, and
                // only a log entry records it.
                if (escaped) {
                    payloadBytes.add((byte)'\\');
                    payloadBytes.add(b);
                    escaped = false;

                    log("DMCC parser", String.format("invalid escaped character: '%d', accepted as '\\%d'", b, b));

                } else {
                    payloadBytes.add(b);
                }
                break;
        }
    }

    /**
     * Unboxes the list; each element is a Byte because only byte values are added to payloadBytes.
     */
    private byte[] toByteArray (List byteList) {
        byte[] bytes = new byte[byteList.size()];
        int i = 0;
        for(Iterator iter = byteList.iterator(); iter.hasNext(); i++)
        {
            bytes[i] = (Byte)iter.next();
        }
        return bytes;
    }

    DmccMessage getMessage() {
        return message;
    }

    ParserState getState() {
        return state;
    }

    int getDeclaredLength() {
        return declaredLength;
    }

    /**
     * A returned ERROR means the current message was dropped, and the next byte must be '|' to
     * start again.
     */
    ParserState parseByte(byte b) {

        resetIfNeeded();
        // Decoding as US-ASCII lets the header checks work on characters; bytes above 0x7F never
        // decode to a digit or header symbol.
        char ch = new String(new byte[] {b}, ascii).charAt(0);

        switch (state) {

            case EMPTY:
                if (b == '|')
                    setState(ParserState.HEADER_BAR1);
                else
                    reportUnexpectedByte(true, b);
                break;

            case HEADER_BAR1:
                if (b == '|')
                    setState(ParserState.HEADER_BAR2);
                else
                    reportUnexpectedByte(false, b);
                break;

            // A digit starts the checksum-type number, while ':', ';', '>' or '[' skip it; e.g.
            // ||1:5> reads checksum type 1 and then command 5.
            case HEADER_BAR2:
                if (Character.isDigit(ch)) {
                    token.append(ch);
                    setState(ParserState.HEADER_FIRST_NUM);
                } else if (ch == ':') {
                    setState(ParserState.HEADER_COLON1);
                } else if (ch == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (ch == '>') {
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (ch == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError (String.format("invalid character after second bar: 0x%02X", b));
                }
                break;

            case HEADER_FIRST_NUM:
                if (Character.isDigit(ch)) {
                    token.append(ch);
                } else {
                    // The number ends at the first non-digit, which is then checked as the
                    // separator.
                    if (parseChecksumType(token.toString())) {
                        if (ch == ':') {
                            setState(ParserState.HEADER_COLON1);
                        } else if (ch == ';') {
                            setState(ParserState.HEADER_SEMICOLON);
                        } else if (ch == '>') {
                            message.setMessageType(MessageType.Command);
                            setState(ParserState.HEADER_COMMAND_END);
                        } else if (ch == '[') {
                            message.setMessageType(MessageType.Response);
                            setState(ParserState.STATUS_OPEN_BRACKET);
                        } else {
                            reportError (String.format("invalid character after header number: 0x%02X", b));
                        }
                    }
                }
                break;

            case HEADER_COLON1:
                if (Character.isDigit(ch)) {
                    token.setLength(0);
                    token.append(ch);
                    setState(ParserState.HEADER_COMMAND_ID);
                } else if (ch == ':') {
                    setState(ParserState.HEADER_COLON2);
                } else if (ch == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (ch == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (ch == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError (String.format("invalid character after header colon: 0x%02X", b));
                }
                break;

            case HEADER_COMMAND_ID:
                if (Character.isDigit(ch)) {
                    token.append(ch);
                } else {
                    // Unlike HEADER_COLON1, no colon is accepted here, so a response id can only
                    // be given when the command id is left out.
                    if (parseCommandId(token.toString())){
                        if (ch == ';') {
                            setState(ParserState.HEADER_SEMICOLON);
                        } else if (ch == '>') {
                            message.setMessageType(MessageType.Command);
                            setState(ParserState.HEADER_COMMAND_END);
                        } else if (ch == '[') {
                            message.setMessageType(MessageType.Response);
                            setState(ParserState.STATUS_OPEN_BRACKET);
                        } else {
                            reportError (String.format("invalid character after command id: 0x%02X", b));
                        }
                    }
                }
                break;

            case HEADER_COLON2:
                if (Character.isDigit (ch)) {
                    token.setLength(0);
                    token.append(ch);
                    setState(ParserState.HEADER_RESPONSE_ID);
                } else if (ch == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (ch == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (ch == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError (String.format("invalid character after header colon: 0x%02X", b));
                }
                break;

            case HEADER_RESPONSE_ID:
                if (Character.isDigit(ch)) {
                    token.append(ch);
                } else if (parseResponseId(token.toString())){
                    if (ch == ';') {
                        setState(ParserState.HEADER_SEMICOLON);
                    } else if (ch == '>') {
                        message.setMessageType(MessageType.Command);
                        setState(ParserState.HEADER_COMMAND_END);
                    } else if (ch == '[') {
                        message.setMessageType(MessageType.Response);
                        setState(ParserState.STATUS_OPEN_BRACKET);
                    } else {
                        reportError (String.format("invalid character after response id: 0x%02X", b));
                    }
                }
                break;

            case STATUS_OPEN_BRACKET:
                if (Character.isDigit(ch)) {
                    token.setLength(0);
                    token.append(ch);
                    setState(ParserState.STATUS_CODE);
                } else {
                    reportError (String.format("invalid character after opening bracket: 0x%02X", b));
                }
                break;

            case STATUS_CODE:
                if (Character.isDigit(ch)) {
                    token.append(ch);
                } else if (parseStatusCode(token.toString())){
                    // The status code must end with ']'; e.g. [12] passes 12 to setStatus.
                    if (ch == ']') {
                        setState(ParserState.STATUS_CLOSE_BRACKET);
                    } else {
                        reportError(String.format("invalid character in status code: 0x%02X", b));
                    }
                }
                break;

            case STATUS_CLOSE_BRACKET:
                // The byte after ']' is already payload, so it goes straight to the payload
                // decoder.
                setState(ParserState.PAYLOAD);
                parsePayloadByte(b);
                break;

            // The flag is exactly one digit, 1 or 0, and only '>' may follow it, never '['.
            case HEADER_SEMICOLON:
                if (ch == '1') {
                    message.setResponseMode(ResponseMode.Send);
                    setState(ParserState.HEADER_RESP_MODE_FLAG);
                } else if (ch == '0') {
                    message.setResponseMode(ResponseMode.DoNotSend);
                    setState(ParserState.HEADER_RESP_MODE_FLAG);
                } else {
                    reportError (String.format("invalid character after command id: 0x%02X", b));
                }
                break;

            case HEADER_RESP_MODE_FLAG:
                if (ch == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else {
                    reportError (String.format("invalid character after response mode flag: 0x%02X", b));
                }
                break;

            case HEADER_COMMAND_END:
                // The byte after '>' is the first payload byte; a CR here starts the footer of an
                // empty payload.
                setState(ParserState.PAYLOAD);
                parsePayloadByte(b);
                break;

            case PAYLOAD:
                parsePayloadByte(b);
                break;

            case FOOTER_CR:
                // Any byte other than CR or LF after a CR puts that CR back into the payload and
                // is then decoded normally; CR and LF go to parsePayloadByte, which keeps or
                // finishes the footer.
                if (b != '\n' && b != '\r') {
                    payloadBytes.add((byte)'\r');
                    setState(ParserState.PAYLOAD);
                }
                parsePayloadByte(b);
                break;

            case FOOTER_LF:
                // Bytes are dropped here until startBinaryData changes the state; no reset
                // happens, so the decoded message is kept.
                break;

            case AT_MESSAGE_END:
                break;

            case BINARY_DATA:
                writeBinaryByte(b);
                break;

            default:
                // States with no case above, such as AT_HEADER_END and HEADER_CHECKSUM_TYPE, end
                // in a parse error.
                reportError(String.format("invalid parser state: %s", state.toString()));
                break;
        }

        return state;
    }

    void reset() {
        checksumType = ChecksumType.NoChecksum;
        // The message is replaced instead of cleared, so an object already taken from getMessage
        // keeps its contents.
        message = new DmccMessage();
        setState(ParserState.EMPTY);
        token.setLength(0);
        escaped = false;
        payloadBytes.clear();
        checksum = 0;
        remainingBinary = 0;
        declaredLength = 0;
    }

    void startBinaryData(int length) {
        // A length of zero or less ends the message at once; otherwise a stream sized to the
        // length receives the bytes while BINARY_DATA counts them down.
        if (length > 0) {
            remainingBinary = length;
            message.setBinaryData(new ByteArrayOutputStream(length));
            setState(ParserState.BINARY_DATA);
        }
        else
            setState(ParserState.AT_MESSAGE_END);
    }

    void setDeclaredLength(int declaredLength) {
        this.declaredLength = declaredLength;
    }

    void setState(ParserState state) {
        this.state = state;
    }

    void writeBinaryData(byte[] buffer, int offset, int length) {
        // A chunk larger than the remaining count writes nothing and sets ERROR; e.g. with 4
        // remaining, 6 bytes fail, while exactly 4 complete the message.
        if (remainingBinary < length) {
            setState(ParserState.ERROR);
        } else {
            message.getBinaryData().write(buffer, offset, length);
            remainingBinary -= length;

            if (remainingBinary == 0)
                setState(ParserState.AT_MESSAGE_END);
        }
    }
}
