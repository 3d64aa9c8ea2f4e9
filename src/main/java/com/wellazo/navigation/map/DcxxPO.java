package com.wellazo.navigation.map;

/**
 * 堆场范围：堆场代码、名称和最多8个顶点的经纬度（未设置的顶点为0）
 */
public class DcxxPO {
	//堆场代码
	private int dcdm;
	//堆场名称
	private String dcmc;
	//顶点个数
	private int zbs;
	//顶点经度、纬度
	private double[] jd = new double[8];
	private double[] wd = new double[8];
	
	public void setDcdm(int dcdm) {
		this.dcdm = dcdm;
	}
	
	public void setDcmc(String dcmc) {
		this.dcmc = dcmc;
	}
	
	public int getZbs() {
		return zbs;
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
