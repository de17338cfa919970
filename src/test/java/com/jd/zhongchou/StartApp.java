/*
 * Runs the app by hand: it serves stubs/versions.json, launches the launcher screen, waits up to
 * 10000 ms for an update dialog, and prints the title bar, the loaded page URL and the dialog's
 * title, message and visible buttons.
 */
package com.jd.zhongchou;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import versionservice.VersionServer;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in version service in
 * stubs/, and prints what the screen shows. Not part of the plain test run:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The relative path resolves against the working directory, so the run must start from the
		// project root.
		VersionServer server = TestApp.serve(new File("stubs/versions.json"));
		// The finally block stops the server on the early return and when any step throws.
		try {
			ZhongchouWebActivity screen = TestApp.launch();
			TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			System.out.println("title:  " + ((TextView) screen.findViewById(R.id.title_tv)).getText());
			System.out.println("page:   " + shadowOf(screen.web).getLastLoadedUrl());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog == null) {
				System.out.println("no update dialog");
				return;
			}
			System.out.println("dialog: " + shadowOf(dialog).getTitle());
			System.out.println(shadowOf(dialog).getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = dialog.getButton(which);
				// A hidden button is skipped, as with the cancel button of a forced update.
				if (button.getVisibility() == Button.VISIBLE) {
					System.out.println("[" + button.getText() + "]");
				}
			}
		} finally {
			server.stop();
		}
	}
}
