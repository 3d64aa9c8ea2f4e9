/*
 * Connects an Android View to the one MapControl from MapControl.getMapControl, and acts only when
 * that control's view is this view. Drawing, size changes, touches and d-pad keys are passed on.
 * Without an attached control, touches return false and keys get the default handling.
 */
package cn.braverex.gridgis.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view that shows the map of the map control made for it: draws through MapControl.paint and
 * hands touches (position, pointers down, pointer id) and the d-pad keys to it.
 */
public class MapView extends View {

	public MapView(Context context) {
		super(context);
		setFocusable(true);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
	}

	/**
	 * Draws the view again; callable from any thread.
	 */
	public void repaint() {
		// postInvalidate, unlike invalidate, only queues onDraw to run on the UI thread.
		postInvalidate();
	}

	/**
	 * @return the map control showing in this view, or null
	 */
	private MapControl mapControl() {
		MapControl mapControl = MapControl.getMapControl();
		// The getView check stops another MapView from drawing or steering a control that belongs
		// to a different view.
		return mapControl != null && mapControl.getView() == this ? mapControl : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		MapControl mapControl = mapControl();
		if (mapControl != null) {
			mapControl.paint(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		MapControl mapControl = mapControl();
		// Nothing is drawn until a map is set, so a size change before loading does nothing.
		if (mapControl != null && mapControl.getMap() != null) {
			mapControl.refresh(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MapControl mapControl = mapControl();
		if (mapControl == null) {
			return false;
		}
		// Index of the pointer that went down or up, used by the press and release cases; the
		// count still includes a pointer that is lifting.
		int i = event.getActionIndex();
		int count = event.getPointerCount();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			mapControl.pointerPressed((int) event.getX(i), (int) event.getY(i), count, event.getPointerId(i));
			break;
		case MotionEvent.ACTION_MOVE:
			// A move event carries every pointer, so each gets its own pointerDragged with its id.
			for (int p = 0; p < count; p++) {
				mapControl.pointerDragged((int) event.getX(p), (int) event.getY(p), count, event.getPointerId(p));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		// A cancel is reported as a release so that a tool's gesture always ends.
		case MotionEvent.ACTION_CANCEL:
			mapControl.pointerReleased((int) event.getX(i), (int) event.getY(i), count, event.getPointerId(i));
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MapControl mapControl = mapControl();
		// Only DPAD_UP to DPAD_CENTER are taken: the four arrows and the centre.
		if (mapControl == null || keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_CENTER) {
			return super.onKeyDown(keyCode, event);
		}
		mapControl.keyPressed(keyCode);
		return true;
	}
}
