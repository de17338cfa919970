/*
 * Wraps the Settings.Secure.ANDROID_ID value, read fresh through the context's content resolver on
 * every call, in a new DeviceInfo.
 */
package com.jd.zhongchou.util;

import android.content.Context;
import android.provider.Settings;

import com.jd.zhongchou.http.DeviceInfo;

public class DeviceInfoUtil {

	public static DeviceInfo getDeviceInfo(Context context) {
		return new DeviceInfo(Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
}
