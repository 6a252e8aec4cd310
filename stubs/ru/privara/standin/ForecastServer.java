/*
 * Stand-in for the forecast web service that HttpClient, PrivaraApi and PrivaraXmlParser talk to.
 * The real service can't be had, so this small server on the JDK's own HTTP server answers the same
 * GET requests on 127.0.0.1: <base>/inform-service/<any key>/<method>/?k=v&k=v, with the methods
 * cities (by name prefix, by coordinates or by cell tower), forecast (one place) and cells (keeps a
 * cell tower's position for later cell lookups), and the app's version-check page. Its places
 * come from the plain-text file places.tsv beside this file; the weather is computed from the
 * place and the time with simple seasonal, diurnal and synoptic formulas. Tests start it
 * in-process; the start command runs main.
 */
package ru.privara.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

public final class ForecastServer {
    /** Every icon name this server can send, a day and a night form per weather state. */
    public static final String[] ICONS = {
            "d.c1", "n.c1", "d.c2", "n.c2", "d.c4", "n.c4",
            "d.c3.r1", "n.c3.r1", "d.c4.r3.st", "n.c4.r3.st", "d.c4.s2", "n.c4.s2" };
    /** Per weather state (the ICONS pair index): cl, pt, pr, ts. */
    private static final int[][] STATES = {
            { 0, 0, 0, 0 }, { 1, 0, 0, 0 }, { 3, 0, 0, 0 }, { 2, 1, 1, 0 }, { 3, 1, 3, 1 }, { 3, 2, 2, 0 } };
    /** Languages of the names in places.tsv and of DESCR, in that order; others get en. */
    private static final List<String> LANGS = List.of("en", "ru", "ua", "pl");
    private static final String[][] DESCR = {
            { "Clear", "Ясно", "Ясно", "Bezchmurnie" },
            { "Partly cloudy", "Переменная облачность", "Мінлива хмарність", "Częściowe zachmurzenie" },
            { "Overcast", "Пасмурно", "Похмуро", "Pochmurno" },
            { "Cloudy, light rain", "Облачно, небольшой дождь", "Хмарно, невеликий дощ", "Zachmurzenie, słaby deszcz" },
            { "Overcast, heavy rain, thunderstorm", "Пасмурно, сильный дождь, гроза", "Похмуро, сильний дощ, гроза",
                    "Pochmurno, ulewa, burza" },
            { "Overcast, snow", "Пасмурно, снег", "Похмуро, сніг", "Pochmurno, śnieg" } };
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final String EMPTY = HEAD + "<response/>\n";
    private static final String NOT_FOUND =
            HEAD + "<response>\n  <errorCode>404</errorCode>\n  <errorMessage>City not found</errorMessage>\n</response>\n";
    private static final DateTimeFormatter VALID = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final int STEP = 3 * 3600;

    private record Place(int id, String kind, double lat, double lng, int tzone, int country, int district,
            String[] names) {
    }

    private record Hit(Place place, double km) {
    }

    private record Weather(int t, int p, int ws, int wd, int hum, int state, double prflt, int grade, double wet) {
    }

    /** Sunrise and sunset in minutes after local midnight, and as local wall-time seconds. */
    private record Sun(int rise, int set, int dur, long sunrise, long sunset) {
    }

    private final List<Place> places = new ArrayList<>();
    private final Map<Integer, String[]> countries = new HashMap<>();
    private final Map<Integer, String[]> districts = new HashMap<>();
    /** "mcc:mnc:lac:cellid" to {lat, lng}, from places.tsv and from cells uploads. */
    private final Map<String, double[]> cells = new ConcurrentHashMap<>();
    /** The app's latest version, from places.tsv; served on the version-check page. */
    private String version = "";
    private HttpServer server;

