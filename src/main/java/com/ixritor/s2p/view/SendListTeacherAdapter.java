/*
 * Backs an expandable recipient picker. Each SchoolClass is one group with its students as
 * children. After the classes comes a staff group holding teacherList when it is non-empty, and
 * then a custom group listing MsgGroup.groupList. Every method maps a group index the same way: an
 * index below classList.size() is a class, isTeacherListAtGroupPosition picks out the staff group,
 * and any other index is the custom group. Selection is kept in flags on the model objects. A
 * child tap toggles one flag, a group checkbox sets a whole group, and notifyDataSetChanged
 * redraws.
 */
package com.ixritor.s2p.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixritor.s2p.R;
import com.ixritor.s2p.model.MsgGroup;
import com.ixritor.s2p.model.SchoolClass;
import com.ixritor.s2p.model.Student;
import com.ixritor.s2p.model.Teacher;

import java.util.ArrayList;

// 选人标签adapter，分组下有学生列表。
public class SendListTeacherAdapter extends BaseExpandableListAdapter
{
	public Context context;
	public ArrayList<SchoolClass> classList;
	public ArrayList<Teacher> teacherList;
	
	/**
	 * The value the staff header checkbox writes to every teacher; it flips after each click, so
	 * clicks alternate between select-all and clear-all.
	 */
	private boolean bCheckSign = true;
	/**
	 * The same alternating value, used for the custom-group header.
	 */
	private boolean bCheckSignForGroup = true;
	
	/**
	 * When false, getGroupCount leaves out the custom group.
	 */
	public boolean bGroupShow = true;
	
	public SendListTeacherAdapter(Context context, ArrayList<SchoolClass> classList,
			ArrayList<Teacher> teacherList)
	{
		this.context = context;
		this.classList = classList;
		this.teacherList = teacherList;
	}
	
	public void setData(ArrayList<SchoolClass> classList,
							ArrayList<Teacher> teacherList)
	{
		this.classList = classList;
		this.teacherList = teacherList;
	}

	// ExpandableListAdapter

	@Override
	public Object getChild(int classIndex, int studentIndex)
	{		
		// With 3 classes and a non-empty teacherList, index 3 is staff and index 4 is custom; with
		// an empty teacherList, index 3 is custom.
		if (classIndex < classList.size())
		{
			ArrayList<Student> studentList = classList.get(classIndex).studentList;
			return studentList.get(studentIndex);
		}
		else
		{
			// Past the classes, a group is staff only at index classList.size() when teacherList
			// is non-empty; any other index is custom.
			if (isTeacherListAtGroupPosition(classIndex))
			{
				return teacherList.get(studentIndex);
			}
			else
			{
				return MsgGroup.groupList.get(studentIndex);
			}
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public View getChildView(int classIndex, int studentIndex, boolean isLastChild, View convertView, ViewGroup parent)
	{		
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.student_item, null);
		}
		
		TextView nameView = (TextView)convertView.findViewById(R.id.textView1);
		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
		
		// Packs the group index (x) and the child index (y); it is set on both the checkbox and
		// the row, so onChildItemClick can find the model object.
		Point point = new Point();
		point.x = classIndex;
		point.y = studentIndex;
		checkBox.setTag(point);
		
		if (classIndex < classList.size())
		{
			ArrayList<Student> studentList = classList.get(classIndex).studentList;
			Student student = studentList.get(studentIndex);
			nameView.setText(student.getStudentNameWithDetail());
			
			checkBox.setChecked(student.selected);
			if (student.selected)
			{
				convertView.setBackgroundColor(Color.rgb(103, 163, 249));
			}
			else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
		}
		else
		{
			if (isTeacherListAtGroupPosition(classIndex))
			{
				Teacher teacher = teacherList.get(studentIndex);
				nameView.setText(teacher.teacherName);
				
				checkBox.setChecked(teacher.selected);
				if (teacher.selected)
				{
					convertView.setBackgroundColor(Color.rgb(103, 163, 249));
				}
				else
				{
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			else
			{
				MsgGroup group = MsgGroup.groupList.get(studentIndex);
				nameView.setText(group.groupName);
				
				checkBox.setChecked(group.bSelected);
				if (group.bSelected)
				{
					convertView.setBackgroundColor(Color.rgb(103, 163, 249));
				}
				else
				{
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		
		// 复选框点击
		checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onChildItemClick(v);
			}
			
		});
		
		// 控件点击
		convertView.setTag(point);
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onChildItemClick(v);
			}
		});
		
