/*
 * Holds the recipient groups a message can be sent to, as one static list shared across the app.
 * readGroupInfo fills it from the server once after login. The UI then sets bSelected on groups,
 * and the static helpers read the selected groups to build comma-separated teacher and student id
 * lists and a display text. The helpers return "" until readGroupInfo has succeeded.
 */
package com.ixritor.s2p.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 消息发送分组
 */
public class MsgGroup {
	// 分组唯一标识 
	public String groupId = "";
	
	//分组名
	public String groupName = "";		
		
	// 分组类型（老师、学生等）
	public String groupType = "";
	
	// 分组成员
	public class GroupMember {
		public String memberId = "";		// 成员ID
		public String memberName = "";		// 成员名
	};
	public ArrayList<GroupMember> memberList = new ArrayList<GroupMember>();
	
	// 分组选择标志，即是否选择，选择的分组才发送消息
	public boolean bSelected;
	
	// 分组信息读取标志
	public static boolean bGroupInfoRead = false;
	
	// 所有分组
	public static ArrayList<MsgGroup> groupList = new ArrayList<MsgGroup>();
	
	public static boolean isSelected() {
		for (int i = 0; i < groupList.size(); i++) {
			MsgGroup group = groupList.get(i);
			if (group.bSelected) {
				return true;
			}
		}
		
		return false;
	}
	
	public static void disSelectedAll() {
		for (int i = 0; i< groupList.size(); i++) {
			groupList.get(i).bSelected = false;
		}
	}
	
	/**
	 * A member whose JSON lacks userid or username is skipped with a logged stack trace, and the
	 * loop goes on to the next entry.
	 */
	public void addMembers(JSONArray arrayMembers)
	{
		for (int j = 0; j<arrayMembers.length(); j++) {
		    try {
		    	JSONObject memberJson = arrayMembers.getJSONObject(j);
		    	GroupMember member = new GroupMember();
		    	member.memberId = memberJson.getString("userid");
		    	member.memberName = memberJson.getString("username");
		    	memberList.add(member);
			  } catch (JSONException e) {
			    	e.printStackTrace();
			  }
		
		}
	}
	
	/**
	 * Runs only when logged in and not yet loaded. An errcode other than "0" leaves the list and
	 * flag as they were, so a later call tries again. A JSON error after clear() leaves only the
	 * groups parsed so far, with the flag still false.
	 */
	public static void readGroupInfo() 
	{
		// 登陆后读取一次消息组信息
		if (DataProvider.getInstance().isLogin() && !bGroupInfoRead) {
			String messages = HttpApi.getMessageGroup(DataProvider.getInstance().getActiveLoginId(), 
												DataProvider.getInstance().getActiveUserId());
			try {
				JSONObject root = new JSONObject(messages);
				String errcode = root.getString("errcode");  
				if (errcode.equals("0")) {
					groupList.clear();
					JSONArray array = root.getJSONArray("msgs");
					for (int i = 0; i<array.length(); i++) {
						JSONObject groupJson = (JSONObject) array.get(i);
						MsgGroup group = new MsgGroup();
						group.groupId = groupJson.getString("groupid");
						group.groupName = groupJson.getString("groupname");
						group.groupType = groupJson.getString("grouptype");
						
						JSONArray memberArray = groupJson.getJSONArray("users");
						group.addMembers(memberArray);
						
						groupList.add(group);
					}
					
					bGroupInfoRead = true;
				}
			  } catch (JSONException e) {
			    	e.printStackTrace();
			  }
		}
	}		
	
	/**
	 * Collects member ids from selected groups of type "老师", e.g. selected groups with members
	 * 11,12 and 13 give "11,12,13". A member in two selected groups is listed twice, and no
	 * selection gives "".
	 */
	public static String getTeacherIds() {
		String teacherIds = "";
		for (int i = 0; i<groupList.size(); i++) {
			MsgGroup group = groupList.get(i);
			if (group.groupType.equals("老师") && group.bSelected) {
				for (int j=0; j<group.memberList.size(); j++) {
					GroupMember member = group.memberList.get(j);
					if (teacherIds.length() == 0) {
						teacherIds = member.memberId;
					} 
					else {
						teacherIds += ",";
						teacherIds += member.memberId;
					}	
				}
			}
		}

		return teacherIds;

	}
	
	/**
	 * Works like getTeacherIds, but for selected groups of type "学生".
	 */
	public static String getStudentIds() {
		String studentIds = "";
		for (int i = 0; i< groupList.size(); i++) {
			MsgGroup group = groupList.get(i);
			if (group.groupType.equals("学生") && group.bSelected) {
				for (int j=0; j<group.memberList.size(); j++) {
					GroupMember member = group.memberList.get(j);
					if (studentIds.length() == 0) {
						studentIds = member.memberId;
					} 
					else {
						studentIds += ",";
						studentIds += member.memberId;
					}
				}								
			}
		}

		return studentIds;
	}
	
	/**
	 * Joins the names of the selected groups with single spaces, e.g. "A B".
	 */
	public static String getSelectedDesc() {
		String strGroupDesc = "";
		for (int i = 0; i< groupList.size(); i++) {
			MsgGroup group = groupList.get(i);
			if (group.bSelected) {
				if (strGroupDesc.length() != 0)
					strGroupDesc += " ";
				
				strGroupDesc += group.groupName;					
			}
		}
		return strGroupDesc;
	}
}
