/*
 * Exercises the forecasts tab, tab 0 of the main screen, against the weather service: the place
 * from a location fix or from a name search, recent and favourite places, the days and hours
 * lists, the calendar, units and the featured video. Most tests call start, which launches with a
 * Madrid fix and keeps the main activity, the tab and the application in fields; the geocoder and
 * no-fix tests set the device's place first and build the main activity themselves. The helpers
 * map a list position to its on-screen child, judge selection by a cell's colour or border, and
 * read search rows. Each helper that reads the search list first idles the main looper for one
 * second.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

@RunWith(ETVHost.Runner.class)
public class ETVForecastsTest {
	/**
	 * Set by start, or directly by tests that build the main activity themselves; every helper
	 * below reads them.
	 */
	private ETVMainActivity main;
	private ETVForecastsActivity tab;
	private ETVApplication app;

	private void start() {
		main = ETVHost.launch();
		tab = ETVHost.tab(main, 0);
		app = (ETVApplication) tab.getApplication();
	}

	private static void settle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(tab.getWindow().getDecorView(), id);
	}

	private HorizListView list(int id) {
		return (HorizListView) tab.findViewById(id);
	}

	/**
	 * Only visible cells are children, so an adapter position becomes a child index by subtracting
	 * the first visible position; a cell scrolled off screen gives null.
	 */
	private View cell(HorizListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private boolean daySelected(int position) {
		View cell = cell(list(R.id.daysListView), position);
		// A day counts as selected when its wind text is drawn in dark blue; a day off screen
		// counts as not selected.
		return cell != null && ((TextView) cell.findViewById(R.id.windText)).getCurrentTextColor() == tab.getResources().getColor(R.color.dark_blue);
	}

	private boolean hoursShowDay(int position) {
		// Days-list position p holds forecast p-1, and that day's first hour sits at hours-list
		// position hourStart+1. For day 6 the cell checked is forecast 5's hourStart+1, and a
		// visible day border there means the list shows that day's start.
		View cell = cell(list(R.id.hoursListView), app.getForecasts().get(position - 1).hourStart + 1);
		return cell != null && cell.findViewById(R.id.dayborderImage).getVisibility() == View.VISIBLE;
	}

	private boolean forecastShown() {
		// Child 1 is the first forecast day, and it has a today label only after the forecast has
		// filled the list, which is how the tests tell the forecast has arrived.
		View cell = list(R.id.daysListView).getChildAt(1);
		return cell != null && cell.findViewById(R.id.todayText) != null;
	}

	private ListView searchList() {
		settle();
		return (ListView) tab.findViewById(R.id.search_table);
	}

	private List<String> searchRows() {
		ListView list = searchList();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.join("|", ETVHost.allTexts(list.getAdapter().getView(i, null, list))));
		return rows;
	}

	private void search(String text) {
		((TextView) tab.findViewById(R.id.city_input)).setText(text);
		// Waits until the first row has some text, which happens only once the results or a
		// message are in.
		ETVHost.waitFor("the search", () -> !searchRows().get(0).isEmpty());
	}

	private void pick(String text) {
		ListView list = searchList();
		// Only on-screen children are searched, since a tap needs a laid-out view; if none
		// matches, the failure lists every row.
		for (int i = 0; i < list.getChildCount(); i++)
			if (ETVHost.texts(list.getChildAt(i)).contains(text)) {
				ETVHost.tap(list.getChildAt(i), list);
				settle();
				return;
			}
		throw new AssertionError(text + " not in " + searchRows());
	}

	private View star(String text, boolean last) {
		ListView list = searchList();
		View star = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (ETVHost.texts(list.getChildAt(i)).contains(text) && (star == null || last))
				star = list.getChildAt(i).findViewById(R.id.search_icon);
		return star;
	}

	// Job 2: the device's fix gives the nearest place, its days and its hours.
	@Test
	public void forecastForDeviceLocation() {
		start();
		assertEquals("Madrid", text(R.id.city_label));
		HorizListView days = list(R.id.daysListView);
		assertEquals(15, days.getAdapter().getCount());
		// The day of month is taken in the Madrid zone, to match the forecast's today.
		assertEquals(String.format("%02d", LocalDate.now(ZoneId.of("Europe/Madrid")).getDayOfMonth()), text(days.getChildAt(1), R.id.dayText));
		assertEquals("HOY", text(days.getChildAt(1), R.id.todayText));
		assertEquals("MAÑ", text(days.getChildAt(2), R.id.todayText));
		assertTrue(text(days.getChildAt(1), R.id.maxTText).matches("-?\\d+º"));
		HorizListView hours = list(R.id.hoursListView);
		String first = text(hours.getChildAt(1), R.id.hourText);
		assertTrue(first.matches("\\d\\d:00"));
		// The next cell is one hour later, wrapping through % 24, so "23:00" is followed by
		// "00:00".
		assertEquals(String.format("%02d:00", (Integer.parseInt(first.substring(0, 2)) + 1) % 24), text(hours.getChildAt(2), R.id.hourText));
		assertTrue(text(hours.getChildAt(1), R.id.tText).matches("-?\\d+º"));
	}

	// Job 3: a name without a match, or with the service down, says so; a found place, picked, becomes the forecast shown.
	@Test
	public void searchPlaceByName() {
		start();
		tab.findViewById(R.id.search_button).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.city_input).getVisibility());
		search("zzz");
		assertEquals(List.of("Ningún resultado"), searchRows());
		ETVHost.service(false);
		// The service is brought back in finally, so a failed assert never leaves it down for the
		// rest of this test or later ones.
		try {
			search("bar");
			assertEquals(List.of("Error de conexión."), searchRows());
		} finally {
			ETVHost.service(true);
		}
		search("lon");
		// Both places whose names contain "lon" are listed, each with its region or country as the
		// second text.
		assertEquals(List.of("Barcelona|Barcelona", "Londres|Reino Unido"), searchRows());
		pick("Londres");
		assertEquals("Londres", text(R.id.city_label));
		ETVHost.waitFor("the forecast", this::forecastShown);
		assertEquals(View.INVISIBLE, searchList().getVisibility());
		assertEquals("HOY", text(list(R.id.daysListView).getChildAt(1), R.id.todayText));
	}

	// Job 4: the star adds a recent place to the favourites and removes it; they are saved and read back.
	@Test
	public void recentPlacesAndFavourites() {
		start();
		tab.findViewById(R.id.search_button).performClick();
		assertEquals(List.of("Usar ubicación actual", "Recientes", "Madrid|Madrid", "Pulsa| para añadir favorito"), searchRows());
		star("Madrid", false).performClick();
		List<String> favourite = List.of("Usar ubicación actual", "Recientes", "Madrid|Madrid", "Favoritos", "Madrid|Madrid", "Pulsa| para eliminar favorito");
		assertEquals(favourite, searchRows());

		// Pausing and then rereading the settings sends the favourites through storage. The search
		// button is pressed twice, closing and reopening the list, so the list is built again from
		// the reloaded settings.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		app.loadSettings();
		tab.findViewById(R.id.search_button).performClick();
		tab.findViewById(R.id.search_button).performClick();
		assertEquals(favourite, searchRows());
		// Madrid is now in both sections, and the last star belongs to the favourite row, so
		// clicking it empties Favoritos.
		star("Madrid", true).performClick();
		assertEquals(List.of("Usar ubicación actual", "Recientes", "Madrid|Madrid", "Pulsa| para añadir favorito"), searchRows());
	}

	// Job 5: the calendar opens from its cell and picks a day; a tapped day; the hours move to the picked day's first hour.
	@Test
	public void daysHoursAndCalendar() {
		start();
		HorizListView days = list(R.id.daysListView);
		// Child 0 of the days list is the calendar cell; tapping it opens the calendar.
		ETVHost.tap(days.getChildAt(0), days);
		settle();
		View calendar = tab.findViewById(R.id.calendar_view);
		assertEquals(View.VISIBLE, calendar.getVisibility());
		// Before the pick the hours list is not at day 6's start, so the later true result proves
		// the pick moved it.
		assertFalse(hoursShowDay(6));
		// Calendar days are found by an integer tag equal to their days-list position.
		calendar.findViewWithTag(6).performClick();
		settle();
		assertEquals(View.INVISIBLE, calendar.getVisibility());
		assertTrue(daySelected(6));
		assertTrue(hoursShowDay(6));

		// This is the first visible day after the calendar cell, a different day from the one the
		// calendar picked.
		int position = days.getFirstVisiblePosition() + 1;
		ETVHost.tap(cell(days, position), days);
		settle();
		assertTrue(daySelected(position));
		assertFalse(daySelected(6));
		assertTrue(hoursShowDay(position));
	}

	// Job 6: the info panel tells the units in force; other units apply to the values once the tab shows again.
	@Test
	public void unitsInfoAndValues() {
		start();
		View info = tab.findViewById(R.id.info_button);
		info.performClick();
		settle();
		assertEquals("viento km/h", text(R.id.info_wind));
		assertEquals("temperatura ºC", text(R.id.info_temperature));
		ETVForecast day = app.getForecasts().get(0);
		ETVHourForecast hour = app.getHourForecasts().get(0);
		String maxT = text(list(R.id.daysListView).getChildAt(1), R.id.maxTText);
		String wind = text(list(R.id.hoursListView).getChildAt(1), R.id.windText);
		// The shown value is the float truncated by the int cast, e.g. "21.7" gives "21º".
		assertEquals((int) Float.parseFloat(day.tMax) + "º", maxT);

		// The settings are changed in memory. Switching to the settings tab and back makes the
		// forecasts tab show again, which is when the new units apply.
		app.getSettings().windSpeed = ETVSettings.ETVWindSpeed.BEAUFORT;
		app.getSettings().temperature = ETVSettings.ETVTemeprature.FAHRENHEIT;
		ETVHost.tab(main, 4);
		ETVHost.tab(main, 0);
		settle();
		// Fahrenheit is the truncated C*9/5 plus 32, e.g. 21.7 gives 39.06, then 39, then "71º".
		assertEquals((int) (Float.parseFloat(day.tMax) * 9f / 5f) + 32 + "º", text(list(R.id.daysListView).getChildAt(1), R.id.maxTText));
		assertNotEquals(wind, text(list(R.id.hoursListView).getChildAt(1), R.id.windText));
		assertEquals(app.windSpeed(hour.windSpeed), text(list(R.id.hoursListView).getChildAt(1), R.id.windText));
		// The first press closes the panel opened above and the second reopens it, so its labels
		// are drawn again in the new units.
		info.performClick();
		settle();
		info.performClick();
		settle();
		assertEquals("viento beaufort", text(R.id.info_wind));
		assertEquals("temperatura ºF", text(R.id.info_temperature));
		assertEquals("(((sensación térmica ºF)))", text(R.id.info_apparent_temperature));
	}

	// Job 7: the featured ("apphome") video shows on the tab; its play button opens the player on its URL.
	@Test
	public void featuredVideo() {
		start();
		assertEquals("El tiempo de hoy", text(R.id.video_label));
		View play = tab.findViewById(R.id.video_play);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		// The player is started from the main activity, so the intent is read from its started
		// activities.
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(ETVVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://media.weather-service.example/videos/v1001.mp4", intent.getStringExtra(ETVMainActivity.VIDEO_URL));
	}

	// Job 2's place: among the nearest places, the one the geocoder names (here by its full name) wins over the nearest.
	@Test
	public void geocoderNamesThePlace() {
		// The geocoder returns a longer locality that contains the place's name, and the label
		// must show the place's own name.
		ETVHost.device("Donostia-San Sebastián", 43.2630, -2.9350);
		// Built directly rather than through launch, which would reset the device to Madrid.
		main = Robolectric.buildActivity(ETVMainActivity.class).setup().get();
		tab = ETVHost.tab(main, 0);
		ETVHost.waitFor("the forecast", this::forecastShown);
		assertEquals("San Sebastián", text(R.id.city_label));
	}

	// Job 2 in the country: the geocoder's address names no locality, so the nearest place is taken.
	@Test
	public void geocoderWithoutLocalityTakesTheNearest() {
		// An empty locality means the address names no place, so the nearest one is taken.
		ETVHost.device("", 43.2630, -2.9350);
		main = Robolectric.buildActivity(ETVMainActivity.class).setup().get();
		tab = ETVHost.tab(main, 0);
		ETVHost.waitFor("the forecast", this::forecastShown);
		assertEquals("Bilbao", text(R.id.city_label));
	}

	// Job 2 without a fix: after 10 s the search opens with its prompt; with a fix, "Usar ubicación actual" loads its place.
	@Test
	public void noFixThenCurrentLocation() {
		ETVHost.device("Madrid", ETVHost.MADRID_LAT, ETVHost.MADRID_LON);
		// Clearing the last known location leaves the app with no fix, although permission is
		// granted.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		main = Robolectric.buildActivity(ETVMainActivity.class).setup().get();
		tab = ETVHost.tab(main, 0);
		assertEquals("cargando...", text(R.id.city_label));
		// Ten seconds of main-looper time is the wait after which the search opens by itself.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, searchList().getVisibility());
		assertEquals(List.of("Usar ubicación actual", "Busca tu localidad actual"), searchRows());

		// A fix is given again, so the current-location row now has a place to load.
		ETVHost.device("Madrid", ETVHost.MADRID_LAT, ETVHost.MADRID_LON);
		pick("Usar ubicación actual");
		ETVHost.waitFor("the forecast", this::forecastShown);
		assertEquals("Madrid", text(R.id.city_label));
	}

	// Search list rule: "Recientes" holds the last three places looked at, newest first.
	@Test
	public void lastThreePlacesNewestFirst() {
		start();
		for (String place : new String[] { "Barcelona", "Valencia", "Sevilla" }) {
			tab.findViewById(R.id.search_button).performClick();
			// The first five letters are searched, e.g. "Barce", and the full name is then picked.
			search(place.substring(0, 5));
			pick(place);
			ETVHost.waitFor("the forecast", this::forecastShown);
		}
		tab.findViewById(R.id.search_button).performClick();
		assertEquals(List.of("Usar ubicación actual", "Recientes", "Sevilla|Sevilla", "Valencia|Valencia", "Barcelona|Barcelona", "Pulsa| para añadir favorito"), searchRows());
	}

	// Day rules: the selected day tapped again lets the video back; the corner button picks that day again.
	@Test
	public void dayToggleAndCorner() {
		start();
		HorizListView days = list(R.id.daysListView);
		View video = tab.findViewById(R.id.videosView);
		// Child 2 is tomorrow; selecting a day hides the video.
		ETVHost.tap(days.getChildAt(2), days);
		settle();
		assertTrue(daySelected(2));
		assertEquals(View.INVISIBLE, video.getVisibility());
		ETVHost.tap(cell(days, 2), days);
		settle();
		assertFalse(daySelected(2));
		assertEquals(View.VISIBLE, video.getVisibility());
		ArrayList<View> corner = new ArrayList<View>();
		// The corner button is found by its text, which the search matches as a substring ignoring
		// case.
		tab.getWindow().getDecorView().findViewsWithText(corner, "Día", View.FIND_VIEWS_WITH_TEXT);
		corner.get(0).performClick();
		settle();
		assertTrue(daySelected(2));
		assertEquals(View.INVISIBLE, video.getVisibility());
	}

	// Hours rule: dragging the hours list into the next day selects that day in the days list.
	@Test
	public void draggedHoursSelectTheirDay() {
		start();
		HorizListView days = list(R.id.daysListView), hours = list(R.id.hoursListView);
		ETVHost.tap(days.getChildAt(1), days);
		settle();
		// Up to eight drags are made, stopping once day 1 is no longer selected. Each drag goes
		// right to left from the right edge in 20-pixel steps 50 ms apart, and its up comes 5 s
		// after the down.
		for (int i = 0; i < 8 && daySelected(1); i++) {
			long t = SystemClock.uptimeMillis();
			float y = hours.getHeight() / 2f;
			hours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hours.getWidth() - 1, y, 0));
			for (int x = hours.getWidth() - 21, k = 1; x > 0; x -= 20, k++)
				hours.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * k, MotionEvent.ACTION_MOVE, x, y, 0));
			hours.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 1, y, 0));
			settle();
		}
		assertTrue(daySelected(2));
	}
}
