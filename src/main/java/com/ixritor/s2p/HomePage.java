/*
 * Home tab fragment: it lists the active home functions through HomePageListAdapter and shows the
 * active user's one-line description in a header TextView. MainFrame calls onLoginFinished after
 * each login or account switch, which refills the header and the list. It calls onMsgArrived on
 * each message broadcast, which puts the unread count on the message-center row. Tapping the
 * header opens the points detail page in WebActivity, but only when the header text contains 积分.
 */
package com.ixritor.s2p;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.Msg;
import com.ixritor.s2p.view.HomePageListAdapter;

import java.util.ArrayList;

public class HomePage extends BaseFragment {
	HomePageListAdapter listAdapter = null;
	TextView textViewName = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater
				.inflate(R.layout.homepage, null);

		// 获取工作界面图标
		ArrayList<Function> list = Function.activeHomeFunctions();
		// The adapter is kept in a field so onMsgArrived and onLoginFinished can update it later.
		// Both check it for null because they can run before onCreateView.
		listAdapter = new HomePageListAdapter(getActivity(), list);
		ListView listView = (ListView) convertView
				.findViewById(R.id.listView1);
		listView.setAdapter(listAdapter);

		textViewName = (TextView)convertView.findViewById(R.id.textView1);
		textViewName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL lookup runs on a worker thread, and the web page is started from that
				// same thread.
				new Thread(new Runnable() {
					public void run() {
						String name = textViewName.getText().toString();
						// Only a header whose text contains 积分 opens the detail page; with any
						// other text the tap does nothing.
						if(name.contains("积分")) {
							String strUrl = DataProvider.getInstance().getMoreFunctionUrl2("jfmx");
							
							Intent intent = new Intent(getActivity(), WebActivity.class); // 跳转到Web页面
							intent.putExtra( "TITLE", "积分明细"); 
							intent.putExtra("URL", strUrl);
							getActivity().startActivity(intent);							
						}
					}
				}).start();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Rebuilds the active function list and returns the position of the message-center entry. When
	 * that entry is absent it returns 0, so the badge lands on the first row.
	 */
	int findMessageCenterIndex() {
		// 获取工作界面图标
		ArrayList<Function> list = Function.activeHomeFunctions();
		// 找到消息中心图标的索引
		for (int i = 0; i < list.size(); i++) {
			Function f = list.get(i);
			if(f.id == Function.Function_MessageCenter) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onMsgArrived() {
		// 获取未读条数
		int count = MessageModel.getInstance().getMsgUnreadCount(Msg.TYPE_ALL);
		// 找到消息中心图标,并更新未读条数
		// 将图标索引(默认0)传入到列表适配器中以进行显示
		int index = findMessageCenterIndex();
		if(listAdapter != null) {
			listAdapter.setNotificationCount(index, count);
			listAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onLoginFinished() {
		if(textViewName != null)
			textViewName.setText(DataProvider.getInstance().getActiveUserDescOneLine());
		
		if(listAdapter != null) {
			ArrayList<Function> list = Function.activeHomeFunctions();
			// Re-reads the active functions after each login or account switch and hands the new
			// list to the adapter.
			listAdapter.setList(list);
			listAdapter.notifyDataSetChanged();
		}
	}	
}
