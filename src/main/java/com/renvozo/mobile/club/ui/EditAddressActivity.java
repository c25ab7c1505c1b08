/*
 * Edits an existing shipping address passed in the "addressInfo" intent extra and sends the
 * changes through ShowAdressDataHttp. The extra fills the form and seeds an AreaInfo with its
 * province, city and district; the area dialog starts from that selection and replaces it through
 * back(). On Done, updaAddress validates the form and, when both the original address and an area
 * are known, builds a new AddressInfo and sends an update. onUpdateSuccess then closes the screen,
 * and onUpdateFailed shows the server message.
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

public class EditAddressActivity extends BaseActivity implements View.OnClickListener,
        ShowAdressDataHttp.OnAddressInterface, AreaCustomDialog.OnCustomDialogListener {

    private final String TAG = "EditAddress";
    List<AddressInfo> mList = new ArrayList<AddressInfo>();

    private ShowAdressDataHttp mShowAdressDataHttp;

    private EditText mNameEdt;
    private EditText mPhoneEdt;
    private EditText mZipCodeEdt;
    private EditText mDetailEdt;

    private Button mDoneBtn;

    private View mChooseArea;
    private AddressInfo mAddressInfo;
    private TextView mChooseTxt;

    /**
     * Current area selection, null until it is seeded from the extra or chosen in the dialog; the
     * update sends its ids, not its names.
     */
    private AreaInfo mInfo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
        setStatusBarStyle();

        // Without the extra, mAddressInfo stays null, the form starts empty, and Done never sends
        // a request.
        mAddressInfo = (AddressInfo) getIntent().getSerializableExtra("addressInfo");
        if (mAddressInfo != null) {
            mInfo = new AreaInfo();
            mInfo.setProviceId(mAddressInfo.getProvince());
            mInfo.setProviceName(mAddressInfo.getProvinceName());
            mInfo.setCityID(mAddressInfo.getCity());
            mInfo.setCityName(mAddressInfo.getCityName());
            mInfo.setDistrictID(mAddressInfo.getDistrict());
            mInfo.setDistrictName(mAddressInfo.getDistrictName());
        }

        mShowAdressDataHttp = new ShowAdressDataHttp(this);
        mShowAdressDataHttp.setCallback(this);

        initBar();
        initView();
    }

    private void initBar() {
        View titleBar = findViewById(R.id.mt_title_bar);
        TextView title = (TextView) titleBar.findViewById(R.id.mts_title);

        ImageView back = (ImageView) titleBar.findViewById(R.id.icon_back);
        title.setText(R.string.address_edit_title);
        back.setOnClickListener(this);
    }

    private void initView() {
        mChooseTxt = (TextView) findViewById(R.id.choose_area_txt);
        mDoneBtn = (Button) findViewById(R.id.new_address_done_btn);
        mNameEdt = (EditText) findViewById(R.id.new_address_name_edt);
        mPhoneEdt = (EditText) findViewById(R.id.new_address_phone_edt);
        mZipCodeEdt = (EditText) findViewById(R.id.new_address_zip_code_edt);
        mDetailEdt = (EditText) findViewById(R.id.new_address_detail_edt);
        mChooseArea = findViewById(R.id.new_address_choose_area);
        mDoneBtn.setOnClickListener(this);
        mChooseArea.setOnClickListener(this);

        if (mAddressInfo != null) {
            mNameEdt.setText(mAddressInfo.getConsigneeName());
            mPhoneEdt.setText(mAddressInfo.getPhone());
            // Names are joined with no separator, so "A", "B" and "C" give "ABC"; a null name
            // shows as the text null.
            mChooseTxt.setText(new StringBuilder(String.valueOf(mAddressInfo.getProvinceName()))
                    .append(mAddressInfo.getCityName()).append(mAddressInfo.getDistrictName())
                    .toString());
            mZipCodeEdt.setText(mAddressInfo.getPostcode());
            mDetailEdt.setText(mAddressInfo.getStreet());
        }
    }

    @Override
    public void onClick(View pV) {
        switch (pV.getId()) {
        case R.id.icon_back:
            finish();
            break;
        case R.id.new_address_done_btn:
            updaAddress();
            break;
        case R.id.new_address_choose_area:
            showAreaDialog();
            break;
        }
    }

    private void showAreaDialog() {
        AreaCustomDialog dialog = new AreaCustomDialog(this);
        dialog.setCustomListener(this);
        dialog.show();
        if (mInfo != null) {
            // Preselects the earlier area by name, passing the province to the city lookup and
            // both to the district lookup, so each level is found within the one above it.
            dialog.setProviceIndex(mInfo.getProviceName());
            dialog.setCityIndex(mInfo.getProviceName(), mInfo.getCityName());
            dialog.setDistrictIndex(mInfo.getProviceName(), mInfo.getCityName(),
                    mInfo.getDistrictName());
        }
    }

    /**
     * Checks run in order and stop at the first failure: all four fields must be filled, the
     * detail length from MeiosUtils.getTextLength must be between 10 and 120 inclusive (9 or 121
     * is rejected), and a set area must have a province name.
     */
    private void updaAddress() {
        if (TextUtils.isEmpty(mNameEdt.getText().toString())
                ||
                TextUtils.isEmpty(mPhoneEdt.getText().toString())
                ||
                TextUtils.isEmpty(mZipCodeEdt.getText().toString())
                ||
                TextUtils.isEmpty(mDetailEdt.getText().toString())) {
            MeiosUtils.showToast(this, R.string.content_not_null);
        } else {
            if (MeiosUtils.getTextLength(mDetailEdt.getText().toString()) < 10
                    || MeiosUtils.getTextLength(mDetailEdt.getText().toString()) > 120) {
                MeiosUtils.showToast(this, R.string.content_lenth_not_allowed);
            } else {
                // A null mInfo passes this check; the request below is then skipped without a
                // message.
                if (mInfo != null && mInfo.getProviceName() == null) {
                    MeiosUtils.showToast(this, R.string.area_not_null);
                } else {
                    if (mInfo != null && mAddressInfo != null) {
                        // A new object keeps the original id and default flag and takes the rest
                        // from the form and the current area ids, so editing does not change
                        // default status.
                        AddressInfo pAddressInfo = new AddressInfo();
                        pAddressInfo.setId(mAddressInfo.getId());
                        pAddressInfo.setConsigneeName(mNameEdt.getText().toString());
                        pAddressInfo.setPhone(mPhoneEdt.getText().toString());
                        pAddressInfo.setStreet(mDetailEdt.getText().toString());
                        pAddressInfo.setPostcode(mZipCodeEdt.getText().toString());
                        pAddressInfo.setIsDefault(mAddressInfo.getIsDefault());
                        pAddressInfo.setProvince(mInfo.getProviceId());
                        pAddressInfo.setCity(mInfo.getCityID());
                        pAddressInfo.setDistrict(mInfo.getDistrictID());
                        mShowAdressDataHttp.setAddressInfo(pAddressInfo);
                        mShowAdressDataHttp.updateAddress();
                    }
                }
            }
        }
    }

    @Override
    public void back(AreaInfo pInfo) {
        if (pInfo != null) {
            mZipCodeEdt.setText(pInfo.getZipCode());
            mChooseTxt.setText(new StringBuilder(String.valueOf(pInfo.getProviceName())).append(pInfo.getCityName())
                    .append(pInfo.getDistrictName()).toString());
            mInfo = pInfo;
        } else {
            mChooseTxt.setText(getString(R.string.receipt_choose_address));
        }
    }

    @Override
    public void onShowSuccess(List<AddressInfo> pList) {

    }

    @Override
    public void onShowFailed(int pError, String pMessage) {

    }

    @Override
    public void onCreateSuccess() {

    }

    /**
     * Only create and update failures are shown; this screen calls only updateAddress, and the
     * other callbacks are empty.
     */
    @Override
    public void onCreateFailed(int pError, String pMessage) {
        MeiosUtils.showToast(this, pMessage);
    }

    @Override
    public void onDeleteSuccess(String pID) {

    }

    @Override
    public void onDeleteFailed(int pError, String pMessage) {

    }

    @Override
    public void onUpdateSuccess(int pID) {
        // Closes the editor once the server accepts the change.
        MeiosUtils.showToast(this, R.string.edit_success);
        finish();
    }

    @Override
    public void onUpdateFailed(int pError, String pMessage) {
        MeiosUtils.showToast(this, pMessage);
    }

}
