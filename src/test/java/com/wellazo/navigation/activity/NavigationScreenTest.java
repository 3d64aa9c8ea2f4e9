package com.wellazo.navigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NavigationScreenTest {
	private Screen screen;

	@After
	public void close() {
		if (screen != null) {
			screen.close();
		}
	}

	@Test
	public void opensAndSyncs() throws Exception {
		screen = new Screen("src/test/resources/yard.json");
		screen.open("鲁B11111", "1", "A01");
		screen.pageLoaded();
		System.out.println(screen.js);
		System.out.println(screen.synced());
		System.out.println(screen.js);
		System.out.println(ShadowDialog.getLatestDialog());
		System.out.println(ShadowAlertDialog.getLatestAlertDialog());
	}
}
