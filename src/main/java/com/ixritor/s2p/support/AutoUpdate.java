package com.ixritor.s2p.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ixritor.s2p.model.HttpApi;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线更新. check() asks the server for the newest version on a worker thread; when it is newer
 * than the installed versionCode the user is asked, and on yes the package is downloaded to a file
 * and handed to the installer. delFile() deletes that file.
 */
public class AutoUpdate {
	private Context mContext;
	private String mUrl;
	private File mFile;

	/**
	 * Message codes: 0 offers the newer version, 1 opens the installer with the downloaded file, 2
	 * reports a failed download.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				new AlertDialog.Builder(mContext).setTitle("在线更新").setMessage("发现新版本，是否更新？")
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								download();
							}
						}).setNegativeButton("取消", null).show();
				break;
			case 1:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				break;
			case 2:
				AlertDlg.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public AutoUpdate(Context context) {
		mContext = context;
	}

	public void check() {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject json = new JSONObject(HttpApi.getNewestVersion());
					int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					if (json.getString("errcode").equals("0") && json.getInt("versioncode") > versionCode) {
						mUrl = json.getString("url");
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	void download() {
		mFile = new File(Environment.getExternalStorageDirectory(), "s2p_update.apk");
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpApi.download(mUrl, mFile);
					handler.sendEmptyMessage(1);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	public void delFile() {
		if (mFile != null && mFile.exists()) {
			mFile.delete();
		}
	}
}
