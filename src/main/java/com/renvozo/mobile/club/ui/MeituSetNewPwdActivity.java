/*
 * Password-reset screen. The user enters an account (phone number), a new password twice and a
 * six-character verification code, and VerifyCodeHttp requests the code with type "reset_password"
 * and then submits the reset. Every edit passes through TextWatchers that strip surrounding
 * whitespace and then call checkLoginButtonEnable, which decides whether the done button is
 * enabled. VerifyCodeHttp reports back through this activity's callbacks. A captcha-error code
 * reveals the captcha area, and a successful reset closes the screen.
 */
package com.renvozo.mobile.club.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.author.VerifyCodeHttp;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.util.MeituClubUtils;

/**
 * Implements all three VerifyCodeHttp callback interfaces because onCreate registers this activity
 * for registration, code-request and reset results on one VerifyCodeHttp instance.
 */
public class MeituSetNewPwdActivity extends BaseActivity implements
		View.OnClickListener, VerifyCodeHttp.RegisterCallback, VerifyCodeHttp.GetVerifyCodeCallback,
		VerifyCodeHttp.ResetPassCallback {
	private static final String TAG = "SetNewPwdActivity";
	private EditText mAccountEdtTxt;
	private EditText mPasswordEdtTxt;
	private EditText mPasswordConfirmEdtTxt;
	private EditText mSecurityCodeEdtTxt;
	private EditText mCaptchaCodeEdtTxt;
	private ImageView mCaptchaCodeImgVi;
	private View mCaptchaCodeTotalView;
	private Button mGetSecurityCodeBtn;
	private Button mCompleteBtn;
	/**
	 * Comes from the optional "phone" intent extra and stays null without it; initView copies it
	 * into the account field.
	 */
	private String mPhoneNum;
	private VerifyCodeHttp mVerifyCodeHttp;
	private TextWatcher mAccountTxtWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence pS, int pStart, int pBefore,
				int pCount) {
			// Writing the trimmed text back re-enters this watcher, but the second pass finds
			// nothing to trim, so the loop stops after one round. The cursor is moved to the end
			// because setText resets it.
			String content = mAccountEdtTxt.getText().toString();
			String newcon = content.trim();
			if (!content.equals(newcon)) {
				mAccountEdtTxt.setText(newcon);
				mAccountEdtTxt.setSelection(mAccountEdtTxt.getText().length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence pS, int pStart, int pCount,
				int pAfter) {
		}

		@Override
		public void afterTextChanged(Editable pS) {
			// Runs after every account edit, including the programmatic one from trimming, so the
			// enable state always reflects the current text.
			checkLoginButtonEnable();
		}

	};

	private TextWatcher mPasswordTxtWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence pS, int pStart, int pBefore,
				int pCount) {
			// Same trim-and-length check as the account field, plus an over-length warning.
			passwordCheck(mPasswordEdtTxt);
		}

		@Override
		public void beforeTextChanged(CharSequence pS, int pStart, int pCount,
				int pAfter) {
		}

		@Override
		public void afterTextChanged(Editable pS) {
			checkLoginButtonEnable();
		}

	};

	private TextWatcher mPasswordConfirmTxtWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence pS, int pStart, int pBefore,
				int pCount) {
			passwordCheck(mPasswordConfirmEdtTxt);
		}

		@Override
		public void beforeTextChanged(CharSequence pS, int pStart, int pCount,
				int pAfter) {
		}

		@Override
		public void afterTextChanged(Editable pS) {
			checkLoginButtonEnable();
		}

	};

	/**
	 * The code field is not trimmed on change; only the button state is refreshed, and
	 * checkLoginButtonEnable trims it itself.
	 */
	private TextWatcher mVerifyCodeTxtWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence pS, int pStart, int pBefore,
				int pCount) {

		}

		@Override
		public void beforeTextChanged(CharSequence pS, int pStart, int pCount,
				int pAfter) {
		}

		@Override
		public void afterTextChanged(Editable pContent) {
			checkLoginButtonEnable();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setStatusBarStyle();
		// All callbacks are registered before any request can be made from a click.
		mVerifyCodeHttp = new VerifyCodeHttp(this);
		mVerifyCodeHttp.setRegisterCallback(this);
		mVerifyCodeHttp.setVerifyCodeCallback(this);
		mVerifyCodeHttp.setResetCallback(this);

		Intent intent = getIntent();
		// The extra is read before initView because initView pre-fills the account field from
		// mPhoneNum.
		if (intent.hasExtra("phone")) {
			mPhoneNum = intent.getStringExtra("phone");
		}
		initView();
		initBar();
		
	}

	private void initView() {
		mCaptchaCodeTotalView = findViewById(R.id.activity_register_captcha_codeArea);
		mCaptchaCodeEdtTxt = (EditText) findViewById(R.id.activity_register_captcha_code_edtTxt);
		mCaptchaCodeImgVi = (ImageView) findViewById(R.id.activity_register_captcha_codeImgVi);
		mAccountEdtTxt = (EditText) findViewById(R.id.activity_register_account_edtTxt);
		mPasswordEdtTxt = (EditText) findViewById(R.id.activity_register_password_edtTxt);
		mPasswordConfirmEdtTxt = (EditText) findViewById(R.id.activity_register_password_confirm_edtTxt);
		mSecurityCodeEdtTxt = (EditText) findViewById(R.id.activity_register_security_code_edtTxt);

		mAccountEdtTxt.addTextChangedListener(mAccountTxtWatcher);
		mPasswordEdtTxt.addTextChangedListener(mPasswordTxtWatcher);
		mPasswordConfirmEdtTxt.addTextChangedListener(mPasswordConfirmTxtWatcher);
		mSecurityCodeEdtTxt.addTextChangedListener(mVerifyCodeTxtWatcher);

		mGetSecurityCodeBtn = (Button) findViewById(R.id.activity_register_get_security_codeBtn);
		mCompleteBtn = (Button) findViewById(R.id.activity_register_registerBtn);
		mCompleteBtn.setText(R.string.meitu_done);

		mGetSecurityCodeBtn.setOnClickListener(this);
		mCompleteBtn.setOnClickListener(this);
		// Disabled at start; only checkLoginButtonEnable turns it on once every field meets its
		// length rule.
		mCompleteBtn.setEnabled(false);
		mCaptchaCodeImgVi.setOnClickListener(this);

		if (mPhoneNum != null) {
			// Set after the watchers are attached, so the pre-filled number is trimmed and the
			// button check runs; the button stays disabled while the password and code fields are
			// empty.
			mAccountEdtTxt.setText(mPhoneNum);
		}
	}
	private void initBar(){
		View  mTitleBar= findViewById(R.id.mt_title_bar);
		TextView  title= (TextView)mTitleBar.findViewById(R.id.mts_title);
		ImageView  mBackView= (ImageView)mTitleBar.findViewById(R.id.icon_back);
		title.setText(R.string.set_new_password);
		mBackView.setOnClickListener(this);
		
	}

	/**
	 * Trims the field, then re-reads it and shows a toast when MeiosUtils.getTextLength exceeds
	 * 16. Because this runs on every change, each keystroke past 16 shows the toast again.
	 */
	private void passwordCheck(EditText pEditTxt) {
		String content = pEditTxt.getText().toString();
		String newcon = content.trim();
		if (!content.equals(newcon)) {
			pEditTxt.setText(newcon);
			content = pEditTxt.getText().toString();
			pEditTxt.setSelection(content.length());
		}
		content = pEditTxt.getText().toString();
		if (MeiosUtils.getTextLength(content) > 16) {
			MeiosUtils.showToast(getApplicationContext(), R.string.password_overlength);
		}
	}

	/**
	 * Enables the done button only when the trimmed account is longer than 1, both passwords are
	 * 6–16 by getTextLength, and the code is exactly 6 chars by String.length. For example,
	 * password "abc12" (5) keeps it disabled and "abc123" enables it when the rest pass. The two
	 * passwords are not compared here; checkParameter does that on click.
	 */
	private void checkLoginButtonEnable() {
		String account = mAccountEdtTxt.getText().toString().trim();
		String password = mPasswordEdtTxt.getText().toString().trim();
		String passwordConfirm = mPasswordConfirmEdtTxt.getText().toString().trim();
		String veridyCode = mSecurityCodeEdtTxt.getText().toString().trim();
		if (MeiosUtils.getTextLength(account) > 1
				&& (MeiosUtils.getTextLength(password) >= 6 && MeiosUtils
						.getTextLength(password) <= 16)
				&& (MeiosUtils.getTextLength(passwordConfirm) >= 6 && MeiosUtils
						.getTextLength(passwordConfirm) <= 16) && veridyCode.length() == 6) {
			mCompleteBtn.setEnabled(true);
		} else {
			mCompleteBtn.setEnabled(false);
		}
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View pView) {
		// Read untrimmed here, though the account watcher already strips surrounding spaces.
		String account = mAccountEdtTxt.getText().toString();
		switch (pView.getId()) {
		case R.id.icon_back:
			finish();
			break;
		case R.id.activity_register_get_security_codeBtn:
			// Stays null until onGetVerifyCodeError has made the captcha area visible, so a
			// captcha is only sent after the server has asked for one.
			String captchaCode = null;
			if (mCaptchaCodeTotalView.getVisibility() == View.VISIBLE) {
				captchaCode = mCaptchaCodeEdtTxt.getText().toString();
			}
			// Requesting a code also requires the two passwords to match; on a mismatch
			// checkParameter clears the confirm field and no request is sent.
			if (checkVerifyParameter(account) && checkParameter()) {
				mVerifyCodeHttp.setPhone(account);
				mVerifyCodeHttp.setType("reset_password");
				if (captchaCode != null) {
					mVerifyCodeHttp.setCaptcha(captchaCode);
				}
				mVerifyCodeHttp.getVerifyCode();
			}
			break;

		case R.id.activity_register_registerBtn:
			// Lengths are already guaranteed by the button's enable rule, so only the password
			// match is checked before the reset call.
			if (checkParameter()) {
				String password = mPasswordEdtTxt.getText().toString();
				String verifyCode = mSecurityCodeEdtTxt.getText().toString();
				mVerifyCodeHttp.setPhone(account);
				mVerifyCodeHttp.setVerifyCode(verifyCode);
				mVerifyCodeHttp.setPassword(password);
				mVerifyCodeHttp.resetPassword();
			}
			break;

		default:
			break;
		}
	}

	private boolean checkVerifyParameter(String pAccount) {
		// Rejects accounts shorter than 3 characters with a toast.
		if (pAccount == null || pAccount.length() < 3) {
			MeiosUtils.showToast(this, R.string.please_input_account);
			return false;
		}

		return true;
	}

	private boolean checkParameter() {
		boolean check = false;
		String password = mPasswordEdtTxt.getText().toString();
		String confirmPwd = mPasswordConfirmEdtTxt.getText().toString();
		if (!password.equals(confirmPwd)) {
			// Clearing the confirm field fires its watcher, which disables the done button until
			// it is re-entered.
			mPasswordConfirmEdtTxt.setText("");
			MeiosUtils.showToast(this, R.string.two_password_input_unmatch);
		} else {
			check = true;
		}

		return check;
	}

	@Override
	public void onGetVerifyCodeSuccess() {
		MeiosUtils.showToast(this, R.string.get_verify_code_success);
	}

	@Override
	public void onGetVerifyCodeError(final int pCode, String pMessage) {
		// the server asks for a captcha before sending another code
		if (pCode == 21021) {
			// Reveals the captcha input and loads a fresh captcha image into it, so the next code
			// request carries the captcha text.
			mCaptchaCodeTotalView.setVisibility(View.VISIBLE);
			if (mCaptchaCodeTotalView.getVisibility() == View.VISIBLE) {
				MeituClubUtils.loadCaptchaImage(this, mCaptchaCodeImgVi);
			}
		}
		// The server message is shown for every error, including the captcha case.
		MeiosUtils.showToast(this, pMessage);
	}

	@Override
	public void onRegisterSuccess() {

	}

	@Override
	public void onRegisterError(int pCode, String pMessage) {

	}

	@Override
	public void onResetSuccess() {
		MeiosUtils.showToast(this, R.string.reset_password_success);
		finish();
	}

	@Override
	public void onResetError(int pCode, String pMessage) {
		// When the device is offline, a generic network message replaces the server's.
		if (!MeiosUtils.isNetConnected(this)) {
			MeiosUtils.showToast(this, R.string.network_unusable);
		} else {
			MeiosUtils.showToast(this, pMessage);
		}
	}
	
}
