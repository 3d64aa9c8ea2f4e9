/*
 * Drives EditFeatureTool through MapControl's pointer events on the sample map and counts the
 * listener's calls, one per stored edit. It then reloads the map to check that each edit reached
 * the layer's storage. A tool is picked with tool(), a feature is chosen by a tap inside it, and
 * then a node is tapped or dragged.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.MapControlTest;
import cn.braverex.gridgis.controls.MapView;
import cn.braverex.gridgis.controls.SampleMap;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Edits the parcels of the sample map (MapControlTest's view: map (x, y) at screen (2x, 200 - 2y));
 * each edit is stored in the layer database, so the map loaded again shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class EditFeatureToolTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MapControl mc;
	private int updates;

	private EditFeatureTool tool(int type) {
		EditFeatureTool tool = new EditFeatureTool(mc);
		tool.setType(type);
		// The listener counts each feature the tool reports as updated.
		tool.setListener((feature, layer) -> updates++);
		mc.setCurrentTool(tool);
		return tool;
	}

	private void drag(int x, int y, int x2, int y2) throws InterruptedException {
		mc.pointerPressed(x, y, 1, 0);
		mc.pointerDragged(x2, y2, 1, 0);
		mc.pointerReleased(x2, y2, 1, 0);
		// After the release, MapControlTest.settle is called before the next gesture.
		MapControlTest.settle(mc);
	}

	private void tap(int x, int y) throws InterruptedException {
		// A tap is a drag that ends where it starts.
		drag(x, y, x, y);
	}

	private static double[] ring(IFeature parcel) {
		return ((LinearRing) ((Polygon) parcel.getShape()).getExteriorRing()).getPoints();
	}

	@Test
	public void movesAddsAndDeletesNodesAndMovesFeatures() throws Exception {
		File map = SampleMap.write(folder.getRoot());
		mc = new MapControl(new MapView(App.getInstance()), 200, 200);
		assertTrue(mc.loadMap(map.getPath(), (byte) 0));

		// parcel A (10..40): pick it, grab its corner 10,10 and drag it to 5,5
		tool(EditFeatureTool.Type_MoveNode);
		// Screen (40, 160) is map (20, 20) inside A. (20, 180) is the corner (10, 10), and (10,
		// 190) is map (5, 5).
		tap(40, 160);
		tap(20, 180);
		drag(20, 180, 10, 190);
		// a node in the middle of its top edge
		tool(EditFeatureTool.Type_AddNode);
		tap(40, 160);
		// (50, 120) is map (25, 40).
		tap(50, 120);
		// the corner 40,40 goes
		tool(EditFeatureTool.Type_DeleteNode);
		tap(40, 160);
		// (80, 120) is map (40, 40).
		tap(80, 120);
		// parcel B (60..90) moves 10 to the right
		tool(EditFeatureTool.Type_Move);
		tap(150, 150);
		// (150, 150) is map (75, 25) inside B; +20 px is +10 map units.
		drag(150, 150, 170, 150);
		assertEquals(4, updates);

		assertTrue(mc.loadMap(map.getPath(), (byte) 0));
		IFeatureClass parcels = ((ShapefileLayer) mc.getMap().getLayer(0)).getFeatureClass();
		IFeature a = parcels.getFeature(0), b = parcels.getFeature(1);
		assertEquals("A", a.getName());
		// The moved corner appears at both ends of the closed ring, the added node follows (10,
		// 40), and (40, 40) is gone.
		double[] expected = { 5, 5, 10, 40, 25, 40, 40, 10, 5, 5 };
		double[] points = ring(a);
		assertEquals(expected.length, points.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], points[i], 0.01);
		}
		assertEquals(70, b.getExtent().getXMin(), 0.01);
		// Index 4 is the x of B's third point, 90 moved to 100.
		assertEquals(100, ring(b)[4], 0.01);
	}

	@Test
	public void theClosingCornerGoesWholeAndNothingIsLeftHalfEdited() throws Exception {
		File map = SampleMap.write(folder.getRoot());
		mc = new MapControl(new MapView(App.getInstance()), 200, 200);
		assertTrue(mc.loadMap(map.getPath(), (byte) 0));

		// the Gate picked, then the tool turned to Move: nothing is left to draw
		EditFeatureTool tool = tool(EditFeatureTool.Type_MoveNode);
		// (150, 50) is map (75, 75).
		tap(150, 50);
		tool.setType(EditFeatureTool.Type_Move);
		// Drawing after the type change must not fail.
		tool.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

		// parcel A's corner 10,10 grabbed and undone: parcel B's corner 90,40 still moves
		tool = tool(EditFeatureTool.Type_MoveNode);
		tap(40, 160);
		tap(20, 180);
		tool.undo();
		// After the undo, B is picked at map (75, 25) and its corner (90, 40) is dragged to (95,
		// 45). The undone grab stored nothing, so updates is 1.
		tap(150, 150);
		tap(180, 120);
		drag(180, 120, 190, 110);
		assertEquals(1, updates);

		// A's first corner deleted: the ring closes on the next one
		tool(EditFeatureTool.Type_DeleteNode);
		tap(40, 160);
		tap(20, 180);
		assertEquals(2, updates);
		assertTrue(mc.loadMap(map.getPath(), (byte) 0));
		// Deleting (10, 10), which is both the first and the closing point, leaves 10,40 → 40,40 →
		// 40,10 closed back on 10,40.
		double[] expected = { 10, 40, 40, 40, 40, 10, 10, 40 };
		double[] points = ring(((ShapefileLayer) mc.getMap().getLayer(0)).getFeatureClass().getFeature(0));
		assertEquals(expected.length, points.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], points[i], 0.01);
		}
	}
}
