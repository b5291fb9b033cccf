/*
 * Lets the user pick message recipients before going on to write the message. On create it starts
 * a background refresh of the recipient data and registers MsgReceiver for a local refresh
 * broadcast. The receiver then binds an expandable class-and-teacher list for teacher accounts, or
 * a flat teacher list for other accounts. The search box filters whichever adapter exists, using
 * the shared ClassModel and MessageModel lists. The Handler reports failures and closes the wait
 * dialog, and leaving the activity calls disSelectSendList on MessageModel and unregisters the
 * receiver.
 */
package com.ixritor.s2p;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixritor.s2p.model.ClassModel;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.MsgGroup;
import com.ixritor.s2p.model.SchoolClass;
import com.ixritor.s2p.model.Student;
import com.ixritor.s2p.model.Teacher;
import com.ixritor.s2p.view.SendListParentAdapter;
import com.ixritor.s2p.view.SendListTeacherAdapter;

import java.util.ArrayList;

//选择收件人
public class MessageReceiverActivity extends BaseActivity {
	private MsgReceiver msgReceiver;
	/**
	 * Used only for teacher accounts and set by MsgReceiver, so it stays null until the first
	 * refresh broadcast arrives.
	 */
	private SendListTeacherAdapter mExpandableListAdapter;
	private ExpandableListView mExpandableListView;
	/**
	 * Used only for non-teacher accounts and likewise set only by MsgReceiver.
	 */
	private SendListParentAdapter mListAdapter;
	private ListView mListView;
	/**
	 * Created only when the send list has not yet been refreshed; the Handler, the receiver and
	 * onDestroy each dismiss it when it is non-null.
	 */
	private ProgressDialog progressBar;
	private String mRetInfo;
	
