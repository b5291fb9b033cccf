/*
 * Lists teachers, each with a radio button, and allows a single selection, stored in each
 * Teacher's selected field. A tap on the button or on the row clears every teacher and then marks
 * the tapped one. getView draws the checked state and the blue highlight from that field.
 * setTeacherList only swaps the list; the caller must call notifyDataSetChanged to redraw.
 */
package com.ixritor.s2p.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixritor.s2p.R;
import com.ixritor.s2p.model.Teacher;

import java.util.ArrayList;

public class SendListParentAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<Teacher> teacherList;

	public SendListParentAdapter(Context context, ArrayList<Teacher> teacherList)
	{
		this.context = context;
		this.teacherList = teacherList;
	}

	public void setTeacherList(ArrayList<Teacher> teacherList)
	{
		this.teacherList = teacherList;
	}

	@Override
	public int getCount()
	{
		return teacherList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return teacherList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.teacher_item, null);
		}
		
		TextView nameView = (TextView)convertView.findViewById(R.id.textView1);
		Teacher teacher = teacherList.get(position);
		nameView.setText(teacher.teacherName);
		
		RadioButton checkBox = (RadioButton)convertView.findViewById(R.id.checkBox1);
		checkBox.setTag(position);
		// The selection lives on the Teacher objects, so it survives view reuse and anyone holding
		// the list can read it.
		boolean bSelected = teacherList.get(position).selected;
		checkBox.setChecked(bSelected);
		
		if (bSelected)
		{
			convertView.setBackgroundColor(Color.rgb(103, 163, 249));
		}
		else
		{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		// 复选框点击
		checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onItemClick(v);
			}
			
		});
		
		// 控件点击
		convertView.setTag(position);
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onItemClick(v);
			}
		});
		
		return convertView;
	}
	
	void onItemClick(View v)
	{
		Integer nSel = (Integer)v.getTag();
		// Clearing all teachers first leaves exactly one selected; tapping the teacher who is
		// already selected keeps it selected.
		for (int i=0; i<teacherList.size(); ++i)
		{
			Teacher t = teacherList.get(i);
			t.selected = false;
		}
		
		Teacher clickedTeacher = teacherList.get(nSel);
		clickedTeacher.selected = true;
		
		notifyDataSetChanged();
	}
}
