/*
 * Recipient-picking step of the message sending flow. onCreateView sets up the host activity's
 * title bar, sets the sending type in MessageModel from the user's roles, and builds the option
 * radio group. It then starts a background refresh of the model lists, and MsgReceiver binds
 * whichever list the adapter type selects once that refresh is broadcast. Each list is built from
 * the ClassModel and MessageModel singletons. If a source list is still null, the code posts
 * message 3 to handler, which reports the failure and closes the progress dialog. The title bar's
 * search box filters the bound list in place, and the next-step button hands the selection to the
 * editor fragment.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.ClassModel;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.Grade;
import com.ixritor.s2p.model.GradeGroup;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.MsgGroup;
import com.ixritor.s2p.model.SchoolClass;
import com.ixritor.s2p.model.Student;
import com.ixritor.s2p.model.Teacher;
import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.view.SendListLeaderAdapter;
import com.ixritor.s2p.view.SendListParentAdapter;
import com.ixritor.s2p.view.SendListTeacherAdapter;

import java.util.ArrayList;

/**
 * Lets the user pick message recipients. Which list is shown depends on
 * MessageModel.getListAdapterType(): 1 uses the expandable class/teacher list, 0 uses the flat
 * teacher list, and any other value uses the leader option list. The lists are filled when the
 * refresh broadcast registered in onCreateView arrives.
 */
public class SendingMessageReceiverFragment extends Fragment {
	/**
	 * Created only while the send list has not been refreshed yet, so it may stay null;
	 * MsgReceiver and handler both dismiss it.
	 */
	private ProgressDialog progressBar;
	private MsgReceiver msgReceiver;

	/**
	 * Id of the radio button most recently checked, set by the radio group listener.
	 */
	private int currentViewId;
	private RadioGroup radioGroup;
	/**
	 * Created on the first bind and reused afterwards; the search filter overwrites its classList,
	 * teacherList and bGroupShow fields directly.
	 */
	private SendListTeacherAdapter mExpandableListAdapter;
	private ExpandableListView mExpandableListView;
	/**
	 * Shared by the parent adapter and the leader adapter; whichever set method ran last owns it.
	 */
	private ListView mListView;
	private SendListParentAdapter mListAdapter;
	private SendListLeaderAdapter mLeaderAdapter;
	/**
	 * Text shown by handler message 2.
	 */
	private String mRetInfo;

