/*
 * Spatial helpers over area records, each a map of string fields keyed by area id. getDcdm finds
 * which area polygon contains a point, and getBwPosition places a numbered berth inside an area by
 * interpolating across the box spanned by its first four vertices. getDireShow buckets a heading
 * into eight 45-degree sectors, and writeFile appends timestamped lines to a dated log file.
 * Coordinates come from fields named vertexN_long and vertexN_latitude and are parsed on every
 * call, so a missing or non-numeric field throws.
 */
package com.wellazo.navigation.map;

import android.os.Environment;

import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.so.SpatialOperator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class UcmapBusiness {

  /**
   * 获取网点编码（输入点在哪个片区内）
   *
   * @return 片区id，不在任何片区内时为"0"
   */
  public String getDcdm(HashMap<String, HashMap<String, String>> mapDiqu,
                        Point point) {
    String dcdm = "0";
    SpatialOperator so = new SpatialOperator();
    // Areas are tested in HashMap iteration order and the first one that contains the point wins,
    // so for overlapping areas the chosen id does not follow insertion order.
    for (Object key : mapDiqu.keySet()) {
      HashMap<String, String> map = mapDiqu.get(key);
      int vertexCount = Integer.parseInt(map.get("vertex_count"));
      // The ring gets vertexCount + 1 points so that the first vertex can be repeated at the end
      // to close it; e.g. vertex_count 4 fills indices 0 to 3, and index 4 repeats vertex 1.
      LineString line = new LineString(vertexCount + 1, null);
      line.setPoint(0, new Point(Double.parseDouble(map.get("vertex1_long")), Double.parseDouble(map.get("vertex1_latitude"))));
      if (vertexCount > 1) line.setPoint(1, new Point(Double.parseDouble(map.get("vertex2_long")), Double.parseDouble(map.get("vertex2_latitude"))));
      if (vertexCount > 2) line.setPoint(2, new Point(Double.parseDouble(map.get("vertex3_long")), Double.parseDouble(map.get("vertex3_latitude"))));
      if (vertexCount > 3) line.setPoint(3, new Point(Double.parseDouble(map.get("vertex4_long")), Double.parseDouble(map.get("vertex4_latitude"))));
      if (vertexCount > 4) line.setPoint(4, new Point(Double.parseDouble(map.get("vertex5_long")), Double.parseDouble(map.get("vertex5_latitude"))));
      if (vertexCount > 5) line.setPoint(5, new Point(Double.parseDouble(map.get("vertex6_long")), Double.parseDouble(map.get("vertex6_latitude"))));
      if (vertexCount > 6) line.setPoint(6, new Point(Double.parseDouble(map.get("vertex7_long")), Double.parseDouble(map.get("vertex7_latitude"))));
      if (vertexCount > 7) line.setPoint(7, new Point(Double.parseDouble(map.get("vertex8_long")), Double.parseDouble(map.get("vertex8_latitude"))));
      // Vertices past the eighth are read with generated keys, e.g. vertex9_long for index 8.
      for (int v = 8; v < vertexCount; v++) line.setPoint(v, new Point(Double.parseDouble(map.get("vertex" + (v + 1) + "_long")), Double.parseDouble(map.get("vertex" + (v + 1) + "_latitude"))));
      //闭合：最后一个点回到第一个点
      line.setPoint(vertexCount, new Point(Double.parseDouble(map.get("vertex1_long")), Double.parseDouble(map.get("vertex1_latitude"))));
      LinearRing lr = (LinearRing) line.toLinearRing();
      if (so.contains(new Polygon(lr), point)) {
        dcdm = map.get("id");
        break;
      }
    }
    return dcdm;
  }

  /**
   * 获取泊位位置（网点内某泊位的位置）
   *
   * @param bwdm 泊位代码，前3位为网点编码，第4、5位为泊位号
   */
  public String getBwPosition(HashMap<String, HashMap<String, String>> mapDiqu, String bwdm) {
    // Codes shorter than five characters, unknown area codes, non-numeric berth numbers and areas
    // with fewer than four vertices all return the same fixed fallback coordinate string.
    if (bwdm.length() < 5) return "'120.214048','35.993889'";
    String dcdm = bwdm.substring(0, 3);
    String weiStr = bwdm.substring(3, 5);

    HashMap<String, String> mapDiqu_current = mapDiqu.get(dcdm);
    if (mapDiqu_current == null) return "'120.214048','35.993889'";

    int vertex_count = Integer.parseInt(mapDiqu_current.get("vertex_count"));
    Pattern pattern = Pattern.compile("[0-9]*");
    if (pattern.matcher(weiStr).matches()) {
    } else return "'120.214048','35.993889'";

    if (vertex_count > 3) {
    } else return "'120.214048','35.993889'";

    double vertex1_long = Double.parseDouble(mapDiqu_current.get("vertex1_long"));
    double vertex2_long = Double.parseDouble(mapDiqu_current.get("vertex2_long"));
    double vertex3_long = Double.parseDouble(mapDiqu_current.get("vertex3_long"));
    double vertex4_long = Double.parseDouble(mapDiqu_current.get("vertex4_long"));
    double vertex1_latitude = Double.parseDouble(mapDiqu_current.get("vertex1_latitude"));
    double vertex2_latitude = Double.parseDouble(mapDiqu_current.get("vertex2_latitude"));
    double vertex3_latitude = Double.parseDouble(mapDiqu_current.get("vertex3_latitude"));
    double vertex4_latitude = Double.parseDouble(mapDiqu_current.get("vertex4_latitude"));
    // The default result is the area's first vertex, returned when the baynum field is empty or
    // not all digits.
    String result = "'" + Double.toString(vertex1_long) + "','" + Double.toString(vertex1_latitude) + "'";

    // The berth number is halved with integer division, so 05 and 04 both give 2.
    int w = Integer.parseInt(weiStr);
    w = w / 2;
    String bwsl = mapDiqu_current.get("baynum");
    if (bwsl.isEmpty()) return result;
    if (pattern.matcher(bwsl).matches()) {
    } else return result;

    // Only the first four vertices define the bounding box used for interpolation.
    double min_long = Math.min(Math.min(Math.min(vertex1_long, vertex2_long), vertex3_long), vertex4_long);
    double min_lat = Math.min(Math.min(Math.min(vertex1_latitude, vertex2_latitude), vertex3_latitude), vertex4_latitude);
    double max_long = Math.max(Math.max(Math.max(vertex1_long, vertex2_long), vertex3_long), vertex4_long);
    double max_lat = Math.max(Math.max(Math.max(vertex1_latitude, vertex2_latitude), vertex3_latitude), vertex4_latitude);
    int bwslVal = Integer.parseInt(bwsl);
    //按泊位号在片区范围内线性插值
    double result_long = (min_long * 1000000 + (max_long * 1000000 - min_long * 1000000) * (bwslVal - w) / bwslVal) / 1000000;
    double result_lat = (min_lat * 1000000 + (max_lat * 1000000 - min_lat * 1000000) * (bwslVal - w) / bwslVal) / 1000000;
    result = "'" + Double.toString(result_long) + "','" + Double.toString(result_lat) + "'";

    return result;
  }


  /**
   * 求方向
   *
   * @param angle 角度
   * @return 1-8 八个方向，angle为null时为0
   */
  public static int getDireShow(Float angle) {
    int dire = 0;
    if (angle != null) {
      // Sectors are 45 degrees wide, centred on 0 and each multiple of 45, and numbered by
      // increasing angle; e.g. 30 gives 2 and 350 gives 1. Values outside 0 to 360 still land in
      // sector 1 when above 337.5 or at most 22.5, and NaN matches no branch and gives 0.
      if (angle > 337.5 || angle <= 22.5) {
        dire = 1;//正北方向
      } else if (angle > 22.5 && angle <= 67.5) {
        dire = 2;
      } else if (angle > 67.5 && angle <= 112.5) {
        dire = 3;
      } else if (angle > 112.5 && angle <= 157.5) {
        dire = 4;
      } else if (angle > 157.5 && angle <= 202.5) {
        dire = 5;
      } else if (angle > 202.5 && angle <= 247.5) {
        dire = 6;
      } else if (angle > 247.5 && angle <= 292.5) {
        dire = 7;
      } else if (angle > 292.5 && angle <= 337.5) {
        dire = 8;
      }
    }
    return dire;
  }


  /**
   * 写文件
   */
  public static void writeFile(String message) {
    // This writes the same daily log as OptiRoute.writeFile, but mkdirs also creates any missing
    // parent directories.
    try {
      String path = Environment.getExternalStorageDirectory().getAbsolutePath()
          + "/AreaNavi/log";
      File file = new File(path);
      if (!file.exists()) {
        file.mkdirs();
      }
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
      //日志名字
      String filename = df.format(new Date(System.currentTimeMillis()));
      file = new File(path, filename + ".txt");
      if (!file.exists()) {
        file.createNewFile();
      }
      Writer writer = new BufferedWriter(new FileWriter(file, true));//true,则追加
      writer.write(Now() + "  " + message);
      writer.write("\r\n");
      writer.flush();
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Timestamp prefixed to each log line, formatted to the second.
   */
  public static String Now() {
    return dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
  }

  public static String dateToString(Date date, String pattern) {
    SimpleDateFormat df = new SimpleDateFormat(pattern);
    return df.format(date);
  }
}
