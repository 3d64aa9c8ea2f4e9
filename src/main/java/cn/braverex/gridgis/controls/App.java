/*
 * Holds process-wide state for the map engine: the static instance, a one-permit semaphore that
 * makes map drawings take turns, density-based sizes, and the last load error and password.
 * getInstance returns null until onCreate has run.
 */
package cn.braverex.gridgis.controls;

import android.app.Application;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * The application object of a program that shows maps: it names this class in its manifest, and
 * the engine finds it through getInstance().
 */
public class App extends Application {

	private static App instance;

	/**
	 * One map drawing at a time.
	 */
	public Semaphore semp = new Semaphore(1);
	/**
	 * Screen density: pixels per density-independent pixel.
	 */
	public float scale = 1;
	/**
	 * How far in pixels a press may land from what it aims at.
	 */
	public float pressTolerance = 10;
	private int lastError;
	private String password;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		scale = getResources().getDisplayMetrics().density;
		// 10 density-independent pixels, e.g. 20 pixels at density 2.
		pressTolerance = 10 * scale;
		instance = this;
	}

	/**
	 * @return why the last map load failed: 2 protected data, 3 wrong password, 4 no password
	 */
	public int getLastError() {
		return lastError;
	}

	public void setLastError(int error) {
		lastError = error;
	}

	/**
	 * @return the password of the open map, or null
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVersion() {
		return "1.0";
	}

	/**
	 * @return the licence file for tile layers, in the application's files folder
	 */
	public String getLicensePath() {
		return new File(getFilesDir(), "license.dat").getPath();
	}
}
