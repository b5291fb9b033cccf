/*
 * Checks the recipient chooser for both kinds of user. A teacher gets an expandable list of groups
 * (class, staff, custom group), and a parent gets a flat list of the child's teachers. Each test
 * logs in, waits for the chooser's adapter to arrive, filters with the search field and picks rows
 * by clicking their views. It then builds SendMessageActivity from the intent the chooser starts
 * and checks which user ids server delivered to.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageReceiverActivityTest extends AppTestBase {
	@Test
	public void teacherChoosesAStudentAndATeacherWhoReceiveTheMessage() throws Exception {
		DataProvider.getInstance().login("13900000001", "123456", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		MessageReceiverActivity chooser = Robolectric.buildActivity(MessageReceiverActivity.class).setup().get();
		final ExpandableListView list = (ExpandableListView) chooser.findViewById(R.id.listView2);
		// The adapter is attached only after the lists load, so the test waits for it before
		// reading any group.
		waitFor(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group headers are read by passing child -1, and the three groups appear in this order.
		assertEquals("一年级1班 教职工 自定义组", name(adapter, 0, -1) + " " + name(adapter, 1, -1) + " " + name(adapter, 2, -1));
		// A staff child's label joins subject, name and number.
		assertEquals("[数学]李强-13900000002", name(adapter, 1, 0));

		// With nothing chosen, next shows a toast and starts no editor.
		chooser.findViewById(R.id.nextStepBtn).performClick();
		assertEquals("发送列表为空", ShadowToast.getTextOfLatestToast());

		chooser.findViewById(R.id.searchBtn).performClick();
		type(chooser, R.id.editTextSearch, "13800000002"); // 刘洋's number
		// Searching by a parent's phone number narrows the class group to the one matching child.
		assertEquals(1, adapter.getChildrenCount(0));
		assertTrue(name(adapter, 0, 0).startsWith("刘洋"));
		// The child chosen while the filter is on stays chosen after the search text is cleared.
		adapter.getChildView(0, 0, false, null, list).performClick();
		type(chooser, R.id.editTextSearch, "");
		// With the filter cleared, the class group shows both children again.
		assertEquals(2, adapter.getChildrenCount(0));
		adapter.getChildView(1, 0, false, null, list).performClick(); // 李强

		chooser.findViewById(R.id.nextStepBtn).performClick();
		Intent next = shadowOf(chooser).getNextStartedActivity();
		final SendMessageActivity editor = Robolectric.buildActivity(SendMessageActivity.class, next).setup().get();
		// The editor lists the chosen recipients joined by a space, the class child before the
		// staff member.
		assertEquals("刘洋 李强", ((TextView) editor.findViewById(R.id.textView1)).getText().toString());
		type(editor, R.id.msgEditText, "明天");
		editor.findViewById(R.id.sendBtn).performClick();
		// A two-character text is below the five-character minimum, so the send is refused with a
		// toast.
		assertEquals("留言长度为5至250字", ShadowToast.getTextOfLatestToast());

		type(editor, R.id.msgEditText, "明天上午九点开家长会。");
		editor.findViewById(R.id.sendBtn).performClick();
		// The editor finishes once the send succeeds, so its finishing state marks the point at
		// which server holds the message.
		waitFor(() -> editor.isFinishing());
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("明天上午九点开家长会。"), server.messagesTo("5002"));
		assertTrue(server.messagesTo("7002").contains("明天上午九点开家长会。"));
		// The other child in the class was not chosen, so his count stays at the three messages he
		// had before.
		assertEquals(3, server.messagesTo("5001").size()); // 张小明 has his seeded messages only
	}

	@Test
	public void parentChoosesOneOfTheChildsTeachers() throws Exception {
		DataProvider.getInstance().login("13800000001", "111111", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		MessageReceiverActivity chooser;
		// Holding the lock on server delays the list's arrival, so the search text is already set
		// when the adapter comes; the count below shows the filter still applies.
		synchronized (server) { // the search is typed before the list has come
			chooser = Robolectric.buildActivity(MessageReceiverActivity.class).setup().get();
			type(chooser, R.id.editTextSearch, "王");
		}
		final ListView list = (ListView) chooser.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount()); // 王芳 and 李强 teach class 1101
		// Tapping the search button after text was typed keeps the filter; a fuller name then
		// narrows the list to one row.
		chooser.findViewById(R.id.searchBtn).performClick();
		type(chooser, R.id.editTextSearch, "王芳");
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();

		chooser.findViewById(R.id.nextStepBtn).performClick();
		Intent next = shadowOf(chooser).getNextStartedActivity();
		final SendMessageActivity editor = Robolectric.buildActivity(SendMessageActivity.class, next).setup().get();
		assertEquals("王芳", ((TextView) editor.findViewById(R.id.textView1)).getText().toString());
		type(editor, R.id.msgEditText, "王老师，张小明今天感冒请假。");
		editor.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> editor.isFinishing());
		assertTrue(server.messagesTo("7001").contains("王老师，张小明今天感冒请假。"));
	}

	/** A row's text: a group's header when child is -1, else the child's. */
	private static String name(ExpandableListAdapter adapter, int group, int child) {
		// The label is textView1 in both group and child layouts; null convertView and parent
		// force fresh views.
		return ((TextView) (child < 0 ? adapter.getGroupView(group, false, null, null)
				: adapter.getChildView(group, child, false, null, null)).findViewById(R.id.textView1)).getText().toString();
	}
}
