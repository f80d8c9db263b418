/*
 * Shows satellite map frames whose count and timestamps come from the application's list of
 * satellite date strings; before that list loads it reports a single frame. Playback starts on the
 * newest frame, and each frame's image URL joins its date string with the map zone. Showing the
 * view with no dates loaded requests them. A failed load is requested again until the third
 * consecutive failure, which shows the error view instead; reloadMap resets the count and starts
 * over.
 */
package com.garberel.etv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*--------------------------------------------------------------------------------------------
satellite type map view
--------------------------------------------------------------------------------------------*/
public class ETVSatelliteView extends ETVMapView {
	public ETVSatelliteView(Context context) {
		super(context);
	}

	public ETVSatelliteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getNumMaps() {
		ArrayList<String> satelliteDates = theApp.getSatelliteDates();
		// Falls back to 1 frame while the date list is still null.
		return satelliteDates != null ? satelliteDates.size() : 1;
	}

	/*--------------------------------------------------------------------------------------------
	initialize view
	--------------------------------------------------------------------------------------------*/
	@Override
	protected void initView(Context context) {

		myActivity = (ETVMapsActivity) context;
		theApp = (ETVApplication) myActivity.getApplication();

		// The activity and theApp are assigned before super.initView, since getNumMaps and the
		// other overrides here read theApp.
		super.initView(context);
	}

	@Override
	protected void setInitialHour() {
		initialHour = 0;
		// Starts on the last index, so 5 loaded dates give currentHour 4; with no list loaded
		// getNumMaps is 1, giving 0.
		currentHour = getNumMaps() - 1;
	}

	/*--------------------------------------------------------------------------------------------
	geth current map url
	--------------------------------------------------------------------------------------------*/
	@Override
	protected String getMapUrl(int hour) {

		String url = null;

		String zone = myActivity.getMapZone();

		// Only "es" and "eu" are renamed, to "esp" and "eur"; any other zone is used as it is.
		if (zone.equals("es"))
			zone = "esp";
		else if (zone.equals("eu"))
			zone = "eur";

		ArrayList<String> satelliteDates = theApp.getSatelliteDates();
		// Stays null when the dates are not loaded or hour is outside the list. Otherwise the name
		// is <date>_ir_web_<zone>.jpeg.
		if ((satelliteDates != null) && (hour >= 0) && (satelliteDates.size() > hour))
			url = "http://images.forecast.example/".concat(satelliteDates.get(hour)).concat("_ir_web_").concat(zone)
					.concat(".jpeg");

		return url;
	}

	@Override
	public Date getMapDate() {
		Date date;
		ArrayList<String> satelliteDates = theApp.getSatelliteDates();
		// An empty list, or one reloaded shorter than the current position, shows the current time.
		if (satelliteDates == null || currentHour < 0 || currentHour >= satelliteDates.size())
			date = new Date();
		else {
			String satelliteDate = satelliteDates.get(currentHour);
			// Each date string is read as twelve digits: year, month, day, hour and minute; a
			// string that fails to parse falls back to the current time.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmm");
			try {
				date = dateFormatter.parse(satelliteDate);
			} catch (Exception e) {
				date = new Date();
			}
		}
		return date;
	}

	/*--------------------------------------------------------------------------------------------
	init legend view
	--------------------------------------------------------------------------------------------*/
	@Override
	protected void initLegend() {
		ImageView legend = (ImageView) findViewById(R.id.map_legend);
		// Height 0 as well as INVISIBLE, so the hidden legend takes up no layout space.
		legend.getLayoutParams().height = 0;
		legend.setVisibility(View.INVISIBLE);
	}

	@Override
	public void viewShown() {

		super.viewShown();

		ArrayList<String> satelliteDates = theApp.getSatelliteDates();
		// Each time the view is shown, the retry count starts again from zero.
		retries = 0;

		if (satelliteDates == null)
			reloadSatellites();
	}

	@Override
	public void satelliteLoaded(boolean success) {
		if (success) {
			ProgressBar pb = (ProgressBar) findViewById(R.id.map_loading);
			pb.setVisibility(View.INVISIBLE);
			// Success hides the spinner and redraws, passing 0 to reloadImage.
			reloadImage(0);
		} else {
			retries++;

			// Counts consecutive failures: the first and second trigger another request, and the
			// third stops and shows the error view.
			if (retries == 3) {
				View error = findViewById(R.id.error_loading_map);
				error.setVisibility(View.VISIBLE);
			} else
				reloadSatellites();
		}
	}

	/*--------------------------------------------------------------------------------------------
	reload current map
	--------------------------------------------------------------------------------------------*/
	@Override
	public void reloadMap() {
		// Clears the count and the error view before requesting again, so the user gets three
		// fresh attempts.
		retries = 0;
		View error = findViewById(R.id.error_loading_map);
		error.setVisibility(View.INVISIBLE);
		reloadSatellites();
	}

	/*--------------------------------------------------------------------------------------------
	reload satellites
	--------------------------------------------------------------------------------------------*/
	private void reloadSatellites() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.map_loading);
		// The spinner stays visible until satelliteLoaded(true) hides it.
		pb.setVisibility(View.VISIBLE);
		theApp.loadSatellites();
	}
}
