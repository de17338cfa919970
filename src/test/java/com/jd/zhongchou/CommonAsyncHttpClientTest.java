/*
 * Tests CommonAsyncHttpClient.postBtServer against a local server. A listener appends each
 * callback's name to heard in order, and post pumps the main looper until finish and at least two
 * other entries have arrived. The cases are a good answer, an unparsable body, a server that never
 * replies and no network, each checked through the callbacks and the toast text the client shows.
 */
package com.jd.zhongchou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.jd.zhongchou.http.ClientVersionRequestParam;
import com.jd.zhongchou.http.CommonAsyncHttpClient;
import com.jd.zhongchou.http.GetDataListener;
import com.jd.zhongchou.http.Version;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import versionservice.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class CommonAsyncHttpClientTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write, so the test can read the list while callbacks append to it without a
	 * ConcurrentModificationException.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<>();
	private final GetDataListener<Version> listener = new GetDataListener<Version>() {
		@Override
		public void onStart() {
			heard.add("start");
		}

		@Override
		public void onSuccess(int errorCode, String msg, Version data) {
			// Records the parsed version, showing that the envelope's versionInfo reached the
			// listener.
			heard.add("success " + data.versionInfo.version);
		}

		@Override
		public void onFailure(Throwable e, String string) {
			heard.add("failure");
		}

		@Override
		public void onFinish() {
			heard.add("finish");
		}
	};

	private void post(CommonAsyncHttpClient client, String url) throws InterruptedException {
		client.postBtServer(context, url, new ClientVersionRequestParam(), listener, Version.class);
		// The answer arrives and a garbage collection runs before the main thread takes it.
		Thread.sleep(500);
		System.gc();
		// Three entries are required (start, an outcome and finish), so the wait cannot end on a
		// partial sequence.
		TestApp.idleUntil(() -> heard.contains("finish") && heard.size() > 2, 10000);
	}

	@Test
	public void postTellsListenerOfStartSuccessAndFinish() throws Exception {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		VersionServer server = TestApp.serve("{\"android\":{\"version\":\"1.1.0\"}}");
		post(new CommonAsyncHttpClient(), server.url());
		server.stop();
		assertEquals("start", heard.get(0));
		assertTrue(heard.toString(), heard.contains("success 1.1.0"));
		// The deviceId in the posted body comes from the ANDROID_ID set above.
		assertTrue(server.lastRequest().contains("\"deviceId\":\"a1b2c3\""));
	}

	@Test
	public void failuresReachListenerWithTheirToasts() throws Exception {
		// A body that is not JSON is a failure and shows the generic network error toast.
		VersionServer broken = TestApp.serve("not json");
		post(new CommonAsyncHttpClient(), broken.url());
		broken.stop();
		assertTrue(heard.toString(), heard.contains("failure"));
		assertEquals(context.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());

		heard.clear();
		// A loopback socket with backlog 1 that listens but is never accepted or answered, so the
		// 1000 ms client timeout fires and the timeout toast shows.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CommonAsyncHttpClient client = new CommonAsyncHttpClient();
			client.setTimeout(1000);
			post(client, "http://127.0.0.1:" + silent.getLocalPort() + "/mobile/version/info");
		}
		assertTrue(heard.toString(), heard.contains("failure"));
		assertEquals(context.getString(R.string.error_timeout), ShadowToast.getTextOfLatestToast());

		heard.clear();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		new CommonAsyncHttpClient().postBtServer(context, broken.url(), new ClientVersionRequestParam(),
				listener, Version.class);
		// Offline, only failure is reported, and synchronously, with no start or finish and no
		// looper wait needed.
		assertEquals("[failure]", heard.toString());
		assertEquals(context.getString(R.string.error_net_unconnect), ShadowToast.getTextOfLatestToast());
	}
}
