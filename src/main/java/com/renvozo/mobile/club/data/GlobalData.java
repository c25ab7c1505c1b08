/*
 * Holds process-wide state shared across screens in one lazily created instance: the current user,
 * the portrait bitmap, the device id and the version name.
 */
package com.renvozo.mobile.club.data;

import android.graphics.Bitmap;

import com.renvozo.mobile.club.oauth.UserInfo;

public class GlobalData 
{
	private UserInfo mUser = null;
	public static GlobalData mInstance;
	
	private Bitmap mPortrait;
	private String mDeviceId = null;
	
	private String mVersionName = null;
	
	public static GlobalData getInstance() {
		// The instance is created on first use and reused by every later call.
		if (mInstance == null) {
			mInstance = new GlobalData();
		}
		return mInstance;
	}
	
	public void setUser(UserInfo pInfo) {
		mUser = pInfo;
	}
	
	public UserInfo getUser() {
		return mUser;
	}
	
	/**
	 * The previous bitmap is recycled before being replaced, so a bitmap returned earlier by
	 * getPortrait must not be drawn after this call.
	 */
	public void setPortrait(Bitmap pBmp) {
		if (mPortrait != null && !mPortrait.isRecycled()) {
			mPortrait.recycle();
		}
		mPortrait = pBmp;
	}
	
	public Bitmap getPortrait() {
		return mPortrait;
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}
	
	public void setDeviceId(String pDeviceId) {
		mDeviceId = pDeviceId;
	}
	
	public String getVersionName() {
		return mVersionName;
	}
	
	public void setVersionName(String pVersionName) {
		mVersionName = pVersionName;
	}
}
