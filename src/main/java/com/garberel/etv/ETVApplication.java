/*
 * Acts as the process-wide store and loader for the weather app: it downloads forecasts, videos,
 * sports and ski data, map frames and symbol layers, parses the JSON into model objects, and keeps
 * them in fields that activities and map views read through getters. Each loader starts an
 * AsyncTask that fetches JSON on a worker thread. Its onPostExecute then calls a handler here on
 * the main thread, which rebuilds the matching field and, for most loaders, calls registered
 * listeners with a success flag. Saved locations, settings and the selected tab are written to and
 * read from one private file as serialized objects. The current location comes from a picked or
 * looked-up location, or from the system location manager followed by a nearby-place query.
 */
package com.garberel.etv;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.comscore.analytics.comScore;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so the location manager can deliver fixes straight to
 * onLocationChanged; the three provider-status callbacks do nothing.
 */
public class ETVApplication extends Application implements LocationListener {
	// Core objects
	private ArrayList<ETVForecast> forecasts;
	/**
	 * Hour slots starting at the one that covers the current time. They merge the 6-, 3- and
	 * 1-hour series and are rebuilt on each forecast load.
	 */
	private ArrayList<ETVHourForecast> hourForecasts;
	private ArrayList<ETVVideo> videos;
	/**
	 * Every location that has been made current, keyed by its id; a later location with the same
	 * id replaces the earlier one. Saved by saveSettings.
	 */
	private HashMap<String, ETVLocation> locations;
	/**
	 * Locations the user marked, keyed by id; addMarkedLocation keeps the first entry for an id.
	 */
	private HashMap<String, ETVLocation> markedLocations;
	/**
	 * Per map key, a list of forecasts in which only symbol is filled. It accumulates across
	 * symbol levels and is never cleared here.
	 */
	private HashMap<String, ArrayList<ETVForecast>> symbols;
	private ArrayList<String> videoCategories;
	private ArrayList<String> videoTags;
	private ArrayList<String> satelliteDates;
	private ArrayList<String> radarDates;
	/**
	 * League display name, then round name, then matches sorted by start time; TreeMap keeps both
	 * name levels in alphabetical order.
	 */
	private TreeMap<String, TreeMap<String, ArrayList<ETVFootballForecast>>> footballLeagues;
	private TreeMap<String, TreeMap<String, ArrayList<ETVMotorForecast>>> motorCompetitions;
	private TreeMap<String, TreeMap<String, ETVSkiSpot>> skiRanges;
	/**
	 * Map level (0 to 2), then spot id, then pixel position. loadSettings treats anything other
	 * than exactly three levels as incomplete and refetches all of them.
	 */
	private HashMap<Integer, HashMap<String, ETVSymbolLocation>> symbolLocations;
	/**
	 * Level whose symbol-location file is being fetched. It is shared between
	 * symbolLocationsLoaded and the background task that builds the URL from it.
	 */
	private Integer symbolLevel;
	private ETVSettings settings;
	private Integer selectedTab = 0;
	private ETVLocation currentLocation;
	private LocationManager locationManager;
	/**
	 * Best system fix found so far; null means none yet, which the 10-second timeout checks.
	 */
	private Location systemLocation;
	/**
	 * Cleared by stopSystemLocation so that a nearby-place reply arriving afterwards is ignored by
	 * locationLoaded.
	 */
	private boolean useSystemLocation;
	private boolean interstitialShown;
	private boolean videoAdShown;
	
	// Listeners
	private ArrayList<ETVActivity> forecastListeners;
	private ArrayList<ETVActivity> locationUpdateListeners;
	private ArrayList<ETVActivity> videosUpdateListeners;
	private ArrayList<ETVActivity> otherUpdateListeners;
	private ArrayList<ETVMapView> mapUpdateListeners;
	
	// Flag
	private boolean footballLoaded;
	/**
	 * Each Loaded flag says its feed has answered, and the matching OK flag says it parsed.
	 * otherLoaded waits for all three Loaded flags.
	 */
	private boolean footballLoadedOK;
	private boolean motorLoaded;
	private boolean motorLoadedOK;
	private boolean skiLoaded;
	private boolean skiLoadedOK;
	
	// Constants
	private static final int DESIRED_ACCURACY = 10000;
	
	public ArrayList<ETVForecast> getForecasts() {
		return forecasts;
	}
	
	public ArrayList<ETVHourForecast> getHourForecasts() {
		return hourForecasts;
	}
	
	public void setForecasts(ArrayList<ETVForecast> theForecasts) {
		forecasts = theForecasts;
	}
	
	public void setHourForecasts(ArrayList<ETVHourForecast> theHourForecasts) {
		hourForecasts = theHourForecasts;
	}
	
	public ArrayList<ETVVideo> getVideos() {
		return videos;
	}
	
	public HashMap<String, ETVLocation> getLocations() {
		return locations;
	}
	
	public HashMap<String, ETVLocation> getMarkedLocations() {
		return markedLocations;
	}
	
	/**
	 * Returns null for a level whose locations have not been loaded yet.
	 */
	public HashMap<String, ETVSymbolLocation> getSymbolLocations(Integer level) {
		return symbolLocations.get(level);
	}
	
	public HashMap<String, ArrayList<ETVForecast>> getSymbols() {
		return symbols;
	}
	
	public ArrayList<String> getVideoCategories() {
		return videoCategories;
	}
	
	public ArrayList<String> getVideoTags() {
		return videoTags;
	}
	
	public ArrayList<String> getSatelliteDates() {
		return satelliteDates;
	}
	
	public ArrayList<String> getRadarDates() {
		return radarDates;
	}
	
	public TreeMap<String, TreeMap<String, ArrayList<ETVFootballForecast>>> getFootballLeagues() {
		return footballLeagues;
	}
	
	public TreeMap<String, TreeMap<String, ArrayList<ETVMotorForecast>>> getMotorCompetitions() {
		return motorCompetitions;
	}
	
	public TreeMap<String, TreeMap<String, ETVSkiSpot>> getSkiRanges() {
		return skiRanges;
	}
	
	public ETVSettings getSettings() {
		return settings;
	}
	
	public boolean isInterstitialShown() {
		return interstitialShown;
	}
	
	public void setInterstitialShown(boolean shown) {
		interstitialShown = shown;
	}
	
	public boolean isVideoAdShown() {
		return videoAdShown;
	}
	
	public void setVideoAdShown(boolean shown) {
		videoAdShown = shown;
	}
	
	public Integer getSelectedTab() {
		return selectedTab;
	}
	
	public void setSelectedTab(Integer tab) {
		selectedTab = tab;
	}
	
	/**
	 * Order matters here. The listener lists must exist before any task finishes, and loadSettings
	 * must run before preloadMaps because preloadMaps reads settings.map. Task callbacks run on
	 * the main thread only after onCreate returns.
	 */
	@Override
	public void onCreate() {
		comScore.setAppContext(getApplicationContext());
		comScore.Start();
		
		interstitialShown = false;
		videoAdShown = false;
		
		forecastListeners = new ArrayList<ETVActivity>();
		videosUpdateListeners = new ArrayList<ETVActivity>();
		locationUpdateListeners = new ArrayList<ETVActivity>();
		otherUpdateListeners = new ArrayList<ETVActivity>();
		mapUpdateListeners =  new ArrayList<ETVMapView>();
		
		// Loading settings may also start the symbol-location chain if the saved data lacks any of
		// the three levels.
		loadSettings();
		loadVideos();
		
		// Preload maps
		preloadMaps();
		
		loadOther();
	}
	
