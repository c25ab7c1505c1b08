/*
 * Lists the activities a user has joined, each with its image and a status icon and label chosen
 * from its numeric status. Row clicks are turned off. The logistics area opens ExpressActivity
 * with the waybill number and express type. The image opens MeituDetailActivity for the activity
 * when it is still shown, and otherwise shows a toast that it has ended.
 */
package com.renvozo.mobile.club.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.data.ActivitiesInfo;
import com.renvozo.mobile.club.imageloader.OnlineImageLoader;
import com.renvozo.mobile.club.ui.ExpressActivity;
import com.renvozo.mobile.club.ui.MeituDetailActivity;
import com.renvozo.mobile.club.util.MeiosUtils;

import java.util.ArrayList;
import java.util.List;

public class JoinAdapter extends BaseAdapter {
	private Context mContext;
	private List<ActivitiesInfo> mInfoList = new ArrayList<ActivitiesInfo>();

	public JoinAdapter(Context pContext, List<ActivitiesInfo> pList) {
		this.mContext = pContext;
		mInfoList = pList;
	}

	@Override
	public int getCount() {
		return mInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfoList == null ? null : mInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so the list's own item clicks never fire; all input goes through
		// the listeners set in getView.
		return false;
	}

	public String getActivityId(int position) {
		// Returns null only when there is no list; a position outside the list still throws.
		return mInfoList == null ? null : mInfoList.get(position)
				.getActivityId();
	}

	public String getActivityName(int position) {
		return mInfoList == null ? null : mInfoList.get(position)
				.getActivityName();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.join_item, null);
			viewholder.joinImg = (ImageView) convertView
					.findViewById(R.id.join_imageview);
			viewholder.joinLogBtn = convertView
					.findViewById(R.id.join_item_logistics_area);
			viewholder.joinStatusImg = (ImageView) convertView
					.findViewById(R.id.join_status_img);
			viewholder.joinStatusTxt = (TextView) convertView
					.findViewById(R.id.join_status_txt);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		final ActivitiesInfo activitiesInfo = mInfoList.get(position);
		// The image is loaded from the activity's image address, with icon_default passed as the
		// default drawable.
		OnlineImageLoader.getInstance(mContext).displayImage(
				viewholder.joinImg, activitiesInfo.getActivityImg(),
				R.drawable.icon_default, false, 0);
		// Statuses 2 and 5 use the not-passed icon and hide the logistics area. A value outside 0
		// to 5 changes nothing, so a recycled row keeps whatever it last showed.
		switch (activitiesInfo.getStatus()) {// 0.已中奖待发货 1.已领取 2.报名审核中 3.已发货 4.已收获
		//             5.审核不通过
		case 0:
			viewholder.joinStatusImg
					.setBackgroundResource(R.drawable.join_status_passed);
			viewholder.joinStatusTxt.setText(mContext.getResources().getString(
					R.string.join_passed));
			viewholder.joinLogBtn.setVisibility(View.VISIBLE);
			break;
		case 1:
			viewholder.joinStatusImg
					.setBackgroundResource(R.drawable.join_status_passed);
			viewholder.joinStatusTxt.setText(mContext.getResources().getString(
					R.string.getted));
			viewholder.joinLogBtn.setVisibility(View.VISIBLE);
			break;
		case 2:
			viewholder.joinStatusImg
					.setBackgroundResource(R.drawable.join_status_not_passed);
			viewholder.joinStatusTxt.setText(mContext.getResources().getString(
					R.string.reviewing));
			viewholder.joinLogBtn.setVisibility(View.GONE);
			break;
		case 3:
			viewholder.joinStatusImg
					.setBackgroundResource(R.drawable.join_status_passed);
			viewholder.joinStatusTxt.setText(mContext.getResources().getString(
					R.string.shipped));
			viewholder.joinLogBtn.setVisibility(View.VISIBLE);
			break;
		case 4:
			viewholder.joinStatusImg
					.setBackgroundResource(R.drawable.join_status_passed);
			viewholder.joinStatusTxt.setText(mContext.getResources().getString(
					R.string.received));
			viewholder.joinLogBtn.setVisibility(View.VISIBLE);
			break;
		case 5:
			viewholder.joinStatusImg
					.setBackgroundResource(R.drawable.join_status_not_passed);
			viewholder.joinStatusTxt.setText(mContext.getResources().getString(
					R.string.join_not_passed));
			viewholder.joinLogBtn.setVisibility(View.GONE);
			break;
		}
		// Listeners are rebuilt on each bind and capture the final activitiesInfo, so a recycled
		// row acts on the item now at its position.
		viewholder.joinLogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ExpressActivity.class);
				// The values are sent under the keys "waybill" and "express_type"; the receiving
				// screen needs the same keys to read them.
				intent.putExtra("waybill", activitiesInfo.getExpressNo());
				intent.putExtra("express_type",
						activitiesInfo.getExpressType());
				mContext.startActivity(intent);
			}
		});
		viewholder.joinImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int isShow = activitiesInfo.getIsShow();
				// Only an isShow of exactly 1 opens the detail screen; any other value shows the
				// activity_end toast.
				if (isShow == 1) {
					Intent intent = new Intent(mContext,
							MeituDetailActivity.class);
					intent.putExtra("title", getActivityName(position));
					// The stored string id is parsed with Integer.valueOf, so a non-numeric id
					// throws NumberFormatException here.
					intent.putExtra("id", Integer.valueOf(getActivityId(position)));
					mContext.startActivity(intent);
				} else {
					MeiosUtils.showToast(mContext, R.string.activity_end);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView joinImg;
		ImageView joinStatusImg;
		TextView joinStatusTxt;
		View joinLogBtn;
	}
}
