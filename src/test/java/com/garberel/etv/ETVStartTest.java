package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(ETVHost.Runner.class)
public class ETVStartTest {

	// Job 1: the splash stays 5 s though the ads answer "no ad", then hides; the five tabs run in the main activity.
	@Test
	public void splashThenTabs() {
		ETVHost.device("Madrid", ETVHost.MADRID_LAT, ETVHost.MADRID_LON);
		ETVMainActivity main = Robolectric.buildActivity(ETVMainActivity.class).setup().windowFocusChanged(true).get();
		View splash = main.findViewById(R.id.splash);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, splash.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, splash.getVisibility());

		Class<?>[] tabs = { ETVForecastsActivity.class, ETVMapsActivity.class, ETVVideosActivity.class, ETVOtherActivity.class, ETVConfigActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			Activity tab = ETVHost.tab(main, i);
			assertTrue(tabs[i].isInstance(tab));
			assertSame(main, tab.getParent());
			assertSame(RuntimeEnvironment.getApplication(), tab.getApplication());
			assertTrue(tab.getWindow().getDecorView().isShown());
		}
	}
}
