/*
 * Screen for sending a message to customer service. The send button checks the text, shows a
 * progress dialog and posts the message through MessageModel.leaveMessage on a worker thread. The
 * worker parses the JSON reply and reports to the UI thread through the handler with one of three
 * codes. The handler shows the matching toast and dismisses the dialog, and on success it also
 * clears the input box.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.support.AlertDlg;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveMessageActivity extends Activity {
	private ProgressDialog progressBar;
	private EditText msgEdit;
	private Button mSendBtn;
	/**
	 * Server error text, written by the worker thread just before it sends code 2 and read by the
	 * handler when it shows that toast.
	 */
	private String mRetInfo;

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Codes: 0 means success, 1 means the reply could not be parsed, and 2 means the
			// server returned a non-zero errcode whose errmsg is in mRetInfo.
			switch (msg.what) {
			case 0:
				AlertDlg.makeText(LeaveMessageActivity.this, "发送成功",
						Toast.LENGTH_SHORT).show();
				msgEdit.setText("");
				break;

			case 1:
				AlertDlg.makeText(LeaveMessageActivity.this, "发送失败",
						Toast.LENGTH_SHORT).show();
				break;

			case 2:
				AlertDlg.makeText(LeaveMessageActivity.this,
						mRetInfo, Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}

			// Runs after every code, so the dialog opened on send closes whatever the outcome.
			if (progressBar != null)
				progressBar.dismiss();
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

		setContentView(R.layout.leave_message);

		// 标题栏
		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText("给客服留言");

		Button editBtn = (Button) findViewById(R.id.editBtn);
		editBtn.setVisibility(View.INVISIBLE);

		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		msgEdit = (EditText) findViewById(R.id.msgEditText);
		
		
		mSendBtn = (Button) findViewById(R.id.sendBtn);
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String msg = msgEdit.getEditableText().toString();
				if (msg.length() == 0) {
					AlertDlg.makeText(LeaveMessageActivity.this, "留言不能为空", Toast.LENGTH_SHORT)
							.show();
					msgEdit.requestFocus();
				} else if(msg.length() < 5 || msg.length() > 500){
					AlertDlg.makeText(LeaveMessageActivity.this, "留言长度为5至500字", Toast.LENGTH_SHORT)
							.show();
					msgEdit.requestFocus();					
				} else {
					progressBar = ProgressDialog.show(LeaveMessageActivity.this, null,
							"发送中...");
					new Thread(new Runnable() {
						public void run() {
							String json = MessageModel.getInstance().leaveMessage(msg);
							try {
								JSONObject js = new JSONObject(json);
								String err = js.getString("errcode");
								// errcode is read as a string and compared with "0". A reply that
								// is missing errcode, or has a non-zero code but no errmsg, throws
								// JSONException and ends as code 1.
								if (err.equals("0")) {
									handler.sendEmptyMessage(0);
								} else {
									mRetInfo = js.getString("errmsg");
									handler.sendEmptyMessage(2);									
								}
							} catch (JSONException e) {
								// 网络错误
								handler.sendEmptyMessage(1);
								e.printStackTrace();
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Releasing a touch hides the soft keyboard. Returning true consumes every touch event
		// that reaches the activity.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(msgEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		return true;
	}
}
