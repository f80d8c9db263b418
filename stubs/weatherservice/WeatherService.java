// Stand-in for the weather service: the HTTP API on weather-service.example and the other hosts in
// stubs/hosts, which the app reads for forecasts, places, maps, videos and sports (shared/stub-api.md).
// Answers are computed from the small data set in stubs/weatherservice/data.txt and the current date
// and time; every .jpg/.jpeg/.png path gets a generated solid-colour image.
// Run alone from the project root (it listens on 127.0.0.1:80, so as root):
//   java stubs/weatherservice/WeatherService.java
// Tests and the launcher call WeatherService.start() and stop() in their own JVM.
package weatherservice;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class WeatherService {
	static final String[] DIRS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	static final ZoneId SPAIN = ZoneId.of("Europe/Madrid");
	static final String MEDIA = "http://media.weather-service.example/videos/";
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"),
			SLOT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"), ES_DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy"),
			HMS = DateTimeFormatter.ofPattern("HH:mm:ss"), STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	static final Pattern FORECAST = Pattern.compile("/api/([^/]+)\\.json"),
			SPOTS = Pattern.compile("/assets/json/l([012])\\.json"), SYMBOLS = Pattern.compile("/public/json/map_all_l([012])\\.json");

	record Place(String id, String n, String fn, String p, String cc, ZoneId tz, double lat, double lon, int level, int x, int y) {}

	/** One day's weather; wind is an index into DIRS, rise and set are local hours. */
	record Day(String code, double tx, double tn, int pp, int wind, double wsa, double rise, double set) {}

	/** JSON text already built, written as it is. */
	record J(String s) {
		public String toString() {
			return s;
		}
	}

	static HttpServer server;
	static ExecutorService executor;
	static Map<String, List<String[]>> rows;
	static Map<String, Place> places;
	static final Map<String, byte[]> images = new ConcurrentHashMap<>();

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Weather service stand-in listening on 127.0.0.1:80");
		Thread.currentThread().join();
	}

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			load();
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			executor = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "weather-service");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(executor);
			s.createContext("/", WeatherService::handle);
			// The server's dispatcher thread takes the daemon flag of the thread that starts it
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (IOException | InterruptedException x) {
			throw new IllegalStateException(x);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	static void load() throws IOException {
		rows = new HashMap<>();
		for (String line : Files.readAllLines(Path.of("stubs/weatherservice/data.txt"), UTF_8))
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] f = line.split("\\|", -1);
				rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
			}
		places = new LinkedHashMap<>();
		for (String[] f : rows.get("place"))
			places.put(f[1], new Place(f[1], f[2], f[3], f[4], f[5], ZoneId.of(f[6]), Double.parseDouble(f[7]),
					Double.parseDouble(f[8]), Integer.parseInt(f[9]), Integer.parseInt(f[10]), Integer.parseInt(f[11])));
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String type = "application/json; charset=utf-8";
		byte[] body;
		int code = 200;
		if (path.matches(".*\\.(jpe?g|png)")) {
			type = path.endsWith(".png") ? "image/png" : "image/jpeg";
			body = images.computeIfAbsent(path, WeatherService::image);
		} else {
			String json = answer(path, query(ex.getRequestURI().getRawQuery()));
			if (json == null) {
				code = 404;
				json = "Not found";
			}
			body = json.getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
			}
		return q;
	}

	/** The JSON answer for a path, or null when there is none. */
	static String answer(String path, Map<String, String> q) {
		switch (path) {
		case "/api/locations.json":
			return search(q.get("l"), Integer.parseInt(q.getOrDefault("m", "50")));
		case "/api/near.json":
			return near(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), Integer.parseInt(q.getOrDefault("n", "10")));
		case "/api/video":
			return videos();
		case "/assets/json/video_categories.json":
			return a(rows.get("category").stream().map(f -> a(List.of(f[1], f[2]))).toList()).s;
		case "/public/json/futbol_es.json":
			return football();
		case "/public/json/motor.json":
			return motor();
		case "/app/assets/json/ski_es.json":
			return o("a", names("range"), "d", a(rows.get("station").stream().map(f -> a(List.of(f[1], f[2], f[3], "", f[4], f[5], f[6]))).toList())).s;
		case "/public/json/ski_es.json":
			// Names in capitals: the app matches the two ski feeds by name, case ignored
			return o("d", o("ss", o("s", a(rows.get("station").stream().map(f -> o("n", f[2].toUpperCase(), "r", f[7], "p", f[8],
					"k", f[9], "en", f[10], "ex", f[11], "tn", f[12])).toList())))).s;
		case "/public/json/ski_forecast.json":
			return skiForecast();
		}
		Matcher m;
		if ((m = SPOTS.matcher(path)).matches())
			return spots(Integer.parseInt(m.group(1)));
		if ((m = SYMBOLS.matcher(path)).matches())
			return symbols(Integer.parseInt(m.group(1)));
		if (path.startsWith("/api/sat/")) {
			String zone = path.substring(9);
			return a(recent(30, 8).stream().map(t -> "images/sat/ir/" + t.format(STAMP) + "_ir_web_" + zone + ".jpeg").toList()).s;
		}
		if (path.startsWith("/api/rad_android/"))
			return a(recent(10, 12).stream().map(t -> "public/radar_android/" + t.format(STAMP).substring(0, 8) + "_r01g"
					+ t.format(STAMP).substring(8) + ".jpg").toList()).s;
		if ((m = FORECAST.matcher(path)).matches() && places.containsKey(m.group(1)))
			return forecast(places.get(m.group(1)));
		return null;
	}

	/** Places whose name or full name holds the text, case and accents ignored. */
	static String search(String text, int max) {
		List<Object> found = new ArrayList<>();
		for (Place p : places.values())
			if (found.size() < max && (fold(p.n).contains(fold(text)) || fold(p.fn).contains(fold(text))))
				found.add(o("id", p.id, "n", p.n, "p", p.p, "cc", p.cc));
		return a(found).s;
	}

	static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	static String near(double lat, double lon, int n) {
		double k = Math.cos(Math.toRadians(lat));
		return a(places.values().stream()
				.sorted(Comparator.comparingDouble(p -> Math.pow((p.lon - lon) * k, 2) + Math.pow(p.lat - lat, 2))).limit(n)
				.map(p -> o("n", p.n, "fn", p.fn, "ac2", p.p, "cc", p.cc, "c", p.id)).toList()).s;
	}

	/**
	 * Fourteen days from today (the place's date). Slots name the end of their period: hourly from
	 * 01:00 today to 24:00 tomorrow, then 3-hourly for three days, then 6-hourly to the last day.
	 */
	static String forecast(Place p) {
		LocalDate today = LocalDate.now(p.tz);
		List<Object> fc = new ArrayList<>();
		for (int i = 0; i < 14; i++)
			fc.add(o("att", o(dayFields(p, today.plusDays(i)))));
		return o("att", o("tz", p.tz.getId(), "fid", p.id, "nm", p.n, "c2", p.p, "cc", p.cc), "weather", o("fc", a(fc),
				"fc1h", slots(p, today.atTime(1, 0), today.plusDays(2).atStartOfDay(), 1),
				"fc3h", slots(p, today.plusDays(2).atTime(3, 0), today.plusDays(5).atStartOfDay(), 3),
				"fc6h", slots(p, today.plusDays(5).atTime(6, 0), today.plusDays(13).atTime(18, 0), 6))).s;
	}

	static J slots(Place p, LocalDateTime from, LocalDateTime to, int hours) {
		List<Object> l = new ArrayList<>();
		for (LocalDateTime t = from; !t.isAfter(to); t = t.plusHours(hours))
			l.add(o("att", o(slotFields(p, t))));
		return a(l);
	}

	/** A fixed rule over the place, the date and a hash of both: season and latitude set the temperatures. */
	static Day day(Place p, LocalDate d) {
		String k = p.id + d;
		int doy = d.getDayOfYear();
		double season = -Math.cos(2 * Math.PI * (doy - 15) / 365) * Math.signum(p.lat);
		double tx = 20 + 9 * season - 0.6 * (Math.abs(p.lat) - 40) + 6 * (rnd(k + "x") - 0.5);
		double tn = tx - 7 - 4 * rnd(k + "n");
		int pp = (int) (20 * Math.pow(rnd(k + "p"), 2)) * 5;
		int cloud = (int) (rnd(k + "c") * 5);
		String code = cloud + "00";
		if (pp >= 40) {
			// Cloud 2-4, then rain (1), snow (2) or storm (4), then intensity
			String kind = tn < 1 ? "2" : rnd(k + "s") < 0.15 ? "4" : "1";
			code = (2 + cloud % 3) + kind + (kind.equals("4") ? 0 : Math.min(2, (pp - 40) / 20));
		}
		double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + doy) / 365));
		double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, -Math.tan(Math.toRadians(p.lat)) * Math.tan(decl))))) / 15;
		double noon = 12 - p.lon / 15 + p.tz.getRules().getOffset(d.atTime(12, 0)).getTotalSeconds() / 3600.0;
		return new Day(code, tx, tn, pp, (int) (rnd(k + "w") * 8), 1 + 11 * rnd(k + "v"), noon - half, noon + half);
	}

	static Object[] dayFields(Place p, LocalDate d) {
		Day w = day(p, d);
		return new Object[] {"dt", d.format(DAY), "s", "d" + w.code, "tx", f(w.tx), "tn", f(w.tn), "pp", "" + w.pp,
				"pr", f(w.pp < 40 ? 0 : (w.pp - 30) / 10.0), "wn", DIRS[w.wind], "wsa", f(w.wsa), "rise", hm(w.rise), "set", hm(w.set)};
	}

	static Object[] slotFields(Place p, LocalDateTime t) {
		Day w = day(p, t.toLocalDate());
		double h = t.getHour() + t.getMinute() / 60.0, r = rnd(p.id + t);
		double temp = w.tn + (w.tx - w.tn) * (1 - Math.cos(2 * Math.PI * (h - 4) / 24)) / 2;
		double pr = w.pp >= 40 && r < w.pp / 100.0 ? 3 * rnd(p.id + t + "r") : 0;
		return new Object[] {"dt", t.format(SLOT), "s", (h >= w.rise && h < w.set ? "d" : "n") + w.code, "t", f(temp),
				"tf", f(temp - 2 * r), "pr", f(pr), "wn", DIRS[(w.wind + (r < 0.3 ? 1 : 0)) % 8], "ws", f(w.wsa * (0.6 + 0.8 * r)),
				"p", f(1005 + 20 * rnd(p.id + t.toLocalDate() + "p") + r), "rh", "" + (int) (45 + 50 * r)};
	}

	/** Weather of an event: by its hour when it has one, else by day; "" outside the forecast days. */
	static Object weather(Place p, LocalDate date, String time) {
		LocalDate today = LocalDate.now(p.tz);
		if (date.isBefore(today) || date.isAfter(today.plusDays(13)))
			return "";
		return time.isEmpty() ? o(dayFields(p, date)) : o(slotFields(p, date.atTime(LocalTime.parse(time))));
	}

	/** Where each place sits on the Spain map at a level: each level doubles the previous one's scale. */
	static String spots(int level) {
		int k = 1 << level;
		List<Object> l = new ArrayList<>();
		for (Place p : places.values())
			if (p.level <= level)
				l.add(o("fid", p.id, "tp", p.y * k + 29 * (k - 1), "lf", p.x * k + 38 * (k - 1)));
		return o("spots", a(l)).s;
	}

	static String symbols(int level) {
		List<Object> kv = new ArrayList<>();
		for (Place p : places.values())
			if (p.level <= level) {
				List<Object> days = new ArrayList<>();
				for (int i = 0; i < 14; i++)
					days.add(o("att", o("s", "d" + day(p, LocalDate.now(p.tz).plusDays(i)).code)));
				kv.add(p.id);
				kv.add(a(days));
			}
		return o(kv.toArray()).s;
	}

	/** The last count stamps (UTC) a step of minutes apart, oldest first. */
	static List<LocalDateTime> recent(int step, int count) {
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
		now = now.minusMinutes(now.getMinute() % step);
		List<LocalDateTime> l = new ArrayList<>();
		for (int i = count - 1; i >= 0; i--)
			l.add(now.minusMinutes((long) step * i));
		return l;
	}

	static String videos() {
		LocalDate today = LocalDate.now(SPAIN);
		return o("d", a(rows.get("video").stream().map(f -> o("dt", today.minusDays(Integer.parseInt(f[1])).format(ES_DAY) + " " + f[2],
				"t", f[3], "w", f[4], "tn", f[5], "k", f[6], "vu", MEDIA + f[5] + ".mp4", "tu", MEDIA + f[5] + ".jpg")).toList())).s;
	}

	static String football() {
		LocalDate today = LocalDate.now(SPAIN);
		List<Object> d = new ArrayList<>();
		for (String[] f : rows.get("match")) {
			LocalDate date = today.plusDays(Integer.parseInt(f[3]));
			d.add(o("i", f[8], "f", weather(places.get(f[8]), date, f[4]), "l", a(List.of(f[1], f[2], date.format(ES_DAY), f[4],
					f[5], f[6], f[7], "", "", "", "", "", f[9], f[10]))));
		}
		return o("tr", names("league"), "d", a(d)).s;
	}

	/** Times in the data are the venue's; the second time of "l" is the same moment in Spain. */
	static String motor() {
		LocalDate today = LocalDate.now(SPAIN);
		List<Object> d = new ArrayList<>();
		for (String[] f : rows.get("race")) {
			Place p = places.get(f[7]);
			LocalDate date = today.plusDays(Integer.parseInt(f[3]));
			String spain = f[4].isEmpty() ? "" : date.atTime(LocalTime.parse(f[4])).atZone(p.tz).withZoneSameInstant(SPAIN).format(HMS);
			d.add(o("i", p.id, "f", weather(p, date, f[4]), "l", a(List.of(f[1], f[2], date.format(ES_DAY), f[4], spain, f[5], f[6]))));
		}
		return o("tr", names("competition"), "d", a(d)).s;
	}

	static String skiForecast() {
		List<Object> kv = new ArrayList<>();
		for (String[] f : rows.get("station")) {
			Place p = places.get(f[1]);
			List<Object> days = new ArrayList<>();
			for (int i = 0; i < 5; i++)
				days.add(o("att", o(dayFields(p, LocalDate.now(p.tz).plusDays(i)))));
			kv.add(p.id);
			kv.add(o("d", a(days)));
		}
		return o(kv.toArray()).s;
	}

	/** {key: name} from the data rows of a kind. */
	static J names(String kind) {
		List<Object> kv = new ArrayList<>();
		for (String[] f : rows.get(kind)) {
			kv.add(f[1]);
			kv.add(f[2]);
		}
		return o(kv.toArray());
	}

	static byte[] image(String path) {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[320 * 240];
		Arrays.fill(px, path.hashCode() & 0xffffff);
		img.setRGB(0, 0, 320, 240, px, 0, 320);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, path.endsWith(".png") ? "png" : "jpeg", out);
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
		return out.toByteArray();
	}

	/** A number in [0, 1) fixed by the key. */
	static double rnd(String key) {
		int h = key.hashCode() * 0x9E3779B9;
		h ^= h >>> 15;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		return (h & 0x7fffffff) / (double) (1L << 31);
	}

	static String f(double v) {
		return String.format(Locale.US, "%.1f", v);
	}

	static String hm(double hours) {
		long m = Math.round(hours * 60);
		return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
	}

	/** A JSON object from keys and values: strings are quoted, anything else is written as it is. */
	static J o(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			b.append(i == 0 ? "" : ",").append(q(kv[i])).append(':').append(q(kv[i + 1]));
		return new J(b.append('}').toString());
	}

	static J a(List<?> items) {
		StringBuilder b = new StringBuilder("[");
		for (Object x : items)
			b.append(b.length() > 1 ? "," : "").append(q(x));
		return new J(b.append(']').toString());
	}

	static String q(Object x) {
		if (!(x instanceof String s))
			return x.toString();
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
