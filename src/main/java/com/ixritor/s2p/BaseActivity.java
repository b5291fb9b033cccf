package com.ixritor.s2p;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A screen with the common title bar. Subclasses call setContentView before super.onCreate, so
 * the bar is bound here: back finishes, the search button shows and hides the search field.
 */
public class BaseActivity extends Activity {
	protected Button buttonSearch;
	private EditText editTextSearch;
	private View searchBg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		editTextSearch = (EditText) findViewById(R.id.editTextSearch);
		searchBg = findViewById(R.id.editTextSearchBg);
		buttonSearch = (Button) findViewById(R.id.searchBtn);
		buttonSearch.setVisibility(View.VISIBLE);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (editTextSearch.getVisibility() == View.VISIBLE) {
					editTextSearch.setVisibility(View.GONE);
					searchBg.setVisibility(View.GONE);
					// 隐藏软键盘
					imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					searchBg.setVisibility(View.VISIBLE);
					editTextSearch.setVisibility(View.VISIBLE);
					editTextSearch.setFocusable(true);
					editTextSearch.setFocusableInTouchMode(true);
					editTextSearch.requestFocus();
					// 显示软键盘
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	public void setTitleText(String title) {
		((TextView) findViewById(R.id.titleTextView)).setText(title);
	}

	public void addSearchEditTextChangedListener(TextWatcher watcher) {
		editTextSearch.addTextChangedListener(watcher);
	}
}
