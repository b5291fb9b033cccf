/*
 * Walks a course teacher through the student address book. The list first shows one class's
 * students with their payment state, and the class menu switches class. The search box filters by
 * name or number within the shown class, and a row's phone button starts a dial. Rows are compared
 * as one string built by rows, so a single assert checks both order and content.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddressbookTest extends AppTestBase {
	@Test
	public void courseTeacherSwitchesClassSearchesAndDials() throws Exception {
		DataProvider.getInstance().login("13900000002", "234567", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		StudentAddressbookActivity book = Robolectric.buildActivity(StudentAddressbookActivity.class).setup().get();
		final ListView list = (ListView) book.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		TextView title = (TextView) book.findViewById(R.id.titleTextView);
		assertEquals("一年级1班", title.getText().toString());
		// Each row reads name and number, then the payment state on a second line; rows are joined
		// by "|".
		assertEquals("张小明 13800000001\n[已缴费]|刘洋 13800000002\n[未缴费]", rows(list));

		book.findViewById(R.id.editBtn).performClick();
		ListView menu = (ListView) shadowOf(book.getApplication()).getLatestPopupWindow().getContentView();
		// The popup's ListView is taken once and reused for the later switch back, since PopMenu
		// keeps the same list for its lifetime.
		menu.performItemClick(null, 1, 1);
		assertEquals("一年级2班", title.getText().toString());
		assertEquals("孙丽 13800000003\n[已缴费]", rows(list));

		book.findViewById(R.id.searchBtn).performClick();
		type(book, R.id.editTextSearch, "张");
		// The search only covers the class now shown, so a name from the other class finds
		// nothing.
		assertEquals("", rows(list));
		type(book, R.id.editTextSearch, "");
		menu.performItemClick(null, 0, 0);
		// A fragment from the middle of a number matches, not only a prefix.
		type(book, R.id.editTextSearch, "0000002");
		assertEquals("刘洋 13800000002\n[未缴费]", rows(list));
		type(book, R.id.editTextSearch, "张小");
		assertEquals("张小明 13800000001\n[已缴费]", rows(list));

		// getView with no recycled view builds a fresh row, and its phone button still starts a
		// dial to that row's number.
		list.getAdapter().getView(0, null, list).findViewById(R.id.telBtn).performClick();
		Intent dial = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());
	}

	private static String rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		String text = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			text += (i > 0 ? "|" : "") + ((TextView) adapter.getView(i, null, list).findViewById(R.id.textView1)).getText();
		}
		return text;
	}
}
