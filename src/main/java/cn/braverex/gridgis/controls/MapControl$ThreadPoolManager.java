/*
 * Owns one drawing thread, started in the constructor, and offers two ways to draw. asyncRefresh
 * hands the extent to that thread and returns; syncRefresh draws on the calling thread. Both set
 * mapControl.extent first, so the control's extent is the requested one even before drawing ends.
 */
package cn.braverex.gridgis.controls;

import cn.braverex.gridgis.geometry.IEnvelope;

/**
 * Runs the map control's drawings: on its drawing thread, or on the caller's thread. The extent
 * drawn becomes the map control's extent.
 */
public final class MapControl$ThreadPoolManager {

	/**
	 * The first layer drawn.
	 */
	public int refreshLayerId = 0;
	/**
	 * The last layer drawn when drawing starts at layer 0; -1: all.
	 */
	public int endLayerId = -1;

	private MapControl mapControl;
	private DrawThread drawThread;

	MapControl$ThreadPoolManager(MapControl outer, MapControl mapControl) {
		this.mapControl = mapControl;
		drawThread = new DrawThread(mapControl);
		// A daemon thread does not keep the process alive.
		drawThread.setDaemon(true);
		drawThread.start();
	}

	/**
	 * Asks the drawing thread to draw the extent; a request made while it draws is drawn after
	 * that draw.
	 */
	public void asyncRefresh(IEnvelope extent) {
		mapControl.extent = extent;
		drawThread.setEnvelope(extent);
		drawThread.setRunning(true);
	}

	/**
	 * Draws the extent before returning.
	 */
	public void syncRefresh(IEnvelope extent) {
		mapControl.extent = extent;
		try {
			drawThread.drawMap(extent);
		} catch (RuntimeException e) {
			// drawMap gives its permit back only on its last line
			App.getInstance().semp.release();
			// Rethrown after the release so the caller still sees the failure.
			throw e;
		}
	}

	public boolean isThreadRunning() {
		return drawThread.isRunning();
	}
}
