/*
 * Base for the app's Robolectric tests. Before each test it swaps the app's static singletons for
 * new instances, resets static flags and starts the stub server; after the test it stops the
 * server. Helpers then drive screens from the test thread: waitFor runs the main looper while the
 * app's worker threads and the server reply, type and the pick methods act for the user, and
 * dialogText reads the newest alert, which most tests poll for.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixritor.s2p.model.ClassModel;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.MsgGroup;
import com.ixritor.s2p.model.NewsModel;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import school.SchoolServer;

/**
 * Starts the stub school server on the app's server_url for each test, and gives each test fresh
 * app singletons, as a new process would have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * A test that restarts the server assigns the new one here, so stopServer stops that one.
	 */
	protected SchoolServer server;

	@Before
	public void startServer() throws Exception {
		// Each model keeps its instance in a static field, which would carry logins and cached
		// data from one test into the next in the same JVM. The field names differ between
		// classes, hence the name argument.
		renew(DataProvider.class, "instance");
		renew(MessageModel.class, "instance");
		renew(ClassModel.class, "_instance");
		renew(NewsModel.class, "_instance");
		// These statics have no instance to replace, so they are reset by hand.
		MsgGroup.groupList.clear();
		MsgGroup.bGroupInfoRead = false;
		SendingMessageActivity.bEditorDirect = false;
		// The server listens on the URL the app reads from its own resources, so the app needs no
		// test-only setting.
		server = SchoolServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Needs a no-argument constructor, private or not, and a static field that can hold the new
	 * object; setAccessible opens both.
	 */
	protected static void renew(Class<?> type, String field) throws Exception {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Field instance = type.getDeclaredField(field);
		instance.setAccessible(true);
		instance.set(null, constructor.newInstance());
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten seconds from now. The loop fails with "timed out" only after a check of the
		// condition has failed past this time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs every posted callback, so results handed to the main thread are in
			// place before the condition is read. A condition of true therefore just drains the
			// looper once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives worker threads and the server time between polls without
			// spinning.
			Thread.sleep(20);
		}
	}

	/** Taps a field, which takes the focus, and types the text into it. */
	protected static void type(Activity activity, int fieldId, String text) {
		EditText field = (EditText) activity.findViewById(fieldId);
		field.requestFocus();
		// Robolectric does not track focus from requestFocus alone, so the activity is told which
		// view has it, for code that reads getCurrentFocus.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/**
	 * Starts MainFrame laid out, as a phone has it, before the replies to its first requests come
	 * (the server answers only once its lock is free), so its pages exist when told of messages.
	 */
	protected ActivityController<MainFrame> startMainFrame() {
		// setup runs create, start and resume with the lock held, and replies can go out only once
		// it returns.
		synchronized (server) {
			return Robolectric.buildActivity(MainFrame.class).setup();
		}
	}

	/** A view of SendingMessageActivity's fragment with the given tag. */
	protected static View view(SendingMessageActivity a, String fragment, int id) {
		// The tag must name an added fragment whose view exists; otherwise this throws a
		// NullPointerException.
		return a.getSupportFragmentManager().findFragmentByTag(fragment).getView().findViewById(id);
	}

	/** Types the message into the editor, sends it and closes the 发送成功 dialog, which ends the screen. */
	protected static void send(SendingMessageActivity a, String text) throws Exception {
		// The editor may appear only after the activity has started, hence the wait before typing.
		waitFor(() -> a.findViewById(R.id.msgEditText) != null);
		type(a, R.id.msgEditText, text);
		view(a, "editor", R.id.sendBtn).performClick();
		waitFor(() -> "发送成功".equals(dialogText()));
		// Pressing the positive button is what finishes the screen, which the last wait checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.isFinishing());
	}

	/** The message of the newest AlertDialog, or null before the first. */
	protected static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Lets the app open its file chooser: starting it hands the camera's file: Uri to MediaStore's
	 * scan_file call (targetSdk below 30), whose provider Robolectric lacks. This stand-in keeps the Uri, and holds no rows.
	 */
	protected static void allowFileChooser() {
		// Registers the stub under the media store authority, so calls and queries sent there
		// reach MediaStoreStub instead of failing.
		Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
	}

	/** Answers the file chooser that the activity opens next with a new file of the given name and text. */
	protected static void pickFile(Activity activity, String name, String text) throws Exception {
		// The file sits in the activity's cache dir and goes out as a file: Uri, which MediaPath
		// turns straight into a path.
		File file = new File(activity.getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		pick(activity, Uri.fromFile(file));
	}

	/** Answers the file chooser with a media Uri that the media store holds no row for. */
	protected static void pickMissingMedia(Activity activity) throws Exception {
		// The stub's query returns no rows for any Uri, so this id only has to look like a media
		// Uri.
		pick(activity, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/404"));
	}

	private static void pick(Activity activity, Uri uri) throws Exception {
		// The chooser may be started from a callback, so the test waits for it, then answers that
		// very intent with RESULT_OK and the Uri as data.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(uri));
		// Idling delivers onActivityResult and whatever it posts before the caller checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every method gives an empty answer: call returns an empty Bundle, query returns a cursor
	 * with the asked columns and no rows, and writes change nothing.
	 */
	public static class MediaStoreStub extends ContentProvider {
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
