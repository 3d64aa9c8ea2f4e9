/*
 * Mutable holder for one route point: its number, its coordinates as a Point from the gridgis
 * library, its name, its point type and the index and text of the next turn.
 */
package com.wellazo.navigation.map;

import cn.braverex.gridgis.geometry.Point;

/**
 * 路线上的点：点号、坐标、名称、点类型，以及下一个转向点的序号和转向文字（没有转向时为-1和null）
 */
public class MyPoint {
	//点号
	private int xh;
	//坐标
	private Point point;
	//点名称
	private String nodename;
	//点类型（1为入口）
	private int kplx;
	//下一个转向点的序号
	private int zwIndex;
	//转向文字
	private String zwStr;
	
	public int getXh() {
		return xh;
	}
	
	public void setXh(int xh) {
		this.xh = xh;
	}
	
	public Point getPoint() {
		return point;
	}
	
	public void setPoint(Point point) {
		this.point = point;
	}
	
	public String getNodename() {
		return nodename;
	}
	
	public void setNodename(String nodename) {
		this.nodename = nodename;
	}
	
	public int getKplx() {
		return kplx;
	}
	
	public void setKplx(int kplx) {
		this.kplx = kplx;
	}
	
	public int getZwIndex() {
		return zwIndex;
	}
	
	/**
	 * The field starts at 0, not -1, so a caller that means no turn must pass -1 here.
	 */
	public void setZwIndex(int zwIndex) {
		this.zwIndex = zwIndex;
	}
	
	public String getZwStr() {
		return zwStr;
	}
	
	public void setZwStr(String zwStr) {
		this.zwStr = zwStr;
	}
}
