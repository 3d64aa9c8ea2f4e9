// Stand-in for the uni-app host SDK's page instance: the host hands each module the instance of
// the page that called it; the plug-in only reads its context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
	private final Context context;

	public UniSDKInstance(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
