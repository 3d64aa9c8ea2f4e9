package com.priroria.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.wellazo.navigation.application.LocationApplication;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The uni-app host's part, and no more: reads the plug-in's registration file, runs the hook,
 * creates the modules for a page, calls their methods and follows the activities they start.
 * Arguments are system properties: cph, sjh, gq, mdd (startNavigation), msg (processData).
 * Run it with the README's start command; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

	@Test
	public void run() throws Exception {
		JSONObject plugin;
		try (InputStream in = getClass().getResourceAsStream("/dcloud_uniplugins.json")) {
			plugin = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONArray("nativePlugins").getJSONObject(0);
		}
		UniAppHookProxy hook = (UniAppHookProxy) Class.forName(plugin.getString("hooksClass"))
				.getDeclaredConstructor().newInstance();
		hook.onCreate(RuntimeEnvironment.getApplication());
		System.out.println("hook " + hook.getClass().getName() + ".onCreate: LocationApplication has "
				+ LocationApplication.getInstance().getApplication());

		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		UniSDKInstance instance = new UniSDKInstance(page);
		Map<String, UniModule> modules = new HashMap<>();
		JSONArray plugins = plugin.getJSONArray("plugins");
		for (int i = 0; i < plugins.length(); i++) {
			UniModule module = (UniModule) Class.forName(plugins.getJSONObject(i).getString("class"))
					.getDeclaredConstructor().newInstance();
			module.mUniSDKInstance = instance;
			module.mWXSDKInstance = instance;
			modules.put(plugins.getJSONObject(i).getString("name"), module);
		}

		call(modules.get("NavigationPlus"), "startNavigation", System.getProperty("cph"),
				System.getProperty("sjh"), System.getProperty("gq"), System.getProperty("mdd"));
		follow(page);
		call(modules.get("ToastPlus"), "processData", System.getProperty("msg", "abc"),
				(com.taobao.weex.bridge.JSCallback) data -> System.out.println("callback: " + data));
		follow(page);
		call(modules.get("ToastPlus"), "showToast", "toast");
		follow(page);

		Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		View button = ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) button).getChildAt(0).performClick();
		System.out.println("TestActivity button: toast " + ShadowToast.getTextOfLatestToast());
		follow(test);
	}

	private static void call(Object module, String name, Object... args) throws Exception {
		System.out.println("call " + module.getClass().getSimpleName() + "." + name);
		for (Method m : module.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.invoke(module, args);
			}
		}
	}

	/** Starts the activity that the caller asked for, as Android would, and prints what it got. */
	private static void follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			System.out.println("  no activity started");
			return;
		}
		Bundle extras = next.getExtras();
		StringBuilder text = new StringBuilder();
		for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) {
			text.append(' ').append(key).append('=').append(extras.get(key));
		}
		System.out.println("  started " + next.getComponent().getClassName() + " extras:" + text);
		Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup();
		LocationApplication app = LocationApplication.getInstance();
		System.out.println("  LocationApplication: carnum=" + app.getCarnum() + " phonenum=" + app.getPhonenum()
				+ " yhid=" + app.getYhid() + " mdd=" + app.getMdd());
	}
}
