/*
 * Runs a message-sending flow in one container by swapping among three fragments: a selection
 * step, a receiver step and an editor. onCreate picks the first step from a static flag or the
 * user's role, builds all three fragments, then shows that step. showFragments is public, so other
 * code can move between steps, either stacking a fragment over the current one or replacing it.
 */
package com.ixritor.s2p;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.MsgGroup;

public class SendingMessageActivity extends FragmentActivity {

	public static final String FRAGMENT_SELECTION = "selection";
	public static final String FRAGMENT_RECEIVER = "receiver";
	public static final String FRAGMENT_EDITOR = "editor";
	private FragmentManager mFragMgr;
	private Fragment mSelectionFragment;
	private Fragment mReceiverFragment;
	private Fragment mEditorFragment;
	/**
	 * Always overwritten in onCreate before the first fragment is shown.
	 */
	private String currentFragment = FRAGMENT_RECEIVER;
	
	public final static int SENDTO_TEACHER = 0;
	public final static int SENDTO_PARENT = 1;
	
	public int mSendtoObject = SENDTO_TEACHER;
	public static boolean bEditorDirect = false; //直接进入编辑界面的标识
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sending_message);
		
		Button back = (Button) findViewById(R.id.backBtn);	
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mFragMgr = getSupportFragmentManager();
		// Because the flag is static, setting it before launch opens the editor directly and keeps
		// the existing send list and group selections, which are cleared only in the other branch.
		if (bEditorDirect) {
			currentFragment = FRAGMENT_EDITOR;
			bEditorDirect = false; //使用后复位
		} else {
			MessageModel.getInstance().disSelectSendList();
			MsgGroup.disSelectedAll();
			
			// Grade heads and school leaders start at the selection step, and everyone else goes
			// straight to choosing receivers.
			if (DataProvider.getInstance().isGradeHeader() || DataProvider.getInstance().isSchoolLeader()) {
				currentFragment = FRAGMENT_SELECTION;
			} else {
				currentFragment = FRAGMENT_RECEIVER;
			}
		}
		
		// Must run before showFragments, because getFragmentByTag returns these fields.
		initFragments();
		showFragments(currentFragment, false);
	}
	
	private void initFragments() {
		mSelectionFragment = new SendingMessageSelectionFragment(); //选择班级或者老师
		mReceiverFragment = new SendingMessageReceiverFragment(); //选择学生或者老师
		mEditorFragment = new SendingMessageEditorFragment(); //消息编辑
	}
	
	public void showFragments(String curr, boolean backStackNeed) {

		FragmentTransaction transaction = mFragMgr.beginTransaction();
		// Adding with a back-stack entry keeps the current fragment underneath so Back returns to
		// it, while replace discards it with no entry.
		if (backStackNeed) {
			transaction.add(R.id.door_contents_fl, getFragmentByTag(curr), curr);
			transaction.addToBackStack(curr);
		} else {
			transaction.replace(R.id.door_contents_fl, getFragmentByTag(curr), curr);
		}
		transaction.commit();
	}
	
	private Fragment getFragmentByTag(String tag) {
		if (tag.equals(FRAGMENT_SELECTION)) {
			return mSelectionFragment;
		} else if (tag.equals(FRAGMENT_RECEIVER)) {
			return mReceiverFragment;
		} else if (tag.equals(FRAGMENT_EDITOR)) {
			return mEditorFragment;
		}
		
		return null;
	}
}
