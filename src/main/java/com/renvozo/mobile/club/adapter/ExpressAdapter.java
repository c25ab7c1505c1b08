/*
 * Lists the tracking events of a shipment, each row with a time and a remark, and marks the final
 * row with its own text colour and a leading point drawable.
 */
package com.renvozo.mobile.club.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.data.ExpressInfo;

import java.util.ArrayList;
import java.util.List;

public class ExpressAdapter extends BaseAdapter {
	private List<ExpressInfo> mInfoList = new ArrayList<ExpressInfo>();
	private Context mContext;

	public ExpressAdapter(Context pContext, List<ExpressInfo> pList) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.express_item, null);
			viewholder.timeTxt = (TextView) convertView
					.findViewById(R.id.express_time_txt);
			viewholder.remarkTxt = (TextView) convertView
					.findViewById(R.id.express_remark);
			// Captures the layout's original time colour once, at inflate time, so the row can be
			// restored to it later.
			viewholder.timeColor = viewholder.timeTxt.getTextColors();
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		ExpressInfo expressInfo = mInfoList.get(position);
		viewholder.timeTxt.setText(expressInfo.getAcceptTime());
		viewholder.remarkTxt.setText(expressInfo.getRemark());
		// Only the row at the end of the list gets the highlight; with five events, only position
		// 4 does.
		if (position == mInfoList.size() - 1) {
			viewholder.timeTxt.setTextColor(mContext.getResources().getColor(
					R.color.express_last_color));
			viewholder.timeTxt
					.setCompoundDrawablesWithIntrinsicBounds(mContext
									.getResources().getDrawable(
											R.drawable.point_after), null, null,
							null);
		} else {
			// A recycled view may have been the last row before. Resetting the colour and clearing
			// the drawable keeps the highlight off other rows.
			viewholder.timeTxt.setTextColor(viewholder.timeColor);
			viewholder.timeTxt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		return convertView;
	}

	class ViewHolder {
		TextView timeTxt;
		TextView remarkTxt;
		ColorStateList timeColor;
	}
}
