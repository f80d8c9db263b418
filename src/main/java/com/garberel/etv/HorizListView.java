package com.garberel.etv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

// Horizontal list: the adapter's cells at their own widths, the first one at offset pixels from the
// left edge. Cells already shown are kept until the adapter's data changes.
public class HorizListView extends AbsHorizListView {
	private ListAdapter adapter;
	private int first;
	private int shownFirst;
	private int offset;
	private boolean dataChanged;
	private boolean clamped;

	private final DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			// Rebuilt at once, so getChildAt gives the new cells right after notifyDataSetChanged.
			dataChanged = true;
			fill();
			requestLayout();
		}

		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if(this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		first = 0;
		offset = 0;
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public int getFirstVisiblePosition() {
		return first;
	}

	// Jumps so that position is the first cell, or as near as the end of the list allows.
	@Override
	public void setSelection(int position) {
		stopScroll();
		first = position;
		offset = 0;
		fill();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		fill();
	}

	@Override
	protected boolean trackMotion(int dx) {
		offset -= dx;
		fill();
		invalidate();
		return !clamped;
	}

	@Override
	protected boolean atStart() {
		return first == 0 && offset == 0;
	}

	@Override
	protected boolean atEnd() {
		int n = getChildCount();
		return n == 0 || (first + n == adapter.getCount() && getChildAt(n - 1).getRight() <= getWidth());
	}

	@Override
	protected int distanceTo(int position) {
		int i = position - first;
		if(i < 0) {
			return Integer.MIN_VALUE / 2;
		}
		if(i >= getChildCount()) {
			return Integer.MAX_VALUE / 2;
		}
		View cell = getChildAt(i);
		if(cell.getLeft() < 0) {
			return cell.getLeft();
		}
		return Math.max(0, cell.getRight() - getWidth());
	}

	// The measured cell of position, taken from cells (shown ones) or made by the adapter.
	private View obtain(SparseArray<View> cells, int position) {
		View cell = cells.get(position);
		if(cell == null) {
			cell = adapter.getView(position, null, this);
			cells.put(position, cell);
		}
		ViewGroup.LayoutParams lp = cell.getLayoutParams();
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		cell.measure(widthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, lp.height));
		return cell;
	}

	// Lays out the cells that meet the visible width, keeping the list within its ends.
	private void fill() {
		if(adapter == null || getWidth() == 0) {
			return;
		}
		int count = adapter.getCount();
		int width = getWidth();
		SparseArray<View> shown = new SparseArray<View>();
		for(int i = 0; i < getChildCount(); i++) {
			shown.put(shownFirst + i, getChildAt(i));
		}
		SparseArray<View> cells = dataChanged ? new SparseArray<View>() : shown.clone();
		dataChanged = false;

		first = Math.max(0, Math.min(first, count - 1));
		clamped = false;
		while(true) {
			// Brings cells in from the left while a gap shows there.
			while(offset > 0 && first > 0) {
				first--;
				offset -= obtain(cells, first).getMeasuredWidth();
			}
			if(offset > 0) {
				offset = 0;
				clamped = true;
			}
			// Drops the cells that went off to the left.
			while(first < count - 1 && offset + obtain(cells, first).getMeasuredWidth() <= 0) {
				offset += obtain(cells, first).getMeasuredWidth();
				first++;
			}
			int right = offset;
			for(int position = first; right < width && position < count; position++) {
				right += obtain(cells, position).getMeasuredWidth();
			}
			// A gap after the last cell pulls the cells back to the right.
			if(right >= width || (first == 0 && offset == 0)) {
				break;
			}
			offset += width - right;
			clamped = true;
		}

		detachAllViewsFromParent();
		int x = offset;
		for(int position = first; x < width && position < count; position++) {
			View cell = obtain(cells, position);
			if(cell == shown.get(position)) {
				attachViewToParent(cell, -1, cell.getLayoutParams());
			}
			else {
				addViewInLayout(cell, -1, cell.getLayoutParams(), true);
			}
			cell.layout(x, 0, x + cell.getMeasuredWidth(), cell.getMeasuredHeight());
			x += cell.getMeasuredWidth();
		}
		for(int i = 0; i < shown.size(); i++) {
			if(shown.valueAt(i).getParent() == null) {
				removeDetachedView(shown.valueAt(i), false);
			}
		}
		shownFirst = first;
		invalidate();
		reportScroll(first, getChildCount(), count);
	}
}
