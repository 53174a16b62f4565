/*
 * Builds a device key from the hash of the device id as uppercase hex, zero-padded to 16
 * characters and suffixed with _M; for example, hash 0xAB gives 00000000000000AB_M.
 */
package com.torrazo.richclient.files;

import com.torrazo.support.DeviceInfo;

import java.net.UnknownHostException;

public class DeviceId {

	public static String getDeviceKey() throws UnknownHostException {
		String deviceId = DeviceInfo.getDeviceId2();

		// 16 hex characters for deviceId hash
		String hexHash = String.format("%X", deviceId.hashCode());
		while (hexHash.length() < 16)
			hexHash = "0" + hexHash;

		return String.format("%s_%s", hexHash, "M");
	}
}
