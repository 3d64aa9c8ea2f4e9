/*
 * Plans driving routes inside storage yards from map records held as string-keyed maps of string
 * fields, and supplies the geometry helpers those plans rely on. Road records become segments
 * between numbered points. The traveller's position and the destination are each projected onto
 * their nearest segment, and a shortest-path search over point numbers links them. getNaviLine and
 * getLine read a shared static FloydWarShall graph that initAllRoutes or reInitAllRoutes must fill
 * first, while getPointNaviLine and getExitNaviLine build OptiRoute graphs per call. Paths come
 * back as '|'-separated point numbers and are mapped back to MyPoint objects; every planner except
 * getLine then adds turn hints through getZwxxPointList.
 */
package com.wellazo.navigation.map;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Azimuth;
import cn.braverex.so.SpatialOperator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds static routing helpers plus two instance polygons; the static shall graph is shared by all
 * callers of the static planners, so rebuilding it affects any planning that runs afterward.
 */
public class Utils {
	/**
	 * Polygon built by getQyzbxx from a region record whose qylx is 1; null until such a record
	 * has been read.
	 */
	private Polygon dcpg;
	/**
	 * Polygon built by getQyzbxx from a region record whose qylx is 2; null until such a record
	 * has been read.
	 */
	private Polygon zbpg;
	
	/**
	 * Replaced by initAllRoutes and reInitAllRoutes and read by getNaviLine and getLine, so one of
	 * the two init methods must run before either planner.
	 */
	static FloydWarShall shall;
	
	/**
	 * Rebuilds shall from every road record: both endpoint numbers are looked up in pointMap, the
	 * straight-line distance between the two points is rounded to a whole number and passed to
	 * addEdge with the road's lxlx. The graph is sized count+2. A road whose beginpid or endpid
	 * has no pointMap entry fails with a NullPointerException, and a missing lxlx counts as 0.
	 */
	public static void initAllRoutes(int count,List<Integer> bianhao,HashMap<String, HashMap<String, String>> routeMap,HashMap<String, HashMap<String, String>> pointMap){
		
		// A fresh graph per call discards any edges removed by an earlier reInitAllRoutes.
		shall = new FloydWarShall(count+2);
		
		//遍历所有道路
		for (String key : routeMap.keySet()) {
			HashMap<String,String> routes = routeMap.get(key);
			//道路起点标号
			int beginpid = Integer.parseInt(routes.get("beginpid"));
			//道路终点标号
			int endpid = Integer.parseInt(routes.get("endpid"));
			//道路类型
			int lxlx = Integer.parseInt(routes.get("lxlx")==null?"0":routes.get("lxlx"));
			
			//点的当前位置数据
			HashMap<String,String> point01Map = pointMap.get(beginpid+"");
			// pointMap is keyed by the point number in decimal text, so beginpid 17 is looked up
			// as "17".
			HashMap<String,String> point02Map = pointMap.get(endpid+"");
			//点的经度
			double point1lon = Double.parseDouble(point01Map.get("longitude"));
			//点的纬度
			double point1lat = Double.parseDouble(point01Map.get("latitude"));
			//点的经度
			double point2lon = Double.parseDouble(point02Map.get("longitude"));
			//点的纬度
			double point2lat = Double.parseDouble(point02Map.get("latitude"));
			
			// Arithmetic.getDistance takes longitude before latitude for each point.
			// DecimalFormat("#") rounds half-even to an integer string, so 12.5 becomes 12 and
			// 13.5 becomes 14, and edge weights are whole distance units.
			int distance = Integer.parseInt(new DecimalFormat("#").format(Arithmetic.getDistance(point1lon, point1lat, point2lon, point2lat)));
			
			shall.addEdge(beginpid, endpid, distance,lxlx);
		}
	}
	
	
	/**
	 * Same rebuild as initAllRoutes, followed by removal of the edges listed in InavlidRoutes,
	 * which is read as consecutive pairs of point numbers.
	 */
	public static void reInitAllRoutes(int count,List<Integer> bianhao,HashMap<String, HashMap<String, String>> routeMap,HashMap<String, HashMap<String, String>> pointMap,List<Integer> InavlidRoutes){
		
		shall = new FloydWarShall(count+2);
		
		//遍历所有道路
		for (String key : routeMap.keySet()) {
			HashMap<String,String> routes = routeMap.get(key);
			//道路起点标号
			int beginpid = Integer.parseInt(routes.get("beginpid"));
			//道路终点标号
			int endpid = Integer.parseInt(routes.get("endpid"));
			
			int lxlx = Integer.parseInt(routes.get("lxlx")==null?"0":routes.get("lxlx"));
			
			//点的当前位置数据
			HashMap<String,String> point01Map = pointMap.get(beginpid+"");
			HashMap<String,String> point02Map = pointMap.get(endpid+"");
			//点的经度
			double point1lon = Double.parseDouble(point01Map.get("longitude"));
			//点的纬度
			double point1lat = Double.parseDouble(point01Map.get("latitude"));
			//点的经度
			double point2lon = Double.parseDouble(point02Map.get("longitude"));
			//点的纬度
			double point2lat = Double.parseDouble(point02Map.get("latitude"));
			
			int distance = Integer.parseInt(new DecimalFormat("#").format(Arithmetic.getDistance(point1lon, point1lat, point2lon, point2lat)));
			
			shall.addEdge(beginpid,endpid,distance,lxlx);
		}
		
		if(InavlidRoutes.size()>0){
			// Each pair at positions i and i+1 calls removeEdge with the second value first: [5,
			// 9, 12, 3] calls removeEdge(9, 5) then removeEdge(3, 12). A trailing unpaired value
			// is skipped because the loop stops at size-1.
			for (int i = 0; i < InavlidRoutes.size()-1; i+=2) {
				shall.removeEdge(InavlidRoutes.get(i+1), InavlidRoutes.get(i));
			}
		}
	}
	
