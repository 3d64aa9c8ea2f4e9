/*
 * Animates a map slide that slows to a stop. run first builds per-step X and Y offsets whose sums
 * equal distanceX and distanceY. It then adds them to the map control's slide offsets over 20
 * repaints, clears the slide state, waits for the refresh manager's thread and repaints.
 */
package cn.braverex.gridgis.controls;

final class DualAxisFling implements Runnable{
	
	private MapControl mapControl;
	
	private final int distanceX;
	
	private final int distanceY;
	
	private int steps;
	
	private double damping;
	
	private double[] offsetsX;
	
	private double[] offsetsY;

	DualAxisFling(MapControl mapControl, int distanceX, int distanceY) {
		this.mapControl = mapControl;
		this.distanceX = distanceX;
		this.distanceY = distanceY;
		
		damping = 0.5;		
		steps = 20;
	}
	
	@Override
	public void run(){
		offsetsX = new double[steps];

		// A steady slowdown to zero speed over damping seconds covers the distance when v = 4 *
		// distance and a = -2v; distanceX 100 gives v 400 and a -800.
		double vX = distanceX / damping * 2;
		double aX = (0 - vX) / damping;
		double tX = damping / steps;
		double vtX = 0;
		double offsetX = 0;
		
		for(int i = 0; i < steps; i++){
			vtX += tX;
			// Stores the step increment, not the position: v*t + a*t²/2 minus the sum so far, so
			// distanceX 100 moves 9.75 first and 0.25 last.
			offsetsX[i] = (aX * vtX + vX + vX) / 2 * vtX - offsetX;
			offsetX += offsetsX[i];
		}

		offsetsY = new double[steps];

		double vY = distanceY / damping * 2;
		double aY = (0 - vY) / damping;
		double tY = damping / steps;
		double vtY = 0;
		double offsetY = 0;

		for (int j = 0; j < steps; j++) {
			vtY += tY;
			offsetsY[j] = (aY * vtY + vY + vY) / 2 * vtY - offsetY;
			offsetY += offsetsY[j];
		}

		for (int k = 0; k < steps; k++) {
			mapControl.slideOffsetX += (float) offsetsX[k];
			mapControl.slideOffsetY += (float) offsetsY[k];
			mapControl.view.repaint();
			// one step of the damping time between the steps
			try {
				// tX is 0.025, so each pause is 25 ms.
				Thread.sleep((long) (tX * 1000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mapControl.reset(false);
		mapControl.slideBitmap.recycle();
		mapControl.slidePoint = null;

		try {
			// Polls every 100 ms so the final repaint comes after the refresh thread stops.
			while (mapControl.getRefreshManager().isThreadRunning()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mapControl.repaint();
	}
}
