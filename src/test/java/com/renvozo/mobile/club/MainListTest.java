/*
 * Drives the main list screen against the stub's club API: the permission notice on first open,
 * and the banner pager filled from the activity list. It also covers the reload view after an
 * empty list, a network failure or a skewed clock, what a tap on a banner opens, and where the
 * account tab leads. Most tests go through main(), which stores the notice as agreed so no dialog
 * gets in the way. They wait with loaded() for the pager's adapter, the sign that the list has
 * arrived.
 */
package com.renvozo.mobile.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mobile.club.imageloader.OnlineImageLoader;
import com.renvozo.mobile.club.ui.MainListActivity;
import com.renvozo.mobile.club.ui.MeituAccountCenterActivity;
import com.renvozo.mobile.club.ui.MeituAccountLoginActivity;
import com.renvozo.mobile.club.ui.MeituDetailActivity;
import com.renvozo.mobile.club.util.MeiosUtils;
import com.renvozo.mobile.club.view.CustomViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainListTest extends ClubTestCase {

	/** The main list with the notice agreed before. */
	private static MainListActivity main() {
		// Storing the agreement before the activity is built is what keeps the notice from showing
		// during setup.
		MeiosUtils.setBooleanPref(RuntimeEnvironment.getApplication(), "meitu_permission_was_allowed", true);
		return Robolectric.buildActivity(MainListActivity.class).setup().get();
	}

	private static CustomViewPager pager(MainListActivity pMain) {
		return (CustomViewPager) pMain.findViewById(R.id.id_viewpager);
	}

	private static boolean shown(MainListActivity pMain, int pId) {
		return pMain.findViewById(pId).getVisibility() == View.VISIBLE;
	}

	private static void loaded(final MainListActivity pMain) throws Exception {
		// The adapter is set only once a list has arrived; the empty-list test checks that it
		// stays null.
		await("the list", () -> pager(pMain).getAdapter() != null);
	}

	private static void tap(View pView) {
		long now = SystemClock.uptimeMillis();
		// A raw down/up pair at (40, 40), 50 ms apart, rather than performClick, so the tap goes
		// through the pager's own touch handling onto its current page.
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 40, 0));
	}

	@Test
	public void theNoticeClosesOnCancelAndOnAgreeIsStoredAndLoads() throws Exception {
		MainListActivity refused = Robolectric.buildActivity(MainListActivity.class).setup().get();
		// This build skips main() and no agreement is stored yet, so setup shows the notice.
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.meitu_common_warm_reminder), ((TextView) notice.findViewById(R.id.alertTitle)).getText());
		notice.findViewById(R.id.btn_negativeButton).performClick();
		assertTrue(refused.isFinishing());

		MainListActivity agreed = Robolectric.buildActivity(MainListActivity.class).setup().get();
		notice = ShadowDialog.getLatestDialog();
		notice.findViewById(R.id.btn_positiveButton).performClick();
		assertFalse(notice.isShowing());
		loaded(agreed);
		assertTrue(MeiosUtils.getBooleanPref(agreed, "meitu_permission_was_allowed", false));

		// Counts the dialogs shown so far, so the third launch can be checked to add none now that
		// the agreement is stored.
		int dialogs = ShadowDialog.getShownDialogs().size();
		loaded(Robolectric.buildActivity(MainListActivity.class).setup().get());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theActivitiesFillThePagerWithTheirBanners() throws Exception {
		// other screens load these pictures too, two at once racing on one cache file: drop what they decoded
		OnlineImageLoader.getInstance(RuntimeEnvironment.getApplication()).clearCache();
		final MainListActivity main = main();
		loaded(main);
		final CustomViewPager pager = pager(main);
		// One page per activity in the stub's list.
		assertEquals(stub.club().activities().size(), pager.getAdapter().getCount());
		assertTrue(shown(main, R.id.main_area));
		assertFalse(shown(main, R.id.view_loading_totalLayout));
		// The pager's children are cast straight to ImageView, so each page is the banner image
		// itself.
		await("the banners", () -> ImageLoaderTest.fetched((ImageView) pager.getChildAt(0))
				&& ImageLoaderTest.fetched((ImageView) pager.getChildAt(1)));
		// The current page keeps full scale while its neighbour is drawn shrunk to 0.85.
		assertEquals(1f, pager.getChildAt(0).getScaleX(), 0.01f);
		assertEquals(0.85f, pager.getChildAt(1).getScaleX(), 0.01f);
	}

	@Test
	public void anEmptyListSaysThereIsNoActivityAndShowsTheReloadView() throws Exception {
		// Switched back in finally, so later tests see the full list again.
		stub.club().setActivitiesEmpty(true);
		try {
			MainListActivity main = main();
			await("the toast", () -> string(R.string.not_activity).equals(toast()));
			assertNull(pager(main).getAdapter());
			assertTrue(shown(main, R.id.view_reloading_totalLayout));
			assertFalse(shown(main, R.id.view_loading_totalLayout));
		} finally {
			stub.club().setActivitiesEmpty(false);
		}
	}

	@Test
	public void anErrorShowsTheReloadViewWhoseClickLoadsAgain() throws Exception {
		// With the API host down, the load fails with the network-error toast and the reload view
		// replaces the main area.
		stub.setDown("club.api.example", true);
		MainListActivity main;
		try {
			main = main();
			await("the reload view", () -> shown(main, R.id.view_reloading_totalLayout));
			assertEquals(string(R.string.volley_network_error), toast());
			assertFalse(shown(main, R.id.main_area));
		} finally {
			stub.setDown("club.api.example", false);
		}
		// Clicked after the host is back, so the reload must succeed and swap the reload view for
		// the main area.
		main.findViewById(R.id.view_reloading_clickArea).performClick();
		loaded(main);
		assertTrue(shown(main, R.id.main_area));
		assertFalse(shown(main, R.id.view_reloading_totalLayout));

		// With the stub's clock skewed, the load fails with time_error rather than the network
		// error; the skew is reset in finally.
		stub.club().setClockSkew(3600);
		try {
			MainListActivity skewed = main();
			await("the reload view", () -> shown(skewed, R.id.view_reloading_totalLayout));
			assertEquals(string(R.string.time_error), toast());
		} finally {
			stub.club().setClockSkew(0);
		}
	}

	@Test
	public void aTapOpensTheDetailOrForAWebPageTheBrowser() throws Exception {
		installOtherBrowser();
		MainListActivity main = main();
		loaded(main);
		CustomViewPager pager = pager(main);
		JSONObject first = stub.club().activities().get(0);
		// The pager opens on the first activity, so this tap must open its detail, carrying its
		// name as the title and its id.
		tap(pager);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(MeituDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.getString("name"), detail.getStringExtra("title"));
		assertEquals(first.getInt("id"), detail.getIntExtra("id", -1));

		int web = 0;
		// Finds the first activity of type 7, which opens in a browser; the stub's list must
		// contain one, or get throws past the end.
		while (stub.club().activities().get(web).getInt("type") != 7) {
			web++;
		}
		// Jumps without animation so the next tap lands on that page at once.
		pager.setCurrentItem(web, false);
		tap(pager);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("org.example.browser", browserOf(browser)); // without the stock browser, another
		assertEquals(stub.club().activities().get(web).getString("url"), browser.getDataString());
	}

	@Test
	public void theAccountTabOpensTheLogInOrTheAccountCenter() throws Exception {
		MainListActivity main = main();
		// Without a signed-in user, the tab opens the log-in screen, flagged as coming from the
		// main list.
		main.findViewById(R.id.tab_settings).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(MeituAccountLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("is_from_main", false));

		signIn();
		// A fresh main list, built after signIn, sends the same tab to the account center.
		MainListActivity signedIn = main();
		signedIn.findViewById(R.id.tab_settings).performClick();
		assertEquals(MeituAccountCenterActivity.class.getName(), nextStarted(signedIn));
	}
}
