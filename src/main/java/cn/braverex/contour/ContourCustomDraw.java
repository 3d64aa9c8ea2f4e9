/*
 * Draws contour lines onto the map cache. addContour asks the ContourMaker for the lines at one
 * elevation, then stores the returned flat array in contours and its color at the same index in
 * colors. drawOnMapCache walks every stored array, converts each vertex from map to screen
 * coordinates and strokes one smoothed path per line in that contour's color.
 */
package cn.braverex.contour;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import cn.braverex.gridgis.controls.ICustomDraw2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

import java.util.Vector;

public class ContourCustomDraw implements ICustomDraw2 {
	private MapControl mapControl;
	private ContourMaker contourMaker;
	/**
	 * Parallel to colors: entry j is the flat line array that is drawn with colors entry j.
	 */
	private Vector contours;
	private Vector colors;
	private Paint paint;

	public ContourCustomDraw(MapControl ctrl) {
		mapControl = ctrl;

		contourMaker = new ContourMaker();
		contours = new Vector();
		colors = new Vector();

		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}
	
	/** 
	 * 添加等值线 
	 * @param break_value - [IN] 等值需要的高程值 
	 * @param color - [IN] 用于显示这条等值线的颜色 
	 * @return 是否成功添加了一条等值线 
	 */
	public boolean addContour(double break_value, int color) {
		// A null result adds nothing, so the two vectors keep the same length.
		double[] contour = contourMaker.MakeContour(break_value);
		if (contour != null) {
			contours.addElement(contour);
			colors.addElement(color);

			return true;
		}
		return false;
	}
	
	/** 
	 * 释放资源 
	 */
	public void clearup() {
		contourMaker.EndMakeContour();
	}

	@Override
	public void drawOnMapCache(Canvas canvas) {
		int ncontour = contours.size();
		int i, j, k;

		IDisplayTransformation dispTran = mapControl.getDisplay()
				.getDisplayTransformation();
		// One Point is reused as the output of every fromMapPoint call in the loops below.
		IPoint p = new Point();
		if (ncontour != 0) {
			float x0, y0, x1, y1, xc, yc;
			int npoint;
			Path path;
			double[] contour;
			int nline;
			int index;

			for (j = 0; j < ncontour; j++) {
				contour = (double[]) contours.get(j);
				// The array layout is the line count, then for each line its point count followed
				// by that many x,y map pairs; for example [1, 2, 0,0, 10,5] is one two-point line.
				nline = (int) contour[0];
				index = 1;

				for (i = 0; i < nline; i++) {
					npoint = (int) contour[index++];
					path = new Path();
					dispTran.fromMapPoint(contour[index++], contour[index++], p);
					x0 = (float) p.getX();
					y0 = (float) p.getY();
					path.moveTo(x0, y0);
					for (k = 1; k < npoint; k++) {
						dispTran.fromMapPoint(contour[index++], contour[index++], p);
						x1 = (float) p.getX();
						y1 = (float) p.getY();
						xc = (x0 + x1) / 2;
						yc = (y0 + y1) / 2;
						// Each step curves to the midpoint of two consecutive vertices, with the
						// earlier vertex as control, which rounds the corners. For vertices A,B,C
						// the path runs A, mid(A,B), mid(B,C), and the lineTo after the loop
						// reaches C.
						path.quadTo(x0, y0, xc, yc);
						x0 = x1;
						y0 = y1;
					}
					path.lineTo(x0, y0);
					// The color is set per line from this contour's entry, because one Paint is
					// shared by all contours.
					paint.setColor((Integer) colors.get(j));
					canvas.drawPath(path, paint);
				}
			}
		}
	}

	@Override
	public void drawOnScreen(Canvas c) {
	}
	
	/** 
	 * 设置新的等值线生成器 
	 * @param maker - [IN] 新的等值线生成器
	 */
	public void setContourMaker(ContourMaker maker) {
		contourMaker = maker;
	}
}
