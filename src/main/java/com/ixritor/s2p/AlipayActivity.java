package com.ixritor.s2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixritor.s2p.model.HttpApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays the amount PaymentActivity hands on (extras Price and ProductName) through the payment
 * service, then returns the trade number as "TradeNo" with result 0 when paid and 1 when not.
 */
public class AlipayActivity extends Activity {
	private String mTradeNo;
	private ProgressDialog progressBar;

	/**
	 * what is the result code: 0 paid, 1 not paid.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progressBar != null) {
				progressBar.dismiss();
			}
			Intent data = new Intent();
			data.putExtra("TradeNo", mTradeNo);
			setResult(msg.what, data);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_main);

		final float price = getIntent().getFloatExtra("Price", 0);
		final String productName = getIntent().getStringExtra("ProductName");
		// 商户订单号: 时间加随机数
		mTradeNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
				+ String.format(Locale.US, "%04d", (int) (Math.random() * 10000));

		((TextView) findViewById(R.id.product_subject)).setText("家校通服务费");
		((TextView) findViewById(R.id.product_desc)).setText(productName);
		((TextView) findViewById(R.id.product_price)).setText(String.format(Locale.US, "%.2f 元", price));

		Button pay = (Button) findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar = ProgressDialog.show(AlipayActivity.this, null, "支付中...");
				new Thread(new Runnable() {
					public void run() {
						boolean paid = false;
						try {
							JSONObject json = new JSONObject(HttpApi.pay(mTradeNo, productName, String.format(Locale.US, "%.2f", price)));
							paid = json.getString("paid").equals("Y");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(paid ? 0 : 1);
					}
				}).start();
			}
		});
	}
}
