/*
 * Subclasses implement update to fetch upload tokens and report them through mCallback, so
 * setCallback must be called before update.
 */
package com.renvozo.mobile.club.author;

/**
 * 上传凭证的获取: update() 取到凭证后通过 Callback 交给上传者
 */
public abstract class TokenBase
{
	protected Callback mCallback = null;

	public void setCallback(Callback pCallback) {
		mCallback = pCallback;
	}

	public abstract void update();

	public interface Callback {
		void onUpdateSuccess(MtYunToken meitu, QiNiuToken qiniu, UpYunToken upyun);

		void onUpdateError(int error, String message);
	}
}
