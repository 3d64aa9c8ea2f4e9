/*
 * Runs the host side of a uni-app page against the native plug-in under Robolectric. It reads the
 * first nativePlugins entry of dcloud_uniplugins.json and runs its hook class, then creates every
 * listed module around one shared UniSDKInstance and invokes module methods by name. After each
 * call, follow takes the activity intent the module sent; when no yard data file is given, follow
 * builds LoginActivity itself and prints the fields it stored. With a data file, the login intent
 * goes to navigate instead, which opens the navigation screen through Screen, feeds it bridge
 * calls and GPS fixes, and prints the changes through report.
 */
package com.priroria.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellazo.navigation.activity.LoginActivity;
import com.wellazo.navigation.activity.NewMainsActivity;
import com.wellazo.navigation.activity.R;
import com.wellazo.navigation.activity.RecordingWebView;
import com.wellazo.navigation.activity.Screen;
import com.wellazo.navigation.application.LocationApplication;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The uni-app host's part, and no more: reads the plug-in's registration file, runs the hook,
 * creates the modules for a page, calls their methods and follows the activities they start.
 * Arguments are system properties: cph, sjh, gq, mdd (startNavigation), msg (processData);
 * data (a yard server data file: the navigation screen opens against it), end ("name,type[,id]":
 * the page's route and navigation buttons), track (a file of GPS fixes "lon,lat,km/h,bearing").
 * Run it with the README's start command; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PluginHostExample {
	/**
	 * Set only when the data property is given; a non-null screen stops follow from building
	 * LoginActivity itself and sends run into navigate after startNavigation.
	 */
	private Screen screen;
	/**
	 * Indices of the first JavaScript call, toast count, dialog and spoken text that report has
	 * not printed yet; they only grow, so each report prints just the tail added since the
	 * previous one.
	 */
	private int jsSeen, toastsSeen, dialogsSeen, spokenSeen;

	@Test
	public void run() throws Exception {
		JSONObject plugin;
		// getResourceAsStream gives null when the registration file is not on the test classpath,
		// and readAllBytes then throws NullPointerException; only the first nativePlugins entry is
		// used.
		try (InputStream in = getClass().getResourceAsStream("/dcloud_uniplugins.json")) {
			plugin = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONArray("nativePlugins").getJSONObject(0);
		}
		// The hook class comes from the file's hooksClass entry, so this runs whatever class the
		// registration names, with the Robolectric application passed to onCreate.
		UniAppHookProxy hook = (UniAppHookProxy) Class.forName(plugin.getString("hooksClass"))
				.getDeclaredConstructor().newInstance();
		hook.onCreate(RuntimeEnvironment.getApplication());
		System.out.println("hook " + hook.getClass().getName() + ".onCreate: LocationApplication has "
				+ LocationApplication.getInstance().getApplication());
		// Without the data property no Screen exists, so the run never reaches the navigation
		// screen and stops after LoginActivity in follow.
		if (System.getProperty("data") != null) {
			screen = new Screen(System.getProperty("data"));
			System.out.println("yard server at " + LocationApplication.getInstance().getServerip());
		}

		// The modules' instance wraps this plain Activity, so every activity they start is queued
		// on its shadow and read back by follow(page).
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		UniSDKInstance instance = new UniSDKInstance(page);
		// Keyed by each entry's name attribute, which is how the calls below find NavigationPlus
		// and ToastPlus; a duplicate name keeps only the last module.
		Map<String, UniModule> modules = new HashMap<>();
		JSONArray plugins = plugin.getJSONArray("plugins");
		for (int i = 0; i < plugins.length(); i++) {
			UniModule module = (UniModule) Class.forName(plugins.getJSONObject(i).getString("class"))
					.getDeclaredConstructor().newInstance();
			// Both instance fields get the same object.
			module.mUniSDKInstance = instance;
			module.mWXSDKInstance = instance;
			modules.put(plugins.getJSONObject(i).getString("name"), module);
		}

		// Unset system properties arrive here as null arguments.
		call(modules.get("NavigationPlus"), "startNavigation", System.getProperty("cph"),
				System.getProperty("sjh"), System.getProperty("gq"), System.getProperty("mdd"));
		// follow returns the intent startNavigation sent, or null if none; only when a yard server
		// exists and an intent was sent does the run enter the navigation screen and skip the
		// ToastPlus calls.
		Intent login = follow(page);
		if (screen != null && login != null) {
			navigate(login);
			return;
		}
		// msg defaults to abc, and the callback only prints what the module answers.
		call(modules.get("ToastPlus"), "processData", System.getProperty("msg", "abc"),
				(com.taobao.weex.bridge.JSCallback) data -> System.out.println("callback: " + data));
		follow(page);
		call(modules.get("ToastPlus"), "showToast", "toast");
		follow(page);

		// The click goes to the first child of the first view inside the content frame; the toast
		// it shows is printed, and follow reports any activity it started.
		Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		((ViewGroup) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		System.out.println("TestActivity button: toast " + ShadowToast.getTextOfLatestToast());
		follow(test);
	}

	/** Follows LoginActivity into the navigation screen, lets the page load, then plays the page and the GPS. */
	private void navigate(Intent login) throws Exception {
		// Screen.open takes the login intent and returns the navigation activity; if that activity
		// is already finishing, the run prints one report and ends.
		NewMainsActivity screenActivity = screen.open(login);
		System.out.println("LoginActivity opened " + screenActivity.getClass().getName() + " cw="
				+ screenActivity.getIntent().getStringExtra("cw") + (screenActivity.isFinishing() ? " (finishing)" : ""));
		report();
		if (screenActivity.isFinishing()) {
			return;
		}
		// peekNextStartedService looks at the GPS service start without taking it off the queue.
		screen.pageLoaded();
		System.out.println("page loaded; synced: " + screen.synced() + ", service started: "
				+ shadowOf(screenActivity).peekNextStartedService());
		report();
		// A missing track property gives an empty list, so the removeIf and remove below have
		// nothing to do.
		List<String> track = System.getProperty("track") == null ? new java.util.ArrayList<>()
				: Files.readAllLines(Paths.get(System.getProperty("track")));
		// Lines starting with # and blank lines are dropped before the first fix is taken.
		track.removeIf(line -> line.startsWith("#") || line.trim().isEmpty());
		// The first fix is sent before the route calls so the truck has a position when
		// beginRoutes and beginNavi run; the remaining fixes follow after navigation has started.
		if (!track.isEmpty()) {
			fix(track.remove(0));
		}
		String end = System.getProperty("end");
		if (end != null) {
			// Limit 2 keeps any id inside the type: end=A01,field gives name A01 and type field,
			// end=A2路口,point,3 gives type point,3; a value without a comma leaves e with one
			// element, and e[1] throws ArrayIndexOutOfBoundsException.
			String[] e = end.split(",", 2);
			System.out.println("page: contact.beginRoutes(" + end + ")");
			screen.bridge("beginRoutes", e[0], e[1], "0", "0");
			// settle keeps the screen running until workersDone holds or the 5000 limit passes, so
			// the report below includes what beginRoutes produced.
			screen.settle(screen::workersDone, 5000);
			report();
			System.out.println("page: contact.beginNavi(" + end + ")");
			screen.bridge("beginNavi", e[0], e[1], "");
			report();
		}
		for (String line : track) {
			fix(line);
		}
		screen.close();
	}

	/**
	 * Splits on commas with any spaces around them, so "120.2, 36.02 , 20,270" gives lon 120.2,
	 * lat 36.02, speed 20, bearing 270; fewer than four fields throws
	 * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
	 */
	private void fix(String line) {
		String[] f = line.trim().split("\\s*,\\s*");
		System.out.println("GPS fix " + line.trim());
		screen.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]));
		report();
	}

	/** Prints what the screen did since the last report: JavaScript calls, dialogs, toasts, speech, text. */
	private void report() {
		// screen.js is read live, so the loop prints only the URLs appended since jsSeen.
		List<String> js = screen.js;
		for (; jsSeen < js.size(); jsSeen++) {
			System.out.println("  page <- " + js.get(jsSeen));
		}
		// The shown-dialog list holds every dialog shown during the test, so the index skips those
		// already printed.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			Dialog d = dialogs.get(dialogsSeen);
			// AlertDialogs print their title and message from the shadow; any other dialog is read
			// through the SweetAlert content_text view, and a dialog lacking that view makes
			// findViewById return null and getText throw.
			System.out.println("  dialog " + (d instanceof AlertDialog
					? shadowOf((AlertDialog) d).getTitle() + ": " + ((ShadowAlertDialog) shadowOf(d)).getMessage()
					: d.getClass().getSimpleName() + ": " + ((TextView) d.findViewById(
							cn.pedant.SweetAlert.R.id.content_text)).getText()));
		}
		// Toasts are only counted, so several toasts between two reports print just the latest
		// text, once.
		if (toastsSeen < ShadowToast.shownToastCount()) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
		}
		List<String> spoken = screen.tts.getSpokenTextList();
		for (; spokenSeen < spoken.size(); spokenSeen++) {
			System.out.println("  spoken " + spoken.get(spokenSeen));
		}
		// The guidance text is printed on every report, whether or not it changed.
		if (screen.activity != null) {
			System.out.println("  text: " + ((TextView) screen.activity.findViewById(R.id.dhxxTextView)).getText());
		}
	}

	/**
	 * Invokes every public method with this name, inherited ones included, so all overloads get
	 * the same arguments and one whose parameters do not match throws IllegalArgumentException; a
	 * name matching nothing only prints. A null module, as from a missing modules key, throws
	 * NullPointerException.
	 */
	private static void call(Object module, String name, Object... args) throws Exception {
		System.out.println("call " + module.getClass().getSimpleName() + "." + name);
		for (Method m : module.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.invoke(module, args);
			}
		}
	}

	/** Starts the LoginActivity that the caller asked for, as Android would, and prints what it got. */
	private Intent follow(Activity from) {
		// getNextStartedActivity removes the intent from the queue, so each intent is seen by one
		// call only.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			System.out.println("  no activity started");
			return null;
		}
		Bundle extras = next.getExtras();
		StringBuilder text = new StringBuilder();
		// Sorted keys make the printed extras stable; an intent without extras prints nothing
		// after "extras:".
		for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
			text.append(' ').append(key).append('=').append(extras.get(key));
		}
		System.out.println("  started " + next.getComponent().getClassName() + " extras:" + text);
		// With a Screen, navigate hands this intent to Screen.open, so LoginActivity is built only
		// here when there is no yard server.
		if (screen == null) {
			Robolectric.buildActivity(LoginActivity.class, next).setup();
			// Drops the intent LoginActivity sent on, which lands in the same queue, so the next
			// follow(from) does not take it for the module's next request.
			shadowOf(from).getNextStartedActivity();
			LocationApplication app = LocationApplication.getInstance();
			System.out.println("  LocationApplication: carnum=" + app.getCarnum() + " phonenum=" + app.getPhonenum()
					+ " yhid=" + app.getYhid() + " mdd=" + app.getMdd());
		}
		return next;
	}
}
