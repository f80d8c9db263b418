/*
 * A symbol icon placed over the zoomable map. Touches go to the map first so it can still pan and
 * zoom, and then to a gesture detector. A single tap reads the ETVSymbolLocation stored in the
 * view's tag and stores the map's current date on the parent activity. It then updates the
 * application's current location lookup with that location id and switches to the first tab.
 */
package com.garberel.etv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mikeortiz.touch.TouchImageView;

public class ETVSymbolImageView extends ImageView implements GestureDetector.OnGestureListener {
	ETVMapsActivity myActivity;

	TouchImageView mapView;
	ETVMapView mapsView;
	private GestureDetector gestureScanner;

	public void setMapView(TouchImageView mapView) {
		this.mapView = mapView;
	}
	
	public void setMapsView(ETVMapView mapsView) {
		this.mapsView = mapsView;
	}
	
	public ETVSymbolImageView(Context context) {
		super(context);
		this.myActivity = (ETVMapsActivity) context;
		// Only this constructor sets myActivity and the gesture detector; ETVSymbolsView creates
		// symbols with it.
		gestureScanner = new GestureDetector(this);
	}

	public ETVSymbolImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ETVSymbolImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The map always receives the event, even when the detector consumes it, so pinch and drag
		// over an icon still move the map.
		boolean handle = mapView.onTouchEvent(me);
		return gestureScanner.onTouchEvent(me) || handle;
	}

	/*--------------------------------------------------------------------------------------------
	gesture callbacks
	--------------------------------------------------------------------------------------------*/
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the down event, so the rest of the gesture, including the tap-up,
		// reaches this view.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		ETVSymbolLocation symbolLocation = (ETVSymbolLocation) this.getTag();
		// The parent is the activity that hosts the tabs; the date is set on it before the switch
		// to tab 0.
		ETVMainActivity parent = (ETVMainActivity) myActivity.getParent();
		// Only the id is copied into the new location; x and y stay behind in the tag.
		ETVLocation location = new ETVLocation();
		location.id = symbolLocation.id;
		parent.tabDate = mapsView.getMapDate();
		myActivity.theApp.updateCurrentLocationLookup(location);
		parent.getTabHost().setCurrentTab(0);
		
		return true;
	}
}
