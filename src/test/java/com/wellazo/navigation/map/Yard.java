/*
 * Loads the /yard.json test resource into five maps (yards, mass, keypoints, routes, marks). Each
 * map is keyed by one field of its rows, and every value is turned into text. It also keeps the
 * first keypoint's id and the list of all keypoint ids, which RouteTest passes to the route
 * planner.
 */
package com.wellazo.navigation.map;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The getAllForAndroid answer in yard.json, turned into maps the way NewMainsActivity's
 * SynchThread fills them: one row per key field, every value as text.
 */
class Yard {
	/**
	 * Each map is keyed by the text of the row's key field, so two rows with the same key leave
	 * only the later one.
	 */
	final HashMap<String, HashMap<String, String>> dcxx, dwxx, lkxx, lxxx, mark;
	//first keypoint id, as SynchThread takes it
	final int shallLength;
	final List<Integer> ids = new ArrayList<Integer>();

	Yard() throws Exception {
		// The resource must be on the test classpath. Without it, getResourceAsStream gives null
		// and the read fails with a NullPointerException.
		JSONObject obj = new JSONObject(new String(Yard.class.getResourceAsStream("/yard.json").readAllBytes(), StandardCharsets.UTF_8));
		dcxx = rows(obj, "dcArray", "id");
		dwxx = rows(obj, "massArray", "mass_num");
		lkxx = rows(obj, "keypointArray", "id");
		lxxx = rows(obj, "routeArray", "id");
		mark = rows(obj, "markArray", "markid");
		// The id of the first row in the file, not the smallest id or the row count.
		shallLength = obj.getJSONArray("keypointArray").getJSONObject(0).getInt("id");
		// In HashMap key order, not file order.
		for (String key : lkxx.keySet())
			ids.add(Integer.parseInt(lkxx.get(key).get("id")));
	}

	private static HashMap<String, HashMap<String, String>> rows(JSONObject obj, String array, String key) throws Exception {
		HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
		JSONArray rows = obj.getJSONArray(array);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			HashMap<String, String> rowMap = new HashMap<String, String>();
			for (Iterator<String> it = row.keys(); it.hasNext(); ) {
				String k = it.next();
				// org.json values become text: 120.2023 gives "120.2023", an integer 3 gives "3",
				// and a JSON null gives "null".
				rowMap.put(k, String.valueOf(row.get(k)));
			}
			// Numeric keys are turned into text too, which is why lkxx is looked up as
			// lkxx.get("3").
			map.put(String.valueOf(row.get(key)), rowMap);
		}
		return map;
	}
}
