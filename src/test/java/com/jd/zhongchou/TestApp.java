/*
 * Shared test helper. serve starts a VersionServer on a data file and points the static
 * CheckVersionUtil.VERSION_INFO_URL at it. launch builds the activity named by the manifest's
 * launcher intent, and idleUntil pumps the main looper while it waits. serve has to run before
 * launch so that the check the screen starts reaches the new server.
 */
package com.jd.zhongchou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jd.zhongchou.util.CheckVersionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import versionservice.VersionServer;

/** Starts the app as its launcher does, against the stand-in version service on loopback. */
final class TestApp {

	/** Serves the given releases and points the version check at them. */
	static VersionServer serve(File data) throws IOException {
		VersionServer server = new VersionServer(data);
		// A static global: each serve overwrites it, so the server started last receives every
		// check.
		CheckVersionUtil.VERSION_INFO_URL = server.url();
		return server;
	}

	static VersionServer serve(String releasesJson) throws IOException {
		// The temp file is removed when the JVM exits; the server rereads it on every request.
		File data = File.createTempFile("versions", ".json");
		data.deleteOnExit();
		Files.write(data.toPath(), releasesJson.getBytes(StandardCharsets.UTF_8));
		return serve(data);
	}

	/** The screen that the launcher intent of the manifest starts. */
	static ZhongchouWebActivity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Resolving the class from the intent checks the manifest's launcher entry instead of
		// naming the activity; the cast below throws if that is not ZhongchouWebActivity.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() takes the activity through creation to a resumed, visible state.
		return (ZhongchouWebActivity) Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the condition holds or the time is up; answers the condition. */
	static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Each pass runs the main thread's queued work, then sleeps 10 ms so background
			// threads, such as the HTTP client's, can post results.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checked once more so a condition met during the last pass is still reported as true.
		return condition.getAsBoolean();
	}
}
