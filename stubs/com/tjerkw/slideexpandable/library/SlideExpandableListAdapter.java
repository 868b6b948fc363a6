/*
 * Forwards data to the wrapped adapter and keeps each row's open state as a bit keyed by position.
 */
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.BitSet;

/**
 * Small replacement for the slide-expandable list library (not the real one): wraps a
 * ListAdapter; each row starts with its expandable view hidden, and a click on the row's toggle
 * view opens or closes it.
 */
public class SlideExpandableListAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private final int toggleButtonId;
	private final int expandableViewId;
	private final BitSet openRows = new BitSet();

	public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
		this.wrapped = wrapped;
		this.toggleButtonId = toggleButtonId;
		this.expandableViewId = expandableViewId;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public View getExpandToggleButton(View parent) {
		return parent.findViewById(toggleButtonId);
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = wrapped.getView(position, convertView, parent);
		final View expandable = row.findViewById(expandableViewId);
		expandable.setVisibility(openRows.get(position) ? View.VISIBLE : View.GONE);
		getExpandToggleButton(row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRows.flip(position);
				// Switches visibility at once, whereas the library animates expanding and
				// collapsing.
				expandable.setVisibility(openRows.get(position) ? View.VISIBLE : View.GONE);
			}
		});
		return row;
	}
}
