/*
 * Mutable holder for one province, city and district choice, with a numeric id, a name and an
 * index for each level plus one zip code. Nothing links the levels or checks them, so callers must
 * set every level themselves and keep them consistent.
 */
package com.renvozo.mobile.club.areaview;

/**
 * 地区选择框选出的省、市、区(编号、名称、邮编和在选择框中的位置)
 */
public class AreaInfo {
	/**
	 * Unset int fields read as 0 and unset strings as null, because nothing is filled in by
	 * default.
	 */
	private int mProviceId;
	private String mProviceName;
	private int mCityID;
	private String mCityName;
	private int mDistrictID;
	private String mDistrictName;
	private String mZipCode;
	/**
	 * The index fields are positions in the chooser's lists and are kept apart from the ids. An
	 * unset index reads as 0, which cannot be told apart from a real first position.
	 */
	private int mProviceIndex;
	private int mCityIndex;
	private int mDistrictIndex;

	public int getProviceId() {
		return mProviceId;
	}

	public void setProviceId(int pProviceId) {
		mProviceId = pProviceId;
	}

	public String getProviceName() {
		return mProviceName;
	}

	public void setProviceName(String pProviceName) {
		mProviceName = pProviceName;
	}

	public int getCityID() {
		return mCityID;
	}

	public void setCityID(int pCityID) {
		mCityID = pCityID;
	}

	public String getCityName() {
		return mCityName;
	}

	public void setCityName(String pCityName) {
		mCityName = pCityName;
	}

	public int getDistrictID() {
		return mDistrictID;
	}

	public void setDistrictID(int pDistrictID) {
		mDistrictID = pDistrictID;
	}

	public String getDistrictName() {
		return mDistrictName;
	}

	public void setDistrictName(String pDistrictName) {
		mDistrictName = pDistrictName;
	}

	public String getZipCode() {
		return mZipCode;
	}

	public void setZipCode(String pZipCode) {
		mZipCode = pZipCode;
	}

	public int getProviceIndex() {
		return mProviceIndex;
	}

	public void setProviceIndex(int pProviceIndex) {
		mProviceIndex = pProviceIndex;
	}

	public int getCityIndex() {
		return mCityIndex;
	}

	public void setCityIndex(int pCityIndex) {
		mCityIndex = pCityIndex;
	}

	public int getDistrictIndex() {
		return mDistrictIndex;
	}

	public void setDistrictIndex(int pDistrictIndex) {
		mDistrictIndex = pDistrictIndex;
	}
}
