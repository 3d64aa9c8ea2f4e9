// Stand-in for the weex callback (part of the uni-app host SDK) through which a module answers
// the JavaScript caller.
package com.taobao.weex.bridge;

public interface JSCallback {
	void invoke(Object data);
}
