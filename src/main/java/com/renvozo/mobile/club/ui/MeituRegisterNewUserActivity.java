/*
 * Runs the new-account screen: an account sent as the phone value, a password with confirmation,
 * and a verification code. A single VerifyCodeHttp holds both requests: fetching the code and
 * registering. Each click sets the fields it needs on it before calling. Watchers trim the
 * password fields and enable the register button only when every length fits. A matching-password
 * check runs before either request. Error 21021 from the code request reveals a captcha, which
 * later code requests include.
 */
package com.renvozo.mobile.club.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.author.VerifyCodeHttp;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.util.MeituClubUtils;

public class MeituRegisterNewUserActivity extends BaseActivity implements
        View.OnClickListener, VerifyCodeHttp.RegisterCallback, VerifyCodeHttp.GetVerifyCodeCallback {

    private static final String TAG = "RegisterNewUserActivity";

    private EditText mAccountEdtTxt;
    private EditText mPasswordEdtTxt;
    private EditText mPasswordConfirmEdtTxt;
    private EditText mSecurityCodeEdtTxt;
    private Button mGetSecurityCodeBtn;
    private Button mRegisterBtn;
    private ImageView mCaptchaCodeImgVi;
    private EditText mCaptchaCodeEdtTxt;
    private View mCaptchaCodeTotalView;
    private ActionBar mActionBar;
    /**
     * Created in onCreate with this activity as both callbacks. Before each request, the click
     * handler sets the phone, the type and the other fields on it.
     */
    private VerifyCodeHttp mVerifyCodeHttp;
    private UserInfo mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setStatusBarStyle();
        mVerifyCodeHttp = new VerifyCodeHttp(this);
        mVerifyCodeHttp.setRegisterCallback(this);
        mVerifyCodeHttp.setVerifyCodeCallback(this);
        initView();
    }

    private void initView() {
        mCaptchaCodeTotalView = findViewById(R.id.activity_register_captcha_codeArea);
        mCaptchaCodeEdtTxt = (EditText) findViewById(R.id.activity_register_captcha_code_edtTxt);
        mCaptchaCodeImgVi = (ImageView) findViewById(R.id.activity_register_captcha_codeImgVi);
        mAccountEdtTxt = (EditText) findViewById(R.id.activity_register_account_edtTxt);
        mPasswordEdtTxt = (EditText) findViewById(R.id.activity_register_password_edtTxt);
        mPasswordConfirmEdtTxt = (EditText) findViewById(R.id.activity_register_password_confirm_edtTxt);
        mSecurityCodeEdtTxt = (EditText) findViewById(R.id.activity_register_security_code_edtTxt);
        mGetSecurityCodeBtn = (Button) findViewById(R.id.activity_register_get_security_codeBtn);
        mRegisterBtn = (Button) findViewById(R.id.activity_register_registerBtn);

        View mtsTitleBar = findViewById(R.id.mt_title_bar);
        TextView mtsTitle = (TextView) mtsTitleBar.findViewById(R.id.mts_title);
        ImageView mBackView = (ImageView) mtsTitleBar.findViewById(R.id.icon_back);
        mtsTitle.setText(R.string.register_user);

        mAccountEdtTxt.addTextChangedListener(mAccountTxtWatcher);
        mPasswordEdtTxt.addTextChangedListener(mPasswordTxtWatcher);
        mPasswordConfirmEdtTxt.addTextChangedListener(mPasswordConfirmTxtWatcher);
        mSecurityCodeEdtTxt.addTextChangedListener(mVerifyCodeTxtWatcher);
        // Disabled at first because the watchers check only after text changes.
        mRegisterBtn.setEnabled(false);
        mGetSecurityCodeBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mCaptchaCodeImgVi.setOnClickListener(this);
        mBackView.setOnClickListener(this);
    }

    /**
     * Shared by both password watchers. It strips surrounding whitespace and moves the cursor to
     * the end. When the text is over 16, as measured by getTextLength, it shows a toast but keeps
     * the text.
     */
    private void passwordCheck(EditText pEditTxt) {
        String content = pEditTxt.getText().toString();
        String stringTrim = content.trim();
        if (!content.equals(stringTrim)) {
            // This setText fires the same watcher again. That pass finds no surrounding whitespace
            // and stops.
            pEditTxt.setText(stringTrim);
            content = pEditTxt.getText().toString();
            int length = content.length();
            pEditTxt.setSelection(length);
        }
        content = pEditTxt.getText().toString();
        if (MeiosUtils.getTextLength(content) > 16) {
            MeiosUtils.showToast(getApplicationContext(), R.string.password_overlength);
        }
    }

    /**
     * Enables register only when the account is over 1, both passwords are 6 to 16, and the
     * trimmed code is exactly 6 by String.length. For example, "ab", "abc123", "abc124" and
     * "123456" enable it, because matching passwords are not checked here; checkParameter does
     * that at click time.
     */
    private void checkLoginButtonEnable() {

        String account = mAccountEdtTxt.getText().toString().trim();
        String password = mPasswordEdtTxt.getText().toString().trim();
        String passwordConfirm = mPasswordConfirmEdtTxt.getText().toString().trim();
        String veridyCode = mSecurityCodeEdtTxt.getText().toString().trim();

        if (MeiosUtils.getTextLength(account) <= 1 ||
                MeiosUtils.getTextLength(password) < 6
                || MeiosUtils.getTextLength(password) > 16 ||
                MeiosUtils.getTextLength(passwordConfirm) < 6
                || MeiosUtils.getTextLength(passwordConfirm) > 16
                || veridyCode.length() != 6) {
            mRegisterBtn.setEnabled(false);
        } else {
            mRegisterBtn.setEnabled(true);
        }
    }

    /**
     * Trims the account as it is typed, the same way passwordCheck trims passwords.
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
    private TextWatcher mPasswordTxtWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

            passwordCheck(mPasswordEdtTxt);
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

    private TextWatcher mPasswordConfirmTxtWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            passwordCheck(mPasswordConfirmEdtTxt);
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
     * Only re-checks the button. The code field is not trimmed as it is typed.
     */
    private TextWatcher mVerifyCodeTxtWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable pContent) {
            checkLoginButtonEnable();
        }
    };

    /**
     * The home item closes the screen. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View pView) {
        // Read before the switch and trimmed. Both the code request and the register request use
        // it as the phone value.
        String account = mAccountEdtTxt.getText().toString().trim();
        switch (pView.getId()) {
            case R.id.activity_register_get_security_codeBtn:
                String captchaCode = null;
                if (mCaptchaCodeTotalView.getVisibility() == View.VISIBLE) {
                    captchaCode = mCaptchaCodeEdtTxt.getText().toString();
                }
                // Because of short-circuiting, an empty account shows only its own toast. Matching
                // passwords are required even before a code can be requested.
                if (checkVerifyParameter(account) && checkParameter()) {
                    mVerifyCodeHttp.setPhone(account);
                    mVerifyCodeHttp.setType("register");
                    // setCaptcha is called only when the captcha area is visible, even if the user
                    // left it empty.
                    if (captchaCode != null) {
                        mVerifyCodeHttp.setCaptcha(captchaCode);
                    }
                    mVerifyCodeHttp.getVerifyCode();
                }
                break;
            case R.id.activity_register_captcha_codeImgVi:
                MeituClubUtils.loadCaptchaImage(this, mCaptchaCodeImgVi);
                break;
            case R.id.activity_register_registerBtn:
                // Checked again here because button enablement does not compare the two passwords.
                // The password and code are sent as read from their fields. The password field has
                // already been trimmed by its watcher.
                if (checkParameter()) {
                    String pwd = mPasswordEdtTxt.getText().toString();
                    String verifyCode = mSecurityCodeEdtTxt.getText().toString();
                    mVerifyCodeHttp.setType("register");
                    mVerifyCodeHttp.setPhone(account);
                    mVerifyCodeHttp.setVerifyCode(verifyCode);
                    mVerifyCodeHttp.setPassword(pwd);
                    mVerifyCodeHttp.register();

                }
                break;
            case R.id.icon_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Checks only for emptiness. The caller passes trimmed text, so an all-whitespace account
     * counts as empty.
     */
    private boolean checkVerifyParameter(String strAccount) {
        if (TextUtils.isEmpty(strAccount)) {
            MeiosUtils.showToast(this, R.string.please_input_account);
            return false;
        }

        return true;
    }

    /**
     * Compares the raw field contents. On a mismatch it clears the confirmation field, and the
     * confirmation watcher then disables the register button again.
     */
    private boolean checkParameter() {

        String pwd = mPasswordEdtTxt.getText().toString();
        String pwdC = mPasswordConfirmEdtTxt.getText().toString();
        if (!pwd.equals(pwdC)) {
            mPasswordConfirmEdtTxt.setText("");
            MeiosUtils.showToast(this, R.string.two_password_input_unmatch);
            return false;
        }

        return true;
    }

    @Override
    public void onRegisterSuccess() {
        // After success, the account center opens with the "is_from_register" extra set to true,
        // and this screen closes.
        MeiosUtils.showToast(this, R.string.register_success);
        Intent intent = new Intent(this, MeituAccountCenterActivity.class);
        intent.putExtra("is_from_register", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRegisterError(int error, String message) {
        // Offline shows the generic network toast. Otherwise the server's message is shown as is.
        if (!MeiosUtils.isNetConnected(this)) {
            MeiosUtils.showToast(this, R.string.network_unusable);
        } else {
            MeiosUtils.showToast(this, message);
        }
    }

    @Override
    public void onGetVerifyCodeSuccess() {
        MeiosUtils.showToast(this, R.string.get_verify_code_success);
    }

    @Override
    public void onGetVerifyCodeError(int error, String message) {
        // The captcha is revealed only while online. The server message is toasted in every online
        // case, including 21021.
        if (!MeiosUtils.isNetConnected(this)) {
            MeiosUtils.showToast(this, R.string.network_unusable);
        } else {
            // Server requires a captcha before sending the code
            if (error == 21021) {
                mCaptchaCodeTotalView.setVisibility(View.VISIBLE);
                if (mCaptchaCodeTotalView.getVisibility() == View.VISIBLE) {
                    MeituClubUtils.loadCaptchaImage(this, mCaptchaCodeImgVi);
                }
            }
            MeiosUtils.showToast(this, message);
        }
    }

}