	/**
	 * Binds classes and teachers to the expandable list through the getVisible helpers, so the
	 * current sending type decides which half is empty. A null class list posts message 3 instead.
	 */
	void setExpandableListAdapter() {
		if (ClassModel.getInstance().classList == null) {
			handler.sendEmptyMessage(3);
		} else {
			ArrayList<SchoolClass> classList = getVisibleClassList();
			ArrayList<Teacher> teacherList = getVisibleTeacherList();
			if (mExpandableListAdapter == null) {
				mExpandableListAdapter = new SendListTeacherAdapter(getActivity(), classList, teacherList);
			} else {
				mExpandableListAdapter.setData(classList, teacherList);
			}
			// Reset on every bind because a non-empty search sets it to false.
			mExpandableListAdapter.bGroupShow = isGroupShow();
			mExpandableListView.setAdapter(mExpandableListAdapter);
			mExpandableListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds MessageModel.teacherListToSend to the flat list, reusing the adapter if it exists; a
	 * null list posts message 3.
	 */
	void setNoExpandableListAdapter() {
		if (MessageModel.getInstance().teacherListToSend == null) {
			handler.sendEmptyMessage(3);
		} else {
			if (mListAdapter == null) {
				mListAdapter = new SendListParentAdapter(getActivity(), MessageModel.getInstance().teacherListToSend);
			} else {
				mListAdapter.setTeacherList(MessageModel.getInstance().teacherListToSend);
			}
			mListView.setAdapter(mListAdapter);
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds the labels from getLeaderAdapterDataList to the flat list. nextStep later passes this
	 * adapter's selected flags to MessageModel.selectLeaderSendList.
	 */
	void setLeaderListAdapter() {
		if (ClassModel.getInstance().classList == null) {
			handler.sendEmptyMessage(3);
		} else {
			if (mLeaderAdapter == null) {
				mLeaderAdapter = new SendListLeaderAdapter(getActivity(), getLeaderAdapterDataList());
			} else {
				mLeaderAdapter.setDataList(getLeaderAdapterDataList());
			}
			mListView.setAdapter(mLeaderAdapter);
			mLeaderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds one label per row from mSendingListType. Type 3 gives a single row, and type 4 gives
	 * one row per class name. Type 5 gives one row per grade group, type 6 one row per grade, and
	 * any other type an empty list. For example, type 4 with three classes yields three rows in
	 * class order.
	 */
	ArrayList<String> getLeaderAdapterDataList() {
		ArrayList<String> leaderDataList = new ArrayList<String>();
		switch (MessageModel.getInstance().mSendingListType) {
		case 3:
			leaderDataList.add("全年级家长");
			break;
		case 4:
			ArrayList<SchoolClass> classList = ClassModel.getInstance().classList;
			// A null class list leaves type 4 with no rows rather than failing.
			if (classList != null) {
				for (int i = 0; i < ClassModel.getInstance().classList.size(); i++) {
					SchoolClass schoolClass = classList.get(i);
					leaderDataList.add(schoolClass.className);
				}
			}
			break;
		case 5:
			ArrayList<GradeGroup> gradeGroupList = ClassModel.getInstance().getAllGradeGroup();
			for (int i = 0; i < gradeGroupList.size(); i++) {
				leaderDataList.add(gradeGroupList.get(i).groupName);
			}
			break;
		case 6:
			ArrayList<Grade> gradeList = ClassModel.getInstance().getAllGrade();
			for (int i = 0; i < gradeList.size(); i++) {
				leaderDataList.add(gradeList.get(i).getGradeName());
			}
			break;
		}
		return leaderDataList;
	}

	/**
	 * Type 2 hides classes with a fresh empty list; otherwise the ClassModel list itself is
	 * returned, not a copy.
	 */
	ArrayList<SchoolClass> getVisibleClassList() {
		return MessageModel.getInstance().mSendingListType == 2 ? new ArrayList<>() : ClassModel.getInstance().classList;
	}

	/**
	 * Type 4 hides teachers the same way.
	 */
	ArrayList<Teacher> getVisibleTeacherList() {
		return MessageModel.getInstance().mSendingListType == 4 ? new ArrayList<>() : MessageModel.getInstance().teacherListToSend;
	}

	/**
	 * Group headers are shown for every type except 4.
	 */
	boolean isGroupShow() {
		return MessageModel.getInstance().mSendingListType != 4;
	}

	/**
	 * School leaders get no search; for the other types only the button is shown, and the text box
	 * stays hidden until it is tapped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (MessageModel.getInstance().getListAdapterType() == MessageModel.LAT_SCHOOL_LEADER) {
			hideSearchButton();
		} else {
			showSearchButton();
		}
	}

	/**
	 * Hides the search controls before another fragment takes over the shared title bar.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hideSearchButton();
	}

	/**
	 * Empties the radio group once the view is left for good; onCreateView fills a new one.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		radioGroup.removeAllViews();
	}

	/**
	 * The button becomes INVISIBLE so it keeps its place in the title bar, while the text box is
	 * removed from layout.
	 */
	void hideSearchButton() {
		Button buttonSearch = (Button) getActivity().findViewById(R.id.searchBtn);
		buttonSearch.setVisibility(View.INVISIBLE);

		EditText editTextSearch = (EditText) getActivity().findViewById(R.id.editTextSearch);
		editTextSearch.setVisibility(View.GONE);
	}

	/**
	 * Leaves the text box as it is; the search button's click listener toggles it.
	 */
	void showSearchButton() {
		Button buttonSearch = (Button) getActivity().findViewById(R.id.searchBtn);
		buttonSearch.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sending_message_receiver, null);

		// Title bar views are looked up on the activity, not on root, because they belong to the
		// activity's layout.
		TextView textViewTitle = (TextView) getActivity().findViewById(R.id.titleTextView);
		textViewTitle.setText("选择收件人");

		Button editBtn = (Button) getActivity().findViewById(R.id.editBtn);
		editBtn.setVisibility(View.INVISIBLE);

		Button nextStep = (Button) root.findViewById(R.id.nextStepBtn);
		nextStep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On the leader list, the adapter's flags must be copied into MessageModel before
				// the emptiness check; before the list has come there are none. Only this path
				// marks the send list as needing a description record.
				if (MessageModel.getInstance().getListAdapterType() == MessageModel.LAT_SCHOOL_LEADER) {
					if (mLeaderAdapter != null) {
						MessageModel.getInstance().selectLeaderSendList(mLeaderAdapter.getSelectedFlags());
					}
					MessageModel.getInstance().bSendingListDescRecord = true;
				} else {
					MessageModel.getInstance().bSendingListDescRecord = false;
				}
				if (MessageModel.getInstance().isSendListEmpty()) {
					AlertDlg.makeText(getActivity(), "发送列表为空", Toast.LENGTH_SHORT).show();
				} else {
					((SendingMessageActivity)getActivity()).showFragments("editor", true);
				}
			}
		});

		mListView = (ListView) root.findViewById(R.id.listView1);
		mExpandableListView = (ExpandableListView)root.findViewById(R.id.listView2);

		// Runs before the radio group is built and before the refresh thread starts, so the
		// sending type is already set when MsgReceiver reads the adapter type.
		initSendingType();
		initRadioGroup(root);

		final EditText editTextSearch = (EditText) getActivity().findViewById(R.id.editTextSearch);
		final View searchBg = getActivity().findViewById(R.id.editTextSearchBg);
		Button buttonSearch = (Button) getActivity().findViewById(R.id.searchBtn);
		buttonSearch.setVisibility(View.VISIBLE);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts as a toggle: a visible box is hidden and the keyboard closed; otherwise the
				// box is shown, focused and the keyboard opened.
				if (editTextSearch.getVisibility() == View.VISIBLE) {
					editTextSearch.setVisibility(View.GONE);
					searchBg.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// 隐藏软键盘
					imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					searchBg.setVisibility(View.VISIBLE);
					editTextSearch.setVisibility(View.VISIBLE);
					// The box is made focusable before requestFocus, since focus cannot go to a
					// view that is not focusable.
					editTextSearch.setFocusable(true);
					editTextSearch.setFocusableInTouchMode(true);
					editTextSearch.requestFocus();
					InputMethodManager imm = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// 显示软键盘
					imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		editTextSearch.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				// Filtering is skipped until a list adapter has been created.
				if (mExpandableListAdapter != null || mListAdapter != null) {
					String filterStr = editTextSearch.getText().toString();
					if (MessageModel.getInstance().getListAdapterType() == MessageModel.LAT_TEACHER) {
						// Each visible class is copied with CopyFrom and given the students whose
						// name or phone number contains the filter. Copies with no matching
						// students are dropped. For example, filter "13" keeps a student whose
						// phone contains "13" even if the name does not.
						if (filterStr.length() != 0) {
							ArrayList<SchoolClass> classesFiltered = new ArrayList<SchoolClass>();
							ArrayList<SchoolClass> classList = getVisibleClassList();
							for (int i = 0; i < classList.size(); i++) {
								SchoolClass classToFilter = classList.get(i);
								SchoolClass classFiltered = new SchoolClass();
								classFiltered.CopyFrom(classToFilter);
								for (int j = 0; j < classToFilter.studentList.size(); j++) {
									Student student = classToFilter.studentList.get(j);
									if (student.studentName.contains(filterStr)) {
										classFiltered.studentList.add(student);
									} else if (student.phoneNumber.contains(filterStr)) {
										classFiltered.studentList.add(student);
									}
								}
								if (classFiltered.studentList.size() > 0) {
									classesFiltered.add(classFiltered);
								}
							}
							// The adapter's fields are replaced rather than the model lists, so
							// clearing the filter can restore the full lists.
							mExpandableListAdapter.classList = classesFiltered;

							ArrayList<Teacher> teacherListFiltered = new ArrayList<Teacher>();
							ArrayList<Teacher> teacherList = getVisibleTeacherList();
							for (int i = 0; i < teacherList.size(); i++) {
								Teacher teacher = teacherList.get(i);
								if (teacher.teacherName.contains(filterStr)) {
									teacherListFiltered.add(teacher);
								}
							}
							mExpandableListAdapter.teacherList = teacherListFiltered;
							// Headers are turned off and every group is expanded so that matches
							// are visible without extra taps.
							mExpandableListAdapter.bGroupShow = false;
							for (int i = 0; i < mExpandableListAdapter.getGroupCount(); i++) {
								mExpandableListView.expandGroup(i);
							}
						} else {
							// An empty filter restores the visible lists and the header setting
							// for the current type.
							mExpandableListAdapter.classList = getVisibleClassList();
							mExpandableListAdapter.teacherList = getVisibleTeacherList();
							mExpandableListAdapter.bGroupShow = isGroupShow();
						}
						mExpandableListAdapter.notifyDataSetChanged();
					} else if (MessageModel.getInstance().getListAdapterType() == MessageModel.LAT_PARENT) {
						// In the parent list only teacher names are matched.
						if (filterStr.length() != 0) {
							ArrayList<Teacher> teacherListFiltered = new ArrayList<Teacher>();
							for (int i = 0; i < MessageModel.getInstance().teacherListToSend.size(); i++) {
								Teacher teacher = MessageModel.getInstance().teacherListToSend.get(i);
								if (teacher.teacherName.contains(filterStr)) {
									teacherListFiltered.add(teacher);
								}
							}
							mListAdapter.setTeacherList(teacherListFiltered);
						} else {
							mListAdapter.setTeacherList(MessageModel.getInstance().teacherListToSend);
						}
						mListAdapter.notifyDataSetChanged();
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// The dialog is shown only when the lists still need loading.
		if (!MessageModel.getInstance().bSendListRefreshed) {
			progressBar = ProgressDialog.show(getActivity(), null, "请稍后...");
		}
		//注册刷新发送列表事件
		// Registered before the refresh thread starts: with the lists already loaded it
		// broadcasts at once.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixritor.s2p.sendmessage.refreshlist");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		broadcastManager.registerReceiver(msgReceiver, intentFilter);

		// The model refresh runs off the main thread; its result reaches the views only through
		// the broadcast handled by MsgReceiver.
		Thread th = new Thread(new Runnable() {
			public void run() {
				MessageModel.getInstance().refreshSendMessageList(getActivity());
				MsgGroup.readGroupInfo();
			}
		});
		th.start();

		return root;
	}

	/**
	 * Each role check is independent, so a user with several roles gets every matching init called
	 * in this order: leader or grade header, then parent, then teacher.
	 */
	void initSendingType() {
		if (DataProvider.getInstance().isGradeHeader() || DataProvider.getInstance().isSchoolLeader()) {
			if (isSendToParent()) {
				MessageModel.getInstance().initLeaderToParentSendingType();
			} else {
				MessageModel.getInstance().initLeaderToTeacherSendingType();
			}
		}
		if (DataProvider.getInstance().isParent()) {
			MessageModel.getInstance().initParentSendingType();
		}
		if (DataProvider.getInstance().isCourseTeacher() || DataProvider.getInstance().isHeaderTeacher()) {
			MessageModel.getInstance().initTeacherSendingType();
		}
	}

	/**
	 * Maps a radio option index to a sending type: the school-leader-to-parent case uses the
	 * school leader mapping, and every other case uses the grade header mapping.
	 */
	void setSendingTypeAtOptionIndex(int optionIndex) {
		if (isSchoolLeaderToParent()) {
			MessageModel.getInstance().setSchoolLeaderSendingType(optionIndex);
		} else {
			MessageModel.getInstance().setGradeHeaderSendingType(optionIndex);
		}
	}

	void initRadioGroup(View root) {
		radioGroup = (RadioGroup)root.findViewById(R.id.radioGroup1);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Selected students are cleared on every option change so picks made under one
				// option do not carry into another.
				ClassModel.getInstance().disSelStudentList();
				switch (checkedId) {
					case R.id.radioBtn1:
						// Only the first option switches to the flat list and hides search;
						// options 2 and 3 only change the type and rebind the leader list.
						currentViewId = R.id.radioBtn1;
						setSendingTypeAtOptionIndex(0);
						mListView.setVisibility(View.VISIBLE);
						mExpandableListView.setVisibility(View.GONE);
						hideSearchButton();
						setLeaderListAdapter();
						break;
					case R.id.radioBtn2:
						currentViewId = R.id.radioBtn2;
						setSendingTypeAtOptionIndex(1);
						setLeaderListAdapter();
						break;
					case R.id.radioBtn3:
						currentViewId = R.id.radioBtn3;
						setSendingTypeAtOptionIndex(2);
						setLeaderListAdapter();
						break;
				}
			}
		});


		// Up to three buttons are used; buttons beyond the option count are hidden. For example,
		// two options show radioBtn1 and radioBtn2 and hide radioBtn3.
		int[] radioBtnIds = new int[]{ R.id.radioBtn1, R.id.radioBtn2, R.id.radioBtn3 };
		ArrayList<String> options = null;
		if (isSchoolLeaderToParent() || isGradeHeaderToParent()) {
			radioGroup.setVisibility(View.VISIBLE);
			if (isSchoolLeaderToParent()) {
				options = MessageModel.getInstance().getSchoolLeaderToParentOptions();
			} else {
				options = MessageModel.getInstance().getGradeHeaderToParentOptions();
			}
			for (int i = 0; i < radioBtnIds.length; i++) {
				int btnId = radioBtnIds[i];
				RadioButton radioBtn = (RadioButton)root.findViewById(btnId);
				if (i < options.size()) {
					radioBtn.setVisibility(View.VISIBLE);
					String strText = options.get(i);
					radioBtn.setText(strText);
				} else {
					radioBtn.setVisibility(View.GONE);
				}
			}
		} else {
			// Roles without parent options never see the radio group.
			radioGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * mSendtoObject is set by the selection fragment before this fragment is shown.
	 */
	boolean isSendToParent() {
		SendingMessageActivity activity = (SendingMessageActivity)getActivity();
		return activity.mSendtoObject == 1;
	}

	boolean isGradeHeaderToParent() {
		return DataProvider.getInstance().isGradeHeader() && isSendToParent();
	}

	boolean isSchoolLeaderToParent() {
		return DataProvider.getInstance().isSchoolLeader() && isSendToParent();
	}

	/**
	 * Called on the main thread by LocalBroadcastManager, so it can touch views. It shows and
	 * fills the list matching the adapter type, then closes the progress dialog.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(MessageModel.getInstance().getListAdapterType() == MessageModel.LAT_TEACHER) {
				mExpandableListView.setVisibility(View.VISIBLE);
				setExpandableListAdapter();
			} else if(MessageModel.getInstance().getListAdapterType() == MessageModel.LAT_PARENT) {
				mListView.setVisibility(View.VISIBLE);
				setNoExpandableListAdapter();
			} else {
				mListView.setVisibility(View.VISIBLE);
				setLeaderListAdapter();
			}
			if (progressBar != null) {
				progressBar.dismiss();
			}
		}
	}

	/**
	 * Message 3 shows the failure toast only when the lists were never refreshed, so a bind that
	 * fails after an earlier refresh stays silent. Every message closes the progress dialog.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 2:
					AlertDlg.makeText(getActivity(), mRetInfo, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					if (!MessageModel.getInstance().bSendListRefreshed) {
						AlertDlg.makeText(getActivity(), "获取收件人列表失败", Toast.LENGTH_SHORT).show();
					}
					break;
			}
			if (progressBar != null) {
				progressBar.dismiss();
			}
		}
	};

	/**
	 * Unregisters the receiver that onCreateView registered with the same LocalBroadcastManager.
	 */
	@Override
	public void onDestroy() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		broadcastManager.unregisterReceiver(msgReceiver);
		super.onDestroy();
	}
}
