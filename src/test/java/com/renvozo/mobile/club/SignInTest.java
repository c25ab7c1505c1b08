/*
 * Drives the log-in screen and the MeituLogin class behind it against the stub's sign-in server.
 * The tests cover when the login button is enabled and what a good log-in stores and opens. They
 * cover the server's messages for a wrong password and the captcha round that follows, and what
 * MeituLogin reports for odd answers. They also cover the must-reset and network errors on the pre
 * servers. The static helpers type, click, userPrefs and logIn build the screen and act on it.
 * awaitToasts works on the running toast total of a test.
 */
package com.renvozo.mobile.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.oauth.MeituLogin;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.ui.MeituAccountCenterActivity;
import com.renvozo.mobile.club.ui.MeituAccountLoginActivity;
import com.renvozo.mobile.club.util.Constant;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The log-in screen against the sign-in stand-in. */
public class SignInTest extends ClubTestCase {

	static void type(Activity pActivity, int pId, String pText) {
		((EditText) pActivity.findViewById(pId)).setText(pText);
	}

	static void click(Activity pActivity, int pId) {
		pActivity.findViewById(pId).performClick();
	}

	static SharedPreferences userPrefs() {
		// The "user" preferences file, opened in private mode (0), where a log-in stores the
		// account.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
	}

	/** The log-in screen with the account and password typed in and the button clicked. */
	static MeituAccountLoginActivity logIn(String pPhone, String pPassword, boolean pFromMain) {
		// The extra decides what follows a good log-in: from the main list the account center
		// opens, otherwise the screen only finishes.
		Intent intent = new Intent().putExtra("is_from_main", pFromMain);
		MeituAccountLoginActivity a = Robolectric.buildActivity(MeituAccountLoginActivity.class, intent).setup().get();
		type(a, R.id.activity_account_login_account_edtTxt, pPhone);
		type(a, R.id.activity_account_login_password_edtTxt, pPassword);
		click(a, R.id.activity_account_login_loginBtn);
		return a;
	}

	static void awaitToasts(int pCount) throws Exception {
		// Waits for at least pCount toasts in total over the test, not pCount new ones.
		await("toast " + pCount, () -> ShadowToast.shownToastCount() >= pCount);
	}

	@Test
	public void loginButtonIsEnabledOnlyForAnAccountOverOneAndATrimmedPasswordOfSixToSixteen() {
		MeituAccountLoginActivity a = Robolectric.buildActivity(MeituAccountLoginActivity.class).setup().get();
		View button = a.findViewById(R.id.activity_account_login_loginBtn);
		// Disabled while both fields are still empty.
		assertFalse(button.isEnabled());
		// Each case is account, password, expected state. The account must be longer than one
		// character, and the password is trimmed before its length counts, so " 12345 " fails like
		// "12345". The length is not a plain char count either: three Chinese characters pass
		// where five digits fail.
		String[][] cases = {{"1", "123456", "false"}, {"13", "123456", "true"}, {"13", "12345", "false"},
				{"13", " 12345 ", "false"}, {"13", "一二三", "true"}, {"13", "1234567890123456", "true"},
				{"13", "12345678901234567", "false"}};
		for (String[] c : cases) {
			type(a, R.id.activity_account_login_account_edtTxt, c[0]);
			type(a, R.id.activity_account_login_password_edtTxt, c[1]);
			assertEquals(c[0] + "/" + c[1], Boolean.parseBoolean(c[2]), button.isEnabled());
		}
		// The last case, one character over sixteen, leaves the over-length toast as the latest.
		assertEquals(string(R.string.password_overlength), toast());
	}

	@Test
	public void goodLoginFromTheMainListStoresTheAccountCachesTheAvatarAndOpensTheCenter() throws Exception {
		String phone = newPhone();
		stub.signIn().addUser(phone, "secret1");
		MeituAccountLoginActivity a = logIn(phone, "secret1", true);
		// The screen finishing is the sign that the log-in went through.
		await("log-in", () -> a.isFinishing());

		UserInfo user = GlobalData.getInstance().getUser();
		assertEquals(phone, user.getPhone());
		// The stored token is the one the stub issued for this phone.
		assertEquals(phone, stub.signIn().phoneFor(user.getmAccessToken()));
		assertEquals(user.getmAccessToken(), userPrefs().getString("access_token", null));
		assertEquals(phone, userPrefs().getString("phone", null));
		assertEquals(1, userPrefs().getInt("is_auto_name", -1));
		// Only the file name goes into the preferences; the picture itself is saved in the app's
		// files directory.
		assertEquals("avatar.jpg", userPrefs().getString("avatar_cache", null));
		assertTrue(new File(a.getFilesDir(), "avatar.jpg").length() > 0);
		// Log-in requests reached id.api.example, not the pre servers used when Constant.DEBUG is
		// false.
		assertTrue(stub.hosts().contains("id.api.example"));
		assertEquals(MeituAccountCenterActivity.class.getName(), nextStarted(a));
	}

