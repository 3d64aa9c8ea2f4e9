// Stand-in for the Tencent X5 WebView's settings: hands each setting on to android.webkit.WebSettings.
package com.tencent.smtt.sdk;

public class WebSettings {
	private final android.webkit.WebSettings settings;

	WebSettings(android.webkit.WebSettings settings) {
		this.settings = settings;
	}

	public void setJavaScriptEnabled(boolean flag) {
		settings.setJavaScriptEnabled(flag);
	}

	/** The system WebView has no application cache any more; the page keeps no cache. */
	public void setAppCacheEnabled(boolean flag) {
	}

	public void setDomStorageEnabled(boolean flag) {
		settings.setDomStorageEnabled(flag);
	}

	public void setAllowFileAccessFromFileURLs(boolean flag) {
		settings.setAllowFileAccessFromFileURLs(flag);
	}
}
