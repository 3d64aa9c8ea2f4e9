/*
 * Shows the disclaimer screen from its layout and has no logic of its own.
 */
package com.wellazo.navigation.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 免责声明
 */
public class StatementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statement);
	}
}
