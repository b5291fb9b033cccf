/*
 * Shows a list of name strings, each with a radio button, and keeps one boolean per row in
 * selectedFlags. A tap on the button or the row toggles that row's flag and redraws. A list with
 * exactly one name starts with that name selected; longer lists start with none selected. Callers
 * read the result from getSelectedFlags, whose entries line up with dataList. setDataList replaces
 * the list and resets the flags.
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

import java.util.ArrayList;

public class SendListLeaderAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<String> dataList = new ArrayList<String>();

	/**
	 * Parallel to dataList by index once initSelectedFlags has run for a non-empty list.
	 */
	private boolean[] selectedFlags;

	public SendListLeaderAdapter(Context context, ArrayList<String> dataList)
	{
		this.context = context;
		this.dataList = dataList;

		initSelectedFlags();
	}

	public void setDataList(ArrayList<String> dataList)
	{
		this.dataList = dataList;

		initSelectedFlags();
	}

	void initSelectedFlags()
	{
		// An empty list keeps the previous array, or null before any list has had items; getCount
		// is then 0, so getView never reads it.
		if (dataList.size() > 0)
		{
			selectedFlags = new boolean[dataList.size()];

			for (int i = 0; i < selectedFlags.length; ++i)
			{
				// For example, ["A"] gives [true], and ["A","B"] gives [false,false].
				if (dataList.size() == 1)
				{
					selectedFlags[i] = true;
				}
				else
				{
					selectedFlags[i] = false;
				}
			}
		}
	}

	public boolean[] getSelectedFlags()
	{
		return selectedFlags;
	}

	@Override
	public int getCount()
	{
		return dataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return "";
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
		String name = dataList.get(position);
		nameView.setText(name);

		RadioButton checkBox = (RadioButton)convertView.findViewById(R.id.checkBox1);
		// Row index used by onItemClick to find the flag.
		checkBox.setTag(position);
		boolean bSelected = selectedFlags[position];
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
		// Flags toggle independently, so several rows can be on at once even though the controls
		// are radio buttons.
		selectedFlags[nSel] = !selectedFlags[nSel];

		notifyDataSetChanged();
	}
}
