package com.garberel.etv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;

// this class is used to catch onTouch events so that we can
// intercept them separately
public class FlingableView extends TableLayout
{

	public FlingableView(Context context) {
		super(context);
	}
	
	public FlingableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Stays null until setOnTouchListener is called, and onInterceptTouchEvent calls it unchecked.
     */
    View.OnTouchListener listener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	// The listener sees every touch passing through this layout, including those aimed at
    	// child views.
    	listener.onTouch(this, event);
    	// Returning false never takes the gesture away from the children.
    	return false;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        listener = l;
        super.setOnTouchListener(l);
    }

}
