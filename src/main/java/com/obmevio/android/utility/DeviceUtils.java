/*
 * Reads the device's wlan0 MAC address, falling back to a fixed address.
 */
package com.obmevio.android.utility;

import android.content.Context;

import java.net.NetworkInterface;

public class DeviceUtils {

	/** wlan0's hardware address as "aa:bb:..", or "02:00:00:00:00:00" when it can't be read. */
	public static String getMacAddress(Context context) {
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
			if (mac != null && mac.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// Each byte becomes two lower-case hex digits plus a colon, for example 0x0a
					// gives "0a:". The trailing colon is cut off on return.
					sb.append(String.format("%02x:", b));
				}
				return sb.substring(0, sb.length() - 1);
			}
		} catch (Exception ignored) {
		}
		return "02:00:00:00:00:00";
	}
}
