/*
 * Stand-in for the app's web API, written for this project: a small working HTTP server (JDK
 * only) that answers the app's dispensary, strain, user and image requests from the JSON files in
 * stubs/data. Changes (users, reviews, favorites) live in memory until the server stops. Under
 * /twitter/ it also stands in for Twitter's OAuth 1.0a sign-in and status update (see twitter()).
 */
package com.quavaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Serves /api/..., /images/... and /twitter/...; a wrong API key gives 403, an unknown path or id 404. */
public class ApiServer {

    private static final String TAG = ApiServer.class.getSimpleName();

    public static final int DEFAULT_PORT = 8420;
    public static final String API_KEY = "standin-key";
    /** Listing areas (path segment and JSON key). */
    public static final String DISPENSARIES = "dispensaries";
    public static final String STRAINS = "strains";

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String API = "/api/";
    private static final String IMAGES = "/images/";
    private static final List<String> IMAGE_KINDS = List.of(DISPENSARIES, STRAINS, "users", "photos");
    private static final String TWITTER = "/twitter/";
    /** The one Twitter consumer the stand-in knows: the app's placeholder settings_twitter_key/secret. */
    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /** A listing's fields: text, then flags ("0" when missing). */
    private static final String[] DISPENSARY_TEXT = ("id status name address city state zip location_lat "
            + "location_long phone email website menu_url listing_image featured").split(" ");
    private static final String[] DISPENSARY_FLAGS = ("coupon dispensary delivery doctor takes_cc atm "
            + "security_guard handicap_accessible yo18 yo21 lab_tested_filter vendors organic").split(" ");
    private static final String[] STRAIN_TEXT = ("id name genetics genotype description image yield "
            + "floweringtype floweringtime").split(" ");
    private static final String[] STRAIN_FLAGS = ("sativa indica hybrid week6_7 week7_8 week8_9 week9_10 "
            + "week10_11 week11_12 week12_13 week13_14 week14_plus low_yield avg_yield high_yield photoperiod "
            + "autoflower").split(" ");
    /** Review post parameters, in the order of the data's "ratings". */
    private static final String[] DISPENSARY_RATINGS = "budquality revatmosphere revstaff revaccessibility revprice".split(" ");
    private static final String[] STRAIN_RATINGS = "taste smell potency duration texture".split(" ");
    private static final String[] DAYS = "mon tue wed thu fri sat sun".split(" ");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter CLOCK_TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    private final int _requestedPort;
    private final File _dataDir;
    private HttpServer _server;
    private Clock _clock = Clock.systemUTC();

    private final Map<String, Map<String, Map<String, Object>>> _listings = new HashMap<>();
    private Map<String, Map<String, Object>> _users = new LinkedHashMap<>();
    private List<Map<String, Object>> _reviews = new ArrayList<>();
    private List<Map<String, Object>> _favorites = new ArrayList<>();
    private final Map<String, byte[]> _images = new HashMap<>();
    /** Twitter tokens issued: request tokens have a callback, access tokens none. */
    private record TwitterToken(String _secret, String _callback) {
    }
    private final Map<String, TwitterToken> _twitterTokens = new HashMap<>();
    private final Map<String, String> _twitterVerifiers = new HashMap<>();
    private final List<String> _twitterStatuses = new ArrayList<>();

    public ApiServer() {
        this(DEFAULT_PORT);
    }

    /** Port 0 takes a free port (see getPort()). */
    public ApiServer(int port) {
        _requestedPort = port;
        _dataDir = dataDir();
    }

