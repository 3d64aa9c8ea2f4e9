// Stand-in for the Tencent X5 WebView (com.tencent.smtt.sdk, not served by any registry): a
// FrameLayout that shows the system android.webkit.WebView and hands each call on to it.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {
	private final android.webkit.WebView view;

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = new android.webkit.WebView(context);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public WebSettings getSettings() {
		return new WebSettings(view.getSettings());
	}

	public void setWebChromeClient(final WebChromeClient client) {
		view.setWebChromeClient(new android.webkit.WebChromeClient() {
			@Override
			public void onProgressChanged(android.webkit.WebView v, int newProgress) {
				client.onProgressChanged(WebView.this, newProgress);
			}
		});
	}

	/**
	 * Only link navigation reaches the client here, whereas the X5 WebView also reports page
	 * start, page finish and load errors to its WebViewClient.
	 */
	public void setWebViewClient(final WebViewClient client) {
		view.setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView v, String url) {
				return client.shouldOverrideUrlLoading(WebView.this, url);
			}
		});
	}

	public void addJavascriptInterface(Object object, String name) {
		view.addJavascriptInterface(object, name);
	}

	public void loadUrl(String url) {
		view.loadUrl(url);
	}
}
