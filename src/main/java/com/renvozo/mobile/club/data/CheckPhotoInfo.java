/*
 * Reads md5, activity_id and url from one JSON entry. optString is called without a fallback, so
 * missing keys give empty strings rather than null.
 */
package com.renvozo.mobile.club.data;

import org.json.JSONObject;

/**
 * photo/check.json 应答中的一张已提交过的图片
 */
public class CheckPhotoInfo {
	private String md5; // 图片 MD5
	private String activityId; // 提交到的活动 ID
	private String url; // 图片地址

	public CheckPhotoInfo(JSONObject pObject) {
		md5 = pObject.optString("md5");
		activityId = pObject.optString("activity_id");
		url = pObject.optString("url");
	}

	public String getMd5() {
		return md5;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getUrl() {
		return url;
	}
}
