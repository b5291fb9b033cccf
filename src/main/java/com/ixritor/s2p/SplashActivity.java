package com.ixritor.s2p;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixritor.s2p.model.DataProvider;

/**
 * The launcher. Restores the saved login, then opens the login screen on first use and the main
 * screen otherwise; MainFrame logs in again with the saved number when it resumes.
 */
public class SplashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		DataProvider.getInstance().init(this);

		Intent intent;
		if (DataProvider.getInstance().isFirstLogin()) {
			intent = new Intent(SplashActivity.this, LoginActivity.class);
		} else {
			intent = new Intent(SplashActivity.this, MainFrame.class);
		}
		startActivity(intent);
		finish();
	}
}
