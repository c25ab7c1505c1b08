/*
 * Collects a photo's path, MD5, and EXIF maker and model through setters. isMeiosPhoto tests the
 * maker and the model, and a null in either counts as no match.
 */
package com.renvozo.mobile.club.md5;

import java.util.Locale;

/**
 * 图片文件的 MD5 与 EXIF 中的厂商/机型
 */
public class PhotoInfo {
	private String mFile;
	private String mMd5;
	private String mManufacturer;
	private String mModel;

	public void setFile(String pFile) {
		mFile = pFile;
	}

	public String getMd5() {
		return mMd5;
	}

	public void setMd5(String pMd5) {
		mMd5 = pMd5;
	}

	public void setManufacturer(String pManufacturer) {
		mManufacturer = pManufacturer;
	}

	public void setModel(String pModel) {
		mModel = pModel;
	}

	/** 是否美图手机拍摄: EXIF 的厂商或机型含 "meitu" */
	public boolean isMeiosPhoto() {
		return isMeitu(mManufacturer) || isMeitu(mModel);
	}

	private static boolean isMeitu(String pName) {
		return pName != null && pName.toLowerCase(Locale.US).contains("meitu");
	}
}
