/*
 * Shows a single WebView that loads a fixed crowdfunding page, with a progress bar while it loads
 * and a tap-to-retry panel when loading fails or times out. onCreate starts a version check,
 * creates the Handler and calls initIntent; onNewIntent calls initIntent again, which rebuilds the
 * setup and reloads the start page. Every link is loaded through loadUrl, so urlShow always holds
 * the last requested URL, and the retry panel reloads that URL. Page JavaScript can close the
 * activity through the "jd" bridge. File inputs on the page open a system chooser, and its result
 * comes back in onActivityResult to the waiting callback.
 */
package com.jd.zhongchou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jd.zhongchou.util.CheckVersionUtil;
import com.jd.zhongchou.widget.JDWebView;
import com.jd.zhongchou.widget.JDWebViewClient;

public class ZhongchouWebActivity extends Activity {
	
	/**
	 * Not final: initIntent copies it into urlShow on every call, so a change here only takes
	 * effect on the next initIntent.
	 */
	public static String ZHONG_CHOU_URL = "http://m.crowdfund.example/app/index.html";
	
	public final static String TITLE = "TITLE";
	public final static String WEBURL = "WEBURL";
	public final static String LEFTCLOSE = "LEFTCLOSE";
	public final static String USE_WIDE_VIEW_PORT = "USE_WIDE_VIEW_PORT";
	public JDWebView web;
	/**
	 * initIntent replaces this value before the first load; after that it tracks each URL the
	 * client loads, for the retry panel.
	 */
	public String urlShow = "http://m.shop.example";
	boolean isLeftClose = false;
	/**
	 * Created in onCreate on the main thread, so posting runnableUi through it runs the view
	 * changes on the UI thread.
	 */
	protected Handler handler;
	private LinearLayout webRefresh;
	private ProgressBar webProgressBar;
	private Context mContext;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_show_web);
		mContext = this;
		
		CheckVersionUtil.startCheckVersionHttp(mContext);
		// Must exist before initIntent, because the WebViewClient set up there posts to it on
		// error or timeout.
		handler = new Handler();
		initIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent's contents are not read; the page is reset to ZHONG_CHOU_URL.
		initIntent();
	}
	
	/** 页面关闭结果码，收到这个结果码后需关闭页面 */
	public final static int CLOSE_RESULT_CODE = 10001;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the file chooser request is handled; any other request code is ignored.
		switch(requestCode) {
		case FILECHOOSER_RESULTCODE:
			// No chooser is waiting, for example because the result was already delivered, so
			// there is nothing to complete.
			if (null == mUploadMessage)
				return;
			// A cancelled chooser or an empty result gives null, which completes the page's file
			// input with no file.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			// Cleared so a repeated result hits the null guard above and the next chooser must
			// store a new callback.
			mUploadMessage = null;
			break;

		default:
			break;
		}
	}
	void initIntent() {
		/** 初始化用到的UI控件 */
		String title = "示例众筹";
		urlShow = ZHONG_CHOU_URL;
		isLeftClose = true;
		if (TextUtils.isEmpty(title)) {
		} else {
			((TextView) findViewById(R.id.title_tv)).setText(title);
		}
		webProgressBar = findViewById(R.id.pb);
		// Matches WebView progress, which runs from 0 to 100.
		webProgressBar.setMax(100);
		findViewById(R.id.btn_left).setVisibility(View.GONE);
		web = findViewById(R.id.webview);
		WebChromeClient wvcc = new WebChromeClientImpl(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				webProgressBar.setProgress(newProgress);
				// The bar hides only at exactly 100: 80 keeps it visible and 100 hides it.
				if(newProgress == 100) {
					webProgressBar.setVisibility(View.GONE);
				}
				else {
					webProgressBar.setVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}
		};

		web.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page JavaScript as "jd"; only methods marked
		// @JavascriptInterface, here closeWebView, can be called.
		web.addJavascriptInterface(this, "jd");

		web.setWebChromeClient(wvcc);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);
		
		webRefresh = findViewById(R.id.web_refresh);
		// Retry: show the WebView again, hide the panel and reload the last URL that was
		// requested, not always the start page.
		webRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				web.setVisibility(View.VISIBLE);
				webRefresh.setVisibility(View.GONE);
				web.loadUrl(urlShow);
			}
		});

		web.setWebViewClient(new JDWebViewClient() {
			@Override
			public void webViewTimeOut() {
				// The timeout may not fire on the UI thread, so the view changes are posted
				// through the handler.
				handler.post(runnableUi);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				handler.post(runnableUi);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Recorded first, so that if this load fails, retry reloads this page; returning
				// true tells WebView the load was handled here.
				urlShow = url;
				web.loadUrl(url);
				return true;
			}
		});
		web.loadUrl(urlShow);

	}
	/**
	 * Stops the load and swaps the WebView for the retry panel; both error paths share it.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			web.stopLoading();
			web.setVisibility(View.GONE);
			webRefresh.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the WebView history first; the activity closes through the default
		// path only when there is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
			web.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@JavascriptInterface
	public void closeWebView(String msg){
		// Per CLOSE_RESULT_CODE, the calling activity should close as well when it receives this
		// code.
		setResult(CLOSE_RESULT_CODE);
		finish();
	}
	

	/**
	 * Callback of the chooser currently open; openFileChooser sets it and onActivityResult
	 * completes and clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	public final static int FILECHOOSER_RESULTCODE = 1;

	/**
	 * The three openFileChooser overloads differ only in the MIME filter: the one- and
	 * two-argument forms accept any type and the three-argument form accepts images only. Each
	 * stores the callback and starts the chooser with FILECHOOSER_RESULTCODE.
	 */
	private class WebChromeClientImpl extends WebChromeClient {
		

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(
					Intent.createChooser(i, "File Chooser"),
					ZhongchouWebActivity.FILECHOOSER_RESULTCODE);

		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(
					Intent.createChooser(i, "file Browser"),
					ZhongchouWebActivity.FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"),
					ZhongchouWebActivity.FILECHOOSER_RESULTCODE);
		}

	}

}
