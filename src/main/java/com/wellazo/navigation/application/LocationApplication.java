/*
 * Process-wide singleton holding login data, server settings, the speech synthesizer and the
 * latest position. onCreate must run once with the Application before getApplication, getServerip,
 * getProjectname or getmSpeechSynthesizer give anything but null. The other fields are filled by
 * setters, such as those LoginActivity calls.
 */
package com.wellazo.navigation.application;

import android.app.Application;
import android.util.Log;

import com.baidu.tts.client.SpeechSynthesizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 应用全局数据：登录信息（车牌号、手机号、港区、目的地）、服务器设置（assets/config.properties）、
 * 语音合成、当前定位。由宿主的 hook 或 LoginActivity 初始化。
 */
public class LocationApplication {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final LocationApplication instance = new LocationApplication();

	private Application application;
	private String carnum;// 车牌号
	private String phonenum;// 手机号
	private String yhid;// 港区代码
	private String mdd;// 目的地
	private String serverip;// 服务器地址(host:port)
	private String projectname;// 项目名
	private boolean isUse;// 是否使用过
	private SpeechSynthesizer mSpeechSynthesizer;// 语音合成
	private boolean overSpeed;// 是否超速
	private double latitudeWGS;// 纬度
	private double longitudeWGS;// 经度
	private float speed;// 速度(公里/小时)
	private int returnInterval;// 气泡获取时间间隔
	private int maxNum;

	public static LocationApplication getInstance() {
		return instance;
	}

	/**
	 * Reads config.properties from the assets. A missing or unreadable file is only logged, which
	 * leaves serverip and projectname null.
	 */
	public void onCreate(Application application) {
		this.application = application;
		Properties config = new Properties();
		try (InputStream in = application.getAssets().open("config.properties")) {
			config.load(in);
		} catch (IOException e) {
			Log.e("LocationApplication", "config.properties", e);
		}
		serverip = config.getProperty("serverip");
		projectname = config.getProperty("projectname");
		// The synthesizer is made for the application context, not for an activity.
		mSpeechSynthesizer = new SpeechSynthesizer(application);
	}

	/**
	 * null until onCreate; LoginActivity relies on that to decide whether to run onCreate.
	 */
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

	public String getServerip() {
		return serverip;
	}

	/**
	 * Overrides the value read from config.properties until the next onCreate.
	 */
	public void setServerip(String serverip) {
		this.serverip = serverip;
	}

	public String getProjectname() {
		return projectname;
	}

	public boolean getIsUse() {
		return isUse;
	}

	public SpeechSynthesizer getmSpeechSynthesizer() {
		return mSpeechSynthesizer;
	}

	public void setOverSpeed(boolean overSpeed) {
		this.overSpeed = overSpeed;
	}

	public void setLatitudeWGS(double latitudeWGS) {
		this.latitudeWGS = latitudeWGS;
	}

	public void setLongitudeWGS(double longitudeWGS) {
		this.longitudeWGS = longitudeWGS;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setReturnInterval(int returnInterval) {
		this.returnInterval = returnInterval;
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}
}
