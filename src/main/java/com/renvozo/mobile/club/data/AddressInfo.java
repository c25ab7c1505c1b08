/*
 * Holds one shipping address, built empty for a form or from a server JSON object, and
 * Serializable so it can travel whole. The province, city and district names have getters only and
 * are filled only from JSON.
 */
package com.renvozo.mobile.club.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 收货地址(address/list.json 等应答中的地址对象)
 */
public class AddressInfo implements Serializable {
	/**
	 * The explicit UID keeps serialized forms readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String mId;
	private String mConsigneeName;
	private String mPhone;
	private int mProvince;
	private String mProvinceName;
	private int mCity;
	private String mCityName;
	private int mDistrict;
	private String mDistrictName;
	private String mStreet;
	private String mPostcode;
	private String mIsDefault; // "1" 默认地址, "0" 不是

	/**
	 * Empty constructor for a new address: strings start null and codes 0 until the setters fill
	 * them before a create or an update.
	 */
	public AddressInfo() {
	}

	public AddressInfo(JSONObject pObject) {
		// optString without a fallback returns an empty string for a missing key, so
		// ShowAdressDataHttp sends such fields as empty values instead of dropping them.
		mId = pObject.optString("id");
		mConsigneeName = pObject.optString("consignee_name");
		mPhone = pObject.optString("phone");
		// Province, city and district are numeric codes that default to 0; the matching name
		// fields carry the display text.
		mProvince = pObject.optInt("province");
		mProvinceName = pObject.optString("province_name");
		mCity = pObject.optInt("city");
		mCityName = pObject.optString("city_name");
		mDistrict = pObject.optInt("district");
		mDistrictName = pObject.optString("district_name");
		mStreet = pObject.optString("street");
		mPostcode = pObject.optString("postcode");
		mIsDefault = pObject.optString("is_default");
	}

	public String getId() {
		return mId;
	}

	public void setId(String pId) {
		mId = pId;
	}

	public String getConsigneeName() {
		return mConsigneeName;
	}

	public void setConsigneeName(String pConsigneeName) {
		mConsigneeName = pConsigneeName;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String pPhone) {
		mPhone = pPhone;
	}

	public int getProvince() {
		return mProvince;
	}

	public void setProvince(int pProvince) {
		mProvince = pProvince;
	}

	public String getProvinceName() {
		return mProvinceName;
	}

	public int getCity() {
		return mCity;
	}

	public void setCity(int pCity) {
		mCity = pCity;
	}

	public String getCityName() {
		return mCityName;
	}

	public int getDistrict() {
		return mDistrict;
	}

	public void setDistrict(int pDistrict) {
		mDistrict = pDistrict;
	}

	public String getDistrictName() {
		return mDistrictName;
	}

	public String getStreet() {
		return mStreet;
	}

	public void setStreet(String pStreet) {
		mStreet = pStreet;
	}

	public String getPostcode() {
		return mPostcode;
	}

	public void setPostcode(String pPostcode) {
		mPostcode = pPostcode;
	}

	public String getIsDefault() {
		return mIsDefault;
	}

	public void setIsDefault(String pIsDefault) {
		mIsDefault = pIsDefault;
	}
}
