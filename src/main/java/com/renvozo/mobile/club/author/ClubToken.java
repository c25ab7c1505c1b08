/*
 * Asks the club server for upload tokens and reports them through the callback held by TokenBase.
 * update() posts the type and suffix fixed at construction, and the answer's data object is split
 * into up to three token objects. Each instance owns its own Volley queue, so stop() should be
 * called when the owner goes away.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 俱乐部服务器发放的上传凭证: upload/token.json (type, suffix)
 */
public class ClubToken extends TokenBase
{
	private Context mContext = null;
	private RequestQueue mQueue;
	private String mType;
	private String mSuffix;

	public ClubToken(Context pContext, String pType, String pSuffix) {
		mContext = pContext;
		mType = pType;
		mSuffix = pSuffix;
		mQueue = Volley.newRequestQueue(mContext);
	}

	public void stop() {
		mQueue.stop();
	}

	@Override
	public void update() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", mType);
		map.put("suffix", mSuffix);
		ClubRequest.send(mContext, mQueue, "upload/token.json", map, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				JSONObject data = pAnswer.optJSONObject("data");
				JSONObject meitu = data.optJSONObject("meitu");
				JSONObject qiniu = data.optJSONObject("qiniu");
				JSONObject upyun = data.optJSONObject("upyun");
				// Without a registered callback the answer is parsed and then dropped. A key
				// missing from data is handed on as null rather than as an empty token, so the
				// callback must accept any mix of nulls.
				if (mCallback != null) {
					mCallback.onUpdateSuccess(meitu == null ? null : new MtYunToken(meitu),
							qiniu == null ? null : new QiNiuToken(qiniu),
							upyun == null ? null : new UpYunToken(upyun));
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onUpdateError(pCode, pMessage);
				}
			}
		});
	}
}
