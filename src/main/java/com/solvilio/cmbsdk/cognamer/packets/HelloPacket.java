/*
 * Builds HELLO command packets with the same record set as bootup packets. The package-private
 * no-argument constructor, called by fromBytes, sets only the command. The public constructor
 * appends device type, model number, description, firmware version, serial number, host name, IP
 * address, MAC address, network settings and services records, and records are written out in the
 * order they were added. setComment can add further comment records afterwards.
 */
package com.solvilio.cmbsdk.cognamer.packets;

import com.solvilio.cmbsdk.cognamer.records.CommentsRecord;
import com.solvilio.cmbsdk.cognamer.records.DescriptionRecord;
import com.solvilio.cmbsdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.cmbsdk.cognamer.records.FirmwareVersionRecord;
import com.solvilio.cmbsdk.cognamer.records.HostNameRecord;
import com.solvilio.cmbsdk.cognamer.records.IpAddressRecord;
import com.solvilio.cmbsdk.cognamer.records.MacAddressRecord;
import com.solvilio.cmbsdk.cognamer.records.ModelNumberRecord;
import com.solvilio.cmbsdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.cmbsdk.cognamer.records.SerialNumberRecord;
import com.solvilio.cmbsdk.cognamer.records.ServicesRecord;

import java.net.InetAddress;
import java.util.HashMap;

public class HelloPacket extends CogNamerPacket {

    /**
     * Passing -1 as telnetPort or httpPort leaves that service out of the services record.
     */
    public static final long DISABLED_PORT = -1;

    HelloPacket() {
        this.command = CommandType.HELLO;
    }

    /**
     * Appends a new comment record on each call; earlier ones stay in the list.
     */
    public void setComment(String comment) {
        CommentsRecord comRec = new CommentsRecord(comment);
        records.add(comRec);
    }

    public HelloPacket(int deviceType, String modelNumber, String description, String firmwareVersion,
                       String serialNumber, String hostName, InetAddress ipAddr, byte[] macAddress,
                       NetworkSettingsRecord.NetworkSettings ipMode, long telnetPort, long httpPort) {
        this();
        DeviceTypeRecord DeviceTypeRec = new DeviceTypeRecord(deviceType);
        records.add(DeviceTypeRec);

        ModelNumberRecord ModelNumberRec = new ModelNumberRecord(modelNumber);
        records.add(ModelNumberRec);

        DescriptionRecord DescriptionRec = new DescriptionRecord(description);
        records.add(DescriptionRec);

        FirmwareVersionRecord FirmwareVersionRec = new FirmwareVersionRecord(firmwareVersion);
        records.add(FirmwareVersionRec);

        SerialNumberRecord SerialNumberRec = new SerialNumberRecord(serialNumber);
        records.add(SerialNumberRec);

        HostNameRecord HostNameRec = new HostNameRecord(hostName);
        records.add(HostNameRec);

        IpAddressRecord IpAddressRec = new IpAddressRecord(ipAddr);
        records.add(IpAddressRec);

        MacAddressRecord MacAddressRec = new MacAddressRecord(macAddress);
        records.add(MacAddressRec);

        NetworkSettingsRecord ipModeRecord = new NetworkSettingsRecord(ipMode);
        records.add(ipModeRecord);

        // cognamer-udp on port 1069 is always present. Telnet and http join it only for ports
        // other than DISABLED_PORT, so a call with 80 for http and -1 for telnet lists two
        // services.
        HashMap<String, Long> servicesMap = new HashMap<>();
        servicesMap.put("cognamer-udp", (long) 1069);

        if(telnetPort!=DISABLED_PORT)
            servicesMap.put("telnet", telnetPort);

        if(httpPort!=DISABLED_PORT)
            servicesMap.put("http", httpPort);

        ServicesRecord servicesRecord = new ServicesRecord(servicesMap);
        records.add(servicesRecord);
    }
}
