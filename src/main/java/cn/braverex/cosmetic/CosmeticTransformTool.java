/*
 * Lets the user pick a cosmetic on the map and reshape it by dragging one of nine screen-space
 * handles the cosmetic supplies. A release without a drag selects the cosmetic under the pointer
 * or clears the selection. A press grabs the nearest handle within the app's press tolerance, and
 * each drag passes the new position to the cosmetic and takes back its updated handles. The
 * release after a drag stores the change through the layer, which is fetched once at construction.
 */
package cn.braverex.cosmetic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;

public class CosmeticTransformTool implements IMapTool
{
	private MapControl mapControl;
	private IDisplayTransformation transformation;
	private CosmeticLayer layer;
	private Cosmetic selected;
	/**
	 * Index of the grabbed handle, 0 to 8, or -1 when none is grabbed.
	 */
	private int activeIndex = -1;
	/**
	 * Nine x,y pairs in screen coordinates, with handle i at [2i] and [2i+1].
	 */
	private double[] controlPoints;
	/**
	 * Set by a drag and cleared on each press, so pointerReleased can tell a finished drag from a
	 * tap.
	 */
	private boolean modified;
	private Paint paint;
	
	public CosmeticTransformTool(MapControl mapControl)
	{
		this.mapControl = mapControl;
		transformation = mapControl.getDisplay().getDisplayTransformation();
		layer = CosmeticLayer.getCosmeticLayer();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void action()
	{
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (selected == null)
			return;
		
		// Handles 0 to 3 are drawn as green squares, 4 to 7 as red circles and 8 as a yellow
		// diamond, each with a black outline.
		for (int i = 0; i < 9; i++)
		{
			float x = (float)controlPoints[i<<1];
			float y = (float)controlPoints[(i<<1)+1];
			if (i >= 0 && i <= 3)
			{
				paint.setColor(0xFF000000);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x - 5, y - 5, x + 5, y + 5, paint);
				
				paint.setColor(0xFF00FF00);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(x - 5, y - 5, x + 5, y + 5, paint);
			}
			else if (4 <= i && i <= 7)
			{
				paint.setColor(0xFF000000);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(x, y, 5, paint);
				
				paint.setColor(0xFFFF0000);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, 5, paint);
			}
			else
			{
				Path path = new Path();
				path.moveTo(x, y - 7);
				path.lineTo(x + 5, y);
				path.lineTo(x, y + 7);
				path.lineTo(x - 5, y);
				path.lineTo(x, y - 7);
				
				paint.setColor(0xFF000000);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paint);
				
				paint.setColor(0xFFFFFF00);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path, paint);
			}
		}
	}

	@Override
	public boolean keyPressed(int key)
	{
		return false;
	}

	@Override
	public void pointerDragged(int x, int y, int count, int id)
	{
		if (activeIndex != -1 && selected != null)
		{
			// The cosmetic moves the handle and returns a fresh set of handle positions, so the
			// other handles follow the change.
			controlPoints = selected.setControlPoint(transformation, activeIndex, x, y);
			mapControl.repaint();
			modified = true;
		}
	}

	@Override
	public void pointerPressed(int x, int y, int count, int id)
	{
		modified = false;
		
		if (selected == null)
			return;
		
		// Picks the handle nearest the press; if even that one is farther than pressTolerance,
		// nothing is grabbed. With a tolerance of 20, a press 25 pixels from the nearest handle
		// leaves activeIndex at -1.
		activeIndex = -1;
		double min = Double.MAX_VALUE;
		
		for (int i = 0; i < 9; i++)
		{
			double dis = Arithmetic.Distance(x, y, (float)controlPoints[i<<1], (float)controlPoints[(i<<1)+1]);
			if (min > dis)
			{
				activeIndex = i;
				min = dis;
			}
		}
		if (min > App.getInstance().pressTolerance)
			activeIndex = -1;
		
		if (activeIndex != -1)
			mapControl.repaint();
	}

	@Override
	public void pointerReleased(int x, int y, int count, int id)
	{
		// A finished drag is saved to the database and leaves the selection unchanged.
		if (modified)
		{
			modified = false;
			mapControl.refresh();
			layer.updateCosmetic(selected);
			return;
		}
		
		// A tap that grabbed a handle without moving it keeps the current selection.
		if (activeIndex != -1)
			return;
		
		Cosmetic hit = layer.selectCosmetic(transformation, x, y);
		// Tapping another cosmetic selects it and fetches its handles, tapping the selected one
		// keeps it, and tapping empty space clears the selection.
		if (hit != null && selected != hit)
		{
			selected = hit;
			controlPoints = selected.getControlPoint(transformation);
			activeIndex = -1;
		}
		else if (hit == null)
		{
			selected = null;
			activeIndex = -1;
		}
		
		mapControl.repaint();
	}
}
