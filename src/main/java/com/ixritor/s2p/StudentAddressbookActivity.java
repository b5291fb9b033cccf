/*
 * Lets a teacher browse the students of one class, filter them by typed text and switch classes
 * from a pop-up menu. onCreate shows a progress dialog unless MessageModel reports the send list
 * already refreshed, registers MsgReceiver with the local broadcast manager, and then runs
 * MessageModel.refreshSendMessageList on a new thread. MsgReceiver reads ClassModel's class list
 * to build the adapter, the class-picker button and the PopMenu. The search watcher and the menu
 * both use selectedClassIndex to choose which class's students the adapter shows. The handler and
 * the receiver both dismiss the progress dialog, and onDestroy undoes the receiver registration.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixritor.s2p.model.ClassModel;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.SchoolClass;
import com.ixritor.s2p.model.Student;
import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.support.PopMenu;
import com.ixritor.s2p.view.AddressbookListAdapter;

import java.util.ArrayList;

/**
 * Shows the student list of one class for teacher accounts. The list is built only when the local
 * "com.ixritor.s2p.sendmessage.refreshlist" broadcast arrives after the background refresh started in
 * onCreate.
 */
public class StudentAddressbookActivity extends BaseActivity {
	
	/**
	 * Kept as a field so that onDestroy unregisters the same instance that onCreate registered.
	 */
	private MsgReceiver msgReceiver;
	private ListView mListView;
	/**
	 * Stays null until the first refresh broadcast builds it, which is why the search watcher
	 * returns early while it is null.
	 */
	private AddressbookListAdapter mListAdapter;
	private String mRetInfo;
	
	/**
	 * Index into ClassModel's classList. It starts at the first class and changes only through
	 * menu picks; the filter and the list title both read it.
	 */
	private int selectedClassIndex = 0;
	/**
	 * Created in onReceive in the same main-thread call that wires the class-picker click
	 * listener, so it is assigned before that listener can run.
	 */
	private PopMenu popMenu;
	
	@Override 
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        // A window feature must be requested before content is set, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_addressbook);
		super.onCreate(savedInstanceState);
		
		this.setTitleText("学生通讯录");
		
		Button b=(Button)findViewById(R.id.searchBtn);
		b.setVisibility(View.VISIBLE);
		
        mListView = (ListView) findViewById(R.id.listView1);
        
        final EditText editText = (EditText) findViewById(R.id.editTextSearch);
        editText.addTextChangedListener( new TextWatcher() {
     	   @Override
     	   public void afterTextChanged(Editable s) {
     		   // Text typed before the first broadcast has no adapter to filter, so it is ignored.
     		   if (null == mListAdapter) {
     			   return;
     		   }
     		   
	     		String filterStr = editText.getText().toString();
	     		// Only teacher accounts are filtered; for any other account, text changes leave
	     		// the list untouched.
	     		if (DataProvider.getInstance().isTeacherAccount()) {
	     			if (filterStr.length() != 0) {
		     			
	     				SchoolClass classInfo = ClassModel.getInstance().classList.get(selectedClassIndex);
		     			SchoolClass aSchoolClass = new SchoolClass();
		     			aSchoolClass.CopyFrom(classInfo);
		     			
		     			// A student matches when the name contains the text, or otherwise when the
		     			// phone number does. Matching is a case-sensitive substring test, and the
		     			// else keeps a student who matches on both fields from being added twice.
		     			// For example, the text "138" keeps only students with 138 somewhere in
		     			// the name or the number.
		     			for (int j=0; j<classInfo.studentList.size(); j++) {
		     				
		     				Student aStudent = classInfo.studentList.get(j);
		     				
		     				if (aStudent.studentName.contains(filterStr)) {
		     					aSchoolClass.studentList.add(aStudent);
		     				}
		     				else {
		     					if (aStudent.phoneNumber.contains(filterStr)) {
			     					aSchoolClass.studentList.add(aStudent);
			     				}
		     				}
		     				
		     			}
		     			
		     			// The adapter is pointed at the match list. When the filter is empty, the
		     			// else branch points it back at the full list of the selected class.
		     			mListAdapter.studentList = aSchoolClass.studentList;
		     			
	     			}
	     			else {
	     				mListAdapter.studentList = ClassModel.getInstance().classList.get(selectedClassIndex).studentList;
	     			}
     			
	     			mListAdapter.notifyDataSetChanged();
	     		}
     	   } 

     	   @Override
     	   public void beforeTextChanged(CharSequence a, int start, int count, 
     	     int after) { 
     	    //do nothing
     	   } 

     	   @Override
     	   public void onTextChanged(CharSequence s, int start, int before, 
     	     int count) { 
     		  //do nothing
     	   } 

     	});
        
