// Stand-in for the Tencent X5 WebView's view client: asked before the page navigates to a URL.
package com.tencent.smtt.sdk;

public class WebViewClient {
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
