/*
 * Stores messages in a local SQLite database using two tables: messages holds the message rows,
 * and maps ties each message id to the user id it was saved for. Reads take an array of user ids,
 * bind them through an IN list of placeholders and filter through maps, so a message shows up only
 * after saveMessage has written both rows. One writable handle, opened in the constructor, serves
 * all methods until closeDB.
 */
package com.ixritor.s2p.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageStore {
	SQLiteDatabase db; 
	private DBHelper helper;
	
	public MessageStore(Context context) {
		helper = new DBHelper(context);
		// Opening the database runs DBHelper's create or upgrade step first, so the tables exist
		// before any query.
		db = helper.getWritableDatabase();
	}
	
	/**
	 * Joins the ids into a literal list, e.g. {"3","7"} gives "(3,7)"; an empty array throws at
	 * userids[0].
	 */
	public String getFilterString(String[] userids)
    {
    	String filter = "(" + userids[0];
    	for (int i = 1; i < userids.length; i++)
    	{
    		filter += ",";
    		filter += userids[i];
    	}
    	filter += ")";
    	return filter;
    }
	
	/**
	 * Builds one "?" per value, e.g. 3 gives "(?,?,?)", so the ids are bound as arguments rather
	 * than pasted into the SQL; count must match the length of the argument array.
	 */
	private String getPlaceholderString(int count)
	{
		StringBuilder placeholders = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		placeholders.append(")");
		return placeholders.toString();
	}
	
	public String getLastMessageId(String[] userids) {
		String messageid = "0";
		String filter = getPlaceholderString(userids.length);
		
		// The cast orders ids as numbers, so "10" comes before "9"; with no matching row, "0" is
		// returned.
		Cursor c = db.rawQuery(String.format(
										"SELECT * FROM maps where userid IN %s ORDER BY CAST (msgid AS INTEGER) DESC limit 1",
										filter), userids);
		if (c != null && c.moveToNext()) {
			messageid = c.getString(c.getColumnIndex("msgid"));
		}
		c.close();
		
		return messageid;
	}
	
	/**
	 * The maps row makes the message visible to reads for userId. Values in the second insert are
	 * positional and must follow the column order from onCreate; null lets AUTOINCREMENT pick _id.
	 */
	public void saveMessage(Msg msg, String userId) {
		db.execSQL("INSERT INTO maps VALUES(null, ?, ?)",
		            new Object[] { msg.msgId, userId });
		
		db.execSQL("INSERT INTO messages VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
	            new Object[] { msg.msgId,
							   msg.schoolName, 
							   msg.fromUserName,
							   msg.toUserName, 
							   msg.msgContent,
							   msg.msgType,
							   msg.msgTime,
							   msg.readFlag,
							   msg.fromUserId,
							   msg.attachmentUrl});
	}
	
	public ArrayList<Msg> getMessages(String[] userids) {
		ArrayList<Msg> msgsList = new ArrayList<Msg>();
		
		String filter = getPlaceholderString(userids.length);
		// Only messages with a maps row for one of the ids pass the userid filter, with one result
		// per matching row; msgTime is compared as text, newest first, and at most 100 rows come
		// back.
		Cursor c = db.rawQuery(String.format(
								"SELECT * FROM messages left outer join maps on messages.msgid=maps.msgid where userid IN %s ORDER BY msgTime DESC limit 100",
								filter), userids);
		while (c != null && c.moveToNext()) {
            Msg msg = new Msg();
	        msg.msgId     = c.getString(c.getColumnIndex("msgid"));
	        msg.schoolName = c.getString(c.getColumnIndex("schoolname"));
	        msg.fromUserName = c.getString(c.getColumnIndex("fromusername"));
	        msg.toUserName = c.getString(c.getColumnIndex("tousername"));
	        msg.msgContent = c.getString(c.getColumnIndex("msgcontent"));
	        msg.msgType = c.getString(c.getColumnIndex("msgtype"));
	        msg.msgTime = c.getString(c.getColumnIndex("msgtime"));
	        msg.readFlag = c.getString(c.getColumnIndex("readflag"));
	        // getColumnIndex gives -1 for a missing column, and the field then keeps its ""
	        // default.
	        if (c.getColumnIndex("fromuserid") != -1) {
	        	msg.fromUserId = c.getString(c.getColumnIndex("fromuserid"));
	        }
	        if (c.getColumnIndex("fileurl") != -1) {
	        	msg.attachmentUrl = c.getString(c.getColumnIndex("fileurl"));
	        }
	        msgsList.add(msg);
		}
		c.close();
		
		return msgsList;
	}
	
	public boolean isMsgRead(String msgId)
	{
		boolean isRead = false;
		
		String query = "SELECT * FROM messages where msgId = ? limit 1";
		Cursor c = db.rawQuery(query, new String[] { msgId });
		if (c != null && c.moveToNext()) {
			if (c.getString(c.getColumnIndex("readflag")).equals("Y")) {
				isRead = true;
			}
		}
		
		c.close();
		
		return isRead;
	}
	
	public List<String> getAllUnreadMsgsId()
	{
		List<String> unreadMsgIds = new ArrayList<String>();
		
		// Not filtered by user, so the unread ids of every user are returned.
		String sql = "SELECT * FROM messages where readflag = 'N'";
		Cursor c = db.rawQuery(sql, null);
		while (c != null && c.moveToNext()) {
			String msgId = c.getString(c.getColumnIndex("msgid"));
			unreadMsgIds.add(msgId);
		}	
		c.close();
		
		return unreadMsgIds;
	}
	
	public void setMsgRead(String msgId)
	{
		db.execSQL("update messages set readflag='Y' where msgid=?", new Object[] {msgId});
	}
	
	public void deleteMsg(String msgId)
	{
		// Maps rows stay, so getLastMessageId still counts this id.
		db.execSQL("delete from messages where msgid=?", new Object[] {msgId});
	}
	
	public void closeDB() {
		// 释放所占用的数据库资源
		db.close();
	}
	
	class DBHelper extends SQLiteOpenHelper {
			
		private final static String DATABASE_NAME = "messages.db";
		private final static int DATABASE_VERSION = 2;
		
		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS maps"
							+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid VARCHAR, userid VARCHAR)");
						
			db.execSQL("CREATE TABLE IF NOT EXISTS messages"
				            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid VARCHAR, schoolname VARCHAR, fromusername VARCHAR, tousername VARCHAR, msgcontent TEXT, msgtype VARCHAR, msgtime VARCHAR, readflag  VARCHAR, fromuserid VARCHAR, fileurl VARCHAR)");
		}
		
		@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from 1 to 2 is handled; ADD COLUMN appends fileurl as the last column,
			// where saveMessage's positional insert expects it.
			if (oldVersion == 1 && newVersion == 2) {
				db.execSQL("ALTER TABLE messages ADD COLUMN fileurl VARCHAR");
			}
		}
	}
	
}
