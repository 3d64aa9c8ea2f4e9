/*
 * Drives the navigation screen in a Robolectric test. The constructor starts a YardServer on a
 * free loopback port and readies the app. open builds LoginActivity and then builds
 * NewMainsActivity from the intent that LoginActivity started. The remaining helpers feed that
 * activity page-load, bridge and GPS events. Every helper after open reads the activity field, so
 * open must be called first. Between steps, settle pumps the main looper in real time while the
 * screen's worker threads run. State is shared through static fields: RecordingWebView.calls
 * (reached here as js) and the flags of NewMainsActivity.
 */
package com.wellazo.navigation.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.priroria.plugin.NaviUniAppHookProxy;
import com.wellazo.navigation.application.LocationApplication;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import yardserver.YardServer;

/**
 * Opens the navigation screen the way the plug-in does (LoginActivity, then NewMainsActivity) against
 * a yard server on this machine, and plays the device's part: page load, GPS fixes, keys.
 */
public class Screen {
	public final YardServer server;
	public final ShadowTextToSpeech tts;
	/**
	 * The same static list that RecordingWebView fills, so it holds the URLs of every WebView
	 * loaded since the constructor cleared it.
	 */
	public final List<String> js = RecordingWebView.calls;
	public ActivityController<NewMainsActivity> controller;
	public NewMainsActivity activity;

	/**
	 * Starts the yard server with the data file, prepares the device (location on, permission given),
	 * runs the plug-in's hook as the host does (unless it ran) and points the server setting at the server.
	 */
	public Screen(String dataFile) throws Exception {
		server = new YardServer(dataFile);
		String address = server.start(0);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Identity check: a new Application object, such as a new test's, makes the hook run
		// again.
		if (LocationApplication.getInstance().getApplication() != app) {
			new NaviUniAppHookProxy().onCreate(app);
		}
		LocationApplication.getInstance().setServerip(address);
		// Taken after the hook has run, so a TextToSpeech created during the hook is the one these
		// tests read.
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The list is static, so URLs left by earlier tests are dropped here.
		js.clear();
		NewMainsActivity.isNavi = false;
		NewMainsActivity.isInitEnd = true;
	}

	/** Follows the login intent that a module started: LoginActivity, then the navigation screen it opens. */
	public NewMainsActivity open(Intent login) {
		// setup() runs the activity through create, start and resume. getNextStartedActivity then
		// yields the intent LoginActivity started during that run.
		Activity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		controller = Robolectric.buildActivity(NewMainsActivity.class,
				shadowOf(loginActivity).getNextStartedActivity()).setup();
		return activity = controller.get();
	}

	public NewMainsActivity open(String cph, String gq, String mdd) {
		return open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("cph", cph)
				.putExtra("sjh", "13800000001").putExtra("gq", gq).putExtra("mdd", mdd));
	}

	public WebView webView() {
		// The cast needs child 0 of web_test to be an android.webkit.WebView, like the one
		// com.tencent.smtt.sdk.WebView adds as its only child.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.web_test)).getChildAt(0);
	}

	/** The page finished loading, as the WebView reports it. */
	public void pageLoaded() {
		// ShadowWebView returns the android client that was set. With the X5 WebView, that is the
		// adapter which passes progress 100 on to the screen's own chrome client.
		shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 100);
		settle(() -> false, 200);
	}

	/** Runs the screen's main thread until the condition holds (or the time is up); false if it never did. */
	public boolean settle(BooleanSupplier until, long millis) {
		// Wall-clock time, not Robolectric's clock. idle() runs only main-looper tasks already
		// due, and the sleeps give background threads real time to run.
		long end = System.currentTimeMillis() + millis;
		// A do-while, so even millis 0 pumps the looper and tests the condition once.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (until.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		// Checked again after time runs out, so a condition met during the last sleep still
		// counts.
		return until.getAsBoolean();
	}

	/** Waits for the data sync and the route graph. */
	public boolean synced() {
		// Two things are needed: the activity has started a service, and workersDone holds. The
		// wait gives up after 10 s.
		return settle(() -> shadowOf(activity).peekNextStartedService() != null && workersDone(), 10000);
	}

	/** No thread of the screen's (sync, route graph) is running, and their results have been handled. */
	public boolean workersDone() {
		// Only threads whose class is nested in NewMainsActivity (name "NewMainsActivity$…") count
		// as the screen's workers. A plain Thread running a Runnable is not seen.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(NewMainsActivity.class.getName() + "$")) {
				return false;
			}
		}
		// Runs whatever finished workers posted back before the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		return NewMainsActivity.isInitEnd;
	}

	/** Calls the page bridge ("contact") as the page's JavaScript does. */
	public void bridge(String name, Object... args) throws Exception {
		Object contact = shadowOf(webView()).getJavascriptInterface("contact");
		// Every public method with that name is invoked with the same arguments, so the arguments
		// must fit each overload. If no method has that name, nothing happens.
		for (Method m : contact.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(contact, args);
			}
		}
		// Gives handlers that the bridge method posted 100 ms to run.
		settle(() -> false, 100);
	}

	/** A GPS fix a second after the last one: position, speed in km/h, bearing in degrees. */
	public void fix(double lon, double lat, float kmh, float bearing) {
		// Moves Robolectric's clock on one second and runs what falls due, so consecutive fixes
		// have elapsedRealtimeNanos 1,000,000,000 apart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		// Location speed is in metres per second, for example 36 km/h / 3.6 = 10 m/s.
		location.setSpeed(kmh / 3.6f);
		location.setBearing(bearing);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Hands the fix to the listeners registered with the activity's LocationManager.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		settle(() -> false, 50);
	}

	public void close() {
		// Only the server is stopped. The activity and its controller are left as they are.
		server.stop();
	}
}
