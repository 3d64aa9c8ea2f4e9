/*
 * Robolectric shadow that records every URL loaded into an android.webkit.WebView, after
 * ShadowWebView has handled it, in one static list that all views share.
 */
package com.wellazo.navigation.activity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The system WebView as Robolectric shows it, keeping every URL loaded: the screen's JavaScript calls. */
@Implements(android.webkit.WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Static, so it spans every WebView and every test. Nothing here clears it; Screen's
	 * constructor does.
	 */
	public static final List<String> calls = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		calls.add(url);
	}
}
