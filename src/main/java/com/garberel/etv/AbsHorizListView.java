package com.garberel.etv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

// A list whose cells run left to right. It scrolls by dragging and flinging, and a tap on a cell
// goes to the adapter's setSelected.
public abstract class AbsHorizListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		public static final int SCROLL_STATE_IDLE = 0;
		public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
		public static final int SCROLL_STATE_FLING = 2;

		// edgeFling: a fling towards an edge the list already stood at when the touch began.
		// toLeft: the finger moved to the left.
		public void onScrollStateChanged(AbsHorizListView view, int scrollState, boolean edgeFling, boolean toLeft);
		public void onScroll(AbsHorizListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private OnScrollListener scrollListener;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private int reportedFirst = -1, reportedVisible = -1, reportedTotal = -1;
	private GestureDetector detector;
	private Scroller scroller;
	private int lastFlingX;
	private int targetPosition = -1;
	private boolean startAtDown, endAtDown;

	// Runs the fling, or the smooth scroll towards targetPosition, a step every 16 ms.
	private final Runnable animator = new Runnable() {
		public void run() {
			boolean more;
			if(targetPosition >= 0) {
				int step = getWidth() / 8 + 1;
				int dx = distanceTo(targetPosition);
				more = dx != 0 && trackMotion(Math.max(-step, Math.min(step, dx)));
				if(!more) {
					targetPosition = -1;
				}
			}
			else {
				more = scroller.computeScrollOffset();
				if(more) {
					int x = scroller.getCurrX();
					more = trackMotion(x - lastFlingX);
					lastFlingX = x;
				}
				if(!more) {
					scroller.forceFinished(true);
					reportScrollState(OnScrollListener.SCROLL_STATE_IDLE, false, false);
				}
			}
			if(more) {
				postDelayed(this, 16);
			}
		}
	};

	public AbsHorizListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				stopScroll();
				startAtDown = atStart();
				endAtDown = atEnd();
				return true;
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if(scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					getParent().requestDisallowInterceptTouchEvent(true);
					reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, false, distanceX > 0);
				}
				trackMotion(Math.round(distanceX));
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean toLeft = velocityX < 0;
				boolean edge = toLeft ? endAtDown && atEnd() : startAtDown && atStart();
				reportScrollState(OnScrollListener.SCROLL_STATE_FLING, edge, toLeft);
				lastFlingX = 0;
				scroller.fling(0, 0, (int)-velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				postDelayed(animator, 16);
				return true;
			}

			public boolean onSingleTapUp(MotionEvent e) {
				int i = 0;
				while(i < getChildCount() && getChildAt(i).getRight() <= e.getX()) {
					i++;
				}
				if(i < getChildCount() && getAdapter() instanceof SelectableBaseAdapter) {
					((SelectableBaseAdapter)getAdapter()).setSelected(getFirstVisiblePosition() + i, getChildAt(i));
				}
				return true;
			}
		});
	}

	// Moves the cells dx pixels to the left (right when negative); false when an end stopped it.
	protected abstract boolean trackMotion(int dx);

	protected abstract boolean atStart();

	protected abstract boolean atEnd();

	// Pixels to scroll until position shows whole; a large value of the right sign when it is not
	// shown.
	protected abstract int distanceTo(int position);

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	// Selection is kept by the SelectableBaseAdapter.
	public void setChoiceMode(int choiceMode) {
	}

	public void smoothScrollToPosition(int position) {
		stopScroll();
		targetPosition = position;
		postDelayed(animator, 16);
	}

	protected void stopScroll() {
		removeCallbacks(animator);
		scroller.forceFinished(true);
		targetPosition = -1;
	}

	protected void reportScroll(int first, int visible, int total) {
		if(scrollListener != null && (first != reportedFirst || visible != reportedVisible || total != reportedTotal)) {
			reportedFirst = first;
			reportedVisible = visible;
			reportedTotal = total;
			scrollListener.onScroll(this, first, visible, total);
		}
	}

	private void reportScrollState(int state, boolean edgeFling, boolean toLeft) {
		if(state != scrollState || edgeFling) {
			scrollState = state;
			if(scrollListener != null) {
				scrollListener.onScrollStateChanged(this, state, edgeFling, toLeft);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The list takes every touch itself; the cells hold nothing to press.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			reportScrollState(OnScrollListener.SCROLL_STATE_IDLE, false, false);
		}
		return true;
	}
}
