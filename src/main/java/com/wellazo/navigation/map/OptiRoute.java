/*
 * Keeps a directed graph of named places and finds the cheapest route between two of them by
 * depth-first enumeration of every simple path. addRoute and removeRoute edit the adjacency map.
 * run walks the map recursively, using reachedWay as the current path stack, and records each path
 * that reaches the target in routeMap keyed by its total cost. show and getMinDistance clear
 * routeMap, call run, then pick the smallest key; getMinDistance also stores the matching path for
 * getShortestLine. Results and run failures are appended to a dated log file through writeFile.
 */
package com.wellazo.navigation.map;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 求两两点最短距离
 * 深度优先遍历起点到终点的所有路径，取耗费最小的一条
 */
public class OptiRoute {

  //最近一次求得的最短路线
  private String shortestLine;

  //可以直接走的路径, 外层key是from
  Map<String, List<Way>> map = new HashMap<String, List<Way>>();

  //已走过的路
  List<String> reachedWay = new ArrayList<String>();

  //从开始点到目的点可能的路径, key是耗费
  Map<Integer, String> routeMap = new HashMap<Integer, String>();
  int shortestTime = 0;

  /**
   * 添加可以直接到达的路径
   *
   * @param from   起点
   * @param to     终点
   * @param time   耗费
   * @param oneway 0:双向路；1：单向路
   */
  public void addRoute(String from, String to, int time, int oneway) {
    //双向都加进去
    List<Way> fromg = map.get(from);
    // Adjacency lists are created lazily, so a place with no outgoing way has no key and map.get
    // returns null for it; run checks for that.
    if (fromg == null) {
      fromg = new ArrayList<OptiRoute.Way>();
      map.put(from, fromg);
    }
    Way way = new Way();
    way.from = from;
    way.to = to;
    way.cost = time;
    // Duplicates are judged by from and to only, so adding the same pair again with another cost
    // keeps the first cost.
    if (!isContains(fromg, way))
      fromg.add(way);

    // Only the value 1 makes the way one-directional; any other value also adds the reverse way
    // with the same cost.
    if (oneway == 1)
      return;
    fromg = map.get(to);
    if (fromg == null) {
      fromg = new ArrayList<OptiRoute.Way>();
      map.put(to, fromg);
    }
    way = new Way();
    way.from = to;
    way.to = from;
    way.cost = time;
    if (!isContains(fromg, way))
      fromg.add(way);
  }

  /**
   * 在ltw中是否包含相等的元素
   * from,to都相等，为true
   */
  private boolean isContains(List<Way> ltw, Way w2) {
    boolean flag = false;
    for (Way w : ltw) {
      if (w.from.equals(w2.from) && w.to.equals(w2.to)) {
        flag = true;
        return flag;
      }
    }
    return flag;
  }

  /**
   * 删除直接路径
   *
   * @param direct1  起点
   * @param direct2  终点
   */
  public void removeRoute(String direct1, String direct2) {
    List<Way> dir1Way = map.get(direct1);
    if (dir1Way != null) {
      Way temp = null;
      for (int i = 0; i < dir1Way.size(); i++) {//双向都删除
        temp = dir1Way.get(i);
        // The test accepts either direction, so for each endpoint both the forward and the reverse
        // way between the two places are removed from its list.
        if (temp.from.equals(direct1) && temp.to.equals(direct2) || temp.from.equals(direct2) && temp.to.equals(direct1))
          dir1Way.remove(temp);
      }
      map.put(direct1, dir1Way);
    }

    //双向的都删除
    dir1Way = map.get(direct2);
    if (dir1Way != null) {
      Way temp = null;
      for (int i = 0; i < dir1Way.size(); i++) {//双向都删除
        temp = dir1Way.get(i);
        if (temp.from.equals(direct1) && temp.to.equals(direct2) || temp.from.equals(direct2) && temp.to.equals(direct1))
          dir1Way.remove(temp);
      }
      map.put(direct2, dir1Way);
    }
  }


  /**
   * 求得最短用时的路线
   *
   * @param start  当前点/起点
   * @param finish 终点
   */
  public void run(String start, String finish) {
    //路径中已经存在了 start,路中有环了，不能再走了
    if (reachedWay.contains(start))
      return;

    //加入已可走路线
    reachedWay.add(start);

    // The cost of the current path is recomputed from scratch on each call by summing, for each
    // consecutive pair in reachedWay, the cost of the way between them; e.g. for the path 京, 沪, 汉
    // built from main's data this is 4 for 京→沪 plus 3 for 沪→汉, giving 7.
    int cost = 0;

    //计算出已经走了多长的距离
    if (reachedWay.size() > 1) {
      // ways is not null here, because the second path entry was reached only by iterating this
      // list.
      List<Way> ways = map.get(reachedWay.get(0));
      Way temp = null;
      int waysSize = ways.size();
      // 第一段路的耗费
      for (int i = 0; i < waysSize; i++) {
        temp = ways.get(i);
        if (temp.to.equals(reachedWay.get(1))) {
          cost = cost + temp.cost;
        }
      }

      //后面各段路的耗费
      int reachedWaySize = reachedWay.size();
      for (int b = 1; b < reachedWaySize; b++) {
        ways = map.get(reachedWay.get(b));
        if (ways != null) {
          //这是可到达的路线
          waysSize = ways.size();
          for (int a = 0; a < waysSize; a++) {
            Way enableWay = ways.get(a);
            // The last path entry has no successor, so the b + 1 bound makes it add nothing.
            if ((b + 1) < reachedWaySize && enableWay.to.equals(reachedWay.get(b + 1))) {
              cost = cost + enableWay.cost;
            }
          }
        }
      }

    }

    //到达目的地
    if (start.equals(finish)) {
      //记录到达目标点的路径
      StringBuffer sb = new StringBuffer(reachedWay.get(0));
      // The path is recorded as places joined by '|', e.g. 京|沪|汉; routeMap is keyed by cost, so a
      // later path with the same total replaces an earlier one.
      int route = 0;
      for (int i = 1, size = reachedWay.size(); i < size; i++) {
        route = i;
        sb.append("|" + reachedWay.get(route));
      }
      routeMap.put(cost, sb.toString());

      //去除添加路径的最后一个元素
      reachedWay.remove(reachedWay.size() - 1);
      // Popping before returning keeps reachedWay equal to the caller's path, so sibling branches
      // start from the right prefix.
      return;
    }

    // Each outgoing way is tried in turn; the cycle check at the top stops places being revisited,
    // so only simple paths are explored, and their number can grow exponentially with the graph.
    List<Way> ways = map.get(start);
    //找到start点直接能到达的路线
    if (ways != null && ways.size() > 0) {
      for (Way way : ways) {
        run(way.to, finish);
      }
    }

    //去除添加路径的最后一个元素
    reachedWay.remove(reachedWay.size() - 1);
  }

