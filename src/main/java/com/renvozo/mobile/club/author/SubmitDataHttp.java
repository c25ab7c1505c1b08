/*
 * Sends one entry to an activity. Callers fill in the fields they need through the setters, then
 * call subVoteData, which posts them all in one request and returns the refreshed vote items and
 * the activity type. The object and its own Volley queue can be reused, and fields keep their
 * values between calls until set again.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.data.VoteItemsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 参加活动(投票, 报名, 领奖, 晒图): activity/join.json
 */
public class SubmitDataHttp
{
	private Context mContext = null;
	private OnSubmitInterface mCallback = null;
	private RequestQueue mQueue;

	private String mActiviesId = null;
	/**
	 * -1 marks no type set; it is used only as the fallback when the answer carries no type.
	 */
	private int mActiviesType = -1;
	private String mAddressID = null;
	private String mOption = null;
	private String mOther = null;
	private String mSignupName = null;
	/**
	 * -1 means no gender chosen, which keeps the gender parameter out of the request.
	 */
	private int mSignupGender = -1;
	private String mSignupPhone = null;

	public SubmitDataHttp(Context pContext) {
		mContext = pContext;
		mQueue = Volley.newRequestQueue(mContext);
	}

	public void setCallback(OnSubmitInterface pCb) {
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

	public void setAddressID(String pAddressID) {
		mAddressID = pAddressID;
	}

	public void setOption(String pOption) {
		mOption = pOption;
	}

	public void setOther(String pOther) {
		mOther = pOther;
	}

	public void setSignupName(String pName) {
		mSignupName = pName;
	}

	public void setSignupGender(int pGender) {
		mSignupGender = pGender;
	}

	public void setSignupPhone(String pPhone) {
		mSignupPhone = pPhone;
	}

	public void subVoteData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", mActiviesId);
		map.put("option", mOption);
		map.put("other", mOther);
		map.put("address_id", mAddressID);
		map.put("name", mSignupName);
		// Only gender is left out when unset; the string fields go into the map even while they
		// are still null.
		if (mSignupGender != -1) {
			map.put("gender", String.valueOf(mSignupGender));
		}
		map.put("phone", mSignupPhone);
		ClubRequest.send(mContext, mQueue, "activity/join.json", map, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				JSONObject data = pAnswer.optJSONObject("data");
				List<VoteItemsInfo> itemList = null;
				JSONArray items = data.optJSONArray("items");
				// A missing items array gives the callback a null list, while an empty array gives
				// an empty list.
				if (items != null) {
					itemList = new ArrayList<VoteItemsInfo>(items.length());
					for (int i = 0; i < items.length(); i++) {
						itemList.add(new VoteItemsInfo(items.optJSONObject(i)));
					}
				}
				if (mCallback != null) {
					// The type in the answer wins. For example, with setActiviesType(3) and no
					// type in data, the callback gets 3.
					mCallback.onSubmitSuccess(itemList, data.optInt("type", mActiviesType));
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onSubmitFailed(pCode, pMessage);
				}
			}
		});
	}

	public interface OnSubmitInterface {
		void onSubmitSuccess(List<VoteItemsInfo> pItemList, int pActiviesType);

		void onSubmitFailed(int errorCode, String msg);
	}
}
