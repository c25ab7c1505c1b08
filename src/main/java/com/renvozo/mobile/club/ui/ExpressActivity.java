/*
 * Shows tracking for one parcel. onCreate reads the waybill and company code from the intent,
 * fills the header, binds an empty list to ExpressAdapter, and then posts express/track.json
 * through ClubRequest. Entries from the answer are appended to the shared mList, the adapter is
 * notified, and the screen switches between the list and the empty-state view. The copy button
 * puts the waybill on the clipboard, and the back icon closes the screen.
 */
package com.renvozo.mobile.club.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.adapter.ExpressAdapter;
import com.renvozo.mobile.club.author.ClubRequest;
import com.renvozo.mobile.club.data.ExpressInfo;
import com.renvozo.mobile.club.util.MeiosUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 物流信息: extras "waybill" 运单号, "express_type" 快递公司(1 顺丰, 2 EMS, 3 圆通, 4 申通)
 */
public class ExpressActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "ExpressActivity";

	private String mWaybill;
	private int mExpressType;
	private ListView mListView;
	private View mNoExpressArea;
	private ExpressAdapter mAdapter;
	/**
	 * Shared with the adapter: loadTrack appends to this same list, so it must remain the instance
	 * passed to ExpressAdapter.
	 */
	private List<ExpressInfo> mList = new ArrayList<ExpressInfo>();
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express);
		setStatusBarStyle();
		mWaybill = getIntent().getStringExtra("waybill");
		// 0 when the extra is absent. 0 matches no company case, so the company text keeps
		// whatever the layout sets.
		mExpressType = getIntent().getIntExtra("express_type", 0);
		initBar();
		initView();
		mQueue = Volley.newRequestQueue(this);
		// loadTrack runs last because its answer uses mAdapter, mList and the two views that
		// initView sets up.
		loadTrack();
	}

	private void initBar() {
		View mTitleBar = findViewById(R.id.mt_title_bar);
		TextView title = (TextView) mTitleBar.findViewById(R.id.mts_title);
		ImageView mBackView = (ImageView) mTitleBar.findViewById(R.id.icon_back);
		title.setText(R.string.express_info);
		mBackView.setOnClickListener(this);
	}

	private void initView() {
		TextView companyTxt = (TextView) findViewById(R.id.express_company_txt);
		TextView waybillTxt = (TextView) findViewById(R.id.express_waybill_txt);
		Button copyBtn = (Button) findViewById(R.id.copy_btn);
		mListView = (ListView) findViewById(R.id.express_listview);
		mNoExpressArea = findViewById(R.id.no_express_area);

		switch (mExpressType) {
		case 1:
			companyTxt.setText(R.string.express_name_shunfeng);
			break;
		case 2:
			companyTxt.setText(R.string.express_name_ems);
			break;
		case 3:
			companyTxt.setText(R.string.express_name_yuantong);
			break;
		case 4:
			companyTxt.setText(R.string.express_name_shentong);
			break;
		}
		waybillTxt.setText(mWaybill);
		copyBtn.setOnClickListener(this);

		mAdapter = new ExpressAdapter(this, mList);
		mListView.setAdapter(mAdapter);
	}

	private void loadTrack() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("waybill", mWaybill);
		// The type is sent as decimal text, so "0" is sent when the intent carried none.
		params.put("express_type", String.valueOf(mExpressType));
		ClubRequest.send(this, mQueue, "express/track.json", params, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				JSONArray data = pAnswer.optJSONArray("data");
				// Entries are appended to whatever mList already holds, in server order.
				for (int i = 0; i < data.length(); i++) {
					mList.add(new ExpressInfo(data.optJSONObject(i)));
				}
				mAdapter.notifyDataSetChanged();
				// Exactly one of the empty area and the list is visible: no entries shows the
				// empty area, and any entry shows the list.
				mNoExpressArea.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
				mListView.setVisibility(mList.isEmpty() ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onError(int pCode, String pMessage) {
				// Server and transport failures show ClubRequest's message as a toast, and the
				// views stay in their initial state.
				MeiosUtils.showToast(ExpressActivity.this, pMessage);
			}
		});
	}

	private void copyWaybill() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("waybill", mWaybill));
		MeiosUtils.showToast(this, R.string.copy_success);
	}

	@Override
	public void onClick(View v) {
		// Both clickable views route here by id, and any other id is ignored.
		switch (v.getId()) {
		case R.id.icon_back:
			finish();
			break;
		case R.id.copy_btn:
			copyWaybill();
			break;
		}
	}
}
