/*
 * Takes a payment amount from the user, checks and rounds it, and hands it to AlipayActivity. The
 * pay button validates the text, rewrites it as a two-decimal string kept in payedValue, and
 * starts AlipayActivity with that price and a product name built from DataProvider.
 * onActivityResult then records the returned trade number with payedValue as a successful or
 * failed payment, so payedValue must stay set between those two calls.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.support.AlertDlg;

import java.util.Locale;

public class PaymentActivity extends Activity {
	
	private EditText userValue;

	private String mRetInfo;
	
	/**
	 * The two-decimal amount of the payment in progress, such as "12.30"; it is recorded with the
	 * trade number when the result comes back.
	 */
	private String payedValue;
	
	/**
	 * Maps codes 0, 1 and 2 to a success toast, a failure toast, and the text in mRetInfo.
	 */
	final Handler handler = new Handler() {
		@Override
    	public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
    		case 0: //Successful
		    	AlertDlg.makeText(PaymentActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
    			break;
    		case 1:
		    	AlertDlg.makeText(PaymentActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
    			break;
    		case 2:
		    	AlertDlg.makeText(PaymentActivity.this, mRetInfo, Toast.LENGTH_SHORT).show();
    			break;
    		}
    	}
    };	
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_payment);
		
		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText("缴费");
		
		Button btn = (Button) findViewById(R.id.editBtn);
		btn.setVisibility(View.INVISIBLE);
		
		//BACK
		btn = (Button) findViewById(R.id.backBtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		// Only digits and '.' can be typed, so no sign can be entered. Several dots still can be,
		// and Float.parseFloat rejects such text.
		NumberKeyListener numberListener = new NumberKeyListener() {
			@Override
			protected char[] getAcceptedChars() {
				char[] numberChars = new char[] { '0', '1', '2', '3', '4', '5',
						'6', '7', '8', '9','.'
				};
				return numberChars;
			}
	
			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_PHONE;
			}

		};
		
		userValue = (EditText) findViewById(R.id.editText1);
		userValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		userValue.setKeyListener(numberListener);
		
		//PAY
		btn = (Button) findViewById(R.id.modifyBtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String strValue = userValue.getText().toString();
				
				if (strValue.length() == 0) {
            		AlertDlg.makeText(PaymentActivity.this, "请输入缴费金额", Toast.LENGTH_SHORT).show();
            		userValue.requestFocus();
            		return;            		
				}
				
				// Unparsable input leaves 0, which the next check rejects together with negative
				// and zero amounts, and with amounts that round to 0.00.
				float fValue = 0;
				try {
					fValue = Float.parseFloat(strValue);
				}
				catch (Exception e) {
				}

				// For "0.004" the value is above zero but formats to "0.00" and is rejected, while
				// "12.3" passes.
				if (fValue <= 0 || String.format(Locale.US, "%.2f", fValue).equals("0.00")) {
            		AlertDlg.makeText(PaymentActivity.this, "请输入正确的缴费金额", Toast.LENGTH_SHORT).show();
            		userValue.requestFocus();
            		return;            		
				}
				
				// For "12.3" this gives "12.30", which is written back into the field so the user
				// sees the exact amount being sent.
				payedValue = String.format(Locale.US, "%.2f", fValue);
				userValue.setText(payedValue);

				Intent alipayIntent = new Intent(PaymentActivity.this, AlipayActivity.class);
				// The price is sent as the float of the rounded string, so it matches the amount
				// that payedValue records.
				alipayIntent.putExtra("Price", Float.parseFloat(payedValue));
				alipayIntent.putExtra("ProductName", getProductName());
				startActivityForResult(alipayIntent, 0);
			}
		});
	}
	
	String getProductName()
	{
		// Joins the active user's payment product name and the user, separated by a space.
		return String.format("%s %s", DataProvider.getInstance().getActiveUserPaymentProudctName(), DataProvider.getInstance().getUser());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 0 and 1 are read as success and failure, and each is recorded only when data
		// carries the trade number. Code 0 is also Activity.RESULT_CANCELED, so a plain back-out
		// that returns no data records nothing.
		switch (resultCode) {
		case 0: //支付成功
			if (data != null) {
        		String tradeNo = data.getStringExtra("TradeNo");
        		DataProvider.getInstance().addSuccessfulPaymentInfo(tradeNo, payedValue);
        	}
			break;
		case 1: //支付失败
			if (data != null) {
        		String tradeNo = data.getStringExtra("TradeNo");
        		DataProvider.getInstance().addFailedPaymentInfo(tradeNo, payedValue);
        	}
			break;
		}
	}
	
    //捕获触屏事件,隐藏输入法
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        // Only a release with a focused view hides the keyboard; returning true marks every touch
        // on the activity as handled.
        if (event.getAction() == MotionEvent.ACTION_UP && getCurrentFocus() != null) {  
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }         
        return true;         
    }          
}
