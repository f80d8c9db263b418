package com.garberel.etv;

import android.view.View;
import android.widget.BaseAdapter;

// basically a BaseAdapter intended to keep track of which row is selected
public abstract class SelectableBaseAdapter extends BaseAdapter
{
    /**
     * Starts at -1, before any row has been selected.
     */
    protected int selectedItem = -1;

    // allows to set the callback which will be notified when a cell is selected
    // (usually called when a cell is clicked)
	public abstract void setActivity(ETVActivity etvActivity);

    // used to change which cell is currently selected in a list
	public abstract void setSelected(int position, View v);
	
}
