/*
 * Shows the help screen from its layout and has no logic of its own.
 */
package com.wellazo.navigation.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 帮助
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
