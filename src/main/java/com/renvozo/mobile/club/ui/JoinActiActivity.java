/*
 * Shows the signed-in user's joined activities. onCreate builds the title bar and list, then asks
 * activity/joined.json once and fills the list from the answer, switching between the list and an
 * empty view. The screen owns its Volley queue, created before the request and stopped in
 * onDestroy.
 */
package com.renvozo.mobile.club.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.adapter.JoinAdapter;
import com.renvozo.mobile.club.author.ClubRequest;
import com.renvozo.mobile.club.data.ActivitiesInfo;
import com.renvozo.mobile.club.util.MeiosUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 参加过的活动
 */
public class JoinActiActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "JoinActiActivity";

	private ListView mListView;
	private View mEmptyArea;
	private JoinAdapter mAdapter;
	/**
	 * The adapter is built on this same list, so rows added to it appear after
	 * notifyDataSetChanged.
	 */
	private List<ActivitiesInfo> mList = new ArrayList<ActivitiesInfo>();
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_activity);
		setStatusBarStyle();
		initBar();
		initView();
		// Created after initView because the answer's callback touches mAdapter and the views, and
		// before loadJoined, which needs it.
		mQueue = Volley.newRequestQueue(this);
		loadJoined();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	private void initBar() {
		View mTitleBar = findViewById(R.id.mt_title_bar);
		TextView title = (TextView) mTitleBar.findViewById(R.id.mts_title);
		ImageView mBackView = (ImageView) mTitleBar.findViewById(R.id.icon_back);
		title.setText(R.string.center_join_activit);
		mBackView.setOnClickListener(this);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.join_activity_listview);
		mEmptyArea = findViewById(R.id.empty_area);
		mAdapter = new JoinAdapter(this, mList);
		mListView.setAdapter(mAdapter);
	}

	private void loadJoined() {
		ClubRequest.send(this, mQueue, "activity/joined.json", new HashMap<String, String>(),
				new ClubRequest.Callback() {
					@Override
					public void onSuccess(JSONObject pAnswer) {
						JSONArray data = pAnswer.optJSONArray("data");
						// Rows are appended to whatever mList holds; loading runs once, from
						// onCreate.
						for (int i = 0; i < data.length(); i++) {
							mList.add(new ActivitiesInfo(data.optJSONObject(i)));
						}
						mAdapter.notifyDataSetChanged();
						// An answer with no rows shows the empty area and hides the list;
						// otherwise the reverse.
						mEmptyArea.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
						mListView.setVisibility(mList.isEmpty() ? View.GONE : View.VISIBLE);
					}

					@Override
					public void onError(int pCode, String pMessage) {
						// On error only a toast appears, and the list and empty area keep the
						// visibility the layout gave them.
						MeiosUtils.showToast(JoinActiActivity.this, pMessage);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_back:
			finish();
			break;
		}
	}
}
