/*
 * Robolectric tests that drive account-side screens against the stub. Each test opens an activity,
 * waits with await for asynchronous answers, then checks views, toasts and the intents the screen
 * starts. Stub state a test changes, such as the latest version or a host marked down, is restored
 * in finally so later tests see the default. The helpers at the top open screens and lay out list
 * rows so their child views can be read.
 */
package com.renvozo.mobile.club;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.mobile.club.oauth.UserInfo;
import com.renvozo.mobile.club.ui.ExpressActivity;
import com.renvozo.mobile.club.ui.FeedBackActivity;
import com.renvozo.mobile.club.ui.JoinActiActivity;
import com.renvozo.mobile.club.ui.MeituAboutActivity;
import com.renvozo.mobile.club.ui.MeituDetailActivity;
import com.renvozo.mobile.club.ui.MeituSettingActivity;
import com.renvozo.mobile.club.ui.WelfareActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Joined activities, parcel tracking, welfare, settings, update and feedback. */
public class AccountServicesTest extends ClubTestCase {

	/**
	 * setup() takes the activity through create, start and resume. A null intent is allowed and is
	 * used for screens that need no extras.
	 */
	private static <T extends Activity> T open(Class<T> pClass, Intent pIntent) {
		return Robolectric.buildActivity(pClass, pIntent).setup().get();
	}

	/** The list's row at pPosition, after a layout of the list. */
	private static View row(ListView pList, int pPosition) {
		// A ListView creates its row children only during layout, so the list is first measured
		// and laid out at a fixed 480 by 4000 size. The child index matches the adapter position
		// only while the list stays scrolled to the top and every row fits.
		pList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		pList.layout(0, 0, 480, 4000);
		return pList.getChildAt(pPosition);
	}

	private static String text(View pParent, int pId) {
		return ((TextView) pParent.findViewById(pId)).getText().toString();
	}