	/**
	 * Overwrites the private settings file with five objects in a fixed order. Any I/O failure is
	 * swallowed, which leaves the file partly written or absent.
	 */
	public void saveSettings() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = openFileOutput("settings.dat", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			
			// loadSettings reads these five objects back in exactly this order, so any change must
			// be made in both methods.
			oos.writeObject(locations);
			oos.writeObject(markedLocations);
			oos.writeObject(symbolLocations);
			oos.writeObject(settings);
			oos.writeObject(selectedTab);
		} catch (FileNotFoundException x) {
		} catch (IOException x) {
		} finally {
			try {
				// The object stream is closed first so that its buffered bytes are flushed into
				// the file stream before that stream closes.
				if (oos != null)
					oos.close();
				if (fos != null)
					fos.close();
			} catch (Exception x) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Restores the state written by saveSettings. A missing or unreadable file, or one from an
	 * older layout, is not an error: the fields that could not be read fall back to defaults in
	 * the finally block.
	 */
	@SuppressWarnings("unchecked")
	public void loadSettings() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		// These fields are nulled first so that a read that fails part-way leaves null for the
		// remaining fields, and the defaults below then fill them.
		locations = null;
		markedLocations = null;
		symbolLocations = null;
		settings = null;
		
		try {
			fis = openFileInput("settings.dat");
			ois = new ObjectInputStream(fis);

			locations = (HashMap<String, ETVLocation>)ois.readObject();
			markedLocations = (HashMap<String, ETVLocation>)ois.readObject();
			symbolLocations = (HashMap<Integer, HashMap<String, ETVSymbolLocation>>)ois.readObject();
			settings = (ETVSettings)ois.readObject();
			selectedTab = (Integer)ois.readObject();
		} catch (FileNotFoundException x) {
		} catch (IOException x) {
		} catch (ClassNotFoundException x) {
		} finally {
			try {
				if (ois != null)
					ois.close();
				if (fis != null)
					fis.close();
				
				// Defaults give empty location maps and a fresh ETVSettings. Tab 0 is used when
				// the stored tab was null.
				if (locations == null)
					locations = new HashMap<String, ETVLocation>();
				
				if (markedLocations == null)
					markedLocations = new HashMap<String, ETVLocation>();
				
				// Starts at level 0 and lets symbolLocationsLoaded walk levels 0, 1 and 2 in turn.
				if (symbolLocations == null || symbolLocations.size() != 3)
				{
					symbolLevel = 0;
					loadSymbolLocations();
				}
				
				if (settings == null)
					settings = new ETVSettings();
				
				if (selectedTab == null)
					selectedTab = 0;
			} catch (Exception x) {
				
			}
		}
	}
	
	// Starts the forecasts update
	public void loadForecasts() {
		// With no current location the task returns null at once, so forecast listeners are told
		// the load failed.
		new LoadForecastsTask().execute();
	}
	
	/**
	 * Registration simply appends to the list, so an activity added twice is called twice.
	 */
	public void addForecastListener(ETVActivity activity) {
		forecastListeners.add(activity);
	}
	
	public void addVideosUpdatesListener(ETVActivity activity) {
		videosUpdateListeners.add(activity);
	}
	
	public void addLocationUpdatesListener(ETVActivity activity) {
		locationUpdateListeners.add(activity);
	}
	
	public void addOtherUpdatesListener(ETVActivity activity) {
		otherUpdateListeners.add(activity);
	}
	
	public void addMapUpdatesListener(ETVMapView mapView) {
		mapUpdateListeners.add(mapView);
	}
	
