/*
 * Exercises SendingMessageActivity for every role: parent, head teacher, grade head and school
 * leader. open() logs in and reaches the screen the same way the home tile does, through
 * Function_SendMessage's startActivity on a bare activity, and keeps the controller so leaderList
 * can pause and resume it. The helpers reach the selection, receiver and editor parts through
 * view(a, part, id), pick recipients by clicking row views and call next() to reach the editor.
 * Each test ends by checking what server recorded per user id.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.view.SendListTeacherAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SendMessageTest extends AppTestBase {
	@Test
	public void parentSearchesPicksATeacherAndSends() throws Exception {
		SendingMessageActivity a = open("13800000001", "111111");
		ListView list = parentList(a);
		// Next with nothing chosen is refused with a dialog.
		next(a);
		assertEquals("发送列表为空", dialogText());

		a.findViewById(R.id.searchBtn).performClick();
		type(a, R.id.editTextSearch, "李强");
		assertEquals(1, list.getAdapter().getCount());
		// The search leaves one row, and clicking its view chooses that teacher.
		list.getAdapter().getView(0, null, null).performClick();
		next(a);
		assertEquals("李强", text(a, R.id.textView1));
		send(a, "明天请假。");
		assertEquals(Arrays.asList("明天请假。"), server.messagesTo("7002"));
	}

	@Test
	public void headTeacherSendsToClassTeacherAndGroupWithAttachmentAndReceipt() throws Exception {
		SendingMessageActivity a = open("13900000001", "123456");
		SendListTeacherAdapter lists = teacherLists(a);
		assertEquals(3, lists.getGroupCount());
		// Ticking group 0's box takes the whole class, a click on group 1's third child adds one
		// teacher, and group 2's box takes the custom group whole.
		lists.getGroupView(0, false, null, null).findViewById(R.id.checkBox1).performClick();
		lists.getChildView(1, 2, false, null, null).performClick();
		lists.getGroupView(2, false, null, null).findViewById(R.id.checkBox1).performClick();
		next(a);
		assertEquals("一年级1班 陈刚 一年级教师 朗诵小组", text(a, R.id.textView1));

		// File choosing is allowed. The first pick names media that cannot be read and fails with
		// a dialog; the second pick attaches a real file.
		allowFileChooser();
		view(a, "editor", R.id.addBtn).performClick();
		pickMissingMedia(a);
		assertEquals("选取文件失败", dialogText());
		view(a, "editor", R.id.addBtn).performClick();
		pickFile(a, "plan.txt", "week plan");
		View strip = view(a, "editor", R.id.listView1);
		assertEquals("plan.txt", ((TextView) strip.findViewById(R.id.textView1)).getText().toString());
		// With a file attached, the strip hides its add button.
		assertEquals(View.INVISIBLE, strip.findViewById(R.id.addBtn).getVisibility());
		// This checkbox asks for a receipt, seen below as receiptflag Y on the first send.
		view(a, "editor", R.id.checkBox1).performClick();
		send(a, "明早八点开家长会。");
		// Every member of the chosen groups, and the single teacher, gets the text.
		for (String id : new String[] { "5001", "5002", "7004", "7002", "7003", "5003" }) {
			assertEquals("明早八点开家长会。", last(id));
		}
		// These deliveries come from four send records; the last delivery carries the attachment
		// URL ending in the file's name.
		assertEquals(4, server.sends.size());
		assertEquals("Y", server.sends.get(0).get("receiptflag"));
		assertTrue(server.deliveries.get(server.deliveries.size() - 1).get("fileurl").endsWith("/plan.txt"));
	}

	@Test
	public void teacherSearchesAndPicksOneStudent() throws Exception {
		SendingMessageActivity a = open("13900000001", "123456");
		SendListTeacherAdapter lists = teacherLists(a);
		a.findViewById(R.id.searchBtn).performClick();
		type(a, R.id.editTextSearch, "刘");
		// Searching narrows the lists to one group holding one child; the pick stays after the
		// search is cleared.
		assertEquals(1, lists.getGroupCount());
		assertEquals(1, lists.getChildrenCount(0));
		lists.getChildView(0, 0, false, null, null).performClick();
		type(a, R.id.editTextSearch, "");
		assertEquals(3, lists.getGroupCount());
		next(a);
		// A single picked child is shown followed by a space.
		assertEquals("刘洋 ", text(a, R.id.textView1));
		send(a, "刘洋今天表现很好。");
		assertEquals(Arrays.asList("刘洋今天表现很好。"), server.messagesTo("5002"));
		// The other child keeps only the three messages he already had.
		assertEquals(3, server.messagesTo("5001").size());
	}

	@Test
	public void editorChecksTheTextInOrder() throws Exception {
		SendingMessageActivity a = open("13800000001", "111111");
		parentList(a).getAdapter().getView(0, null, null).performClick();
		next(a);
		// The editor checks for empty text first, then for a length of 5 to 250; both 4 and 251
		// characters are refused, and nothing reaches server.
		view(a, "editor", R.id.sendBtn).performClick();
		assertEquals("留言不能为空", dialogText());
		type(a, R.id.msgEditText, "四个字啊");
		view(a, "editor", R.id.sendBtn).performClick();
		assertEquals("留言长度为5至250字", dialogText());
		// new char[251] is all '\0', so replace gives 251 copies of the character.
		type(a, R.id.msgEditText, new String(new char[251]).replace('\0', '字'));
		view(a, "editor", R.id.sendBtn).performClick();
		assertEquals("留言长度为5至250字", dialogText());
		assertEquals(0, server.sends.size());
		// Exactly 250 characters pass and arrive whole.
		send(a, new String(new char[250]).replace('\0', '字'));
		assertEquals(250, last("7001").length());
	}

	@Test
	public void gradeHeadSendsToHisGradesParentsAndToATeacher() throws Exception {
		// Next step tapped before the list has come finds nothing to send to.
		SendingMessageActivity early = open("13900000003", "345678");
		// Holding the lock on server keeps the receiver list from arriving, so next is pressed
		// while there is nothing to choose, and the empty-list dialog is awaited after the lock is
		// released.
		synchronized (server) {
			view(early, "selection", R.id.sendtoParentBtn).performClick();
			waitFor(() -> view(early, "receiver", R.id.nextStepBtn) != null);
			view(early, "receiver", R.id.nextStepBtn).performClick();
		}
		waitFor(() -> "发送列表为空".equals(dialogText()));

		// A new screen is opened; option 0 keeps the default parent list, which has one row for
		// this grade head.
		ListView list = leaderList(open("13900000003", "345678"), 0, 1);
		assertEquals("班级家长", ((TextView) list.getRootView().findViewById(R.id.radioBtn2)).getText().toString());
		send(pick(list, 0, "全年级家长"), "下周一年级春游。");
		for (String id : new String[] { "5001", "5002", "5003" }) {
			assertEquals("下周一年级春游。", last(id));
		}
		// A child outside the grade gets nothing.
		assertEquals(0, server.messagesTo("5005").size());

		SendingMessageActivity a = open("13900000003", "345678");
		view(a, "selection", R.id.sendtoTeacherBtn).performClick();
		SendListTeacherAdapter lists = teacherLists(a);
		// For a grade head the teacher list has one group.
		assertEquals(1, lists.getGroupCount());
		lists.getChildView(0, 0, false, null, null).performClick();
		next(a);
		send(a, "王老师，请交教案。");
		assertEquals("王老师，请交教案。", last("7001"));
	}

	@Test
	public void schoolLeaderSendsByGradeGroupGradeAndClass() throws Exception {
		// For the school leader the default list has four rows, radioBtn2 five and radioBtn3 six;
		// the picked row's description is what the editor shows as recipients.
		send(pick(leaderList(open("13900000004", "456789"), 0, 4), 1, "小学"), "小学部明天放假。");
		for (String id : new String[] { "5001", "5002", "5003", "5005" }) {
			assertEquals("小学部明天放假。", last(id));
		}
		send(pick(leaderList(open("13900000004", "456789"), R.id.radioBtn2, 5), 2, "小学 2年级"), "二年级下午考试。");
		assertEquals("二年级下午考试。", last("5005"));
		// The first-grade child holds only the earlier all-primary message.
		assertEquals(1, server.messagesTo("5003").size());
		send(pick(leaderList(open("13900000004", "456789"), R.id.radioBtn3, 6), 4, "初一1班"), "初一班会改期。");
		assertEquals(Arrays.asList("初一班会改期。"), server.messagesTo("5004"));
	}

	/**
	 * Controller of the screen opened last; leaderList pauses and resumes it.
	 */
	private ActivityController<SendingMessageActivity> screen;

	/** Logs in and taps the send tile. */
	private SendingMessageActivity open(String number, String password) throws Exception {
		DataProvider.getInstance().login(number, password, null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		// A bare Activity is enough to start from, and its shadow records the intent the function
		// starts.
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		// Only the send function is started; all other active functions are skipped.
		for (Function f : Function.activeFunctions()) {
			if (f.id == Function.Function_SendMessage) {
				f.startActivity(home);
			}
		}
		screen = Robolectric.buildActivity(SendingMessageActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		return screen.get();
	}

	private ListView parentList(SendingMessageActivity a) throws Exception {
		ListView list = (ListView) view(a, "receiver", R.id.listView1);
		// The parent list is ready when its adapter holds the two teachers.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	private SendListTeacherAdapter teacherLists(SendingMessageActivity a) throws Exception {
		waitFor(() -> ((ExpandableListView) view(a, "receiver", R.id.listView2)).getExpandableListAdapter() != null);
		return (SendListTeacherAdapter) ((ExpandableListView) view(a, "receiver", R.id.listView2)).getExpandableListAdapter();
	}

	/** Chooses parents on the selection screen, then the option, and waits for its list. */
	private ListView leaderList(SendingMessageActivity a, int option, int rows) throws Exception {
		view(a, "selection", R.id.sendtoParentBtn).performClick();
		waitFor(() -> ((ListView) view(a, "receiver", R.id.listView1)).getAdapter() != null);
		// The screen locks and unlocks before the option is picked.
		screen.pause().resume();
		// Option 0 keeps whichever list the screen shows by default.
		if (option != 0) {
			view(a, "receiver", option).performClick();
		}
		ListView list = (ListView) view(a, "receiver", R.id.listView1);
		assertEquals(rows, list.getAdapter().getCount());
		return list;
	}

	private SendingMessageActivity pick(ListView list, int row, String desc) throws Exception {
		SendingMessageActivity a = (SendingMessageActivity) list.getContext();
		// A list with one row is not clicked; the test relies on the screen sending to it as is.
		if (list.getAdapter().getCount() > 1) {
			list.getAdapter().getView(row, null, null).performClick();
		}
		next(a);
		assertEquals(desc, text(a, R.id.textView1));
		return a;
	}

	private static String text(SendingMessageActivity a, int id) {
		return ((TextView) view(a, "editor", id)).getText().toString();
	}

	/**
	 * A user's newest message is the last one in server's list for that id.
	 */
	private String last(String userId) {
		return server.messagesTo(userId).get(server.messagesTo(userId).size() - 1);
	}

	private void next(SendingMessageActivity a) throws Exception {
		view(a, "receiver", R.id.nextStepBtn).performClick();
		// An always-true waitFor gives pending work a turn before the editor is read.
		waitFor(() -> true);
	}
}
