/*
 * Drives the message center end to end: a parent's message with an attachment is sent through
 * HttpApi, then a teacher logs in and the test walks from the MainFrame home list into
 * MessageActivity, and from there into SendingMessageActivity for replies. Assertions read row
 * views straight from the list adapters and check local state (MessageModel unread counts,
 * MessageStore rows) as well as the records on server. Steps within a test depend on what earlier
 * steps left behind. The search filter is cleared before rows are indexed by position, and the
 * unread count is only awaited after the message screen has been backed out of and destroyed.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.HttpApi;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.MessageStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Inherits server, waitFor, type, dialogText, view, send and startMainFrame from AppTestBase; each
 * test starts by logging in or by seeding the server through HttpApi.
 */
public class MessageCenterTest extends AppTestBase {
	@Test
	public void headTeacherReadsSearchesCopiesRepliesDeletesAndLeavesAllRead() throws Exception {
		// A parent of the head teacher's class writes with an attachment.
		String loginId = new JSONObject(HttpApi.login("13800000002", "222222")).getJSONArray("users")
				.getJSONObject(0).getString("loginid");
		// A real temp file is uploaded so its generated name can later be matched against the URL
		// the browse button opens.
		File note = File.createTempFile("note", ".txt");
		Files.write(note.toPath(), "请假条".getBytes("UTF-8"));
		ArrayList<String> fileIds = new ArrayList<String>();
		// The upload answers with a file id, and sendMessage takes that id in its attachment list;
		// the message is addressed to user 7001.
		fileIds.add(new JSONObject(HttpApi.uploadMsgsFile(loginId, "5002", note, "")).getString("fileid"));
		HttpApi.sendMessage(loginId, "5002", "parent", "teacher", "", "7001", "刘洋明天去医院复查", "", fileIds, false);

		// Login only starts the work, so waitFor polls isLogin before any screen is built.
		DataProvider.getInstance().login("13900000001", "123456", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		MainFrame main = Robolectric.buildActivity(MainFrame.class).setup().get();
		// The model is filled later, so the test polls until it holds three messages: the one just
		// sent plus two others already held for this teacher.
		waitFor(() -> MessageModel.getInstance().msgsList.size() == 3);
		ListView home = (ListView) main.findViewById(R.id.listView1);
		// All three start unread; the end of the test drives this count to zero.
		assertEquals(3, MessageModel.getInstance().getMsgUnreadCount("ALL"));
		// Clicking row 0 of the home list starts MessageActivity; that intent, carrying TYPE ALL,
		// is reused to build the screen.
		home.getAdapter().getView(0, null, home).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("ALL", open.getStringExtra("TYPE"));

		// The controller is kept so the activity can be paused, stopped and destroyed at the end,
		// before the read state is checked.
		ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, open).setup();
		MessageActivity center = controller.get();
		ListView list = (ListView) center.findViewById(R.id.listView1);
		// The freshly sent message sits at row 0, ahead of the older notice.
		assertEquals("刘洋明天去医院复查", content(list, 0));
		assertEquals("本周五下午召开全体教师会议。", content(list, 1));

		// The search button reveals the search field; the sender's name narrows the adapter to one
		// row, and empty text brings back all three.
		center.findViewById(R.id.searchBtn).performClick();
		type(center, R.id.editTextSearch, "张小明家长");
		assertEquals(1, list.getAdapter().getCount());
		type(center, R.id.editTextSearch, "");
		assertEquals(3, list.getAdapter().getCount());

		// The school office is in none of the teacher's lists: no reply.
		shadowOf(list).populateItems();
		// populateItems lays out the child views, so getChildAt can give performItemClick a real
		// row; the click expands that row.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The row is built again from the adapter to reach its reply button.
		row(list, 1).findViewById(R.id.sendBtn).performClick();
		// The sender of row 1 matches none of the teacher's recipient lists, so a dialog appears
		// instead of the editor.
		assertEquals("无法给此人留言", dialogText());

		list.performItemClick(list.getChildAt(0), 0, 0);
		View first = row(list, 0);
		// Once row 0 is expanded its copy button is visible.
		assertEquals(View.VISIBLE, first.findViewById(R.id.copyBtn).getVisibility());
		first.findViewById(R.id.copyBtn).performClick();
		ClipboardManager clip = (ClipboardManager) center.getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the message text reaches the clipboard, with no sender or time.
		assertEquals("刘洋明天去医院复查", clip.getPrimaryClip().getItemAt(0).getText().toString());
		first.findViewById(R.id.browseAttachmentBtn).performClick();
		// The browse button starts a viewer whose URL ends with the uploaded temp file's name.
		assertTrue(shadowOf(center).getNextStartedActivity().getStringExtra("URL").endsWith(note.getName()));
		first.findViewById(R.id.sendBtn).performClick();
		Intent reply = shadowOf(center).getNextStartedActivity();
		SendingMessageActivity editor = Robolectric.buildActivity(SendingMessageActivity.class, reply).setup().get();
		// Replying opens the editor with the message's sender as the recipient.
		assertEquals("刘洋", ((TextView) editor.findViewById(R.id.textView1)).getText().toString().trim());

		// Deleting row 2 removes it from the adapter and from the local MessageStore for user
		// 7001, leaving two.
		row(list, 2).findViewById(R.id.deleteBtn).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, new MessageStore(center).getMessages(new String[] { "7001" }).size());

