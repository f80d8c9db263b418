/*
 * Tests the maps tab, tab 1 of the main screen, whose own tab host holds seven map views. show
 * selects an inner tab and returns its view after 300 ms of looper time; touch taps a view at an x
 * position at half height; pinch sends a two-finger gesture; sleep waits on real time while
 * waitFor keeps the main looper running. The tests check titles, zone buttons, legends by units,
 * slider labels, play and pause, and the error view and its retry while the service is down. They
 * also cover a step still being fetched ahead, empty radar and satellite date lists, and the state
 * map's symbols, pinch and tap-through to the forecasts tab.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(ETVHost.Runner.class)
public class ETVMapsTest {
	/**
	 * Titles in inner tab order; an index here is also the index passed to show.
	 */
	private static final String[] TITLES = { "RADAR", "SATÉLITE", "PRONÓSTICO", "PRECIPITACIÓN", "VIENTO", "TEMPERATURA", "NUBOSIDAD" };

	// Job 10: the seven map types with their zone buttons, legend by units, slider, play and reload.
	@Test
	public void mapsTab() {
		ETVMainActivity main = ETVHost.launch();
		ETVMapsActivity maps = ETVHost.tab(main, 1);
		assertEquals(7, maps.getTabHost().getTabWidget().getTabCount());
		for (int i = 0; i < 7; i++) {
			View map = show(maps, i);
			assertEquals(TITLES[i], text(map, R.id.map_text));
			// A map counts as loaded when its image has a drawable and its loading spinner is
			// hidden.
			ETVHost.waitFor(TITLES[i], () -> ((ImageView) map.findViewById(R.id.map_image)).getDrawable() != null && !map.findViewById(R.id.map_loading).isShown());
			// Only the first and third maps show the peninsula and Balearic buttons; every other
			// map shows the Canary Islands button instead.
			boolean spain = i == 0 || i == 2;
			assertEquals(!spain, maps.findViewById(R.id.canarias).isShown());
			assertEquals(spain, maps.findViewById(R.id.peninsula_baleares).isShown());
		}
		View wind = show(maps, 4);
		assertTrue(ETVHost.shows(maps.findViewById(R.id.europa), R.drawable.europa_on));
		assertTrue(ETVHost.shows(wind.findViewById(R.id.map_legend), R.drawable.leyenda_viento_kmh));
		// Switching to knots in settings and returning changes the legend drawable on the same
		// wind view object.
		ETVConfigActivity config = ETVHost.tab(main, 4);
		config.findViewById(R.id.wind_knots).performClick();
		ETVHost.tab(main, 1);
		assertTrue(ETVHost.shows(wind.findViewById(R.id.map_legend), R.drawable.leyenda_viento_nudos));

		SeekBar slider = wind.findViewById(R.id.map_slider);
		// A tap on the slider's last pixel must move it to its maximum.
		touch(slider, slider.getWidth() - 1);
		assertEquals(slider.getMax(), slider.getProgress());
		// The last step's time is local midnight today plus 84 hours, so its hour label reads
		// 12:00.
		Date last = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusHours(84).toInstant());
		assertEquals(new SimpleDateFormat("EEE dd").format(last).toUpperCase(), text(wind, R.id.map_day));
		assertEquals(new SimpleDateFormat("HH:mm").format(last), text(wind, R.id.map_hour));

		View play = wind.findViewById(R.id.play_button);
		play.performClick();
		assertTrue(ETVHost.shows(play, R.drawable.pause));
		// The slider starts at its maximum, so reaching step 2 shows play wrapping back to the
		// start.
		ETVHost.waitFor("two steps of play", () -> slider.getProgress() == 2);
		play.performClick();
		assertTrue(ETVHost.shows(play, R.drawable.play));
		// After the 100 ms grace, 1.2 s with no change proves pausing stopped the steps.
		sleep(100);
		int step = slider.getProgress();
		sleep(1200);
		assertEquals(step, slider.getProgress());

		ETVHost.service(false);
		try {
			// With the service down, picking the peninsula makes the map load fail and the error
			// view appear.
			maps.findViewById(R.id.peninsula).performClick();
			ETVHost.waitFor("the map error", () -> wind.findViewById(R.id.error_loading_map).isShown());
		} finally {
			ETVHost.service(true);
		}
		// The zone buttons switch even though the load failed.
		assertTrue(ETVHost.shows(maps.findViewById(R.id.peninsula), R.drawable.peninsula_on));
		assertTrue(ETVHost.shows(maps.findViewById(R.id.europa), R.drawable.europa));
		// Tapping the error view retries with the service back up.
		wind.findViewById(R.id.error_loading_map).performClick();
		ETVHost.waitFor("the map", () -> !wind.findViewById(R.id.map_loading).isShown());
		assertFalse(wind.findViewById(R.id.error_loading_map).isShown());
	}

	// Job 10 when the slider brings the view to a step whose map the prefetch chain is still fetching: the view joins
	// that download, its spinner hides when the download ends, and play goes on past the step.
	@Test
	public void stepFetchedAhead() {
		ETVMainActivity main = ETVHost.launch();
		ETVMapsActivity maps = ETVHost.tab(main, 1);
		ETVMapView temperature = (ETVMapView) show(maps, 5);
		View spinner = temperature.findViewById(R.id.map_loading);
		ETVHost.waitFor("the first map", () -> !spinner.isShown());
		SeekBar slider = temperature.findViewById(R.id.map_slider);
		// The view's private callback is read so that starting the last map's download with it
		// acts like the prefetch chain being mid-fetch when the slider reaches that step.
		UrlImageViewCallback chain = ReflectionHelpers.getField(temperature, "loadingCallback");
		UrlImageViewHelper.loadUrlDrawable(maps, temperature.getMapUrl(temperature.getNumMaps() - 1), chain);
		touch(slider, slider.getWidth() - 1);
		ETVHost.waitFor("the last map", () -> !spinner.isShown());
		temperature.findViewById(R.id.play_button).performClick();
		// Play must run on past the last step, so its progress drops below the maximum.
		ETVHost.waitFor("play past the last step", () -> slider.getProgress() < slider.getMax());
	}

	// Job 10 when the radar and satellite lists come back empty: their maps open on the current day, and a view built
	// in code has no title.
	@Test
	public void emptyDateLists() throws Exception {
		ETVMainActivity main = ETVHost.launch();
		ETVApplication app = (ETVApplication) main.getApplication();
		// Waiting for the app's own lists first means the empty lists below replace them and are
		// not overwritten later.
		ETVHost.waitFor("the date lists", () -> app.getRadarDates() != null && app.getSatelliteDates() != null);
		app.radarLoaded(new JSONObject("{\"r\": []}"));
		app.satellitesLoaded(new JSONObject("{\"s\": []}"));
		ETVMapsActivity maps = ETVHost.tab(main, 1);
		String today = new SimpleDateFormat("EEE dd").format(new Date()).toUpperCase();
		assertEquals(today, text(show(maps, 0), R.id.map_day));
		assertEquals(today, text(show(maps, 1), R.id.map_day));
		// A satellite view built in code with only the activity has an empty title.
		assertEquals("", text(new ETVSatelliteView(maps), R.id.map_text));
	}

	// Job 11: the state map's symbols, a pinch that changes their level, a tap that opens a forecast.
	@Test
	public void stateMap() {
		ETVMainActivity main = ETVHost.launch();
		ETVApplication app = (ETVApplication) main.getApplication();
		// The 22 symbols cover every level, so zooming later needs no further load.
		ETVHost.waitFor("the symbols of all levels", () -> app.getSymbols() != null && app.getSymbols().size() == 22);
		ETVMapsActivity maps = ETVHost.tab(main, 1);
		View state = show(maps, 2);
		ViewGroup symbols = state.findViewById(R.id.symbol_container);
		ETVHost.waitFor("the symbols", () -> symbols.getChildCount() > 0);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// Nine symbols show at the starting level; the pinch below from 200 to 500 pixels apart
		// brings 15.
		assertEquals(9, symbols.getChildCount());
		assertFalse(state.findViewById(R.id.map_loading).isShown());
		View image = state.findViewById(R.id.map_image);
		pinch(image, 160, 150, 200, 500);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(15, symbols.getChildCount());

		SeekBar slider = state.findViewById(R.id.map_slider);
		// The x for step 2 is the left padding plus the track width times 2/max; e.g. width 500,
		// paddings 20 and max 4 give 20 + 460 * 0.5 = 250.
		touch(slider, slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 2f / slider.getMax());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		assertEquals(new SimpleDateFormat("EEE dd").format(day.getTime()).toUpperCase(), text(state, R.id.map_day));
		View valladolid = null;
		for (int i = 0; i < symbols.getChildCount(); i++)
			if (((ETVSymbolLocation) symbols.getChildAt(i).getTag()).id.equals("47186"))
				valladolid = symbols.getChildAt(i);
		ETVHost.tap(valladolid, state);
		// The tap switches the main screen to the forecasts tab.
		ETVForecastsActivity forecasts = (ETVForecastsActivity) main.getCurrentActivity();
		String dd = new SimpleDateFormat("dd").format(day.getTime());
		ETVHost.waitFor("Valladolid on that day", () -> {
			// Each poll advances the looper 50 ms, and the wait ends when the selected day's day
			// of month is the one two days ahead.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return dd.equals(ETVHost.selectedDay(forecasts));
		});
		assertEquals("Valladolid", ((TextView) forecasts.findViewById(R.id.city_label)).getText().toString());
	}

	/** Two fingers centred on (x, y) moving from one distance apart to another, as the map receives them. */
	private static void pinch(View view, float x, float y, float from, float to) {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		int steps = 10;
		for (int i = 0; i <= steps + 1; i++) {
			// Half the finger distance moves linearly from from/2 to to/2; the extra last step
			// repeats the end distance for the pointer up. E.g. from 200 to 500 at i = 5 gives
			// 175.
			float half = (from + (to - from) * Math.min(i, steps) / steps) / 2;
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = x - half;
			at[1].x = x + half;
			at[0].y = at[1].y = y;
			// The first finger goes down alone, then the second finger as pointer index 1; at the
			// end the second finger lifts, then the first.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: i > steps ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			if (i == 0)
				view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
			if (i > steps)
				view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	private static View show(ETVMapsActivity maps, int tab) {
		maps.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
		// 300 ms of looper time lets the chosen view lay out and start its load.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		return maps.getTabHost().getCurrentView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void touch(View view, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static void sleep(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Real time passes through waitFor, so the main looper keeps being idled meanwhile.
		ETVHost.waitFor("time", () -> System.currentTimeMillis() > end);
	}
}
