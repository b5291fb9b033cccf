/*
 * Groups grades under one school-stage name. updateGradeNumber adds grades without duplicates, and
 * selecting the group cascades to its grades and to ClassModel classes of that stage.
 * getSelectedGradesId joins the stage id and each selected grade number into comma-separated ids.
 */
package com.ixritor.s2p.model;

import java.util.ArrayList;

public class GradeGroup {
	public String groupName = "";
	public boolean isSelected = false;
	
	public ArrayList<Grade> gradeList = new ArrayList<Grade>();
	
	boolean isEqualTo(String type) {
		return groupName.equals(type);
	}
	
	/**
	 * Adds a Grade only if its number is not already present, so repeated calls for the same
	 * number keep one entry; the new grade takes groupName as its classType.
	 */
	void updateGradeNumber(int nNumber) {
		boolean bFind = false;
		for (int i = 0; i < gradeList.size(); i++) {
			if (gradeList.get(i).gradeNumber == nNumber) {
				bFind = true;
				break;
			}
		}
		
		if (!bFind) {
			Grade grade = new Grade();
			grade.classType = groupName;
			grade.gradeNumber = nNumber;
			gradeList.add(grade);
		}
	}
	
	/**
	 * The four known stage names map to "0" through "3"; any other name gives "", so ids then
	 * carry only the grade number.
	 */
	String getGradeGroupId() {
		if (groupName.equals("幼儿园")) {
			return "0";
		}
		
		if (groupName.equals("小学")) {
			return "1";
		}
		
		if (groupName.equals("初中")) {
			return "2";
		}
		
		if (groupName.equals("高中")) {
			return "3";
		}
		
		return "";
	}
	
	public ArrayList<Grade> getAllGrades() {
		return gradeList;
	}
	
	void disSelectForSendList() {
		isSelected = false;
		for (int i = 0; i < gradeList.size(); i++) {
			Grade grade = gradeList.get(i);
			grade.disselectForSendList();
		}
	}
	
	void selectForSendList() {
		isSelected = true;
		for (int i = 0; i < gradeList.size(); i++) {
			Grade grade = gradeList.get(i);
			grade.selectForSendList();
		}
		
		// Grade selection already selects matching classes; this loop also selects classes of this
		// stage whose grade number is not in gradeList.
		if (ClassModel.getInstance().classList != null) {
			for (int i = 0; i < ClassModel.getInstance().classList.size(); i++) {
				SchoolClass sc = ClassModel.getInstance().classList.get(i);
				if (sc.classType.equals(groupName)) {
					sc.selectAll();
				}
			}
		}
	}
	
	boolean isSomeGradeSelected() {
		for (int i = 0; i < gradeList.size(); i++) {
			Grade grade = gradeList.get(i);
			if (grade.isSelected) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * For example, stage id "1" with grades 2 and 5 selected gives "12,15"; with nothing selected
	 * it gives "".
	 */
	String getSelectedGradesId() {
		String gradesId = "";
		for (int i = 0; i < gradeList.size(); i++) {
			Grade grade = gradeList.get(i);
			if (grade.isSelected) {
				String gradeId = String.format("%s%d", getGradeGroupId(), grade.gradeNumber);

				if (gradesId.length() == 0) {
					gradesId = gradeId;
				} else {
					gradesId = gradesId + ",";
					gradesId = gradesId + gradeId;
				}
			}
		}
		return gradesId;
	}
}
