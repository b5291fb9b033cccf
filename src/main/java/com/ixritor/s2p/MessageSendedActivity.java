/*
 * Lists the messages the active user sent within a date range, fetched from the server on
 * background threads and shown as collapsible rows. onCreate fills the two date fields with the
 * last seven days, starts the first fetch (what 0) and wires the query button to refetch with the
 * fields' text (what 1). Both list replies reach the handler, which parses them into mMsgList on
 * the UI thread and rebinds the adapter. Tapping a row expands it and reveals copy and delete
 * buttons; delete asks the server and, on success, posts what 2. The search field narrows the
 * shown rows by sender name or content without changing mMsgList.
 */
package com.ixritor.s2p;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.HttpApi;
import com.ixritor.s2p.model.Msg;
import com.ixritor.s2p.support.AlertDlg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendedActivity extends BaseActivity {

	/**
	 * Created only when the first reply arrives (what 0); the item-click and search listeners use
	 * it, and the handler's what 1 and 2 branches rebind it.
	 */
	DeletableAdapter mAdapter;
	ListView mListView;
	TextView noDataTips;
	/**
	 * Full result of the latest successful list reply; parseHttpResult clears and refills this
	 * same object, so an adapter holding the reference sees the new rows.
	 */
	ArrayList<Msg> mMsgList = new ArrayList<Msg>();
	/**
	 * Start and end dates back the two date pickers; the query button sends the text of the edit
	 * fields, not these values.
	 */
	Date mStartDate;
	Date mEndDate;
	/**
	 * Shown before each list fetch and dismissed by the handler; deleting a message shows no
	 * dialog.
	 */
	private ProgressDialog progressBar;
	
	/**
	 * what 0 builds the adapter on first load and what 1 reloads the existing one, both from the
	 * reply in obj; what 2 drops the deleted message in obj. Either way the progress dialog is
	 * dismissed, and the empty-list tip is shown when no messages remain.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				parseHttpResult((String) msg.obj);
				mAdapter = new DeletableAdapter(MessageSendedActivity.this, mMsgList);
				mListView.setAdapter(mAdapter);
				break;
			case 2:
				// The full list loses it too, so a search that showed a filtered copy loses nothing.
				mMsgList.remove(msg.obj);
				mAdapter.setMsgsList(mMsgList);
				mAdapter.notifyDataSetChanged();
				break;
			case 1:
				parseHttpResult((String) msg.obj);
				mAdapter.setMsgsList(mMsgList);
				mAdapter.notifyDataSetChanged();
				break;
			}
			if (progressBar != null) {
				progressBar.dismiss();
			}
			// Only made visible here; setEmptyView in onCreate also lets the list hide it again
			// once rows exist.
			if (mMsgList.size() == 0) {
				noDataTips.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}		
		
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@SuppressLint("NewApi")
	void copyTextToClipBoardNew(String content) {
		ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		ClipData clipData = ClipData.newPlainText("msg", content);
		clip.setPrimaryClip(clipData);
	}
	
	// for below 11
	@SuppressWarnings("deprecation")
	void copyTextToClipBoard(String content) {
		android.text.ClipboardManager clip = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		clip.setText(content);
	}
	
	/**
	 * Rebuilds mMsgList only when errcode is "0". On any other code, or on a reply that is not
	 * JSON, the previous list stays. An entry lacking one of the keys throws mid-loop and leaves
	 * only the entries parsed before it. getString turns a numeric errcode 0 into "0". receiptflag
	 * "Y" sets needReceipt; any other value clears it.
	 */
	void parseHttpResult(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			String error = jsonObj.getString("errcode");
			if (error.equals("0")) {
				JSONArray msgs = jsonObj.getJSONArray("msgs");
				mMsgList.clear();
				for (int i = 0; i < msgs.length(); i++) {
					JSONObject m = msgs.getJSONObject(i);
					Msg msg = new Msg();
					msg.msgId = m.getString("msgid");
					msg.msgContent = m.getString("msgcontent");
					msg.toUserName = m.getString("tousername");
					msg.msgTime = m.getString("sendtime");
					msg.needReceipt = m.getString("receiptflag").equals("Y");
					msg.receiptCount = m.getInt("receiptcount");
					mMsgList.add(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// requestWindowFeature has to come before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_sended);
		super.onCreate(savedInstanceState);
		
		String strTitle = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra gives null when the extra is absent, so the title passed on may be
			// null.
			strTitle = intent.getStringExtra("TITLE");
		}
		setTitleText(strTitle);
		buttonSearch.setVisibility(View.INVISIBLE);
		
        mListView = (ListView) findViewById(R.id.listView1);
        noDataTips = (TextView) findViewById(R.id.noDataTips);
        // The list view shows noDataTips whenever its adapter is empty and hides it when rows
        // exist.
        mListView.setEmptyView(noDataTips);
        noDataTips.setVisibility(View.INVISIBLE);
        
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        mEndDate = new Date();
        final String endDate = df.format(mEndDate);
        // 7 * 1000 * 60 * 60 * 24 is computed in int as 604,800,000 ms, below Integer.MAX_VALUE,
        // so the default range is the seven days ending now.
        mStartDate = new Date(mEndDate.getTime() - 7 * 1000 * 60 * 60 * 24);
        final String startDate = df.format(mStartDate);
        
        final EditText editStartDate = (EditText)findViewById(R.id.editTextDateStart);
        editStartDate.setText(startDate);
        
        final EditText editEndDate = (EditText)findViewById(R.id.editTextDateEnd);
        editEndDate.setText(endDate);
        
        OnClickListener editStartDateClickListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker opens on the current mStartDate. Calendar months and DatePicker
				// months are both zero-based, so they pass through unchanged.
				final Calendar calendar = Calendar.getInstance();//日历控件中获取时间
				calendar.setTime(mStartDate);
				Dialog dialog = new DatePickerDialog(MessageSendedActivity.this, new OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						// Only the date changes; the time of day carried over from mStartDate is
						// kept.
						calendar.set(year, monthOfYear, dayOfMonth);//回调函数设置日历控件日期对象
						mStartDate = calendar.getTime();
						// This text, not mStartDate, is what the query button sends to the server.
						editStartDate.setText(DateFormat.format("yyy-MM-dd", calendar));
					}
				}, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));	
				dialog.show();
			}
		};
		editStartDate.setOnClickListener(editStartDateClickListener);
		
		OnClickListener editEndDateClickListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Calendar calendar = Calendar.getInstance();//日历控件中获取时间
				// Same flow as the start picker, applied to mEndDate and the end field.
				calendar.setTime(mEndDate);
				Dialog dialog = new DatePickerDialog(MessageSendedActivity.this, new OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);//回调函数设置日历控件日期对象
						mEndDate = calendar.getTime();
						editEndDate.setText(DateFormat.format("yyy-MM-dd", calendar));
					}
				}, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));	
				dialog.show();
			}
		};
		editEndDate.setOnClickListener(editEndDateClickListener);
		
		// The first fetch uses the startDate and endDate strings built above, not the edit fields.
		progressBar = ProgressDialog.show(this, null, "请稍后...");	                
		new Thread(new Runnable(){
			public void run() {
				// The HTTP call blocks, so it runs off the UI thread. The handler was created on
				// the main thread, so the posted reply is parsed there.
				String strResult = HttpApi.getMessageSendedList(
						DataProvider.getInstance().getActiveLoginId(),
						DataProvider.getInstance().getActiveUserId(),
						startDate, endDate);
				handler.obtainMessage(0, strResult).sendToTarget();
			}
		}).start();
        
        Button btn = (Button)findViewById(R.id.queryBtn);
		btn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				progressBar = ProgressDialog.show(MessageSendedActivity.this, null, "请稍后...");	                
				new Thread(new Runnable(){
					public void run() {
						// The field text is read on the worker thread and sent exactly as it
						// stands.
						String startDate = editStartDate.getText().toString();
						String endDate = editEndDate.getText().toString();
						String strResult = HttpApi.getMessageSendedList(
								DataProvider.getInstance().getActiveLoginId(),
								DataProvider.getInstance().getActiveUserId(),
								startDate, endDate);
						handler.obtainMessage(1, strResult).sendToTarget();
					}
				}).start();
			}
		});
		
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Works as an accordion. Every other row is reset to 2 lines, and the tapped row
				// toggles between 2 and 10000. getView treats any count above 2 as selected.
				// Tapping row 3 once sets linesCount[3] to 10000 and shows its buttons; tapping it
				// again sets it back to 2.
				for (int i = 0; i < mAdapter.linesCount.length; i++) {
					if (i != position) {
						mAdapter.linesCount[i] = 2;
					} else {
						if (mAdapter.linesCount[position] == 2) {
							mAdapter.linesCount[position] = 10000;
							view.setTag(1);
							
						} else {
							mAdapter.linesCount[position] = 2;
							view.setTag(0);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}
        });
		
		// listening to search text field
		addSearchEditTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// query / filter logic
				mAdapter.msgsList = filterMsgList(s.toString());
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});
	}
	
	/**
	 * Matching is a case-sensitive substring test on fromUserName or msgContent, so "abc" keeps a
	 * message whose content is "xabcx". An empty filter returns the same mMsgList object, not a
	 * copy.
	 */
	ArrayList<Msg> filterMsgList(String filterStr) {
		ArrayList<Msg> msgs = new ArrayList<Msg>();
		if (filterStr.length() == 0) {
			msgs = mMsgList;
		} else {
			for(int i = 0; i < mMsgList.size(); i++) {
				Msg msg = mMsgList.get(i);
				if (msg.fromUserName.contains(filterStr) || msg.msgContent.contains(filterStr)) {
					msgs.add(msg);
				}
			}
		}
		return msgs;
	}
	
    /**
     * Holds the shown list and a parallel linesCount array giving the maximum lines for each row.
     * getView indexes both by position, so the array must be at least as long as the list.
     */
    public class DeletableAdapter extends BaseAdapter {
        
        private int[] linesCount;
        private ArrayList<Msg> msgsList;
        private Context context;
        
        public DeletableAdapter(Context context, ArrayList<Msg> msgsList) {
        	this.context = context;
        	this.msgsList = msgsList;
        	// Every row starts collapsed at two lines.
        	linesCount = new int[msgsList.size()];
        	for (int i = 0; i < linesCount.length; i++) {
        		linesCount[i] = 2;
        	}
        }
        
        /**
         * Swaps in a list and reallocates linesCount to its size, which collapses every row.
         */
        public void setMsgsList(ArrayList<Msg> msgsList) {
        	this.msgsList = msgsList;
        	linesCount = new int[msgsList.size()];
        	for (int i = 0; i < linesCount.length; i++) {
        		linesCount[i] = 2; 
        	}
        }
        
		@Override
		public int getCount() {
			return msgsList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2){
            // A recycled row keeps the previous row's state, so every text, visibility, color and
            // listener below is set again on each call.
            if (view == null) {
    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.msg_item, null);
            }

            TextView textView = (TextView)view.findViewById(R.id.textView1);
    		Msg msg = msgsList.get(position);
    		textView.setText(msg.toUserName);
    		
            TextView textView2 = (TextView)view.findViewById(R.id.textView2);
            textView2.setText(msg.msgContent);
            // A value of 2 clips the content to two lines; 10000 lets it show in full.
            textView2.setMaxLines(linesCount[position]);
            boolean isSelected = (linesCount[position] > 2);
            
            TextView textView3 = (TextView)view.findViewById(R.id.textView3);
            if (msg.needReceipt) {
            	textView3.setVisibility(View.VISIBLE);
            	// The row shows the receipt count only for messages that asked for receipts.
            	textView3.setText(String.format("已签回执：%d", msg.receiptCount));
            } else {
            	textView3.setVisibility(View.INVISIBLE);
            }
            
            TextView textView4 = (TextView)view.findViewById(R.id.textView4);
            textView4.setText(msg.msgTime);
            
            textView2.setTextColor(Color.GRAY);
            textView3.setTextColor(Color.GRAY);
            textView4.setTextColor(Color.GRAY);

            Button deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
            // The buttons carry their row position as a tag, so their listeners look up the
            // message at click time.
            deleteBtn.setTag(position);
            Button copyBtn = (Button) view.findViewById(R.id.copyBtn);
            copyBtn.setTag(position);
            if (isSelected) {
            	deleteBtn.setVisibility(View.VISIBLE);
            	copyBtn.setVisibility(View.VISIBLE);
                view.setBackgroundColor(Color.LTGRAY);
                view.setBackgroundColor(Color.rgb(225, 225, 225));
            } else {
            	deleteBtn.setVisibility(View.INVISIBLE);
            	copyBtn.setVisibility(View.INVISIBLE);
                view.setBackgroundColor(Color.rgb(240, 240, 240));
            }
            
            // A new listener is attached on every bind, replacing the one a recycled view carried.
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    
                    // Indexes the adapter's current list, which may be a filtered one, not
                    // mMsgList.
                    String content = msgsList.get(index).msgContent;
                    // HONEYCOMB is API 11, where the ClipData clipboard API starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    	copyTextToClipBoardNew(content);
                    } else {
                    	copyTextToClipBoard(content);
                    }   
                    
            		AlertDlg.makeText(MessageSendedActivity.this, "消息内容已复制", Toast.LENGTH_SHORT).show();
                }
            });
            
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The message is taken from the tag at click time. The row is removed only when
                    // the server returns errcode "0", and what 2 then rebinds the list, collapsing
                    // all rows. An unparseable reply is ignored without notice.
                    final int index = (Integer) v.getTag();
                    final Msg deleted = msgsList.get(index);
                    
                    new Thread(new Runnable(){
        				public void run() {
        		            String strResult = HttpApi.deleteMessageSended(
									DataProvider.getInstance().getActiveLoginId(),
									DataProvider.getInstance().getActiveUserId(),
									deleted.msgId);
        					try {
        						JSONObject jsonObj = new JSONObject(strResult);
        		                String error = jsonObj.getString("errcode");
        		                if (error.equals("0")) {
        							handler.obtainMessage(2, deleted).sendToTarget();
        		                }
        					} catch (JSONException e) {
        					}
        				}
                    }).start();
                }
            });
            return view;
		}
    }

}
