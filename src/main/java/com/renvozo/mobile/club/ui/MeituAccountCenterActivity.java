/*
 * Account hub for the signed-in user. It shows the name and cached avatar of the user held in
 * GlobalData, and it sends taps to the address, joined-activities, welfare and settings screens.
 * Logout goes through a confirmation dialog that clears the user and portrait in GlobalData,
 * deletes the saved account and closes the screen. The back icon leads to toMainActivity. When the
 * screen was opened with the is_from_register extra, that method brings MainListActivity back to
 * the top before finishing.
 */
package com.renvozo.mobile.club.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.util.MeituClubUtils;
import com.renvozo.mobile.club.view.AvatorView;
import com.renvozo.mobile.club.view.MeituAlertDialog;

import java.io.FileInputStream;
import java.io.IOException;

public class MeituAccountCenterActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "AccountCenter";
	private TextView mScreenNameTxt;
	private View mAddressArea, mJoinArea;
	private Button mLoginOutBtn;
	private AvatorView mAvatar;
	/**
	 * mIsFromRegister is read once from the launch intent in onCreate.
	 */
	private boolean mIsFromRegister, mIsFromDetail;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_center);
		setStatusBarStyle();
		mIsFromRegister = getIntent().getBooleanExtra("is_from_register", false);
		initView();
	}

	private void initView() {
		mScreenNameTxt = (TextView) findViewById(R.id.activity_account_center_screenNameTxt);
		mAvatar = (AvatorView) findViewById(R.id.avatar);
		mAddressArea = findViewById(R.id.activity_center_address_Area);
		mJoinArea = findViewById(R.id.activity_center_join_Area);
		mLoginOutBtn = (Button) findViewById(R.id.activity_account_center_login_outBtn);
		View settingArea = findViewById(R.id.activity_account_center_setting_Area);
		View welfareArea = findViewById(R.id.activity_account_center_welfare_Area);
		View barView = findViewById(R.id.mt_title_bar);
		TextView title = (TextView) barView.findViewById(R.id.mts_title);
		ImageView mBackView = (ImageView) barView.findViewById(R.id.icon_back);
		title.setText(R.string.account_center);
		mBackView.setOnClickListener(this);
		mAvatar.setOnClickListener(this);
		mAddressArea.setOnClickListener(this);
		mJoinArea.setOnClickListener(this);
		mLoginOutBtn.setOnClickListener(this);
		settingArea.setOnClickListener(this);
		welfareArea.setOnClickListener(this);

		// With no user in GlobalData, the name and avatar keep their layout defaults.
		UserInfo user = GlobalData.getInstance().getUser();
		if (user != null) {
			String screenName = user.getName();
			// A null or empty name leaves the default text in place.
			if (screenName != null && screenName.length() > 0) {
				mScreenNameTxt.setText(screenName);
			}
			// A non-null avatar cache is used only as a signal; the bitmap itself is read from the
			// private file avatar.jpg in the app's files directory.
			if (user.getAvatarCache() != null) {
				Bitmap bitMap;
				try {
					FileInputStream avatarInput = openFileInput("avatar.jpg");
					try {
						bitMap = BitmapFactory.decodeStream(avatarInput);
					} finally {
						// The stream is closed in finally even when decoding throws.
						avatarInput.close();
					}
					mAvatar.setAvatorShape(AvatorView.AVATOR_VIEW_SHAPE_CIRCLE);
					mAvatar.setImageBitmap(bitMap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				mAvatar.setBackgroundResource(R.drawable.avator_default);
			}
		}
	}

	/** 退出账号 */
	private void showExitDialog() {
		// The name is taken from the text on screen and placed into the exit_dialog_message text.
		final String screenName = mScreenNameTxt.getText().toString();
		final MeituAlertDialog dialog = new MeituAlertDialog(this);
		dialog.setDialogTitle(getString(R.string.meitu_common_warm_reminder));
		dialog.addTextView(getString(R.string.exit_dialog_message, screenName), true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setNegativeButton(getString(R.string.meitu_common_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MeiosUtils.setBooleanPref(getApplicationContext(), "meitu_permission_was_allowed", true);
				// Clearing the global user makes MainListActivity.onResume see a logged-out state,
				// so its settings tab then opens the login screen.
				GlobalData.getInstance().setUser(null);
				GlobalData.getInstance().setPortrait(null);
				MeituClubUtils.deleteAccountFromSp(MeituAccountCenterActivity.this);
				finish();
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
			}
		});

		dialog.show();
	}

	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.activity_center_address_Area:
			// 收货地址
			Intent addressIntent = new Intent(this, AddressActivity.class);
			startActivity(addressIntent);
			break;
		case R.id.activity_center_join_Area:
			// 参加过的活动
			Intent joinIntent = new Intent(this, JoinActiActivity.class);
			startActivity(joinIntent);
			break;
		case R.id.activity_account_center_welfare_Area:
			// 福利
			Intent welfareIntent = new Intent(this, WelfareActivity.class);
			startActivity(welfareIntent);
			break;
		case R.id.activity_account_center_setting_Area:
			Intent intent = new Intent(this, MeituSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.activity_account_center_login_outBtn:
			showExitDialog();
			break;
		case R.id.icon_back:// 标题栏左键回退
			toMainActivity();
			break;
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		toMainActivity();
	}

	private void toMainActivity() {
		if (mIsFromRegister) {
			Intent intent = new Intent(this, MainListActivity.class);
			// CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainListActivity
			// and hands the intent to that instance instead of creating a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
}
