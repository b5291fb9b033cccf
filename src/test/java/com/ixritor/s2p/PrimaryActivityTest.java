/*
 * Walks every tile and menu entry of PrimaryActivity for a logged-in parent and checks which
 * screen each opens. It then switches to the second user on the same number, logs out, and checks
 * that Back must be pressed twice to leave. taps and opens are parallel arrays: opens[i] describes
 * what taps[i] starts, as encoded by opened(), or names the one dialog that appears instead of a
 * screen.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * getPixel in badge() can only return drawn colours when real graphics are used.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the badge is drawn into the icon
public class PrimaryActivityTest extends AppTestBase {
	@Test
	public void buttonsAndMenusOpenTheirScreensAndBackTwiceLeaves() throws Exception {
		DataProvider.getInstance().login("13800000001", "111111", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		final PrimaryActivity a = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
		final TextView user = (TextView) a.findViewById(R.id.textViewUser);
		final Button inbox = (Button) a.findViewById(R.id.mainBtn1);
		// The user's name and the badge appear after the login data loads, so both are polled; red
		// at the sampled pixel means the unread badge is drawn.
		waitFor(() -> user.getText().toString().contains("张小明") && badge(inbox) == Color.RED);

		// {button, menu item or -1}, then what it opens: the screen, its TITLE, the page's name and user
		int[][] taps = { { R.id.mainBtn1, -1 }, { R.id.mainBtn2, -1 }, { R.id.mainBtn4, -1 }, { R.id.mainBtn5, -1 },
				{ R.id.mainBtn6, -1 }, { R.id.mainBtn7, -1 }, { R.id.mainBtn8, -1 }, { R.id.mainBtn9, -1 },
				{ R.id.mainBtn10, -1 }, { R.id.mainBtn11, -1 }, { R.id.mainBtn12, -1 }, { R.id.mainBtn13, -1 },
				{ R.id.menuBtn1, 0 }, { R.id.menuBtn1, 1 }, { R.id.menuBtn1, 2 }, { R.id.menuBtn2, 0 },
				{ R.id.menuBtn2, 1 }, { R.id.menuBtn2, 2 }, { R.id.menuBtn2, 3 }, { R.id.menuBtn3, 1 },
				{ R.id.menuBtn3, 2 }, { R.id.menuBtn3, 3 } };
		String[] opens = { "MessageActivity 消息中心", "SendingMessageActivity", "UploadActivity",
				"WebActivity 进出校查询 jcxjl?userid=5001", "WebActivity 成绩查询 cjcx?userid=5001",
				"WebActivity 班级活动 bjhd?userid=5001", "暂无相关信息", "SettingActivity", "ContactActivity",
				"WebActivity 更多功能 more?userid=5001", "WebActivity 教育资讯 jyzx?userid=5001",
				"WebActivity 缴费 jf?userid=5001", "SendingMessageActivity", "MessageActivity 留言查询", "UploadActivity",
				"WebActivity 成绩查询 cjcx?userid=5001", "WebActivity 进出校查询 jcxjl?userid=5001",
				"WebActivity 学生信息 xsxx?userid=5001", "WebActivity 更多功能 more?userid=5001", "ContactActivity",
				"ModifyUserActivity", "ModifyPasswordActivity" };
		// Each tap is checked before the next, so started intents are taken from the queue one at
		// a time and stay matched to their entries.
		for (int i = 0; i < taps.length; i++) {
			tap(a, taps[i][0], taps[i][1]);
			// This tile answers with a dialog, not a screen, so its text is awaited instead of an
			// intent.
			if (opens[i].equals("暂无相关信息")) {
				waitFor(() -> "暂无相关信息".equals(dialogText()));
			} else {
				assertEquals(opens[i], opened(a));
			}
		}

		tap(a, R.id.menuBtn3, 0); // 切换用户: the second user of the number
		// button -1 skips the click and picks item 1 of the latest popup, here the user list that
		// the switch entry opened.
		tap(a, -1, 1);
		waitFor(() -> user.getText().toString().contains("张小红"));

		tap(a, R.id.menuBtn3, 4); // 退出登录
		assertEquals("LoginActivity", opened(a));
		// Logout starts LoginActivity, finishes the home screen and clears the login state.
		assertTrue(a.isFinishing());
		assertFalse(DataProvider.getInstance().isLogin());

		// A new screen is built because the first one is finishing.
		PrimaryActivity b = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
		// The first Back shows a prompt and keeps the screen; a second Back finishes it.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", dialogText());
		assertFalse(b.isFinishing());
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
	}

	/** Taps a button, then the item of the menu it shows (the latest shown menu when button is -1). */
	private static void tap(PrimaryActivity a, int button, int item) {
		if (button != -1) {
			// A width above zero shows the view was laid out and visible before it is clicked.
			assertTrue(a.findViewById(button).getWidth() > 0); // shown, so a user can tap it
			a.findViewById(button).performClick();
		}
		if (item >= 0) {
			// The menu's content view is a ListView; the item is clicked by position, with the id
			// set to the same number.
			ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			menu.performItemClick(null, item, item);
		}
	}

	/** The colour at the top of the unread badge's circle on the button's top icon. */
	private static int badge(Button button) {
		// Index 1 of the compound drawables is the top icon.
		Bitmap icon = ((BitmapDrawable) button.getCompoundDrawables()[1]).getBitmap();
		// Samples the second pixel row at 13.5% of the width in from the right edge; on a
		// 100-pixel icon that is x = 100 - 13 = 87.
		return icon.getPixel(icon.getWidth() - (int) (icon.getWidth() * 0.135), 1);
	}

	private static String opened(PrimaryActivity a) throws Exception {
		final Intent[] next = new Intent[1];
		// A one-element array lets the lambda store the intent it polled.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		String url = next[0].getStringExtra("URL");
		String title = next[0].getStringExtra("TITLE");
		// Dots are stripped from the short class name, and TITLE and the last URL segment are
		// appended when present. An intent for .WebActivity with a URL ending in /cjcx?userid=5001
		// gives "WebActivity 成绩查询 cjcx?userid=5001".
		return next[0].getComponent().getShortClassName().replace(".", "") + (title == null ? "" : " " + title)
				+ (url == null ? "" : " " + url.substring(url.lastIndexOf('/') + 1));
	}
}
