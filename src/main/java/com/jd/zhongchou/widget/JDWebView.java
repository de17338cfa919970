/*
 * WebView subclass that adds a horizontal progress bar as a child view and shows it while a page
 * loads. It turns on JavaScript, turns off form and password saving and the cache, and stops any
 * load that reports an SSL error.
 */
package com.jd.zhongchou.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

@SuppressLint("SetJavaScriptEnabled")
public class JDWebView extends WebView {

    @SuppressWarnings("deprecation")
    public JDWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        // The field initializers run before this body, so both clients exist when they are set;
        // the progress callback writes to this bar. The layout height of 5 is in pixels, and the
        // width matches the view.
        progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
        addView(progressbar);
        setWebChromeClient(mWebChromeClient);
        setWebViewClient(mWebViewClient);

        WebSettings webSetting = getSettings();
        webSetting.setSaveFormData(false);
        webSetting.setSavePassword(false);
        // With LOAD_NO_CACHE, every load goes to the network instead of the local cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setUseWideViewPort(false);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLightTouchEnabled(true);
    }
    private ProgressBar progressbar;
    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            progressbar.setProgress(newProgress);
            // At 100 the bar hides; any lower value, such as when a new load starts, shows it
            // again.
            if (newProgress == 100) {
                progressbar.setVisibility(GONE);
            } else {
                progressbar.setVisibility(VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }

    };
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the page from loading on any certificate error instead of going on.
            handler.cancel();
        }

    };
}
