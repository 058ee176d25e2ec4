package au.net.dorledor.cinemasign;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ScheduleFeeds {

    public static String buildOverriddenSchedule(String source,
            JSONArray sourceFilms,
            String overridesJson,
            boolean includeEmpty) throws JSONException {
        JSONObject overrides = new JSONObject(overridesJson == null ? "{}" : overridesJson);
        JSONArray films = new JSONArray();
        for (int i = 0; i < sourceFilms.length(); i++) {
            JSONObject sourceFilm = sourceFilms.getJSONObject(i);
            String id = sourceFilm.getString("id");
            JSONObject override = overrides.optJSONObject(id);
            JSONArray sourceSessions = sourceFilm.getJSONArray("sessionlist");
            // The set drops duplicate session strings and sorts them as text, which is
            // chronological for fixed-width ISO strings such as toIsoDateTime returns.
            TreeSet<String> sortedSessions = new TreeSet<>();
            for (int sessionIndex = 0; sessionIndex < sourceSessions.length(); sessionIndex++) {
                sortedSessions.add(sourceSessions.getString(sessionIndex));
            }
            JSONArray automaticSessions = new JSONArray();
            for (String session : sortedSessions) {
                automaticSessions.put(session);
            }
            boolean sessionsOverridden = override != null && override.optBoolean("sessionlistOverridden", false);
            // Films with no feed sessions are dropped unless includeEmpty is set, the sessions are
            // overridden, or the override marks the film as coming soon.
            if (!includeEmpty && automaticSessions.length() == 0 && !sessionsOverridden
                && !(override != null && override.optBoolean("comingSoon", false))) {
            continue;
            }
            // The film is built from a parsed copy so sourceFilm keeps its feed values.
            JSONObject film = new JSONObject(sourceFilm.toString());
            film.put("source", source);
            String[] fields = {"title", "classification", "poster_url", "trailer_url"};
            for (String field : fields) {
                String sourceValue = sourceFilm.optString(field, "");
                if (field.endsWith("_url")) {
                    sourceValue = filterHttpUrl(sourceValue);
                }
                film.put("source_" + field, sourceValue);
                // Only direct video files are usable as trailers.
                String defaultValue = "trailer_url".equals(field)
                        && !sourceValue.toLowerCase(Locale.US).split("[?#]", 2)[0]
                                .matches(".*\\.(mp4|m4v|webm|mov)")
                        ? "" : sourceValue;
                // Any override that has the key wins, even an empty string, so an override can
                // blank a field. The trailer filter applies only to the feed value.
                film.put(field, override != null && override.has(field)
                        ? override.optString(field, "") : defaultValue);
            }
            film.put("source_sessionlist", automaticSessions);
            film.put("sessionlistOverridden", sessionsOverridden);
            JSONArray effectiveSessions = sessionsOverridden
                    ? override.optJSONArray("sessionlist")
                    : automaticSessions;
            // An override that sets sessionlistOverridden without a list gives an empty session
            // list.
            if (effectiveSessions == null) {
                effectiveSessions = new JSONArray();
            }
            film.put("sessionlist", effectiveSessions);
            film.put("source_disablePoster", false);
            film.put("source_disableTrailer", false);
            for (String flag : new String[]{"enabled", "comingSoon", "showComingSoonBanner",
                    "disablePoster", "disableTrailer", "autoTrailerLookupDisabled"}) {
                // && binds tighter than ||, so "enabled" defaults to true, "comingSoon" to the
                // feed's source_comingSoon, and every other flag to false.
                boolean sourceDefault = "enabled".equals(flag)
                        || "comingSoon".equals(flag)
                                && sourceFilm.optBoolean("source_comingSoon", false);
                film.put(flag, override == null
                        ? sourceDefault : override.optBoolean(flag, sourceDefault));
            }
            // The key is written only when the feed supplies source_comingSoon.
            if (sourceFilm.has("source_comingSoon")) {
                film.put("comingSoonOverridden", override != null && override.has("comingSoon"));
            }
            for (String offset : new String[]{"StartOffsetSeconds", "EndOffsetSeconds"}) {
                // Negative offsets are clamped to zero, and the weight below is at least 1.
                film.put(offset, override == null ? 0.0d
                        : Math.max(0.0d, override.optDouble(offset, 0.0d)));
            }
            film.put("manualWeight", override == null ? 1
                    : Math.max(1, override.optInt("manualWeight", 1)));
            film.put("dcine_title", override == null ? "" : override.optString("dcine_title", ""));
            AppSettings.copyExtraFields(override, film);
            films.put(film);
        }
        return films.toString();
    }

    public static String toIsoDateTime(String time, int year, int month, int day) {
        // A three-digit time gets a leading zero, so "930" becomes "0930", that is 09:30. Any
        // invalid part gives "" instead of throwing.
        if (!time.matches("\\d{3,4}")) {
            return "";
        }
        if (time.length() == 3) {
            time = "0" + time;
        }
        int hour = parseIntOrDefault(time.substring(0, 2), -1);
        int minute = parseIntOrDefault(time.substring(2, 4), -1);
        // The day check is coarse; the non-lenient calendar below rejects dates such as the 30th
        // of February.
        if (month < 1 || month > 12 || day < 1 || day > 31
            || hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);
        calendar.set(year, month - 1, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        try {
            // A non-lenient calendar rejects impossible dates here.
            calendar.getTime();
        } catch (Exception exception) {
            return "";
        }
        // The result has no zone or offset and always zero seconds.
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:00",
                year, month, day, hour, minute);
    }

    /**
     * Groups showtimes by film id, then builds one entry per film that has both an id and a title.
     * A showtime without a film id or start is skipped. The nested schedule start is preferred
     * over the top-level fields.
     */
    public static String mergeFilmSchedule(String source,
                                    JSONArray films,
                                    JSONArray showtimes,
                                    String overridesJson) throws JSONException {
        JSONObject overrides = new JSONObject(overridesJson == null ? "{}" : overridesJson);
        HashMap<String, JSONArray> showtimeMap = new HashMap<>();
        for (int i = 0; i < showtimes.length(); i++) {
            JSONObject schedule = showtimes.optJSONObject(i);
            if (schedule == null) {
                continue;
            }
            String filmId = firstNonEmptyString(schedule, "filmId", "cinemaChainFilmId",
                    "scheduledFilmId", "ScheduledFilmId", "FilmId");
            JSONObject nested = schedule.optJSONObject("schedule");
            String startsAt = nested != null
                    ? firstNonEmptyString(nested, "startsAt", "filmStartsAt") : "";
            if (startsAt.isEmpty()) {
                startsAt = firstNonEmptyString(schedule, "startTime", "startTimeUtc",
                        "showtime", "Showtime", "FeatureStartTime");
            }
            if (filmId.isEmpty() || startsAt.isEmpty()) {
                continue;
            }
            JSONArray times = showtimeMap.get(filmId);
            if (times == null) {
                times = new JSONArray();
                showtimeMap.put(filmId, times);
            }
            times.put(startsAt);
        }

        JSONArray merged = new JSONArray();
        for (int i = 0; i < films.length(); i++) {
            JSONObject film = films.optJSONObject(i);
            if (film == null) {
                continue;
            }
            // Only the first cinemaChainData entry supplies a fallback id and title.
            JSONObject chainData = film.optJSONArray("cinemaChainData") == null
                    ? null : film.optJSONArray("cinemaChainData").optJSONObject(0);
            String id = firstNonEmptyString(film, "id", "filmId", "Id", "scheduledFilmId");
            if (id.isEmpty() && chainData != null) {
                id = firstNonEmptyString(chainData, "id", "filmId");
            }
            String title = firstNonEmptyString(film, "title", "name", "Title");
            if (title.isEmpty() && chainData != null) {
                title = firstNonEmptyString(chainData, "title", "name");
            }
            if (id.isEmpty() || title.isEmpty()) {
                continue;
            }
            String classification = firstNonEmptyString(film, "rating", "classification", "Rating");
            String posterUrl = getFirstUrlValue(film, "posterUrl", "poster",
                    "imageUrl", "filmPosterUrl");
            String trailerUrl = getFirstUrlValue(film, "trailerUrl", "trailer",
                    "videoUrl", "filmTrailerUrl");
            JSONObject override = overrides.optJSONObject(id);
            JSONObject movie = new JSONObject();
            movie.put("id", id);
            movie.put("source", source);
            movie.put("source_title", title);
            movie.put("source_classification", classification);
            movie.put("source_poster_url", posterUrl);
            movie.put("source_trailer_url", trailerUrl);
            movie.put("dcine_title", override == null ? "" : override.optString("dcine_title", ""));
            AppSettings.copyExtraFields(override, movie);
            movie.put("title", overrideOrFallback("title", title, override));
            movie.put("classification", overrideOrFallback("classification", classification, override));
            movie.put("poster_url", overrideOrFallback("poster_url", posterUrl, override));
            // Here the extension must end the URL or come just before a query string, and the
            // check runs before any override is applied.
            if (!trailerUrl.toLowerCase(Locale.US).matches(".*\\.(mp4|m4v|webm)(\\?.*)?$")) {
                trailerUrl = "";
            }
            movie.put("trailer_url", overrideOrFallback("trailer_url", trailerUrl, override));
            movie.put("synopsis", firstNonEmptyString(film, "synopsis", "description", "Synopsis"));
            movie.put("StartOffsetSeconds", override == null ? 0.0d
                    : Math.max(0.0d, override.optDouble("StartOffsetSeconds", 0.0d)));
            movie.put("EndOffsetSeconds", override == null ? 0.0d
                    : Math.max(0.0d, override.optDouble("EndOffsetSeconds", 0.0d)));
            movie.put("enabled", override == null || override.optBoolean("enabled", true));
            movie.put("comingSoon", override != null && override.optBoolean("comingSoon", false));
            movie.put("showComingSoonBanner", override != null && override.optBoolean("showComingSoonBanner", false));
            movie.put("source_disablePoster", false);
            movie.put("source_disableTrailer", false);
            movie.put("disablePoster", override != null && override.optBoolean("disablePoster", false));
            movie.put("disableTrailer", override != null && override.optBoolean("disableTrailer", false));
            movie.put("manualWeight", override == null ? 1
                    : Math.max(1, override.optInt("manualWeight", 1)));
            movie.put("autoTrailerLookupDisabled",
                    override != null && override.optBoolean("autoTrailerLookupDisabled", false));

            // Sessions are neither sorted nor de-duplicated here, and sessions of other variant
            // ids are appended after the film's own.
            JSONArray sessions = showtimeMap.containsKey(id) ? showtimeMap.get(id) : new JSONArray();
            JSONArray variants = film.optJSONArray("cinemaChainData");
            if (variants != null) {
                for (int j = 0; j < variants.length(); j++) {
                    JSONObject variant = variants.optJSONObject(j);
                    if (variant == null) {
                        continue;
                    }
                    String variantId = firstNonEmptyString(variant, "id", "filmId");
                    // The film's own sessions are already included.
                    if (!variantId.equals(id) && showtimeMap.containsKey(variantId)) {
                        JSONArray variantSessions = showtimeMap.get(variantId);
                        for (int k = 0; k < variantSessions.length(); k++) {
                            sessions.put(variantSessions.opt(k));
                        }
                    }
                }
            }
            movie.put("source_sessionlist", sessions);
            boolean sessionsOverridden = override != null
                    && override.optBoolean("sessionlistOverridden", false);
            movie.put("sessionlist", sessionsOverridden
                    ? override.optJSONArray("sessionlist") : sessions);
            movie.put("sessionlistOverridden", sessionsOverridden);
            merged.put(movie);
        }
        return merged.toString();
    }

    public static Bitmap decodeSampledBitmap(File file, int maximumWidth, int maximumHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // Unreadable or non-image files leave the bounds at zero or below and yield null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Largest power-of-two reduction that still covers the requested size.
        int sampleSize = 1;
        // Doubling stops once a further halving would drop either side below the limit, so the
        // decoded image is never smaller than requested. For 4000x3000 with limits 1920x1080, size
        // 2 gives 2000x1500, and 4 would give 1000 wide, so 2 is used. The long math keeps the
        // product from overflowing, and limits of zero or less count as 1.
        while (bounds.outWidth / (sampleSize * 2L) >= Math.max(1, maximumWidth)
                && bounds.outHeight / (sampleSize * 2L) >= Math.max(1, maximumHeight)) {
            sampleSize *= 2;
        }
        bounds.inSampleSize = sampleSize;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    }

    /**
     * A null or non-numeric value gives the default.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * A null value is encoded as an empty string, and spaces become "+".
     */
    public static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    public static void requireKinoTicketsId(String value) {
        // Any number of ASCII digits is accepted, and an empty string is not.
        if (!value.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid KinoTickets numeric identifier.");
        }
    }

    /**
     * A null value is encoded as an empty string, and spaces become "+".
     */
    public static String encodeFormValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    public static void requireTaposId(String value, String name) {
        // At most nine digits, so the value always fits in an int.
        if (!value.matches("[0-9]{1,9}")) {
            throw new IllegalArgumentException("Invalid TaPOS " + name + ".");
        }
    }

    /**
     * Runs one passive-mode FTP retrieval on a fresh control connection. A blank user logs in as
     * "anonymous"; a blank host or path fails before any connection is made.
     */
    public static String readBloadFromFtp(String host,
            int port,
            String user,
            String password,
            String path) throws IOException {
        String normalisedHost = host == null ? "" : host.trim();
        String remotePath = path == null ? "" : path.trim();
        String username = user == null || user.trim().isEmpty() ? "anonymous" : user.trim();
        String secret = password == null ? "" : password;
        if (normalisedHost.isEmpty()) {
            throw new IllegalStateException("Enter the BLOAD FTP server host.");
        }
        if (remotePath.isEmpty()) {
            throw new IllegalStateException("Enter the path to BLOAD.TXT on the FTP server.");
        }

        try (Socket control = new Socket()) {
            control.connect(new InetSocketAddress(normalisedHost, port), 20000);
            control.setSoTimeout(30000);
            // ISO-8859-1 maps every control-channel byte to one char, so no reply can fail to
            // decode.
            BufferedReader controlReader = new BufferedReader(new InputStreamReader(
                    control.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream controlWriter = control.getOutputStream();

            readExpectedFtpReply(controlReader, 220);
            writeLine(controlWriter, "USER " + username);
            int login = parseIntOrDefault(readFtpReply(controlReader).substring(0, 3), 0);
            // 331 means the server wants a password, and 230 means the user is already logged in
            // without one.
            if (login == 331) {
                writeLine(controlWriter, "PASS " + secret);
                readExpectedFtpReply(controlReader, 230);
            } else if (login != 230) {
                throw new IllegalStateException("FTP login was rejected (" + login + ").");
            }

            // Binary type keeps the file's bytes unchanged in transit.
            writeLine(controlWriter, "TYPE I");
            readExpectedFtpReply(controlReader, 200);
            writeLine(controlWriter, "PASV");
            // Passive reply carries "(h1,h2,h3,h4,p1,p2)".
            String passiveReply = readExpectedFtpReply(controlReader, 227);
            int addressStart = passiveReply.indexOf('(');
            int addressEnd = passiveReply.indexOf(')', addressStart + 1);
            if (addressStart < 0 || addressEnd < 0) {
                throw new IllegalStateException("FTP server returned an invalid passive-mode address.");
            }
            String[] groups = passiveReply.substring(addressStart + 1, addressEnd).split(",");
            if (groups.length != 6) {
                throw new IllegalStateException("FTP server returned an invalid passive-mode address.");
            }
            String dataHost = groups[0] + "." + groups[1] + "." + groups[2] + "." + groups[3];
            // The passive port is p1 * 256 + p2, so groups ending "19,137" give 19 * 256 + 137 =
            // 5001.
            int dataPort = parseIntOrDefault(groups[4], 0) * 256 + parseIntOrDefault(groups[5], 0);
            try (Socket data = new Socket()) {
                // The data socket is connected before RETR is sent, and the file is read to end of
                // stream before the 226 completion reply is awaited.
                data.connect(new InetSocketAddress(dataHost, dataPort), 20000);
                data.setSoTimeout(30000);
                writeLine(controlWriter, "RETR " + remotePath);
                int transfer = parseIntOrDefault(readFtpReply(controlReader).substring(0, 3), 0);
                // 125 and 150 are the two preliminary replies that mean the transfer is starting;
                // anything else ends the session here.
                if (transfer != 125 && transfer != 150) {
                    throw new IllegalStateException("FTP could not retrieve BLOAD.TXT (" + transfer + ").");
                }
                String bload = readBloadStream(data.getInputStream());
                readExpectedFtpReply(controlReader, 226);
                writeLine(controlWriter, "QUIT");
                return bload;
            }
        }
    }

    /**
     * Surrounding spaces are allowed and removed; the returned text is digits only.
     */
    public static String requireAudienceViewId(String id, String name) {
        String trimmed = id.trim();
        if (!trimmed.matches("[0-9]+")) {
            throw new IllegalArgumentException("Enter the AudienceView " + name + ".");
        }
        return trimmed;
    }

    public static String readBloadFromUrl(String requestedUrl) throws IOException {
        String url = requestedUrl == null ? "" : requestedUrl.trim();
        // Only the scheme prefix is checked, and it is case-sensitive.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalStateException("Enter a valid BLOAD HTTP or HTTPS URL.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "text/plain,*/*");
        connection.setRequestProperty("User-Agent", "Cinema-Sign/Android");
        int responseCode = connection.getResponseCode();
        // A non-2xx body is still read before disconnecting, then the status is thrown.
        InputStream response = responseCode >= 200 && responseCode < 300
                ? connection.getInputStream() : connection.getErrorStream();
        String bload = response == null ? "" : readBloadStream(response);
        connection.disconnect();
        if (responseCode < 200 || responseCode >= 300) {
            throw new IllegalStateException("BLOAD URL returned HTTP " + responseCode + ".");
        }
        return bload;
    }

    /**
     * Accepts a JSON number or digit string; signs, decimals such as "12.0" and zero are rejected.
     * More digits than a long holds makes parseLong throw.
     */
    public static long parseFientaId(JSONObject object, String name) throws JSONException {
        String raw = object.get(name).toString();
        if (!raw.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid Fienta " + name + ".");
        }
        long value = Long.parseLong(raw);
        if (value <= 0) {
            throw new IllegalArgumentException("Invalid Fienta " + name + ".");
        }
        return value;
    }

    /**
     * Every direct child element must be named in allowedNames and appear at most once. Text and
     * comment nodes are not checked.
     */
    public static void requireKnownXmlFields(Element item, String... allowedNames) {
        HashSet<String> allowed = new HashSet<>(Arrays.asList(allowedNames));
        HashSet<String> seen = new HashSet<>();
        Node child = item.getFirstChild();
        while (child != null) {
            if (child instanceof Element
                    && (!allowed.contains(child.getNodeName())
                        || !seen.add(child.getNodeName()))) {
                throw new IllegalArgumentException(
                        "Unverified or repeated KinoTickets XML field. Obtain a vendor example before importing this export variant.");
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Leading zeros are normalised, so "007" is returned as "7".
     */
    public static String parseBilletwebId(JSONObject object) throws JSONException {
        String raw = object.get("id").toString();
        if (!raw.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid Billetweb identifier.");
        }
        long value = Long.parseLong(raw);
        if (value <= 0) {
            throw new IllegalArgumentException("Invalid Billetweb identifier.");
        }
        return Long.toString(value);
    }

    /**
     * The id is checked after trimming but stored as given; the title is stored trimmed.
     */
    public static JSONObject createScheduleFilm(String id, String title) throws JSONException {
        if (id.trim().isEmpty() || title.trim().isEmpty()) {
            throw new IllegalArgumentException("Schedule film/event has no identifier or title.");
        }
        return Builders.singleJson("id", id)
                .put("title", title.trim())
                .put("sessionlist", new JSONArray())
                .put("session_details", new JSONArray());
    }

    public static JSONObject fetchCheckedSchedule(String url, HashMap<String, String> headers)
            throws JSONException {
        JSONObject schedule = new JSONObject(fetchSchedule(url, null, "text/xml; charset=utf-8", headers));
        JSONArray rootErrors = schedule.optJSONArray("errors");
        JSONObject serviceMessages = schedule.optJSONObject("serviceMessages");
        // Any one of a non-empty root "errors", non-empty serviceMessages "errors", or "error":
        // true fails the fetch.
        if ((rootErrors != null && rootErrors.length() > 0)
                || (serviceMessages != null && serviceMessages.optJSONArray("errors") != null
                && serviceMessages.optJSONArray("errors").length() > 0)
                || schedule.optBoolean("error", false)) {
            throw new IllegalStateException("Schedule service reported an error.");
        }
        return schedule;
    }

    /**
     * Blank values and the text "null" in any case count as missing, and "" is returned when every
     * name is missing.
     */
    public static String firstNonEmptyString(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    public static HttpURLConnection openTrustingConnection(String requestedUrl)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL url = new URL(requestedUrl);
        String protocol = url.getProtocol();
        // Only the scheme is checked, case-insensitively.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IllegalStateException("URL must use HTTP or HTTPS.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        return connection;
    }

    /**
     * Accepts 0 or 1 as a number or a string; true and false are rejected.
     */
    public static int getBinaryFlag(JSONObject object, String name) throws JSONException {
        String value = object.get(name).toString();
        if (!value.matches("[01]")) {
            throw new IllegalArgumentException("Invalid Billetweb " + name + " flag.");
        }
        return Integer.parseInt(value);
    }

    /**
     * A missing key and a JSON null both give "".
     */
    public static String getTextOrEmpty(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? "" : getText(object, key);
    }

    /**
     * Only a JSON boolean is accepted; the string "true" is rejected.
     */
    public static boolean getRequiredBoolean(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid programme " + key + ": expected a boolean.");
        }
        return (Boolean) value;
    }

    /**
     * A key present in the override wins even when its value is empty.
     */
    public static String overrideOrDefault(String key, String sourceValue, JSONObject override) {
        return override != null && override.has(key)
                ? override.optString(key, sourceValue) : sourceValue;
    }

    public static boolean getTaposFlag(Element item, String name) {
        String value = requireTaposValue(item, name);
        // The match is case-sensitive, so "y" is rejected.
        if (!"Y".equals(value) && !"N".equals(value)) {
            throw new IllegalArgumentException("Unknown TaPOS " + name + " flag.");
        }
        return "Y".equals(value);
    }

    /**
     * A key present in the override wins even when its value is empty.
     */
    public static String overrideOrFallback(String key, String sourceValue, JSONObject override) {
        return override != null && override.has(key)
                ? override.optString(key, sourceValue) : sourceValue;
    }
}
