package com.wellazo.navigation.map;

/**
 * 堆位范围：堆位编号和最多6个顶点的经纬度
 */
public class DwxxPO {
	//堆位编号
	private String dwbh;
	//顶点个数
	private int zbs;
	//顶点经度、纬度
	private double[] jd = new double[6];
	private double[] wd = new double[6];
	
	public void setDwbh(String dwbh) {
		this.dwbh = dwbh;
	}
	
	public void setZbs(int zbs) {
		this.zbs = zbs;
	}
	
	public void setJd1(double jd1) {
		jd[0] = jd1;
	}
	
	public void setWd1(double wd1) {
		wd[0] = wd1;
	}
	
	public void setJd2(double jd2) {
		jd[1] = jd2;
	}
	
	public void setWd2(double wd2) {
		wd[1] = wd2;
	}
	
	public void setJd3(double jd3) {
		jd[2] = jd3;
	}
	
	public void setWd3(double wd3) {
		wd[2] = wd3;
	}
	
	public void setJd4(double jd4) {
		jd[3] = jd4;
	}
	
	public void setWd4(double wd4) {
		wd[3] = wd4;
	}
	
	public void setJd5(double jd5) {
		jd[4] = jd5;
	}
	
	public void setWd5(double wd5) {
		wd[4] = wd5;
	}
	
	public void setJd6(double jd6) {
		jd[5] = jd6;
	}
	
	public void setWd6(double wd6) {
		wd[5] = wd6;
	}
	
	/**
	 * 第m+1个顶点的经度（m为0时是第一个顶点）
	 */
	public double getJd(int m) {
		return jd[m];
	}
	
	/**
	 * 第m+1个顶点的纬度
	 */
	public double getWd(int m) {
		return wd[m];
	}
}
