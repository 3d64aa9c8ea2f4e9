/*
 * Checks yard-1 route planning in Utils, its Floyd-Warshall table Utils.shall, and OptiRoute
 * against the layout drawn below, using maps that Yard loads from yard.json. Before each test, a
 * fresh Yard is read and Utils.initAllRoutes builds the static route table from it. So each test
 * starts from the file's data and a freshly built table, even after another test changed the maps
 * or closed roads. Routes are compared as text: each point's xh, zwIndex and zwStr, or for Floyd
 * the "|"-joined keypoint ids.
 */
package com.wellazo.navigation.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.braverex.gridgis.geometry.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Route planning on yard.json. Yard 1:
 * <pre>
 *            4 ----- 5 ------- 6 --&lt; 7      7 -&gt; 6 and 5 -&gt; 2 are one-way
 *            |       v         |
 * (entrance) 1 ----- 2 ------- 3
 * </pre>
 * Under Robolectric, since OptiRoute writes its log to the device's storage.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	//on road 1-2, 27 m from the entrance 1
	private static final Point START = new Point(120.2023, 36.02001);

	private Yard y;

	@Before
	public void init() throws Exception {
		y = new Yard();
		// Utils.shall is static, so the table is rebuilt here from this test's maps before any
		// test reads it.
		Utils.initAllRoutes(y.shallLength, y.ids, y.lxxx, y.lkxx);
	}

	//as NewMainsActivity.getLineByEndPoint calls it, with the truck on a road of yard 1
	private List<MyPoint> navi(String endName, String type, int endId) throws Exception {
		// Only the destination arguments change between tests. Yard 1 and START stay fixed.
		return Utils.getNaviLine(y.dcxx, y.dwxx, y.lxxx, y.lkxx, y.mark, START, endName, type, endId, 1, 0, y.shallLength, true, 0);
	}

	//"xh:zwIndex:zwStr" of each point
	private static String text(List<MyPoint> line) {
		// For example "2:1:右转" is xh 2, zwIndex 1, zwStr 右转. Points without a turn show "-1:null",
		// as in the expected strings.
		StringBuilder sb = new StringBuilder();
		for (MyPoint p : line)
			sb.append(p.getXh()).append(':').append(p.getZwIndex()).append(':').append(p.getZwStr()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void naviLineTakesShortestRouteWithTurns() throws Exception {
		//1-2-5 would be shorter, but 5 -> 2 is one-way; the route starts behind the truck at 2
		assertEquals("2:1:右转 1:2:右转 4:-1:null 5:-1:null", text(navi("A01", "field", -1)));
	}

	@Test
	public void lineToMarkIsShortestRoute() throws Exception {
		//as beginRoutes(name, "mark,1", x, y) calls it
		List<MyPoint> line = Utils.getLine(y.dcxx, y.dwxx, y.lxxx, y.lkxx, y.mark, START, "地磅", "mark", 1, 1, y.shallLength);
		assertEquals("1:0:null 2:0:null 3:0:null 6:0:null", text(line));
		assertEquals("B2路口", line.get(3).getNodename());
	}

	@Test
	public void exitLineNamesItsNodes() throws Exception {
		//A2路口 made the yard's exit
		y.lkxx.get("3").put("type", "4");
		// lkxx was changed after the route table was built, so only getExitNaviLine's own read of
		// the maps sees the new exit.
		List<MyPoint> line = Utils.getExitNaviLine(y.dcxx, y.lxxx, y.lkxx, START, 1, 0);
		assertEquals("A2路口", line.get(line.size() - 1).getNodename());
	}

	@Test
	public void rerouteAvoidsRemovedRoad() throws Exception {
		//road 1-4 closed both ways, as pairs (to, from) in the way of PointXhList
		Utils.reInitAllRoutes(y.shallLength, y.ids, y.lxxx, y.lkxx, Arrays.asList(1, 4, 4, 1));
		// With 1-4 closed and 5 -> 2 one-way, the only way on to 5 is 1, 2, 3, 6, 5.
		assertEquals("1:2:左转 2:2:左转 3:3:左转 6:-1:null 5:-1:null", text(navi("A01", "field", -1)));
	}

	@Test
	public void destinationWithoutRoadGivesNoRoadError() {
		//the only road at 7 leads away from it
		assertEquals("没有可规划道路", assertThrows(RuntimeException.class, () -> navi("C1路口", "point", 7)).getMessage());
	}

	@Test
	public void floydKeepsOneWayAndAnswersNoRoadForUnknownOrUnreachable() {
		// Fills the table for every id. getShortestPath then answers with ids joined by "|", or ""
		// when there is no path.
		Utils.shall.findShortestPath(y.ids);
		// 5 -> 2 is the direct one-way road. The way back, 2 -> 5, must go round through 1 and 4.
		assertEquals("5|2", Utils.shall.getShortestPath(5, 2));
		assertEquals("2|1|4|5", Utils.shall.getShortestPath(2, 5));
		// 7's only road leads away to 6, so nothing reaches it. 99 is not a keypoint id at all.
		assertEquals("", Utils.shall.getShortestPath(2, 7));
		assertEquals("", Utils.shall.getShortestPath(2, 99));
	}

	@Test
	public void optiRouteAgreesWithFloydWarShall() throws Exception {
		Utils.shall.findShortestPath(y.ids);
		// Pattern "#" rounds each distance to whole metres, half to even: 26.5 gives 26, 27.5
		// gives 28.
		DecimalFormat df = new DecimalFormat("#");
		// one graph asked about every pair in turn
		OptiRoute route = new OptiRoute();
		for (HashMap<String, String> r : y.lxxx.values()) {
			HashMap<String, String> b = y.lkxx.get(r.get("beginpid")), e = y.lkxx.get(r.get("endpid"));
			double d = Utils.getDistance(new Point(Double.parseDouble(b.get("longitude")), Double.parseDouble(b.get("latitude"))),
					new Point(Double.parseDouble(e.get("longitude")), Double.parseDouble(e.get("latitude"))));
			route.addRoute(r.get("beginpid"), r.get("endpid"), Integer.parseInt(df.format(d)), Integer.parseInt(r.get("lxlx")));
		}
		// Every ordered pair of ids 1 to 7, 42 in all, in both directions.
		for (int s = 1; s <= 7; s++) {
			for (int t = 1; t <= 7; t++) {
				if (s == t)
					continue;
				// getMinDistance gives -1.0 when t is unreachable, which is matched with Floyd's
				// "". getShortestLine belongs to the last getMinDistance, so it is read right
				// after that call.
				String line = route.getMinDistance(s + "", t + "") == -1.0 ? "" : route.getShortestLine();
				assertEquals(s + "->" + t, line, Utils.shall.getShortestPath(s, t));
			}
		}
	}

	@Test
	public void limitSpeedAndNearnessFollowTheYardsRoads() {
		Point onOneWay = new Point(120.204, 36.0211), offRoad = new Point(120.2052, 36.0211), inYard2 = new Point(120.1925, 35.993);
		// The same point gives a limit only with the yard whose roads it lies on. The off-road
		// point gives -1.
		assertEquals(15, Utils.getLimitSpeed(y.lxxx, y.lkxx, 1, onOneWay, 30));
		assertEquals(-1, Utils.getLimitSpeed(y.lxxx, y.lkxx, 1, offRoad, 30));
		assertEquals(-1, Utils.getLimitSpeed(y.lxxx, y.lkxx, 1, inYard2, 30));
		assertEquals(25, Utils.getLimitSpeed(y.lxxx, y.lkxx, 2, inYard2, 30));
		assertTrue(Utils.isContaintLine(y.lxxx, y.lkxx, 1, onOneWay, 30));
		assertFalse(Utils.isContaintLine(y.lxxx, y.lkxx, 1, offRoad, 30));
	}

	@Test
	public void dcxxRangeIsTheYardsBoundingBox() {
		HashMap<String, Double> range = Utils.getDcxxRange(y.dcxx, "1");
		// Order of the list: minLat, maxLat, minLon, maxLon.
		assertEquals("[36.019, 36.0245, 120.2005, 120.21]",
				Arrays.asList(range.get("minLat"), range.get("maxLat"), range.get("minLon"), range.get("maxLon")).toString());
	}
}
