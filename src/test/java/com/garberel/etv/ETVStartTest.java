/*
 * Checks the main activity's start-up and its banner. Time moves only when the test idles the main
 * looper, so each step sets the clock exactly. splashThenTabs checks that the splash is still
 * visible at 4 s and hidden at 5 s, and then that each of the five tabs holds the expected
 * activity class, with main as its parent and the test application as its application. bannerCycle
 * calls the ad callbacks on main directly and checks which of banner and sponsor is visible. After
 * destroy, the private startTimer must be cancelled, since java.util.Timer throws
 * IllegalStateException when scheduling after cancel.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(ETVHost.Runner.class)
public class ETVStartTest {

	// Job 1: the splash stays 5 s though the ads answer "no ad", then hides; the five tabs run in the main activity.
	@Test
	public void splashThenTabs() {
		// The device is placed in Madrid with its coordinates before the activity is built.
		ETVHost.device("Madrid", ETVHost.MADRID_LAT, ETVHost.MADRID_LON);
		ETVMainActivity main = Robolectric.buildActivity(ETVMainActivity.class).setup().windowFocusChanged(true).get();
		View splash = main.findViewById(R.id.splash);
		// Four seconds, then one more, bracket the 5 s splash: visible just before it ends,
		// invisible just after.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, splash.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, splash.getVisibility());

		Class<?>[] tabs = { ETVForecastsActivity.class, ETVMapsActivity.class, ETVVideosActivity.class, ETVOtherActivity.class, ETVConfigActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			Activity tab = ETVHost.tab(main, i);
			assertTrue(tabs[i].isInstance(tab));
			// assertSame on getParent checks that the tab runs inside main rather than as its own
			// activity.
			assertSame(main, tab.getParent());
			assertSame(RuntimeEnvironment.getApplication(), tab.getApplication());
			// The tab's window must really be on screen, not just created.
			assertTrue(tab.getWindow().getDecorView().isShown());
		}
	}

	// Job 1's banner: one that comes in slides over the sponsor and stays through focus changes; on closing it brings the
	// sponsor back; the cycle's timers end with the activity.
	@Test
	public void bannerCycle() {
		ETVHost.device("Madrid", ETVHost.MADRID_LAT, ETVHost.MADRID_LON);
		ActivityController<ETVMainActivity> controller = Robolectric.buildActivity(ETVMainActivity.class).setup().windowFocusChanged(true);
		ETVMainActivity main = controller.get();
		// Five seconds first, so the splash has ended before the banner is tested.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		View banner = main.findViewById(R.id.banner), sponsor = main.findViewById(R.id.sponsor);
		// Acts as the ad library's loaded callback, made by hand on main's own adView.
		main.xAdLoaded(main.adView);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.INVISIBLE, sponsor.getVisibility());
		// Losing and regaining focus must not hide a banner that has come in, even 5 s later.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// Closing the ad's browser ends the banner; one second later the sponsor is back.
		main.onBrowserClose(main.adView);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, sponsor.getVisibility());
		controller.pause().stop().destroy();
		// The timer is read from a private field, since the activity offers no accessor for it.
		Timer next = ReflectionHelpers.getField(main, "startTimer");
		assertThrows(IllegalStateException.class, () -> next.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
	}
}
