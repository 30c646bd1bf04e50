/*
 * Finds DataMan devices on a local IPv4 network by using CogNamer to broadcast an identify query
 * and to listen for replies. The constructor picks a broadcast-capable, non-loopback address from
 * the given interface. startDeviceDiscovery opens the CogNamer socket and then immediately
 * broadcasts the query with the current device filter. Each hello reply, and each bootup reply
 * when fail-safe discovery is on, becomes a CogNamerDevice. If its type bits contain every filter
 * bit, the device is posted to the listener on the handler's thread. stopDeviceDiscovery closes
 * the socket, after which discovery can be started again.
 */
package com.solvilio.cmbsdk.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.cmbsdk.cognamer.CogNamer;
import com.solvilio.cmbsdk.cognamer.CogNamerDevice;
import com.solvilio.cmbsdk.cognamer.CogNamerListener;
import com.solvilio.cmbsdk.cognamer.NetworkUtils;
import com.solvilio.cmbsdk.cognamer.packets.BootupPacket;
import com.solvilio.cmbsdk.cognamer.packets.CogNamerPacket;
import com.solvilio.cmbsdk.cognamer.packets.HelloPacket;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Iterator;

/**
 * Utility for discovering Ethernet DataMan devices.
 */
public class EthernetDiscoverer {

    public interface OnDataManDeviceDetectedListener {
        void onDataManDeviceDetected(CogNamerDevice device);
    }

    /**
     * Chosen once in the constructor and never null afterwards; its broadcast address is the
     * target of every identify query.
     */
    private InterfaceAddress interfaceAddress;
    private CogNamer cogNamer;
    /**
     * Thread on which listener callbacks run; defaults to the main looper when none is given.
     */
    private Handler handler;
    private OnDataManDeviceDetectedListener listener;
    // device type bits that a detected device must have to be reported
    private int deviceFilter = 1280;

    /**
     * Constructor
     *
     * @param ni The network interface for discovery. It must have a non-loopback address with a
     *           broadcast address.
     */
    public EthernetDiscoverer(NetworkInterface ni,
                                Handler handler,
                               OnDataManDeviceDetectedListener listener){
        // A null handler falls back to the main thread, so callbacks can touch UI without extra
        // posting.
        if (handler != null) {
            this.handler = handler;
        } else {
            this.handler = new Handler(Looper.getMainLooper());
        }
        // The loop does not stop at the first match, so when several addresses qualify, the last
        // one in the interface's list is used.
        Iterator<InterfaceAddress> iterator =  ni.getInterfaceAddresses().iterator();
        while (iterator.hasNext()) {
            InterfaceAddress ife = iterator.next();
            if (ife.getBroadcast() != null &&
                    !ife.getAddress().isLoopbackAddress()) {
                interfaceAddress = ife;
            }
        }

        if (interfaceAddress == null) {
            throw new IllegalArgumentException("No InterfaceAddress " +
                 "is available on the specified NetworkInterface");
        }

        this.listener = listener;
    }

    /**
     * Static method for creating a discoverer with the current WiFi interface.
     */
    public static EthernetDiscoverer wifiInterfaceDiscoverer(Context context, Handler handler, OnDataManDeviceDetectedListener listener) {
        // Returns null when Wi-Fi is off or when any step throws, for example when no interface
        // owns the Wi-Fi IP and the constructor then fails.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            try {
                // WifiInfo reports the IPv4 address as an int, which NetworkUtils turns back into
                // an InetAddress.
                InetAddress addr = NetworkUtils.intToInetAddress(wifiManager.getConnectionInfo().getIpAddress());
                NetworkInterface ethernetInterface = NetworkInterface.getByInetAddress(addr);
                return new EthernetDiscoverer(ethernetInterface, handler, listener);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Static method for creating a discoverer with the current WiFi interface.
     */
    public static EthernetDiscoverer wifiInterfaceDiscoverer(Context context, OnDataManDeviceDetectedListener listener) {

        // Passing a null handler means listener callbacks are delivered on the main thread.
        return wifiInterfaceDiscoverer(context, null, listener);
    }

    /**
     * Defaults to also accepting bootup packets.
     */
    public void startDeviceDiscovery() {
        startDeviceDiscovery(true);
    }

    /**
     * Clearing cogNamer reopens the guard in startDeviceDiscovery and turns sendIdentifier into a
     * no-op.
     */
    public void stopDeviceDiscovery() {
        if (cogNamer != null) {
            cogNamer.close();
            cogNamer = null;
        }
    }

    public void startDeviceDiscovery(boolean discoverFailSafe) {
        // A non-null cogNamer means a socket is already open; returning avoids opening a second
        // one.
        if (cogNamer != null) {
            // We are already discovering...
            return;
        }

        try {
            cogNamer = new CogNamer(new CogNamerListener.OnCogNamerPacketArrivedListener() {
                @Override
                public void onCogNamerPacketArrived(final CogNamerPacket packet, InetSocketAddress sender) {
                    // command 1 is a hello packet, command 3 a bootup packet
                    if (packet.getCommand() == 1 ||
                            (discoverFailSafe && packet.getCommand() == 3)) {
                        final CogNamerDevice detectedDevice;
                        if (packet.getCommand() == 1) {
                            detectedDevice = new CogNamerDevice((HelloPacket)packet);
                        } else {
                            detectedDevice = new CogNamerDevice((BootupPacket)packet);
                        }

                        // Every filter bit must be set in the device type. With the default 1280
                        // (0x500), a type of 0x700 passes and 0x400 fails; a filter of 0 accepts
                        // all devices.
                        if ((detectedDevice.getDeviceType() & deviceFilter) == deviceFilter) {
                            if (EthernetDiscoverer.this.listener != null) {
                                EthernetDiscoverer.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The listener field is read again when the runnable
                                        // executes, not when the packet arrived.
                                        OnDataManDeviceDetectedListener listener = EthernetDiscoverer.this.listener;
                                        if (listener != null) {
                                            listener.onDataManDeviceDetected(detectedDevice);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any socket setup failure is rethrown with its message only; the original exception
            // is not attached as the cause.
            throw new IllegalArgumentException(e.getMessage());
        }

        // Sends the first query right after the socket exists, so replies reach the packet
        // listener above.
        sendIdentifier();
    }

    public int getDeviceFilter() {
        return this.deviceFilter;
    }

    /**
     * The new filter applies both to later identify queries and to the check on incoming replies.
     */
    public void setDeviceFilter(int filter) {
        this.deviceFilter = filter;
    }

    /**
     * Does nothing unless discovery is running; it can be called again to re-broadcast the query.
     */
    public void sendIdentifier() {
        if (interfaceAddress != null) {
            if (cogNamer != null) {
                InetAddress broadcast = interfaceAddress.getBroadcast();
                cogNamer.sendIdentifier(broadcast, deviceFilter);
            }
        }
    }

    /**
     * Call only between startDeviceDiscovery and stopDeviceDiscovery, since cogNamer is null
     * outside that window.
     */
    public void setLogger(Logger logger) {
        cogNamer.setLogger(logger);
    }
}
