/*
 * Holds one yard area from server data: its code, name and vertex count, plus eight coordinate
 * slots in the VertexPO arrays. The coordinates are written through VertexPO's numbered setters
 * and read back here, where getJdN and getWdN read slot N-1.
 */
package com.wellazo.navigation.map;

/**
 * 堆场范围：堆场代码、名称和最多8个顶点的经纬度（未设置的顶点为0）
 */
public class DcxxPO extends VertexPO {
	//堆场代码
	private int dcdm;
	//堆场名称
	private String dcmc;
	//顶点个数
	private int zbs;
	
	public DcxxPO() {
		// Eight slots keep the getters for indices 0 to 7 in bounds; a slot never set reads 0.0,
		// the Java array default.
		super(8);
	}
	
	public void setDcdm(int dcdm) {
		this.dcdm = dcdm;
	}
	
	public void setDcmc(String dcmc) {
		this.dcmc = dcmc;
	}
	
	public int getZbs() {
		return zbs;
	}
	
	/**
	 * Stored as given, with no check against the eight slots.
	 */
	public void setZbs(int zbs) {
		this.zbs = zbs;
	}
	
	public double getJd1() {
		return jd[0];
	}
	
	public double getWd1() {
		return wd[0];
	}
	
	public double getJd2() {
		return jd[1];
	}
	
	public double getWd2() {
		return wd[1];
	}
	
	public double getJd3() {
		return jd[2];
	}
	
	public double getWd3() {
		return wd[2];
	}
	
	public double getJd4() {
		return jd[3];
	}
	
	public double getWd4() {
		return wd[3];
	}
	
	public double getJd5() {
		return jd[4];
	}
	
	public double getWd5() {
		return wd[4];
	}
	
	public double getJd6() {
		return jd[5];
	}
	
	public double getWd6() {
		return wd[5];
	}
	
	public double getJd7() {
		return jd[6];
	}
	
	public double getWd7() {
		return wd[6];
	}
	
	public double getJd8() {
		return jd[7];
	}
	
	public double getWd8() {
		return wd[7];
	}
}
