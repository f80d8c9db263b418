/*
 * Radar variant of the map view: each frame is one entry in the application's list of radar date
 * strings, which gives both the image URL and the displayed time. When the list is missing,
 * viewShown starts a load and shows the spinner. radarLoaded either starts image loading or
 * retries, and shows an error after three failed attempts in a row; reloadMap resets the count and
 * starts again.
 */
package com.garberel.etv;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ETVRadarView extends ETVMapView {

    public ETVRadarView(Context context) {
        super(context);
    }
    public ETVRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    
    @Override
    protected int getNumMaps() {
		// A missing list still reports one slot, so the parent view always has a frame position to
		// work with.
		ArrayList<String> dates = theApp.getRadarDates();
		int size;
		if (dates != null) {
			size = dates.size();
		} else {
			size = 1;
		}
		return size;
	}


	@Override
    protected void initView(Context context) {
		myActivity = (ETVMapsActivity) context;
		theApp = (ETVApplication) myActivity.getApplication();   
		super.initView(context);
	}

	@Override
	protected void setInitialHour () {
		initialHour = 0;
		// Starts on the last entry of the date list.
		currentHour = getNumMaps() - 1;
	}
	
	@Override
	protected String getMapUrl(int hour) {
		ArrayList<String> dates = theApp.getRadarDates();
		String url;
		// No url for a position outside the list, as while the dates are not loaded.
		if (dates == null || hour < 0 || hour >= dates.size()) {
			url = null;
		}
		else {
			String date = dates.get(hour);
			// The date string is split after its first eight characters and the next four, with a
			// fixed infix between the parts.
			url = "http://public.weather-app.example/radar_android/".concat(date.substring(0, 8)).concat("_r01g").concat(date.substring(8, 12)).concat(".jpg");
		}
		return url;
	}

	@Override
	public Date getMapDate() {
		ArrayList<String> dates = theApp.getRadarDates();
		Date date;
		// An empty list, or one reloaded shorter than the current position, shows the current time.
		if (dates == null || currentHour < 0 || currentHour >= dates.size()) {
			date = new Date();
		}
		else {
			String radarDate = dates.get(currentHour);
		    // Each date string is read as yyyyMMddHHmm in GMT and shown 20 minutes (1,200,000 ms)
		    // earlier; a string that won't parse shows the current time.
		    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmm");
		    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		    try {
		    	date = dateFormatter.parse(radarDate);
		    	date.setTime(date.getTime() - 20 * 60 * 1000);
		    } catch (Exception e) {
		    	date = new Date();
		    }
		}
		return date;
	}

	@Override
	protected void initLegend() {
		ImageView mapLegend;

		mapLegend = (ImageView) findViewById(R.id.map_legend);
		Display display = myActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		// Keeps the legend at a 320:24 width-to-height ratio, e.g. a 1080-pixel-wide screen gives
		// 1080 * 24 / 320 = 81 pixels.
		int newHeight = width * 24 / 320;
		mapLegend.getLayoutParams().height = newHeight;
		mapLegend.setImageDrawable(myActivity.getResources().getDrawable(R.drawable.leyenda_radar));
	}   

	@Override
	public void viewShown() {
		super.viewShown();
		ArrayList<String> dates = theApp.getRadarDates();
		// Each showing starts with a fresh retry count.
		retries = 0;
		if (dates == null) {
			//cargar radar (spinner)
			reloadRadar();
		} 
	}  

	@Override
	public void radarLoaded(boolean success) {
		if (success) {
			//Ocultar el spinner
			ProgressBar spinner = (ProgressBar) findViewById(R.id.map_loading);
			spinner.setVisibility(View.INVISIBLE);
			//Lanzar la carga de las imagenes
			reloadImage(0);
		} else {
			//Mensaje de error tras 3 intentos
			retries++;
			// retries counts failures since the last reset, so the error appears on the third one;
			// earlier failures load again.
			if (retries == 3) {
				View error = findViewById(R.id.error_loading_map);
				error.setVisibility(View.VISIBLE);
			} else {
				reloadRadar();
			}
		}
	}  

	@Override
	public void reloadMap() {
		// A manual reload clears the count and hides the error before loading again.
		retries = 0;
		View error = findViewById(R.id.error_loading_map);
		error.setVisibility(View.INVISIBLE);
		reloadRadar();
	}
	
	private void reloadRadar() {
		//cargar radar (spinner)
		ProgressBar spinner = (ProgressBar) findViewById(R.id.map_loading);
		spinner.setVisibility(View.VISIBLE);
		theApp.loadRadar();
	}
}