		return convertView;
	}
	
	// 点击item时调用。
	void onChildItemClick(View v)
	{
		Point pt = (Point)v.getTag();
		int nClass = pt.x;
		int nStudent = pt.y;
		
		if (nClass < classList.size())
		{
			ArrayList<Student> studentList = classList.get(nClass).studentList;
			Student student = studentList.get(nStudent);
			// Toggles one child; the class header's checked state comes from
			// SchoolClass.isSelected.
			student.selected = !student.selected;
		}
		else
		{
			if (isTeacherListAtGroupPosition(nClass))
			{
				Teacher teacher = teacherList.get(nStudent);
				teacher.selected = !teacher.selected;
			}
			else
			{
				MsgGroup group = MsgGroup.groupList.get(nStudent);
				group.bSelected = !group.bSelected;
			}
		}
		
		notifyDataSetChanged();
	}

	@Override
	public int getChildrenCount(int classIndex)
	{
		int nCount = 0;
		if (classIndex < classList.size())
		{
			ArrayList<Student> studentList = classList.get(classIndex).studentList;
			nCount = studentList.size();
		}
		else
		{
			if (isTeacherListAtGroupPosition(classIndex))
			{
				nCount = teacherList.size();
			}
			else
			{
				nCount = MsgGroup.groupList.size();
			}
		}
		
		return nCount;
	}
	
	@Override
	public Object getGroup(int classIndex)
	{
		// Class groups return their SchoolClass object, while the staff and custom groups return
		// their label strings.
		return classIndex < classList.size() ? classList.get(classIndex) :
												(isTeacherListAtGroupPosition(classIndex) ? "教职工" :
																							"自定义组");
	}

	@Override
	public int getGroupCount()
	{
		// For example, 2 classes, 5 teachers and 3 message groups with bGroupShow true give 4
		// groups.
		int c = classList.size();
		if (teacherList.size() > 0)
			++c;
		
		if (MsgGroup.groupList.size() > 0 && bGroupShow)
			++c;
		
		return c;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	// 一级分组中的checkbox状态下的背景颜色没有add。
	@Override
	public View getGroupView(int classIndex, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.schoolclass_item, null);
		}
		
		TextView nameView = (TextView)convertView.findViewById(R.id.textView1);
		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
		
		checkBox.setTag(classIndex);
		
		if (classIndex >= classList.size())
		{
			if (isTeacherListAtGroupPosition(classIndex))
			{
				nameView.setText("教职工");
				
				// The header shows as checked only when every teacher is selected.
				boolean bAllSel = true;
				for (int i=0; i<teacherList.size(); ++i)
				{
					Teacher t = teacherList.get(i);
					if (!t.selected)
					{
						bAllSel = false;
					}
				}
				checkBox.setChecked(bAllSel);
			}
			else
			{
				nameView.setText("自定义组");
				
				boolean bAllSel = true;
				for (int i=0; i<MsgGroup.groupList.size(); ++i)
				{
					MsgGroup g = MsgGroup.groupList.get(i);
					if (!g.bSelected)
					{
						bAllSel = false;
					}
				}
				checkBox.setChecked(bAllSel);
			}
		}
		else
		{
			SchoolClass sc = classList.get(classIndex);
			nameView.setText(sc.className);
			// The class header shows SchoolClass.isSelected, and a click calls toggleSelected.
			checkBox.setChecked(sc.isSelected());
		}
		
		checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Integer nPos = (Integer)v.getTag();
				if (nPos >= classList.size())
				{
					if (isTeacherListAtGroupPosition(nPos))
					{
						for (int i=0; i<teacherList.size(); ++i)
						{
							Teacher t = teacherList.get(i);
							// The value written comes from bCheckSign, not from the checked state
							// the header shows.
							t.selected = bCheckSign;
						}
						
						bCheckSign = !bCheckSign;
					}
					else
					{
						for (int i=0; i<MsgGroup.groupList.size(); ++i)
						{
							MsgGroup g = MsgGroup.groupList.get(i);
							g.bSelected = bCheckSignForGroup;						
						}
						
						bCheckSignForGroup = !bCheckSignForGroup;
					}
				}
				else
				{
					SchoolClass sc = classList.get(nPos);
					sc.toggleSelected();
				}
				
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
	/**
	 * Returns false for a null or empty teacherList, so that index then falls to the custom group.
	 */
	public boolean isTeacherListAtGroupPosition(int position)
	{
		// The staff group sits directly after the last class whenever teacherList is non-empty.
		return (teacherList != null) && (teacherList.size() > 0) && (position == classList.size());
	}
}
