/*
 * Shows a toast at once; duration goes straight to Toast.makeText, e.g. Toast.LENGTH_SHORT.
 */
package com.jd.zhongchou.util;

import android.content.Context;
import android.widget.Toast;

public class JDToast {

	public static void showText(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
