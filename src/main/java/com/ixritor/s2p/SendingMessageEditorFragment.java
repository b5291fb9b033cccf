/*
 * Runs a message-composing screen that shows the recipient description, a text box, a horizontal
 * strip of attachments and a receipt checkbox. While the fragment is resumed, a local broadcast
 * with the add-file action opens a chooser with request code 0, and onActivityResult turns the
 * returned Uri into a file path and appends an Attachment to the adapter. Pressing send validates
 * the input on the UI thread, then a worker thread uploads each attachment, collects the returned
 * ids and calls MessageModel.sendMessage. The worker posts result codes to handler, which shows
 * the dialogs on the handler's thread. mRetInfo is shared between the worker and the handler.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.Attachment;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.HttpApi;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.support.HorizontalListView;
import com.ixritor.s2p.support.MediaPath;
import com.ixritor.s2p.view.NewsFileListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SendingMessageEditorFragment extends Fragment {
	/**
	 * Holds the only list of chosen attachments; the send thread reads it, and uploadFile writes
	 * each server file id back into its items.
	 */
	NewsFileListAdapter fileListAdapter;
	private EditText msgEdit;
	private CheckBox mCheckBox;
	private Button mSendBtn;
	private TextView userText;
	/**
	 * Written by the worker thread and by uploadFile, and read by handler case 2 when the message
	 * carries no obj.
	 */
	private String mRetInfo;
	private ProgressDialog progressBar;
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs the
	 * fragment, so messages the worker posts run their UI code on that thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progressBar != null) progressBar.dismiss();
			// 0 shows success and finishes the activity once it is dismissed, 1 is a generic
			// failure, and 2 shows the text in obj, or else whatever mRetInfo holds; the progress
			// dialog is dismissed first in every case.
			switch (msg.what) {
			case 0:
				AlertDlg.makeText(getActivity(), "发送成功", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}}).show();
				break;
			case 1:
				AlertDlg.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// The upload error path posts its errmsg as obj, while the send path posts an
				// empty message, so that case falls back to the text left in mRetInfo.
				AlertDlg.makeText(getActivity(), msg.obj != null ? (String) msg.obj : mRetInfo, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Runs on every resume, so the host activity's search button and search box stay hidden while
	 * this editor is shown.
	 */
	void hideSearchButton() {
        // 获取控件
        Button b = (Button)getActivity().findViewById(R.id.searchBtn);
        b.setVisibility(View.INVISIBLE);
        EditText e = (EditText)getActivity().findViewById(R.id.editTextSearch);
        e.setVisibility(View.GONE);
    }
	
	private MsgReceiver msgReceiver;
	@Override
	public void onResume() {
		super.onResume();
		hideSearchButton();
		// A fresh receiver is registered on each resume and the same instance is unregistered in
		// onPause, so the file chooser can only be triggered while the fragment is in the
		// foreground.
		msgReceiver = new MsgReceiver();  
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("com.ixritor.s2p.addnewsfile");  
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());  
        localBroadcastManager.registerReceiver(msgReceiver, intentFilter);  
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity()); 
		localBroadcastManager.unregisterReceiver(msgReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		View root = mInflater.inflate( R.layout.sending_message_editor, null );
		((TextView)getActivity().findViewById(R.id.titleTextView)).setText("我要留言");
		Button editbtn = (Button)getActivity().findViewById(R.id.editBtn);
		editbtn.setVisibility(View.INVISIBLE);
		
		Button searchBtn = (Button)getActivity().findViewById(R.id.searchBtn);
		searchBtn.setVisibility(View.INVISIBLE);
		
		userText = (TextView) root.findViewById(R.id.textView1);
		// The flag chooses between a stored description and one built by MessageModel.
		if (MessageModel.getInstance().bSendingListDescRecord)
			userText.setText(MessageModel.getInstance().sendingListDesc);
		else
			userText.setText(MessageModel.getInstance().getSendMessageUserDesc());
		
		msgEdit = (EditText) root.findViewById(R.id.msgEditText);
		
		// Starts empty; entries are added only in onActivityResult.
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		fileListAdapter = new NewsFileListAdapter(getActivity(), list);
		HorizontalListView listViewAttachment = (HorizontalListView) root.findViewById(R.id.listView1);
		listViewAttachment.setAdapter(fileListAdapter);

		mCheckBox = (CheckBox) root.findViewById(R.id.checkBox1);
		// The hidden checkbox is still read at send time, so whatever state it holds still goes
		// into the request.
		if (DataProvider.getInstance().isParent()) {
			mCheckBox.setVisibility(View.INVISIBLE);
		} else {
			mCheckBox.setVisibility(View.VISIBLE);
		}

		// 发送
		mSendBtn = (Button) root.findViewById(R.id.sendBtn);
		mSendBtn.setOnClickListener( new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Checks run in order (recipients, then empty text, then length), and each failure
	        	// stops before any dialog or thread is started.
	        	boolean emptyList = MessageModel.getInstance().isSendListEmpty();
	        	if (emptyList) {
	        		AlertDlg.makeText(getActivity(), "发送列表为空", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	        	
	        	final String msg = msgEdit.getText().toString();
            	if (msg.length() == 0) {
            		AlertDlg.makeText(getActivity(), "留言不能为空", Toast.LENGTH_SHORT).show();
            		msgEdit.requestFocus();
            		return;
            	}
            	// Length counts UTF-16 chars: a 4-char message is rejected, while 5 and 250 pass
            	// and 251 is rejected.
            	if (msg.length() < 5 || msg.length() > 250) {
            		AlertDlg.makeText(getActivity(), "留言长度为5至250字", Toast.LENGTH_SHORT).show();
            		msgEdit.requestFocus();
            		return;
            	}
            	
            	// Shown on the UI thread before the worker starts; the handler dismisses it
            	// whenever the worker posts a result.
            	progressBar = ProgressDialog.show(getActivity(), null, "发送中...");
				
				new Thread(new Runnable() {
		            @Override  
		            public void run() {
		            	// The first pass uploads every file and stops at the first failure, so the
		            	// later files are not uploaded and no message is sent.
		            	for (int i = 0; i < fileListAdapter.getCount(); ++i) {
		            		Attachment attachment = (Attachment)fileListAdapter.getItem(i);
		            		if (!uploadFile(attachment)) {
		            			mRetInfo = "上传文件失败";
		            			handler.sendEmptyMessage(2);
		            			return;
		            		}
		            	}
		            	
		            	// The ids are gathered in a second pass, after all uploads, because
		            	// uploadFile fills attachment.id only when its upload succeeds.
		            	ArrayList<String> attachmentIds = new ArrayList<String>();
		            	for (int i = 0; i < fileListAdapter.getCount(); ++i) {
		            		Attachment attachment = (Attachment)fileListAdapter.getItem(i);
		            		if (attachment != null)
		            			attachmentIds.add(attachment.id);
		            	}
		            	
		            	boolean needReceipt = mCheckBox.isChecked();
		     			mRetInfo = MessageModel.getInstance().sendMessage(msg, attachmentIds, needReceipt);
		     			// Success is detected only by an exact match with the text the model
		     			// returns; any other text is shown through case 2.
		     			if (mRetInfo.equals("发送成功")) {
		     				handler.sendEmptyMessage(0);
		     			} else
		     				handler.sendEmptyMessage(2);
		            }  
	            }).start();  
        }
		});
		
		return root;
	}
	
	/**
	 * Returns true without uploading for a null attachment or an empty path. Otherwise it posts
	 * the file and parses the JSON reply: errcode "0" stores fileid into attachment.id and returns
	 * true. Any other code reads errmsg.
	 */
	private boolean uploadFile(Attachment attachment) {
		if (attachment == null)
			return true;
		if (attachment.filePath.length() == 0)
			return true;
		File file = new File(attachment.filePath);
		try {
			String ret = HttpApi.uploadMsgsFile(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), file, attachment.note);
            JSONObject data = new JSONObject(ret);
            String code = data.getString("errcode");
        	if (code.equals("0")) {
        		attachment.id = data.getString("fileid");
        		return true;
        	} else {
        		mRetInfo = data.getString("errmsg");
        		// A non-empty errmsg is posted straight to the handler with the text as obj. An
        		// empty one falls through to false without a message from here.
        		if (mRetInfo.length() > 0) {
        			handler.obtainMessage(2, mRetInfo).sendToTarget();
        			return false;
        		}
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
    /**
     * On finger lift this hides the soft keyboard tied to msgEdit's window. It always reports the
     * event as handled.
     */
    public boolean onTouchEvent( MotionEvent event ) {
        if ( event.getAction() == MotionEvent.ACTION_UP ) {
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);      
			inputManager.hideSoftInputFromWindow(msgEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
		return true;
    }
	
	// 根据文件后缀名获得对应的MIME类型。
	private String getMIMEType(String fName) {
		String ending = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		String type = null;
		if (ending.equals("m4a") || ending.equals("mp3") || ending.equals("mid") || ending.equals("xmf") || ending.equals("ogg") || ending.equals("wav") || ending.equals("3gp") || ending.equals("mp4"))
			type = "media"; // 音频或视频 
		else if (ending.equals("jpg") || ending.equals("gif") || ending.equals("png") || ending.equals("jpeg") || ending.equals("bmp"))
			type = "image"; // 图片
		else if (ending.equals("txt") || ending.equals("doc") || ending.equals("docx") || ending.equals("xls") || ending.equals("xlsx") || ending.equals("ppt") || ending.equals("pdf"))
			type = "text"; // 文档
		else
			type = "document"; // 文档
		return type;
	}
	
	/**
	 * The image GET_CONTENT intent goes in EXTRA_INTENT and the camera intent in
	 * EXTRA_INITIAL_INTENTS, so the chooser offers image pickers plus the camera.
	 */
	private Intent createDefaultOpenableIntent() {
		// Create and return a chooser with the default OPENABLE
		// action plus the camera.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.putExtra(Intent.EXTRA_TITLE, "选择文件");
		i.setType("image/*");
		Intent chooser = createChooserIntent(
				createCameraIntent());
		chooser.putExtra(Intent.EXTRA_INTENT, i);
		return chooser;
	}
	
	private Intent createChooserIntent(Intent... intents) {
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooser.putExtra(Intent.EXTRA_TITLE, "选择文件");
		return chooser;
	}
	
	private String mPhotoFilePath;
	/**
	 * As a side effect this records mPhotoFilePath, which onActivityResult later checks. The file
	 * is named by the current time in milliseconds, under "e-photos" on external storage.
	 */
	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		// 指定存储路径，这样就可以保存原图了
		File externalDataDir = Environment.getExternalStorageDirectory();
		if (externalDataDir != null) {
			File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "e-photos");
			cameraDataDir.mkdirs();
			mPhotoFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoFilePath)));
		}
		return cameraIntent;
	}
	
	private String mVideoFilePath;
	/**
	 * Records mVideoFilePath under "e-videos". The documented value 1 for EXTRA_VIDEO_QUALITY asks
	 * for high quality.
	 */
	private Intent createCamcorderIntent() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		
		File externalDataDir = Environment.getExternalStorageDirectory();
		if (externalDataDir != null) {
			File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "e-videos");
			cameraDataDir.mkdirs();
			mVideoFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".3gp";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mVideoFilePath)));
		}
		intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
		return intent;
	}
	
	private String mVoiceFilePath;
	/**
	 * Records mVoiceFilePath under "e-voices", but the path is not placed into the intent.
	 */
	private Intent createSoundRecorderIntent() {
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		File externalDataDir = Environment.getExternalStorageDirectory();
		if (externalDataDir != null) {
			File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "e-voices");
			cameraDataDir.mkdirs();
			mVoiceFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr";
		}
		return intent;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the one MsgReceiver uses to start the chooser.
		if (requestCode == 0) {
			Uri uri = (data != null && resultCode == Activity.RESULT_OK) ? data.getData() : null;
			// 可能是拍照，还有可能是录音或者录像
			if (uri == null && data == null && resultCode == Activity.RESULT_OK) {
				File mMediaFile = null;
				if (mVideoFilePath != null && new File(mVideoFilePath).exists())
					mMediaFile = new File(mVideoFilePath);
				else if (mPhotoFilePath != null && new File(mPhotoFilePath).exists())
					mMediaFile = new File(mPhotoFilePath);
				else if (mVoiceFilePath != null && new File(mVoiceFilePath).exists())
					mMediaFile = new File(mVoiceFilePath);
				if (mMediaFile != null && mMediaFile.exists()) {
					uri = Uri.fromFile(mMediaFile);
			    	// Asks the media scanner to index the captured file.
			    	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
					getActivity().sendBroadcast(intent);
				}
			}
			if (uri != null) {
				ContentResolver cr = getActivity().getContentResolver();
				// The returned type is discarded.
				cr.getType(uri);
				
				String filePath = "";
				// Querying the DATA column gives a path for media-store Uris; when it gives
				// nothing, MediaPath.getPath is tried instead.
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor actualimagecursor = cr.query(uri, proj, null, null, null);
				if (actualimagecursor != null) {
					int actual_image_column_index = actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (actual_image_column_index != -1 && actualimagecursor.moveToFirst()) {
						filePath = actualimagecursor.getString(actual_image_column_index);
					}
					actualimagecursor.close();
				}
				if (filePath == null || filePath.length() == 0) 
					filePath = MediaPath.getPath(getActivity(), uri);
				if (filePath == null || filePath.length() == 0) {
					AlertDlg.makeText(getActivity(), "选取文件失败", Toast.LENGTH_SHORT).show();
				}
				if (filePath != null && filePath.length() != 0) {
					// A new attachment has no id until uploadFile succeeds at send time.
					Attachment attachment = new Attachment();
					attachment.filePath = filePath;
					attachment.name = new File(filePath).getName();
					fileListAdapter.addItem(attachment);
					fileListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Any broadcast carrying the add-file action opens the chooser with request code 0.
	 */
	public class MsgReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {
        	startActivityForResult(createDefaultOpenableIntent(), 0);
        }  
	}
}
