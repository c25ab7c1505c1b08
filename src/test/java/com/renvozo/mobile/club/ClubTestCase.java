package com.renvozo.mobile.club;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import club.stub.StubServer;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.renvozo.mobile.club.data.GlobalData;
import com.renvozo.mobile.club.oauth.MeituLogin;
import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.util.Constant;
import com.renvozo.mobile.club.util.MeituClubUtils;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app under Robolectric with every host answered by the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClubTestCase {
	/**
	 * Started again before each test; the helpers are static and read it from here.
	 */
	protected static StubServer stub;
	/**
	 * Counts across all tests in the run, so no two tests sign in the same phone.
	 */
	private static int sPhones = 0;

	@Before
	public void startStub() {
		stub = StubServer.start();
		// DebugSwitchTest turns this off, so every test starts back on the debug hosts.
		Constant.DEBUG = true;
		// No user is carried over from an earlier test; the detail tests rely on starting signed
		// out.
		GlobalData.getInstance().setUser(null);
	}

	/** The app reaches no host but those the stand-in serves. */
	@After
	public void onlyServedHostsAsked() {
		// Requests add hosts from other threads, so the list is read under its own lock.
		synchronized (stub.hosts()) {
			for (String host : stub.hosts()) {
				assertTrue(host, Arrays.asList(StubServer.HOSTS).contains(host));
			}
		}
	}

	/** Runs the main looper until the condition holds: the answers arrive on other threads. */
	protected static void await(String pWhat, Callable<Boolean> pCondition) throws Exception {
		// 400 rounds of 50 ms give about 20 seconds; a condition already true returns after one
		// idle, without sleeping.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pCondition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + pWhat);
	}

	/** A phone number no other test has used. */
	protected static String newPhone() {
		// The counter is padded to four digits: the first call gives 13800130001, eleven digits
		// while the counter stays under 10000.
		return String.format("1380013%04d", ++sPhones);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int pResId, Object... pArgs) {
		return RuntimeEnvironment.getApplication().getString(pResId, pArgs);
	}

	/** The Volley dispatcher threads alive: each request queue runs five until it is stopped. */
	protected static int volleyThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			count += thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher ? 1 : 0;
		}
		return count;
	}

	/** Installs a browser other than the stock one, the only one; starting what no activity takes then throws. */
	protected static void installOtherBrowser() throws Exception {
		// With this on, starting an intent that no activity resolves throws instead of being
		// recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	protected static String browserOf(Intent pIntent) {
		// resolveActivity returns null when nothing matches, and this then throws.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pIntent, 0).activityInfo.packageName;
	}

	protected static String nextStarted(Activity pActivity) {
		Intent intent = shadowOf(pActivity).getNextStartedActivity();
		// Each call takes one started intent off the queue; null when none is left.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** A new user signed in through MeituLogin and stored as the log-in screen does. */
	protected static UserInfo signIn() throws Exception {
		String phone = newPhone();
		stub.signIn().addUser(phone, "secret1");
		final UserInfo[] user = new UserInfo[1];
		MeituLogin login = new MeituLogin(RuntimeEnvironment.getApplication(), phone, "secret1", null);
		login.setCallback(new MeituLogin.OnLoginInterface() {
			public void onLoginStart() {
			}

			public void onLoginSuccess(UserInfo pInfo) {
				user[0] = pInfo;
			}

			public void onLoginFailed(int pCode, String pMsg) {
				fail("log-in failed: " + pCode + " " + pMsg);
			}
		});
		login.login();
		// The callback runs on the main looper, which await idles.
		await("log-in", () -> user[0] != null);
		GlobalData.getInstance().setUser(user[0]);
		MeituClubUtils.saveAccountToSp(RuntimeEnvironment.getApplication(), user[0]);
		return user[0];
	}
}
