/*
 * Shows the detail screen for one activity whose id comes from the launching intent, and runs the
 * action that the activity's type code selects. Type 4 is voting from a list, type 5 is a name,
 * gender and phone sign-up, type 2 is joining with an address, type 3 is a multi-photo upload and
 * type 6 is a two-photo comparison. Detail data arrives through DetailDataHttp's callback, is kept
 * in mDetailInfo, and then drives which areas are visible and what the join button does. Photo
 * flows run in stages: pick and hash, check the MD5s with the server, upload only unknown files
 * through MeituUpload, submit URLs plus MD5s, then submit the address through SubmitDataHttp. The
 * buffers md5String and urlString and the counter completeNum carry state between these
 * asynchronous callbacks.
 */
package com.renvozo.mobile.club.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.adapter.DetailVoteAdapter;
import com.renvozo.mobile.club.adapter.UploadAdapter;
import com.renvozo.mobile.club.author.ClubToken;
import com.renvozo.mobile.club.author.DetailDataHttp;
import com.renvozo.mobile.club.author.DetailDataHttp.DetailDataCallback;
import com.renvozo.mobile.club.author.SubmitDataHttp;
import com.renvozo.mobile.club.author.SubmitPhotoHttp;
import com.renvozo.mobile.club.data.AddressInfo;
import com.renvozo.mobile.club.data.CheckPhotoInfo;
import com.renvozo.mobile.club.data.DetailAcitiviInfo;
import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.data.MeituUpload;
import com.renvozo.mobile.club.data.MeituUpload.UploadListener;
import com.renvozo.mobile.club.data.MeituUploadResult;
import com.renvozo.mobile.club.data.UploadItem;
import com.renvozo.mobile.club.data.VoteItemsInfo;
import com.renvozo.mobile.club.imageloader.BitmapLoadTask;
import com.renvozo.mobile.club.imageloader.OnlineImageLoader;
import com.renvozo.mobile.club.md5.BaseTask;
import com.renvozo.mobile.club.md5.MD5Task;
import com.renvozo.mobile.club.md5.PhotoInfo;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.view.ListViewForScrollView;
import com.renvozo.mobile.club.view.MeituCustomDetailView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class MeituDetailActivity extends BaseActivity
		implements
			OnClickListener,
			DetailDataCallback,
			OnItemClickListener,
			SubmitDataHttp.OnSubmitInterface,
			UploadListener,
			BaseTask.Callback,
			SubmitPhotoHttp.OnSubmitPhotoInterface {
	/**
	 * Request code used both for the address picker and for the login screen, so returning from
	 * either one reloads the detail data in onActivityResult.
	 */
	private static final int REQUESTCODE = 20;
	/**
	 * Request code for picking the left comparison photo, which onActivityResult routes to
	 * setComparedPhoto with the left slot.
	 */
	private static final int REQUESTCODE_LEFT = 21;
	/**
	 * Request code for picking the right comparison photo.
	 */
	private static final int REQUESTCODE_RIGHT = 22;
	/**
	 * Message codes for mViewHandler, each selecting which one of the loading, main and reload
	 * views is visible.
	 */
	private static final int SHOW_LOADING = 1;
	private static final int SHOW_MAIN = 2;
	private static final int SHOW_RELOAD = 3;
	private View mMainView;
	private ImageView mBannerImageView;
	private MeituCustomDetailView mDetailTimeView;
	private View mDetailVoteArea;
	private View mSubmissionArea;
	private ImageView mSubmissionImg;
	private TextView mSubmissionTxt;
	private TextView mPhotoNumTxt;
	private TextView mDetailRuleTxt;
	private TextView mModuleTxt;
	private Button mSubBtn;
	private View mUploadArea;
	private GridView mUploadGridView;
	private UploadAdapter mUploadAdapter;
	/**
	 * Backing list handed to DetailVoteAdapter; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	private List<VoteItemsInfo> mVoteItemsList = new ArrayList<VoteItemsInfo>();
	private ListViewForScrollView mListView;
	private View mAdressArea;
	private DetailVoteAdapter mAdapter;
	private View mAddressLayout;
	private View mNoAddressLayout;
	private CheckBox mIsDefaultckx;
	private TextView mNameTxt, mPhoneTxt, mAddressTxt, mPostcodeTxt;
	private DetailDataHttp mDetailDataHttp;
	private DetailAcitiviInfo mDetailInfo;
	private SubmitDataHttp mSubmitDataHttp;
	private MeituUpload mUpload;
	private ClubToken mClubToken;
	private ProgressDialog mProgressDialog;
	/**
	 * Activity id taken from the intent extra, -1 when absent, and passed to DetailDataHttp to
	 * request the details.
	 */
	private int mID;
	private String mTitle;
	/**
	 * Refreshed on every onResume from the global user, so returning from the login screen updates
	 * it.
	 */
	private boolean mIsUserLogin = false;
	private UserInfo mUser;
	private String mNumFormat;
	private String mNumMinFormat;
	private String mVoteNumFormat;
	/**
	 * Photos chosen for the type 3 upload, indexed like the grid cells and shared with
	 * UploadAdapter.
	 */
	private List<UploadItem> mUploadPathList = new ArrayList<UploadItem>();
	/**
	 * Copy of mUploadPathList minus the photos the server already knows; its size is the number of
	 * upload completions awaited.
	 */
	private List<UploadItem> mCheckUploadPathList = new ArrayList<UploadItem>();
	/**
	 * Comparison photos keyed by slot: key 0 is the left slot, which must not pass isMeiosPhoto,
	 * and key 1 is the right slot, which must pass it.
	 */
	private Map<Integer, UploadItem> mComparedList = new HashMap<Integer, UploadItem>();
	/**
	 * Copy of mComparedList minus the photos the server already knows, keyed by the same slot
	 * numbers.
	 */
	private Map<Integer, UploadItem> mCheckCompareList = new HashMap<Integer, UploadItem>();
	/**
	 * Request code for picking a photo into a grid cell.
	 */
	private int UPLOAD_REQUEST_CODE = 10;
	private SubmitPhotoHttp mSubmitPhotoHttp;
	/**
	 * Address from the last detail response; null means the join button asks the user to choose an
	 * address first.
	 */
	private AddressInfo mAddressInfo = null;
	private PopupWindow mPopupWindow;
	/**
	 * Gender chosen in the popup: -1 for none, 1 for the man button, 0 for the other button; type
	 * 5 submission requires it to be set.
	 */
	private int mGender = -1;
	private int mPopupWidth, mPopupHeight;
	private View mSignupView;
	private TextView mSignupTxt;
	private RadioGroup mGenderGroup;
	private View mGenderArea;
	private EditText mSignupName, mSignupPhone;
	private View mLoadingView;
	private View mReloadingView;
	private View mReloadingClickArea;
	private ImageView mComparedLeftImg;
	private ImageView mComparedRightImg;
	private View mComparedArea;
	/**
	 * Grid cell whose picker is open; it is set when the picker starts and read in
	 * onActivityResult to insert or replace at that index.
	 */
	private int mUploadPosition;
	private ImageView mFailedLeftImg;
	private ImageView mFailedRightImg;
	private ImageView mCancleLeftImg;
	private ImageView mCancleRightImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initBar reads mTitle, so the intent must be read first, and initData
		// starts the request only after initView has found the views its callback fills.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meitu_detail);
		setStatusBarStyle();
		Intent intent = getIntent();
		if (intent != null) {
			mTitle = intent.getStringExtra("title");
			// Missing extras leave the id at -1 and the title null; initBar then keeps the
			// layout's title.
			mID = intent.getIntExtra("id", -1);
		}
		// Submit callbacks are wired before any request can complete.
		mSubmitDataHttp = new SubmitDataHttp(this);
		mSubmitDataHttp.setCallback(this);
		mSubmitPhotoHttp = new SubmitPhotoHttp(this);
		mSubmitPhotoHttp.setCallback(this);
		mClubToken = new ClubToken(this, "A", "jpg");
		mUpload = new MeituUpload(this, mClubToken);
		mUpload.setListener(this);
		initBar();
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login state is re-read each time the screen returns, for example after needLogin's login
		// screen closes.
		mUser = GlobalData.getInstance().getUser();
		if (mUser != null) {
			// The address layout is shown only when an address has already been loaded; otherwise
			// the layout keeps what initAddressArea set.
			if (mAddressInfo != null) {
				mAddressLayout.setVisibility(View.VISIBLE);
				mNoAddressLayout.setVisibility(View.GONE);
			}
			mIsUserLogin = true;
		} else {
			mAddressLayout.setVisibility(View.GONE);
			mNoAddressLayout.setVisibility(View.VISIBLE);
			mIsUserLogin = false;
		}
		// Re-applies the type-specific areas, because state may have changed while another screen
		// was on top.
		if (mDetailInfo != null) {
			initVisibility(mDetailInfo);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops every request and the token helper so that no callback reaches a destroyed
		// activity.
		mDetailDataHttp.stop();
		mSubmitDataHttp.stop();
		mSubmitPhotoHttp.stop();
		mClubToken.stop();
	}

	private void initView() {
		mMainView = findViewById(R.id.main_view);
		mBannerImageView = (ImageView) findViewById(R.id.banner_img);
		mDetailRuleTxt = (TextView) findViewById(R.id.detail_rule_txt);
		mDetailTimeView = (MeituCustomDetailView) findViewById(R.id.detail_time_view);
		mDetailVoteArea = findViewById(R.id.detail_vote_area);
		mModuleTxt = (TextView) findViewById(R.id.detail_module_txt);
		mPhotoNumTxt = (TextView) findViewById(R.id.detail_address_num_txt);
		mSubBtn = (Button) findViewById(R.id.detail_join_activities_btn);
		mListView = (ListViewForScrollView) findViewById(R.id.detail_vote_listview);
		mUploadArea = findViewById(R.id.detail_upload_area);
		mAdressArea = findViewById(R.id.detail_address_area);
		mComparedArea = findViewById(R.id.detail_compared_area);
		mAddressLayout = findViewById(R.id.detail_address_layout);
		mNoAddressLayout = findViewById(R.id.detail_choose_area);
		mLoadingView = findViewById(R.id.view_loading_totalLayout);
		mReloadingView = findViewById(R.id.view_reloading_totalLayout);
		mReloadingClickArea = findViewById(R.id.view_reloading_clickArea);
		mReloadingClickArea.setOnClickListener(mReloadListener);
		mComparedLeftImg = (ImageView) findViewById(R.id.detail_compared_photo_left);
		mComparedRightImg = (ImageView) findViewById(R.id.detail_compared_photo_right);
		mFailedLeftImg = (ImageView) findViewById(R.id.detail_compared_left_failed);
		mFailedRightImg = (ImageView) findViewById(R.id.detail_compared_right_failed);
		mCancleLeftImg = (ImageView) findViewById(R.id.upload_cancle_left);
		mCancleRightImg = (ImageView) findViewById(R.id.upload_cancle_right);
		mIsDefaultckx = (CheckBox) mAddressLayout
				.findViewById(R.id.detail_is_default_ckx);
		mNameTxt = (TextView) mAddressLayout.findViewById(R.id.address_name);
		mPhoneTxt = (TextView) mAddressLayout.findViewById(R.id.address_phone);
		mAddressTxt = (TextView) mAddressLayout
				.findViewById(R.id.address_address);
		mPostcodeTxt = (TextView) mAddressLayout
				.findViewById(R.id.address_postcode);
		mSignupView = findViewById(R.id.detail_signup_area);
		mGenderArea = mSignupView.findViewById(R.id.detail_signup_gender_area);
		mSignupName = (EditText) mSignupView
				.findViewById(R.id.detail_signup_name_edt);
		mSignupPhone = (EditText) mSignupView
				.findViewById(R.id.detail_signup_phone_edt);
		mSignupTxt = (TextView) mSignupView
				.findViewById(R.id.detail_signup_txt);
		mGenderArea.setOnClickListener(this);
		mSubmissionArea = findViewById(R.id.detail_submission_area);
		mSubmissionImg = (ImageView) mSubmissionArea
				.findViewById(R.id.submission_img);
		mSubmissionTxt = (TextView) mSubmissionArea
				.findViewById(R.id.submission_txt);
		mUploadGridView = (GridView) findViewById(R.id.detail_upload_gridview);
		// The adapter gets mHandler, and the messages it sends carry the photo count that
		// setUploadNum displays.
		mUploadAdapter = new UploadAdapter(this, mUploadPathList, mHandler);
		mUploadGridView.setAdapter(mUploadAdapter);
		mAdapter = new DetailVoteAdapter(this, mVoteItemsList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mSubBtn.setOnClickListener(this);
		mUploadGridView.setOnItemClickListener(this);
		mAdressArea.setOnClickListener(this);
		mComparedLeftImg.setOnClickListener(this);
		mComparedRightImg.setOnClickListener(this);
		mCancleLeftImg.setOnClickListener(this);
		mCancleRightImg.setOnClickListener(this);
		// Clearing pending messages first keeps only one loading message queued.
		mViewHandler.removeMessages(SHOW_LOADING);
		mViewHandler.sendEmptyMessage(SHOW_LOADING);
	}

	private void initBar() {
		View mtsTitleBar = findViewById(R.id.mt_title_bar);
		TextView mtsTitle = (TextView) mtsTitleBar.findViewById(R.id.mts_title);
		ImageView mBackView = (ImageView) mtsTitleBar
				.findViewById(R.id.icon_back);
		if (mTitle != null) {
			mtsTitle.setText(mTitle);
		}
		mBackView.setOnClickListener(this);
	}

	private void initData() {
		mPopupWidth = getResources().getDimensionPixelOffset(
				R.dimen.detail_signup_pop_width);
		mPopupHeight = getResources().getDimensionPixelOffset(
				R.dimen.detail_signup_pop_height);
		mNumFormat = getResources().getString(R.string.detail_photo_num);
		mNumMinFormat = getResources().getString(R.string.detail_photo_num_min);
		mVoteNumFormat = getResources().getString(R.string.vote_max_num);
		// Starts the detail request; the result arrives in onDetailDataSuccess or
		// onDetailDataError.
		mDetailDataHttp = new DetailDataHttp(this, mID);
		mDetailDataHttp.setDetailCallback(this);
		mDetailDataHttp.getDetailData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Each comparison slot opens a generic image picker; the request code tells
			// onActivityResult which slot receives the result.
			case R.id.detail_compared_photo_left : {
				if (!mIsUserLogin) {
					needLogin();
				} else {
					Intent intentLeft = new Intent();
					intentLeft.setType("image/*");
					intentLeft.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentLeft, REQUESTCODE_LEFT);
				}
			}
				break;
			// Clears the left slot: the preview goes back to the placeholder and key 0 is removed,
			// so the join check sees fewer than two photos.
			case R.id.upload_cancle_left :
				setNormalBg(mComparedLeftImg, R.drawable.icon_add_pic_no_meitu);
				mFailedLeftImg.setVisibility(View.GONE);
				mCancleLeftImg.setVisibility(View.GONE);
				mComparedList.remove(0);
				break;
			case R.id.detail_compared_photo_right : {
				if (!mIsUserLogin) {
					needLogin();
				} else {
					Intent intentRight = new Intent();
					intentRight.setType("image/*");
					intentRight.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentRight, REQUESTCODE_RIGHT);
				}
			}
				break;
			// Clears the right slot and key 1 in the same way.
			case R.id.upload_cancle_right :
				setNormalBg(mComparedRightImg, R.drawable.icon_add_pic_unfocused);
				mFailedRightImg.setVisibility(View.GONE);
				mCancleRightImg.setVisibility(View.GONE);
				mComparedList.remove(1);
				break;
			case R.id.detail_address_area : {
				if (!mIsUserLogin) {
					needLogin();
				} else {
					Intent intent = new Intent(this, AddressActivity.class);
					startActivityForResult(intent, REQUESTCODE);
				}
			}
				break;
			case R.id.detail_join_activities_btn :
				// Voting (type 4) is allowed without login; every other type sends the user to the
				// login screen first.
				if (!mIsUserLogin && mDetailInfo.getType() != 4) {
					needLogin();
				} else {
					// An address is required unless the type is 4 or 5, or the status is 5; in
					// that last case the click only resets the form.
					if (mNoAddressLayout.getVisibility() == View.VISIBLE
							&& mDetailInfo.getType() != 4
							&& mDetailInfo.getType() != 5
							&& mDetailInfo.getStatus() != 5) {
						MeiosUtils.showToast(this,
								R.string.choose_address_please);
						break;
					}
					switch (mDetailInfo.getType()) {
						case 2 :
							// Address joining submits the activity id and the address id; the
							// result arrives in onSubmitSuccess with type 2.
							if (mDetailInfo != null && mAddressInfo != null) {
								mSubmitDataHttp
										.setActiviesId(mDetailInfo.getId());
								mSubmitDataHttp.setAddressID(mAddressInfo
										.getId());
								mSubmitDataHttp.subVoteData();
							}
							break;
						case 3 :
							// When the status is 5, the click does not submit: it sets the status
							// to -1 locally and redraws, so the upload form shows again for a new
							// attempt.
							if (mDetailInfo.getStatus() == 5) {
								mDetailInfo.setStatus(-1);
								initVisibility(mDetailInfo);
								break;
							}
							// Enforces the minimum count. Example: minimum 3 with 2 chosen shows
							// the minimum message formatted with 3; with none chosen the plain
							// choose-photo message appears.
							if (mUploadPathList.size() < mDetailInfo
									.getMinNum()) {
								if (mUploadPathList.size() > 0) {
									MeiosUtils.showToast(
											this,
											String.format(
													mNumMinFormat,
													mDetailInfo.getMinNum()));
								} else {
									MeiosUtils.showToast(this,
											R.string.choose_photo_please);
								}
							} else {
								checkPhoto();
							}
							break;
						case 4 :
							if (mDetailInfo != null) {
								mSubmitDataHttp
										.setActiviesId(mDetailInfo.getId());
								// The options are the adapter's checked-id string; the other text
								// is sent empty.
								mSubmitDataHttp.setOption(mAdapter
										.getCheckIdString());
								mSubmitDataHttp.setOther("");
								mSubmitDataHttp.subVoteData();
							}
							break;
						case 5 :
							String name = mSignupName.getText().toString();
							String phone = mSignupPhone.getText().toString();
							if (TextUtils.isEmpty(name) || mGender == -1
									|| TextUtils.isEmpty(phone)) {
								MeiosUtils.showToast(this,
										R.string.incomplete_data);
							} else if (MeiosUtils
									.getTextLength(phone.trim()) != 11) {
								MeiosUtils.showToast(this,
										R.string.phone_unable);
							} else {
								if (mDetailInfo != null) {
									mSubmitDataHttp
											.setActiviesId(mDetailInfo.getId());
									mSubmitDataHttp.setSignupName(name);
									if (mGender != -1) {
										mSubmitDataHttp.setSignupGender(mGender);
									}
									mSubmitDataHttp.setSignupPhone(phone);
									mSubmitDataHttp.subVoteData();
								}
							}
							break;
						case 6 :
							if (mDetailInfo.getStatus() == 5) {
								mDetailInfo.setStatus(-1);
								initVisibility(mDetailInfo);
								break;
							}
							// Both comparison slots must be filled before the MD5 check starts.
							if (mComparedList.size() < 2) {
								MeiosUtils.showToast(this,
										R.string.choose_photo_please);
							} else {
								checkComparedPhoto();
							}
							break;
					}
				}
				break;
			case R.id.detail_signup_gender_area :
				initPopupWind(mGenderArea);
				break;
			case R.id.icon_back :
				finish();
				break;
		}
	}

	/**
	 * Decodes a drawable resource into a bitmap and sets it on the view, which replaces any picked
	 * photo preview.
	 */
	private void setNormalBg(ImageView pImageView, int pDrawable) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), pDrawable);
		pImageView.setImageBitmap(bmp);
	}

	private void checkPhoto() {
		// The shared md5String is rebuilt here and read again later by uploadPhoto, so it must
		// stay intact until submission.
		md5String.setLength(0);
		String mMd5 = null;
		for (int i = 0; i < mUploadPathList.size(); i++) {
			md5String.append(mUploadPathList.get(i).getpInfo().getMd5()
					+ ",");
			// Drops the trailing comma on each pass. Example: MD5s a and b give the buffer "a,b,"
			// and mMd5 "a,b".
			mMd5 = md5String.substring(0, md5String.length() - 1);
		}
		// mMd5 stays null only when the list is empty, in which case no request starts.
		if (mMd5 != null) {
			// A non-cancelable progress dialog stays up until a failure, the duplicate view or a
			// submit success dismisses it.
			mProgressDialog = ProgressDialog
					.show(this, null, getResources().getString(R.string.uploading), true, false);
			mSubmitPhotoHttp.setActiviesId(mDetailInfo.getId());
			mSubmitPhotoHttp.setActiviesType(mDetailInfo.getType());
			mSubmitPhotoHttp.setMd5(mMd5);
			mSubmitPhotoHttp.checkPhotoData();
		}
	}

	private void checkComparedPhoto() {
		md5String.setLength(0);
		String mMd5 = null;
		// Reads the slots by keys 0 and 1 through get(i), the same keys setComparedPhoto stores.
		for (int i = 0; i < mComparedList.size(); i++) {
			md5String.append(mComparedList.get(i).getpInfo().getMd5() + ",");
			mMd5 = md5String.substring(0, md5String.length() - 1);
		}
		if (mMd5 != null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getResources().getString(R.string.uploading), true, false);
			mSubmitPhotoHttp.setActiviesId(mDetailInfo.getId());
			mSubmitPhotoHttp.setActiviesType(mDetailInfo.getType());
			mSubmitPhotoHttp.setMd5(mMd5);
			mSubmitPhotoHttp.checkPhotoData();
		}
	}

	@Override
	public void onDetailDataSuccess(DetailAcitiviInfo pInfo) {
		Log.i("MainListActivity", "onDetailDataSuccess");
		if (pInfo != null) {
			String startTime = null;
			String endTime = null;
			mDetailInfo = pInfo;
			// Sets the adapter's photo limit from the response before the grid is used.
			mUploadAdapter.setMaxCount(mDetailInfo.getMaxNum());
			// Keeps the first 10 characters of each date; a date string shorter than that would
			// throw.
			startTime = pInfo.getStartDate().substring(0, 10);
			endTime = pInfo.getEndDate().substring(0, 10);
			mDetailTimeView.setFirstText(startTime);
			mDetailTimeView.setSecondText(endTime);
			mDetailTimeView.invalidate();
			mDetailRuleTxt.setText(pInfo.getContent());
			OnlineImageLoader.getInstance(this).displayImage(mBannerImageView,
					pInfo.getBannerImageUrl(),
					R.drawable.detail_icon_default, false, 0);
			// Switches to the main view as soon as valid details arrive.
			mViewHandler.removeMessages(SHOW_MAIN);
			mViewHandler.sendEmptyMessage(SHOW_MAIN);
			List<VoteItemsInfo> list = pInfo.getVoteItemsList();
			if (list != null) {
				mVoteItemsList.clear();
				mVoteItemsList.addAll(list);
				mAdapter.notifyDataSetChanged();
				String moduleString = null;
				// The module flag picks the label: false shows the single-choice text and true the
				// multi-choice text.
				if (!pInfo.isModule()) {
					moduleString = getResources().getString(
							R.string.detail_module_one);
				} else {
					moduleString = getResources().getString(
							R.string.detail_module_many);
				}
				mModuleTxt.setText(moduleString);
			}
			// Fills the address area and mAddressInfo before the type areas are drawn.
			initAddressArea(pInfo);
			initVisibility(pInfo);
		}
	}

	private void initVisibility(DetailAcitiviInfo pInfo) {
		// Each type shows only its own area; types not listed keep the layout's defaults.
		if (mDetailInfo.getType() == 4) {
			initVoteArea(pInfo);
		}
		if (mDetailInfo.getType() == 3 || mDetailInfo.getType() == 6
				|| mDetailInfo.getType() == 2) {
			// Join info means an earlier submission exists, so its status is shown; without it the
			// blank input form appears.
			if (mDetailInfo.getmJoinInfoObject() != null) {
				initPhotoArea(pInfo);
			} else {
				setPhotoDefaultView();
			}
		}
		if (mDetailInfo.getType() == 5) {
			mAdressArea.setVisibility(View.GONE);
			mSignupView.setVisibility(View.VISIBLE);
		}
	}

	private void initVoteArea(DetailAcitiviInfo pInfo) {
		mDetailVoteArea.setVisibility(View.VISIBLE);
		// After voting (isVoted 1), the adapter shows results, the button is disabled and item
		// clicks are detached.
		if (pInfo.getIsVoted() == 1) {
			mAdapter.setIsShowResult(true);
			mSubBtn.setText(getResources().getString(R.string.vote_success));
			mSubBtn.setEnabled(false);
			mSubBtn.setBackgroundResource(R.drawable.login_out_button_bg_select);
			mListView.setOnItemClickListener(null);
		} else {
			mSubBtn.setText(getResources().getString(R.string.detail_type_vote));
			mAdapter.setIsShowResult(false);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void initPhotoArea(DetailAcitiviInfo pInfo) {
		// Any status other than -1 hides all input areas; -1 is also the status set locally when a
		// status-5 retry is clicked.
		if (pInfo.getStatus() != -1) {
			mUploadArea.setVisibility(View.GONE);
			mAdressArea.setVisibility(View.GONE);
			mComparedArea.setVisibility(View.GONE);
		}
		switch (pInfo.getStatus()) {
			case -1 :
				setPhotoDefaultView();
				break;
			case 0 :
				mSubmissionArea.setVisibility(View.VISIBLE);
				mSubmissionImg
						.setBackgroundResource(R.drawable.auditer);
				mSubmissionTxt.setText(R.string.activity_not_receive);
				mSubBtn.setText(getResources().getString(R.string.unreceived));
				mSubBtn.setEnabled(false);
				mSubBtn.setBackgroundResource(R.drawable.login_out_button_bg_select);
				break;
			case 1 :
				mSubmissionArea.setVisibility(View.VISIBLE);
				mSubmissionImg
						.setBackgroundResource(R.drawable.auditer);
				mSubBtn.setEnabled(false);
				// Status 1 uses joined wording for type 2 and auditing wording for the photo
				// types.
				if (mDetailInfo.getType() == 2) {
					mSubmissionTxt.setText(R.string.activity_already_join);
					mSubBtn.setText(getResources().getString(R.string.already_join));
				} else {
					mSubmissionTxt.setText(R.string.activity_auditer);
					mSubBtn.setText(getResources().getString(R.string.auditer));
				}
				mSubBtn.setBackgroundResource(R.drawable.login_out_button_bg_select);
				break;
			case 2 :
				mSubmissionArea.setVisibility(View.VISIBLE);
				mSubmissionImg.setBackgroundResource(R.drawable.not_reviewed);
				mSubmissionTxt.setText(R.string.activity_not_reviewed);
				mSubBtn.setText(getResources().getString(R.string.reviewing));
				mSubBtn.setEnabled(false);
				mSubBtn.setBackgroundResource(R.drawable.login_out_button_bg_select);
				break;
			case 3 :
				mSubmissionArea.setVisibility(View.VISIBLE);
				mSubmissionImg
						.setBackgroundResource(R.drawable.auditer);
				mSubmissionTxt.setText(R.string.activity_shipped);
				mSubBtn.setText(getResources().getString(R.string.shipped));
				mSubBtn.setEnabled(false);
				mSubBtn.setBackgroundResource(R.drawable.login_out_button_bg_select);
				break;
			case 4 :
				mSubmissionArea.setVisibility(View.VISIBLE);
				mSubmissionImg
						.setBackgroundResource(R.drawable.auditer);
				mSubmissionTxt.setText(R.string.activity_received);
				mSubBtn.setText(getResources().getString(R.string.received));
				mSubBtn.setEnabled(false);
				mSubBtn.setBackgroundResource(R.drawable.login_out_button_bg_select);
				break;
			// Status 5 shows the server's refusal reason when there is one, and keeps the button
			// enabled so onClick can reset the form.
			case 5 :
				mSubmissionArea.setVisibility(View.VISIBLE);
				mSubmissionImg.setBackgroundResource(R.drawable.not_passed);
				if (pInfo.getRefuseReason() != null) {
					mSubmissionTxt.setText(pInfo.getRefuseReason());
				} else {
					mSubmissionTxt.setText(R.string.acitivity_not_passed);
				}
				mSubBtn.setText(getResources().getString(R.string.not_passed));
				mSubBtn.setEnabled(true);
				mSubBtn.setBackgroundResource(R.drawable.login_out_button_bg_select);
				break;
		}
	}

	/**
	 * Restores the input form for the photo and address types: type 3 gets the grid, type 6 gets
	 * the comparison slots, and all three get the address area.
	 */
	private void setPhotoDefaultView() {
		mSubmissionArea.setVisibility(View.GONE);
		if (mDetailInfo.getType() == 3) {
			mUploadArea.setVisibility(View.VISIBLE);
			mAdressArea.setVisibility(View.VISIBLE);
			mSubBtn.setText(getResources().getString(R.string.detail_type_vote));
		} else if (mDetailInfo.getType() == 6) {
			mAdressArea.setVisibility(View.VISIBLE);
			mComparedArea.setVisibility(View.VISIBLE);
			mSubBtn.setText(getResources().getString(R.string.detail_type_vote));
		} else if (mDetailInfo.getType() == 2) {
			mAdressArea.setVisibility(View.VISIBLE);
		}
		mSubBtn.setBackgroundResource(R.drawable.login_in_button_bg_select);
	}

	private void initAddressArea(DetailAcitiviInfo pInfo) {
		AddressInfo info = pInfo.getAddressInfo();
		// The filled address is shown only when both an address and a logged-in user exist;
		// otherwise the choose-address layout stays.
		if (info != null && mUser != null) {
			mAddressLayout.setVisibility(View.VISIBLE);
			mNoAddressLayout.setVisibility(View.GONE);
			mNameTxt.setText(info.getConsigneeName());
			mPhoneTxt.setText(info.getPhone());
			mAddressTxt.setText(info.getCityName() + info.getStreet());
			mPostcodeTxt.setText(info.getPostcode() + "");
			mIsDefaultckx.setChecked(true);
			// The photo counter starts at 0 out of the activity's maximum.
			mPhotoNumTxt.setText(String.format(mNumFormat, 0,
					pInfo.getMaxNum() + ""));
		} else {
			mAddressLayout.setVisibility(View.GONE);
			mNoAddressLayout.setVisibility(View.VISIBLE);
		}
		// Stored even when null, which makes the join button ask for an address.
		mAddressInfo = info;
	}

	@Override
	public void onDetailDataError(int error, String message) {
		// Shows the reload view, whose click area calls getDetailData again.
		mViewHandler.removeMessages(SHOW_RELOAD);
		mViewHandler.sendEmptyMessage(SHOW_RELOAD);
		Log.i("MainListActivity", "errorcode = " + error + "---message = "
				+ message);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (position >= 0) {
			switch (parent.getId()) {
				case R.id.detail_vote_listview :
					// The adapter is addressed by item id, not by list position.
					int appId = (int) mAdapter.getItemId(position);
					// Single choice: tapping a checked item unchecks it, the first tap checks it,
					// and a tap while another item is checked goes through setOtherCheck.
					if (!mDetailInfo.isModule()) {
						if (mAdapter.isChecked(position)) {
							mAdapter.setCheckBox(appId, false);
						} else {
							if (mAdapter.getCheckedItemsCount() == 0) {
								mAdapter.setCheckBox(appId, true);
							} else {
								mAdapter.setOtherCheck(appId, false);
							}
						}
						mAdapter.notifyDataSetChanged();
					} else {
						// Multiple choice allows a tap when fewer than getMax items are checked,
						// or when the tapped item is already checked. Example: with max 3 and 3
						// checked, tapping an unchecked item shows the limit message.
						if (mAdapter.getCheckedItemsCount() < mDetailInfo
								.getMax() || mAdapter.isChecked(position)) {
							if (mAdapter.isChecked(position)) {
								mAdapter.setCheckBox(appId, false);
							} else {
								mAdapter.setCheckBox(appId, true);
							}
							mAdapter.notifyDataSetChanged();
						} else {
							MeiosUtils.showToast(this,
									String.format(mVoteNumFormat,
											mDetailInfo.getMax()));
						}
					}
					break;
				case R.id.detail_upload_gridview :
					if (!mIsUserLogin) {
						needLogin();
					} else {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, UPLOAD_REQUEST_CODE);
						// Records the tapped cell so the picked photo replaces or fills that cell.
						mUploadPosition = position;
					}
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String path = null;
		// path stays null when the picker returns no data or the URI cannot be resolved, and each
		// branch below then does nothing.
		if (data != null) {
			Uri uri = data.getData();
			path = getPath(this, uri);
		}
		if (requestCode == UPLOAD_REQUEST_CODE && path != null) {
			try {
				File file = new File(path);
				// The MD5 and photo info are taken straight from executeTask's return value.
				MD5Task md5Task = new MD5Task(null, file.getAbsolutePath(), this);
				PhotoInfo pInfo = md5Task.executeTask();
				if (mUploadPathList.size() >= 1) {
					for (int i = 0; i < mUploadPathList.size(); i++) {
						// Rejects a photo already in another cell; the cell being replaced is
						// skipped, so picking the same photo again for it is allowed.
						if (i != mUploadPosition && mUploadPathList.get(i).getpInfo().getMd5()
								.equals(pInfo.getMd5())) {
							MeiosUtils.showToast(this,
									R.string.cannot_repeat_choose);
							return;
						}
					}
				}
				// Grid photos must pass isMeiosPhoto.
				if (!pInfo.isMeiosPhoto()) {
					MeiosUtils.showToast(this, R.string.choose_meitu_photo_please);
					return;
				}
				// An existing cell is replaced by removing and inserting at the same index;
				// tapping the cell just past the end appends.
				if (mUploadPathList.size() > mUploadPosition) {
					mUploadPathList.remove(mUploadPosition);
				}
				mUploadPathList.add(mUploadPosition, new UploadItem(file, "", 0, pInfo, false));
				mUploadAdapter.notifyDataSetChanged();
				setUploadNum(mUploadPathList.size());
			} catch (Exception e) {
				Log.e("Exception", e.getMessage(), e);
			}
		}
		// Returning from the address picker or the login screen reloads the details so that the
		// address and status are current.
		if (requestCode == REQUESTCODE) {
			mDetailDataHttp.getDetailData();
		}
		if (requestCode == REQUESTCODE_LEFT) {
			setComparedPhoto(path, false, mComparedLeftImg);
		}
		if (requestCode == REQUESTCODE_RIGHT) {
			setComparedPhoto(path, true, mComparedRightImg);
		}
	}

	/**
	 * isMeiosPhone true means the right slot, which requires isMeiosPhoto; false means the left
	 * slot, which requires it to be false.
	 */
	private void setComparedPhoto(String path, boolean isMeiosPhone,
			ImageView pImageView) {
		if (path != null) {
			File file = new File(path);
			MD5Task md5Task = new MD5Task(null, file.getAbsolutePath(), this);
			PhotoInfo pInfo = md5Task.executeTask();
			if (isMeiosPhone) {
				if (!pInfo.isMeiosPhoto()) {
					MeiosUtils.showToast(this, R.string.choose_meitu_photo_please);
					return;
				}
			} else {
				if (pInfo.isMeiosPhoto()) {
					MeiosUtils.showToast(this,
							R.string.choose_nomeitu_photo_please);
					return;
				}
			}
			// Stores the item under its slot key, hides that slot's failure marker and shows its
			// cancel button.
			if (isMeiosPhone) {
				mComparedList.put(1, new UploadItem(file, "", 0, pInfo, false));
				mFailedRightImg.setVisibility(View.GONE);
				mCancleRightImg.setVisibility(View.VISIBLE);
			} else {
				mComparedList.put(0, new UploadItem(file, "", 0, pInfo, false));
				mFailedLeftImg.setVisibility(View.GONE);
				mCancleLeftImg.setVisibility(View.VISIBLE);
			}
			// An absolute path is passed to BitmapLoadTask with the flag set; any other path is
			// resolved under the app's files directory.
			boolean asset = false;
			String files = file.getAbsolutePath();
			if (files.startsWith("/")) {
				asset = true;
			} else {
				files = getFilesDir() + "/" + file;
			}
			BitmapLoadTask task = new BitmapLoadTask(pImageView, asset);
			task.execute(files);

		}
	}

	/**
	 * content URIs are resolved through the MediaStore DATA column and file URIs return their
	 * path; any other scheme, an empty cursor or an exception returns null.
	 */
	public String getPath(final Context context, final Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection,
						null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed on every path, including after an early return.
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Uploads finished in the current batch; it is reset by uploadPhoto and onUploadError.
	 */
	private int completeNum = 0;
	/**
	 * Comma-terminated MD5 list built by the check methods and read by uploadPhoto.
	 */
	private StringBuffer md5String = new StringBuffer();
	/**
	 * Comma-terminated URL list holding both server-known URLs and fresh upload URLs, in the order
	 * they were added.
	 */
	private StringBuffer urlString = new StringBuffer();

	@Override
	public void onUploadComplete(String key, MeituUploadResult result) {
		completeNum++;
		urlString.append(getUrlString(key));
		// Whichever pending list is non-empty decides when the batch is complete. Example: with
		// two files to upload, the second completion calls uploadPhoto.
		if (mCheckUploadPathList.size() > 0) {
			if (completeNum == mCheckUploadPathList.size()) {
				uploadPhoto();
			}
		}
		if (mCheckCompareList.size() > 0) {
			if (completeNum == mCheckCompareList.size()) {
				uploadPhoto();
			}
		}
		Log.e("MainListActivity", "onUploadComplete url = " + urlString
				+ "-------md5string = " + md5String);
	}

	/**
	 * Prefixes the upload key with a fixed host and adds the comma separator that uploadPhoto
	 * strips from the end.
	 */
	private String getUrlString(String key) {
		return "http://upload-cdn.example/" + key + ",";
	}

	@Override
	public void onUploadError(String key, int code, String message) {
		// Resets the counter so that a later attempt counts from zero, then reports the error like
		// a failed submit.
		completeNum = 0;
		onSubmitFailed(code, message);
	}

	@Override
	public void onUploadProgress(String key, double percent) {

	}

	@Override
	public void onSubmitFailed(int error, String message) {
		// Shows the server message and dismisses the progress dialog if it is showing.
		MeiosUtils.showToast(this, message);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onSubmitSuccess(List<VoteItemsInfo> pItemList, int pActiviesType) {
		// A returned item list means vote results: the list is replaced and the vote area is
		// locked.
		if (pItemList != null) {
			MeiosUtils.showToast(this, R.string.vote_success);
			mVoteItemsList.clear();
			mVoteItemsList.addAll(pItemList);
			mAdapter.setIsShowResult(true);
			mDetailInfo.setIsVoted(1);
			initVoteArea(mDetailInfo);
			mAdapter.notifyDataSetChanged();
		} else if (pActiviesType == 3) {
			MeiosUtils.showToast(this, R.string.upload_success);
			if(mUploadPathList != null && mUploadAdapter != null) {
				setUploadNum(0);
				mUploadPathList.clear();
				mUploadAdapter.notifyDataSetChanged();
			}
			mDetailInfo.setStatus(2);
			initPhotoArea(mDetailInfo);
		} else if (pActiviesType == 6) {
			// Type 6 success sets status 2 locally and resets both comparison previews.
			mDetailInfo.setStatus(2);
			initPhotoArea(mDetailInfo);
			setComparedDefault();
			MeiosUtils.showToast(this, R.string.upload_success);
		} else if (pActiviesType == 5) {
			MeiosUtils.showToast(this, R.string.signup_success);
		} else if (pActiviesType == 2) {
			MeiosUtils.showToast(this, R.string.join_activities_success);
			mSignupName.setText("");
			mSignupPhone.setText("");
			mGender = -1;
			mSignupTxt.setText(getResources().getString(R.string.choose));
			mDetailInfo.setStatus(1);
			initPhotoArea(mDetailInfo);
		} else {
			MeiosUtils.showToast(this, R.string.join_activities_success);
			mSignupName.setText("");
			mSignupPhone.setText("");
			mGender = -1;
			mSignupTxt.setText(getResources().getString(R.string.choose));
		}
		// The dialog is dismissed after every branch.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Puts the same placeholder in both slots and hides every failure and cancel marker.
	 */
	private void setComparedDefault() {
		setNormalBg(mComparedLeftImg, R.drawable.icon_add_pic_no_meitu);
		setNormalBg(mComparedRightImg, R.drawable.icon_add_pic_no_meitu);
		mFailedRightImg.setVisibility(View.GONE);
		mCancleRightImg.setVisibility(View.GONE);
		mFailedLeftImg.setVisibility(View.GONE);
		mCancleLeftImg.setVisibility(View.GONE);
	}

	/**
	 * MD5 results are read from executeTask's return value, so nothing is handled here.
	 */
	@Override
	public void onTaskFinished(String tag, PhotoInfo info) {

	}

	@Override
	public void onCheckFailed(int error, String message) {
		MeiosUtils.showToast(this, message);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onChcekSuccess(List<CheckPhotoInfo> checkPhotoList,
			int pActiviesType) {
		// Routes the check result by activity type; types other than 3 and 6 are not handled.
		switch (pActiviesType) {
			case 3 :
				doUploadPhoto(checkPhotoList);
				break;
			case 6 :
				doComparedPhoto(checkPhotoList);
				break;
		}
	}

	private void doUploadPhoto(List<CheckPhotoInfo> checkPhotoList) {
		// Starts from an empty URL buffer and assumes every photo must be uploaded until server
		// matches remove it.
		urlString.setLength(0);
		mCheckUploadPathList.clear();
		mCheckUploadPathList.addAll(mUploadPathList);
		// A null check list uploads every chosen file.
		if (checkPhotoList == null) {
			for (int i = 0; i < mUploadPathList.size(); i++) {
				mUpload.addFile(new File(mUploadPathList.get(i).getFilePath()));

			}
			mUpload.doUpload();
			return;
		}
		boolean CanCheckOut = false;
		boolean CanDenyReuse = false;
		for (int i = 0; i < mUploadPathList.size(); i++) {
			for (int j = 0; j < checkPhotoList.size(); j++) {
				// MD5s are compared case-insensitively.
				CanCheckOut = checkPhotoList.get(j).getMd5()
						.equalsIgnoreCase(mUploadPathList.get(i).getpInfo().getMd5());
				boolean activitiID = checkPhotoList.get(j).getActivityId().equals(mDetailInfo.getId());
				// With deny-reuse equal to 1, the first known photo stops the flow and marks the
				// duplicates.
				CanDenyReuse = mDetailInfo.getDenyReuse() == 1 ? true : false;
				if (CanCheckOut) {
					// Removes the matching item by object, and the server's existing URL is used
					// for it instead.
					mCheckUploadPathList.remove(mUploadPathList.get(i));
					urlString.append(checkPhotoList.get(j).getUrl() + ",");
				}
				if (CanDenyReuse && CanCheckOut) {
					showHasUploadView(3, checkPhotoList);
					return;
				}
			}
		}
		if (mCheckUploadPathList.size() > 0) {
			for (int k = 0; k < mCheckUploadPathList.size(); k++) {
				mUpload.addFile(new File(mCheckUploadPathList.get(k).getFilePath()));
			}
		}
		// When the server knows every photo, submission goes straight to uploadPhoto without any
		// upload.
		if (mCheckUploadPathList.size() == 0) {
			uploadPhoto();
		} else {
			mUpload.doUpload();
		}
	}

	/**
	 * Same staging as doUploadPhoto, but over the two slot keys.
	 */
	private void doComparedPhoto(List<CheckPhotoInfo> checkPhotoList) {
		urlString.setLength(0);
		mCheckCompareList.clear();
		mCheckCompareList.putAll(mComparedList);
		if (checkPhotoList == null) {
			for (int i = 0; i < mComparedList.size(); i++) {
				mUpload.addFile(new File(mComparedList.get(i).getFilePath()));
			}
			mUpload.doUpload();
			return;
		}
		boolean CanCheckOut = false;
		boolean CanDenyReuse = false;
		for (int i = 0; i < mComparedList.size(); i++) {

			for (int j = 0; j < checkPhotoList.size(); j++) {
				CanCheckOut = checkPhotoList.get(j).getMd5()
						.equalsIgnoreCase(mComparedList.get(i).getpInfo()
								.getMd5());
				boolean activitiID = checkPhotoList.get(j).getActivityId()
						.equals(mDetailInfo.getId());
				CanDenyReuse = mDetailInfo.getDenyReuse() == 1 ? true : false;
				if (CanCheckOut) {
					// Removes by slot key, because the map is keyed 0 and 1.
					mCheckCompareList.remove(i);
					urlString.append(checkPhotoList.get(j).getUrl() + ",");
				}
				if (CanDenyReuse && CanCheckOut) {
					showHasUploadView(6, checkPhotoList);
					return;
				}
			}
		}
		if (mCheckCompareList.size() > 0) {
			// Walks the slot keys and skips those removed as already known.
			for (int k = 0; k < mComparedList.size(); k++) {
				if (mCheckCompareList.get(k) != null) {
					mUpload.addFile(new File(mCheckCompareList.get(k).getFilePath()));
				}
			}
		}
		if (mCheckCompareList.size() == 0) {
			uploadPhoto();
		} else {
			mUpload.doUpload();
		}
	}

	private void uploadPhoto() {
		// Strips the trailing comma from both buffers, so both must hold at least one entry.
		String url = urlString.substring(0, urlString.length() - 1);
		if (mDetailInfo != null) {
			mSubmitPhotoHttp.setActiviesId(mDetailInfo.getId());
			mSubmitPhotoHttp.setUrl(url);
			mSubmitPhotoHttp.setMd5(md5String.substring(0, md5String.length()
					- 1));
			mSubmitPhotoHttp.uploadPhotoData();
		}
		// Resets the counter and the URL buffer for the next batch; md5String is rebuilt at the
		// next check.
		completeNum = 0;
		urlString.setLength(0);
	}

	/**
	 * Marks the photos the server already has, then ends the flow by dismissing the dialog.
	 */
	private void showHasUploadView(int pType, List<CheckPhotoInfo> checkPhotoList) {
		MeiosUtils.showToast(this, R.string.image_has_upload);
		if (pType == 6) {
			boolean CanCheckOut = false;
			for (int i = 0; i < mComparedList.size(); i++) {
				for (int j = 0; j < checkPhotoList.size(); j++) {
					CanCheckOut = checkPhotoList.get(j).getMd5().equals(mComparedList.get(i).getpInfo().getMd5());
					if (CanCheckOut) {
						// Key 0 shows the left failure marker and key 1 the right one.
						if (i == 0) {
							mFailedLeftImg.setVisibility(View.VISIBLE);
						} else if (i == 1) {
							mFailedRightImg.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		} else if (pType == 3) {
			boolean CanCheckOut = false;
			for (int i = 0; i < mUploadPathList.size(); i++) {
				for (int j = 0; j < checkPhotoList.size(); j++) {
					CanCheckOut = checkPhotoList.get(j).getMd5().equals(mUploadPathList.get(i).getpInfo().getMd5());
					if (CanCheckOut) {
						// Sets the matching item's check flag and refreshes the grid.
						mUploadPathList.get(i).setCheck(true);
						mUploadAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be an Integer photo count, which is unboxed here.
			int uploadNum = (Integer) msg.obj;
			setUploadNum(uploadNum);
		}
	};

	public void setUploadNum(int pNum) {
		// Both guards cover calls made before the views or the details exist. Example: 2 photos
		// with maximum 9 formats the counter with 2 and 9.
		if (mPhotoNumTxt != null && mDetailInfo != null) {
			mPhotoNumTxt.setText(String.format(mNumFormat, pNum,
					mDetailInfo.getMaxNum()));
		}
	}

	@Override
	public void onSubmitPhotoSuccess() {
		// Second stage after the photos are stored: submits the type, the id and the address, but
		// only when both details and an address are present.
		if (mDetailInfo != null && mAddressInfo != null) {
			mSubmitDataHttp.setActiviesType(mDetailInfo.getType());
			mSubmitDataHttp.setActiviesId(mDetailInfo.getId());
			mSubmitDataHttp.setAddressID(mAddressInfo.getId());
			mSubmitDataHttp.subVoteData();
		}
	}

	@Override
	public void onSubmitPhotoFailed(int error, String message) {
		MeiosUtils.showToast(this, message);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void initPopupWind(View view) {
		// A new popup is built on every tap and sized from the dimension resources read in
		// initData.
		View contentView = LayoutInflater.from(this).inflate(R.layout.gender_layout, null);
		mPopupWindow = new PopupWindow(contentView, mPopupWidth, mPopupHeight, true);
		int width = mPopupWindow.getWidth();
		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		ColorDrawable mDrawable = new ColorDrawable(Color.TRANSPARENT);
		mPopupWindow.setBackgroundDrawable(mDrawable);
		// Places the popup's right edge 48 px from the screen's right edge, just below the anchor.
		// Example: screen 1080 and width 300 give x 732.
		mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, screenWidth
				- width - 48, location[1] + view.getHeight());
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		contentView.measure(w, h);
		initPopupView(contentView);
	}

	class PoponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
		}
	}

	private void initPopupView(View view) {
		mGenderGroup = (RadioGroup) view
				.findViewById(R.id.gender_radiogroup);
		RadioButton genderManRbn = (RadioButton) view
				.findViewById(R.id.gender_man_rbn);
		RadioButton genderWomanRbn = (RadioButton) view
				.findViewById(R.id.gender_woman_rbn);
		// The buttons are checked before the listener is attached, so the restored choice does not
		// trigger a dismissal.
		if (mGender == 1) {
			genderManRbn.setChecked(true);
		} else if (mGender == 0) {
			genderWomanRbn.setChecked(true);
		} else {
			genderManRbn.setChecked(false);
			genderWomanRbn.setChecked(false);
		}
		mGenderGroup.setOnCheckedChangeListener(mCheckChangeListener);
	}

	private OnCheckedChangeListener mCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// Any checked button other than the man button sets 0; the label shows the button's
			// text and the popup closes.
			int radioButtonId = group.getCheckedRadioButtonId();
			if (radioButtonId == R.id.gender_man_rbn) {
				mGender = 1;
			} else {
				mGender = 0;
			}
			RadioButton rb = (RadioButton) mGenderGroup.findViewById(radioButtonId);
			mSignupTxt.setText(rb.getText());
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		}
	};
	private Handler mViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message leaves exactly one of the three views visible.
			switch (msg.what) {
				case SHOW_LOADING :
					mMainView.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.VISIBLE);
					mReloadingView.setVisibility(View.GONE);
					break;
				case SHOW_MAIN :
					mMainView.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.GONE);
					mReloadingView.setVisibility(View.GONE);
					break;
				case SHOW_RELOAD :
					mMainView.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.GONE);
					mReloadingView.setVisibility(View.VISIBLE);
					break;
			}
		}
	};
	private OnClickListener mReloadListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Re-requests the details; the screen changes only when one of the detail callbacks
			// arrives.
			mDetailDataHttp.getDetailData();
		}
	};

	private void needLogin() {
		// Uses REQUESTCODE so the details reload after the login screen returns.
		Intent intent = new Intent(this, MeituAccountLoginActivity.class);
		startActivityForResult(intent, REQUESTCODE);
	}
}
