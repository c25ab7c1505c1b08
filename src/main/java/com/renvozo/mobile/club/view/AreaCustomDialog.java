/*
 * Builds a province, city and district tree from a bundled JSON asset and shows it on three
 * cascading NumberPickers. Each picker's value is an index into the list at its level: the city
 * list is the children of the selected province, and the district list the children of the
 * selected city. Changing a higher level, by scrolling or through the setters, refills the pickers
 * below it at index 0. Confirm hands the selection to the listener as an AreaInfo and closes the
 * dialog.
 */
package com.renvozo.mobile.club.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.areaview.AreaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 省、市、区三级选择框, 数据来自 assets/area.json:
 * [{"id":..,"name":..,"cities":[{"id":..,"name":..,"districts":[{"id":..,"name":..,"zip":..}]}]}]
 */
public class AreaCustomDialog extends Dialog implements View.OnClickListener,
		NumberPicker.OnValueChangeListener {
	private static final String TAG = "AreaCustomDialog";
	private static final String AREA_FILE = "area.json";

	private OnCustomDialogListener mListener;

	private NumberPicker mProvincePicker;
	private NumberPicker mCityPicker;
	private NumberPicker mDistrictPicker;

	/**
	 * Root of the tree, filled once by loadAreas; its order is the province picker's order.
	 */
	private List<Area> mProvinces = new ArrayList<Area>();

	public AreaCustomDialog(Context pContext) {
		super(pContext, R.style.dialog);
		setContentView(R.layout.area_dialog_layout);

		mProvincePicker = (NumberPicker) findViewById(R.id.id_province);
		mCityPicker = (NumberPicker) findViewById(R.id.id_city);
		mDistrictPicker = (NumberPicker) findViewById(R.id.id_district);
		initPicker(mProvincePicker);
		initPicker(mCityPicker);
		initPicker(mDistrictPicker);

		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		// Pickers must be found and wired before this, and provinces filled before fillCities,
		// which reads the province picker's value.
		loadAreas();
		fillPicker(mProvincePicker, mProvinces, 0);
		fillCities(0);
	}

	public void setCustomListener(OnCustomDialogListener pListener) {
		mListener = pListener;
	}

	public void setProviceIndex(int pIndex) {
		fillPicker(mProvincePicker, mProvinces, pIndex);
		fillCities(0);
	}

	/**
	 * The city list comes from the currently selected province, so the province must be set first;
	 * the name-based overloads do this.
	 */
	public void setCityIndex(int pIndex) {
		fillPicker(mCityPicker, getCities(), pIndex);
		fillDistricts(0);
	}

	public void setDistrictIndex(int pIndex) {
		fillPicker(mDistrictPicker, getDistricts(), pIndex);
	}

	/** 按名称选中省(找不到时选第一个) */
	public void setProviceIndex(String pProvinceName) {
		setProviceIndex(indexOf(mProvinces, pProvinceName));
	}

	/** 按名称选中省和市 */
	public void setCityIndex(String pProvinceName, String pCityName) {
		setProviceIndex(pProvinceName);
		// The city name is searched only after the province is set, so it is matched among that
		// province's cities.
		setCityIndex(indexOf(getCities(), pCityName));
	}

	/** 按名称选中省、市和区 */
	public void setDistrictIndex(String pProvinceName, String pCityName, String pDistrictName) {
		setCityIndex(pProvinceName, pCityName);
		setDistrictIndex(indexOf(getDistricts(), pDistrictName));
	}

	@Override
	public void onValueChange(NumberPicker pPicker, int pOldVal, int pNewVal) {
		// Scrolling a higher picker resets every level below it to the first entry; district
		// changes need no refill.
		if (pPicker == mProvincePicker) {
			fillCities(0);
		} else if (pPicker == mCityPicker) {
			fillDistricts(0);
		}
	}

	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.btn_confirm:
			// The listener may receive null when the selected place has no district; the dialog
			// closes either way.
			if (mListener != null) {
				mListener.back(getSelectedArea());
			}
			dismiss();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	/** 当前选中的省市区; 没有地区数据时为 null */
	private AreaInfo getSelectedArea() {
		int provinceIndex = mProvincePicker.getValue();
		int cityIndex = mCityPicker.getValue();
		int districtIndex = mDistrictPicker.getValue();
		Area province = get(mProvinces, provinceIndex);
		// Each level is looked up only if the one above exists; a province with no cities or a
		// city with no districts leaves district null.
		Area city = province == null ? null : get(province.mChildren, cityIndex);
		Area district = city == null ? null : get(city.mChildren, districtIndex);
		if (district == null) {
			return null;
		}
		AreaInfo info = new AreaInfo();
		info.setProviceId(province.mId);
		info.setProviceName(province.mName);
		info.setProviceIndex(provinceIndex);
		info.setCityID(city.mId);
		info.setCityName(city.mName);
		info.setCityIndex(cityIndex);
		info.setDistrictID(district.mId);
		info.setDistrictName(district.mName);
		info.setDistrictIndex(districtIndex);
		info.setZipCode(district.mZip);
		return info;
	}

	private void fillCities(int pIndex) {
		fillPicker(mCityPicker, getCities(), pIndex);
		fillDistricts(0);
	}

	private void fillDistricts(int pIndex) {
		fillPicker(mDistrictPicker, getDistricts(), pIndex);
	}

	/**
	 * A fresh empty list when nothing is selected makes fillPicker show one blank entry instead of
	 * failing.
	 */
	private List<Area> getCities() {
		Area province = get(mProvinces, mProvincePicker.getValue());
		return province == null ? new ArrayList<Area>() : province.mChildren;
	}

	private List<Area> getDistricts() {
		Area city = get(getCities(), mCityPicker.getValue());
		return city == null ? new ArrayList<Area>() : city.mChildren;
	}

	private void initPicker(NumberPicker pPicker) {
		// Blocking descendant focus keeps the picker's text field from taking focus, so the user
		// changes values by scrolling rather than typing.
		pPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		pPicker.setOnValueChangedListener(this);
	}

	/**
	 * 换一组名称: 先清掉旧名称再改范围, 否则名称个数少于范围时会抛异常
	 */
	private static void fillPicker(NumberPicker pPicker, List<Area> pAreas, int pIndex) {
		// At least one slot, holding "" as a placeholder for an empty list, so the range
		// 0..length-1 is never empty.
		String[] names = new String[Math.max(pAreas.size(), 1)];
		names[0] = "";
		for (int i = 0; i < pAreas.size(); i++) {
			names[i] = pAreas.get(i).mName;
		}
		pPicker.setDisplayedValues(null);
		pPicker.setMinValue(0);
		pPicker.setMaxValue(names.length - 1);
		pPicker.setDisplayedValues(names);
		// Clamp into range: index 5 with 3 names selects 2, and -1 from a failed name lookup
		// selects 0.
		pPicker.setValue(Math.max(0, Math.min(pIndex, names.length - 1)));
	}

	private static Area get(List<Area> pAreas, int pIndex) {
		// Out-of-range indexes, including -1, give null instead of throwing.
		return pIndex >= 0 && pIndex < pAreas.size() ? pAreas.get(pIndex) : null;
	}

	private static int indexOf(List<Area> pAreas, String pName) {
		for (int i = 0; i < pAreas.size(); i++) {
			if (pAreas.get(i).mName.equals(pName)) {
				return i;
			}
		}
		return -1;
	}

	private void loadAreas() {
		InputStream in = null;
		try {
			in = getContext().getAssets().open(AREA_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The whole asset is read into memory and decoded as UTF-8 before parsing.
			JSONArray provinces = new JSONArray(new String(out.toByteArray(), "UTF-8"));
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject province = provinces.getJSONObject(i);
				Area provinceArea = new Area(province);
				// getJSONArray throws when "cities" or "districts" is missing, ending the load;
				// provinces already added stay, but the one being parsed is dropped because it is
				// added only after all its cities.
				JSONArray cities = province.getJSONArray("cities");
				for (int j = 0; j < cities.length(); j++) {
					JSONObject city = cities.getJSONObject(j);
					Area cityArea = new Area(city);
					JSONArray districts = city.getJSONArray("districts");
					for (int k = 0; k < districts.length(); k++) {
						cityArea.mChildren.add(new Area(districts.getJSONObject(k)));
					}
					provinceArea.mChildren.add(cityArea);
				}
				mProvinces.add(provinceArea);
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + AREA_FILE, e);
		} catch (JSONException e) {
			Log.e(TAG, "bad " + AREA_FILE, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 省、市或区 */
	private static class Area {
		int mId;
		String mName;
		String mZip;
		List<Area> mChildren = new ArrayList<Area>();

		Area(JSONObject pObject) {
			// Missing fields default to 0 for the id and empty strings for name and zip.
			mId = pObject.optInt("id");
			mName = pObject.optString("name", "");
			mZip = pObject.optString("zip", "");
		}
	}

	public interface OnCustomDialogListener {
		/**
		 * Receives the confirmed selection, or null when no complete area was selected.
		 */
		void back(AreaInfo pInfo);
	}
}
