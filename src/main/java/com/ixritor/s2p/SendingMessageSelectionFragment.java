/*
 * First step of the sending flow, where the user chooses the kind of recipient. Each of the three
 * buttons clears earlier selections in MessageModel and MsgGroup, then stores the target kind in
 * the host activity's mSendtoObject. Only after that does it open the receiver fragment, which
 * reads that value while it builds its view. The fragment also sets the shared title bar text and
 * hides the activity's edit and search buttons.
 */
package com.ixritor.s2p;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.MsgGroup;

public class SendingMessageSelectionFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sending_message_selection, null);

		TextView textViewTitle = (TextView) getActivity().findViewById(R.id.titleTextView);
		textViewTitle.setText("选择发送对象");

		Button editBtn = (Button) getActivity().findViewById(R.id.editBtn);
		editBtn.setVisibility(View.INVISIBLE);

		// This screen has no list to filter, so the search button is hidden.
		Button buttonSearch = (Button) getActivity().findViewById(R.id.searchBtn);
		buttonSearch.setVisibility(View.INVISIBLE);

		Button buttonSendtoTeacher = (Button) root.findViewById(R.id.sendtoTeacherBtn);
		buttonSendtoTeacher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendListInit();
				SendingMessageActivity activity = (SendingMessageActivity)getActivity();
				// The receiver fragment treats only SENDTO_PARENT as sending to parents.
				activity.mSendtoObject = SendingMessageActivity.SENDTO_TEACHER;
				activity.showFragments(SendingMessageActivity.FRAGMENT_RECEIVER, true);
			}
		});

		Button buttonSendToParent = (Button) root.findViewById(R.id.sendtoParentBtn);
		buttonSendToParent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendListInit();
				SendingMessageActivity activity = (SendingMessageActivity)getActivity();
				activity.mSendtoObject = SendingMessageActivity.SENDTO_PARENT;
				activity.showFragments(SendingMessageActivity.FRAGMENT_RECEIVER, true);
			}
		});

		Button buttonSendToGroup = (Button) root.findViewById(R.id.sendtoGroupBtn);
		buttonSendToGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendListInit();
				SendingMessageActivity activity = (SendingMessageActivity)getActivity();
				// Stores the same value as the teacher button, so mSendtoObject alone does not
				// tell the group choice apart from the teacher choice.
				activity.mSendtoObject = SendingMessageActivity.SENDTO_TEACHER;
				activity.showFragments(SendingMessageActivity.FRAGMENT_RECEIVER, true);
			}
		});

		return root;
	}

	/**
	 * Clears the MessageModel send list selection and every MsgGroup selection, so the receiver
	 * screen starts with nothing picked.
	 */
	void sendListInit() {
		MessageModel.getInstance().disSelectSendList();
		MsgGroup.disSelectedAll();
	}
}
