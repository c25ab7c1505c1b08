/*
 * Signs a user in by phone and password against an OAuth access-token endpoint and reports the
 * outcome through OnLoginInterface. The constructor stores the credentials, hashing the password,
 * and creates the Volley queue that all instances share. login() checks the input, posts the form
 * and hands the reply to parseUserInfo. That method turns an error field or a bind token into a
 * failure; otherwise it builds a UserInfo and, when an avatar URL is present, downloads and caches
 * the image before reporting success.
 */
package com.renvozo.mobile.club.oauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.util.Constant;
import com.renvozo.mobile.club.util.MeiosSecurity;
import com.renvozo.mobile.club.util.MeiosUtils;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeituLogin {

    public final static String TAG = "MeituLogin";

    /**
     * Failure code for invalid input and for a reply that is not JSON; it is separate from the
     * transport codes 0 to 5 and from 10, which means a password reset is required.
     */
    public static final int ERROR_UNKOWN = 256;

    private Context mContext = null;
    /**
     * Created by the first constructor call from the application context, then reused by every
     * later instance and by the avatar download.
     */
    private static RequestQueue mQueue = null; // shared: each queue runs threads of its own
    private OnLoginInterface mCallback = null;

    private String mPasswd = null; //MD5 value of original passwd
    private String mGrantType = MeituAccount.Method.GRANT_TYPE_PHONE;
    private String mLanguage = null;
    private String mSource = "303100";
    private String mVersion = null;
    private String mCountryCode = "86";
    private String mPhone = null;
    private String mUuid = null;
    private String mCaptcha = null;
    private String mFrom = null;
    private String mVerifyCode = null;


    private String mToken = null; //Local access token
    private UserInfo mInfo = null;

    /**
     * Null arguments leave the matching fields null, so a missing phone or password makes
     * isValid() fail and a missing captcha is left out of the request.
     */
    public MeituLogin(Context pContext, String pUsername, String pPasswd, String pCaptcha) {
        Log.v(TAG, "Login with: " + pUsername);
        mContext = pContext;

        if (pUsername != null) {
            mPhone = pUsername;
        }

        if (pPasswd != null) {
            mPasswd = MeiosSecurity.getMD5String(pPasswd);
        }

        if (pCaptcha != null) {
            mCaptcha = pCaptcha;
        }

        mVersion = MeiosUtils.getAppVersionStr(mContext);
        mLanguage = MeiosUtils.getLanguage_ext();

        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
    }

    public MeituLogin(Context pContext) {
        this(pContext, null, null, null);
    }

    public void setCallback(OnLoginInterface pCallback) {
        mCallback = pCallback;
    }

    /**
     * Invalid input fails at once with ERROR_UNKOWN and without onLoginStart; otherwise the
     * request is queued and the result arrives later through the listeners below.
     */
    public void login() {
        if (!isValid()) {
            Log.e(TAG, "invalid user info...");
            if (mCallback != null) {
                mCallback.onLoginFailed(ERROR_UNKOWN, null);
            }
            return;
        }

        String url = "http://preid.api.example/v2/oauth/access_token.json";
        // Constant.DEBUG can be switched at runtime from DebugSettings, so the endpoint is chosen
        // anew on each call.
        if (Constant.DEBUG) {
            url = "https://id.api.example/v2/oauth/access_token.json";
        }

        if (mCallback != null) {
            mCallback.onLoginStart();
        }

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v(TAG, "Login response: " + response);
                parseUserInfo(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                // Maps Volley error types to codes 0 to 5. NoConnectionError is tested before
                // NetworkError because it is a subclass of NetworkError and would otherwise get
                // code 2.
                if (error instanceof TimeoutError) {
                    mCallback.onLoginFailed(0, error.getMessage());
                } else if (error instanceof NoConnectionError) {
                    mCallback.onLoginFailed(1,
                            error.getMessage());
                } else if (error instanceof NetworkError) {
                    mCallback.onLoginFailed(2, error.getMessage());
                } else if (error instanceof ServerError) {
                    mCallback.onLoginFailed(3, error.getMessage());
                } else if (error instanceof ParseError) {
                    mCallback.onLoginFailed(4, error.getMessage());
                } else {
                    mCallback.onLoginFailed(5, error.getMessage());
                }
            }
        };

        StringRequest request = new StringRequest(Request.Method.POST, url, listener,
                errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("client_secret", "YOUR_CLIENT_SECRET");
                map.put("grant_type", mGrantType);
                map.put("source", mSource);
                map.put("version", mVersion);
                map.put("phone", mPhone);
                map.put("phone_cc", mCountryCode);
                map.put("password", mPasswd);
                if (mCaptcha != null) {
                    map.put("captcha_code", mCaptcha);
                }
                map.put("uuid", MeiosUtils.getIMEI(mContext));
                map.put("lang", mLanguage);
                return map;
            }
        };

        mQueue.add(request);
    }

    /**
     * Checks run in this order: an "error" field fails with error_code, or -1 when that is absent,
     * so {"error":"x"} gives onLoginFailed(-1, "x"). An initial_bind_token fails with 10, and JSON
     * that does not parse fails with ERROR_UNKOWN.
     */
    protected void parseUserInfo(String pContent) {
        try {
            JSONObject obj = new JSONObject(pContent);
            int code = obj.optInt("error_code", -1);
            String error = obj.optString("error", null);

            if (pContent == null || error != null) {
                if (mCallback != null) {
                    mCallback.onLoginFailed(code, error);
                }
                return;
            }

            // an initial bind token means the account has to reset its password first
            String token = obj.optString("initial_bind_token", null);
            if (token != null) {
                if (mCallback != null) {
                    mCallback.onLoginFailed(10, mContext.getResources()
                            .getString(R.string.need_reset_password));
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onLoginFailed(ERROR_UNKOWN, mContext.getString(R.string.volley_other_error));
            }
            return;
        }

        mInfo = new UserInfo(pContent);

        // With an avatar URL, success is reported only after the image request ends, whether or
        // not the download or the cache worked; without one it is reported at once.
        if (mInfo.getAvatar() != null) {
            // A maximum width and height of 0 make Volley decode the image at full size; RGB_565
            // uses two bytes per pixel.
            ImageRequest request = new ImageRequest(mInfo.getAvatar(),
                    new Response.Listener<Bitmap>() {

                        @Override
                        public void onResponse(Bitmap pResponse) {
                            if (cacheAvatar(pResponse)) {
                                // This name matches the app-private file that cacheAvatar writes.
                                mInfo.setAvatarCache("avatar.jpg");
                            } else {
                                mInfo.setAvatarCache(null);
                            }

                            if (mCallback != null) {
                                mCallback.onLoginSuccess(mInfo);
                            }

                        }
                    }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mInfo.setAvatarCache(null);
                            if (mCallback != null) {
                                mCallback.onLoginSuccess(mInfo);
                            }
                        }
                    });
            mQueue.add(request);
        } else if (mCallback != null) {
            mCallback.onLoginSuccess(mInfo);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the app-private avatar.jpg, replacing any
     * earlier file; any exception, including one from close(), makes it return false.
     */
    public boolean cacheAvatar(Bitmap pBitmap) {
        boolean saved = true;

        try {
            FileOutputStream out = mContext.openFileOutput("avatar.jpg",
                    Context.MODE_PRIVATE);
            try {
                pBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                // close() runs in finally so the stream is released even when compress or flush
                // throws.
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
        }

        return saved;
    }

    /**
     * Only null is rejected; an empty phone or password still counts as valid.
     */
    public boolean isValid() {
        return !(mPhone == null || mPasswd == null);
    }

    /**
     * onLoginFailed receives a transport code 0 to 5, a server error_code or -1, 10, or
     * ERROR_UNKOWN.
     */
    public interface OnLoginInterface {
        public void onLoginStart();

        public void onLoginSuccess(UserInfo pInfo);

        public void onLoginFailed(int pCode, String pMsg);
    }
}
