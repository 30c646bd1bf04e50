/*
 * Small IPv4 helpers that compute a subnet's broadcast address and turn an int host address into
 * an InetAddress by reversing its bytes with swapByteArray.
 */
package com.solvilio.cmbsdk.cognamer;

import java.math.BigInteger;
import java.net.InetAddress;

public final class NetworkUtils {
    public static InetAddress getSubnetBroadcastAddress(InetAddress address, InetAddress subnetMask) {
        byte[] addressBytes = address.getAddress();
        byte[] subnetMaskBytes = subnetMask.getAddress();

        byte[] broadcastAddress = new byte[4];
        for (int i = 0; i < 4; i++) {
            broadcastAddress[i] = (byte)(addressBytes[i] | ~subnetMaskBytes[i]);
        }

        try {
            return InetAddress.getByAddress(broadcastAddress);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Treats the int's low byte as the first octet. BigInteger gives a minimal big-endian array,
     * which is left-padded with zeros to exactly 4 bytes before conversion.
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        BigInteger bigIntByteArray = BigInteger.valueOf(hostAddress);
        byte[] minimalBytes = bigIntByteArray.toByteArray();
        byte[] bytes = new byte[4];
        // Example: 0x0101A8C0 yields {01, 01, A8, C0}, which the reversal below turns into
        // 192.168.1.1.
        System.arraycopy(minimalBytes, 0, bytes, 4 - minimalBytes.length, minimalBytes.length);

        NetworkUtils.swapByteArray(bytes);

        try {
            return InetAddress.getByAddress(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    public static void swapByteArray(byte[] arr) {
        if(arr == null)
            return;

        byte temp;
        for (int k = arr.length-1, i=0; k > i; k--, i++) {
            temp = arr[k];
            arr[k] = arr[i];
            arr[i] = temp;
        }
    }
}
