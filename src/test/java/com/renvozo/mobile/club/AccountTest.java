/*
 * Robolectric tests for registering, resetting a password and the account center, run against the
 * stub sign-in and club servers. Typing, clicking, logging in and toast counting come from
 * SignInTest's static helpers. Each test waits with await for asynchronous answers, then checks
 * stub records, saved preferences, GlobalData's user and the next started activity.
 */
package com.renvozo.mobile.club;

import static com.renvozo.mobile.club.SignInTest.awaitToasts;
import static com.renvozo.mobile.club.SignInTest.click;
import static com.renvozo.mobile.club.SignInTest.logIn;
import static com.renvozo.mobile.club.SignInTest.type;
import static com.renvozo.mobile.club.SignInTest.userPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.author.VerifyCodeHttp;
import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.ui.AddressActivity;
import com.renvozo.mobile.club.ui.JoinActiActivity;
import com.renvozo.mobile.club.ui.MeituAccountCenterActivity;
import com.renvozo.mobile.club.ui.MeituAccountLoginActivity;
import com.renvozo.mobile.club.ui.MeituRegisterNewUserActivity;
import com.renvozo.mobile.club.ui.MeituSetNewPwdActivity;
import com.renvozo.mobile.club.ui.MeituSettingActivity;
import com.renvozo.mobile.club.ui.WelfareActivity;
import com.renvozo.mobile.club.util.Constant;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.view.AvatorView;
import com.renvozo.mobile.club.view.MeituAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Register, reset password and the account center against the sign-in stand-in. */
public class AccountTest extends ClubTestCase {

	/** With the host answering a gateway's page, the button's request is told as an error. */
	private static void gatewayPageIsAnError(Activity pActivity, String pHost) throws Exception {
		// The host is put back in finally, even when the wait fails, so later requests reach it.
		stub.setBroken(pHost, true);
		try {
			click(pActivity, R.id.activity_register_registerBtn);
			// The expected text is the other-error string, not the network error.
			await("the error", () -> string(R.string.volley_other_error).equals(toast()));
		} finally {
			stub.setBroken(pHost, false);
		}
	}

	@Test
	public void registerRefusesDifferentPasswordsAsksForACaptchaWithin60sAndCreatesTheUser() throws Exception {
		String phone = newPhone();
		MeituRegisterNewUserActivity a = Robolectric.setupActivity(MeituRegisterNewUserActivity.class);
		type(a, R.id.activity_register_account_edtTxt, phone);
		type(a, R.id.activity_register_password_edtTxt, "secret1");
		type(a, R.id.activity_register_password_confirm_edtTxt, "secret2");
		// Mismatched passwords are caught before any code is requested, with a toast and a cleared
		// confirm field.
		click(a, R.id.activity_register_get_security_codeBtn);
		assertEquals(string(R.string.two_password_input_unmatch), toast());
		assertEquals("", ((EditText) a.findViewById(R.id.activity_register_password_confirm_edtTxt)).getText().toString());

		type(a, R.id.activity_register_password_confirm_edtTxt, "secret1");
		click(a, R.id.activity_register_get_security_codeBtn);
		// The mismatch toast was the first, so the wait is for the second; the stub then holds the
		// code sent for this phone.
		awaitToasts(2);
		assertEquals(string(R.string.get_verify_code_success), toast());
		String code = stub.signIn().lastCode(phone, "register");
		assertNotNull(code);

		// A second request right after the first gets the stub's demand for a picture captcha,
		// shown with its image area.
		click(a, R.id.activity_register_get_security_codeBtn);
		awaitToasts(3);
		assertEquals("需要图片验证码", toast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_register_captcha_codeArea).getVisibility());
		ImageView captcha = (ImageView) a.findViewById(R.id.activity_register_captcha_codeImgVi);
		await("captcha image", () -> captcha.getDrawable() != null);

