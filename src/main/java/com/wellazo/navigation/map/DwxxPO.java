/*
 * Holds one stack position: its number, vertex count and six VertexPO slots, read by index through
 * getJd and getWd.
 */
package com.wellazo.navigation.map;

/**
 * 堆位范围：堆位编号和最多6个顶点的经纬度
 */
public class DwxxPO extends VertexPO {
	//堆位编号
	private String dwbh;
	//顶点个数
	private int zbs;
	
	public DwxxPO() {
		super(6);
	}
	
	public void setDwbh(String dwbh) {
		this.dwbh = dwbh;
	}
	
	public void setZbs(int zbs) {
		this.zbs = zbs;
	}
	
	/**
	 * 第m+1个顶点的经度（m为0时是第一个顶点）
	 */
	public double getJd(int m) {
		// An m outside 0..5 throws ArrayIndexOutOfBoundsException.
		return jd[m];
	}
	
	/**
	 * 第m+1个顶点的纬度
	 */
	public double getWd(int m) {
		return wd[m];
	}
}
