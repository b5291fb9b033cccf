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
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.NewsModel;
import com.ixritor.s2p.view.NewsListAdapter;

/**
 * 班级资讯: the news of the user's classes. The list is read again on every resume, so news added
 * or edited in NewsEditorActivity shows on return; 添加 starts with the choice of a class.
 */
public class ClassNewsActivity extends Activity {
	private ListView mListView;
	private ProgressDialog progressBar;

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (NewsModel.getInstance().allClassNewsList != null) {
				mListView.setAdapter(new NewsListAdapter(ClassNewsActivity.this, NewsModel.getInstance().allClassNewsList));
			}
			if (progressBar != null) {
				progressBar.dismiss();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_class_news);

		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText("班级资讯");

		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button add = (Button) findViewById(R.id.editBtn);
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ClassNewsActivity.this, NewsClassSelectionActivity.class));
			}
		});

		mListView = (ListView) findViewById(R.id.listView1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		progressBar = ProgressDialog.show(this, null, "请稍后...");
		new Thread(new Runnable() {
			public void run() {
				NewsModel.getInstance().refreshNewsList();
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
}
