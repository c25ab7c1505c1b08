/*
 * Wraps three phone-number account flows as Volley POST requests: sending a verification code,
 * registering, and resetting a password. Callers set the phone, type, password, captcha and code
 * fields and the matching callback, then call a request method, which only enqueues the request.
 * Each request's getParams reads those fields when Volley builds the body, so they should not
 * change until the request is sent. Registration takes two requests: register obtains an
 * initial_login_token, parseRespone stores it in mLoginRoken and chains createInitialLogin, and
 * parseRegistResule turns that reply into a UserInfo that is stored globally and saved. Every
 * outcome reaches the caller through one of the three callback interfaces, with -1 as the error
 * code for network or JSON failures.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.data.ShowItem;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.util.Constant;
import com.renvozo.mobile.club.util.MeiosSecurity;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.util.MeituClubUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeHttp
{
	private final static String TAG = "VerifyCodeHttp";
	
	private Context mContext = null;	
	/**
	 * Shared by both registration stages, so a failure in either stage reaches the caller through
	 * onRegisterError.
	 */
	private RegisterCallback mCallback = null;
	private GetVerifyCodeCallback mVerifyCodeCallback = null;
	private ResetPassCallback mResetCallback = null;
	
	private String mPhone = null;
	private int mID;
	private String mType;
	private String mPassword = null;
	private String mCaptcha = null;
	private String mVerifyCode = null;
	/**
	 * Written by parseRespone and read by createInitialLogin's getParams, which ties the two
	 * registration requests together.
	 */
	private String mLoginRoken;
	
	private ArrayList<ShowItem> mData = null;
	private RequestQueue mQueue;
	
	private String mLanguage = null;
	private String mDeviceId = null;
	/**
	 * Sent unchanged as "source" in every request this class builds.
	 */
	private String mSource = "303100";
	private String mVersion = null;
	
	/**
	 * Each instance owns its own request queue. Language and app version are read once here and
	 * reused by every later request.
	 */
	public VerifyCodeHttp(Context pContext) {
		mContext = pContext;
		mQueue = Volley.newRequestQueue(mContext);
		mLanguage = MeiosUtils.getLanguage_ext();
		mData = new ArrayList<ShowItem>();
		
		if (mDeviceId == null) {
			 mDeviceId = MeiosUtils.getIMEI(mContext);
		}
		
		mVersion = MeiosUtils.getAppVersionStr(mContext);
	}
	
	/**
	 * A null phone is ignored, so an earlier value stays in place.
	 */
	public void setPhone(String pPhone) {
		if (pPhone != null) {
			mPhone = pPhone;
		}
	}
	
	/**
	 * Sent as "type" when requesting a code and as "verify_type" when registering, so both steps
	 * must use the same value.
	 */
	public void setType(String pType) {
		mType = pType;
	}
	
	
	public void setPassword(String pPassword) {
		mPassword = pPassword;
	}
	
	public void setCaptcha(String pCaptcha) {
		mCaptcha = pCaptcha;
	}
	
	public void setVerifyCode(String pVerifyCode) {
		mVerifyCode = pVerifyCode;
	}
	
	public void getVerifyCode() {
		String urlBefore = "http://preid.api.example/v2/users/send_verify_code_to_phone.json";
		// Constant.DEBUG switches every endpoint in this class to the other host. The same pattern
		// repeats in each request method.
		if (Constant.DEBUG) {
			urlBefore = "https://id.api.example/v2/users/send_verify_code_to_phone.json";
		}
	
		StringRequest request = new StringRequest(Request.Method.POST, urlBefore, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) 
			{	
				Log.v(TAG, "getVerifyCode response: " + response);
				JSONObject dataJson;
				try 
				{
					dataJson = new JSONObject(response);
					// optBoolean yields false when "result" is missing. In that case optInt and
					// optString fall back to 0 and "", so a body of {"result":false} produces
					// onGetVerifyCodeError(0, "").
					boolean flag = dataJson.optBoolean("result");
					
					// If the result is true but no callback is set, control falls into the else
					// branch, where the null check again suppresses any call.
					if (flag && mVerifyCodeCallback != null) {
						mVerifyCodeCallback.onGetVerifyCodeSuccess();
					} else {
						int errorCode = dataJson.optInt("error_code");
						String strErr = dataJson.optString("error");
						if (mVerifyCodeCallback != null) {
							mVerifyCodeCallback.onGetVerifyCodeError(errorCode, strErr);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Unparseable bodies are reported with code -1 and a localized generic
					// message, the same code used for network errors.
					if (mVerifyCodeCallback != null) {
						mVerifyCodeCallback.onGetVerifyCodeError(-1, mContext.getString(R.string.volley_other_error));
					}
				}
		   }
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				Log.e(TAG, error.getMessage(), error);
				if (mVerifyCodeCallback != null) {
					// VolleyError.getMessage() can be null for some failures, such as timeouts, so
					// msg may be null here.
					mVerifyCodeCallback.onGetVerifyCodeError(-1, error.getMessage());
				}
			}
			
		}) 
		{
	    protected Map<String, String> getParams() throws AuthFailureError 
	    {   
	    	Map<String, String> map = new HashMap<String, String>();
			map.put("lang", mLanguage);
	    	map.put("source", mSource);
			map.put("version", mVersion);
			map.put("type", mType);
			map.put("phone", mPhone);
			// The device id is fetched again for each request instead of reusing the value
			// captured in the constructor.
			map.put("uuid", MeiosUtils.getIMEI(mContext));

			// Nothing clears mCaptcha, so once it is set it is also sent with every later request
			// from this instance.
			if (mCaptcha != null) {
				map.put("captcha_code", mCaptcha);
			}
			
			return map;
	    }
	};
		mQueue.add(request);	
	}
	

	/**
	 * First registration stage: exchanges the phone, verification code and password for an initial
	 * login token. It succeeds only after a code has been requested with the same phone and type.
	 */
	public void register() {
		String urlBefore = "http://preid.api.example/v2/oauth/access_token.json";
		if (Constant.DEBUG) {
			urlBefore = "https://id.api.example/v2/oauth/access_token.json";
		}
	
		StringRequest request = new StringRequest(Request.Method.POST, urlBefore, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) 
			{	
				Log.v(TAG, "Login response received");
				// parseRespone decides whether to continue with createInitialLogin or report an
				// error.
				parseRespone(response);
		   }
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				Log.e(TAG, error.getMessage(), error);
				if (mCallback != null) {
					mCallback.onRegisterError(-1, error.getMessage());
				}
			}
			
		}) 
		{
	    protected Map<String, String> getParams() throws AuthFailureError 
	    {   
	    	Map<String, String> map = new HashMap<String, String>();
	    	map.put("client_secret", "CLIENT_SECRET_PLACEHOLDER");
	    	map.put("grant_type", "phone");
	    	map.put("verify_type", mType);
	    	map.put("verify_code", mVerifyCode);
	    	map.put("source", mSource);
	    	map.put("lang", mLanguage);
	    	map.put("phone", mPhone);
	    	map.put("phone_cc", "86");
	    	// Only the MD5 digest of the password is sent, never the raw text.
	    	map.put("password", MeiosSecurity.getMD5String(mPassword));
	    	map.put("version", mVersion);
	    	if (mCaptcha != null) {
	    		map.put("captcha_code", mCaptcha);
	    	}
	    	return map;
	    }
	};
		mQueue.add(request);	
	}
	
	/**
	 * Sets a new password for mPhone, authorised by mVerifyCode. No type or captcha is sent.
	 */
	public void resetPassword() {
		String urlBefore = "http://preid.api.example/v2/users/reset_password_by_phone_verify_code.json";
		if (Constant.DEBUG) {
			urlBefore = "https://id.api.example/v2/users/reset_password_by_phone_verify_code.json";
		}
	
		StringRequest request = new StringRequest(Request.Method.POST, urlBefore, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) 
			{	
				Log.v(TAG, "resetPassword response: " + response);
				JSONObject dataJson;
				try 
				{
					dataJson = new JSONObject(response);
					boolean flag = dataJson.optBoolean("result");
					
					// Unlike the other handlers, the success and parse paths here call
					// mResetCallback without a null check, so setResetCallback must be called
					// before resetPassword.
					if (flag) {
						mResetCallback.onResetSuccess();
					} else {
						int errorCode = dataJson.optInt("error_code");
						String strErr = dataJson.optString("error");
						
						mResetCallback.onResetError(errorCode, strErr);;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mResetCallback.onResetError(-1, mContext.getString(R.string.volley_other_error));
				}
			}
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				Log.e(TAG, error.getMessage(), error);
				if (mResetCallback != null) {
					mResetCallback.onResetError(-1, error.getMessage());
				}
			}
			
		}) 
		{
	    protected Map<String, String> getParams() throws AuthFailureError 
	    {   
	    	Map<String, String> map = new HashMap<String, String>();
	    	map.put("lang", mLanguage);
	    	map.put("source", mSource);
	    	map.put("version", mVersion);
	    	map.put("phone", mPhone);
	    	map.put("password", MeiosSecurity.getMD5String(mPassword));
	    	map.put("verify_code", mVerifyCode);
	    	return map;
	    }
	};
		mQueue.add(request);	
	}
	
	/**
	 * A missing initial_login_token is treated as the server's error reply, and error_code and
	 * error are forwarded from the same body.
	 */
	private void parseRespone(String pRespone) {
		JSONObject dataJson;
		try {
			dataJson = new JSONObject(pRespone);
			String token = dataJson.optString("initial_login_token", null);
			
			if (token != null) {
				// The token must be stored before createInitialLogin runs, because its getParams
				// reads mLoginRoken when the request is built.
				mLoginRoken = token;
				createInitialLogin();
			} else {
				int errorCode = dataJson.optInt("error_code");
				String strErr = dataJson.optString("error");
				if (mCallback != null) {
					mCallback.onRegisterError(errorCode, strErr);;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCallback != null) {
				mCallback.onRegisterError(-1, mContext.getString(R.string.volley_other_error));
			}
		}
	}
	
	/**
	 * Second registration stage. It is public, but if it is called before register has produced a
	 * token, the token parameter is simply left out of the body.
	 */
	public void createInitialLogin() {
		String urlBefore = "http://preid.api.example/v2/users/create_in_initial_login.json";
		if (Constant.DEBUG) {
			urlBefore = "https://id.api.example/v2/users/create_in_initial_login.json";
		}
	
		StringRequest request = new StringRequest(Request.Method.POST, urlBefore, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) 
			{	
				Log.v(TAG, "createInitialLogin response received");
				parseRegistResule(response);
		   }
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				Log.e(TAG, error.getMessage(), error);
				if (mCallback != null) {
					mCallback.onRegisterError(-1, error.getMessage());
				}
			}
			
		}) 
		{
	    protected Map<String, String> getParams() throws AuthFailureError 
	    {   
	    	Map<String, String> map = new HashMap<String, String>();
			if (mLoginRoken != null) {
		    	map.put("initial_login_token", mLoginRoken);
			}
    		// The phone number is used as the initial account name.
    		map.put("name", mPhone);	
    		map.put("gender", "2");	
	    	map.put("lang", mLanguage);
	    	map.put("source", mSource);
	    	map.put("version", mVersion);
	    	return map;
	    }
	};
		mQueue.add(request);	
	}
	
	/**
	 * UserInfo parses the raw response itself. A non-null access token marks success.
	 */
	private void parseRegistResule(String pResult) {
		JSONObject dataJson;
		try {
			dataJson = new JSONObject(pResult);
			UserInfo info = new UserInfo(pResult);
			if (info.getmAccessToken() != null) {
				// The user becomes the global current user before being written to persistent
				// storage by saveAccountToSp. Both happen before the caller is notified.
				GlobalData.getInstance().setUser(info);
				MeituClubUtils.saveAccountToSp(mContext, info);
				
				// Called without a null check, so a register callback must be set before register
				// is started.
				mCallback.onRegisterSuccess();
			} else {
				int errorCode = dataJson.optInt("error_code");
				String strErr = dataJson.optString("error");
				if (mCallback != null) {
					mCallback.onRegisterError(errorCode, strErr);;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCallback != null) {
				mCallback.onRegisterError(-1, mContext.getString(R.string.volley_other_error));
			}
		}
	}
	
	public void setRegisterCallback(RegisterCallback pCb) {
		mCallback = pCb;
	}
	
	public void setVerifyCodeCallback(GetVerifyCodeCallback pCb) {
		mVerifyCodeCallback = pCb;
	}
	
	public void setResetCallback(ResetPassCallback pCb) {
		mResetCallback = pCb;
	}
	
	/**
	 * Error codes are either the server's error_code or -1 for a network or parse failure.
	 */
	public interface RegisterCallback {
		void onRegisterSuccess();
		
		void onRegisterError(int errorCode, String msg);
	}
	
	public interface GetVerifyCodeCallback {
		void onGetVerifyCodeSuccess();
		
		void onGetVerifyCodeError(int errorCode, String msg);
	}
	
	public interface ResetPassCallback {
		void onResetSuccess();
		
		void onResetError(int errorCode, String msg);
	}
}