    private ForecastServer(Path placesFile) throws IOException {
        for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            switch (f[0]) {
                case "country" -> countries.put(Integer.parseInt(f[1]), f[2].split("\\|"));
                case "district" -> districts.put(Integer.parseInt(f[1]), f[2].split("\\|"));
                case "place" -> places.add(new Place(Integer.parseInt(f[1]), f[2], Double.parseDouble(f[3]),
                        Double.parseDouble(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]),
                        Integer.parseInt(f[7]), f[8].split("\\|")));
                case "cell" -> cells.put(String.join(":", f[1], f[2], f[3], f[4]),
                        new double[] { Double.parseDouble(f[5]), Double.parseDouble(f[6]) });
                case "version" -> version = f[1];
                default -> { } // comments and blank lines
            }
        }
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static ForecastServer start(int port) throws IOException {
        ForecastServer fs = new ForecastServer(
                Path.of(System.getProperty("privara.standin.places", "stubs/ru/privara/standin/places.tsv")));
        fs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        fs.server.createContext("/inform-service/", fs::handle);
        fs.server.createContext("/android_checkversion.html", fs::versionPage);
        fs.server.start();
        return fs;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ForecastServer fs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(fs.getBaseUrl());
    }

    /** The page GMService's version check reads (its address is the property privara.version.url). */
    private void versionPage(HttpExchange exchange) throws IOException {
        byte[] bytes = ("<html><body>Latest version: " + version + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Path /inform-service/<key>/<method>/; every reply carries X-Privara-Timestamp. */
    private void handle(HttpExchange exchange) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String body = path.length < 4 ? null : switch (path[3]) {
            case "cities" -> cities(q, now);
            case "forecast" -> forecast(q, now);
            case "cells" -> storeCell(q);
            default -> null;
        };
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "text/xml; charset=utf-8");
        exchange.getResponseHeaders().set("X-Privara-Timestamp", String.valueOf(now));
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Search by startsWith (case-insensitive prefix of any of a place's names; towns only unless
     * search_all=1), else nearest first from lat/lng or from a known cell tower. distance is in km,
     * to the metre with real_distance=1, else rounded to 0.1 km.
     */
    private String cities(Map<String, String> q, long now) {
        List<Hit> hits = new ArrayList<>();
        if (q.containsKey("startsWith")) {
            String prefix = q.get("startsWith").toLowerCase(Locale.ROOT);
            for (Place p : places) {
                if ((p.kind.equals("T") || "1".equals(q.get("search_all")))
                        && Arrays.stream(p.names).anyMatch(n -> n.toLowerCase(Locale.ROOT).startsWith(prefix))) {
                    hits.add(new Hit(p, -1));
                }
            }
        } else {
            Double lat = dbl(q, "lat"), lng = dbl(q, "lng");
            double[] at = lat != null && lng != null ? new double[] { lat, lng } : cells.get(cellKey(q));
            if (at != null) {
                for (Place p : places) {
                    hits.add(new Hit(p, km(at[0], at[1], p.lat, p.lng)));
                }
                hits.sort(Comparator.comparingDouble(Hit::km));
            }
        }
        String lang = q.getOrDefault("lang", "en");
        String format = "1".equals(q.get("real_distance")) ? "%.3f" : "%.1f";
        StringBuilder sb = new StringBuilder(HEAD).append("<response>\n");
        hits.stream().limit(Math.max(0, num(q, "count", 10))).forEach(h -> {
            open(sb, "item", h.place, lang);
            if (h.km >= 0) {
                attr(sb, "distance", String.format(Locale.ROOT, format, h.km));
            }
            sb.append(">\n");
            if ("1".equals(q.get("with_facts"))) {
                body(sb, h.place, lang, now, 8, 1);
            }
            sb.append("  </item>\n");
        });
        return hits.isEmpty() || num(q, "count", 10) <= 0 ? EMPTY : sb.append("</response>\n").toString();
    }

    /** Fact, 3-hourly entries for 4 days and daily entries from yesterday to +7 days of one place. */
    private String forecast(Map<String, String> q, long now) {
        int id = num(q, "city", -1);
        Place p = places.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (p == null) {
            return NOT_FOUND;
        }
        StringBuilder sb = new StringBuilder(HEAD).append("<response>\n");
        open(sb, "location", p, q.getOrDefault("lang", "en"));
        sb.append(">\n");
        body(sb, p, q.getOrDefault("lang", "en"), now, 32, 7);
        return sb.append("  </location>\n</response>\n").toString();
    }

    /** cells/?mcc&mnc&lac&cellid&lat&lng: keeps the tower's position for cell lookups. */
    private String storeCell(Map<String, String> q) {
        Double lat = dbl(q, "lat"), lng = dbl(q, "lng");
        if (lat != null && lng != null) {
            cells.put(cellKey(q), new double[] { lat, lng });
        }
        return EMPTY;
    }

    private void open(StringBuilder sb, String tag, Place p, String lang) {
        String name = name(p.names, lang);
        sb.append("  <").append(tag);
        attr(sb, "id", p.id);
        attr(sb, "n", name);
        attr(sb, "name_r", name);
        attr(sb, "kind", p.kind);
        attr(sb, "lat", p.lat);
        attr(sb, "lng", p.lng);
        attr(sb, "tzone", p.tzone);
        attr(sb, "country_id", p.country);
        attr(sb, "country_name", name(countries.get(p.country), lang));
        attr(sb, "district_id", p.district);
        attr(sb, "district_name", name(districts.get(p.district), lang));
    }

    /** The fact, `hours` 3-hourly entries from the current local slot, and days yesterday..+lastDay. */
    private static void body(StringBuilder sb, Place p, String lang, long now, int hours, int lastDay) {
        long local = now + p.tzone * 60L;
        LocalDate today = LocalDate.ofEpochDay(Math.floorDiv(local, 86400));
        long factLocal = local - Math.floorMod(local, 3600);
        sb.append("    <fact");
        times(sb, factLocal);
        sunAttrs(sb, sun(p, today));
        sb.append(">");
        values(sb, p, factLocal, lang);
        sb.append("</fact>\n");
        long slot = local - Math.floorMod(local, STEP);
        for (int i = 0; i < hours; i++, slot += STEP) {
            sb.append("    <forecast");
            times(sb, slot);
            sb.append(">");
            values(sb, p, slot, lang);
            sb.append("</forecast>\n");
        }
        for (LocalDate d = today.minusDays(1); !d.isAfter(today.plusDays(lastDay)); d = d.plusDays(1)) {
            day(sb, p, d, lang);
        }
    }

    private static void times(StringBuilder sb, long local) {
        LocalDateTime time = LocalDateTime.ofEpochSecond(local, 0, ZoneOffset.UTC);
        attr(sb, "valid", VALID.format(time));
        attr(sb, "tod", time.getHour() / 6);
    }

    private static void sunAttrs(StringBuilder sb, Sun sun) {
        attr(sb, "risem", sun.rise);
        attr(sb, "setm", sun.set);
        attr(sb, "durm", sun.dur);
        attr(sb, "sunrise", sun.sunrise);
        attr(sb, "sunset", sun.sunset);
    }

    /** Values at a local wall time, with the day or night icon by that day's sunrise and sunset. */
    private static void values(StringBuilder sb, Place p, long local, String lang) {
        Weather w = weather(p, local - p.tzone * 60L);
        Sun sun = sun(p, LocalDate.ofEpochDay(Math.floorDiv(local, 86400)));
        int minute = Math.floorMod(local, 86400) / 60;
        boolean day = sun.dur == 1440 || minute >= sun.rise && minute < sun.set;
        sb.append("<values");
        attr(sb, "t", w.t);
        attr(sb, "p", w.p);
        attr(sb, "ws", w.ws);
        attr(sb, "wd", w.wd);
        attr(sb, "hum", w.hum);
        attr(sb, "hi", w.t - w.ws / 2);
        state(sb, w.state, day, lang);
        attr(sb, "grade", w.grade);
        attr(sb, "ph", 0);
        attr(sb, "no_sky", 0);
        attr(sb, "prflt", w.prflt);
        sb.append("/>");
    }

    /** One local day from its eight 3-hourly values; its state is the one of the wettest hour. */
    private static void day(StringBuilder sb, Place p, LocalDate d, String lang) {
        Weather[] w = new Weather[8];
        for (int i = 0; i < w.length; i++) {
            w[i] = weather(p, d.toEpochDay() * 86400 + (long) i * STEP - p.tzone * 60L);
        }
        Weather wettest = Arrays.stream(w).max(Comparator.comparingDouble(Weather::wet)).get();
        sb.append("    <day");
        attr(sb, "date", d.toString());
        sunAttrs(sb, sun(p, d));
        range(sb, w, "t", Weather::t);
        range(sb, w, "p", Weather::p);
        range(sb, w, "ws", Weather::ws);
        range(sb, w, "hum", Weather::hum);
        state(sb, wettest.state, true, lang);
        attr(sb, "p", w[4].p);
        attr(sb, "ws", w[4].ws);
        attr(sb, "wd", w[4].wd);
        attr(sb, "hum", w[4].hum);
        attr(sb, "grademax", Arrays.stream(w).mapToInt(Weather::grade).max().getAsInt());
        attr(sb, "prflt", Math.round(Arrays.stream(w).mapToDouble(Weather::prflt).sum() * 10) / 10.0);
        sb.append("/>\n");
    }

    private static void range(StringBuilder sb, Weather[] w, String name, ToIntFunction<Weather> field) {
        IntSummaryStatistics s = Arrays.stream(w).mapToInt(field).summaryStatistics();
        attr(sb, name + "min", s.getMin());
        attr(sb, name + "max", s.getMax());
    }

    private static void state(StringBuilder sb, int state, boolean day, String lang) {
        attr(sb, "cl", STATES[state][0]);
        attr(sb, "pt", STATES[state][1]);
        attr(sb, "pr", STATES[state][2]);
        attr(sb, "ts", STATES[state][3]);
        attr(sb, "icon", ICONS[state * 2 + (day ? 0 : 1)]);
        attr(sb, "descr", name(DESCR[state], lang));
    }

    /**
     * Weather of a place at a Unix time: temperature from latitude, season and solar hour, plus a
     * slow "synoptic" wave that also drives clouds, rain or snow, pressure and wind.
     */
    private static Weather weather(Place pl, long utc) {
        double h = utc / 3600.0, lat = Math.abs(pl.lat);
        int doy = LocalDate.ofEpochDay(Math.floorDiv(utc + pl.tzone * 60L, 86400)).getDayOfYear();
        double season = -Math.cos(2 * Math.PI * (doy - 15) / 365.0) * (pl.lat < 0 ? -1 : 1);
        double diurnal = Math.cos(2 * Math.PI * (h + pl.lng / 15 - 15) / 24);
        double synoptic = Math.sin(2 * Math.PI * h / 97 + pl.lng / 9) + 0.6 * Math.sin(2 * Math.PI * h / 61 + pl.lat / 7);
        double wet = synoptic + 0.5 * Math.sin(2 * Math.PI * h / 23 + pl.id);
        int t = (int) Math.round(29 - 0.45 * lat + 0.25 * lat * season + (2 + 0.05 * lat) * diurnal + 2.5 * synoptic);
        int state = wet < -0.6 ? 0 : wet < 0.2 ? 1 : wet < 0.8 ? 2 : t <= 0 ? 5 : wet < 1.4 ? 3 : 4;
        int ws = (int) Math.round(3.5 + 1.5 * Math.sin(2 * Math.PI * h / 43 + pl.lng) + Math.max(0, wet));
        int wd = 1 + Math.floorMod((long) Math.floor(h / 30) + pl.id, 8);
        int hum = (int) Math.max(25, Math.min(100, Math.round(65 + 12 * wet - 12 * diurnal)));
        double prflt = wet > 0.8 ? Math.round((wet - 0.8) * 40 + 2) / 10.0 : 0;
        int grade = (int) Math.max(0, Math.round(2 + 2 * Math.sin(2 * Math.PI * h / 648) + Math.sin(2 * Math.PI * h / 31)));
        return new Weather(t, (int) Math.round(756 - 5 * wet), ws, wd, hum, state, prflt, grade, wet);
    }

    /** Sunrise and sunset of a local date (solar declination, equation of time, refraction). */
    private static Sun sun(Place pl, LocalDate d) {
        int n = d.getDayOfYear();
        double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (n + 10) / 365));
        double b = 2 * Math.PI * (n - 81) / 364, phi = Math.toRadians(pl.lat);
        double noon = 720 - 4 * pl.lng + pl.tzone - (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b));
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        int dur = cosH >= 1 ? 0 : cosH <= -1 ? 1440 : (int) Math.round(8 * Math.toDegrees(Math.acos(cosH)));
        int rise = dur == 1440 ? 0 : (int) Math.round(noon - dur / 2.0);
        long midnight = d.toEpochDay() * 86400;
        return new Sun(rise, rise + dur, dur, midnight + rise * 60L, midnight + (rise + dur) * 60L);
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static String name(String[] names, String lang) {
        int i = LANGS.indexOf(lang.toLowerCase(Locale.ROOT));
        return i > 0 && i < names.length && !names[i].isEmpty() ? names[i] : names[0];
    }

    private static String cellKey(Map<String, String> q) {
        return num(q, "mcc", -1) + ":" + num(q, "mnc", -1) + ":" + num(q, "lac", -1) + ":" + num(q, "cellid", -1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static int num(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Double dbl(Map<String, String> q, String key) {
        try {
            return Double.valueOf(q.get(key));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static void attr(StringBuilder sb, String name, Object value) {
        sb.append(' ').append(name).append("=\"").append(String.valueOf(value).replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")).append('"');
    }
}
