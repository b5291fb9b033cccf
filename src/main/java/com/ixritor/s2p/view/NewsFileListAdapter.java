/*
 * Lists a news item's attachments, followed by a trailing "add" row. Rows below fileList.size()
 * show a file name and a delete button. The last row shows only an add button, which sends a local
 * broadcast so another component can supply a file. Delete starts the server removal on a
 * background thread and drops the attachment from the list right away.
 */
package com.ixritor.s2p.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixritor.s2p.R;
import com.ixritor.s2p.model.Attachment;

import java.util.ArrayList;

public class NewsFileListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Attachment> fileList;
	
	public NewsFileListAdapter(Context context, ArrayList<Attachment> list) {
		this.context = context;
		fileList = list;
	}
	
	public int getCount() {
		// The extra 1 is the add row, so an empty list still shows one row.
		return fileList.size() + 1;
	}

	public Object getItem(int position) {
		// Returns null for the add row.
		return position < fileList.size() ? fileList.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Always returns true and does not redraw.
	 */
	public boolean addItem(Attachment attachment) {
		this.fileList.add(attachment);
		return true;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.attachment_item, null);
		}

		view.setBackgroundColor(Color.rgb(240, 240, 240));
		
		Button addBtn = (Button)view.findViewById(R.id.addBtn);
		Button deleteBtn = (Button)view.findViewById(R.id.delBtn);
		TextView textView = (TextView)view.findViewById(R.id.textView1);

		// Both branches set the visibility of the buttons and text, since a recycled view may come
		// from the other kind of row.
		if (position >= fileList.size()) {
			addBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.INVISIBLE);
			addBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Sent through LocalBroadcastManager, so only receivers registered with it
					// inside this app receive it.
					Intent intent = new Intent("com.ixritor.s2p.addnewsfile");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
	        });
		} else {
			Attachment file = fileList.get(position);
			addBtn.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
			textView.setText(file.name);
			deleteBtn.setTag(file);
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					final Attachment file = (Attachment)v.getTag();
					// The server removal runs on its own thread. The list entry is removed right
					// after the thread starts, without waiting for the removal to finish.
					Thread delThread = new Thread(new Runnable() {
						public void run() {
							file.removeFromServer();
						}
		            });
					delThread.start();
					// Removal uses Attachment's equals, and the list redraws only when an entry
					// was actually removed.
					if (fileList.remove(file)) {
						notifyDataSetChanged();
					}
				}
	        });
			deleteBtn.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	void onItemClick(View v) {
		int position = (Integer)v.getTag();
		v.setSelected(!v.isSelected());
		this.notifyDataSetChanged();
	}
}
