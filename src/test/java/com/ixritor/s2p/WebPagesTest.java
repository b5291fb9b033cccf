/*
 * Follows MainFrame's function tiles into WebActivity, and the cases where no page opens. The
 * parent test checks that a tile's intent carries the title and the per-user page, then plays page
 * events through the WebView's client to check back and forward. The teacher test opens the points
 * page from the user line, then expects notices instead of pages for a tile with no page and for a
 * tile tapped offline. Both log in through mainFrame first.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPagesTest extends AppTestBase {
	/**
	 * The page addresses asserted below come from the server, so this must equal the address it
	 * runs on plus pages/.
	 */
	private static final String PAGES = "http://localhost:8086/pages/";

	@Test
	public void parentOpensClassActivityAndWalksItsHistory() throws Exception {
		MainFrame main = mainFrame("13800000002", "222222");
		tile(main, R.id.mainBtn3).performClick();
		// peek leaves the intent queued, so the wait can poll for it and getNextStartedActivity
		// below still takes it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals("班级资讯", page.getStringExtra("TITLE"));
		WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
		assertEquals("班级资讯", ((TextView) web.findViewById(R.id.titleTextView)).getText().toString());
		WebView view = (WebView) web.findViewById(R.id.webView1);
		String home = PAGES + "bjhd?userid=5002";
		assertEquals(home, shadowOf(view).getLastLoadedUrl());

		// Robolectric's WebView records loadUrl calls but fetches nothing and fires no client
		// callbacks, so the test plays the page events itself.
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageFinished(view, home);
		web.findViewById(R.id.webBackBtn).performClick(); // nothing before the first page
		assertEquals(home, shadowOf(view).getLastLoadedUrl());
		// A followed link that then fails with a connect error; back still returns to home, so the
		// failed page counts as a step in the history.
		client.shouldOverrideUrlLoading(view, PAGES + "bjhd/1");
		client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "网页无法打开", PAGES + "bjhd/1");
		client.onPageFinished(view, PAGES + "bjhd/1");
		web.findViewById(R.id.webBackBtn).performClick();
		assertEquals(home, shadowOf(view).getLastLoadedUrl());
		client.onPageStarted(view, home, null);
		client.onPageFinished(view, home);
		assertEquals(View.VISIBLE, view.getVisibility()); // shown again once a page loads
		// Forward reaches bjhd/1 again, so the failed page stayed in the history after back.
		web.findViewById(R.id.webForwardBtn).performClick();
		assertEquals(PAGES + "bjhd/1", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void teacherOpensPointsMissingPageAndNoNetworkAreReported() throws Exception {
		MainFrame main = mainFrame("13900000002", "234567");
		TextView user = (TextView) ((FunctionPage) main.mpAdapter.getItem(1)).mView.findViewById(R.id.textView1);
		// Waits until the teacher's points, 85, fill the user line before it is clicked.
		waitFor(() -> user.getText().toString().endsWith("积分:  85"));
		user.performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals("积分明细", page.getStringExtra("TITLE"));
		assertEquals(PAGES + "jfmx?userid=7002", page.getStringExtra("URL"));

		tile(main, R.id.mainBtn6).performClick();
		waitFor(() -> "暂无相关信息".equals(dialogText()));
		// With no active network, the next tile must report it instead of opening a page.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tile(main, R.id.mainBtn7).performClick();
		waitFor(() -> "网络不可用".equals(dialogText()));
		// Null here shows that neither the tile without a page nor the offline tile started a
		// screen, and that the points page intent was already taken.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	private MainFrame mainFrame(String number, String password) throws Exception {
		DataProvider.getInstance().login(number, password, null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		return startMainFrame().get();
	}

	/**
	 * Tiles are looked up in the view of the adapter's FunctionPage at position 1, the same page
	 * that holds the teacher's user line.
	 */
	private static TextView tile(MainFrame main, int id) {
		return (TextView) ((FunctionPage) main.mpAdapter.getItem(1)).mView.findViewById(id);
	}
}
