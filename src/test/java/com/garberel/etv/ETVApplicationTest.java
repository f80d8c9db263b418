/*
 * Drives ETVApplication's unit conversions and its forecast, football, motor and ski loaders with
 * JSON built by the helpers at the bottom, then checks the getters and the listener calls. setUp
 * registers a new Heard as both forecast and other-updates listener, so each test reads the
 * success flags in the order they arrived. Dates sit in 2099 except where a test builds them
 * around the current time.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** ETVApplication's loaders and units fed JSON directly; the start's own loads wait on the idle main looper. */
@RunWith(ETVHost.Runner.class)
public class ETVApplicationTest {
	private ETVApplication app;
	private Heard heard;

	/**
	 * Records the success flag of each forecast notice and each other-load notice in arrival
	 * order; video and location notices are dropped.
	 */
	static class Heard extends ETVActivity {
		final List<Boolean> forecasts = new ArrayList<Boolean>(), others = new ArrayList<Boolean>();

		public void forecastLoaded(boolean success) {
			forecasts.add(success);
		}

		public void videosLoaded(boolean success) {
		}

		public void locationUpdated(boolean success) {
		}

		public void otherLoaded(boolean success) {
			others.add(success);
		}
	}

	@Before
	public void setUp() {
		app = (ETVApplication) RuntimeEnvironment.getApplication();
		heard = new Heard();
		app.addForecastListener(heard);
		app.addOtherUpdatesListener(heard);
	}

	// Wind units, truncation and the Beaufort bands at their bounds.
	@Test
	public void windSpeedInEachUnit() {
		// The unit is set on the shared settings before each conversion; in m/s the value is only
		// truncated, 10.9 giving 10.
		app.getSettings().windSpeed = ETVSettings.ETVWindSpeed.MS;
		assertEquals("10", app.windSpeed("10.9"));
		app.getSettings().windSpeed = ETVSettings.ETVWindSpeed.KMH;
		// 10 m/s times 3.6 is 36 km/h; 2.9 m/s is 10.44 km/h, truncated to 10.
		assertEquals("36", app.windSpeed("10"));
		assertEquals("10", app.windSpeed("2.9"));
		app.getSettings().windSpeed = ETVSettings.ETVWindSpeed.KNOTS;
		// 10 m/s is about 19.4 knots, truncated to 19.
		assertEquals("19", app.windSpeed("10"));
		app.getSettings().windSpeed = ETVSettings.ETVWindSpeed.BEAUFORT;
		// Each pair is speed=force; 0.29/0.3, 1.5/1.51, 3.4/3.41 and 32.6/32.7 sit on either side
		// of a bound, so 0.3 and 1.5 both give force 1 and 32.7 is the first to give 12.
		for (String pair : ("0.29=0 0.3=1 1.5=1 1.51=2 3.4=2 3.41=3 5.4=3 6.7=4 9.3=5 12.3=6 15.5=7 18.9=8 22.6=9 26.4=10"
				+ " 30.5=11 32.6=11 32.7=12").split(" ")) {
			String[] p = pair.split("=");
			// The pair itself is the failure message, naming the band that broke.
			assertEquals(pair, p[1], app.windSpeed(p[0]));
		}
	}

	// Celsius truncates; Fahrenheit truncates the product before adding 32.
	@Test
	public void temperatureInEachUnit() {
		// Before any unit is set here, 21.7 and -2.5 truncate towards zero to 21 and -2.
		assertEquals("21\u00ba", app.temperature("21.7"));
		assertEquals("-2\u00ba", app.temperature("-2.5"));
		app.getSettings().temperature = ETVSettings.ETVTemeprature.FAHRENHEIT;
		// 21.7 × 1.8 = 39.06 truncates to 39, plus 32 gives 71; -2.5 × 1.8 = -4.5 truncates to -4,
		// giving 28, where truncating after the addition would give 27.
		assertEquals("71\u00ba", app.temperature("21.7"));
		assertEquals("28\u00ba", app.temperature("-2.5"));
	}

