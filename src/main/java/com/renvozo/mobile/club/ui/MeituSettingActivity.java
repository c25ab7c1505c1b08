/*
 * Settings screen with three tappable rows: about, feedback, and an external social page, plus a
 * title-bar back icon. Each row tap is routed through the single onClick switch on view id; the
 * first two open in-app activities and the third opens a fixed web address in a browser.
 */
package com.renvozo.mobile.club.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;

public class MeituSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private final static String TAG = "SettingActivity";
	private ActionBar mBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setStatusBarStyle();
		initView();
		
	}

	private void initView() {
		View aboutArea = findViewById(R.id.activity_setting_about_area);
		// Resource ids keep the "feekback" spelling, so references must match it exactly.
		View feekbackArea = findViewById(R.id.activity_setting_feekback_area);
		View sinaArea = findViewById(R.id.activity_setting_sina_area);

		aboutArea.setOnClickListener(this);
		feekbackArea.setOnClickListener(this);
		sinaArea.setOnClickListener(this);

		View  mTitleBar= findViewById(R.id.mt_title_bar);
		TextView  title= (TextView)mTitleBar.findViewById(R.id.mts_title);
		ImageView  mBackView= (ImageView)mTitleBar.findViewById(R.id.icon_back);
		title.setText(R.string.meitu_common_settings);
		mBackView.setOnClickListener(this);
		
	
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View pV) {
		switch (pV.getId()) {
		case R.id.icon_back:
			finish();
			break;
		case R.id.activity_setting_about_area:
			Intent intent = new Intent(this, MeituAboutActivity.class);
			startActivity(intent);
			break;

		case R.id.activity_setting_feekback_area:
			Intent intentFeekback = new Intent(this, FeedBackActivity.class);
			startActivity(intentFeekback);
			break;
		// Targets the stock browser component first. If the package manager cannot resolve that
		// explicit component, the component is cleared so the plain ACTION_VIEW intent is resolved
		// by whatever app handles the link.
		case R.id.activity_setting_sina_area:
			/* 跳转到系统自带浏览器 */
			Intent intentJump = new Intent();
			intentJump.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			intentJump.setAction(Intent.ACTION_VIEW);
			intentJump.addCategory(Intent.CATEGORY_DEFAULT);
			intentJump.setData(Uri
					.parse("http://social.example/u/1234567890?topnav=1&wvr=6&topsug=1"));
			if (getPackageManager().resolveActivity(intentJump, 0) == null) {
				intentJump.setComponent(null);
			}
			startActivity(intentJump);
			break;
		}
	}

}