	/**
	 * Reads one yard record by key into a single DcxxPO wrapped in a list. The text "null" in id,
	 * dc_num or vertex_count becomes 0 or an empty name, and an empty coordinate becomes 0. Each
	 * coordinate is rounded to six decimals by formatting with "#.000000" and parsing back, so
	 * 121.4737219 becomes 121.473722. A coordinate holding the text "null" throws
	 * NumberFormatException.
	 */
	public static List<DcxxPO> getAllDczbxx(HashMap<String, HashMap<String, String>> dicMap,String key){
		
		List<DcxxPO> listResult = new ArrayList<DcxxPO>();
		
		HashMap<String, String> map = dicMap.get(key);
		
		DecimalFormat df = new DecimalFormat("#.000000");
		DcxxPO po = new DcxxPO();
		
		po.setDcdm(Integer.parseInt(map.get("id").equals("null") ? "0" :map.get("id")));
		po.setDcmc(map.get("dc_num").equals("null") ? "" :map.get("dc_num"));
		po.setZbs(Integer.parseInt(map.get("vertex_count").equals("null") ? "0" :map.get("vertex_count")));
		po.setWd1(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_latitude").equals("") ? "0" :map.get("vertex1_latitude")))));
		po.setJd1(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_long").equals("") ? "0" :map.get("vertex1_long")))));
		po.setWd2(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex2_latitude").equals("") ? "0" :map.get("vertex2_latitude")))));
		po.setJd2(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex2_long").equals("") ? "0" :map.get("vertex2_long")))));
		po.setWd3(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex3_latitude").equals("") ? "0" :map.get("vertex3_latitude")))));
		po.setJd3(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex3_long").equals("") ? "0" :map.get("vertex3_long")))));
		po.setWd4(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex4_latitude").equals("") ? "0" :map.get("vertex4_latitude")))));
		po.setJd4(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex4_long").equals("") ? "0" :map.get("vertex4_long")))));
		po.setWd5(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex5_latitude").equals("") ? "0" :map.get("vertex5_latitude")))));
		po.setJd5(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex5_long").equals("") ? "0" :map.get("vertex5_long")))));
		po.setWd6(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex6_latitude").equals("") ? "0" :map.get("vertex6_latitude")))));
		po.setJd6(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex6_long").equals("") ? "0" :map.get("vertex6_long")))));
		
		listResult.add(po);
		
		return listResult;
	}
	
	/**
	 * Same as getAllDczbxx but for a DwxxPO; mass_num and vertex_count default only when empty, so
	 * the text "null" in vertex_count throws NumberFormatException.
	 */
	public static List<DwxxPO> getAllDwzbxx(HashMap<String, HashMap<String, String>> dwMap,String key){
		
		List<DwxxPO> listResult = new ArrayList<DwxxPO>();
		
		HashMap<String, String> map = dwMap.get(key);
		
		DecimalFormat df = new DecimalFormat("#.000000");
		DwxxPO po = new DwxxPO();
		
		po.setDwbh(map.get("mass_num").equals("") ? "" :map.get("mass_num"));
		po.setZbs(Integer.parseInt(map.get("vertex_count").equals("") ? "0" :map.get("vertex_count")));
		po.setWd1(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_latitude").equals("") ? "0" :map.get("vertex1_latitude")))));
		po.setJd1(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_long").equals("") ? "0" :map.get("vertex1_long")))));
		po.setWd2(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex2_latitude").equals("") ? "0" :map.get("vertex2_latitude")))));
		po.setJd2(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex2_long").equals("") ? "0" :map.get("vertex2_long")))));
		po.setWd3(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex3_latitude").equals("") ? "0" :map.get("vertex3_latitude")))));
		po.setJd3(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex3_long").equals("") ? "0" :map.get("vertex3_long")))));
		po.setWd4(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex4_latitude").equals("") ? "0" :map.get("vertex4_latitude")))));
		po.setJd4(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex4_long").equals("") ? "0" :map.get("vertex4_long")))));
		po.setWd5(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex5_latitude").equals("") ? "0" :map.get("vertex5_latitude")))));
		po.setJd5(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex5_long").equals("") ? "0" :map.get("vertex5_long")))));
		po.setWd6(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex6_latitude").equals("") ? "0" :map.get("vertex6_latitude")))));
		po.setJd6(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex6_long").equals("") ? "0" :map.get("vertex6_long")))));
		
		listResult.add(po);
		
		return listResult;
	}
	
	/**
	 * Returns the first vertex of the keyed record as a point, with X from vertex1_long and Y from
	 * vertex1_latitude, each rounded to six decimals. Here the placeholder checked for is the text
	 * "null", not an empty string.
	 */
	public static Point getPointByBwbh(HashMap<String, HashMap<String, String>> bwMap,String key){
		
		DecimalFormat df = new DecimalFormat("#.000000");
		HashMap<String, String> map = bwMap.get(key);
		
		Point pt = new Point();//地理位置X坐标(地理经度)
		pt.setX(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_long").equals("null") ? "0" :map.get("vertex1_long")))));
		pt.setY(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_latitude").equals("null") ? "0" :map.get("vertex1_latitude")))));
		
		return pt;
	}
	
	/**
	 * Builds the same point as the two-argument overload; currentPoint does not change the
	 * returned value.
	 */
	public static Point getPointByBwbh(HashMap<String, HashMap<String, String>> bwMap,String key,Point currentPoint) throws Exception{
		
		DecimalFormat df = new DecimalFormat("#.000000");
		HashMap<String, String> map = bwMap.get(key);
		
		Point pt = new Point();//地理位置X坐标(地理经度)
		pt.setX(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_long").equals("null") ? "0" :map.get("vertex1_long")))));
		pt.setY(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_latitude").equals("null") ? "0" :map.get("vertex1_latitude")))));
		
		getDistance(pt, currentPoint);
		
		return pt;
	}
	
	
	/**
	 * 获取两点间距离
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static double getDistance(Point p1,Point p2){
		
		double latA = p1.getY();//地理纬度点A
		double lonA = p1.getX();
		double latB = p2.getY();//地理纬度点B
		
		// X is passed as longitude and Y as latitude, matching the longitude-first argument order
		// used for each point.
		double distance = Arithmetic.getDistance(lonA, latA, p2.getX(), latB);
		
		return distance;
	}
	
	/**
	 * Scans pointMap for a point whose dcid equals dcdm and whose type equals kplx, and returns
	 * its coordinates rounded to six decimals. HashMap iteration order is unspecified, so when
	 * several points match, which one is returned is not defined. With no match the result is the
	 * Point from the no-argument constructor.
	 */
	public static Point getPointByDcdmKplx(HashMap<String, HashMap<String, String>> pointMap,int dcdm,int kplx) throws Exception{
		
		Point startPoint = new Point();
		
		DecimalFormat df = new DecimalFormat("#.000000");
		
		for (String key : pointMap.keySet()) {
			
			//当前节点
			HashMap<String, String> pointMap2 = pointMap.get(key);
			// A "null" dcid or type reads as 0, so dcdm 0 or kplx 0 also matches points whose
			// fields hold that text.
			int dcid = Integer.parseInt(pointMap2.get("dcid").equals("null")?"0":pointMap2.get("dcid"));
			int mtype = Integer.parseInt(pointMap2.get("type").equals("null")?"0":pointMap2.get("type"));
			
			//道场号和开票类型符合条件
			if(dcid == dcdm && mtype==kplx){
				double clon = Double.parseDouble(df.format(Double.parseDouble(pointMap2.get("longitude").equals("null")?"0":pointMap2.get("longitude"))));
				double clat = Double.parseDouble(df.format(Double.parseDouble(pointMap2.get("latitude").equals("null")?"0":pointMap2.get("latitude"))));
				
				// The first matching record ends the scan.
				startPoint = new Point(clon,clat);
				break;
			}
		}
		return startPoint;
		
	}
	
	/**
	 * Plans a route in yard endDcid from currentPoint to a destination chosen by endCode, using
	 * the shared shall graph. It collects the yard's roads and requires exactly one entrance,
	 * snaps currentPoint to its nearest road and picks a starting endpoint on it, then snaps the
	 * destination to its nearest road. shall supplies the path between the chosen endpoints, and
	 * the '|'-separated ids become turn-annotated MyPoints.
	 */
	public static List<MyPoint> getNaviLine(HashMap<String, HashMap<String, String>> zwdb,
			HashMap<String, HashMap<String, String>> blfw,
			  HashMap<String, HashMap<String, String>> dldb,
			  HashMap<String, HashMap<String, String>> pointMap,
			  HashMap<String, HashMap<String, String>> sdglMap,
			  Point currentPoint,String fieldType,String endCode,int startDcid,int endDcid,int startFx,int startPid,boolean InPoint,int EndPid) throws Exception{
		
		// One LinePO per qualifying road; the indexes nearStartFx and ewdmpx into this list
		// identify the start road and the destination road.
		List<LinePO> pointList = new ArrayList<LinePO>();
		
		//点表
		HashMap<Integer,MyPoint> realPointMap = new HashMap<Integer,MyPoint>();
		
		// With "#" every distance in this method is rounded half-even to a whole number before
		// use.
		DecimalFormat df = new DecimalFormat("#");
		
		List<Integer> dwList = new ArrayList<Integer>();
		// dwList collects the id of every point record in HashMap order and is later handed to
		// shall.findShortestPath.
		for (String key : pointMap.keySet()) {
			
			HashMap<String, String> pointMap2 = pointMap.get(key);
			int pid = Integer.parseInt(pointMap2.get("id"));
			dwList.add(pid);
		}
		
		int fieldPointNum = 0;
		int startPoint = 0;
		//遍历所有道路
		for (String key : dldb.keySet()) {
			HashMap<String,String> dl = dldb.get(key);
			//道路起点标号
			int beginpid = Integer.parseInt(dl.get("beginpid"));
			//道路终点标号
			int endpid = Integer.parseInt(dl.get("endpid"));
			//所在道场号
			int dcid = Integer.parseInt(dl.get("dcid").equals("null") ? "0" :dl.get("dcid"));
			//道路名称
			String dlmc = dl.get("name").equals("null") ? "" :dl.get("name");
			// A road with no lxlx key gets type 0; this tests for a missing key, while dcid and
			// name test for the text "null".
			int dlbz = Integer.parseInt(dl.get("lxlx")==null?"0":dl.get("lxlx"));
			
			HashMap<String,String> beginPointMap = pointMap.get(beginpid+"");
			int beginPointDcid = Integer.parseInt(beginPointMap.get("dcid").equals("null") ? "0" :beginPointMap.get("dcid"));
			// beginPid and endPid hold each endpoint's type field rather than its number; type 1
			// is counted as an entrance below, and the value is stored as kplx.
			int beginPid = Integer.parseInt(beginPointMap.get("type").equals("null") ? "0" : beginPointMap.get("type"));
			
			HashMap<String,String> endPointMap = pointMap.get(endpid+"");
			int endPointDcid = Integer.parseInt(endPointMap.get("dcid").equals("null") ? "0" :endPointMap.get("dcid"));
			int endPid = Integer.parseInt(endPointMap.get("type").equals("null") ? "0" : endPointMap.get("type"));
			
			//当前道路在确定的道场内
			if(dcid == beginPointDcid && dcid == endPointDcid && dcid == endDcid){
				
				//起点包括入口
				if(beginPid == 1 && beginpid != startPoint){
					// An entrance is skipped only when it equals the last one counted, held in
					// startPoint. With a single entrance on three roads, the first sighting sets
					// startPoint and the later ones match it, leaving the count at 1; two
					// different entrances push it to 2 or more.
					fieldPointNum++;
					startPoint = beginpid;
				}
				//终点包括入口
				if(endPid == 1 && endpid != startPoint){
					fieldPointNum++;
					startPoint = endpid;
				}
				
				//点的经度
				double point1lon = Double.parseDouble(beginPointMap.get("longitude"));
				//点的纬度
				double point1lat = Double.parseDouble(beginPointMap.get("latitude"));
				//点名称
				String pointName = beginPointMap.get("name").equals("null") ? "0" : beginPointMap.get("name");
				//起点
				MyPoint startMyPoint = new MyPoint();
				startMyPoint.setXh(beginpid);
				startMyPoint.setPoint(new Point(point1lon,point1lat));
				startMyPoint.setNodename(pointName);
				startMyPoint.setKplx(beginPid);
				
				//点的经度
				double point2lon = Double.parseDouble(endPointMap.get("longitude"));
				//点的纬度
				double point2lat = Double.parseDouble(endPointMap.get("latitude"));
				//点名称
				String pointName2 = endPointMap.get("name").equals("null") ? "0" :endPointMap.get("name");
				//终点
				MyPoint endMyPoint = new MyPoint();
				endMyPoint.setXh(endpid);
				endMyPoint.setPoint(new Point(point2lon,point2lat));
				endMyPoint.setNodename(pointName2);
				endMyPoint.setKplx(endPid);
				
				//道路距离
				int lineDistance = Integer.parseInt(df.format(Arithmetic.getDistance(point1lon, point1lat, point2lon, point2lat)));
				
				// Points are keyed by their number, so a point shared by several roads is stored
				// once with the MyPoint of the last road seen; earlier LinePO objects keep the
				// MyPoint built for their own road.
				realPointMap.put(beginpid, startMyPoint);
				realPointMap.put(endpid, endMyPoint);
				
				LinePO linePO = new LinePO();
				linePO.setBeginPoint(startMyPoint);
				linePO.setEndPoint(endMyPoint);
				linePO.setDistance(lineDistance);
				linePO.setLxlx(dlbz);
				linePO.setBz(dlmc);
				
				pointList.add(linePO);
			}
		}
		
		//当前道场入口个数不为1个，抛出异常
		if(fieldPointNum != 1){
			// Also fires when no road qualifies, since the count is then 0.
			throw new Exception("当前堆场入口个数为"+fieldPointNum+"!");
		}
		
		"field".equals(endCode);
		
		String realQdmc = "";
		//法线最优路径点
		Point QddwPoint = null;
		int QdmcQuanzhong = 0;
		// Distances are not negative, so -1 can only mean that no road has been measured yet.
		double fxDistance = -1;
		int nearStartFx = -1;
		
		double qdJd = 0.0;
		double qdWd = 0.0;
		
		//遍历到每个道路,获取所有的法线点，然后获取其中距离最短的一个
		for(int i=0;i<pointList.size();i++) {
			
			LinePO clpo = pointList.get(i);
			
			MyPoint cbwPoint = clpo.getBeginPoint();
			MyPoint cewPoint = clpo.getEndPoint();
			
			LineString line = new LineString(2,null);
			line.setPoint(0, cbwPoint.getPoint());
			line.setPoint(1, cewPoint.getPoint());
			
			//获取一直线的最近点坐标值
			IPoint nearIpoint = Arithmetic.GetNearestPoint(currentPoint.getX(), currentPoint.getY(), line);
			// Distance from currentPoint to its nearest point on this road. The strict comparison
			// below keeps the earlier road when two roads tie.
			double m_Distance = Arithmetic.getDistance(currentPoint.getX(), currentPoint.getY(), nearIpoint.getX(), nearIpoint.getY());
			
			if(fxDistance == -1){
				qdJd = nearIpoint.getX();
				qdWd = nearIpoint.getY();
				QdmcQuanzhong = clpo.getLxlx();
				nearStartFx = i;
				fxDistance = m_Distance;
			}else if(fxDistance > m_Distance){
				qdJd = nearIpoint.getX();
				qdWd = nearIpoint.getY();
				QdmcQuanzhong = clpo.getLxlx();
				nearStartFx = i;
				fxDistance = m_Distance;
			}
		}
		
		// qdJd stays 0.0 when no road was measured or when the projection lies exactly on
		// longitude 0, and both cases are rejected.
		if(qdJd == 0.0){
			throw new Exception("无法获取当前点的最短道路距离!");
		}
		
		QddwPoint = new Point(qdJd,qdWd);
		
		//起点在最近道路上的投影点
		MyPoint bw = new MyPoint();
		bw.setXh(0);
		bw.setNodename("起点");
		bw.setPoint(QddwPoint);
		// The projected start is stored in realPointMap under key 0, replacing any road point
		// numbered 0.
		realPointMap.put(0, bw);
		
		// qdPo is the road the start projection lies on.
		LinePO qdPo = pointList.get(nearStartFx);
		realQdmc = qdPo.getBz();
		
		//实际起点距离最短道路起点距离
		int juli02 = Integer.parseInt(df.format(Arithmetic.getDistance(qdJd, qdWd, qdPo.getBeginPoint().getPoint().getX(),qdPo.getBeginPoint().getPoint().getY())));
		//实际起点距离最短道路终点距离
		int juli03 = Integer.parseInt(df.format(Arithmetic.getDistance(qdJd, qdWd, qdPo.getEndPoint().getPoint().getX(),qdPo.getEndPoint().getPoint().getY())));
		
		Point startPoint02 = qdPo.getBeginPoint().getPoint();
		
		int fangxiang02 = getFangxiangjiao(new Point(qdJd,qdWd), startPoint02);
		
		//设置xh获取最短路径的起点和终点
		int startXH = -1;
		int endXH = -1;
		
		//如果实际起点距离最短道路起点的距离大于距离最短道路终点的距离
		if(juli02 > juli03){
			// startXH becomes the road endpoint nearer the projected start and endXH the farther
			// one; on equal rounded distances the begin point is chosen. For example, juli02 of 40
			// and juli03 of 15 make the end point the search start.
			startXH = qdPo.getEndPoint().getXh();
			endXH = qdPo.getBeginPoint().getXh();
		}else{
			startXH = qdPo.getBeginPoint().getXh();
			endXH = qdPo.getEndPoint().getXh();
		}
		
		//道路类型为1时，强制起点为最短道路终点，终点为最短道路起点
		if(qdPo.getLxlx() == 1){
			// For a road with lxlx 1 the choice ignores distance: the search starts at the end
			// point and the begin point is the other end.
			startXH = qdPo.getEndPoint().getXh();
			endXH = qdPo.getBeginPoint().getXh();
		}
		
		//计算最短路线
		shall.findShortestPath(dwList);
		
		//终点附近点是否在起点所在道路上
		boolean sameLine = false;
		// Holds the '|'-separated id string returned by shall; endXH may be put in front of it
		// later.
		String findShortestPath = null;
		
		//遍历卸货点
		for(int m = 0;m<1;m++){
			
			// The loop body runs once, with m = 0. endCode chooses where the destination
			// coordinates come from, and any other value leaves them at 0.0.
			double endPointJd = 0.0;
			double endPointWd = 0.0;
			
			//获取卸货点坐标
			if("field".equals(endCode)){
				//获取卸货点信息
				DwxxPO dwPO = getDwzbxxByDwbh(blfw, fieldType);
				// For "field", the DwxxPO keyed by fieldType supplies getJd(m) and getWd(m) with m
				// = 0.
				endPointJd = dwPO.getJd(m);
				endPointWd = dwPO.getWd(m);
			}else if("point".equals(endCode)){
				
				//获取点坐标
				HashMap<String, String> pointzb = pointMap.get(startDcid+"");
				//点的经度
				endPointJd = Double.parseDouble(pointzb.get("longitude").equals("null") ? "0" :pointzb.get("longitude"));
				// In the "point" and "mark" cases startDcid serves as the record key into pointMap
				// or sdglMap.
				endPointWd = Double.parseDouble(pointzb.get("latitude").equals("null") ? "0" : pointzb.get("latitude"));
			}
			
			//这里的卸货点是标识
			if("mark".equals(endCode)){
				HashMap<String, String> markMap = sdglMap.get(startDcid+"");
				
				endPointJd = Double.parseDouble(markMap.get("longitude").equals("null") ? "0" :markMap.get("longitude"));
				endPointWd = Double.parseDouble(markMap.get("latitude").equals("null") ? "0" : markMap.get("latitude"));
			}
			
			
			// ewdmpx, juli, dwJd and dwWd track the road nearest the destination the same way the
			// start search did, with -1.0 marking that no road has been measured yet.
			int ewdmpx = -1;
			double juli = -1.0;
			double dwJd = 0.0;
			double dwWd = 0.0;
			
			for(int i=0;i<pointList.size();i++) {
				
				LinePO clpo = pointList.get(i);
				
				MyPoint cbwPoint = clpo.getBeginPoint();
				MyPoint cewPoint = clpo.getEndPoint();
				//获取当前线路的起点和终点
				LineString line = new LineString(2,null);	
				line.setPoint(0, cbwPoint.getPoint());	
				line.setPoint(1, cewPoint.getPoint());
				
				//卸货区域位置经纬度和当前线路组成线
				IPoint nearIpoint = Arithmetic.GetNearestPoint(endPointJd, endPointWd, line);
				double m_Distance = Arithmetic.getDistance(endPointJd, endPointWd, nearIpoint.getX(), nearIpoint.getY());
				
				if(juli == -1.0){
					dwJd = nearIpoint.getX();
					dwWd = nearIpoint.getY();
					ewdmpx = i;
					juli = m_Distance;
				}else if(juli > m_Distance){
					dwJd = nearIpoint.getX();
					dwWd = nearIpoint.getY();
					ewdmpx = i;
					juli = m_Distance;
				}
			}
			
			if(dwJd == 0.0){
				throw new Exception("无法获取当前点的最短道路距离!");
			}
			
			// The destination projection is stored under startPid+1 in realPointMap, while the
			// shall search below runs only between road endpoints.
			int maxXh = startPid+1;
			
			MyPoint ewdm = new MyPoint();
			ewdm.setXh(maxXh);
			ewdm.setNodename("终点附近");
			ewdm.setPoint(new Point(dwJd,dwWd));
			realPointMap.put(maxXh, ewdm);
			
			LinePO cdPO = pointList.get(ewdmpx);
			int disance = 0;
			
			double dmndpd = Arithmetic.getDistance(dwJd, dwWd, cdPO.getBeginPoint().getPoint().getX(), cdPO.getBeginPoint().getPoint().getY());
			// A NaN distance is replaced by 0 before rounding, because DecimalFormat formats NaN
			// as a symbol that Integer.parseInt cannot read.
			if(Double.isNaN(dmndpd)){
				dmndpd = 0.0;
			}
			
			disance = Integer.parseInt(df.format(dmndpd));
			
			double dmndpd02 = Arithmetic.getDistance(dwJd, dwWd, cdPO.getEndPoint().getPoint().getX(), cdPO.getEndPoint().getPoint().getY());
			
			if(Double.isNaN(dmndpd02)){
				dmndpd02 = 0.0;
			}
			
			int disance02 = Integer.parseInt(df.format(dmndpd02));
			
			//取终点附近道路上较近的端点
			int targetXH;
			// targetXH is the endpoint of the destination road nearer the projected destination,
			// and a tie goes to the begin point. Distances of 30 to begin and 12 to end select the
			// end point.
			if(disance > disance02){
				targetXH = cdPO.getEndPoint().getXh();
			}else{
				targetXH = cdPO.getBeginPoint().getXh();
			}
			
			cdPO.getBz().equals(qdPo.getBz());
			
			//查找相同的最短线路
			if(cdPO.getBeginPoint().getXh() == startXH || cdPO.getEndPoint().getXh() == startXH){
				// sameLine is true when the destination road touches the chosen start endpoint,
				// which lets a path of two ids or fewer pass the check below.
				sameLine = true;
			}
			
			// shall is queried only after findShortestPath(dwList) has run above, and the answer
			// is a '|'-separated list of point numbers.
			findShortestPath = shall.getShortestPath(startXH, targetXH);
		}
		
		
		List<MyPoint> linePointList = new ArrayList<MyPoint>();
		
		boolean isExitPoint = false;
		
		String[] linePids = findShortestPath.split("\\|");
		
		// Ids are compared with endXH, the far end of the start road, as strings.
		for(int i=0;i<linePids.length;i++){
			//路径中是否含有最短道路的另一端点
			if(linePids[i].equals(endXH+"")){
				isExitPoint = true;
			}
		}
		//路径中不含另一端点时，将其加到路径最前面
		if(!isExitPoint && InPoint){
			// When InPoint is set and the path lacks endXH, endXH is put in front: endXH 6 and
			// path "7|12|15" give "6|7|12|15".
			findShortestPath = endXH+"|"+findShortestPath;
		}
		
		System.out.println("xhStr："+findShortestPath);
		
		String[] xhStr = findShortestPath.split("\\|");
		
		// A path of at most two ids is refused unless sameLine holds; the unchecked
		// RuntimeException passes through the throws clause unchanged.
		if(xhStr.length <= 2 && !sameLine){
			throw new RuntimeException("没有可规划道路");
		}
		
		for(int k =0; k < xhStr.length; k++){
			// Each id is parsed and looked up in realPointMap; an id that no qualifying road
			// supplied adds null to the list.
			linePointList.add(realPointMap.get(new Integer(xhStr[k])));
		}
		
		List<MyPoint> zwxxPointList = getZwxxPointList(linePointList);
		
		return zwxxPointList;
	}
	
	
	/**
	 * Works like getNaviLine but has no single-entrance check, no lxlx override and no endXH
	 * prepending, and it returns the raw MyPoints without turn hints. The destination projection
	 * is stored under startFx+1. The search runs from the endpoint nearest the start projection to
	 * the endpoint nearest the destination projection.
	 */
	public static List<MyPoint> getLine(HashMap<String, HashMap<String, String>> zwdb,
			HashMap<String, HashMap<String, String>> blfw,
			  HashMap<String, HashMap<String, String>> dldb,
			  HashMap<String, HashMap<String, String>> pointMap,
			  HashMap<String, HashMap<String, String>> sdglMap,
			  Point currentPoint,String fieldType,String endCode,int startDcid,int endDcid,int startFx) throws Exception{
		
		List<LinePO> pointList = new ArrayList<LinePO>();
		
		//点表
		HashMap<Integer,MyPoint> realPointMap = new HashMap<Integer,MyPoint>();
		
		DecimalFormat df = new DecimalFormat("#");
		
		List<Integer> dwList = new ArrayList<Integer>();
		for (String key : pointMap.keySet()) {
			
			HashMap<String, String> pointMap2 = pointMap.get(key);
			int pid = Integer.parseInt(pointMap2.get("id"));
			dwList.add(pid);
		}
		
		int startPoint = 0;
		//遍历所有道路
		for (String key : dldb.keySet()) {
			HashMap<String,String> dl = dldb.get(key);
			//道路起点标号
			int beginpid = Integer.parseInt(dl.get("beginpid"));
			//道路终点标号
			int endpid = Integer.parseInt(dl.get("endpid"));
			//所在道场号
			int dcid = Integer.parseInt(dl.get("dcid").equals("null") ? "0" :dl.get("dcid"));
			//道路名称
			String dlmc = dl.get("name").equals("null") ? "" :dl.get("name");
			int dlbz = Integer.parseInt(dl.get("lxlx")==null?"0":dl.get("lxlx"));
			
			HashMap<String,String> beginPointMap = pointMap.get(beginpid+"");
			int beginPointDcid = Integer.parseInt(beginPointMap.get("dcid").equals("null") ? "0" :beginPointMap.get("dcid"));
			int beginPid = Integer.parseInt(beginPointMap.get("type").equals("null") ? "0" : beginPointMap.get("type"));
			
			HashMap<String,String> endPointMap = pointMap.get(endpid+"");
			int endPointDcid = Integer.parseInt(endPointMap.get("dcid").equals("null") ? "0" :endPointMap.get("dcid"));
			int endPid = Integer.parseInt(endPointMap.get("type").equals("null") ? "0" : endPointMap.get("type"));
			
			//当前道路在确定的道场内
			if(dcid == beginPointDcid && dcid == endPointDcid && dcid == endDcid){
				
				//起点包括入口
				if(beginPid == 1 && beginpid != startPoint){
					
					// startPoint follows the last entrance seen, but no count is kept in this
					// method.
					startPoint = beginpid;
				}
				//终点包括入口
				if(endPid == 1 && endpid != startPoint){
					
					startPoint = endpid;
				}
				
				//点的经度
				double point1lon = Double.parseDouble(beginPointMap.get("longitude"));
				//点的纬度
				double point1lat = Double.parseDouble(beginPointMap.get("latitude"));
				//点名称
				String pointName = beginPointMap.get("name").equals("null") ? "0" : beginPointMap.get("name");
				//起点
				MyPoint startMyPoint = new MyPoint();
				startMyPoint.setXh(beginpid);
				startMyPoint.setPoint(new Point(point1lon,point1lat));
				startMyPoint.setNodename(pointName);
				startMyPoint.setKplx(beginPid);
				
				//点的经度
				double point2lon = Double.parseDouble(endPointMap.get("longitude"));
				//点的纬度
				double point2lat = Double.parseDouble(endPointMap.get("latitude"));
				//点名称
				String pointName2 = endPointMap.get("name").equals("null") ? "0" :endPointMap.get("name");
				//终点
				MyPoint endMyPoint = new MyPoint();
				endMyPoint.setXh(endpid);
				endMyPoint.setPoint(new Point(point2lon,point2lat));
				endMyPoint.setNodename(pointName2);
				endMyPoint.setKplx(endPid);
				
				//道路距离
				int lineDistance = Integer.parseInt(df.format(Arithmetic.getDistance(point1lon, point1lat, point2lon, point2lat)));
				
				realPointMap.put(beginpid, startMyPoint);
				realPointMap.put(endpid, endMyPoint);
				
				LinePO linePO = new LinePO();
				linePO.setBeginPoint(startMyPoint);
				linePO.setEndPoint(endMyPoint);
				linePO.setDistance(lineDistance);
				linePO.setLxlx(dlbz);
				linePO.setBz(dlmc);
				
				pointList.add(linePO);
			}
		}
		
		"field".endsWith(endCode);
		
		String realQdmc = "";
		//法线最优路径点
		Point QddwPoint = null;
		int QdmcQuanzhong = 0;
		double fxDistance = -1;
		int nearStartFx = -1;
		
		double qdJd = 0.0;
		double qdWd = 0.0;
		
		//遍历到每个道路,获取所有的法线点，然后获取其中距离最短的一个
		for(int i=0;i<pointList.size();i++) {
			
			LinePO clpo = pointList.get(i);
			
			MyPoint cbwPoint = clpo.getBeginPoint();
			MyPoint cewPoint = clpo.getEndPoint();
			
			LineString line = new LineString(2,null);
			line.setPoint(0, cbwPoint.getPoint());
			line.setPoint(1, cewPoint.getPoint());
			
			//获取一直线的最近点坐标值
			IPoint nearIpoint = Arithmetic.GetNearestPoint(currentPoint.getX(), currentPoint.getY(), line);
			double m_Distance = Arithmetic.getDistance(currentPoint.getX(), currentPoint.getY(), nearIpoint.getX(), nearIpoint.getY());
			
			if(fxDistance == -1){
				qdJd = nearIpoint.getX();
				qdWd = nearIpoint.getY();
				QdmcQuanzhong = clpo.getLxlx();
				nearStartFx = i;
				fxDistance = m_Distance;
			}else if(fxDistance > m_Distance){
				qdJd = nearIpoint.getX();
				qdWd = nearIpoint.getY();
				QdmcQuanzhong = clpo.getLxlx();
				nearStartFx = i;
				fxDistance = m_Distance;
			}
		}
		
		if(qdJd == 0.0){
			throw new Exception("无法获取当前点的最短道路距离!");
		}
		
		QddwPoint = new Point(qdJd,qdWd);
		
		//起点在最近道路上的投影点
		MyPoint bw = new MyPoint();
		bw.setXh(0);
		bw.setNodename("起点");
		bw.setPoint(QddwPoint);
		realPointMap.put(0, bw);
		
		LinePO qdPo = pointList.get(nearStartFx);
		realQdmc = qdPo.getBz();
		
		//实际起点距离最短道路起点距离
		int juli02 = Integer.parseInt(df.format(Arithmetic.getDistance(qdJd, qdWd, qdPo.getBeginPoint().getPoint().getX(),qdPo.getBeginPoint().getPoint().getY())));
		//实际起点距离最短道路终点距离
		int juli03 = Integer.parseInt(df.format(Arithmetic.getDistance(qdJd, qdWd, qdPo.getEndPoint().getPoint().getX(),qdPo.getEndPoint().getPoint().getY())));
		
		//设置xh获取最短路径的起点
		int startXH = -1;
		
		//如果实际起点距离最短道路起点的距离大于距离最短道路终点的距离
		if(juli02 > juli03){
			// startXH is the endpoint of the start road nearer the projection, with the begin
			// point chosen on ties; lxlx does not override it here.
			startXH = qdPo.getEndPoint().getXh();
		}else{
			startXH = qdPo.getBeginPoint().getXh();
		}
		
		//计算最短路线
		shall.findShortestPath(dwList);
		
		String findShortestPath = null;
		
		//遍历卸货点
		for(int m = 0;m<1;m++){
			
			double endPointJd = 0.0;
			double endPointWd = 0.0;
			
			//获取卸货点坐标
			if("field".endsWith(endCode)){
				//获取卸货点信息
				DwxxPO dwPO = getDwzbxxByDwbh(blfw, fieldType);
				// The branch above uses endsWith, so it is taken for endCode "field" and also for
				// any suffix of it, including the empty string.
				endPointJd = dwPO.getJd(m);
				endPointWd = dwPO.getWd(m);
			}else if("point".equals(endCode)){
				
				//获取点坐标
				HashMap<String, String> pointzb = pointMap.get(startDcid+"");
				//点的经度
				endPointJd = Double.parseDouble(pointzb.get("longitude").equals("null") ? "0" :pointzb.get("longitude"));
				endPointWd = Double.parseDouble(pointzb.get("latitude").equals("null") ? "0" : pointzb.get("latitude"));
			}
			
			//这里的卸货点是标识
			if("mark".equals(endCode)){
				HashMap<String, String> markMap = sdglMap.get(startDcid+"");
				
				endPointJd = Double.parseDouble(markMap.get("longitude").equals("null") ? "0" :markMap.get("longitude"));
				endPointWd = Double.parseDouble(markMap.get("latitude").equals("null") ? "0" : markMap.get("latitude"));
			}
			
			
			int ewdmpx = -1;
			double juli = -1.0;
			double dwJd = 0.0;
			double dwWd = 0.0;
			
			for(int i=0;i<pointList.size();i++) {
				
				LinePO clpo = pointList.get(i);
				
				MyPoint cbwPoint = clpo.getBeginPoint();
				MyPoint cewPoint = clpo.getEndPoint();
				//获取当前线路的起点和终点
				LineString line = new LineString(2,null);	
				line.setPoint(0, cbwPoint.getPoint());	
				line.setPoint(1, cewPoint.getPoint());
				
				//卸货区域位置经纬度和当前线路组成线
				IPoint nearIpoint = Arithmetic.GetNearestPoint(endPointJd, endPointWd, line);
				double m_Distance = Arithmetic.getDistance(endPointJd, endPointWd, nearIpoint.getX(), nearIpoint.getY());
				
				if(juli == -1.0){
					dwJd = nearIpoint.getX();
					dwWd = nearIpoint.getY();
					clpo.getLxlx();
					ewdmpx = i;
					juli = m_Distance;
				}else if(juli > m_Distance){
					dwJd = nearIpoint.getX();
					dwWd = nearIpoint.getY();
					clpo.getLxlx();
					ewdmpx = i;
					juli = m_Distance;
				}
			}
			
			if(dwJd == 0.0){
				throw new Exception("无法获取当前点的最短道路距离!");
			}
			
			// Here the destination projection key is derived from startFx.
			int maxXh = startFx+1;
			
			MyPoint ewdm = new MyPoint();
			ewdm.setXh(maxXh);
			ewdm.setNodename("终点附近");
			ewdm.setPoint(new Point(dwJd,dwWd));
			realPointMap.put(maxXh, ewdm);
			
			LinePO cdPO = pointList.get(ewdmpx);
			int disance = 0;
			
			double dmndpd = Arithmetic.getDistance(dwJd, dwWd, cdPO.getBeginPoint().getPoint().getX(), cdPO.getBeginPoint().getPoint().getY());
			if(Double.isNaN(dmndpd)){
				dmndpd = 0.0;
			}
			
			disance = Integer.parseInt(df.format(dmndpd));
			
			double dmndpd02 = Arithmetic.getDistance(dwJd, dwWd, cdPO.getEndPoint().getPoint().getX(), cdPO.getEndPoint().getPoint().getY());
			
			if(Double.isNaN(dmndpd02)){
				dmndpd02 = 0.0;
			}
			
			int disance02 = Integer.parseInt(df.format(dmndpd02));
			
			//取终点附近道路上较近的端点
			int endXH;
			// endXH is the endpoint of the destination road nearer its projection, with the begin
			// point chosen on ties.
			if(disance > disance02){
				endXH = cdPO.getEndPoint().getXh();
			}else{
				endXH = cdPO.getBeginPoint().getXh();
			}
			
			findShortestPath = shall.getShortestPath(startXH, endXH);
		}
		
		
		List<MyPoint> linePointList = new ArrayList<MyPoint>();

		String[] linePids = findShortestPath.split("\\|");
		
		System.out.print("xhStr:" + findShortestPath);
		
		// Every id goes through realPointMap, and unknown ids add null.
		for(int k =0; k < linePids.length; k++){
			linePointList.add(realPointMap.get(new Integer(linePids[k])));
		}
		
		return linePointList;
	}
	
	/**
	 * Plans a route to a point or mark record with two per-call OptiRoute graphs instead of shall.
	 * optior02 keeps the full road network for the leg from the projected start to the yard
	 * entrance. optior gets the heading-filtered start links and the split destination road, and
	 * carries the main search. If currentPoint lies outside yard endDcid, the two legs are joined
	 * at the entrance; otherwise the search starts at the projection.
	 */
	public static List<MyPoint> getPointNaviLine(HashMap<String, HashMap<String, String>> zwdb,
			HashMap<String, HashMap<String, String>> blfw,
			  HashMap<String, HashMap<String, String>> dldb,
			  HashMap<String, HashMap<String, String>> pointMap,
			  HashMap<String, HashMap<String, String>> sdglMap,
			  Point currentPoint,String fieldType,int startDcid,int endDcid,int startFx) throws Exception{
		
		List<LinePO> pointList = new ArrayList<LinePO>();
		
		//点表
		HashMap<Integer,MyPoint> realPointMap = new HashMap<Integer,MyPoint>();
		
		DecimalFormat df = new DecimalFormat("#");
		
		OptiRoute optior = new OptiRoute();
		// Both graphs receive the same roads; only optior loses the start road and gets the
		// destination edits below.
		OptiRoute optior02 = new OptiRoute();
		
		int fieldPointNum = 0;
		int startPoint = 0;
		
		//遍历所有道路
		for (String key : dldb.keySet()) {
			HashMap<String,String> dl = dldb.get(key);
			//道路起点标号
			int beginpid = Integer.parseInt(dl.get("beginpid"));
			//道路终点标号
			int endpid = Integer.parseInt(dl.get("endpid"));
			//所在道场号
			int dcid = Integer.parseInt(dl.get("dcid").equals("null") ? "0" :dl.get("dcid"));
			//道路名称
			String dlmc = dl.get("name").equals("null") ? "" :dl.get("name");
			int dlbz = Integer.parseInt(dl.get("lxlx")==null?"0":dl.get("lxlx"));
			
			HashMap<String,String> beginPointMap = pointMap.get(beginpid+"");
			int beginPointDcid = Integer.parseInt(beginPointMap.get("dcid").equals("null") ? "0" :beginPointMap.get("dcid"));
			int beginPid = Integer.parseInt(beginPointMap.get("type").equals("null") ? "0" : beginPointMap.get("type"));
			
			HashMap<String,String> endPointMap = pointMap.get(endpid+"");
			int endPointDcid = Integer.parseInt(endPointMap.get("dcid").equals("null") ? "0" :endPointMap.get("dcid"));
			int endPid = Integer.parseInt(endPointMap.get("type").equals("null") ? "0" : endPointMap.get("type"));
			
			//当前道路在确定的道场内
			if(dcid == beginPointDcid && dcid == endPointDcid){
				
				//起点包括入口
				if(beginPid == 1 && beginpid != startPoint){
					fieldPointNum++;
					startPoint = beginpid;
				}
				//终点包括入口
				if(endPid == 1 && endpid != startPoint){
					fieldPointNum++;
					startPoint = endpid;
				}
				
				//点的经度
				double point1lon = Double.parseDouble(beginPointMap.get("longitude"));
				//点的纬度
				double point1lat = Double.parseDouble(beginPointMap.get("latitude"));
				//点名称
				String pointName = beginPointMap.get("name").equals("null") ? "0" : beginPointMap.get("name");
				//起点
				MyPoint startMyPoint = new MyPoint();
				startMyPoint.setXh(beginpid);
				startMyPoint.setPoint(new Point(point1lon,point1lat));
				startMyPoint.setNodename(pointName);
				startMyPoint.setKplx(beginPid);
				
				//点的经度
				double point2lon = Double.parseDouble(endPointMap.get("longitude"));
				//点的纬度
				double point2lat = Double.parseDouble(endPointMap.get("latitude"));
				//点名称
				String pointName2 = endPointMap.get("name").equals("null") ? "0" :endPointMap.get("name");
				//终点
				MyPoint endMyPoint = new MyPoint();
				endMyPoint.setXh(endpid);
				endMyPoint.setPoint(new Point(point2lon,point2lat));
				endMyPoint.setNodename(pointName2);
				endMyPoint.setKplx(endPid);
				
				//道路距离
				int lineDistance = Integer.parseInt(df.format(Arithmetic.getDistance(point1lon, point1lat, point2lon, point2lat)));
				
				realPointMap.put(beginpid, startMyPoint);
				realPointMap.put(endpid, endMyPoint);
				
				LinePO linePO = new LinePO();
				linePO.setBeginPoint(startMyPoint);
				linePO.setEndPoint(endMyPoint);
				linePO.setDistance(lineDistance);
				linePO.setLxlx(dlbz);
				linePO.setBz(dlmc);
				
				pointList.add(linePO);
				
				// Each road is added to both graphs from beginpid to endpid with its rounded
				// length and lxlx. Roads are not limited to endDcid here: any road whose dcid
				// matches both endpoints' dcid qualifies, and the entrance count covers them all.
				optior.addRoute(String.valueOf(beginpid), String.valueOf(endpid), lineDistance, dlbz);
				optior02.addRoute(String.valueOf(beginpid), String.valueOf(endpid), lineDistance, dlbz);
			}
		}
		
		optior.map.keySet();
		
		//判断当前道场入口个数不为1个，抛出异常
		if(fieldPointNum != 1){
			throw new Exception("当前堆场入口个数为"+fieldPointNum+"!");
		}
		
		// Tests currentPoint against the polygon of the zwdb record keyed by endDcid; the answer
		// decides below whether a leg to the entrance is prefixed.
		boolean startIsPointContains = isPointContains(zwdb,currentPoint,endDcid);
		
		//法线最优路径点
		Point QddwPoint = null;
		int QdmcQuanzhong = 0;
		double fxDistance = -1;
		int nearStartFx = -1;
		
		double qdJd = 0.0;
		double qdWd = 0.0;
		
		//遍历到每个道路,获取所有的法线点，然后获取其中距离最短的一个
		for(int i=0;i<pointList.size();i++) {
			
			LinePO clpo = pointList.get(i);
			
			MyPoint cbwPoint = clpo.getBeginPoint();
			MyPoint cewPoint = clpo.getEndPoint();
			
			LineString line = new LineString(2,null);
			line.setPoint(0, cbwPoint.getPoint());
			line.setPoint(1, cewPoint.getPoint());
			
			//获取一直线的最近点坐标值
			IPoint nearIpoint = Arithmetic.GetNearestPoint(currentPoint.getX(), currentPoint.getY(), line);
			double m_Distance = Arithmetic.getDistance(currentPoint.getX(), currentPoint.getY(), nearIpoint.getX(), nearIpoint.getY());
			
			if(fxDistance == -1){
				qdJd = nearIpoint.getX();
				qdWd = nearIpoint.getY();
				QdmcQuanzhong = clpo.getLxlx();
				nearStartFx = i;
				fxDistance = m_Distance;
			}else if(fxDistance > m_Distance){
				qdJd = nearIpoint.getX();
				qdWd = nearIpoint.getY();
				QdmcQuanzhong = clpo.getLxlx();
				nearStartFx = i;
				fxDistance = m_Distance;
			}
		}
		
		// Same 0.0 longitude test as in getNaviLine.
		if(qdJd == 0.0){
			throw new Exception("无法获取当前点的最短道路距离!");
		}
		
		QddwPoint = new Point(qdJd,qdWd);
		
		//起点在最近道路上的投影点
		MyPoint bw = new MyPoint();
		// The projected start is node -1 both in realPointMap and in the graphs' string ids.
		bw.setXh(-1);
		bw.setNodename("起点");
		bw.setPoint(QddwPoint);
		realPointMap.put(-1, bw);
		
		LinePO qdPo = pointList.get(nearStartFx);
		String realQdmc = qdPo.getBz();
		//实际起点距离最短道路起点距离
		int juli02 = Integer.parseInt(df.format(Arithmetic.getDistance(qdJd, qdWd, qdPo.getBeginPoint().getPoint().getX(),qdPo.getBeginPoint().getPoint().getY())));
		
		//实际起点到道路两端点的方向角
		int fangxiang02 = getFangxiangjiao(bw.getPoint(),qdPo.getBeginPoint().getPoint());
		// fangxiang02 and fangxiang03 are the compass sectors, 1 to 8, from the projection toward
		// the road's begin and end points; they are compared with the heading startFx, and startFx
		// 0 accepts both.
		int fangxiang03 = getFangxiangjiao(bw.getPoint(),qdPo.getEndPoint().getPoint());
		
		// Only a road endpoint lying in the current heading is linked to the start. For example,
		// startFx 3 with sector 7 toward begin and sector 3 toward end adds only the -1 to end
		// link; startFx 0 adds both links.
		if(fangxiang02 == startFx || startFx == 0){
			optior.addRoute(String.valueOf(qdPo.getBeginPoint().getXh()), String.valueOf(bw.getXh()), juli02, QdmcQuanzhong);
			optior02.addRoute(String.valueOf(qdPo.getBeginPoint().getXh()), String.valueOf(bw.getXh()), juli02, QdmcQuanzhong);
		}
		
		//实际起点距离最短道路终点距离
		double juli03_bbb = Arithmetic.getDistance(qdJd, qdWd, qdPo.getEndPoint().getPoint().getX(),qdPo.getEndPoint().getPoint().getY());
		// NaN is replaced by 0 so that the rounding below yields a parseable number.
		juli03_bbb = Double.isNaN(juli03_bbb)?0.0:juli03_bbb;
		
		int juli03 = Integer.parseInt(df.format(juli03_bbb));
		
		if(fangxiang03 == startFx || startFx == 0){
			optior.addRoute(String.valueOf(bw.getXh()), String.valueOf(qdPo.getEndPoint().getXh()), juli03, QdmcQuanzhong);
			optior02.addRoute(String.valueOf(bw.getXh()), String.valueOf(qdPo.getEndPoint().getXh()), juli03, QdmcQuanzhong);
		}
		
		if(startFx>0){
			// With a known heading the original begin-to-end road is dropped from optior, so the
			// start road is usable only through the -1 links that passed the heading filter;
			// optior02 keeps it.
			optior.removeRoute(String.valueOf(qdPo.getBeginPoint().getXh()), String.valueOf(qdPo.getEndPoint().getXh()));
		}
		
		String realDistance = "";
		
		if(!startIsPointContains){
			// Outside the yard, the leg from the projection to startPoint, the last entrance
			// found, is searched on optior02, which still holds the full start road.
			realDistance = optior02.show(String.valueOf(-1), String.valueOf(startPoint));
		}
		
		String findShortestPath04 = null;
		//最短路线
		if(startIsPointContains){
			// Inside the yard the main search begins at the projection itself.
			startPoint = -1;
		}
		
		// min starts at Double.MAX_VALUE so that any finite reachable result is accepted; mintb
		// stays -1 if none is.
		double min = Double.MAX_VALUE;
		
		int mintb = -1;
		String realQdmc03 = null;
		
		OptiRoute[] aopt = new OptiRoute[4];
		
		//遍历卸货点
		for(int m = 0;m<1;m++){
			
			double endPointJd = 0.0;
			double endPointWd = 0.0;
			
			//这里的卸货点是点
			if("point".equals(fieldType)){
				
				//获取点坐标
				HashMap<String, String> pointzb = pointMap.get(startDcid+"");
				//点的经度
				endPointJd = Double.parseDouble(pointzb.get("longitude").equals("null") ? "0" :pointzb.get("longitude"));
				// Here fieldType chooses between a pointMap record and an sdglMap record, both
				// keyed by startDcid; other values leave the destination at 0.0, 0.0.
				endPointWd = Double.parseDouble(pointzb.get("latitude").equals("null") ? "0" : pointzb.get("latitude"));
			}
			
			//这里的卸货点是标识
			if("mark".equals(fieldType)){
				HashMap<String, String> markMap = sdglMap.get(startDcid+"");
				
				endPointJd = Double.parseDouble(markMap.get("longitude").equals("null") ? "0" :markMap.get("longitude"));
				endPointWd = Double.parseDouble(markMap.get("latitude").equals("null") ? "0" : markMap.get("latitude"));
			}
			
			aopt[m] = new OptiRoute();
			// aopt[m] ends up referring to optior itself, so the edits below change optior.
			aopt[m] = optior;
			
			int ewdmpx = -1;
			double juli = -1.0;
			double dwJd = 0.0;
			double dwWd = 0.0;
			int endLxlx = 0;
			
			for(int i=0;i<pointList.size();i++) {
				
				LinePO clpo = pointList.get(i);
				
				MyPoint cbwPoint = clpo.getBeginPoint();
				MyPoint cewPoint = clpo.getEndPoint();
				//获取当前线路的起点和终点
				LineString line = new LineString(2,null);	
				line.setPoint(0, cbwPoint.getPoint());	
				line.setPoint(1, cewPoint.getPoint());
				
				//卸货区域位置经纬度和当前线路组成线
				IPoint nearIpoint = Arithmetic.GetNearestPoint(endPointJd, endPointWd, line);
				double m_Distance = Arithmetic.getDistance(endPointJd, endPointWd, nearIpoint.getX(), nearIpoint.getY());
				
				if(juli == -1.0){
					dwJd = nearIpoint.getX();
					dwWd = nearIpoint.getY();
					endLxlx = clpo.getLxlx();
					ewdmpx = i;
					juli = m_Distance;
				}else if(juli > m_Distance){
					dwJd = nearIpoint.getX();
					dwWd = nearIpoint.getY();
					endLxlx = clpo.getLxlx();
					ewdmpx = i;
					juli = m_Distance;
				}
			}
			
			if(dwJd == 0.0){
				throw new Exception("无法获取当前点的最短道路距离!");
			}
			
			MyPoint ewdm = new MyPoint();
			// The destination projection is node -2.
			ewdm.setXh(-2);
			ewdm.setNodename("终点附近");
			ewdm.setPoint(new Point(dwJd,dwWd));
			realPointMap.put(-2, ewdm);
			
			LinePO cdPO = pointList.get(ewdmpx);
			
			double dmndpd = Arithmetic.getDistance(dwJd, dwWd, cdPO.getBeginPoint().getPoint().getX(), cdPO.getBeginPoint().getPoint().getY());
			if(Double.isNaN(dmndpd)){
				dmndpd = 0.0;
			}
			
			//终点附近点到道路起点的距离
			int zhelujuli = Integer.parseInt(df.format(dmndpd));
			// The destination road is split at the projection: begin to -2 and -2 to end are added
			// with their rounded lengths and the road's lxlx, then the whole begin-to-end road is
			// removed.
			aopt[m].addRoute(String.valueOf(cdPO.getBeginPoint().getXh()), String.valueOf(ewdm.getXh()), zhelujuli, endLxlx);
			
			double dmndpd02 = Arithmetic.getDistance(dwJd, dwWd, cdPO.getEndPoint().getPoint().getX(), cdPO.getEndPoint().getPoint().getY());
			if(Double.isNaN(dmndpd02)){
				dmndpd02 = 0.0;
			}
			
			int zhelujuli02 = Integer.parseInt(df.format(dmndpd02));
			aopt[m].addRoute(String.valueOf(ewdm.getXh()), String.valueOf(cdPO.getEndPoint().getXh()), zhelujuli02, endLxlx);
			aopt[m].removeRoute(String.valueOf(cdPO.getBeginPoint().getXh()), String.valueOf(cdPO.getEndPoint().getXh()));
			
			// When start and destination lie on the same road, that road has been cut at both
			// projections, so a direct -1 to -2 link with the straight-line length and lxlx 1 is
			// added.
			if(ewdmpx == nearStartFx){
				//ewdm为终点,bw为起点
				int juli04 = Integer.parseInt(df.format(Arithmetic.getDistance(bw.getPoint().getX(), bw.getPoint().getY(), ewdm.getPoint().getX(), ewdm.getPoint().getY())));
				aopt[m].addRoute(String.valueOf(bw.getXh()), String.valueOf(ewdm.getXh()), juli04, 1);
			}
			
			// Distance is asked from startPoint, which is -1 inside the yard or the entrance
			// outside it, to -2; a result of -1.0 is read as unreachable.
			double shdistance = aopt[m].getMinDistance(String.valueOf(startPoint), String.valueOf(ewdm.getXh()));
			
			// getShortestLine is called right after getMinDistance on the same graph, and the pair
			// is kept only when reachable and no longer than min.
			if(shdistance != -1.0 && shdistance <= min){	
				realPointMap.put(-2, ewdm);
				realQdmc03 = cdPO.getBz();
				findShortestPath04 = aopt[m].getShortestLine();
				min = shdistance;
				mintb = m;
			}
		}
		
		// mintb still at -1 means the destination was unreachable; the message names the start and
		// destination road names.
		if(mintb == -1){
			throw new Exception("当前没有道路!（起点"+realQdmc+",终点"+realQdmc03+"）");
		}
		
		List<MyPoint> linePointList = new ArrayList<MyPoint>();
		
		if(!startIsPointContains){
			try {
				// Joins the legs by appending the main path from its first '|' onward, which drops
				// its first id, the entrance that already ends the first leg. "-1|4|9" and
				// "9|11|-2" give "-1|4|9|11|-2". A main path without '|' makes substring(-1)
				// throw. An error whose message is "noroad" becomes the no-road message; others
				// are rethrown with their message.
				findShortestPath04 = realDistance+findShortestPath04.substring(findShortestPath04.indexOf("|"));
			} catch (Exception e) {
				if(e.getMessage()!=null&&e.getMessage().equals("noroad")){
					throw new Exception("当前没有道路!（起点"+realQdmc+",终点"+realQdmc03+"）");
				}else{
					throw new Exception(e.getMessage());
				}
			}
		}
		System.out.println("最短路线："+findShortestPath04);
		
		String[] xhStr = findShortestPath04.split("\\|");
		
		for(int k =0; k < xhStr.length; k++){
			// Ids -1 and -2 map back to the start and destination projections stored above.
			linePointList.add(realPointMap.get(new Integer(xhStr[k])));
		}
		
		List<MyPoint> zwxxPointList = getZwxxPointList(linePointList);
		
		return zwxxPointList;
	}
	
	/**
	 * Copies each route point and attaches the next turn ahead of it. From point i it tests
	 * consecutive triples (k, k+1, k+2) starting at k = i, and stores the first non-null
	 * getTurnDirection result with the index of that triple's middle point. With five points, i =
	 * 0 tests (0,1,2) and then (1,2,3); a turn found in the second triple gives zwIndex 2. Points
	 * with no turn ahead, including the last two, get zwIndex -1 and a null zwStr.
	 */
	public static List<MyPoint> getZwxxPointList(List<MyPoint> orglinePointList){
		
		List<MyPoint> zwxxPointList = new ArrayList<MyPoint>();
		
		int length = orglinePointList.size();
		
		for(int i=0;i<length;i++) {
			//创建一个转向信息MyPoint
			MyPoint myPoint = new MyPoint();
			myPoint.setKplx(orglinePointList.get(i).getKplx());
			myPoint.setNodename(orglinePointList.get(i).getNodename());
			myPoint.setPoint(orglinePointList.get(i).getPoint());
			myPoint.setXh(orglinePointList.get(i).getXh());
			
			int zwIndex = -1;
			String zwInfo = null;
			
			//从当前点开始查找下一个转向点
			int k = i;
			
			while ((k+2)<length) {
				zwInfo = getTurnDirection(orglinePointList.get(k),orglinePointList.get(k+1),orglinePointList.get(k+2));
				k++;
				if(zwInfo != null){
					// k has already been advanced, so zwIndex names the middle point of the triple
					// that produced the turn.
					zwIndex = k;
					break;
				}
			}
			
			myPoint.setZwIndex(zwIndex);
			myPoint.setZwStr(zwInfo);
			
			zwxxPointList.add(myPoint);
		}
		
		return zwxxPointList;
	}
	
	/**
	 * Classifies the turn at point_m for travel from point_l through point_m to point_r, using the
	 * angle from getAngle in degrees from 0 to 360. Above 20 and below 120 is a right turn, above
	 * 120 and below 160 keep right, above 200 and below 240 keep left, above 240 and below 320 a
	 * left turn, and above 320 or below 20 a U-turn. Values from 160 to 200 and the exact bounds
	 * 20, 120, 200, 240 and 320 return null, meaning no instruction.
	 */
	public static String getTurnDirection(MyPoint point_l,MyPoint point_m,MyPoint point_r){
		
		double angle = 0;
		
	      //获取三个点的坐标
	      Point startPoint=point_l.getPoint();
	      Point midPoint=point_m.getPoint();
	      Point endPoint=point_r.getPoint();
	      
	      // getAngle returns -1 for a zero-length leg, which falls in the below-20 branch and
	      // reports a U-turn.
	      angle = getAngle(startPoint, midPoint, endPoint);
	      
	      // When the third point coincides with the first, the angle is forced to 360, which also
	      // reports a U-turn.
	      if(startPoint.getX() == endPoint.getX() && startPoint.getY() == endPoint.getY()){
	    	  angle = 360;
	      }
	      
	      if(angle < 120 && angle>20){
	    	  return "右转";
	      }else if(angle>120 && angle <160){
	    	  return "靠右行驶";
	      }else if(angle>240 && angle <320){
	    	  return "左转";
	      }else if(angle>200 && angle <240){
	    	  return "靠左行驶";
	      }else if(angle>320 || angle <20){
	    	  return "掉头";
	      }
	      //可放行
		return null;
	}
	
	/**
	 * 获取两线段夹角
	 * @param p1
	 * @param p2
	 * @param p3
	 * @return
	 */
	public static double getAngle(Point p1,Point p2,Point p3){
	     // Measures the angle at p2 from vector p2→p1 to vector p2→p3. The dot product divided by
	     // the product of lengths gives the cosine, and acos maps it to 0 to π. A positive cross
	     // term b1*a2 - b2*a1 flips the result to 2π minus that value, so the degrees span 0 to
	     // 360. For p1 (0,1), p2 (0,0), p3 (1,0) the cosine is 0, giving 90°, and the cross term 1
	     // turns it into 270°, a left turn; a straight line gives 180°.
	     double angle=0.0;
	     
	     //由三个点获得相应线段的端点坐标  
	      double a1 = p1!=null?(p1.getX() - p2.getX()):1;
	      double b1 = p3!=null?(p3.getX() - p2.getX()):1;
	      double a2 = p1!=null?(p1.getY() - p2.getY()):0;
	      double b2 = p3!=null?(p3.getY() - p2.getY()):0;  
	      //由两线段的端点，可以获得两个向量  
	      //获得两向量的模  
	      double m = (float) (Math.sqrt(a1 * a1 + a2 * a2) * Math.sqrt(b1 * b1 + b2 * b2));  
	      //可以获取两向量的交角的余弦  
	      if(m==0){
	    	  // Returns -1 when either leg has zero length, because the cosine is then undefined.
	    	  return -1;
	      }else{
	    	  angle = a1 * b1 + a2 * b2;
	      }
	      angle = angle / m;
	      //通过arccos求得[0..PI]之间的角
	      angle = Math.acos(angle);
	      
	      if (b1 * a2 - b2 * a1 > 0) {  
	          angle = (float) (Math.PI * 2 - angle);  
	      }
	      return angle * (180.0 / Math.PI);
	     }
	
	
	/**
	 * 判断卸货点是否在堆场内部
	 * @param point
	 * @param mtype
	 * @return
	 */
	public static boolean isPointContains(HashMap<String, HashMap<String, String>> zwdb,Point point,int mtype){
		
		// Builds a closed polygon from the zwdb record keyed by mtype and tests whether point lies
		// inside it with SpatialOperator.contains. Empty coordinates read as 0.0 and the rest are
		// rounded to six decimals. A missing record fails with NullPointerException instead of
		// returning false.
		HashMap<String, String> map = zwdb.get(mtype+"");
		
			DecimalFormat df = new DecimalFormat("#.000000");
			DcxxPO po = new DcxxPO();
			
			po.setDcdm(Integer.parseInt(map.get("id").equals("null") ? "0" :map.get("id")));
			po.setDcmc(map.get("dc_num").equals("null") ? "" :map.get("dc_num"));
			po.setZbs(Integer.parseInt(map.get("vertex_count").equals("null") ? "0" :map.get("vertex_count")));
			po.setWd1(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_latitude").equals("") ? "0.0" :map.get("vertex1_latitude")))));
			po.setJd1(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_long").equals("") ? "0.0" :map.get("vertex1_long")))));
			po.setWd2(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex2_latitude").equals("") ? "0.0" :map.get("vertex2_latitude")))));
			po.setJd2(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex2_long").equals("") ? "0.0" :map.get("vertex2_long")))));
			po.setWd3(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex3_latitude").equals("") ? "0.0" :map.get("vertex3_latitude")))));
			po.setJd3(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex3_long").equals("") ? "0.0" :map.get("vertex3_long")))));
			po.setWd4(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex4_latitude").equals("") ? "0.0" :map.get("vertex4_latitude")))));
			po.setJd4(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex4_long").equals("") ? "0.0" :map.get("vertex4_long")))));
			po.setWd5(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex5_latitude").equals("") ? "0.0" :map.get("vertex5_latitude")))));
			po.setJd5(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex5_long").equals("") ? "0.0" :map.get("vertex5_long")))));
			po.setWd6(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex6_latitude").equals("") ? "0.0" :map.get("vertex6_latitude")))));
			po.setJd6(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex6_long").equals("") ? "0.0" :map.get("vertex6_long")))));
			
			
			SpatialOperator oper = new SpatialOperator();
			int zbsNum = po.getZbs();
			// The ring holds vertex_count + 1 positions: the vertices fill positions 0 to
			// vertex_count-1, and the last position repeats vertex 1 to close the ring. Four
			// vertices give v1, v2, v3, v4, v1.
			LineString line = new LineString(zbsNum+1,null);	
			
			line.setPoint(0, new Point(po.getJd1(),po.getWd1()));
			if(zbsNum>1)
				line.setPoint(1, new Point(po.getJd2(),po.getWd2()));	
			if(zbsNum>2)
				line.setPoint(2, new Point(po.getJd3(),po.getWd3()));
			if(zbsNum>3)
				line.setPoint(3, new Point(po.getJd4(),po.getWd4()));	
			if(zbsNum>4)
				line.setPoint(4, new Point(po.getJd5(),po.getWd5()));	
			if(zbsNum>5)
				line.setPoint(5, new Point(po.getJd6(),po.getWd6()));	
			if(zbsNum>6)
				line.setPoint(6, new Point(po.getJd7(),po.getWd7()));	
			if(zbsNum>7)
				line.setPoint(7, new Point(po.getJd8(),po.getWd8()));	
			
			line.setPoint(zbsNum, new Point(po.getJd1(),po.getWd1()));	
			LinearRing lr = (LinearRing)line.toLinearRing();
			Polygon pg = new Polygon(lr);
			
			if(oper.contains(pg, point))	//在区域内部
				return true;
		
		return false;
	}
	
	/**
	 * 获取方向夹角。
	 * 1.北
	 * 2.东北
	 * 3.东
	 * 4.东南
	 * 5.南
	 * 6.西南
	 * 7.西
	 * 8.西北
	 * @param start
	 * @param next
	 * @return
	 */
	public static int getFangxiangjiao(Point start, Point next){
		
		// Converts the bearing from start to next, as returned by Azimuth.calc in degrees, into
		// one of eight 45-degree sectors numbered clockwise from 1 around 0 degrees. Each sector
		// includes its upper bound, so 22.5 gives 1, 22.6 gives 2 and 100 gives 3. A bearing that
		// fails every test, such as NaN, leaves 0.
		double jd_start = start.getX();	//起点经度
		double wd_start = start.getY();
		
		double jd_next = next.getX();
		double wd_next = next.getY();
		
		int num = 0;
		
		double degree = Azimuth.calc(jd_start, wd_start, jd_next, wd_next);
		
		// The first test wraps around north: above 337.5 or at most 22.5, which also catches any
		// negative bearing.
		if(degree>337.5 || degree<=22.5){
			num = 1;
		}else if(degree>22.5 && degree<=67.5){
			num = 2;
		}else if(degree>67.5 && degree<=112.5){
			num = 3;
		}else if(degree>112.5 && degree<=157.5){
			num = 4;
		}else if(degree>157.5 && degree<=202.5){
			num = 5;
		}else if(degree>202.5 && degree<=247.5){
			num = 6;
		}else if(degree>247.5 && degree<=292.5){
			num = 7;
		}else if(degree>292.5 && degree<=337.5){
			num = 8;
		}
		
		return num;
	}
	
	/**
	 * Returns the DwxxPO for record dwbh directly rather than in a list; mass_num defaults on the
	 * text "null", vertex_count on an empty string, and coordinates are rounded to six decimals.
	 */
	public static DwxxPO getDwzbxxByDwbh(HashMap<String, HashMap<String, String>> zwdb, String dwbh) {
		HashMap<String, String> map = zwdb.get(dwbh);
		DecimalFormat df = new DecimalFormat("#.000000");
		DwxxPO po = new DwxxPO();
		
		po.setDwbh(map.get("mass_num").equals("null") ? "" :map.get("mass_num"));
		po.setZbs(Integer.parseInt(map.get("vertex_count").equals("") ? "0" :map.get("vertex_count")));
		po.setWd1(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_latitude").equals("") ? "0.0" :map.get("vertex1_latitude")))));
		po.setJd1(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex1_long").equals("") ? "0.0" :map.get("vertex1_long")))));
		po.setWd2(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex2_latitude").equals("") ? "0.0" :map.get("vertex2_latitude")))));
		po.setJd2(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex2_long").equals("") ? "0.0" :map.get("vertex2_long")))));
		po.setWd3(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex3_latitude").equals("") ? "0.0" :map.get("vertex3_latitude")))));
		po.setJd3(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex3_long").equals("") ? "0.0" :map.get("vertex3_long")))));
		po.setWd4(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex4_latitude").equals("") ? "0.0" :map.get("vertex4_latitude")))));
		po.setJd4(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex4_long").equals("") ? "0.0" :map.get("vertex4_long")))));
		po.setWd5(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex5_latitude").equals("") ? "0.0" :map.get("vertex5_latitude")))));
		po.setJd5(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex5_long").equals("") ? "0.0" :map.get("vertex5_long")))));
		po.setWd6(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex6_latitude").equals("") ? "0.0" :map.get("vertex6_latitude")))));
		po.setJd6(Double.parseDouble(df.format(Double.parseDouble(map.get("vertex6_long").equals("") ? "0.0" :map.get("vertex6_long")))));
		return po;
	}

	/**
	 * Computes the latitude and longitude bounding box of the first vertex_count vertices of a
	 * yard record, up to six of them. index counts the vertices read, so each later block runs
	 * only while fewer than vertex_count have been used. vertex_count 3 with latitudes 30.1, 30.3
	 * and 30.2 gives minLat 30.1 and maxLat 30.3, and vertices 4 to 6 are never read. With
	 * vertex_count 0 or less the returned map is empty.
	 */
	public static HashMap<String,Double> getDcxxRange(HashMap<String, HashMap<String, String>> dicMap,String key){
		
		Double minLat = 0.0;
		Double maxLat = 0.0;
		Double minLon = 0.0;
		Double maxLon = 0.0;
		
		HashMap<String,Double> map = new HashMap<String,Double>();
		
		HashMap<String, String> dcmap = dicMap.get(key);
		
		DecimalFormat df = new DecimalFormat("#.000000");
		
		Double vertex2_latitude = 0.0;
		Double vertex2_long = 0.0;
		
		// 点数量计数器
		int index = 0;
		
		// An empty vertex_count means 0, while the text "null" throws NumberFormatException.
		int vertex_count = Integer.parseInt(dcmap.get("vertex_count").equals("") ? "0" :dcmap.get("vertex_count"));
		
		// 第一个顶点
		if(vertex_count > 0){
				
			Double vertex1_latitude = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex1_latitude").equals("") ? "0" :dcmap.get("vertex1_latitude"))));
			Double vertex1_long = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex1_long").equals("") ? "0" :dcmap.get("vertex1_long"))));
			
			// The first vertex seeds all four bounds, so the initial zeros never enter the box
			// once a vertex exists.
			minLat = vertex1_latitude;
			maxLat = vertex1_latitude;
			minLon = vertex1_long;
			maxLon = vertex1_long;
				
			index += 1;
		}
		
		// 第二个顶点
		if(index < vertex_count){
			vertex2_latitude = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex2_latitude").equals("") ? "0" :dcmap.get("vertex2_latitude"))));
			vertex2_long = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex2_long").equals("") ? "0" :dcmap.get("vertex2_long"))));

			// 更新经纬度范围
			if (vertex2_latitude < minLat)
				minLat = vertex2_latitude;

			if (vertex2_latitude > maxLat)
				maxLat = vertex2_latitude;

			if (vertex2_long < minLon)
				minLon = vertex2_long;

			if (vertex2_long > maxLon)
				maxLon = vertex2_long;

			index += 1; // 逐步累加点数
		}
				
		// 第三个顶点
		if(index < vertex_count){
			Double wd1 = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex3_latitude").equals("") ? "0" :dcmap.get("vertex3_latitude"))));
			Double jd1 = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex3_long").equals("") ? "0" :dcmap.get("vertex3_long"))));
		
			// 更新经纬度范围
			if (wd1 < minLat)
				minLat = wd1;
									
			if (wd1 > maxLat)
				maxLat = wd1;
								
			if (jd1 < minLon)
				minLon = jd1;
									
			if (jd1 > maxLon)
				maxLon = jd1;
			
		    index += 1; // 逐步累加点数
		}
		
		// 第四个顶点
		if(index < vertex_count){
			Double wd2 = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex4_latitude").equals("") ? "0" :dcmap.get("vertex4_latitude"))));
			Double jd2 = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex4_long").equals("") ? "0" :dcmap.get("vertex4_long"))));
		
			// 更新经纬度范围
			if (wd2 < minLat)
				minLat = wd2;

			if (wd2 > maxLat)
				maxLat = wd2;

			if (jd2 < minLon)
				minLon = jd2;

			if (jd2 > maxLon)
				maxLon = jd2;
			
			index += 1; // 逐步累加点数
		}
		
		// 第五个顶点
		if(index < vertex_count){
			Double wd3 = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex5_latitude").equals("") ? "0" :dcmap.get("vertex5_latitude"))));
			Double jd3 = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex5_long").equals("") ? "0" :dcmap.get("vertex5_long"))));
			
			// 更新经纬度范围
			if (wd3 < minLat)
				minLat = wd3;

			if (wd3 > maxLat)
				maxLat = wd3;

			if (jd3 < minLon)
				minLon = jd3;

			if (jd3 > maxLon)
				maxLon = jd3;
			
			index += 1; // 逐步累加点数
		}
		
		// 第六个顶点
		if(index < vertex_count){
			Double wd4 = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex6_latitude").equals("") ? "0" :dcmap.get("vertex6_latitude"))));
			Double jd4 = Double.parseDouble(df.format(Double.parseDouble(dcmap.get("vertex6_long").equals("") ? "0" :dcmap.get("vertex6_long"))));
			
			// 更新经纬度范围
			if (wd4 < minLat)
				minLat = wd4;

			if (wd4 > maxLat)
				maxLat = wd4;

			if (jd4 < minLon)
				minLon = jd4;

			if (jd4 > maxLon)
				maxLon = jd4;
		}
		
		// The four keys are written only when at least one vertex was read.
		if(vertex_count > 0){
			map.put("minLat", minLat);
			map.put("maxLat", maxLat);
			map.put("minLon", minLon);
			map.put("maxLon", maxLon);
		} 
		return map;
	}
	
	/**
	 * 获取从当前位置到堆场出口的导航路线
	 * @param zwdb 堆场信息map
	 * @param dldb 道路map
	 * @param pointMap 道路点map
	 * @param currentPoint 当前点坐标
	 * @param startDcid 当前堆场号
	 * @param startFx 当前方向
	 * @return
	 * @throws Exception
	 */
	public static List<MyPoint> getExitNaviLine(HashMap<String, HashMap<String, String>> zwdb,
			HashMap<String, HashMap<String, String>> dldb,
			  HashMap<String, HashMap<String, String>> pointMap,
			  Point currentPoint,int startDcid,int startFx) throws Exception{
		
		// Builds an OptiRoute graph of yard startDcid's roads, finds the exit point and snaps
		// currentPoint to its nearest road. It then searches from that projection, node -1, to the
		// exit, linking the projection only to the road ends the heading startFx allows, as
		// getPointNaviLine does. The result carries turn hints from getZwxxPointList.
		List<LinePO> pointList = new ArrayList<LinePO>();
		
		//点表
		HashMap<Integer,MyPoint> realPointMap = new HashMap<Integer,MyPoint>();
		
		DecimalFormat df = new DecimalFormat("#");
		//坐标保留6位小数
		DecimalFormat zbdf = new DecimalFormat("#.000000");
		
		OptiRoute optior = new OptiRoute();
		
		//出口点标号
		int exitPid = -1;
		
		//遍历所有道路
		for (String key : dldb.keySet()) {
			HashMap<String,String> dl = dldb.get(key);
			//道路起点标号
			int beginpid = Integer.parseInt(dl.get("beginpid").equals("null") ? "0" :dl.get("beginpid"));
			//道路终点标号
			int endpid = Integer.parseInt(dl.get("endpid").equals("null") ? "0" :dl.get("endpid"));
			//所在道场号
			int dcid = Integer.parseInt(dl.get("dcid").equals("null") ? "0" :dl.get("dcid"));
			// A missing lxlx key throws NullPointerException here, because equals is called on the
			// lookup result.
			int dlbz = Integer.parseInt(dl.get("lxlx").equals("null") ? "0" :dl.get("lxlx"));
			//道路名称
			String dlmc = "";
			
			HashMap<String,String> beginPointMap = pointMap.get(beginpid+"");
			int beginPointDcid = Integer.parseInt(beginPointMap.get("dcid").equals("null") ? "0" :beginPointMap.get("dcid"));
			int beginType = Integer.parseInt(beginPointMap.get("type").equals("null") ? "0" : beginPointMap.get("type"));
			
			HashMap<String,String> endPointMap = pointMap.get(endpid+"");
			int endPointDcid = Integer.parseInt(endPointMap.get("dcid").equals("null") ? "0" :endPointMap.get("dcid"));
			int endType = Integer.parseInt(endPointMap.get("type").equals("null") ? "0" : endPointMap.get("type"));
			
			//当前道路在确定的道场内
			if(dcid == beginPointDcid && dcid == endPointDcid && dcid == startDcid){
				
				//出口点
				if(beginType == 4){
					// An endpoint of type 4 is the exit. If several roads carry one, the last road
					// in HashMap order wins, and within a road the end point overrides the begin
					// point.
					exitPid = beginpid;
				}
				if(endType == 4){
					exitPid = endpid;
				}
				
				// Road names are copied only when they are not the text "null"; otherwise the
				// empty default stays.
				if(!dl.get("name").equals("null")){
					dlmc = dl.get("name");
				}
				
				//点的经度
				double point1lon = Double.parseDouble(zbdf.format(Double.parseDouble(beginPointMap.get("longitude").equals("null") ? "0" :beginPointMap.get("longitude"))));
				//点的纬度
				double point1lat = Double.parseDouble(zbdf.format(Double.parseDouble(beginPointMap.get("latitude").equals("null") ? "0" :beginPointMap.get("latitude"))));
				String pointName = beginPointMap.get("name").equals("null") ? "0" : beginPointMap.get("name");
				//起点
				MyPoint startMyPoint = new MyPoint();
				startMyPoint.setXh(beginpid);
				startMyPoint.setPoint(new Point(point1lon,point1lat));
				startMyPoint.setNodename(pointName);
				startMyPoint.setKplx(beginType);
				
				//点的经度
				double point2lon = Double.parseDouble(zbdf.format(Double.parseDouble(endPointMap.get("longitude").equals("null") ? "0" :endPointMap.get("longitude"))));
				//点的纬度
				double point2lat = Double.parseDouble(zbdf.format(Double.parseDouble(endPointMap.get("latitude").equals("null") ? "0" :endPointMap.get("latitude"))));
				String pointName2 = endPointMap.get("name").equals("null") ? "0" : endPointMap.get("name");
				//终点
				MyPoint endMyPoint = new MyPoint();
				endMyPoint.setXh(endpid);
				endMyPoint.setPoint(new Point(point2lon,point2lat));
				endMyPoint.setNodename(pointName2);
				endMyPoint.setKplx(endType);
				
				//道路距离
				int lineDistance = Integer.parseInt(df.format(Arithmetic.getDistance(point1lon, point1lat, point2lon, point2lat)));
				
				realPointMap.put(beginpid, startMyPoint);
				realPointMap.put(endpid, endMyPoint);
				
				LinePO linePO = new LinePO();
				linePO.setBeginPoint(startMyPoint);
				linePO.setEndPoint(endMyPoint);
				linePO.setDistance(lineDistance);
				linePO.setLxlx(dlbz);
				linePO.setBz(dlmc);
				
				pointList.add(linePO);
				
				optior.addRoute(String.valueOf(beginpid), String.valueOf(endpid), lineDistance, dlbz);
			}
		}
		
		// Without any type-4 point in the yard there is no search target.
		if(exitPid == -1){
			throw new Exception("当前堆场没有出口关键点信息(堆场"+startDcid+")!");
		}
		
		// Only a position inside the yard polygon is routed; a position outside it is reported as
		// having left the yard.
		if(!isPointContains(zwdb, currentPoint, startDcid)){
			throw new Exception("您现在已经离开堆场出口，导航结束!");
		}
		
		int QdmcQuanzhong = 0;
		double fxDistance = -1;
		int nearStartFx = -1;
		
		double qdJd = 0.0;
		double qdWd = 0.0;
		
		//遍历到每个道路,获取所有的法线点，然后获取其中距离最短的一个
		for(int i=0;i<pointList.size();i++) {
			
			LinePO clpo = pointList.get(i);
			
			MyPoint cbwPoint = clpo.getBeginPoint();
			MyPoint cewPoint = clpo.getEndPoint();
			
			LineString line = new LineString(2,null);
			line.setPoint(0, cbwPoint.getPoint());
			line.setPoint(1, cewPoint.getPoint());
			
			//获取一直线的最近点坐标值
			IPoint nearIpoint = Arithmetic.GetNearestPoint(currentPoint.getX(), currentPoint.getY(), line);
			double m_Distance = Arithmetic.getDistance(currentPoint.getX(), currentPoint.getY(), nearIpoint.getX(), nearIpoint.getY());
			
			if(fxDistance == -1){
				qdJd = nearIpoint.getX();
				qdWd = nearIpoint.getY();
				QdmcQuanzhong = clpo.getLxlx();
				nearStartFx = i;
				fxDistance = m_Distance;
			}else if(fxDistance > m_Distance){
				qdJd = nearIpoint.getX();
				qdWd = nearIpoint.getY();
				QdmcQuanzhong = clpo.getLxlx();
				nearStartFx = i;
				fxDistance = m_Distance;
			}
		}
		
		// Same 0.0 longitude test as in getNaviLine.
		if(qdJd == 0.0){
			throw new Exception("无法获取当前点的最短道路距离!");
		}
		
		//起点在最近道路上的投影点
		MyPoint bw = new MyPoint();
		bw.setXh(-1);
		bw.setNodename("起点");
		bw.setPoint(new Point(qdJd,qdWd));
		realPointMap.put(-1, bw);
		
		LinePO qdPo = pointList.get(nearStartFx);
		String realQdmc = qdPo.getBz();
		
		//实际起点距离最短道路起点距离
		int juli02 = Integer.parseInt(df.format(Arithmetic.getDistance(qdJd, qdWd, qdPo.getBeginPoint().getPoint().getX(),qdPo.getBeginPoint().getPoint().getY())));
		
		// The begin point is linked to -1 only when the sector from the projection toward it
		// equals startFx, or when startFx is 0.
		if(startFx == getFangxiangjiao(new Point(qdJd,qdWd), qdPo.getBeginPoint().getPoint()) || startFx == 0){
			optior.addRoute(String.valueOf(qdPo.getBeginPoint().getXh()), "-1", juli02, QdmcQuanzhong);
		}
		
		//实际起点距离最短道路终点距离
		double juli03_bbb = Arithmetic.getDistance(qdJd, qdWd, qdPo.getEndPoint().getPoint().getX(),qdPo.getEndPoint().getPoint().getY());
		int juli03 = Integer.parseInt(df.format(Double.isNaN(juli03_bbb)?0.0:juli03_bbb));
		
		if(startFx == getFangxiangjiao(new Point(qdJd,qdWd), qdPo.getEndPoint().getPoint()) || startFx == 0){
			optior.addRoute("-1", String.valueOf(qdPo.getEndPoint().getXh()), juli03, QdmcQuanzhong);
		}
		
		if(startFx>0){
			// A known heading removes the original road, so it is reachable only through the links
			// that passed the filter.
			optior.removeRoute(String.valueOf(qdPo.getBeginPoint().getXh()), String.valueOf(qdPo.getEndPoint().getXh()));
		}
		
		List<MyPoint> linePointList = new ArrayList<MyPoint>();
		
		String findShortestPath;
		try {
			// show returns '|'-separated ids. A failure whose message is "noroad" becomes a
			// message naming the start road, and any other is rethrown with its message.
			findShortestPath = optior.show("-1", String.valueOf(exitPid));
		} catch (Exception e) {
			if(e.getMessage()!=null&&e.getMessage().equals("noroad")){
				throw new Exception("当前没有道路!（起点"+realQdmc+"）");
			}else{
				throw new Exception(e.getMessage());
			}
		}
		
		String[] xhStr = findShortestPath.split("\\|");
		
		for(int k =0; k < xhStr.length; k++){
			// Id -1 maps back to the start projection stored above.
			linePointList.add(realPointMap.get(new Integer(xhStr[k])));
		}
		
		return getZwxxPointList(linePointList);
	}
	
	/**
	 * 获取当前有效范围的限速信息
	 * @param dldb 道路map
	 * @param blfw 道路点map
	 * @param dldm 当前道场号
	 * @param currentPoint 当前点坐标
	 * @return
	 */
	public static int getLimitSpeed(HashMap<String, HashMap<String, String>> dldb, HashMap<String, HashMap<String, String>> blfw,int dldm,Point currentPoint,int distance) {
		// Returns the speed of the first road of yard dldm whose segment passes strictly closer
		// than distance to currentPoint, with blfw used as the point table. HashMap order decides
		// between overlapping roads. A "null" speed returns 0, and -1 means no road is in range. A
		// point exactly distance away counts as out of range.
		DecimalFormat df = new DecimalFormat("#.000000");
		
		for (String key : dldb.keySet()) {
			
			HashMap<String, String> dlMap = dldb.get(key);
			
			//道路起点标号
			int beginpid = Integer.parseInt(dlMap.get("beginpid").equals("null") ? "0" :dlMap.get("beginpid"));
			//道路终点标号
			int endpid = Integer.parseInt(dlMap.get("endpid").equals("null") ? "0" :dlMap.get("endpid"));
			//所在道场号
			int dcid = Integer.parseInt(dlMap.get("dcid").equals("null") ? "0" :dlMap.get("dcid"));
			//道路名称
			String dlmc = dlMap.get("name").equals("null") ? "" :dlMap.get("name");
			
			int dlbz = Integer.parseInt(dlMap.get("lxlx").equals("null") ? "0" :dlMap.get("lxlx"));
			//限速
			int xs = Integer.parseInt(dlMap.get("speed").equals("null") ? "0" :dlMap.get("speed"));
			
			HashMap<String,String> beginPointMap = blfw.get(beginpid+"");
			int beginPointDcid = Integer.parseInt(beginPointMap.get("dcid").equals("null") ? "0" :beginPointMap.get("dcid"));
			int beginPid = Integer.parseInt(beginPointMap.get("type").equals("null") ? "0" :beginPointMap.get("type"));
			
			HashMap<String,String> endPointMap = blfw.get(endpid+"");
			int endPointDcid = Integer.parseInt(endPointMap.get("dcid").equals("null") ? "0" :endPointMap.get("dcid"));
			int endPid = Integer.parseInt(endPointMap.get("type").equals("null") ? "0" :endPointMap.get("type"));
			
			//当前道路在确定的道场内
			if(dcid == beginPointDcid && dcid == endPointDcid && dcid == dldm){
				
				double point1lon = Double.parseDouble(df.format(Double.parseDouble(beginPointMap.get("longitude").equals("") ? "0" :beginPointMap.get("longitude"))));
				double point1lat = Double.parseDouble(df.format(Double.parseDouble(beginPointMap.get("latitude").equals("") ? "0" :beginPointMap.get("latitude"))));

				Point beginPoint = new Point(point1lon,point1lat);
				
				//点的经度
				double point2lon = Double.parseDouble(df.format(Double.parseDouble(endPointMap.get("longitude").equals("") ? "0" :endPointMap.get("longitude"))));
				//点的纬度
				double point2lat = Double.parseDouble(df.format(Double.parseDouble(endPointMap.get("latitude").equals("") ? "0" :endPointMap.get("latitude"))));
							
				Point endPoint = new Point(point2lon,point2lat);
					
				LineString line = new LineString(2,null);
				line.setPoint(0, beginPoint);
				line.setPoint(1, endPoint);
				
				IPoint nearIpoint = Arithmetic.GetNearestPoint(currentPoint.getX(), currentPoint.getY(), line);
				
				// A null nearest point skips the road instead of failing.
				if(nearIpoint != null ){
					double m_Distance = Arithmetic.getDistance(currentPoint.getX(), currentPoint.getY(), nearIpoint.getX(), nearIpoint.getY());
					if(m_Distance < distance)
						return xs;//有效范围内才返回限速，否则需要继续循环获取限速
				}
			}
		}
		return -1;
	}
	
	/**
	 * 根据当前堆场的道路信息、道路有效范围以及当前点数据判断当前点直线段最短距离是否小于设定值
	 * @param dldb 道路map
	 * @param blfw 道路点map
	 * @param dldm 当前道场号
	 * @param currentPoint 当前点坐标
	 * @return
	 */
	public static boolean isContaintLine(HashMap<String, HashMap<String, String>> dldb, HashMap<String, HashMap<String, String>> blfw,int dldm,Point currentPoint,int distance) {
		// Runs the same search as getLimitSpeed but only reports whether any road of yard dldm
		// lies strictly closer than distance to currentPoint.
		DecimalFormat df = new DecimalFormat("#.000000");
		
		for (String key : dldb.keySet()) {
			
			HashMap<String, String> dlMap = dldb.get(key);
			
			//道路起点标号
			int beginpid = Integer.parseInt(dlMap.get("beginpid").equals("null") ? "0" :dlMap.get("beginpid"));
			//道路终点标号
			int endpid = Integer.parseInt(dlMap.get("endpid").equals("null") ? "0" :dlMap.get("endpid"));
			//所在道场号
			int dcid = Integer.parseInt(dlMap.get("dcid").equals("null") ? "0" :dlMap.get("dcid"));
			//道路名称
			String dlmc = dlMap.get("name").equals("null") ? "" :dlMap.get("name");
			
			int dlbz = Integer.parseInt(dlMap.get("lxlx").equals("null") ? "0" :dlMap.get("lxlx"));
			
			HashMap<String,String> beginPointMap = blfw.get(beginpid+"");
			int beginPointDcid = Integer.parseInt(beginPointMap.get("dcid").equals("null") ? "0" :beginPointMap.get("dcid"));
			int beginPid = Integer.parseInt(beginPointMap.get("type").equals("null") ? "0" :beginPointMap.get("type"));
			
			HashMap<String,String> endPointMap = blfw.get(endpid+"");
			int endPointDcid = Integer.parseInt(endPointMap.get("dcid").equals("null") ? "0" :endPointMap.get("dcid"));
			int endPid = Integer.parseInt(endPointMap.get("type").equals("null") ? "0" :endPointMap.get("type"));
			
			//当前道路在确定的道场内
			if(dcid == beginPointDcid && dcid == endPointDcid && dcid == dldm){
				
				double point1lon = Double.parseDouble(df.format(Double.parseDouble(beginPointMap.get("longitude").equals("") ? "0" :beginPointMap.get("longitude"))));
				double point1lat = Double.parseDouble(df.format(Double.parseDouble(beginPointMap.get("latitude").equals("") ? "0" :beginPointMap.get("latitude"))));

				Point beginPoint = new Point(point1lon,point1lat);
				
				//点的经度
				double point2lon = Double.parseDouble(df.format(Double.parseDouble(endPointMap.get("longitude").equals("") ? "0" :endPointMap.get("longitude"))));
				//点的纬度
				double point2lat = Double.parseDouble(df.format(Double.parseDouble(endPointMap.get("latitude").equals("") ? "0" :endPointMap.get("latitude"))));
							
				Point endPoint = new Point(point2lon,point2lat);
					
				LineString line = new LineString(2,null);
				line.setPoint(0, beginPoint);
				line.setPoint(1, endPoint);
				
				IPoint nearIpoint = Arithmetic.GetNearestPoint(currentPoint.getX(), currentPoint.getY(), line);
				
				if(nearIpoint != null ){
					double m_Distance = Arithmetic.getDistance(currentPoint.getX(), currentPoint.getY(), nearIpoint.getX(), nearIpoint.getY());
					if(m_Distance < distance)
						return true;//在有效范围内
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the value stored under param by comparing every key with equals, or null when no key
	 * matches; a HashMap holds each key once, so at most one key can match.
	 */
	public static String getXtcs(HashMap<String, String> xtcsMap,String param){
		
		String value = null;
		
		for (String key : xtcsMap.keySet()) {
			if(key.equals(param)){
				value = xtcsMap.get(key);
			}
		}
		
		return value;
	}
	
	/**
	 * Builds region polygons from every record in qymap and keeps them on this instance: qylx 1
	 * sets dcpg, qylx 2 sets zbpg, and other types change neither field. One DcxxPO is reused and
	 * overwritten on each iteration, and when several records share a qylx the last in HashMap
	 * order wins. The ring closes by repeating the first vertex at position zbs, as in
	 * isPointContains.
	 */
	public void getQyzbxx(HashMap<String, HashMap<String, String>> qymap) {
			DecimalFormat df = new DecimalFormat("#.000000");
			DcxxPO po = new DcxxPO();
			
			for (String key : qymap.keySet()) {
				
				HashMap<String, String> map = qymap.get(key);
				int qylx = Integer.parseInt(map.get("qylx").equals("null") ? "0" :map.get("qylx"));
				
				po.setDcdm(qylx);
				po.setDcmc(map.get("qymc").equals("null") ? "" :map.get("qymc"));
				int zbsNum = Integer.parseInt(map.get("zbs").equals("null") ? "0" :map.get("zbs"));
				po.setZbs(zbsNum);
				po.setWd1(Double.parseDouble(df.format(Double.parseDouble(map.get("wd1").equals("") ? "0.0" :map.get("wd1")))));
				po.setJd1(Double.parseDouble(df.format(Double.parseDouble(map.get("jd1").equals("") ? "0.0" :map.get("jd1")))));
				po.setWd2(Double.parseDouble(df.format(Double.parseDouble(map.get("wd2").equals("") ? "0.0" :map.get("wd2")))));
				po.setJd2(Double.parseDouble(df.format(Double.parseDouble(map.get("jd2").equals("") ? "0.0" :map.get("jd2")))));
				po.setWd3(Double.parseDouble(df.format(Double.parseDouble(map.get("wd3").equals("") ? "0.0" :map.get("wd3")))));
				po.setJd3(Double.parseDouble(df.format(Double.parseDouble(map.get("jd3").equals("") ? "0.0" :map.get("jd3")))));
				po.setWd4(Double.parseDouble(df.format(Double.parseDouble(map.get("wd4").equals("") ? "0.0" :map.get("wd4")))));
				po.setJd4(Double.parseDouble(df.format(Double.parseDouble(map.get("jd4").equals("") ? "0.0" :map.get("jd4")))));
				po.setWd5(Double.parseDouble(df.format(Double.parseDouble(map.get("wd5").equals("") ? "0.0" :map.get("wd5")))));
				po.setJd5(Double.parseDouble(df.format(Double.parseDouble(map.get("jd5").equals("") ? "0.0" :map.get("jd5")))));
				po.setWd6(Double.parseDouble(df.format(Double.parseDouble(map.get("wd6").equals("") ? "0.0" :map.get("wd6")))));
				po.setJd6(Double.parseDouble(df.format(Double.parseDouble(map.get("jd6").equals("") ? "0.0" :map.get("jd6")))));
					
				LineString line = new LineString(zbsNum+1,null);	
			
				line.setPoint(0, new Point(po.getJd1(),po.getWd1()));
				if(zbsNum>1)
					line.setPoint(1, new Point(po.getJd2(),po.getWd2()));	
				if(zbsNum>2)
					line.setPoint(2, new Point(po.getJd3(),po.getWd3()));
				if(zbsNum>3)
					line.setPoint(3, new Point(po.getJd4(),po.getWd4()));	
				if(zbsNum>4)
					line.setPoint(4, new Point(po.getJd5(),po.getWd5()));	
				if(zbsNum>5)
					line.setPoint(5, new Point(po.getJd6(),po.getWd6()));	
				if(zbsNum>6)
					line.setPoint(6, new Point(po.getJd7(),po.getWd7()));	
				if(zbsNum>7)
					line.setPoint(7, new Point(po.getJd8(),po.getWd8()));	
				
				line.setPoint(zbsNum, new Point(po.getJd1(),po.getWd1()));	
				LinearRing lr = (LinearRing)line.toLinearRing();
				if(qylx == 1){
					dcpg = new Polygon(lr);
				}
				if(qylx == 2){
					zbpg = new Polygon(lr);
				}
				
			}	
		
	}
	
	/**
	 * Null until getQyzbxx has read a record with qylx 1.
	 */
	public Polygon getDcpg() {
		return dcpg;
	}
	
	/**
	 * Null until getQyzbxx has read a record with qylx 2.
	 */
	public Polygon getZbpg() {
		return zbpg;
	}
	
	public List<BlfwPO> getAllBlfw(){
		return null;
	}
}
