/*
 * Holds one road between two MyPoint ends with its length and name; lxlx follows the same rule as
 * FloydWarShall.addEdge, where 1 is one way from begin to end and any other value adds both
 * directions.
 */
package com.wellazo.navigation.map;

/**
 * 道路：起点、终点、长度（米）、道路类型（0双向，1单向起点到终点）、道路名称
 */
public class LinePO {
	private MyPoint beginPoint;
	private MyPoint endPoint;
	private int distance;
	private int lxlx;
	private String bz;
	
	public MyPoint getBeginPoint() {
		return beginPoint;
	}
	
	public void setBeginPoint(MyPoint beginPoint) {
		this.beginPoint = beginPoint;
	}
	
	public MyPoint getEndPoint() {
		return endPoint;
	}
	
	public void setEndPoint(MyPoint endPoint) {
		this.endPoint = endPoint;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public int getLxlx() {
		return lxlx;
	}
	
	public void setLxlx(int lxlx) {
		this.lxlx = lxlx;
	}
	
	public String getBz() {
		return bz;
	}
	
	public void setBz(String bz) {
		this.bz = bz;
	}
}
