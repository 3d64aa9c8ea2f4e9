/*
 * Tests UserDataInterface, a singleton whose features live in a store tied to the DataProvider
 * data source. open() clears the singleton so that the next getInstance builds it afresh, which is
 * how the tests check that edits persist. The first tests edit in memory and draw; the later ones
 * build a binary .bin with its .dat file and go through setDataSource, init, load and save.
 */
package cn.braverex.gridgis.geodatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
public class UserDataInterfaceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Opens the user data of the map whose data file is main.map in the folder, afresh.
	 */
	private UserDataInterface open() throws Exception {
		// The source is set before the instance is cleared, so the new instance is created with
		// main.map already in place.
		DataProvider.getDataProvider().setDataSource(folder.getRoot() + "/main.map", 1000);
		Field instance = UserDataInterface.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// instance is static, so the field is set with no target object.
		instance.set(null, null);
		return UserDataInterface.getInstance();
	}

	@Test
	public void featuresAddedUpdatedAndDeletedAreDrawnAndKeptInTheStore() throws Exception {
		UserDataInterface udi = open();
		DynamicFeatureClass marks = udi.addFeatureClass("marks", new String[] { "name", "kind" });
		udi.addFeatureClass("empty", new String[] { "x" });
		IFeature gate = udi.addFeature(marks, new Point(20, 20), new String[] { "gate", "A" });
		IFeature shed = udi.addFeature(marks, new Point(60, 60), new String[] { "shed", "B" });
		// One value for two fields: addFeature returns null.
		assertNull(udi.addFeature(marks, new Point(0, 0), new String[] { "one value short" }));
		// A new Feature carrying shed's oid stands for the updated shed.
		Feature moved = new Feature(new Point(70, 30), "shed", shed.getOid(), 0, 0);
		moved.setValues(new String[] { "shed", "C" });
		udi.updateFeature(marks, moved, true);
		assertTrue(udi.deleteFeature(marks, gate));

		// 0..100 on 200 x 200 pixels, y up
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Display display = new Display(new Canvas(bitmap), null);
		display.setDisplayTransformation(
				new DisplayTransformation(new Envelope(0, 200, 0, 200), new Envelope(0, 100, 0, 100), null, 11, false));
		udi.draw(display, false, new MarkerSymbol(10, 0, Color.RED, 0, 0), null, null);
		// At 2 px per unit with y flipped, pixel (120, 80) is map (60, 60) and pixel (40, 160) is
		// the deleted gate at (20, 20).
		assertEquals(Color.RED, bitmap.getPixel(120, 80));
		assertNotEquals(Color.RED, bitmap.getPixel(40, 160));

		// Reopening reads the classes back from the store.
		udi = open();
		// a class without features is not kept
		assertEquals(1, udi.getFeatureClassCount());
		DynamicFeatureClass kept = udi.getFeatureClass(0);
		assertEquals("marks", kept.getName());
		assertEquals(1, kept.getFeatureCount());
		IFeature f = udi.getFeature(kept, 0);
		assertEquals(shed.getOid(), f.getOid());
		assertEquals("shed", f.getName());
		assertArrayEquals(new String[] { "shed", "C" }, f.getValues());
		assertEquals(70, ((Point) f.getShape()).getX(), 0);
	}

	@Test
	public void userDataDrawnWithLabelsShowsEachFeaturesNameBesideIt() throws Exception {
		UserDataInterface udi = open();
		DynamicFeatureClass marks = udi.addFeatureClass("marks", new String[] { "name" });
		udi.addFeature(marks, new Point(20, 20), new String[] { "gate" });
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The white background makes every black pixel counted below ink from the label.
		bitmap.eraseColor(Color.WHITE);
		Display display = new Display(new Canvas(bitmap), null);
		display.setDisplayTransformation(
				new DisplayTransformation(new Envelope(0, 200, 0, 200), new Envelope(0, 100, 0, 100), null, 11, false));
		display.setLabelColor(Color.BLACK);
		udi.draw(display, true, new MarkerSymbol(10, 0, Color.RED, 0, 0), null, null);
		// The PNG is written only to be viewed; nothing reads it back.
		try (FileOutputStream png = new FileOutputStream("target/user-data-labels.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// the point is at (40,160): its name is written in black to the right of it
		int inked = 0;
		// Columns from 47 rightward, over the full height; more than 20 black pixels counts as
		// text.
		for (int x = 47; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				inked += bitmap.getPixel(x, y) == Color.BLACK ? 1 : 0;
			}
		}
		assertTrue(inked > 20);
	}

	@Test
	public void theBinaryFileIsSavedAndLoadedBack() throws Exception {
		// marks: points, the name (10 bytes) in the main file and kind (6 bytes) in the .dat file
		DataFiles main = DataFiles.header(1, "marks:1:name=10,kind=6");
		// Layer 0, oid 0, "gate" padded to 10, point (1, 2). kind is absent here and is read from
		// user.dat.
		main.b(0).i(0).text("gate", 10).f(1, 2);
		Files.write(new File(folder.getRoot(), "user.bin").toPath(), main.bytes());
		Files.write(new File(folder.getRoot(), "user.dat").toPath(), "A     ".getBytes("UTF-8"));
		UserDataInterface udi = open();
		udi.setDataSource(folder.getRoot() + "/user.bin");
		udi.init();
		udi.load();
		DynamicFeatureClass marks = udi.getFileHeader().layers[0].fClass;
		assertEquals(1, marks.getFeatureCount());
		// kind comes back from user.dat as "A", without its padding.
		assertArrayEquals(new String[] { "A" }, udi.loadOtherAttribute((byte) 0, marks.getFeature(0)));

		// both texts fit their widths in characters, not in bytes
		Feature shed = new Feature(new Point(3, 4), "ab中中cde", 0, -1, 0);
		shed.setValues(new String[] { "a中bcd" });
		// Added straight to the loaded class; save then writes both features.
		marks.addFeature(shed);
		udi.save();
		// init and load again reread the file just saved.
		udi.init();
		udi.load();
		marks = udi.getFileHeader().layers[0].fClass;
		assertEquals(2, marks.getFeatureCount());
		assertEquals("gate", marks.getFeature(0).getName());
		assertArrayEquals(new String[] { "A" }, marks.getFeature(0).getValues());
		assertEquals("ab中中cd", marks.getFeature(1).getName());
		assertArrayEquals(new String[] { "a中bc" }, marks.getFeature(1).getValues());
		assertEquals(4, ((Point) marks.getFeature(1).getShape()).getY(), 0);
	}

	@Test
	public void aPolygonWoundCounterClockwiseKeepsItsClockwiseHoles() throws Exception {
		DataFiles main = DataFiles.header(1, "parks:5:name=10");
		// Oid -1; 3 parts, 15 points. The outer ring runs counter-clockwise (right, then up) and
		// both inner squares run clockwise, yet all form one polygon with two holes.
		main.b(0).i(-1).text("park", 10).f(10, 10, 90, 90).i(3, 15, 0, 5, 10)
				.f(10, 10, 90, 10, 90, 90, 10, 90, 10, 10, 20, 20, 20, 40, 40, 40, 40, 20, 20, 20, 60, 60, 60, 80, 80, 80, 80, 60, 60, 60);
		Files.write(new File(folder.getRoot(), "user.bin").toPath(), main.bytes());
		UserDataInterface udi = open();
		udi.setDataSource(folder.getRoot() + "/user.bin");
		udi.init();
		udi.load();
		Polygon park = (Polygon) udi.getFileHeader().layers[0].fClass.getFeature(0).getShape();
		assertEquals(2, park.getNumInteriorRing());
	}

	@Test
	public void aClassWithoutFieldsKeepsItsShapes() throws Exception {
		UserDataInterface udi = open();
		DynamicFeatureClass bare = udi.addFeatureClass("bare", null);
		// No field names and no values.
		IFeature pole = udi.addFeature(bare, new Point(50, 50), null);
		udi.updateFeature(bare, new Feature(new Point(55, 50), "", pole.getOid(), 0, 0), true);
		udi = open();
		// The update to x 55 survived the reopen.
		assertEquals(55, ((Point) udi.getFeature(udi.getFeatureClass(0), 0).getShape()).getX(), 0);
	}

	@Test
	public void aMissingBinaryFileLoadsNothingAlsoAfterAnother() throws Exception {
		DataFiles main = DataFiles.header(1, "marks:1:name=10");
		main.b(0).i(0).text("gate", 10).f(1, 2);
		Files.write(new File(folder.getRoot(), "user.bin").toPath(), main.bytes());
		UserDataInterface udi = open();
		udi.setDataSource(folder.getRoot() + "/user.bin");
		udi.init();
		udi.load();
		assertEquals(1, udi.getFileHeader().layers[0].fClass.getFeatureCount());
		udi.setDataSource(folder.getRoot() + "/none.bin");
		udi.init();
		udi.load();
		// After the missing file, layers is null rather than the previous file's layers.
		assertNull(udi.getFileHeader().layers);
	}
}
