/*
 * Shows the messages of one type named in the launching intent, with search, expandable rows, and
 * per-row copy, delete, reply and attachment actions. onCreate loads the list from MessageModel
 * into mMsgList and hands that same list to DeletableAdapter. A search swaps the adapter's list
 * for a filtered one while mMsgList keeps the full list. A MessageArrived broadcast reloads both
 * lists, and onDestroy calls setAllMsgRead before sending that same broadcast so other receivers
 * can refresh.
 */
package com.ixritor.s2p;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.ClassModel;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.Msg;
import com.ixritor.s2p.support.AlertDlg;

import java.util.ArrayList;

public class MessageActivity extends BaseActivity{
	DeletableAdapter mAdapter;
	/**
	 * Full, unfiltered list for the current type; the empty initial list is replaced in onCreate
	 * and again on every MessageArrived broadcast.
	 */
	ArrayList<Msg> mMsgList = new ArrayList<Msg>();
	private MsgReceiver msgReceiver;
	/**
	 * Kept from the TYPE extra so MsgReceiver reloads the same type of messages that onCreate
	 * showed.
	 */
	private String strType;

	@Override
	protected void onDestroy() {
		// Unregistering before the broadcast below means this activity's own receiver does not
		// reload a list for an activity that is being destroyed.
		unregisterReceiver(msgReceiver);
		MessageModel.getInstance().setAllMsgRead(this);

		//发广播，通知未读消息数量更新
		Intent intent =new Intent("com.ixritor.s2p.MessageArrived");
		// Uses the same action this activity registers for in onCreate, so any other registered
		// receiver of that action is notified.
		sendBroadcast(intent);		

		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// These two calls run every time the activity returns to the foreground, including coming
		// back from SendingMessageActivity after a reply.
		ClassModel.getInstance().disSelStudentList();
		MessageModel.getInstance().disSelSendTeacherList();
	}