	// Finer sets replace coarser at one time, slots shift back a slot, days mark and drop; dayForHour.
	@Test
	public void forecastsMergeShiftAndMarkDays() throws Exception {
		// With no forecast loaded, hour 3 maps to day 0.
		assertEquals(0, app.dayForHour(3));
		// The zone is the default one, so the hours below format as written; three daily entries
		// for the 10th to the 12th, 6-hour slots into the 11th, a 3-hour pair and a 1-hour pair.
		app.forecastsLoaded(forecast(TimeZone.getDefault().getID(), 3,
				slots("2099-06-10 06:00", "2099-06-10 12:00", "2099-06-10 18:00", "2099-06-11 00:00", "2099-06-11 06:00"),
				slots("2099-06-10 06:00", "2099-06-10 09:00"), slots("2099-06-10 05:00", "2099-06-10 06:00")));
		assertEquals(Arrays.asList(true), heard.forecasts);
		List<String> hours = new ArrayList<String>();
		SimpleDateFormat format = new SimpleDateFormat("dd HH:mm");
		for (ETVHourForecast hour : app.getHourForecasts())
			hours.add(format.format(hour.hour) + " " + hour.hours + (hour.dayStart ? " start" : ""));
		// At 06:00 the 1-hour slot wins over the 3- and 6-hour ones, giving 05, 06, 09, 12, 18,
		// 00, 06; each slot then takes the time of the one before it, and the first its own less
		// its length (05:00 less 1 h is 04:00), keeping its own length.
		assertEquals(Arrays.asList("10 04:00 1 start", "10 05:00 1", "10 06:00 3", "10 09:00 6", "10 12:00 6", "10 18:00 6",
				"11 00:00 6 start"), hours);
		// The 12th has no hourly slot, so only two days remain; the 11th starts at index 6, its
		// 00:00 slot.
		assertEquals(2, app.getForecasts().size());
		assertEquals(0, app.getForecasts().get(0).hourStart);
		assertEquals(6, app.getForecasts().get(1).hourStart);
		// Index 5 (18:00 on the 10th) belongs to day 0, index 6 to day 1, and 40, past the list's
		// end, to the last day.
		assertEquals(0, app.dayForHour(5));
		assertEquals(1, app.dayForHour(6));
		assertEquals(1, app.dayForHour(40));
	}

	// The hours start at the slot holding "now" in the place's time zone (2 hours ahead here).
	@Test
	public void forecastsStartAtTheSlotOfNowThere() throws Exception {
		Calendar now = Calendar.getInstance();
		// Seconds and milliseconds are cleared because the slot strings carry only minutes, so a
		// parsed time can equal now + 2 h exactly.
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		String[] dts = new String[6];
		// No slot at now itself: two before it and four after, an hour apart.
		int[] offsets = { -2, -1, 1, 2, 3, 4 };
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (int i = 0; i < dts.length; i++)
			dts[i] = format.format(new Date(now.getTimeInMillis() + offsets[i] * 3600000L));
		// Raw offset plus two hours as a GMT±hh:mm id; a raw offset of +1 h gives GMT+03:00, one
		// of -5 h gives GMT-03:00.
		int ahead = TimeZone.getDefault().getRawOffset() + 2 * 3600000;
		String tz = String.format("GMT%s%02d:%02d", ahead < 0 ? "-" : "+", Math.abs(ahead) / 3600000, Math.abs(ahead) / 60000 % 60);
		app.forecastsLoaded(forecast(tz, 3, new JSONArray(), new JSONArray(), slots(dts)));
		assertEquals(Arrays.asList(true), heard.forecasts);
		// Of six slots only the one at now + 2 h, where now is taken in the place's zone, and the
		// one after it remain.
		assertEquals(2, app.getHourForecasts().size());
		assertEquals(new Date(now.getTimeInMillis() + 2 * 3600000L), app.getHourForecasts().get(0).hour);
	}

	// No answer, or hours on more days than the daily forecast has: listeners hear of a failure.
	@Test
	public void forecastsFailOnBadData() throws Exception {
		app.forecastsLoaded(null);
		// One daily entry, but hourly slots on the 10th, 11th and 12th.
		app.forecastsLoaded(forecast(TimeZone.getDefault().getID(), 1, new JSONArray(), new JSONArray(),
				slots("2099-06-10 12:00", "2099-06-11 12:00", "2099-06-12 12:00")));
		// Each of the two loads reports failure, in call order.
		assertEquals(Arrays.asList(false, false), heard.forecasts);
	}

