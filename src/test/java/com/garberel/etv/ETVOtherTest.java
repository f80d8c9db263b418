/*
 * Drives the sports tab through its simulated screens. It launches the main activity, switches to
 * tab 3, and taps list rows to check that sections open and close, that rain amounts show, and
 * that a match opens the forecasts screen. The helpers rows and tap both read each row view
 * straight from the adapter by index, so they also see rows that are off screen. tap picks the
 * first row whose texts contain the wanted string, scrolls to it, taps it and idles the main
 * looper, so posted work has run before the next read.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

@RunWith(ETVHost.Runner.class)
public class ETVOtherTest {
	// Job 12: football, motor and ski open and close; rain amounts show; a match opens its forecast.
	@Test
	public void sportsTab() {
		ETVMainActivity main = ETVHost.launch();
		ETVOtherActivity other = ETVHost.tab(main, 3);
		ListView list = other.findViewById(R.id.other_table);
		// Exactly three rows means only the three top sections are there, all closed.
		ETVHost.waitFor("the sports", () -> list.getCount() == 3);
		List<String> sections = Arrays.asList("Fútbol", "Motor", "Esquí Y Montaña");
		assertEquals(sections, rows(list));
		tap(list, "Fútbol");
		// Opening Fútbol inserts its three rows right after its header and leaves the other two
		// headers in place.
		assertEquals(Arrays.asList("Fútbol", "Copa", "Primera División", "Segunda División", "Motor", "Esquí Y Montaña"), rows(list));
		tap(list, "Fútbol");
		assertEquals(sections, rows(list));
		tap(list, "Motor");
		assertEquals(Arrays.asList("Fútbol", "Motor", "Fórmula 1", "Motociclismo", "Esquí Y Montaña"), rows(list));
		tap(list, "Esquí Y Montaña");
		// Pirineo only appears once Esquí Y Montaña is open; opening it nests its four resorts
		// under it while Sistema Penibético stays closed.
		tap(list, "Pirineo");
		assertEquals(Arrays.asList("Fútbol", "Motor", "Esquí Y Montaña", "Pirineo", "Baqueira Beret", "Formigal", "La Molina", "Sistema Penibético"), rows(list));
		// Closing the top ski section also hides the rows that Pirineo opened, so the list is back
		// to the three sections.
		tap(list, "Esquí Y Montaña");
		assertEquals(sections, rows(list));

		tap(list, "Motor");
		tap(list, "Fórmula 1");
		// The pattern needs digits, a dot, exactly one decimal and "mm", e.g. "12.5mm" matches and
		// "12mm" does not; the listed texts are the failure message.
		assertTrue(rows(list).toString(), rows(list).stream().anyMatch(text -> text.matches("\\d+\\.\\dmm")));
		tap(list, "Fútbol");
		tap(list, "Primera División");
		assertTrue(rows(list).toString(), rows(list).stream().anyMatch(text -> text.matches("\\d+\\.\\dmm")));
		tap(list, "Barcelona FC - Málaga CF");
		// The tap is expected to leave the forecasts activity current in main; any other activity
		// fails this cast.
		ETVForecastsActivity forecasts = (ETVForecastsActivity) main.getCurrentActivity();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		// Tomorrow's day of month as two digits, e.g. the 5th gives "05", which is the day the
		// forecasts screen must select for the match.
		String dd = new SimpleDateFormat("dd").format(day.getTime());
		ETVHost.waitFor("Barcelona on the match day", () -> {
			// The looper is idled inside the condition so that work posted by the forecasts screen
			// can run between checks.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return dd.equals(ETVHost.selectedDay(forecasts));
		});
		assertEquals("Barcelona", ((TextView) forecasts.findViewById(R.id.city_label)).getText().toString());
	}

	/** The texts of every row of the list, in order, as scrolling it shows them. */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			texts.addAll(ETVHost.allTexts((View) list.getAdapter().getItem(i)));
		return texts;
	}

	/** Scrolls to the first row showing a text and taps it. */
	private static void tap(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (ETVHost.allTexts((View) list.getAdapter().getItem(i)).contains(text)) {
				list.setSelection(i);
				// Scrolling with setSelection is followed by idling, so layout has run before the
				// row is tapped.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				ETVHost.tap((View) list.getAdapter().getItem(i), list);
				ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
				return;
			}
		}
		// Reached only when no row has the text; the message lists the rows that were there.
		throw new AssertionError(text + " not in " + rows(list));
	}
}
