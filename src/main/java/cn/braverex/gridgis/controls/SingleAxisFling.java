/*
 * Runs the same 20-step, 0.5-second slowing curve as the two-axis fling on distanceX only, adding
 * each step to the map control's rotateAngle and repainting, then clears the rotate state, waits
 * for the refresh thread and repaints.
 */
package cn.braverex.gridgis.controls;

final class SingleAxisFling implements Runnable{
	
	private MapControl mapControl;
	
	private final double distanceX;
	
	private final double distanceY;
	
	private int steps;
	
	private double damping;
	
	private double[] offsets;

	SingleAxisFling(MapControl mapControl, double distanceX, double distanceY) {
		this.mapControl = mapControl;
		this.distanceX = distanceX;
		this.distanceY = distanceY;
		
		damping = 0.5;		
		steps = 20;
	}
	
	@Override
	public void run(){
		offsets = new double[steps];

		// With v = 4 * distanceX and a = -2v the steps sum to distanceX and the speed ends at
		// zero; distanceX 10 moves 0.975 first and 0.025 last.
		double v = distanceX / damping * 2;
		double a = (0 - v) / damping;
		double t = damping / steps;
		double vt = 0;
		double offset = 0;
		
		for(int i = 0; i < steps; i++){
			vt += t;
			offsets[i] = (a * vt + v + v) / 2 * vt - offset;
			offset += offsets[i];
		}

		for (int j = 0; j < steps; j++) {
			mapControl.rotateAngle += offsets[j];						
			// distanceY is never spread over the steps; it is a fixed amount added to the angle
			// for cachedRotation on every step.
			mapControl.cachedRotation = (float)(mapControl.rotateAngle + distanceY);
			mapControl.view.repaint();
			// one step of the damping time between the steps
			try {
				Thread.sleep((long) (t * 1000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mapControl.reset(false);
		mapControl.rotateBitmap.recycle();
		mapControl.rotatePoint = null;

		try {
			while (mapControl.getRefreshManager().isThreadRunning()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mapControl.repaint();
	}
}
