/*
 * Shows a list of shipping addresses, each row with consignee, phone, a joined address line,
 * postcode, a default flag, and edit and delete buttons. Edit starts EditAddressActivity with the
 * row's AddressInfo. Delete hands the row's id to a ShowAdressDataHttp helper, which the
 * constructor registers this adapter with as callback. When the helper reports success,
 * onDeleteSuccess removes the matching entry and redraws, changing the list the caller passed in.
 */
package com.renvozo.mobile.club.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.author.ShowAdressDataHttp;
import com.renvozo.mobile.club.data.AddressInfo;
import com.renvozo.mobile.club.ui.EditAddressActivity;
import com.renvozo.mobile.club.util.MeiosUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressListAdapter extends BaseAdapter implements
        ShowAdressDataHttp.OnAddressInterface {
	/**
	 * Replaced by the caller's list in the constructor, so the adapter and the caller share one
	 * list and removals made here are visible to the caller.
	 */
	private List<AddressInfo> mAddressList = new ArrayList<AddressInfo>();
	private Context mContext;
	private ShowAdressDataHttp mShowAdressDataHttp;

	public AddressListAdapter(Context pContext, List<AddressInfo> pList) {
		this.mContext = pContext;
		mAddressList = pList;
		mShowAdressDataHttp = new ShowAdressDataHttp(mContext);
		mShowAdressDataHttp.setCallback(this);
	}

	@Override
	public int getCount() {
		return mAddressList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAddressList == null ? null : mAddressList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; getItemAddressId gives the address's own id.
		return 0;
	}

	public String getItemAddressId(int position) {
		return mAddressList == null ? null : mAddressList.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.address_item, null);
			viewholder.isDefaultCbx = (CheckBox) convertView
					.findViewById(R.id.address_is_default_cbx);
			viewholder.nameTxt = (TextView) convertView
					.findViewById(R.id.address_name);
			viewholder.phoneTxt = (TextView) convertView
					.findViewById(R.id.address_phone);
			viewholder.addressTxt = (TextView) convertView
					.findViewById(R.id.address_address);
			viewholder.postcodeTxt = (TextView) convertView
					.findViewById(R.id.address_postcode);
			viewholder.editBtn = (Button) convertView
					.findViewById(R.id.address_edit_btn);
			viewholder.deleteBtn = (Button) convertView
					.findViewById(R.id.address_delete_btn);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		AddressInfo addressInfo = mAddressList.get(position);
		viewholder.nameTxt.setText(addressInfo.getConsigneeName());
		viewholder.phoneTxt.setText(addressInfo.getPhone());
		// Province, city, district and street are joined with no separator, so parts A, B, C and D
		// show as ABCD.
		viewholder.addressTxt.setText(addressInfo.getProvinceName()
				+ addressInfo.getCityName() + addressInfo.getDistrictName()
				+ addressInfo.getStreet());
		// Appending an empty string makes the value text, so setText always takes its CharSequence
		// form rather than reading a number as a resource id.
		viewholder.postcodeTxt.setText(addressInfo.getPostcode() + "");
		// Only the exact string "1" checks the box; any other value leaves it unchecked.
		viewholder.isDefaultCbx.setChecked(addressInfo.getIsDefault().equals(
				"1") ? true : false);
		// New listeners are attached on every bind so a recycled row acts on the item it now
		// shows, not the one it was built for.
		viewholder.editBtn.setOnClickListener(new EditListener(position,
				addressInfo));
		viewholder.deleteBtn.setOnClickListener(new DeleteListener(position,
				addressInfo));
		return convertView;
	}

	class ViewHolder {
		CheckBox isDefaultCbx;
		TextView nameTxt;
		TextView phoneTxt;
		TextView addressTxt;
		TextView postcodeTxt;
		Button editBtn;
		Button deleteBtn;
	}

	private void deleteAddress(String pId) {
		mShowAdressDataHttp.setAddressID(pId);
		mShowAdressDataHttp.deleteAddress();
	}

	private class EditListener implements View.OnClickListener {
		int mPosition;
		AddressInfo mAddressInfo;

		public EditListener(int inPosition, AddressInfo addressInfo) {
			mPosition = inPosition;
			mAddressInfo = addressInfo;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, EditAddressActivity.class);
			Bundle bundle = new Bundle();
			// The AddressInfo goes in as a Serializable extra under the key "addressInfo"; the
			// edit screen must read it with that key.
			bundle.putSerializable("addressInfo", mAddressInfo);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	}

	private class DeleteListener implements View.OnClickListener {
		int mPosition;
		AddressInfo mAddressInfo;

		public DeleteListener(int inPosition, AddressInfo addressInfo) {
			mPosition = inPosition;
			mAddressInfo = addressInfo;
		}

		@Override
		public void onClick(View v) {
			String itemAddressId = mAddressInfo.getId();
			// Nothing is removed here; the row goes away only when the request reports success
			// through onDeleteSuccess.
			deleteAddress(itemAddressId);
		}
	}

	@Override
	public void onShowSuccess(List<AddressInfo> pList) {

	}

	@Override
	public void onShowFailed(int errorCode, String errorMessage) {

	}

	@Override
	public void onCreateSuccess() {

	}

	@Override
	public void onCreateFailed(int errorCode, String errorMessage) {

	}

	@Override
	public void onDeleteSuccess(String pID) {
		MeiosUtils.showToast(mContext, R.string.delete_address_success);
		// Entries are matched by id rather than by the clicked position, so the right entry is
		// found even if positions have shifted since the click.
		if (mAddressList.size() >= 1) {
			for (int i = 0; i < mAddressList.size(); i++) {
				if (mAddressList.get(i).getId().equals(pID)) {
					mAddressList.remove(i);
					notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDeleteFailed(int errorCode, String errorMessage) {
		// Shows the message text returned with the failure and leaves the list as it was.
		MeiosUtils.showToast(mContext, errorMessage);
	}

	@Override
	public void onUpdateFailed(int errorCode, String errorMessage) {

	}

	@Override
	public void onUpdateSuccess(int pID) {

	}
}
