/*
 * Holds one row of upload state: the file, a free-form status string, a progress value, a checked
 * flag and its PhotoInfo. All of these are set in the constructor and changed through setters.
 */
package com.renvozo.mobile.club.data;

import com.renvozo.mobile.club.md5.PhotoInfo;

import java.io.File;

public class UploadItem {

	private File mFile;
	private String mStatus;
	private double mProgress = 0;
	private boolean isCheck = false;
	private PhotoInfo mInfo;
	/**
	 * @param file 上传文件
	 * @param status 状态
	 */
	public UploadItem(File file, String status, double progress,PhotoInfo pInfo,boolean pIsCheck) {
		super();
		mFile = file;
		mStatus = status;
		this.mProgress = progress;
		mInfo = pInfo;
		this.isCheck = pIsCheck;
	}
	public boolean isCheck() {
		return isCheck;
	}
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	//获取上传文件对应得PhotoInfo
	public PhotoInfo getpInfo() {
		return mInfo;
	}


	public void setpInfo(PhotoInfo pInfo) {
		this.mInfo = pInfo;
	}


	/**
	 * Both file accessors return null instead of throwing when the item was built with a null
	 * file.
	 */
	public String getFileName(){
		return mFile == null?null:mFile.getName();
	}
	
	public String getFilePath(){
		return mFile == null?null:mFile.getAbsolutePath();
	}
	
	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}
	public double getProgress() {
		return mProgress;
	}
	public void setProgress(double progress) {
		this.mProgress = progress;
	}
	
	
	
}
