package com.renvozo.mobile.club.util;

import java.security.MessageDigest;

public class MeiosSecurity {

	/**
	 * MD5 of the string's UTF-8 bytes, as lowercase hex
	 */
	public static String getMD5String(String pContent) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return MeiosUtils.toHexString(md5.digest(pContent.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
