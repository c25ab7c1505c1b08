/*
 * Keeps the signed-in account in the private "user" SharedPreferences file and loads a captcha
 * image for it. saveAccountToSp writes each UserInfo field under its own key, readAccountFromSp
 * rebuilds a UserInfo from the same keys, and deleteAccountFromSp removes them. The three methods
 * must use identical key strings, or a field is silently lost or left behind. prepareUserData
 * publishes whatever readAccountFromSp returns, which may be null, as the current user in
 * GlobalData.
 */
package com.renvozo.mobile.club.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.imageloader.OnlineImageLoader;
import com.renvozo.mobile.club.oauth.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class MeituClubUtils {

	private static final String TAG = "MeituClubUtils";

	/**
	 * 将Userinfo保存到Sp
	 * 
	 * @param pContext
	 * @param pInfo
	 */
	public static void saveAccountToSp(Context pContext, UserInfo pInfo) {
		// The file name "user" and MODE_PRIVATE must match in all three account methods so they
		// see the same store.
		SharedPreferences sp = pContext
				.getSharedPreferences("user", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("access_token", pInfo.getmAccessToken());
		editor.putInt("expires_at", pInfo.getExpires_at());
		editor.putInt("id", pInfo.getId());
		editor.putString("name", pInfo.getName());
		editor.putString("realname", pInfo.getRealName());
		editor.putString("avatar",pInfo.getAvatar());
		
		editor.putString("avatar_cache", pInfo.getAvatarCache());
		editor.putString("birthday", pInfo.getBirthday());
		editor.putInt("gender", pInfo.getGender());
		editor.putString("provine", pInfo.getProvine());
		editor.putString("city", pInfo.getCity());
		editor.putInt("countryid", pInfo.getCountry_id());
		editor.putInt("provinceid", pInfo.getProvince_id());
		editor.putInt("cityid", pInfo.getCity_id());
		editor.putString("address", pInfo.getAddress());
		editor.putString("email", pInfo.getEmail());
		editor.putString("phone", pInfo.getPhone());
		editor.putString("phone_cc", pInfo.getPhone_cc());
		editor.putInt("is_verified", pInfo.getIs_verified());
		editor.putString("created_at", pInfo.getCreated_at());
		editor.putInt("is_auto_name", pInfo.getIs_auto_name());
		
		// commit() writes synchronously before returning, so a readAccountFromSp called right
		// after sees the new values.
		editor.commit();
	}

	public static UserInfo readAccountFromSp(Context pContext) {

		UserInfo info = null;
		SharedPreferences sp = pContext
				.getSharedPreferences("user", Context.MODE_PRIVATE);

		// The access token decides whether an account exists: if it is absent, the method returns
		// null and no other key is read.
		String accessToken = sp.getString("access_token", null);
		if (accessToken == null)
			return info;

		info = new UserInfo();
		info.setmAccessToken(accessToken);
		// Missing int keys come back as -1 and missing strings as null, so -1 marks a field that
		// was never saved.
		info.setExpires_at(sp.getInt("expires_at", -1));
		info.setId(sp.getInt("id", -1));
		info.setName(sp.getString("name", null));
		info.setRealName(sp.getString("realname", null));
		info.setAvatar(sp.getString("avatar", null));
		
		info.setAvatarCache(sp.getString("avatar_cache", null));
		info.setBirthday(sp.getString("birthday", null));
		info.setGender(sp.getInt("gender", -1));
		info.setProvine(sp.getString("provine", null));
		info.setCity(sp.getString("city", null));
		info.setCountry_id(sp.getInt("countryid", -1));
		info.setProvince_id(sp.getInt("provinceid", -1));
		info.setCity_id(sp.getInt("cityid", -1));
		info.setAddress(sp.getString("address", null));
		info.setEmail(sp.getString("email", null));
		info.setPhone(sp.getString("phone", null));
		info.setPhone_cc(sp.getString("phone_cc", null));
		info.setIs_verified(sp.getInt("is_verified", -1));
		info.setCreated_at(sp.getString("created_at", null));
		info.setIs_auto_name(sp.getInt("is_auto_name", -1));

		return info;

	}

	/**
	 * Only the listed keys are removed; any other key in the "user" file survives, and once
	 * "access_token" is gone readAccountFromSp returns null.
	 */
	public static void deleteAccountFromSp(Context pContext) {
		SharedPreferences sp = pContext
				.getSharedPreferences("user", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.remove("access_token");
		editor.remove("expires_at");
		editor.remove("id");
		editor.remove("name");
		editor.remove("realname");
		editor.remove("avatar");
		editor.remove("avatar_cache");
		editor.remove("birthday");
		editor.remove("gender");
		editor.remove("provine");
		editor.remove("city");
		editor.remove("countryid");
		editor.remove("provinceid");
		editor.remove("cityid");
		editor.remove("address");
		editor.remove("email");
		editor.remove("phone");
		editor.remove("phone_cc");
		editor.remove("is_verified");
		editor.remove("created_at");
		editor.remove("is_auto_name");

		editor.commit();
	}
	
	/**
	 * 根据用户是否登录，准备用户数据
	 */
	public static void prepareUserData(Context pContext) {

		// A null result means nobody is signed in, and that null is stored in GlobalData as the
		// user.
		UserInfo info = readAccountFromSp(pContext);
		GlobalData.getInstance().setUser(info);
	}
	
	
	/**
	 * 加载验证码图片
	 * @param pContext
	 * @param pCaptchaImgVi
	 */
	public static void loadCaptchaImage(Context pContext, ImageView pCaptchaImgVi){
		// These pairs become the query string of the captcha URL through MeiosUtils.appendUrl.
		Map<String, String> pair = new HashMap<String, String>();
		pair.put("lang",MeiosUtils.getLanguage_ext() );
		pair.put("uuid",MeiosUtils.getIMEI(pContext) );
		pair.put("source", "303100");
		pair.put("version", MeiosUtils.getAppVersionStr(pContext) );

		String url = "http://preid.api.vendor.example/v2/common/appcaptcha";
		// When Constant.DEBUG is true, the second host replaces the first; the path is the same.
		if (Constant.DEBUG) {
			url = "http://id.api.vendor.example/v2/common/appcaptcha";
		}
		url = MeiosUtils.appendUrl(url, pair);
		OnlineImageLoader.getInstance(pContext).loadCaptchaImg(pCaptchaImgVi, url);
		
	}

}
