/*
 * Loads one activity's details from the club server for the id given at construction. The answer
 * is wrapped in DetailAcitiviInfo and passed to the callback set by setDetailCallback. The queue
 * created here belongs to this object alone and ends with stop().
 */
package com.renvozo.mobile.club.author;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.data.DetailAcitiviInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 活动详情: activity/detail.json (id)
 */
public class DetailDataHttp
{
	private Context mContext = null;
	private DetailDataCallback mCallback = null;
	private RequestQueue mQueue;
	private int mID;

	public DetailDataHttp(Context pContext, int pID) {
		mContext = pContext;
		mID = pID;
		mQueue = Volley.newRequestQueue(mContext);
	}

	public void setDetailCallback(DetailDataCallback pCb) {
		mCallback = pCb;
	}

	public void stop() {
		mQueue.stop();
	}

	public void getDetailData() {
		Map<String, String> map = new HashMap<String, String>();
		// The numeric id travels as its decimal string, e.g. 42 becomes "42".
		map.put("id", String.valueOf(mID));
		ClubRequest.send(mContext, mQueue, "activity/detail.json", map, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				if (mCallback != null) {
					// The data object goes to DetailAcitiviInfo even when the answer lacks it, so
					// that class may receive null.
					mCallback.onDetailDataSuccess(new DetailAcitiviInfo(pAnswer.optJSONObject("data")));
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onDetailDataError(pCode, pMessage);
				}
			}
		});
	}

	public interface DetailDataCallback {
		void onDetailDataSuccess(DetailAcitiviInfo pInfo);

		void onDetailDataError(int errorCode, String msg);
	}
}
