package com.renvozo.mobile.club.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 收货地址(address/list.json 等应答中的地址对象)
 */
public class AddressInfo implements Serializable {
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
	private String mIsDefault = "0"; // "1" 默认地址, "0" 不是

	public AddressInfo() {
	}

	public AddressInfo(JSONObject pObject) {
		mId = optString(pObject, "id", "");
		mConsigneeName = optString(pObject, "consignee_name", "");
		mPhone = optString(pObject, "phone", "");
		mProvince = pObject.optInt("province");
		mProvinceName = optString(pObject, "province_name", "");
		mCity = pObject.optInt("city");
		mCityName = optString(pObject, "city_name", "");
		mDistrict = pObject.optInt("district");
		mDistrictName = optString(pObject, "district_name", "");
		mStreet = optString(pObject, "street", "");
		mPostcode = optString(pObject, "postcode", "");
		mIsDefault = "1".equals(optString(pObject, "is_default", "0")) ? "1" : "0";
	}

	private static String optString(JSONObject pObject, String pKey, String pFallback) {
		return pObject.isNull(pKey) ? pFallback : pObject.optString(pKey, pFallback);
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
