/*
 * Entry screen that stores the login extras in the LocationApplication singleton. It asks for
 * location permission when needed, then replaces itself with NewMainsActivity.
 */
package com.wellazo.navigation.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.wellazo.navigation.application.LocationApplication;

/**
 * 登录：保存宿主传入的车牌号(cph)、手机号(sjh)、港区(gq)、目的地(mdd)，
 * 取得定位权限后打开导航界面，目的地作为 cw 传入。
 * gq 由 NavigationPlus 传 int、由 ToastPlus 传 String，缺省为港区 1。
 */
public class LoginActivity extends Activity {

	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApplication agentApp = LocationApplication.getInstance();
		// The application data is set up here only when no host hook has already done it.
		if (agentApp.getApplication() == null) {
			agentApp.onCreate(getApplication());
		}
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// An empty bundle makes every missing extra read as null.
			extras = new Bundle();
		}
		Object gq = extras.get("gq");
		agentApp.setCarnum(extras.getString("cph"));
		agentApp.setPhonenum(extras.getString("sjh"));
		// get rather than getString reads gq whatever its type, e.g. int 2 becomes "2".
		agentApp.setYhid(gq == null ? "1" : String.valueOf(gq));
		agentApp.setMdd(extras.getString("mdd"));

		// Only fine location is checked; below API 23, permissions are granted at install.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(LOCATION[0]) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(LOCATION, 100);
		} else {
			openNavigation();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result is judged by the first permission alone, and a refusal closes the screen
		// without navigating.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openNavigation();
		} else {
			finish();
		}
	}

	private void openNavigation() {
		Intent intent = new Intent(this, NewMainsActivity.class);
		intent.putExtra("cw", LocationApplication.getInstance().getMdd());
		startActivity(intent);
		// finish removes the login screen from the back stack.
		finish();
	}
}
