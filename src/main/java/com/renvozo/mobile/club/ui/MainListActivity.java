/*
 * Shows showroom items as a swipeable poster pager and opens the tapped item. onCreate builds the
 * views and shows the loading state. If the consent preference is not yet set, a dialog must be
 * accepted before initData asks ShowroomList for data; cancelling closes the screen. Results come
 * back through the ShowroomList.Callback methods: a non-empty list fills mData, builds one
 * ImageView per item, installs the adapter and loads each image, while an empty list or an error
 * shows the reload view, whose tap requests the data again. All switching between the main,
 * loading and reload views goes through mViewHandler messages.
 */
package com.renvozo.mobile.club.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.animation.ScaleInTransformer;
import com.renvozo.mobile.club.author.ShowroomList;
import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.data.ShowItem;
import com.renvozo.mobile.club.imageloader.OnlineImageLoader;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.util.MeituClubUtils;
import com.renvozo.mobile.club.view.CustomViewPager;
import com.renvozo.mobile.club.view.MeituAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MainListActivity extends BaseActivity implements View.OnClickListener, ShowroomList.Callback {
	public static final String TAG = "MainListActivity";
	private PagerContainer mContainer = null;
	private ShowroomList mList = null;
	private View mMainView, mLoadingView, mReloadingView, mReloadingClickArea;
	private boolean mIsUserLogin = false;
	private PagerAdapter mPageAdapter;
	/**
	 * Set only by onPageSelected through setcurrentPoint; the single-tap listener reads it to
	 * choose which item in mData to open.
	 */
	private int mCurrentPage = 0;
	private CustomViewPager mViewPager;
	/**
	 * Kept in step with mPagerDataList: the view at index i shows item i, because initPager
	 * rebuilds the view list from mData.
	 */
	private ArrayList<ShowItem> mData = new ArrayList<ShowItem>();
	private List<ImageView> mPagerDataList = new ArrayList<ImageView>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list_layout);
		MeituClubUtils.prepareUserData(this);
		setStatusBarStyle();
		initView();

		// No data request is made until this preference has been stored as true.
		boolean permissionAllowed = MeiosUtils.getBooleanPref(this, "meitu_permission_was_allowed", false);
		if (!permissionAllowed) {
			showPermissionDialog();
		} else {
			initData();
		}
	}

	protected void showPermissionDialog() {
		final MeituAlertDialog dialog = new MeituAlertDialog(this);
		dialog.setDialogTitle(getString(R.string.meitu_common_warm_reminder));
		dialog.addTextView(getString(R.string.meitu_premission_prompt_desc), true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setNegativeButton(getString(R.string.meitu_common_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		dialog.setPositiveButton(getString(R.string.meitu_common_agree), new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The preference is saved before initData, so the next launch goes straight to
				// loading without the dialog.
				MeiosUtils.setBooleanPref(getApplicationContext(), "meitu_permission_was_allowed", true);
				initData();
				dialog.dismiss();
			}
		});

		// Cancelling the dialog with the back key is handled like the Cancel button and closes the
		// activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});

		dialog.show();
	}

	private void initData() {
		// mList is created only here, so the reload tap's mList.update() depends on initData
		// having run first.
		mList = new ShowroomList(this, null);
		mList.setCallback(this);
		mList.update();
	}

	/**
	 * The login flag is refreshed on every resume, so after returning from the login or account
	 * screen the settings tab follows the current state.
	 */
	protected void onResume() {
		super.onResume();
		UserInfo user = GlobalData.getInstance().getUser();
		if (user != null) {
			mIsUserLogin = true;
		} else {
			mIsUserLogin = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tab_settings:
			if (mIsUserLogin) {
				Intent intent = new Intent(this, MeituAccountCenterActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, MeituAccountLoginActivity.class);
				// Tells the login screen that it was opened from this list.
				intent.putExtra("is_from_main", true);
				startActivity(intent);
			}
			break;
		}
	}

	private void initView() {
		mMainView = findViewById(R.id.main_area);
		mLoadingView = findViewById(R.id.view_loading_totalLayout);
		mReloadingView = findViewById(R.id.view_reloading_totalLayout);
		mReloadingClickArea = findViewById(R.id.view_reloading_clickArea);
		mLoadingView.setVisibility(View.VISIBLE);
		mReloadingClickArea.setOnClickListener(mReloadListener);
		View tabSetting = findViewById(R.id.tab_settings);
		tabSetting.setOnClickListener(this);
		// Removing pending messages of the same kind before sending keeps at most one queued
		// change per state; the same pattern is used for each state switch.
		mViewHandler.removeMessages(MainHandler.MSG_SHOW_LOADING_PAGE);
		mViewHandler.sendEmptyMessage(MainHandler.MSG_SHOW_LOADING_PAGE);
		View viewPagerArea = findViewById(R.id.viewpager_area);
		mViewPager = (CustomViewPager) findViewById(R.id.id_viewpager);
		mViewPager.setOnPageChangeListener(mPosterPageChangeListener);
		mViewPager.setOnSingerTouchListener(mViewPagerClickListener);
		// Keeps up to three pages on each side of the current one attached, so nearby posters are
		// not destroyed and re-added while swiping.
		mViewPager.setOffscreenPageLimit(3);
		// Touches on the wider pager area are forwarded to the pager, so a swipe beside the
		// visible page still moves it.
		viewPagerArea.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mViewPager.dispatchTouchEvent(event);
			}
		});
	}

	@Override
	public void onUpdateSuccess(ArrayList<ShowItem> pData) {
		// An empty list shows a toast and the reload view instead of an empty pager.
		if (pData.size() == 0) {
			MeiosUtils.showToast(this, R.string.not_activity);
			mViewHandler.removeMessages(MainHandler.MSG_RELOADING_PAGE);
			mViewHandler.sendEmptyMessage(MainHandler.MSG_RELOADING_PAGE);
		} else if (pData != null && pData.size() > 0) {
			mViewHandler.removeMessages(MainHandler.MSG_SHOW_MAIN_PAGE);
			mViewHandler.sendEmptyMessage(MainHandler.MSG_SHOW_MAIN_PAGE);
			// The items are copied into the activity's own list, so later changes to pData do not
			// alter what the pager shows.
			this.mData.clear();
			this.mData.addAll(pData);
			initPager();
			// After initPager, mPagerDataList has the same size as mData, so get(i) in both lists
			// refers to the same item; icon_default is passed as the placeholder.
			for (int i = 0; i < mPagerDataList.size(); i++) {
				OnlineImageLoader.getInstance(this).displayImage(mPagerDataList.get(i),
						this.mData.get(i).getImageUrl(), R.drawable.icon_default, false, 0);
			}
		}
	}

	private void initPager() {
		this.mPagerDataList.clear();
		ImageView temp = null;
		for (int i = 0; i < this.mData.size(); i++) {
			temp = getPosterView();
			this.mPagerDataList.add(i, temp);
		}
		// A new adapter is built on each update; because getItemPosition returns POSITION_NONE,
		// notifyDataSetChanged makes the pager rebuild every page.
		mPageAdapter = new ClubPagerAdapter();
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.setPageTransformer(true, new ScaleInTransformer());
		mPageAdapter.notifyDataSetChanged();
	}

	public void onUpdateError(int pErrorCode, String pErrorInfo) {
		// Error code 10014 is replaced by the localized time_error text; any other code shows the
		// error text it came with.
		MeiosUtils.showToast(this, pErrorCode == 10014 ? getString(R.string.time_error)
				: pErrorInfo);
		mViewHandler.removeMessages(MainHandler.MSG_RELOADING_PAGE);
		mViewHandler.sendEmptyMessage(MainHandler.MSG_RELOADING_PAGE);
	}

	private View.OnClickListener mReloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mList.update();
		}
	};

	/**
	 * Created as a field of the activity, so it is bound to the main looper and its messages run
	 * on the UI thread; each message makes exactly one of the three views visible.
	 */
	private Handler mViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MainHandler.MSG_SHOW_MAIN_PAGE:
				mMainView.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);
				mReloadingView.setVisibility(View.GONE);
				break;

			case MainHandler.MSG_SHOW_LOADING_PAGE:
				mMainView.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.VISIBLE);
				mReloadingView.setVisibility(View.GONE);
				break;

			case MainHandler.MSG_RELOADING_PAGE:
				mMainView.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.GONE);
				mReloadingView.setVisibility(View.VISIBLE);
				break;
			}
		};
	};

	private CustomViewPager.OnViewPagerSingleTouchListener mViewPagerClickListener = new CustomViewPager.OnViewPagerSingleTouchListener() {
		@Override
		public void onSingleTouch() {
			ShowItem data = mData.get(mCurrentPage);
			// For type 7, the URL is first aimed at the stock browser component; if that cannot be
			// resolved, the component is cleared so any ACTION_VIEW handler can open it.
			if (data.getType() == 7) {
				Intent intentJump = new Intent();
				intentJump.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				intentJump.setAction(Intent.ACTION_VIEW);
				intentJump.addCategory(Intent.CATEGORY_DEFAULT);
				intentJump.setData(Uri.parse(data.getUrl()));
				if (getPackageManager().resolveActivity(intentJump, 0) == null) {
					intentJump.setComponent(null);
				}
				startActivity(intentJump);
			} else {
				// Any other type opens the detail screen with the item's name and id.
				Intent intent = new Intent(MainListActivity.this, MeituDetailActivity.class);
				intent.putExtra("title", data.getName());
				intent.putExtra("id", data.getId());
				startActivity(intent);
			}
		}
	};

	private ViewPager.OnPageChangeListener mPosterPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int pPos, float pPositionOffset, int pPositionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pPos) {
			setcurrentPoint(pPos);
		}

		@Override
		public void onPageScrollStateChanged(int pPos) {
		}
	};

	/**
	 * Each poster fills its page and shows the default drawable as its background until the image
	 * loader sets the picture.
	 */
	private ImageView getPosterView() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		ImageView temp = new ImageView(this);
		temp.setBackgroundResource(R.drawable.icon_default);
		temp.setLayoutParams(layoutParams);
		return temp;
	}

	@Override
	public void onBackPressed() {
		// When this is the task root, back sends the task to the background instead of destroying
		// it, so reopening returns to the loaded list without fetching again.
		if (isTaskRoot()) {
			moveTaskToBack(false);
		} else {
			finish();
		}
	}

	private class ClubPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup pContainer, int pPosition) {
			// Pages reuse the prebuilt ImageViews rather than creating views, and destroyItem only
			// detaches them, so each view can be added again later.
			pContainer.addView(mPagerDataList.get(pPosition));
			mPagerDataList.get(pPosition).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			return mPagerDataList.get(pPosition);
		}

		@Override
		public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject) {
			pContainer.removeView((View) pObject);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// The page count follows mData, which matches the size of mPagerDataList after
			// initPager.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Message codes for mViewHandler, one for each visible state.
	 */
	private static class MainHandler {
		public static final int MSG_SHOW_LOADING_PAGE = 0x01;
		public static final int MSG_SHOW_MAIN_PAGE = 0x02;
		public static final int MSG_RELOADING_PAGE = 0x03;
	}

	private void setcurrentPoint(int pPosition) {
		mCurrentPage = pPosition;
	}
}
