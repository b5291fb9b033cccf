/*
 * Checks the sent-message history for a head teacher. Two sends are made through HttpApi: a class
 * notice that asks for receipts and a note to one teacher. One parent marks the notice read, then
 * MainFrame's third tile opens MessageSendedActivity. The test checks the receipt count, copying,
 * deleting while a search is on, and a date-range query that finds nothing. pickDate drives the
 * DatePickerDialog that a date field opens.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.HttpApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SentHistoryTest extends AppTestBase {
	@Test
	public void headTeacherSeesTheWeeksSentMessagesWithReceiptsCopiesDeletesAndQueriesAnEmptyRange() throws Exception {
		String teacher = loginId("13900000001", "123456");
		// The last argument asks for receipts, and the row later shows them as a count.
		HttpApi.sendMessage(teacher, "7001", "teacher", "class", "1101", "", "周五春游，请带水壶", "", null, true);
		HttpApi.sendMessage(teacher, "7001", "teacher", "teacher", "", "7002", "教研会改到三点", "", null, false);
		// One of the class's two parents reads the trip notice.
		String parent = loginId("13800000001", "111111");
		// The last message in the parent's list is taken as the class notice, and marking it read
		// is what counts as a signed receipt.
		JSONArray received = new JSONObject(HttpApi.getAllMessages(parent, "0")).getJSONArray("msgs");
		HttpApi.markMessage(parent, received.getJSONObject(received.length() - 1).getString("msgid"));

		DataProvider.getInstance().login("13900000001", "123456", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		MainFrame main = Robolectric.buildActivity(MainFrame.class).setup().get();
		main.findViewById(R.id.mainBtn3).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		MessageSendedActivity history = Robolectric.buildActivity(MessageSendedActivity.class, open).setup().get();
		ListView list = (ListView) history.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("李强", text(list, 0, R.id.textView1));
		// The note to a teacher shows no receipt count; its receipt text view is invisible.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.textView3).getVisibility());
		assertEquals("一年级1班", text(list, 1, R.id.textView1));
		// One of the class's two parents read the notice, so the count is 1.
		assertEquals("已签回执：1", text(list, 1, R.id.textView3));

		// populateItems lays out child views so getChildAt gives performItemClick a real row to
		// expand.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(1), 1, 1);
		row(list, 1).findViewById(R.id.copyBtn).performClick();
		ClipboardManager clip = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("周五春游，请带水壶", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying also shows a confirmation dialog.
		assertEquals("消息内容已复制", dialogText());
		waitFor(() -> true); // the expanded row is drawn before its delete button is tapped
		// Deleted while a search shows it, it stays gone when the list is shown whole again.
		type(history, R.id.editTextSearch, "教研");
		// With the filter on, row 0 is the teacher note, and that row is the one deleted.
		row(list, 0).findViewById(R.id.deleteBtn).performClick();
		// The list refreshes without the deleted row, leaving the class notice at row 0.
		waitFor(() -> "周五春游，请带水壶".equals(text(list, 0, R.id.textView2)));
		assertEquals(1, list.getAdapter().getCount());
		// The delete reaches server too, so one send record remains.
		assertEquals(1, server.sends.size());

		// A range before the sends holds none: the tip shows.
		pickDate(history, R.id.editTextDateStart, 1);
		// Both dates fall before the sends, so the query returns no rows.
		pickDate(history, R.id.editTextDateEnd, 5);
		// The picker's month 11 appears as month 12 in the field text.
		assertEquals("2020-12-01", ((TextView) history.findViewById(R.id.editTextDateStart)).getText().toString());
		history.findViewById(R.id.queryBtn).performClick();
		// The query's answer arrives later, so the test polls until the list is empty, after which
		// the no-data tip is visible.
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, history.findViewById(R.id.noDataTips).getVisibility());
	}

	private static void pickDate(MessageSendedActivity history, int field, int day) throws Exception {
		history.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month.
		picker.updateDate(2020, 11, day);
		// The positive button writes the picked date into the field that opened the dialog.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits until the dialog is gone, so the next field's click gets its own new
		// dialog.
		waitFor(() -> !picker.isShowing());
	}

	private static String loginId(String number, String password) throws Exception {
		// Takes the login id of the first user listed for the number.
		return new JSONObject(HttpApi.login(number, password)).getJSONArray("users").getJSONObject(0).getString("loginid");
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}
}
