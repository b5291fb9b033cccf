/*
 * Data holder for one student; the detail text shows name and phone, then the state name in
 * brackets on a new line.
 */
package com.ixritor.s2p.model;

public class Student {
	public String studentId;
	public String studentName;
	public String account;
	public String phoneNumber;
	public String stateId;
	public String stateName;
	public boolean selected;
	
	public String getStudentName()
	{
		return studentName;
	}
	
	public String getStudentNameWithDetail() {
		return String.format("%s %s\n[%s]", studentName, phoneNumber, stateName);
	}

}
