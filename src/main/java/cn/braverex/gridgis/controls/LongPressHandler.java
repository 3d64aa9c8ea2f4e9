/*
 * Turns message code 1 into a long press by setting the map control's long-press flag and
 * notifying its long-press tool; other codes are ignored.
 */
package cn.braverex.gridgis.controls;

import android.os.Handler;
import android.os.Message;

final class LongPressHandler extends Handler {
	
	private MapControl mapControl;
	
	LongPressHandler(MapControl mapControl){
		this.mapControl = mapControl;
	}

	@Override
	public void handleMessage(Message msg) {
		if(msg.what == 1){
			mapControl.setOnLongPress(true);
			mapControl.longPressTool.onLongPressed();
		}
	}
	
}
