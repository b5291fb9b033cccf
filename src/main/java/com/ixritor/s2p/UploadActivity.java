/*
 * Lets the user choose a file, or capture a photo, video or sound, attach a note and upload it.
 * The add button opens a chooser that offers camera, camcorder and sound-recorder intents
 * alongside a get-content picker, and building each capture intent records the path where that
 * capture is expected. onActivityResult turns the returned URI, or a capture file found at a
 * recorded path when no data comes back, into a filesystem path in mFilePath. It then shows the
 * file's name and a type icon on the add button. The upload button sends that file and the note on
 * a worker thread and reports the outcome through the handler, which also closes the progress
 * dialog.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.support.MediaPath;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity {
	
	/**
	 * The three capture paths are reassigned with fresh timestamps each time the chooser is built.
	 * onActivityResult checks them when a result arrives without data.
	 */
	private String mPhotoFilePath;
	private String mVideoFilePath;
	private String mVoiceFilePath;
	/**
	 * Path of the chosen file. The upload button refuses to start while it is null or empty.
	 */
	private String mFilePath;
	private Button addBtn;
	private EditText notesEdit;
	/**
	 * Carries a message from the worker thread or the click listener to handler case 2.
	 */
	private String mRetInfo;
	
	@Override 
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upload);
		
		TextView t=(TextView)findViewById(R.id.titleTextView);
		t.setText("上传资料");
       	
		Button eBtn=(Button)findViewById(R.id.editBtn);
       	eBtn.setVisibility(View.INVISIBLE);
       	
       	final Button backBtn=(Button)findViewById(R.id.backBtn);
       	backBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				UploadActivity.this.finish();
			}
		});
       	
       	addBtn = (Button)findViewById(R.id.uploadAddBtn);
       	addBtn.setOnClickListener( new OnClickListener() {
			
			public void onClick(View arg0) {
				// Request code 0 is the only code onActivityResult handles.
				startActivityForResult( createDefaultOpenableIntent(),
                0);
			}
		});
       	
       	notesEdit = (EditText)findViewById(R.id.editText1);
       	
       	Button uploadBtn=(Button)findViewById(R.id.uploadBtn);
       	uploadBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				InputMethodManager imm = (InputMethodManager)UploadActivity.this.getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( UploadActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				
				// With no file chosen, only a prompt is shown, and no wait dialog or thread is
				// started.
				if (mFilePath == null || mFilePath.length() == 0) {
					mRetInfo = "请先选择上传的文件";
					handler.sendEmptyMessage(2);
					return;
				}
				
				progressBar = ProgressDialog.show(UploadActivity.this, null, "上传中...");
									
				// The note is read on the UI thread before the worker starts, because views should
				// only be touched from the UI thread.
				final String notes = notesEdit.getText().toString();
				
				// The worker sends exactly one message: 0 when errcode is "0", 2 when the server
				// gives a non-empty errmsg, and 1 for an empty errmsg or any JSON or I/O error.
				final Thread thread = new Thread( new Runnable() {
					
					@Override
					public void run() {
						
					File file = new File(mFilePath);
					 
					try {
						String reStr = DataProvider.getInstance().uploadFile( file, notes );
						JSONObject reJsonObj;
	                		
						reJsonObj = new JSONObject(reStr);
							              	                 
		                String errCode = reJsonObj.getString("errcode");
		                // errcode is read as a string and compared with "0", so a numeric 0 in the
		                // JSON still matches through getString.
		                if (errCode.equals("0")) {
		                	handler.sendEmptyMessage(0);
		                	return;
		                }
		                else {
		                	mRetInfo = reJsonObj.getString("errmsg");
		                	
		                	// An empty errmsg falls through to the generic failure message 1.
		                	if (mRetInfo.length() > 0) {
		                		handler.sendEmptyMessage(2);
		                		return;
		                	}
		                }
	                }
	                catch (JSONException e) {
	                	e.printStackTrace();
	                }
					catch (IOException e) {
						e.printStackTrace();
					}
					
					handler.sendEmptyMessage(1);
					}
				});
				
				thread.start();
			}
		});
	}
	
	
	  private ProgressDialog progressBar;
	  
	  
	    /**
	     * Bound to the main thread, so the toasts run on the UI thread. Each message also
	     * dismisses the wait dialog.
	     */
	    final Handler handler = new Handler() {  
	        public void handleMessage(Message msg) {  
	              
	            super.handleMessage(msg);  
	            switch (msg.what) {  
	                case 0:
	                	{
	                		AlertDlg.makeText( UploadActivity.this,
	                				"上传成功",
	                				Toast.LENGTH_SHORT).show();

	                		break;
	                	}
	                case 1:
	                	{
	                		AlertDlg.makeText( UploadActivity.this,
	                				"上传失败",
	                				Toast.LENGTH_SHORT).show();
	                		break;
	                	}	
	                case 2:
	                	{
	                		AlertDlg.makeText( UploadActivity.this,
	                				mRetInfo,
	                				Toast.LENGTH_SHORT).show();
	                		break;
	                	}
	                	
	                }
	              if (progressBar != null) {
	                  progressBar.dismiss();
	              }
	        }  
	    };
	    
	    
	    /**
	     * A finger lifted anywhere on the screen hides the keyboard. Returning true consumes every
	     * touch event that reaches the activity.
	     */
	    @Override  
	    public boolean onTouchEvent(MotionEvent event) {  
	        
	        if (event.getAction() == MotionEvent.ACTION_UP && getCurrentFocus() != null) {  
	            // 隐藏输入法  
	           InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );  
	           imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );  
	        }
	        return true;  
	    } 
	
	    
	    private String getMIMEType(String fName){
	        // Takes the text after the last dot and lowercases it, so "Clip.MP4" gives "mp4",
	        // which maps to "media". A name with no dot uses the whole name and usually falls to
	        // "document". The results are icon keys, not real MIME types.
	        String end = fName.substring( fName.lastIndexOf(".")+1, fName.length()).toLowerCase();
	        
	        if (end.equals("m4a")||end.equals("mp3")||end.equals("mid")||
	        	end.equals("xmf")||end.equals("ogg")||end.equals("wav")||
	        	end.equals("3gp")||end.equals("mp4")){
	            return "media";
	        }
	        else if (end.equals("jpg")||end.equals("gif")||end.equals("png")||
	        		 end.equals("jpeg")||end.equals("bmp")){
	            return "image";
	        }
	        else if (end.equals("txt") || end.equals("doc")||
	        		 end.equals("docx") ||end.equals("xls")||
	        		 end.equals("xlsx") ||end.equals("ppt")||
	          		 end.equals("pdf")){
	            return "text";
	        }
	        else{
	            return "document";
	        }
	    }
	    
	    
	    /**
	     * Building the chooser calls all three capture builders, so every press of the add button
	     * assigns new timestamped capture paths.
	     */
	    private Intent createDefaultOpenableIntent() {
	        // Create and return a chooser with the default OPENABLE
	        // actions including the camera, camcorder and sound
	        // recorder where available.
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        i.addCategory(Intent.CATEGORY_OPENABLE);
	        i.putExtra(Intent.EXTRA_TITLE, "选择文件"  );
	        i.setType("*/*");

	        Intent cameraIntent = createCameraIntent();
	        Intent camcorderIntent = createCamcorderIntent();
	        Intent soundRecorderIntent = createSoundRecorderIntent();
	        Intent chooser = createChooserIntent(cameraIntent,
	                                             camcorderIntent,
	                                             soundRecorderIntent
	                                             );
	        chooser.putExtra(Intent.EXTRA_INTENT, i);
	        return chooser;
	    }
	    
	    private Intent createChooserIntent(Intent... intents) {
	        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
	        // EXTRA_INITIAL_INTENTS lists the capture apps as extra entries next to the picker
	        // passed in EXTRA_INTENT.
	        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
	        chooser.putExtra(Intent.EXTRA_TITLE, "选择文件"  );
	        return chooser;
	    }
	    
	    private Intent createCameraIntent() {
	        Intent cameraIntent =
	            new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	        File externalDataDir = Environment.getExternalStorageDirectory();
	        
	        if (externalDataDir != null) {
	            File cameraDataDir =
	                new File(externalDataDir.getAbsolutePath() +
	                         File.separator + "e-photos");

	            // The folder is created if it is missing, so the capture app can write into it.
	            // The file name is the current time in milliseconds plus ".jpg".
	            cameraDataDir.mkdirs();

	            mPhotoFilePath = cameraDataDir.getAbsolutePath() +
	                            File.separator +
	                            System.currentTimeMillis() + ".jpg";
	            
	            // EXTRA_OUTPUT makes the camera write to this path, which is why its result can
	            // arrive without data.
	            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(new File(mPhotoFilePath)));
	        }
	        return cameraIntent;
	    }

	    private Intent createCamcorderIntent() {
	        Intent intent =
	            new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

	        File externalDataDir = Environment.getExternalStorageDirectory();
	        
	        if (externalDataDir != null) {
	            File cameraDataDir =
	                new File(externalDataDir.getAbsolutePath() +
	                         File.separator + "e-videos");
	            
	            cameraDataDir.mkdirs();

	            mVideoFilePath = cameraDataDir.getAbsolutePath() +
	                            File.separator +
	                            System.currentTimeMillis() + ".3gp";

	            intent.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(new File(mVideoFilePath)));
	        }
	        // By the platform's definition, a quality value of 1 requests high-quality video.
	        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

	        return intent;
	    }

	    private Intent createSoundRecorderIntent() {
	        Intent intent =
	            new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	        File externalDataDir = Environment.getExternalStorageDirectory();
	        
	        if (externalDataDir != null) {
	            File cameraDataDir =
	                new File(externalDataDir.getAbsolutePath() +
	                         File.separator + "e-voices");

	            cameraDataDir.mkdirs();
	            
	            // The recorder intent is not given this path; the path is only kept for the lookup
	            // in onActivityResult.
	            mVoiceFilePath = cameraDataDir.getAbsolutePath() +
	                         File.separator +
	                         System.currentTimeMillis() + ".amr";
	        }
	        
	        return intent;
	    }
	    
	    protected void onActivityResult( int requestCode, int resultCode,
            Intent data) {
        if (requestCode != 0) {
            return;
        }

        Uri u = null;
        // A returned URI is taken only on RESULT_OK.
        if (data != null && resultCode == Activity.RESULT_OK) {
            u = data.getData();
        }
        // RESULT_OK without data is treated as a capture written to a preset path. Video, photo
        // and voice paths are checked in that order, and the first file that exists is used.
        if (u == null && data == null && resultCode == Activity.RESULT_OK) {
        	
        	File mMediaFile = null;
        	
	       	if (new File(mVideoFilePath).exists()) {
	       		mMediaFile = new File(mVideoFilePath);
	       	}
	       	else if (new File(mPhotoFilePath).exists()) {
	       		mMediaFile = new File(mPhotoFilePath);
	       	}
	       	else if (new File(mVoiceFilePath).exists()) {
	       		mMediaFile = new File(mVoiceFilePath);
	       	}
	       	
	       	if (mMediaFile != null && mMediaFile.exists()) {
	       		u = Uri.fromFile(mMediaFile);
	       		
	       		// Asks the media scanner to index the new capture file.
	       		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, u));
	    	}        		
        }
        
        if (u != null) {
        	
            ContentResolver cr = getContentResolver();
            String type = cr.getType(u);
            
            // Forget the previously chosen file so it is not reused for this selection
            mFilePath = null;
            
            // Asks the content resolver for the DATA column to get a filesystem path.
            // MediaPath.getPath is used when there is no cursor, no such column or no row.
            String[] proj = {MediaStore.Images.Media.DATA};  
            Cursor actualimagecursor=managedQuery(u,proj,null,null,null);
            
            if ( actualimagecursor != null ){
                int actual_image_column_index=
                        actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (actual_image_column_index != -1 && actualimagecursor.moveToFirst()) {
                    mFilePath = actualimagecursor.getString(actual_image_column_index);
                }
            }
            
            if (mFilePath == null) {
            	mFilePath = MediaPath.getPath(this, u);
            }

            if (mFilePath != null && mFilePath.length() != 0) {
            	
            	try {
                    File f = new File(mFilePath);
                    //Get file name here
                    String filename=f.getName();
                    //Get file type
                    if(type == null){
                        type = getMIMEType(mFilePath);
                    }else if(type.contains("image")){
                        type = "image";
                    }else{
                        type = "media";
                    }
                    
                    addBtn.setBackgroundColor(Color.WHITE);
                    addBtn.setText(filename);
                    
                    Map<String, Integer> maps = new HashMap<String, Integer>();
                    maps.put("media", R.drawable.media_icon);
                    maps.put("image", R.drawable.img_icon);
                    maps.put("text", R.drawable.txt_icon);
                    maps.put("document", R.drawable.doc_icon);
                    
                    // All four keys are present and type is always one of them, so the unboxing
                    // never sees null.
                    int resId = maps.get(type);
                    
                    //Resize image
                    Drawable dr = getResources().getDrawable(resId);
                    // The icon is drawn at 80 by 80 pixels above the file name.
                    dr.setBounds(0, 0, 80, 80);
                    addBtn.setCompoundDrawables(null, dr, null, null);
                    System.out.println(u);

                } catch (Exception e) {
                    // Any exception while showing the choice is reported with its message in a
                    // toast.
                    AlertDlg.makeText(this, e.getMessage(),
                    				Toast.LENGTH_SHORT).show();
                }
            }
            else {
            	// With no path found, mFilePath stays null, so the upload button keeps refusing.
            	AlertDlg.makeText(this, "选取文件失败",
            			Toast.LENGTH_SHORT).show();
            }
        }   
	  }
}
