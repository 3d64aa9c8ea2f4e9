// Stand-in for the uni-app host SDK's module base class: the host creates a module by the class
// name registered in dcloud_uniplugins.json and sets the calling page's instance on it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
	public UniSDKInstance mUniSDKInstance;
	public UniSDKInstance mWXSDKInstance;
}
