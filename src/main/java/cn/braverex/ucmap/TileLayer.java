/*
 * Shared base of tile layers: a helper that makes a cache folder, and the static drawTile.
 * drawTile decodes an image and paints it onto its map envelope through an affine matrix, so a
 * rotated display rotates the tile too.
 */
package cn.braverex.ucmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

import java.io.File;

/**
 * A map layer drawn from tile images.
 */
class TileLayer
{
	/** what the layer's licence check is told of it */
	Object layerParams;
	
	boolean createCacheDir(String path)
	{
		File dir = new File(path);
		// mkdirs is false for a folder that already exists, so isDirectory makes that case true as
		// well.
		return dir.mkdirs() || dir.isDirectory();
	}
	
	/**
	 * Draws an encoded tile image over the map envelope of its tile, turned with the display. A
	 * full image is 256 pixels a side; a smaller one (a raster's edge) covers its part of the tile
	 * from the top left.
	 */
	static void drawTile(IDisplay display, byte[] image, IEnvelope mbr)
	{
		Bitmap bitmap = (image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length));
		if(bitmap == null)
			return;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// A smaller image covers w/256 of the tile's width and h/256 of its height; an image 128
		// pixels wide reaches half way across.
		double right = mbr.getXMin() + mbr.getWidth() * w / 256, bottom = mbr.getYMax() - mbr.getHeight() * h / 256;
		double[] corners = {mbr.getXMin(), mbr.getYMax(), right, mbr.getYMax(), mbr.getXMin(), bottom};
		float[] to = new float[6];
		IPoint p = new Point();
		for(int i=0; i<3; i++)
		{
			display.getDisplayTransformation().fromMapPoint(corners[2*i], corners[2*i+1], p);
			to[2*i] = (float)p.getX();
			to[2*i+1] = (float)p.getY();
		}
		Matrix matrix = new Matrix();
		// Three point pairs fix an affine map: image points 0,0, w,0 and 0,h go to the screen
		// points of the tile's top left, top right and bottom left.
		matrix.setPolyToPoly(new float[] {0, 0, w, 0, 0, h}, 0, to, 0, 3);
		display.getCanvas().drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		// The bitmap serves this one draw only, so its memory is freed at once.
		bitmap.recycle();
	}
}
