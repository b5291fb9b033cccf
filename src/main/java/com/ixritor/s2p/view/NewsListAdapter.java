/*
 * Shows news rows with subject, date and class name, and lets a tap on a row toggle whether that
 * news is selected. A selected row shows its delete and modify buttons on a darker background. The
 * set selectedNews holds the selection: onChildItemClick changes it and getView reads it. Delete
 * calls HttpApi.deleteNews on a worker thread and posts the outcome to handler, which removes the
 * news and refreshes the list, or shows a failure toast. Modify refreshes the news detail on a
 * worker thread and then opens NewsEditorActivity with the News as an extra.
 */
package com.ixritor.s2p.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixritor.s2p.NewsEditorActivity;
import com.ixritor.s2p.R;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.HttpApi;
import com.ixritor.s2p.model.News;
import com.ixritor.s2p.support.AlertDlg;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsListAdapter extends BaseAdapter
{
	public Context context;
	public ArrayList<News> newsList;
	/**
	 * The News objects currently selected; getView derives button visibility and row shade from
	 * this set, not from the reused view's own state.
	 */
	private HashSet<News> selectedNews = new HashSet<News>();
	
	public NewsListAdapter(Context context, ArrayList<News> newsList)
	{
		this.context = context;
		this.newsList = newsList;
	}
	
	// 点击item时调用。
	void onChildItemClick(View v)
	{
		// The row's old selected flag decides whether the news leaves or joins selectedNews.
		boolean bSelected = v.isSelected();
		v.setSelected(!bSelected);
		// The row tag is the position that getView stored on the view.
		News news = newsList.get((Integer)v.getTag());
		if (bSelected) {
			selectedNews.remove(news);
		} else {
			selectedNews.add(news);
		}
		
		// Triggers getView again, so buttons and background follow the updated set.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return newsList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.news_item, null);
		}
		
		TextView subjectView = (TextView)view.findViewById(R.id.textView1);
		TextView dateView = (TextView)view.findViewById(R.id.textView2);
		TextView classView = (TextView)view.findViewById(R.id.textView3);
		
		News news = newsList.get(position);
		subjectView.setText(news.subject);
		dateView.setText(news.date);
		classView.setText(news.className);

		view.setBackgroundColor(Color.rgb(240, 240, 240));

		// Position tag read back by onChildItemClick.
		view.setTag(position);
		
		// 删除
		final Button deleteBtn = (Button)view.findViewById(R.id.delBtn);
		// The listener is created on every bind and reads the row index from this tag when the
		// button is clicked.
		deleteBtn.setTag(position);
		deleteBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				final Integer nPos = (Integer)clickedView.getTag();
				final News news = newsList.get(nPos);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The network call runs off the UI thread; its result reaches newsList
						// only through handler messages.
						String strResult = HttpApi.deleteNews(DataProvider.getInstance().getActiveLoginId(),
																DataProvider.getInstance().getActiveUserId(),
																news.id);
						try {
							JSONObject jsonRoot = new JSONObject(strResult);
							String errCode = jsonRoot.getString("errcode");
							// Only errcode "0" counts as success. Any other code posts message 1,
							// and so does a reply that fails to parse.
							if (errCode.equals("0"))
							{
								// Message 0 carries the News itself, so the handler removes that
								// object rather than an index.
								Message msg = new Message();
								msg.what = 0;
								msg.obj = news;
								handler.sendMessage(msg);
							}
							else
							{
								handler.sendEmptyMessage(1);
							}

						}
						catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1);
						}
					}
				}).start();
			}
		});
		
		// 修改
		final Button modifyBtn = (Button)view.findViewById(R.id.modifyBtn);
		modifyBtn.setTag(position);
		modifyBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				final Integer nPos = (Integer)clickedView.getTag();
				final News news = newsList.get(nPos);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The detail is fetched before the Intent is built, so the editor receives
						// the refreshed News.
						news.refreshNewsDetail();
						
						Intent intent = new Intent(context, NewsEditorActivity.class);
						intent.putExtra("News", news);
						context.startActivity(intent);
					}
				}).start();
			}
		});
		
		// Selection is kept for the News object, not for the reused row view.
		view.setSelected(selectedNews.contains(news));
		// Selected rows get visible buttons and a 225 grey background; other rows hide the buttons
		// (INVISIBLE keeps their space) and use 240 grey.
		if (view.isSelected())
		{
			deleteBtn.setVisibility(View.VISIBLE);
			modifyBtn.setVisibility(View.VISIBLE);
			view.setBackgroundColor(Color.rgb(225, 225, 225));
		}
		else
		{
			deleteBtn.setVisibility(View.INVISIBLE);
			modifyBtn.setVisibility(View.INVISIBLE);
			view.setBackgroundColor(Color.rgb(240, 240, 240));
		}
		
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				onChildItemClick(clickedView);
			}
		});
		
		return view;
	}
	
	/**
	 * A Handler built with no Looper argument runs handleMessage on the thread that constructed
	 * the adapter. what 0 removes the News in obj, 1 shows the delete-failed toast, and 2 starts
	 * the Intent in obj.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 0:
				{
					// 成功删除了数据，刷新列表。
					News news = (News)msg.obj;
					// Removes by object identity or equality, so the removal works even if the row
					// positions have shifted.
					newsList.remove(news);
					notifyDataSetChanged();
					break;
				}
				case 1:
				{
					AlertDlg.makeText(context, "删除失败", AlertDlg.LENGTH_SHORT).show();
					break;
				}
				case 2:
				{
					// 打开编辑
					Intent intent = (Intent)msg.obj;
					context.startActivity(intent);
					break;
				}
			}
		}
	};
}