	@Test
	public void wrongPasswordShowsTheServerMessageThen21019LoadsTheCaptchaWhichTheNextAttemptSends() throws Exception {
		String phone = newPhone();
		stub.signIn().addUser(phone, "secret1");
		MeituAccountLoginActivity a = logIn(phone, "wrong12", false);
		View captchaArea = a.findViewById(R.id.activity_account_login_security_codeArea);
		ImageView captcha = (ImageView) a.findViewById(R.id.activity_account_login_security_codeImgVi);
		// Each of three wrong passwords brings the server's own message as a toast, with the
		// captcha area still hidden.
		for (int i = 1; i <= 3; i++) {
			awaitToasts(i);
			assertEquals("手机号或密码错误", toast());
			assertEquals(View.GONE, captchaArea.getVisibility());
			if (i < 3) {
				click(a, R.id.activity_account_login_loginBtn);
			}
		}
		// The fourth attempt, now with the right password, is answered by the demand for an image
		// captcha, which shows the captcha area and loads its picture.
		type(a, R.id.activity_account_login_password_edtTxt, "secret1");
		click(a, R.id.activity_account_login_loginBtn);
		awaitToasts(4);
		assertEquals("需要图片验证码", toast());
		assertEquals(View.VISIBLE, captchaArea.getVisibility());
		await("captcha image", () -> captcha.getDrawable() != null);

		// Sends back the code the stub issued. The attempt then succeeds, and since the screen was
		// not opened from the main list it finishes without starting another screen.
		type(a, R.id.activity_account_login_security_code_edtTxt, stub.signIn().lastCaptcha());
		click(a, R.id.activity_account_login_loginBtn);
		await("log-in with the captcha", () -> a.isFinishing());
		assertEquals(phone, GlobalData.getInstance().getUser().getPhone());
		assertNull(nextStarted(a));
	}

	/** What MeituLogin reports for a log-in answer, or with pAnswer null for a log-in without phone or password. */
	private static Object reported(final String pAnswer) throws Exception {
		// A one-slot array so the anonymous callback can hand its report to the waiting test
		// thread.
		final Object[] result = new Object[1];
		final MeituLogin.OnLoginInterface callback = new MeituLogin.OnLoginInterface() {
			public void onLoginStart() {
			}

			public void onLoginSuccess(UserInfo pInfo) {
				// A success with a null user becomes a string so that the await still ends.
				result[0] = pInfo == null ? "no user" : pInfo;
			}

			public void onLoginFailed(int pCode, String pMsg) {
				result[0] = pCode;
			}
		};
		// An anonymous subclass calls setCallback, login and parseUserInfo from its initializer,
		// which runs after the MeituLogin constructor has finished.
		new MeituLogin(RuntimeEnvironment.getApplication()) {
			{
				setCallback(callback);
				// A null answer means login() is called with neither phone nor password set.
				if (pAnswer == null) {
					login();
				} else {
					parseUserInfo(pAnswer);
				}
			}
		};
		await("the report", () -> result[0] != null);
		return result[0];
	}

	@Test
	public void anAnswerWithoutAnAvatarSignsInWhileABadAnswerOrNoPasswordFails() throws Exception {
		int threads = volleyThreads();
		String phone = newPhone();
		stub.signIn().addUser(phone, "secret1");
		JSONObject answer = new JSONObject(stub.signIn().loginAnswer(phone));
		// The stub's real answer, stripped of its avatar, must still yield a user, only one
		// without an avatar cache.
		answer.getJSONObject("user").remove("avatar");
		UserInfo user = (UserInfo) reported(answer.toString());
		assertEquals(phone, user.getPhone());
		assertNull(user.getAvatarCache());
		// An answer that is not JSON and a log-in without credentials both end in ERROR_UNKOWN.
		assertEquals(MeituLogin.ERROR_UNKOWN, reported("<html>502 Bad Gateway</html>"));
		assertEquals(MeituLogin.ERROR_UNKOWN, reported(null));
		assertTrue(volleyThreads() <= threads + 5); // the three log-ins share one queue
	}

	@Test
	public void mustResetAndAServerErrorShowTheirMessagesOnThePreServers() throws Exception {
		// Switches log-in to the pre servers, as the host check below confirms.
		Constant.DEBUG = false;
		String phone = newPhone();
		stub.signIn().addUser(phone, "secret1");
		// The stub answers this account's log-in with a must-reset error, which the screen shows
		// as need_reset_password.
		stub.signIn().requireReset(phone);
		MeituAccountLoginActivity a = logIn(phone, "secret1", true);
		awaitToasts(1);
		assertEquals(string(R.string.need_reset_password), toast());
		assertTrue(stub.hosts().contains("preid.api.example"));

		stub.setDown("preid.api.example", true);
		try {
			// Retried with the pre server down, which gives the network-error toast.
			click(a, R.id.activity_account_login_loginBtn);
			awaitToasts(2);
			assertEquals(string(R.string.volley_network_error), toast());
		} finally {
			stub.setDown("preid.api.example", false);
		}

		// Neither failure signs the user in or closes the screen.
		assertNull(GlobalData.getInstance().getUser());
		assertFalse(a.isFinishing());
	}
}
