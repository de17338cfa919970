/*
 * Drives the startup version check end to end. Each test writes a release table to a local server
 * via TestApp.serve, launches the launcher screen and pumps the main looper until an update
 * AlertDialog appears or time runs out. The tests check the JSON the app posts, the dialog's
 * title, message and buttons, the view intent the update button fires, and the cases where no
 * dialog may appear. The server field is shared so stop() can close whatever server a test left
 * running; tests that replace it stop the old one first.
 */
package com.jd.zhongchou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import versionservice.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionUtilTest {

	private VersionServer server;

	@After
	public void stop() {
		// Only the last server assigned to the field is stopped here, so tests that serve several
		// times stop the earlier ones inline.
		server.stop();
	}

	private VersionServer serveRelease(String version, String title, String content, String fixInfo)
			throws IOException {
		// Builds the android release by plain concatenation, so arguments must hold no quotes, and
		// backslashes reach the JSON as escapes; fixInfo is sent as a string.
		return server = TestApp.serve("{\"android\":{\"version\":\"" + version + "\",\"title\":\"" + title
				+ "\",\"content\":\"" + content + "\",\"url\":\"http://localhost/zc.apk\",\"fixInfo\":\""
				+ fixInfo + "\"}}");
	}

	private static AlertDialog launchAndAwaitDialog(long millis) throws Exception {
		// Clears the record of earlier dialogs so one left from a previous launch cannot end the
		// wait; returns null if none appears within millis.
		ShadowAlertDialog.reset();
		TestApp.launch();
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, millis);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionIsOfferedInADialog() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A known ANDROID_ID lets the deviceId in the posted body be checked.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// The Java literal gives two backslashes and n, JSON decoding leaves a literal
		// backslash-n, and the message assertion expects a real line break, so the app turns that
		// escape into a newline.
		serveRelease("1.1.0", "新版本", "修复问题\\\\n提升速度", "0");
		AlertDialog dialog = launchAndAwaitDialog(10000);

		JSONObject sent = new JSONObject(server.lastRequest());
		assertEquals("android", sent.getString("clientType"));
		// The app reports its own version as "100", not in the dotted form of the release's
		// "1.1.0".
		assertEquals("100", sent.getString("version"));
		assertEquals("a1b2c3", sent.getString("deviceId"));
		assertEquals("新版本", shadowOf(dialog).getTitle().toString());
		assertEquals("修复问题\n提升速度", shadowOf(dialog).getMessage().toString());
		assertEquals("更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's queued work so the started activity can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/zc.apk", view.getDataString());
	}

	@Test
	public void dialogDefaultsCancelAndForcedUpdate() throws Exception {
		// 0.9.0 is older than the app, yet a dialog still appears; the empty title and content
		// fall back to built-in texts.
		serveRelease("0.9.0", "", "", "0");
		AlertDialog dialog = launchAndAwaitDialog(10000);
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		assertEquals("发现新版本,建议立即更新使用.", shadowOf(dialog).getMessage().toString());
		// Back leaves the dialog showing, so it is not cancelable; only the negative button closes
		// it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Stopped here because serveRelease replaces the field, and @After would then stop only
		// the new server.
		server.stop();

		// fixInfo "1" marks a forced update: the cancel button is hidden.
		serveRelease("2.0.0", "必须更新", "旧版本已停用", "1");
		dialog = launchAndAwaitDialog(10000);
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void noDialogForSameVersionNoReleaseNoVersionOrNoNetwork() throws Exception {
		// Same version as the app: the request is made, but no dialog appears.
		serveRelease("1.0.0", "", "", "0");
		// 1500 ms is the wait for a dialog that must not come, shorter than the 10000 ms used when
		// one is expected.
		assertNull(launchAndAwaitDialog(1500));
		assertTrue(server.lastRequest() != null);
		server.stop();

		// Only an ios release, so the android query gets a non-zero resultCode.
		server = TestApp.serve("{\"ios\":{\"version\":\"3.0.0\"}}");
		assertNull(launchAndAwaitDialog(1500));
		assertTrue(server.lastRequest() != null);
		server.stop();

		// A null release and one without a version must both be ignored, with no dialog.
		for (String release : new String[] {"null", "{\"title\":\"新版本\"}"}) {
			server = TestApp.serve("{\"android\":" + release + "}");
			assertNull(launchAndAwaitDialog(1500));
			assertTrue(server.lastRequest() != null);
			server.stop();
		}

		serveRelease("1.1.0", "", "", "0");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app skips the request entirely, as the null lastRequest below
		// shows.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(launchAndAwaitDialog(1500));
		assertNull(server.lastRequest());
	}
}
