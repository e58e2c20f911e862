package biz.elberio.main;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Hardware address of this host, sent with the authentication requests.
 */
public class NetworkInfo {

	/**
	 * MAC address of the interface that holds the local host address, else of the first interface
	 * that has one, as "00-1A-2B-3C-4D-5E"; null when no interface has one.
	 */
	public static String getMacAddress() throws IOException {
		byte[] mac = null;
		// ni is null when no interface holds the local host address; the scan below covers that
		// case.
		NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
		if (ni != null) {
			mac = ni.getHardwareAddress();
		}
		Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
		// The scan stops at the first non-loopback interface with a hardware address. Interfaces
		// without one give null or empty, and the scan goes on.
		while ((mac == null || mac.length == 0) && all != null && all.hasMoreElements()) {
			ni = all.nextElement();
			if (!ni.isLoopback()) {
				mac = ni.getHardwareAddress();
			}
		}
		if (mac == null || mac.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			if (i > 0) sb.append('-');
			// A Byte formats unsigned here: -1 gives "FF", and 10 gives "0A".
			sb.append(String.format("%02X", mac[i]));
		}
		return sb.toString();
	}
}
