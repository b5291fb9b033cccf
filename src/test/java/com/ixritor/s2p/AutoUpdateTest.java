/*
 * Checks the update offer. While the server's newest version is unchanged, MainFrame shows no
 * offer within a second. Once the server reports a newer one, accepting the offer downloads the
 * package and starts the installer on it, and destroying MainFrame deletes the file.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.ixritor.s2p.model.DataProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AutoUpdateTest extends AppTestBase {
	private static final String OFFER = "发现新版本，是否更新？";

	@Test
	public void newerVersionIsOfferedInstalledAndDeletedOnClose() throws Exception {
		DataProvider.getInstance().login("13800000002", "222222", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		ActivityController<MainFrame> same = startMainFrame();
		// This wait ends on time alone, giving the app a full second in which a wrong offer would
		// have appeared.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(OFFER.equals(dialogText()));
		// The first screen is torn down so that only the second one's dialogs follow.
		same.pause().stop().destroy();

		// From here the server reports a version newer than the app's, so the check at startup
		// makes the offer.
		server.setNewestVersion(2);
		ActivityController<MainFrame> main = startMainFrame();
		waitFor(() -> OFFER.equals(dialogText()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		Intent install = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install Uri is a file Uri, so its path names the downloaded file, whose bytes must
		// equal what the server serves.
		File apk = new File(install.getData().getPath());
		assertEquals("placeholder package of version 1", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

		main.pause().stop().destroy();
		assertFalse(apk.exists());
	}
}
