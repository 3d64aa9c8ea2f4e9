/*
 * Sleeps refreshDelay milliseconds, then calls refresh. An interrupt during the sleep ends the
 * thread without refreshing, which cancels a pending redraw.
 */
package cn.braverex.gridgis.controls;

/**
 * Draws the map again after the map control's refreshDelay in milliseconds.
 */
final class DelayedRefreshThread extends Thread {

	private MapControl mapControl;

	DelayedRefreshThread(MapControl outer, MapControl mapControl) {
		this.mapControl = mapControl;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(mapControl.refreshDelay);
		} catch (InterruptedException e) {
			return;
		}
		mapControl.refresh();
	}
}
