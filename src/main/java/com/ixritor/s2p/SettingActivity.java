package com.ixritor.s2p;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;

/**
 * 个人信息: the login number and the active account.
 */
public class SettingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText("个人信息");

		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView user = (TextView) findViewById(R.id.textView1);
		user.setText("登录号码: " + DataProvider.getInstance().getUser());

		TextView desc = (TextView) findViewById(R.id.textView2);
		desc.setText(DataProvider.getInstance().getActiveUserDescTwoLines());
	}
}
