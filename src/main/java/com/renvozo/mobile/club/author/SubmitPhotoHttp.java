/*
 * Handles a photo entry for an activity in two requests that share the id and MD5 set beforehand.
 * checkPhotoData asks which images were already submitted, and uploadPhotoData submits an already
 * uploaded image by its url. Both report through one OnSubmitPhotoInterface, each on its own pair
 * of methods, and both run on this object's own Volley queue.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.data.CheckPhotoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 晒图: photo/check.json 查询已提交过的图片(按 MD5), photo/submit.json 提交上传好的图片
 */
public class SubmitPhotoHttp
{
	private Context mContext = null;
	private OnSubmitPhotoInterface mCallback = null;
	private RequestQueue mQueue;

	private String mActiviesId = null;
	/**
	 * Never sent to the server; checkPhotoData only echoes it back to the callback, and it is -1
	 * if never set.
	 */
	private int mActiviesType = -1;
	private String mMd5 = null;
	private String mUrl = null;

	public SubmitPhotoHttp(Context pContext) {
		mContext = pContext;
		mQueue = Volley.newRequestQueue(mContext);
	}

	public void setCallback(OnSubmitPhotoInterface pCb) {
		mCallback = pCb;
	}

	public void stop() {
		mQueue.stop();
	}

	public void setActiviesId(String pActiviesId) {
		mActiviesId = pActiviesId;
	}

	public void setActiviesType(int pActiviesType) {
		mActiviesType = pActiviesType;
	}

	public void setMd5(String pMd5) {
		mMd5 = pMd5;
	}

	public void setUrl(String pUrl) {
		mUrl = pUrl;
	}

	/** 已提交过的图片; 一张也没有时回调 null */
	public void checkPhotoData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", mActiviesId);
		map.put("md5", mMd5);
		ClubRequest.send(mContext, mQueue, "photo/check.json", map, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				JSONArray data = pAnswer.optJSONArray("data");
				List<CheckPhotoInfo> list = null;
				if (data.length() > 0) {
					list = new ArrayList<CheckPhotoInfo>(data.length());
					for (int i = 0; i < data.length(); i++) {
						// Each array element becomes one CheckPhotoInfo, in the order the server
						// sent them.
						list.add(new CheckPhotoInfo(data.optJSONObject(i)));
					}
				}
				if (mCallback != null) {
					// Unlike SubmitDataHttp, the type passed on is the one set here, not one read
					// from the answer.
					mCallback.onChcekSuccess(list, mActiviesType);
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onCheckFailed(pCode, pMessage);
				}
			}
		});
	}

	public void uploadPhotoData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", mActiviesId);
		map.put("url", mUrl);
		// The same MD5 as in the check request goes with the url, so set both before calling this.
		map.put("md5", mMd5);
		ClubRequest.send(mContext, mQueue, "photo/submit.json", map, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				if (mCallback != null) {
					// Success carries no data, and the answer body is not read.
					mCallback.onSubmitPhotoSuccess();
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onSubmitPhotoFailed(pCode, pMessage);
				}
			}
		});
	}

	public interface OnSubmitPhotoInterface {
		void onChcekSuccess(List<CheckPhotoInfo> pCheckPhotoList, int pActiviesType);

		void onCheckFailed(int errorCode, String msg);

		void onSubmitPhotoSuccess();

		void onSubmitPhotoFailed(int errorCode, String msg);
	}
}
