/*
 * Parses one activity list entry. A missing id or type becomes -1, and missing or null text
 * becomes null.
 */
package com.renvozo.mobile.club.data;

import org.json.JSONObject;

/**
 * 首页列表中的一个活动(activity/list.json 的一项)
 */
public class ShowItem {
	private int mId;
	private String mName;
	private int mType; // 2 领奖, 3 晒图, 4 投票, 5 报名, 6 对比图, 7 网页
	private String mImageUrl;
	private String mUrl;

	public ShowItem(JSONObject pObject) {
		mId = pObject.optInt("id", -1);
		mName = optString(pObject, "name");
		mType = pObject.optInt("type", -1);
		mImageUrl = optString(pObject, "image");
		mUrl = optString(pObject, "url");
	}

	private static String optString(JSONObject pObject, String pKey) {
		// isNull is true for an absent key and for a JSON null. Checking it first stops optString
		// from returning the text "null" for a JSON null value.
		return pObject.isNull(pKey) ? null : pObject.optString(pKey, null);
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getUrl() {
		return mUrl;
	}
}