		center.findViewById(R.id.backBtn).performClick();
		// The unread wait below runs only after the screen has been backed out of and torn down.
		controller.pause().stop().destroy();
		// Both the model count and the home badge must show zero unread; badge rebuilds row 0 on
		// every poll, so it reflects the latest count.
		waitFor(() -> MessageModel.getInstance().getMsgUnreadCount("ALL") == 0 && badge(home).getVisibility() == View.GONE);
		// On the server too, all but the deleted one.
		waitFor(() -> unreadOnServer().equals("[王老师您好，张小明明天请假一天。]"));
	}

	@Test
	public void aReplyAfterASendToParentsGoesToTheSender() throws Exception {
		String loginId = new JSONObject(HttpApi.login("13900000001", "123456")).getJSONArray("users")
				.getJSONObject(0).getString("loginid");
		HttpApi.sendMessage(loginId, "7001", "teacher", "teacher", "", "7004", "陈校长，教案已交齐。", "", new ArrayList<String>(), false);
		DataProvider.getInstance().login("13900000004", "456789", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		// 发送消息 → 家长 → 全校 → 小学, as a school leader sends it.
		SendingMessageActivity send = Robolectric.buildActivity(SendingMessageActivity.class).setup().get();
		view(send, "selection", R.id.sendtoParentBtn).performClick();
		waitFor(() -> ((ListView) view(send, "receiver", R.id.listView1)).getAdapter() != null);
		((ListView) view(send, "receiver", R.id.listView1)).getAdapter().getView(1, null, null).performClick();
		view(send, "receiver", R.id.nextStepBtn).performClick();
		send(send, "小学部明天放假。");

		startMainFrame();
		waitFor(() -> MessageModel.getInstance().msgsList.size() == 1);
		MessageActivity center = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("TYPE", "ALL")).setup().get();
		ListView list = (ListView) center.findViewById(R.id.listView1);
		list.performItemClick(row(list, 0), 0, 0);
		row(list, 0).findViewById(R.id.sendBtn).performClick();
		SendingMessageActivity reply = Robolectric.buildActivity(SendingMessageActivity.class,
				shadowOf(center).getNextStartedActivity()).setup().get();
		assertEquals("王芳", ((TextView) view(reply, "editor", R.id.textView1)).getText().toString().trim());
		send(reply, "收到，谢谢王老师。");
		assertEquals("收到，谢谢王老师。", server.messagesTo("7001").get(server.messagesTo("7001").size() - 1));
	}

	/**
	 * Gathers, in delivery order, the content of each delivery to 7001 still flagged N. It returns
	 * ArrayList.toString, so a single unread message reads as that text inside square brackets.
	 */
	private String unreadOnServer() {
		ArrayList<String> unread = new ArrayList<String>();
		for (Map<String, String> d : server.deliveries) {
			if (d.get("touserid").equals("7001") && d.get("readflag").equals("N")) {
				unread.add(d.get("msgcontent"));
			}
		}
		return unread.toString();
	}

	/**
	 * A fresh row view is built from the adapter with no recycled view, so it shows the adapter's
	 * current state.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String content(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.textView2)).getText().toString();
	}

	/**
	 * The unread badge sits on the home list's first row; a new view is built on each call so a
	 * waitFor condition sees changes.
	 */
	private static View badge(ListView home) {
		ListAdapter adapter = home.getAdapter();
		return adapter.getView(0, null, home).findViewById(R.id.notificationBtn);
	}
}