	// Round names, order by time with ties in arrival order, no weather for "f": "", "t"/"tx", "ws"/"wsa".
	@Test
	public void footballRoundsAndOrder() throws Exception {
		app.footballLoaded(football());
		// The league name comes from tr by the list's first entry, and round "12" becomes "Jornada
		// 12".
		ArrayList<ETVFootballForecast> round = app.getFootballLeagues().get("Liga").get("Jornada 12");
		// Final is listed first though its match arrives last.
		assertEquals(Arrays.asList("Final", "Jornada 12"), new ArrayList<String>(app.getFootballLeagues().get("Liga").keySet()));
		List<String> teams = new ArrayList<String>();
		for (ETVFootballForecast match : round)
			teams.add(match.team1);
		// Getafe at 16:00 comes first; Betis and Eibar, both at 18:00, keep their arrival order.
		assertEquals(Arrays.asList("Getafe", "Betis", "Eibar"), teams);
		// Getafe's weather is the empty string, so its symbol and temperature stay null.
		assertNull(round.get(0).symbol);
		assertNull(round.get(0).t);
		assertEquals("21", round.get(1).t);
		assertEquals("4", round.get(1).windSpeed);
		ETVFootballForecast last = app.getFootballLeagues().get("Liga").get("Final").get(0);
		// The Final's weather has only tx and wsa, which fill t and windSpeed.
		assertEquals("25", last.t);
		assertEquals("6", last.windSpeed);
		// An empty time leaves the match at midnight of its date in the default zone.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("21/09/2099"), last.datetime);
	}

	// A motor session's time is index 4 (its order too), its local time index 3.
	@Test
	public void motorTwoTimes() throws Exception {
		app.motorLoaded(motor());
		ArrayList<ETVMotorForecast> race = app.getMotorCompetitions().get("MotoGP").get("GP Valencia");
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		// Clasificación at 14:00 sorts before Carrera at 15:00 though it arrived second.
		assertEquals("Clasificaci\u00f3n", race.get(0).round);
		assertEquals("Carrera", race.get(1).round);
		// Carrera's datetime is index 4, 15:00; its localDatetime index 3, 10:00.
		assertEquals("15:00", format.format(race.get(1).datetime));
		assertEquals("10:00", format.format(race.get(1).localDatetime));
		// Carrera's weather is empty, so it has no symbol.
		assertNull(race.get(1).symbol);
		assertEquals("d100", race.get(0).symbol);
	}

	// The two spot feeds meet by upper-cased name; forecasts join by spot id.
	@Test
	public void skiFeedsJoinByName() throws Exception {
		app.skiLoaded(ski(true));
		// The range name comes from the a map by each spot's third entry; spots are keyed by
		// upper-cased name.
		assertEquals(Arrays.asList("BAQUEIRA BERET", "LA MOLINA"), new ArrayList<String>(app.getSkiRanges().get("Pirineo").keySet()));
		ETVSkiSpot spot = app.getSkiRanges().get("Pirineo").get("LA MOLINA");
		// nr is the fifth entry of the first feed; r comes from the second feed, where the name is
		// lower-case; tMin from the days under S2.
		assertEquals("15", spot.nr);
		assertEquals("12", spot.r);
		assertEquals("-3", spot.f.get(0).tMin);
	}

	// Listeners hear once all three ended, success only if all did; a spot without forecast fails ski.
	@Test
	public void otherWaitsForAllThree() throws Exception {
		app.footballLoaded(football());
		app.motorLoaded(motor());
		// Football and motor alone bring no notice.
		assertTrue(heard.others.isEmpty());
		app.skiLoaded(ski(true));
		// The third load brings one notice, true.
		assertEquals(Arrays.asList(true), heard.others);
		assertTrue(app.otherLoadedOK());
		// Once all three have ended, a ski load alone notifies again; with S2's forecast missing
		// it reports false and otherLoadedOK turns false.
		app.skiLoaded(ski(false));
		assertEquals(Arrays.asList(true, false), heard.others);
		assertFalse(app.otherLoadedOK());
	}

	/**
	 * Builds an object from alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException and a non-String key ClassCastException.
	 */
	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/**
	 * One hourly slot per time string under att, all with the same weather values.
	 */
	private static JSONArray slots(String... dts) throws JSONException {
		JSONArray a = new JSONArray();
		for (String dt : dts)
			a.put(obj("att", obj("dt", dt, "s", "d100", "t", "10", "tf", "9", "pr", "0", "wn", "N", "ws", "3", "p", "1010", "rh", "50")));
		return a;
	}

