/*
 * Welfare hub with three rows (coupons, inviting friends, balance) and a title-bar back icon.
 * onClick switches on the view id: the back icon finishes the activity, and each row shows a toast
 * with fixed text instead of opening another screen.
 */
package com.renvozo.mobile.club.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.util.MeiosUtils;

public class WelfareActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "WelfareActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welfare);
		setStatusBarStyle();
		initBar();
		initView();
		
	}
	private void initBar(){
		View  mTitleBar= findViewById(R.id.mt_title_bar);
		TextView  title= (TextView)mTitleBar.findViewById(R.id.mts_title);
		ImageView  mBackView= (ImageView)mTitleBar.findViewById(R.id.icon_back);
		title.setText(R.string.center_welfare);
		mBackView.setOnClickListener(this);
		
	}
	private void initView(){
		View couponArea = findViewById(R.id.activity_welfare_coupon_area);
		View inviteArea = findViewById(R.id.activity_welfare_invite_area);
		View BalanceArea = findViewById(R.id.activity_welfare_balance_area);
		couponArea.setOnClickListener(this);
		inviteArea.setOnClickListener(this);
		BalanceArea.setOnClickListener(this);
		
	}
	/**
	 * The toast strings are hard-coded here instead of coming from string resources, so they do
	 * not follow the app's localisation.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_back:
			finish();
			break;
		case R.id.activity_welfare_coupon_area:
			MeiosUtils.showToast(this, "我的优惠券");
			break;
		case R.id.activity_welfare_invite_area:
			MeiosUtils.showToast(this, "邀请好友");
			break;
		case R.id.activity_welfare_balance_area:
			MeiosUtils.showToast(this, "余额");
			break;
		}
	}
}
