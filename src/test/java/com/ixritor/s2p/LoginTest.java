/*
 * Drives the login screen against the stub server. A wrong password gives an error dialog, and the
 * right one opens MainFrame and saves the number. The get-password button texts the password only
 * to a registered number, and reports a failure when the server is away.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {
	@Test
	public void parentLogsInWithTheRightPasswordOnly() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editText1, "13800000002");
		type(login, R.id.editText2, "999999");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> "账号或密码错误".equals(dialogText()));

		type(login, R.id.editText2, "222222");
		login.findViewById(R.id.btnLogin).performClick();
		// A successful login finishes the login screen after starting the next one.
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainFrame.class.getName(), next.getComponent().getClassName());
		// The login saves the number under name in the signin preferences.
		assertEquals("13800000002", login.getSharedPreferences("signin", 0).getString("name", ""));
	}

	@Test
	public void passwordBySmsOnlyForAKnownNumber() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editText1, "13800009999");
		login.findViewById(R.id.btnGetPassword).performClick();
		waitFor(() -> "该号码未注册".equals(dialogText()));

		type(login, R.id.editText1, "13800000002");
		login.findViewById(R.id.btnGetPassword).performClick();
		waitFor(() -> "密码已通过短信发送".equals(dialogText()));
		// Each outbox entry is the number and the text sent to it.
		assertEquals("13800000002", server.smsOutbox.get(0)[0]);
		assertEquals("您的家校通密码是222222", server.smsOutbox.get(0)[1]);

		server.stop(); // with the server away the wait ends with a failure
		login.findViewById(R.id.btnGetPassword).performClick();
		// The click after stop must end in the failure dialog rather than hang; waitFor's ten
		// seconds bound the wait.
		waitFor(() -> "发送失败，请重试".equals(dialogText()));
	}
}
