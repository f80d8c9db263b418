/*
 * Redraws the standard widgets with a five-day forecast. onStart first gives each widget a view
 * that opens ETVMainActivity when tapped, then reads that widget's stored location and starts a
 * LoadForecastTask for it. Each task downloads and parses the forecast JSON for its location,
 * fills the day slots of a RemoteViews and pushes it to the widget. Tasks share their downloads
 * through loadedForecasts, which is keyed by location id and created anew on each onStart. A
 * successful draw records the city name; a failed one with no recorded city shows a no-connection
 * text and starts this service again for that widget.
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
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ETVWidgetService extends Service {
	private ETVApplication theApp;
	/**
	 * Forecast lists already downloaded in this run, keyed by location id; a task that finds its
	 * id here skips the download.
	 */
	private HashMap<String,ArrayList<ETVForecast>> loadedForecasts;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		theApp = (ETVApplication) getApplication();
        theApp.loadSettings();

		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		loadedForecasts = new HashMap<String, ArrayList<ETVForecast>>();
		
		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),R.layout.widget_layout);

			Intent configIntent = new Intent(getApplicationContext(),ETVMainActivity.class);
			// The widget id is used as the request code so that each widget keeps its own
			// PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would make all widgets
			// share and overwrite a single intent.
			PendingIntent configPendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, configIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_layout, configPendingIntent);

	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
	        // This tap-only view is pushed at once, so the widget opens the app when tapped even
	        // if the download below fails.
	        appWidgetManager.updateAppWidget(widgetId, remoteViews);
			
			ETVLocation location = loadLocationPref(getApplicationContext(), widgetId, "location");
			// Widgets without a readable stored location keep only the tap-to-open view.
			if(location != null){
	        	// Parameters go in as Object in this order, widget id then location, and
	        	// doInBackground reads them by index.
	        	new LoadForecastTask().execute(widgetId, location);
			}
		}

	    stopSelf();
	    super.onStart(intent, startId);
	}

    /**
     * Reads a location written in saveLocationPref's format from this class's preferences file. Any
     * decode or cast failure yields null, and that widget gets no forecast task.
     */
    static ETVLocation loadLocationPref(Context context, int appWidgetId, String key) {
        // Reads this class's PREFS_NAME file, using the same "ETV" + key + widget id form of key
        // that saveLocationPref writes.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stringdata = preferences.getString("ETV" + key + appWidgetId, "{}");
        byte[] bytes = stringdata.getBytes();
        
        if (bytes.length != 0) {
		    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		    // Bytes are Base64-decoded as they are read and then deserialized by the
		    // ObjectInputStream.
		    Base64InputStream input = new Base64InputStream(bais, Base64.DEFAULT);
		    
		    ObjectInput in;
			try {
				in = new ObjectInputStream(input);
				input.close();
			    
			    return (ETVLocation) in.readObject();
			} catch (IOException e) {
				// Data retrieval failed
				return null;
			} catch (ClassNotFoundException e) {
				// Data retrieval failed
				return null;
			} catch (Exception e) {
				// Some other error occurred retrieving the data
				return null;
			}
        }
        return null;
    }

    /**
     * Stores plain text under "ETV" + key + widget id; the task uses key "city" to remember the
     * last location it drew.
     */
    static void saveStringPref(Context context, int appWidgetId, String key, String text) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        preferences.putString("ETV" + key + appWidgetId, text);
        preferences.commit();
    }

    static String loadStringPref(Context context, int appWidgetId, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when the key was never written, which the task treats as a widget that has
        // never shown a forecast.
        return preferences.getString("ETV" + key + appWidgetId, null);
    }
	
	/**
	 * Preferences file used by all three helpers above.
	 */
	private static final String PREFS_NAME = "com.garberel.etv.ETVWidgetProvider";

	
	private class LoadForecastTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// params[0] is the Integer widget id and params[1] the ETVLocation, in the order
			// onStart passes them.
			ETVLocation requestLocation = (ETVLocation) params[1];
			
			ArrayList<ETVForecast> thisLocationForecasts = null;
			if(loadedForecasts.containsKey(requestLocation.id)){
				thisLocationForecasts = loadedForecasts.get(requestLocation.id);
			}
			else{
				// The request path ends in the location id plus ".json"; for example, id "123"
				// ends it in "123.json".
				String url = "http://www.forecast-service.example/api/".concat(requestLocation.id).concat(".json");

				JSONObject json = null;
				try {
					HttpClient client = new DefaultHttpClient();
    			
					HttpGet getRequest = new HttpGet();
    			
					getRequest.setURI(new URI(url));
					// BasicResponseHandler returns the body as a string and throws on a
					// non-success status; any network, URI or parse failure leaves json null.
					String response = client.execute(getRequest,new BasicResponseHandler());
					json = new JSONObject(response);
				} catch (Exception e) {
					// URL could not be processed
				}

				if(json != null){
					try {
						JSONObject weather = json.getJSONObject("weather");
						if(weather != null){
							// Each element of "fc" is one day, whose values are read as strings
							// from its "att" object; a missing key throws.
							JSONArray fc = weather.getJSONArray("fc");
                    	
							// The list exists before the loop, so an exception partway through
							// leaves the days read so far, and that shorter list is still cached
							// and drawn.
							thisLocationForecasts = new ArrayList<ETVForecast>(fc.length());
							for (int i = 0; i < fc.length(); i++) {
								JSONObject day = fc.getJSONObject(i);
								JSONObject att = day.getJSONObject("att");
                        	
								ETVForecast f = new ETVForecast();
                        	
								f.symbol = att.getString("s");
								f.tMax = att.getString("tx");
								f.tMin = att.getString("tn");
								f.rainProb = att.getString("pp");
								f.windDir = att.getString("wn");
								f.windSpeed = att.getString("wsa");
                        	                            	
								thisLocationForecasts.add(f);
							}
						}
					} catch (JSONException je){
						// We've failed to get forecast info
					} catch (Exception e) {
					}
				}
				
				// Only successful downloads are cached, so another widget with the same location
				// tries again.
				if(thisLocationForecasts != null){
					loadedForecasts.put(requestLocation.id, thisLocationForecasts);
				}
			}

			int widgetId = (Integer) params[0];
			RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),R.layout.widget_layout);
        
			if(thisLocationForecasts!=null){
				Intent configIntent = new Intent(getApplicationContext(),ETVMainActivity.class);

				Bundle bundle = new Bundle();
				bundle.putSerializable("com.garberel.etv.location", requestLocation);
				configIntent.putExtras(bundle);

				// This uses the same request code as onStart, so it replaces that widget's earlier
				// tap intent with one carrying the location.
				PendingIntent configPendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, configIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.widget_layout, configPendingIntent);

		    	remoteViews.setTextViewText(R.id.widget_location, requestLocation.city);
		    	remoteViews.setViewVisibility(R.id.widget_today, View.VISIBLE);
		    	
		        Calendar cd = Calendar.getInstance();
		        String[] weekDays = {"D","L","M","X","J","V","S"};  // 0..6 Sunday through Saturday 

		        // Fills five slots, 0..4, starting with today. View ids are found by name, for
		        // example "widget_tmax_2". A list of fewer days leaves the later slots as they were.
		        for(int i=0; i<=4 && i<thisLocationForecasts.size(); i++){
		        	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one;
		        	// for example, Wednesday gives 4, so index 3, "X".
		        	String weekDayStr = weekDays[(cd.get(Calendar.DAY_OF_WEEK)-1)];
		        	int weekDayResId = getResources().getIdentifier("widget_dayweek_".concat(String.valueOf(i)), "id", getPackageName());
		        	remoteViews.setTextViewText(weekDayResId, weekDayStr);
		        	
		        	// The day is padded to two digits, for example 5 becomes "05"; because cd
		        	// moves forward one day per slot, month ends roll over correctly.
		        	String monthDayStr = String.format("%02d", cd.get(Calendar.DAY_OF_MONTH));
		        	int monthDayResId = getResources().getIdentifier("widget_daymonth_".concat(String.valueOf(i)), "id", getPackageName());
		        	remoteViews.setTextViewText(monthDayResId, monthDayStr);
		        	
		        	ETVForecast day = thisLocationForecasts.get(i);
		        	
		        	// Today's slot uses the "w" drawable set and later slots use "sd"; for
		        	// example, symbol "12" gives w12 in slot 0 and sd12 in slot 3.
		        	String stateName = String.format(i==0 ? "w%s" : "sd%s", day.symbol);
		        	int stateDrawableResId = getResources().getIdentifier(stateName,"drawable",getPackageName());
		        	int stateResId = getResources().getIdentifier("widget_state_".concat(String.valueOf(i)), "id", getPackageName());
		        	remoteViews.setImageViewResource(stateResId, stateDrawableResId);
		        	
		        	// The application object formats the temperature and wind text from the raw
		        	// strings.
		        	String maxtStr = theApp.temperature(day.tMax);
		        	int maxtResId = getResources().getIdentifier("widget_tmax_".concat(String.valueOf(i)), "id", getPackageName());
		        	remoteViews.setTextViewText(maxtResId, maxtStr);
		        	
		        	String mintStr = theApp.temperature(day.tMin);
		        	int mintResId = getResources().getIdentifier("widget_tmin_".concat(String.valueOf(i)), "id", getPackageName());
		        	remoteViews.setTextViewText(mintResId, mintStr);
		        	
		        	// Lowercasing with Locale.US keeps the drawable name independent of the device
		        	// language; for example, "NE" gives wne in slot 0 and dne elsewhere.
		        	String windDirName = String.format(i==0 ? "w%s" : "d%s", day.windDir).toLowerCase(Locale.US);
		        	int windDirDrawableResId = getResources().getIdentifier(windDirName,"drawable",getPackageName());
		        	int windDirResId = getResources().getIdentifier("widget_winddir_".concat(String.valueOf(i)), "id", getPackageName());
		        	remoteViews.setImageViewResource(windDirResId, windDirDrawableResId);

		        	String windspeedStr = theApp.windSpeed(day.windSpeed);
		        	int windspeedResId = getResources().getIdentifier("widget_windspeed_".concat(String.valueOf(i)), "id", getPackageName());
		        	remoteViews.setTextViewText(windspeedResId, windspeedStr);
		        	
		        	int dropsResId = getResources().getIdentifier("widget_drops_".concat(String.valueOf(i)),"id",getPackageName());
		        	remoteViews.setViewVisibility(dropsResId, View.VISIBLE);
		        	// The literal %% adds a percent sign, so "40" shows as 40%.
		        	String rainStr = String.format("%s%%", day.rainProb);
		        	int rainResId = getResources().getIdentifier("widget_rain_".concat(String.valueOf(i)), "id", getPackageName());
		        	remoteViews.setTextViewText(rainResId, rainStr);

		        	// Advances one day, so each slot's date labels follow the previous slot's.
		        	cd.add(Calendar.DATE, 1);
		        }
                
		        // This is recorded only after a successful draw, and once present it stops both
		        // the no-connection message and the retry.
		        saveStringPref(getApplicationContext(),widgetId, "city", requestLocation.city);
			}
			else{
				// No forecasts received.
				String city = loadStringPref(getApplicationContext(),widgetId, "city");
				// A widget that has never drawn a forecast shows the message and is retried; one
				// with a recorded city gets neither.
				if(city == null){
					// Place a no-connection message in the widget
					remoteViews.setTextViewText(R.id.widget_location, "Sin conexi\u00f3n");
					
    			    // Start the service again for this widget to retry the update
    			    Context appContext = getApplicationContext();
    			    Intent nServiceIntent = new Intent(appContext.getApplicationContext(),ETVWidgetService.class);
    			    int[] appWidgetIds = { widgetId };
    			    nServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
    			    // Restarts this service for this widget only, which repeats the whole onStart
    			    // path for it, so each failure of this kind starts another attempt.
    			    appContext.startService(nServiceIntent);
				}
			}

	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
	        // Sends the views built above, whichever branch ran.
	        appWidgetManager.updateAppWidget(widgetId, remoteViews);
		    
			return null;
		}
		
	}

}
