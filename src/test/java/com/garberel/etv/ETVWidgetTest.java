/*
 * Tests the 4x2 and 2x2 home-screen widgets from configuration to the tap that opens the app.
 * place creates a widget id for a provider and layout, runs its configure activity, checks the
 * places it lists, chooses the last one, runs each service the app asked to start, and waits until
 * one chosen text view is filled. Expected texts are rebuilt from the same forecast JSON the app
 * reads, through days and day, and compared with slot, which joins one day's five text views. tap
 * clicks the widget and returns the intent it starts, and opened checks that the app then shows
 * Sevilla on tab 0. fewerDays switches ETVHost's service off and answers instead from a local HTTP
 * server whose body it controls.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widgets: configured with a known place, showing its days, opening the app there. */
@RunWith(ETVHost.Runner.class)
public class ETVWidgetTest {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one: SUNDAY is 1 and maps to "D", MONDAY is 2 and maps
	 * to "L".
	 */
	private static final String[] WEEK = { "D", "L", "M", "X", "J", "V", "S" };

	// Job 14: with the app running on the device's place, a 4x2 widget on Sevilla: five days, tap -> Sevilla.
	@Test
	public void widget4x2() throws Exception {
		ETVApplication app = ETVHost.device("Madrid", ETVHost.MADRID_LAT, ETVHost.MADRID_LON);
		ActivityController<ETVMainActivity> main = Robolectric.buildActivity(ETVMainActivity.class).setup().windowFocusChanged(true);
		// The device place's forecast must be in before Sevilla is added and the widget is
		// configured.
		ETVHost.waitFor("the forecast", () -> app.getHourForecasts() != null);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		app.addMarkedLocation(sevilla());
		// main is paused and stopped so that the widget's tap comes back to it through newIntent
		// and restart, as on a device.
		main.pause().stop();
		// Waiting on widget_rain_4, the fifth slot's rain, means all five days have been drawn.
		View widget = place(app, ETVWidgetProvider.class, R.layout.widget_layout, ETVWidgetConfigure.class, R.id.widget_rain_4, "Madrid", "Sevilla");
		JSONArray days = days("41091");
		for (int i = 0; i < 5; i++)
			assertEquals(day(days, i), slot(widget, i));
		// Madrid's list object is kept so opened can wait for a different list to replace it.
		ArrayList<ETVForecast> madrid = app.getForecasts();
		main.newIntent(tap(app, widget)).restart().resume();
		opened(app, main.get(), madrid);
		// The widget's place is taken once: coming back to the app keeps the tab the user chose.
		ETVHost.tab(main.get(), 3);
		main.pause().resume();
		assertEquals(3, main.get().getTabHost().getCurrentTab());
	}

	// Job 15: a 2x2 widget on Sevilla shows today there; its tap starts the app on Sevilla.
	@Test
	public void widget2x2() throws Exception {
		ETVApplication app = barcelonaAndSevilla();
		View widget = place(app, ETVWidgetProvider2x2.class, R.layout.widget_layout2x2, ETVWidgetConfigure2x2.class, R.id.widget_rain_0, "Barcelona",
				"Sevilla");
		assertEquals(day(days("41091"), 0), slot(widget, 0));
		// Here the app is not running, so the widget's intent builds a new main activity.
		ETVMainActivity main = Robolectric.buildActivity(ETVMainActivity.class, tap(app, widget)).setup().get();
		// With null as the earlier list, any loaded forecast list is accepted.
		opened(app, main, null);
	}

