/*
 * Refreshes home-screen weather widgets: onStart reads widget ids from the starting intent, loads
 * each widget's saved location from shared preferences and runs one LoadForecastTask per located
 * widget. Each task fetches that location's forecast as JSON over HTTP, or reuses one already
 * fetched during this start. It then fills a RemoteViews with the first day's values and pushes it
 * through AppWidgetManager. When nothing loads and no city was ever saved for a widget, the task
 * shows an offline text and starts the service again for that widget.
 */
package com.garberel.etv;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Base64InputStream;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ETVWidgetService2x2 extends Service
{
	/**
	 * Preference file used by the three static helpers; each widget's values are stored under keys
	 * like "ETVcity12" for widget 12.
	 */
	private final static String PREFS_NAME = "com.garberel.etv.ETVWidgetProvider2x2";
	private ETVApplication theApp;

	/**
	 * Forecasts keyed by location id, replaced by an empty map on every onStart; only non-null
	 * results are stored, so a failed location is fetched again by the next task that asks for it.
	 */
	private HashMap<String, ArrayList<ETVForecast>> loadedForecasts;

	/**
	 * Expects params[0] as the Integer widget id and params[1] as its ETVLocation, the order used
	 * in onStart; the widget update also happens in the background.
	 */
	private class LoadForecastTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			ETVLocation location = (ETVLocation) params[1];

			ArrayList<ETVForecast> forecasts = null;

			if (loadedForecasts.containsKey(location.id))
			{
				forecasts = loadedForecasts.get(location.id);
			}
			else
			{
				JSONObject response = null;
				String url = "http://www.forecast-service.example/api/".concat(location.id).concat(".json");
				// Any network or JSON failure is swallowed here and leaves response null, which
				// skips the parsing below.
				try
				{
					HttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					request.setURI(new URI(url));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();

					String responseBody = client.execute(request, responseHandler);
					response = new JSONObject(responseBody);
				}
				catch (Exception e)
				{}

				if (response != null)
				{
					try
					{
						JSONObject weatherObj = response.getJSONObject("weather");
						if (weatherObj != null)
						{
							JSONArray fc = weatherObj.getJSONArray("fc");
							// A missing "weather" or "fc" key throws before this line and keeps
							// forecasts null. A missing day attribute throws inside the loop
							// instead, leaving the days parsed so far, which are still cached and
							// shown.
							forecasts = new ArrayList<ETVForecast>(fc.length());
							for (int i = 0; i < fc.length(); i++)
							{
								JSONObject day = fc.getJSONObject(i);
								JSONObject att = day.getJSONObject("att");

								ETVForecast etvDay = new ETVForecast();
								etvDay.symbol = att.getString("s");
								etvDay.tMax = att.getString("tx");
								etvDay.tMin = att.getString("tn");
								etvDay.rainProb = att.getString("pp");
								etvDay.windDir = att.getString("wn");
								etvDay.windSpeed = att.getString("wsa");
								forecasts.add(etvDay);
							}
						}
					}
					catch (JSONException e)
					{
					}
					catch (Exception e)
					{
					}
				}

				if (forecasts != null)
				{
					loadedForecasts.put(location.id, forecasts);
				}
			}

			int appWidgetId = (Integer) params[0];

			RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout2x2);

			if (forecasts != null)
			{
				// Using the widget id as request code with FLAG_UPDATE_CURRENT gives each widget
				// its own pending intent, whose extras are refreshed with the newest location.
				Intent intent = new Intent(getApplicationContext(), ETVMainActivity.class);
				Bundle extras = new Bundle();
				extras.putSerializable("com.garberel.etv.location", location);
				intent.putExtras(extras);
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

				views.setTextViewText(R.id.widget_location, location.city);
				views.setViewVisibility(R.id.widget_today, View.VISIBLE);

				// set the date string
				{
					Calendar cd = Calendar.getInstance();
					String[] dayNames = new String[] { "D", "L", "M", "X", "J", "V", "S" };
					// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 indexes
					// the seven-entry array, e.g. Sunday gives index 0.
					String text = dayNames[cd.get(Calendar.DAY_OF_WEEK) - 1];
					String viewName = "widget_dayweek_0";
					int id = getResources()
							.getIdentifier(viewName, "id", ETVWidgetService2x2.this.getPackageName());
					views.setTextViewText(id, text);
					// Pads the day of month to two digits, so the 5th shows as "05".
					text = String.format("%02d", cd.get(Calendar.DAY_OF_MONTH));
					viewName = "widget_daymonth_0";
					id = getResources().getIdentifier(viewName, "id", ETVWidgetService2x2.this.getPackageName());
					views.setTextViewText(id, text);
				}

				// An empty list leaves the day's slot as it was.
				if (!forecasts.isEmpty())
				{
					// add the state image
					ETVForecast forecast = forecasts.get(0);
					// Resource names are built from forecast codes, e.g. symbol "3" selects
					// drawable "w3"; getIdentifier returns 0 when no such resource exists.
					final String stateName = String.format("w%s", forecast.symbol);
					final int stateDrawableId = getResources().getIdentifier(stateName, "drawable",
							ETVWidgetService2x2.this.getPackageName());
					final String stateViewName = "widget_state_0";
					int id = getResources().getIdentifier(stateViewName, "id", ETVWidgetService2x2.this.getPackageName());
					views.setImageViewResource(id, stateDrawableId);

					// add the max temp
					String text = theApp.temperature(forecast.tMax);
					int tid = getResources()
							.getIdentifier("widget_tmax_0", "id", ETVWidgetService2x2.this.getPackageName());
					views.setTextViewText(tid, text);

					// add the min temp
					text = theApp.temperature(forecast.tMin);
					tid = getResources().getIdentifier("widget_tmin_0", "id", ETVWidgetService2x2.this.getPackageName());
					views.setTextViewText(tid, text);

					// add the wind dir
					final String windDirName = String.format("w%s", forecast.windDir).toLowerCase(Locale.US);
					// Android resource names are lowercase, so a code like "NE" must become "wne";
					// Locale.US keeps the lowering independent of the device language.
					final int windDirDrawableId = getResources()
							.getIdentifier(windDirName, "drawable", ETVWidgetService2x2.this.getPackageName());

					int wid = getResources().getIdentifier("widget_winddir_0", "id", ETVWidgetService2x2.this.getPackageName());
					views.setImageViewResource(wid, windDirDrawableId);

					// add the wind speed text
					text = theApp.windSpeed(forecast.windSpeed);
					wid = getResources().getIdentifier("widget_windspeed_0", "id", ETVWidgetService2x2.this.getPackageName());
					views.setTextViewText(wid, text);

					// enable and add the rain prob label
					int rainImage = getResources()
							.getIdentifier("widget_drops_0", "id", ETVWidgetService2x2.this.getPackageName());
					views.setViewVisibility(rainImage, View.VISIBLE);
					// Appends a literal percent sign, so "40" becomes "40%".
					text = String.format("%s%%", forecast.rainProb);
					int rainLabel = getResources()
							.getIdentifier("widget_rain_0", "id", ETVWidgetService2x2.this.getPackageName());
					views.setTextViewText(rainLabel, text);
				}

				// save the location named in preferences in case we need to
				// update starting from an invalid state later on
				saveStringPref(getApplicationContext(), appWidgetId, "city", location.city);
			}
			else
			{
				// no forecasts, did we have previously some weather content?
				if (loadStringPref(getApplicationContext(), appWidgetId, "city") == null)
				{
					// Reached only when this load failed and no city has ever been saved for the
					// widget, i.e. it has never shown a forecast; this click intent carries no
					// location extras.
					views.setTextViewText(R.id.widget_location, "Sin conexi\u00f3n");

					// clicking on this will just reload the app
					Intent intent = new Intent(getApplicationContext(), ETVMainActivity.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

					// request another update of this widget right away
					final Context context = getApplicationContext();
					final Intent intent2 = new Intent(context.getApplicationContext(), ETVWidgetService2x2.class);
					final int[] identifiers = new int[] { appWidgetId };
					intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, identifiers);
					// Starting the service again with just this widget id runs a fresh onStart
					// with an empty cache, so the fetch is repeated at once and again after each
					// such failure.
					context.startService(intent2);
				}
				else
				{
					// location name already saved, we already have some weather
					// content
				}
			}

			// push the views to the widget
			AppWidgetManager manager = AppWidgetManager.getInstance(ETVWidgetService2x2.this.getApplicationContext());
			// Runs on every path, failures included, so the widget always receives the views built
			// above.
			manager.updateAppWidget(appWidgetId, views);

			return null;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		theApp = (ETVApplication) getApplication();
		theApp.loadSettings();

		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		// cache for current forecasts
		loadedForecasts = new HashMap<String, ArrayList<ETVForecast>>();

		// Widgets whose location preference is missing or unreadable get no task.
		for (int appWidgetId : allWidgetIds)
		{
			// fetch the location for this cell
			ETVLocation location = loadLocationPref(getApplicationContext(), appWidgetId, "location");
			// may still be null if this cell is missing for any reason
			if (location != null)
			{
				new LoadForecastTask().execute(appWidgetId, location);
			}
		}

		// Called as soon as the tasks are queued, without waiting for them to finish.
		stopSelf();
		super.onStart(intent, startId);
	}

	static ETVLocation loadLocationPref(Context context, int appWidgetId, String baseKey)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored value is Base64 text of a serialized ETVLocation. A missing key falls back to
		// "{}", and any failure while decoding or reading the object returns null.
		byte[] serial = prefs.getString("ETV" + baseKey + appWidgetId, "{}").getBytes();
		if (serial.length != 0)
		{
			ByteArrayInputStream byteArray = new ByteArrayInputStream(serial);
			Base64InputStream base64InputStream = new Base64InputStream(byteArray, Base64.DEFAULT);
			ObjectInputStream in;
			try
			{
				in = new ObjectInputStream(base64InputStream);
				base64InputStream.close();
				return (ETVLocation) in.readObject();
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
			return null;
	}

	/**
	 * Uses commit, which writes before returning; here it runs on the task's background thread.
	 */
	static void saveStringPref(Context context, int appWidgetId, String baseKey, String text)
	{
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString("ETV" + baseKey + appWidgetId, text);
		prefs.commit();
	}

	/**
	 * Returns null when the key was never written, which the task reads as the widget never having
	 * shown a forecast.
	 */
	static String loadStringPref(Context context, int appWidgetId, String baseKey)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString("ETV" + baseKey + appWidgetId, null);
	}
}
