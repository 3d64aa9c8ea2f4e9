/*
 * Feeds GML3 feature collections to GMLReader and checks the feature classes that readAllGML3
 * builds in fClasses. Classes are keyed by the type part of each gml:id. read wraps a body in a
 * wfs:FeatureCollection that declares the prefixes, and asserts the feature count the reader
 * returns. The tests cover single featureMember and grouped featureMembers, and point, line and
 * polygon shapes. They also check how fields of different features line up, and that broken input
 * leaves no classes.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class GMLReaderTest {

	/**
	 * Declares the wfs, gml and ns prefixes that every body uses, so the element names inside
	 * resolve.
	 */
	private static final String HEAD = "<wfs:FeatureCollection xmlns:wfs='w' xmlns:gml='g' xmlns:ns='n'>";

	/**
	 * The byte length is passed separately from the array.
	 */
	private static GMLReader read(String body, int expected) {
		byte[] bytes = (HEAD + body + "</wfs:FeatureCollection>").getBytes(StandardCharsets.UTF_8);
		GMLReader reader = new GMLReader(bytes, bytes.length);
		assertEquals(expected, reader.readAllGML3());
		return reader;
	}

	private static String ring(String coords) {
		return "<gml:LinearRing><gml:posList>" + coords + "</gml:posList></gml:LinearRing>";
	}

	@Test
	public void pointsLinesAndPolygonsBecomeFeatureClassesWithTheirAttributes() {
		// Coordinates come in pairs with the first number of each pair taken as y. So "30.5 120.2"
		// becomes x 120.2, y 30.5, as the well asserts below.
		String line = "<gml:LineString><gml:posList>30.5 120.2 30.6 120.3</gml:posList></gml:LineString>";
		GMLReader reader = read("<gml:featureMember><ns:wells gml:id='wells.1'><ns:name>W1</ns:name><ns:geom>"
				+ "<gml:Point><gml:pos>30.5 120.2</gml:pos></gml:Point></ns:geom></ns:wells></gml:featureMember>"
				+ "<gml:featureMembers><ns:roads gml:id='roads.17'><gml:boundedBy/><ns:name>A</ns:name><ns:lanes>2</ns:lanes>"
				+ "<ns:geom>" + line + "</ns:geom></ns:roads>"
				+ "<ns:roads gml:id='roads.18'><ns:name>B</ns:name><ns:geom>" + line + "</ns:geom></ns:roads></gml:featureMembers>"
				+ "<gml:featureMember><ns:parks gml:id='parks.5'><ns:name>P</ns:name><ns:geom><gml:Polygon>"
				+ "<gml:exterior>" + ring("0 100 0 110 10 110 10 100 0 100") + "</gml:exterior>"
				+ "<gml:interior>" + ring("2 102 2 104 4 104 2 102") + "</gml:interior>"
				+ "</gml:Polygon></ns:geom></ns:parks></gml:featureMember>", 4);

		// The body holds 4 features in 3 types: wells.1, roads.17 and roads.18 grouped under one
		// featureMembers, and parks.5.
		assertEquals(3, reader.fClasses.size());
		DynamicFeatureClass wells = (DynamicFeatureClass) reader.fClasses.get("wells");
		assertEquals(1, wells.getShapeType());
		Point well = (Point) wells.getFeature(0).getShape();
		assertEquals(120.2, well.getX(), 1e-4);
		assertEquals(30.5, well.getY(), 1e-4);

		DynamicFeatureClass roads = (DynamicFeatureClass) reader.fClasses.get("roads");
		// Fields are listed in the order first met, and the geometry element counts as a field.
		// The empty gml:boundedBy of roads.17 does not become one.
		assertArrayEquals(new String[] {"name", "lanes", "geom"}, roads.getFields());
		assertEquals(3, roads.getShapeType());
		IFeature second = roads.getFeature(1);
		// The oid is the number after the dot of the id, 18 from roads.18.
		assertEquals(18, second.getOid());
		// the road without lanes gets an empty value in its place
		assertArrayEquals(new String[] {"B", "", ""}, second.getValues());
		assertEquals(2, ((LineString) second.getShape()).getNumPoints());
		// The geometry field's value is empty because the geometry is held as the feature's shape,
		// not as text.
		assertArrayEquals(new String[] {"A", "2", ""}, roads.getFeature(0).getValues());

		Polygon park = (Polygon) ((DynamicFeatureClass) reader.fClasses.get("parks")).getFeature(0).getShape();
		// The exterior posList has 10 numbers, so it gives 5 points. The single interior element
		// becomes one interior ring.
		assertEquals(5, ((LineString) park.getExteriorRing()).getNumPoints());
		assertEquals(1, park.getNumInteriorRing());
	}

	@Test
	public void aFieldFirstMetInALaterFeatureGoesAtTheEnd() {
		String point = "<ns:geom><gml:Point><gml:pos>30.5 120.2</gml:pos></gml:Point></ns:geom>";
		DynamicFeatureClass wells = (DynamicFeatureClass) read("<gml:featureMember><ns:wells gml:id='wells.1'>" + point
				+ "<ns:name>W1</ns:name></ns:wells></gml:featureMember><gml:featureMember><ns:wells gml:id='wells.2'>" + point
				+ "<ns:name>W2</ns:name><ns:depth>30</ns:depth></ns:wells></gml:featureMember>", 2).fClasses.get("wells");
		// The first well fixes the fields geom and name. depth, first seen in the second well, is
		// appended after them.
		assertArrayEquals(new String[] {"geom", "name", "depth"}, wells.getFields());
		// The first well had no depth element, so it is filled with an empty string to line up
		// with the three fields.
		assertArrayEquals(new String[] {"", "W1", ""}, wells.getFeature(0).getValues());
		assertArrayEquals(new String[] {"", "W2", "30"}, wells.getFeature(1).getValues());
	}

	@Test
	public void malformedGmlGivesNoFeatureClasses() {
		// A feature left unclosed at the end of the document counts nothing and builds no class.
		assertTrue(read("<gml:featureMember><ns:wells gml:id='wells.1'>", 0).fClasses.isEmpty());
		// an id without a type stops the read at that feature
		assertTrue(read("<gml:featureMember><ns:wells gml:id='w1'><ns:name>W1</ns:name></ns:wells></gml:featureMember>", 0)
				.fClasses.isEmpty());
	}
}
