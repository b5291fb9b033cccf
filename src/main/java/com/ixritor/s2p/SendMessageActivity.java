/*
 * Writes and sends one message to the recipients already selected in the shared MessageModel. The
 * send button checks the send list and the message length on the UI thread. It then calls
 * MessageModel.sendMessage on a worker thread and reports the outcome to a Handler by message
 * code. On success the activity shows a toast and finishes; otherwise the returned text is shown,
 * and touching the screen hides the soft keyboard.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.MessageModel;

import java.util.ArrayList;

//发送留言
public class SendMessageActivity extends Activity {
	private TextView userText;
	private EditText msgEdit;
	private Button mSendBtn;
	private ProgressDialog progressBar;
	private String mRetInfo;
	
	@Override
	protected void onResume() {
		super.onResume();
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_message);
		((TextView) findViewById(R.id.titleTextView)).setText("我要留言");
		((Button) findViewById(R.id.editBtn)).setVisibility(View.INVISIBLE);
		Button back=((Button) findViewById(R.id.backBtn));
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}			
		});
		userText=(TextView)findViewById(R.id.textView1);
		// The recipient summary comes from the shared model, not from the launching Intent.
		userText.setText(MessageModel.getInstance().getSendMessageUserDesc());
		msgEdit = (EditText)findViewById(R.id.msgEditText);
		mSendBtn = (Button)findViewById(R.id.sendBtn);
		mSendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same empty-list check as on the previous screen, done again right before
				// sending.
				if (MessageModel.getInstance().isSendListEmpty()) {
					Toast.makeText(getApplicationContext(),"发送列表为空",Toast.LENGTH_SHORT).show();				
				}
				else {
					final String msg = msgEdit.getText().toString();
					if(msg.length()==0 ){
						Toast.makeText(getApplicationContext(),"留言不能为空", Toast.LENGTH_SHORT).show();
						msgEdit.requestFocus();
						return;
					}
					// Length counts UTF-16 chars, so "你好你好" (4) is rejected while 5 to 250 pass;
					// empty text is caught first so it gets its own toast.
					if (msg.length() < 5 || msg.length() > 250){
						Toast.makeText(getApplicationContext(),"留言长度为5至250字", Toast.LENGTH_SHORT).show();
						msgEdit.requestFocus();
						return;
					}
					// Kept in a field so the Handler can dismiss it once the worker reports back.
					progressBar = ProgressDialog.show(SendMessageActivity.this, null, "发送中...");
					new Thread(new Runnable() {
						public void run() {
							// Success is known only by the returned text equalling 发送成功; any other
							// text goes to the user unchanged through message 2.
							mRetInfo = MessageModel.getInstance().sendMessage(msg, new ArrayList<String>(), false);
							if (mRetInfo.equals("发送成功")) { // 请求成功
								handler.sendEmptyMessage(0);
							}
							else {
								handler.sendEmptyMessage(2);
							}
						}
					}).start();
				}
			}			
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Bound to the main thread, so toasts and finish run on the UI thread, and the dialog is
	 * dismissed before any branch.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(progressBar != null)
				progressBar.dismiss();
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), mRetInfo, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	@Override
    public boolean onTouchEvent(MotionEvent event) { 
		// Only a finger lift hides the keyboard, and returning true marks every touch that reaches
		// the activity as handled.
		if (event.getAction() == MotionEvent.ACTION_UP) { 
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);            
			imm.hideSoftInputFromWindow(msgEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return true;
    } 	
}
