/*
 * Can only be started: onBind returns null, so no client can bind to it.
 */
package com.wellazo.navigation.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 同步数据后启动的后台服务。
 */
public class GpsService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
