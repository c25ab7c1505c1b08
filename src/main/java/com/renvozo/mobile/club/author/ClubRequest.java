/*
 * Builds club API POST requests on top of a Volley StringRequest. send picks the base URL from a
 * debug switch, copies the non-null caller parameters, adds the logged-in user's access_token and
 * a seconds timestamp t, and queues the request. The response listener parses JSON and chooses
 * onSuccess or onError by whether error_code is present. Transport failures map to localized
 * messages, always with code -1.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.util.Constant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 俱乐部接口的请求: POST 参数(加上登录用户的 access_token 和客户端时间 t),
 * 应答为 {"data":...} 或 {"error_code":..,"error":..}
 */
public class ClubRequest extends StringRequest {

	private static final String TAG = "ClubRequest";

	public interface Callback {
		void onSuccess(JSONObject pAnswer);

		void onError(int pCode, String pMessage);
	}

	private Map<String, String> mParams;

	/**
	 * Private, so every request is built through send, which prepares the parameter map.
	 */
	private ClubRequest(String pUrl, Map<String, String> pParams,
			Response.Listener<String> pListener, Response.ErrorListener pErrorListener) {
		super(Method.POST, pUrl, pListener, pErrorListener);
		mParams = pParams;
	}

	@Override
	protected Map<String, String> getParams() {
		// Volley reads this map to build the POST body.
		return mParams;
	}

	public static void send(final Context pContext, RequestQueue pQueue, String pPath,
			Map<String, String> pParams, final Callback pCallback) {
		String url = (Constant.DEBUG ? Constant.CLUB_URL : Constant.CLUB_PRE_URL) + pPath;
		// A new map is filled so that the caller's map is left unchanged, and entries with null
		// values are dropped rather than sent.
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String> param : pParams.entrySet()) {
			if (param.getValue() != null) {
				params.put(param.getKey(), param.getValue());
			}
		}
		UserInfo user = GlobalData.getInstance().getUser();
		// The token is added only when a user is stored and has a token; otherwise the request
		// goes out without access_token.
		if (user != null && user.getmAccessToken() != null) {
			params.put("access_token", user.getmAccessToken());
		}
		// Integer division gives whole seconds; for example, 1234567 ms becomes "1234".
		params.put("t", String.valueOf(System.currentTimeMillis() / 1000));

		pQueue.add(new ClubRequest(url, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String pResponse) {
				Log.v(TAG, "response: " + pResponse);
				try {
					JSONObject answer = new JSONObject(pResponse);
					// has tests only for presence, so an error_code of any value, even 0, counts
					// as an error.
					if (answer.has("error_code")) {
						pCallback.onError(answer.optInt("error_code"), answer.optString("error"));
					} else {
						pCallback.onSuccess(answer);
					}
				} catch (JSONException e) {
					// A body that is not a JSON object produces code -1 with the generic message,
					// the same code that transport failures use.
					pCallback.onError(-1, pContext.getString(R.string.volley_other_error));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError pError) {
				Log.e(TAG, String.valueOf(pError.getMessage()), pError);
				int message = R.string.volley_other_error;
				if (pError instanceof TimeoutError) {
					message = R.string.volley_timeout_error;
				} else if (pError instanceof NoConnectionError) {
					message = R.string.volley_noconnection_error;
				} else if (pError instanceof NetworkError || pError instanceof ServerError) {
					message = R.string.volley_network_error;
				}
				pCallback.onError(-1, pContext.getString(message));
			}
		}));
	}
}