        // The wait dialog is skipped when an earlier refresh already succeeded. The handler and
        // receiver then find progressBar null.
        if (MessageModel.getInstance().bSendListRefreshed==false) {
        	progressBar = ProgressDialog.show(this, null, "请稍后...");
        }
          
        msgReceiver = new MsgReceiver();  
        IntentFilter intentFilter = new IntentFilter();   
        intentFilter.addAction("com.ixritor.s2p.sendmessage.refreshlist");  
        
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);  
        localBroadcastManager.registerReceiver(msgReceiver, intentFilter);
        
        // The refresh runs off the UI thread. Its result comes back only through the refreshlist
        // broadcast, not through this thread.
        final Thread thread = new Thread(new Runnable() {
        	public void run() {
        		MessageModel.getInstance().refreshSendMessageList(StudentAddressbookActivity.this);
        	}
        });
        thread.start();
	}
	
	@Override  
    protected void onDestroy() {  
  
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);  
        localBroadcastManager.unregisterReceiver(msgReceiver);  
                
        super.onDestroy();  
    }  
	
	private ProgressDialog progressBar;
	  
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread. Every message, known or not, ends by dismissing the wait dialog.
	 */
	final Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
              
            super.handleMessage(msg);  
            switch (msg.what) { 
                case 2:
                	{
                		AlertDlg.makeText( StudentAddressbookActivity.this,
                				mRetInfo,
                				Toast.LENGTH_SHORT).show();
                         
                		break;
                	}
                case 3:
                	{
                		// The failure toast is shown only while the send list is still
                		// unrefreshed.
                		if (MessageModel.getInstance().bSendListRefreshed == false) {
                			AlertDlg.makeText( StudentAddressbookActivity.this,
                				"获取班级通讯录失败",
                				Toast.LENGTH_SHORT).show();	
                		}
                        break;	
                	}
                default:
                    break;
                }
              if (progressBar != null) {
                  progressBar.dismiss();
              }
        }
	};

    
    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver can touch views
     * directly.
     */
    public class MsgReceiver extends BroadcastReceiver {  
    	
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	
        	if (DataProvider.getInstance().isTeacherAccount()) {
        		mListView.setVisibility(View.VISIBLE);
	        	// A null or empty class list is handed to handler case 3. The return skips the
	        	// dismissal at the end, but the handler performs it instead.
	        	if (ClassModel.getInstance().classList==null || ClassModel.getInstance().classList.size()==0) {
	        		handler.sendEmptyMessage(3);
	        		return;
	        	}
	        	
	        	mListAdapter = new AddressbookListAdapter(StudentAddressbookActivity.this, ClassModel.getInstance().classList.get(selectedClassIndex).studentList);
	        	mListView.setAdapter(mListAdapter);
	        	mListAdapter.notifyDataSetChanged();
	        	
	        	StudentAddressbookActivity.this.setTitleText(ClassModel.getInstance().classList.get(selectedClassIndex).className);
	        	
	        	Button btnEdit = (Button)StudentAddressbookActivity.this.findViewById(R.id.editBtn);
	        	btnEdit.setVisibility(View.VISIBLE);
	        	btnEdit.setText("选班级");
				btnEdit.setOnClickListener(new OnClickListener() {
						
					public void onClick(View arg0) {
						LinearLayout contentLayout = (LinearLayout)StudentAddressbookActivity.this.findViewById(R.id.contentLayout);
						popMenu.showInCenter(contentLayout);
					}
				});
	        	
				// Menu picks index into this captured list, so the indexes line up with the menu
				// items added below.
				final ArrayList<SchoolClass> classList = ClassModel.getInstance().classList;
        			
				// The menu width is 200 dp converted to pixels for the current screen.
				popMenu = new PopMenu(StudentAddressbookActivity.this,MainFrame.dip2px(StudentAddressbookActivity.this , 200f));
				popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
						
					@Override
						public void onItemClick(int index) {
	       					// Storing the pick makes later searches filter the newly chosen class.
	       					selectedClassIndex = index;

	       					SchoolClass schoolClass = classList.get(selectedClassIndex);
	       							
	       		        	StudentAddressbookActivity.this.setTitleText(schoolClass.className);
	       		        	mListAdapter.setData(schoolClass.studentList);
	       		        	mListAdapter.notifyDataSetChanged();
						}
				});
        				
				// Items are added in list order, so the menu index i refers to classList.get(i).
				for (int i=0; i<classList.size(); i++) {
					SchoolClass schoolClass = classList.get(i);
					popMenu.addItem(schoolClass.className);
				}
	        }
        	
            // Also runs for non-teacher accounts, so the wait dialog closes even though no list is
            // built for them.
            if (progressBar != null) {
                progressBar.dismiss();
            }
        }  
          
    } 
}
