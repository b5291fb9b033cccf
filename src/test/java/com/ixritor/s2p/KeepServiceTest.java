/*
 * Checks the background poll. Each minute tick starts KeepService, which fetches unread messages,
 * posts a notification with the count and stops itself. A tick with no new messages leaves the
 * notification as it was, while a tick after a new message posts a new one with the higher count.
 * Tapping the notification opens MainFrame.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.HttpApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class KeepServiceTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void minuteTickNotifiesOfNewMessagesOnlyAndTheNotificationOpensMainFrame() throws Exception {
		DataProvider.getInstance().login("13800000001", "111111", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		DataProvider.getInstance().saveLoginInfo(app);

		Notification first = poll();
		assertEquals("您有3条未读消息", text(first));
		// Sending the content intent is what a tap on the notification does.
		first.contentIntent.send();
		assertEquals(MainFrame.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Nothing new: the notification is not posted again.
		assertSame(first, poll());

		// A second account logs in through the API, and its login id is used to send a message as
		// teacher to the parent's user id, which raises the unread count by one.
		String loginId = new JSONObject(HttpApi.login("13900000002", "234567")).getJSONArray("users")
				.getJSONObject(0).getString("loginid");
		HttpApi.sendMessage(loginId, "7002", "teacher", "parent", "", "5001", "明天带直尺", "", null, false);
		Notification second = poll();
		assertNotSame(first, second);
		assertEquals("您有4条未读消息", text(second));
	}

	/** The minute tick; the service it starts runs until it stops itself. */
	private Notification poll() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// A condition of true just runs the main looper once, delivering the broadcast to the
		// app's receiver.
		waitFor(() -> true);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(KeepService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the test builds one from the
		// intent the receiver sent and runs its start command.
		KeepService service = Robolectric.buildService(KeepService.class, start).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		// One more pass of the looper lets anything the service posted on stopping run before the
		// notification is read.
		waitFor(() -> true);
		// Read by id 0. Getting the same Notification object back means nothing new was posted.
		return shadowOf(notifications).getNotification(0);
	}

	private String text(Notification notification) {
		// The notification uses a custom layout, so its RemoteViews are inflated to read the count
		// text.
		return ((TextView) notification.contentView.apply(app, null).findViewById(R.id.textView2)).getText().toString();
	}
}
