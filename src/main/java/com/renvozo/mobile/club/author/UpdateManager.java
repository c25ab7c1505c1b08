/*
 * Shows an update prompt built from UpdateAppInfo. Choosing update dismisses the prompt, opens a
 * non-cancelable progress dialog, and downloads the package on a background thread to club.apk in
 * the external cache directory. The thread posts progress and the result to a main-looper Handler,
 * and the result step closes the dialog and then either shows a network-error toast or starts the
 * package installer intent. showProgressDialog must run before download, because postProgress and
 * finish use the dialog and bar it creates.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.data.UpdateAppInfo;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.view.MeituAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 提示更新, 下载安装包(显示进度)并打开安装界面
 */
public class UpdateManager {
	private final static String TAG = "UpdateManager";

	private Context mContext;
	private UpdateAppInfo mInfo;
	/**
	 * Bound to the main looper, so progress and result posts from the download thread run on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private MeituAlertDialog mProgressDialog;
	private ProgressBar mProgressBar;

	public UpdateManager(Context pContext, UpdateAppInfo pInfo) {
		mContext = pContext;
		mInfo = pInfo;
	}

	/** 显示更新提示框 */
	public void update() {
		final MeituAlertDialog dialog = new MeituAlertDialog(mContext);
		dialog.setDialogTitle(mContext.getString(R.string.soft_update_title));
		dialog.addTextView(mContext.getString(R.string.soft_update_info, mInfo.getInfo()), false);
		// Touching outside does not close the prompt; each of the two buttons dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setNegativeButton(mContext.getString(R.string.soft_update_later), new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton(mContext.getString(R.string.soft_update_updatebtn), new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				dialog.dismiss();
				// The progress dialog is created before the thread starts, because the first
				// progress post already uses mProgressBar.
				showProgressDialog();
				download();
			}
		});
		dialog.show();
	}

	private void showProgressDialog() {
		mProgressDialog = new MeituAlertDialog(mContext);
		mProgressDialog.setDialogTitle(mContext.getString(R.string.soft_updating));
		// Not cancelable, so the dialog stays open until finish dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressBar = mProgressDialog.getProgressBar();
		mProgressBar.setVisibility(View.VISIBLE);
		// A maximum of 100 matches the percentages that postProgress sends.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mProgressDialog.show();
	}

	/** 在后台线程下载到缓存目录的 club.apk */
	private void download() {
		// Fixed file name, so each download overwrites the previous package.
		final File apk = new File(mContext.getExternalCacheDir(), "club.apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(mInfo.getUrl()).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					// getContentLength returns -1 when the length is unknown. In that case no
					// progress is posted during the loop, and the bar jumps from 0 to 100 at the
					// end.
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					try {
						byte[] buffer = new byte[8192];
						long read = 0;
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							read += n;
							if (total > 0) {
								// read is a long so that read * 100 cannot overflow int;
								// 31,457,280 bytes × 100 would. For example, 4,000,000 of
								// 8,000,000 bytes posts 50.
								postProgress((int) (read * 100 / total));
							}
						}
					} finally {
						// The streams are closed even when a read or write throws, before the
						// outer catch handles the failure.
						out.close();
						in.close();
					}
					postProgress(100);
					finish(apk);
				} catch (Exception e) {
					Log.e(TAG, "download failed", e);
					// Any failure removes the partial file, and finish(null) reports it.
					apk.delete();
					finish(null);
				} finally {
					if (conn != null) {
						// Runs on success and on failure, so the connection is always released.
						conn.disconnect();
					}
				}
			}
		}, "club-apk-download").start();
	}

	private void postProgress(final int pProgress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setProgress(pProgress);
			}
		});
	}

	/** 下载结束: pApk 为 null 表示失败 */
	private void finish(final File pApk) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				if (pApk == null) {
					MeiosUtils.showToast(mContext, R.string.volley_network_error);
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The Android package MIME type makes the system offer the installer.
				// FLAG_ACTIVITY_NEW_TASK lets mContext start the activity even when it is not an
				// Activity.
				intent.setDataAndType(Uri.fromFile(pApk), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
	}
}
