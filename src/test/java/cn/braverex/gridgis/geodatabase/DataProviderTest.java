/*
 * Tests DataProvider against a small yard.dic and yard.ind built with DataFiles. In each test the
 * source is set, grid indexes are optionally registered, init is called, and then refreshNodes
 * loads the features of each layer for a box and a zoom, which are read back through
 * getFeatureClass. The feature classes are live objects: poi, taken once, reflects every later
 * refresh.
 */
package cn.braverex.gridgis.geodatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class DataProviderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * yard.dic over 0..100 x 0..100: points poi A (10,10) and B (80,80), road 7 and lot 9 (two
	 * polygons, the first with a hole); yard.ind, a 2 x 2 grid: cell 0 holds A and road 7, cell 1
	 * road 7 again (it crosses both), cell 3 holds B, lot 9 is in no cell.
	 */
	public static File data(File dir) throws Exception {
		// Four features in three layers of types 1, 3 and 5. Only poi has a second field, elev, 3
		// wide.
		DataFiles data = DataFiles.header(4, "poi:1:name=4,elev=3", "roads:3:name=4", "lots:5:name=4");
		// a, r, b and end hold each record's start offset, taken before it is written, so the grid
		// cells can point at the records.
		int a = data.size();
		// A record: layer index byte, oid, the field texts at their widths, then the shape.
		data.b(0).i(1).text("A", 4).text("5", 3).f(10, 10);
		int r = data.size();
		data.b(1).i(7).text("R7", 4).part(5, 5, 60, 20);
		int b = data.size();
		data.b(0).i(2).text("B", 4).text("9", 3).f(80, 80);
		int end = data.size();
		// Lot 9: its bounds, 3 parts, 14 points, parts starting at 0, 5 and 10. The rings are a
		// clockwise square, a counter-clockwise square inside it, and a clockwise triangle at
		// 60..90.
		data.b(2).i(9).text("L9", 4).f(10, 10, 90, 90).i(3, 14, 0, 5, 10)
				.f(10, 10, 10, 40, 40, 40, 40, 10, 10, 10).f(20, 20, 30, 20, 30, 30, 20, 30, 20, 20)
				.f(60, 60, 60, 90, 90, 60, 60, 60);
		// A cell is offset, feature count, byte length, then one short per layer. Cell 0 spans A
		// and road 7 (b - a bytes) with counts 1, 1, 0.
		DataFiles grid = new DataFiles().i(a).s(2).i(b - a).s(1).s(1).s(0);
		// Cell 1 holds road 7 alone from r; cell 2 is all zeros.
		grid.i(r).s(1).i(b - r).s(0).s(1).s(0).i(0).s(0).i(0).s(0).s(0).s(0);
		// Cell 3 stops at end, before lot 9, so no cell reaches lot 9.
		grid.i(b).s(1).i(end - b).s(1).s(0).s(0);
		File dic = new File(dir, "yard.dic");
		Files.write(dic.toPath(), data.bytes());
		Files.write(new File(dir, "yard.ind").toPath(), grid.bytes());
		return dic;
	}

	@Test
	public void loadsTheFeaturesOfEachLayerInTheBoxAtTheZoom() throws Exception {
		File dic = data(folder.getRoot());
		DataProvider dp = (DataProvider) DataProvider.getDataProvider();
		dp.setDataSource(dic.getPath(), 0);
		// One index, with the float bounds 0 and 1 paired to it. The zoom-2 refresh below finds no
		// index.
		dp.setGridIndexs(new String[] { folder.getRoot() + "/yard.ind" }, new float[] { 0 }, new float[] { 1 });
		assertTrue(dp.init());
		assertEquals("yard", dp.getFileHeader().mapName);
		assertEquals(100, dp.getFileHeader().fullExtent.getYMax(), 0);

		// The box 0..40 at zoom 0.5 meets only cell 0, so A and road 7 load but B does not.
		dp.refreshNodes(new Envelope(0, 40, 0, 40), 0.5f);
		IFeatureClass poi = dp.getFeatureClass("poi");
		assertEquals(1, poi.getFeatureCount());
		IFeature a = poi.getFeature(0);
		assertEquals(1, a.getOid());
		assertEquals("A", a.getName());
		assertArrayEquals(new String[] { "A", "5" }, a.getValues());
		assertEquals(10, ((IPoint) a.getShape()).getY(), 0);
		// Road 7's second point is (60, 20).
		assertEquals(60, ((LineString) dp.getFeatureClass("roads").getFeature(0).getShape()).getPoint(1).getX(), 0);
		assertEquals(0, dp.getFeatureClass("lots").getFeatureCount());

		// The whole extent meets every cell. Road 7, listed in cells 0 and 1, is counted once.
		dp.refreshNodes(new Envelope(0, 100, 0, 100), 1);
		assertEquals(2, poi.getFeatureCount());
		assertEquals(1, dp.getFeatureClass("roads").getFeatureCount());
		// no grid index for this zoom
		dp.refreshNodes(new Envelope(0, 100, 0, 100), 2);
		assertEquals(0, poi.getFeatureCount());
	}

	@Test
	public void withoutGridIndexEveryRecordIsReadAndRingsMakePolygonsAndHoles() throws Exception {
		DataProvider dp = (DataProvider) DataProvider.getDataProvider();
		// No grid index is registered and init is not called, yet a tiny box at zoom 5 still
		// yields both points.
		dp.setDataSource(data(folder.getRoot()).getPath(), 1000);
		dp.refreshNodes(new Envelope(0, 1, 0, 1), 5);
		assertEquals(2, dp.getFeatureClass("poi").getFeatureCount());
		assertEquals(3, dp.getFeatureClass("roads").getShapeType());

		// clockwise rings start polygons, the counter-clockwise one is a hole
		MultiPolygon lot = (MultiPolygon) dp.getFeatureClass("lots").getFeature(0).getShape();
		// The first and third rings start polygons; the second becomes the first polygon's hole.
		assertEquals(2, lot.getNumGeometries());
		assertEquals(1, ((Polygon) lot.getGeometry(0)).getNumInteriorRing());
		assertEquals(0, ((Polygon) lot.getGeometry(1)).getNumInteriorRing());
	}

	@Test
	public void aMissingFileFailsInit() throws Exception {
		DataProvider dp = (DataProvider) DataProvider.getDataProvider();
		dp.setDataSource(folder.getRoot() + "/none.dic", 0);
		// refreshNodes after a failed init must still return without throwing.
		assertFalse(dp.init());
		dp.refreshNodes(new Envelope(0, 1, 0, 1), 1);

		dp.setDataSource(data(folder.getRoot()).getPath(), 0);
		// An existing data file with a missing grid index also fails init.
		dp.setGridIndexs(new String[] { folder.getRoot() + "/none.ind" }, new float[] { 0 }, new float[] { 1 });
		assertFalse(dp.init());
	}
}