    public synchronized void start() throws IOException {
        if (_server != null) {
            return;
        }
        load();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), _requestedPort), 0);
        // One context per area.
        server.createContext(API, exchange -> serve(exchange, this::api));
        server.createContext(IMAGES, exchange -> serve(exchange, this::image));
        server.createContext(TWITTER, exchange -> serve(exchange, this::twitter));
        server.createContext("/", exchange -> serve(exchange, e -> notFound()));
        server.start();
        _server = server;
    }

    public void stop() {
        HttpServer server;
        synchronized (this) {
            server = _server;
            _server = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** The bound port while running. */
    public synchronized int getPort() {
        return _server != null ? _server.getAddress().getPort() : _requestedPort;
    }

    /** The clock for open/closed texts and new dates. */
    public synchronized void setClock(Clock clock) {
        _clock = clock;
    }

    /** A listing's reviews as sent, newest first; area is DISPENSARIES or STRAINS. */
    public synchronized List<Map<String, Object>> getReviews(String area, String listingId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> review : reviewsOf(area, listingId)) {
            out.add(presentReview(review));
        }
        return out;
    }

    /** A customer's favorites as sent, oldest first. */
    public synchronized List<Map<String, Object>> getFavorites(String customerId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> favorite : _favorites) {
            if (customerId.equals(favorite.get("customer_id"))) {
                out.add(new LinkedHashMap<>(favorite));
            }
        }
        return out;
    }

    /** The statuses posted to the Twitter stand-in, oldest first. */
    public synchronized List<String> getTwitterStatuses() {
        return new ArrayList<>(_twitterStatuses);
    }

    /**
     * Points twitter4j at the Twitter stand-in on DEFAULT_PORT through its own system properties.
     * twitter4j reads them once per class loader, at its first use: call this before.
     */
    public static void configureTwitter4j() {
        String base = "http://127.0.0.1:" + DEFAULT_PORT + TWITTER;
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
    }

    /** Runs the server alone; args: [port]. */
    public static void main(String[] args) throws IOException {
        new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
    }

    // ---- data

    private void load() throws IOException {
        _listings.put(DISPENSARIES, byId(records("dispensaries.json", DISPENSARIES), "id"));
        _listings.put(STRAINS, byId(records("strains.json", STRAINS), "id"));
        _users = byId(records("users.json", "users"), "customers_id");
        _reviews = records("reviews.json", "reviews");
        _favorites = records("favorites.json", "favorites");
        _images.clear();
        File[] files = new File(_dataDir, "images").listFiles((dir, name) -> name.endsWith(".png"));
        for (File file : files != null ? files : new File[0]) {
            _images.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
    }

    /** The data files' folder: stubs/data, or the one the system property standin.data names. */
    static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/data"));
    }

    /** The records under the key in the data file (GeocoderShadow reads the addresses too). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> records(String fileName, String key) throws IOException {
        File file = new File(dataDir(), fileName);
        try {
            Map<String, Object> root = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), UTF_8));
            return new ArrayList<>((List<Map<String, Object>>) root.get(key));
        } catch (RuntimeException e) {
            throw new IOException("Bad data file " + file + ": " + e, e);
        }
    }

    private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> records, String idKey) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Map<String, Object> record : records) {
            map.put(text(record.get(idKey)), record);
        }
        return map;
    }

    private static String nextId(Iterable<Map<String, Object>> records, String idKey) {
        long max = 0;
        for (Map<String, Object> record : records) {
            max = Math.max(max, Long.parseLong(text(record.get(idKey))));
        }
        return String.valueOf(max + 1);
    }

    // ---- HTTP

    private record Reply(int _status, String _type, byte[] _body, String _location) {
        Reply(int status, String type, byte[] body) {
            this(status, type, body, null);
        }
    }

    private void serve(HttpExchange exchange, Function<HttpExchange, Reply> route) throws IOException {
        Reply reply;
        try {
            exchange.setAttribute("body", new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            synchronized (this) {
                reply = route.apply(exchange);
            }
        } catch (IllegalArgumentException e) {
            reply = json(400, error("Bad request"));
        } catch (RuntimeException e) {
            System.err.println(TAG + ": " + exchange.getRequestURI() + " failed: " + e);
            reply = json(500, error("Server error"));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply._type());
            if (reply._location() != null) {
                exchange.getResponseHeaders().set("Location", reply._location());
            }
            if (reply._type().equals(JSON_TYPE)) {
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            }
            exchange.sendResponseHeaders(reply._status(), reply._body().length);
            exchange.getResponseBody().write(reply._body());
        } finally {
            exchange.close();
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, JSON_TYPE, Json.write(new StringBuilder(), body).toString().getBytes(UTF_8));
    }

    private static Reply notFound() {
        return json(404, error("Not found"));
    }

    private static Map<String, Object> error(String message) {
        return object("status", "error", "message", message);
    }

    private static Map<String, Object> success(Object... more) {
        Map<String, Object> map = object("status", "success");
        map.putAll(object(more));
        return map;
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Decoded path segments ("+" stays "+"), less one trailing empty one. */
    private static List<String> segments(String rawPath) {
        List<String> list = new ArrayList<>();
        for (String segment : rawPath.split("/", -1)) {
            list.add(URLDecoder.decode(segment.replace("+", "%2B"), UTF_8));
        }
        if (!list.isEmpty() && list.get(list.size() - 1).isEmpty()) {
            list.remove(list.size() - 1);
        }
        return list;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            map.put(URLDecoder.decode(parts[0], UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], UTF_8));
        }
        return map;
    }

    /** "*" matches any one segment. */
    private static boolean match(List<String> segments, String... pattern) {
        for (int i = 0; i < pattern.length && segments.size() == pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(segments.get(i))) {
                return false;
            }
        }
        return segments.size() == pattern.length;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    // ---- routes: an action answers a JSON body or null (unknown id)

    private Reply api(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        List<String> s = segments(uri.getRawPath().substring(API.length()));
        Map<String, String> q = query(uri.getRawQuery());
        int n = s.size();
        boolean adding = n >= 2 && s.get(n - 2).equals("reviews") && s.get(n - 1).equals("add");
        String key = adding ? q.get("apikey") : n > 0 ? s.remove(n - 1) : "";
        String area = s.isEmpty() || !_listings.containsKey(s.get(0)) ? null : s.get(0);
        Map<String, Object> listing = area != null && s.size() > 1 ? _listings.get(area).get(s.get(1)) : null;
        boolean dispensary = DISPENSARIES.equals(area);
        String method = "GET";
        Supplier<Object> action = null;
        if (match(s, "lists", "*") && _listings.containsKey(s.get(1))) {
            action = () -> listingList(s.get(1));
        } else if (area != null && match(s, "*", "*")) {
            action = () -> object(area, Collections.singletonList(present(area, listing)));
        } else if (dispensary && match(s, "*", "*", "openclosetime")) {
            action = () -> object("openclosetime", openCloseText(listing));
        } else if (dispensary && match(s, "*", "*", "photos")) {
            action = () -> photos(listing);
        } else if (area != null && match(s, "*", "*", "reviews")) {
            action = () -> object("reviews", getReviews(area, s.get(1)));
        } else if (area != null && match(s, "*", "*", "reviews", "add")) {
            method = "POST";
            action = () -> addReview(area, s.get(1), q);
        } else if (match(s, "users", "createuser", "*", "*", "*")) {
            method = "POST";
            action = () -> createUser(s.get(2).trim(), s.get(3).trim(), s.get(4));
        } else if (match(s, "users", "loginuser", "*", "*")) {
            action = () -> logIn(s.get(2).trim(), s.get(3));
        } else if (match(s, "users", "forgotpassword", "*")) {
            action = () -> forgotPassword(s.get(2).trim());
        } else if (match(s, "users", "favorites", "*")) {
            action = () -> _users.containsKey(s.get(2)) ? object("favorites", getFavorites(s.get(2))) : null;
        } else if (match(s, "users", "favorites", "*", "*", "*")) {
            method = "POST";
            action = () -> addFavorite(s.get(2), s.get(3), s.get(4));
        } else if (match(s, "users", "favorites", "*", "*")) {
            method = "DELETE";
            action = () -> _favorites.removeIf(f -> s.get(2).equals(f.get("customer_id"))
                    && s.get(3).equals(f.get("watchlist_id"))) ? success() : error("No such favorite.");
        }
        if (action == null) {
            return notFound();
        } else if (!API_KEY.equals(key)) {
            return json(403, error("Invalid API key"));
        } else if (!method.equals(exchange.getRequestMethod())) {
            return json(405, error("Use " + method));
        }
        Object body = area != null && listing == null ? null : action.get();
        return body == null ? notFound() : json(200, body);
    }

    private Reply image(HttpExchange exchange) {
        List<String> s = segments(exchange.getRequestURI().getRawPath().substring(IMAGES.length()));
        byte[] png = s.size() == 2 && IMAGE_KINDS.contains(s.get(0)) ? _images.get(s.get(1)) : null;
        return png == null || !exchange.getRequestMethod().equals("GET") ? notFound() : new Reply(200, "image/png", png);
    }

    // ---- Twitter: OAuth 1.0a sign-in and the status update

    /**
     * POST oauth/request_token and oauth/access_token answer tokens, POST 1.1/statuses/update.json
     * records the status; each needs the known consumer's HMAC-SHA1 signature (else 401), the
     * access token step the verifier, the update an access token. GET oauth/authorize plays the
     * user who signs in and allows the app: it redirects to the callback with the verifier.
     */
    private Reply twitter(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath().substring(TWITTER.length());
        Map<String, String> p = query(uri.getRawQuery());
        TwitterToken token = _twitterTokens.get(p.getOrDefault("oauth_token", ""));
        if (path.equals("oauth/authorize")) {
            if (token == null || token._callback() == null) {
                return notFound();
            }
            String verifier = UUID.randomUUID().toString();
            _twitterVerifiers.put(p.get("oauth_token"), verifier);
            // Twitter shows a PIN page for a callback of oob; here oob is used as a redirect
            // target like any other URL.
            return new Reply(302, "text/plain", new byte[0], token._callback() + "?oauth_token="
                    + percent(p.get("oauth_token")) + "&oauth_verifier=" + verifier);
        } else if (!exchange.getRequestMethod().equals("POST")
                || !List.of("oauth/request_token", "oauth/access_token", "1.1/statuses/update.json").contains(path)) {
            return notFound();
        }
        String body = (String) exchange.getAttribute("body");
        p.putAll(body.isEmpty() ? Map.of() : query(body));
        // Unlike Twitter, which rejects a stale oauth_timestamp or a reused nonce, this checks
        // neither, and it assumes HMAC-SHA1 without reading oauth_signature_method.
        String key = oauthSigned(exchange, p);
        token = key == null ? null : _twitterTokens.get(key);
        if (key != null && key.isEmpty() && path.equals("oauth/request_token") && p.containsKey("oauth_callback")) {
            return twitterToken(p.get("oauth_callback"), "&oauth_callback_confirmed=true");
        } else if (token != null && token._callback() != null && path.equals("oauth/access_token")
                && p.getOrDefault("oauth_verifier", "").equals(_twitterVerifiers.remove(key))) {
            _twitterTokens.remove(key);
            // Twitter answers with the signed-in account's own user_id and screen_name; this
            // always answers 501 and tester.
            return twitterToken(null, "&user_id=501&screen_name=tester");
        } else if (token != null && token._callback() == null && path.equals("1.1/statuses/update.json")) {
            // Twitter refuses a duplicate status or an over-long one; this records every status,
            // and records a missing one as an empty string.
            _twitterStatuses.add(p.getOrDefault("status", ""));
            String date = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(ZonedDateTime.now(_clock));
            // Twitter answers with a full Tweet object that includes id_str, user and entities;
            // this sends only id, text and created_at. The id counts the recorded statuses from 1,
            // and created_at takes the zone of _clock, where Twitter always gives +0000.
            return json(200, object("id", _twitterStatuses.size(), "text", p.get("status"), "created_at", date));
        }
        // Twitter's 401 body is an errors array with code 32; this sends the server's own status
        // and message object instead.
        return json(401, error("Could not authenticate you."));
    }

    private Reply twitterToken(String callback, String more) {
        String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
        _twitterTokens.put(token, new TwitterToken(secret, callback));
        return new Reply(200, "text/plain", ("oauth_token=" + token + "&oauth_token_secret=" + secret + more).getBytes(UTF_8));
    }

    /**
     * Adds the Authorization header's oauth_ parameters to p (which holds the query and form ones)
     * and checks the HMAC-SHA1 signature over the base string, keyed by the consumer secret and
     * the named token's secret. Answers that token ("" for none), or null when the consumer, the
     * token or the signature is wrong.
     */
    private String oauthSigned(HttpExchange exchange, Map<String, String> p) {
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(text(exchange.getRequestHeaders().getFirst("Authorization")));
        while (m.find()) {
            p.put(m.group(1), URLDecoder.decode(m.group(2), UTF_8));
        }
        String key = p.getOrDefault("oauth_token", "");
        TwitterToken token = _twitterTokens.get(key);
        String signature = p.remove("oauth_signature");
        p.remove("realm");
        if (!TWITTER_CONSUMER_KEY.equals(p.get("oauth_consumer_key")) || !key.isEmpty() && token == null) {
            return null;
        }
        StringJoiner pairs = new StringJoiner("&");
        Map<String, String> sorted = new TreeMap<>();
        p.forEach((k, v) -> sorted.put(percent(k), percent(v)));
        sorted.forEach((k, v) -> pairs.add(k + "=" + v));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        String base = exchange.getRequestMethod() + "&" + percent(url) + "&" + percent(pairs.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((percent(TWITTER_CONSUMER_SECRET) + "&"
                    + (token == null ? "" : percent(token._secret()))).getBytes(UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8))).equals(signature) ? key : null;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth asks. */
    private static String percent(String value) {
        return URLEncoder.encode(value, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    // ---- listings

    private Object listingList(String area) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> record : _listings.get(area).values()) {
            list.add(present(area, record));
        }
        return object(area, list);
    }

    private Map<String, Object> present(String area, Map<String, Object> record) {
        Map<String, Object> out = new LinkedHashMap<>();
        boolean dispensary = area.equals(DISPENSARIES);
        for (String key : dispensary ? DISPENSARY_TEXT : STRAIN_TEXT) {
            out.put(key, scalar(record.get(key), key.equals("featured") ? (Object) 0 : ""));
        }
        for (String key : dispensary ? DISPENSARY_FLAGS : STRAIN_FLAGS) {
            out.put(key, scalar(record.get(key), "0"));
        }
        if (dispensary) {
            out.put("photos", photoNames(record).isEmpty() ? "0" : "1");
        }
        List<Map<String, Object>> reviews = reviewsOf(area, text(record.get("id")));
        double sum = 0;
        for (Map<String, Object> review : reviews) {
            sum += overall(review);
        }
        out.put("avarage_rating", reviews.isEmpty() ? 0.0 : round1(sum / reviews.size()));
        out.put("totalReviewsPerListing", reviews.size());
        return out;
    }

    private static Object scalar(Object value, Object fallback) {
        return value == null || value instanceof Map || value instanceof List ? fallback : value;
    }

    private Object photos(Map<String, Object> record) {
        List<Object> images = new ArrayList<>();
        for (Object name : photoNames(record)) {
            images.add(object("big_image", "http://127.0.0.1:" + getPort() + IMAGES + "photos/" + name));
        }
        return object("images", images);
    }

    private static List<?> photoNames(Map<String, Object> record) {
        return record.get("_photos") instanceof List<?> names ? names : List.of();
    }

    /** From the listing's _hours and the clock in its zone (_tz, default Denver). */
    private String openCloseText(Map<String, Object> record) {
        Object hours = record.get("_hours");
        String zone = text(record.get("_tz"));
        ZonedDateTime now = ZonedDateTime.now(_clock.withZone(ZoneId.of(zone.isEmpty() ? "America/Denver" : zone)));
        LocalDate today = now.toLocalDate();
        int minute = now.getHour() * 60 + now.getMinute();
        int[] yesterday = span(hours, today.minusDays(1));
        if (yesterday != null && minute < yesterday[1] - 1440) {
            return "Open until " + clockTime(yesterday[1]);
        }
        int[] span = span(hours, today);
        if (span == null) {
            return "Closed today";
        } else if (span[1] - span[0] >= 1440) {
            return "Open 24 hours";
        } else if (minute >= span[0] && minute < span[1]) {
            return "Open until " + clockTime(span[1]);
        } else if (minute < span[0]) {
            return "Closed, opens " + clockTime(span[0]);
        }
        for (int d = 1; d <= 7; d++) {
            int[] next = span(hours, today.plusDays(d));
            if (next != null) {
                String day = d == 1 ? "tomorrow" : today.plusDays(d).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
                return "Closed, opens " + day + " " + clockTime(next[0]);
            }
        }
        return "Closed";
    }

    /** Opening and closing minute ("HH:mm-HH:mm"; a close at or before the open is past midnight). */
    private static int[] span(Object hours, LocalDate date) {
        String day = DAYS[date.getDayOfWeek().getValue() - 1];
        String[] parts = text(hours instanceof Map<?, ?> map ? map.get(day) : null).split("[-:]");
        if (parts.length != 4) {
            return null;
        }
        int open = Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        int close = Integer.parseInt(parts[2].trim()) * 60 + Integer.parseInt(parts[3].trim());
        return new int[] {open, close <= open ? close + 1440 : close};
    }

    private static String clockTime(int minute) {
        return LocalTime.of(minute % 1440 / 60, minute % 60).format(CLOCK_TIME);
    }

    // ---- reviews

    private List<Map<String, Object>> reviewsOf(String area, String listingId) {
        String type = area.equals(STRAINS) ? "strain" : "dispensary";
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> review : _reviews) {
            if (type.equals(review.get("listing_type")) && listingId.equals(review.get("listing_id"))) {
                list.add(review);
            }
        }
        list.sort(Comparator.comparing((Map<String, Object> r) -> text(r.get("date_added")))
                .thenComparingLong(r -> Long.parseLong(text(r.get("reviews_id")))).reversed());
        return list;
    }

    /** The mean of the five, to one decimal. */
    private static double overall(Map<String, Object> review) {
        List<?> ratings = (List<?>) review.get("ratings");
        double sum = 0;
        for (Object rating : ratings) {
            sum += ((Number) rating).doubleValue();
        }
        return ratings.isEmpty() ? 0 : round1(sum / ratings.size());
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private Map<String, Object> presentReview(Map<String, Object> review) {
        Map<String, Object> user = _users.getOrDefault(text(review.get("customer_id")), Collections.emptyMap());
        return object("reviews_id", text(review.get("reviews_id")), "listing_id", text(review.get("listing_id")),
                "customers_username", text(user.get("username")), "date_added", text(review.get("date_added")),
                "reviews_rating", overall(review), "review_title", text(review.get("review_title")),
                "reviews_text", text(review.get("reviews_text")), "customers_photo", text(user.get("customers_photo")));
    }

    private Object addReview(String area, String id, Map<String, String> q) {
        String customerId = q.getOrDefault("customer_id", "");
        if (!_users.containsKey(customerId)) {
            return error("Unknown customer.");
        }
        List<Object> ratings = new ArrayList<>();
        for (String name : area.equals(STRAINS) ? STRAIN_RATINGS : DISPENSARY_RATINGS) {
            String rating = q.getOrDefault(name, "").trim();
            if (!rating.matches("[1-5]")) {
                return error("Ratings are whole numbers from 1 to 5: " + name);
            }
            ratings.add(Long.valueOf(rating));
        }
        String title = q.getOrDefault("review_title", "").trim();
        String body = q.getOrDefault("reviews_text", "").trim();
        if (title.isEmpty() || body.isEmpty()) {
            return error("A title and a review are required.");
        }
        String reviewId = nextId(_reviews, "reviews_id");
        _reviews.add(object("reviews_id", reviewId, "listing_type", area.equals(STRAINS) ? "strain" : "dispensary",
                "listing_id", id, "customer_id", customerId, "date_added", now(), "ratings", ratings,
                "review_title", title, "reviews_text", body));
        return success("reviews_id", reviewId);
    }

    private String now() {
        return LocalDateTime.now(_clock).format(DATE);
    }

    // ---- users

    private Map<String, Object> userWhere(String key, String value) {
        for (Map<String, Object> user : _users.values()) {
            if (!value.isEmpty() && text(user.get(key)).equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    private Object createUser(String email, String username, String password) {
        if (email.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return error("E-mail, username and password are required.");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error("That e-mail address is not valid.");
        } else if (userWhere("username", username) != null) {
            return error("That username is already taken.");
        } else if (userWhere("customers_email_address", email) != null) {
            return error("That e-mail address is already registered.");
        }
        String id = nextId(_users.values(), "customers_id");
        _users.put(id, object("customers_id", id, "username", username, "password", password,
                "customers_email_address", email, "customers_photo", ""));
        return success("customers_id", id);
    }

    private Object logIn(String username, String password) {
        Map<String, Object> user = userWhere("username", username);
        if (user == null || !password.equals(user.get("password"))) {
            return error("Wrong username or password.");
        }
        return success("customer_data", List.of(object("customers_id", user.get("customers_id"),
                "customers_email_address", user.get("customers_email_address"),
                "customers_photo", text(user.get("customers_photo")))));
    }

    private Object forgotPassword(String email) {
        Map<String, Object> user = userWhere("customers_email_address", email);
        return user == null ? object("status", "error", "text", "No account uses that address.")
                : success("text", "A reminder was sent to " + user.get("customers_email_address") + ".");
    }

    private Object addFavorite(String customerId, String listingId, String type) {
        if (!_users.containsKey(customerId)) {
            return error("Unknown user.");
        } else if (!type.equals("0") || !_listings.get(DISPENSARIES).containsKey(listingId)) {
            return error("Unknown listing.");
        }
        for (Map<String, Object> favorite : _favorites) {
            if (customerId.equals(favorite.get("customer_id")) && listingId.equals(favorite.get("listing_id"))) {
                return success("watchlist_id", favorite.get("watchlist_id"));
            }
        }
        String id = nextId(_favorites, "watchlist_id");
        _favorites.add(object("watchlist_id", id, "customer_id", customerId, "listing_id", listingId,
                "date", now(), "type", "0"));
        return success("watchlist_id", id);
    }
}
