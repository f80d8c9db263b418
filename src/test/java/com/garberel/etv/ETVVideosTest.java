/*
 * Covers the videos tab and the video player. The class switches ETVHost's service off before any
 * test and back on after all of them. videosTab first sees the loading row, waits for the error
 * row, switches the service on and taps that row to retry. It then filters by category with the
 * spinner and checks the intent that would open the player. playerPlaysAndCloses builds the player
 * until it has seen both a session whose video URI is unset right after create and one where it is
 * already set. Each session must end with VIDEO loaded, the preparing and skip views hidden once
 * prepared, and the activity finishing after completion.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(ETVHost.Runner.class)
public class ETVVideosTest {
	/**
	 * The same URL is expected in the tab's player intent and is passed to the player test as its
	 * extra.
	 */
	private static final String VIDEO = "http://media.weather-service.example/videos/v1004.mp4";

	@BeforeClass
	public static void networkDown() {
		// Runs once before the tests, so the main activity in videosTab starts with the service
		// down.
		ETVHost.service(false);
	}

	@AfterClass
	public static void networkUp() {
		// Turns the service back on so later test classes are not left offline.
		ETVHost.service(true);
	}

	// Job 8: the app starts offline (networkDown), the tab shows its loading row until its load fails, its retry lists; category filter; tap -> player.
	@Test
	public void videosTab() {
		ETVMainActivity main = Robolectric.buildActivity(ETVMainActivity.class).setup().get();
		// Index 2 is the videos tab among the five.
		main.getTabHost().setCurrentTab(2);
		ETVVideosActivity videos = (ETVVideosActivity) main.getCurrentActivity();
		// Before any load finishes, the first cell holds the loading text.
		assertEquals("cargando...", videos.getVideoCells().get(0).text);
		ListView list = videos.findViewById(R.id.videos_table);
		ETVHost.waitFor("the error row", () -> ETVHost.texts(list).contains("Error cargando. Pulsa para reintentar"));
		// The service must be up before the error row is tapped, or the retry would fail again.
		ETVHost.service(true);
		tapRow(list, 0);
		// Five rows once the retried load has listed the videos.
		ETVHost.waitFor("the videos", () -> list.getCount() == 5);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(ETVHost.texts(list).contains("El tiempo de hoy"));

		((Spinner) videos.findViewById(R.id.video_selector)).setSelection(4);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(1, list.getCount());
		List<String> texts = ETVHost.texts(list);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Nieve en el Pirineo", "Luis Gómez")));

		tapRow(list, 0);
		// The shadow records the started intent without launching the player, so its target and
		// extra can be checked.
		Intent player = shadowOf(videos).getNextStartedActivity();
		assertEquals(ETVVideoActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(VIDEO, player.getStringExtra(ETVMainActivity.VIDEO_URL));
	}

	// Job 9: the player gets no ad, plays the content and closes when it completes, in a preroll and a postroll session.
	@Test
	public void playerPlaysAndCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ETVVideoActivity.class).putExtra(ETVMainActivity.VIDEO_URL, VIDEO);
		Set<Boolean> sessions = new HashSet<Boolean>();
		// The loop ends only once both true and false have been recorded in the set.
		while (sessions.size() < 2) {
			ActivityController<ETVVideoActivity> controller = Robolectric.buildActivity(ETVVideoActivity.class, intent).create();
			ETVVideoActivity player = controller.get();
			ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
			// true means the URI was not yet set right after create, false that create set it at
			// once.
			sessions.add(video.getVideoURIString() == null);
			// Either way, after one second the player must have been given VIDEO.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals(VIDEO, video.getVideoURIString());
			assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
			controller.start().resume().visible();
			// The listeners are called by hand with a null player, since nothing really plays
			// under the shadow.
			video.getOnPreparedListener().onPrepared(null);
			assertEquals(View.INVISIBLE, player.findViewById(R.id.preparing_video).getVisibility());
			assertEquals(View.INVISIBLE, player.findViewById(R.id.skip_button).getVisibility());
			assertFalse(player.isFinishing());

			// Completion must make the activity finish within the following second.
			video.getOnCompletionListener().onCompletion(null);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertTrue(player.isFinishing());
		}
	}

	private static void tapRow(ListView list, int position) {
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one, e.g. position 3 with row 2 first gives child 1.
		ETVHost.tap(list.getChildAt(position - list.getFirstVisiblePosition()), list);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}
}
