/*
 * Parses the same token and key fields as QiNiuToken through its constructor and adds no members.
 */
package com.renvozo.mobile.club.author;

import org.json.JSONObject;

/**
 * 美图云的上传凭证, 与七牛的同形: {"token":..,"key":..}
 */
public class MtYunToken extends QiNiuToken
{
	public MtYunToken(JSONObject pObject) {
		super(pObject);
	}
}
