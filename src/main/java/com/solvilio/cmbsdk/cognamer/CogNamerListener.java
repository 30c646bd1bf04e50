package com.solvilio.cmbsdk.cognamer;

import com.solvilio.cmbsdk.cognamer.packets.CogNamerPacket;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class representing CogNamer listener.
 */
public class CogNamerListener {

	/**
	 * Interface to be implemented by receivers of CogNamer packet arrived event.
	 */
	public interface OnCogNamerPacketArrivedListener {
		/**
		 * Called when a CogNamer packet has arrived.
		 * 
		 * @param packet Received CogNamer packet
		 * @param address Address of the sender
		 */
		public void onCogNamerPacketArrived(CogNamerPacket packet, InetSocketAddress address);
	}

	private ExecutorService executor;
	private Logger logger;
	private OnCogNamerPacketArrivedListener packetListener;
	private MulticastSocket socket;
	private InetAddress localAddress;
	
	/**
	 * Initializes a new instance of the {@code CogNamerListener} class that makes use of specified socket.
	 * @param socket The socket to be used
	 */
	public CogNamerListener(MulticastSocket socket) {
		this.socket = socket;
		// The local address is read once here and used later to drop packets sent by this host.
		this.localAddress = socket.getLocalAddress();
	}

	/**
	 * Initializes listener task.
	 * @param packetListener an {@link OnCogNamerPacketArrivedListener}
	 */
	public void start(OnCogNamerPacketArrivedListener packetListener) {
		// Calls while already running are ignored, so the first listener passed in is kept.
		if (executor == null || executor.isShutdown()) {
			this.packetListener = packetListener;
			try {
				executor = Executors.newSingleThreadExecutor();
				executor.execute(new ListenerTask());
			} catch (Exception ex) {
				this.packetListener = null;
			}
		}
	}

	/**
	 * Stops listener task.
	 */
	public void stop() {
		// This must only be called after start has run, or executor is null.
		executor.shutdown();
		packetListener = null;
	}

	/**
	 * Sets the logger instance to be used by the CogNamerListener class and its member classes for logging errors and other diagnostics.
	 * 
	 * @param logger logger instance
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	private class ListenerTask implements Runnable {

		private boolean isLocalAddress(InetAddress address) {
			if (localAddress.equals(address)) {
				return true;
			}
			try {
				return NetworkInterface.getByInetAddress(address) != null;
			} catch (SocketException ex) {
				return false;
			}
		}

		private void processPacket(DatagramPacket packet) {
			CogNamerPacket cognamerPacket = CogNamerPacket.fromBytes(packet.getData(), packet.getLength());
			if (cognamerPacket == null) {
				return;
			}

			// Packets sent from the local address are ignored unless they carry command 2, 7, 9 or 4
			if (cognamerPacket.getCommand() != 2	&&
				cognamerPacket.getCommand() != 7	&&
				cognamerPacket.getCommand() != 9		&&
				cognamerPacket.getCommand() != 4		&&
				isLocalAddress(packet.getAddress())) {
				return;
			}
			try {
				if (packetListener != null) {
					packetListener.onCogNamerPacketArrived(cognamerPacket, new InetSocketAddress(packet.getAddress(), packet.getPort()));
				}
			} catch (Exception ex) {
				if (logger != null) {
					logger.log("processIncomingData", "Exception occurred in CogNamerPacketArrived event.", ex);
				}
			}
		}
		
		@Override
		public void run() {
			// Datagrams longer than 1024 bytes are cut off at that length by receive.
			final int BUFFER_LENGTH = 1024;
			byte[] buffer = new byte[BUFFER_LENGTH];
			DatagramPacket packet = new DatagramPacket(buffer, BUFFER_LENGTH);

			while (true) {
				try {
					// The same packet object is reused for every receive, so its data is only
					// valid until the next call.
					socket.receive(packet);
				} catch (SocketException e) {
					// Closing the socket makes receive throw SocketException, which ends the loop.
					return;	//expected when we close the socket
				} catch (IOException ex) {
					if (logger != null) {
						logger.log("ListenerTask.run()", "Packet receive has failed", ex);
					}
					break;
				}
				if (packet.getAddress().isAnyLocalAddress()) {	// ignore packets sent from the wildcard address
					continue;
				}
				
				try {
					// A bad packet is logged and skipped, so the loop keeps running.
					processPacket(packet);
				} catch (Exception ex) {
					if (logger != null) {
						logger.log("ListenerTask.run()", "Invalid packet received", ex);
					}
				}
			}
		}
	}

}
