/*
 * Reads pic and original_pic from an upload response and keeps null for a missing key or a null
 * response. ok requires both URLs, so a single missing URL makes the result a failure.
 */
package com.renvozo.mobile.club.data;

import org.json.JSONObject;

public class MeituUploadResult {
	protected String pic = null;
	protected String original_pic = null;
	
	public MeituUploadResult(String reqid, JSONObject response){
		if (response != null){
			pic = response.optString("pic", null);
			original_pic = response.optString("original_pic", null);
		}
	}
	
	public MeituUploadResult(int statusCode, Exception e){
		
	}
	
	public String getPic(){
		return pic;
	}
	
	public String getOriginalPic(){
		return original_pic;
	}
	
	public boolean ok(){
		return ((original_pic != null)&&(pic != null));
	}
}
