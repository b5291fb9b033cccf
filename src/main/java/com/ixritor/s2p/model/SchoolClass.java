package com.ixritor.s2p.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 学校的班级
 */
public class SchoolClass implements Parcelable {
	public String classId = "";
	public String className = "";
	public String classType = "";
	public String gradeNum = "";
	public String classNum = "";

	// 班级学生，未读取时为空列表
	public ArrayList<Student> studentList = new ArrayList<Student>();

	// 班级新闻
	public ArrayList<News> newsList = new ArrayList<News>();

	// 整班选择标志，用于未读取学生的班级（校领导只读取班级）
	private boolean bSelected = false;

	public SchoolClass() {
	}

	/**
	 * Reads this class's students from the server. A failed reply keeps the previous list.
	 */
	public void refreshClassStudents() {
		DataProvider data = DataProvider.getInstance();
		String strResult = HttpApi.getStudentList(data.getActiveLoginId(), data.getActiveUserId(), classId);
		try {
			JSONObject root = new JSONObject(strResult);
			if (root.getString("errcode").equals("0")) {
				JSONArray array = root.getJSONArray("msgs");
				ArrayList<Student> students = new ArrayList<Student>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Student student = new Student();
					student.studentId = obj.getString("studentid");
					student.studentName = obj.getString("studentname");
					student.account = obj.getString("account");
					student.phoneNumber = obj.getString("phonenumber");
					student.stateId = obj.getString("stateid");
					student.stateName = obj.getString("statename");
					students.add(student);
				}
				studentList = students;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole class is selected when every loaded student is; a class without loaded students
	 * keeps its own flag.
	 */
	public boolean isSelected() {
		if (studentList.size() == 0) {
			return bSelected;
		}
		return selectedStudentCount() == studentList.size();
	}

	/**
	 * Toggles the whole class, as the class header's checkbox does.
	 */
	public void toggleSelected() {
		select(!isSelected());
	}

	public void selectAll() {
		select(true);
	}

	public void disselectAll() {
		select(false);
	}

	private void select(boolean selected) {
		bSelected = selected;
		for (int i = 0; i < studentList.size(); i++) {
			studentList.get(i).selected = selected;
		}
	}

	public int selectedStudentCount() {
		int count = 0;
		for (int i = 0; i < studentList.size(); i++) {
			if (studentList.get(i).selected) {
				count++;
			}
		}
		return count;
	}

	public Student getFirstSelectedStudent() {
		for (int i = 0; i < studentList.size(); i++) {
			if (studentList.get(i).selected) {
				return studentList.get(i);
			}
		}
		return null;
	}

	/**
	 * Copies the class but not its students: the copy starts with an empty list of its own.
	 */
	public void CopyFrom(SchoolClass schoolClass) {
		classId = schoolClass.classId;
		className = schoolClass.className;
		classType = schoolClass.classType;
		gradeNum = schoolClass.gradeNum;
		classNum = schoolClass.classNum;
		newsList = schoolClass.newsList;
		studentList = new ArrayList<Student>();
	}

	private SchoolClass(Parcel src) {
		classId = src.readString();
		className = src.readString();
		classType = src.readString();
		gradeNum = src.readString();
		classNum = src.readString();
	}

	public static final Parcelable.Creator<SchoolClass> CREATOR = new Parcelable.Creator<SchoolClass>() {
		@Override
		public SchoolClass createFromParcel(Parcel source) {
			return new SchoolClass(source);
		}

		@Override
		public SchoolClass[] newArray(int size) {
			return new SchoolClass[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(classId);
		dest.writeString(className);
		dest.writeString(classType);
		dest.writeString(gradeNum);
		dest.writeString(classNum);
	}
}
