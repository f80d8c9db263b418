package com.garberel.etv;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter with one extra row in front. Position 0 means nothing chosen yet and
 * shows nothingSelectedLayout; position n shows row n - 1 of the wrapped adapter.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {

	private SpinnerAdapter adapter;
	private int nothingSelectedLayout;
	private Context context;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
		this.adapter = adapter;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.context = context;
	}

	public int getCount() {
		return adapter.getCount() + 1;
	}

	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	// Views are never recycled across the two kinds of row, so the wrapped adapter gets null.
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0)
			return LayoutInflater.from(context).inflate(nothingSelectedLayout, parent, false);
		return adapter.getView(position - 1, null, parent);
	}

	// The "nothing chosen" row is left out of the drop-down list as an empty view.
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0)
			return new View(context);
		return adapter.getDropDownView(position - 1, null, parent);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}
}
