/*
 * Shows the school class list so the user can pick the class a news item is for, then opens
 * NewsEditorActivity with that class as an extra. The list comes from the ClassModel singleton. If
 * its refreshed flag is false, onCreate shows a progress dialog and refreshes on a worker thread,
 * posting message 0 so the adapter is built on the UI thread. Otherwise the adapter is built at
 * once.
 */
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
import android.widget.Toast;

import com.ixritor.s2p.model.ClassModel;
import com.ixritor.s2p.model.SchoolClass;
import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.view.ClassListAdapter;

public class NewsClassSelectionActivity extends Activity {
	
	private ListView mListView;
	private String mRetInfo;
	private ClassListAdapter mListAdapter;
	private ProgressDialog progressBar;

	/**
	 * Message 0 builds the list after a refresh, 2 shows mRetInfo and 3 reports that the class
	 * list could not be loaded. Each message then dismisses the progress dialog if one exists.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 0:
				onRefreshFinished();
				break;
			case 2:
				AlertDlg.makeText(NewsClassSelectionActivity.this, mRetInfo, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				AlertDlg.makeText(NewsClassSelectionActivity.this, "获取班级列表失败", Toast.LENGTH_SHORT).show();
				break;
			}
			if (progressBar != null) {
				progressBar.dismiss();
			}
		}
	};
	

    /**
     * Runs on the UI thread through message 0, after the worker's refresh call has returned.
     */
    private void onRefreshFinished() {
		setAdapter();
        if (progressBar != null) {
        	progressBar.dismiss();
		}
    }
    
    private void setAdapter() {
		mListView.setVisibility(View.VISIBLE);
		// A null list means no classes were loaded. Message 3 is posted instead and mListAdapter
		// stays null.
		if(ClassModel.getInstance().classList == null) {
			handler.sendEmptyMessage(3);
		} else {
			mListAdapter = new ClassListAdapter(NewsClassSelectionActivity.this,
					ClassModel.getInstance().classList);
			mListView.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
		}
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news_class_selection);
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("选择班级");
        Button editBtn = (Button) findViewById(R.id.editBtn);
        editBtn.setVisibility(View.INVISIBLE);
        
        Button nextStepBtn = (Button) findViewById(R.id.nextStepBtn);
        nextStepBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// Without a loaded class list there is no adapter and so no class to pick.
            	SchoolClass selectedClass = mListAdapter == null ? null : mListAdapter.getSelectedSchoolClass();
        		if (selectedClass == null) {
        			mRetInfo = "请选择发布新闻的班级";
               		handler.sendEmptyMessage(2);
           		} else {
           	        Intent i = new Intent(NewsClassSelectionActivity.this, NewsEditorActivity.class);
           	        // putExtra accepts only a Parcelable or Serializable object, so SchoolClass
           	        // has to be one of them.
           	        i.putExtra("Class", selectedClass);
           	        startActivity(i);
           		}
            }
        });
        
        Button back = (Button) findViewById(R.id.backBtn);
        back.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
            	NewsClassSelectionActivity.this.finish();
            }
        });

        mListView = (ListView) findViewById(R.id.listView1);
        // The refresh runs only while the model is not yet refreshed; later visits reuse the
        // cached list.
        if (!ClassModel.getInstance().bClassListRefreshed) {
    		progressBar = ProgressDialog.show(this, null, "请稍后...");	        	
    		
    		new Thread(new Runnable(){
				public void run() {
					ClassModel.getInstance().refreshClassListAndStudents();
					handler.sendEmptyMessage(0);
				}
    		}).start();
        } else {
        	setAdapter();
        }
    }
    
    @Override
    protected void onDestroy() {
    	// Dismisses a dialog that may still be showing if the activity closes during the refresh,
    	// so it is not left attached to a destroyed window.
    	if (progressBar != null) {
    		progressBar.dismiss();
    	}
    	super.onDestroy();
    }
}
