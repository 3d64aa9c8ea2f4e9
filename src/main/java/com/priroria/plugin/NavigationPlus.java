/*
 * Exposes a method that scripts can call, run on the UI thread, which opens LoginActivity and
 * passes its four arguments as intent extras.
 */
package com.priroria.plugin;

import android.app.Activity;
import android.content.Intent;

import com.wellazo.navigation.activity.LoginActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class NavigationPlus extends UniModule {

	@UniJSMethod(uiThread = true)
	public void startNavigation(String cph,String sjh,String gq, String mdd) {
		// Starting an activity here needs an Activity context, so any other context makes the call
		// return silently.
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
		} else {
			return;
		}
		try{
			Intent intent = new Intent(mUniSDKInstance.getContext(), LoginActivity.class);
			intent.putExtra("cph", cph);
			intent.putExtra("sjh", sjh);
			// A null or empty gq becomes 1, and "3" becomes the integer 3; a non-numeric value
			// throws, the catch below handles it, and no activity starts.
			intent.putExtra("gq", (gq == null || "".equals(gq))?1:Integer.parseInt(gq));
			intent.putExtra("mdd", mdd);
			mUniSDKInstance.getContext().startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