	// Forecasts loaded from the server
	public void forecastsLoaded(JSONObject json) {
		// Builds the daily list, then the hourly list trimmed to the current slot, then links each
		// day to its first hour index. Listeners are called even when json is null or parsing
		// throws; success is false in both cases.
		boolean success = false;
		if (json != null) {
			try {
				// org.json getters throw JSONException for a missing key rather than returning
				// null, so a missing section ends up in the catch and is reported as a failure.
				JSONObject weather = json.getJSONObject("weather");
				JSONObject info = json.getJSONObject("att");
				
				if (weather != null) {
					JSONArray fc = weather.getJSONArray("fc");
					// The previous list is replaced before parsing, so a failure part-way leaves a
					// partial list in place.
					forecasts = new ArrayList<ETVForecast>(fc.length());
					success = true;
					
					for (int i = 0; i < fc.length(); i++) {
						JSONObject dayFc = fc.getJSONObject(i);
						JSONObject day = dayFc.getJSONObject("att");
						
						ETVForecast forecast = new ETVForecast();
						
						String dateString = day.getString("dt");
						// Dates are parsed in the device's default time zone. The hour list later
						// compares against "now" using that zone too.
						SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
						forecast.day = dateFormatter.parse(dateString);
						forecast.symbol = day.getString("s");
						forecast.tMax = day.getString("tx");
						forecast.tMin = day.getString("tn");
						forecast.rainProb = day.getString("pp");
						forecast.windDir = day.getString("wn");
						forecast.windSpeed = day.getString("wsa");
						forecast.rise = day.getString("rise");
						forecast.set = day.getString("set");
						// -1 marks a day that has no hour slot yet; days still at -1 are removed
						// at the end.
						forecast.hourStart = -1;
						
						forecasts.add(forecast);
					}
					
					
					
					// Keyed by the raw "yyyy-MM-dd HH:mm" text. With that zero-padded format,
					// string order equals time order, so values() comes out chronological.
					TreeMap<String, ETVHourForecast> forecastsByTime = new TreeMap<String, ETVHourForecast>();
					
					// Coarse series go in first. A 3-hour or 1-hour entry with the same timestamp
					// then overwrites the 6-hour one, so the finest resolution wins for each time.
					fc = weather.getJSONArray("fc6h");
					addHourForecasts(fc, forecastsByTime, 6);
					fc = weather.getJSONArray("fc3h");
					addHourForecasts(fc, forecastsByTime, 3);
					fc = weather.getJSONArray("fc1h");
					addHourForecasts(fc, forecastsByTime, 1);
					
					// get(0) below throws on an empty merged set, and the outer catch then reports
					// failure.
					ArrayList<ETVHourForecast> theForecasts = new ArrayList<ETVHourForecast>(forecastsByTime.values());
					
					// Shift every hour forecast to the previous hour slot
					ETVHourForecast aForecast = theForecasts.get(0);
					
					// Calculate the new date for the first hour
					Calendar calendar = Calendar.getInstance();
					// The first slot gets its own time minus one hour, because there is no earlier
					// slot to inherit from.
					calendar.setTime(aForecast.hour);
					calendar.add(Calendar.HOUR, -1);
					
					Date lastHour = calendar.getTime();
					
					// Each forecast takes the previous forecast's time. For example, slots at
					// 10:00, 11:00 and 12:00 become 09:00, 10:00 and 11:00, so each is labelled
					// with the start of the period it ends.
					for (ETVHourForecast forecast : theForecasts) {
						Date currentHour = forecast.hour;
						forecast.hour = lastHour;
						lastHour = currentHour;
					}
					
					// Decide if we need to adjust the time zone
					int localOffset = calendar.get(Calendar.ZONE_OFFSET);
					// ZONE_OFFSET is the raw offset without daylight saving. localOffset comes
					// from the calendar's default zone before the location's "tz" zone is applied.
					TimeZone timezone = TimeZone.getTimeZone(info.getString("tz"));
					calendar.setTimeZone(timezone);
					int remoteOffset = calendar.get(Calendar.ZONE_OFFSET);
					
					// "now" is moved into the forecast location's clock. With a local offset of +0
					// and a remote offset of +1h, 10:30 local becomes 11:30 for the comparison
					// below.
					Date now = new Date();
					now.setTime(now.getTime() + remoteOffset - localOffset);

					// Ends at the index of the last slot not after "now", which is the slot
					// covering the current time. For slots 09, 10 and 11 with now 10:30, it stops
					// at 11 and the index is 1.
					int firstForecast = -1;
					for (ETVHourForecast forecast : theForecasts) {
						if (forecast.hour.after(now))
							break;
						firstForecast++;
					}
					
					// If every slot is after "now", the loop leaves -1, so the list starts from
					// its first slot.
					if (firstForecast == -1)
						firstForecast = 0;
					
					// A new list is built instead of trimming theForecasts in place, so the slots
					// before the current one are simply left out.
					hourForecasts = new ArrayList<ETVHourForecast>();
					for (int i = firstForecast; i < theForecasts.size(); i++) {
						hourForecasts.add(theForecasts.get(i));
					}
					
					// Walks the hour slots and, at each change of day-of-month, stores the slot
					// index in the next daily forecast's hourStart. This assumes the daily list
					// starts on the same day as the first kept hour slot.
					int day = 0;
					int hour = 0;
					String oldDay = null;
					
					for (ETVHourForecast forecast : hourForecasts) {
						// Only the day-of-month is compared, which is enough because the slots are
						// consecutive and never skip a whole month.
						SimpleDateFormat dateFormatter = new SimpleDateFormat("dd");
						String newDay = dateFormatter.format(forecast.hour);
						
						if (!newDay.equals(oldDay)) {
							oldDay = newDay;
							forecast.dayStart = true;
							
							// If the hour slots cover more days than the daily list, get throws;
							// the generic catch reports this as failure.
							ETVForecast dayForecast = forecasts.get(day);
							dayForecast.hourStart = hour;
							day++;
						} else {
							forecast.dayStart = false;
						}
						
						hour++;
					}
					
					// Remove days without hour forecasts
					Iterator<ETVForecast> dayIterator = forecasts.iterator();
					// Removes the days at the end, and at the start, that got no hour slot.
					// Afterwards every remaining day has hourStart >= 0, which dayForHour relies
					// on.
					while (dayIterator.hasNext())
						if (dayIterator.next().hourStart == -1)
							dayIterator.remove();
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		// Listeners are always called, whatever the outcome, so the UI can stop waiting.
		for (ETVActivity activity : forecastListeners)
			activity.forecastLoaded(success);
	}
	
	/**
	 * Parses one hourly series and tags each entry with its slot length in hours. The first
	 * exception stops the loop silently, so the entries already added stay in the map and the rest
	 * of the series is lost.
	 */
	private void addHourForecasts(JSONArray fc,
			TreeMap<String, ETVHourForecast> forecastsByTime, int hours) {
		
		try {
			for (int i = 0; i < fc.length(); i++) {
				JSONObject dayFc = fc.getJSONObject(i);
				JSONObject hour = dayFc.getJSONObject("att");
				
				ETVHourForecast forecast = new ETVHourForecast();
				
				String dateString = hour.getString("dt");
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				forecast.hour = dateFormatter.parse(dateString);
				forecast.symbol = hour.getString("s");
				forecast.t = hour.getString("t");
				forecast.tApp = hour.getString("tf");
				forecast.rainAmount = hour.getString("pr");
				forecast.windDir = hour.getString("wn");
				forecast.windSpeed = hour.getString("ws");
				forecast.pressure = hour.getString("p");
				forecast.humidity = hour.getString("rh");
				forecast.hours = hours;
				
				// Uses the same "dt" text as the key for all series; this is what lets finer
				// series replace coarser ones.
				forecastsByTime.put(hour.getString("dt"), forecast);
			}
		} catch (Exception x) {
			
		}
	}

	/**
	 * Returns the index of the last day whose first hour slot is at or before the given slot. For
	 * example, with hourStart values 0, 14 and 38, slot 20 gives day 1. Returns 0 when there are
	 * no forecasts or nothing matches.
	 */
	public int dayForHour(int hour) {
		if (forecasts != null)
			for (int i = forecasts.size() - 1; i >= 0; i--) {
				ETVForecast forecast = forecasts.get(i);
				if (hour >= forecast.hourStart)
					return i;
			}
		
		return 0;
	}
	
	/**
	 * Clears the lists first, so readers see null until videosLoaded rebuilds them. videoTags is
	 * not cleared and keeps its old contents until then.
	 */
	public void loadVideos() {
		videos = null;
		videoCategories = null;
		new LoadVideosTask().execute();
	}
	
	/**
	 * Fills videos from the "videos" part and the category and tag lists from the "categories"
	 * part of the wrapper JSON built by LoadVideosTask.
	 */
	public void videosLoaded(JSONObject json) {
		boolean success = false;
		if (json != null) {
			try {
				JSONObject videoData = json.getJSONObject("videos");
				
				if (videoData != null) {
					JSONArray videoList = videoData.getJSONArray("d");
					
					if (videoList != null) {
						videos = new ArrayList<ETVVideo>(videoList.length());
						
						for (int i = 0; i < videoList.length(); i++) {
							JSONObject videoUnit = videoList.getJSONObject(i);
							
							ETVVideo video = new ETVVideo();
							String dateString = videoUnit.getString("dt");
							SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
							video.day = dateFormatter.parse(dateString);
							video.description = videoUnit.getString("t");
							video.presenter = videoUnit.getString("w");
							video.id = videoUnit.getString("tn");
							String keywordList = videoUnit.getString("k");
							video.keywords = new ArrayList<String>();
							// Splits on commas and trims the whitespace around each one, so "rain
							// , snow" gives "rain" and "snow".
							video.keywords.addAll(Arrays.asList(keywordList.split("\\s*,\\s*")));
							video.videoUrl = videoUnit.getString("vu");
							video.thumbnailUrl = videoUnit.getString("tu");
							
							videos.add(video);
						}
						
						JSONArray categories = json.getJSONArray("categories");
						
						if (categories != null) {
							// Success requires the categories too. If only the video list parses,
							// videos is set but listeners are told it failed.
							success = true;
							
							videoCategories = new ArrayList<String>();
							videoTags = new ArrayList<String>();
							// The all-videos entry pairs with an empty tag, so videoCategories and
							// videoTags stay index-aligned: category i uses tag i.
							videoCategories.add("Todos los v\u00eddeos");
							videoTags.add("");
							
							for (int i = 0; i < categories.length(); i++) {
								JSONArray category = categories.getJSONArray(i);
								videoCategories.add(category.getString(0));
								videoTags.add(category.getString(1));
							}
						}
					}
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		for (ETVActivity activity : videosUpdateListeners)
			activity.videosLoaded(success);
	}
	
	/**
	 * Resets all six flags, then starts the three feeds in parallel. Each handler sets its own
	 * pair of flags and calls otherLoaded, which waits for all three.
	 */
	public void loadOther() {
		footballLoaded = false;
		footballLoadedOK = false;
		motorLoaded = false;
		motorLoadedOK = false;
		skiLoaded = false;
		skiLoadedOK = false;
		
		new LoadFootballTask().execute();
		new LoadMotorTask().execute();
		new LoadSkiTask().execute();
	}
	
	/**
	 * Groups matches by league name, then by round, each sorted by kick-off. The "tr" object maps
	 * the league code in column 0 of "l" to a display name.
	 */
	public void footballLoaded(JSONObject json) {
		boolean success = false;
		if (json != null) {
			try {
				JSONArray footballList = json.getJSONArray("d");
				JSONObject leagueNames = json.getJSONObject("tr");
				
				if (footballList != null) {
					success = true;
					footballLeagues = new TreeMap<String, TreeMap<String, ArrayList<ETVFootballForecast>>>();
					
					for (int i = 0; i < footballList.length(); i++) {
						JSONObject match = footballList.getJSONObject(i);
						JSONObject weather = null;
						// The weather block is optional. It is used only when "f" holds an object,
						// so a match with a different value there keeps null weather fields.
						if (match.has("f")) {
							if (match.get("f") instanceof JSONObject)
								weather = match.getJSONObject("f");
						}
						JSONArray location = match.getJSONArray("l");
						
						String leagueName = location.getString(0);
						// A code missing from "tr" throws, which aborts the whole feed as a
						// failure.
						leagueName = leagueNames.getString(leagueName);

						TreeMap<String, ArrayList<ETVFootballForecast>> league = footballLeagues.get(leagueName);
						
						if (league == null) {
							league = new TreeMap<String, ArrayList<ETVFootballForecast>>();
							footballLeagues.put(leagueName, league);
						}
						
						String roundName = location.getString(1);
						
						// Purely numeric round names get a prefix; for example "5" becomes
						// "Jornada 5". Other names are left unchanged.
						try {
							Integer.valueOf(roundName);
							roundName = "Jornada ".concat(roundName);
						} catch (NumberFormatException e) {
						}

						ArrayList<ETVFootballForecast> round = league.get(roundName);
						
						if (round == null) {
							round = new ArrayList<ETVFootballForecast>();
							league.put(roundName, round);
						}

						ETVFootballForecast forecast = new ETVFootballForecast();
						
						SimpleDateFormat dateFormatter;
						String dateString;

						// An empty time in column 3 means only the date is known, so the date-only
						// pattern is used and the time is midnight.
						if (location.getString(3).equals("")) {
							dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
							dateString = location.getString(2);
						} else {
							dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							dateString = location.getString(2).concat(" ").concat(location.getString(3));
						}
						
						Date date = dateFormatter.parse(dateString);
						
						forecast.datetime = date;
						// Football keeps a single time, so localDatetime is the same Date object
						// as datetime.
						forecast.localDatetime = date;
						
						if (weather != null) {
							forecast.symbol = weather.getString("s");
							
							// Some blocks carry point values ("t", "ws") and others daily ones
							// ("tx", "wsa"); the point value is used when present.
							if (weather.has("t"))
								forecast.t = weather.getString("t");
							else
								forecast.t = weather.getString("tx");
							forecast.rainAmount = weather.getString("pr");
							
							if (weather.has("ws"))
								forecast.windSpeed = weather.getString("ws");
							else
								forecast.windSpeed = weather.getString("wsa");
							forecast.windDir = weather.getString("wn");
						}
						
						forecast.venue = location.getString(6);
						forecast.location = match.getString("i");
						forecast.team1 = location.getString(4);
						forecast.team2 = location.getString(5);
						forecast.team1Img = location.getString(12);
						forecast.team2Img = location.getString(13);
						
						// Inserts before the first match that starts later, which keeps the round
						// sorted. Equal times go after the existing entries, so feed order is kept
						// among ties. For example, inserting 18:00 into [16:00, 20:00] gives
						// [16:00, 18:00, 20:00].
						boolean inserted = false;
						
						for (int pos = 0; pos < round.size(); pos++) {
							ETVFootballForecast roundForecast = round.get(pos);
							if (forecast.datetime.getTime() < roundForecast.datetime.getTime()) {
								round.add(pos, forecast);
								inserted = true;
								break;
							}
						}
							
						if (!inserted)
							round.add(forecast);
					}
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		// Flags are set even on failure so otherLoaded can finish the group.
		footballLoaded = true;
		footballLoadedOK = success;
		otherLoaded();
	}

	/**
	 * Same structure as footballLoaded, grouped by competition and race. Here datetime and
	 * localDatetime are built from two different time columns.
	 */
	public void motorLoaded(JSONObject json) {
		boolean success = false;
		if (json != null) {
			try {
				JSONArray motorList = json.getJSONArray("d");
				JSONObject competitionNames = json.getJSONObject("tr");
				
				if (motorList != null) {
					success = true;
					motorCompetitions = new TreeMap<String, TreeMap<String, ArrayList<ETVMotorForecast>>>();
					
					for (int i = 0; i < motorList.length(); i++) {
						JSONObject item = motorList.getJSONObject(i);
						JSONObject weather = null;
						if (item.has("f")) {
							if (item.get("f") instanceof JSONObject)
								weather = item.getJSONObject("f");
						}
						JSONArray location = item.getJSONArray("l");
						
						String competitionName = location.getString(0);
						competitionName = competitionNames.getString(competitionName);

						TreeMap<String, ArrayList<ETVMotorForecast>> competition = motorCompetitions.get(competitionName);
						
						if (competition == null) {
							competition = new TreeMap<String, ArrayList<ETVMotorForecast>>();
							motorCompetitions.put(competitionName, competition);
						}
						
						String raceName = location.getString(1);

						ArrayList<ETVMotorForecast> race = competition.get(raceName);
						
						if (race == null) {
							race = new ArrayList<ETVMotorForecast>();
							competition.put(raceName, race);
						}

						ETVMotorForecast forecast = new ETVMotorForecast();
						
						SimpleDateFormat dateFormatter;
						String dateString;

						// Column 4 supplies the time for datetime and column 3 the time for
						// localDatetime; each falls back to date-only when its column is empty.
						if (location.getString(4).equals("")) {
							dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
							dateString = location.getString(2);
						} else {
							dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							dateString = location.getString(2).concat(" ").concat(location.getString(4));
						}
						
						Date date = dateFormatter.parse(dateString);
						
						forecast.datetime = date;
						
						SimpleDateFormat localDateFormatter;

						if (location.getString(3).equals("")) {
							localDateFormatter = new SimpleDateFormat("dd/MM/yyyy");
							dateString = location.getString(2);
						} else {
							localDateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							dateString = location.getString(2).concat(" ").concat(location.getString(3));
						}
						
						date = localDateFormatter.parse(dateString);
						
						forecast.localDatetime = date;
						
						if (weather != null) {
							forecast.symbol = weather.getString("s");
							
							if (weather.has("t"))
								forecast.t = weather.getString("t");
							else
								forecast.t = weather.getString("tx");
							forecast.rainAmount = weather.getString("pr");
							
							if (weather.has("ws"))
								forecast.windSpeed = weather.getString("ws");
							else
								forecast.windSpeed = weather.getString("wsa");
							forecast.windDir = weather.getString("wn");
						}
						
						forecast.venue = location.getString(6);
						forecast.location = item.getString("i");
						// Column 5 is kept as a label; it does not take part in grouping, which
						// uses column 1.
						forecast.round = location.getString(5);
						
						boolean inserted = false;

						for (int pos = 0; pos < race.size(); pos++) {
							ETVMotorForecast raceForecast = race.get(pos);
							if (forecast.datetime.getTime() < raceForecast.datetime.getTime()) {
								race.add(pos, forecast);
								inserted = true;
								break;
							}
						}
								
						if (!inserted)
							race.add(forecast);
					}
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		motorLoaded = true;
		motorLoadedOK = success;
		otherLoaded();
	}

	/**
	 * Merges three documents. "spots" gives ranges and spots with ids, "spots2" adds status fields
	 * matched by spot name, and "forecasts" adds a daily list per spot id.
	 */
	public void skiLoaded(JSONObject json) {
		boolean success = false;
		if (json != null) {
			try {
				JSONObject spots = json.getJSONObject("spots");
				// Flat index of the same spot objects held in skiRanges, so updates made through
				// it show up in both.
				HashMap<String, ETVSkiSpot> skiSpots = new HashMap<String, ETVSkiSpot>();
				
				if (spots != null) {
					success = true;
					JSONObject rangeNames = spots.getJSONObject("a");
					JSONArray skiLocations = spots.getJSONArray("d");
					skiRanges = new TreeMap<String, TreeMap<String, ETVSkiSpot>>();
					
					for (int i = 0; i < skiLocations.length(); i++) {
						JSONArray location = skiLocations.getJSONArray(i);
						
						String rangeName = location.getString(2);
						rangeName = rangeNames.getString(rangeName);

						TreeMap<String, ETVSkiSpot> range = skiRanges.get(rangeName);
						
						if (range == null) {
							range = new TreeMap<String, ETVSkiSpot>();
							skiRanges.put(rangeName, range);
						}

						// Names are upper-cased here and in the second feed, so matching between
						// the feeds ignores case.
						String spotName = location.getString(1).toUpperCase();
						ETVSkiSpot spot = new ETVSkiSpot();
						spot.id = location.getString(0);
						spot.nr =  location.getString(4);
						spot.np = location.getString(5);
						spot.nk = location.getString(6);
						range.put(spotName, spot);
						skiSpots.put(spotName, spot);
					}
				}
				
				// Spots from the first feed that have no entry here keep null status fields.
				spots = json.getJSONObject("spots2");
				
				if (spots != null) {
					spots = spots.getJSONObject("d");
					spots = spots.getJSONObject("ss");
					JSONArray skiLocations = spots.getJSONArray("s");
					
					for (int i = 0; i < skiLocations.length(); i++) {
						JSONObject location = skiLocations.getJSONObject(i);
						
						String spotName = location.getString("n").toUpperCase();
						// Names from the second feed that are missing from the first feed are
						// skipped.
						ETVSkiSpot spot = skiSpots.get(spotName);
						
						if (spot != null) {
							spot.r = location.getString("r");
							spot.p = location.getString("p");
							spot.k = location.getString("k");
							spot.ex = location.getString("ex");
							spot.en = location.getString("en");
							spot.tn = location.getString("tn");
						}
					}
				}
				
				JSONObject skiForecasts = json.getJSONObject("forecasts");
				
				if (skiForecasts != null) {
					for (ETVSkiSpot spot : skiSpots.values()) {
						String spotId = spot.id;
						// A spot id missing from the forecasts object throws, which fails the
						// whole ski load after the ranges have already been replaced.
						JSONObject forecastData = skiForecasts.getJSONObject(spotId);
						
						if (forecastData != null) {
							JSONArray forecastList = forecastData.getJSONArray("d");
							ArrayList<ETVSkiForecast> theForecasts = new ArrayList<ETVSkiForecast>();
							for (int i = 0; i < forecastList.length(); i++) {
								JSONObject forecast = forecastList.getJSONObject(i);
								forecast = forecast.getJSONObject("att");
								ETVSkiForecast skiForecast = new ETVSkiForecast();
								skiForecast.location = spotId;
								
								SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
								String dateString = forecast.getString("dt");
								Date date = dateFormatter.parse(dateString);
								skiForecast.datetime = date;
								skiForecast.localDatetime = date;
								skiForecast.symbol = forecast.getString("s");
								skiForecast.t = forecast.getString("tx");
								skiForecast.tMin = forecast.getString("tn");
								skiForecast.rainAmount = forecast.getString("pr");
								skiForecast.windSpeed = forecast.getString("wsa");
								skiForecast.windDir = forecast.getString("wn");
								
								theForecasts.add(skiForecast);
							}
							
							spot.f = theForecasts;
						}
					}
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		skiLoaded = true;
		skiLoadedOK = success;
		otherLoaded();
	}
	
	/**
	 * Calls the listeners only once all three feeds have answered. Overall success requires all
	 * three to have parsed.
	 */
	private void otherLoaded() {
		if (footballLoaded && motorLoaded && skiLoaded) {
			boolean success = footballLoadedOK && motorLoadedOK && skiLoadedOK;
			for (ETVActivity activity : otherUpdateListeners)
				activity.otherLoaded(success);
		}
	}
	
	/**
	 * Can be polled by screens that registered after the group callback had already fired.
	 */
	public boolean otherLoadedOK() {
		return footballLoadedOK && motorLoadedOK && skiLoadedOK;
	}
	
	/**
	 * Starts the loads needed by the map screens. It warms the image cache with the precipitation
	 * frame for the next 3-hour step, then chains the satellite, radar and symbol loads.
	 */
	private void preloadMaps() {
		// Calculate hour
		Date today = new Date();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("HH");
		String hour = dateFormatter.format(today);
		
		// Rounds the current hour to a 3-hour step. For 14: (14 + 1.5) / 3 - 1 = 4.17, which
		// truncates to 4, then (4 + 1) * 3 = 15. For 0: -0.5 truncates toward zero to 0, giving 3.
		// For 23: 7 gives 24.
		int initialHour = (int)(((Float.parseFloat(hour) + 1.5) / 3.0) - 1.0);

		if (initialHour < 0)
			initialHour = 0;

		initialHour += 1;
		initialHour *= 3;

		if (initialHour < 3)
			initialHour = 3;

		if (initialHour > 84)
			initialHour = 84;

		// Zero-pads to two digits, so 3 becomes "03", to match the image naming.
		hour = String.format("%02d", initialHour);
		
		// Preload maps
		String map = "prec";
		String mapZone = "";
		// Any map setting not listed leaves mapZone empty.
		switch (settings.map) {
		case PENINSULA:
			mapZone = "es";
			break;
		case CANARIAS:
			mapZone = "can";
			break;
		case EUROPA:
			mapZone = "eu";
			break;
		}
		String url = "http://media.weather-service.example/public/images/".concat(mapZone).concat("_").concat(hour).concat("h_").concat(map).concat(".jpg");
		ImageView view = new ImageView(getApplicationContext());
		// The throwaway ImageView only exists to trigger the helper's download, so the frame is
		// already cached when a map screen asks for it.
		UrlImageViewHelper.setUrlDrawable(view, url);

		loadSatellites();
		loadRadar();
		loadSymbols(0);
	}
	
	public void loadSatellites() {
		new LoadSatellitesTask().execute();
	}
	
	public void loadRadar() {
		new LoadRadarTask().execute();
	}
	
	/**
	 * Stores a 12-character slice of each entry as its frame key, then prefetches the frame for
	 * the last entry.
	 */
	public void satellitesLoaded(JSONObject json) {
		boolean success = false;
		
		if (json != null) {
			try {
				JSONArray satelliteData = json.getJSONArray("s");
				
				if (satelliteData != null) {
					success = true;
					satelliteDates = new ArrayList<String>();
					for (int i = 0; i < satelliteData.length(); i++) {
						// Each entry must be at least 26 characters long, or substring throws and
						// the load is reported as failed.
						String date = satelliteData.getString(i).substring(14, 26);
						satelliteDates.add(date);
					}
					
					String zone = "esp";
					// An empty array makes get(-1) throw, so an empty list is reported as a
					// failure even though satelliteDates was already replaced.
					String url = "http://images.weather-service.example/".concat(satelliteDates.get(satelliteDates.size() - 1)).concat("_ir_web_").concat(zone).concat(".jpeg");
					UrlImageViewHelper.loadUrlDrawable(getApplicationContext(), url);
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		for (ETVMapView mapView : mapUpdateListeners)
			mapView.satelliteLoaded(success);
	}
	
	public void radarLoaded(JSONObject json) {
		boolean success = false;
		
		if (json != null) {
			try {
				JSONArray radarData = json.getJSONArray("r");
				
				if (radarData != null) {
					success = true;
					radarDates = new ArrayList<String>();
					for (int i = 0; i < radarData.length(); i++) {
						String data = radarData.getString(i);
						// Joins two slices into a 12-character key, 8 characters from 21..29 and 4
						// from 34..38. The URL below splits it back at index 8.
						String date = data.substring(21, 29).concat(data.substring(34, 38));
						radarDates.add(date);
					}
					
					String date = radarDates.get(radarDates.size() - 1);
					String url = "http://public.weather-service.example/radar_android/".concat(date.substring(0, 8)).concat("_r01g").concat(date.substring(8, 12)).concat(".jpg");
					UrlImageViewHelper.loadUrlDrawable(getApplicationContext(), url);
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		for (ETVMapView mapView : mapUpdateListeners)
			mapView.radarLoaded(success);
	}

	// Starts the symbols update
	public void loadSymbols(int level) {
		// Levels are chained: symbolsLoaded starts level + 1 after each success, up to level 2.
		new LoadSymbolsTask().execute(level);
	}
	
	/**
	 * Merges one level's spot symbols into the shared map. Listeners hear nothing until level 2
	 * finishes or any level fails, so a single callback covers the whole chain.
	 */
	public void symbolsLoaded(int level, JSONObject spots) {
		boolean success = false;
		if (spots != null) {
			try {
				if (spots != null) {
					success = true;
					// Created once and then kept across loads, so keys from earlier loads stay in
					// it.
					if (symbols == null)
						symbols = new HashMap<String, ArrayList<ETVForecast>>();
					
					Iterator<String> keys = spots.keys();
					
					while (keys.hasNext()) {
						String key = keys.next();
						JSONArray spotData = spots.getJSONArray(key);
						
						ArrayList<ETVForecast> hourSymbols = symbols.get(key);
						
						// Only keys not seen before are added. The first level that supplies a key
						// keeps it, and later levels and reloads do not overwrite it.
						if (hourSymbols == null) {
							ArrayList<ETVForecast> newSymbols = new ArrayList<ETVForecast>();
							
							for (int i = 0; i < spotData.length(); i++) {
								JSONObject spot = spotData.getJSONObject(i);
								spot = spot.getJSONObject("att");
								ETVForecast forecast = new ETVForecast();
								forecast.symbol = spot.getString("s");
								
								newSymbols.add(forecast);
							}
							
							symbols.put(key, newSymbols);
						}
					}
				}
				
				// Returning here skips the listener call until the last level. Starting the next
				// level inside the try means a failure to start it is also reported as failure.
				if (level < 2) {
					// Load next level symbols
					loadSymbols(level + 1);
					return;
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		// Fires on the final level or on the first failed level; the failed level stops the chain.
		if (level == 2 || !success)
			for (ETVMapView mapView : mapUpdateListeners)
				mapView.symbolsLoaded(success);
	}
		
	// Symbol locations stuff
	private void loadSymbolLocations() {
		// The task reads symbolLevel when it runs, so the level to fetch must be set before this
		// call.
		new LoadSymbolLocationsTask().execute();
	}
	
	/**
	 * On success, stores this level's map under symbolLevel and advances until level 2 has been
	 * stored. On a null reply or a parse error it refetches the same level, and it keeps doing so
	 * as long as the fetch fails.
	 */
	@SuppressLint("UseSparseArrays")
	public void symbolLocationsLoaded(JSONObject json) {
		if (json != null) {
			try {
				JSONArray spots = json.getJSONArray("spots");
				HashMap<String, ETVSymbolLocation> symbols = new HashMap<String, ETVSymbolLocation>();
				
				if (symbolLocations == null)
					symbolLocations = new HashMap<Integer, HashMap<String, ETVSymbolLocation>>();
				
				for (int i = 0; i < spots.length(); i++) {
					JSONObject spot = spots.getJSONObject(i);
					
					ETVSymbolLocation symbolLocation = new ETVSymbolLocation();
					symbolLocation.id = spot.getString("fid");
					symbolLocation.y = spot.getInt("tp");
					symbolLocation.x = spot.getInt("lf");
					
					symbols.put(symbolLocation.id, symbolLocation);
				}
				
				// The outer map is created on first use, because loadSettings may have left it
				// null.
				symbolLocations.put(symbolLevel, symbols);

				if (symbolLevel < 2) {
					symbolLevel++;
					loadSymbolLocations();
				}
				return;
			} catch (JSONException x) {
				
			} catch (Exception x) {
				
			}
		}
		
		// Retry the current level
		loadSymbolLocations();
	}
	
	// Location stuff
	
	// Get the system location to use it as the current position
	public void getSystemLocation() {
		// Resets the state and enables acceptance, so any previous fix is ignored and a fresh one
		// is searched for.
		systemLocation = null;
		useSystemLocation = true;
		
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// Coarse accuracy is enough for choosing a nearby place. getProviders with true returns
		// only enabled providers.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		List<String> providers = locationManager.getProviders(criteria, true);

		// Nothing is available, or the user turned location off. The setting is forced off and
		// listeners are told the lookup failed.
		if (providers != null && providers.size() != 0 && settings.useLocation) {
			for (String provider : providers) {
				Location location = locationManager.getLastKnownLocation(provider);
				
				// Location accuracy is in metres, so the limit is 10 km.
				if (location != null && location.getAccuracy() < DESIRED_ACCURACY) {
					// Accepts fixes less than 30 minutes old. For example, a fix 20 minutes old
					// gives -1,200,000 ms, which is greater than -1,800,000. Among the accepted
					// fixes the newest one is kept.
					if (location.getTime() - System.currentTimeMillis() > -30 * 60 * 1000L) {
						if (systemLocation == null)
							systemLocation = location;
						else if (location.getTime() > systemLocation.getTime())
							systemLocation = location;
					}
				}
			}
			
			if (systemLocation == null) {
				// Ask for position updates for 10 seconds
				for (String provider : providers) {
					// Zero minimum time and distance ask for fixes as soon as any provider has
					// one.
					locationManager.requestLocationUpdates(provider, 0, 0, this);
				}
				
				// The Handler is bound to the calling (main) thread. After 10 seconds it reports
				// failure if no fix has been accepted.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (systemLocation == null)
							systemLocationNotFound();
					}
				}, 10000);
			} else
				systemLocationFound();
		} else {
			settings.useLocation = false;
			
			for (ETVActivity activity : locationUpdateListeners)
				activity.locationUpdated(false);
		}
	}
	
	/**
	 * Late results are then dropped by locationLoaded and onLocationChanged.
	 */
	public void stopSystemLocation() {
		useSystemLocation = false;
		
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}
	
	private void systemLocationFound() {
		new LoadLocationTask().execute();
	}
	
	private void locationLoaded(JSONObject json) {
		// Skips all work, including the listener calls, when stopSystemLocation ran after the
		// query started.
		if (useSystemLocation) {
			boolean success = false;
			if (json != null) {
				try {
					JSONArray searchResults = json.getJSONArray("data");
					
					if (searchResults != null) {
						// Reverse geocoding the fix gives a locality name used to pick among up to
						// ten nearby results. If it fails or names no locality, the first result
						// is used.
						Geocoder geocoder = new Geocoder(this);
						Address address = null;
						
						try {
							List<Address> addresses = geocoder.getFromLocation(systemLocation.getLatitude(), systemLocation.getLongitude(), 1);
							if (addresses != null && addresses.size() > 0) {
								address = addresses.get(0);
							}
						} catch (IOException x) {
							
						}
						
						boolean found = false;
						boolean first = true;
						JSONObject firstResult = null;
						JSONObject result = null;
						
						// Compares the locality, ignoring case, with both the "n" and "fn" names
						// of each result. A match stops the search.
						for (int i = 0; i < searchResults.length(); i++) {
							result = searchResults.getJSONObject(i);
							
							// The first result is the fallback
							if (first) {
								success = true;
								firstResult = result;
								first = false;
							}
							
							// If we have no geocoder address or it names no locality, exit loop 
							if (address == null || address.getLocality() == null)
								break;
							
							String name = result.getString("n").toLowerCase();
							String forecaName = result.getString("fn").toLowerCase();
							String myName = address.getLocality().toLowerCase();
							
							if (myName.equals(name) || myName.equals(forecaName)) {
								found = true;
								break;
							}
						}
						
						// An empty result array leaves result null, so the getString below throws
						// and listeners get false.
						if (!found)
							result = firstResult;

						ETVLocation newLocation = new ETVLocation();
						// The chosen entry becomes the current location and is recorded in
						// locations.
						newLocation.city = result.getString("n");
						newLocation.province = result.getString("ac2");
						newLocation.country = result.getString("cc");
						newLocation.id = result.getString("c");
						
						updateCurrentLocation(newLocation);
					}
				} catch (JSONException x) {
					success = false;
				} catch (Exception x) {
					success = false;
				}
			}
			
			for (ETVActivity activity : locationUpdateListeners)
				activity.locationUpdated(success);
		}
	}

	/**
	 * Handles the reply for a location chosen by id. It reads the "att" object and makes it
	 * current, then notifies the location listeners.
	 */
	private void locationLookedUp(JSONObject json) {
		boolean success = false;
		if (json != null) {
			try {
				JSONObject result = json.getJSONObject("att");
				
				if (result != null) {
					success = true;
					
					ETVLocation newLocation = new ETVLocation();
					newLocation.id = result.getString("fid");
					newLocation.city = result.getString("nm");
					newLocation.province = result.getString("c2");
					newLocation.country = result.getString("cc");
					
					updateCurrentLocation(newLocation);
				}
			} catch (JSONException x) {
				success = false;
			} catch (Exception x) {
				success = false;
			}
		}
		
		for (ETVActivity activity : locationUpdateListeners)
			activity.locationUpdated(success);
	}
	
	/**
	 * Stamps the time of the change and records the location under its id, replacing any older
	 * entry with that id. It is saved to disk only when saveSettings runs.
	 */
	public void updateCurrentLocation(ETVLocation location) {
		currentLocation = location;
		currentLocation.updated = new Date();
		locations.put(location.id, location);
	}
	
	public void updateCurrentLocationLookup(ETVLocation newLocation) {
		new LookupLocationTask().execute(newLocation);
	}
	
	/**
	 * Duplicates by id are ignored, so the first stored object stays.
	 */
	public void addMarkedLocation(ETVLocation markedLocation) {
		ETVLocation oldLocation = markedLocations.get(markedLocation.id);
		if (oldLocation == null)
			markedLocations.put(markedLocation.id, markedLocation);
	}

	public void removeMarkedLocation(ETVLocation markedLocation) {
		ETVLocation oldLocation = markedLocations.get(markedLocation.id);
		if (oldLocation != null)
			markedLocations.remove(markedLocation.id);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Updates are removed at the first callback, whatever the accuracy; an inaccurate fix is
		// ignored and the pending timeout then reports failure.
		locationManager.removeUpdates(this);
		// Only the first accepted fix counts, and only while acceptance is still enabled.
		if (systemLocation == null && location.getAccuracy() < DESIRED_ACCURACY) {
			if (location != null && useSystemLocation) {
				systemLocation = location;
				systemLocationFound();
			}
		}
	}
	
	/**
	 * Clears the current location so screens do not keep showing a stale place after a failed
	 * search.
	 */
	private void systemLocationNotFound() {
		locationManager.removeUpdates(this);
		currentLocation = null;
		
		for (ETVActivity activity : locationUpdateListeners)
			activity.locationUpdated(false);
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	public ETVLocation getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Fetches the current location's forecast document; the result goes to forecastsLoaded on the
	 * main thread.
	 */
	private class LoadForecastsTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// currentLocation is read on the worker thread. With no location the task returns
			// null, which forecastsLoaded reports as failure.
			if (currentLocation != null) {
				// Build the query
				String url = "http://weather-service.example/api/".concat(currentLocation.id).concat(".json");
				
				// Perform the query and store it in the result
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					request.setURI(new URI(url));
					String response = client.execute(request, new BasicResponseHandler());
					
					return new JSONObject(response);
				} catch (Exception x) {
					
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			forecastsLoaded(json);
		}
	}

	/**
	 * Makes two requests with one client. Failure of either one discards both and yields null.
	 */
	private class LoadVideosTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String url = "http://weather-service.example/api/video";
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				JSONObject jsonVideos = new JSONObject(response);
				// Wraps both replies under the "videos" and "categories" keys that videosLoaded
				// expects.
				JSONObject json = new JSONObject();
				json.put("videos", jsonVideos);
				
				url = "http://weather-service.example/assets/json/video_categories.json";
				request = new HttpGet();
				request.setURI(new URI(url));
				response = client.execute(request, new BasicResponseHandler());
				JSONArray jsonCategories = new JSONArray(response);
				json.put("categories", jsonCategories);
				
				return json;
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			videosLoaded(json);
		}
	}

	private class LoadSymbolsTask extends AsyncTask<Integer, Void, JSONObject> {
		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask makes the value from the
		 * worker thread visible to the main thread, so it stays correct even if the request fails.
		 */
		int level;
		
		@Override
		protected JSONObject doInBackground(Integer... params) {
			try {
				level = params[0];
				String levelName = "l".concat(params[0].toString());
				String url = "http://weather-service.example/public/json/map_all_".concat(levelName).concat(".json");
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				return new JSONObject(response);
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			symbolsLoaded(level, json);
		}
	}

	private class LoadSymbolLocationsTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				// Uses whatever symbolLevel holds when the worker runs; symbolLocationsLoaded
				// changes it only after a level succeeds.
				String level = "l".concat(symbolLevel.toString());
				String url = "http://weather-service.example/assets/json/".concat(level).concat(".json");
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				
				return new JSONObject(response);
			} catch (Exception x) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			symbolLocationsLoaded(json);
		}
	}

	/**
	 * Fetches the document for the chosen location's id and hands it to locationLookedUp.
	 */
	private class LookupLocationTask extends AsyncTask<ETVLocation, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(ETVLocation... params) {
			String url = "http://weather-service.example/api/".concat(params[0].id).concat(".json");
			
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				
				return new JSONObject(response);
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			locationLookedUp(json);
		}
	}

	private class LoadLocationTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Locale.US forces a dot as the decimal separator, so the coordinates stay valid query
			// values on devices whose locale uses commas.
			String url = String.format(Locale.US, "http://weather-service.example/api/near.json?lat=%f&lon=%f&n=10", systemLocation.getLatitude(), systemLocation.getLongitude());

			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				JSONArray jsonArray = new JSONArray(response);
				JSONObject json = new JSONObject();
				json.put("data", jsonArray);
				
				return json;
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			locationLoaded(json);
		}
	}

	/**
	 * Wraps the array under "s" for satellitesLoaded.
	 */
	private class LoadSatellitesTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String zone = "esp";
				String url = "http://weather-service.example/api/sat/".concat(zone);
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				JSONArray jsonSatellites = new JSONArray(response);
				JSONObject json = new JSONObject();
				json.put("s", jsonSatellites);
				
				return json;
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			satellitesLoaded(json);
		}
	}

	/**
	 * Wraps the array under "r" for radarLoaded.
	 */
	private class LoadRadarTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String zone = "esp";
				String url = "http://weather-service.example/api/rad_android/".concat(zone);
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				JSONArray jsonRadar = new JSONArray(response);
				JSONObject json = new JSONObject();
				json.put("r", jsonRadar);
				
				return json;
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			radarLoaded(json);
		}
	}

	/**
	 * Three sequential requests combined under "spots", "spots2" and "forecasts". If any one
	 * fails, skiLoaded receives null.
	 */
	private class LoadSkiTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String url = "http://weather-service.example/app/assets/json/ski_es.json";
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				JSONObject spots = new JSONObject(response);
				JSONObject json = new JSONObject();
				json.put("spots", spots);

				url = "http://weather-service.example/public/json/ski_es.json";
				request = new HttpGet();
				request.setURI(new URI(url));
				response = client.execute(request, new BasicResponseHandler());
				JSONObject spots2 = new JSONObject(response);
				json.put("spots2", spots2);

				url = "http://weather-service.example/public/json/ski_forecast.json";
				request = new HttpGet();
				request.setURI(new URI(url));
				response = client.execute(request, new BasicResponseHandler());
				JSONObject forecasts = new JSONObject(response);
				json.put("forecasts", forecasts);
				
				return json;
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			skiLoaded(json);
		}
	}

	/**
	 * Returns the motor document as is, or null on any failure.
	 */
	private class LoadMotorTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String url = "http://weather-service.example/public/json/motor.json";
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				
				return new JSONObject(response);
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			motorLoaded(json);
		}
	}

	/**
	 * Returns the football document as is, or null on any failure.
	 */
	private class LoadFootballTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String url = "http://weather-service.example/public/json/futbol_es.json";
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String response = client.execute(request, new BasicResponseHandler());
				
				return new JSONObject(response);
			} catch (Exception x) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			footballLoaded(json);
		}
	}

	// Get current localized wind speed
	public String windSpeed(String speed) {
		// The input is in metres per second. Non-numeric text makes parseFloat throw.
		float mSpeed = Float.parseFloat(speed);
		int returnSpeed = 0;
		
		// Falls back to default settings in case this runs before settings are loaded.
		if (settings == null)
			settings = new ETVSettings();
		
		switch (settings.windSpeed) {
		case MS:
			returnSpeed = (int)mSpeed;
			break;
		case KMH:
			// Casting truncates, so 10 m/s gives 36 km/h, and in knots 19.44 gives 19.
			returnSpeed = (int)(mSpeed * 3.6f);
			break;
		case KNOTS:
			returnSpeed = (int)(mSpeed * 1.94384449f);
			break;
		case BEAUFORT:
			// Maps m/s to Beaufort force 0 to 12 by upper bound. For example 10 m/s is at most
			// 10.7, so it gives force 5, and anything above 32.6 gives 12.
			if (mSpeed < 0.3f)
				returnSpeed = 0;
			else if (mSpeed <= 1.5f)
				returnSpeed = 1;
			else if (mSpeed <= 3.4f)
				returnSpeed = 2;
			else if (mSpeed <= 5.4f)
				returnSpeed = 3;
			else if (mSpeed <= 7.9f)
				returnSpeed = 4;
			else if (mSpeed <= 10.7f)
				returnSpeed = 5;
			else if (mSpeed <= 13.8f)
				returnSpeed = 6;
			else if (mSpeed <= 17.1f)
				returnSpeed = 7;
			else if (mSpeed <= 20.7f)
				returnSpeed = 8;
			else if (mSpeed <= 24.4f)
				returnSpeed = 9;
			else if (mSpeed <= 28.4f)
				returnSpeed = 10;
			else if (mSpeed <= 32.6f)
				returnSpeed = 11;
			else
				returnSpeed = 12;
			break;
		}
		
		return Integer.toString(returnSpeed);
	}

	// Get current localized temperature
	public String temperature(String temperature) {
		// The input is in Celsius. Casting truncates toward zero, so -3.7 gives -3.
		float mTemperature = Float.parseFloat(temperature);
		int returnTemperature = 0;

		if (settings == null)
			settings = new ETVSettings();
		
		switch (settings.temperature) {
		case CELSIUS:
			returnTemperature = (int)mTemperature;
			break;
		case FAHRENHEIT:
			// Truncation happens before adding 32. For example 20 gives 36 + 32 = 68, and 21.5
			// gives 38 + 32 = 70.
			returnTemperature = (int)(mTemperature * 9f / 5f) + 32;
			break;
		}
		
		// The º sign is appended whatever the unit.
		return Integer.toString(returnTemperature).concat("\u00ba");
	}
}
