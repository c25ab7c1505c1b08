/*
 * Form for adding a shipping address. The name, phone, zip code and detail fields are typed in,
 * and the province/city/district come from AreaCustomDialog, which reports the pick through
 * back(). doneAddress validates the form, builds an AddressInfo with the area IDs, and sends it
 * through ShowAdressDataHttp.createAddress. Success shows a toast and closes the screen; failure
 * shows the server message. The list, update and delete callbacks of the shared interface have
 * empty bodies here.
 */
package com.renvozo.mobile.club.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.areaview.AreaInfo;
import com.renvozo.mobile.club.author.ShowAdressDataHttp;
import com.renvozo.mobile.club.data.AddressInfo;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.view.AreaCustomDialog;

import java.util.ArrayList;
import java.util.List;

public class NewAddressActivity extends BaseActivity implements View.OnClickListener,ShowAdressDataHttp.OnAddressInterface,
				AreaCustomDialog.OnCustomDialogListener{
	private final String TAG="NewAddress";
	private EditText mNameEdt;
	private EditText mPhoneEdt;
	private EditText mZipCodeEdt;
	private EditText mDetailEdt;
	private View mChooseArea;
	private TextView mChooseTxt;
	private Button mDoneBtn;
	List<AddressInfo> mList=new ArrayList<AddressInfo>();
	private ShowAdressDataHttp mShowAdressDataHttp;
	/**
	 * Holds the last area picked in the dialog, with its indices, names, IDs and zip code; it is
	 * set only by back() with a non-null value.
	 */
	private AreaInfo mInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_address);
		setStatusBarStyle();
		mShowAdressDataHttp = new ShowAdressDataHttp(this);
		mShowAdressDataHttp.setCallback(this);
		initBar();
		initView();
		
	}
	private void initBar(){
		View  mTitleBar= findViewById(R.id.mt_title_bar);
		TextView  title= (TextView)mTitleBar.findViewById(R.id.mts_title);
		ImageView  mBackView= (ImageView)mTitleBar.findViewById(R.id.icon_back);
		title.setText(R.string.address_new_add_title);
		mBackView.setOnClickListener(this);
		
	}
	private void initView(){
		mChooseTxt=(TextView)findViewById(R.id.choose_area_txt);
		mDoneBtn=(Button)findViewById(R.id.new_address_done_btn);
		mNameEdt=(EditText)findViewById(R.id.new_address_name_edt);
		mPhoneEdt=(EditText)findViewById(R.id.new_address_phone_edt);
		mZipCodeEdt=(EditText)findViewById(R.id.new_address_zip_code_edt);
		mDetailEdt=(EditText)findViewById(R.id.new_address_detail_edt);
		mChooseArea=findViewById(R.id.new_address_choose_area);
		
		mDoneBtn.setOnClickListener(this);
		mChooseArea.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_back:
			finish();
			break;
		case R.id.new_address_done_btn:
			doneAddress();
			break;
		case R.id.new_address_choose_area:
			showAreaDialog();
			break;
		default:
			break;
		}
	}
	/**
	 * A new dialog is built on each tap. When an area was picked before, the dialog is given that
	 * province, city and district index after show() so it opens on the previous choice.
	 */
	private void showAreaDialog(){
		AreaCustomDialog dialog=new AreaCustomDialog(NewAddressActivity.this);
		dialog.setCustomListener(this);
		dialog.show();
		if(mInfo!=null){
			dialog.setProviceIndex(mInfo.getProviceIndex());
			dialog.setCityIndex(mInfo.getCityIndex());
			dialog.setDistrictIndex(mInfo.getDistrictIndex());
		}
	}
	/**
	 * Checks run in order. Any empty text field or no area picked gives content_not_null. A detail
	 * outside 10–120 by getTextLength gives a length error, so 9 characters fails and 10 passes. A
	 * picked area with no province name gives area_not_null. Only then is the request sent.
	 */
	private void doneAddress(){
		if(!TextUtils.isEmpty(mNameEdt.getText().toString())&&!TextUtils.isEmpty(mPhoneEdt.getText().toString())
				&&!TextUtils.isEmpty(mZipCodeEdt.getText().toString())&&!TextUtils.isEmpty(mDetailEdt.getText().toString())
				&& mInfo!=null){
			if(MeiosUtils.getTextLength(mDetailEdt.getText().toString())>=10 && MeiosUtils.getTextLength(mDetailEdt.getText().toString())<=120){
				if(mInfo!=null && mInfo.getProviceName()==null){
					MeiosUtils.showToast(this, R.string.area_not_null);
				}else{
					AddressInfo receiptInfo=new AddressInfo();
					receiptInfo.setConsigneeName(mNameEdt.getText().toString());
					receiptInfo.setPhone(mPhoneEdt.getText().toString());
					receiptInfo.setPostcode(mZipCodeEdt.getText().toString());
					receiptInfo.setStreet(mDetailEdt.getText().toString());
					// The server receives area IDs, not the names shown in mChooseTxt.
					receiptInfo.setProvince(mInfo.getProviceId());
					receiptInfo.setCity(mInfo.getCityID());
					receiptInfo.setDistrict(mInfo.getDistrictID());
					mShowAdressDataHttp.setAddressInfo(receiptInfo);
					mShowAdressDataHttp.createAddress();
				}
			}else{
				MeiosUtils.showToast(this, R.string.content_lenth_not_allowed);
			}
			
			
		}else{
			MeiosUtils.showToast(this, R.string.content_not_null);
		}
		
	}
	@Override
	public void back(AreaInfo pInfo) {
		if(pInfo!=null){
			mZipCodeEdt.setText(pInfo.getZipCode());
			mChooseTxt.setText(pInfo.getProviceName()+pInfo.getCityName()+pInfo.getDistrictName());
			mInfo=pInfo;
		}else{
			mChooseTxt.setText(getString(R.string.receipt_choose_address));
		}
		
	}
	@Override
	public void onCreateSuccess() {
		MeiosUtils.showToast(this, R.string.create_address_success);
		finish();
		
	}
	@Override
	public void onCreateFailed(int pCode, String pMessage) {
		// The screen stays open on failure so the user can retry.
		MeiosUtils.showToast(this, pMessage);
	}
	@Override
	public void onShowSuccess(List<AddressInfo> pList) {
		
	}
	@Override
	public void onShowFailed(int pCode, String pMessage) {
		
	}
	@Override
	public void onDeleteSuccess(String pID) {
		
	}
	@Override
	public void onDeleteFailed(int pCode, String pMessage) {
		
	}
	@Override
	public void onUpdateSuccess(int pID) {
		
	}
	@Override
	public void onUpdateFailed(int pCode, String pMessage) {
	}
	
}
