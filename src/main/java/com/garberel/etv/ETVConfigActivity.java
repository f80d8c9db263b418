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

	// Each group's buttons, in the order of its setting's constants.
	private static final int[] WIND_IDS = { R.id.wind_ms, R.id.wind_kmh, R.id.wind_knots, R.id.wind_beaufort };
	private static final int[] TEMPERATURE_IDS = { R.id.temperature_celsius, R.id.temperature_fahrenheit };
	private static final int[] MAP_IDS = { R.id.peninsule, R.id.canary_islands, R.id.europe };

	/**
	 * Shows the settings in force each time the tab is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ETVSettings settings = theApp.getSettings();

		check(settings.useLocation ? R.id.position_yes : R.id.position_no);
		check(WIND_IDS[settings.windSpeed.ordinal()]);
		check(TEMPERATURE_IDS[settings.temperature.ordinal()]);
		check(MAP_IDS[settings.map.ordinal()]);

		SeekBar slider = (SeekBar) findViewById(R.id.speed_slider);
		slider.setProgress(100 - Math.round(settings.mapSpeed * 100));
	}

	private void check(int id) {
		((RadioButton) findViewById(id)).setChecked(true);
	}

	// The position of a button in its group.
	private static int indexOf(int[] ids, View view) {
		int i = 0;
		while (ids[i] != view.getId())
			i++;
		return i;
	}

	public void positionClicked(View view) {
		theApp.getSettings().useLocation = view.getId() == R.id.position_yes;
		theApp.saveSettings();
	}

	public void windUnitsClicked(View view) {
		theApp.getSettings().windSpeed = ETVWindSpeed.values()[indexOf(WIND_IDS, view)];
		theApp.saveSettings();
	}

	public void temperatureUnitsClicked(View view) {
		theApp.getSettings().temperature = ETVTemeprature.values()[indexOf(TEMPERATURE_IDS, view)];
		theApp.saveSettings();
	}

	public void defaultMapClicked(View view) {
		theApp.getSettings().map = ETVDefaultMap.values()[indexOf(MAP_IDS, view)];
		theApp.saveSettings();
	}
}
