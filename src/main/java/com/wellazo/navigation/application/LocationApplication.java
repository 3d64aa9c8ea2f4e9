package com.wellazo.navigation.application;

import android.app.Application;

/**
 * 应用全局数据：登录信息（车牌号、手机号、港区）。由宿主的 hook 或 LoginActivity 初始化。
 */
public class LocationApplication {

	private static final LocationApplication instance = new LocationApplication();

	private Application application;
	private String carnum;// 车牌号
	private String phonenum;// 手机号
	private String yhid;// 港区代码
	private String mdd;// 目的地

	public static LocationApplication getInstance() {
		return instance;
	}

	public void onCreate(Application application) {
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}

	public String getCarnum() {
		return carnum;
	}

	public void setCarnum(String carnum) {
		this.carnum = carnum;
	}

	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public String getYhid() {
		return yhid;
	}

	public void setYhid(String yhid) {
		this.yhid = yhid;
	}

	public String getMdd() {
		return mdd;
	}

	public void setMdd(String mdd) {
		this.mdd = mdd;
	}
}
