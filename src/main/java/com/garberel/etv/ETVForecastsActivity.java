/*
 * Shows a location's weather forecast as a horizontal strip of days, a horizontal strip of hours,
 * a month calendar, a video teaser and a city search panel. The activity registers with the
 * application object for forecast, video and location callbacks. `locationUpdated` starts
 * `theApp.loadForecasts`, and `forecastLoaded` then rebuilds the calendar and refreshes both
 * strips. Picking a day goes through `daysAdapter.setSelected` into `daySelected`, which curls the
 * video away and scrolls the hour strip to that day; dragging the hour strip selects the matching
 * day the other way round. Typed search text runs `LoadSearchResultsTask` off the UI thread, and
 * its reply passes through `searchResultsLoaded` and `initSearchCells` into the `searchCells` list
 * that `searchAdapter` draws.
 */
package com.garberel.etv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garberel.etv.ETVSearchCell.SearchCellType;
import com.flurry.android.FlurryAgent;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.valdavio.pagecurl.PageCurlView;

import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ETVForecastsActivity extends ETVActivity {

	/**
	 * Cached application object that holds the forecasts, locations and settings and formats
	 * temperatures and wind speeds for display.
	 */
	private ETVApplication theApp;

	/**
	 * Forwards touches on the calendar grid to `gestureDetector`; `updateCalendar` attaches it to
	 * the grid each time it rebuilds it.
	 */
	private View.OnTouchListener gestureListener;
	private GestureDetector gestureDetector;
	
	/**
	 * Forwards touches on the info tab to `infoGestureDetector`; `onCreate` attaches it once.
	 */
	private View.OnTouchListener infoGestureListener;
	private GestureDetector infoGestureDetector;

	/**
	 * URL of the video picked by `setVideo`, handed to the video activity by `videoPlayPressed`.
	 */
	private String videoUri;
	/**
	 * True only after a successful `forecastLoaded` callback and false again as soon as a reload
	 * starts; `cornerPressed` does nothing while it is false.
	 */
	private boolean forecastLoaded;
	/**
	 * True from the moment a forecast request starts until its callback arrives. While set, the
	 * day strip shows placeholder cells, the hour strip is empty and day taps are ignored.
	 */
	private boolean loadingForecast;
	/**
	 * Tracks whether the page-curl video view is showing, so `scrollVideoIn` and `scrollVideoOut`
	 * animate only on a real change; it starts true because the video is visible on launch.
	 */
	private boolean videoShown;
	/**
	 * True while the user is scrolling the hour strip. While set, the strip's `onScroll` syncs the
	 * selected day, and `daySelected` leaves the hour strip where the user put it.
	 */
	private boolean manualScroll;
	/**
	 * Set only in the slide animations' end callbacks, so it stays at its old value while an info
	 * slide is still running.
	 */
	private boolean infoShown;
	
	/**
	 * Results for the current search text; non-null only once a reply for exactly that text has
	 * arrived.
	 */
	private JSONArray searchResults;
	/**
	 * True while a search task for the current text is pending; `initSearchCells` then shows a
	 * single loading row.
	 */
	private boolean loadingResults;
	/**
	 * Latest text in the city field; background tasks read it to tag their reply, and
	 * `searchResultsLoaded` drops replies tagged with older text.
	 */
	private String searchedText;
	/**
	 * Rows for the search list, rebuilt in place by `initSearchCells` and read by `searchAdapter`
	 * through `getSearchCells`.
	 */
	private ArrayList<ETVSearchCell> searchCells;
	/**
	 * False after a failed search, which makes `initSearchCells` show a connection error row in
	 * place of the default list.
	 */
	private boolean searchOK = true;
	
	/**
	 * Day to reselect when the corner is pressed. After a selection it ends as the day-strip
	 * position (1 is the first forecast day), because `setSelected` writes it after `daySelected`
	 * has written the zero-based index.
	 */
	int previousSelectedDay = 1;

	/**
	 * Screen height divided by width, computed once in `onCreate`. Above 1.4 the hour strip uses
	 * its full cell layout and the calendar uses its tall day layout; below 1.4 smaller layouts
	 * and text sizes are used.
	 */
	private float ratio = 0;
	/**
	 * Set by `cornerPressed` just before it calls `daysAdapter.setSelected`, so that selection
	 * skips the "Dia" analytics event; the next selection or deselection clears it.
	 */
	private boolean isCorner = false;

	/**
	 * Wires up the views, adapters and gesture detectors, then either requests the device position
	 * or reuses the location and videos the application already holds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		theApp = (ETVApplication)getApplication();


		// Example: an 800 by 480 display gives a ratio of about 1.67, which selects the tall
		// layouts.
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		ratio = (float)height / (float)width;

		// Starting in the loading state makes the day strip show placeholders until the first
		// forecast arrives.
		loadingForecast = true;
		forecastLoaded = false;
		
		// These registrations are what deliver `forecastLoaded`, `videosLoaded` and
		// `locationUpdated` to this activity.
		theApp.addForecastListener(this);
		theApp.addVideosUpdatesListener(this);
		theApp.addLocationUpdatesListener(this);
		
		videoShown = true;
		manualScroll = false;
		infoShown = false;
		
		// The layout must be set before any `findViewById` call below, or those lookups find
		// nothing.
		setContentView(R.layout.forecasts_layout);

		// Set up the searching
		searchResults = null;
		// A new activity shows the default search list (current location, recents and favourites),
		// not a loading row or an error row.
		loadingResults = false;
		searchOK = true;
		EditText searchText = (EditText)findViewById(R.id.city_input);
		// Every edit of the city field runs `searchTextChanged`, so each keystroke that leaves
		// text starts a new server search.
		searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { searchTextChanged(s); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
		// The Done key only closes the keyboard; returning true tells the input method the action
		// was consumed.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard();
					handled = true;
					}
				return handled;
			}
		});
		
		
		// The adapters are field initialisers, so they need the activity reference before the list
		// calls `getView` or `setSelected`.
		daysAdapter.setActivity(this);
		HorizListView daysListView = (HorizListView)findViewById(R.id.daysListView);
		daysListView.setAdapter(daysAdapter);
		daysListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// While a forecast is shown, an edge fling on the day strip opens the calendar from the
		// side the fling came from.
		daysListView.setOnScrollListener(new AbsHorizListView.OnScrollListener() {
			public void onScrollStateChanged(AbsHorizListView view, int scrollState, boolean edgeFling, boolean toLeft) {
				if(!loadingForecast) {
					if(edgeFling) {
						if(toLeft) {
							slideCalendarInFromRight();
						}
						else {
							slideCalendarIn();
						}
					}
				}
			}
			public void onScroll(AbsHorizListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			});
		HorizListView hoursListView = (HorizListView)findViewById(R.id.hoursListView);
		hoursListView.setAdapter(hoursAdapter);
		hoursListView.setOnScrollListener(new AbsHorizListView.OnScrollListener() {
			public void onScrollStateChanged(AbsHorizListView view, int scrollState, boolean edgeFling, boolean toLeft) {
				// Any scroll state other than idle counts as a user scroll, and that flag drives
				// the day sync in `onScroll` below.
				if(scrollState == AbsHorizListView.OnScrollListener.SCROLL_STATE_IDLE) {
					manualScroll = false;
				}
				else {
					manualScroll = true;
					
					// A fling past the strip's edge away from the left opens the info panel; any
					// ordinary scroll closes it if it is open.
					if(edgeFling) {
						if(!toLeft && !infoShown) {
							slideInInfoView();
						}
					}
					else if(infoShown) {
						slideOutInfoView();
					}
				}
					
			}
			public void onScroll(AbsHorizListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(manualScroll) {
					// The hour strip's position 0 is an empty spacer, so `firstVisibleItem + 1` is
					// the first visible hour's list position. Adding 1 to the zero-based day turns
					// it into a day-strip position, since that strip has the calendar cell at 0.
					// Example: first visible item 0 gives hour position 1, day 0 and day-strip
					// position 1.
					int day = theApp.dayForHour(firstVisibleItem + 1) + 1;
					if(day != daysAdapter.selectedItem) {
						HorizListView daysListView = (HorizListView)findViewById(R.id.daysListView);
						// `getChildAt` takes an index relative to the first visible row, so the
						// cell is null when the day is off screen; `selectCell` skips a null cell.
						View cell = daysListView.getChildAt(day-daysListView.getFirstVisiblePosition());
						daysAdapter.setSelected(day, cell);
					}
				}
			}
			});

		// Created before `searchAdapter` is attached, because the adapter's `getCount` reads this
		// list.
		searchCells = new ArrayList<ETVSearchCell>();
		searchAdapter.setActivity(this);
		ListView searchListView = (ListView)findViewById(R.id.search_table);
		searchListView.setAdapter(searchAdapter);
		// Row taps go to `searchAdapter.setSelected`, which acts by row type.
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				searchAdapter.setSelected(position, view);
			}
			});

		// Flings on the calendar grid close the calendar; flings on the info tab close the info
		// panel.
		gestureDetector = new GestureDetector(this, new FlingGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		infoGestureDetector = new GestureDetector(this, new FlingInfoGestureDetector());
		infoGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return infoGestureDetector.onTouchEvent(event);
			}
		};
		
		View infoView = findViewById(R.id.infoTab);
		infoView.setOnTouchListener(infoGestureListener);
		
		// With no location yet, ask the application for the device position; otherwise treat the
		// stored location as newly arrived, which starts the forecast load.
		if(theApp.getCurrentLocation() == null) {
			loadPosition();
		}
		else {
			locationUpdated(true);
		}
		
		// The application may already hold videos from before this activity existed, so they are
		// shown right away.
		if(theApp.getVideos() != null) {
			videosLoaded(true);
		}
		
	}
	
	/**
	 * Closes the soft keyboard when the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		hideKeyboard();
	}
	
	/**
	 * When the parent activity sets `tabDate` to show a specific date, resets to the loading state
	 * and closes search and video. The later `forecastLoaded` call reads `tabDate` to select that
	 * date and then clears it.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		ETVMainActivity parent = (ETVMainActivity)this.getParent();
		if(parent.tabDate != null) {
			TextView cityLabel = (TextView)findViewById(R.id.city_label);
			cityLabel.setText("cargando...");
			View searchView = findViewById(R.id.search_table);
			if(searchView.getVisibility() == View.VISIBLE) {
				slideOutSearchView();
			}
			loadingForecast = true;
			forecastLoaded = false;
			daysAdapter.selectedItem = -1;
			scrollVideoOut();
		}

		// The adapters redraw with the current flags, and the search rows are rebuilt because
		// saved and favourite locations may have changed while paused.
		daysAdapter.notifyDataSetChanged();
		hoursAdapter.notifyDataSetChanged();

		initSearchCells();
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Stretches the day strip container across the rest of the screen. Example: a 480 pixel wide
	 * screen with a 60 pixel left margin gives a width of 420.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		
		View daysView = findViewById(R.id.days);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)daysView.getLayoutParams();
		params.width = width - params.leftMargin;
		daysView.setLayoutParams(params);
		
	}
	
	/**
	 * Responds to an externally chosen location: closes search, clears the selected day without
	 * notifying it, shows the video again and reloads the forecast.
	 */
	public void newLocation() {
		View searchView = findViewById(R.id.search_table);
		if(searchView.getVisibility() == View.VISIBLE) {
			slideOutSearchView();
		}
		// Clearing the selection first makes `locationUpdated` skip its own deselect step.
		daysAdapter.selectedItem = -1;
		// Show the video view
		scrollVideoIn();
		locationUpdated(true);
	}

	/**
	 * Shows the loading label in place of the city name and asks the application for the device
	 * position.
	 */
	private void loadPosition() {
		TextView cityLabel = (TextView)findViewById(R.id.city_label);
		cityLabel.setText("cargando...");
		theApp.getSystemLocation();
	}

	/**
	 * Day strip adapter. Position 0 is the calendar shortcut cell and positions 1 to n are the
	 * forecast days, so `getCount` is the forecast count plus one. `selectedItem` is a strip
	 * position, or -1 for none; `selectedView` remembers the highlighted cell so it can be
	 * unhighlighted later.
	 */
	private SelectableBaseAdapter daysAdapter = new SelectableBaseAdapter() {
		private View selectedView = null;
		private ETVForecastsActivity activity;
		
		@Override
		public void setActivity(ETVActivity theActivity) {
			activity = (ETVForecastsActivity)theActivity;
		}
		
		public int getCount() {
			int count = 0;
			// Sixteen placeholder cells while loading; zero cells if the application has no
			// forecast list.
			if(loadingForecast) {
				count = 16;
			}
			else {
				ArrayList<ETVForecast> forecasts = theApp.getForecasts();
				if(forecasts != null) {
					count = forecasts.size() + 1;
				}
			}
		    return count;
		}

		public Object getItem(int position) {
		    return null;
		}

		public long getItemId(int position) {
		    return 0;
		}

		// `convertView` is ignored and every call inflates a fresh cell, so a rebuilt selected row
		// re-registers itself as `selectedView`.
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell;
			if(loadingForecast) {
				cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.waitingcell, parent, false);
			}
			else {
				if(position == 0) {
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendarcell, parent, false);
				}
				else {
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.dayscell, parent, false);
					if(position == selectedItem) {
						selectCell(cell, true);
						selectedView = cell;
					}
					else {
						selectCell(cell, false);
					}
					
					// Converts the strip position to a zero-based forecast index, skipping the
					// calendar cell at 0.
					int i = position - 1;
					ArrayList<ETVForecast> forecasts = theApp.getForecasts();
					ETVForecast forecast = forecasts.get(i);

					TextView month = (TextView)cell.findViewById(R.id.monthText);
					// Weekday abbreviation in the device's default locale, lower-cased.
					SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE");
					month.setText(weekFormatter.format(forecast.day).toLowerCase(Locale.US));
					
					TextView day = (TextView)cell.findViewById(R.id.dayText);
					SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");
					day.setText(dayFormatter.format(forecast.day));
					
					// Only the first two forecast days get a relative label; any other day gets an
					// empty string.
					String today = "";
					switch(i) {
					case 0:
						today = "HOY";
						break;
					case 1:
						today = "MAÑ";
						break;
					}
					
					TextView whichDay = (TextView)cell.findViewById(R.id.todayText);
					whichDay.setText(today);
					
					ImageView state = (ImageView)cell.findViewById(R.id.stateImage);
					// The weather icon is looked up by name at runtime, using the forecast symbol
					// with a "d" prefix.
					String stateName = String.format("d%s", forecast.symbol);
					int stateId = getResources().getIdentifier(stateName, "drawable", getPackageName());
					state.setImageResource(stateId);
					
					TextView tMax = (TextView)cell.findViewById(R.id.maxTText);
					String maxT = theApp.temperature(forecast.tMax);
					tMax.setText(maxT);
					TextView tMin = (TextView)cell.findViewById(R.id.minTText);
					String minT = theApp.temperature(forecast.tMin);
					tMin.setText(minT);
					
					TextView windSpeed = (TextView)cell.findViewById(R.id.windText);
					String windText = theApp.windSpeed(forecast.windSpeed);
					windSpeed.setText(windText);
					
					ImageView wind = (ImageView)cell.findViewById(R.id.windImage);
					// Lower-cased so the built name matches Android's lower-case resource names.
					String windName = String.format("d%s", forecast.windDir).toLowerCase(Locale.US);
					int windId = getResources().getIdentifier(windName, "drawable", getPackageName());
					wind.setImageResource(windId);
					
					TextView rainProb = (TextView)cell.findViewById(R.id.rainText);
					// The doubled percent sign prints a literal one, so a value of 40 shows as
					// "40%".
					String rain = String.format("%s%%", forecast.rainProb);
					rainProb.setText(rain);
				}
			}
			return cell;
		}
		
		// Position 0 opens the calendar. Tapping the selected day deselects it and brings the
		// video back. Any other day moves the highlight and calls `daySelected` with the
		// zero-based index. Taps are ignored while loading.
		@Override
		public void setSelected(int position, View cell) {
			if(!loadingForecast) {
				if(position == 0) {
					activity.slideCalendarIn();
				}
				else if(position == selectedItem) {
			    	selectedItem = -1;
			    	// A corner press that deselects leaves no flag for the next selection.
			    	isCorner = false;
					selectCell(cell, false);
					selectedView = null;
					activity.daySelected(position - 1, false);
				}
				else {
					// Selections triggered by `cornerPressed` consume the flag in place of logging
					// the "Dia" analytics event.
					if(!isCorner) {
						FlurryAgent.logEvent("Dia");
					}
					else {
						isCorner = false;
					}
					// The old highlight is removed before the new cell is marked, so at most one
					// cell looks selected.
					if(selectedView != null) {
						selectCell(selectedView, false);
					}
					// `daySelected` runs before `selectedItem` is updated, and
					// `previousSelectedDay` is written after it, overwriting the index
					// `daySelected` stored.
					activity.daySelected(position - 1, true);
			    	selectedItem = position;
			    	previousSelectedDay = position;
					selectCell(cell, true);
					selectedView = cell;
				}
			}
		}
		
		// Toggles a day cell's background, arrow and wind text colour. A null cell, such as an
		// off-screen row, is skipped.
		private void selectCell(View cell, Boolean selected) {
			if(cell != null) {
				FrameLayout fm = (FrameLayout)cell.findViewById(R.id.dayBackground);
				Drawable drw;
				if(selected)
					drw = getResources().getDrawable(R.drawable.daydark);
				else
					drw = getResources().getDrawable(R.drawable.daylight);
				fm.setBackgroundDrawable(drw);
				
				ImageView arrow = (ImageView)cell.findViewById(R.id.arrow);
				arrow.setImageResource(selected ? R.drawable.down_arrow : R.drawable.down_empty);
				
				// The wind text is checked for null, so a cell layout without it is left alone.
				TextView wind = (TextView)cell.findViewById(R.id.windText);
				if(wind != null) {
					wind.setTextColor(getResources().getColor(selected ? R.color.dark_blue : R.color.medium_blue));
				}
			}
		}
	};

	
	/**
	 * Hour strip adapter. Position 0 is an empty spacer and positions 1 to n are hourly forecasts;
	 * it has no rows while loading, and selection does nothing.
	 */
	private SelectableBaseAdapter hoursAdapter = new SelectableBaseAdapter() {
		public void setActivity(ETVActivity theActivity) {
		}
		
		public int getCount() {
			int count = 0;
			if(!loadingForecast) {
				ArrayList<ETVHourForecast> hourForecasts = theApp.getHourForecasts();
				if(hourForecasts != null) {
					count = hourForecasts.size() + 1;
				}
			}
		    return count;
		}

		public Object getItem(int position) {
		    return null;
		}

		public long getItemId(int position) {
		    return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View cell;
			if(position == 0) {
				cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.hourscell_empty, parent, false);
			}
			else 
			{
				// Taller screens get the full hour cell; others get the small layout.
				if(ratio > 1.4) {
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.hourscell, parent, false);
				}
				else {
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.hourscell_small, parent, false);
				}
				int i = position - 1;
				ArrayList<ETVHourForecast> hourForecasts = theApp.getHourForecasts();
				ETVHourForecast forecast = hourForecasts.get(i);

				// The first hour of each day gets the shadowed divider and a visible day border.
				ImageView line = (ImageView)cell.findViewById(R.id.lineImage);
				int lineId = getResources().getIdentifier(forecast.dayStart ? "line_shadow" : "line", "drawable", getPackageName());
				line.setImageResource(lineId);
				
				ImageView dayBorder = (ImageView)cell.findViewById(R.id.dayborderImage);
				dayBorder.setVisibility(forecast.dayStart ? View.VISIBLE : View.INVISIBLE);
				
				TextView hour = (TextView)cell.findViewById(R.id.hourText);
				SimpleDateFormat hourFormatter = new SimpleDateFormat("HH:00");
				hour.setText(hourFormatter.format(forecast.hour));
				
				// Hour of day as a number, compared with the sunrise or sunset time below.
				SimpleDateFormat hourOnlyFormatter = new SimpleDateFormat("HH");
				String theHour = hourOnlyFormatter.format(forecast.hour);
				float hourFloat = Float.valueOf(theHour);

				// `dayForHour` takes the list position including the spacer and returns a
				// zero-based forecast index.
				int day = theApp.dayForHour(position);
				ArrayList<ETVForecast> forecasts = theApp.getForecasts();
				ETVForecast dayForecast = forecasts.get(day);
				String hourSun;
				String gradientImage;
				// Morning cells are measured against sunrise with the first gradient; afternoon
				// cells are measured against sunset with the second.
				if(hourFloat < 12)
				{
					hourSun = dayForecast.rise;
					gradientImage = "gradient";
				}
				else
				{
					hourSun = dayForecast.set;
					gradientImage = "gradient2";
				}
				// The sun time is read as "HH:mm". Example: "07:45" gives 7 plus 45/60, so 7.75.
				float hourSunHour = Float.valueOf(hourSun.substring(0, 2));
				float hourEvent = hourSunHour + Float.valueOf(hourSun.substring(3, 5)) / 60;
				float hours = forecast.hours;
				// Fraction of this cell's span (`forecast.hours`) between the cell's hour and the
				// sun event. Example: event 7.75, cell hour 7 and a span of 1 give 0.75, and
				// `start` = (int)43.5 - 14 - 58 = -29.
				float difference = (hourEvent - hourFloat) / hours;
				// `start` is kept between -80 and 0 so the crop below stays inside the bitmap.
				int start = (int)(58 * difference) - 14 - 58;
				if(start > 0) {
					start = 0;
				}
				if(start < -80) {
					start = -80;
				}
				ImageView gradient = (ImageView)cell.findViewById(R.id.gradientImage);
				int gradientId = getResources().getIdentifier(gradientImage, "drawable", getPackageName());
				gradient.setImageResource(gradientId);
				
				Bitmap bitmap = ((BitmapDrawable) gradient.getDrawable()).getBitmap();
			    // The offset is in units of 144 per bitmap width; it becomes pixels here, and the
			    // crop takes 64 of those 144 units. Example: a 288 pixel bitmap with `start` -29
			    // crops from x = 58 with width 128. The largest offset, 80, ends exactly at the
			    // edge, since 80 + 64 = 144.
			    start = -start * bitmap.getWidth() / 144;
				int height = bitmap.getHeight();
				Bitmap newBitmap = Bitmap.createBitmap(bitmap, start, 0, bitmap.getWidth() * 64/144, height, null, false);
				gradient.setImageBitmap(newBitmap);

				ImageView state = (ImageView)cell.findViewById(R.id.stateImage);
				int stateId = getResources().getIdentifier(forecast.symbol, "drawable", getPackageName());
				state.setImageResource(stateId);
				
				TextView t = (TextView)cell.findViewById(R.id.tText);
				String tText = theApp.temperature(forecast.t);
				t.setText(tText);
				TextView tApp = (TextView)cell.findViewById(R.id.tAppText);
				ImageView brackets = (ImageView)cell.findViewById(R.id.bracketsImage);
				String tAppText = theApp.temperature(forecast.tApp);
				// The apparent temperature and its brackets appear only when its formatted text
				// differs from the actual temperature.
				if(tAppText.equals(tText)) {
					tApp.setText("");
					brackets.setVisibility(View.INVISIBLE);
				}
				else {
					tApp.setText(tAppText);
					brackets.setVisibility(View.VISIBLE);
				}
					
				TextView windSpeed = (TextView)cell.findViewById(R.id.windText);
				String windText = theApp.windSpeed(forecast.windSpeed);
				windSpeed.setText(windText);
				
				ImageView wind = (ImageView)cell.findViewById(R.id.windImage);
				String windName = forecast.windDir.toLowerCase(Locale.US);
				int windId = getResources().getIdentifier(windName, "drawable", getPackageName());
				wind.setImageResource(windId);
				
				TextView rainAmount = (TextView)cell.findViewById(R.id.rainText);
				// Formatting in the US locale always uses a decimal point, so the "0.0" check
				// works on devices whose locale writes decimal commas.
				float rain = Float.valueOf(forecast.rainAmount);
				String amount = String.format(Locale.US, "%.1f", rain);
				rainAmount.setText(amount);
				// Cells are freshly inflated, so a non-zero amount keeps the layout's default
				// colour and only zero rain is greyed out.
				if(amount.equals("0.0")) {
					rainAmount.setTextColor(getResources().getColor(R.color.light_gray));
					TextView rainUnits = (TextView)cell.findViewById(R.id.rainUnits);
					rainUnits.setTextColor(getResources().getColor(R.color.light_gray));
				}
				
				// The humidity string is shown as it arrives, with no unit formatting.
				TextView humidity = (TextView)cell.findViewById(R.id.humidityText);
				humidity.setText(forecast.humidity);
			}
			return cell;
		}
		
		@Override
		public void setSelected(int position, View cell) {
		}
	};

	/**
	 * Rebuilds the month calendar as six Monday-first week rows. Rows holding today's week or a
	 * forecast day are tall; the others are short, empty strips. Cells for forecast days show an
	 * icon and temperatures, and their button carries the day-strip position.
	 */
	private void updateCalendar()
	{
		// Clear the calendar
		FlingableView calendarGrid = (FlingableView)findViewById(R.id.calendar_grid);
		// The old rows are removed so repeated calls do not stack grids.
		calendarGrid.removeAllViews();
		calendarGrid.setDrawingCacheEnabled(true);
		// Lets a fling on the grid close the calendar.
		calendarGrid.setOnTouchListener(gestureListener);
		
		ArrayList<ETVForecast> forecasts = theApp.getForecasts();
		
		int numForecasts = forecasts.size();
		Calendar c = Calendar.getInstance();
		Calendar cd = Calendar.getInstance();
		Date now = c.getTime();

		// Month abbreviation in the default locale, upper-cased.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM");
		String month = dateFormatter.format(now).toUpperCase();
		TextView monthLabel = (TextView)findViewById(R.id.month_label);
		monthLabel.setText(month);
		
		int dayMonth = c.get(Calendar.DATE);					// 1 - 31
		int dayWeek = c.get(Calendar.DAY_OF_WEEK) - 1;			// 1 - 7, Sunday first
		if(dayWeek == 0) {
			dayWeek = 7;
		}														// 1 - 7, Monday first
		// `c` moves to the last forecast day to check whether the forecast crosses into the next
		// month.
		c.add(Calendar.DATE, numForecasts - 1);
		Date lastForecastDay = c.getTime();
		String nextMonth = dateFormatter.format(lastForecastDay).toUpperCase();
		// Example: forecasts running from June into July label the calendar "JUN - JUL".
		if(!month.equals(nextMonth)) {
			monthLabel.setText(month.concat(" - ").concat(nextMonth));
		}
		// Short screens get a smaller month label.
		if(ratio < 1.4) {
			monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}
			
		// First calendar day into the grid
		int day = dayMonth - dayWeek + 1;
		// `day` starts at this week's Monday as a day number of the current month and can be zero
		// or negative. The first loop steps back to the Monday on or before the 1st; the second
		// moves forward while that Monday is more than 20 days before today. Example: today the
		// 15th, a Wednesday, gives 13, 6, then -1. Today the 28th, a Monday, gives 0, then 7 and
		// 14.
		while(day > 1 || day > dayMonth -7) {
			day -= 7;
		}
		while(day < dayMonth - 20) {
			day += 7;
		}
		
		// Six rows of seven days, so 42 cells are drawn.
		int numWeeks = 6;
		// `cd` moves to the grid's first date, so labels show real dates across month boundaries,
		// such as 30 and 31 of the previous month.
		cd.add(Calendar.DATE, day - dayMonth);

		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		int totalHeight = calendarGrid.getHeight();
		// Row heights and cell width are fixed fractions of the grid's current size: 76/289 and
		// 21/289 of its height, and 45/320 of its width.
		int largeHeight = totalHeight*76/289;
		int smallHeight = totalHeight*21/289;
		int width = calendarGrid.getWidth()*45/320;
		
		for(int j = 0; j < numWeeks; j++) {
			// A row is tall when its Monday is at most six days before today and before the end of
			// the forecast, that is, when it holds today or any forecast day.
			boolean tallLine = day >= dayMonth - 6 && day < dayMonth + numForecasts;
			TableRow row = new TableRow(this);
	        row.setLayoutParams(rowParams);
	        for(int i = 0; i < 7; i++, day++) {
	        	int dayLayout;
	        	int height;
	        	if(tallLine) {
	        		// Inside a tall row only today and later forecast days get a day layout;
	        		// earlier days in the same week stay empty.
	        		if(day >= dayMonth && day < dayMonth + numForecasts) {
	        			if(ratio < 1.4) {
	        				dayLayout = R.layout.calendarday_small;
	        			}
	        			else {
	        				dayLayout = R.layout.calendarday;
	        			}
	        		}
	        		else {
	        			dayLayout = R.layout.calendardayempty;
	        		}
					height = largeHeight;
	        	}
	        	else {
	        		dayLayout = R.layout.calendardayempty;
	        		height = smallHeight;
	        	}
	        	View calendarDay = LayoutInflater.from(this).inflate(dayLayout, row, false);
				calendarDay.getLayoutParams().height = height;
				calendarDay.getLayoutParams().width = width;

				TextView dayLabel = (TextView)calendarDay.findViewById(R.id.day_label);
				dayLabel.setText(String.valueOf(cd.get(Calendar.DATE)));
	    		if(ratio < 1.4) {
	    			dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
	    		}

				// The last two columns, Saturday and Sunday, get the darker background.
				if(i >= 5) {
					calendarDay.setBackgroundDrawable(getResources().getDrawable(R.drawable.daydark));					
				}
				
	        	// `day - dayMonth` is the zero-based forecast index, where today is 0.
	        	if(day >= dayMonth && day < dayMonth + numForecasts) {
	        		ETVForecast forecast = forecasts.get(day - dayMonth);
	        		ImageView dayStatus = (ImageView)calendarDay.findViewById(R.id.day_status);
	    			String stateName = String.format("sd%s", forecast.symbol);
	    			int stateId = getResources().getIdentifier(stateName, "drawable", getPackageName());
	    			dayStatus.setImageResource(stateId);

					if(ratio < 1.4) {
		        		TextView dayTemp = (TextView)calendarDay.findViewById(R.id.day_temp);
						String temp = theApp.temperature(forecast.tMax).concat("/").concat(theApp.temperature(forecast.tMin));
			    		dayTemp.setText(temp);
					}
					else {
		        		TextView dayTmax = (TextView)calendarDay.findViewById(R.id.day_tmax);
						String tmax = theApp.temperature(forecast.tMax);
			    		dayTmax.setText(tmax);
		        		TextView dayTmin = (TextView)calendarDay.findViewById(R.id.day_tmin);
						String tmin = theApp.temperature(forecast.tMin);
			    		dayTmin.setText(tmin);
					}
		    		
	        		Button dayButton = (Button)calendarDay.findViewById(R.id.day_button);
	        		// The tag is the day-strip position (index plus one), which
	        		// `calendarDayPressed` reads back.
	        		dayButton.setTag(day-dayMonth+1);
	        	}
	        	row.addView(calendarDay);
	        	// `cd` advances with `day` so each label stays in step with its column.
	        	cd.add(Calendar.DATE, 1);
	        }
        	calendarGrid.addView(row);
		}
	}

    /**
     * On success, shows the city, deselects any selected day and starts a forecast reload in the
     * loading state. On failure, opens the search panel so the user can pick a city.
     */
    @Override
	public void locationUpdated(boolean correct) {
		if(correct) {
			ETVLocation currentLocation = theApp.getCurrentLocation();
			TextView cityLabel = (TextView)findViewById(R.id.city_label);
			cityLabel.setText(currentLocation.city);
			HorizListView daysListView = (HorizListView)findViewById(R.id.daysListView);
			// Calling `setSelected` on the already selected position deselects it, which also
			// brings the video back.
			int day = daysAdapter.selectedItem;
			if(day != -1) {
				View cell = daysListView.getChildAt(day-daysListView.getFirstVisiblePosition());
				daysAdapter.setSelected(day, cell);
			}
			loadingForecast = true;
			forecastLoaded = false;
			theApp.loadForecasts();
			daysAdapter.notifyDataSetChanged();
		}
		else {
			slideInSearchView();
		}
	}

	/**
	 * Ends the loading state. On success, redraws everything and, if the parent requested a date,
	 * selects it. On failure, shows the error view in place of the day strip.
	 */
	@Override
	public void forecastLoaded(boolean correct) {
		loadingForecast = false;
		ETVMainActivity parent = (ETVMainActivity)this.getParent();
		if(correct) {
			forecastLoaded = true;
			updateCalendar();
			daysAdapter.notifyDataSetChanged();
			hoursAdapter.notifyDataSetChanged();
			// `day` starts at strip position 1 and counts forecast days before the requested date.
			// The "yyyy-MM-dd" strings sort in date order. Example: forecasts for the 10th, 11th
			// and 12th with a request for the 12th give position 3.
			if(parent.tabDate != null) {
				int day = 1;
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
				String showDay = dateFormatter.format(parent.tabDate);
				ArrayList<ETVForecast> forecasts = theApp.getForecasts();
				for(int i = 0; i < forecasts.size(); i++) {
					String forecastDay = dateFormatter.format(forecasts.get(i).day);
					if(forecastDay.compareTo(showDay) < 0)
						day++;
					else
						break;
				}
				HorizListView daysListView = (HorizListView)findViewById(R.id.daysListView);
				View cell = daysListView.getChildAt(day-daysListView.getFirstVisiblePosition());
				// `daySelected` reads `tabDate` during this call to pick the hour, so `tabDate`
				// must stay set until the line below clears it.
				daysAdapter.setSelected(day, cell);
			}
		}
		else {
			// `reloadForecast` undoes these visibility changes when the user retries.
			forecastLoaded = false;
			View errorView = findViewById(R.id.error_loading_forecast);
			errorView.setVisibility(View.VISIBLE);
			View daysView = findViewById(R.id.daysListView);
			daysView.setVisibility(View.INVISIBLE);
		}
		// The requested date is consumed after either outcome.
		parent.tabDate = null;
	}
    
    /**
     * Retry handler for a failed forecast: restores the loading placeholders and the day strip,
     * hides the error and asks the application to load again.
     */
    public void reloadForecast(View view) {
		loadingForecast = true;
		forecastLoaded = false;
		daysAdapter.notifyDataSetChanged();
		hoursAdapter.notifyDataSetChanged();
    	theApp.loadForecasts();
    	View error = findViewById(R.id.error_loading_forecast);
    	error.setVisibility(View.INVISIBLE);
    	View daysView = findViewById(R.id.daysListView);
    	daysView.setVisibility(View.VISIBLE);
    }

	/**
	 * On success, shows the chosen video's thumbnail and play button; on failure, shows the video
	 * error. Either way the loading indicator is hidden.
	 */
	@Override
	public void videosLoaded(boolean correct) {
		if(correct) {
			setVideo();

	    	View playView = findViewById(R.id.video_play);
	    	playView.setVisibility(View.VISIBLE);

			View loadingView = findViewById(R.id.video_loading);
	    	loadingView.setVisibility(View.INVISIBLE);
	    }
		else {
			View error = findViewById(R.id.error_loading_video);
			error.setVisibility(View.VISIBLE);

			View loadingView = findViewById(R.id.video_loading);
	    	loadingView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void otherLoaded(boolean correct) {
		// This view does not load other kinds of data
	}

    /**
     * Retry handler for videos: hides the error, shows the loading indicator and asks the
     * application to load videos again.
     */
    public void reloadVideos(View view) {
    	theApp.loadVideos();
    	findViewById(R.id.error_loading_video).setVisibility(View.INVISIBLE);
    	findViewById(R.id.video_loading).setVisibility(View.VISIBLE);
    }
    
    /**
     * Picks the teaser video: the first one tagged "apphome", otherwise the first tagged
     * "nacional", otherwise the first in the list. Then it shows its label and thumbnail.
     */
    private void setVideo()
    {
		ETVVideo video = null;
		boolean found = false;
		
		ArrayList<ETVVideo> videos = theApp.getVideos();
		for(int i = 0; i < videos.size(); i++) {
			video = videos.get(i);
			for(int k = 0; k < video.keywords.size(); k++) {
				String keyword = video.keywords.get(k);
				if(keyword.equals("apphome")) {
					found = true;
					break;
				}
			}
			if(found)
				break;
		}
		
		// `found` is still false only if no "apphome" keyword matched, so the second pass runs
		// with the same search for "nacional".
		if(!found) {
			for(int i = 0; i < videos.size(); i++) {
				video = videos.get(i);
				for(int k = 0; k < video.keywords.size(); k++) {
					String keyword = video.keywords.get(k);
					if(keyword.equals("nacional")) {
						found = true;
						break;
					}
				}
				if(found)
					break;
			}
		}
		
		// After an unsuccessful scan `video` holds the last item visited, so the first video is
		// chosen explicitly.
		if(!found) {
			video = videos.get(0);
		}
		
		videoUri = video.videoUrl;
		
		TextView labelView = (TextView)findViewById(R.id.video_label);
		labelView.setText(video.description);
		
		ImageView thumbnail = (ImageView)findViewById(R.id.video_thumbnail);
		thumbnail.setVisibility(View.VISIBLE);
		// The thumbnail is loaded from its URL into the image view by the helper library.
		UrlImageViewHelper.setUrlDrawable(thumbnail, video.thumbnailUrl);
    }
    
    /**
     * Takes a zero-based forecast index. When selecting, curls the video away, finds that day's
     * starting hour (adjusted to the parent's requested time if any) and scrolls both strips
     * toward it. When deselecting, curls the video back in.
     */
    public void daySelected(int position, boolean selected) {
    	if(selected) {
    		scrollVideoOut();
    		previousSelectedDay = position;
	    	ArrayList<ETVForecast> forecasts = theApp.getForecasts();
			ETVForecast forecast = forecasts.get(position);
			ETVMainActivity parent = (ETVMainActivity)this.getParent();
    		// `hourStart` is the index of the day's first entry in the hourly forecast list.
    		int hour = forecast.hourStart;
    		if(parent.tabDate != null) {
    			int initialHour = hour;
    			int maxHour;
    			// The search for the requested hour stops at the next day's first hour, or at the
    			// end of the list for the last day.
    			if(position != forecasts.size() - 1)
    			{
    				ETVForecast nextForecast = forecasts.get(position+1);
    				maxHour = nextForecast.hourStart;
    			}
    			else
    			{
    				maxHour = theApp.getHourForecasts().size();
    			}
				SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
				String showHour = dateFormatter.format(parent.tabDate);
				String forecastHour;
				// Steps forward while the entry's "HH:mm" is earlier than the requested time, then
				// steps back one unless this is the first day or nothing moved. Example: a request
				// for 14:30 over entries 12:00 to 15:00 stops at 15:00 and settles on 14:00.
				do {
					ETVHourForecast hourForecast = theApp.getHourForecasts().get(hour);
					forecastHour = dateFormatter.format(hourForecast.hour);
					if(forecastHour.compareTo(showHour) < 0)
						hour++;
					else
						break;
				} while(hour < maxHour);
				if(position != 0 && hour != initialHour) {
					hour--;
				}
    		}
    		// While the user is dragging the hour strip, that drag drives the day selection, so
    		// the strip is not moved here.
    		if(!manualScroll) {
				HorizListView hoursListView = (HorizListView)findViewById(R.id.hoursListView);
				int oldPosition = hoursListView.getFirstVisiblePosition();
				// Targets within 36 positions scroll smoothly, shifted 4 further when moving
				// forward. Farther targets jump directly, capped at five before the end of the
				// list.
				if(Math.abs(hour - oldPosition) < 36) {
					if(oldPosition < hour) {
						hour += 4;
					}
					hoursListView.smoothScrollToPosition(hour);
				}
				else
				{
					ArrayList<ETVHourForecast> hourForecasts = theApp.getHourForecasts();
					int maxHour = hourForecasts.size() - 5;
					if(hour > maxHour) {
						hour = maxHour;
					}
					hoursListView.setSelection(hour);
				}
    		}
			// The day strip scrolls the same way, shifted 3 further when moving forward.
			HorizListView daysListView = (HorizListView)findViewById(R.id.daysListView);
			int oldPosition = daysListView.getFirstVisiblePosition();
			if(position > oldPosition) {
				position += 3;
			}
			daysListView.smoothScrollToPosition(position);
    	}
    	else {
    		scrollVideoIn();
    	}
    }
    
    /**
     * Reselects `previousSelectedDay` through the normal selection path and logs the "Esquina"
     * event. If that day is already selected, this deselects it. It does nothing until a forecast
     * has loaded.
     */
    public void cornerPressed(View view) {
    	if(forecastLoaded) {
    		isCorner = true;
			HorizListView daysListView = (HorizListView)findViewById(R.id.daysListView);
			// `previousSelectedDay` is a day-strip position here, matching what `setSelected`
			// stores.
			View cell = daysListView.getChildAt(previousSelectedDay-daysListView.getFirstVisiblePosition());
			daysAdapter.setSelected(previousSelectedDay, cell);
			FlurryAgent.logEvent("Esquina");
    	}
    }
	
	/**
	 * Curls the video view away only if it is showing and records the new state.
	 */
	public void scrollVideoOut() {
		if(videoShown) {
			PageCurlView videoView = (PageCurlView)findViewById(R.id.videosView);
			videoView.startAnimating(false);
			videoShown = false;
		}
	}
	
	/**
	 * Uncurls the video view only if it is hidden and records the new state.
	 */
	public void scrollVideoIn() {
		if(!videoShown) {
			PageCurlView videoView = (PageCurlView)findViewById(R.id.videosView);
			videoView.startAnimating(true);
			videoShown = true;
		}
	}

    /**
     * A calendar day's button tag is the day-strip position set in `updateCalendar`; that day is
     * selected and the calendar closes.
     */
    public void calendarDayPressed(View view) {
    	int day = (Integer)view.getTag();
		HorizListView daysListView = (HorizListView)findViewById(R.id.daysListView);
		View cell = daysListView.getChildAt(day-daysListView.getFirstVisiblePosition());
		daysAdapter.setSelected(day, cell);
    	
        slideCalendarOut();
    }

    /**
     * Slides the calendar in from the left over 500 ms and logs the "Calendario" event.
     */
    public void slideCalendarIn() {
		FlurryAgent.logEvent("Calendario");
    	final View calendarView = findViewById(R.id.calendar_view);
        calendarView.setVisibility(View.VISIBLE);
        int width = calendarView.getWidth();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)calendarView.getLayoutParams();
        // The view is first parked one width to the left through its margins, so the translation
        // starts off screen.
        lp.setMargins(-width, 0, width, 0);
        calendarView.setLayoutParams(lp);
        
        TranslateAnimation animation = new TranslateAnimation(0, width - 1, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

			// `fillAfter` only keeps the drawing in place, so the margins are reset to 0 to move
			// the real layout to where the animation ended.
			public void onAnimationEnd(Animation animation) {
				View calendarView = findViewById(R.id.calendar_view);
		        calendarView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)calendarView.getLayoutParams();
		        lp.setMargins(0, 0, 0, 0);
		        calendarView.setLayoutParams(lp);
				}

			public void onAnimationRepeat(Animation animation) {
				}

			public void onAnimationStart(Animation animation) {
				}
        });

        calendarView.startAnimation(animation);
    }

    /**
     * Mirror of `slideCalendarIn`: parks the calendar one width to the right and slides it left
     * into place.
     */
    public void slideCalendarInFromRight() {
		FlurryAgent.logEvent("Calendario");
    	final View calendarView = findViewById(R.id.calendar_view);
        calendarView.setVisibility(View.VISIBLE);
        int width = calendarView.getWidth();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)calendarView.getLayoutParams();
        lp.setMargins(width, 0, -width, 0);
        calendarView.setLayoutParams(lp);

        TranslateAnimation animation = new TranslateAnimation(0, -width, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View calendarView = findViewById(R.id.calendar_view);
		        calendarView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)calendarView.getLayoutParams();
		        lp.setMargins(0, 0, 0, 0);
		        calendarView.setLayoutParams(lp);
				
				}

			public void onAnimationRepeat(Animation animation) {
				}

			public void onAnimationStart(Animation animation) {
				}
        });

        calendarView.startAnimation(animation);
    }

    /**
     * Slides the calendar out to the left, then parks it one width to the left and hides it, which
     * is the starting position `slideCalendarIn` expects.
     */
    public void slideCalendarOut() {
        final View calendarView = findViewById(R.id.calendar_view);
        int width = calendarView.getWidth();
        TranslateAnimation animation = new TranslateAnimation(0, -width, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View calendarView = findViewById(R.id.calendar_view);
				int width = calendarView.getWidth();
				calendarView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)calendarView.getLayoutParams();
		        // The width is read again when the animation ends.
		        lp.setMargins(-width, 0, width, 0);
		        calendarView.setLayoutParams(lp);
				calendarView.setVisibility(View.INVISIBLE);
				}

			public void onAnimationRepeat(Animation animation) {
				}

			public void onAnimationStart(Animation animation) {
				}
        });

        calendarView.startAnimation(animation);
    }

    /**
     * Slides the calendar out to the right but parks it at the same left-hand offset as
     * `slideCalendarOut`.
     */
    public void slideCalendarOutToRight() {
        final View calendarView = findViewById(R.id.calendar_view);
        int width = calendarView.getWidth();
        TranslateAnimation animation = new TranslateAnimation(0, width, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View calendarView = findViewById(R.id.calendar_view);
				int width = calendarView.getWidth();
				calendarView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)calendarView.getLayoutParams();
		        lp.setMargins(-width, 0, width, 0);
		        calendarView.setLayoutParams(lp);
				calendarView.setVisibility(View.INVISIBLE);
				}

			public void onAnimationRepeat(Animation animation) {
				}

			public void onAnimationStart(Animation animation) {
				}
        });

        calendarView.startAnimation(animation);
    }

    /**
     * Click handler that closes the calendar to the left.
     */
    public void hideCalendar(View view) {
    	slideCalendarOut();
    }
    
    /**
     * Opens the search panel: drops old results, rebuilds the default rows, swaps the city label
     * for the input field and slides the list up from 400 dp below.
     */
    private void slideInSearchView() {
    	// Invalidate search results
		searchResults = null;
		initSearchCells();
		
    	View cityLabel = findViewById(R.id.city_label);
    	cityLabel.setVisibility(View.INVISIBLE);
    	
    	View cityInput = findViewById(R.id.city_input);
		cityInput.setVisibility(View.VISIBLE);
		
    	View searchView = findViewById(R.id.search_table);
    	searchView.setVisibility(View.VISIBLE);
		// 400 dp converted to pixels; at a density of 1.5 that is 600 pixels.
		int distance = (int) (400 * getApplicationContext().getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)searchView.getLayoutParams();
        // The zero top margin undoes the offset left by `slideOutSearchView`, so the slide ends in
        // the right place.
        lp.setMargins(0, 0, 0, 0);
        searchView.setLayoutParams(lp);
        
        TranslateAnimation animation = new TranslateAnimation(0, 0, distance, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View searchView = findViewById(R.id.search_table);
		        searchView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)searchView.getLayoutParams();
		        lp.setMargins(0, 0, 0, 0);
		        searchView.setLayoutParams(lp);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
        });
        searchView.startAnimation(animation);
    }

    private void slideOutSearchView() {
    	View cityLabel = findViewById(R.id.city_label);
    	cityLabel.setVisibility(View.VISIBLE);
    	
    	View cityInput = findViewById(R.id.city_input);
		cityInput.setVisibility(View.INVISIBLE);
		
    	final View searchView = findViewById(R.id.search_table);
		// Same 400 dp distance as the slide in; it stays final because the end callback uses it.
		final int distance = (int) (400 * getApplicationContext().getResources().getDisplayMetrics().density);
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, distance);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View searchView = findViewById(R.id.search_table);
		        searchView.clearAnimation();
		        searchView.setVisibility(View.INVISIBLE);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)searchView.getLayoutParams();
		        // The list is left pushed down by the slide distance and hidden until the next
		        // slide in.
		        lp.setMargins(0, distance, 0, 0);
		        searchView.setLayoutParams(lp);
				}

			public void onAnimationRepeat(Animation animation) {
				}

			public void onAnimationStart(Animation animation) {
				}
        });

        searchView.startAnimation(animation);
    }

    /**
     * The city label is hidden exactly while the search panel is open, so its visibility decides
     * which way to toggle.
     */
    public void searchButtonClicked(View view) {
    	View cityLabel = findViewById(R.id.city_label);
    	if(cityLabel.getVisibility() == View.VISIBLE) {
    		slideInSearchView();
    	}
    	else {
    		slideOutSearchView();
    	}
    }
    
    /**
     * A non-empty edit shows a loading row and starts a new background search. Several searches
     * can be in flight at once; `searchResultsLoaded` keeps only the reply for the current text.
     * Clearing the field returns to the default rows.
     */
    private void searchTextChanged(Editable s) {
		searchedText = s.toString();
		if(searchedText.length() != 0) {
			// Clear the current results and initiate a new server search
			searchResults = null;
			loadingResults = true;
			initSearchCells();
			new LoadSearchResultsTask().execute();
		}
		else {
			// No text, so reset the search results if necessary
			searchResults = null;
			// Clearing the field also clears any earlier connection error.
			loadingResults = false;
			searchOK = true;
			initSearchCells();
		}
    }

    /**
     * Applies a background search reply. A null reply or a JSON error counts as a failure: results
     * are cleared and the error row is shown. A reply for older text counts as success but changes
     * nothing else, so the loading row for the newer search stays.
     */
    private void searchResultsLoaded(JSONObject json) {
    	boolean success = false;
    	if(json != null) {
    		try {
	    		String city = json.getString("city");
    			// Replies are matched to the text they were made for, because earlier keystrokes
    			// can finish after later ones.
    			if(city != null && city.equals(searchedText)) {
		    		JSONArray newResults = json.getJSONArray("data");
		    		if(newResults != null) {
		        		searchResults = newResults;
		    			loadingResults = false;
		    			success = true;
		    		}
    			}
    			else {
    				// A stale reply is ignored without marking a connection error.
    				success = true;
    			}
    		} catch(JSONException e) {
    		} catch(Exception e) {
			}
    	}
		
    	if(!success) {
    		searchResults = null;
			loadingResults = false;
    	}
    	
    	searchOK = success;

		initSearchCells();
    }

   /**
    * Fetches location matches for the current search text off the UI thread and hands them to
    * `searchResultsLoaded` on the UI thread.
    */
   private class LoadSearchResultsTask extends AsyncTask<Void, Void, JSONObject> {
    	
    	protected JSONObject doInBackground(Void... params) {
    		JSONObject object = null;
    		try {
    			// The text is copied once so the reply is tagged with the exact text that was
    			// sent, even if the field changes meanwhile.
    			String theText = searchedText;
				// UTF-8 URL encoding keeps spaces and accented city names valid in the query
				// string.
				String city = URLEncoder.encode(theText, "UTF-8");
				String url = "http://www.forecast-service.example/api/locations.json?l=".concat(city).concat("&m=50");
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				String content = client.execute(request, new BasicResponseHandler());
				// The body must parse as a JSON array; it is wrapped with its search text in the
				// "city" and "data" keys that `searchResultsLoaded` reads.
				JSONArray jsonArray = new JSONArray(content);
	    		object = new JSONObject();
	    		object.put("city", theText);
	    		object.put("data", jsonArray);
    		} catch (Exception e) {
    			object = null;
    		}

    		return object;
    	}
    	
    	protected void onPostExecute(JSONObject result) {
    		searchResultsLoaded(result);
    	}
    }
    
   /**
    * Rebuilds `searchCells` in priority order: a loading row, then server results, then a
    * connection error, then the default rows (current location, up to three recent places,
    * favourites and a hint). It finishes by redrawing the list.
    */
   private void initSearchCells() {
    	searchCells.clear();
    	if(loadingResults) {
    		ETVSearchCell searching = new ETVSearchCell();
    		searching.type = SearchCellType.LOADING;
    		searchCells.add(searching);
    	}
    	else if(searchResults != null) {
    		// An empty array shows a single "Ningún resultado" row.
    		if(searchResults.length() != 0) {
    			for(int i = 0; i < searchResults.length(); i++) {
    				try {
    					// Each result supplies an id, name, province and country code under the
    					// keys "id", "n", "p" and "cc"; `updated` is stamped with the current
    					// time.
    					JSONObject result = searchResults.getJSONObject(i);
	    				ETVLocation location = new ETVLocation();
	    				location.id = result.getString("id");
	    				location.city = result.getString("n");
	    				location.province = result.getString("p");
	    				location.country = result.getString("cc");
	    				location.updated = new Date();
						ETVSearchCell city = new ETVSearchCell();
						city.type = SearchCellType.RESULT;
						city.text = location.city;
						// Places in Spain show their province name; other places show their
						// country name.
						if(location.country.equals("ES")) {
							city.subtext =  getProvince(location.province);
						}
						else {
							city.subtext =  getCountry(location.country);
						}
						city.location = location;
						searchCells.add(city);
					} catch (Exception e) {
						searchCells.clear();
			    		ETVSearchCell notfound = new ETVSearchCell();
			    		notfound.type = SearchCellType.INFO;
			    		notfound.text = "Ningún resultado";
			    		searchCells.add(notfound);
			    		break;
					}
	    		}
    		}
    		else {
	    		ETVSearchCell notfound = new ETVSearchCell();
	    		notfound.type = SearchCellType.INFO;
	    		notfound.text = "Ningún resultado";
	    		searchCells.add(notfound);
    		}
    	}
    	else if(!searchOK) {
    		// Shown only when no search is pending and no results are held, after a failed search.
    		ETVSearchCell connectionError = new ETVSearchCell();
    		connectionError.type = SearchCellType.INFO;
    		connectionError.text = "Error de conexión.";
    		searchCells.add(connectionError);
    	}
    	else		// Show location and recent searches
    	{
    		// The current-location row appears only when location use is enabled in the settings.
    		ETVSettings settings = theApp.getSettings();
    		if(settings.useLocation) {
	    		ETVSearchCell reload = new ETVSearchCell();
	    		reload.type = SearchCellType.RELOAD;
	    		reload.text = "Usar ubicación actual";
	    		searchCells.add(reload);
    		}
    		// Show the last three locations looked at
    		ArrayList<ETVLocation> lastLocations = new ArrayList<ETVLocation>();
    		// Copied into a list so the places can be sorted newest first by their `updated` time.
    		lastLocations.addAll(theApp.getLocations().values());
			Collections.sort(lastLocations, new Comparator<ETVLocation>() {
				public int compare(ETVLocation a, ETVLocation b) {
					return b.updated.compareTo(a.updated);
				}
			});
    		HashMap<String, ETVLocation> markedMap = theApp.getMarkedLocations();
    		int numLast = lastLocations.size();
    		// At most the three most recent places are listed.
    		if(numLast > 3) {
    			numLast = 3;
    		}
    		if(numLast > 0) {
	    		ETVSearchCell recent = new ETVSearchCell();
	    		recent.type = SearchCellType.HEADER;
	    		recent.text = "Recientes";
	    		searchCells.add(recent);
	    		for(int i = 0; i < numLast; i++) {
		    		ETVSearchCell city = new ETVSearchCell();
	    			ETVLocation location = lastLocations.get(i);
		    		city.type = SearchCellType.SAVED;
		    		city.text = location.city;
		    		if(location.country.equals("ES")) {
		    			city.subtext =  getProvince(location.province);
		    		}
		    		else {
		    			city.subtext =  getCountry(location.country);
		    		}
		    		// The star icon shows whether a recent place is already a favourite; tapping
		    		// it runs `locationIconClicked`, which toggles it.
		    		if(markedMap.get(location.id) != null) {
		    			city.image = R.drawable.star_x;
		    		}
		    		else {
		    			city.image = R.drawable.star_plus;
		    		}
		    		city.location = location;
		    		searchCells.add(city);
	    		}
    		}

    		// Show the marked locations
    		ArrayList<ETVLocation> markedLocations = new ArrayList<ETVLocation>();
    		// Favourites are also listed newest first, all of them, and each gets the remove icon.
    		markedLocations.addAll(markedMap.values());
			Collections.sort(markedLocations, new Comparator<ETVLocation>() {
				public int compare(ETVLocation a, ETVLocation b) {
					return b.updated.compareTo(a.updated);
				}
			});
    		int numMarked = markedLocations.size();
    		if(numMarked > 0) {
	    		ETVSearchCell marked = new ETVSearchCell();
	    		marked.type = SearchCellType.HEADER;
	    		marked.text = "Favoritos";
	    		searchCells.add(marked);
        		for(int i = 0; i < numMarked; i++) {
	    			ETVSearchCell city = new ETVSearchCell();
	    			ETVLocation location = markedLocations.get(i);
	    			city.type = SearchCellType.SAVED;
	    			city.text = location.city;
		    		if(location.country.equals("ES")) {
		    			city.subtext =  getProvince(location.province);
		    		}
		    		else {
		    			city.subtext =  getCountry(location.country);
		    		}
		    		city.image = R.drawable.star_x;
		    		city.location = location;
		    		searchCells.add(city);
	    		}
    		}
    		// The closing hint: with no favourites and no recents it asks the user to search; with
    		// recents only it explains the add star; with favourites it explains the remove star.
    		ETVSearchCell info = new ETVSearchCell();
    		info.type = SearchCellType.INFO_WITH_ICON;
    		if(numMarked == 0) {
    			if(numLast == 0) {
    				info.type = SearchCellType.INFO;
    	    		info.text = "Busca tu localidad actual";
    			}
    			else {
	    			info.text = " para añadir favorito";
	    			info.image = R.drawable.star_plus;
    			}
    		}
    		else {
    			info.text = " para eliminar favorito";
    			info.image = R.drawable.star_x;
    		}
    		searchCells.add(info);
    	}
    	
    	// Tells the search list to redraw from the rebuilt rows.
    	searchAdapter.notifyDataSetChanged();
    }
   
   /**
    * Looks up a province name among string resources by the prefixed code; for example, code X
    * looks up "PR_X". An empty string is returned when no such resource exists.
    */
   String getProvince(String code) {
   	int id = getResources().getIdentifier("PR_".concat(code), "string", "com.garberel.etv");
   	return id == 0 ? "" : getResources().getString(id);
   }

   /**
    * Same lookup for country names with the "CO_" prefix, returning an empty string when none
    * exists.
    */
   String getCountry(String code) {
	   	int id = getResources().getIdentifier("CO_".concat(code), "string", "com.garberel.etv");
	   	return id == 0 ? "" : getResources().getString(id);
	   }

	/**
	 * Returns the live list that `initSearchCells` rebuilds, not a copy.
	 */
	public ArrayList<ETVSearchCell> getSearchCells() {
		return searchCells;
	}

	/**
	 * The star icon's tag is the location set by `searchAdapter` for saved rows. Tapping removes
	 * it from the favourites if it is there, otherwise adds it and logs the "Favorito" event, then
	 * rebuilds the rows so the icons update.
	 */
	public void locationIconClicked(View view) {
		ETVLocation location = (ETVLocation)view.getTag();
		HashMap<String, ETVLocation> markedLocations = theApp.getMarkedLocations();
		if(markedLocations.get(location.id) != null) {
			theApp.removeMarkedLocation(location);
		}
		else {
			theApp.addMarkedLocation(location);
			FlurryAgent.logEvent("Favorito");
		}
		initSearchCells();
	}

	/**
	 * Search list adapter: draws each `ETVSearchCell` with the layout for its type and acts on
	 * taps by type.
	 */
	private SelectableBaseAdapter searchAdapter = new SelectableBaseAdapter() {
		private ETVForecastsActivity activity;
		
		@Override
		public void setActivity(ETVActivity activity) {
			this.activity = (ETVForecastsActivity)activity;
		}

		// The row count comes straight from the activity's current cell list.
		public int getCount() {		
			return activity.getSearchCells().size();
		}
	
		public Object getItem(int position) {
		    return null;
		}
		
		public long getItemId(int position) {
		    return 0;
		}
		
		// Each call inflates a new row; a type with no case here would leave the cell null.
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = null;
			ETVSearchCell searchCell = activity.getSearchCells().get(position);
			switch(searchCell.type)
			{
				case LOADING:
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchloading, parent, false);
					break;
				case INFO:
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchsimple, parent, false);
					TextView searchText = (TextView)cell.findViewById(R.id.search_text);
			    	searchText.setText(searchCell.text);
					break;
				case INFO_WITH_ICON:
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchinfo, parent, false);
					TextView secondText = (TextView)cell.findViewById(R.id.second_text);
			    	secondText.setText(searchCell.text);
			    	ImageView searchIcon = (ImageView)cell.findViewById(R.id.search_icon);
			    	searchIcon.setImageResource(searchCell.image);
					break;
				case RESULT:
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchresult, parent, false);
					TextView searchCity = (TextView)cell.findViewById(R.id.search_city);
			    	searchCity.setText(searchCell.text);
			    	TextView searchProvince = (TextView)cell.findViewById(R.id.search_province);
			    	searchProvince.setText(searchCell.subtext);
			    	break;
				case RELOAD:
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchcell, parent, false);
					TextView searchText2 = (TextView)cell.findViewById(R.id.search_text);
			    	searchText2.setText(searchCell.text);
			    	break;
				case SAVED:
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchlocation, parent, false);
					TextView searchCity2 = (TextView)cell.findViewById(R.id.search_city);
			    	searchCity2.setText(searchCell.text);
			    	TextView searchProvince2 = (TextView)cell.findViewById(R.id.search_province);
			    	searchProvince2.setText(searchCell.subtext);
			    	ImageView searchIcon2 = (ImageView)cell.findViewById(R.id.search_icon);
			    	searchIcon2.setImageResource(searchCell.image);
			    	// The location rides on the icon's tag so `locationIconClicked` knows which
			    	// place to toggle.
			    	searchIcon2.setTag(searchCell.location);
			    	break;
				case HEADER:
					cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchheadercell, parent, false);
					TextView searchText3 = (TextView)cell.findViewById(R.id.search_header_text);
			    	searchText3.setText(searchCell.text);
			    	break;
			}
			return cell;
		}
		
		// Only the current-location row and place rows react; headers, info and loading rows
		// ignore taps.
		@Override
		public void setSelected(int position, View cell) {
			ETVSearchCell searchCell = activity.getSearchCells().get(position);
			// Current-location row: closes search, deselects the day, enters the loading state,
			// shows the video and requests the device position.
			if(searchCell.type == SearchCellType.RELOAD) {
			   	slideOutSearchView();
				HorizListView daysListView = (HorizListView)findViewById(R.id.daysListView);
				int day = daysAdapter.selectedItem;
				if(day != -1) {
					View selCell = daysListView.getChildAt(day-daysListView.getFirstVisiblePosition());
					daysAdapter.setSelected(day, selCell);
				}
				loadingForecast = true;
				forecastLoaded = false;
				daysAdapter.notifyDataSetChanged();
				
				// Show the video view
				if(!videoShown)  {
					scrollVideoIn();
				}
				
		    	loadPosition();
			}
			else if(searchCell.type == SearchCellType.SAVED || searchCell.type == SearchCellType.RESULT) {
			   	// Place row: closes search, makes the place current and reloads its forecast. The
			   	// keyboard is closed only for typed results, since saved places are chosen without
			   	// typing.
			   	slideOutSearchView();

				theApp.updateCurrentLocation(searchCell.location);
		    	locationUpdated(true);
		    	
		    	if(searchCell.type == SearchCellType.RESULT)
					hideKeyboard();
			}
		}
	};

   /**
    * The soft keyboard can only be closed through a focused view's window token; with nothing
    * focused, nothing happens.
    */
   private void hideKeyboard() {
	   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
       View focusView = getCurrentFocus();
       if(focusView != null) {
    	   imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
       }
   }

   /**
    * Click handler that does nothing when called.
    */
   public void doNothing(View view) {
   }

   /**
    * Toggles the info panel according to `infoShown`.
    */
   public void infoButtonClicked(View view) {
	   if(infoShown) {
		   slideOutInfoView();
	   }
	   else {
		   slideInInfoView();
	   }
   }

   
   /**
    * Fills the info panel's unit labels from the current settings, then slides the info tab and
    * the hour strip right by the tab width less the button width over 250 ms. It logs the "Info"
    * event.
    */
   public void slideInInfoView() {
	   FlurryAgent.logEvent("Info");
	   
	   TextView windView = (TextView)findViewById(R.id.info_wind);
	   ETVSettings settings = theApp.getSettings();
	   String windUnits = "";
	   // Wind units follow the settings; an unhandled value leaves the label as "viento " with no
	   // unit.
	   switch(settings.windSpeed) {
	   case MS:
		   windUnits = "m/s";
		   break;
   	   case KMH:
   		   windUnits = "km/h";
   		   break;
   	   case KNOTS:
   		   windUnits = "nudos";
   		   break;
   	   case BEAUFORT:
   		   windUnits = "beaufort";
   		   break;
	   }
	   windView.setText("viento ".concat(windUnits));
	   
	   TextView temperatureView = (TextView)findViewById(R.id.info_temperature);
	   TextView apparentTemperatureView = (TextView)findViewById(R.id.info_apparent_temperature);
	   String temperatureUnits = "";
	   switch(settings.temperature)
	   {
	   case CELSIUS:
		   temperatureUnits = "C";
		   break;
	   case FAHRENHEIT:
		   temperatureUnits = "F";
		   break;
	   }
	   temperatureView.setText("temperatura º".concat(temperatureUnits));
	   apparentTemperatureView.setText("(((sensación térmica º".concat(temperatureUnits).concat(")))"));

	   final View infoView = findViewById(R.id.infoTab);
       int width = infoView.getWidth();
       
       View infoButton = findViewById(R.id.info_button);
       int widthButton = infoButton.getWidth();
       
       final View hoursListView = findViewById(R.id.hoursListView);
       
       // Both views move by the same distance, so the hour strip stays beside the opened tab.
       TranslateAnimation animation = new TranslateAnimation(0, width - widthButton, 0, 0);
       animation.setDuration(250);
       animation.setFillAfter(true);
       animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View infoView = findViewById(R.id.infoTab);
		        infoView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)infoView.getLayoutParams();
			    lp.setMargins(0, 0, 0, 0);
			    infoView.setLayoutParams(lp);
			    // The panel counts as open only once the animation has ended.
			    infoShown = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
       });
       infoView.startAnimation(animation);
       
       TranslateAnimation animation2 = new TranslateAnimation(0, width - widthButton, 0, 0);
       animation2.setDuration(250);
       animation2.setFillAfter(true);
       animation2.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View hoursListView = findViewById(R.id.hoursListView);
				hoursListView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)hoursListView.getLayoutParams();
				View infoView = findViewById(R.id.infoTab);
			    int width = infoView.getWidth();
			       
			    View infoButton = findViewById(R.id.info_button);
			    int widthButton = infoButton.getWidth();
				// The hour strip's resting margin is 40 pixels less than its shift, matching the
				// -40 margin it has when the panel is closed.
				lp.setMargins(width - widthButton - 40, 0, 0, 0);
				hoursListView.setLayoutParams(lp);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
      });
      hoursListView.startAnimation(animation2);
   }

   /**
    * Slides the info tab and the hour strip back left by the tab width less the button width,
    * leaving only the button visible.
    */
   public void slideOutInfoView() {
       final View infoView = findViewById(R.id.infoTab);
       int width = infoView.getWidth();
       
       View infoButton = findViewById(R.id.info_button);
       int widthButton = infoButton.getWidth();
       
       final View hoursListView = findViewById(R.id.hoursListView);

       TranslateAnimation animation = new TranslateAnimation(0, -(width - widthButton), 0, 0);
       animation.setDuration(250);
       
       animation.setFillAfter(true);
       animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View infoView = findViewById(R.id.infoTab);
				int width = infoView.getWidth();
			       
			    View infoButton = findViewById(R.id.info_button);
			    int widthButton = infoButton.getWidth();

				infoView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)infoView.getLayoutParams();
			    // The tab is parked with a negative margin so only the button's width stays on
			    // screen; `infoShown` turns false only at this point.
			    lp.setMargins(-(width - widthButton), 0, 0, 0);
			    infoView.setLayoutParams(lp);
			    infoShown = false;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
       });
       infoView.startAnimation(animation);

       TranslateAnimation animation2 = new TranslateAnimation(0, -(width - widthButton), 0, 0);
       animation2.setDuration(250);
       animation2.setFillAfter(true);
       animation2.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				View hoursListView = findViewById(R.id.hoursListView);
				hoursListView.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)hoursListView.getLayoutParams();
				// -40 is the hour strip's resting margin while the panel is closed.
				lp.setMargins(-40, 0, 0, 0);
				hoursListView.setLayoutParams(lp);}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
      });
      hoursListView.startAnimation(animation2);
  }

   /**
    * Starts the video activity with the URL chosen by `setVideo`.
    */
   public void videoPlayPressed(View view) {
	    Intent myIntent = new Intent(this, ETVVideoActivity.class);
	    myIntent.putExtra(ETVMainActivity.VIDEO_URL, videoUri);
		startActivity(myIntent);
	}
   
	/**
	 * Gesture listener for the calendar grid: a fling with negative horizontal velocity slides the
	 * calendar out to the left; any other fling slides it out to the right.
	 */
	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

	/**
	 * Returning true from `onDown` is what makes `GestureDetector` go on to report the fling.
	 */
	@Override
	public boolean onDown(MotionEvent ev) {
	    return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	        float velocityY) {
	    if (velocityX < 0) {
	    	slideCalendarOut();
	    }
	    else {
	    	slideCalendarOutToRight();
	    }
	    return true;
	    }
	}

	/**
	 * Gesture listener for the info tab: only a leftward fling while the panel is open closes it.
	 * Opening happens through the button or an edge fling on the hour strip.
	 */
	class FlingInfoGestureDetector extends GestureDetector.SimpleOnGestureListener {
	
		@Override
		public boolean onDown(MotionEvent ev) {
		    return true;
		}
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		        float velocityY) {
		    if (velocityX < 0 && infoShown) {
		    	slideOutInfoView();
		    }
		    return true;
		    }
		}

}
