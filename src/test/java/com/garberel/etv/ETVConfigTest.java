/*
 * Drives the settings tab through the main screen's tab host and moves each setting away from its
 * default. It then checks the effect in three places: the forecasts tab's info panel and search
 * list, the maps tab's zone buttons, and the settings tab itself after the application rereads its
 * saved settings and the main activity is launched again. The two helpers read a compound button's
 * checked state and a text view's text from a tab activity.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

@RunWith(ETVHost.Runner.class)
public class ETVConfigTest {
	// Job 13: settings chosen are used by the forecasts tab, saved, and in force after a restart.
	@Test
	public void settingsTab() {
		ETVMainActivity main = ETVHost.launch();
		ETVConfigActivity config = ETVHost.tab(main, 4);
		// The defaults are checked first, so the final checks prove the clicks changed and kept
		// the settings rather than reading back the starting state.
		assertTrue(checked(config, R.id.position_yes) && checked(config, R.id.wind_kmh) && checked(config, R.id.temperature_celsius) && checked(config, R.id.europe));
		((SeekBar) config.findViewById(R.id.speed_slider)).setProgress(80);
		for (int id : new int[] { R.id.position_no, R.id.wind_knots, R.id.temperature_fahrenheit, R.id.canary_islands })
			config.findViewById(id).performClick();

		ETVForecastsActivity forecasts = ETVHost.tab(main, 0);
		forecasts.findViewById(R.id.info_button).performClick();
		forecasts.findViewById(R.id.search_button).performClick();
		// One second of main-looper time lets the info panel and search list draw before their
		// texts are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("temperatura ºF", text(forecasts, R.id.info_temperature));
		assertEquals("viento nudos", text(forecasts, R.id.info_wind));
		List<String> search = ETVHost.texts(forecasts.findViewById(R.id.search_table));
		assertTrue(search.toString(), search.contains("Recientes"));
		// With position off, the search list drops its current-location row and still offers the
		// recent places.
		assertFalse(search.contains("Usar ubicación actual"));

		((ETVApplication) main.getApplication()).loadSettings();
		main = ETVHost.launch();
		ETVMapsActivity maps = ETVHost.tab(main, 1);
		// The fifth inner map tab is selected so its zone buttons show; the Canary Islands button
		// must be in its on state, the zone chosen in settings.
		maps.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
		assertTrue(ETVHost.shows(maps.findViewById(R.id.canarias), R.drawable.canariasmap_on));
		config = ETVHost.tab(main, 4);
		assertTrue(checked(config, R.id.position_no) && checked(config, R.id.wind_knots) && checked(config, R.id.temperature_fahrenheit) && checked(config, R.id.canary_islands));
		// The slider value set before the clicks must survive the reload unchanged.
		assertEquals(80, ((SeekBar) config.findViewById(R.id.speed_slider)).getProgress());
	}

	private static boolean checked(ETVConfigActivity config, int id) {
		return ((CompoundButton) config.findViewById(id)).isChecked();
	}

	private static String text(ETVForecastsActivity forecasts, int id) {
		return ((TextView) forecasts.findViewById(id)).getText().toString();
	}
}
