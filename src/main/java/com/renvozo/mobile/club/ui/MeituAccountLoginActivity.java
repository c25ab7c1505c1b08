/*
 * Runs the account sign-in screen. Text watchers on the account and password fields strip
 * surrounding whitespace and enable the login button only when both lengths fit. A login click
 * builds a MeituLogin request that points its callbacks back at this activity. Those callbacks
 * share the mIsLogining flag with the click handler, so a repeat tap is refused while a request is
 * pending. A successful login stores the user globally and in saved preferences. A failed login
 * turns the error code into a toast and may show a captcha that later attempts then carry.
 */
package com.renvozo.mobile.club.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.author.ShowroomList;
import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.data.ShowItem;
import com.renvozo.mobile.club.oauth.MeituLogin;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.util.MeituClubUtils;

import java.util.ArrayList;

public class MeituAccountLoginActivity extends BaseActivity implements
        View.OnClickListener, ShowroomList.Callback, MeituLogin.OnLoginInterface {
    private static final String TAG = "LoginActivity";

    private EditText mAccountEdtTxt;
    private EditText mPasswordEdtTxt;
    private Button mLoginBtn;
    private TextView mRegisterNewTxt;
    private TextView mForgetPwdTxt;
    private View mVerifyCodeTotalView;
    private EditText mVerifyCodeEdtTxt;
    private ImageView mVeifyCodeImgVi;
    /**
     * Set only by onLoginStart and cleared by both result callbacks, so it stays false until
     * MeituLogin reports that a request has begun.
     */
    private boolean mIsLogining = false;
    /**
     * Read once from the "is_from_main" extra, which defaults to false. On success it decides
     * whether the account center opens before this screen closes.
     */
    private boolean isFromMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        Intent intent = getIntent();
        isFromMain = intent.getBooleanExtra("is_from_main", false);
        setStatusBarStyle();
        initView();
    }

    private void initView() {
        mVerifyCodeTotalView = findViewById(R.id.activity_account_login_security_codeArea);
        mVerifyCodeEdtTxt = (EditText) findViewById(R.id.activity_account_login_security_code_edtTxt);
        mVeifyCodeImgVi = (ImageView) findViewById(R.id.activity_account_login_security_codeImgVi);

        mAccountEdtTxt = (EditText) findViewById(R.id.activity_account_login_account_edtTxt);
        mPasswordEdtTxt = (EditText) findViewById(R.id.activity_account_login_password_edtTxt);
        mAccountEdtTxt.addTextChangedListener(mAccountTxtWatcher);
        mPasswordEdtTxt.addTextChangedListener(mPasswordTxtWatcher);
        mLoginBtn = (Button) findViewById(R.id.activity_account_login_loginBtn);
        mRegisterNewTxt = (TextView) findViewById(R.id.activity_account_login_registerNewTxt);
        mForgetPwdTxt = (TextView) findViewById(R.id.activity_account_login_forgetPwdTxt);
        mLoginBtn.setOnClickListener(this);
        // Starts disabled because the watchers run only when text changes, so empty fields would
        // otherwise never be checked.
        mLoginBtn.setEnabled(false);
        mRegisterNewTxt.setOnClickListener(this);
        mForgetPwdTxt.setOnClickListener(this);
        mVeifyCodeImgVi.setOnClickListener(this);

        View mtsTitleBar = findViewById(R.id.mt_title_bar);
        TextView mtsTitle = (TextView) mtsTitleBar.findViewById(R.id.mts_title);
        ImageView mBackView = (ImageView) mtsTitleBar.findViewById(R.id.icon_back);
        mtsTitle.setText(R.string.account_login);
        mBackView.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View pView) {
        switch (pView.getId()) {
            case R.id.activity_account_login_security_codeImgVi:
                MeituClubUtils.loadCaptchaImage(this, mVeifyCodeImgVi);
                break;
            case R.id.activity_account_login_loginBtn:
                // Tapping again while a request is in flight shows a toast and sends nothing.
                if (mIsLogining) {
                    MeiosUtils.showToast(this, R.string.loginning);
                    return;
                }
                String account = mAccountEdtTxt.getText().toString();
                String password = mPasswordEdtTxt.getText().toString();
                // Stays null unless the captcha area has been revealed, so a request carries a
                // captcha only after a failure has asked for one.
                String verifyCode = null;
                if (mVerifyCodeTotalView.getVisibility() == View.VISIBLE) {
                    verifyCode = mVerifyCodeEdtTxt.getText().toString();
                }
                MeituLogin loginhttp = new MeituLogin(this, account, password, verifyCode);
                loginhttp.setCallback(this);
                loginhttp.login();
                break;
            case R.id.activity_account_login_registerNewTxt:
                Intent newintent = new Intent(this, MeituRegisterNewUserActivity.class);
                startActivity(newintent);
                break;
            case R.id.activity_account_login_forgetPwdTxt:
                Intent findintent = new Intent(this, MeituSetNewPwdActivity.class);
                startActivity(findintent);
                break;
            case R.id.icon_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shared by both watchers' afterTextChanged. Lengths come from MeiosUtils.getTextLength on
     * trimmed text. For example, an account of 2 with a password of 6 enables the button, while an
     * account of 1 or a password of 17 disables it.
     */
    private void checkLoginButtonEnable() {

        String account = mAccountEdtTxt.getText().toString().trim();
        String password = mPasswordEdtTxt.getText().toString().trim();

        if (MeiosUtils.getTextLength(account) <= 1
                || MeiosUtils.getTextLength(password) < 6
                || MeiosUtils.getTextLength(password) > 16) {
            mLoginBtn.setEnabled(false);
        } else {
            mLoginBtn.setEnabled(true);
        }
    }

    /**
     * Trims the account as the user types. Calling setText inside onTextChanged fires this watcher
     * again, but the second pass finds the text already trimmed, so it stops. setSelection then
     * puts the cursor back at the end of the replaced text.
     */
    private TextWatcher mAccountTxtWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            String content = mAccountEdtTxt.getText().toString();
            String stringTrim = content.trim();
            if (!content.equals(stringTrim)) {
                mAccountEdtTxt.setText(stringTrim);
                int length = mAccountEdtTxt.getText().length();
                mAccountEdtTxt.setSelection(length);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkLoginButtonEnable();
        }
    };
    /**
     * Trims the password the same way as the account watcher. Input over 16 is not cut off; it
     * only triggers a toast, and checkLoginButtonEnable keeps the button disabled.
     */
    private TextWatcher mPasswordTxtWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            String content = mPasswordEdtTxt.getText().toString();
            String stringTrim = content.trim();
            if (!content.equals(stringTrim)) {
                mPasswordEdtTxt.setText(stringTrim);
                int length = mPasswordEdtTxt.getText().length();
                mPasswordEdtTxt.setSelection(length);
            }

            // Read again because setText above may have replaced the content.
            content = mPasswordEdtTxt.getText().toString();
            if (MeiosUtils.getTextLength(content) > 16) {
                MeiosUtils.showToast(getApplicationContext(),
                        R.string.password_overlength);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkLoginButtonEnable();
        }
    };

    @Override
    public void onUpdateSuccess(ArrayList<ShowItem> mData) {
    }

    @Override
    public void onUpdateError(int error, String message) {
    }

    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        mIsLogining = false;
        if (userInfo != null) {
            GlobalData.getInstance().setUser(userInfo);
            MeituClubUtils.saveAccountToSp(this, userInfo);
        }
        // Only when opened with the main-screen flag does success go on to the account center.
        // Otherwise the screen just finishes.
        if (isFromMain) {
            Intent intent = new Intent(this, MeituAccountCenterActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onLoginFailed(int error, String message) {
        Log.i(TAG, "onLoginFailed error id = " + error + "-----message = "
                + message);
        mIsLogining = false;
        // Codes 0-5 are network-layer errors; map them to readable messages
        if (error == 0) {
            message = getString(R.string.volley_timeout_error);
        } else if (error == 1) {
            message = getString(R.string.volley_noconnection_error);
        } else if (error == 2
                || error == 3) {
            message = getString(R.string.volley_network_error);
        } else if (error == 5
                || error == 4) {
            message = getString(R.string.volley_other_error);
        }
        // The generic no-network toast is shown when the device is offline, or when no text was
        // mapped and the server sent none.
        if (!MeiosUtils.isNetConnected(this) || message == null) {
            MeiosUtils.showToast(this, R.string.network_unusable);
        } else {
            MeiosUtils.showToast(this, message);
        }

        // Server requires a captcha for the next attempt
        if (error == 21019) {
            mVerifyCodeTotalView.setVisibility(View.VISIBLE);
        }
        // Once the captcha area is shown, this class never hides it again. Every later failure
        // therefore loads a new captcha image.
        if (mVerifyCodeTotalView.getVisibility() == View.VISIBLE) {
            MeituClubUtils.loadCaptchaImage(this, mVeifyCodeImgVi);
        }
    }

    @Override
    public void onLoginStart() {
        mIsLogining = true;
    }

}
