/*
 * An activity that shows the act_test layout; goBack is a public handler that takes a View, shows
 * a short toast, then starts LoginActivity without finishing this one.
 */
package com.priroria.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.wellazo.navigation.activity.LoginActivity;
import com.wellazo.navigation.activity.R;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_test);
	}

	public void goBack(View v){
		Toast.makeText(this,"Go back!",Toast.LENGTH_SHORT).show();
		Intent i = new Intent(this,LoginActivity.class);
		startActivity(i);
	}
}
