/*
 * Parses the same token and key fields as QiNiuToken through its constructor and adds no members.
 */
package com.renvozo.mobile.club.author;

import org.json.JSONObject;

/**
 * 又拍云的上传凭证(暂不支持上传, 只传递)
 */
public class UpYunToken extends QiNiuToken
{
	public UpYunToken(JSONObject pObject) {
		super(pObject);
	}
}
