/*
 * Holds the signed-in user's profile parsed from server JSON and derives role checks and display
 * text from userType and teacherRoleId. A "parent" user type overrides teacherRoleId, so every
 * teacher-role check returns false for parents.
 */
package com.ixritor.s2p.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	public String loginId = "";
	public String userType = "";
	public String userId = "";
	public String fullName = "";
	public String stateId = "";
	public String teacherRoleId = "";
	public String points = "";
	
	/**
	 * Each getString throws JSONException when its key is missing, leaving fields assigned before
	 * it already updated; points is not read here and is only set by acceptPoints.
	 */
	public void accountFromJson(JSONObject jsonObj) throws JSONException {
		loginId = jsonObj.getString("loginid");
		userType = jsonObj.getString("usertype");
		userId = jsonObj.getString("userid");
		fullName = jsonObj.getString("fullname");
		stateId = jsonObj.getString("studentstateid");
		teacherRoleId = jsonObj.getString("teacherroleid");
	}
	
	public boolean isParent() {
		return userType.equals("parent");
	}
	
	public boolean isHeaderTeacher() {
		if (isParent()) {
			return false;
		}
		
		return teacherRoleId.equals("header");
	}
	
	public boolean isCourseTeacher() {
		if (isParent()) {
			return false;
		}
		
		return teacherRoleId.equals("teacher");		
	}
	
	public boolean isGradeHeader() {
		if (isParent()) {
			return false;
		}
		
		return teacherRoleId.equals("gradeheader");
	}
	
	public boolean isSchoolLeader() {
		if (isParent()) {
			return false;
		}
		
		// Four role ids count as school leadership; any other id, including empty, gives false.
		if (teacherRoleId.equals("master")) {
			return true;
		} else if (teacherRoleId.equals("director")) {
			return true;
		} else if (teacherRoleId.equals("assimaster")) {
			return true;
		} else if (teacherRoleId.equals("assidirector")) {
			return true;
		}
		
		return false;
	}
	
	public String getTitle() {		
		// Checks the parent type first and then each role id, returning an empty string for an
		// unrecognized role.
		return userType.equals("parent") ? "家长" : (teacherRoleId.equals("header") ? "班主任" : (teacherRoleId.equals("teacher") ? "老师" : (teacherRoleId.equals("master") ? "校长" : 
							(teacherRoleId.equals("director") ? "主任" : (teacherRoleId.equals("gradeheader") ? "年级组长" : (teacherRoleId.equals("assimaster") ? "副校长" : 
							(teacherRoleId.equals("assidirector") ? "副主任" : "")))))));
	}

	public boolean isPayed() {		
		// Only "P", "N" and "3" count as unpaid; null, empty or any other state counts as paid.
		if (stateId != null) {
			if (stateId.equals("P")) {
				return false;
			} else if (stateId.equals("N")) {
				return false;
			} else if (stateId.equals("3")) {
				return false;
			} 			
		}

		return true;
	}	
	
	public String getDescWithTitle() {
		String desc = "";
		if (fullName != null && fullName.length() > 0) {
			// Colons become spaces and text from the first "(" on is dropped, so "A:B(C)" gives "A
			// B" followed by a space and the title; an empty name gives "".
			String temp = fullName.replace(":", " ");
			int pos = temp.indexOf("(");
			String name = (pos < 0) ? temp : temp.substring(0, pos);
			desc = name + " " + getTitle();
		}
		
		return desc;
	}
	
	public void acceptPoints(String teacherId, String points) {
		// Points are stored only when the given id matches this account's userId.
		if (teacherId.equals(userId)) {
			this.points = points;
		}
	}
}
