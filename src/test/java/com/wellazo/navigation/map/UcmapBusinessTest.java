/*
 * Tests two UcmapBusiness helpers. getDcdm returns the id of the yard polygon that holds a point,
 * or "0" when none does. getDireShow maps a bearing from Azimuth.calc to a numbered sector, and
 * null to 0. Yards are built as the string maps that getDcdm reads: a vertex count plus numbered
 * longitude and latitude keys.
 */
package com.wellazo.navigation.map;

import static org.junit.Assert.assertEquals;

import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Azimuth;

import java.util.HashMap;

import org.junit.Test;

public class UcmapBusinessTest {

  /**
   * Values come in longitude, latitude pairs. For example, six values make vertex_count "3" and
   * vertex1_long … vertex3_latitude. An odd last value is dropped by the division by 2.
   */
  private static HashMap<String, String> yard(String id, double... lonLat) {
    HashMap<String, String> map = new HashMap<>();
    map.put("id", id);
    map.put("vertex_count", String.valueOf(lonLat.length / 2));
    for (int i = 0; i < lonLat.length / 2; i++) {
      map.put("vertex" + (i + 1) + "_long", String.valueOf(lonLat[2 * i]));
      map.put("vertex" + (i + 1) + "_latitude", String.valueOf(lonLat[2 * i + 1]));
    }
    return map;
  }

  @Test
  public void getDcdmAnswersTheYardHoldingThePoint() {
    HashMap<String, HashMap<String, String>> yards = new HashMap<>();
    yards.put("101", yard("101", 120.21, 35.99, 120.212, 35.99, 120.212, 35.992, 120.21, 35.992));
    yards.put("102", yard("102", 120.213, 35.99, 120.215, 35.99, 120.214, 35.992));
    UcmapBusiness business = new UcmapBusiness();

    // 120.211999 is one millionth of a degree inside yard 101's east edge at 120.212.
    assertEquals("101", business.getDcdm(yards, new Point(120.211999, 35.991)));
    assertEquals("102", business.getDcdm(yards, new Point(120.214, 35.991)));
    // one millionth of a degree past the yard's east edge
    assertEquals("0", business.getDcdm(yards, new Point(120.212001, 35.991)));
    // a square of nine vertices, the ninth its north-west corner
    yards.put("103", yard("103", 120.23, 35.99, 120.232, 35.99, 120.234, 35.99, 120.236, 35.99, 120.238, 35.99,
        120.24, 35.99, 120.24, 35.995, 120.24, 36.0, 120.23, 36.0));
    // Without vertex 9, the polygon would close diagonally from (120.24, 36.0) to (120.23, 35.99),
    // and lat = 35.99 + (lon - 120.23) gives 35.992 at 120.232. The point lies above that
    // diagonal, at 35.998, so "103" comes back only if the ninth vertex is read.
    assertEquals("103", business.getDcdm(yards, new Point(120.232, 35.998)));
  }

  @Test
  public void getDireShowGivesTheSectorOfTheBearing() {
    // Due east gives sector 3, south-west gives 6, and just west of north gives 1.
    assertEquals(3, UcmapBusiness.getDireShow((float) Azimuth.calc(120.21, 35.99, 120.22, 35.99)));
    assertEquals(6, UcmapBusiness.getDireShow((float) Azimuth.calc(120.21, 35.99, 120.20, 35.98)));
    assertEquals(1, UcmapBusiness.getDireShow((float) Azimuth.calc(120.21, 35.99, 120.2099, 36.0)));
    assertEquals(0, UcmapBusiness.getDireShow(null));
  }
}
