/*
 * Shows a grid of picked images for upload followed by an add tile, with a cancel mark on each
 * image and a failed mark where the item's check flag is set. Cancelling removes the item from the
 * shared path list, redraws the grid, and sends the remaining count to the caller's Handler. Each
 * image is loaded by a BitmapLoadTask started from decodeImager.
 */
package com.renvozo.mobile.club.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.data.UploadItem;
import com.renvozo.mobile.club.imageloader.BitmapLoadTask;

import java.util.List;

public class UploadAdapter extends BaseAdapter {
	private Context mContext;
	private List<UploadItem> mPathList;
	private Handler mHandler;
	/**
	 * A value of -1 means no limit; the limit is set through setMaxCount.
	 */
	private int mMaxCount = -1;

	public UploadAdapter(Context pContext, List<UploadItem> pathList,
			Handler pHandler) {
		mContext = pContext;
		mPathList = pathList;
		mHandler = pHandler;
	}

	@Override
	public int getCount() {
		// One extra slot holds the add tile, capped at mMaxCount. With a limit of 9, three images
		// give 4 slots but nine images give 9, so the add tile at position 9 is never shown.
		return (mMaxCount == -1) ? mPathList.size() + 1
				: ((mPathList.size() + 1) >= mMaxCount) ? mMaxCount : mPathList
						.size() + 1;
	}

	public void setMaxCount(int pMaxCount) {
		mMaxCount = pMaxCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated for every position; convertView is not reused.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.upload_image, null);
		ImageView imageview = (ImageView) view.findViewById(R.id.image);
		ImageView uploadCancle = (ImageView) view
				.findViewById(R.id.upload_cancle);
		ImageView uploadFailed = (ImageView) view
				.findViewById(R.id.upload_failed);
		if (position == mPathList.size()) {
			imageview.setImageResource(R.drawable.icon_add_pic_unfocused);
			uploadCancle.setVisibility(View.GONE);
			uploadFailed.setVisibility(View.GONE);
		} else {
			uploadCancle.setVisibility(View.VISIBLE);
			decodeImager(position, imageview);
			if (mPathList.get(position).isCheck()) {
				uploadFailed.setVisibility(View.VISIBLE);
			} else {
				uploadFailed.setVisibility(View.GONE);
			}
		}
		uploadCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPathList.remove(position);
				notifyDataSetChanged();
				Message msg = new Message();
				// The message carries only the new item count, boxed as an Integer in obj.
				msg.obj = mPathList.size();
				mHandler.sendMessage(msg);
			}
		});
		return view;
	}

	/**
	 * 从文件中读取图片
	 */
	private void decodeImager(int position, ImageView imageview) {
		String file = mPathList.get(position).getFilePath();
		boolean isString = false;
		// A path starting with "/" is used as given; anything else is treated as a name under the
		// app's files directory.
		if (file.startsWith("/")) {
			isString = true;
		} else {
			file = mContext.getFilesDir() + "/" + file;
		}
		BitmapLoadTask task = new BitmapLoadTask(imageview, isString);
		task.execute(new String[] { file });
	}
}
