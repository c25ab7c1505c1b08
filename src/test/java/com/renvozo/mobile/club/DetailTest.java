package com.renvozo.mobile.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvozo.mobile.club.author.ClubToken;
import com.renvozo.mobile.club.data.MeituUpload;
import com.renvozo.mobile.club.data.MeituUploadResult;
import com.renvozo.mobile.club.md5.BaseTask;
import com.renvozo.mobile.club.md5.MD5Task;
import com.renvozo.mobile.club.md5.PhotoCheck;
import com.renvozo.mobile.club.md5.PhotoInfo;
import com.renvozo.mobile.club.md5.TaskManager;
import com.renvozo.mobile.club.ui.AddressActivity;
import com.renvozo.mobile.club.ui.MeituAccountLoginActivity;
import com.renvozo.mobile.club.ui.MeituDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DetailTest extends ClubTestCase {
	/**
	 * Prefix of every stored photo URL; the rest of the URL is the key the storage is asked for.
	 */
	private static final String CDN = "http://upload-cdn.example/";
	/**
	 * One button serves join, vote, sign-up and submit, depending on the activity's kind and
	 * status.
	 */
	private static final int JOIN = R.id.detail_join_activities_btn;

	/** The gallery behind a content:// pick: its DATA column is the uri's path. */
	public static class Photos extends ContentProvider {
		/**
		 * Keeps the last cursor handed out, so a test can check that the app closed it.
		 */
		static Cursor last;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri pUri, String[] pColumns, String pWhere, String[] pArgs, String pOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {pUri.getPath()});
			return last = cursor;
		}

		public String getType(Uri pUri) {
			return null;
		}

		public Uri insert(Uri pUri, ContentValues pValues) {
			return null;
		}

		public int delete(Uri pUri, String pWhere, String[] pArgs) {
			return 0;
		}

		public int update(Uri pUri, ContentValues pValues, String pWhere, String[] pArgs) {
			return 0;
		}
	}

	/**
	 * The first load fails with the club host down and shows the reload view; a tap on it loads
	 * again with the host back. Signed out, the join, address and pair-photo taps each start the
	 * log-in screen, and destroying a detail screen stops its Volley threads.
	 */
	@Test
	public void detailLoadsAfterAnErrorAndAsksForLogInFirst() throws Exception {
		stub.setDown("club.api.example", true);
		final MeituDetailActivity detail;
		try {
			detail = Robolectric.buildActivity(MeituDetailActivity.class, intent(11)).setup().get();
			await("reload view", () -> shown(detail, R.id.view_reloading_totalLayout));
			assertFalse(shown(detail, R.id.main_view));
		} finally {
			stub.setDown("club.api.example", false);
		}
		click(detail, R.id.view_reloading_clickArea);
		await("detail", () -> shown(detail, R.id.main_view));
		assertEquals(activity(11).getString("content"), text(detail, R.id.detail_rule_txt));
		View time = detail.findViewById(R.id.detail_time_view);
		// The time view keeps its two texts in private fields, read here by reflection.
		assertEquals("2026-03-01", field(time, "mFirstText"));
		assertEquals("2027-02-28", field(time, "mSecondText"));
		final ImageView banner = (ImageView) detail.findViewById(R.id.banner_img);
		// The banner comes from a separate request; the wait ends only when the drawable is a
		// bitmap of the expected 64-pixel width.
		await("banner", () -> banner.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 64);

		click(detail, JOIN);
		assertEquals(MeituAccountLoginActivity.class.getName(), nextStarted(detail));
		click(detail, R.id.detail_address_area);
		assertEquals(MeituAccountLoginActivity.class.getName(), nextStarted(detail));
		MeituDetailActivity pair = open(15);
		click(pair, R.id.detail_compared_photo_left);
		assertEquals(MeituAccountLoginActivity.class.getName(), nextStarted(pair));

		// Threads are counted before a detail is built and destroyed; the wait passes once the
		// count falls back, that is, once that screen's dispatchers have exited.
		int threads = volleyThreads();
		Robolectric.buildActivity(MeituDetailActivity.class, intent(11)).setup().destroy();
		await("the closed detail's queues stopped", () -> volleyThreads() <= threads);
	}

	/**
	 * Statuses 0 to 4 each show their own text and button label, with the button disabled and the
	 * upload area hidden. Status 5 shows the server's reason instead, and its button reopens the
	 * upload area.
	 */
	@Test
	public void joinStatusesShowTheirTextAndButton() throws Exception {
		String phone = signIn().getPhone();
		int[] texts = {R.string.activity_not_receive, R.string.activity_auditer, R.string.activity_not_reviewed,
				R.string.activity_shipped, R.string.activity_received};
		int[] buttons = {R.string.unreceived, R.string.auditer, R.string.reviewing, R.string.shipped, R.string.received};
		for (int status = 0; status < 5; status++) {
			stub.club().setStatus(phone, "12", status, "");
			MeituDetailActivity detail = open(12);
			assertEquals(string(texts[status]), text(detail, R.id.submission_txt));
			assertEquals(string(buttons[status]), text(detail, JOIN));
			// Fails if either the button is enabled or the upload area is visible.
			assertFalse(detail.findViewById(JOIN).isEnabled() || shown(detail, R.id.detail_upload_area));
		}
		stub.club().setStatus(phone, "12", 5, "照片模糊");
		MeituDetailActivity detail = open(12);
		assertEquals("照片模糊", text(detail, R.id.submission_txt));
		assertEquals(string(R.string.not_passed), text(detail, JOIN));
		click(detail, JOIN);
		assertTrue(shown(detail, R.id.detail_upload_area));
		assertFalse(shown(detail, R.id.detail_submission_area));
	}

	/**
	 * In single-choice mode the second item click replaces the first, so only item 2 gains a
	 * ticket on the server.
	 */
	@Test
	public void singleChoiceVoteIsCountedAndTheTalliesShown() throws Exception {
		String phone = signIn().getPhone();
		MeituDetailActivity detail = open(13);
		int first = tickets(1), second = tickets(2);
		clickItem(detail, R.id.detail_vote_listview, 0);
		clickItem(detail, R.id.detail_vote_listview, 1);
		click(detail, JOIN);
		awaitToast(R.string.vote_success);
		assertEquals(first, tickets(1));
		assertEquals(second + 1, tickets(2));
		assertEquals(1, stub.club().joined(phone, "13").getInt("is_voted"));
		// A freshly opened screen must show the voted state that the server now returns.
		assertVoted(open(13), second + 1);
	}

	@Test
	public void multipleChoiceVoteStopsAtTheMax() throws Exception {
		// The seeded activity is changed in place to multiple choice with at most two; the finally
		// restores module 0 and max 1 so later tests see the single-choice vote.
		JSONObject vote = activity(13).getJSONObject("vote");
		vote.put("module", 1).put("max", 2);
		try {
			MeituDetailActivity detail = open(13);
			int[] before = {tickets(1), tickets(2), tickets(3)};
			// The third click would exceed the max of two, so it raises the max toast and is not
			// counted: items 1 and 2 gain a ticket, item 3 none.
			for (int i = 0; i < 3; i++) {
				clickItem(detail, R.id.detail_vote_listview, i);
			}
			assertEquals(string(R.string.vote_max_num, 2), toast());
			click(detail, JOIN);
			awaitToast(R.string.vote_success);
			assertEquals(before[0] + 1, tickets(1));
			assertEquals(before[1] + 1, tickets(2));
			assertEquals(before[2], tickets(3));
			assertVoted(detail, before[1] + 1);
		} finally {
			vote.put("module", 0).put("max", 1);
		}
	}

	/**
	 * Without a gender the incomplete-data toast shows; a seven-digit phone gives phone_unable; an
	 * eleven-digit phone signs up and the server records status 2.
	 */
	@Test
	public void signUpNeedsNameGenderAndAnElevenDigitPhone() throws Exception {
		String phone = signIn().getPhone();
		MeituDetailActivity detail = open(14);
		assertTrue(shown(detail, R.id.detail_signup_area));
		((TextView) detail.findViewById(R.id.detail_signup_name_edt)).setText("李雷");
		TextView number = (TextView) detail.findViewById(R.id.detail_signup_phone_edt);
		number.setText(phone);
		click(detail, JOIN);
		assertEquals(string(R.string.incomplete_data), toast());

		click(detail, R.id.detail_signup_gender_area);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.gender_woman_rbn).performClick();
		assertEquals(string(R.string.gender_woman), text(detail, R.id.detail_signup_txt));
		// Choosing a gender fills the text and closes the popup.
		assertFalse(popup.isShowing());
		number.setText("1380013");
		click(detail, JOIN);
		assertEquals(string(R.string.phone_unable), toast());

		number.setText(phone);
		click(detail, JOIN);
		awaitToast(R.string.signup_success);
		assertEquals(2, stub.club().joined(phone, "14").getInt("status"));
	}

	/**
	 * Joining without an address toasts first. The chooser is started for result, and the address
	 * is created on the server before the result arrives, so the detail can show it afterwards.
	 * Joining then records status 1 and disables the button.
	 */
	@Test
	public void prizeClaimTakesTheChosenAddress() throws Exception {
		String phone = signIn().getPhone();
		final MeituDetailActivity detail = open(11);
		click(detail, JOIN);
		assertEquals(string(R.string.choose_address_please), toast());
		click(detail, R.id.detail_address_area);
		Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(AddressActivity.class.getName(), chooser.getComponent().getClassName());
		address(phone);
		// The result carries no data intent, so the detail has to get the address by itself.
		shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, null);
		await("address", () -> shown(detail, R.id.detail_address_layout));
		assertEquals("韩梅梅", text(detail, R.id.address_name));

		click(detail, JOIN);
		awaitToast(R.string.join_activities_success);
		assertEquals(1, stub.club().joined(phone, "11").getInt("status"));
		assertEquals(string(R.string.activity_already_join), text(detail, R.id.submission_txt));
		assertEquals(string(R.string.already_join), text(detail, JOIN));
		assertFalse(detail.findViewById(JOIN).isEnabled());
	}

	/**
	 * Two accepted photos are picked, one by file uri and one through Photos, for 2 of 6. With
	 * both storage hosts down, the join shows the storage's own error and submits nothing; the
	 * retry uploads both and submits their MD5s, activity 12 and stored URLs. Then an upload runs
	 * with no listener, and one runs whose token request fails.
	 */
	@Test
	public void photoContestUploadsTheChosenMeituPhotosAndSubmitsThem() throws Exception {
		String phone = signIn().getPhone();
		address(phone);
		// Registers Photos under the authority the content uri below uses.
		Robolectric.buildContentProvider(Photos.class).create("club.test.photos");
		File a = photo("contest-a", Color.RED, true);
		File b = photo("contest-b", Color.BLUE, true);
		MeituDetailActivity detail = open(12);
		pick(detail, R.id.detail_upload_gridview, Uri.fromFile(a));
		// The absolute file path is appended to the authority, so the provider's path is that file
		// path.
		pick(detail, R.id.detail_upload_gridview, Uri.parse("content://club.test.photos" + b.getAbsolutePath()));
		assertEquals("2/6", text(detail, R.id.detail_address_num_txt));
		assertTrue(Photos.last.isClosed());

		// a failed upload is shown and nothing is submitted; the next try uploads both
		stub.setDown("upload.qiniu.com", true);
		stub.setDown("up.qiniu.com", true);
		try {
			click(detail, JOIN);
			// Waits for a toast and for the latest dialog to close, so the failed attempt has
			// fully ended before the hosts come back.
			await("the failed upload", () -> toast() != null && !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("down", toast()); // the storage's own answer
		} finally {
			stub.setDown("upload.qiniu.com", false);
			stub.setDown("up.qiniu.com", false);
		}
		assertTrue(stub.club().photos(phone).isEmpty());
		click(detail, JOIN);
		awaitToast(R.string.upload_success);
		List<String[]> photos = stub.club().photos(phone);
		assertEquals(2, photos.size());
		// Order must match the picks: a first, b second.
		assertTrue(md5(a).equals(photos.get(0)[0]) && md5(b).equals(photos.get(1)[0]));
		for (String[] p : photos) {
			assertEquals("12", p[1]);
			// The key after the CDN prefix in each URL must name a stored file.
			assertNotNull(stub.storage().file(p[2].substring(CDN.length())));
		}
		assertEquals(2, stub.club().joined(phone, "12").getInt("status"));
		assertEquals(string(R.string.activity_not_reviewed), text(detail, R.id.submission_txt));

		// with no listener every queued photo is still uploaded
		int stored = stub.storage().stored();
		MeituUpload quiet = new MeituUpload(detail, new ClubToken(detail, "A", "jpg"));
		quiet.addFile(a);
		quiet.addFile(b);
		quiet.doUpload();
		await("both uploads", () -> stub.storage().stored() == stored + 2);

		// an upload token refused is told to the listener
		final String[] told = new String[1];
		MeituUpload upload = new MeituUpload(detail, new ClubToken(detail, "A", "jpg"));
		upload.setListener(new MeituUpload.UploadListener() {
			public void onUploadComplete(String pKey, MeituUploadResult pResult) {
				told[0] = "complete";
			}

			public void onUploadProgress(String pKey, double pPercent) {
			}

			public void onUploadError(String pKey, int pCode, String pMessage) {
				told[0] = pMessage;
			}
		});
		upload.addFile(a);
		// With the club host down the token request fails, so nothing reaches storage and the
		// listener receives the network-error string instead of a completion.
		stub.setDown("club.api.example", true);
		try {
			upload.doUpload();
			await("the token's error", () -> told[0] != null);
		} finally {
			stub.setDown("club.api.example", false);
		}
		assertEquals(string(R.string.volley_network_error), told[0]);
	}

	/**
	 * Activity 12's minimum is raised to 2 and restored in finally. An empty join, an unaccepted
	 * photo, a repeated pick and an unaccepted replacement are each refused with their own toast,
	 * and one photo gives the minimum toast. A second photo whose MD5 the server already holds is
	 * refused: its item is marked failed, and no photo or join is added.
	 */
	@Test
	public void photoContestRefusesOtherPhonesRepeatsTooFewAndReusedPhotos() throws Exception {
		String phone = signIn().getPhone();
		address(phone);
		File used = photo("used", Color.GREEN, true);
		// Records this file's MD5 as already uploaded, for activity 15, so the server treats the
		// later pick as a reuse.
		stub.club().photos(phone).add(new String[] {md5(used), "15", CDN + "A/used.jpg"});
		JSONObject range = activity(12).getJSONObject("imgNumRange");
		range.put("minNum", 2);
		try {
			MeituDetailActivity detail = open(12);
			click(detail, JOIN);
			assertEquals(string(R.string.choose_photo_please), toast());
			pick(detail, R.id.detail_upload_gridview, Uri.fromFile(photo("other", Color.GRAY, false)));
			assertEquals(string(R.string.choose_meitu_photo_please), toast());
			File a = photo("a", Color.YELLOW, true);
			pick(detail, R.id.detail_upload_gridview, Uri.fromFile(a));
			pick(detail, R.id.detail_upload_gridview, Uri.fromFile(a));
			assertEquals(string(R.string.cannot_repeat_choose), toast());
			// The repeated pick was not added, so one photo is counted.
			assertEquals("1/6", text(detail, R.id.detail_address_num_txt));
			clickItem(detail, R.id.detail_upload_gridview, 0); // a non-Meitu photo in its place: it stays
			// Clicking an existing item starts a chooser for result; answering it with an
			// unaccepted photo is refused and leaves the first photo in place.
			shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
					Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("other", Color.GRAY, false))));
			assertEquals(string(R.string.choose_meitu_photo_please), toast());
			click(detail, JOIN);
			assertEquals(string(R.string.detail_photo_num_min, 2), toast());

			pick(detail, R.id.detail_upload_gridview, Uri.fromFile(used));
			click(detail, JOIN);
			awaitToast(R.string.image_has_upload);
			AdapterView<?> grid = (AdapterView<?>) detail.findViewById(R.id.detail_upload_gridview);
			// getView builds item 1 from the adapter, so the check does not depend on the grid's
			// layout.
			View item = grid.getAdapter().getView(1, null, grid);
			assertEquals(View.VISIBLE, item.findViewById(R.id.upload_failed).getVisibility());
			assertEquals(1, stub.club().photos(phone).size());
			assertNull(stub.club().joined(phone, "12"));
		} finally {
			range.put("minNum", 1);
		}
	}

	/**
	 * The left slot takes only unaccepted photos and the right only accepted ones. Cancelling
	 * either side leaves the pair incomplete, and nothing is sent until both are set. After a
	 * not-passed status, resubmitting the same right photo keeps its URL.
	 */
	@Test
	public void photoPairTakesANonMeituLeftAndAMeituRight() throws Exception {
		final String phone = signIn().getPhone();
		address(phone);
		File left = photo("left", Color.CYAN, false);
		File right = photo("right", Color.MAGENTA, true);
		MeituDetailActivity detail = open(15);
		click(detail, JOIN);
		assertEquals(string(R.string.choose_photo_please), toast());
		pick(detail, R.id.detail_compared_photo_left, Uri.fromFile(right));
		assertEquals(string(R.string.choose_nomeitu_photo_please), toast());
		pick(detail, R.id.detail_compared_photo_left, Uri.fromFile(left));
		pick(detail, R.id.detail_compared_photo_right, Uri.fromFile(left));
		assertEquals(string(R.string.choose_meitu_photo_please), toast());
		pick(detail, R.id.detail_compared_photo_right, Uri.fromFile(right));
		assertTrue(shown(detail, R.id.upload_cancle_left) && shown(detail, R.id.upload_cancle_right));
		// a cancelled photo is not submitted, on either side
		click(detail, R.id.upload_cancle_right);
		click(detail, JOIN);
		assertEquals(string(R.string.choose_photo_please), toast());
		pick(detail, R.id.detail_compared_photo_right, Uri.fromFile(right));
		click(detail, R.id.upload_cancle_left);
		click(detail, JOIN);
		assertEquals(string(R.string.choose_photo_please), toast());
		assertTrue(stub.club().photos(phone).isEmpty());
		pick(detail, R.id.detail_compared_photo_left, Uri.fromFile(left));
		click(detail, JOIN);
		awaitToast(R.string.upload_success);
		assertEquals(2, stub.club().photos(phone).size());
		assertEquals(2, stub.club().joined(phone, "15").getInt("status"));

		// not passed: a new left photo and the right one again, which deny_reuse 0 takes as it was uploaded
		stub.club().setStatus(phone, "15", 5, "");
		detail = open(15);
		click(detail, JOIN);
		pick(detail, R.id.detail_compared_photo_left, Uri.fromFile(photo("left2", Color.BLACK, false)));
		pick(detail, R.id.detail_compared_photo_right, Uri.fromFile(right));
		// Index 1 holds the right photo from the first submission; its URL is saved before the
		// second one.
		String rightUrl = stub.club().photos(phone).get(1)[2];
		click(detail, JOIN);
		await("upload", () -> stub.club().joined(phone, "15").getInt("status") == 2);
		// Runs the looper for two seconds, 40 times 50 ms, after the status change, so the later
		// upload work and toast settle before the records are counted.
		for (int i = 0; i < 40; i++) { // whatever else the upload would do
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		List<String[]> photos = stub.club().photos(phone);
		assertEquals(4, photos.size());
		// The test accepts the reused URL in either of the two new records.
		assertTrue(rightUrl.equals(photos.get(2)[2]) || rightUrl.equals(photos.get(3)[2]));
		assertEquals(string(R.string.upload_success), toast());
	}

	/**
	 * Three MD5 tasks are queued, two on the same file; the queue keeps only the first, so only
	 * meitu and other report. PhotoCheck runs on its own thread until setStop, and the extra 300
	 * ms gives a late report for again time to appear.
	 */
	@Test
	public void taskQueueTakesEachFileOnceAndPhotoCheckRunsTheTasks() throws Exception {
		File meitu = photo("queue-meitu", Color.RED, true);
		File other = photo("queue-other", Color.BLUE, false);
		final Map<String, PhotoInfo> done = new ConcurrentHashMap<String, PhotoInfo>();
		BaseTask.Callback callback = new BaseTask.Callback() {
			public void onTaskFinished(String pTag, PhotoInfo pInfo) {
				done.put(pTag, pInfo);
			}
		};
		final TaskManager tasks = TaskManager.getInstance();
		tasks.addCheckTask(new MD5Task("meitu", meitu.getAbsolutePath(), callback));
		tasks.addCheckTask(new MD5Task("again", meitu.getAbsolutePath(), callback));
		tasks.addCheckTask(new MD5Task("other", other.getAbsolutePath(), callback));
		PhotoCheck check = new PhotoCheck();
		new Thread(check).start();
		try {
			await("tasks", () -> done.size() == 2 && tasks.isEmpty());
			Thread.sleep(300);
		} finally {
			check.setStop(true);
		}
		assertFalse(done.containsKey("again"));
		assertEquals(md5(meitu), done.get("meitu").getMd5());
		// The accepted EXIF make is what isMeiosPhoto reports true for.
		assertTrue(done.get("meitu").isMeiosPhoto());
		assertEquals(md5(other), done.get("other").getMd5());
		assertFalse(done.get("other").isMeiosPhoto());
	}

	/**
	 * The detail reads its title and activity id from these extras.
	 */
	private static Intent intent(int pId) {
		return new Intent(RuntimeEnvironment.getApplication(), MeituDetailActivity.class).putExtra("title", "活动")
				.putExtra("id", pId);
	}

	private static MeituDetailActivity open(int pId) throws Exception {
		final MeituDetailActivity detail = Robolectric.buildActivity(MeituDetailActivity.class, intent(pId)).setup().get();
		// Callers start only after the main view is shown, that is, after the detail has loaded.
		await("detail " + pId, () -> shown(detail, R.id.main_view));
		return detail;
	}

	private static void click(Activity pActivity, int pId) {
		pActivity.findViewById(pId).performClick();
	}

	private static void awaitToast(final int pText) throws Exception {
		await(string(pText), () -> string(pText).equals(toast()));
	}

	private static boolean shown(Activity pActivity, int pId) {
		return pActivity.findViewById(pId).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity pActivity, int pId) {
		return ((TextView) pActivity.findViewById(pId)).getText().toString();
	}

	private static Object field(Object pObject, String pName) throws Exception {
		// getDeclaredField looks only in the object's exact class, not its superclasses.
		Field field = pObject.getClass().getDeclaredField(pName);
		field.setAccessible(true);
		return field.get(pObject);
	}

	private static JSONObject activity(int pId) throws Exception {
		for (JSONObject a : stub.club().activities()) {
			if (a.getInt("id") == pId) {
				return a;
			}
		}
		// The AssertionError fails the test with the missing id when no seeded activity matches.
		throw new AssertionError("no activity " + pId);
	}

	private static int tickets(int pItem) throws Exception {
		// Item numbers start at 1 and the JSON array at 0, so item 2 is index 1.
		return activity(13).getJSONObject("vote").getJSONArray("items").getJSONObject(pItem - 1).getInt("tickets");
	}

	/** The vote list shows the tallies and the button is spent. */
	private static void assertVoted(MeituDetailActivity pDetail, int pSecond) {
		AdapterView<?> list = (AdapterView<?>) pDetail.findViewById(R.id.detail_vote_listview);
		// Row 1, the second item, is built straight from the adapter rather than from the laid-out
		// list.
		TextView tally = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.detail_items_tickets_txt);
		assertEquals(View.VISIBLE, tally.getVisibility());
		assertEquals(string(R.string.detail_vote_num, pSecond), tally.getText().toString());
		assertEquals(string(R.string.vote_success), text(pDetail, JOIN));
		assertFalse(pDetail.findViewById(JOIN).isEnabled());
	}

	private static void clickItem(Activity pActivity, int pListId, int pPosition) {
		AdapterView<?> list = (AdapterView<?>) pActivity.findViewById(pListId);
		// getChildAt needs the item laid out; the position and item id are passed as a real tap
		// would pass them.
		list.performItemClick(list.getChildAt(pPosition), pPosition, list.getItemIdAtPosition(pPosition));
	}

	/** Opens the image chooser from a view (the grid: its add slot) and answers it with the uri. */
	private static void pick(Activity pActivity, int pViewId, Uri pUri) {
		View view = pActivity.findViewById(pViewId);
		if (view instanceof AdapterView) {
			// In a grid the last item is the add slot, so the position is the count minus one.
			clickItem(pActivity, pViewId, ((AdapterView<?>) view).getCount() - 1);
		} else {
			view.performClick();
		}
		// The chooser must be an ACTION_GET_CONTENT intent started for result; the result hands
		// the uri back as the intent's data.
		Intent chooser = shadowOf(pActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		shadowOf(pActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pUri));
	}

	/** A JPEG whose EXIF says it was taken on a Meitu phone, or on another. */
	private static File photo(String pName, int pColor, boolean pMeitu) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), pName + ".jpg");
		// Each photo is a 32 by 32 bitmap filled with one colour.
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(pColor);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, pMeitu ? "Meitu" : "Canon");
		exif.setAttribute(ExifInterface.TAG_MODEL, (pMeitu ? "MP1503 " : "EOS ") + pName);
		// saveAttributes rewrites the file, so its MD5 is only final after this line.
		exif.saveAttributes();
		return file;
	}

	private static String md5(File pFile) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pFile.toPath()));
		// BigInteger drops leading zeros, so %032x pads back to 32 hex digits; signum 1 keeps the
		// digest positive.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/**
	 * Creates one address directly on the server, with the signed-in phone and fixed area codes
	 * and street.
	 */
	private static void address(String pPhone) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("consignee_name", "韩梅梅");
		fields.put("phone", pPhone);
		fields.put("province", "110000");
		fields.put("city", "110100");
		fields.put("district", "110101");
		fields.put("street", "东城区东直门南大街 1 号");
		stub.club().createAddress(pPhone, fields);
	}
}
