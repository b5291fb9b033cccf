/*
 * Lets the user set a new digits-only password. Both fields accept only the keys 0 to 9. The
 * button checks emptiness, length and match on the UI thread and then calls
 * DataProvider.modifyPassword on a worker thread. The reply is mapped to one of three handler
 * messages, and each message shows a toast.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.support.AlertDlg;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity {

	private EditText passwordEdit;
	private EditText passwordConfirmEdit;
	/**
	 * Written by the worker thread before message 2 is posted and read by the handler on the UI
	 * thread.
	 */
	private String mRetInfo;
	/**
	 * Message 0 means success, 1 means failure and 2 shows the server's own text from mRetInfo;
	 * other codes are ignored.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 0:
                AlertDlg.makeText(ModifyPasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				break;
			case 1:
                AlertDlg.makeText(ModifyPasswordActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
				break;
			case 2:
                AlertDlg.makeText(ModifyPasswordActivity.this, mRetInfo, Toast.LENGTH_SHORT).show();
				break;
			default:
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
		setContentView(R.layout.modify_password);
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("修改密码");
		
        Button editBtn = (Button) findViewById(R.id.editBtn);
        editBtn.setVisibility(View.INVISIBLE);
        
        Button back = (Button) findViewById(R.id.backBtn);
        back.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyPasswordActivity.this.finish();
            }
        });

		// Accepts only the digits 0 to 9 and reports a phone input type, so the soft keyboard
		// shows a number pad. Both fields share this one instance.
		NumberKeyListener listener = new NumberKeyListener() {
			protected char[] getAcceptedChars() {
				return new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
						'8', '9' };
			}

			public int getInputType() {
				return InputType.TYPE_CLASS_PHONE;
			}
		};

		passwordEdit = (EditText) findViewById(R.id.editText1);
		passwordEdit.setKeyListener(listener);
		
		passwordConfirmEdit = (EditText) findViewById(R.id.editText2);
		passwordConfirmEdit.setKeyListener(listener);
		
		
		Button modify = (Button) findViewById(R.id.modifyBtn);
		modify.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordEdit.getText().toString();
				String passwordConfirm = passwordConfirmEdit.getText().toString();
				// The checks run in this order: empty, length outside 6 to 20 inclusive, empty
				// confirmation, mismatch. Only the first failing one shows its message. A 5-digit
				// entry fails the length check, while 6 digits pass.
				if (password.length() == 0) {
					AlertDlg.makeText(ModifyPasswordActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
					passwordEdit.requestFocus();
				} else if (password.length() < 6 || password.length() > 20) {
					AlertDlg.makeText(ModifyPasswordActivity.this, "密码为6至20位数字", Toast.LENGTH_SHORT).show();
					passwordEdit.requestFocus();
				} else if (passwordConfirm.length() == 0) {
					AlertDlg.makeText(ModifyPasswordActivity.this, "请输入重复密码", Toast.LENGTH_SHORT).show();
					passwordConfirmEdit.requestFocus();
				} else if (!passwordConfirm.equals(password)) {
					AlertDlg.makeText(ModifyPasswordActivity.this, "两次输入不一致", Toast.LENGTH_SHORT).show();
					// On a mismatch, focus goes back to the first field, not the confirmation
					// field.
					passwordEdit.requestFocus();
				} else {
					new Thread(new Runnable(){
	    				public void run() {
	    		            // The server call blocks, so it runs on its own thread, and the
	    		            // outcome reaches the UI only through the handler.
	    		            String strResult = DataProvider.getInstance().modifyPassword(password);
	    					try {
	    						JSONObject jsonObj = new JSONObject(strResult);
	    						// A non-empty errmsg takes precedence over errcode. mRetInfo must
	    						// be written before message 2 is sent, because the handler reads
	    						// it. A reply lacking either key throws JSONException, and then the
	    						// failure is shown.
	    						mRetInfo = jsonObj.getString("errmsg");
	    						if (mRetInfo.length() > 0) {
	    							handler.sendEmptyMessage(2);
	    							return;
	    						}
	    		                if (jsonObj.getString("errcode").equals("0")) {
	    							handler.sendEmptyMessage(0);
	    		                } else {
	    							handler.sendEmptyMessage(1);
	    		                }
	    					} catch (JSONException e) {
	    						e.printStackTrace();
	    						handler.sendEmptyMessage(1);
	    					}
	    				}
	                }).start();
				};
			}
		});
    }
	
	/**
	 * When a touch not consumed by a child view lifts, the soft keyboard of the focused view is
	 * hidden. Returning true marks every such event as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if (event.getAction() == MotionEvent.ACTION_UP && getCurrentFocus() != null) {
	    	InputMethodManager imm = (InputMethodManager)this.getSystemService(
	    			Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
	    			InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	    return true;
	}
}
