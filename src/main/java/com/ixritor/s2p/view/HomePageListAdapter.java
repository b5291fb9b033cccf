/*
 * Home page adapter for Function entries, each row showing an image, a name, a description and an
 * optional red count badge. notificationCount runs parallel to functionList by position: setList
 * rebuilds it with zeros, and setNotificationCount changes one entry. Tapping a row looks up its
 * Function from the position tag and tells it to start its activity.
 */
package com.ixritor.s2p.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixritor.s2p.Function;
import com.ixritor.s2p.R;
import com.ixritor.s2p.support.NotificationHelper;

import java.util.ArrayList;

public class HomePageListAdapter extends BaseAdapter {

	public Context context;
	public ArrayList<Function> functionList;
	/**
	 * Same size as functionList; entry i is the badge count for row i.
	 */
	private ArrayList<Integer> notificationCount;  
	private boolean bCheckSign =true;
	
	public HomePageListAdapter(Context context, ArrayList<Function> list) {
		this.context = context;
		this.functionList = list;
		notificationCount = new ArrayList<Integer>();
		for (int i=0;i<functionList.size();i++) {
			notificationCount.add(0);
		}
		
	}
	
	/**
	 * Resets every count to 0 and does not redraw.
	 */
	public void setList(ArrayList<Function> list) {
		this.functionList = list;
		notificationCount = new ArrayList<Integer>();
		for (int i=0;i<functionList.size();i++) {
			notificationCount.add(0);
		}
	}
	
	/**
	 * index must be within the list, or ArrayList.set throws IndexOutOfBoundsException. The call
	 * does not redraw; notifyDataSetChanged must follow.
	 */
	public void setNotificationCount(int index,int count) {
		notificationCount.set(index, count);
	}
	
	public int getCount() {
		return functionList.size();
	}

	public Object getItem(int position) {
		return functionList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.home_function_item, null);
		}

		Function function = (Function)getItem(position);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.functionImage);
		imageView.setImageResource(function.imageId);
	
		TextView textViewName = (TextView)view.findViewById(R.id.textView1);
		textViewName.setText(function.name);
		
		Button notiBtn = (Button)view.findViewById(R.id.notificationBtn);
        int nCount = notificationCount.get(position);
        // A count of zero or less hides the badge with GONE, so it takes no space.
        if (nCount > 0) {
        	notiBtn.setVisibility(View.VISIBLE);
        	NotificationHelper notificationHelper = new NotificationHelper();
        	// Each bind creates a new helper and a fresh 100x100 badge bitmap.
        	Drawable dw= notificationHelper.getNotificationDrawable(nCount);
        	// Scaled down to a 15 dp square, which is 30x30 px on a screen with density 2.0.
        	dw.setBounds(0, 0, this.dip2px(15), this.dip2px(15));
        	notiBtn.setCompoundDrawables(null, dw, null, null);
        } else {
        	notiBtn.setVisibility(View.GONE);
        }
		
		TextView textViewDesc = (TextView)view.findViewById(R.id.textView2);
		textViewDesc.setText(function.desc);
		
		// The position is stored as an Integer tag so the shared click handler knows which row was
		// tapped.
		view.setTag(position);
		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onItemClick(v);
			}
        });
		
		return view;
	}

	void onItemClick(View v) {
		int position = (Integer)v.getTag();
		Function function = (Function)getItem(position);
		function.startActivity(context);
	}
	
	/**
	 * Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.0, so 23 px.
	 */
	int dip2px(float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
