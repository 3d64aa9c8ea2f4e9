/*
 * Polls every 10 ms while longPressPending stays set. Once longPressTime has passed since
 * longPressStartTime, it clears the flag before posting message 1, so one press posts at most one
 * message. Clearing the flag elsewhere, or an interrupt, ends the loop.
 */
package cn.braverex.gridgis.controls;

import android.os.SystemClock;

/**
 * Watches a press: once it has lasted the tool's long press time, tells the map control's
 * handler (message 1). A release or a new press ends the watch.
 */
final class LongPressRunnable implements Runnable {

	private MapControl mapControl;

	LongPressRunnable(MapControl mapControl) {
		this.mapControl = mapControl;
	}

	@Override
	public void run() {
		while (mapControl.longPressPending) {
			if (SystemClock.uptimeMillis() - mapControl.longPressStartTime >= mapControl.longPressTime) {
				mapControl.longPressPending = false;
				mapControl.handler.sendEmptyMessage(1);
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
