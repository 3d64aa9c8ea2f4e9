package cn.braverex.gridgis.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import cn.braverex.gridgis.geometry.Point;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sample map (SampleMap) on a 200 x 200 map control: 0..100 shows at half a map unit a pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class MapControlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File map;
	private MapControl mc;

	@Before
	public void setUp() throws Exception {
		map = SampleMap.write(folder.getRoot());
		mc = new MapControl(new MapView(App.getInstance()), 200, 200);
	}

	/**
	 * Waits for the drawing thread and any animation.
	 */
	static void settle(MapControl mc) throws InterruptedException {
		while (mc.getRefreshManager().isThreadRunning() || mc.inAnimation()) {
			Thread.sleep(10);
		}
	}

	/**
	 * @return the colour of the map image where the map point is shown now
	 */
	static int at(MapControl mc, double x, double y) {
		Point p = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(x, y, p);
		return mc.getImageCache().getPixel((int) p.getX(), (int) p.getY());
	}

	@Test
	public void loadMapDrawsEveryLayer() {
		assertTrue(mc.loadMap(map.getPath(), (byte) 0));
		assertEquals(Color.GREEN, at(mc, 15, 15));
		assertEquals(Color.BLUE, at(mc, 5, 50));
		assertEquals(Color.RED, at(mc, 75, 75));
		assertEquals(Color.MAGENTA, at(mc, 50, 90));
		assertEquals(Color.WHITE, at(mc, 50, 5));
	}
}
