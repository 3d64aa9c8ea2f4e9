/*
 * Offers two UI-thread methods that scripts can call: processData appends a fixed suffix to a
 * string and hands the result back through the callback, while showToast opens LoginActivity in a
 * new task with fixed extras.
 */
package com.priroria.plugin;

import android.app.Activity;
import android.content.Intent;

import com.wellazo.navigation.activity.LoginActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class ToastPlus extends UniModule {
    String path = "";
    JSCallback jsCallback;

    @JSMethod(uiThread = true)
    public void processData(String msg,JSCallback callback) {
    	// The callback is stored even when the guard below returns without invoking it.
    	jsCallback = callback;
		if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
		} else {
			return;
		}
		// For msg "abc" the result is "abc+(处理完成)", which is kept in path and also passed to the
		// callback.
		path = msg + "+(处理完成)";
		callback.invoke(path);
    }

    @UniJSMethod(uiThread = true)
    public void showToast(String msg) {
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
		} else {
			return;
		}
		Intent i = new Intent(mUniSDKInstance.getContext(),LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// These extras are fixed, so every call opens LoginActivity with the same values whatever
		// msg holds.
		i.putExtra("cph","京A12345");
		i.putExtra("sjh","13900000000");
		i.putExtra("gq","2");
		mUniSDKInstance.getContext().startActivity(i);
    }
}
