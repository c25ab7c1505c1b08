/*
 * Parses a login or register answer once, at construction, into plain fields: first the top-level
 * token and expiry, then each profile value of the nested user object. Afterwards the fields
 * change only through the setters. Missing keys become null for strings and -1 for numbers.
 * avatarCache is never parsed and is set only from outside.
 */
package com.renvozo.mobile.club.oauth;

import com.renvozo.mobile.club.datacolumn.UserDataColumn;

import org.json.JSONObject;

/**
 * 登录用户: access token 和用户资料
 */
public class UserInfo {

	private String mAccessToken;
	/**
	 * Kept as the int the answer holds, with no conversion to a time.
	 */
	private int expires_at;
	private int id;
	private String name;
	private String realName;
	private String avatar;
	/**
	 * Not part of the answer; it stays null until setAvatarCache is called.
	 */
	private String avatarCache;
	private String birthday;
	private int gender;
	private String provine;
	private String city;
	private int country_id;
	private int province_id;
	private int city_id;
	private String address;
	private String email;
	private String phone;
	private String phone_cc;
	/**
	 * An int flag, -1 when the answer has no such key.
	 */
	private int is_verified;
	private String created_at;
	private int is_auto_name;

	/**
	 * Leaves every field at its Java default, null or 0, not at the -1 the parser uses.
	 */
	public UserInfo() {
	}

	/**
	 * @param pContent 登录或注册接口的应答
	 */
	public UserInfo(String pContent) {
		try {
			JSONObject obj = new JSONObject(pContent);
			// optString with a null fallback keeps absent keys recognisable as null.
			mAccessToken = obj.optString(UserDataColumn.ACCESS_TOKEN, null);
			expires_at = obj.optInt(UserDataColumn.EXPIRES_AT, -1);
			JSONObject user = obj.optJSONObject(UserDataColumn.USER);
			// Without a user object only the token and expiry are set. The profile fields keep
			// their defaults, so id reads 0 here instead of -1.
			if (user == null) {
				return;
			}
			// Each profile key falls back to -1 or null on its own, so a partial user object still
			// parses.
			id = user.optInt(UserDataColumn.ID, -1);
			name = user.optString(UserDataColumn.NAME, null);
			realName = user.optString(UserDataColumn.REALNAME, null);
			avatar = user.optString(UserDataColumn.AVATAR, null);
			birthday = user.optString(UserDataColumn.BIRTHDAY, null);
			gender = user.optInt(UserDataColumn.GENDER, -1);
			provine = user.optString(UserDataColumn.PROVINE, null);
			city = user.optString(UserDataColumn.CITY, null);
			country_id = user.optInt(UserDataColumn.COUNTRYID, -1);
			province_id = user.optInt(UserDataColumn.PROVINCEID, -1);
			city_id = user.optInt(UserDataColumn.CITYID, -1);
			address = user.optString(UserDataColumn.ADDRESS, null);
			email = user.optString(UserDataColumn.EMAIL, null);
			phone = user.optString(UserDataColumn.PHONE, null);
			phone_cc = user.optString(UserDataColumn.PHONECC, null);
			is_verified = user.optInt(UserDataColumn.ISVERIFIED, -1);
			created_at = user.optString(UserDataColumn.CREATEDAT, null);
			is_auto_name = user.optInt(UserDataColumn.ISAUTONAME, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getmAccessToken() {
		return mAccessToken;
	}

	public void setmAccessToken(String pAccessToken) {
		mAccessToken = pAccessToken;
	}

	/**
	 * Returns the stored value as is: 0 when nothing was parsed, -1 when the answer lacked the
	 * key.
	 */
	public int getExpires_at() {
		return expires_at;
	}

	public void setExpires_at(int expires_at) {
		this.expires_at = expires_at;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatarCache() {
		return avatarCache;
	}

	public void setAvatarCache(String avatarCache) {
		this.avatarCache = avatarCache;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getProvine() {
		return provine;
	}

	public void setProvine(String provine) {
		this.provine = provine;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getCountry_id() {
		return country_id;
	}

	public void setCountry_id(int country_id) {
		this.country_id = country_id;
	}

	public int getProvince_id() {
		return province_id;
	}

	public void setProvince_id(int province_id) {
		this.province_id = province_id;
	}

	public int getCity_id() {
		return city_id;
	}

	public void setCity_id(int city_id) {
		this.city_id = city_id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone_cc() {
		return phone_cc;
	}

	public void setPhone_cc(String phone_cc) {
		this.phone_cc = phone_cc;
	}

	public int getIs_verified() {
		return is_verified;
	}

	public void setIs_verified(int is_verified) {
		this.is_verified = is_verified;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public int getIs_auto_name() {
		return is_auto_name;
	}

	public void setIs_auto_name(int is_auto_name) {
		this.is_auto_name = is_auto_name;
	}
}
