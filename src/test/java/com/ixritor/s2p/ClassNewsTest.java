/*
 * Follows a head teacher through class news from end to end. The teacher chooses a class, writes
 * an item with an attached file, edits it to drop the file, deletes it, and fails to publish while
 * the server is down. Each screen is built from the intent the previous one started. Results are
 * checked both on screen and in the server's stored news and files. The list screen fetches again
 * on pause and resume, which the test uses to see each change.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.News;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import school.SchoolServer;

public class ClassNewsTest extends AppTestBase {
	@Test
	public void headTeacherAddsEditsAndDeletesNews() throws Exception {
		allowFileChooser();
		// With the server away the class list fails to load, and next step asks for a class.
		server.stop();
		NewsClassSelectionActivity away = Robolectric.buildActivity(NewsClassSelectionActivity.class).setup().get();
		waitFor(() -> "获取班级列表失败".equals(dialogText()));
		away.findViewById(R.id.nextStepBtn).performClick();
		waitFor(() -> "请选择发布新闻的班级".equals(dialogText()));
		// A fresh server on the same URL takes the stopped one's place in the field, so the base
		// class later stops this one.
		server = SchoolServer.start(away.getString(R.string.server_url));
		DataProvider.getInstance().login("13900000001", "123456", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		ActivityController<ClassNewsActivity> newsScreen = Robolectric.buildActivity(ClassNewsActivity.class).setup();
		ClassNewsActivity news = newsScreen.get();
		final ListView list = (ListView) news.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		// The head teacher starts with no news.
		assertEquals(0, list.getAdapter().getCount());

		news.findViewById(R.id.editBtn).performClick();
		NewsClassSelectionActivity choose = Robolectric.buildActivity(NewsClassSelectionActivity.class,
				shadowOf(news).getNextStartedActivity()).setup().get();
		final ListView classes = (ListView) choose.findViewById(R.id.listView1);
		waitFor(() -> classes.getAdapter() != null);
		// Pressing next before any class is picked gives the same prompt as the offline case.
		choose.findViewById(R.id.nextStepBtn).performClick();
		waitFor(() -> "请选择发布新闻的班级".equals(dialogText()));
		// row lays the list out first, since a ListView that has not been populated has no child
		// views to click.
		row(classes, 0).performClick();
		choose.findViewById(R.id.nextStepBtn).performClick();

		Intent toEditor = shadowOf(choose).getNextStartedActivity();
		NewsEditorActivity editor = Robolectric.buildActivity(NewsEditorActivity.class, toEditor).setup().get();
		type(editor, R.id.editTextSubject, "春游通知");
		type(editor, R.id.editTextContent, "周五去植物园");
		// editText1 holds the notes the server stores with each attached file.
		type(editor, R.id.editText1, "座位与议程");
		// listView1 is a horizontal list whose only child is the row of file slots. The first slot
		// has an add button, and each picked file adds one more slot.
		ViewGroup files = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.listView1)).getChildAt(0);
		files.getChildAt(0).findViewById(R.id.addBtn).performClick();
		pickMissingMedia(editor);
		// A media Uri with no row gives a failure dialog and adds no slot, as the count after the
		// next pick shows.
		assertEquals("选取文件失败", dialogText());
		files.getChildAt(0).findViewById(R.id.addBtn).performClick();
		pickFile(editor, "路线.txt", "北门集合");
		assertEquals(2, files.getChildCount());
		editor.findViewById(R.id.uploadBtn).performClick();
		waitFor(() -> editor.isFinishing());
		// The server keeps each news item as a map; classid is the id of the class picked at row
		// 0.
		Map<String, Object> stored = server.news.get(0);
		assertEquals("1101", stored.get("classid"));
		assertEquals("周五去植物园", stored.get("content"));
		// fileids holds the ids of attached files, which key server.files, where the uploaded
		// bytes and the notes are kept.
		String fileId = (String) ((List<?>) stored.get("fileids")).get(0);
		assertEquals("北门集合", new String((byte[]) server.files.get(fileId).get("bytes"), "UTF-8"));
		assertEquals("座位与议程", server.files.get(fileId).get("notes"));

		// Pausing and resuming makes the screen fetch its list again.
		newsScreen.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 1);
		View item = row(list, 0);
		item.performClick();
		item.findViewById(R.id.modifyBtn).performClick();
		waitFor(() -> shadowOf(news).peekNextStartedActivity() != null);
		// The editor opens with the item's fields and its file already filled in, as the next
		// asserts check.
		NewsEditorActivity edit = Robolectric.buildActivity(NewsEditorActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
		assertEquals("周五去植物园", ((EditText) edit.findViewById(R.id.editTextContent)).getText().toString());
		files = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.listView1)).getChildAt(0);
		assertEquals(2, files.getChildCount());
		// Deleting the one file leaves its id out of the update, so the stored list ends up empty.
		files.getChildAt(0).findViewById(R.id.delBtn).performClick();
		type(edit, R.id.editTextSubject, "春游改期");
		edit.findViewById(R.id.uploadBtn).performClick();
		waitFor(() -> edit.isFinishing());
		// stored is the map fetched earlier, so these checks show the edit changed the server's
		// entry rather than adding one.
		assertEquals("春游改期", stored.get("subject"));
		assertEquals(0, ((List<?>) stored.get("fileids")).size());

		newsScreen.pause().resume();
		// The wait is on the subject, because the count stays at one across the edit.
		waitFor(() -> "春游改期".equals(((News) list.getAdapter().getItem(0)).subject));
		item = row(list, 0);
		item.performClick();
		item.findViewById(R.id.delBtn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		// Deleting the row also removes the item on the server.
		assertEquals(0, server.news.size());

		server.stop(); // with the server away publishing ends with a failure
		// The first editor's intent is reused, so this editor publishes for the same class.
		NewsEditorActivity offline = Robolectric.buildActivity(NewsEditorActivity.class, toEditor).setup().get();
		type(offline, R.id.editTextSubject, "期末通知");
		offline.findViewById(R.id.uploadBtn).performClick();
		waitFor(() -> "发布失败".equals(dialogText()));
	}

	/**
	 * Children count from the first shown row, which here is row 0, so the position matches the
	 * child index.
	 */
	private static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}
}
