/*
 * Collects the string keys used for user fields, so every reader and writer of those fields spells
 * them the same way. They cover the user's name, location, contact details, verification flag,
 * avatar, access token and its expiry.
 */
package com.renvozo.mobile.club.datacolumn;

public class UserDataColumn {
	public static final String USER = "user";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String REALNAME = "real_name";
	public static final String COUNTRYID = "country_id";
	public static final String PROVINCEID = "province_id";
	public static final String CITYID = "city_id";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	/**
	 * PROVINE maps to the key "provine" exactly as written, so changing it changes which key is
	 * read or written.
	 */
	public static final String PROVINE = "provine";
	public static final String PHONE = "phone";
	public static final String EMAIL = "email";
	public static final String PHONECC = "phone_cc";
	public static final String ISVERIFIED = "is_verified";
	public static final String EXTERNALPLATFORMS = "external_platforms";
	public static final String BIRTHDAY = "birthday";
	public static final String GENDER = "gender";
	public static final String CREATEDAT = "created_at";
	public static final String AVATAR = "avatar";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String EXPIRES_AT = "expires_at";
	public static final String ISAUTONAME = "is_auto_name";

	
}
