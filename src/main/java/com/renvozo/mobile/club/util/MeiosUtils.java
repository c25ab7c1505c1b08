/*
 * Stateless static helpers for locale and device identity, app version, toasts, boolean flags in
 * the default preferences, text measuring, connectivity, URL query building and hex output; each
 * call works only from its arguments and system services.
 */
package com.renvozo.mobile.club.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class MeiosUtils {

	/**
	 * 服务器使用的语言标识: zh-Hans, zh-Hant 或语言代码
	 */
	public static String getLanguage_ext() {
		Locale locale = Locale.getDefault();
		// Only Chinese gets a script tag: en_US gives "en", zh_TW, zh_HK or zh_MO give "zh-Hant",
		// and any other zh locale, such as zh_CN, gives "zh-Hans".
		if (!"zh".equals(locale.getLanguage())) {
			return locale.getLanguage();
		}
		String country = locale.getCountry();
		return "TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? "zh-Hant" : "zh-Hans";
	}

	/**
	 * 设备标识: IMEI, 取不到时用 ANDROID_ID
	 */
	public static String getIMEI(Context pContext) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (Exception e) {
			// no READ_PHONE_STATE permission
		}
		// Reached both when the lookup threw and when it returned null; if ANDROID_ID is also null
		// the result is the literal "unknown", so callers never get null.
		if (id == null) {
			id = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "unknown" : id;
	}

	public static String getAppVersionStr(Context pContext) {
		try {
			return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return pContext.getString(com.renvozo.mobile.club.R.string.version_unknown);
		}
	}

	public static void showToast(Context pContext, int pResId) {
		Toast.makeText(pContext, pResId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context pContext, String pText) {
		Toast.makeText(pContext, pText, Toast.LENGTH_SHORT).show();
	}

	public static boolean getBooleanPref(Context pContext, String pKey, boolean pDefault) {
		return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(pKey, pDefault);
	}

	public static void setBooleanPref(Context pContext, String pKey, boolean pValue) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pContext).edit();
		editor.putBoolean(pKey, pValue);
		editor.commit();
	}

	/**
	 * 文本长度: 中文等非ASCII字符计2, 其余计1
	 */
	public static int getTextLength(String pText) {
		int length = 0;
		for (int i = 0; i < pText.length(); i++) {
			// Example: "ab中" gives 1 + 1 + 2 = 4; a character outside the BMP is two chars and
			// counts 4.
			length += pText.charAt(i) < 128 ? 1 : 2;
		}
		return length;
	}

	public static boolean isNetConnected(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 把参数拼接到url后面
	 */
	public static String appendUrl(String pUrl, Map<String, String> pParams) {
		StringBuilder url = new StringBuilder(pUrl);
		char separator = pUrl.contains("?") ? '&' : '?';
		try {
			for (Map.Entry<String, String> entry : pParams.entrySet()) {
				url.append(separator).append(entry.getKey()).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				separator = '&';
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url.toString();
	}

	public static String toHexString(byte[] pBytes) {
		StringBuilder hex = new StringBuilder(pBytes.length * 2);
		for (byte b : pBytes) {
			// Masking with 0xf after the shift drops the sign extension of negative bytes: 0xAB
			// (-85) gives 'a' then 'b', and forDigit yields lowercase letters.
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
