/*
 * Shows vote options either as selectable rows with a checkbox or, in result mode, with each
 * option's ticket count instead. Checked state lives in a SparseBooleanArray keyed by the option's
 * id rather than by row position. The getters turn that state into a count, a list of ids, or a
 * comma-separated id string for the caller to submit.
 */
package com.renvozo.mobile.club.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.data.VoteItemsInfo;

import java.util.ArrayList;
import java.util.List;

public class DetailVoteAdapter extends BaseAdapter {
	private Context mContext;
	private List<VoteItemsInfo> mVoteItemsList = new ArrayList<VoteItemsInfo>();
	/**
	 * Ids that were never set read as false.
	 */
	private SparseBooleanArray mCheckStates = new SparseBooleanArray();
	private boolean mIsShowResult = false;
	private String mVoteNumFormat;

	public DetailVoteAdapter() {

	}

	public DetailVoteAdapter(Context pContext, List<VoteItemsInfo> pList) {
		mContext = pContext;
		mVoteItemsList = pList;
		// The format string is read once here and filled with each option's ticket count in
		// getView.
		mVoteNumFormat = pContext.getResources().getString(R.string.detail_vote_num);
	}

	@Override
	public int getCount() {
		return mVoteItemsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mVoteItemsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the option's own id, or -1 for a position outside the list.
		if (mVoteItemsList != null && position >= 0
				&& position < mVoteItemsList.size()) {
			return mVoteItemsList.get(position).getId();
		} else {
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.detail_items_layout, null);
			viewHolder.mCheckBtn = (CheckBox) convertView.findViewById(R.id.detail_items_raobtn);
			viewHolder.mTitleText = (TextView) convertView.findViewById(R.id.detail_items_title_txt);
			viewHolder.mTicketsText = (TextView) convertView.findViewById(R.id.detail_items_tickets_txt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The mode is applied on every bind, so a change made through setIsShowResult reaches a
		// row only when that row is next drawn.
		if (mIsShowResult) {
			viewHolder.mCheckBtn.setVisibility(View.GONE);
			viewHolder.mTicketsText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mCheckBtn.setVisibility(View.VISIBLE);
			viewHolder.mTicketsText.setVisibility(View.GONE);
		}
		if (mVoteItemsList != null) {
			VoteItemsInfo voteItemsInfo = mVoteItemsList.get(position);
			viewHolder.mTitleText.setText(voteItemsInfo.getName());
			viewHolder.mTicketsText.setText(String.format(mVoteNumFormat, voteItemsInfo.getTickets()));
			viewHolder.mCheckBtn.setChecked(mCheckStates.get(voteItemsInfo.getId()));
		}
		return convertView;
	}
	
	public void setIsShowResult(boolean pIsShowResult) {
		mIsShowResult = pIsShowResult;
	}

	public void setCheckBox(int pId, boolean pChecked) {
		mCheckStates.put(pId, pChecked);
	}

	public boolean isChecked(int pPos) {
		boolean isChecked = false;
		if (mVoteItemsList != null && pPos >= 0
				&& pPos < mVoteItemsList.size()) {
			VoteItemsInfo voteItemsInfo = mVoteItemsList.get(pPos);
			int appId = voteItemsInfo.getId();
			isChecked = mCheckStates.get(appId);
		}
		return isChecked;
	}

	public int getCheckedItemsCount() {
		List<String> idLists = getCheckedItemsList();
		return idLists.size();
	}

	public ArrayList<String> getCheckedItemsList() {
		ArrayList<String> checkedItemsList = new ArrayList<String>();
		// SparseBooleanArray keeps its keys in ascending order, so ids come out sorted; entries
		// set to false and negative ids are left out.
		for (int i = 0; i < mCheckStates.size(); i++) {
			boolean state = mCheckStates.valueAt(i);
			int appId = mCheckStates.keyAt(i);
			if (state && appId >= 0) {
				checkedItemsList.add(String.valueOf(appId));
			}
		}
		return checkedItemsList;
	}

	public String getCheckIdString() {
		StringBuffer string = new StringBuffer();
		String idString = null;
		// Joins the ids whose state is true with commas and trims the trailing comma after each
		// one. For example, states 3 true, 5 false and 7 true give "3,7". If none is true the
		// result stays null, not an empty string.
		for (int i = 0; i < mCheckStates.size(); i++) {
			boolean state = mCheckStates.valueAt(i);
			if (state) {
				int keyAt = mCheckStates.keyAt(i);
				string.append(keyAt + ",");
				idString = string.substring(0, string.length() - 1);
			}
		}
		return idString;
	}

	public void setOtherCheck(int pAppId, boolean pIsCheck) {
		// Makes the choice single-select: every option in the list is set to false except the one
		// whose id is pAppId, which is set to true.
		for (int i = 0; i < mVoteItemsList.size(); i++) {
			if (mVoteItemsList.get(i).getId() != pAppId) {
				mCheckStates.put(mVoteItemsList.get(i).getId(), false);
			} else {
				mCheckStates.put(mVoteItemsList.get(i).getId(), true);
			}
		}
	}

	class ViewHolder {
		TextView mTitleText;
		TextView mTicketsText;
		CheckBox mCheckBtn;
	}
}