  /**
   * 写文件  写到本地
   */
  public static void writeFile(String message) {
    try {
      String path = Environment.getExternalStorageDirectory().getAbsolutePath()
          + "/AreaNavi/log";
      File file = new File(path);
      // The log goes to one file per day named yyyy-MM-dd.txt, opened in append mode; any
      // IOException is printed and otherwise ignored.
      if (!file.exists()) {
        file.mkdir();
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
   * Timestamp prefixed to each log line.
   */
  public static String Now() {
    return dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
  }

  public static String dateToString(Date date, String pattern) {
    SimpleDateFormat df = new SimpleDateFormat(pattern);
    return df.format(date);
  }

  /**
   * 从开始到结束的最短路径
   */
  public String show(String start, String finish) throws Exception {

    // the routes of an earlier query are not this one's
    routeMap.clear();

    try {
      run(start, finish);
    } catch (Exception e) {
      writeFile(start + "--" + finish + ":" + e.getMessage());
    }

    // An empty routeMap means no path reached finish, which is reported by throwing an exception
    // with the message noroad.
    Set<Integer> times = routeMap.keySet();
    if (times.size() == 0)
      throw new Exception("noroad");
    Object[] ts = times.toArray();
    // Linear scan for the smallest cost among the recorded paths; e.g. keys 7 and 10 give 7.
    int shortTimei = (Integer) ts[0];
    for (int i = 0; i < ts.length; i++) {
      if ((Integer) ts[i] < shortTimei) {
        shortTimei = (Integer) ts[i];
      }
    }

    writeFile(start + "到" + finish + "的最短路径为：" + "\n" + routeMap.get(shortTimei) + "距离：" + shortTimei);

    Log.i("最短路径", "\n最短路径为：" + "\n" + routeMap.get(shortTimei) + "\t用时：" + shortTimei);

    return routeMap.get(shortTimei);
  }

  /**
   * 从开始到结束的最短距离，无路可走时返回-1
   */
  public double getMinDistance(String start, String finish) throws Exception {

    // the routes of an earlier query are not this one's
    routeMap.clear();

    try {
      // Elapsed search time is printed in whole seconds, so a search under one second prints 0.
      long st = System.currentTimeMillis();
      run(start, finish);
      long et = System.currentTimeMillis();
      System.out.print((et - st) / 1000L + "******************************");
    } catch (Exception e) {
      writeFile(start + "--" + finish + ":" + e.getMessage());
    }

    Set<Integer> times = routeMap.keySet();
    // Unlike show, no route is reported as -1.0 instead of an exception.
    if (times.size() == 0)
      return -1.0;
    Object[] ts = times.toArray();
    int shortTimei = (Integer) ts[0];
    for (int i = 0; i < ts.length; i++) {
      if ((Integer) ts[i] < shortTimei) {
        shortTimei = (Integer) ts[i];
      }
    }

    // shortestLine is overwritten only when a route is found, so after a query with no route
    // getShortestLine still returns the previous path, or null if none was ever found.
    shortestLine = routeMap.get(shortTimei);
    return shortTimei;
  }

  public String getShortestLine() {
    return shortestLine;
  }

  /**
   * Builds a sample graph in which only 京→汉 is one-way and the rest are two-way; it runs no query.
   */
  public static void main(String[] args) {
    OptiRoute instance = new OptiRoute();
    instance.addRoute("京", "汉", 10, 1);
    instance.addRoute("京", "沪", 4, 0);
    instance.addRoute("京", "乌", 36, 0);
    instance.addRoute("汉", "沪", 3, 0);
    instance.addRoute("汉", "乌", 18, 0);
    instance.addRoute("汉", "渝", 7, 0);
    instance.addRoute("圳", "汉", 3, 0);
    instance.addRoute("圳", "沪", 4, 0);
    instance.addRoute("圳", "乌", 45, 0);
    instance.addRoute("圳", "渝", 16, 0);
  }

  /**
   * One directed way; it is non-static, so each instance belongs to an OptiRoute instance.
   */
  public class Way {
    String from;  //开始
    String to;    //去哪里
    int cost;      //耗费
  }
}
