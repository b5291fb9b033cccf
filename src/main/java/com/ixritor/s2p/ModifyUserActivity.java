package com.ixritor.s2p;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.support.AlertDlg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the login number. The request runs on a background thread, and its outcome is shown
 * through the handler as ModifyPasswordActivity shows its own.
 */
public class ModifyUserActivity extends Activity {

	private EditText userEdit;
	private String mRetInfo;

	/**
	 * what 0 means success, 1 means failure, and 2 shows the server text held in mRetInfo.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				AlertDlg.makeText(ModifyUserActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				AlertDlg.makeText(ModifyUserActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				AlertDlg.makeText(ModifyUserActivity.this, mRetInfo, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_user);
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("修改号码");

		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ModifyUserActivity.this.finish();
			}
		});

		// 仅能输入数字
		userEdit = (EditText) findViewById(R.id.editText1);
		userEdit.setKeyListener(new NumberKeyListener() {
			protected char[] getAcceptedChars() {
				return new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
			}

			public int getInputType() {
				return InputType.TYPE_CLASS_PHONE;
			}
		});

		Button modify = (Button) findViewById(R.id.modifyBtn);
		modify.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String user = userEdit.getText().toString();
				if (user.length() == 0) {
					AlertDlg.makeText(ModifyUserActivity.this, "请输入新号码", Toast.LENGTH_SHORT).show();
					userEdit.requestFocus();
				} else {
					new Thread(new Runnable() {
						public void run() {
							String strResult = DataProvider.getInstance().modifyUser(user);
							try {
								JSONObject jsonObj = new JSONObject(strResult);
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
							}
						}
					}).start();
				}
			}
		});
	}
}