		type(a, R.id.activity_register_security_code_edtTxt, code);
		// Typing the code is enough to enable the register button.
		assertTrue(a.findViewById(R.id.activity_register_registerBtn).isEnabled());
		click(a, R.id.activity_register_registerBtn);
		await("register", () -> a.isFinishing());
		assertTrue(stub.signIn().hasUser(phone));
		// The register request carries the app's version string.
		assertEquals(MeiosUtils.getAppVersionStr(a), stub.signIn().lastParams().get("version"));
		// A successful register also logs the user in, stores the phone in the user preferences
		// and opens the account center marked as coming from register.
		assertEquals(phone, GlobalData.getInstance().getUser().getPhone());
		assertEquals(phone, userPrefs().getString("phone", null));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MeituAccountCenterActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("is_from_register", false));

		// a refused account creation (here: no log-in token) is an error, and the account stays
		final int[] refused = new int[1];
		// 0 in refused means no answer yet and -2 flags an unexpected success, so the wait below
		// ends on either outcome.
		VerifyCodeHttp create = new VerifyCodeHttp(a);
		create.setPhone(newPhone());
		create.setRegisterCallback(new VerifyCodeHttp.RegisterCallback() {
			public void onRegisterSuccess() {
				refused[0] = -2;
			}

			public void onRegisterError(int pCode, String pMsg) {
				refused[0] = pCode;
			}
		});
		create.createInitialLogin();
		await("the answer", () -> refused[0] != 0);
		// 20107 is the code the stub returns for this refusal, and the saved phone still belongs
		// to the user registered above.
		assertEquals(20107, refused[0]);
		assertEquals(phone, userPrefs().getString("phone", null));

		// The same register button, with the sign-in host broken, must show the error.
		gatewayPageIsAnError(a, "id.api.example");
	}

	@Test
	public void resetPasswordOnThePreServersSendsAResetCodeAndTheNewPasswordLogsIn() throws Exception {
		// Switches to the pre-release servers before any screen is built; the final host check
		// depends on it.
		Constant.DEBUG = false;
		String phone = newPhone();
		// The stub knows the phone with an old password, so a reset code can be sent for it.
		stub.signIn().addUser(phone, "oldpass1");
		MeituSetNewPwdActivity a = Robolectric.setupActivity(MeituSetNewPwdActivity.class);
		type(a, R.id.activity_register_account_edtTxt, phone);
		type(a, R.id.activity_register_password_edtTxt, "newpass1");
		type(a, R.id.activity_register_password_confirm_edtTxt, "newpass1");
		click(a, R.id.activity_register_get_security_codeBtn);
		// Only one toast is expected here, since the passwords match.
		awaitToasts(1);
		assertEquals(string(R.string.get_verify_code_success), toast());

		// The code is the one the stub recorded for the reset purpose, not for register.
		type(a, R.id.activity_register_security_code_edtTxt, stub.signIn().lastCode(phone, "reset_password"));
		assertTrue(a.findViewById(R.id.activity_register_registerBtn).isEnabled());
		click(a, R.id.activity_register_registerBtn);
		await("reset", () -> a.isFinishing());
		assertEquals(string(R.string.reset_password_success), toast());
		assertEquals(MeiosUtils.getAppVersionStr(a), stub.signIn().lastParams().get("version"));
		gatewayPageIsAnError(a, "preid.api.example");

		// Logging in with the new password proves the reset reached the stub, and the recorded
		// hosts show the pre-release sign-in host was used.
		MeituAccountLoginActivity login = logIn(phone, "newpass1", false);
		await("log-in with the new password", () -> login.isFinishing());
		assertEquals(phone, GlobalData.getInstance().getUser().getPhone());
		assertTrue(stub.hosts().contains("preid.api.example"));
	}

	@Test
	public void accountCenterShowsTheUserOpensItsAreasAndLogsOutAfterAsking() throws Exception {
		UserInfo user = signIn();
		MeituAccountCenterActivity a = Robolectric.setupActivity(MeituAccountCenterActivity.class);
		assertEquals(user.getName(),
				((TextView) a.findViewById(R.id.activity_account_center_screenNameTxt)).getText().toString());
		ImageView avatar = (ImageView) a.findViewById(R.id.avatar);
		// The avatar appears asynchronously, hence the wait.
		await("cached avatar", () -> avatar.getDrawable() != null);

		// a picture cleared while its shaping is on the way stays cleared
		AvatorView view = new AvatorView(a);
		view.layout(0, 0, 40, 40);
		view.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		view.setImageDrawable(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getDrawable());

		// The two arrays pair by index: each area must open the screen at the same position.
		int[] areas = {R.id.activity_center_address_Area, R.id.activity_center_join_Area,
				R.id.activity_account_center_welfare_Area, R.id.activity_account_center_setting_Area};
		Class<?>[] screens = {AddressActivity.class, JoinActiActivity.class, WelfareActivity.class,
				MeituSettingActivity.class};
		for (int i = 0; i < areas.length; i++) {
			click(a, areas[i]);
			assertEquals(screens[i].getName(), nextStarted(a));
		}

		click(a, R.id.activity_account_center_login_outBtn);
		MeituAlertDialog dialog = (MeituAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Cancelling the log-out dialog closes it and keeps the user.
		dialog.mNegativeButton.performClick();
		assertFalse(dialog.isShowing());
		assertNotNull(GlobalData.getInstance().getUser());

		click(a, R.id.activity_account_center_login_outBtn);
		dialog = (MeituAlertDialog) ShadowDialog.getLatestDialog();
		// Confirming clears the user, removes the token and avatar cache from preferences and
		// finishes the screen.
		dialog.mPositiveButton.performClick();
		assertNull(GlobalData.getInstance().getUser());
		assertNull(userPrefs().getString("access_token", null));
		assertNull(userPrefs().getString("avatar_cache", null));
		assertTrue(a.isFinishing());
	}
}
