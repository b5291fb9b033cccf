package com.ixritor.s2p.model;

public class Teacher {
	public String teacherId;
	public String teacherName;
	public boolean selected;
	
	/**
	 * Returns the text between the first "]" and the first "-" after it, e.g. "[x]name-y" gives "name".
	 * Without both marks, the full name is returned.
	 */
	public String getTeacherName() 
	{
		int nStart = teacherName.indexOf("]") + 1;
		int nEnd = teacherName.indexOf("-", nStart);		
		
		if (nStart != 0 && nEnd != -1) {
			return teacherName.substring(nStart, nEnd);
		} 
		else {
			return teacherName;
		}
	}
}
