package com.renvozo.mobile.club.util;

public class Constant {

	/** true: the release servers, false: the pre-release servers (see ui.DebugSettings) */
	public static boolean DEBUG = true;

	public static final String CLUB_URL = "https://club.api.example/";
	public static final String CLUB_PRE_URL = "http://preclub.api.example/";
}
