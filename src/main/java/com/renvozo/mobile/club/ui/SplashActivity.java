/*
 * Launch screen that shows a layout for 2000 ms and then routes onward. It reads the app's
 * package-named SharedPreferences: a stored "debug" false turns Constant.DEBUG off, and the
 * "firststart" flag sends the first launch to FirstStartActivity and later launches to
 * MainListActivity.
 */
package com.renvozo.mobile.club.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.util.Constant;

/**
 * Activity for splash
 */
public class SplashActivity extends Activity {
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		preferences = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);
		// Defaults to true, so only an explicit false stored in preferences changes
		// Constant.DEBUG; this code never sets it back to true.
		boolean debug = preferences.getBoolean("debug", true);
		if(!debug){
			Constant.DEBUG = false;
		}
		// The Handler binds to the looper of the thread running onCreate, which is the main
		// thread, so run() can start activities directly.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				if (preferences.getBoolean("firststart", true)) {
					// The flag is stored as false before navigating, so every later launch takes
					// the else branch to MainListActivity.
					editor = preferences.edit();
					// 将登录标志位设置为false，下次登录时不在显示首次登录界面
					editor.putBoolean("firststart", false);
					editor.commit();
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this,
							FirstStartActivity.class);
					startActivity(intent);
					SplashActivity.this.finish();
				} else {
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this,
							MainListActivity.class);
					startActivity(intent);
					SplashActivity.this.finish();
				}
			}

		}, SPLASH_DISPLAY_LENGHT); // 延迟SPLASH_DISPLAY_LENGHT时间然后跳转

	}
	/**
	 * Empty on purpose, so Back cannot leave the splash before the delayed redirect fires.
	 */
	@Override
	public void onBackPressed() {
		
	}

}