	/**
	 * The zone under att and, under weather, the daily entries from 2099-06-10 plus the three slot
	 * sets; dates are built by appending i, so they stay valid only up to 10 days.
	 */
	private static JSONObject forecast(String tz, int days, JSONArray fc6h, JSONArray fc3h, JSONArray fc1h) throws JSONException {
		JSONArray fc = new JSONArray();
		for (int i = 0; i < days; i++)
			fc.put(obj("att", obj("dt", "2099-06-1" + i, "s", "d100", "tx", "20", "tn", "10", "pp", "0", "wn", "N", "wsa", "3",
					"rise", "07:00", "set", "21:00")));
		return obj("att", obj("tz", tz), "weather", obj("fc", fc, "fc6h", fc6h, "fc3h", fc3h, "fc1h", fc1h));
	}

	/**
	 * The list holds the league key first, then round, date and time, and at index 4 the team read
	 * as team1; weather is a JSONObject or the empty string.
	 */
	private static JSONObject match(Object weather, String round, String date, String time, String team) throws JSONException {
		return obj("i", "28079", "f", weather, "l", new JSONArray(Arrays.asList("L", round, date, time, team, "Rival", "Estadio", "", "", "",
				"", "", "a.png", "b.png")));
	}

	/**
	 * Four matches: three in round 12, one of them without weather, and a Final with an empty time
	 * and the tx/wsa keys.
	 */
	static JSONObject football() throws JSONException {
		JSONObject weather = obj("s", "d100", "t", "21", "pr", "0", "ws", "4", "wn", "N");
		JSONArray d = new JSONArray();
		d.put(match(weather, "12", "20/09/2099", "18:00:00", "Betis"));
		d.put(match("", "12", "20/09/2099", "16:00:00", "Getafe"));
		d.put(match(weather, "12", "20/09/2099", "18:00:00", "Eibar"));
		d.put(match(obj("s", "d200", "tx", "25", "pr", "0", "wsa", "6", "wn", "S"), "Final", "21/09/2099", "", "Cádiz"));
		return obj("tr", obj("L", "Liga"), "d", d);
	}

	/**
	 * Two sessions of one race, arriving out of time order; the first has no weather.
	 */
	static JSONObject motor() throws JSONException {
		JSONArray d = new JSONArray();
		d.put(obj("i", "46109", "f", "", "l", new JSONArray(Arrays.asList("M", "GP Valencia", "20/09/2099", "10:00:00", "15:00:00",
				"Carrera", "Cheste"))));
		d.put(obj("i", "46109", "f", obj("s", "d100", "t", "18", "pr", "0", "ws", "2", "wn", "E"), "l", new JSONArray(Arrays.asList("M",
				"GP Valencia", "20/09/2099", "12:00:00", "14:00:00", "Clasificaci\u00f3n", "Cheste"))));
		return obj("tr", obj("M", "MotoGP"), "d", d);
	}

	/**
	 * Two spots in range P; an open-spots feed with names in mixed case plus one with no matching
	 * spot; forecasts for S1 and, when allForecasts is set, S2.
	 */
	static JSONObject ski(boolean allForecasts) throws JSONException {
		JSONArray spots = new JSONArray();
		spots.put(new JSONArray(Arrays.asList("S1", "Baqueira Beret", "P", "", "30", "100", "150")));
		spots.put(new JSONArray(Arrays.asList("S2", "La Molina", "P", "", "15", "60", "70")));
		JSONArray open = new JSONArray();
		open.put(obj("n", "BAQUEIRA BERET", "r", "25", "p", "90", "k", "140", "ex", "", "en", "120", "tn", "polvo"));
		open.put(obj("n", "la molina", "r", "12", "p", "50", "k", "60", "ex", "", "en", "80", "tn", "dura"));
		open.put(obj("n", "CERRADA", "r", "0", "p", "0", "k", "0", "ex", "", "en", "0", "tn", ""));
		JSONArray days = new JSONArray();
		days.put(obj("att", obj("dt", "2099-01-10", "s", "d220", "tx", "2", "tn", "-3", "pr", "4", "wsa", "5", "wn", "NW")));
		JSONObject forecasts = obj("S1", obj("d", days));
		if (allForecasts)
			forecasts.put("S2", obj("d", days));
		return obj("spots", obj("a", obj("P", "Pirineo"), "d", spots), "spots2", obj("d", obj("ss", obj("s", open))), "forecasts",
				forecasts);
	}
}
