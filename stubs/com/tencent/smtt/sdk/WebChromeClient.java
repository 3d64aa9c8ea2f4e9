// Stand-in for the Tencent X5 WebView's chrome client: told of the page's loading progress.
package com.tencent.smtt.sdk;

public class WebChromeClient {
	public void onProgressChanged(WebView view, int newProgress) {
	}
}
