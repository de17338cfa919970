/*
 * Holds one device identifier string, given at construction and only read afterwards.
 */
package com.jd.zhongchou.http;

public class DeviceInfo {

	private String deviceID;

	public DeviceInfo(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceID() {
		return deviceID;
	}
}
