/*
 * Shows 14 days of forecast symbols drawn as icon views over a fixed local base map instead of
 * fetched images. Each frame is one day counted from today's midnight. Symbols are rebuilt from
 * the application's symbol forecasts and from the location set for the current zoom level. Zoom
 * changes reported through updateSymbolLocations either switch level and rebuild or just
 * reposition the icons. Loading, retries and the error view follow the same three-failure pattern
 * as the satellite view.
 */
package com.garberel.etv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikeortiz.touch.TouchImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class ETVSymbolsView extends ETVMapView {
	/**
	 * Zoom level 0, 1 or 2; it selects both the set of symbol locations and the coordinate
	 * divider.
	 */
	private int currentLevel;
	/**
	 * Stays null until the first repaint; updateSymbolLocations does nothing until then.
	 */
	private ArrayList<ETVSymbolImageView> symbolViews;
	
	public ETVSymbolsView (Context context) {
		super(context);
		this.currentLevel = 0;
	}
	
	public ETVSymbolsView (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.currentLevel = 0;
	}
	
	@Override
	protected int getNumMaps() {
		// One frame per day, since getMapDate adds currentHour days to today.
		return 14;
	}

	/*--------------------------------------------------------------------------------------------
	initialize view
	--------------------------------------------------------------------------------------------*/
	@Override
	protected void initView(Context context) {
		myActivity = (ETVMapsActivity) context;
		theApp = (ETVApplication) myActivity.getApplication();
		
		super.initView(context);
		
		// configure zoom view
		TouchImageView mapView = (TouchImageView) findViewById(R.id.map_image);
		mapView.setMaxZoom(4f);
		mapView.setScaledZoom(true);
		// Links the map back to this view; the other settings cap zoom at 4x.
		mapView.setParentView(this);

		// set image resource
		Drawable d = getResources().getDrawable(R.drawable.base_es);
		mapView.setImageDrawable(d);
		
		TextView hourView = (TextView) findViewById(R.id.map_hour);
		hourView.setVisibility(View.INVISIBLE);
		
		TextView dayView = (TextView) findViewById(R.id.map_day);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dayView.getLayoutParams();
		// Negates and doubles the margin, for example 10 becomes -20, moving the day label upward.
		params.topMargin *= -2;
	}

	@Override
	protected void setInitialHour() {
		initialHour = 0;
		currentHour = 0;
	}

	/*--------------------------------------------------------------------------------------------
	geth current map url
	--------------------------------------------------------------------------------------------*/
	@Override
	protected String getMapUrl(int hour) {
		// There is no remote image per frame; the base map is the local drawable set in initView.
		return null;
	}
	
	@Override
	public Date getMapDate() {
		// Today's local midnight moved forward by currentHour days; currentHour 3 gives midnight
		// three days ahead.
		Calendar midnight = new GregorianCalendar();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		midnight.add(Calendar.DAY_OF_MONTH, currentHour);
				
		return midnight.getTime();
	}

	/*--------------------------------------------------------------------------------------------
	init legend view
	--------------------------------------------------------------------------------------------*/
	@Override
	protected void initLegend() {
		ImageView legend = (ImageView) findViewById(R.id.map_legend);
		legend.getLayoutParams().height = 0;
		legend.setVisibility(View.INVISIBLE);
	}

	/*--------------------------------------------------------------------------------------------
	load next map
	--------------------------------------------------------------------------------------------*/
	@Override
	protected void loadNextMap() {
		
	}

	@Override
	public void reloadImage(int retry) {
		TextView dayView = (TextView) findViewById(R.id.map_day);
		// An abbreviated weekday and a two-digit day of the month, upper-cased for the label.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd"); 
		dayView.setText(dateFormatter.format(getMapDate()).toUpperCase());
		repaintSymbols();
	}
	
	private void repaintSymbols() {
		HashMap<String, ArrayList<ETVForecast>> symbols = theApp.getSymbols();
		if (symbols != null) {
			ViewGroup symbolWindow = (ViewGroup) findViewById(R.id.symbol_container);
			// Every repaint removes all previous icons and rebuilds the list, so nothing carries
			// over from an earlier level or day.
			symbolWindow.removeAllViews();
			
			TouchImageView mapView = (TouchImageView) findViewById(R.id.map_image);
			float zoom = mapView.saveScale;
			float[] coords = mapView.getInitialPos();
			this.symbolViews = new ArrayList<ETVSymbolImageView>();
			
			HashMap<String, ETVSymbolLocation> symbolLocations = theApp.getSymbolLocations(currentLevel);
			if (symbolLocations != null) {
				// Level 0 divides by 2, level 1 by 4 and level 2 by 8.
				float zoomDivider;
				if (currentLevel == 0)
					zoomDivider = 2f;
				else if (currentLevel == 1)
					zoomDivider = 4f;
				else
					zoomDivider = 8f;
				
				for (String key : symbolLocations.keySet()) {
					ETVSymbolLocation symbolLocation = symbolLocations.get(key);
					ArrayList<ETVForecast> forecasts = symbols.get(key);
					if (forecasts != null) {
						// currentHour is the day index, so each location's forecast list must hold
						// at least currentHour + 1 entries.
						ETVForecast forecast = forecasts.get(currentHour);
						ETVSymbolImageView symbolView = new ETVSymbolImageView(myActivity);
						String stateName = String.format("m%s", forecast.symbol);
						// The drawable is found by name, "m" followed by the forecast symbol.
						int stateId = getResources().getIdentifier(stateName, "drawable", myActivity.getPackageName());
						symbolView.setImageResource(stateId);
						symbolView.setTag(symbolLocation);
						symbolView.setMapView(mapView);
						symbolView.setMapsView(this);
						this.symbolViews.add(symbolView);
						symbolWindow.addView(symbolView, getSymbolParams(symbolLocation, zoom, coords, zoomDivider));
					}
				}
			}
		}
	}
	
	private FrameLayout.LayoutParams getSymbolParams(ETVSymbolLocation symbolLocation, float zoom, float[] coords, float zoomDivider) {
		DisplayMetrics metrics = myActivity.getApplicationContext().getResources().getDisplayMetrics();
		float mdensity = metrics.density;
		
		// Each icon is 38 by 29 density-independent pixels, anchored top-left.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (38 * mdensity), (int) (29 * mdensity), Gravity.TOP | Gravity.LEFT);
		// Offset, divided by the level divider, doubled and scaled to pixels; level 1 with x = 100
		// and density 2 gives 138 / 4 * 2 * 2 = 138.
		float x = (float) (symbolLocation.x + 38) / zoomDivider * 2 *mdensity; 
		float y = (float) (symbolLocation.y + 29) / zoomDivider * 2 * mdensity;
		TouchImageView mapView = (TouchImageView) findViewById(R.id.map_image);
		// Map coordinates are converted to on-screen coordinates under the current zoom and pan.
		float[] newCoords = mapView.convertCoord(x, y);
		// Subtracting 19dp and 15dp, about half the icon size, centres the icon on the converted
		// point.
		params.leftMargin = (int) (newCoords[0] - 19 * mdensity);
		params.topMargin = (int) (newCoords[1] - 15 * mdensity);
		
		return params;
	}
	
	public void updateSymbolLocations(float zoom, float[] coords) {
		
		if (this.symbolViews != null) {
			int newLevel;
			// Zoom below 1.5 is level 0, below 3 is level 1, and anything higher is level 2; zoom
			// 2.0 gives level 1.
			if (zoom < 1.5)
				newLevel = 0;
			else if (zoom < 3)
				newLevel = 1;
			else
				newLevel = 2;
			
			if (newLevel != this.currentLevel) {
				this.currentLevel = newLevel;
				// A new level needs a different location set, so the icons are rebuilt rather than
				// moved.
				repaintSymbols();
			}
			else {
				float zoomDivider;
				if (currentLevel == 0)
					zoomDivider = 2f;
				else if (currentLevel == 1)
					zoomDivider = 4f;
				else
					zoomDivider = 8f;
				
				for (int i = 0; i < this.symbolViews.size(); i++) {
					ETVSymbolImageView symbolView = this.symbolViews.get(i);
					ETVSymbolLocation symbolLocation = (ETVSymbolLocation) symbolView.getTag();
					symbolView.setLayoutParams(getSymbolParams(symbolLocation, zoom, coords, zoomDivider));
				}
			}
		}
	}
	
	@Override
	public void viewShown() {
		
		super.viewShown();
		
		HashMap<String, ArrayList<ETVForecast>> symbols = theApp.getSymbols();
		// Each show resets retries and requests symbols only when none are loaded yet.
		retries = 0;
		
		if (symbols == null)
			reloadSymbols();
	}
	
	@Override
	public void symbolsLoaded(boolean success) {
		if (success) {
			ProgressBar pb = (ProgressBar) findViewById(R.id.map_loading);
			pb.setVisibility(View.INVISIBLE);
			reloadImage(0);
			// Also resets after success, so a later run of failures again gets three attempts.
			retries = 0;
		}
		else {
			retries++;
			
			// The third consecutive failure shows the error view instead of requesting again.
			if (retries == 3) {
				View error = findViewById(R.id.error_loading_map);
				error.setVisibility(View.VISIBLE);
			}
			else
				reloadSymbols();
		}
	}
	
	/*--------------------------------------------------------------------------------------------
	reload current map
	--------------------------------------------------------------------------------------------*/
	@Override
	public void reloadMap() {
		
		retries = 0;
		View error = findViewById(R.id.error_loading_map);
		error.setVisibility(View.INVISIBLE);
		reloadSymbols();
	}
	
	/*--------------------------------------------------------------------------------------------
	reload symbols
	--------------------------------------------------------------------------------------------*/
	private void reloadSymbols() {
		
		ProgressBar pb = (ProgressBar) findViewById(R.id.map_loading);
		pb.setVisibility(View.VISIBLE);
		
		// Symbols are always requested from level 0.
		int firstLevel = 0;
		theApp.loadSymbols(firstLevel);
	}
}