	// Jobs 14 and 15 when the service sends fewer days than they show: the 4x2 fills the days it has, the 2x2 its place.
	@Test
	public void fewerDays() throws Exception {
		ETVApplication app = barcelonaAndSevilla();
		JSONArray days = days("41091");
		// A one-element array lets the handler below read a body that the test swaps later; this
		// body keeps only the first two days.
		String[] answer = { "{\"weather\": {\"fc\": [" + days.get(0) + ", " + days.get(1) + "]}}" };
		ETVHost.service(false);
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		service.createContext("/", exchange -> {
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			// The length sent is the body's UTF-8 byte count, not its character count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		try {
			// With two days, widget_rain_1 is the last slot that can fill.
			View wide = place(app, ETVWidgetProvider.class, R.layout.widget_layout, ETVWidgetConfigure.class, R.id.widget_rain_1, "Barcelona", "Sevilla");
			assertEquals(day(days, 1), slot(wide, 1));
			// The third slot stays empty instead of holding stale or made-up values.
			assertEquals("", text(wide, R.id.widget_rain_2));
			answer[0] = "{\"weather\": {\"fc\": []}}";
			// With no days, the 2x2 is awaited on its date view, since widget_rain_0 stays empty.
			View small = place(app, ETVWidgetProvider2x2.class, R.layout.widget_layout2x2, ETVWidgetConfigure2x2.class, R.id.widget_daymonth_0, "Barcelona",
					"Sevilla");
			assertEquals("", text(small, R.id.widget_rain_0));
		} finally {
			// Runs even when an assertion fails, so the port is released and the service is back
			// on for later tests.
			service.stop(0);
			ETVHost.service(true);
		}
	}

	/** An app not started yet, that knows Barcelona and has Sevilla among its favourites. */
	private static ETVApplication barcelonaAndSevilla() {
		ETVApplication app = ETVHost.device("Madrid", ETVHost.MADRID_LAT, ETVHost.MADRID_LON);
		// Barcelona is put into the known-places map under its id, and saveSettings stores it
		// before any activity starts.
		app.getLocations().put("08019", known("08019", "Barcelona", "B"));
		app.addMarkedLocation(sevilla());
		app.saveSettings();
		return app;
	}

	private static ETVLocation known(String id, String city, String province) {
		ETVLocation location = new ETVLocation();
		location.id = id;
		location.city = city;
		location.province = province;
		location.country = "ES";
		return location;
	}

	private static ETVLocation sevilla() {
		return known("41091", "Sevilla", "SE");
	}

	/** Configures a widget on the last of the known places and waits for the update service to set the view last. */
	private static View place(ETVApplication app, Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> configure,
			int last, String... known) throws Exception {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
		// The configure activity learns which widget to set up from EXTRA_APPWIDGET_ID.
		Activity screen = Robolectric.buildActivity(configure, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		Spinner spinner = (Spinner) screen.findViewById(R.id.widget_locations);
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++)
			listed.add(spinner.getItemAtPosition(i).toString());
		// The spinner must list exactly the given places, in the same order.
		assertEquals(List.of(known), listed);
		spinner.setSelection(known.length - 1);
		// Idling lets the spinner's selection reach the activity before OK is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.widget_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// Drains each recorded service start: its class is loaded by name, built with the start
		// intent and run with onStartCommand (flags 0, start id 1), until none is left.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;)
			Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start).create()
					.startCommand(0, 1);
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		ETVHost.waitFor("the widget's forecast", () -> text(host.getViewFor(id), last).length() > 0);
		assertEquals("Sevilla", text(host.getViewFor(id), R.id.widget_location));
		return host.getViewFor(id);
	}

	private static JSONArray days(String id) throws Exception {
		// Reads the same JSON the app fetches and returns the array of days under weather.fc.
		try (var in = new URL("http://www.forecast-service.example/api/" + id + ".json").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("weather").getJSONArray("fc");
		}
	}

	private static String day(JSONArray days, int i) throws Exception {
		JSONObject att = days.getJSONObject(i).getJSONObject("att");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, i);
		// Day i counts from today; max and min are cut to whole numbers by the int cast, e.g.
		// "23.6" gives 23 and "-0.5" gives 0, so a Monday the 7th with tx "23.6", tn "12.0" and pp
		// "40" gives "L 07 23º 12º 40%".
		return WEEK[day.get(Calendar.DAY_OF_WEEK) - 1] + String.format(" %02d ", day.get(Calendar.DAY_OF_MONTH))
				+ (int) Float.parseFloat(att.getString("tx")) + "\u00ba " + (int) Float.parseFloat(att.getString("tn")) + "\u00ba "
				+ att.getString("pp") + "%";
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static String slot(View widget, int i) {
		StringBuilder shown = new StringBuilder();
		for (String name : new String[] { "dayweek", "daymonth", "tmax", "tmin", "rain" })
			shown.append(shown.length() > 0 ? " " : "").append(text(widget, widget.getResources().getIdentifier("widget_" + name + "_" + i, "id",
					widget.getContext().getPackageName())));
		return shown.toString();
	}

	private static Intent tap(ETVApplication app, View widget) {
		// Clicking the root widget_layout fires the widget's click intent, which is taken from the
		// shadow below.
		widget.findViewById(R.id.widget_layout).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ETVMainActivity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	private static void opened(ETVApplication app, ETVMainActivity main, ArrayList<ETVForecast> before) throws Exception {
		// Waits until a forecast list has loaded and is not the list passed in.
		ETVHost.waitFor("Sevilla's forecast", () -> app.getForecasts() != null && app.getForecasts() != before);
		// The first forecast's tMax must equal Sevilla's raw tx string, unrounded.
		assertEquals(days("41091").getJSONObject(0).getJSONObject("att").getString("tx"), app.getForecasts().get(0).tMax);
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals("Sevilla", ((TextView) main.getCurrentActivity().findViewById(R.id.city_label)).getText().toString());
	}
}
