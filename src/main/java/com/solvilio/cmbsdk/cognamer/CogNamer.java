package com.solvilio.cmbsdk.cognamer;

import android.os.Build;

import com.solvilio.cmbsdk.cognamer.packets.CogNamerPacket;
import com.solvilio.cmbsdk.cognamer.packets.FlashPacket;
import com.solvilio.cmbsdk.cognamer.packets.IdentifyPacket;
import com.solvilio.cmbsdk.cognamer.packets.IpAssignPacket;
import com.solvilio.cmbsdk.cognamer.packets.RestartPacket;
import com.solvilio.cmbsdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.cmbsdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class to send CogNamer packets. CogNamer packets are used for device detection and network settings configuration.
 * 
 */
public class CogNamer {
	
	/**
	 * The same port is used for listening and as the destination of every send.
	 */
	public static final int COGNAMER_PORT = 1069;

	private MulticastSocket mSocket;
	/**
	 * A single thread sends packets in the order they were queued, without blocking the caller.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private Logger mLogger;
	private CogNamerListener mListener;
	
	/**
	 * Initializes a new instance of the {@code CogNamer} class with a CogNamer packet arrived event listener.
	 * 
	 * @param l event listener
	 * @throws IOException I/O error has occurred while creating socket
	 */
	public CogNamer(CogNamerListener.OnCogNamerPacketArrivedListener l) throws IOException {
		// The listener shares this socket, so closing the socket also ends the listener's receive
		// loop.
		mSocket = createSocket();
		mListener = new CogNamerListener(mSocket);
		mListener.start(l);
	}

	private MulticastSocket createSocket() throws IOException {
		return new MulticastSocket(COGNAMER_PORT);
	}

	/**
	 * Closes and releases resources allocated by this instance.
	 */
	public void close() {
		// The listener is stopped before the socket closes; the close then makes its blocked
		// receive throw and return.
		if (mListener != null) {
			mListener.stop();
			mListener = null;
		}
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
		executor.shutdown();
	}

	/**
	 * Sends flash packet for specified MAC address
	 * @param macAddress MAC address
	 */
	public void sendFlash(byte[] macAddress) {
		try {
			// Flash, IP assign and reboot go to the limited broadcast address because the target
			// is chosen by MAC address, not IP. Failures are swallowed.
			InetAddress bcastAddress = InetAddress.getByName("255.255.255.255");
			sendPacket(new FlashPacket(macAddress), bcastAddress);
		} catch (Exception ignore) {}
	}

	/**
	 * Sends identification packet to specified device.
	 * @param remoteAddress	Device remote IP address
	 */
	public void sendIdentifier(InetAddress remoteAddress) {
		sendIdentifier(remoteAddress, CogNamerDeviceType.DATAMAN_ANY);
	}

	/**
	 * Sends identification packet to specified device.
	 * @param remoteAddress Device remote IP address
	 * @param requestedType	Device type to request.
	 *                      You should pass {@link CogNamerDeviceType#ANY} if you don't want a specific device type, in which case the filter is not added.
	 */
	public void sendIdentifier(InetAddress remoteAddress, int requestedType) {
		if (remoteAddress != null) {
			CogNamerPacket packet = new IdentifyPacket();
			// ANY adds no device-type filter record, so every device type is asked to reply.
			if (requestedType != CogNamerDeviceType.ANY) {
				packet.getRecords().add(new DeviceTypeRecord(requestedType));
			}
			sendPacket(packet, remoteAddress);
		}
	}

	/**
	 * Broadcasts a request to assign network settings for specified MAC address.
	 * 
	 * @param macAddress MAC address of device to assign settings to
	 * @param ipAddress new IP address
	 * @param netSettings new network settings
	 * @param secretWord new secret word
	 * @param oldSecretWord current secret word
	 * @param resourceUri resource identifier (URI)
	 */
	public void sendIpAssign(byte[] macAddress, InetAddress ipAddress, NetworkSettingsRecord.NetworkSettings netSettings, String secretWord, String oldSecretWord, String resourceUri) {
		try {
			InetAddress bcastAddress = InetAddress.getByName("255.255.255.255");
			sendPacket(new IpAssignPacket(macAddress, ipAddress, netSettings, secretWord, oldSecretWord, resourceUri), bcastAddress);
		} catch (Exception ignore) {}
	}

	/**
	 * Sends specified CogNamer packet to specified destination IP address.
	 * 
	 * @param packet CogNamer packet
	 * @param remoteAddress destination IP address
	 */
	public void sendPacket(CogNamerPacket packet, InetAddress remoteAddress) {
		// Setting: every packet goes to the address in system property "cmbsdk.cognamer.target"
		// instead of the one named; an unset or empty value keeps the
		// named address.
		String target = System.getProperty("cmbsdk.cognamer.target", "");
		try {
			if (!target.isEmpty()) remoteAddress = InetAddress.getByName(target);
		} catch (Exception ex) {
			return;
		}
		executor.execute(new SendPacketTask(packet, remoteAddress));
	}

	/**
	 * Sends reboot packet to specified MAC address
	 * @param macAddress MAC address of device to reboot
	 * @param secretWord device secret word
	 * @param partnerDescription partner description
	 */
	public void sendReboot(byte[] macAddress, String secretWord, String partnerDescription) {
		try {
			InetAddress bcastAddress = InetAddress.getByName("255.255.255.255");
			sendPacket(new RestartPacket(macAddress, secretWord, partnerDescription), bcastAddress);
		} catch (Exception ignore) {}
	}

	/**
	 * Sets the logger instance to be used by the CogNamer class and its member classes for logging errors and other diagnostics.
	 * 
	 * @param l logger instance
	 */
	public void setLogger(Logger l) {
		mLogger = l;
		if (mListener != null) {
			mListener.setLogger(l);
		}
	}

	/**
	 * Returns logger instance used by the CogNamer class and its member classes for logging errors and other diagnostics.
	 * 
	 * @return the logger instance or {@code null} if not set
	 */
	public Logger getLogger() {
		return mLogger;
	}
	
	private class SendPacketTask implements Runnable {
		
		private CogNamerPacket mPacket;
		private InetAddress mSocketAddress;

		public SendPacketTask(CogNamerPacket packet, InetAddress socketAddress) {
			mPacket = packet;
			mSocketAddress = socketAddress;
		}
		
		/**
		 * Treats an address as broadcast if any octet is 0xFF. It checks mSocketAddress and
		 * ignores the argument.
		 */
		private boolean isBroadcast(InetAddress ia) {
			byte[] bytes = mSocketAddress.getAddress();
			
			for (byte octet : bytes) {
				if (octet == (byte)0xff) {
					return true;
				}
			}
			
			return false;
		}
		
		@Override
		public void run() {
			try {
				byte[] data = mPacket.createPacketBuffer();
				// Broadcast is set per packet only below API level 24; from that level on the flag
				// is left as it is.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					mSocket.setBroadcast(isBroadcast(mSocketAddress));
				}
				// Send errors are only logged, and only when a logger is set.
				mSocket.send(new DatagramPacket(data, data.length, new InetSocketAddress(mSocketAddress, COGNAMER_PORT)));
			} catch (Exception ex) {
				if (mLogger != null) {
					mLogger.log("SendPacketTask.run()", "Error sending datagram packet", ex);
				}
			}
		}
		
	}

}
