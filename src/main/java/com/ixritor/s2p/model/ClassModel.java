/*
 * Keeps one shared model of the user's classes and grade groups, filled from HttpApi results
 * requested with the active login and user ids from DataProvider. The class refreshes parse the
 * "msgs" array into SchoolClass objects and rebuild gradeGroupList through updateClassTypes, one
 * variant also loading each class's students. refreshNewsList needs a successful class refresh
 * first and then fetches news per class. Selection helpers clear selections and build
 * comma-separated id strings from the current selections.
 */
package com.ixritor.s2p.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassModel {	
	/**
	 * Created eagerly; the constructor makes gradeGroupList non-null from the start, while
	 * classList stays null until the first successful class refresh.
	 */
	private static ClassModel _instance = new ClassModel();	
	private ClassModel() {
		gradeGroupList = new ArrayList<GradeGroup>();
	}
	
	public static ClassModel getInstance() {
		return _instance;
	}	
	
	public ArrayList<SchoolClass> classList;	
	public ArrayList<GradeGroup> gradeGroupList;
	
	String getClassIds() {
		// Joins the ids of selected classes with commas, e.g. selected ids 5 and 7 give "5,7";
		// empty when none are selected or no class list exists.
		String ids = "";		
		if (classList != null) {
			for (int i = 0; i < classList.size(); i++) {
				SchoolClass sc = classList.get(i);
				if (sc.isSelected()) {
					if (ids.length() > 0) {
						ids += ",";
					}
					
					ids += sc.classId;
				}
			}
		}
		
		return ids;		
	}
	
	public boolean bClassListRefreshed = false;
	private boolean bRefreshingClassList = false;
	public boolean bNewsListRefreshed = false;
	private boolean bRefreshingNewsList = false;
	
	public void refreshClassList() {		
		refreshStart();
		
		DataProvider data = DataProvider.getInstance();
		String strResult = HttpApi.getClassList(data.getActiveLoginId(), data.getActiveUserId());
		refreshClassListWithHttpResult(strResult);
		
		refreshStop();
	}
	
	public void refreshClassListAndStudents() {		
		refreshStart();	
		
		DataProvider data = DataProvider.getInstance();
		String strResult = HttpApi.getClassList(data.getActiveLoginId(), data.getActiveUserId());		
		refreshClassListAndStudentsWithHttpResult(strResult);		
		
		refreshStop();
	}
	
	private void refreshStart() {
		if (!bRefreshingClassList) {
			bRefreshingClassList = true;
		}
	}
	
	private void refreshStop() {
		bRefreshingClassList = false;
	}
	
	private void refreshClassListWithHttpResult(String strResult) {
		try {
			JSONObject root = new JSONObject(strResult);
			// Lists are replaced only for errcode "0"; other codes keep the previous data. A
			// JSONException partway through the loop leaves the partly rebuilt lists in place and
			// bClassListRefreshed unchanged.
			if (root.getString("errcode").equals("0")) {
				JSONArray array = root.getJSONArray("msgs");
				classList = new ArrayList<SchoolClass>();
				gradeGroupList.clear();
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject)array.get(i);
					refreshClassListWithJsonObj(obj);
				}
				
				bClassListRefreshed = true;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	private void refreshClassListAndStudentsWithHttpResult(String strResult) {
		try {
			JSONObject root = new JSONObject(strResult);
			if (root.getString("errcode").equals("0")) {
				JSONArray array = root.getJSONArray("msgs");
				classList = new ArrayList<SchoolClass>();
				gradeGroupList.clear();
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject)array.get(i);
					refreshClassListAndStudentsWithJsonObj(obj);
				}
				
				bClassListRefreshed = true;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	private void refreshClassListWithJsonObj(JSONObject obj) throws JSONException {
		SchoolClass c = getSchoolClassFromJsonObj(obj);
		
		// A non-numeric gradenum throws NumberFormatException, which the JSONException handlers in
		// the callers do not catch.
		updateClassTypes(c.classType, Integer.valueOf(c.gradeNum));
		
		classList.add(c);		
	}
	
	private void refreshClassListAndStudentsWithJsonObj(JSONObject obj) throws JSONException {
		SchoolClass c = getSchoolClassFromJsonObj(obj);		
		// Students are loaded before the class is added, one class at a time in response order.
		c.refreshClassStudents();		
	
		updateClassTypes(c.classType, Integer.valueOf(c.gradeNum));
		
		classList.add(c);		
	}

	private SchoolClass getSchoolClassFromJsonObj(JSONObject obj) throws JSONException {
		SchoolClass c = new SchoolClass();
		c.classId = obj.getString("classid");
		c.className = obj.getString("classname");
		c.classType = obj.getString("classtype");		
		c.gradeNum = obj.getString("gradenum");		
		c.classNum = obj.getString("classnum");
		
		return c;
	}
	
	/**
	 * The first group whose isEqualTo accepts classType takes the grade number; otherwise a new
	 * group named after classType is appended, so repeated class types share one group.
	 */
	void updateClassTypes(String classType, int gradeNumber) {
		boolean bFind = false;
		for (int i = 0; i < gradeGroupList.size(); i++) {
			GradeGroup typeExisted = gradeGroupList.get(i);
			if (typeExisted.isEqualTo(classType)) {
				bFind = true;
				typeExisted.updateGradeNumber(gradeNumber);
				break;
			}
		}
		
		if (!bFind) {
			GradeGroup newGroup = new GradeGroup();
			newGroup.groupName = classType;
			newGroup.updateGradeNumber(gradeNumber);
			gradeGroupList.add(newGroup);
		}
	}
	
	public ArrayList<GradeGroup> getAllGradeGroup() {
		// Returns the live list that class refreshes clear and refill, not a copy.
		return gradeGroupList;
	}
	
	public ArrayList<Grade> getAllGrade() {
		// Concatenates each group's grades in group order.
		ArrayList<Grade> gradeList = new ArrayList<Grade>();
		for (int i = 0; i < gradeGroupList.size(); i++) {
			GradeGroup group = gradeGroupList.get(i);
			gradeList.addAll(group.getAllGrades());
		}
		
		return gradeList;
	}	
	
	public void refreshNewsList() {
		// Skips when no class refresh has succeeded, since classList may still be null, and when
		// another news refresh is already running.
		if (!bClassListRefreshed) {
			return;
		}
		
		if (bRefreshingNewsList) {
			return;
		}
		bRefreshingNewsList = true;
		
		for (int i = 0; i < classList.size(); i++) {
			SchoolClass schoolClass =  classList.get(i);
			
			DataProvider data = DataProvider.getInstance();
			String strResult = HttpApi.getNewsList(data.getActiveLoginId(), data.getActiveUserId(), schoolClass.classId);			
			
			try {
				JSONObject root = new JSONObject(strResult);
				// A class whose request fails or returns another errcode keeps its previous
				// newsList; bNewsListRefreshed becomes true once any class succeeds.
				if (root.getString("errcode").equals("0")) {					
					JSONArray array = root.getJSONArray("msgs");
					ArrayList<News> newsList = new ArrayList<News>();
					
					for (int j = 0; j < array.length(); j++) {
						JSONObject obj = (JSONObject)array.get(j);
						
						News news = new News();
						news.id = obj.getString("classnewsid");
						news.subject = obj.getString("subject");
						news.date = obj.getString("newsdate");
						news.classId = obj.getString("classid");
						news.className = obj.getString("classname");
						
						newsList.add(news);
					}
					
					schoolClass.newsList = newsList;
					bNewsListRefreshed = true;
				}			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// JSON errors are caught inside the loop, so the running flag is cleared after a failed
		// class too.
		bRefreshingNewsList = false;
	}

	public void disSelStudentList() {
		if (gradeGroupList != null) {
			for (int j = 0; j < gradeGroupList.size(); j++) {
				GradeGroup gradeGroup = gradeGroupList.get(j);
				gradeGroup.disSelectForSendList();
			}		
		}
		
		if (classList != null) {
			for (int i = 0; i < classList.size(); i++) {
				SchoolClass sc = classList.get(i);	
				
				sc.disselectAll();	
			}
		}
	}
	
	public String getSelectedStudentIds() {
		String ids = "";
		
		// Classes whose isSelected() is true are skipped because getClassIds reports them by class
		// id; for a class that is not selected but has students 11 and 12 selected, this gives
		// "11,12".
		if (classList != null) {	
			for (int i = 0; i < classList.size(); i++) {
				SchoolClass sc = classList.get(i);
				if (sc.isSelected()) {
					continue;
				}
				if (sc.selectedStudentCount() <= 0) {
					continue;
				}
				
				for (int j = 0; j < sc.studentList.size(); j++) {
					Student s = sc.studentList.get(j);
					if (s.selected) {		
						if (ids.length() > 0) {
							ids += ",";
						}
						
						ids += s.studentId;
					}
				}
			}
		}
		
		return ids;
	}
}
