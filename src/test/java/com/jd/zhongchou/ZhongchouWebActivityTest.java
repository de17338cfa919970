/*
 * Tests the main web screen after a normal launch. launch serves an empty release table and keeps
 * the screen, its WebView shadow, the installed web client and the reload panel. Tests call the
 * WebViewClient and WebChromeClient callbacks directly, as the WebView would. They then check
 * which of the WebView and the reload panel is visible, the loaded URLs, back-key handling, the jd
 * JavaScript bridge and the file-chooser round trip.
 */
package com.jd.zhongchou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jd.zhongchou.widget.JDWebView;
import com.jd.zhongchou.widget.JDWebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import versionservice.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class ZhongchouWebActivityTest {

	/**
	 * A link off the start page, used to see which URL a reload repeats.
	 */
	private static final String LINK = "http://m.crowdfund.example/app/project.html";

	private VersionServer server;
	private ZhongchouWebActivity screen;
	private ShadowWebView page;
	private WebViewClient client;
	private View refresh;

	@Before
	public void launch() throws Exception {
		// An empty table has no android release, so no update dialog covers the screen.
		server = TestApp.serve("{}");
		screen = TestApp.launch();
		page = shadowOf(screen.web);
		// The client the activity installed, kept so tests can invoke its callbacks.
		client = page.getWebViewClient();
		refresh = screen.findViewById(R.id.web_refresh);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void launchShowsTitleAndPageAndChecksVersion() throws Exception {
		assertEquals("示例众筹", ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_left).getVisibility());
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(ZhongchouWebActivity.ZHONG_CHOU_URL, page.getLastLoadedUrl());
		assertTrue(screen.web.getSettings().getJavaScriptEnabled());
		assertTrue(screen.web.getSettings().supportZoom());
		assertSame(screen, page.getJavascriptInterface("jd"));
		// Waiting for a posted request shows the version check starts along with the screen.
		assertTrue(TestApp.idleUntil(() -> server.lastRequest() != null, 10000));
	}

	@Test
	public void jdWebViewRefusesCertificateErrorsAndHidesItsBarAt100() {
		// A JDWebView built without attributes; its first child is the progress bar it adds.
		JDWebView view = new JDWebView(screen, null);
		ProgressBar bar = (ProgressBar) view.getChildAt(0);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 30);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, bar.getVisibility());
		boolean[] cancelled = new boolean[1];
		// Only cancel is overridden, to see whether the client refuses the certificate error; the
		// null error also shows the client never reads it.
		shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void progressBarFollowsThePageAndHidesAt100() {
		ProgressBar pb = screen.findViewById(R.id.pb);
		page.getWebChromeClient().onProgressChanged(screen.web, 40);
		assertEquals(40, pb.getProgress());
		assertEquals(View.VISIBLE, pb.getVisibility());
		page.getWebChromeClient().onProgressChanged(screen.web, 100);
		assertEquals(View.GONE, pb.getVisibility());
	}

	@Test
	public void tappedLinkLoadsInTheViewAndIsReloaded() {
		// True means the view handled the URL itself by loading it in place.
		assertTrue(client.shouldOverrideUrlLoading(screen.web, LINK));
		assertEquals(LINK, page.getLastLoadedUrl());
		// Loading about:blank first means the later URL check passes only if refresh reloads LINK.
		screen.web.loadUrl("about:blank");
		// -2 is WebViewClient.ERROR_HOST_LOOKUP.
		client.onReceivedError(screen.web, -2, "offline", LINK);
		// Runs any main-thread work the error callback queued before the tap.
		shadowOf(Looper.getMainLooper()).idle();
		// Refresh reloads the URL that failed, LINK, not the start page.
		refresh.performClick();
		assertEquals(LINK, page.getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsReloadPanelAndTapReloads() {
		client.onReceivedError(screen.web, -2, "offline", ZhongchouWebActivity.ZHONG_CHOU_URL);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, screen.web.getVisibility());
		assertEquals(View.VISIBLE, refresh.getVisibility());
		// Moves the view off the start page so the final URL check shows that refresh reloaded it.
		screen.web.loadUrl("about:blank");
		refresh.performClick();
		assertEquals(View.VISIBLE, screen.web.getVisibility());
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(ZhongchouWebActivity.ZHONG_CHOU_URL, page.getLastLoadedUrl());
	}

	@Test
	public void pageTimesOutUnlessItFinishesInTime() {
		String url = ZhongchouWebActivity.ZHONG_CHOU_URL;
		client.onPageStarted(screen.web, url, null);
		// Finishing before TIME_OUT cancels the timer, so idling past it leaves the panel hidden.
		client.onPageFinished(screen.web, url);
		// idleFor advances the looper's clock by TIME_OUT + 1 = 20001 ms, just past the delay,
		// with no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JDWebViewClient.TIME_OUT + 1));
		assertEquals(View.GONE, refresh.getVisibility());

		// No finish this time, so the timeout fires and the screen swaps the WebView for the
		// reload panel.
		client.onPageStarted(screen.web, url, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JDWebViewClient.TIME_OUT + 1));
		assertEquals(View.GONE, screen.web.getVisibility());
		assertEquals(View.VISIBLE, refresh.getVisibility());
	}

	@Test
	public void backGoesBackInThePageThenLeaves() {
		// With history the back key goes back in the WebView and the screen stays; without it the
		// screen finishes.
		page.setCanGoBack(true);
		pressBack();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(screen.isFinishing());
		page.setCanGoBack(false);
		pressBack();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pageClosesTheScreenThroughJd() throws Exception {
		Object jd = page.getJavascriptInterface("jd");
		Method close = jd.getClass().getMethod("closeWebView", String.class);
		// The bridge method must carry @JavascriptInterface, or page scripts could not call it.
		assertTrue(close.isAnnotationPresent(JavascriptInterface.class));
		close.invoke(jd, "done");
		// Closing sets CLOSE_RESULT_CODE as the result before finishing.
		assertEquals(ZhongchouWebActivity.CLOSE_RESULT_CODE, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void imageUploadOpensChooserAndHandsThePickToThePage() throws Exception {
		Uri picked = Uri.parse("content://media/external/images/1");
		assertEquals(Arrays.asList(picked), chooseFile(3, "image/*", new Intent().setData(picked)));
	}

	@Test
	public void anyFileFormsOpenChooserAndCancelHandsNull() throws Exception {
		assertEquals(Arrays.asList((Uri) null), chooseFile(1, "*/*", null));
		assertEquals(Arrays.asList((Uri) null), chooseFile(2, "*/*", null));
	}

	/**
	 * Calls the openFileChooser form with that many arguments, as the page's file field does, then
	 * answers the chooser: with the result, or cancelled when there is none.
	 */
	private List<Uri> chooseFile(int arguments, String type, Intent result) throws Exception {
		WebChromeClient chrome = page.getWebChromeClient();
		List<Uri> received = new ArrayList<>();
		for (Method open : chrome.getClass().getMethods()) {
			// Found through reflection by name and argument count, then called with only the
			// callback set and every other argument null.
			if (open.getName().equals("openFileChooser") && open.getParameterCount() == arguments) {
				Object[] args = new Object[arguments];
				args[0] = (ValueCallback<Uri>) received::add;
				// Needed when the client's class is not public, since reflection then refuses to
				// invoke even its public methods.
				open.setAccessible(true);
				open.invoke(chrome, args);
			}
		}
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ZhongchouWebActivity.FILECHOOSER_RESULTCODE, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		// The chooser wraps the real GET_CONTENT intent in EXTRA_INTENT.
		Intent target = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
		assertEquals(type, target.getType());
		// Delivers the answer to the activity as if the chooser had returned: RESULT_CANCELED with
		// no data when result is null.
		shadowOf(screen).receiveResult(started.intent,
				result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		return received;
	}

	private void pressBack() {
		// Sends a full press, down then up, as the hardware key does.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
