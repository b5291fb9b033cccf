/*
 * Tests MainFrame and what it opens. This covers each role's home line and function list, the
 * function page, the menu tab's popup, message badges, the back-twice exit, switching users,
 * contacting service, changing number and password, and personal info. Helpers log in through
 * DataProvider, open MainFrame, wait until its home line is filled, and reach the pages through
 * mpAdapter. Started activities are taken from the shadow and built by the test itself, since
 * Robolectric does not start them.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.HttpApi;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The main screen and what its menu and function tab open. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFrameTest extends AppTestBase {
	/** Logs in and opens the main screen. */
	private MainFrame open(String number, String password) throws Exception {
		DataProvider.getInstance().login(number, password, null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		MainFrame main = startMainFrame().get();
		// The home line fills only once the user's data has arrived, so an empty line means the
		// screen is not ready yet.
		waitFor(() -> line(main).length() > 0);
		return main;
	}

	private static HomePage home(MainFrame main) {
		// Page 0 of the pager is HomePage and page 1 is FunctionPage; the casts rely on that
		// order.
		return (HomePage) main.mpAdapter.getItem(0);
	}

	private static String line(MainFrame main) {
		return home(main).textViewName.getText().toString();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens the menu tab and taps an item. */
	private static void menu(MainFrame main, int item) {
		// Items are picked by index, and the tests use them this way: 0 switches user, 1 contacts
		// service, 2 changes the number, 3 the password, 4 logs out.
		main.findViewById(R.id.tabbtn3).performClick();
		((ListView) popup().getContentView()).performItemClick(null, item, item);
	}

	private static Intent started(Activity activity) throws Exception {
		// A one-element array carries the intent out of the lambda, which can capture only
		// effectively final locals. getNextStartedActivity also removes the intent, so the next
		// call sees the next one.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsTheRolesFunctionsAndBadges() throws Exception {
		MainFrame main = open("13900000001", "123456");
		// For a teacher the home line shows name, subject in brackets and points.
		assertEquals("当前用户:  王芳(语文)    积分: 120", line(main));
		ListView list = (ListView) home(main).getView().findViewById(R.id.listView1);
		String names = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names += ((Function) list.getAdapter().getItem(i)).name + " ";
		}
		// The names come from the adapter's items in order, each followed by a space.
		assertEquals("查看留言 发留言 班级考勤 班级资讯 教学秘书 ", names);

		home(main).textViewName.performClick();
		Intent points = started(main);
		assertEquals("积分明细", points.getStringExtra("TITLE"));
		// The points page opens as a web screen, with the title and a URL that carries the user
		// id.
		assertTrue(points.getStringExtra("URL").endsWith("pages/jfmx?userid=7001"));

		main.findViewById(R.id.tabbtn2).performClick();
		// mView is the page's root view, which holds the numbered function buttons.
		View functions = ((FunctionPage) main.mpAdapter.getItem(1)).mView;
		Button messages = (Button) functions.findViewById(R.id.mainBtn2);
		assertEquals("消息中心", messages.getText().toString());
		assertEquals("联系客服", ((Button) functions.findViewById(R.id.mainBtn12)).getText().toString());

		main.findViewById(R.id.tabbtn3).performClick();
		assertTrue(popup().isShowing());
		assertEquals("切换用户", ((ListView) popup().getContentView()).getAdapter().getItem(0));
		popup().dismiss();

		// 李强 writes to 王芳, and the service that the minute tick starts fetches it.
		String loginId = new JSONObject(HttpApi.login("13900000002", "234567")).getJSONArray("users").getJSONObject(0).getString("loginid");
		// The message goes from the other teacher to this one, using that teacher's login id.
		HttpApi.sendMessage(loginId, "7002", "teacher", "teacher", "", "7001", "明天开会", "", null, false);
		// Starting the service directly skips the minute tick that would otherwise start it.
		Robolectric.buildService(KeepService.class).create().startCommand(0, 1);
		// Waits until the first function row shows its notification button, which the fetched
		// message makes visible.
		waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.notificationBtn).getVisibility() == View.VISIBLE);
		// The red badge at the top right of the message center's icon
		assertEquals(0xFFFF0000, ((BitmapDrawable) messages.getCompoundDrawables()[1]).getBitmap().getPixel(70, 10));

		// The first Back only warns with a toast; the second one, right after, finishes the
		// activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aMessageArrivingBeforeThePagesAreBuiltIsLeftForTheNextOne() throws Exception {
		// create alone leaves the pages unbuilt, so the broadcast finds no page to update. The
		// test passes if handling it throws nothing.
		Robolectric.buildActivity(MainFrame.class).create();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ixritor.s2p.MessageArrived"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchAccountThenLogOut() throws Exception {
		MainFrame main = open("13800000001", "111111");
		assertEquals("当前用户:  张小明(一年级1班)", line(main));
		menu(main, 0);
		ListView users = (ListView) popup().getContentView();
		assertEquals("阳光实验学校 张小红 家长", users.getAdapter().getItem(1));
		// Choosing the second identity updates the home line and stores that user's id in the
		// signin preferences.
		users.performItemClick(null, 1, 1);
		assertEquals("当前用户:  张小红(初一1班)", line(main));
		assertEquals("5004", main.getSharedPreferences("signin", 0).getString("userid", ""));

		menu(main, 4);
		// Logging out finishes MainFrame and starts LoginActivity.
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());

		// An account with a single identity gets a dialog instead of the user list.
		menu(open("13800000002", "222222"), 0);
		waitFor(() -> "无可切换身份".equals(dialogText()));
	}

	@Test
	public void contactServiceDialsAHotlineAndTakesAMessage() throws Exception {
		MainFrame main = open("13800000002", "222222");
		menu(main, 1);
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, started(main)).setup().get();
		ListView rows = (ListView) contact.findViewById(R.id.listView1);
		// Row 0 opens the hotline screen, whose call button dials one of two numbers; the assert
		// accepts either.
		rows.performItemClick(null, 0, 0);
		TelActivity tel = Robolectric.buildActivity(TelActivity.class, started(contact)).setup().get();
		tel.findViewById(R.id.telBtn).performClick();
		Intent call = started(tel);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertTrue(Arrays.asList("tel:4008001234", "tel:02866668888").contains(call.getDataString()));

		rows.performItemClick(null, 1, 1);
		LeaveMessageActivity leave = Robolectric.buildActivity(LeaveMessageActivity.class, started(contact)).setup().get();
		type(leave, R.id.msgEditText, "在吗");
		leave.findViewById(R.id.sendBtn).performClick();
		// A two-character message is under the five-character minimum and is refused before any
		// request, so no wait is needed.
		assertEquals("留言长度为5至500字", dialogText());
		type(leave, R.id.msgEditText, "请问缴费后多久生效？");
		leave.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> "发送成功".equals(dialogText()));
		// The accepted message is kept by the server in serviceMessages.
		assertEquals("请问缴费后多久生效？", server.serviceMessages.get(0).get("content"));
	}

	@Test
	public void changeNumberAndPasswordThenLogInWithThem() throws Exception {
		MainFrame main = open("13800000002", "222222");
		menu(main, 2);
		ModifyUserActivity user = Robolectric.buildActivity(ModifyUserActivity.class, started(main)).setup().get();
		user.findViewById(R.id.modifyBtn).performClick();
		// An empty number is refused at once with a prompt.
		assertEquals("请输入新号码", dialogText());
		type(user, R.id.editText1, "13700000002");
		user.findViewById(R.id.modifyBtn).performClick();
		waitFor(() -> "修改成功".equals(dialogText()));

		menu(main, 3);
		ModifyPasswordActivity password = Robolectric.buildActivity(ModifyPasswordActivity.class, started(main)).setup().get();
		// Each row holds the new password, the repeat and the expected dialog. The rows walk the
		// checks in order: empty, too short for 6 to 20 digits, no repeat, mismatch, then success.
		String[][] tries = { { "", "", "请输入新密码" }, { "123", "", "密码为6至20位数字" }, { "654321", "", "请输入重复密码" },
				{ "654321", "654320", "两次输入不一致" }, { "654321", "654321", "修改成功" } };
		for (String[] t : tries) {
			type(password, R.id.editText1, t[0]);
			type(password, R.id.editText2, t[1]);
			password.findViewById(R.id.modifyBtn).performClick();
			// Some answers come at once and the last needs a request, so every try waits for its
			// text.
			waitFor(() -> t[2].equals(dialogText()));
		}

		menu(main, 4);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main)).setup().get();
		type(login, R.id.editText1, "13700000002");
		type(login, R.id.editText2, "654321");
		// Logging in with the new number and password shows that both changes reached the server.
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(MainFrame.class.getName(), started(login).getComponent().getClassName());
	}

	@Test
	public void personalInfoShowsTheNumberAndTheActiveUser() throws Exception {
		MainFrame main = open("13800000002", "222222");
		main.findViewById(R.id.tabbtn2).performClick();
		// mainBtn8 on the function page is the personal info button, as the next assert checks.
		Button info = (Button) ((FunctionPage) main.mpAdapter.getItem(1)).mView.findViewById(R.id.mainBtn8);
		assertEquals("个人信息", info.getText().toString());
		info.performClick();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, started(main)).setup().get();
		assertEquals("登录号码: 13800000002", text(setting, R.id.textView1));
		// The second line shows the active user with class and payment state.
		assertEquals("当前用户:  刘洋(一年级1班) 未缴费", text(setting, R.id.textView2));
	}
}
