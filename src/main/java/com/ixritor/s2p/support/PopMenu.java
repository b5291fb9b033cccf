/*
 * Wraps a PopupWindow around an inflated ListView whose ArrayAdapter reads straight from itemList.
 * Changing that list and calling notifyDataSetChanged is what refreshes the rows, whether the menu
 * is showing or not. The menu is placed under an anchor or centred in a parent. A tap dismisses it
 * first, then passes the tapped position to the single registered listener.
 */
package com.ixritor.s2p.support;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixritor.s2p.R;

import java.util.ArrayList;

/**
 * A popup list menu. A tap on an item dismisses the menu and reports the item's index.
 */
public class PopMenu {
	/**
	 * Backs the adapter directly, so each change must be followed by notifyDataSetChanged, as the
	 * add and remove methods do.
	 */
	private ArrayList<String> itemList = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private PopupWindow popupWindow;
	private OnItemClickListener listener;

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	public PopMenu(Context context) {
		this(context, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width));
	}

	public PopMenu(Context context, int width) {
		ListView listView = (ListView) LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		adapter = new ArrayAdapter<String>(context, R.layout.popmenu_item, R.id.textView1, itemList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// popupWindow is assigned further down in the constructor, but a click can only
				// come once the window shows, so it is set by then. With no listener a tap just
				// closes the menu.
				popupWindow.dismiss();
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});

		// The width is fixed, either given or read from the popmenu_width dimension, while the
		// height wraps the list's rows.
		popupWindow = new PopupWindow(listView, width, LayoutParams.WRAP_CONTENT);
		// 点击菜单外部时关闭菜单
		popupWindow.setFocusable(true);
		// An opaque white background. A PopupWindow with a non-null background closes on outside
		// touches and Back on older platform versions as well.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
	}

	public void addItems(String[] items) {
		for (int i = 0; i < items.length; i++) {
			itemList.add(items[i]);
		}
		adapter.notifyDataSetChanged();
	}

	public void addItem(String item) {
		itemList.add(item);
		adapter.notifyDataSetChanged();
	}

	public void removeAllItems() {
		itemList.clear();
		adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}

	public void showInCenter(View parent) {
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
}