	@Test
	public void joinedActivitiesShowTheirStatusAndOpenTheDetailOrTheParcel() throws Exception {
		// The user just signed in has no joined activities, so the first screen must settle on the
		// empty view.
		UserInfo user = signIn();
		final JoinActiActivity none = open(JoinActiActivity.class, null);
		await("the empty view", () -> none.findViewById(R.id.empty_area).getVisibility() == View.VISIBLE);

		// Counting Volley threads before building and destroying a second screen checks that
		// onDestroy stops that screen's queue and lets its threads end.
		int threads = volleyThreads();
		Robolectric.buildActivity(JoinActiActivity.class).setup().destroy();
		await("the closed screen's queue stopped", () -> volleyThreads() <= threads);

		// The stub now gives the user a refused entry and a shipped parcel, which come back in
		// this order as rows 0 and 1.
		stub.club().setStatus(user.getPhone(), "14", 5, "名额已满");
		stub.club().ship(user.getPhone(), "11", "SF1001", 1);
		JoinActiActivity joined = open(JoinActiActivity.class, null);
		final ListView list = (ListView) joined.findViewById(R.id.join_activity_listview);
		await("the joined activities", () -> list.getAdapter().getCount() == 2);

		View refused = row(list, 0);
		View shipped = row(list, 1);
		assertEquals(string(R.string.join_not_passed), text(refused, R.id.join_status_txt));
		assertEquals(string(R.string.shipped), text(shipped, R.id.join_status_txt));
		assertNull(shipped.findViewById(R.id.join_imageview).getBackground());
		assertEquals(R.drawable.join_status_not_passed,
				shadowOf(refused.findViewById(R.id.join_status_img).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.join_status_passed,
				shadowOf(shipped.findViewById(R.id.join_status_img).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, refused.findViewById(R.id.join_item_logistics_area).getVisibility());

		// Tapping the refused entry only toasts that the activity ended and starts nothing. The
		// shipped one opens the detail with the id 11 used in ship and the activity's name as
		// title.
		refused.findViewById(R.id.join_imageview).performClick();
		assertEquals(string(R.string.activity_end), toast());
		assertNull(shadowOf(joined).getNextStartedActivity());
		shipped.findViewById(R.id.join_imageview).performClick();
		Intent detail = shadowOf(joined).getNextStartedActivity();
		assertEquals(MeituDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(11, detail.getIntExtra("id", 0));
		assertEquals(stub.club().activities().get(0).getString("name"), detail.getStringExtra("title"));
		// The logistics area passes the waybill and express type given to ship on to the tracking
		// screen.
		shipped.findViewById(R.id.join_item_logistics_area).performClick();
		Intent parcel = shadowOf(joined).getNextStartedActivity();
		assertEquals(ExpressActivity.class.getName(), parcel.getComponent().getClassName());
		assertEquals("SF1001", parcel.getStringExtra("waybill"));
		assertEquals(1, parcel.getIntExtra("express_type", 0));
	}

	@Test
	public void parcelTrackingShowsTheCompanyWaybillAndEventsOrTheEmptyView() throws Exception {
		// Shipping to a new phone registers the waybill with the stub, so the tracking screen
		// finds events for it.
		stub.club().ship(newPhone(), "11", "SF2002", 1);
		ExpressActivity express = open(ExpressActivity.class,
				new Intent().putExtra("waybill", "SF2002").putExtra("express_type", 1));
		// The company name comes from express_type before any answer arrives, so it is checked
		// without waiting.
		assertEquals(string(R.string.express_name_shunfeng), text(express.getWindow().getDecorView(), R.id.express_company_txt));
		assertEquals("SF2002", text(express.getWindow().getDecorView(), R.id.express_waybill_txt));
		final ListView list = (ListView) express.findViewById(R.id.express_listview);
		await("the tracking events", () -> list.getAdapter().getCount() == 2);
		assertTrue(text(row(list, 0), R.id.express_remark).contains("已揽件"));
		assertTrue(text(row(list, 1), R.id.express_remark).contains("深圳转运中心发出")); // the latest, highlighted
		// The highlight shows as a text color that differs from an older row's.
		int plain = ((TextView) row(list, 0).findViewById(R.id.express_time_txt)).getCurrentTextColor();
		View latest = row(list, 1);
		TextView time = (TextView) latest.findViewById(R.id.express_time_txt);
		assertNotEquals(plain, time.getCurrentTextColor());
		list.getAdapter().getView(0, latest, list); // the latest row's view shows the first again
		// Reusing the highlighted view for an older row must reset both the color and the left
		// drawable.
		assertEquals(plain, time.getCurrentTextColor());
		assertNull(time.getCompoundDrawables()[0]);
		assertEquals(View.GONE, express.findViewById(R.id.no_express_area).getVisibility());

		// Copy puts the waybill on the system clipboard and confirms with a toast.
		express.findViewById(R.id.copy_btn).performClick();
		ClipboardManager clipboard = (ClipboardManager) express.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("SF2002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(string(R.string.copy_success), toast());

		// A waybill the stub does not know, with express type 2, still shows its company but ends
		// on the empty area with the list hidden.
		final ExpressActivity unknown = open(ExpressActivity.class,
				new Intent().putExtra("waybill", "EMS404").putExtra("express_type", 2));
		assertEquals(string(R.string.express_name_ems), text(unknown.getWindow().getDecorView(), R.id.express_company_txt));
		await("the empty view", () -> unknown.findViewById(R.id.no_express_area).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, unknown.findViewById(R.id.express_listview).getVisibility());
	}

	@Test
	public void welfareAreasShowTheirMessages() {
		// Each welfare area answers a tap with a toast of its label.
		WelfareActivity welfare = open(WelfareActivity.class, null);
		welfare.findViewById(R.id.activity_welfare_coupon_area).performClick();
		assertEquals("我的优惠券", toast());
		welfare.findViewById(R.id.activity_welfare_invite_area).performClick();
		assertEquals("邀请好友", toast());
		welfare.findViewById(R.id.activity_welfare_balance_area).performClick();
		assertEquals("余额", toast());
	}

	@Test
	public void settingsOpenAboutFeedbackAndTheClubsSocialPage() throws Exception {
		// The social page is opened as a VIEW intent, and browserOf must name the browser
		// installed here.
		installOtherBrowser();
		MeituSettingActivity settings = open(MeituSettingActivity.class, null);
		settings.findViewById(R.id.activity_setting_about_area).performClick();
		assertEquals(MeituAboutActivity.class.getName(), nextStarted(settings));
		settings.findViewById(R.id.activity_setting_feekback_area).performClick();
		assertEquals(FeedBackActivity.class.getName(), nextStarted(settings));
		settings.findViewById(R.id.activity_setting_sina_area).performClick();
		Intent social = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, social.getAction());
		assertEquals("http://social.example/u/1234567890?topnav=1&wvr=6&topsug=1", social.getDataString());
		assertEquals("org.example.browser", browserOf(social));
	}

	@Test
	public void aboutShowsTheVersionAndAnUpdateIsDownloadedAndInstalled() throws Exception {
		// With the stub's latest version equal to the app's 1.0, the first check only toasts that
		// no update exists.
		final MeituAboutActivity about = open(MeituAboutActivity.class, null);
		assertEquals(string(R.string.about_version, "1.0"), text(about.getWindow().getDecorView(), R.id.activity_about_appVersionTxt));
		about.findViewById(R.id.activity_about_checkUpdateBtn).performClick();
		await("no update", () -> string(R.string.soft_update_no).equals(toast()));

		try {
			stub.club().setLatestVersion("1.1");
			// With the download host marked down, the accepted update fails with the network error
			// toast and starts no install.
			stub.setDown("download.club.example", true);
			acceptUpdate(about);
			await("the failed download", () -> string(R.string.volley_network_error).equals(toast()));
			assertNull(shadowOf(about).getNextStartedActivity());

			stub.setDown("download.club.example", false);
			acceptUpdate(about);
			// The download dialog is the latest one after accepting, and its progress must reach
			// 100 by the time the install starts.
			final ProgressBar progress = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.update_progress);
			final Intent[] install = new Intent[1];
			// The intent is caught inside the wait through a one-element array, because the lambda
			// can only read effectively final locals.
			await("the install", () -> (install[0] = shadowOf(about).getNextStartedActivity()) != null);
			assertEquals(100, progress.getProgress());
			assertEquals(Intent.ACTION_VIEW, install[0].getAction());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			// The install intent's data path must point at the saved download, checked here by
			// length and leading bytes.
			byte[] apk = Files.readAllBytes(new File(install[0].getData().getPath()).toPath());
			assertEquals(4096, apk.length);
			assertArrayEquals(new byte[] {'P', 'K', 3, 4}, Arrays.copyOf(apk, 4));
		} finally {
			// Restored even on failure, so other tests see the host up and no newer version.
			stub.setDown("download.club.example", false);
			stub.club().setLatestVersion("1.0");
		}
	}

	/** Checks for an update and takes the update dialog's update button. */
	private static void acceptUpdate(MeituAboutActivity pAbout) throws Exception {
		// Keeping the dialog shown before the tap lets the wait tell a new update dialog apart
		// from an older one.
		final Dialog before = ShadowDialog.getLatestDialog();
		pAbout.findViewById(R.id.activity_about_checkUpdateBtn).performClick();
		await("the update dialog", () -> ShadowDialog.getLatestDialog() != before);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.soft_update_title), text(dialog.getWindow().getDecorView(), R.id.alertTitle));
		// The positive button starts the download, and the caller waits for its outcome.
		dialog.findViewById(R.id.btn_positiveButton).performClick();
	}

