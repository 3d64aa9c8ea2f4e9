/*
 * Tests the plug-in's hook and two modules one at a time under Robolectric. The registration file
 * must name the hook and both module classes in order. startNavigation and showToast must log in
 * through LoginActivity and fill LocationApplication, and processData must answer its callback.
 * Each module gets a new UniSDKInstance around the same plain Activity, so the intents it sends
 * are read back from that Activity's shadow, and login then runs LoginActivity as Android would.
 */
package com.priroria.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.wellazo.navigation.activity.LoginActivity;
import com.wellazo.navigation.activity.NewMainsActivity;
import com.wellazo.navigation.application.LocationApplication;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	/**
	 * JUnit makes a new test object per test method, so each test gets its own page, and every
	 * module in that test queues its started activities on this page's shadow.
	 */
	private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();

	private <T extends UniModule> T module(T module) {
		// Both instance fields point to one new UniSDKInstance, the same wiring the host example
		// uses.
		module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(page);
		return module;
	}

	/** Starts the LoginActivity that was asked for, as Android would; it opens the navigation screen. */
	private Intent login(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Fine location is granted before LoginActivity is built, so its start-up runs with that
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(LoginActivity.class, next).setup();
		// LoginActivity's own start request lands in the same queue, so the next intent must be
		// NewMainsActivity, and its cw extra must equal the mdd stored in LocationApplication.
		Intent navigation = shadowOf(from).getNextStartedActivity();
		assertEquals(NewMainsActivity.class.getName(), navigation.getComponent().getClassName());
		assertEquals(LocationApplication.getInstance().getMdd(), navigation.getStringExtra("cw"));
		return next;
	}

	@Test
	public void registeredHookInitialisesTheApplication() throws Exception {
		JSONObject plugin;
		try (InputStream in = getClass().getResourceAsStream("/dcloud_uniplugins.json")) {
			plugin = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONArray("nativePlugins").getJSONObject(0);
		}
		Application application = RuntimeEnvironment.getApplication();
		((UniAppHookProxy) Class.forName(plugin.getString("hooksClass")).getDeclaredConstructor().newInstance())
				.onCreate(application);
		assertSame(application, LocationApplication.getInstance().getApplication());
		// Checked by position: index 0 of plugins must be NavigationPlus and index 1 ToastPlus.
		assertEquals(NavigationPlus.class.getName(), plugin.getJSONArray("plugins").getJSONObject(0).getString("class"));
		assertEquals(ToastPlus.class.getName(), plugin.getJSONArray("plugins").getJSONObject(1).getString("class"));
	}

	@Test
	public void startNavigationLogsInWithTheYard() {
		NavigationPlus navigation = module(new NavigationPlus());
		navigation.startNavigation("鲁B11111", "13800000001", "3", "2号门");
		login(page);
		LocationApplication app = LocationApplication.getInstance();
		assertEquals("鲁B11111", app.getCarnum());
		assertEquals("13800000001", app.getPhonenum());
		assertEquals("3", app.getYhid());
		assertEquals("2号门", app.getMdd());

		// An empty third argument still logs in, with yhid falling back to 1.
		navigation.startNavigation("鲁B11111", "13800000001", "", "2号门");
		login(page);
		assertEquals("1", app.getYhid());

		// A non-numeric third argument, x here, starts no activity, so the page's queue stays
		// empty.
		navigation.startNavigation("鲁B11111", "13800000001", "x", "2号门");
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void processDataAnswersTheCallback() {
		String[] answer = new String[1];
		// answer[0] is set before processData returns, so the callback runs synchronously, and the
		// reply is the input abc with a fixed suffix appended.
		module(new ToastPlus()).processData("abc", data -> answer[0] = (String) data);
		assertEquals("abc+(处理完成)", answer[0]);
	}

	@Test
	public void showToastLogsInWithTheFixedCar() {
		// Called with the text x, the login still carries a fixed plate, a fixed phone and yhid 2,
		// none taken from the argument.
		module(new ToastPlus()).showToast("x");
		login(page);
		LocationApplication app = LocationApplication.getInstance();
		assertEquals("京A12345", app.getCarnum());
		assertEquals("13900000000", app.getPhonenum());
		assertEquals("2", app.getYhid());
	}

	@Test
	public void testActivityButtonGoesBack() {
		Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		ViewGroup content = test.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
		assertEquals("Go back!", ShadowToast.getTextOfLatestToast());
		// The button's LoginActivity intent carries no extras at all, unlike the modules' intents,
		// yet login still sees it reach NewMainsActivity.
		assertNull(login(test).getExtras());
	}
}
