/*
 * One selectable grade number within a school stage. Selecting it for a send list also selects
 * every ClassModel class with the same classType and grade number.
 */
package com.ixritor.s2p.model;

public class Grade {
	public String classType = "";
	public int gradeNumber = 1;
	public boolean isSelected = false;
	
	public String getGradeName() {
		return String.format("%s %d年级", classType, gradeNumber);
	}
	
	void disselectForSendList() {
		isSelected = false;
	}
	
	/**
	 * gradeNum is a string, so gradeNumber is converted first; 3 matches "3" but not "03".
	 */
	void selectForSendList() {
		isSelected = true;
		if (ClassModel.getInstance().classList != null) {
			for (int i = 0; i < ClassModel.getInstance().classList.size(); i++) {
				SchoolClass sc = ClassModel.getInstance().classList.get(i);
				if (sc.classType.equals(classType) && sc.gradeNum.equals(String.valueOf(gradeNumber))) {
					sc.selectAll();
				}
			}
		}
	}
}
