/*
 * Lets a user write or edit a news item for a school class, attach files, and publish it. onCreate
 * reads a News and a SchoolClass from the launching Intent. With no News the screen adds a new
 * item; otherwise it edits and preloads the subject, content and attachments. A local broadcast
 * received while the screen is resumed opens a file chooser, and onActivityResult turns the picked
 * or captured file into an Attachment in the adapter. Publishing runs on a worker thread that
 * uploads attachments and then adds or modifies the news, reporting to the main thread through
 * handler codes 0, 1 and 2, with mRetInfo carrying the text for code 2.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.Attachment;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.HttpApi;
import com.ixritor.s2p.model.News;
import com.ixritor.s2p.model.NewsModel;
import com.ixritor.s2p.model.SchoolClass;
import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.support.HorizontalListView;
import com.ixritor.s2p.support.MediaPath;
import com.ixritor.s2p.support.WaitDialog;
import com.ixritor.s2p.view.NewsFileListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsEditorActivity extends Activity {
	
	/**
	 * Null means add mode; it is set from the "News" extra in onCreate.
	 */
	private News news = null;
	/**
	 * Supplies the classId when adding; editing uses news.classId instead, so this may be absent
	 * in edit mode.
	 */
	private SchoolClass schoolClass = null;
	
	private EditText subjectEdit;
	private EditText contentEdit;
	private EditText notesEdit;
	private Button addBtn;
	
	/**
	 * Holds both the preloaded attachments and newly picked ones; the publish thread reads it by
	 * index, and uploadFile writes new ids into its items.
	 */
	private NewsFileListAdapter fileListAdapter;
	private MsgReceiver msgReceiver;

	/**
	 * These are the paths the capture intents were told to write to. Each build of the chooser
	 * replaces all three with new timestamped names, and onActivityResult probes them when a
	 * capture returns no data.
	 */
	private String mPhotoFilePath;
	private String mVideoFilePath;
	private String mVoiceFilePath;
	
	/**
	 * Text shown for handler code 2; the worker thread writes it just before sending that code.
	 */
	private String mRetInfo;
	
	private WaitDialog waitDialog;
	
	/**
	 * Created on the main thread together with the activity, so messages from the publish thread
	 * are handled there. Every code first dismisses the wait dialog; code 0 also closes the
	 * screen, while codes 1 and 2 leave it open so the user can publish again.
	 */
	final Handler handler = new Handler() {
		@Override
    	public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (waitDialog != null) {
				waitDialog.dismissWaitDialog();
			}
			
    		switch (msg.what) {
    		case 0: //Successful
		    	AlertDlg.makeText(NewsEditorActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
    			finish();
    			break;
    		case 1:
		    	AlertDlg.makeText(NewsEditorActivity.this, "上传附件失败", Toast.LENGTH_SHORT).show();
    			break;
    		case 2:
		    	AlertDlg.makeText(NewsEditorActivity.this, mRetInfo, Toast.LENGTH_SHORT).show();
    			break;
    		}
    	}
    };	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered here and unregistered in onPause, so "com.ixritor.s2p.addnewsfile" only opens
		// the file picker while this screen is in the foreground. The previous receiver is already
		// unregistered when a new one is made.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixritor.s2p.addnewsfile");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(msgReceiver, intentFilter);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(msgReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_news_editor);

		//获取新闻
		if (getIntent() != null) {
			// Either extra may be absent; a missing News selects add mode.
			news = getIntent().getParcelableExtra("News");
			schoolClass = getIntent().getParcelableExtra("Class");
		}
		
		//set title
		TextView title = (TextView) findViewById(R.id.titleTextView);
		if (isAddMode()) {
			title.setText("添加新闻");
		}
		else {
			title.setText("编辑新闻");
		}
		
		//hide RIGHT button
		Button btn = (Button) findViewById(R.id.editBtn);
		btn.setVisibility(View.INVISIBLE);
		
		//BACK
		btn = (Button) findViewById(R.id.backBtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		subjectEdit = (EditText) findViewById(R.id.editTextSubject);
		
		contentEdit = (EditText) findViewById(R.id.editTextContent);
		if (!isAddMode()) {
			subjectEdit.setText(news.subject);
			contentEdit.setText(news.content);
		}
		
		// In edit mode the list starts with the news item's own attachments, so their ids go back
		// into the id list on publish.
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		fileListAdapter = new NewsFileListAdapter(NewsEditorActivity.this, list);
		if (!isAddMode()) {
			for (int i = 0; i < news.attachmentList.size(); i ++) {
				Attachment attachment =  news.attachmentList.get(i);
				fileListAdapter.addItem(attachment);
			}
		}
		HorizontalListView listViewAttachment = (HorizontalListView) findViewById(R.id.listView1);
		listViewAttachment.setAdapter(fileListAdapter);
		
		notesEdit = (EditText) findViewById(R.id.editText1);

		//UPLOAD
		btn = (Button) findViewById(R.id.uploadBtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override 
			public void onClick(View v) {
				//Check data
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

				final String subject = subjectEdit.getText().toString();
				final String content = contentEdit.getText().toString();
				
				// Only the subject is required; empty content is published as it is.
				if (subject.length() == 0) {
            		AlertDlg.makeText(NewsEditorActivity.this, "请输入新闻标题", Toast.LENGTH_SHORT).show();
            		subjectEdit.requestFocus();
            		return;            		
				}
				
				waitDialog = new WaitDialog(NewsEditorActivity.this);
				waitDialog.showWaitDialog("发布中...");

				// Network work runs off the main thread, and results come back only as handler
				// messages.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						//上传每个附件
						for (int i = 0; i < fileListAdapter.getCount(); i ++) {
							Attachment attachment = (Attachment) fileListAdapter.getItem(i);
							if (!uploadFile(attachment)) {
								handler.sendEmptyMessage(1);
								return;
							}
						}
						
						//获取附件列表
						ArrayList<String> fileIds = new ArrayList<String>();
						for (int i = 0; i < fileListAdapter.getCount(); i ++) {
							Attachment attachment = (Attachment) fileListAdapter.getItem(i);
							if (attachment != null) {
								fileIds.add(attachment.id);
							}
						}

						//上传新闻
						if (isAddMode()) {
							commitNews(subject, content, fileIds);
						}
						else {
							modifyNews(subject, content, fileIds);
						}
					}
				});
				t.start();
			}
		});
	}
	
	/**
	 * Adds the news item to schoolClass.classId. errcode "0" refreshes the news list and sends
	 * code 0. A non-zero errcode with a non-empty errmsg sends code 2, and so do an empty errmsg
	 * and unparsable JSON, with a general failure text.
	 */
	private boolean commitNews(String subject, String content, ArrayList<String> fileIds) {
		String result = HttpApi.addNews(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), schoolClass.classId, subject, content, fileIds);
		
        try {
			JSONObject jsonObj = new JSONObject(result);
			String errcode = jsonObj.getString("errcode");
			if (errcode.equals("0")) { //News published successfully
				NewsModel.getInstance().refreshNewsList();
				handler.sendEmptyMessage(0);
				return true;
			}
			else {
				mRetInfo = jsonObj.getString("errmsg");
		        if (mRetInfo.length() > 0) {
					handler.sendEmptyMessage(2);
					return false;
		        }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mRetInfo = "发布失败";
		handler.sendEmptyMessage(2);
		return false;
	}
	
	/**
	 * Reply handling matches commitNews, but this updates news.id within news.classId, so
	 * schoolClass is not used here.
	 */
	private boolean modifyNews(String subject, String content, ArrayList<String> fileIds) {
		String result = HttpApi.modifyNews(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), news.id, news.classId, subject, content, fileIds);
		
        try {
			JSONObject jsonObj = new JSONObject(result);
			String errcode = jsonObj.getString("errcode");
			if (errcode.equals("0")) { //News modified successfully
				NewsModel.getInstance().refreshNewsList();
				handler.sendEmptyMessage(0);
				return true;
			}
			else {
				mRetInfo = jsonObj.getString("errmsg");
		        if (mRetInfo.length() > 0) {
					handler.sendEmptyMessage(2);
					return false;
		        }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mRetInfo = "发布失败";
		handler.sendEmptyMessage(2);
		return false;
	}
	
	/**
	 * Returns true for null items and for items with an empty filePath; those are not uploaded and
	 * keep their current id. On errcode "0" the item's id becomes the returned fileid, which the
	 * publish thread later collects. A non-empty errmsg is stored and sent as code 2. Every other
	 * failure, including IO and JSON errors, returns false with no message, and the caller sends
	 * code 1 for any false result.
	 */
	private boolean uploadFile(Attachment attachment) {
		if (attachment == null || attachment.filePath.length() == 0) {
			return true;
		}
		
		File file = new File(attachment.filePath);

		try {
			// The current id and the note are sent along with the file.
			String result = DataProvider.getInstance().uploadNewsFile(file, attachment.id, attachment.note);
			JSONObject jsonObj = new JSONObject(result);
			String errcode = jsonObj.getString("errcode");
			if (errcode.equals("0")) {
				attachment.id = jsonObj.getString("fileid"); //更新fileid
				return true;
			}
			else {
				mRetInfo = jsonObj.getString("errmsg");
		        if (mRetInfo.length() > 0) {
					handler.sendEmptyMessage(2);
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
	
	private boolean isAddMode() {
		if (news == null) {
			return true;
		}
		else {
			return false;
		}
	}	
	
    //捕获触屏事件,隐藏输入法
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        // Only a release with a focused view hides the keyboard; returning true marks every touch
        // on the activity as handled.
        if (event.getAction() == MotionEvent.ACTION_UP && getCurrentFocus() != null) {  
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }         
        return true;         
    }          
    
    /**
     * Opens the chooser for each "com.ixritor.s2p.addnewsfile" broadcast; request code 0 is the
     * one onActivityResult handles.
     */
    public class MsgReceiver extends BroadcastReceiver {
    	  
        @Override
        public void onReceive(Context context, Intent intent) {
        	//选择file
        	startActivityForResult(createDefaultOpenableIntent(), 0);
        }
    }
    
    /**
     * Maps a file name's extension, compared in lower case, to one of four type words. For
     * "Clip.MP3" the extension is "mp3", which gives "media". A name with no dot is compared
     * whole, and anything not listed becomes "document".
     */
    private String getMIMEType(String fName){
		String type;
		//取出后缀名(后缀名都是小写的)
		String end = fName.substring(fName.lastIndexOf(".")+ 1, fName.length()).toLowerCase();

		//判断文件类型(不全面)
		if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||end.equals("xmf")||end.equals("ogg")||end.equals("wav")||end.equals("3gp")||end.equals("mp4")){
			type = "media";
		}else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")){
			type = "image";
		}else if (end.equals("txt") || end.equals("doc") || end.equals("docx") || end.equals("xls") || end.equals("xlsx") || end.equals("ppt") || end.equals("pdf")) {
			type = "text";
		}
		else{
			type = "document";
		}
		return type;
	}
    
  //打开文件
    private Intent createDefaultOpenableIntent() {
        // The document picker accepts any type and becomes the chooser's main intent, while the
        // three capture intents are offered as extra choices.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_TITLE, "选择文件");
        i.setType("*/*");

        // Building these intents picks fresh output paths every time the chooser opens.
        Intent chooserIntent = createChooserIntent(createCameraIntent(),
                createCamcorderIntent(), createSoundRecorderIntent());
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        return chooserIntent;
    }

    private Intent createChooserIntent(Intent ... intents) {
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择文件");
        return chooserIntent;
    }

    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no external storage directory, no output is set on the intent and mPhotoFilePath
        // keeps its previous value.
        final File sd = Environment.getExternalStorageDirectory();
        if (sd != null) {
            File dir = new File(sd.getAbsolutePath() + File.separator + "e-photos");
            dir.mkdirs();
            // For example, "<storage>/e-photos/<current millis>.jpg"; mkdirs creates the folder on
            // first use.
            mPhotoFilePath = new StringBuilder(dir.getAbsolutePath()).append(File.separator)
                    .append(System.currentTimeMillis()).append(".jpg").toString();
            Uri uri = Uri.fromFile(new File(mPhotoFilePath));
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        return cameraIntent;
    }

    private Intent createCamcorderIntent() {
        Intent camcorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        final File sd = Environment.getExternalStorageDirectory();
        if (sd != null) {
            File dir = new File(sd.getAbsolutePath() + File.separator + "e-videos");
            dir.mkdirs();
            mVideoFilePath = new StringBuilder(dir.getAbsolutePath()).append(File.separator)
                    .append(System.currentTimeMillis()).append(".3gp").toString();
            Uri uri = Uri.fromFile(new File(mVideoFilePath));
            camcorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }

        // Quality 1 asks the recorder for high-quality video.
        camcorderIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        return camcorderIntent;
    }

    private Intent createSoundRecorderIntent() {
        Intent soundRecorder = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        final File sd = Environment.getExternalStorageDirectory();
        if (sd != null) {
            File dir = new File(sd.getAbsolutePath() + File.separator + "e-voices");
            dir.mkdirs();
            // The path is stored but, unlike the camera and camcorder intents, not put into the
            // intent.
            mVoiceFilePath = new StringBuilder(dir.getAbsolutePath()).append(File.separator)
                    .append(System.currentTimeMillis()).append(".amr").toString();
        }

        return soundRecorder;
    }
	
    //OPEN DOCUMENT
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == 0) {

    		Uri uriSelect = null;
            if (data != null && resultCode == Activity.RESULT_OK) 
                    uriSelect = data.getData();
            
            // A capture that wrote to EXTRA_OUTPUT can return OK with no data. In that case the
            // stored paths are checked, video first, then photo, then voice, and the first file
            // that exists is used.
            if(uriSelect == null && data == null && resultCode == Activity.RESULT_OK) { //Used to see the result in the photos or videos.
            	File mMediaFile = null;
            	if (new File(mVideoFilePath).exists()) {
            		mMediaFile = new File(mVideoFilePath);
    			} else if (new File(mPhotoFilePath).exists()) {
    				mMediaFile = new File(mPhotoFilePath);
    			} else if (new File(mVoiceFilePath).exists()) {
    				mMediaFile = new File(mVoiceFilePath);
    			}
            	
            	if (mMediaFile != null && mMediaFile.exists()) {
                    uriSelect = Uri.fromFile(mMediaFile);
                    // Asks the media scanner to index the new file so that other apps can see it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriSelect);
                    sendBroadcast(mediaScanIntent);
            	}
            }
        
            if (uriSelect != null) {
                ContentResolver cr = this.getContentResolver();
                cr.getType(uriSelect);
                String filePath = "";
                
                // First tries the DATA column of a content query for a file system path. URIs or
                // providers without that column leave filePath empty, and the lookup falls through
                // to MediaPath.
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor actualimagecursor = cr.query(uriSelect, proj, null, null, null); 
                
                if (actualimagecursor != null) {
                    int actual_image_column_index = actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA); 
                    if (actual_image_column_index != -1 && actualimagecursor.moveToFirst()) {
                        filePath= actualimagecursor.getString(actual_image_column_index);
                    }
                    actualimagecursor.close();
                }
                
                if (filePath == null || filePath.length() == 0) {
                	filePath = MediaPath.getPath(this, uriSelect);
                }
                
                if (filePath != null && filePath.length() != 0) {
                	// A new attachment has a path, a name (the last path segment) and the notes
                	// field's text. Its id is set by uploadFile during publishing.
                	Attachment attachment = new Attachment();
                	attachment.filePath = filePath;
                	attachment.note = notesEdit.getText().toString();
                	
                	attachment.name = new File(filePath).getName();
                	
    				// notifyDataSetChanged redraws the horizontal list with the new item.
    				fileListAdapter.addItem(attachment);
    				fileListAdapter.notifyDataSetChanged();
                }
                else {
        	    	// Reached when neither lookup yields a path, so nothing is added.
        	    	AlertDlg.makeText(this, "选取文件失败", Toast.LENGTH_SHORT).show();
                }
            }
    	}
    }
}
