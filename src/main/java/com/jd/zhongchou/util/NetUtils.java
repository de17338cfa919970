/*
 * Reports connectivity by asking the system ConnectivityManager for its active network.
 */
package com.jd.zhongchou.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

	/** 当前网络是否已连接 */
	public static boolean checkNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null, so that counts as not connected instead of
		// throwing.
		return info != null && info.isConnected();
	}
}
