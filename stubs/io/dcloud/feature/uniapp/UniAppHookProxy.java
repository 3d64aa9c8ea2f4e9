// Stand-in for the uni-app host SDK's hook interface (io.dcloud.feature.uniapp, not served by any
// registry): the host creates the class named as "hooksClass" in dcloud_uniplugins.json and calls it.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
	void onSubProcessCreate(Application application);

	void onCreate(Application application);
}
