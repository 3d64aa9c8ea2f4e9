/*
 * Base for areas bounded by vertices: a subclass fixes the slot count in the constructor, and the
 * numbered setters write vertex N into slot N-1 of the jd and wd arrays that subclasses read
 * directly.
 */
package com.wellazo.navigation.map;

/**
 * 有顶点的范围：顶点1到6的经纬度由服务器数据设置（未设置的顶点为0）
 */
abstract class VertexPO {
	//顶点经度、纬度
	protected final double[] jd;
	protected final double[] wd;
	
	/**
	 * count must be at least 6, or setJd6 and setWd6 throw ArrayIndexOutOfBoundsException; DcxxPO
	 * passes 8 and DwxxPO 6.
	 */
	VertexPO(int count) {
		jd = new double[count];
		wd = new double[count];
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
}
