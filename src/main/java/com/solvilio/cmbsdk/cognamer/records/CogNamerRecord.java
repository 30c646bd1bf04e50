/*
 * Parses one type-length-value record from a stream and writes one back out. fromStream reads a
 * type code and a length with readVarint and then exactly that many payload bytes. It picks the
 * subclass for the type from the RecordType codes, or falls back to a plain record that keeps the
 * raw code. It then hands the payload to setData, which subclasses may override to decode fields.
 * createPacketBuffer goes the other way with encodeLength, and the static LinkedList helpers let
 * subclasses build payloads byte by byte and consume them from the front.
 */
package com.solvilio.cmbsdk.cognamer.records;

import com.solvilio.cmbsdk.cognamer.CogNamerNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * CogNamer Record base class for records.
 * 
 * Records consist of a type, length, and data structure representing a particular record type. This is the base class used for parsing records and handling unknown or unimplemented records. To implement a specific type of record, see the derived DeviceTypeRecord class.
 *
 */
public class CogNamerRecord extends CogNamerNode {

    /**
     * Leaves type at 0 and data null; subclasses set type in their own constructors.
     */
    protected CogNamerRecord() {}
          
    /**
     * Returns null rather than a record when the header cannot be read, when the stream ends
     * before len payload bytes arrive, or when len is negative, since the chunk allocation then
     * throws inside the try; callers must check for null.
     */
    public static CogNamerRecord fromStream(InputStream in)
    {
        int type;
        int len;
        try {
            type = (int)readVarint(in);
            len = (int)readVarint(in);
        } catch (Exception e) {
            return null;
        }
        byte [] data;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Caps the read buffer at 1024 bytes whatever len declares; a zero length gives an
            // empty chunk, the loop never runs and the payload is an empty array.
            byte [] chunk = new byte[Math.min(len, 1024)];
            while (buf.size() < len) {
                // Each read asks for no more than is still missing, so bytes of a following record
                // are not consumed; for len 2500, a stream that fills every request is read as
                // 1024, 1024 and 452 bytes.
                int n = in.read(chunk, 0, Math.min(chunk.length, len - buf.size()));
                // A negative count means the stream ended before the payload was complete, so the
                // partial record is dropped.
                if (n < 0) {
                    return null;
                }
                buf.write(chunk, 0, n);
            }
            data = buf.toByteArray();
        } catch (Exception e) {
            return null;
        }

        CogNamerRecord rec;
        // Known codes get their typed subclass, whose constructor sets type. The default branch is
        // listed first but is matched only when no case does, and it keeps the raw code so an
        // unknown record still carries its code and payload.
        switch (type) {
            default:
                rec = new CogNamerRecord();
                rec.type = type;
                break;
            case RecordType.NONE:
                rec = new NoneRecord();
                break;      
            case RecordType.KNOWN_SYSTEMS:
                rec = new KnownSystemsRecord();
                break;
            case RecordType.CREDENTIALS:
                rec = new CredentialsRecord();
                break;      
            case RecordType.DEVICE_TYPE:
                rec = new DeviceTypeRecord();
                break;             
            case RecordType.MAC_ADDRESS:
                rec = new MacAddressRecord();
                break;
            case RecordType.HOST_NAME:
                rec = new HostNameRecord();
                break;       
            case RecordType.IP_ADDRESS:
                rec = new IpAddressRecord();
                break;
            case RecordType.NETWORK_SETTINGS:
                rec = new NetworkSettingsRecord();
                break;
            case RecordType.DESCRIPTION:
                rec = new DescriptionRecord();
                break;
            case RecordType.FIRMWARE_VERSION:
                rec = new FirmwareVersionRecord();
                break;
            case RecordType.MODEL_NUMBER:
                rec = new ModelNumberRecord();
                break;  
            case RecordType.ORDERING_NUMBER:
                rec = new OrderingNumberRecord();
                break;
            case RecordType.LANGUAGE_ID:
                rec = new LanguageIDRecord();
                break;      
            case RecordType.GROUP_NAME:
                rec = new GroupNameRecord();
                break;         
            case RecordType.SERIAL_NUMBER:
                rec = new SerialNumberRecord();
                break;
            case RecordType.SERVICES:
                rec = new ServicesRecord();
                break;
            case RecordType.COMMENTS:
                rec = new CommentsRecord();
                break;
        }
        // Runs after construction through the overridable setData, so a subclass such as
        // CredentialsRecord decodes its fields from the received bytes.
        rec.setData(data);
        return rec;
    }
          
    protected static void addByte(LinkedList<Byte> list, byte b) {
        list.add(Byte.valueOf(b));
    }
  
    protected static void addBytes(LinkedList<Byte> list, byte[] bytes) {
        for (byte b : bytes) {
            list.add(Byte.valueOf(b));
        }
    }
    
    protected static byte[] toByteArray(LinkedList<Byte> list)
    {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i).byteValue();
        }
        return bytes;
    }
    
    /**
     * Removes count bytes from the front of the list; if fewer remain, pollFirst returns null and
     * unboxing it throws NullPointerException, which NetworkSettings.parse catches.
     */
    protected static byte[] pollBytes(LinkedList<Byte> list, int count) {
        byte [] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = list.pollFirst();
        }
        return bytes;
    }
    /**
     * Reads a one-byte length taken as unsigned (0 to 255), then that many bytes as US-ASCII; for
     * 3 followed by the bytes of "com" it returns "com" and leaves the list just past them.
     */
    protected static String pollString(LinkedList<Byte> list) {
        int len = list.pollFirst().byteValue() & 0xFF;
        byte [] bytes = pollBytes(list, len);
        try {
            return new String(bytes, "US-ASCII");
        } catch (Exception e) {
            return "";
        }
    }
  
    /**
     * Lays out the type header, the length header and the payload back to back; data must be
     * non-null here because data.length is read directly.
     */
    public byte[] createPacketBuffer()
    {
        byte[] typeBytes = encodeLength(type);
        byte[] lengthBytes = encodeLength(getLength());
        byte[] data = this.data;
        byte[] packet = new byte[typeBytes.length + lengthBytes.length + data.length];
      
        System.arraycopy(typeBytes, 0, packet, 0, typeBytes.length);
        System.arraycopy(lengthBytes, 0, packet, typeBytes.length, lengthBytes.length);
        System.arraycopy(data, 0, packet, typeBytes.length + lengthBytes.length, data.length);
      
        return packet;
    }
    public int getLength() {
        return (data != null) ? data.length : 0;
    }
    public byte[] getData() {
        return data;
    }
    public int getType() {
        return type;
    }
    /**
     * Stores the caller's array itself, not a copy, and getData returns that same array.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
    /**
     * RecordType code for known subclasses, or the raw code read from the stream for unknown ones.
     */
    protected int type;
    /**
     * Payload without the type and length header; null in subclasses whose no-argument constructor
     * sets none.
     */
    protected byte [] data;
}
