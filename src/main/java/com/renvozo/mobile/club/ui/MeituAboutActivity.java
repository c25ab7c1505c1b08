/*
 * Shows the app version and lets the user ask for an update check. The check button calls
 * CheckUpdateHttp, and the result comes back to this activity through its callback. On success, if
 * pInfo.isUpToDate returns true, an UpdateManager is built with pInfo and update is run; otherwise
 * a toast with soft_update_no is shown. On error, the returned message is shown. Both the back
 * icon and the home menu item close the screen.
 */
package com.renvozo.mobile.club.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.author.CheckUpdateHttp;
import com.renvozo.mobile.club.author.UpdateManager;
import com.renvozo.mobile.club.data.UpdateAppInfo;
import com.renvozo.mobile.club.util.MeiosUtils;

public class MeituAboutActivity extends BaseActivity implements View.OnClickListener,
		CheckUpdateHttp.CheckUpdateCallback {
	private final String TAG = "AboutActivity";
	private Button mCheckUpdateBtn;
	private TextView mVersionTxt;
	private CheckUpdateHttp mCheckUpdateHttp;
	private Dialog mCheckVersionDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setStatusBarStyle();
		mCheckUpdateBtn = (Button) findViewById(R.id.activity_about_checkUpdateBtn);
		mCheckUpdateBtn.setOnClickListener(mCheckUpdateClickListener);
		mVersionTxt = (TextView) findViewById(R.id.activity_about_appVersionTxt);
		// The current version string is inserted into the about_version resource text.
		mVersionTxt.setText(getString(R.string.about_version, MeiosUtils.getAppVersionStr(this)));
		initBar();
		mCheckUpdateHttp = new CheckUpdateHttp(this);
		mCheckUpdateHttp.setCheckCallback(this);
	}

	private void initBar() {
		View barView = findViewById(R.id.mt_title_bar);
		TextView title = (TextView) barView.findViewById(R.id.mts_title);
		ImageView mBackView = (ImageView) barView.findViewById(R.id.icon_back);
		title.setText(R.string.setting_about);
		mBackView.setOnClickListener(this);
	}

	private View.OnClickListener mCheckUpdateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkUpdate();
		}
	};

	private void checkUpdate() {
		mCheckUpdateHttp.checkUpdate();
	}

	/**
	 * The home item closes the screen and reports it as handled; any other item is passed to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean f = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			f = true;
			break;
		default:
			f = super.onOptionsItemSelected(item);
			break;
		}
		return f;
	}

	private void hideDialog() {
		// The dialog is cancelled only while it is showing and the activity is neither finishing
		// nor destroyed, so no window is touched on a dead activity.
		if (null != mCheckVersionDialog && mCheckVersionDialog.isShowing() && !isFinishing()
				&& !isDestroyed()) {
			mCheckVersionDialog.cancel();
		}
	}

	@Override
	public void onCheckUpdateSuccess(UpdateAppInfo pInfo) {
		if (pInfo.isUpToDate()) {
			UpdateManager updateManager = new UpdateManager(this, pInfo);
			updateManager.update();
		} else {
			MeiosUtils.showToast(MeituAboutActivity.this, R.string.soft_update_no);
		}
	}

	public void onCheckUpdateError(int pErrorCode, String pErrorInfo) {
		// The error code is ignored; only the text is shown.
		MeiosUtils.showToast(this, pErrorInfo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_back:
			finish();
			break;
		}
	}

}
