/*
 * Main screen after login: it hosts HomePage and FunctionPage in a pager that cannot be swiped,
 * switched by a radio-button tab bar whose third button opens a pop menu instead of a page. On
 * each resume it auto-logs in, then sends, receives and converts messages and asks every fragment
 * to refresh through onLoginFinished. If auto-login returns errcode 10002, it returns to
 * LoginActivity instead. A broadcast receiver forwards message-arrived broadcasts to each
 * fragment's onMsgArrived. The pop menu offers account switching, contact, number and password
 * changes, and logout, and a second pop menu lists the accounts to switch to.
 */
package com.ixritor.s2p;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.support.AlertDlg;
import com.ixritor.s2p.support.AutoUpdate;
import com.ixritor.s2p.support.NoScrollViewPager;
import com.ixritor.s2p.support.PopMenu;

import java.util.ArrayList;
import java.util.List;

public class MainFrame extends FragmentActivity {
	private List<BaseFragment> listViews;
	private NoScrollViewPager mPager;
	ContentPagerAdapter mpAdapter;
	private RadioGroup radioGroup;
	private long mExitTime;
	private PopMenu popMenu;
	private PopMenu popMenu2;
	/**
	 * Id of the tab whose page is showing. The third tab restores the check to it, so a menu tap
	 * never leaves that tab selected.
	 */
	int currentViewId = 0;
	private MsgReceiver msgReceiver;
	private static int maxTabIndex = 3;
	private AutoUpdate mUpdateHelper;

	// 触控事件监听器
	View.OnTouchListener gestureListener;

