package com.wellazo.navigation.activity;

import android.app.Activity;
import android.os.Bundle;

import com.wellazo.navigation.application.LocationApplication;

/**
 * 登录：保存宿主传入的车牌号(cph)、手机号(sjh)、港区(gq)、目的地(mdd)。
 * gq 由 NavigationPlus 传 int、由 ToastPlus 传 String，缺省为港区 1。
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApplication agentApp = LocationApplication.getInstance();
		if (agentApp.getApplication() == null) {
			agentApp.onCreate(getApplication());
		}
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		Object gq = extras.get("gq");
		agentApp.setCarnum(extras.getString("cph"));
		agentApp.setPhonenum(extras.getString("sjh"));
		agentApp.setYhid(gq == null ? "1" : String.valueOf(gq));
		agentApp.setMdd(extras.getString("mdd"));
	}
}
