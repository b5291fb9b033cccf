/*
 * Serves as the app's home screen. Each time it resumes, it re-runs automatic login through
 * DataProvider and then either sends the user back to LoginActivity or refreshes the user line and
 * the message lists. onCreate builds four pop-up menus, routes every button to onClick and
 * registers MsgReceiver, which redraws mainBtn1's icon with the unread count when a
 * message-arrived broadcast comes in. Login callbacks and the worker thread in gotoMoreFunction
 * reach the UI only by posting numeric codes to handler. Feature pages are opened by looking up a
 * URL on a new thread and then starting WebActivity with it.
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritor.s2p.model.ClassModel;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.DataProvider.OnLoginListener;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.Msg;
import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.support.AutoUpdate;
import com.ixritor.s2p.support.NotificationHelper;
import com.ixritor.s2p.support.PopMenu;

public class PrimaryActivity extends Activity implements OnClickListener {
	
    /**
     * Registered in onCreate and unregistered in onDestroy, so this pair of calls must stay
     * matched.
     */
    private MsgReceiver msgReceiver;
	private AutoUpdate mUpdateHelper; // 自动更新类
	private PopMenu popMenu1; // 对应于menuButton1的菜单
	private PopMenu popMenu2; // 对应于menuButton2的菜单
	private PopMenu popMenu3; // 对应于menuButton3的菜单
	/**
	 * Created with no items; it is refilled with account names each time "切换用户" is chosen, and a
	 * tapped index is used directly as an account index.
	 */
	private PopMenu popMenu4; // 切换用户列表
	/**
	 * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
	 * hint.
	 */
	private long mExitTime = 0; //记录第1次点击时间，用来退出程序
	
	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper.
	 * Code 0 sends the user back to login, 1 means no page, 3 no other identity, 4 refreshes the
	 * user line and 5 means no network; unknown codes are ignored.
	 */
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				AlertDlg.makeText(PrimaryActivity.this, "验证失效，重新登陆", Toast.LENGTH_SHORT).show();
				Intent mainIntent = new Intent(PrimaryActivity.this, LoginActivity.class); 
				startActivity(mainIntent); 
				// Finishing here keeps the back key from returning to this screen after the
				// session has been dropped.
				finish();
				break;
			case 1:
				AlertDlg.makeText(PrimaryActivity.this, "暂无相关信息", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				AlertDlg.makeText(PrimaryActivity.this, "暂无成绩分析", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				AlertDlg.makeText(PrimaryActivity.this, "无可切换身份", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// The description is read when the message is handled, so it reflects any account
				// switch made before code 4 was posted.
				TextView userText = (TextView)findViewById(R.id.textViewUser);
				userText.setText(DataProvider.getInstance().getActiveUserDescOneLine());
				break;
			case 5:
				AlertDlg.makeText(PrimaryActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;	
			}
		}
	};
	
	@Override
	protected void onResume () {
		super.onResume();
		// Runs on every resume, so coming back from any child activity re-checks the login. The
		// listener changes views only by posting to handler.
		DataProvider.getInstance().autoLogin(new OnLoginListener(){
			public void loginFinished(int nResult, String strText) {
				// Result 10002 is the only value treated as a failed check; every other result
				// counts as logged in.
				if (nResult == 10002) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(4);
					// With a connection, the sent list is refreshed and new messages are fetched
					// before the list is rebuilt, so the rebuild includes both.
					if (DataProvider.isConn(PrimaryActivity.this)) {
						MessageModel.getInstance().refreshSendMessageList(PrimaryActivity.this);
						MessageModel.getInstance().receiveMessages(PrimaryActivity.this);
						MessageModel.getInstance().updateMessagesList(PrimaryActivity.this);
					} else {
						MessageModel.getInstance().updateMessagesList(PrimaryActivity.this); //只更新列表
					}
				}
			}
		});
		
		//取消通知
		NotificationManager notManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
		// Clears the notification with id 0 each time the screen comes to the front.
		notManager.cancel(0); 
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.primary);
        
        //自动检查版本更新的类
        mUpdateHelper = new AutoUpdate(this);
        // Runs once per creation; the file it may download is deleted in onDestroy.
        mUpdateHelper.check();
        
        popMenu1 = new PopMenu(this);
        // The position of each item is the index passed to onItemClick, so this order must match
        // the switch cases below.
        popMenu1.addItems(new String[] { "我要留言", "留言查询", "资料上传"});
        // 绑定监听器
        popMenu1.setOnItemClickListener(new PopMenu.OnItemClickListener() {
              public void onItemClick(int index) {
                 switch (index) {
					case 0: // 我要留言
					{
						Intent intent = new Intent(PrimaryActivity.this,
								SendingMessageActivity.class);
						startActivity(intent);
						break;
					}
					case 1: // 留言查询
					{
						Intent intent = new Intent(PrimaryActivity.this,
								MessageActivity.class);
						intent.putExtra("TYPE", Msg.TYPE_ALL);
						intent.putExtra("TITLE", "留言查询");
						startActivity(intent);
						break;
					}
					case 2: // 资料上传
					{
						Intent intent = new Intent(PrimaryActivity.this,
								UploadActivity.class);
						startActivity(intent);
						break;
					}
				}
              }
        });
        
        popMenu2 = new PopMenu(this);
        popMenu2.addItems(new String[] { "成绩查询", "进出校查询", "学生信息", "更多功能"});
        // 绑定监听器
        popMenu2.setOnItemClickListener(new PopMenu.OnItemClickListener() {
              public void onItemClick(int index) {
                 switch (index) {
					case 0: // 成绩查询
						// Menu indices do not equal type codes: 0→0, 1→1, 2→6, 3→7, so choosing
						// "学生信息" at index 2 opens type 6.
						gotoMoreFunction(0);
						break;
					case 1: // 进出校查询
						gotoMoreFunction(1);
						break;
					case 2: // 学生信息
						gotoMoreFunction(6);
						break;
					case 3: // 更多功能
						gotoMoreFunction(7);
						break;
				}
             }
        });
        
        popMenu3 = new PopMenu(this);
        popMenu3.addItems(new String[] { "切换用户", "联系客服", "修改号码", "修改密码", "退出登录"});
        // 绑定监听器
        popMenu3.setOnItemClickListener(new PopMenu.OnItemClickListener() {
              public void onItemClick(int index) {
                 switch (index) {
					case 0: // 切换用户
						String[] arrStr = DataProvider.getInstance().getUsersFullName();
						// The switch list is shown only when there are at least two accounts; with
						// zero or one name, code 3 reports that there is nothing to switch to.
						if (arrStr.length > 1) {
							// Clearing first stops names from piling up when the menu is opened
							// again.
							popMenu4.removeAllItems();
							popMenu4.addItems(arrStr);
							LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
							popMenu4.showInCenter(layout);
		      			} else {
		      				handler.sendEmptyMessage (3);
		      			}
						break;
					case 1: // 联系客服
						Intent intent = new Intent(PrimaryActivity.this, ContactActivity.class);
						startActivity(intent);
						break;
					case 2: //修改号码
						intent = new Intent(PrimaryActivity.this, ModifyUserActivity.class);
						startActivity(intent);
						break;
					case 3: //修改密码
						intent = new Intent(PrimaryActivity.this, ModifyPasswordActivity.class);
						startActivity(intent);
						break;
					case 4: //退出登录
						DataProvider.getInstance().logout();
						intent = new Intent(PrimaryActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
						break;
				}
             }
        });
        
        // The width is given in dip and converted to pixels; at density 2.0, 280 dip becomes 560
        // px.
        popMenu4 = new PopMenu(this, dip2px(this, 280));
        popMenu4.setOnItemClickListener(new PopMenu.OnItemClickListener() {
            public void onItemClick(int index) {
            	// This relies on getUsersFullName listing accounts in the same order switchAccount
            	// indexes them. The choice is saved, and code 4 then updates the header.
            	DataProvider.getInstance().switchAccount(index);
            	DataProvider.getInstance().saveLoginInfo(PrimaryActivity.this);
            	handler.sendEmptyMessage(4);
            }
        });
        
        Button menuBtn1 = (Button) findViewById(R.id.menuBtn1);
        menuBtn1.setOnClickListener(this);
        
        Button menuBtn2 = (Button) findViewById(R.id.menuBtn2);
        menuBtn2.setOnClickListener(this);
        
        Button menuBtn3 = (Button) findViewById(R.id.menuBtn3);
        menuBtn3.setOnClickListener(this);
        
        // Each id listed must exist in the primary layout, since its lookup result is used
        // directly. Its clicks go to onClick, which needs a matching case before anything happens.
        int arrbtn[] = {R.id.mainBtn1, R.id.mainBtn2,
        	    R.id.mainBtn4, R.id.mainBtn5, R.id.mainBtn6, 
        	    R.id.mainBtn7, R.id.mainBtn8, R.id.mainBtn9,
        	    R.id.mainBtn10, R.id.mainBtn11, R.id.mainBtn12,
        	    R.id.mainBtn13};
        for (int i=0; i<arrbtn.length; i++) {
        	Button mainBtn = (Button)findViewById(arrbtn[i]);
        	mainBtn.setOnClickListener(this);
        }

	    //注册消息广播接收
	    msgReceiver = new MsgReceiver();
	    IntentFilter intentFilter = new IntentFilter();
	    // This action string must match the one the sender broadcasts, or the badge is never
	    // updated.
	    intentFilter.addAction("com.ixritor.s2p.MessageArrived");
	    registerReceiver(msgReceiver, intentFilter);
	    
	    // The connectivity check runs only once here, at creation, and setNetworkMethod is called
	    // only when there is no connection.
	    if (!DataProvider.isConn(getApplicationContext()))
	    	DataProvider.setNetworkMethod(this);
    }
    
    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds non-negative
     * values to the nearest pixel; 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dipValue * scale + 0.5f);
     }
    
    @Override
    protected void onDestroy() {
    	// The update file is removed and the receiver unregistered before super.onDestroy.
    	mUpdateHelper.delFile(); // 删除更新文件
    	unregisterReceiver(msgReceiver);
    	super.onDestroy();
    }
    
    // 组合字符串与图片生成控件
    public View composeLayout(String strText, int resid) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        
        ImageView iv = new ImageView(this);
        iv.setImageResource(resid);
        layout.addView(iv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
       
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setText(strText);
        layout.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));

        return layout;
    }
    
    // 在后台线程获取功能页面地址并打开网页
 	private void gotoMoreFunction(final int nType) {
 		// Connectivity is checked on the calling thread first; when offline, no thread is started
 		// and code 5 shows the toast.
 		if (!DataProvider.isConn(getApplicationContext()))
			handler.sendEmptyMessage(5);
 		else {
 			new Thread(new Runnable() {
 	 			@Override
 				public void run() {
 	 				// Both start empty, so any nType outside 0–7 leaves strUrl empty and ends in
 	 				// code 1.
 	 				String title = "";
 					String strUrl = "";
 					switch (nType) {
 						case 0:
 							strUrl = DataProvider.getInstance().getMoreFunctionUrl2("cjcx");
 							title = "成绩查询";
 							break;
 						case 1:
 							strUrl = DataProvider.getInstance().getMoreFunctionUrl2("jcxjl");
 							title = "进出校查询";
 							break;
 						case 2:
 							strUrl = DataProvider.getInstance().getMoreFunctionUrl2("jyzx");
 							title = "教育资讯";
 							break;
 						case 3:
 							strUrl = DataProvider.getInstance().getMoreFunctionUrl2("qjgl");
 							title = "请假管理";
 							break;
 						case 4:
 							strUrl = DataProvider.getInstance().getMoreFunctionUrl2("jf");
 							title = "缴费";
 							break;
 						case 5:
 							strUrl = DataProvider.getInstance().getMoreFunctionUrl2("bjhd");
 							title = "班级活动";
 							break;
 						case 6:
 							strUrl = DataProvider.getInstance().getMoreFunctionUrl2("xsxx");
 							title = "学生信息";
 							break;
 						case 7:
 							// Type 7 uses the general lookup with no key, unlike types 0–6.
 							strUrl = DataProvider.getInstance().getMoreFunctionUrl();
 							title = "更多功能";
 							break;
 					}
 					// An empty URL means there is no page for this feature; the thread posts code
 					// 1 and returns without starting WebActivity.
 					if(strUrl.length() == 0) {
 						handler.sendEmptyMessage(1);
 						return ;
 					}
 					Intent webIntent = new Intent(
 	 						PrimaryActivity.this, WebActivity.class);
 	 				webIntent.putExtra("TITLE", title);
 	 				webIntent.putExtra("URL", strUrl);
 	 				startActivity(webIntent);
 	 			}
 	 		}).start();
 		}
 	}
 	
 	@Override
	public void onClick(View v) {
		// The three menu buttons open their drop-down anchored below the pressed view. The main
		// buttons either start an activity or call gotoMoreFunction with the type code shown in
		// each case.
		switch (v.getId()) {
			case R.id.menuBtn1:
			{
				popMenu1.showAsDropDown(v);
				break;
			}
			case R.id.menuBtn2:
			{
				popMenu2.showAsDropDown(v);
				break;
			}
			case R.id.menuBtn3:
			{
				popMenu3.showAsDropDown(v);
				break;
			}
			case R.id.mainBtn1: //接收消息
			{
				Intent intent = new Intent(PrimaryActivity.this,
						MessageActivity.class);
				intent.putExtra("TYPE", Msg.TYPE_ALL);
				intent.putExtra("TITLE", "消息中心");
				startActivity(intent);
				break;
			}
			case R.id.mainBtn2: //发送消息
			{
				//清空
				ClassModel.getInstance().disSelStudentList();
				MessageModel.getInstance().disSelSendTeacherList();
				Intent intent = new Intent(PrimaryActivity.this,
						SendingMessageActivity.class); 
				startActivity(intent);
				break;
			}
			case R.id.mainBtn4: //资料上传
			{
				Intent uploadIntent = new Intent(PrimaryActivity.this,
						UploadActivity.class);
				startActivity(uploadIntent);
				break;
			}
			case R.id.mainBtn5: //进出校查询
			{
				gotoMoreFunction(1);
				break;
			}
			case R.id.mainBtn6: //成绩查询
			{
				gotoMoreFunction(0);
				break;
			}
			case R.id.mainBtn7: //班级活动
			{
				gotoMoreFunction(5);
				break;
			}
			case R.id.mainBtn8: //请假管理
			{
				gotoMoreFunction(3);
				break;
			}
			case R.id.mainBtn9: //系统设置
			{
				Intent intent = new Intent(PrimaryActivity.this,
						SettingActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.mainBtn10: //联系客服
			{
				Intent intent = new Intent(PrimaryActivity.this,
						ContactActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.mainBtn11: //更多功能
			{
				gotoMoreFunction(7);
				break;
			}
			case R.id.mainBtn12: //教育资讯
			{
				gotoMoreFunction(2);
				break;
			}
			case R.id.mainBtn13: //缴费
			{
				gotoMoreFunction(4);
				break;
			}
		}
	}
 	
 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bConsume = false;
		if (keyCode == KeyEvent.KEYCODE_BACK){ 
			// Example: with a first press at 10000 ms, 10000 − 0 > 2000, so the hint shows and
			// mExitTime becomes 10000. A press at 11500 gives 1500 and finishes, while a press at
			// 12500 would give 2500, show the hint again and reset the timer.
			if ((System.currentTimeMillis() - mExitTime) > 2000)
			{ 
				AlertDlg.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show(); 
				mExitTime = System.currentTimeMillis();
			} 
			else 
				finish(); 
			bConsume = true;
		}
		// Keys other than back fall through to the default handling.
		if (!bConsume) {
			bConsume = super.onKeyDown(keyCode, event);
		}
		return bConsume;
	}
	
 	// 广播接收方
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a handler runs on the main thread, so it can change
			// mainBtn1 directly. The unread count of all message types decides which icon is
			// shown.
			NotificationHelper notHelper = new NotificationHelper();
			Drawable drawable = context.getResources().getDrawable(R.drawable.main_icon1);
			int nCount = MessageModel.getInstance().getMsgUnreadCount(Msg.TYPE_ALL);
            Button mainBtn1 = (Button)findViewById(R.id.mainBtn1);
            Drawable draws[] = mainBtn1.getCompoundDrawables();
            // Index 1 is the button's top drawable. Its bounds are reused so the new icon keeps
            // the same size and position.
            Rect rc = draws[1].getBounds();
            // No unread messages restores the plain icon; otherwise the badge is drawn over the
            // plain icon.
            if (nCount == 0) {
            	drawable.setBounds(rc);
            	mainBtn1.setCompoundDrawables(null, drawable, null, null);
            } else {
            	drawable.setBounds(rc);
            	// The plain icon is sized before it is passed in, and the returned badge drawable
            	// is sized again because it is a separate object.
            	drawable = notHelper.notificationDrawable(drawable, nCount);
            	drawable.setBounds(rc);
            	mainBtn1.setCompoundDrawables(null, drawable, null, null);
            }
        }
    }
}