	@Override
	protected void onResume() {
		super.onResume();
    }

	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_receiver);
		super.onCreate(savedInstanceState);
		setTitleText("选择收件人");
		final EditText editText=(EditText)findViewById(R.id.editTextSearch);
		((Button) findViewById(R.id.editBtn)).setVisibility(View.INVISIBLE);
		Button nextStepBtn=((Button) findViewById(R.id.nextStepBtn));
		nextStepBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected recipients live in the shared MessageModel, and the Intent carries
				// no extras, so SendMessageActivity reads the same model directly.
				if (MessageModel.getInstance().isSendListEmpty()) {
					Toast.makeText(getApplicationContext(),"发送列表为空",Toast.LENGTH_SHORT).show();				
				}
				else {
					Intent i=new Intent(MessageReceiverActivity.this, SendMessageActivity.class);
					MessageReceiverActivity.this.startActivity(i);	
				}				
			}
			
		});
        mListView = (ListView)findViewById(R.id.listView1);
        mExpandableListView=(ExpandableListView)findViewById(R.id.listView2);
        editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Filtering is skipped until a list adapter has been created.
				if (mExpandableListAdapter == null && mListAdapter == null) {
					return;
				}
				String filterStr = editText.getText().toString();
				if (DataProvider.getInstance().isTeacherAccount()) {
					int i;
					ArrayList<SchoolClass> classesFiltered;
					ArrayList<Teacher> teacherListFiltered;
					// A non-empty filter builds new lists and leaves the model lists untouched,
					// while an empty filter puts the model lists themselves back on the adapter.
					if (filterStr.length() != 0) {
						classesFiltered = new ArrayList<SchoolClass>();
						for(i = 0; i < ClassModel.getInstance().classList.size(); i++) {
							SchoolClass classToFilter = ClassModel.getInstance().classList.get(i);
							// Each class is copied with CopyFrom, and only matching students are
							// appended to the copy's studentList. The phone check sits in the else
							// branch, so a student matching by both name and number is added once;
							// for example, a filter of "138" keeps a student whose number contains
							// it even if the name does not.
							SchoolClass classFiltered = new SchoolClass();
							classFiltered.CopyFrom(classToFilter);
							int j;
							for(j = 0; j < classToFilter.studentList.size(); j++) {
								Student student = classToFilter.studentList.get(j);
								if (student.studentName.contains(filterStr)) {
									classFiltered.studentList.add(student);
								}
								else
								if (student.phoneNumber.contains(filterStr)) {
									classFiltered.studentList.add(student);
								}
							}
							
							// Classes left with no matching student are dropped, so the group
							// count can shrink while filtering.
							if(classFiltered.studentList.size() > 0)
								classesFiltered.add(classFiltered);
						}
						mExpandableListAdapter.classList = classesFiltered;
							
						teacherListFiltered = new ArrayList<Teacher>();
						for(i = 0; i < MessageModel.getInstance().teacherListToSend.size(); i++) {
							Teacher teacher = MessageModel.getInstance().teacherListToSend.get(i);
							if (teacher.teacherName.contains(filterStr)) {
								teacherListFiltered.add(teacher);
							}
						}
						mExpandableListAdapter.teacherList = teacherListFiltered;
						
						// getGroupCount is read after both filtered lists are assigned, and every
						// remaining group is expanded so matches show without a tap.
						for(i = 0; i < mExpandableListAdapter.getGroupCount(); i++)
							mExpandableListView.expandGroup(i);
					}
					else {
						mExpandableListAdapter.classList = ClassModel.getInstance().classList;
						mExpandableListAdapter.teacherList = MessageModel.getInstance().teacherListToSend;
					}
					
			    	mExpandableListAdapter.notifyDataSetChanged();
				} else {
					ArrayList<Teacher> teacherList;
					if (filterStr.length() != 0) {
						teacherList = new ArrayList<Teacher>();
						for(int i = 0; i < MessageModel.getInstance().teacherListToSend.size(); i++) {
							Teacher teacher = MessageModel.getInstance().teacherListToSend.get(i);
							if (teacher.teacherName.contains(filterStr)) {
								teacherList.add(teacher);
							}
						}
						// For non-teacher accounts only teacher names are matched, not phone
						// numbers.
						mListAdapter.setTeacherList(teacherList);
					}
					else {
						mListAdapter.setTeacherList(MessageModel.getInstance().teacherListToSend);
					}
					mListAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
        });
        
        // The dialog appears only before the first successful refresh, but the background refresh
        // below still starts on every create.
        if (!MessageModel.getInstance().bSendListRefreshed) {
			progressBar = ProgressDialog.show(this, null, "请稍后...");
		}

        // The refresh runs on a worker thread, and the lists are bound only when MsgReceiver gets
        // the refresh broadcast on the main thread.
        new Thread(new Runnable() {
			public void run() {
				MessageModel.getInstance().refreshSendMessageList(MessageReceiverActivity.this);
				MsgGroup.readGroupInfo();
			}
        }).start();
		
		msgReceiver = new MsgReceiver();  
        IntentFilter intentFilter = new IntentFilter();  
        // Only this one action is listened for, and it goes through LocalBroadcastManager, so it
        // is delivered within the app process.
        intentFilter.addAction("com.ixritor.s2p.sendmessage.refreshlist"); 
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, intentFilter);  
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is unregistered here to match its registration in onCreate, and the dialog
		// is dismissed so it does not outlive the window.
		MessageModel.getInstance().disSelectSendList();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);
		if (progressBar != null) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Created during construction on the main thread, so its messages run on the UI thread. What 3
	 * reports a failed fetch unless the list is marked refreshed by then. After any what value the
	 * wait dialog is closed.
	 */
	final Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 2:
				Toast.makeText(getApplicationContext(),mRetInfo, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				if (!MessageModel.getInstance().bSendListRefreshed) {
					Toast.makeText(getApplicationContext(),"获取收件人列表失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			if(progressBar != null)
				progressBar.dismiss();
		}
	};
	
    /**
     * Builds a new adapter from the full model lists on every broadcast, so text already in the
     * search box is not applied again until it changes.
     */
    public class MsgReceiver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {
        	if (DataProvider.getInstance().isTeacherAccount()) {
        		mExpandableListView.setVisibility(View.VISIBLE);
        		// A null class list is treated as a failed fetch: message 3 shows the toast and
        		// closes the dialog, and the view stays visible but empty.
        		if (ClassModel.getInstance().classList == null) {
            		handler.sendEmptyMessage(3);
        			return;
        		}
        		// The adapter holds the model lists themselves, and the search filter later
        		// replaces its classList and teacherList fields.
        		mExpandableListAdapter = new SendListTeacherAdapter(
        			MessageReceiverActivity.this, 
            		ClassModel.getInstance().classList, MessageModel.getInstance().teacherListToSend);
        		mExpandableListView.setAdapter(mExpandableListAdapter);
			    mExpandableListAdapter.notifyDataSetChanged(); 
        	}
        	else {
        		mListView.setVisibility(View.VISIBLE);
        		if (MessageModel.getInstance().teacherListToSend == null) {
            		handler.sendEmptyMessage(3);
        			return;
        		}
        		mListAdapter = new SendListParentAdapter(MessageReceiverActivity.this, MessageModel.getInstance().teacherListToSend);
        		mListView.setAdapter(mListAdapter);
        		mListAdapter.notifyDataSetChanged();
        	}
        	if(progressBar != null)
				progressBar.dismiss();
        }  
    }  	  
}
