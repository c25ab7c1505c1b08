/*
 * Drives the address screens under Robolectric against the stub server: the list that marks a
 * default, deletes rows and opens the editors, the new-address editor with its area picker and
 * field checks, and the edit screen filled from a stored address. Each test signs in a fresh user
 * and seeds addresses straight into the server's store through address(). It then builds the
 * activities and uses await() to wait for server answers, which arrive on other threads, before it
 * reads rows, toasts and the server's records. The helpers find rows, checkbox states and text
 * views by id.
 */
package com.renvozo.mobile.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renvozo.mobile.club.ui.AddressActivity;
import com.renvozo.mobile.club.ui.EditAddressActivity;
import com.renvozo.mobile.club.ui.NewAddressActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends ClubTestCase {

	/**
	 * The first seeded address becomes the default, so its box starts checked. A tap on the second
	 * row moves the default on the server, deleting the first row leaves one row, and the bottom
	 * area starts NewAddressActivity.
	 */
	@Test
	public void listShowsTheDefaultSetsAnotherDeletesAndOpensANewAddress() throws Exception {
		String phone = signIn().getPhone();
		String first = address(phone, "张三", "440305").getString("id");
		address(phone, "李四", "110101");
		AddressActivity list = Robolectric.buildActivity(AddressActivity.class).setup().get();
		// The list fills asynchronously after setup, so rows are read only once the adapter counts
		// both seeded addresses.
		await("the list", () -> rows(list) == 2);
		assertEquals("张三", text(row(list, 0), R.id.address_name));
		assertEquals("广东省深圳市南山区科技园路一号大楼三层", text(row(list, 0), R.id.address_address));
		assertTrue(checked(row(list, 0)));
		assertFalse(checked(row(list, 1)));

		ListView listView = (ListView) list.findViewById(R.id.activity_address_listview);
		// Position 1 stands for a tap on the second row; the checkboxes change only when the
		// server's answer has been handled, hence the wait that follows.
		listView.performItemClick(row(list, 1), 1, 0);
		await("the new default", () -> checked(row(list, 1)));
		assertFalse(checked(row(list, 0)));
		// Index 1 is read as the second seeded address; is_default is held as the string "1"
		// rather than a number.
		assertEquals("1", stub.club().addresses(phone).get(1).getString("is_default"));
		assertEquals(string(R.string.set_default_address_success), toast());

		// The delete button is taken from row 0, the first address, so the one row left must be
		// the second consignee.
		row(list, 0).findViewById(R.id.address_delete_btn).performClick();
		await("the deletion", () -> rows(list) == 1);
		assertEquals("李四", text(row(list, 0), R.id.address_name));
		assertEquals(1, stub.club().addresses(phone).size());
		assertEquals(string(R.string.delete_address_success), toast());

		list.findViewById(R.id.address_bottom_area).performClick();
		// nextStarted reads the intent the list queued; Robolectric does not actually start the
		// editor.
		assertEquals(NewAddressActivity.class.getName(), nextStarted(list));
	}

	/**
	 * Two toasts are checked: one when a field is empty, whether all fields are empty or only the
	 * area is missing, and one for a detail text that is too short or too long. A three-character
	 * detail and a sixty-one-character detail are both refused, while a ten-character detail is
	 * accepted.
	 */
	@Test
	public void newAddressTakesTheAreaFromThePickerAndRefusesIncompleteFields() throws Exception {
		String phone = signIn().getPhone();
		ActivityController<AddressActivity> list = Robolectric.buildActivity(AddressActivity.class).setup();
		list.get().findViewById(R.id.address_bottom_area).performClick();
		// The list's own intent is passed to buildActivity, so the editor starts with whatever
		// extras the list put in it.
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		NewAddressActivity edit = Robolectric.buildActivity(NewAddressActivity.class, intent).setup().get();

		done(edit);
		assertEquals(string(R.string.content_not_null), toast());
		fill(edit, "王五", "13900000000", "100000", "北京路十二号院三栋");
		done(edit);
		assertEquals(string(R.string.content_not_null), toast()); // no area

		// Wheel positions 2, 1, 2 are expected to give the area text and zip code asserted next,
		// and district code 440305 on the created record.
		pickArea(edit, 2, 1, 2);
		assertEquals("广东省深圳市南山区", text(edit, R.id.choose_area_txt));
		assertEquals("518000", text(edit, R.id.new_address_zip_code_edt));
		fill(edit, "王五", "13900000000", "518000", "短地址");
		done(edit);
		assertEquals(string(R.string.content_lenth_not_allowed), toast());
		// new String(new char[61]) is sixty-one NUL characters; the replace turns them into a
		// sixty-one-character detail.
		fill(edit, "王五", "13900000000", "518000", new String(new char[61]).replace('\0', '长'));
		done(edit);
		assertEquals(string(R.string.content_lenth_not_allowed), toast());
		// No refused attempt may have reached the server.
		assertTrue(stub.club().addresses(phone).isEmpty());

		fill(edit, "王五", "13900000000", "518000", "科技园路一号大楼三层");
		done(edit);
		// The editor finishes only after a successful create, so isFinishing marks the end of the
		// request.
		await("the creation", edit::isFinishing);
		assertEquals(string(R.string.create_address_success), toast());
		JSONObject created = stub.club().addresses(phone).get(0);
		assertEquals(440305, created.getInt("district"));
		assertEquals("王五", created.getString("consignee_name"));

		// Pause and resume happen before the rows are awaited; the test expects the resumed list
		// to show the new address without being rebuilt.
		list.pause().resume();
		await("the list", () -> rows(list.get()) == 1);
		assertEquals("广东省深圳市南山区科技园路一号大楼三层", text(row(list.get(), 0), R.id.address_address));
	}

	/**
	 * The editor opens filled from the stored record, its picker wheels already at 2, 1, 2. Moving
	 * the district wheel to 1 and saving changes the stored district name, and the reloaded list
	 * keeps the address as default.
	 */
	@Test
	public void editAddressStartsFromTheAddressAndSavesTheChange() throws Exception {
		String phone = signIn().getPhone();
		address(phone, "张三", "440305");
		ActivityController<AddressActivity> list = Robolectric.buildActivity(AddressActivity.class).setup();
		await("the list", () -> rows(list.get()) == 1);
		row(list.get(), 0).findViewById(R.id.address_edit_btn).performClick();
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		// The edit button must target EditAddressActivity, not the new-address screen.
		assertEquals(EditAddressActivity.class.getName(), intent.getComponent().getClassName());
		EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, intent).setup().get();
		assertEquals("张三", text(edit, R.id.new_address_name_edt));
		assertEquals("13800000000", text(edit, R.id.new_address_phone_edt));
		assertEquals("广东省深圳市南山区", text(edit, R.id.choose_area_txt));
		assertEquals("518000", text(edit, R.id.new_address_zip_code_edt));
		assertEquals("科技园路一号大楼三层", text(edit, R.id.new_address_detail_edt));

		edit.findViewById(R.id.new_address_choose_area).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(2, picker(dialog, R.id.id_province).getValue());
		assertEquals(1, picker(dialog, R.id.id_city).getValue());
		assertEquals(2, picker(dialog, R.id.id_district).getValue());
		// Only the district wheel moves, so the province and city stay as stored.
		scroll(picker(dialog, R.id.id_district), 1);
		dialog.findViewById(R.id.btn_confirm).performClick();
		// The zip is passed as the screen now shows it, so only the name and area differ from the
		// stored record.
		fill(edit, "张三丰", "13800000000", text(edit, R.id.new_address_zip_code_edt), "科技园路一号大楼三层");
		done(edit);
		await("the change", edit::isFinishing);
		assertEquals(string(R.string.edit_success), toast());
		assertEquals("福田区", stub.club().addresses(phone).get(0).getString("district_name"));

		list.pause().resume();
		// The wait is on the name rather than the row count, because the list already had one row
		// before the edit.
		await("the list", () -> "张三丰".equals(text(row(list.get(), 0), R.id.address_name)));
		assertEquals("广东省深圳市福田区科技园路一号大楼三层", text(row(list.get(), 0), R.id.address_address));
		assertTrue(checked(row(list.get(), 0)));
	}

	/**
	 * The server's copy is cleared while the row is still shown. Delete and set-default then both
	 * come back with the server's error text as a toast and leave the row; with the host down, a
	 * reload shows the network-error string.
	 */
	@Test
	public void listShowsTheServersRefusals() throws Exception {
		String phone = signIn().getPhone();
		address(phone, "张三", "440305");
		ActivityController<AddressActivity> list = Robolectric.buildActivity(AddressActivity.class).setup();
		await("the list", () -> rows(list.get()) == 1);
		stub.club().addresses(phone).clear(); // removed elsewhere meanwhile

		row(list.get(), 0).findViewById(R.id.address_delete_btn).performClick();
		await("the refused deletion", () -> "地址不存在".equals(toast()));
		// Both refusals carry the same text, so the toast is reset; otherwise the second wait
		// would be met at once by the first toast.
		ShadowToast.reset();
		((ListView) list.get().findViewById(R.id.activity_address_listview)).performItemClick(row(list.get(), 0), 0, 0);
		await("the refused default", () -> "地址不存在".equals(toast()));
		assertEquals(1, rows(list.get()));

		// setDown makes the server refuse that host; the finally brings it back even when the wait
		// times out.
		stub.setDown("club.api.example", true);
		try {
			list.pause().resume();
			await("the failed list", () -> string(R.string.volley_network_error).equals(toast()));
		} finally {
			stub.setDown("club.api.example", false);
		}
	}

	/**
	 * Derives province and city from one district code: the first two digits plus 0000, then the
	 * first four plus 00. For example 440305 gives 440000 and 440300. The phone and street are the
	 * same for every address.
	 */
	private static JSONObject address(String pPhone, String pName, String pDistrict) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("consignee_name", pName);
		fields.put("phone", "13800000000");
		fields.put("province", pDistrict.substring(0, 2) + "0000");
		fields.put("city", pDistrict.substring(0, 4) + "00");
		fields.put("district", pDistrict);
		fields.put("street", "科技园路一号大楼三层");
		return stub.club().createAddress(pPhone, fields);
	}

	/**
	 * Counts the adapter's items, which is the data size, not the number of laid-out views.
	 */
	private static int rows(AddressActivity pList) {
		return ((ListView) pList.findViewById(R.id.activity_address_listview)).getAdapter().getCount();
	}

	/** The row as laid out on the screen. */
	private static View row(Activity pList, int pPosition) {
		// Idling the main looper for 50 ms lets pending layout run, so getChildAt returns a view
		// bound to the current data. getChildAt indexes laid-out children, which match adapter
		// positions only while the first row is on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return ((ListView) pList.findViewById(R.id.activity_address_listview)).getChildAt(pPosition);
	}

	private static boolean checked(View pRow) {
		return ((CheckBox) pRow.findViewById(R.id.address_is_default_cbx)).isChecked();
	}

	private static String text(Object pIn, int pId) {
		// The lookup root may be an Activity or a View; any other object fails the cast.
		View view = pIn instanceof Activity ? ((Activity) pIn).findViewById(pId) : ((View) pIn).findViewById(pId);
		return ((TextView) view).getText().toString();
	}

	/**
	 * All four fields are overwritten, so each call fully replaces the previous input.
	 */
	private static void fill(Activity pEdit, String pName, String pPhone, String pZip, String pDetail) {
		((TextView) pEdit.findViewById(R.id.new_address_name_edt)).setText(pName);
		((TextView) pEdit.findViewById(R.id.new_address_phone_edt)).setText(pPhone);
		((TextView) pEdit.findViewById(R.id.new_address_zip_code_edt)).setText(pZip);
		((TextView) pEdit.findViewById(R.id.new_address_detail_edt)).setText(pDetail);
	}

	private static void done(Activity pEdit) {
		pEdit.findViewById(R.id.new_address_done_btn).performClick();
	}

	/** Opens the area picker, scrolls its wheels to the positions and confirms. */
	private static void pickArea(Activity pEdit, int pProvince, int pCity, int pDistrict) {
		pEdit.findViewById(R.id.new_address_choose_area).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		scroll(picker(dialog, R.id.id_province), pProvince);
		scroll(picker(dialog, R.id.id_city), pCity);
		scroll(picker(dialog, R.id.id_district), pDistrict);
		dialog.findViewById(R.id.btn_confirm).performClick();
	}

	private static NumberPicker picker(Dialog pDialog, int pId) {
		return (NumberPicker) pDialog.findViewById(pId);
	}

	/**
	 * NumberPicker.setValue does not notify its listener, so the listener captured by the shadow
	 * is called by hand with the old and new values, as a user scroll would do.
	 */
	private static void scroll(NumberPicker pPicker, int pValue) {
		int old = pPicker.getValue();
		pPicker.setValue(pValue);
		shadowOf(pPicker).getOnValueChangeListener().onValueChange(pPicker, old, pValue);
	}
}
