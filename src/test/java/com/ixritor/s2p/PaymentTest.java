/*
 * Covers the fee flow for a parent who has not paid: amount checks in PaymentActivity, a first
 * payment that reports unpaid, and a second that succeeds. pay() links the two screens by hand. It
 * builds AlipayActivity from the intent PaymentActivity started for a result, presses pay, waits
 * for it to finish and feeds its result code and intent back through receiveResult. After the paid
 * record the user logs out and in again, and the status line then no longer ends with the unpaid
 * marker.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PaymentTest extends AppTestBase {
	@Test
	public void unpaidParentPaysAfterAFailedPayment() throws Exception {
		DataProvider.getInstance().login("13800000002", "222222", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		assertTrue(DataProvider.getInstance().getActiveUserDescOneLine().endsWith("未缴费"));
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
		payment.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)); // no field has the focus
		// An empty amount is rejected first, then zero, each with its own dialog.
		payment.findViewById(R.id.modifyBtn).performClick();
		assertEquals("请输入缴费金额", dialogText());
		type(payment, R.id.editText1, "0");
		payment.findViewById(R.id.modifyBtn).performClick();
		assertEquals("请输入正确的缴费金额", dialogText());

		type(payment, R.id.editText1, "30");
		// The entered 30 appears on the confirmation screen with two decimals and the currency
		// unit.
		pay(payment, "30.00 元");
		// Each returned payment result becomes one pay record on server. The first is N and
		// carries the trade number the payment side issued.
		waitFor(() -> server.payRecords.size() == 1);
		assertEquals("N", server.payRecords.get(0).get("paid"));
		assertEquals(server.payment.trades.get(0), server.payRecords.get(0).get("tradeno"));

		// From here the payment side reports success, so the second record is Y with the amount as
		// a two-decimal string.
		server.payment.setPaid(true);
		pay(payment, "30.00 元");
		waitFor(() -> server.payRecords.size() == 2);
		assertEquals("Y", server.payRecords.get(1).get("paid"));
		assertEquals("30.00", server.payRecords.get(1).get("value"));
		// Logging out and in again reloads the user; the status line then shows name and class
		// with no unpaid marker.
		DataProvider.getInstance().logout();
		DataProvider.getInstance().login("13800000002", "222222", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		assertEquals("当前用户:  刘洋(一年级1班)", DataProvider.getInstance().getActiveUserDescOneLine());
	}

	/** Confirms the amount on the payment screen, which hands its answer back. */
	private static void pay(PaymentActivity payment, String price) throws Exception {
		payment.findViewById(R.id.modifyBtn).performClick();
		// The payment screen is started for a result, and the shadow keeps that request so the
		// answer can be routed back.
		ShadowActivity.IntentForResult started = shadowOf(payment).getNextStartedActivityForResult();
		AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, started.intent).setup().get();
		assertEquals(price, ((TextView) alipay.findViewById(R.id.product_price)).getText().toString());
		alipay.findViewById(R.id.pay).performClick();
		// Waiting for the finish means the result code and intent are set before they are read.
		waitFor(() -> alipay.isFinishing());
		// Activities built separately in Robolectric do not pass results to each other, so the
		// result is handed back by hand.
		shadowOf(payment).receiveResult(started.intent, shadowOf(alipay).getResultCode(), shadowOf(alipay).getResultIntent());
	}
}