	/**
	 * ClipData and the content ClipboardManager exist only from Honeycomb, and the copy button's
	 * SDK_INT check is what keeps this path off older devices.
	 */
	@SuppressLint("NewApi")
	void copyTextToClipBoardNew(String content)
	{
	    android.content.ClipboardManager clip = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    ClipData clipData = ClipData.newPlainText("msg", content);
	    clip.setPrimaryClip(clipData);
	}
	/**
	 * Text-only clipboard used on devices older than Honeycomb.
	 */
	@SuppressWarnings("deprecation")
	void copyTextToClipBoard(String content)
	{
	    android.text.ClipboardManager clip = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(content);
	}	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_message);
        super.onCreate(savedInstanceState);
        
        //获取标题
        String strTitle="";
        // When an extra is missing, getStringExtra returns null, so both the title and strType can
        // be null here.
        if(getIntent()!=null){
        	strTitle=getIntent().getStringExtra("TITLE");
        	strType=getIntent().getStringExtra("TYPE");
        }
        setTitleText(strTitle);

        //填充listview
		ListView list_view  = (ListView) findViewById(R.id.listView1);
		ArrayList<Msg> msgs = MessageModel.getInstance().getMessages(strType);
		// mMsgList and the adapter share one list object until a search runs, which is why the
		// delete handler compares the two references.
		mMsgList=msgs;
		mAdapter  = new DeletableAdapter(MessageActivity.this,msgs); //构造适配器
		list_view.setAdapter(mAdapter); //设置适配器
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Works like an accordion: every other row resets to 2 lines, and the clicked row
				// toggles between 2 and 10000. For example, clicking row 3 while it shows 2 lines
				// sets it to 10000, and a second click sets it back to 2.
				for(int i=0;i<mAdapter.linesCount.length;i++)
				{
					if(i!=position)
					{
						mAdapter.linesCount[i]=2;
						continue;
					}
					if (mAdapter.linesCount[position] == 2) {
						mAdapter.linesCount[position] = 10000;
						view.setTag(1);
					} else {
						mAdapter.linesCount[position] = 2;
						view.setTag(0);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		//搜索
		 addSearchEditTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				// Every edit rebuilds the shown list and resets linesCount, so any expanded row
				// collapses while the user types.
				mAdapter.setMsgsList(filterMsgList(s.toString()));
				mAdapter.notifyDataSetChanged();
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			 
		 });
		 
		 //注册广播过滤器
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixritor.s2p.MessageArrived");
        registerReceiver(msgReceiver, intentFilter);		 

    }
    
    /**
     * An empty filter returns mMsgList itself, not a copy. Otherwise the match is a case-sensitive
     * substring test on sender name or content: "abc" matches "xabcx" but not "ABC". A null
     * fromUserName or msgContent would throw here.
     */
    ArrayList<Msg> filterMsgList(String filterStr){
    	ArrayList<Msg> resultMsgList=new ArrayList<Msg>();
    	if(filterStr.length()==0)
    	{
    		resultMsgList=mMsgList;
    	}else{
    		for(int i=0;i<mMsgList.size() ;i++){
    			Msg msg =mMsgList.get(i);
    			if(msg.fromUserName.contains(filterStr)||msg.msgContent.contains(filterStr)){
    				resultMsgList.add(msg);
    			}
    		}
    	}
    	return resultMsgList;
    }
    
    public class DeletableAdapter extends BaseAdapter {    
        private Context context;    
        private ArrayList<Msg> msgsList;  
        
        /**
         * Maximum line count per row, indexed like msgsList: 2 means collapsed and any larger
         * value means expanded.
         */
        private int linesCount[];
     
        public DeletableAdapter(Context context,ArrayList<Msg> msgsList) {    
            this.context = context;    
            this.msgsList=msgsList;   
            linesCount=new int[this.msgsList.size()];
            for(int i=0;i<linesCount.length;i++)
            {
            	//默认只显示2行内容
            	linesCount[i]=2;
            }
        }    
        
        /**
         * Replacing the list also rebuilds linesCount at the new size, so getView never indexes
         * past it and every row starts collapsed.
         */
        public void setMsgsList(ArrayList<Msg> newMsgsList){
        	this.msgsList=newMsgsList;
            linesCount=new int[this.msgsList.size()];
            for(int i=0;i<linesCount.length;i++)
            {
            	//默认只显示2行内容
            	linesCount[i]=2;
            }        	
        }

        public int getCount(){
	        return  msgsList.size();   
        }    

        public Object getItem(int position){    
	        return msgsList.get(position);    
        }    

        public long getItemId(int position){    
	        return position;    
        }    

        /**
         * Row views are recycled through convertView, so each visibility, color, tag and listener
         * is set again on every call rather than only when the view is inflated.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {    
	        View v = convertView;    
	        if (v == null) {    
	                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
	                v = li.inflate(R.layout.msg_item, null);    
	        }    

	        TextView tvTitle = ((TextView) v.findViewById(R.id.textView1));    
	        Msg message =msgsList.get(position);    
	        tvTitle.setText(message.schoolName);    

	        TextView tvContent = ((TextView) v.findViewById(R.id.textView2)); 
	        tvContent.setText(message.msgContent);
	        tvContent.setMaxLines(linesCount[position]);	        
	        boolean bExpand=false;
	        if(linesCount[position]>2)
	        {
	        	bExpand=true;
	        }
	        
	        final Button browseAttachmentBtn=(Button)v.findViewById(R.id.browseAttachmentBtn);
	        // The attachment button shows only for a non-null, non-empty URL, which WebActivity
	        // then opens.
	        if(message.attachmentUrl!=null&&message.attachmentUrl.length()>0)
	        {
	        	browseAttachmentBtn.setVisibility(View.VISIBLE);
	        }else{
	        	browseAttachmentBtn.setVisibility(View.GONE);
	        }
	        // The tag carries this row's Msg, so the click handler reads the message of the row
	        // the recycled button currently belongs to.
	        browseAttachmentBtn.setTag(message);	        
	        browseAttachmentBtn.setOnClickListener(new View.OnClickListener() {	    
	    			@Override
	    			public void onClick(View v) {	
	    				Msg msg =(Msg)v.getTag();
                        Intent webIntent=new Intent(MessageActivity.this, WebActivity.class);
                        webIntent.putExtra("TITLE", "查看附件");
                        webIntent.putExtra("URL", msg.attachmentUrl);
                        startActivity(webIntent);                			
	    			}
	        }); 
	       
	        TextView sender=((TextView) v.findViewById(R.id.textView3));
	        sender.setText(message.fromUserName); 
	        
	        TextView textView4=((TextView) v.findViewById(R.id.textView4));
	        textView4.setText(message.msgTime);	        

	        
	        // Read messages are drawn in grey and unread ones in dark red, on the content, sender,
	        // time and attachment button.
	        if(message.isRead()){
		        tvContent.setTextColor(Color.GRAY);
		        sender.setTextColor(Color.GRAY);
		        textView4.setTextColor(Color.GRAY);
		        browseAttachmentBtn.setTextColor(Color.GRAY);
	        }else{
		        tvContent.setTextColor(Color.rgb(0x88, 0x11, 0x11));
		        sender.setTextColor(Color.rgb(0x88, 0x11, 0x11));
		        textView4.setTextColor(Color.rgb(0x88, 0x11, 0x11));
		        browseAttachmentBtn.setTextColor(Color.rgb(0x88, 0x11, 0x11));
	        }
	        	        
	        Button deleteBtn=(Button)v.findViewById(R.id.deleteBtn);
	        // Delete and copy store the row position, while send stores the Msg itself.
	        deleteBtn.setTag(position);
	        Button sendBtn=(Button)v.findViewById(R.id.sendBtn);
	        sendBtn.setTag(message);
	        Button copyBtn=(Button)v.findViewById(R.id.copyBtn);
	        copyBtn.setTag(position);
	        // Action buttons show only on the expanded row, and reply only for TYPE_NOTICE
	        // messages. Collapsed rows use INVISIBLE rather than GONE, so the buttons keep their
	        // space in the layout.
	        if(bExpand)
	        {
	        	deleteBtn.setVisibility(Button.VISIBLE);
	        	copyBtn.setVisibility(Button.VISIBLE);
	        	if(message.msgType.equals(Msg.TYPE_NOTICE))
	        	{
	        		sendBtn.setVisibility(Button.VISIBLE);
	        	}else{
	        		sendBtn.setVisibility(Button.GONE);
	        	}
	        	v.setBackgroundColor(Color.LTGRAY);       
	        	v.setBackgroundColor(0xffe1e1e1);         	
	        }else{
	        	deleteBtn.setVisibility(Button.INVISIBLE);
	        	copyBtn.setVisibility(Button.INVISIBLE);
	        	sendBtn.setVisibility(Button.INVISIBLE);
	        	v.setBackgroundColor(0xfff0f0f0); 
	        }
	        sendBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Msg msg =(Msg)v.getTag();

					// A reply is refused for the user's own message, and also when
					// selectMessageReceiverForSend returns false. Only otherwise does
					// SendingMessageActivity start.
					if(DataProvider.getInstance().isMessageFromCurrentActiveUser(msg))
					{     
						AlertDlg.makeText(MessageActivity.this, "无法给自己留言", Toast.LENGTH_SHORT).show();						
					}else if(!MessageModel.getInstance().selectMessageReceiverForSend(msg))
					{
						AlertDlg.makeText(MessageActivity.this, "无法给此人留言", Toast.LENGTH_SHORT).show();						
					}else
					{
						// A reply goes to the one person chosen, whatever the last send's type and receiver text.
						if(DataProvider.getInstance().isParent())
							MessageModel.getInstance().initParentSendingType();
						else
							MessageModel.getInstance().initTeacherSendingType();
						MessageModel.getInstance().bSendingListDescRecord=false;
						SendingMessageActivity.bEditorDirect=true;
						Intent i = new Intent(MessageActivity.this,SendingMessageActivity.class);
						startActivity(i);
					}		
					
				}
	        });
	        
	        copyBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
			        // The position is read from the tag at click time, so it indexes whichever
			        // list the adapter holds when the click happens.
			        int pos=(Integer)v.getTag();
			        String content=msgsList.get(pos).msgContent;
			        // Chooses the clipboard API by platform level, matching the two helper methods
			        // above.
			        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			        {
			        	copyTextToClipBoardNew(content);
			        }else{
			        	copyTextToClipBoard(content);
			        }
			        AlertDlg.makeText(MessageActivity.this, "消息内容已复制", Toast.LENGTH_SHORT).show();
				}
	        });	        
	        
	        deleteBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
			        int pos=(Integer)v.getTag();

			        // The message is deleted from the model first and then from the shown list,
			        // and from mMsgList too when a search shows a filtered copy.
			        MessageModel.getInstance().deleteMsg(msgsList.get(pos).msgId,MessageActivity.this);
			        // mMsgList.remove(Object) matches by equals, so it removes the same Msg from
			        // the full list while the filtered list still holds it at pos.
			        if (msgsList != mMsgList) {
			        	mMsgList.remove(msgsList.get(pos));
			        }
			        // Removal by index comes last because the two calls above still read
			        // msgsList.get(pos).
			        msgsList.remove(pos);
			        notifyDataSetChanged();
				}
	        }); 
	      return v;    
        }   
    }
    
    public class MsgReceiver extends BroadcastReceiver{   
        @Override   
        public void onReceive(Context context, Intent intent) {   
			// Reloading replaces both lists with the model's full list for strType, so any active
			// search filter is dropped and every row collapses.
			ArrayList<Msg> msgs = MessageModel.getInstance().getMessages(strType);
			mMsgList=msgs;
			mAdapter.setMsgsList(msgs);
			mAdapter.notifyDataSetChanged();
        }   
    }      
}
