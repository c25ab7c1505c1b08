/*
 * Sends app/update.json through ClubRequest with the installed version string and hands the
 * outcome to a CheckUpdateCallback. Call setCheckCallback before checkUpdate, because both
 * response paths call mCallback directly.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.data.UpdateAppInfo;
import com.renvozo.mobile.club.util.MeiosUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 检查更新: app/update.json (version = 本应用的版本号)
 */
public class CheckUpdateHttp {
	private final static String TAG = "CheckUpdateHttp";

	private Context mContext = null;
	private CheckUpdateCallback mCallback = null;
	private RequestQueue mQueue;

	public CheckUpdateHttp(Context pContext) {
		mContext = pContext;
		// Each instance builds its own Volley queue, so requests from separate instances are not
		// queued together.
		mQueue = Volley.newRequestQueue(mContext);
	}

	public void setCheckCallback(CheckUpdateCallback pCb) {
		mCallback = pCb;
	}

	public void checkUpdate() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("version", MeiosUtils.getAppVersionStr(mContext));
		ClubRequest.send(mContext, mQueue, "app/update.json", params, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				// The answer's data object is wrapped in UpdateAppInfo. Answers carrying
				// error_code never reach here, because ClubRequest routes them to onError.
				mCallback.onCheckUpdateSuccess(new UpdateAppInfo(pAnswer.optJSONObject("data")));
			}

			@Override
			public void onError(int pCode, String pMessage) {
				mCallback.onCheckUpdateError(pCode, pMessage);
			}
		});
	}

	public interface CheckUpdateCallback {
		void onCheckUpdateSuccess(UpdateAppInfo pInfo);

		void onCheckUpdateError(int pErrorCode, String pErrorInfo);
	}
}
