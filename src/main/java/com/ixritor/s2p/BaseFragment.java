package com.ixritor.s2p;

import android.support.v4.app.Fragment;

/**
 * A page of MainFrame. MainFrame tells every page when a message arrives and when a login
 * finishes.
 */
public class BaseFragment extends Fragment {
	public void onMsgArrived() {
	}

	public void onLoginFinished() {
	}
}
