/*
 * Converts a device's addressing settings to and from a record payload. NetworkSettings holds the
 * values and their defaults. toBytes writes a flag byte (bit 0 DHCP, bit 1 link-local), then the
 * subnet mask, gateway and DNS server as four bytes each, then a one-byte length and the ASCII
 * domain, so a payload is 14 bytes plus the domain length. parse reads the same layout back and
 * keeps defaults for whatever it could not read from a short payload.
 */
package com.solvilio.cmbsdk.cognamer.records;

import com.solvilio.cmbsdk.cognamer.NetworkUtils;

import java.net.InetAddress;
import java.util.LinkedList;

/**
 * CogNamer Network Settings Record.
 *
 */
public class NetworkSettingsRecord extends CogNamerRecord
{
    public NetworkSettingsRecord() {
        type = RecordType.NETWORK_SETTINGS;
    }
  
    public void setNetworkSettings(NetworkSettings settings) {
        data = settings.toBytes();
    }
  
    public NetworkSettingsRecord(NetworkSettings settings) {
        this();
        setNetworkSettings(settings);
    }
  
    /**
     * Parses a fresh object on every call, so edits to the result change nothing until it is
     * passed to setNetworkSettings; the payload must be non-null.
     */
    public NetworkSettings getNetworkSettings() {
        return NetworkSettings.parse(data);
    }
  
    public static class NetworkSettings
    {
        /**
         * Copies the array into a list so that fields can be consumed from the front with
         * pollBytes and pollString.
         */
        static NetworkSettings parse(byte[] array) {
            NetworkSettings settings = new NetworkSettings();
            LinkedList<Byte> bytes = new LinkedList<Byte>();

            for (int i = 0; i < array.length; i++) {
                bytes.add(Byte.valueOf(array[i]));
            }
            // An empty payload yields the defaults set by the constructor.
            if (bytes.isEmpty()) {
                return settings;
            }
            // Once a flag byte is present it overrides both defaults: flags 2 gives DHCP false and
            // link-local true, and flags 3 sets both.
            byte flags = bytes.pollFirst().byteValue();
            settings.dhcpBased = ((flags & 0x1) == 1);
            settings.linkLocalIp = ((flags & 0x2) == 2);
            // A payload holding only the flag byte stops here. Otherwise a read past the end
            // throws and is caught, so fields parsed before it keep their values and later ones
            // keep defaults: with the flag byte and six more bytes, the subnet mask is set but the
            // gateway, DNS server and domain stay at defaults.
            if (bytes.size() > 0) {
                try {
                    byte[] iparray = pollBytes(bytes, 4);
                    // Each 4-byte group passes through NetworkUtils.swapByteArray before
                    // InetAddress.getByAddress; toBytes reverses addresses in addressBytes, and
                    // the two orderings must agree for settings to survive a write and re-parse.
                    NetworkUtils.swapByteArray(iparray);
                    settings.subnetMask = InetAddress.getByAddress(iparray);
                    iparray = pollBytes(bytes, 4);
                    NetworkUtils.swapByteArray(iparray);
                    settings.gateway = InetAddress.getByAddress(iparray);
                    iparray = pollBytes(bytes, 4);
                    NetworkUtils.swapByteArray(iparray);
                    settings.dnsServer = InetAddress.getByAddress(iparray);
                    settings.domain = pollString(bytes);
                } catch (Exception exception) {
                }
            }
            return settings;
        }
      
        /**
         * Defaults apply until a setter or parse overwrites them; domain must stay non-null
         * because toBytes reads its length.
         */
        private String domain = "";
        private boolean dhcpBased = true;
        private boolean linkLocalIp = false;
        private InetAddress subnetMask;
        private InetAddress gateway;
        private InetAddress dnsServer;
      
        /**
         * Address literals are parsed without a name lookup; if one throws, the fields after it
         * stay null, and addressBytes writes null as four zero bytes.
         */
        public NetworkSettings() {
            try {
                this.subnetMask = InetAddress.getByName("255.255.0.0");
                this.gateway = InetAddress.getByName("0.0.0.0");
                this.dnsServer = InetAddress.getByName("0.0.0.0");
            } catch (Exception exception) {
              
            }
        }
      
        private byte[] addressBytes(InetAddress address) {
            if (address != null) {
                byte[] bytes = address.getAddress();
                return new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]};
            }
            return new byte[]{0, 0, 0, 0};
        }
      
        byte[] toBytes()
        {
            LinkedList<Byte> bytes = new LinkedList<Byte>();
          
            // dhcpBased true with linkLocalIp false gives flags 1; both true gives 3.
            byte flags = 0;
            if (this.dhcpBased) {
                flags = (byte)(flags | 1);
            }
            if (this.linkLocalIp) {
                flags = (byte)(flags | 2);
            }
            addByte(bytes, flags);
            addBytes(bytes, addressBytes(this.subnetMask));
            addBytes(bytes, addressBytes(this.gateway));
            addBytes(bytes, addressBytes(this.dnsServer));
            // The length byte keeps only the low eight bits of the character count, and parse
            // reads it as unsigned, so domains of up to 255 characters round-trip; US-ASCII writes
            // one byte per character, so the count matches the bytes that follow.
            addByte(bytes, (byte)this.domain.length());
            try {
                byte[] domainbytes = this.domain.getBytes("US-ASCII");
                addBytes(bytes, domainbytes);
            } catch (Exception exception) {
            }
            return toByteArray(bytes);
        }

        public InetAddress getDnsServer() {
            return this.dnsServer;
        }
        public String getDomain() {
            return this.domain;
        }
        public InetAddress getGateway() {
            return this.gateway;
        }
        public InetAddress getSubnetMask() {
            return this.subnetMask;
        }
        public boolean isDhcpBased() {
            return this.dhcpBased;
        }
        public boolean isLinkLocalIp() {
            return this.linkLocalIp;
        }
        public void setDhcpBased(boolean dhcpBased) {
            this.dhcpBased = dhcpBased;
        }
        public void setDnsServer(InetAddress dnsServer) {
            this.dnsServer = dnsServer;
        }
        public void setDomain(String domain) {
            this.domain = domain;
        }
        public void setGateway(InetAddress gateway) {
            this.gateway = gateway;
        }
        public void setLinkLocalIp(boolean linkLocalIp) {
            this.linkLocalIp = linkLocalIp;
        }
        public void setSubnetMask(InetAddress subnetMask) {
            this.subnetMask = subnetMask;
        }
    }
}
