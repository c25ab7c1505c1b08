/*
 * Checks the hidden debug switch. A secret-code broadcast opens DebugSettings, whose switch starts
 * on; with it on, sign-in, list and captcha requests go to one set of hosts. Turning it off clears
 * Constant.DEBUG, stores false under the debug preference and sends the same requests to the hosts
 * prefixed with pre. The splash screen then applies the stored value again.
 */
package com.renvozo.mobile.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.Switch;

import com.renvozo.mobile.club.ui.DebugSettings;
import com.renvozo.mobile.club.ui.MainListActivity;
import com.renvozo.mobile.club.ui.SplashActivity;
import com.renvozo.mobile.club.util.Constant;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.util.MeituClubUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DebugSwitchTest extends ClubTestCase {

	/** Signs in, loads the main list and a captcha; answers the hosts the requests went to. */
	private static List<String> hostsOfSignInAndList() throws Exception {
		// The host log is cleared first, so the returned list holds only this round's requests.
		stub.hosts().clear();
		signIn();
		// The permission flag is stored as already granted before the main list opens.
		MeiosUtils.setBooleanPref(RuntimeEnvironment.getApplication(), "meitu_permission_was_allowed", true);
		final MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
		await("the list", () -> ((ViewPager) main.findViewById(R.id.id_viewpager)).getAdapter() != null);
		MeituClubUtils.loadCaptchaImage(main, new ImageView(main));
		// The captcha is the last request issued, so its host appearing in the log ends the wait
		// with every earlier request already logged.
		await("the captcha", () -> stub.hosts().toString().contains("vendor"));
		return stub.hosts();
	}

	@Test
	public void theSecretCodeOpensTheSwitchWhichPicksTheServers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the dialer adds android_secret_code://2582; Robolectric registers manifest receivers by action only
		app.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(DebugSettings.class.getName(), open.getComponent().getClassName());
		Switch debug = (Switch) Robolectric.buildActivity(DebugSettings.class, open).setup().get().findViewById(R.id.debug);
		// The switch reflects Constant.DEBUG, which the base class sets true before each test.
		assertTrue(debug.isChecked());
		assertTrue(hostsOfSignInAndList().containsAll(Arrays.asList("id.api.example", "club.api.example", "id.api.vendor.example")));

		debug.performClick();
		assertFalse(Constant.DEBUG);
		assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("debug", true));
		List<String> hosts = hostsOfSignInAndList();
		assertTrue(hosts.containsAll(Arrays.asList("preid.api.example", "preclub.api.example", "preid.api.vendor.example")));
		// None of the hosts used with debug on may be asked once it is off.
		assertFalse(hosts.contains("id.api.example") || hosts.contains("club.api.example") || hosts.contains("id.api.vendor.example"));

		// DEBUG is forced back on, and the splash screen is expected to turn it off again from the
		// stored preference.
		Constant.DEBUG = true;
		Robolectric.setupActivity(SplashActivity.class);
		assertFalse(Constant.DEBUG);
	}
}
