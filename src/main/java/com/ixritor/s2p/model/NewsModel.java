/*
 * Keeps the app-wide class news list in one eagerly created singleton. refreshNewsList fetches the
 * list from the server and swaps in a fresh list only when errcode is "0". So allClassNewsList
 * stays null until the first success, and readers never see a half-built list.
 */
package com.ixritor.s2p.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsModel {
	private static NewsModel _instance = new NewsModel();
	
	public static NewsModel getInstance(){return _instance;}
	
	private NewsModel() {}
	
	public boolean bNewsListRefreshed = false;
	public ArrayList<News> allClassNewsList;
	
	private volatile boolean bRefreshingNewsList = false;
	
	public void refreshNewsList()
	{
		// The check and set happen under the lock, so a call that arrives during a refresh returns
		// at once instead of fetching again.
		synchronized (this) {
			if (bRefreshingNewsList) {
				return;
			}
			
			// 可能会相同时间多个地方调用新闻刷新，后面的要忽略
			bRefreshingNewsList = true;
		}
		
		// 获取新闻列表
		String strResult = HttpApi.getNewsList(DataProvider.getInstance().getActiveLoginId(), 
											DataProvider.getInstance().getActiveUserId(), "");
		try {
			JSONObject root = new JSONObject(strResult);
			String errcode = root.getString("errcode"); 		
			
			if(errcode.equals("0")) {
				JSONArray array = root.getJSONArray("msgs");
				ArrayList<News> newsList = new ArrayList<News>();
				for (int i=0; i< array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					
					News news = new News();
					news.id = obj.getString("classnewsid");					
					news.subject = obj.getString("subject");
					news.date = obj.getString("newsdate");
					news.classId = obj.getString("classid");
					news.className = obj.getString("classname");
					
					newsList.add(news);
				}
				
				allClassNewsList = newsList;
				bNewsListRefreshed = true;
			}	
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Cleared outside the lock; volatile makes the reset visible to the next caller's check.
		bRefreshingNewsList = false;
	}
}
