/*
 * Maps image URLs to files in one cache directory, placed under external storage when it is
 * mounted and under the app cache directory otherwise. getInstance keeps the first instance.
 */
package com.renvozo.mobile.club.imageloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OnlineImageFileCache {
	private File mCacheDirCanClean;
	private Context mContext;
	public static OnlineImageFileCache mInstance;

	// 获取实例
	public static OnlineImageFileCache getInstance(Context pContext) {
		if (null == mInstance) {
			mInstance = new OnlineImageFileCache(pContext);
		}
		return mInstance;
	}

	public OnlineImageFileCache(Context pContext) {
		mContext = pContext;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mCacheDirCanClean = new File(
					Environment.getExternalStorageDirectory(),
					".meitu.club.temp/cache");

		} else {
			// With storage unmounted and a null context the directory stays null, and exists()
			// below throws.
			if (pContext != null) {
				mCacheDirCanClean = new File(pContext.getCacheDir(),
						".meitu.club.temp/cache");
			}
		}

		if (!mCacheDirCanClean.exists()) {
			mCacheDirCanClean.mkdirs();
		}
	}

	// 获取特定url，生成的文件名
	public File getFile(String pUrl) {
		// The name is the URL's hashCode in decimal, possibly negative, so URLs with equal hashes
		// share a file. Nothing is created here.
		String filename = String.valueOf(pUrl.hashCode());
		File f = new File(mCacheDirCanClean, filename);
	
		return f;
	}

	// 删除已下载文件
	public boolean removeFile(String pUrl) {
		String filename = String.valueOf(pUrl.hashCode());
		File f = new File(mCacheDirCanClean, filename);
		return f.delete();
	}
}
