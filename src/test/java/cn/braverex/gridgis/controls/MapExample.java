/*
 * Runs the map engine the way an app would and saves three screenshots. It reads the map path and
 * its options from system properties, loads the map and prints its layers, then pans and zooms
 * with touches sent to the view. Each step ends in write, which waits through
 * MapControlTest.settle, saves the screen picture as a PNG beside the map file and prints the
 * extent. The pictures therefore follow one another in order.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map engine as a program uses it: the App, a MapView and its MapControl; loads the map file
 * given as -Dmap=FILE (-Dpassword=PW for a protected map; -Dmake=true first writes the sample map,
 * yard.map, into its folder), draws it, pans it once with the pan tool and zooms in once with the zoom-in tool by
 * touches on the view, and
 * writes each picture beside the map file (map.png, pan.png, zoom.png). Run it with the README's
 * command; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class MapExample {

	private static final int SIZE = 480;

	@Test
	public void run() throws Exception {
		// The map property must be set; getAbsoluteFile gives the path a parent folder even when
		// only a file name is given.
		File map = new File(System.getProperty("map")).getAbsoluteFile();
		if (Boolean.getBoolean("make")) {
			map.getParentFile().mkdirs();
			// SampleMap always writes yard.map, so with make the given name only picks the folder.
			map = SampleMap.write(map.getParentFile());
			System.out.println("sample map written: " + map);
		}
		MapView view = new MapView(App.getInstance());
		view.layout(0, 0, SIZE, SIZE);
		MapControl mc = MapControl.getMapControl(view, SIZE, SIZE);
		String password = System.getProperty("password");
		// With a password the string form of loadMap is used; without one the byte form is used,
		// which fails on a protected map.
		boolean loaded = password == null ? mc.loadMap(map.getPath(), (byte) 0) : mc.loadMap(map.getPath(), password);
		System.out.println("loadMap " + map + ": " + loaded + (loaded ? "" : ", error " + App.getInstance().getLastError()));
		if (!loaded) {
			return;
		}
		for (int i = 0; i < mc.getMap().getLayerCount(); i++) {
			System.out.println("  layer " + i + ": " + mc.getMap().getLayer(i).getName() + " ("
					+ mc.getMap().getLayer(i).getClass().getSimpleName() + ")");
		}
		write(mc, map, "map.png");

		mc.setPanTool();
		touch(view, MotionEvent.ACTION_DOWN, SIZE / 2, SIZE / 2);
		// A 120 px drag to the right, a quarter of the 480 px view.
		touch(view, MotionEvent.ACTION_MOVE, SIZE * 3 / 4, SIZE / 2);
		touch(view, MotionEvent.ACTION_UP, SIZE * 3 / 4, SIZE / 2);
		write(mc, map, "pan.png");

		mc.setZoomInTool();
		touch(view, MotionEvent.ACTION_DOWN, SIZE / 2, SIZE / 2);
		// A tap at the centre, which the zoom-in tool zooms in on.
		touch(view, MotionEvent.ACTION_UP, SIZE / 2, SIZE / 2);
		write(mc, map, "zoom.png");
	}

	private static void touch(MapView view, int action, int x, int y) {
		System.out.println(MotionEvent.actionToString(action) + " at " + x + "," + y);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Once the drawing has ended, writes what the view shows and its extent.
	 */
	private static void write(MapControl mc, File map, String name) throws Exception {
		MapControlTest.settle(mc);
		File png = new File(map.getParentFile(), name);
		try (FileOutputStream out = new FileOutputStream(png)) {
			// getCache is the screen picture, overlays included; each run overwrites the PNGs of
			// the same names.
			mc.getCache().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png + ": extent x " + mc.getExtent().getXMin() + ".." + mc.getExtent().getXMax() + ", y "
				+ mc.getExtent().getYMin() + ".." + mc.getExtent().getYMax());
	}
}
