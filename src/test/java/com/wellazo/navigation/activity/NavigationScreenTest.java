/*
 * Checks how the navigation screen starts and how its server client talks to the yard server, each
 * test on a new Screen over yard.json that is closed afterwards. On open the WebView must load the
 * offline page and a SweetAlert hint must show; after the page loads, the map parameters, then the
 * destination, must be sent and the GPS service started. Further tests cover location permission
 * granted late, a yard the server lacks, a missing network, and ConnectServer's GET and form POST
 * carrying Chinese text.
 */
package com.wellazo.navigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.wellazo.navigation.application.LocationApplication;
import com.wellazo.navigation.business.ConnectServer;
import com.wellazo.navigation.dialog.SweetAlertDialog;
import com.wellazo.navigation.service.GpsService;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NavigationScreenTest {
	private Screen screen;

	@Before
	public void start() throws Exception {
		// Each test gets its own Screen with its yard server, and each calls open itself with its
		// own arguments.
		screen = new Screen("src/test/resources/yard.json");
	}

	@After
	public void close() {
		screen.close();
	}

	@Test
	public void opensLoadsThePageAndSyncs() {
		NewMainsActivity activity = screen.open("鲁B11111", "1", "A01");
		assertNotNull(activity.findViewById(R.id.web_test));
		// js.get(0) is the page URL loaded before any JavaScript, and the dialog shown on open is
		// a SweetAlertDialog whose content_text says the map cannot be dragged.
		assertEquals("file:///android_asset/mobile/QQCToffline.html", screen.js.get(0));
		SweetAlertDialog tip = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) tip.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString()
				.contains("地图无法拖动"));

		screen.pageLoaded();
		// After pageLoaded the map is set up first with the server IP plus /DHGL, the map service
		// parameters and the plate, then setMdd sends the destination, and the GPS service is the
		// next started service.
		assertEquals("javascript:getMapIpAndQqdm('" + LocationApplication.getInstance().getServerip()
				+ "/DHGL','http://map.example/geoserver/QQCTU/wms','1','1.1.0','QQCTUGROUP',"
				+ "'120.17348564800011,35.98915778800006,120.33513534400004,36.11214937300006','鲁B11111');",
				screen.js.get(1));
		assertEquals("javascript:setMdd('A01')", screen.js.get(2));
		assertTrue(screen.synced());
		assertEquals(GpsService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withoutTheLocationPermissionGpsStartsOnceItIsGiven() {
		Application app = RuntimeEnvironment.getApplication();
		String[] location = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		// NewMainsActivity is built directly, without Screen, with both location permissions
		// denied, so no location listener is registered; granting them and answering request code
		// 100 registers exactly one.
		shadowOf(app).denyPermissions(location);
		NewMainsActivity activity = Robolectric.buildActivity(NewMainsActivity.class).setup().get();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		shadowOf(app).grantPermissions(location);
		activity.onRequestPermissionsResult(100, location,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(1, gps.getLocationUpdateListeners().size());
	}

	@Test
	public void yardMissingFromTheServerShowsTheError() {
		// Yard 9 is not in the server data; the alert may appear only after open returns, so
		// settle waits up to 5000 for it, and its message must name the yard id.
		screen.open("鲁B11111", "9", "A01");
		screen.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("提示", dialog.getTitle());
		assertTrue(dialog.getMessage().toString().contains("9"));
	}

	@Test
	public void noNetworkClosesTheScreen() {
		// With no active network, open shows the network-error alert and finishes the activity at
		// once, with no settle needed.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NewMainsActivity activity = screen.open("鲁B11111", "1", "A01");
		assertEquals("网络错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectServerCarriesChineseAndForms() throws Exception {
		// The server answers isTrue true for 鲁B11111 and false for 鲁B22222, which only holds if
		// the Chinese plate in the query reaches it intact.
		String base = "http://" + LocationApplication.getInstance().getServerip() + "/DHGL/";
		ConnectServer server = new ConnectServer();
		assertTrue(new JSONObject(server.getContent(base + "getUnSendBill?cph=鲁B11111&yardid=1")).getBoolean("isTrue"));
		assertFalse(new JSONObject(server.getContent(base + "getUnSendBill?cph=鲁B22222&yardid=1")).getBoolean("isTrue"));
		// The POST sends index, cph and mddw as form fields, the last two in Chinese, and expects
		// isTrue true.
		assertTrue(new JSONObject(server.getContentPost(base + "msgForAndroid.do?method=sendMddwMsg&yardid=1",
				Arrays.asList(new BasicNameValuePair("index", "1"), new BasicNameValuePair("cph", "鲁B11111"),
						new BasicNameValuePair("mddw", "出口")))).getBoolean("isTrue"));
	}
}
