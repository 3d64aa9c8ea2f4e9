/*
 * Eagerly created singleton that keeps every activity passed to addActivity in a list, in call
 * order and duplicates included; it only holds the references.
 */
package com.wellazo.navigation.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * APP容器：记录打开的界面。
 */
public class ExitApplication {

	private static final ExitApplication instance = new ExitApplication();

	private final List<Activity> activityList = new LinkedList<Activity>();

	public static ExitApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
}
