/*
 * Represents one class news item that can be passed between Android components as a Parcelable.
 * NewsModel creates items with only the list fields set, and refreshNewsDetail later fetches
 * content, date and attachments for the item's id. The parcel carries only the id and name of each
 * attachment, so url and note are lost on the receiving side.
 */
package com.ixritor.s2p.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 班级新闻
 */
public class News implements Parcelable {
	// 班级新闻ID
	public String id;
	
	// 主题
	public String subject;

	// 内容
	public String content;
	
	// 发布日期
	public String date;
	
	// 所属班级ID
	public String classId;
	
	// 所属班级名
	public String className;
	
	// 附件列表
	public List<Attachment> attachmentList;
	
	public News()
	{
		id = "";
		subject = "";
		content = "";
		date = "";
		classId = "";
		className = "";
		
		attachmentList = new ArrayList<Attachment>();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
	 * misreads every later value.
	 */
	private News(Parcel src)
	{
		id = src.readString();
		subject = src.readString();
		content = src.readString();
		date = src.readString();
		classId = src.readString();
		className = src.readString();
		
		attachmentList = new ArrayList<Attachment>();
		int attachmentCount = src.readInt();
		for (int i = 0; i < attachmentCount; i++) {
			Attachment attachment = new Attachment();
			attachment.id = src.readString();
			attachment.name = src.readString();
			attachmentList.add(attachment);
		}
	}
	
	/**
	 * Blocks on a network call. Unless errcode is "0", nothing changes; a JSON error inside the
	 * loop leaves attachmentList holding only the attachments parsed before it.
	 */
	public void refreshNewsDetail()
	{
		String strResult = HttpApi.getNewsDetail(DataProvider.getInstance().getActiveLoginId(), 
												DataProvider.getInstance().getActiveUserId(),
												id);
		try {
			JSONObject root = new JSONObject(strResult);
			String errcode = root.getString("errcode");
			
			if (errcode.equals("0")) {
				subject = root.getString("subject");
				content = root.getString("content");
				date = root.getString("newsdate");
				
				JSONArray array = root.getJSONArray("msgs");
				attachmentList = new ArrayList<Attachment>();
				for (int i=0; i<array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					Attachment attachment = new Attachment();
					attachment.id =	obj.getString("fileid");
					attachment.url = obj.getString("fullurl");
					attachment.name = obj.getString("orgfilename");
					attachment.note = obj.getString("notes");
					attachmentList.add(attachment);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public static final Parcelable.Creator<News> CREATOR = 
		new Parcelable.Creator<News>() {

			@Override
			public News createFromParcel(Parcel source) {
				return new News(source);
			}

			@Override
			public News[] newArray(int size) {
				return new News[size];
			}	
	};
	
	/**
	 * Returning 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the attachment count first, so the reading constructor knows how many id/name pairs
	 * follow.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(subject);
		dest.writeString(content);
		dest.writeString(date);
		dest.writeString(classId);
		dest.writeString(className);
		
		dest.writeInt(attachmentList.size());
		for (int i=0; i< attachmentList.size(); i++) {
			Attachment attachment = attachmentList.get(i);
			dest.writeString(attachment.id);
			dest.writeString(attachment.name);
		}
	}

}
