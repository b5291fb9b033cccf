/*
 * Shows a web page named by the launching intent in a WebView and keeps its own back/forward
 * history instead of the WebView's. onPageFinished records each new URL in mUrlArray at cursor
 * nUrlCurPos, and the back/forward buttons and the hardware back key move that cursor and set
 * mManualOption so the next finished load leaves the list alone. A wait dialog shown in onCreate
 * is dismissed when a page finishes, or by a 30-second timer posted from onPageStarted, which also
 * stops the load. onDestroy detaches and destroys the WebView.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.support.WaitDialog;

import java.io.File;
import java.util.ArrayList;

public class WebActivity extends Activity {
	private WaitDialog waitDialog;
	private LinearLayout webLayout;
	WebView mWebView;	
	/**
	 * Appended to getFilesDir() by clearWebViewCache to locate the directory it deletes.
	 */
	private static final String APP_CACHE_DIRNAME = "/webcache";
	/**
	 * History of finished pages, oldest first; nUrlCurPos indexes the page now shown, so 0 <=
	 * nUrlCurPos < size once the first page has finished.
	 */
	ArrayList<String> mUrlArray;
	int nUrlCurPos = 0;
	String mHomeUrl;
	
	@Override
	protected void onStart() {
		// onStart runs after onCreate and again each time the activity becomes visible, so history
		// is reset here and the next finished page becomes entry 0; the first page's
		// onPageFinished arrives after this, so mUrlArray already exists when it runs.
		super.onStart();
		mStart = true;
		nUrlCurPos = 0;
		mManualOption = false;		
		mUrlArray = new ArrayList<String>();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);
        
    	Button editBtn = (Button) findViewById(R.id.editBtn);
    	editBtn.setVisibility(View.INVISIBLE);
    	
    	Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        showWaitDialog();
        
        webLayout = (LinearLayout)findViewById(R.id.webLayout);
		mWebView = (WebView) findViewById(R.id.webView1);
		
		mWebView.getSettings().setJavaScriptEnabled(true); 
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);	
	
		WebChromeClient wcc = new WebChromeClient() {
			@Override 
		    public boolean onCreateWindow(
		            WebView view, boolean dialog,
		            boolean userGesture, Message resultMsg) 
		    { 
		        // The new window's content renders into childView, which is handed back to the
		        // requesting WebView through the transport in resultMsg; returning true tells
		        // WebView a window was supplied.
		        WebView childView = new WebView(WebActivity.this);
		        WebSettings settings = childView.getSettings();
		        settings.setJavaScriptEnabled(true);        

		        childView.setWebChromeClient(this);
		    	
		        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		        transport.setWebView(childView);
		        resultMsg.sendToTarget(); 
		        
		        return true; 
		    }		    
		};
		mWebView.setWebChromeClient(wcc);	
		
		WebViewClient wvc = new WebViewClient() {
			@Override 
		    public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// The first page after onStart starts the list. Later pages from links drop every
				// entry after the cursor, then append unless the URL is already in the list.
				// Example: list [A,B,C] with cursor 0 after going back twice; following a link to
				// D trims to [A], appends D and moves the cursor to 1.
				if (mStart) {
					mUrlArray.add(url);
					nUrlCurPos = 0;
					mStart = false;
				} else {
					if (!mManualOption) {
						for (int i = mUrlArray.size()-1; i > nUrlCurPos; i--) {
							mUrlArray.remove(i);
						}
						
						for (int i = 0; i < mUrlArray.size(); i++) {
							if (mUrlArray.get(i).equals(url)) {
								// An already-listed URL leaves list and cursor unchanged, and
								// returning here also skips the dismissWaitDialog call below.
								return;
							}
						}
						
						mUrlArray.add(url);
						nUrlCurPos++;
					}
					// Loads started by back/forward already moved the cursor themselves, so the
					// flag only suppresses recording for the one load it was set for.
					mManualOption = false;
				}
				
				dismissWaitDialog();
		    }
			
			@Override 
			public void onReceivedError(WebView view, int errorCode, String description, 
					String failingUrl) {				
				mWebView.setVisibility(View.GONE);				
				AlertDlg.makeText(WebActivity.this, description, AlertDlg.LENGTH_SHORT).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView and true is returned, so navigation
				// stays inside this activity and passes through onPageFinished to be recorded.
				view.loadUrl(url);				
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown again for each load; onReceivedError hides it while a load fails.
				mWebView.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// If the dialog is still showing 30 seconds after a page starts, the load
						// is abandoned and a short message is shown.
						if (isWaitDialogShow()) {
							dismissWaitDialog();
							mWebView.stopLoading();
							AlertDlg.makeText(WebActivity.this, "加载超时", AlertDlg.LENGTH_SHORT).show();
						}
					}
				}, 30000);
			}
		};
		mWebView.setWebViewClient(wvc);
				
		if (getIntent() != null) {
			String title = getIntent().getStringExtra("TITLE");
			TextView titleText = (TextView)findViewById(R.id.titleTextView);
			titleText.setText(title);
			mHomeUrl = getIntent().getStringExtra("URL");
			if (!mHomeUrl.contains("http://") && !mHomeUrl.contains("https://")) {
				mHomeUrl = "http://" + mHomeUrl;
			}
			mWebView.loadUrl(mHomeUrl);
		}
		
		Button btnBack = (Button) findViewById(R.id.webBackBtn);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back only when an earlier entry exists; mManualOption keeps onPageFinished
				// from trimming or appending for this load.
				if (nUrlCurPos > 0) {
					mManualOption = true;
					nUrlCurPos--;
					mWebView.loadUrl(mUrlArray.get(nUrlCurPos));
				}		
			}
		});
		
		Button btnForward = (Button) findViewById(R.id.webForwardBtn);
		btnForward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps forward only when an entry after the cursor exists, e.g. size 3 allows the
				// cursor to move up to 2.
				if (nUrlCurPos < mUrlArray.size() - 1) {
					mManualOption = true;
					nUrlCurPos++;
					mWebView.loadUrl(mUrlArray.get(nUrlCurPos));
				}
			}
		});		
    }

    boolean mStart = true;
    boolean mManualOption = false;

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // With no history or the cursor at the first entry, the back key closes the activity
        // instead of stepping back.
        if ((mUrlArray == null || nUrlCurPos <= 0) && keyCode == KeyEvent.KEYCODE_BACK) { 
    		finish(); 
    		return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	// Any exception while stepping back is swallowed and the key falls through to the
        	// default handling below.
        	try {
        		mManualOption = true;
        		nUrlCurPos--;
        		mWebView.loadUrl(mUrlArray.get(nUrlCurPos));
        		return true;
        	} catch (Exception e) {
        		
        	}
        }        
          
        return super.onKeyDown(keyCode, event); 
    }
    
    /**
     * Deletes the WebView database files and two cache directories, each directory only when it
     * exists.
     */
    public void clearWebViewCache() {   
        try {   
            this.deleteDatabase("webview.db");   
            this.deleteDatabase("webviewCache.db");   
        } catch (Exception e) {   
            e.printStackTrace();   
        }     
      	
        File appCacheDir = new File(this.getFilesDir().getAbsolutePath()+APP_CACHE_DIRNAME);      
        File webviewCacheDir = new File(this.getCacheDir().getAbsolutePath()+"/webviewCache");     
        if (webviewCacheDir.exists()) {
        	deleteFile(webviewCacheDir);
        }
        if (appCacheDir.exists()) {
        	deleteFile(appCacheDir);
        }
    }
    
    /**
     * Deletes recursively: a directory's children are deleted first, because a non-empty directory
     * is not removed by File.delete().
     */
    public void deleteFile(File file) {   
        if (file.exists()) { 
            if (file.isFile()) {
            	file.delete();
            }
            else if (file.isDirectory()) {
            	File files[] = file.listFiles();
            	for (int i = 0; i < files.length; i++) {
            		this.deleteFile(files[i]);
            	}
            }
            file.delete();
        }
    }
    
    @Override
	protected void onDestroy() {
    	// The WebView is detached from its layout and its child views removed before destroy(),
    	// and all of this runs before super.onDestroy().
    	webLayout.removeView(mWebView);    
        mWebView.removeAllViews();
        mWebView.destroy();
		super.onDestroy();
	}
    
    public void showWaitDialog() {
		// Each call replaces waitDialog with a new instance, so dismissWaitDialog and
		// isWaitDialogShow act on the most recent one; both require one of these methods to have
		// run first, which onCreate does before any load starts.
		waitDialog = new WaitDialog(this);
		waitDialog.showWaitDialog();
	}
	
	public void showWaitDialog(String strMsg) {
		waitDialog = new WaitDialog(this);
		waitDialog.showWaitDialog(strMsg);
	}
	
	public void dismissWaitDialog() {
		waitDialog.dismissWaitDialog();
	}
	
	public boolean isWaitDialogShow() {
		return waitDialog.isWaitDialogShow();
	}
}
