/*
 * Builds alert dialogs that share one fixed title and a single positive button. show displays the
 * dialog at once, while both makeText overloads return the builder unshown, so the caller can add
 * more before calling show().
 */
package com.ixritor.s2p.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDlg {
	
	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;
	
	public static void show(Context context,String msg) {
	    new AlertDialog.Builder(context).setTitle("提示").setMessage(msg).setPositiveButton("确定",null).show();
	}
	
	public static AlertDialog.Builder makeText(Context context,String msg,int reserved) {
		return new AlertDialog.Builder(context).setTitle("提示").setMessage(msg).setPositiveButton("确定",null);
	}
	
	/**
	 * The listener runs when the positive button is pressed. The other methods pass null, and then
	 * the button only closes the dialog.
	 */
	public static AlertDialog.Builder makeText(Context context,String msg,DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle("提示").setMessage(msg).setPositiveButton("确定", listener);
	}
	
}
