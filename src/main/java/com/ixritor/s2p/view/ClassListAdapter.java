/*
 * Shows classes as rows with a radio button and allows more than one to be selected. Selection
 * lives in selectedClasses: getView derives each row's checked state, background and selected flag
 * from that set. onItemClick toggles membership and redraws through notifyDataSetChanged.
 * selectedSchoolClass tracks the class added most recently.
 */
package com.ixritor.s2p.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixritor.s2p.R;
import com.ixritor.s2p.model.SchoolClass;

import java.util.ArrayList;
import java.util.HashSet;

public class ClassListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<SchoolClass> classList;
	private SchoolClass selectedSchoolClass;
	/**
	 * Membership depends on SchoolClass's equals and hashCode.
	 */
	private HashSet<SchoolClass> selectedClasses = new HashSet<SchoolClass>();
	
	public ClassListAdapter(Context context, ArrayList<SchoolClass> list) {
		this.context = context;
		classList = list;
	}
	
	/**
	 * Does not redraw and does not clear selectedClasses, so a class in the new list that compares
	 * equal stays selected.
	 */
	public void setClassList(ArrayList<SchoolClass> list) {
		classList = list;
	}
	
	public int getCount() {
		return classList.size();
	}

	public Object getItem(int position) {
		return classList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.teacher_item, null);
		}

		ImageView imageView = (ImageView)view.findViewById(R.id.imageView1);
		// The icon is hidden in every row.
		imageView.setVisibility(View.GONE);
		TextView textView = (TextView)view.findViewById(R.id.textView1);

		SchoolClass schoolClass = classList.get(position);
		textView.setText(schoolClass.className);
		
		RadioButton check = (RadioButton)view.findViewById(R.id.checkBox1);
		check.setTag(schoolClass);
		// Clicking the radio button flips its own check, but the toggle goes to the whole row. The
		// redraw that follows then resets the check from the set.
		final View rowView = view;
		// The checked state comes from the class, so it follows the position, not the recycled view.
		boolean bSelected = selectedClasses.contains(schoolClass);
		view.setSelected(bSelected);
		check.setChecked(bSelected);
		if (bSelected) {
			view.setBackgroundColor(Color.rgb(103, 163, 249));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
        }
		check.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onItemClick(rowView);
			}
        });
		
		view.setTag(schoolClass);
		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onItemClick(v);
			}
        });
		
		return view;
	}
	
	void onItemClick(View v) {
		// getView has just set the selected flag from the set, so flipping it here matches a
		// change of membership.
		v.setSelected(!v.isSelected());
		if (v.isSelected()) {
			// Set only on selection. Deselecting leaves it pointing at the class just removed.
			selectedSchoolClass = (SchoolClass)v.getTag();
			selectedClasses.add(selectedSchoolClass);
		} else {
			selectedClasses.remove(v.getTag());
		}
		this.notifyDataSetChanged();
	}

	public SchoolClass getSelectedSchoolClass() {
		return selectedSchoolClass;
	}
}
