/*
 * Login screen for phone-number accounts. Both fields accept digits only and are prefilled with
 * DataProvider's saved user and password. The login button checks for empty fields, hides the
 * keyboard and calls DataProvider.login; on errcode 0 the callback saves the credentials and opens
 * MainFrame, otherwise it routes an error text through the handler. A second button asks the
 * server, on a worker thread, to send the password by SMS and reports through the same handler.
 * Handler codes: 0 shows a success toast, 1 shows mRetInfo, and 2 reports that the password was
 * sent.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.support.AlertDlg;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText et_number, et_password;
	private ProgressDialog progressBar;
	/**
	 * Error text for handler code 1. It is set just before code 1 is sent, either by the password
	 * worker thread or by the login callback.
	 */
	private String mRetInfo;
	private boolean bLogined;
	public static String gUserId = "";

	public LoginActivity() {
		mRetInfo = "";
		bLogined = false;
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				AlertDlg.makeText(LoginActivity.this, "登陆成功",
						Toast.LENGTH_SHORT).show();
				break;
				
			case 1:
				AlertDlg.makeText(LoginActivity.this, mRetInfo,
						Toast.LENGTH_SHORT).show();
				break;

			case 2:
				AlertDlg.makeText(LoginActivity.this, "密码已通过短信发送", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			// Runs after any code. The field stays null until the password request opens the
			// dialog.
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

		setContentView(R.layout.activity_login);

		// 登入btn
		final Button mLoginBtn = (Button) findViewById(R.id.btnLogin);
		mLoginBtn.setOnClickListener(this);

		// One listener is shared by both fields, so the password is also limited to the ten digit
		// characters and uses the phone keypad.
		NumberKeyListener inputLimit = new NumberKeyListener() {
			// 仅能输入数字
			@Override
			protected char[] getAcceptedChars() {
				char[] numberChars = { '0', '1', '2', '3', '4', '5', '6', '7',
						'8', '9' };
				return numberChars;
			}

			// 使用电话号码键盘
			public int getInputType() {
				return InputType.TYPE_CLASS_PHONE;
			}
		};

		et_number = (EditText) findViewById(R.id.editText1);
		et_number.setInputType(InputType.TYPE_CLASS_PHONE);
		et_number.setKeyListener(inputLimit);
		et_number.setText(DataProvider.getInstance().getUser());

		et_password = (EditText) findViewById(R.id.editText2);
		et_password.setKeyListener(inputLimit);
		et_password.setText(DataProvider.getInstance().getPassword());

		// 获取密码btn
		Button btnGetPassword = (Button) findViewById(R.id.btnGetPassword);
		btnGetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a connection the tap does nothing and shows no message.
				if (!DataProvider.isConn(getApplicationContext()))
					return;
				
				// 弹出进度框
				progressBar = ProgressDialog.show(LoginActivity.this, null,
						"请稍后...");

				final String number = et_number.getText().toString();
				new Thread(new Runnable() {
					public void run() {
						// 通过网络获取用户密码
						String json = DataProvider.getInstance().getPassword(number);
						
						try {
							JSONObject js = new JSONObject(json);
							String err = js.getString("errcode");
							if (err.equals("0")) {
								handler.sendEmptyMessage(2);
							} else {
								mRetInfo = js.getString("errmsg");
								// Without the server's errmsg a general failure text is shown.
								if(mRetInfo.length() == 0) {
									mRetInfo = "发送失败，请重试";
								}
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// An unparseable reply gets the same general retry text as an empty
							// errmsg.
							mRetInfo = "发送失败，请重试";
							handler.sendEmptyMessage(1);
						}
					}
				}).start();
			}
		});
		
		if (!DataProvider.isConn(getApplicationContext())) 
		{
			// 无网络时引导用户设置网络
            DataProvider.setNetworkMethod(this);
		}				
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLogin) {
			final String number = et_number.getText().toString();
			final String pass = et_password.getText().toString();
			
			if (number.length() == 0) {
				AlertDlg.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT)
						.show();
				et_number.requestFocus();
			} else if (pass.length() == 0) {
				AlertDlg.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				et_password.requestFocus();
			} else {
				// 收起软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				DataProvider.getInstance().login(number, pass, new DataProvider.OnLoginListener() {
					public void loginFinished(int errcode, String errmsg) {
						// errcode 0 saves the login info and replaces this screen with MainFrame,
						// and finish removes the login screen from the back stack. 10002 shows the
						// server's errmsg, and any other code gets a fixed network-failure text.
						if(errcode == 0) {
							// 保存登录信息
							DataProvider.getInstance().setSaveLoginInfo(true);
							DataProvider.getInstance().saveLoginInfo(LoginActivity.this);

							Intent mIntent = new Intent(LoginActivity.this,
									MainFrame.class);
							startActivity(mIntent);
							finish();
						} else if(errcode == 10002) {
							mRetInfo = errmsg;
							handler.sendEmptyMessage(1);
						} else {
							mRetInfo = "登陆失败，请检查网络";
							handler.sendEmptyMessage(1);
						}
					}
				});
			}
		}
	}
}
