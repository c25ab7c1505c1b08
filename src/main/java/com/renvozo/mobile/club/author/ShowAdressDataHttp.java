/*
 * Runs the address calls (list, create, delete and update) through ClubRequest and reports each
 * outcome on an OnAddressInterface, skipping the report when no callback is set. The setters stage
 * request data in fields: setAddressInfo feeds create and the full update, setAddressID feeds
 * delete and the default-only update, and setIsDefault feeds the default-only update. Set the
 * inputs before calling the matching method. Staged values persist for later calls on the same
 * instance.
 */
package com.renvozo.mobile.club.author;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.data.AddressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收货地址: 列表、新建、删除、修改/设为默认(address/*.json)
 */
public class ShowAdressDataHttp {
	private final static String TAG = "ShowAdressDataHttp";

	private Context mContext = null;
	private OnAddressInterface mCallback = null;
	private RequestQueue mQueue;

	/**
	 * Once set, this makes updateAddress take the full-edit branch until it is set back to null.
	 */
	private AddressInfo mAddressInfo = null;
	private String mAddressID = null;
	private String mIsDefault = null;

	public ShowAdressDataHttp(Context pContext) {
		mContext = pContext;
		mQueue = Volley.newRequestQueue(mContext);
	}

	public void setCallback(OnAddressInterface pCallback) {
		mCallback = pCallback;
	}

	/** 新建或修改时要提交的地址 */
	public void setAddressInfo(AddressInfo pAddressInfo) {
		mAddressInfo = pAddressInfo;
	}

	/** 删除或设为默认时的地址 id */
	public void setAddressID(String pAddressID) {
		mAddressID = pAddressID;
	}

	/** "1": 设为默认地址 */
	public void setIsDefault(String pIsDefault) {
		mIsDefault = pIsDefault;
	}

	public void getAdressData() {
		Map<String, String> params = new HashMap<String, String>();
		ClubRequest.send(mContext, mQueue, "address/list.json", params, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				// Each element of data becomes one AddressInfo, in server order, and the callback
				// receives the list only after the whole array has been read.
				List<AddressInfo> list = new ArrayList<AddressInfo>();
				JSONArray array = pAnswer.optJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					list.add(new AddressInfo(array.optJSONObject(i)));
				}
				if (mCallback != null) {
					mCallback.onShowSuccess(list);
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onShowFailed(pCode, pMessage);
				}
			}
		});
	}

	public void createAddress() {
		Map<String, String> params = new HashMap<String, String>();
		// createAddress needs setAddressInfo to have been called first, because putAddressFields
		// reads every field through the getters.
		putAddressFields(params, mAddressInfo);
		ClubRequest.send(mContext, mQueue, "address/create.json", params, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				if (mCallback != null) {
					mCallback.onCreateSuccess();
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onCreateFailed(pCode, pMessage);
				}
			}
		});
	}

	public void deleteAddress() {
		// The id is copied into a final local, so the success callback reports the id this request
		// deleted even if setAddressID changes before the answer arrives.
		final String id = mAddressID;
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		ClubRequest.send(mContext, mQueue, "address/delete.json", params, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				if (mCallback != null) {
					mCallback.onDeleteSuccess(id);
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onDeleteFailed(pCode, pMessage);
				}
			}
		});
	}

	/**
	 * 设置了 AddressInfo 时提交它的 id、is_default 和全部字段(编辑地址),
	 * 否则只提交 setAddressID 和 setIsDefault 的值(设为默认地址)
	 */
	public void updateAddress() {
		Map<String, String> params = new HashMap<String, String>();
		if (mAddressInfo != null) {
			// In this branch id and is_default come from the AddressInfo, so any earlier
			// setAddressID or setIsDefault value is ignored.
			params.put("id", mAddressInfo.getId());
			params.put("is_default", mAddressInfo.getIsDefault());
			putAddressFields(params, mAddressInfo);
		} else {
			params.put("id", mAddressID);
			// ClubRequest.send drops a null mIsDefault, and the request then carries only the id.
			params.put("is_default", mIsDefault);
		}
		ClubRequest.send(mContext, mQueue, "address/update.json", params, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				JSONObject data = pAnswer.optJSONObject("data");
				// The id is read from data. A missing data object or a missing id gives -1; for
				// example, {"data":{}} reports -1.
				int id = data == null ? -1 : data.optInt("id", -1);
				if (mCallback != null) {
					mCallback.onUpdateSuccess(id);
				}
			}

			@Override
			public void onError(int pCode, String pMessage) {
				if (mCallback != null) {
					mCallback.onUpdateFailed(pCode, pMessage);
				}
			}
		});
	}

	/**
	 * Province, city and district are ints sent as decimal text, so an unset code is sent as "0".
	 * Null strings are dropped later by ClubRequest.send.
	 */
	private static void putAddressFields(Map<String, String> pParams, AddressInfo pInfo) {
		pParams.put("consignee_name", pInfo.getConsigneeName());
		pParams.put("phone", pInfo.getPhone());
		pParams.put("province", String.valueOf(pInfo.getProvince()));
		pParams.put("city", String.valueOf(pInfo.getCity()));
		pParams.put("district", String.valueOf(pInfo.getDistrict()));
		pParams.put("street", pInfo.getStreet());
		pParams.put("postcode", pInfo.getPostcode());
	}

	/**
	 * Each request method reports on exactly one success/failure pair. Failure codes come from
	 * ClubRequest, with -1 for transport or parse failures.
	 */
	public interface OnAddressInterface {
		void onShowSuccess(List<AddressInfo> pList);

		void onShowFailed(int pErrorCode, String pErrorMessage);

		void onCreateSuccess();

		void onCreateFailed(int pErrorCode, String pErrorMessage);

		void onDeleteSuccess(String pID);

		void onDeleteFailed(int pErrorCode, String pErrorMessage);

		void onUpdateSuccess(int pID);

		void onUpdateFailed(int pErrorCode, String pErrorMessage);
	}
}
