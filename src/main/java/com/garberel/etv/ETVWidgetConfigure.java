/*
 * Configures a home-screen widget. It lists every known and marked location in a spinner, and on
 * OK it stores the chosen one for this widget id, asks the provider to redraw the widget and
 * returns RESULT_OK. The result starts as RESULT_CANCELED, so leaving early tells the widget host
 * that configuration was cancelled. The choice lives in selectedLocation, which the spinner
 * callbacks update.
 */
package com.garberel.etv;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ETVWidgetConfigure extends Activity implements
		OnItemSelectedListener {
	/**
	 * Preferences file written by saveLocationPref, with one key per widget id.
	 */
	private static final String PREFS_NAME = "com.garberel.etv.ETVWidgetProvider";
	private ETVApplication theApp;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id; otherwise
	 * onCreate finishes at once.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private ETVLocation selectedLocation = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setResult(RESULT_CANCELED);
		
		theApp = (ETVApplication) getApplication();
		theApp.loadSettings();
		setContentView(R.layout.widget_config_layout);

		HashMap<String,ETVLocation> allLocations = new HashMap<String, ETVLocation>();
		allLocations.putAll(theApp.getLocations());
		// Marked locations are added second, so when both maps share a key the marked entry wins.
		allLocations.putAll(theApp.getMarkedLocations());

		// With no locations, a single placeholder with id "0" fills the spinner and the button
		// reads Cancel; endConfiguration checks for this id before saving.
		if (0 == allLocations.size()) {
			ETVLocation l = new ETVLocation();
			l.city = "No hay localidades";
			l.id = "0";
			allLocations.put("0", l);
			((Button) findViewById(R.id.widget_ok)).setText("Cancel");
		}

		ArrayList<ETVLocation> finalList = new ArrayList<ETVLocation>(
				allLocations.values());
		// Uses ETVLocation's natural ordering, and the first sorted entry becomes the initial
		// selection.
		Collections.sort(finalList);
		selectedLocation = finalList.get(0);
		Spinner spinner = (Spinner) findViewById(R.id.widget_locations);
		ArrayAdapter<ETVLocation> adapter = new ArrayAdapter<ETVLocation>(this,
				android.R.layout.simple_spinner_item, finalList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
	}

	private void endConfiguration() {
		// Saves only when a real location is selected; the activity finishes either way, leaving
		// RESULT_CANCELED in place if nothing was saved.
		if (null != selectedLocation && selectedLocation.id != "0") {
			Context context = getApplicationContext();
			saveLocationPref(context, mAppWidgetId, "location", selectedLocation);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// Asks the provider to redraw this widget once the location is stored.
			ETVWidgetProvider.updateAppWidget(context, appWidgetManager,
					mAppWidgetId);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);
		}
		finish();
	}

	/**
	 * Java-serializes the location, Base64-encodes the bytes and commits them under "ETV" + key +
	 * widget id; key "location" with id 42 gives "ETVlocation42". If any step throws, the
	 * exception is caught and nothing is committed.
	 */
	static void saveLocationPref(Context context, int appWidgetId, String sKey,
			ETVLocation location) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(location);
			byte[] array = baos.toByteArray();
			oos.close();
			baos.close();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Base64OutputStream base64stream = new Base64OutputStream(out, Base64.DEFAULT);

			base64stream.write(array);
			base64stream.close();
			out.close();

			// Base64 output is plain ASCII, so decoding with the default charset keeps it
			// unchanged.
			String objstring = new String(out.toByteArray());
			prefs.putString("ETV" + sKey + appWidgetId, objstring);
			prefs.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Has the public void (View) signature used by click handlers bound from a layout.
	 */
	public void okButtonClicked(View v) {
		endConfiguration();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		selectedLocation = (ETVLocation) parent.getItemAtPosition(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With no selection, endConfiguration finishes without saving.
		selectedLocation = null;
	}
}