	/**
	 * Codes: 0 means the login expired and returns to LoginActivity, 1 refreshes each fragment,
	 * and 3 reports that there is no other account to switch to. The refresh from the auto-login
	 * callback goes through code 1 so it runs on this handler's thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				AlertDlg.makeText(MainFrame.this, "验证失效，重新登陆", Toast.LENGTH_SHORT).show();

				// 返回登录界面
				Intent mainIntent = new Intent(MainFrame.this,
						LoginActivity.class);
				startActivity(mainIntent);
				finish();

				break;
			case 1:
				for (int i = 0; i < listViews.size(); i++) {
					BaseFragment view = listViews.get(i);
					view.onLoginFinished();
				}
				break;
			case 3:
				AlertDlg.makeText(MainFrame.this, "无可切换身份", Toast.LENGTH_SHORT)
				.show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mainframe);

		InitViewPager();

		currentViewId = R.id.tabbtn1;
		radioGroup = (RadioGroup) findViewById(R.id.main_tabs);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tabbtn1:
					currentViewId = R.id.tabbtn1;
					mPager.setCurrentItem(0);
					break;
				case R.id.tabbtn2:
					currentViewId = R.id.tabbtn2;
					mPager.setCurrentItem(1);
					break;
				case R.id.tabbtn3:
					// Child 3 of the group is the drop-down anchor. Checking currentViewId again
					// fires this listener once more with a page tab, which re-selects that page.
					popMenu.showAsDropDown(group.getChildAt(3));
					radioGroup.check(currentViewId);

					break;
				}
			}
		});

		// 在线更新
		mUpdateHelper = new AutoUpdate(this);
		mUpdateHelper.check();

		// 注册广播
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixritor.s2p.MessageArrived");
		registerReceiver(msgReceiver, intentFilter);

		popMenu = new PopMenu(MainFrame.this);
		String[] src_str = { "切换用户", "联系客服", "修改号码", "修改密码", "退出登录" };

		popMenu.addItems(src_str);
		popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
			@Override
			public void onItemClick(int index) {
				switch (index) {
				case 0: {
					// 切换身份
			        String[] names = DataProvider.getInstance().getUsersFullName();
			        // Switching needs at least two accounts; with only one, the handler shows the
			        // no-account toast.
			        if(names.length > 1) {
			        	popMenu2.removeAllItems();
			    		popMenu2.addItems(names);
			            LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
			            popMenu2.showInCenter(layout);
			        } else {
			        	handler.sendEmptyMessage(3);
			        }
					break;
				}
				case 1: {
					Intent intent = new Intent(MainFrame.this,
							ContactActivity.class);
					startActivity(intent);

					break;
				}
				case 2: {
					Intent modifyIntent = new Intent(MainFrame.this,
							ModifyUserActivity.class);
					startActivity(modifyIntent);

					break;
				}
				case 3: {
					Intent modifyIntent = new Intent(MainFrame.this,
							ModifyPasswordActivity.class);
					startActivity(modifyIntent);

					break;
				}
				case 4: {
					// Calls DataProvider.logout before LoginActivity opens, and finish drops this
					// frame from the back stack.
					DataProvider.getInstance().logout();

					Intent intent = new Intent(MainFrame.this,
							LoginActivity.class);
					startActivity(intent);
					finish();

					break;
				}
				default:
					break;
				}
			}
		});
		
		// Converts 280 dp to pixels for this menu's width; at density 2.0 it becomes 560 px.
		popMenu2 = new PopMenu(MainFrame.this, dip2px(MainFrame.this, 280));
		popMenu2.setOnItemClickListener(new PopMenu.OnItemClickListener() {
			@Override
			public void onItemClick(int index) {
				// index is the position in the getUsersFullName array shown in popMenu2. The
				// chosen account is saved, and every fragment is refreshed directly from this
				// click.
				DataProvider.getInstance().switchAccount(index);
				DataProvider.getInstance().saveLoginInfo(MainFrame.this);
				for (int i = 0; i < listViews.size(); i++) {
					BaseFragment view = listViews.get(i);
					view.onLoginFinished();
				}
			}
		});
	}

	private void InitViewPager() {
		listViews = new ArrayList<BaseFragment>();

		mpAdapter = new ContentPagerAdapter(
				getSupportFragmentManager());

		HomePage homeView = new HomePage();
		listViews.add(homeView);

		FunctionPage functionView = new FunctionPage();
		listViews.add(functionView);

		mPager = (NoScrollViewPager) findViewById(R.id.contentPage);
		mPager.setAdapter(mpAdapter);
		// A limit of 3 with only two pages keeps both fragments alive, so they keep their views
		// when the tab changes.
		mPager.setOffscreenPageLimit(3);
		mPager.setCurrentItem(0);
		mPager.setNoScroll(true);
	}

	public class ContentPagerAdapter extends FragmentStatePagerAdapter {
		public ContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public Fragment getItem(int position) {
			
			// Any position beyond the list falls back to the first page.
			if (position < listViews.size())
				return listViews.get(position);
			else
				return listViews.get(0);
			
		}
	}

	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (int i = 0; i < listViews.size(); i++) {
				BaseFragment view = listViews.get(i);
				view.onMsgArrived();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// errcode 10002 is treated as an expired login. Any other code, success or not, goes on to
		// refresh messages, and without a connection only the local conversion runs.
		DataProvider.getInstance().autoLogin(new DataProvider.OnLoginListener() {
			public void loginFinished(int errcode, String errmsg) {
				if(errcode == 10002) {
					handler.sendEmptyMessage(0);
				} else {
					if (DataProvider.isConn(MainFrame.this)) {
						// 发送消息
						MessageModel.getInstance().refreshSendMessageList(MainFrame.this);
						// 接收消息
						MessageModel.getInstance().receiveMessages(MainFrame.this);
						// 转换消息
						MessageModel.getInstance().updateMessagesList(MainFrame.this);
					} else {
						// 转换消息
						MessageModel.getInstance().updateMessagesList(MainFrame.this);
					}

					// 通知各页面刷新
					handler.sendEmptyMessage(1);					
				}
			}
		});
		
		// 关闭通知
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels the notification with id 0, so it clears when the user returns here.
		notificationManager.cancel(0);
	}

	@Override
	protected void onDestroy() {
		mUpdateHelper.delFile();

		// 注销广播
		unregisterReceiver(msgReceiver);

		// Cleared last, after the receiver that loops over this list has been unregistered.
		listViews.clear();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		// 两次退出程序
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Pressing back twice within 2000 ms exits. A first press at t=0 shows a toast, a
			// second press at t=1500 finishes, and a second press at t=2500 shows the toast again.
			// Because mExitTime starts at 0, the first press always shows the toast.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}

			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 7 dp at density 1.5 gives
		// 10.5 + 0.5 = 11.0, which casts to 11.
		return (int) (dipValue * scale + 0.5f);
	}
}
