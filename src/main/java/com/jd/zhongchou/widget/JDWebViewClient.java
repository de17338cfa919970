/*
 * Runs webViewTimeOut() on the main thread when a page has not finished or failed within TIME_OUT
 * ms. Subclasses that override these three callbacks must still call super, or the timer is never
 * set or never cleared.
 */
package com.jd.zhongchou.widget;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 页面开始加载时开始计时，加载完成或失败时取消；超时未完成则调用 webViewTimeOut()。
 */
public abstract class JDWebViewClient extends WebViewClient {

	/** 页面加载超时时间（毫秒） */
	public static final long TIME_OUT = 20000;

	/**
	 * Bound to the main looper, so the timeout callback always runs on the UI thread.
	 */
	private final Handler timeOutHandler = new Handler(Looper.getMainLooper());
	private final Runnable timeOutRunnable = new Runnable() {
		@Override
		public void run() {
			webViewTimeOut();
		}
	};

	/** 页面加载超时 */
	public abstract void webViewTimeOut();

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Clearing first keeps one pending timeout at most: a redirect that starts a new load at 5
		// s restarts the 20000 ms window instead of adding a second callback.
		timeOutHandler.removeCallbacks(timeOutRunnable);
		timeOutHandler.postDelayed(timeOutRunnable, TIME_OUT);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		timeOutHandler.removeCallbacks(timeOutRunnable);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		timeOutHandler.removeCallbacks(timeOutRunnable);
	}
}
