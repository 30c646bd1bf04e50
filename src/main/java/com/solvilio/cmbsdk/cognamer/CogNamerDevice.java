/*
 * Holds a snapshot of one discovered device, built from a hello or bootup packet. The constructor
 * walks the packet's records once and copies each recognised record into a field, and the getters
 * return those values. Fields with no matching record keep null, 0 or false, so callers must allow
 * for any of them being missing.
 */
package com.solvilio.cmbsdk.cognamer;

import com.solvilio.cmbsdk.cognamer.packets.BootupPacket;
import com.solvilio.cmbsdk.cognamer.packets.CogNamerPacket;
import com.solvilio.cmbsdk.cognamer.packets.HelloPacket;
import com.solvilio.cmbsdk.cognamer.records.CogNamerRecord;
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

import java.io.Serializable;
import java.net.InetAddress;

public class CogNamerDevice implements Serializable {

	private InetAddress    defaultGateway;
	private int            deviceType;
	private InetAddress    dnsServer;
	private String         domain;
	private String         firmwareVersion;
	private InetAddress    ipAddress;
	/**
	 * The getter returns this array itself, so changes made by a caller show up in this object.
	 */
	private byte[]         macAddress;
	private String         macAddressFormatted;
	private String         modelNumber;
	private String         name;
	/**
	 * Telnet port taken from the services record; it stays 0 when that entry is missing or
	 * unreadable.
	 */
	private int            port;
	private String         serialNumber;
	private InetAddress    subnetMask;
	private String         systemDescription;
	private boolean        dhcpEnabled;
	private boolean        linkLocalIp;

	/**
	 * Only these two packet types may build a device; both funnel into the shared private
	 * constructor.
	 */
	public CogNamerDevice(HelloPacket packet) {
		this((CogNamerPacket)packet);
	}

	public CogNamerDevice(BootupPacket packet) {
		this((CogNamerPacket)packet);
	}

	private CogNamerDevice(CogNamerPacket packet) {
		// Records are handled in packet order, so a repeated record type overwrites the value of
		// an earlier one; types not listed are skipped.
		for(CogNamerRecord record : packet.getRecords()) {
			switch (record.getType()) {
				// Each case casts to a fixed record class, so a record reporting type 35 that is
				// not an IpAddressRecord throws ClassCastException out of the constructor.
				case 35:
					ipAddress = ((IpAddressRecord)record).getAddress();
					break;

				case 33:
					MacAddressRecord macAddressRecord = (MacAddressRecord)record;
					macAddress = macAddressRecord.getMacAddress();
					macAddressFormatted = macAddressRecord.getFormattedMacAddress();
					break;

				case 34:
					name = ((HostNameRecord)record).getHostName();
					break;

				case 36:
					// All six network fields come from this one record, so a packet without it
					// leaves every one of them unset.
					NetworkSettingsRecord networkSettingsRecord = (NetworkSettingsRecord)record;
					domain = networkSettingsRecord.getNetworkSettings().getDomain();
					defaultGateway = networkSettingsRecord.getNetworkSettings().getGateway();
					subnetMask = networkSettingsRecord.getNetworkSettings().getSubnetMask();
					dhcpEnabled = networkSettingsRecord.getNetworkSettings().isDhcpBased();
					dnsServer = networkSettingsRecord.getNetworkSettings().getDnsServer();
					linkLocalIp = networkSettingsRecord.getNetworkSettings().isLinkLocalIp();
					break;

				case 32:
					deviceType = ((DeviceTypeRecord)record).getDeviceType();
					break;

				case 39:
					firmwareVersion = ((FirmwareVersionRecord)record).getFirmwareVersion();
					break;

				case 40:
					systemDescription = ((DescriptionRecord)record).getDescription();
					break;

				case 37:
					modelNumber = ((ModelNumberRecord)record).getModelNumber();
					break;

				case 38:
					serialNumber = ((SerialNumberRecord)record).getSerialNumber();
					break;

				case 43:
					try {
						// Any exception here, from the lookup, the Long cast or unboxing a null,
						// is swallowed and leaves port as it was.
						port = ((Long)((ServicesRecord)record).getServices().get("telnet")).intValue();
					} catch (Exception ex) {
						;
					}
					break;
			}
		}
	}
    
	public InetAddress getDefaultGateway() {
		return defaultGateway;
	}

	public int getDeviceType() {
		return deviceType;
	}
	
	public InetAddress getDnsServer() {
		return dnsServer;
	}

	public String getDomain() {
		return domain;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}

	public String getMacAddressFormatted() {
		return macAddressFormatted;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public InetAddress getSubnetMask() {
		return subnetMask;
	}

	public String getSystemDescription() {
		return systemDescription;
	}

	/**
	 * A packet without a device type record leaves deviceType at 0, which
	 * CogNamerDeviceType.toString reports as Unknown.
	 */
	public String getType() {		
		return CogNamerDeviceType.toString(deviceType);
	}

	public boolean isDhcpEnabled() {
		return dhcpEnabled;
	}

	public boolean isLinkLocalIP() {
		return linkLocalIp;
	}
	
	/**
	 * Includes only name and address; both print as null when their records were absent.
	 */
	@Override
	public String toString() {
		return "CogNamerDevice [mName=" + name + ", mIpAddress=" + ipAddress + "]";
	}
}
