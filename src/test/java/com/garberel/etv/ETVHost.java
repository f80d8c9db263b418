package com.garberel.etv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import weatherservice.WeatherService;

/** The device's part: the weather-service stand-in, location permission and fix, the launcher. */
public class ETVHost {
	public static final double MADRID_LAT = 40.4168, MADRID_LON = -3.7038;

	/** Runs a test with the weather-service stand-in up before the app starts its loads. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
			WeatherService.start();
		}
	}

	/** Grants location and gives a fix at the given place, which the geocoder names. */
	public static ETVApplication device(String locality, double lat, double lon) {
		HostShadows.GeocoderShadow.locality = locality;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = app.getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(50);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		return (ETVApplication) app;
	}

	/** Starts the app as the launcher does, and lets the first loads finish and the splash pass. */
	public static ETVMainActivity launch() {
		device("Madrid", MADRID_LAT, MADRID_LON);
		ActivityController<ETVMainActivity> controller = Robolectric.buildActivity(ETVMainActivity.class).setup();
		controller.windowFocusChanged(true);
		ETVMainActivity main = controller.get();
		waitFor("the forecast", () -> main.getApplication() instanceof ETVApplication
				&& ((ETVApplication) main.getApplication()).getHourForecasts() != null);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		return main;
	}

	/** Lets the main looper run until the condition holds, for at most 30 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException x) {
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Takes the weather service down or brings it back: the one the runner started, outside the sandbox. */
	public static void service(boolean up) {
		try {
			ClassLoader.getSystemClassLoader().loadClass(WeatherService.class.getName()).getMethod(up ? "start" : "stop").invoke(null);
		} catch (ReflectiveOperationException x) {
			throw new IllegalStateException(x);
		}
	}

	/** Selects a tab of the main screen and returns its activity. */
	public static <T> T tab(ETVMainActivity main, int index) {
		TabHost tabHost = main.getTabHost();
		tabHost.setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		@SuppressWarnings("unchecked")
		T activity = (T) main.getCurrentActivity();
		return activity;
	}

	/** A finger's tap at the middle of a view, as the list or map under it receives it. */
	public static void tap(View target, View receiver) {
		int[] at = new int[2], origin = new int[2];
		target.getLocationOnScreen(at);
		receiver.getLocationOnScreen(origin);
		float x = at[0] - origin[0] + target.getWidth() / 2f, y = at[1] - origin[1] + target.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		receiver.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		receiver.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The day of the month of the day picked in the forecasts tab's days list (its arrow is down), or null. */
	public static String selectedDay(ETVForecastsActivity forecasts) {
		ViewGroup days = forecasts.findViewById(R.id.daysListView);
		for (int i = 0; i < days.getChildCount(); i++) {
			View arrow = days.getChildAt(i).findViewById(R.id.arrow);
			if (arrow != null && shows(arrow, R.drawable.down_arrow))
				return ((TextView) days.getChildAt(i).findViewById(R.id.dayText)).getText().toString();
		}
		return null;
	}

	/** Whether a view shows the drawable of a resource: its image, or else its background. */
	public static boolean shows(View view, int id) {
		Drawable drawable = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground();
		return drawable != null && drawable.getConstantState() == view.getResources().getDrawable(id).getConstantState();
	}

	/** The texts shown on screen under a view, top to bottom and left to right. */
	public static List<String> texts(View root) {
		List<View> views = new ArrayList<View>();
		collect(root, views);
		views.sort((a, b) -> {
			int[] pa = new int[2], pb = new int[2];
			a.getLocationOnScreen(pa);
			b.getLocationOnScreen(pb);
			return pa[1] != pb[1] ? pa[1] - pb[1] : pa[0] - pb[0];
		});
		List<String> texts = new ArrayList<String>();
		for (View view : views)
			texts.add(((TextView) view).getText().toString());
		return texts;
	}

	/** The texts of a view and of the views under it, in their order, shown or not. */
	public static List<String> allTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	private static void collect(View view, List<View> views) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			views.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), views);
	}
}