	@Test
	public void feedbackIsSentWithTheContactAndAnEmptyMessageIsRefused() throws Exception {
		final FeedBackActivity feedback = open(FeedBackActivity.class, null);
		// Counting the stored feedback first keeps the later check independent of earlier tests.
		int before = stub.club().feedback().size();
		// An empty message is refused locally with a toast.
		feedback.findViewById(R.id.activity_feedback_sendBtn).performClick();
		assertEquals(string(R.string.feedback_please_input_feedback_message), toast());

		((EditText) feedback.findViewById(R.id.activity_feedback_feedbackMsgEdtTxt)).setText("  希望增加夜景活动  ");
		((EditText) feedback.findViewById(R.id.activity_feedback_contactEdtTxt)).setText("13800000000");
		feedback.findViewById(R.id.activity_feedback_sendBtn).performClick();
		// Sending finishes the screen. The stored message has its surrounding spaces trimmed, and
		// the contact is kept as typed.
		await("the feedback sent", () -> feedback.isFinishing());
		assertEquals(string(R.string.feedback_success_hint_message), toast());
		List<String[]> sent = stub.club().feedback();
		assertEquals(before + 1, sent.size());
		assertEquals("希望增加夜景活动", sent.get(sent.size() - 1)[0]);
		assertEquals("13800000000", sent.get(sent.size() - 1)[1]);
	}
}
