/*
 * Maps service names to port numbers in the payload as a run of name and 16-bit port pairs.
 * setServices writes each entry with encodeString and encodeUInt16 in the map's iteration order.
 * getServices reads the pairs back with readVarint, readString and readUInt16 until the payload is
 * used up.
 */
package com.solvilio.cmbsdk.cognamer.records;

import com.solvilio.cmbsdk.cognamer.CogNamerNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * CogNamer Services Record.
 *
 */
public class ServicesRecord extends CogNamerRecord
{
    public ServicesRecord() {
        type = RecordType.SERVICES;
    }
  
    public void setServices(Map<String, Long> services) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Long> entry : services.entrySet()) {
            String serviceName = entry.getKey();
            byte[] nameData = encodeString(serviceName);
            byte[] portData = encodeUInt16(((Long)entry.getValue()).longValue());
            try {
                out.write(nameData);
                out.write(portData);
            } catch (Exception exception) {
            }
        }
        data = out.toByteArray();
    }
  
    public ServicesRecord(Map<String, Long> services) {
        this();
        setServices(services);
    }
  
    public Map<String, Long> getServices() {
        HashMap<String, Long> ports = new HashMap<String, Long>();
        InputStream in = new ByteArrayInputStream(data);
        try {
            // Stops at the end of the payload or at a name length of zero, so entries after a
            // zero-length name are not returned; a repeated name keeps the port read last.
            while (in.available() > 0) {
                int nameLength = (int)readVarint(in);
                if (nameLength == 0) {
                    break;
                }
                String serviceName = readString(in, nameLength);
                long port = readUInt16(in);
                ports.put(serviceName, Long.valueOf(port));
            }
            return ports;
        } catch (Exception exception) {
            return null;
        }
    }
}
