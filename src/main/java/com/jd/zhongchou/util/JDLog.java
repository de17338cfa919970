/*
 * Thin pass-through to Android's debug log, passing tag and message unchanged.
 */
package com.jd.zhongchou.util;

import android.util.Log;

public class JDLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
