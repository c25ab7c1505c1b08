/*
 * Uploads a queue of local files one at a time through the Qiniu UploadManager, asking the
 * TokenBase for a fresh token and key before each file. doUpload calls mToken.update(), and the
 * token source answers through onUpdateSuccess or onUpdateError. Each successful upload calls
 * update() again while files remain. Progress, completion and errors go to the optional
 * UploadListener, and a failed token request or upload clears the whole queue.
 */
package com.renvozo.mobile.club.data;

import android.content.Context;
import android.util.Log;

import com.renvozo.mobile.club.author.MtYunToken;
import com.renvozo.mobile.club.author.QiNiuToken;
import com.renvozo.mobile.club.author.TokenBase;
import com.renvozo.mobile.club.author.UpYunToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MeituUpload implements TokenBase.Callback{

	public interface UploadListener{
		void onUploadComplete(String key, MeituUploadResult response);
		void onUploadProgress(String key, double percent);
		void onUploadError(String key, int errorCode, String error);
	}

	public static final String TAG = "MeituUpload";

	private UploadManager mUploadManager = null;
	private TokenBase mToken = null;
	private ArrayList<File> mFile = new ArrayList<File>();
	private boolean mUploading = false;
	private boolean isCancelled = false;
	
	private UploadListener listener = null;
	
	public MeituUpload(Context context, TokenBase token){
		String host = System.getProperty("http.proxyHost");
		// A proxy is used only when the http.proxyHost system property is non-empty. The port
		// defaults to 80, and a non-numeric port makes parseInt throw.
		mUploadManager = (host == null || host.length() == 0) ? new UploadManager()
				: new UploadManager(new Configuration.Builder().proxy(new com.qiniu.android.http.Proxy(host,
						Integer.parseInt(System.getProperty("http.proxyPort", "80")), "", "")).build());
		mToken = token;
		mToken.setCallback(this);
	}
	
	// 添加待上传的图片
	public void addFile(File f){
		// Null or missing files are only logged. A file already queued (File.equals compares
		// paths) is not added twice.
		if ((f == null)||(!f.exists())){
			Log.e(TAG, "file not exists! file: " + f);
		} else {
			if (!mFile.contains(f)){
				mFile.add(f);
			}
		}
	}
	
	public void doUpload(){
		mToken.update();
	}
	
	public void cancel(){
		isCancelled = true;
	}
	
	public UploadListener getListener() {
		return listener;
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onUpdateSuccess(MtYunToken meitu, QiNiuToken qiniu, UpYunToken upyun) {
		// These early returns, like the upyun-only case below, log without notifying the listener.
		if (((meitu == null)&&(qiniu == null)&&(upyun == null))
				||(mFile.size() <= 0)){
			Log.e(TAG, "Get null upload token or No files for upload...");
			return;
		}
		String token = null;
		String key = null;
		// A meitu token is preferred when a qiniu token is also present.
		if (meitu != null){
			token = meitu.getToken();
			key = meitu.getKey();
		} else if (qiniu != null){
			token = qiniu.getToken();
			key = qiniu.getKey();
		} else {
			Log.e(TAG, "Get upyun upload token is not support now...");
			return;
		}
		// Resetting here drops any cancel() made before the token arrived, so cancel() only stops
		// the upload started below.
		isCancelled = false;
		mUploading = true;
		// remove(0) takes the oldest file, keeping the order of addFile calls.
		mUploadManager.put(mFile.remove(0), key, token, new UpCompletionHandler(){

			@Override
			public void complete(String key, ResponseInfo info,
					JSONObject response) {
				
				Log.i(TAG, info == null?"null info":info.toString());
				Log.i(TAG, response == null?"null response":response.toString());

				mUploading = false;
				// On failure the rest of the queue is dropped.
				if (!info.isOK()) {
					mFile.clear();
					if (listener != null){
						listener.onUploadError(key, info.statusCode, info.error);
					}
					return;
				}
				if (listener != null){
					listener.onUploadComplete(key, new MeituUploadResult(key, response));
				}

				// The next token re-enters onUpdateSuccess for the next file.
				if (mFile.size() > 0){
					mToken.update();
				}
			}
		}, new UploadOptions(null, null, false, new UpProgressHandler(){

			@Override
			public void progress(String key, double percent) {
				Log.i(TAG, key + ": " + percent);
				if (listener != null){
					listener.onUploadProgress(key, percent);
				}
			}
			
		}, new UpCancellationSignal(){

			@Override
			public boolean isCancelled() {
				return isCancelled;
			}
			
		}));
	}

	@Override
	public void onUpdateError(int error, String message) {
		mFile.clear();
		if (listener != null) {
			listener.onUploadError(null, error, message);
		}
	}

}
