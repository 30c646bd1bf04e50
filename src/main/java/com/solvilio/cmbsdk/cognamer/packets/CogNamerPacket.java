/*
 * Base packet type that parses a received datagram into a typed packet and turns a packet back
 * into bytes. fromBytes reads the header, picks a subclass by command code, then fills its records
 * list by calling CogNamerRecord.fromStream repeatedly. createPacketBuffer writes a fixed 8-byte
 * header, a varint record-data length and each record's bytes in list order. Subclass constructors
 * set command and add records to the shared list before sending.
 */
package com.solvilio.cmbsdk.cognamer.packets;

import com.solvilio.cmbsdk.cognamer.CogNamerNode;
import com.solvilio.cmbsdk.cognamer.records.CogNamerRecord;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class CogNamerPacket extends CogNamerNode {

    /**
     * length only holds the value read by fromBytes; createPacketBuffer computes its own record
     * length and does not store it here.
     */
    protected int length, flags, error;
    protected int command;
    /**
     * Package-private so subclass constructors and fromBytes can add records directly; the order
     * of this list is the order on the wire.
     */
    ArrayList<CogNamerRecord> records = new ArrayList<>();

    CogNamerPacket() {
        this.flags = FlagType.NONE;
        this.error = ErrorCode.SUCCESS;
    }

    /**
     * Returns null when the magic or version doesn't match, or when any step throws, including
     * record parsing. The header is a 4-byte magic, a version byte that must be 4, a flags byte,
     * then command, error and length as varints. Records are read until no bytes remain. Reads
     * past the end give 0, so a buffer shorter than four bytes reads a magic of 0 and fails the
     * check.
     */
    public static CogNamerPacket fromBytes(byte[] packetBuffer, int packetSize) {
        ByteArrayInputStream stream = new ByteArrayInputStream(packetBuffer, 0, packetSize);

        try {
            long protocolMagic = readUInt32(stream);
            if (protocolMagic != 1296975683) return null;

            long protocolVersion = readUInt8(stream);
            if (protocolVersion != 4) return null;

            int flags = (int) readUInt8(stream);
            int command = (int) readVarint(stream);

            CogNamerPacket newPacket;

            switch(command) {
                case CommandType.HELLO:
                    newPacket = new HelloPacket();
                    break;
                case CommandType.BOOTUP:
                    newPacket = new BootupPacket();
                    break;
                case CommandType.IDENTIFY:
                    newPacket = new IdentifyPacket();
                    break;
                case CommandType.IP_ASSIGN:
                    newPacket = new IpAssignPacket();
                    break;
                case CommandType.FACTORY_RESET:
                    newPacket = new FactoryResetPacket();
                    break;
                case CommandType.SET_ATTRIBUTE:
                    newPacket = new SetAttributePacket();
                    break;
                case CommandType.QUERY_CACHE:
                    newPacket = new QueryCachePacket();
                    break;
                case CommandType.RESTART:
                    newPacket = new RestartPacket();
                    break;
                case CommandType.GET_ATTRIBUTE:
                    newPacket = new GetAttributePacket();
                    break;
                case CommandType.RESET_PASSWORD:
                    newPacket = new ResetPasswordPacket();
                    break;
                case CommandType.FLASH:
                    newPacket = new FlashPacket();
                    break;
                case CommandType.NOOP:
                    newPacket = new NoopPacket();
                    break;
                // Unknown command codes still parse, as a plain base packet that keeps the raw
                // code.
                default:
                    newPacket = new CogNamerPacket();
                    newPacket.command = command;
                    break;
            }

            newPacket.flags = flags;
            newPacket.error = (int) readVarint(stream);
            newPacket.length = (int) readVarint(stream);

            while(stream.available()>0) {
                CogNamerRecord newRecord = CogNamerRecord.fromStream(stream);

                if(newRecord != null) {
                    newPacket.records.add(newRecord);
                }
            }

            return newPacket;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public byte[] createPacketBuffer() {
        byte[] packetArray = new byte[8]; // Always 8 bytes at the beginning of the packet
        packetArray[0] = 'C';
        packetArray[1] = 'G';
        packetArray[2] = 'N';
        packetArray[3] = 'M';
        packetArray[4] = 4;
        // flags, command and error are each cast to one byte, so only their low 8 bits are
        // written.
        packetArray[5] = (byte) flags;
        packetArray[6] = (byte) command;
        packetArray[7] = (byte) error;

        // Starts at 512 bytes and grows when the combined record data needs more room.
        byte[] sharedByteArray = new byte[512];
        int totalLengthBytes = 0;

        for(CogNamerRecord record : records) {
            byte[] recordBuffer = record.createPacketBuffer();
            // Grows to double the current size or to exactly what is needed, whichever is larger.
            // At 500 used bytes with a 600-byte record, doubling 512 gives 1024 but 1100 is
            // needed, so 1100 is used.
            if (totalLengthBytes + recordBuffer.length > sharedByteArray.length) {
                sharedByteArray = Arrays.copyOf(sharedByteArray, Math.max(sharedByteArray.length * 2, totalLengthBytes + recordBuffer.length));
            }

            System.arraycopy(recordBuffer, 0, sharedByteArray, totalLengthBytes, recordBuffer.length);
            totalLengthBytes += recordBuffer.length;
        }

        byte[] writableRecordData = new byte[totalLengthBytes];
        System.arraycopy(sharedByteArray, 0, writableRecordData, 0, totalLengthBytes);

        // With no records this is a single zero byte, making the whole packet 9 bytes.
        byte[] beginFrameArray = encodeLength(totalLengthBytes);
        int beginFrameIndex = packetArray.length;

        byte[] packetDataArray = new byte[beginFrameIndex + beginFrameArray.length + writableRecordData.length];

        System.arraycopy(packetArray, 0, packetDataArray,0, beginFrameIndex);
        System.arraycopy(beginFrameArray, 0, packetDataArray, beginFrameIndex, beginFrameArray.length);
        System.arraycopy(writableRecordData, 0, packetDataArray, beginFrameIndex + beginFrameArray.length, writableRecordData.length);

        return packetDataArray;
    }
    public int getCommand() {
        return command;
    }
    public int getError() {
        return error;
    }

    public int getFlags() {
        return flags;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the packet's own list, so changes to it change what createPacketBuffer writes.
     */
    public ArrayList<CogNamerRecord> getRecords() {
        return records;
    }

    public void setError(int error) { this.error = error; }

    public void setFlags(int flags) { this.flags = flags; }
}
