/*
 * Carries a user name and a password, each scrambled with TextCodec and written through
 * encodeString, and decodes them again whenever a payload is set.
 */
package com.solvilio.cmbsdk.cognamer.records;

import com.solvilio.cmbsdk.cognamer.CogNamerNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * CogNamer Credentials Record.
 *
 */
public class CredentialsRecord extends CogNamerRecord
{
    /**
     * fromStream uses this constructor and then setData, so a payload that fails to parse leaves
     * these defaults in place.
     */
    public CredentialsRecord() {
        this("admin", "");
    }

    @Override
    public void setData(byte[] data) {
        super.setData(data);
        // Reads the two fields in the order the constructor writes them, each as a readVarint
        // length followed by readString; super.setData runs first so the raw payload is kept even
        // when parsing fails.
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try
        {
            String encodedUserName = readString(in, (int)readVarint(in));
            this.userName = TextCodec.decodeString(encodedUserName);
            String encodedPassword = readString(in, (int)readVarint(in));
            this.password = TextCodec.decodeString(encodedPassword);
        }
        catch (Exception exception) {
        }
    }

    public CredentialsRecord(String userName, String password)
    {
        this.type = RecordType.CREDENTIALS;
        this.userName = userName;
        this.password = password;

        byte[] userBytes = TextCodec.encodeString(userName);
        byte[] passBytes = TextCodec.encodeString(password);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
          out.write(encodeString(new String(userBytes, "UTF-8")));
          out.write(encodeString(new String(passBytes, "UTF-8")));
          this.data = out.toByteArray();
        }
        catch (Exception localException)
        {
        }
    }

    public String getPassword() {
        return this.password;
    }

    public String getUserName() {
        return this.userName;
    }

    private String password;
    private String userName;
}
