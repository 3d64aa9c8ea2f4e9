/*
 * Parses the test resource shapes.svg with SVGImage and checks both what it reads and what it
 * draws. getSVGObjects gives the primitives in order, each with its colour, paint type and stroke
 * settings. The SVGImage constructor renders the same file scaled, turned and recoloured into a
 * bitmap. Both calls take RED and GREEN as their last two arguments.
 */
package cn.braverex.gridgis.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGImageTest {

	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	/**
	 * A new stream is opened on every call because parsing reads it to the end. The resource name
	 * is resolved next to this class's package.
	 */
	private InputStream shapes() {
		return getClass().getResourceAsStream("shapes.svg");
	}

	@Test
	public void getSVGObjectsGivesThePrimitivesWithTheirStyles() {
		SVGObject[] objects = SVGImage.getSVGObjects(shapes(), RED, GREEN);
		assertEquals(4, objects.length);
		SVGRect rect = (SVGRect) objects[0];
		assertEquals(0, rect.paintType);
		assertEquals(GREEN, rect.color);
		assertEquals(20, rect.height, 0);

		SVGPath path = (SVGPath) objects[1];
		assertEquals(BLUE, path.color);
		StringBuilder types = new StringBuilder();
		for (Object o : path.points)
			types.append(((SVGControlPoint) o).type);
		// The command letters of the path, in order, are one character for each control point.
		assertEquals("mlvaz", types.toString());
		SVGControlPoint l = (SVGControlPoint) path.points.get(1), a = (SVGControlPoint) path.points.get(3);
		assertEquals(20, l.x, 0);
		assertArrayEquals(new float[] { -20, 0, 11, 11, 0 }, new float[] { a.x, a.y, a.x1, a.y1, a.x2 }, 0);
		assertEquals(1, a.i1);
		assertEquals(0, a.i2);

		SVGLine line = (SVGLine) objects[2];
		assertEquals(GREEN, line.color);
		assertArrayEquals(new float[] { 4, 4 }, line.dash, 0);
		assertEquals(Paint.Cap.ROUND, line.strokeCap);
		SVGCircle circle = (SVGCircle) objects[3];
		assertTrue(circle.paintType != 0);
		assertEquals(0xFF000000, circle.color);
	}

	@Test
	public void pictureIsScaledTurnedAndRecoloured() {
		SVGImage image = new SVGImage(shapes(), 2, 1, 90, RED, GREEN);
		// After the 90-degree turn the picture is 10 wide and 40 high. The bitmap's height of 40
		// matches the rounded height.
		assertEquals(10, image.getWidth(), 1e-4);
		assertEquals(40, image.getHeight(), 1e-4);
		Bitmap bitmap = image.getBitmap();
		assertEquals(40, bitmap.getHeight());
		// A point (x, y) of the file is drawn at (10 - y / 2, x).
		assertEquals(GREEN, bitmap.getPixel(5, 10));
		// Through the mapping above, pixel (5, 10) comes from file point (10, 10) and pixel (8,
		// 22) from file point (22, 4).
		assertEquals(BLUE, bitmap.getPixel(8, 22));
		// The large arc bulges into the path up to y 4.4: its inside is left empty.
		assertEquals(0, bitmap.getPixel(6, 30));
	}
}
