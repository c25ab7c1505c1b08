/*
 * Fetches activity/list.json through ClubRequest, turns each element of the data array into a
 * ShowItem, and delivers the list to a Callback. The callback given to the constructor can be
 * replaced with setCallback. Both response paths call it directly, so it must be non-null when the
 * answer arrives.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.data.ShowItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页的活动列表: activity/list.json
 */
public class ShowroomList {
	private final static String TAG = "ShowroomList";

	private Context mContext = null;
	private Callback mCallback = null;
	private RequestQueue mQueue;

	public ShowroomList(Context pContext, Callback pCallback) {
		mContext = pContext;
		mCallback = pCallback;
		// The queue belongs to this instance alone, so separate ShowroomList objects do not share
		// requests.
		mQueue = Volley.newRequestQueue(mContext);
	}

	public void setCallback(Callback pCallback) {
		mCallback = pCallback;
	}

	public void update() {
		Map<String, String> params = new HashMap<String, String>();
		ClubRequest.send(mContext, mQueue, "activity/list.json", params, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				// A new list is built on every call and keeps the server's order, so lists handed
				// out earlier are not changed.
				ArrayList<ShowItem> data = new ArrayList<ShowItem>();
				JSONArray array = pAnswer.optJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					data.add(new ShowItem(array.optJSONObject(i)));
				}
				Log.v(TAG, "update: " + data.size() + " activities");
				mCallback.onUpdateSuccess(data);
			}

			@Override
			public void onError(int pCode, String pMessage) {
				mCallback.onUpdateError(pCode, pMessage);
			}
		});
	}

	public interface Callback {
		void onUpdateSuccess(ArrayList<ShowItem> pData);

		void onUpdateError(int pErrorCode, String pErrorInfo);
	}
}
