/*
 * Adapter that lists students, one row each. A row is highlighted when its student is selected,
 * and a phone button opens the dialer with the student's number. Rows are recycled, so each
 * getView resets the text, background, button visibility, tags and listener from the current
 * student.
 */
package com.ixritor.s2p.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixritor.s2p.R;
import com.ixritor.s2p.model.Student;

import java.util.ArrayList;

public class AddressbookListAdapter extends BaseAdapter {
	public Context context;
	public ArrayList<Student> studentList;

	public AddressbookListAdapter(Context context, ArrayList<Student> list) {
		this.context = context;
		this.studentList = list;
	}

	/**
	 * Only swaps the reference. The caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setData(ArrayList<Student> list) {
		this.studentList = list;
	}

	/**
	 * v is the phone button, whose tag getView sets to its Student. ACTION_DIAL only opens the
	 * dialer with the number filled in and places no call.
	 */
	void onChildItemClick(View v) {
		Student student = (Student)v.getTag();
		if (student.phoneNumber != null && student.phoneNumber.length() > 0) {
			//用intent启动拨打电话  
			Uri uri = Uri.parse("tel:" + student.phoneNumber);
			Intent it = new Intent(Intent.ACTION_DIAL, uri);    
			this.context.startActivity(it);
		}
	}
	
	public int getCount() {
		return studentList.size();
	}

	public Object getItem(int position) {
		return studentList.get(position);
	}

	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.addressbook_item, null);
		}

		TextView textView = (TextView) view.findViewById(R.id.textView1);
		ImageView btnTel = (ImageView)view.findViewById(R.id.telBtn);

		Student student = studentList.get(position);
		textView.setText(student.getStudentNameWithDetail());
		
		if (student.selected) {
			view.setBackgroundColor(Color.rgb(103, 163, 249));
		} else {
			view.setBackgroundColor(Color.rgb(240, 240, 240));
        }

		// INVISIBLE instead of GONE keeps the button's space, so rows with and without a number
		// line up.
		if (student.phoneNumber != null && student.phoneNumber.length() > 0) {
			btnTel.setVisibility(View.VISIBLE);
		} else {
			btnTel.setVisibility(View.INVISIBLE);
		}
		
		// Tags are reset on every bind so a recycled row and its button point at the student now
		// shown.
		view.setTag(student);
		btnTel.setTag(student);
		btnTel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onChildItemClick(v);
			}
        });
		
		return view;
	}
}
