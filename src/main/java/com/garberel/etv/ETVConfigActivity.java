package com.garberel.etv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.garberel.etv.ETVSettings.ETVDefaultMap;
import com.garberel.etv.ETVSettings.ETVTemeprature;
import com.garberel.etv.ETVSettings.ETVWindSpeed;

/**
 * Settings tab. Every change is written into the application's settings and saved at once, so
 * the other tabs and the next start use it.
 */
public class ETVConfigActivity extends Activity {
	private ETVApplication theApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theApp = (ETVApplication) getApplication();
		setContentView(R.layout.config_layout);

		// The turtle end (0) is one second per map step, the rabbit end (100) none: 50 is 0.5 s.
		SeekBar slider = (SeekBar) findViewById(R.id.speed_slider);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				theApp.getSettings().mapSpeed = (100 - progress) / 100f;
				theApp.saveSettings();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Shows the settings in force each time the tab is shown. The button order in each group is
	 * the order of the setting's constants.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ETVSettings settings = theApp.getSettings();

		check(settings.useLocation ? R.id.position_yes : R.id.position_no);
		int[] windIds = { R.id.wind_ms, R.id.wind_kmh, R.id.wind_knots, R.id.wind_beaufort };
		check(windIds[settings.windSpeed.ordinal()]);
		int[] temperatureIds = { R.id.temperature_celsius, R.id.temperature_fahrenheit };
		check(temperatureIds[settings.temperature.ordinal()]);
		int[] mapIds = { R.id.peninsule, R.id.canary_islands, R.id.europe };
		check(mapIds[settings.map.ordinal()]);

		SeekBar slider = (SeekBar) findViewById(R.id.speed_slider);
		slider.setProgress(100 - Math.round(settings.mapSpeed * 100));
	}

	private void check(int id) {
		((RadioButton) findViewById(id)).setChecked(true);
	}

	public void positionClicked(View view) {
		theApp.getSettings().useLocation = view.getId() == R.id.position_yes;
		theApp.saveSettings();
	}

	public void windUnitsClicked(View view) {
		ETVSettings settings = theApp.getSettings();
		int id = view.getId();

		if (id == R.id.wind_ms)
			settings.windSpeed = ETVWindSpeed.MS;
		else if (id == R.id.wind_kmh)
			settings.windSpeed = ETVWindSpeed.KMH;
		else if (id == R.id.wind_knots)
			settings.windSpeed = ETVWindSpeed.KNOTS;
		else if (id == R.id.wind_beaufort)
			settings.windSpeed = ETVWindSpeed.BEAUFORT;

		theApp.saveSettings();
	}

	public void temperatureUnitsClicked(View view) {
		if (view.getId() == R.id.temperature_fahrenheit)
			theApp.getSettings().temperature = ETVTemeprature.FAHRENHEIT;
		else
			theApp.getSettings().temperature = ETVTemeprature.CELSIUS;
		theApp.saveSettings();
	}

	public void defaultMapClicked(View view) {
		ETVSettings settings = theApp.getSettings();
		int id = view.getId();

		if (id == R.id.peninsule)
			settings.map = ETVDefaultMap.PENINSULA;
		else if (id == R.id.canary_islands)
			settings.map = ETVDefaultMap.CANARIAS;
		else if (id == R.id.europe)
			settings.map = ETVDefaultMap.EUROPA;

		theApp.saveSettings();
	}
}
