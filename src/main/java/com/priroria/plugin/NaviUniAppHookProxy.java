/*
 * Forwards application creation in both the main process and any sub-process to the
 * LocationApplication singleton, so that its setup runs in whichever process the host starts.
 */
package com.priroria.plugin;

import android.app.Application;

import com.wellazo.navigation.application.LocationApplication;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class NaviUniAppHookProxy implements io.dcloud.feature.uniapp.UniAppHookProxy {

	@Override
	public void onSubProcessCreate(Application application) {
		if(application != null){
			LocationApplication.getInstance().onCreate(application);
		}
	}

	@Override
	public void onCreate(Application application) {
		if(application != null){
			LocationApplication.getInstance().onCreate(application);
		}

	}

}
