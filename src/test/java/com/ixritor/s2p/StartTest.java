/*
 * Checks which screen the app opens from its launcher: the launcher entry must be SplashActivity,
 * which hands over to LoginActivity when nothing is saved and to MainFrame once a login has been
 * saved. Tests that need a saved login call loggedInBefore first, so that launch sees only what
 * saveLoginInfo stored. MainFrame then logs in again by itself; the last test changes the password
 * on the server in between, so that login must fail, show its notice and return to LoginActivity.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {
	/** Starts the app from its launcher and returns the screen that the splash opens. */
	private static Intent launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixritor.s2p");
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		// getNextStartedActivity takes the intent off the shadow's queue and gives null if the
		// splash started no screen.
		return shadowOf(splash).getNextStartedActivity();
	}

	/** A login as the login screen saves it; the next start is a new process. */
	private void loggedInBefore(String number, String password) throws Exception {
		DataProvider.getInstance().login(number, password, null);
		// saveLoginInfo runs only after isLogin turns true, so what it stores is a finished login.
		waitFor(() -> DataProvider.getInstance().isLogin());
		DataProvider.getInstance().saveLoginInfo(RuntimeEnvironment.getApplication());
		renew(DataProvider.class, "instance");
	}

	@Test
	public void firstStartShowsLogin() throws Exception {
		Intent next = launch();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// Nothing was typed, so the click must stop at the empty-account prompt read below.
		login.findViewById(R.id.btnLogin).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入账号", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void laterStartsOpenMainFrameWhichLogsInAgain() throws Exception {
		loggedInBefore("13900000001", "123456");
		Intent next = launch();
		assertEquals(MainFrame.class.getName(), next.getComponent().getClassName());
		MainFrame main = Robolectric.buildActivity(MainFrame.class, next).setup().get();
		// The renewed DataProvider starts logged out, so this waits for MainFrame's own login;
		// 7001 is the user that 13900000001 holds.
		waitFor(() -> DataProvider.getInstance().isLogin());
		assertEquals("7001", DataProvider.getInstance().getActiveUserId());
		assertEquals(false, main.isFinishing());
	}

	@Test
	public void aLoginTheServerNoLongerTakesGoesBackToLogin() throws Exception {
		loggedInBefore("13800000002", "222222");
		// The saved password 222222 no longer matches, so the login MainFrame makes from the saved
		// info is refused.
		server.setPassword("13800000002", "876543");
		MainFrame main = Robolectric.buildActivity(MainFrame.class, launch()).setup().get();
		waitFor(() -> main.isFinishing());
		assertEquals("验证失效，重新登陆", dialogText());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
