/*
 * Lays out every item of a ListAdapter in one LinearLayout inside a horizontal scroll. The
 * observer registered in setAdapter rebuilds that row from scratch each time the adapter reports a
 * change.
 */
package com.ixritor.s2p.support;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows an adapter's views side by side in one scrolling row, and shows them again whenever the
 * adapter's data changes.
 */
public class HorizontalListView extends HorizontalScrollView {
	/**
	 * The scroll view's only child. Every item view lives here, and it is emptied before each
	 * rebuild.
	 */
	private LinearLayout row;
	private ListAdapter mAdapter;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		addView(row);
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		fillRow();
	}

	private void fillRow() {
		row.removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Passing null as convertView means each rebuild creates new item views and drops the
			// old ones, so nothing is recycled. An adapter must already be set before this runs.
			row.addView(mAdapter.getView(i, null, row));
		}
	}
}
