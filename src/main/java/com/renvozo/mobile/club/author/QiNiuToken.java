/*
 * Reads token and key from a JSON object. The null fallback makes a missing key leave its field
 * null instead of empty.
 */
package com.renvozo.mobile.club.author;

import org.json.JSONObject;

/**
 * 七牛的上传凭证: {"token":..,"key":..}
 */
public class QiNiuToken
{
	private String mToken = null;
	private String mKey = null;

	public QiNiuToken(JSONObject pObject) {
		mToken = pObject.optString("token", null);
		mKey = pObject.optString("key", null);
	}

	public String getToken() {
		return mToken;
	}

	public String getKey() {
		return mKey;
	}
}
