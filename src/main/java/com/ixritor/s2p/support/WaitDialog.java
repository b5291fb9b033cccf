/*
 * Wraps a ProgressDialog. Each show call builds and shows a new indeterminate dialog on the stored
 * context, which the back key can cancel. Only the latest dialog is kept in the field that
 * dismissWaitDialog and isWaitDialogShow act on.
 */
package com.ixritor.s2p.support;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitDialog {
    private ProgressDialog waitDialog;
    private Context mContext;

    public WaitDialog(Context context) {
        mContext = context;
    }

    public void showWaitDialog() {
        waitDialog = new ProgressDialog(mContext);
        waitDialog.setMessage("加载中...");
        waitDialog.setIndeterminate(true);//设置进度条是否为不明确
        waitDialog.setCancelable(true);//设置进度条是否可以按退回键取消
        waitDialog.show();
    }

    public void showWaitDialog(String strMsg) {
        waitDialog = new ProgressDialog(mContext);
        waitDialog.setMessage(strMsg);
        waitDialog.setIndeterminate(true);//设置进度条是否为不明确
        waitDialog.setCancelable(true);//设置进度条是否可以按退回键取消
        waitDialog.show();
    }

    public void dismissWaitDialog() {
       // Does nothing if no dialog has been shown yet. cancel also dismisses the dialog.
       if (waitDialog != null)
    	   waitDialog.cancel();
    }
    
    public boolean isWaitDialogShow() {
    	// Returns false before the first show call.
    	return !(waitDialog == null) && waitDialog.isShowing();
    }
}
