package au.net.dorledor.cinemasign;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// HTTP, FTP and BLOAD schedule feed handling and the JSON merging of ticketing overrides.
public abstract class ScheduleFeeds {

    /**
     * Sends a GET that asks for JSON, with a 20 s connect and 30 s read timeout plus the caller's
     * headers. It reads the whole body through readStream, which drops line breaks, and returns a
     * JSONArray or a JSONObject depending on the body's first non-blank character. headers must
     * not be null because every entry is copied onto the request.
     */
    public static Object fetchJson(String url, String label, HashMap<String, String> headers) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // getResponseCode sends the request; for a non-2xx status the body comes from the error
        // stream, which can be null, and readStream then returns "".
        int status = connection.getResponseCode();
        String response = readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        // The body is read in full before disconnecting, so the status check and parsing below no
        // longer need the connection.
        connection.disconnect();
        // A failure becomes an IllegalStateException naming label and status, e.g. 401 gives
        // "<label> returned HTTP 401. Check the API credentials."; other statuses get no hint.
        if (status < 200 || status >= 300) {
            String suggestion = "";
            if (status == 401) {
                suggestion = " Check the API credentials.";
            } else if (status == 403) {
                suggestion = " Check API licensing, site access and permissions.";
            }
            throw new IllegalStateException(label + " returned HTTP " + status + "." + suggestion);
        }
        String root = response.trim();
        // Only a leading "[" selects an array, e.g. "  [{...}]" trims to an array; any other text,
        // including an empty body, is parsed as an object and throws JSONException if it is not
        // one.
        return root.startsWith("[") ? new JSONArray(root) : new JSONObject(root);
    }

    /**
     * Turns an array of edited entries, each holding both current values and their source_ copies,
     * into an override map keyed by id that keeps only what must survive the next import. A null
     * argument reads as "[]" and yields "{}". Array items that are not objects, or whose id is
     * missing or empty, are skipped; a later item with the same id replaces an earlier one because
     * put overwrites.
     */
    public static String mergeOverrides(String externalOverrides) throws JSONException {
        JSONArray entries = new JSONArray(externalOverrides == null ? "[]" : externalOverrides);
        JSONObject merged = new JSONObject();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject override = entries.optJSONObject(i);
            if (override == null || override.optString("id").isEmpty()) continue;
            JSONObject edited = new JSONObject();
            // Text fields are stored only when they differ from the value the source supplied, so
            // an untouched title keeps following the feed.
            copyChangedField("title", "source_title", edited, override);
            copyChangedField("classification", "source_classification", edited, override);
            copyChangedField("poster_url", "source_poster_url", edited, override);
            copyChangedField("trailer_url", "source_trailer_url", edited, override);
            // Offsets are clamped at zero, e.g. -5 becomes 0.0 and a missing value becomes 0.0;
            // both offsets are always written.
            edited.put("StartOffsetSeconds", Math.max(0.0, override.optDouble("StartOffsetSeconds", 0.0)));
            edited.put("EndOffsetSeconds", Math.max(0.0, override.optDouble("EndOffsetSeconds", 0.0)));
            edited.put("enabled", override.optBoolean("enabled", true));
            // comingSoon is stored when there is no source value to compare with, when it was
            // explicitly marked overridden, or when it differs from the source; e.g. source true,
            // current true, not marked gives no key, so the feed's value applies next time.
            if (!override.has("source_comingSoon") || override.optBoolean("comingSoonOverridden", false)
                    || override.optBoolean("comingSoon", false) != override.optBoolean("source_comingSoon", false)) {
                edited.put("comingSoon", override.optBoolean("comingSoon", false));
            }
            // The banner flag has no source counterpart, so it is stored for every entry.
            edited.put("showComingSoonBanner", override.optBoolean("showComingSoonBanner", false));
            boolean disablePoster = override.optBoolean("disablePoster", false);
            // Disable flags follow the same rule as the text fields: stored only when they differ
            // from the source_ copy, which defaults to false when absent.
            if (disablePoster != override.optBoolean("source_disablePoster", false)) edited.put("disablePoster", disablePoster);
            boolean disableTrailer = override.optBoolean("disableTrailer", false);
            if (disableTrailer != override.optBoolean("source_disableTrailer", false)) edited.put("disableTrailer", disableTrailer);
            // Weights below 1 are raised to 1, so 0 or -3 both store 1.
            edited.put("manualWeight", Math.max(1, override.optInt("manualWeight", 1)));
            edited.put("sessionlistOverridden", override.optBoolean("sessionlistOverridden", false));
            // The session list is kept only while overridden; an override with no stored array
            // becomes an empty array, so the entry then shows no sessions at all.
            if (override.optBoolean("sessionlistOverridden", false)) {
                JSONArray sessions = override.optJSONArray("sessionlist");
                edited.put("sessionlist", sessions == null ? new JSONArray() : sessions);
            }
            edited.put("autoTrailerLookupDisabled", override.optBoolean("autoTrailerLookupDisabled", false));
            // The lookup title is trimmed and stored only when something is left, so a blank edit
            // removes it from the map.
            String dcineTitle = override.optString("dcine_title", "").trim();
            if (!dcineTitle.isEmpty()) {
                edited.put("dcine_title", dcineTitle);
            }
            AppSettings.copyExtraFields(override, edited);
            // The map is keyed by the entry's id string, the same id the importers look up when
            // they apply overrides.
            merged.put(override.optString("id"), edited);
        }
        return merged.toString();
    }

    public static String siriusIdentity(Object value) {
        // A string is checked as given; any other value must pass parseSiriusTimestamp, which
        // accepts only integral Numbers, so 12.5 or "12" held as a Number-less object throws
        // before the range test.
        String identity = value instanceof String ? (String) value : Long.toString(parseSiriusTimestamp(value));
        // Must be a positive 32-bit integer
        if (!identity.matches("[1-9][0-9]{0,9}") || Long.parseLong(identity) > Integer.MAX_VALUE) {
            // The pattern allows at most ten digits without a leading zero, and the long
            // comparison then rejects ten-digit values above 2147483647, e.g. "3000000000"; "0"
            // and "007" fail the pattern.
            throw new IllegalArgumentException("Invalid Sirius native identity.");
        }
        return identity;
    }

    /**
     * Trims the value (null reads as "") and returns it unchanged if it parses as a URI with an
     * http or https scheme in any case, a non-empty host and no user-info part. Every failure,
     * including a URISyntaxException, is rethrown as one IllegalArgumentException with a
     * user-facing message.
     */
    public static String validateWebPageUrl(String value) {
        String url = value == null ? "" : value.trim();
        try {
            URI uri = new URI(url);
            // && binds tighter than ||, so this reads: neither http nor https, or no host, or an
            // empty host, or embedded user-info.
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null || uri.getHost().isEmpty() || uri.getRawUserInfo() != null) {
                throw new IllegalArgumentException();
            }
            return url;
        } catch (Exception e) {
            throw new IllegalArgumentException("Enter a complete http:// or https:// web page URL without embedded login details.");
        }
    }

    // Builds "prefix:sha256(secret):suffix" with the outer parts URL-encoded
    public static String hashedCredentialKey(String prefix, String secret, String suffix) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // The secret is hashed with SHA-256 over its UTF-8 bytes and shown as 64 lowercase hex
        // digits, while prefix and suffix are form-encoded, so a space becomes "+" and "é" becomes
        // "%C3%A9". Importers pass a source name, the configured origin and the native id, giving
        // stable entry ids that differ between two origins sharing a native id.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte digestByte : digest) {
            // Masking with 0xff turns the signed byte into 0..255, so "%02x" always writes two
            // digits, e.g. byte -1 writes "ff".
            hex.append(String.format(Locale.US, "%02x", digestByte & 0xff));
        }
        return URLEncoder.encode(prefix, "UTF-8") + ":" + hex + ":" + URLEncoder.encode(suffix, "UTF-8");
    }

    /**
     * Splits the text on any line ending, skips blank lines, and parses each record by fixed
     * columns in one of two layouts chosen by tapos. Valid records are grouped by lower-cased
     * title and classification into BloadProgramme entries kept in first-seen order. Short,
     * unparseable or undated lines raise missCount, stored sessions raise hitCount, and the call
     * throws only when nothing at all was recognised.
     */
    public static CounterMap parseBload(String text, boolean tapos) {
        CounterMap schedule = new CounterMap();
        // Today's date is read once, so every time-only record parsed in this call is dated the
        // same day even if parsing runs past midnight.
        Calendar today = Calendar.getInstance();
        for (String line : text.split("\r\n|\n|\r")) {
            if (line.trim().isEmpty()) continue;
            // The minimum lengths leave room for one title character: the tapos layout's title
            // starts at column 32, the other layout's at column 40.
            if (line.length() < (tapos ? 33 : 41)) {
                schedule.missCount++;
                continue;
            }
            int runtime;
            String classification;
            String title;
            String session;
            String key;
            try {
                if (tapos) {
                    // TaPOS records carry only a time; sessions are dated today
                    if (parseIntOrDefault(safeSubstring(line, 0, 3), 0) < 1) throw new IllegalArgumentException();
                    // The time is HHMM or HMM, e.g. "1930" or "930"; toIsoDateTime pads the
                    // three-digit form.
                    String time = safeSubstring(line, 6, 10).trim();
                    // A non-numeric runtime gives -1 and rejects the record, whereas an explicit 0
                    // is accepted.
                    runtime = parseIntOrDefault(safeSubstring(line, 10, 15), -1);
                    if (runtime < 0) throw new IllegalArgumentException();
                    classification = safeSubstring(line, 27, 32).trim();
                    // The title runs from column 32 to the end of the line, so trailing columns
                    // become part of it.
                    title = safeSubstring(line, 32, line.length()).trim();
                    session = toIsoDateTime(time, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                            today.get(Calendar.DAY_OF_MONTH));
                } else {
                    // Columns in this layout: date 0-7, time 14-17, runtime 19-21, classification
                    // 36-39 and title 40-73; longer lines are cut at column 74.
                    String date = safeSubstring(line, 0, 8).trim();
                    String time = safeSubstring(line, 14, 18).trim();
                    classification = safeSubstring(line, 36, 40).trim();
                    title = safeSubstring(line, 40, Math.min(74, line.length())).trim();
                    // Unlike the tapos layout, a missing or non-numeric runtime defaults to 0 here
                    // instead of rejecting the record.
                    runtime = parseIntOrDefault(safeSubstring(line, 19, 22).trim(), 0);
                    // A date not shaped like NN/NN/NN leaves the session empty, and the check
                    // below counts the line as a miss.
                    if (!date.matches("\\d{2}/\\d{2}/\\d{2}")) {
                        session = "";
                    } else {
                        // MM/DD/YY
                        int month = parseIntOrDefault(date.substring(0, 2), 0);
                        int day = parseIntOrDefault(date.substring(3, 5), 0);
                        int year = parseIntOrDefault(date.substring(6, 8), -1);
                        // Two-digit years pivot at 70: 70-99 become 1970-1999 and 00-69 become
                        // 2000-2069, so "03/15/24" becomes 2024-03-15.
                        year = year >= 70 ? year + 1900 : year + 2000;
                        // An impossible month, day or time makes toIsoDateTime return "", which
                        // rejects the record at the next check.
                        session = toIsoDateTime(time, year, month, day);
                    }
                }
                if (title.isEmpty() || session.isEmpty()) throw new IllegalArgumentException();
                // The key ignores case, so "Dune|M" and "dune|m" collect into one programme; the
                // first record's spelling of title and classification is kept.
                key = title.toLowerCase(Locale.US) + "|" + classification.toLowerCase(Locale.US);
            } catch (Exception e) {
                schedule.missCount++;
                continue;
            }
            // entries is a raw map whose values are cast back to BloadProgramme; any failure while
            // storing counts as a miss instead of aborting the file.
            LinkedHashMap programmes = schedule.entries;
            try {
                BloadProgramme programme = (BloadProgramme) programmes.get(key);
                if (programme == null) {
                    // The id is the layout prefix plus the key's hash code in unsigned hex, e.g.
                    // hash 255 gives "bload-ff"; a negative hash yields eight hex digits.
                    programme = new BloadProgramme((tapos ? "bload-tapos-" : "bload-")
                            + Integer.toHexString(key.hashCode()), title, classification, runtime);
                    programmes.put(key, programme);
                }
                // Sessions are appended without de-duplication, so the same showtime on two lines
                // is stored and counted twice.
                programme.sessions.put(session);
                schedule.hitCount++;
            } catch (Exception e) {
                schedule.missCount++;
            }
        }
        // A file with at least one good record succeeds, and missCount then reports how many
        // non-blank lines were ignored.
        if (schedule.hitCount == 0) {
            throw new IllegalStateException(tapos ? "The file contains no recognizable BLOAD - TaPOS session records."
                    : "The file contains no recognizable BLOAD session records.");
        }
        return schedule;
    }

    /**
     * Reads the value as text (numbers included) and requires a positive decimal of at most 19
     * digits with no leading zero, returning that text. A missing key throws JSONException; "12.0"
     * or "0" fail the pattern; a 19-digit value above Long.MAX_VALUE makes parseLong throw
     * NumberFormatException instead of the message below.
     */
    public static String programmeId(JSONObject object, String key) throws JSONException {
        String id = object.get(key).toString();
        if (!id.matches("[1-9][0-9]{0,18}") || Long.parseLong(id) <= 0L) {
            throw new IllegalArgumentException("Invalid programme " + key + ".");
        }
        return id;
    }

    /**
     * Performs a password grant: POSTs a form-encoded body with client id, username and password
     * (and the client secret only when it is non-empty) and returns the access_token of a 2xx JSON
     * reply. clientSecret must not be null. A non-2xx status or an empty or missing token throws
     * IllegalStateException.
     */
    public static String requestAccessToken(String tokenUrl, String clientId, String username, String password,
            String clientSecret) throws IOException, JSONException {
        String body = "grant_type=password&client_id=" + encodeQueryValue(clientId) + "&username=" + encodeQueryValue(username)
                + "&password=" + encodeQueryValue(password);
        if (!clientSecret.isEmpty()) {
            body = body + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the output stream before getResponseCode completes the request body.
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // For an error status the body is still read and then discarded; only the status appears
        // in the message.
        String response = readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("authentication service returned HTTP " + status
                    + ". Check the username, password and client credentials.");
        }
        // The body is parsed only after success; a 2xx reply that is not a JSON object throws
        // JSONException.
        String token = new JSONObject(response).optString("access_token", "");
        if (token.isEmpty()) {
            throw new IllegalStateException("Authentication returned no access token.");
        }
        return token;
    }

    /**
     * Accepts exactly 24 characters of 0-9 and a-f; uppercase hex, shorter or longer values throw,
     * and null throws NullPointerException.
     */
    public static void validateEventiveId(String id) {
        if (!id.matches("[a-f0-9]{24}")) {
            throw new IllegalArgumentException("Enter an Eventive 24-character lowercase hexadecimal ID.");
        }
    }

    /**
     * Reads the stream in 8 KB chunks into memory, refusing anything over 2,097,152 bytes, and
     * decodes it as ISO-8859-1, which maps each byte to one character and cannot fail on any
     * input. The stream is not closed here; callers own it.
     */
    public static String readBloadText(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) != -1) {
            // The limit is tested before writing, e.g. 2,090,000 buffered bytes plus an 8,192-byte
            // chunk exceed it and throw.
            if (buffer.size() + read > 2097152) throw new IllegalStateException("BLOAD.TXT is larger than 2 MB.");
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Resolves a resource IRI, absolute or relative, against the base URL and returns the numeric
     * id after the resource path. It requires the same origin, a path under baseUrl + resourcePath
     * + "/" and no query or fragment. For a base whose path is "/v1" and resourcePath
     * "/ticketings", "/v1/ticketings/42" yields "42", while "/v1/ticketings/42/x" or
     * "/v1/ticketings/042" throw.
     */
    public static String extractMapadoId(String value, String baseUrl, String resourcePath) throws MalformedURLException {
        // The trailing slash makes relative references resolve beneath the base path instead of
        // replacing its last segment.
        URL base = new URL(baseUrl + "/");
        URL url = new URL(base, value);
        checkSameOrigin(baseUrl, url.toString());
        URL expected = new URL(baseUrl + resourcePath + "/");
        if (!url.getPath().startsWith(expected.getPath()) || url.getQuery() != null || url.getRef() != null) {
            throw new IllegalArgumentException("Invalid Mapado resource identity.");
        }
        String id = url.getPath().substring(expected.getPath().length());
        if (!id.matches("[1-9][0-9]*")) throw new IllegalArgumentException("Enter a positive numeric Mapado identifier.");
        return id;
    }

    /**
     * Decodes the stream as UTF-8 and joins its lines with no separator, so "a\nb" becomes "ab";
     * that is harmless for JSON but loses line structure. A null stream yields "", and the stream
     * is closed afterwards.
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Reads the plain-text schedule over FTP or HTTP as the preferences choose, parses it with the
     * layout chosen by the data source, and builds one entry per programme with saved overrides
     * applied inline rather than through buildOverriddenSchedule. Sessions stay in file order,
     * neither sorted nor de-duplicated. The result is the JSON text of the entry array.
     */
    public static String loadBloadProgrammes(AppSettings settings) throws IOException, JSONException {
        // Only "FTP", in any case, selects FTP; every other transport value falls back to the HTTP
        // URL.
        String text = "FTP".equalsIgnoreCase(settings.getPrefString("BloadTransport", "URL"))
                ? readBloadFromFtp(settings.getPrefString("BloadFtpHost", ""), settings.getBloadFtpPort(),
                settings.getPrefString("BloadFtpUsername", "anonymous"), settings.getPrefString("BloadFtpPassword", ""),
                settings.getPrefString("BloadFtpPath", "/BLOAD.TXT"))
                : readBloadFromUrl(settings.getPrefString("BloadUrl", "https://tickets.example/schedule/BLOAD.TXT"));
        String savedOverrides = settings.getExternalOverrides();
        // The layout is chosen by an exact, case-sensitive match on the configured data source
        // name.
        boolean tapos = "BLOAD - TaPOS".equals(settings.getDataSource());
        CounterMap schedule = parseBload(text, tapos);
        JSONObject overrides;
        // Saved override text that cannot be parsed is treated as no overrides, so a corrupt
        // setting does not block the import.
        try {
            overrides = new JSONObject(savedOverrides == null ? "{}" : savedOverrides);
        } catch (Exception e) {
            overrides = new JSONObject();
        }
        JSONArray result = new JSONArray();
        for (Object value : schedule.entries.values()) {
            BloadProgramme programme = (BloadProgramme) value;
            // Overrides are found by the generated id; since that id comes from the title and
            // classification, a change to either in the file starts a new entry with no override.
            JSONObject override = overrides.optJSONObject(programme.id);
            JSONObject item = new JSONObject();
            item.put("id", programme.id);
            item.put("source", tapos ? "BLOAD - TaPOS" : "BLOAD.TXT");
            String title = programme.title;
            item.put("source_title", title);
            String classification = programme.classification;
            item.put("source_classification", classification);
            item.put("source_poster_url", "");
            item.put("source_trailer_url", "");
            // A title key present in the override replaces the file's title, even when it holds an
            // empty string.
            if (override != null) {
                title = override.optString("title", title);
            }
            item.put("title", title);
            if (override != null) {
                classification = override.optString("classification", classification);
            }
            item.put("classification", classification);
            item.put("poster_url", override == null ? "" : override.optString("poster_url", ""));
            item.put("trailer_url", override == null ? "" : override.optString("trailer_url", ""));
            item.put("synopsis", "");
            item.put("runtime_minutes", programme.runtimeMinutes);
            // Without an override the entry is enabled; with one, enabled defaults to true unless
            // the override says otherwise.
            item.put("enabled", override == null || override.optBoolean("enabled", true));
            item.put("comingSoon", override != null && override.optBoolean("comingSoon", false));
            item.put("showComingSoonBanner", override != null && override.optBoolean("showComingSoonBanner", false));
            item.put("disablePoster", override != null && override.optBoolean("disablePoster", false));
            item.put("disableTrailer", override != null && override.optBoolean("disableTrailer", false));
            item.put("source_disablePoster", false);
            item.put("source_disableTrailer", false);
            // Weight and offsets use the same floors as mergeOverrides: weight at least 1, offsets
            // at least 0.
            item.put("manualWeight", override == null ? 1 : Math.max(1, override.optInt("manualWeight", 1)));
            item.put("StartOffsetSeconds",
                    override == null ? 0.0 : Math.max(0.0, override.optDouble("StartOffsetSeconds", 0.0)));
            item.put("EndOffsetSeconds",
                    override == null ? 0.0 : Math.max(0.0, override.optDouble("EndOffsetSeconds", 0.0)));
            JSONArray sessions = programme.sessions;
            // source_sessionlist keeps the parsed times even when overridden, so an editor can
            // still compare against the file.
            item.put("source_sessionlist", sessions);
            boolean sessionsOverridden = override != null && override.optBoolean("sessionlistOverridden", false);
            // An override flagged as overriding sessions but holding no array leaves sessions
            // null, which the next check turns into an empty list.
            if (sessionsOverridden) {
                sessions = override.optJSONArray("sessionlist");
            }
            if (sessions == null) {
                sessions = new JSONArray();
            }
            item.put("sessionlist", sessions);
            item.put("sessionlistOverridden", sessionsOverridden);
            item.put("autoTrailerLookupDisabled",
                    override != null && override.optBoolean("autoTrailerLookupDisabled", false));
            result.put(item);
        }
        return result.toString();
    }

    /**
     * Reads one FTP reply and returns its final line, whose first three characters hold the status
     * code. A single-line reply is returned as is; end of stream, or a first line shorter than
     * three characters, throws.
     */
    public static String readFtpReply(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null || line.length() < 3) throw new IllegalStateException("FTP server closed the connection.");
        // Multi-line replies ("123-") end at the line starting with the same code and a space
        if (line.length() > 3 && line.charAt(3) == '-') {
            String prefix = line.substring(0, 3);
            do {
                line = reader.readLine();
            } while (line != null && !line.startsWith(prefix + " "));
            // End of stream inside a multi-line reply is treated as a closed connection.
            if (line == null) throw new IllegalStateException("FTP server closed the connection.");
        }
        return line;
    }


	/**
	 * Fetches a JSON feed, checks its spec marker and groups scheduled sessions by film id. Each
	 * film gets one entry with a territory-matched classification, primary poster and trailer URLs
	 * and inline overrides. Films with no sessions are dropped unless the feed marks them coming
	 * soon or an override sets the banner or its own session list. Session times are stored as the
	 * feed gives them, unsorted and not normalised.
	 */
	public static String buildCinemaShowtimesSchedule(String feedUrl, String overridesJson, String country) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
		String url = feedUrl == null ? "" : feedUrl.trim();
		// Only the scheme prefix is checked here; openHttpConnection re-checks the parsed
		// protocol.
		if(!(url.startsWith("https://") || url.startsWith("http://"))) throw new IllegalStateException("Enter a valid CinemaShowtimes feed URL.");
		HttpURLConnection conn = openHttpConnection(url);
		conn.setRequestMethod("GET"); conn.setConnectTimeout(20000); conn.setReadTimeout(30000);
		conn.setRequestProperty("Accept", "application/json"); conn.setRequestProperty("User-Agent", "CinemaSign/1.0");
		int code = conn.getResponseCode();
		// The error stream may be null, which leaves the text empty; its content is discarded
		// because the status check below throws first.
		InputStream input = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
		StringBuilder text = new StringBuilder();
		if(input != null) try(BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
			for(String line = reader.readLine(); line != null; line = reader.readLine()) text.append(line);
		}
		conn.disconnect();
		if(code < 200 || code >= 300) throw new IllegalStateException("CinemaShowtimes returned HTTP " + code);
		JSONObject source = new JSONObject(text.toString());
		// Any spec value beginning with this prefix is accepted, regardless of what follows it.
		if(!source.optString("spec", "").startsWith("cinemashowtimes-json/")) throw new IllegalStateException("The endpoint is not a CinemaShowtimes-JSON feed.");
		JSONArray films = source.optJSONArray("films"), sessions = source.optJSONArray("sessions");
		if(films == null) throw new IllegalStateException("The CinemaShowtimes feed contains no films array.");
		HashMap<String,JSONArray> sessionMap = new HashMap<>();
		for(int index = 0; sessions != null && index < sessions.length(); index++) {
			JSONObject sessionObject = sessions.optJSONObject(index);
			// A session without a status counts as scheduled; any other status, compared without
			// case, is skipped.
			if(sessionObject == null || !"scheduled".equalsIgnoreCase(sessionObject.optString("status", "scheduled"))) continue;
			String filmId = sessionObject.optString("film_id", "").trim(), sessionTime = sessionObject.optString("advertised_start_time", ""),
					fallbackTime = sessionObject.optString("start_time", "");
			// The advertised start wins; a missing or blank one falls back to start_time.
			if(sessionTime == null || sessionTime.trim().isEmpty()) sessionTime = fallbackTime;
			// Times shorter than 16 characters, the length of "yyyy-MM-ddTHH:mm", are dropped, as
			// are sessions without a film id.
			if(filmId.isEmpty() || sessionTime.length() < 16) continue;
			JSONArray sessionList = sessionMap.get(filmId);
			if(sessionList == null) { sessionList = new JSONArray(); sessionMap.put(filmId, sessionList); }
			sessionList.put(sessionTime);
		}
		// Null, blank or malformed override text all mean no overrides.
		JSONObject overrides; try { overrides = new JSONObject(overridesJson == null || overridesJson.trim().isEmpty() ? "{}" : overridesJson); } catch(Exception ignored) { overrides = new JSONObject(); }
		JSONArray result = new JSONArray();
		for(int filmIndex = 0; filmIndex < films.length(); filmIndex++) {
			JSONObject film = films.optJSONObject(filmIndex);
			if(film == null) continue;
			String id = film.optString("film_id", "").trim(), title = film.optString("title", "").trim();
			// Films missing an id or title are skipped silently rather than failing the feed.
			if(id.isEmpty() || title.isEmpty()) continue;
			JSONObject override = overrides.optJSONObject(id);
			JSONArray filmSessions = sessionMap.containsKey(id) ? sessionMap.get(id) : new JSONArray();
			boolean comingSoon = "coming_soon".equalsIgnoreCase(film.optString("status", ""));
			boolean showComingSoonBanner = override != null && override.optBoolean("showComingSoonBanner", false);
			boolean useOverriddenSessionList = override != null && override.optBoolean("sessionlistOverridden", false);
			// e.g. a film with no sessions but status "coming_soon" is kept with an empty list,
			// while one marked "now_showing" is dropped.
			if(filmSessions.length() == 0 && !comingSoon && !showComingSoonBanner && !useOverriddenSessionList) continue;
			JSONArray classifications = film.optJSONArray("classifications");
			// Country names map to two-letter territory codes; any unlisted name, including null,
			// falls back to "AU".
			String territory = "Canada".equals(country) ? "CA" : "France".equals(country) ? "FR" : "Germany".equals(country) ? "DE" :
				"Hong Kong".equals(country) ? "HK" : "Iceland".equals(country) ? "IS" : "India".equals(country) ? "IN" :
				"Japan".equals(country) ? "JP" : "Netherlands".equals(country) ? "NL" : "New Zealand".equals(country) ? "NZ" :
				"Norway".equals(country) ? "NO" : "Singapore".equals(country) ? "SG" : "South Korea".equals(country) ? "KR" :
				"Spain".equals(country) ? "ES" : "United Kingdom".equals(country) ? "GB" : "United States".equals(country) ? "US" : "AU";
			// The code for the venue's territory wins; otherwise the first non-empty code is used.
			String fallbackClassification = "", classificationCode = null;
			for(int classificationIndex = 0; classifications != null && classificationIndex < classifications.length(); classificationIndex++) {
				JSONObject classification = classifications.optJSONObject(classificationIndex);
				if(classification == null) continue;
				String classificationValue = classification.optString("code", "").trim();
				// The fallback takes the first object's code, even an empty one, and a later
				// non-empty code replaces an empty fallback; e.g. [{GB,"15"},{AU,"MA15+"}] gives
				// "MA15+" for Australia and "15" for Canada.
				if(fallbackClassification.isEmpty()) fallbackClassification = classificationValue;
				if(territory.equalsIgnoreCase(classification.optString("territory", ""))) { classificationCode = classificationValue; break; }
			}
			if(classificationCode == null) classificationCode = fallbackClassification;
			// findPrimaryUrl prefers an item flagged primary and otherwise takes the first match
			// of the wanted kind and role.
			String sourcePoster = findPrimaryUrl(film.optJSONArray("media"), "image", "poster"),
					sourceTrailer = findPrimaryUrl(film.optJSONArray("media"), "video", "trailer"),
					trailerPath = sourceTrailer.toLowerCase(), playableTrailer = "";
			// The query is cut before the extension test, e.g. "Clip.MP4?x=1" becomes "clip.mp4"
			// and is playable; the original URL, query included, is what gets stored.
			int trailerQuery = trailerPath.indexOf('?');
			if(trailerQuery >= 0) trailerPath = trailerPath.substring(0, trailerQuery);
			// A trailer that is not a direct video file stays in source_trailer_url but
			// trailer_url defaults to "".
			if(trailerPath.endsWith(".mp4") || trailerPath.endsWith(".m4v") || trailerPath.endsWith(".webm")) playableTrailer = sourceTrailer;
			boolean sourceDisablePoster = film.optBoolean("cinema_sign_disable_poster", false),
					sourceDisableTrailer = film.optBoolean("cinema_sign_disable_trailer", false);
			JSONObject entry = new JSONObject();
			// overrideOrDefault lets a present override key replace the source value, even with an
			// empty string.
			entry.put("id", id); entry.put("source", "CinemaShowtimes OpenAPI"); entry.put("title", overrideOrDefault("title", title, override));
			entry.put("classification", overrideOrDefault("classification", classificationCode, override));
			entry.put("poster_url", overrideOrDefault("poster_url", sourcePoster, override));
			entry.put("trailer_url", overrideOrDefault("trailer_url", playableTrailer, override)); entry.put("source_title", title);
			entry.put("source_classification", classificationCode); entry.put("source_poster_url", sourcePoster);
			entry.put("source_trailer_url", sourceTrailer); entry.put("synopsis", film.optString("description", ""));
			entry.put("StartOffsetSeconds", override == null ? 0d : Math.max(0d, override.optDouble("StartOffsetSeconds", 0d)));
			entry.put("EndOffsetSeconds", override == null ? 0d : Math.max(0d, override.optDouble("EndOffsetSeconds", 0d)));
			entry.put("enabled", override == null || override.optBoolean("enabled", true));
			// The feed's coming-soon status is the default, so an override only needs the key when
			// it disagrees.
			entry.put("comingSoon", override == null ? comingSoon : override.optBoolean("comingSoon", comingSoon));
			entry.put("showComingSoonBanner", override != null && override.optBoolean("showComingSoonBanner", false));
			entry.put("source_disablePoster", sourceDisablePoster); entry.put("source_disableTrailer", sourceDisableTrailer);
			// Source disable flags come from feed-specific booleans and serve as defaults for the
			// effective flags.
			entry.put("disablePoster", override == null ? sourceDisablePoster : override.optBoolean("disablePoster", sourceDisablePoster));
			entry.put("disableTrailer", override == null ? sourceDisableTrailer : override.optBoolean("disableTrailer", sourceDisableTrailer));
			entry.put("manualWeight", override == null ? 1 : Math.max(1, override.optInt("manualWeight", 1)));
			// An overridden list that is absent from the override gives null, which the next line
			// stores as an empty array.
			if(useOverriddenSessionList) filmSessions = override.optJSONArray("sessionlist");
			entry.put("sessionlist", filmSessions == null ? new JSONArray() : filmSessions);
			entry.put("sessionlistOverridden", useOverriddenSessionList);
			entry.put("autoTrailerLookupDisabled", override != null && override.optBoolean("autoTrailerLookupDisabled", false));
			result.put(entry);
		}
		return result.toString();
	}

	/**
	 * Thin wrapper over requestSchedule with a 20 s read timeout, UTF-8 decoding and no XML
	 * charset detection. A null body sends a GET and ignores contentType; a non-null body sends a
	 * POST with that content type.
	 */
	public static String fetchSchedule(String url, String body, String contentType, HashMap<String,String> headers) {
		return requestSchedule(url, headers, body, contentType, false, 20000);
	}

	/**
	 * Builds the events endpoint for one client, narrowed to a production or else a department,
	 * and checks that the reply belongs to an active client with no errors. Ticketed and standard
	 * performances are grouped by production, and their local date and time are read in the
	 * configured zone. The result goes through buildOverriddenSchedule.
	 */
	public static String buildAudienceViewSchedule(JSONObject schedule, String overridesJson) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
		// Trailing slashes are removed so the path below is joined with exactly one slash; the
		// client id must be all digits.
		String instance = schedule.getString("url").replaceAll("/+$", ""),
			clientId = requireAudienceViewId(schedule.getString("clientId"), "client ID");
		String requestUrl = instance + "/events/client(" + clientId + ")";
		String productionId = schedule.optString("productionId", "").trim(),
			departmentId = schedule.optString("departmentId", "").trim();
		// A production id takes precedence; the department id is used only when no production id
		// is set.
		if(!productionId.isEmpty())
			requestUrl += "/production(" + requireAudienceViewId(productionId, "production ID") + ")";
		else if(!departmentId.isEmpty())
			requestUrl += "/department(" + requireAudienceViewId(departmentId, "department ID") + ")";
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		JSONObject response = fetchCheckedSchedule(requestUrl, headers);
		String timezone = schedule.getString("timezone");
		JSONArray performances = response.optJSONArray("performances");
		JSONObject messages = response.optJSONObject("serviceMessages");
		// The import fails if the performances array is missing, the client is inactive, the
		// echoed client id differs, or either error list is non-empty.
		if((performances == null) || !response.optBoolean("clientActive", true) || !clientId.equals(response.optString("clientId", "")) || (response.optJSONArray("errors") != null && response.getJSONArray("errors").length() > 0) || (messages != null && messages.optJSONArray("errors") != null && messages.getJSONArray("errors").length() > 0))
			throw new IllegalArgumentException("Expected an active AudienceView client with a valid performances array.");
		// The zone is validated only after the fetch, so an unknown zone still costs one request
		// before it throws.
		TimeZone tz = findTimeZone(timezone);
		LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
		for(int i = 0; i < performances.length(); i++) {
			JSONObject performance = performances.getJSONObject(i);
			String code = performance.getString("displayCode");
			// Only display codes "T" and "S" are imported, and all-day events are skipped.
			if(!("T".equals(code) || "S".equals(code)) || performance.optBoolean("allDayEvent", false))
				continue;
			String key = performance.get("productionId").toString();
			JSONObject production = map.get(key);
			if(production == null) {
				// Entry ids derive from instance URL and client id plus the production id, so two
				// clients never share an id.
				production = createScheduleFilm(hashedCredentialKey("AudienceView Professional / OvationTix", instance + "|" + clientId, key), performance.getString("productionName"));
				production.put("poster_url", performance.optString("productionLogoLink", ""));
				production.put("synopsis", performance.optString("productionDescription", ""));
				production.put("source_timezone", timezone);
				map.put(key, production);
			}
			// Date and 24-hour time are joined and parsed strictly, e.g. "03/15/2024 19:30:00" in
			// the venue zone; the session's source id is the performance id.
			addSession(normalizeSessionDateTime(performance.getString("performanceDate") + " " + performance.getString("performanceTime24"), "MM/dd/yyyy HH:mm:ss", tz), performance.get("performanceId").toString(), "", "", production);
		}
		JSONArray productions = new JSONArray();
		for(JSONObject production : map.values())
			productions.put(production);
		return buildOverriddenSchedule("AudienceView Professional / OvationTix", productions, overridesJson, false);
	}

	/**
	 * Central HTTP fetcher for the importers: it checks scheme and user-info, refuses plain HTTP
	 * for requests carrying credentials unless the host is loopback, never follows redirects,
	 * accepts gzip, caps the body at 16 MB and decodes it. Every throwable, checked ones included,
	 * leaves unchanged through sneakyThrow, so callers may receive an IOException this signature
	 * does not declare. decodeXmlBytes selects charset detection from the XML declaration or byte
	 * order mark instead of plain UTF-8.
	 */
	public static String requestSchedule(String url, Map<String, String> headers, String body, String contentType, boolean decodeXmlBytes, int timeoutMillis) {
		try {
			URL parsed = new URL(url);
			if(!"https".equals(parsed.getProtocol()) && !"http".equals(parsed.getProtocol()))
				throw new IllegalArgumentException("Enter an HTTP or HTTPS schedule URL.");
			if(parsed.getUserInfo() != null)
				throw new IllegalArgumentException("Enter credentials in the connection fields, not the URL.");
			boolean localDevelopmentHost = "127.0.0.1".equals(parsed.getHost()) || "localhost".equals(parsed.getHost());
			String query = parsed.getQuery();
			// The query test is a substring match, so any query containing "key=" or "token=",
			// even inside a longer parameter name, counts as authenticated.
			if(!"https".equals(parsed.getProtocol()) && !localDevelopmentHost && (headers.containsKey("Authorization") || headers.containsKey("X-API-Key") || headers.containsKey("X-PLACE2BOOK-API-TOKEN") || headers.containsKey("key") || (query != null && (query.contains("apikey=") || query.contains("api_key=") || query.contains("api_token=") || query.contains("access_token=") || query.contains("key=") || query.contains("token=")))))
				throw new IllegalArgumentException("Use HTTPS for an authenticated schedule connection.");
			HttpURLConnection connection = (HttpURLConnection)parsed.openConnection();
			// Connect time is fixed at 10 s; only the read timeout comes from the caller.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(timeoutMillis);
			// With redirects off, a 3xx reply reaches the status check and the user is told to
			// enter the final endpoint, and no request, headers included, goes to the redirect
			// target.
			connection.setInstanceFollowRedirects(false);
			// gzip is only requested; the body is inflated below only when the reply's
			// Content-Encoding says gzip.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			for(Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			try {
				// A non-null body switches to POST with a fixed length, so the byte count must be
				// known before writing.
				if(body != null) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					byte[] outbound = body.getBytes(StandardCharsets.UTF_8);
					connection.setFixedLengthStreamingMode(outbound.length);
					connection.setRequestProperty("Content-Type", contentType);
					try(OutputStream output = connection.getOutputStream()) {
						output.write(outbound);
					}
				}
				int code = connection.getResponseCode();
				if(code < 200 || code >= 300)
					throw new IllegalStateException("Schedule service returned HTTP " + code + (code == 401 || code == 403 ? ". Check credentials and venue permissions." : code >= 300 && code < 400 ? ". Enter the final endpoint URL." : "."));
				try(InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
					byte[] buffer = new byte[8192];
					for(int read = input.read(buffer); read != -1; read = input.read(buffer))
					{
						// The cap is checked before each write and applies to the inflated bytes,
						// e.g. 16,770,000 bytes held plus an 8,192-byte read exceeds 16,777,216
						// and throws.
						if(output.size() + read > 16777216)
							throw new IllegalStateException("Schedule response exceeds 16 MB.");
						output.write(buffer, 0, read);
					}
					byte[] content = output.toByteArray();
					if(!decodeXmlBytes)
						return new String(content, StandardCharsets.UTF_8);
					// Honour the XML declaration's encoding, or a UTF-16 byte order mark.
					Charset charset = StandardCharsets.UTF_8;
					// The first 256 bytes are read as ISO-8859-1, which maps any byte, only to
					// search for the declaration.
					String prolog = new String(content, 0, Math.min(content.length, 256), StandardCharsets.ISO_8859_1);
					Matcher declaration = Pattern.compile("^\\s*<\\?xml\\s+[^?]*encoding\\s*=\\s*['\"]([^'\"]+)['\"]").matcher(prolog);
					// An unknown encoding name makes Charset.forName throw, failing the fetch.
					if(declaration.find())
						charset = Charset.forName(declaration.group(1));
					// A UTF-16 byte order mark in either order overrides any declared encoding.
					if(content.length >= 2 && ((content[0] == (byte)0xff && content[1] == (byte)0xfe) || (content[0] == (byte)0xfe && content[1] == (byte)0xff)))
						charset = Charset.forName("UTF-16");
					// Malformed or unmappable bytes throw a CharacterCodingException instead of
					// being replaced silently.
					String decoded = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content)).toString();
					// A leading U+FEFF left by decoding a UTF-8 byte order mark is removed so the
					// XML parser sees the declaration first.
					return decoded.startsWith("\uFEFF") ? decoded.substring(1) : decoded;
				}
			} finally {
				// The connection is released in finally on success and on every failure after it
				// was opened.
				connection.disconnect();
			}
		} catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
	}


/**
 * Import paths for vendor schedule feeds.
 */
    private static final int SPEKTRIX_MAX_INSTANCES = 10_000;
    /**
     * Both caps are checked only after the event list and the instance list have both been
     * fetched.
     */
    private static final int SPEKTRIX_MAX_EVENT_DETAILS = 5_000;

    // ===== Billeto public XML calendar =====================================================

    /**
     * Imports the complete calendar published at the URL supplied by the venue. Each performance
     * becomes one session of its piece.
     */
    public static String importBilletoXml(JSONObject config, String overridesJson)
            throws IOException, NoSuchAlgorithmException, ParserConfigurationException,
            JSONException, SAXException {
        // The calendar URL is required; whitespace alone counts as empty.
        String url = config.getString("url").trim();
        if (url.isEmpty()) throw new IllegalArgumentException("Enter the venue's complete public Billeto XML calendar URL.");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/xml, application/xml");
        // A GET, so the content type argument has no effect here.
        String body = fetchSchedule(url, null, "text/xml; charset=utf-8", headers);
        String venueFilter = config.optString("venueId", "").trim();
        // The check is a plain text search, so "<!DOCTYPE" or "<!ENTITY" anywhere, even inside
        // text content, rejects the calendar.
        if (body.toUpperCase(Locale.US).contains("<!DOCTYPE") || body.toUpperCase(Locale.US).contains("<!ENTITY")) {
            throw new IllegalArgumentException("Billeto calendar must not contain a DTD or entity declaration.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The textual check above rejects any entity declaration; this setting additionally keeps
        // entity references unexpanded during parsing.
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        if (!"events".equals(root.getTagName())) {
            throw new IllegalArgumentException("Expected a Billeto events XML calendar.");
        }

        LinkedHashMap<String, JSONObject> eventsByPiece = new LinkedHashMap<>();
        HashSet<String> seenPerformances = new HashSet<>();
        // Only element children are examined, so whitespace and comments pass, but any element
        // other than event rejects the whole calendar.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            if (!"event".equals(node.getNodeName())) {
                throw new IllegalArgumentException("Unexpected Billeto event record.");
            }
            Element event = (Element) node;
            String performanceId = requireElementText(event, "id");
            String status = requireElementText(event, "status");
            // Ids must be unique across the whole document, including performances later dropped
            // by the venue filter.
            if (!seenPerformances.add(performanceId)) {
                throw new IllegalArgumentException("Billeto repeats a performance identifier.");
            }
            // The count includes performances of other venues, so a calendar with more than 10,000
            // entries fails even if few match.
            if (seenPerformances.size() > 10_000) {
                throw new IllegalArgumentException("Billeto calendar exceeds 10,000 performances.");
            }
            // Only the "online" and "planning" states are accepted.
            if (!"online".equals(status) && !"planning".equals(status)) {
                throw new IllegalArgumentException(TextJsonHelpers.concat3("Unverified Billeto status: ", status,
                        ". Obtain a vendor example before importing this state."));
            }
            // Both lookups throw if the child is repeated and return null if it is absent.
            Element piece = findUniqueChildElement(event, "piece");
            Element venue = findUniqueChildElement(event, "venue");
            if (piece == null || venue == null) {
                throw new IllegalArgumentException("Billeto performance is missing its piece or venue.");
            }
            String venueId = requireElementText(venue, "id");
            String pieceId = requireElementText(piece, "id");
            String title = requireElementText(piece, "title");
            // The start is converted before the venue filter, so a bad timestamp on any venue's
            // performance fails the import.
            String start = formatBilletoTimestamp(requireElementText(event, "start"));
            if (!venueFilter.isEmpty() && !venueFilter.equals(venueId)) continue;
            JSONObject programmeEvent = eventsByPiece.get(pieceId);
            if (programmeEvent == null) {
                // Pieces are keyed by the calendar URL and piece id, so the same piece from
                // another calendar gets a different entry id.
                programmeEvent = createScheduleFilm(hashedCredentialKey("Billeto (Public XML)", url, pieceId), title);
                programmeEvent.put("synopsis", getNestedText(piece, "description"))
                        .put("source_subtitle", getNestedText(piece, "subtitle"))
                        .put("source_piece_url", filterHttpUrl(getNestedText(piece, "url")));
                eventsByPiece.put(pieceId, programmeEvent);
            } else if (!programmeEvent.getString("title").equals(title)) {
                throw new IllegalArgumentException("Billeto returns conflicting titles for one piece.");
            }
            addSession(start, performanceId, requireElementText(venue, "title"),
                    getNestedText(event, "url"), programmeEvent);
            // addSession appends, so the last element of session_details is the session just
            // added.
            JSONObject session = programmeEvent.getJSONArray("session_details")
                    .getJSONObject(programmeEvent.getJSONArray("session_details").length() - 1);
            session.put("venue_id", venueId).put("source_status", status)
                    .put("keywords", getNestedText(event, "keywords"));
            String end = getNestedText(event, "end");
            if (!end.isEmpty()) {
                // End and start are compared as raw seconds; an equal end is accepted.
                if (Long.parseLong(end) < Long.parseLong(requireElementText(event, "start"))) {
                    throw new IllegalArgumentException("Billeto performance ends before it starts.");
                }
                session.put("end", formatBilletoTimestamp(end));
            }
        }
        JSONArray events = new JSONArray();
        for (JSONObject event : eventsByPiece.values()) events.put(event);
        return buildOverriddenSchedule("Billeto (Public XML)", events, overridesJson, false);
    }

    /**
     * Returns the trimmed text of the single child, throwing when the child is missing or blank;
     * getNestedText already throws when the child is repeated.
     */
    public static String requireElementText(Element parent, String childName) {
        String value = getNestedText(parent, childName);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(TextJsonHelpers.concat3("Billeto calendar is missing ", childName, "."));
        }
        return value;
    }

    /**
     * Throws IllegalStateException "Enter the <name> first." for null, empty or whitespace-only
     * values, and returns normally otherwise.
     */
    public static void requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(TextJsonHelpers.concat3("Enter the ", name, " first."));
        }
    }

    /**
     * Sends a GET with a bearer API key and returns the JSON object of a 2xx reply. Missing
     * settings, 401, 403, 429, 5xx and other statuses each become an IllegalStateException with
     * its own message, and everything is rethrown unchanged through sneakyThrow, including network
     * errors.
     */
    public static JSONObject requestDcineMediaJson(String endpoint, String apiKey) {
        try {
            String serverMessage = "";
            if (endpoint == null || endpoint.trim().isEmpty()) {
                throw new IllegalStateException("The d-cine Media API URL is not configured. Open Settings > Player and enter the API URL.");
            }
            if (apiKey == null || apiKey.trim().isEmpty()) {
                throw new IllegalStateException("The d-cine Media API key is not configured. Create an account at admin.d-cine.net, then copy the Media API key from your Profile page into Settings > Player.");
            }
            // openHttpConnection rejects schemes other than http and https before anything is
            // sent.
            HttpURLConnection connection = openHttpConnection(endpoint);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Cinema-Sign/Android");
            connection.setRequestProperty("Authorization", "Bearer " + apiKey.trim());
            int responseCode = connection.getResponseCode();
            InputStream input;
            if (responseCode >= 200 && responseCode < 300) {
                input = connection.getInputStream();
            } else {
                input = connection.getErrorStream();
            }
            StringBuilder response = new StringBuilder();
            if (input != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        response.append(line);
                    }
                }
            }
            connection.disconnect();
            // A successful body must be a JSON object; an array or empty body throws
            // JSONException.
            if (responseCode >= 200 && responseCode < 300) {
                return new JSONObject(response.toString());
            }
            // The error body is optional; a missing or malformed one leaves the message empty.
            try {
                JSONObject error = new JSONObject(response.toString());
                // The message field is preferred, then error; neither present leaves the message
                // empty.
                serverMessage = error.optString("message", error.optString("error", ""));
            } catch (Exception ignored) {}
            if (responseCode == 401) {
                throw new IllegalStateException("The d-cine Media API key was rejected. Check the key shown on your admin.d-cine.net Profile page.");
            }
            if (responseCode == 403) {
                throw new IllegalStateException("The d-cine account is not permitted to use the Media API. Check the account or contact d-cine support.");
            }
            if (responseCode == 429) {
                throw new IllegalStateException("The d-cine Media API rate limit was reached. Wait a few minutes and try again.");
            }
            // e.g. 404 with body {"message":"not found"} gives "...returned HTTP 404: not found",
            // and 404 with no usable body gives "...returned HTTP 404."
            String period = ".";
            if (responseCode >= 500) {
                throw new IllegalStateException(new StringBuilder("The d-cine Media API is temporarily unavailable")
                        .append(!serverMessage.isEmpty() ? ": ".concat(serverMessage) : period).toString());
            }
            throw new IllegalStateException(new StringBuilder("d-cine Media API returned HTTP ").append(responseCode)
                    .append(!serverMessage.isEmpty() ? ": ".concat(serverMessage) : period).toString());
        } catch (Throwable thrown) {
            // Checked exceptions are rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // ===== Spektrix Public API ==================================================================

    /**
     * Imports a public v3 event/instance programme.
     */
    public static String importSpektrixEvents(JSONObject config, String overridesJson)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        // Trailing slashes are removed so paths append cleanly; the window length must be 1 to 366
        // days.
        String baseUrl = config.getString("url").trim().replaceAll("/+$", "");
        if (baseUrl.isEmpty()) throw new IllegalArgumentException("Enter your venue's Spektrix API v3 base URL.");
        int days = config.getInt("days");
        if (days < 1 || days > 366) {
            throw new IllegalArgumentException("Spektrix schedule window must be 1–366 days.");
        }
        // The window starts one UTC day back and ends days + 1 days ahead, e.g. days 7 on the 10th
        // gives startFrom the 9th and startTo the 18th.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.DATE, -1);
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(cal.getTimeZone());
        String startFrom = fmt.format(cal.getTime());
        cal.add(Calendar.DATE, days + 2);
        String startTo = fmt.format(cal.getTime());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // Events are fetched first so instances can be attached by event id; both requests are
        // GETs, so the content type is unused.
        JSONArray eventDetails = new JSONArray(fetchSchedule(baseUrl.concat("/events?interface=Web"),
                null, "text/xml; charset=utf-8", headers));
        JSONArray instances = new JSONArray(fetchSchedule(baseUrl + "/instances?interface=Web"
                + "&startFrom=" + startFrom + "&startTo=" + startTo, null,
                "text/xml; charset=utf-8", headers));
        String planId = config.optString("planId", "").trim();
        if (eventDetails.length() > SPEKTRIX_MAX_EVENT_DETAILS
                || instances.length() > SPEKTRIX_MAX_INSTANCES) {
            throw new IllegalArgumentException("Spektrix programme exceeds the import limit.");
        }
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        HashSet<String> seenInstances = new HashSet<>();
        // Each event becomes one entry keyed by base URL and event id; a repeated id rejects the
        // whole programme.
        for (int i = 0; i < eventDetails.length(); i++) {
            JSONObject detail = eventDetails.getJSONObject(i);
            String id = requireString(detail, "id");
            if (byId.containsKey(id)) {
                throw new IllegalArgumentException("Spektrix repeats an event identifier.");
            }
            JSONObject programmeEvent = createScheduleFilm(hashedCredentialKey("Spektrix (Public API)",
                    baseUrl, id), requireString(detail, "name"));
            programmeEvent.put("synopsis", detail.optString("description", ""));
            String poster = detail.optString("imageUrl", "");
            // The full image is preferred and the thumbnail used only when the image is missing or
            // empty.
            if (poster.isEmpty()) poster = detail.optString("thumbnailUrl", "");
            programmeEvent.put("poster_url", poster);
            if (detail.has("duration") && !detail.isNull("duration")) {
                int duration = detail.getInt("duration");
                // A duration must be a whole number of minutes from 0 to 1440; 90.5 reads as 90 by
                // getInt and 90.5 by getDouble, so it is rejected. Zero is accepted but not
                // stored.
                if (duration < 0 || duration > 1440 || detail.getDouble("duration") != duration) {
                    throw new IllegalArgumentException("Invalid Spektrix duration.");
                }
                if (duration > 0) programmeEvent.put("featurelength", duration);
            }
            byId.put(id, programmeEvent);
        }
        for (int i = 0; i < instances.length(); i++) {
            JSONObject instance = instances.getJSONObject(i);
            String instanceId = requireString(instance, "id");
            if (!seenInstances.add(instanceId)) {
                throw new IllegalArgumentException("Spektrix repeats a performance identifier.");
            }
            // Cancelled instances are skipped only after the duplicate check, so a repeated id
            // among them still fails.
            if (instance.getBoolean("cancelled")) continue;
            String instancePlan = instance.optString("planId", "");
            // With a plan id configured, instances on any other plan are skipped.
            if (!planId.isEmpty() && !planId.equals(instancePlan)) continue;
            JSONObject programmeEvent = byId.get(
                    requireString(instance.getJSONObject("event"), "id"));
            if (programmeEvent == null) {
                throw new IllegalArgumentException("Spektrix performance has no matching public event. Retry the import.");
            }
            String start = requireString(instance, "startUtc");
            // UTC times without a zone suffix get "Z", e.g. "2024-03-15T19:30:00" is read as UTC;
            // formatTimestamp then writes it in the device's default zone.
            if (start.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{3})?")) {
                start += "Z";
            }
            addSession(formatTimestamp(start), instanceId, "", "", programmeEvent);
            JSONObject session = programmeEvent.getJSONArray("session_details").getJSONObject(
                    programmeEvent.getJSONArray("session_details").length() - 1);
            // isOnSale must be a boolean; a missing value throws JSONException.
            session.put("source_plan_id", instancePlan)
                    .put("source_is_on_sale", instance.getBoolean("isOnSale"));
        }
        JSONArray programme = new JSONArray();
        for (JSONObject event : byId.values()) programme.put(event);
        return buildOverriddenSchedule("Spektrix (Public API)", programme, overridesJson, false);
    }

    /**
     * A missing key or JSON null counts as missing because isNull is true for both; a number is
     * accepted as its text, and the value is returned trimmed.
     */
    public static String requireString(JSONObject object, String key)
            throws JSONException {
        if (object.isNull(key) || object.getString(key).trim().isEmpty()) {
            throw new IllegalArgumentException(TextJsonHelpers.concat3("Spektrix is missing ", key, "."));
        }
        return object.getString(key).trim();
    }

    // ===== Shotgun public programme ============================================================

    public static String importShotgunEvents(JSONObject config,
                                             String overridesJson)
            throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException,
            JSONException {
        // normalizeBaseUrl rejects credentials, query and fragment; the organizer id must be a
        // positive integer.
        String baseUrl = normalizeBaseUrl(config);
        String organizerId = programmeId(config, "organizerId");
        String token = getRequiredConnectionValue(config, "token");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The token travels as the key query parameter, so requestSchedule refuses a plain HTTP
        // URL here unless the host is loopback.
        JSONObject page = fetchCheckedSchedule(baseUrl + "/organizers/" + organizerId
                + "/events?key=" + URLEncoder.encode(token, "UTF-8"), headers);
        // Paginated responses are not supported.
        if (page.has("pagination") || page.has("next") || page.has("meta")) {
            throw new IllegalStateException("Shotgun returned an unverified paginated response.");
        }

        JSONArray array = page.getJSONArray("data");
        String originKey = baseUrl + "|" + organizerId;
        // The clock is read once, so every event is compared with the same moment.
        long now = System.currentTimeMillis();
        if (array.length() > 10_000) {
            throw new IllegalArgumentException("Shotgun programme exceeds 10,000 events.");
        }
        JSONArray events = new JSONArray();
        HashSet<String> seenEvents = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject detail = array.getJSONObject(i);
            String id = programmeId(detail, "id");
            if (!seenEvents.add(id)) {
                throw new IllegalArgumentException("Shotgun repeats an event identifier.");
            }
            String publishedAt = getTextOrEmpty(detail, "publishedAt");
            String cancelledAt = getTextOrEmpty(detail, "cancelledAt");
            if (!cancelledAt.isEmpty()) {
                // Validates the timestamp; cancelled events are skipped.
                formatTimestamp(cancelledAt);
                continue;
            }
            // Unpublished events are skipped, and so are those whose publication time lies after
            // now.
            if (publishedAt.isEmpty()) continue;
            if (parseSessionStartMillis(publishedAt) > now) continue;
            String addressVisibility = getText(detail, "addressVisibility");
            // Unknown visibility values reject the import; only public events continue.
            if (!addressVisibility.matches("public|private|secret")) {
                throw new IllegalArgumentException("Unverified Shotgun address visibility.");
            }
            if (!"public".equals(addressVisibility)) continue;
            // A missing geolocation object throws, while a blank street skips the event.
            JSONObject coordinates = detail.getJSONObject("geolocation");
            String location = getTextOrEmpty(coordinates, "street");
            if (location.trim().isEmpty()) continue;
            // The timezone is only validated; the start time is converted by its own offset.
            findTimeZone(getText(detail, "timezone"));
            // Each event becomes its own entry with a single session, with no grouping by title.
            JSONObject programmeEvent = createScheduleFilm(hashedCredentialKey("Shotgun",
                    originKey, id), getText(detail, "name"));
            programmeEvent.put("synopsis", getTextOrEmpty(detail, "description"))
                    .put("poster_url", getTextOrEmpty(detail, "coverUrl"))
                    .put("trailer_url", getTextOrEmpty(detail, "trailerUrl"));
            addSession(formatTimestamp(getText(detail, "startTime")), id,
                    location, getText(detail, "url"), programmeEvent);
            events.put(programmeEvent);
        }
        return buildOverriddenSchedule("Shotgun", events, overridesJson, false);
    }

    // ===== Place2Book public event maker ========================================================

    /**
     * Imports published and paused events of one event maker.
     */
    public static String importPlace2BookEvents(JSONObject config,
                                                String overridesJson)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        // Fetches the event maker's events in pages of 200, rejecting repeats across pages, and
        // converts them once a short page ends the list. Only published and paused events become
        // entries, one session each.
        String baseUrl = config.getString("url").trim().replaceAll("/+$", "");
        String eventMakerId = config.getString("eventMakerId").trim();
        String token = config.getString("token").trim();
        if (eventMakerId.isEmpty() || token.isEmpty()) {
            throw new IllegalArgumentException("Enter the Place2Book event maker ID and API token.");
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-PLACE2BOOK-API-TOKEN", token);
        headers.put("Accept", "application/vnd.place2book.v1+json");
        // Pages of 200 are fetched until a short page ends the programme.
        JSONArray array = new JSONArray();
        HashSet<String> seenVendorEvents = new HashSet<>();
        // A programme that is an exact multiple of 200 needs one more request, which returns an
        // empty page, e.g. 400 events finish on page 3; 100 full pages throw below.
        for (int page = 1; page <= 100; page++) {
            String body = fetchSchedule(
                    baseUrl + "/event_makers/" + URLEncoder.encode(eventMakerId, "UTF-8")
                            + "/events?per_page=200&page=" + page, null,
                    "text/xml; charset=utf-8", headers);
            JSONArray pageArray = new JSONArray(body);
            if (pageArray.length() > 200) {
                throw new IllegalStateException("Place2Book did not respect the requested page size.");
            }
            for (int i = 0; i < pageArray.length(); i++) {
                JSONObject event = pageArray.getJSONObject(i);
                // Ids are compared in numeric form, so "7" and 7 count as the same event.
                if (!seenVendorEvents.add(Long.toString(event.getLong("id")))) {
                    throw new IllegalStateException("Place2Book repeated an event during pagination.");
                }
                array.put(event);
            }
            if (pageArray.length() < 200) {
                String originKey = baseUrl + "|" + eventMakerId;
                JSONArray events = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject publicEvent = array.getJSONObject(i);
                    JSONObject vendorMetadata = publicEvent.optJSONObject("metadata");
                    if (vendorMetadata == null) vendorMetadata = publicEvent.optJSONObject("meta_data");
                    // A top-level state is preferred; otherwise the metadata's event_state is
                    // used, and a state missing from both throws.
                    String eventState = publicEvent.optString("state", vendorMetadata == null
                            ? "" : vendorMetadata.optString("event_state", ""));
                    if (eventState.isEmpty()) {
                        throw new IllegalArgumentException("Place2Book event publication state is missing.");
                    }
                    if (!"published".equals(eventState) && !"paused".equals(eventState)) continue;
                    String id = Long.toString(publicEvent.getLong("id"));
                    JSONObject event = createScheduleFilm(hashedCredentialKey("Place2Book", originKey,
                            id), publicEvent.getString("name"));
                    // The long description is preferred, falling back to the short one.
                    event.put("synopsis", publicEvent.optString("description_long",
                            publicEvent.optString("description_short", "")));
                    event.put("poster_url", publicEvent.optString("kultunaut_picture_uri", ""));

                    JSONObject address = publicEvent.optJSONObject("address");
                    JSONObject links = publicEvent.optJSONObject("links");
                    String location = address == null ? "" : address.optString("address1", "");
                    String url = links == null ? "" : links.optString("sales_location", "");
                    // begin_at must carry a timezone offset, which formatTimestamp requires.
                    addSession(formatTimestamp(publicEvent.getString("begin_at")), id,
                            location, url, event);
                    events.put(event);
                }
                return buildOverriddenSchedule("Place2Book", events, overridesJson, false);
            }
        }
        throw new IllegalStateException("Place2Book pagination exceeds 20,000 events.");
    }

    // ===== RTS XML schedule ======================================================================

    /**
     * Imports an RTS ShowSchedule version 1.1 XML document, either from a plain feed or through
     * the account API.
     */
    public static String importRtsSchedule(JSONObject config,
                                           String overridesJson)
            throws IOException, NoSuchAlgorithmException, ParserConfigurationException,
            JSONException, SAXException {
        // Fetches a schedule either by POSTing a command with Basic credentials (the default mode)
        // or by a plain GET in feed mode. It checks that the XML has no DTD, is version 1.1 and
        // has a Films list, then builds one entry per film with its shows as sessions in the
        // configured zone.
        String url = config.getString("url").trim();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/xml");
        String postBody;
        // Only a mode of exactly "Feed" skips the account request; a missing or any other mode
        // uses it.
        if (!"Feed".equals(config.optString("mode", "API"))) {
            String username = config.optString("username", "");
            if (username.isEmpty() || config.optString("password", "").isEmpty()) {
                throw new IllegalArgumentException("Enter the RTS schedule account username and password.");
            }
            headers.put("Authorization", basicAuthHeader(username, config.getString("password")));
            // Availability and sales flags are sent as 1 or 0; sale links are always requested.
            postBody = "<Request><Version>1</Version><Command>ShowTimeXml</Command>"
                    + "<ShowAvalTickets>" + (config.optBoolean("availability", false) ? 1 : 0)
                    + "</ShowAvalTickets><ShowSales>"
                    + (config.optBoolean("sales", false) ? 1 : 0)
                    + "</ShowSales><ShowSaleLinks>1</ShowSaleLinks></Request>";
        } else {
            postBody = null;
        }
        String body = fetchSchedule(url, postBody, "text/xml; charset=utf-8", headers);
        String timeZoneName = config.getString("timezone");
        if (body.toUpperCase(Locale.US).contains("<!DOCTYPE") || body.toUpperCase(Locale.US).contains("<!ENTITY")) {
            throw new IllegalArgumentException("RTS schedule must not contain a DTD or entity declaration.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        // The schedule may be the root or its first ShowSchedule child; anything deeper is not
        // searched.
        if (!"ShowSchedule".equals(root.getTagName())) {
            root = findFirstChildElement(root, "ShowSchedule");
        }
        if (root == null || findFirstChildElement(root, "Films") == null
                || !"1.1".equals(getChildText(root, "FileVersion"))) {
            throw new IllegalArgumentException("Expected an RTS ShowSchedule version 1.1 with a Films element.");
        }
        TimeZone timeZone = findTimeZone(timeZoneName);
        // Both spellings of the link prefix element are accepted, the uppercase-F one first.
        String linkPrefix = getChildText(root, "LinkPreFix");
        if (linkPrefix.isEmpty()) linkPrefix = getChildText(root, "LinkPrefix");
        JSONArray array = new JSONArray();
        HashSet<String> seenFilms = new HashSet<>();
        for (Node node = findFirstChildElement(root, "Films").getFirstChild();
             node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            if (!"Film".equals(node.getNodeName())) {
                throw new IllegalArgumentException("Unexpected RTS film record.");
            }
            Element filmElement = (Element) node;
            String filmIdentifier = getChildText(filmElement, "FilmCode");
            if (filmIdentifier.isEmpty()) filmIdentifier = getChildText(filmElement, "MtFilmCode");
            // The film key falls back from FilmCode to MtFilmCode to "title:" plus the title, so
            // two code-less films with the same title collide and are rejected.
            if (filmIdentifier.isEmpty()) filmIdentifier = "title:" + getChildText(filmElement, "Title");
            if (!seenFilms.add(filmIdentifier)) {
                throw new IllegalArgumentException("RTS returned a repeated film identifier.");
            }
            JSONObject event = createScheduleFilm(hashedCredentialKey("RTS", url,
                    filmIdentifier), getChildText(filmElement, "Title"));
            event.put("classification", getChildText(filmElement, "Rating"));
            String runtime = getChildText(filmElement, "Length");
            if (!runtime.isEmpty()) {
                // A non-numeric length throws NumberFormatException; a negative one gets the
                // explicit message.
                int minutes = Integer.parseInt(runtime);
                if (minutes < 0) throw new IllegalArgumentException("Invalid RTS film runtime.");
                event.put("runtime_minutes", minutes);
            }
            event.put("source_timezone", timeZoneName).put("source_film_id", filmIdentifier);
            Element showsContainer = findFirstChildElement(filmElement, "Shows");
            if (showsContainer == null) throw new IllegalArgumentException("RTS film has no Shows element.");
            for (Node showNode = showsContainer.getFirstChild(); showNode != null; showNode = showNode.getNextSibling()) {
                if (!(showNode instanceof Element)) continue;
                if (!"Show".equals(showNode.getNodeName())) {
                    throw new IllegalArgumentException("Unexpected RTS show record.");
                }
                Element show = (Element) showNode;
                // DT is yyyyMMddHHmm, e.g. "202403151930", read in the venue zone and written in
                // the device's default zone.
                String start = normalizeSessionDateTime(getChildText(show, "DT"), "yyyyMMddHHmm", timeZone);
                String location = getChildText(show, "AudText");
                if (location.isEmpty()) location = getChildText(show, "Aud");
                String linkPath = getChildText(show, "Link");
                String saleUrl = linkPath.isEmpty() ? "" : linkPrefix + linkPath;
                String sessionId = getChildText(show, "ID");
                addSession(start, sessionId, location, saleUrl, event);
            }
            array.put(event);
        }
        return buildOverriddenSchedule("RTS", array, overridesJson, false);
    }


/**  Utility for importing, converting and validating external schedule feeds. */

    private static final int MAXIMUM_BILLETWEB_EVENTS = 500;
    /**
     * Cap on shows; indexById applies its own 10,000 limit to the media and screen lists.
     */
    private static final int MAXIMUM_CINE_OFFICE_SHOWS = 10000;

    /**
     * Returns the trimmed text of a unique child, throwing when it is missing or blank; a repeated
     * child throws inside getChildText.
     */
    public static String requireKinoTicketsValue(Element parent, String childName) {
        String value = getChildText(parent, childName);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("KinoTickets export is missing " + childName + '.');
        }
        return value;
    }
    
    // TICKETSOURCE IMPORT HANDLERS

    public static String importTicketSource(JSONObject config, String overridesJson) throws UnsupportedEncodingException,
            MalformedURLException, NoSuchAlgorithmException, JSONException {
        // Trailing slashes are removed; the key is sent as a bearer token.
        String baseUrl = config.getString("url").trim().replaceAll("/+$", "");

        String token = config.getString("token").trim();
        if (token.isEmpty()) {
            throw new IllegalArgumentException("Enter a TicketSource API key.");
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        // fetchAllTicketSourcePages follows the next links, staying on the same origin and
        // collection path.
        JSONArray eventPages = fetchAllTicketSourcePages(baseUrl, baseUrl + "/events?per_page=100", headers);
        HashMap<String, JSONArray> eventDates = new HashMap<>();
        for (int i = 0; i < eventPages.length(); i++) {
            JSONObject event = eventPages.getJSONObject(i);
            JSONObject attributes = event.getJSONObject("attributes");
            // The same public, activated and non-archived filter is repeated in the conversion
            // loop, so every converted event has its dates fetched.
            if (!attributes.getBoolean("public") || !attributes.getBoolean("activated") || attributes.getBoolean("archived")) {
                continue;
            }
            String eventId = event.getString("id");
            eventDates.put(eventId, fetchAllTicketSourcePages(baseUrl, baseUrl + "/events/"
                    + URLEncoder.encode(eventId, "UTF-8") + "/dates?per_page=100", headers));
        }
        // A venue filter matches by link suffix, e.g. venueId "12" accepts a venue link ending
        // "/venues/12".
        String requestedVenueId = config.optString("venueId", "");
        JSONArray metadataShows = new JSONArray();
        for (int i = 0; i < eventPages.length(); i++) {
            JSONObject eventResource = eventPages.getJSONObject(i);
            JSONObject eventAttributes = eventResource.getJSONObject("attributes");
            if (!eventAttributes.getBoolean("public") || !eventAttributes.getBoolean("activated") || eventAttributes.getBoolean("archived")) {
                continue;
            }
            String eventId = eventResource.getString("id");
            JSONObject metadataShow = createScheduleFilm(hashedCredentialKey("TicketSource", baseUrl, eventId), eventAttributes.getString("name"));
            metadataShow.put("synopsis", eventAttributes.optString("description", ""));
            JSONArray images = eventAttributes.optJSONArray("images");
            if (images != null && images.length() > 0) {
                metadataShow.put("poster_url", images.getJSONObject(0).optString("src", ""));
            }
            JSONArray dateResources = eventDates.get(eventId);
            if (dateResources == null) {
                throw new IllegalArgumentException("TicketSource event dates were not retrieved.");
            }
            for (int dateIndex = 0; dateIndex < dateResources.length(); dateIndex++) {
                JSONObject dateResource = dateResources.getJSONObject(dateIndex);
                JSONObject dateAttributes = dateResource.getJSONObject("attributes");
                if (!dateAttributes.getBoolean("public") || dateAttributes.getBoolean("cancelled")) {
                    continue;
                }
                JSONObject relationships = dateResource.getJSONObject("links");
                String fetchedVenueId = relationships.optString("venue", "");
                if (!requestedVenueId.isEmpty() && !fetchedVenueId.endsWith("/venues/" + requestedVenueId)) {
                    continue;
                }
                String fetchedEventId = relationships.optString("event", "");
                // An event link, when present, must point back to this event; an absent one is
                // accepted.
                if (!fetchedEventId.isEmpty() && !fetchedEventId.endsWith("/events/" + eventId)) {
                    throw new IllegalArgumentException("TicketSource performance references another event.");
                }
                addSession(formatTimestamp(dateAttributes.getString("start")),
                        dateResource.getString("id"),
                        fetchedVenueId,
                        relationships.optString("book_now", ""),
                        metadataShow);
            }
            // Events left without sessions are still added; buildOverriddenSchedule drops them
            // unless an override keeps them.
            metadataShows.put(metadataShow);
        }
        return buildOverriddenSchedule("TicketSource", metadataShows, overridesJson, false);
    }

    // EXTERNAL SOURCE IMPORT HANDLERS

    public static String requireTaposValue(Element node, String field) {
        // Returns the trimmed child text, where a literal "none" in any case also counts as
        // missing, and throws when nothing is left.
        String value = getChildTextOrEmpty(node, field);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("TaPOS is missing " + field + '.');
        }
        return value;
    }

    public static String importTicketack(JSONObject config, String overridesJson) throws UnsupportedEncodingException,
            MalformedURLException, NoSuchAlgorithmException, JSONException {
        // Validates halls, tags and language, fetches the screenings for the selected halls and
        // keeps those tagged as published and not as cancelled. A screening whose only film has
        // the same title is grouped under that film; any other screening becomes its own entry.
        final String baseUrl = normalizeBaseUrl(config);
        String language = getRequiredConnectionValue(config, "language");
        String publishedTag = getRequiredConnectionValue(config, "publishedTag");
        String cancelledTag = getRequiredConnectionValue(config, "cancelledTag");
        String placeIds = getRequiredConnectionValue(config, "hallIds");
        Set<String> hallIds = new LinkedHashSet<>();
        // The -1 limit keeps trailing empty items, so "1,2," or "1,,2" are rejected, as is a
        // repeated hall.
        for (String hallId : placeIds.split(",", -1)) {
            hallId = hallId.trim();
            if (hallId.isEmpty() || !hallIds.add(hallId)) {
                throw new IllegalArgumentException("Enter distinct physical Ticketack hall IDs, separated by commas.");
            }
        }
        if (publishedTag.equals(cancelledTag)) {
            throw new IllegalArgumentException("Publication and cancellation tags must differ.");
        }
        if (!language.matches("[a-z]{2}")) {
            throw new IllegalArgumentException("Enter a two-letter Ticketack language.");
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-API-Key", getRequiredConnectionValue(config, "token"));
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "CinemaSign/4.0");

        // The trimmed ids are rejoined and URL-encoded, e.g. " 1, 2" becomes "1%2C2".
        StringBuilder encodedPlaceIds = new StringBuilder();
        for (String hallId : hallIds) {
            if (encodedPlaceIds.length() > 0) {
                encodedPlaceIds.append(',');
            }
            encodedPlaceIds.append(hallId);
        }
        JSONArray rawSessions = new JSONArray(fetchSchedule(baseUrl + "/api/screenings?nocache=true&places_ids="
                + URLEncoder.encode(encodedPlaceIds.toString(), "UTF-8"), null, "text/xml; charset=utf-8", headers));
        if (hallIds.isEmpty() || publishedTag.trim().isEmpty() || cancelledTag.trim().isEmpty()
                || publishedTag.equals(cancelledTag)) {
            throw new IllegalArgumentException("Ticketack requires physical halls and distinct publication/cancellation tag mappings.");
        }
        if (rawSessions.length() > 10000) {
            throw new IllegalArgumentException("Ticketack programme exceeds 10,000 screenings.");
        }
        LinkedHashMap<String, JSONObject> importedEvents = new LinkedHashMap<>();
        HashSet<String> seenScreeningIds = new HashSet<>();
        for (int index = 0; index < rawSessions.length(); index++) {
            JSONObject rawSession = rawSessions.getJSONObject(index);
            String screeningId = getText(rawSession, "_id");
            // The screening id must be a version-4 UUID in canonical form, any case.
            if (!screeningId.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-4[a-fA-F0-9]{3}-[89aAbB][a-fA-F0-9]{3}-[a-fA-F0-9]{12}")) {
                throw new IllegalArgumentException("Invalid Ticketack native UUIDv4.");
            }
            if (!seenScreeningIds.add(screeningId)) {
                throw new IllegalArgumentException("Ticketack repeats a screening UUID.");
            }
            JSONObject hall = rawSession.getJSONObject("cinema_hall");
            // A screening from an unrequested hall rejects the import.
            if (!hallIds.contains(getText(hall, "_id"))) {
                throw new IllegalArgumentException("Ticketack ignored the physical hall scope.");
            }
            JSONObject opaque = rawSession.getJSONObject("opaque");
            JSONArray tags = opaque.getJSONArray("tags");
            boolean publishedForSignage = false;
            boolean cancelled = false;
            for (int tagIndex = 0; tagIndex < tags.length(); tagIndex++) {
                Object tag = tags.get(tagIndex);
                if (!(tag instanceof String)) {
                    throw new IllegalArgumentException("Ticketack screening tags must be strings.");
                }
                // A screening carrying both tags counts as cancelled and is skipped.
                publishedForSignage |= publishedTag.equals(tag);
                cancelled |= cancelledTag.equals(tag);
            }
            if (!publishedForSignage || cancelled) {
                continue;
            }
            String startDateTime = formatTimestamp(getText(rawSession, "start_at"));
            JSONObject title = rawSession.getJSONObject("title");
            // The title in the configured language is preferred, falling back to the original
            // title.
            String eventTitle = getTextOrEmpty(title, language);
            if (eventTitle.isEmpty()) {
                eventTitle = getText(title, "original");
            }
            JSONArray films = rawSession.getJSONArray("films");
            JSONObject promotedFilm = null;
            // Only screenings with exactly one film can be grouped under that film.
            if (films.length() == 1) {
                promotedFilm = films.getJSONObject(0);
            }
            final String sourceEventId;
            if (promotedFilm != null) {
                JSONObject filmTitle = promotedFilm.getJSONObject("title");
                String filmName = getTextOrEmpty(filmTitle, language);
                if (filmName.isEmpty()) {
                    filmName = getText(filmTitle, "original");
                }
                if (eventTitle.equals(filmName)) {
                    Object filmId = promotedFilm.get("_id");
                    // The film id must be a non-empty string or a non-negative whole number; 12.5
                    // is rejected.
                    if (!(filmId instanceof String) && !(filmId instanceof Number)
                            || filmId.toString().trim().isEmpty() || filmId instanceof Number
                                    && !filmId.toString().matches("[0-9]+")) {
                        throw new IllegalArgumentException("Invalid Ticketack film ID.");
                    }
                    sourceEventId = "film/" + filmId.toString();
                } else {
                    sourceEventId = "screening/" + screeningId;
                }
            } else {
                sourceEventId = "screening/" + screeningId;
            }
            JSONObject event = importedEvents.get(sourceEventId);
            if (event == null) {
                // The first screening of a group supplies the artwork, taken from its film's
                // opaque data when present, otherwise the screening's own.
                event = createScheduleFilm(hashedCredentialKey("Ticketack (Screenings)", baseUrl, sourceEventId), eventTitle);
                if (promotedFilm != null && promotedFilm.optJSONObject("opaque") != null) {
                    opaque = promotedFilm.getJSONObject("opaque");
                }
                event.put("poster_url", getFirstValidUrl(opaque, "posters"))
                        .put("trailer_url", getFirstValidUrl(opaque, "trailers"));
                importedEvents.put(sourceEventId, event);
            }
            addSession(startDateTime, screeningId, getText(hall, "name"), "", event);
        }
        JSONArray result = new JSONArray();
        for (JSONObject importedEvent : importedEvents.values()) {
            result.put(importedEvent);
        }
        return buildOverriddenSchedule("Ticketack (Screenings)", result, overridesJson, false);
    }
    
    /**
     * Requires a string value (getText throws for a number or null) and returns it trimmed,
     * throwing when it is empty.
     */
    public static String getRequiredConnectionValue(JSONObject config, String field) throws JSONException {
        String value = getText(config, field).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Enter the connection's " + field + '.');
        }
        return value;
    }

    /**
     * Fetches online upcoming events with Basic credentials, then fetches dates for online events
     * that have several. Single-date events keep their own start, and dates in states 1, 4 or 5
     * are skipped.
     */
    public static String importBilletweb(JSONObject config, String overridesJson) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, JSONException {
        final String baseUrl = config.getString("url").trim().replaceAll("/+$", "");
        final String userId = config.getString("username").trim();
        final String apiKey = config.getString("password");
        final String requestedEventId = config.optString("eventId", "").trim();
        // The user id must be all digits and the API key non-empty; the key is not trimmed.
        if (!userId.matches("[0-9]+") || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Enter your Billetweb API user ID and API key.");
        }
        if (!requestedEventId.isEmpty() && !requestedEventId.matches("[0-9]+")) {
            throw new IllegalArgumentException("Billetweb event ID must be numeric.");
        }
        // The zone is checked before any network request, so a bad zone costs nothing.
        findTimeZone(config.getString("timezone"));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", basicAuthHeader(userId, apiKey));

        // Online events are fetched first; only repeated events need a second
        // request for their dates.
        JSONArray rawEvents = new JSONArray(fetchSchedule(baseUrl + "/events?version=1&online=1&past=0&description=1"
                + (requestedEventId.isEmpty() ? "" : "&id=" + requestedEventId), null, "text/xml; charset=utf-8", headers));
        if (rawEvents.length() > MAXIMUM_BILLETWEB_EVENTS) {
            throw new IllegalArgumentException(
                    "Billetweb account exceeds " + MAXIMUM_BILLETWEB_EVENTS + " events. Narrow the account or use an event ID.");
        }
        HashMap<String, JSONArray> repeatedDates = new HashMap<>();
        HashSet<String> fetchedIds = new HashSet<>();
        int performanceCount = 0;
        for (int index = 0; index < rawEvents.length(); index++) {
            JSONObject event = rawEvents.getJSONObject(index);
            final String eventId = parseBilletwebId(event);
            // && binds tighter than ||: a repeated id fails, and so does an id other than the
            // requested one when an event id is set.
            if (!fetchedIds.add(eventId) || !requestedEventId.isEmpty() && !requestedEventId.equals(eventId)) {
                throw new IllegalArgumentException("Billetweb event identifiers are repeated or outside the selected event.");
            }
            // Only online events with several dates need a second request; each returned date
            // counts toward the 10,000 cap.
            if (getBinaryFlag(event, "online") == 0 || getBinaryFlag(event, "multiple") == 0) {
                continue;
            }
            JSONArray dates = new JSONArray(fetchSchedule(baseUrl + "/event/" + eventId
                    + "/dates?version=1&past=0", null, "text/xml; charset=utf-8", headers));
            performanceCount += dates.length();
            if (performanceCount > 10000) {
                throw new IllegalArgumentException("Billetweb programme exceeds 10,000 performances.");
            }
            repeatedDates.put(eventId, dates);
        }
        final String sourceName = "Billetweb";
        final String sourceId = baseUrl + '|' + userId;
        TimeZone timezone = findTimeZone(config.getString("timezone"));
        JSONArray result = new JSONArray();
        HashSet<String> convertedIds = new HashSet<>();
        for (int index = 0; index < rawEvents.length(); index++) {
            JSONObject event = rawEvents.getJSONObject(index);
            final String eventId = parseBilletwebId(event);
            if (!convertedIds.add(eventId)) {
                throw new IllegalArgumentException("Billetweb repeats an event identifier.");
            }
            if (getBinaryFlag(event, "online") == 0) {
                continue;
            }
            JSONObject signEvent = createScheduleFilm(hashedCredentialKey(sourceName, sourceId, eventId), event.getString("name"));
            signEvent.put("synopsis", event.optString("description", "")).put("poster_url", event.optString("image", ""));
            // Single-date events use the event's own start and id as their only session.
            if (getBinaryFlag(event, "multiple") == 0) {
                addSession(normalizeSessionDateTime(event.getString("start"), "yyyy-MM-dd HH:mm:ss", timezone), eventId,
                        event.optString("place", ""), event.optString("shop", ""), signEvent);
            } else {
                JSONArray dates = repeatedDates.get(eventId);
                if (dates == null) {
                    throw new IllegalArgumentException("Billetweb repeated event has no performance response.");
                }
                HashSet<String> convertedDateIds = new HashSet<>();
                for (int dateIndex = 0; dateIndex < dates.length(); dateIndex++) {
                    JSONObject date = dates.getJSONObject(dateIndex);
                    String dateId = parseBilletwebId(date);
                    if (!convertedDateIds.add(dateId)) {
                        throw new IllegalArgumentException("Billetweb repeats a performance identifier.");
                    }
                    // The disabled state must be a single digit 0-5; any other value rejects the
                    // import.
                    String disabledValue = date.get("disabled").toString();
                    if (!disabledValue.matches("[0-5]")) {
                        throw new IllegalArgumentException("Unverified Billetweb performance state.");
                    }
                    int disabled = Integer.parseInt(disabledValue);
                    if (disabled == 1 || disabled == 4 || disabled == 5) {
                        continue;
                    }
                    // Session ids join event and date ids, e.g. "12:345"; a date without its own
                    // place uses the event's.
                    addSession(normalizeSessionDateTime(date.getString("start"), "yyyy-MM-dd HH:mm:ss", timezone),
                            eventId + ':' + dateId,
                            date.optString("place", event.optString("place", "")),
                            event.optString("shop", ""), signEvent);
                    signEvent.getJSONArray("session_details").getJSONObject(signEvent.getJSONArray("session_details").length() - 1)
                            .put("source_disabled", disabled);
                }
            }
            result.put(signEvent);
        }
        return buildOverriddenSchedule(sourceName, result, overridesJson, false);
    }
    
    /**
     * Reads a reply and compares its first three characters as a number; a non-numeric code parses
     * as 0 and so never matches.
     */
    public static String readExpectedFtpReply(BufferedReader reader, int expectedCode) throws IOException {
        String reply = readFtpReply(reader);
        int code = parseIntOrDefault(reply.substring(0, 3), 0);
        if (code != expectedCode) {
            throw new IllegalStateException("FTP server returned " + code + '.');
        }
        return reply;
    }

    public static String importCineOffice(JSONObject config, String overridesJson) throws UnsupportedEncodingException,
            MalformedURLException, NoSuchAlgorithmException, JSONException {
        // Fetches shows, media and screens for one account with the token in the query, indexes
        // media and screens by id, and keeps shows that are not deleted, cancelled, drafts,
        // excluded or school shows and whose film and screen are active. Sessions are grouped by
        // film.
        String baseUrl = normalizeBaseUrl(config);
        String cinemaId = getRequiredConnectionValue(config, "cinemaId");
        String encodedToken = URLEncoder.encode(getRequiredConnectionValue(config, "token"), "UTF-8");
        String query = "?allCinemas=false&api_token=" + encodedToken;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "CinemaSign/4.0");
        JSONArray rawShows = new JSONArray(fetchSchedule(baseUrl + "/shows" + query, null, "text/xml; charset=utf-8", headers));
        JSONArray media = new JSONArray(fetchSchedule(baseUrl + "/media" + query, null, "text/xml; charset=utf-8", headers));
        JSONArray screens = new JSONArray(fetchSchedule(baseUrl + "/screens" + query, null, "text/xml; charset=utf-8", headers));
        // The account name is checked only after the three requests have run.
        if (!cinemaId.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Enter the Cin\u00e9 Office account name as the cinema ID.");
        }
        // indexById also rejects records of another cinema and repeated ids.
        final HashMap<String, JSONObject> mediaById = indexById(media, cinemaId);
        final HashMap<String, JSONObject> screensById = indexById(screens, cinemaId);
        LinkedHashMap<String, JSONObject> signProgrammePoints = new LinkedHashMap<>();
        HashSet<String> showIds = new HashSet<>();
        if (rawShows.length() > MAXIMUM_CINE_OFFICE_SHOWS) {
            throw new IllegalArgumentException("Cin\u00e9 Office programme exceeds 10,000 shows.");
        }
        for (int index = 0; index < rawShows.length(); index++) {
            JSONObject rawShow = rawShows.getJSONObject(index);
            String showId = programmeId(rawShow, "id");
            if (!showIds.add(showId)) {
                throw new IllegalArgumentException("Cin\u00e9 Office repeats a show ID.");
            }
            if (!cinemaId.equals(getText(rawShow, "cinemaid"))) {
                throw new IllegalArgumentException("Cin\u00e9 Office returned a show from another cinema.");
            }
            // All five flags must be real booleans; a missing or non-boolean flag rejects the
            // import.
            boolean deleted = getRequiredBoolean(rawShow, "deleted");
            boolean cancelled = getRequiredBoolean(rawShow, "canceled");
            boolean draft = getRequiredBoolean(rawShow, "draft");
            boolean excludeFromSignage = getRequiredBoolean(rawShow, "excludefromsignage");
            boolean schoolShow = getRequiredBoolean(rawShow, "school");
            if (deleted || cancelled || draft || excludeFromSignage || schoolShow) {
                continue;
            }
            String routeMediaId = programmeId(rawShow.getJSONObject("mediaid"), "id");
            String routeScreenId = programmeId(rawShow.getJSONObject("screenid"), "id");
            JSONObject movie = mediaById.get(routeMediaId);
            JSONObject screen = screensById.get(routeScreenId);
            if (movie == null || screen == null) {
                // A show pointing at an unknown film or screen rejects the whole import instead of
                // being skipped.
                throw new IllegalArgumentException("Cin\u00e9 Office programme has an unresolved film or screen. Retry the complete import.");
            }
            if (getRequiredBoolean(movie, "deleted") || !getRequiredBoolean(movie, "active") || getRequiredBoolean(movie, "excludefrominternet")
                    || getRequiredBoolean(screen, "deleted")) {
                continue;
            }
            String startDateTime = formatTimestamp(getText(rawShow, "showtime"));
            JSONObject signEvent = signProgrammePoints.get(routeMediaId);
            if (signEvent == null) {
                signEvent = createScheduleFilm(hashedCredentialKey("Cin\u00e9 Office (Public Programme)", baseUrl + '/' + cinemaId, routeMediaId), getText(movie, "title"));
                signEvent.put("poster_url", getTextOrEmpty(movie, "posterpath")).put("trailer_url", getTextOrEmpty(movie, "standvideourl"));
                signEvent.put("synopsis", getTextOrEmpty(movie, "storyline"));
                if (movie.optJSONObject("ratingid") != null) {
                    signEvent.put("classification", getTextOrEmpty(movie.getJSONObject("ratingid"), "shortlabel"));
                }
                // Duration is whole seconds up to 86,400 and is stored as minutes, e.g. 5400
                // becomes 90.0; a decimal or string value is rejected.
                if (!movie.isNull("duration")) {
                    Object duration = movie.get("duration");
                    final String durationText = duration.toString();
                    if (!(duration instanceof Number) || !durationText.matches("[0-9]{1,5}")
                            || Long.parseLong(durationText) > 86400L) {
                        throw new IllegalArgumentException("Invalid Cin\u00e9 Office film duration.");
                    }
                    signEvent.put("featurelength", Long.parseLong(durationText) / 60.0);
                }
                signProgrammePoints.put(routeMediaId, signEvent);
            }
            String screenName = getTextOrEmpty(screen, "screenlabel");
            if (screenName.isEmpty()) {
                // A screen without a label is named by its number, which must be a positive
                // integer, e.g. "Screen 3".
                screenName = "Screen " + programmeId(screen, "screennumber");
            }
            addSession(startDateTime, showId, screenName, "", signEvent);
            signEvent.getJSONArray("session_details").getJSONObject(signEvent.getJSONArray("session_details").length() - 1)
                    .put("source_screen_id", routeScreenId);
        }
        JSONArray result = new JSONArray();
        for (JSONObject signEvent : signProgrammePoints.values()) {
            result.put(signEvent);
        }
        return buildOverriddenSchedule("Cin\u00e9 Office (Public Programme)", result, overridesJson, false);
    }
    
    public static String filterHttpUrl(String value) {
        return (value.startsWith("https://") || value.startsWith("http://")) ? value : "";
    }


    /**
     * Pages through one organizer's events 100 at a time until the number collected equals the
     * reported total, requiring a steady total and complete pages. It then keeps visible,
     * published, uncancelled events with a location, matching the configured location when one is
     * set, as one entry each.
     */
    public static String importEventfrogSchedule(JSONObject connection, String overridesJson) throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException, JSONException {
        String baseUrl = normalizeBaseUrl(connection);
        String organizerId = programmeId(connection, "organizerId");
        String locationId = getTextOrEmpty(connection, "locationId").trim();
        // An optional location id is validated with the same rule as programme ids by wrapping it
        // in a throwaway object.
        if (!locationId.isEmpty()) programmeId(new JSONObject().put("id", locationId), "id");
        String language = getRequiredConnectionValue(connection, "language");
        if (!language.matches("[a-z]{2}")) throw new IllegalArgumentException("Enter a two-letter Eventfrog language code.");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + getRequiredConnectionValue(connection, "token"));
        headers.put("Accept", "application/json");
        String url = baseUrl + "/public/v1/events?orgId=" + organizerId + "&perPage=100&withOwnHiddens=false" + (locationId.isEmpty() ? "" : "&locId=" + locationId);

        JSONArray allEvents = new JSONArray();
        Set<String> seenEventIds = new HashSet<>();
        int expectedTotalResources = -1;
        for (int page = 1; page <= 100; page++) {
            JSONObject data = fetchCheckedSchedule(url + "&page=" + page, headers);
            Object totalValue = data.get("totalNumberOfResources");
            // The total must be a non-negative integer Number; a string or a decimal is rejected.
            if (!(totalValue instanceof Number) || !totalValue.toString().matches("[0-9]+")) throw new IllegalStateException("Invalid Eventfrog total.");
            int totalResources = Integer.parseInt(totalValue.toString());
            if (totalResources < 0 || totalResources > 10000 || (expectedTotalResources >= 0 && expectedTotalResources != totalResources)) {
                throw new IllegalStateException("Eventfrog total changed or exceeds 10,000 events. Retry the import.");
            }
            JSONArray events = data.getJSONArray("events");
            // Each page must hold exactly the remaining count up to 100, e.g. a total of 250
            // expects 100, 100, then 50.
            if (events.length() != Math.min(100, totalResources - allEvents.length())) throw new IllegalStateException("Eventfrog returned an incomplete page.");
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                if (!seenEventIds.add(programmeId(event, "id"))) throw new IllegalStateException("Eventfrog repeated an event across pages.");
                allEvents.put(event);
            }
            // A total of 0 finishes after the first, empty page with an empty programme.
            if (allEvents.length() == totalResources) {
                JSONArray sessions = new JSONArray();
                Set<String> processedEventIds = new HashSet<>();
                for (int index = 0; index < allEvents.length(); index++) {
                    JSONObject event = allEvents.getJSONObject(index);
                    String eventId = programmeId(event, "id");
                    if (!processedEventIds.add(eventId)) throw new IllegalArgumentException("Eventfrog repeated an event identifier.");
                    if (!organizerId.equals(programmeId(event, "organizerId"))) throw new IllegalArgumentException("Eventfrog returned another organizer's event.");
                    boolean cancelled = getRequiredBoolean(event, "cancelled");
                    boolean visible = getRequiredBoolean(event, "visible");
                    boolean published = getRequiredBoolean(event, "published");
                    JSONArray locationIds = event.getJSONArray("locationIds");
                    boolean matchingLocation = locationId.isEmpty();
                    Set<String> seenLocationIds = new HashSet<>();
                    for (int locationIndex = 0; locationIndex < locationIds.length(); locationIndex++) {
                        String currentLocationId = programmeId(new JSONObject().put("id", locationIds.get(locationIndex)), "id");
                        if (!seenLocationIds.add(currentLocationId)) throw new IllegalArgumentException("Eventfrog repeats a location identifier.");
                        if (locationId.equals(currentLocationId)) matchingLocation = true;
                    }
                    // An event with no location ids is skipped even when no location filter is
                    // set.
                    if (cancelled || !visible || !published || locationIds.length() == 0 || !matchingLocation) continue;

                    JSONObject session = createScheduleFilm(
                        hashedCredentialKey("Eventfrog (Public API)", baseUrl + "|" + organizerId, eventId),
                        getFirstTranslatedTitle(event.getJSONObject("title"), language, true));
                    session.put("synopsis", getFirstTranslatedTitle(event.getJSONObject("descriptionAsHTML"), language, false));
                    JSONObject emblem = event.isNull("emblemToShow") ? null : event.getJSONObject("emblemToShow");
                    if (emblem != null) session.put("poster_url", getText(emblem, "url"));
                    session.put("source_image_credits", getTextOrEmpty(event, "emblemCredits"));
                    String locationAlias = event.isNull("locationAlias") ? "" : getFirstTranslatedTitle(event.getJSONObject("locationAlias"), language, false);
                    addSession(
                        formatTimestamp(getText(event, "begin")), eventId, locationAlias,
                        getText(event, "url"), session);
                    // Index 0 is safe because each entry here has exactly one session.
                    session.getJSONArray("session_details").getJSONObject(0).put("location_ids", locationIds).put("sold_out", getRequiredBoolean(event, "soldOut"));
                    sessions.put(session);
                }
                return buildOverriddenSchedule("Eventfrog (Public API)", sessions, overridesJson, false);
            }
            expectedTotalResources = totalResources;
        }
        throw new IllegalStateException("Eventfrog programme exceeds 100 pages.");
    }

    /**
     * Accepts nextUrl only with the same protocol and host (both compared without case), the same
     * effective port and no user-info; an explicit port equal to the scheme's default counts as no
     * port.
     */
    public static void checkSameOrigin(String baseUrl, String nextUrl) throws MalformedURLException {
        URL base = new URL(baseUrl);
        URL next = new URL(nextUrl);
        int basePort = base.getPort() < 0 ? base.getDefaultPort() : base.getPort();
        int nextPort = next.getPort() < 0 ? next.getDefaultPort() : next.getPort();
        if (!base.getProtocol().equalsIgnoreCase(next.getProtocol())
            || !base.getHost().equalsIgnoreCase(next.getHost())
            || basePort != nextPort
            || next.getUserInfo() != null) {
            throw new IllegalStateException("Schedule pagination points outside the configured service.");
        }
    }

    /**
     * Fetches one event bucket in a single request, requiring it to claim all events and carry no
     * pagination. Visible, dated, physical events at approved venues are kept, skipping names that
     * start with a cancellation or postponement word. Events with one visible film of the same
     * name are grouped by that film; others stand alone.
     */
    public static String importEventiveSchedule(JSONObject connection, String overridesJson) throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException, JSONException {
        String baseUrl = normalizeBaseUrl(connection);
        String bucketId = getRequiredConnectionValue(connection, "bucketId");
        validateEventiveId(bucketId);
        String rawVenueIds = getRequiredConnectionValue(connection, "venueIds");
        Set<String> approvedVenueIds = new HashSet<>();
        // Each comma-separated venue id must be valid and distinct; an empty item fails
        // validation.
        for (String venueId : rawVenueIds.split(",", -1)) {
            venueId = venueId.trim();
            validateEventiveId(venueId);
            if (!approvedVenueIds.add(venueId)) {
                throw new IllegalArgumentException("Eventive venue IDs repeat.");
            }
        }
        HashMap<String, String> headers = new HashMap<>();
        // The token is the Basic username with an empty password.
        headers.put("Authorization", basicAuthHeader(getRequiredConnectionValue(connection, "token"), ""));
        headers.put("Accept-Version", "~1");
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "CinemaSign/4.0");
        JSONObject data = fetchCheckedSchedule(baseUrl + "/event_buckets/" + bucketId + "/events", headers);
        validateEventiveId(bucketId);
        // The error field must be absent, null or false, and any errors array must be empty.
        if ((!data.isNull("error") && !Boolean.FALSE.equals(data.get("error")))
            || (data.optJSONArray("errors") != null && data.getJSONArray("errors").length() > 0)) {
            throw new IllegalArgumentException("Eventive returned a programme error.");
        }
        if (approvedVenueIds.isEmpty()) throw new IllegalArgumentException("Select at least one approved physical Eventive venue.");
        for (String approvedVenueId : approvedVenueIds) validateEventiveId(approvedVenueId);
        // includes_all_events must be a boolean true; a pagination or next key rejects the reply.
        if (!getRequiredBoolean(data, "includes_all_events") || data.has("pagination") || data.has("next")) {
            throw new IllegalArgumentException("Eventive returned an incomplete programme. The previous schedule is retained.");
        }
        JSONArray events = data.getJSONArray("events");
        if (events.length() > 10000) throw new IllegalArgumentException("Eventive programme exceeds 10,000 events.");
        LinkedHashMap<String, JSONObject> sessions = new LinkedHashMap<>();
        Set<String> seenEventIds = new HashSet<>();
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            String eventId = getText(event, "id");
            validateEventiveId(eventId);
            if (!seenEventIds.add(eventId)) throw new IllegalArgumentException("Eventive repeats an event ID.");
            if (!bucketId.equals(getText(event, "event_bucket"))) throw new IllegalArgumentException("Eventive returned another event bucket.");
            String visibility = getText(event, "visibility");
            if (!visibility.matches("visible|hidden|tba")) throw new IllegalArgumentException("Unverified Eventive visibility.");
            boolean virtual = getRequiredBoolean(event, "is_virtual");
            boolean dated = getRequiredBoolean(event, "is_dated");
            if (!"visible".equals(visibility) || virtual || !dated) continue;
            JSONObject venue = event.getJSONObject("venue");
            String venueId = getText(venue, "id");
            validateEventiveId(venueId);
            if (!approvedVenueIds.contains(venueId)) continue;
            String eventName = getText(event, "name");
            // e.g. "Cancelled: Gala" or "postponed screening" are skipped, because the test
            // ignores case and leading space.
            if (eventName.matches("(?is)^\\s*(?:CANCELED|CANCELLED|POSTPONED)\\b.*")) continue;
            // The event's zone is only validated; the start time carries its own offset.
            findTimeZone(getText(event, "timezone"));
            String sessionTimestamp = formatTimestamp(getText(event, "start_time"));
            JSONArray films = event.getJSONArray("films");
            JSONObject singleFilm = films.length() == 1 ? films.getJSONObject(0) : null;
            if (singleFilm != null) {
                validateEventiveId(getText(singleFilm, "id"));
                if (!bucketId.equals(getText(singleFilm, "event_bucket"))) throw new IllegalArgumentException("Eventive film belongs to another bucket.");
                // A hidden film is treated as no film, so the event is keyed by its own id.
                if (!"visible".equals(getText(singleFilm, "visibility"))) singleFilm = null;
            }
            // Grouping needs the event name to equal the film name exactly.
            String sessionKey = singleFilm != null && eventName.equals(getText(singleFilm, "name"))
                ? "film/" + getText(singleFilm, "id")
                : "event/" + eventId;
            JSONObject session = sessions.get(sessionKey);
            if (session == null) {
                session = createScheduleFilm(hashedCredentialKey("Eventive (Physical Programme)", baseUrl + "/" + bucketId, sessionKey), eventName);
                session.put("synopsis", getTextOrEmpty(event, "short_description"));
                if (singleFilm != null) {
                    session.put("poster_url", getTextOrEmpty(singleFilm, "poster_image"));
                    session.put("trailer_url", getTextOrEmpty(singleFilm, "trailer_url"));
                    // With a film, its short description replaces the event's synopsis set just
                    // above.
                    session.put("synopsis", getTextOrEmpty(singleFilm, "short_description"));
                    JSONObject details = singleFilm.optJSONObject("details");
                    if (details != null) {
                        session.put("classification", getTextOrEmpty(details, "rating"));
                        String runtimeMinutes = getTextOrEmpty(details, "runtime");
                        if (!runtimeMinutes.isEmpty()) {
                            // Runtime must be 1 to 4 digits and at most 1440 minutes.
                            if (!runtimeMinutes.matches("[0-9]{1,4}") || Integer.parseInt(runtimeMinutes) > 1440) {
                                throw new IllegalArgumentException("Invalid Eventive film runtime.");
                            }
                            session.put("featurelength", Integer.parseInt(runtimeMinutes));
                        }
                    }
                } else if (event.optJSONObject("images") != null) {
                    session.put("poster_url", getTextOrEmpty(event.getJSONObject("images"), "cover"));
                }
                sessions.put(sessionKey, session);
            }
            addSession(sessionTimestamp, eventId, getText(venue, "name"), getTextOrEmpty(event, "public_url"), session);
            JSONObject sessionDetail = session.getJSONArray("session_details").getJSONObject(session.getJSONArray("session_details").length() - 1);
            sessionDetail.put("source_venue_id", venue.getString("id"));
        }
        JSONArray result = new JSONArray();
        for (JSONObject session : sessions.values()) result.put(session);
        return buildOverriddenSchedule("Eventive (Physical Programme)", result, overridesJson, false);
    }

    public static void addSession(String sessionTimestamp, String sourceId, String screen, String bookingUrl, JSONObject session) throws JSONException {
        session.getJSONArray("sessionlist").put(sessionTimestamp);
        session.getJSONArray("session_details").put(TextJsonHelpers.pairJson("start", sessionTimestamp, "id", sourceId)
            .put("screen", screen).put("booking_url", filterHttpUrl(bookingUrl)));
    }

    /**
     * Pages through one organizer's public events 500 at a time, up to 20 pages, checking that
     * every page's pagination block agrees with the first. On the last page it keeps public,
     * scheduled, non-online events, filtered by venue when set, as one entry each.
     */
    public static String importFientaSchedule(JSONObject connection, String overridesJson) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        String baseUrl = connection.getString("url").trim().replaceAll("/+$", "");
        String organizerId = connection.getString("organizerId").trim();
        String locale = connection.getString("locale").trim();
        if (!organizerId.matches("[0-9]+")) {
            throw new IllegalArgumentException("Enter one numeric Fienta organizer ID.");
        }
        if (!locale.matches("[a-z]{2}")) {
            throw new IllegalArgumentException("Enter a two-letter Fienta language code, such as en.");
        }
        TimeZone timezone = findTimeZone(connection.getString("timezone"));
        String venueId = connection.optString("venueId", "").trim();
        String url = baseUrl + "/public/events?organizer=" + organizerId + "&locale=" + locale + "&per_page=500" +
            (venueId.isEmpty() ? "" : "&venue_id=" + URLEncoder.encode(venueId, "UTF-8"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        JSONArray allEvents = new JSONArray();
        Set<String> seenEventIds = new HashSet<>();
        int expectedItems = -1;
        int expectedLastPage = -1;
        for (int page = 1; page <= 20; page++) {
            JSONObject response = fetchCheckedSchedule(url + "&page=" + page, headers);
            if (response.getJSONObject("success").getInt("code") != 200) {
                throw new IllegalStateException("Fienta did not return a successful event list.");
            }
            JSONObject pagination = response.getJSONObject("pagination");
            int items = pagination.getInt("items");
            int lastPage = pagination.getInt("last_page");
            // last_page must equal max(1, ceil(items / 500)), e.g. 1,200 items give 3 and 0 items
            // give 1.
            if (items < 0 || items > 10000 || lastPage != Math.max(1, (items + 499) / 500) ||
                pagination.getInt("page") != page || pagination.getInt("page_size") != 500 ||
                (expectedItems >= 0 && expectedItems != items) || (expectedLastPage >= 0 && expectedLastPage != lastPage)) {
                throw new IllegalStateException("Fienta pagination changed or is invalid. Retry the import.");
            }
            JSONArray events = response.getJSONArray("events");
            // e.g. 1,200 items expect 500, 500, then 200 on page 3.
            int expectedCount = Math.min(500, items - (page - 1) * 500);
            if (response.getInt("count") != events.length() || events.length() != expectedCount) {
                throw new IllegalStateException("Fienta event count is inconsistent.");
            }
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                if (!seenEventIds.add(Long.toString(parseFientaId(event, "id")))) {
                    throw new IllegalStateException("Fienta repeats an event during pagination.");
                }
                allEvents.put(event);
            }
            if (page == lastPage) {
                if (allEvents.length() != items) throw new IllegalStateException("Fienta returned an incomplete event list.");
                timezone = findTimeZone(connection.getString("timezone"));
                JSONArray sessions = new JSONArray();
                Set<Long> processedEventIds = new HashSet<>();
                if (allEvents.length() > 10000) throw new IllegalArgumentException("Fienta programme exceeds 10,000 events.");
                for (int index = 0; index < allEvents.length(); index++) {
                    JSONObject event = allEvents.getJSONObject(index);
                    long eventId = parseFientaId(event, "id");
                    if (eventId <= 0 || !processedEventIds.add(eventId)) throw new IllegalArgumentException("Invalid or repeated Fienta event identifier.");
                    if (!organizerId.equals(Long.toString(parseFientaId(event, "organizer_id")))) {
                        throw new IllegalArgumentException("Fienta returned another organizer's event.");
                    }
                    String eventStatus = event.getString("event_status");
                    String attendanceMode = event.getString("attendance_mode");
                    if (!"scheduled".equals(eventStatus) && !"cancelled".equals(eventStatus)) {
                        throw new IllegalArgumentException("Unverified Fienta event status.");
                    }
                    if (!"offline".equals(attendanceMode) && !"online".equals(attendanceMode) && !"mixed".equals(attendanceMode)) {
                        throw new IllegalArgumentException("Unverified Fienta attendance mode.");
                    }
                    if (!event.getBoolean("is_public") || "cancelled".equals(eventStatus) ||
                        "online".equals(attendanceMode) ||
                        (!venueId.isEmpty() && !venueId.equals(event.optString("venue_id", "")))) {
                        continue;
                    }
                    JSONObject session = createScheduleFilm(
                        hashedCredentialKey("Fienta (Public API)", baseUrl + "|" + organizerId,
                            Long.toString(eventId)),
                        event.getString("title"));
                    session.put("synopsis", event.optString("description", ""))
                        .put("poster_url", event.optString("image_url", ""));
                    String startsAt = event.getString("starts_at");
                    // A start with Z or an offset is converted directly; one without is read as
                    // local time in the configured zone.
                    String sessionTimestamp = startsAt.matches(".*(?:Z|[+-][0-9]{2}:?[0-9]{2})$")
                        ? formatTimestamp(startsAt)
                        : normalizeSessionDateTime(startsAt, "yyyy-MM-dd HH:mm:ss", timezone);
                    addSession(sessionTimestamp, Long.toString(eventId),
                        event.optString("venue", ""), event.optString("buy_tickets_url", ""), session);
                    session.getJSONArray("session_details").getJSONObject(0)
                        .put("source_sale_status", event.getString("sale_status"));
                    sessions.put(session);
                }
                return buildOverriddenSchedule("Fienta (Public API)", sessions, overridesJson, false);
            }
            // Reaching this point means more pages were promised, so an empty page or a complete
            // count here is inconsistent.
            if (events.length() == 0 || allEvents.length() >= items) {
                throw new IllegalStateException("Fienta pagination ended early.");
            }
            expectedItems = items;
            expectedLastPage = lastPage;
        }
        throw new IllegalStateException("Fienta programme exceeds 20 pages.");
    }

    /**
     * Builds an intent for the named settings screen: overlay and exact-alarm screens target this
     * package, battery opens the general list, and display tries display, sound and then general
     * settings. Unknown kinds return null, and the others return null unless isUnrestricted allows
     * them and resolveLaunchIntent finds an enabled exported activity.
     */
    public static Intent buildSettingsIntent(Context context, String kind) {
        Intent intent;
        Uri packageUri = Uri.parse("package:" + context.getPackageName());
        switch (kind) {
            case "overlay":
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
                break;
            case "battery":
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                break;
            case "exact-alarm":
                intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri);
                break;
            case "display":
                String[] actions = {Settings.ACTION_DISPLAY_SETTINGS,
                    Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_SETTINGS};
                for (String action : actions) {
                    Intent candidate = resolveLaunchIntent(context, new Intent(action));
                    if (candidate != null) return candidate;
                }
                return null;
            default:
                return null;
        }
        // The display case returned above, so only overlay, battery and exact-alarm reach this
        // check.
        return isUnrestricted(context, kind) ? resolveLaunchIntent(context, intent) : null;
    }

    /**
     * The warning is suppressed because the headers are built by an anonymous HashMap subclass.
     */
    @SuppressWarnings("serial")
    public static String importInfomaniakSchedule(JSONObject connection, String overridesJson) throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException, JSONException {
        String baseUrl = normalizeBaseUrl(connection);
        String language = getRequiredConnectionValue(connection, "language");
        String currency = getRequiredConnectionValue(connection, "currency");
        if (!language.matches("fr_FR|en_GB|de_DE")) {
            throw new IllegalArgumentException("Select fr_FR, en_GB or de_DE for Infomaniak.");
        }
        // Currency must be the single digit 1 or 2.
        if (!currency.matches("[12]")) {
            throw new IllegalArgumentException("Select Infomaniak currency 1 (CHF) or 2 (EUR).");
        }
        findTimeZone(connection.getString("timezone"));
        // The instance initialiser runs immediately, so a missing or blank token throws here,
        // before any request.
        HashMap<String, String> headers = new HashMap<String, String>() {{
            put("Accept", "application/json");
            put("key", getRequiredConnectionValue(connection, "token"));
            put("Accept-Language", language);
            put("currency", currency);
        }};
        JSONArray events = new JSONArray();
        Set<String> seenEventIds = new HashSet<>();
        long previousId = 0;
        // Offsets 0 to 100 allow up to 101 pages of 100, requested in ascending id order.
        for (int offset = 0; offset <= 100; offset++) {
            String rawEvents = fetchSchedule(TextJsonHelpers.startBuilder(baseUrl,
                "/events?limit=100&offset=").append(offset * 100).append("&sort=id").toString(), null,
                "text/xml; charset=utf-8", headers);
            JSONArray pageEvents = new JSONArray(rawEvents);
            // Fail closed instead of silently truncating.
            if (pageEvents.length() > 100 ||
                events.length() + pageEvents.length() > 10000) {
                throw new IllegalStateException(
                    "Infomaniak ignored the page limit or exceeds 10,000 events.");
            }
            for (int index = 0; index < pageEvents.length(); index++) {
                JSONObject event = pageEvents.getJSONObject(index);
                String eventId = programmeId(event, "event_id");
                long numericId = Long.parseLong(eventId);
                // Ids must strictly increase across all pages, which catches both repeats and
                // reordering between pages.
                if (!seenEventIds.add(eventId) || numericId <= previousId) {
                    throw new IllegalStateException(
                        "Infomaniak paging order changed or repeats an event. Retry the import.");
                }
                previousId = numericId;
                events.put(event);
            }
            if (pageEvents.length() < 100) {
                TimeZone timezone = findTimeZone(connection.getString("timezone"));
                JSONArray sessions = new JSONArray();
                Set<String> seenProgrammeEventIds = new HashSet<>();
                for (int index = 0; index < events.length(); index++) {
                    JSONObject event = events.getJSONObject(index);
                    String eventId = programmeId(event, "event_id");
                    if (!seenProgrammeEventIds.add(eventId)) {
                        throw new IllegalArgumentException("Infomaniak repeats an event identifier.");
                    }
                    String status = getText(event, "status");
                    // Any status other than visible or full rejects the whole import instead of
                    // skipping the event.
                    if (!"visible".equals(status) && !"full".equals(status)) {
                        throw new IllegalArgumentException("Unverified Infomaniak event status; cancelled/private events must be unpublished in Manager.");
                    }
                    JSONObject session = createScheduleFilm(
                        hashedCredentialKey("Infomaniak (Ticketing)", baseUrl, eventId),
                        getText(event, "name"));
                    session.put("synopsis", getTextOrEmpty(event, "description"));
                    JSONObject address = event.getJSONObject("address");
                    addSession(normalizeSessionDateTime(getText(event, "date"),
                        "yyyy-MM-dd HH:mm:ss", timezone), eventId,
                        getTextOrEmpty(address, "title"), "", session);
                    session.getJSONArray("session_details").getJSONObject(0).put("source_status", status);
                    sessions.put(session);
                }
                return buildOverriddenSchedule("Infomaniak (Ticketing)", sessions, overridesJson, false);
            }
        }
        throw new IllegalStateException("Infomaniak programme did not finish pagination.");
    }


    /**
     * Clamps the end to the string's length and returns "" when begin is at or past it, e.g.
     * ("abc", 1, 10) gives "bc"; a negative begin still throws.
     */
    public static String safeSubstring(String s, int begin, int end) {
        return begin >= s.length() ? "" : s.substring(begin, Math.min(end, s.length()));
    }


	/**
	 * Fetches a programme XML with charset detection, checks that it has no DTD and only the
	 * expected elements, and builds one entry per film keyed by EDI number, title and 3D flag.
	 * Performances are attached by film id, skipping films whose publication lies in the future
	 * and, when configured, other auditoriums.
	 */
	public static String importKinoTickets(JSONObject config, String overridesJson) throws IOException, NoSuchAlgorithmException, ParserConfigurationException, JSONException, SAXException {
		String urlText = config.getString("url").trim();
		String posterBase = config.optString("imageBaseUrl", "").trim();
		if (urlText.isEmpty()) {
			throw new IllegalArgumentException("Enter the complete KinoTickets Online programme XML URL supplied by Mars EDV.");
		}
		HashMap<String, String> headers = new HashMap();
		headers.put("Accept", "text/xml, application/xml");
		String xml = requestSchedule(urlText, headers, null, "text/xml; charset=utf-8", true, 20000);
		String timezone = config.getString("timezone");
		String configuredScreen = config.optString("screenId", "").trim();
		long now = System.currentTimeMillis();

		if (xml.toUpperCase(Locale.US).contains("<!DOCTYPE") || xml.toUpperCase(Locale.US).contains("<!ENTITY")) {
			throw new IllegalArgumentException("KinoTickets XML must not contain a DTD or entity declaration.");
		}
		TimeZone zone = findTimeZone(timezone);
		// An artwork directory must be http or https without credentials, query or fragment.
		if (!posterBase.isEmpty()) {
			URL base = new URL(posterBase);
			if (base.getUserInfo() != null || base.getQuery() != null || base.getRef() != null || filterHttpUrl(posterBase).isEmpty()) {
				throw new IllegalArgumentException("Enter an HTTP(S) artwork directory URL without credentials, query or fragment.");
			}
		}
		if (!configuredScreen.isEmpty() && !configuredScreen.matches("[0-9]+")) {
			throw new IllegalArgumentException("KinoTickets auditorium number must be numeric.");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (!"kinoprogramm".equals(root.getTagName())) {
			throw new IllegalArgumentException("Expected a KinoTickets kinoprogramm XML export.");
		}
		// The root may hold only these three elements, each at most once.
		requireKnownXmlFields(root, "parameter", "filmliste", "spielzeiten");
		Node filmsNode = findUniqueKinoChildElement(root, "filmliste");
		Node shows = findUniqueKinoChildElement(root, "spielzeiten");
		if (filmsNode == null || shows == null) {
			throw new IllegalArgumentException("KinoTickets export is missing its film or showtime list.");
		}
		JSONArray films = new JSONArray();
		HashMap<String, JSONObject> filmsByKey = new HashMap();
		HashSet<String> filmIds = new HashSet();
		for (Node child = filmsNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) {
			} else if (!"film".equals(child.getNodeName())) {
				throw new IllegalArgumentException("Unexpected KinoTickets film record.");
			} else {
				Element element = (Element) child;
				// Each film may only contain these fields, each at most once; anything else
				// rejects the export.
				requireKnownXmlFields(element, "film_id", "edinr", "titel", "bild", "datumab", "dauer", "fsk", "www_link", "www_linktr", "ist3d", "dbox", "atmos", "digital", "ueberlaenge", "genre_nr", "genre_pic", "genre_hint", "icon_nr", "icon_pic", "icon_hint", "reihe_nr", "reihe_hint", "inhalt", "kategorie", "genre_fdb", "veroeffentlichen_ab", "verkaufsstart_ab");
				String sourceId = requireKinoTicketsValue(element, "film_id");
				requireKinoTicketsId(sourceId);
				String title = requireKinoTicketsValue(element, "titel");
				String edi = getChildText(element, "edinr");
				String threeD = requireKinoTicketsValue(element, "ist3d");
				// && binds first: a non-numeric EDI number when present, or a 3D flag other than 0
				// or 1, rejects the film.
				if (!edi.isEmpty() && !edi.matches("[0-9]+") || !threeD.matches("[01]")) {
					throw new IllegalArgumentException("Invalid KinoTickets film identity or presentation format.");
				}
				// The id hashes the EDI number, title and 3D flag, not the film id, so the entry
				// keeps its id if the export renumbers films.
				JSONObject film = createScheduleFilm(hashedCredentialKey("KinoTickets Online (Programme XML)", urlText, new JSONArray().put(edi).put(title).put(threeD).toString()), title);
				// Two films with the same identity triple, or a repeated film id, reject the
				// export.
				if (!filmIds.add(film.getString("id")) || filmsByKey.put(sourceId, film) != null) {
					throw new IllegalArgumentException("KinoTickets repeats a film identity.");
				}
				if (filmsByKey.size() > 5000) {
					throw new IllegalArgumentException("KinoTickets exceeds 5,000 films.");
				}
				film.put("source_edi_number", edi).put("source_is_3d", "1".equals(threeD)).put("synopsis", getChildText(element, "inhalt")).put("trailer_url", getChildText(element, "www_linktr")).put("source_external_url", filterHttpUrl(getChildText(element, "www_link")));
				String runtime = getChildText(element, "dauer");
				if (!runtime.isEmpty()) {
					if (!runtime.matches("[0-9]{1,4}") || Integer.parseInt(runtime) > 1440) {
						throw new IllegalArgumentException("Invalid KinoTickets film runtime.");
					}
					film.put("featurelength", Integer.parseInt(runtime));
				}
				String fsk = getChildText(element, "fsk");
				if (!fsk.isEmpty()) {
					// Only classifications 0, 6, 12, 16 and 18 are accepted, stored with an "FSK "
					// prefix.
					if (!Arrays.asList(new String[]{"0", "6", "12", "16", "18"}).contains(fsk)) {
						throw new IllegalArgumentException("Unverified KinoTickets FSK classification.");
					}
					film.put("classification", "FSK ".concat(fsk));
				}
				String artwork = getChildText(element, "bild");
				// Absolute http or https artwork is used as is; other paths are resolved under the
				// configured directory and need that directory set.
				if (filterHttpUrl(artwork).isEmpty()) {
					// Relative artwork paths are resolved against the configured artwork directory
					if (!artwork.isEmpty() && !posterBase.isEmpty()) {
						URL resolved = new URL(new URL(posterBase.endsWith("/") ? posterBase : posterBase.concat("/")), artwork);
						checkSameOrigin(posterBase, resolved.toString());
						if (resolved.getQuery() != null || resolved.getRef() != null) {
							throw new IllegalArgumentException("Invalid KinoTickets artwork path.");
						}
						film.put("poster_url", resolved.toString());
					}
				} else {
					film.put("poster_url", artwork);
				}
				String publication = getChildText(element, "veroeffentlichen_ab");
				if (!publication.isEmpty()) {
					// Publication time is read strictly as dd.MM.yyyy HH:mm in the venue zone; a
					// future time marks the film pending.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
					dateFormat.setTimeZone(zone);
					dateFormat.setLenient(false);
					ParsePosition parsePosition = new ParsePosition(0);
					Date publicationDate = dateFormat.parse(publication, parsePosition);
					if (publicationDate == null || parsePosition.getIndex() != publication.length()) {
						throw new IllegalArgumentException("Invalid KinoTickets publication date.");
					}
					film.put("source_publication_pending", publicationDate.getTime() > now);
				}
				films.put(film);
			}
		}
		HashSet<String> sessionIds = new HashSet();
		for (Node child = shows.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) {
			} else if (!"vorstellung".equals(child.getNodeName())) {
				throw new IllegalArgumentException("Unexpected KinoTickets performance record.");
			} else {
				Element element = (Element) child;
				requireKnownXmlFields(element, "film_id", "edinr", "zeit", "vorst_nr", "res_link", "icon_nr", "icon_pic", "icon_hint", "saal_nr", "vorst_id", "preisliste");
				String sessionId = requireKinoTicketsValue(element, "vorst_nr");
				requireKinoTicketsId(sessionId);
				String screen = requireKinoTicketsValue(element, "saal_nr");
				requireKinoTicketsId(screen);
				if (!sessionIds.add(sessionId)) {
					throw new IllegalArgumentException("KinoTickets repeats a performance identifier.");
				}
				if (sessionIds.size() > 10000) {
					throw new IllegalArgumentException("KinoTickets exceeds 10,000 performances.");
				}
				String filmId = requireKinoTicketsValue(element, "film_id");
				requireKinoTicketsId(filmId);
				JSONObject film = filmsByKey.get(filmId);
				if (film == null) {
					throw new IllegalArgumentException("KinoTickets performance references a missing film.");
				}
				if (!getChildText(element, "edinr").equals(film.getString("source_edi_number"))) {
					throw new IllegalArgumentException("KinoTickets performance and film EDI identifiers disagree.");
				}
				// Pending films get no sessions, and with a screen configured only that
				// auditorium's performances are kept; the checks above still apply to skipped
				// ones.
				if (!film.optBoolean("source_publication_pending", false) && (configuredScreen.isEmpty() || configuredScreen.equals(screen))) {
					String showtime = requireKinoTicketsValue(element, "zeit");
					// The time is ten digits yyMMddHHmm prefixed with "20", e.g. "2403151930"
					// becomes 2024-03-15 19:30.
					if (!showtime.matches("[0-9]{10}")) {
						throw new IllegalArgumentException("Invalid KinoTickets performance timestamp.");
					}
					addSession(normalizeSessionDateTime("20".concat(showtime), "yyyyMMddHHmm", zone), sessionId, "Screen ".concat(screen), getChildText(element, "res_link"), film);
					JSONArray details = film.getJSONArray("session_details");
					details.getJSONObject(details.length() - 1).put("source_screen_id", screen);
				}
			}
		}
		return buildOverriddenSchedule("KinoTickets Online (Programme XML)", films, overridesJson, false);
	}



	/**
	 * Reports parse counts: distinct programmes, stored sessions and ignored non-blank lines.
	 */
	public static JSONObject toSummary(CounterMap result) throws JSONException {
		return new JSONObject().put("ok", true).put("films", result.entries.size()).put("sessions", result.hitCount).put("ignoredLines", result.missCount);
	}

	/**
	 * Validates ids and token, fetches ticketings and event dates filtered to one contract and
	 * selling device, and keeps dated, non-cancelled ticketings with approved contracts. Open or
	 * closed general-public dates attach to those ticketings as sessions.
	 */
	public static String importMapado(JSONObject config, String overridesJson) throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException, JSONException {
		String baseUrl = config.getString("url").trim().replaceAll("/+$", "");
		URL base = new URL(baseUrl);
		if (base.getQuery() != null || base.getRef() != null) {
			throw new IllegalArgumentException("Enter a Mapado API base URL without a query or fragment.");
		}
		String contractId = config.getString("contractId");
		if (!contractId.matches("[1-9][0-9]*")) {
			throw new IllegalArgumentException("Enter a positive numeric Mapado identifier.");
		}
		String sellingDeviceId = config.getString("sellingDeviceId");
		if (!sellingDeviceId.matches("[1-9][0-9]*")) {
			throw new IllegalArgumentException("Enter a positive numeric Mapado identifier.");
		}
		String token = config.getString("token").trim();
		// The token becomes a header value, so line breaks in it are rejected.
		if (token.isEmpty() || token.contains("\r") || token.contains("\n")) {
			throw new IllegalArgumentException("Enter your Mapado API token.");
		}
		HashMap<String, String> headers = new HashMap();
		headers.put("Authorization", "Bearer ".concat(token));
		headers.put("Accept", "application/ld+json");
		// Contract and selling device are passed as encoded IRI paths, matching how the service
		// identifies them.
		String contractFilter = "&contract=" + URLEncoder.encode("/v1/contracts/".concat(contractId), "UTF-8") + "&sellingDevice=" + URLEncoder.encode("/v1/selling_devices/".concat(sellingDeviceId), "UTF-8");
		String ticketingFields = "&fields=" + URLEncoder.encode("@id,title,type,contract,description,venueName,imageList,availabilityStatus", "UTF-8");
		String eventDateFields = "&fields=" + URLEncoder.encode("@id,ticketing,startDate,status,type,availabilityStatus,seatingName", "UTF-8");
		JSONArray ticketings = fetchMapadoProgramme(baseUrl, "/ticketings", contractFilter + ticketingFields, headers);
		JSONArray dates = fetchMapadoProgramme(baseUrl, "/event_dates", contractFilter + eventDateFields, headers);
		JSONArray films = new JSONArray();
		HashMap<String, JSONObject> filmsById = new HashMap();
		HashSet<String> ticketingIds = new HashSet();
		for (int index = 0; index < ticketings.length(); index++) {
			JSONObject ticketing = ticketings.getJSONObject(index);
			String sourceId = extractMapadoId(ticketing.getString("@id"), baseUrl, "/ticketings");
			if (!ticketingIds.add(sourceId)) {
				throw new IllegalArgumentException("Mapado repeats a ticketing identifier.");
			}
			if (!contractId.equals(extractMapadoId(ticketing.getString("contract"), baseUrl, "/contracts"))) {
				throw new IllegalArgumentException("Mapado returned a different venue contract.");
			}
			String type = ticketing.getString("type");
			String availability = ticketing.getString("availabilityStatus");
			// Unknown types or availability states reject the import rather than being guessed at.
			if (!new HashSet(Arrays.asList("dated_events", "undated_event", "offer")).contains(type) || !new HashSet(Arrays.asList("onSale", "soldOut", "soldOutOnline", "pastOrClosed", "contractNotApproved", "noTicketPrice", "onHold", "other", "cancelled")).contains(availability)) {
				throw new IllegalArgumentException("Unverified Mapado ticketing state.");
			}
			if ("dated_events".equals(type) && !"cancelled".equals(availability) && !"contractNotApproved".equals(availability)) {
				JSONObject film = createScheduleFilm(hashedCredentialKey("Mapado", baseUrl + "|" + contractId, sourceId), ticketing.getString("title"));
				film.put("synopsis", ticketing.isNull("description") ? "" : ticketing.getString("description")).put("source_availability_status", availability);
				JSONArray images = ticketing.optJSONArray("imageList");
				if (images != null) {
					for (int imageIndex = 0; imageIndex < images.length(); imageIndex++) {
						String image = filterHttpUrl(images.getString(imageIndex));
						if (!image.isEmpty()) {
							film.put("poster_url", image);
							break;
						}
					}
				}
				film.put("source_venue_name", ticketing.isNull("venueName") ? "" : ticketing.getString("venueName"));
				filmsById.put(sourceId, film);
				films.put(film);
			}
		}
		HashSet<String> dateIds = new HashSet();
		for (int dateIndex = 0; dateIndex < dates.length(); dateIndex++) {
			JSONObject eventDate = dates.getJSONObject(dateIndex);
			String sessionId = extractMapadoId(eventDate.getString("@id"), baseUrl, "/event_dates");
			if (!dateIds.add(sessionId)) {
				throw new IllegalArgumentException("Mapado repeats a performance identifier.");
			}
			String status = eventDate.getString("status");
			String performanceType = eventDate.getString("type");
			if (!new HashSet(Arrays.asList("opened", "closed", "draft", "cancelled")).contains(status) || !new HashSet(Arrays.asList("general_public", "school", "business", "other")).contains(performanceType)) {
				throw new IllegalArgumentException("Unverified Mapado performance state.");
			}
			if (!"draft".equals(status) && !"cancelled".equals(status) && "general_public".equals(performanceType)) {
				String ticketingId = extractMapadoId(eventDate.getString("ticketing"), baseUrl, "/ticketings");
				// A date must reference a known ticketing even if that ticketing was not
				// converted.
				if (!ticketingIds.contains(ticketingId)) {
					throw new IllegalArgumentException("Mapado performance references a missing ticketing.");
				}
				JSONObject film = filmsById.get(ticketingId);
				if (film != null) {
					if (!eventDate.has("startDate")) {
						throw new IllegalArgumentException("Mapado performance is missing its start field.");
					}
					// A start that is present but null is skipped quietly; a missing start key
					// rejects above.
					if (!eventDate.isNull("startDate")) {
						addSession(formatTimestamp(eventDate.getString("startDate")), sessionId, film.getString("source_venue_name"), "", film);
						JSONArray details = film.getJSONArray("session_details");
						details.getJSONObject(details.length() - 1).put("source_status", status).put("source_selling_device_id", sellingDeviceId).put("seating_name", eventDate.isNull("seatingName") ? "" : eventDate.getString("seatingName"));
					}
				}
			}
		}
		return buildOverriddenSchedule("Mapado", films, overridesJson, false);
	}

	/**
	 * Downloads over FTP and parses, returning only the counts from toSummary.
	 */
	public static JSONObject fetchSummary(String host, int port, String user, String password, String path, boolean tapos) throws IOException, JSONException {
		return toSummary(ScheduleFeeds.parseBload(ScheduleFeeds.readBloadFromFtp(host, port, user, password, path), tapos));
	}

	/**
	 * Requires the five account values, obtains a token, fetches chain films and site showtimes,
	 * and merges them by film id through mergeFilmSchedule with saved overrides.
	 */
	public static String importMovieXchange(AppSettings persistent) throws IOException, JSONException {
		requireText(persistent.getPrefString("MxUsername", ""), "movieXchange username");
		requireText(persistent.getPrefString("MxPassword", ""), "movieXchange password");
		requireText(persistent.getPrefString("MxClientSecret", ""), "movieXchange client secret");
		requireText(persistent.getPrefString("MxCinemaChainId", ""), "movieXchange cinema-chain ID");
		requireText(persistent.getPrefString("MxSiteId", ""), "movieXchange site ID");
		String accessToken = requestAccessToken(persistent.getPrefString("MxAuthUrl", "https://auth.moviexchange.com/connect/token"), persistent.getPrefString("MxClientId", "YOUR_CLIENT_ID"), persistent.getPrefString("MxUsername", ""), persistent.getPrefString("MxPassword", ""), persistent.getPrefString("MxClientSecret", ""));
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer ".concat(accessToken));
		headers.put("MX-Api-Client-Secret", persistent.getPrefString("MxClientSecret", ""));
		String baseUrl = persistent.getPrefString("MxApiUrl", "https://api.moviexchange.com") + "/mxs/reference-data/v1";
		Object filmsJson = ScheduleFeeds.fetchJson(baseUrl + "/cinema-chains/" + encodeQueryValue(persistent.getPrefString("MxCinemaChainId", "")) + "/films", "movieXchange", headers);
		Object showtimesJson = ScheduleFeeds.fetchJson(baseUrl + "/sites/" + encodeQueryValue(persistent.getPrefString("MxSiteId", "")) + "/showtimes", "movieXchange", headers);
		// Responses may be bare arrays or objects holding films, data or items; selectArray picks
		// whichever is present.
		return ScheduleFeeds.mergeFilmSchedule("movieXchange", ScheduleFeeds.selectArray(filmsJson, "films", "data", "items"), ScheduleFeeds.selectArray(showtimesJson, "showtimes", "data", "items"), persistent.getExternalOverrides());
	}

	/**
	 * Downloads over HTTP and parses, returning only the counts.
	 */
	public static JSONObject parseSummary(String url, boolean tapos) throws IOException, JSONException {
		return ScheduleFeeds.toSummary(ScheduleFeeds.parseBload(ScheduleFeeds.readBloadFromUrl(url), tapos));
	}

	/**
	 * Obtains a token with no client secret, fetches the site's films, then showtimes for 14
	 * business dates starting today, and merges them by film id.
	 */
	public static String importVista(AppSettings persistent) throws IOException, JSONException {
		requireText(persistent.getPrefString("VistaUsername", ""), "Vista username");
		requireText(persistent.getPrefString("VistaPassword", ""), "Vista password");
		requireText(persistent.getPrefString("VistaSiteId", ""), "Vista site ID");
		String accessToken = requestAccessToken(persistent.getPrefString("VistaAuthUrl", "https://auth.sandbox.vista.co/connect/token"), persistent.getPrefString("VistaClientId", "YOUR_CLIENT_ID"), persistent.getPrefString("VistaUsername", ""), persistent.getPrefString("VistaPassword", ""), "");
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer ".concat(accessToken));
		if (!persistent.getPrefString("VistaRegionCode", "").isEmpty()) {
			headers.put("Connect-Region-Code", persistent.getPrefString("VistaRegionCode", ""));
		}
		String baseUrl = persistent.getPrefString("VistaApiUrl", "https://api.sandbox.vista.co");
		Object filmsJson = ScheduleFeeds.fetchJson(baseUrl + "/ocapi/v1/sites/" + encodeQueryValue(persistent.getPrefString("VistaSiteId", "")) + "/films", "Vista", headers);
		// Non-object responses are wrapped under "data" so the array lookup still finds them
		JSONObject filmsObject;
		if (!(filmsJson instanceof JSONObject)) {
			filmsObject = new JSONObject();
			filmsObject.put("data", filmsJson);
		} else {
			filmsObject = (JSONObject) filmsJson;
		}
		// The wrapped object lets selectArray find a bare array under data.
		JSONArray films = ScheduleFeeds.selectArray(filmsObject, "films", "data", "items");
		JSONArray showtimes = new JSONArray();
		// Dates start from today in the device's zone, and the formatter also uses the default
		// zone, so both agree.
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (int dayIndex = 0; dayIndex < 14; dayIndex++) {
			Object dayJson = ScheduleFeeds.fetchJson(baseUrl + "/ocapi/v1/showtimes/by-business-date/" + dateFormat.format(calendar.getTime()) + "?siteIds=" + encodeQueryValue(persistent.getPrefString("VistaSiteId", "")), "Vista", headers);
			JSONObject dayObject;
			if (!(dayJson instanceof JSONObject)) {
				dayObject = new JSONObject();
				dayObject.put("data", dayJson);
			} else {
				dayObject = (JSONObject) dayJson;
			}
			JSONArray value = ScheduleFeeds.selectArray(dayObject, "showtimes", "data", "items");
			for (int i = 0; i < value.length(); i++) {
				showtimes.put(value.opt(i));
			}
			// Each pass advances one day, rolling over months and years.
			calendar.add(Calendar.DATE, 1);
		}
		return ScheduleFeeds.mergeFilmSchedule("Vista", films, showtimes, persistent.getExternalOverrides());
	}
	/**
	 * Returns the value only when it is a JSON string; a missing key throws JSONException and a
	 * number or null throws IllegalArgumentException.
	 */
	public static String getText(JSONObject item, String name) throws JSONException {
		Object value = item.get(name);
		if (!(value instanceof String)) {
			throw new IllegalArgumentException("Invalid programme ".concat(name) + ": expected text.");
		}
		return (String) value;
	}
	/**
	 * Exact alarms count as restricted only on SDK 31 and later. Battery optimisation counts only
	 * when the platform's auto power modes flag is true, or cannot be read. Every other kind
	 * counts as restricted.
	 */
	public static boolean isUnrestricted(Context context, String permissionType) {
		if ("exact-alarm".equals(permissionType)) {
			return Build.VERSION.SDK_INT >= 31;
		}
		if (!"battery".equals(permissionType)) {
			return true;
		}
		Resources resources = context.getResources();
		// getIdentifier returns 0 when the platform has no such resource, which leaves battery
		// treated as applicable.
		int identity = resources.getIdentifier("config_enableAutoPowerModes", "bool", "android");
		if (identity != 0) {
			try {
				if (!resources.getBoolean(identity)) {
					return false;
				}
			} catch (Resources.NotFoundException ignored) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Maps records by positive numeric id, rejecting lists over 10,000, records of another cinema
	 * and repeated ids.
	 */
	public static HashMap<String, JSONObject> indexById(JSONArray array, String cinemaId) throws JSONException {
		if (array.length() > 10000) {
			throw new IllegalArgumentException("Ciné Office list exceeds 10,000 records.");
		}
		HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject value = array.getJSONObject(i);

			if (!cinemaId.equals(getText(value, "cinemaid"))) {
				throw new IllegalArgumentException("Ciné Office returned another cinema. Check the account scope.");
			}
			if (map.put(programmeId(value, "id"), value) != null) {
				throw new IllegalArgumentException("Ciné Office repeats a record ID.");
			}
		}
		return map;
	}

	/**
	 * Trimmed text of the single named child, or "" when absent; a repeated child throws.
	 */
	public static String getNestedText(Element element, String childName) {
		Node child = findUniqueChildElement(element, childName);
		return child == null ? "" : child.getTextContent().trim();
	}
	/**
	 * Returns an array as is; for an object, returns the first candidate key holding an array, or
	 * an empty array. Any other value fails the cast.
	 */
	public static JSONArray selectArray(Object json, String... candidateKeys) {
		if (json instanceof JSONArray) {
			return (JSONArray) json;
		}
		JSONObject jsonObj = (JSONObject) json;
		for (String key : candidateKeys) {
			JSONArray array = jsonObj.optJSONArray(key);
			if (array != null) return array;
		}
		return new JSONArray();
	}


	/**
	 * Parses a timestamp with an offset and writes the instant as wall time in the device's
	 * default zone, without an offset, e.g. "2024-03-15T09:30:00Z" on a UTC+10 device gives
	 * "2024-03-15T19:30:00".
	 */
	public static String formatTimestamp(String text) {
		Date timestamp = new Date(parseSessionStartMillis(text));
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(timestamp);
	}

	/**
	 * Trimmed text of the single named child, "" when absent, throwing if it repeats.
	 */
	public static String getChildText(Element element, String childName) {
		Node child = findUniqueKinoChildElement(element, childName);
		return child == null ? "" : child.getTextContent().trim();
	}

	/**
	 * Requires a string url with http or https and no credentials, query or fragment; trailing
	 * slashes are removed before the check.
	 */
	public static String normalizeBaseUrl(JSONObject programme) throws MalformedURLException, JSONException {
		String urlString = getText(programme, "url").trim().replaceAll("/+$", "");
		URL url = new URL(urlString);
		if (!"https".equals(url.getProtocol()) && !"http".equals(url.getProtocol()) || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) {
			throw new IllegalArgumentException("Enter the API base URL without credentials, query parameters or a fragment.");
		}
		return urlString;
	}

/**
 * Static helpers for ticketing feeds, adverts, XML/JSON parsing and Android settings reporting.
 */

    public static long parseSessionStartMillis(String timestamp) {
        // Returns epoch milliseconds for an ISO 8601 time carrying Z or a numeric offset, with or
        // without seconds and with three-digit fractions. Anything else, including trailing text,
        // throws.
        if (timestamp == null) {
            throw new IllegalArgumentException("Session start is missing.");
        }
        // Z becomes +0000 and a colon offset loses its colon, e.g. "+10:00" becomes "+1000", the
        // form the Z pattern letter reads.
        String normalised = timestamp
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mmZ"
        };
        for (String pattern : patterns) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = parser.parse(normalised, position);
            // The whole string must be consumed, so "2024-03-15T19:30:00+1000x" is rejected.
            if (parsed != null && position.getIndex() == normalised.length()) {
                return parsed.getTime();
            }
        }
        throw new IllegalArgumentException("Session start must include an ISO 8601 timezone offset.");
    }

    /** Read the first matching direct child element's text content. */
    public static String getFirstChildText(Element element, String childName) {
        // Only the first match is used; repeated children are ignored here, unlike the unique
        // lookups.
        Element child = findFirstChildElement(element, childName);
        return child == null ? "" : child.getTextContent().trim();
    }

    /** Basic-auth header value for the given credentials. */
    public static String basicAuthHeader(String username, String password) {
        // Encodes "username:password" as UTF-8 base64 by hand, e.g. "a:b" gives "Basic YTpi".
        byte[] bytes = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder result = new StringBuilder("Basic ");
        // Each pass packs up to three bytes into a 24-bit value and emits four characters, padding
        // with "=" when the last group is short, e.g. "ab" ends "YWI=".
        for (int index = 0; index < bytes.length; index += 3) {
            int value = (bytes[index] & 0xff) << 16;
            if (index + 1 < bytes.length) {
                value |= (bytes[index + 1] & 0xff) << 8;
            }
            if (index + 2 < bytes.length) {
                value |= bytes[index + 2] & 0xff;
            }
            result.append(alphabet.charAt((value >>> 18) & 0x3f));
            result.append(alphabet.charAt((value >>> 12) & 0x3f));
            result.append(index + 1 < bytes.length ? alphabet.charAt((value >>> 6) & 0x3f) : '=');
            result.append(index + 2 < bytes.length ? alphabet.charAt(value & 0x3f) : '=');
        }
        return result.toString();
    }

    /**
     * Accepts only integral Numbers with no leading zero and returns their long value; strings,
     * decimals and negatives throw.
     */
    public static long parseSiriusTimestamp(Object value) {
        if (!(value instanceof Number) || !value.toString().matches("0|[1-9][0-9]*")) {
            throw new IllegalArgumentException("Sirius timestamp or message code must be an integer.");
        }
        return Long.parseLong(value.toString());
    }

    /**
     * Parses a comma list of distinct codes from 0 to 9999; empty input returns an empty set only
     * when allowEmpty, otherwise its single empty item fails. e.g. "1, 2,2" throws on the repeat.
     */
    public static HashSet parseSiriusMessageCodes(String value, boolean allowEmpty) {
        HashSet<Integer> result = new HashSet<Integer>();
        String trimmed = value.trim();
        if (trimmed.isEmpty() && allowEmpty) {
            return result;
        }
        for (String item : value.split(",", -1)) {
            item = item.trim();
            if (!item.matches("0|[1-9][0-9]{0,3}") || !result.add(Integer.parseInt(item))) {
                throw new IllegalArgumentException("Enter unique Sirius message codes as non-negative integers.");
            }
        }
        return result;
    }

    /** Convert Billeto Unix seconds (up to 9999-12-31T23:59:59Z) into a UTC ISO 8601 timestamp. */
    public static String formatBilletoTimestamp(String seconds) {
        if (!seconds.matches("[0-9]{1,12}")) {
            throw new IllegalArgumentException("Invalid Billeto Unix-seconds timestamp.");
        }
        long value = Long.parseLong(seconds);
        // 253402300799 is the last second of 9999-12-31 UTC.
        if (value > 253402300799L) {
            throw new IllegalArgumentException("Invalid Billeto Unix-seconds timestamp.");
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The UTC text is reparsed by formatTimestamp, so the result is wall time in the device's
        // zone.
        return formatTimestamp(format.format(new Date(value * 1000L)));
    }

    /** Parse a schedule date/time in the venue timezone and format it as a local ISO timestamp. */
    public static String normalizeSessionDateTime(String value, String pattern, TimeZone zone) {
        // Parsing is strict and must consume the whole value, e.g. "202402301930" (30 February) is
        // rejected; the result is written in the device's default zone.
        SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
        parser.setTimeZone(zone);
        parser.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = parser.parse(value, position);
        if (parsed == null || position.getIndex() != value.length()) {
            throw new IllegalArgumentException("Invalid session date/time in the schedule.");
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(parsed);
    }

    /**
     * Returns the zone only for an exact id match; unlike TimeZone.getTimeZone, which falls back
     * to GMT for an unknown id, a typo throws here.
     */
    public static TimeZone findTimeZone(String identifier) {
        for (String available : TimeZone.getAvailableIDs()) {
            if (available.equals(identifier)) {
                return TimeZone.getTimeZone(available);
            }
        }
        throw new IllegalArgumentException("Enter a valid venue timezone, such as Australia/Melbourne.");
    }

    /**
     * Sends one FTP command ending in CRLF as ISO-8859-1 and flushes it immediately, since the
     * reply is read next.
     */
    public static void writeLine(OutputStream output, String line) throws IOException {
        output.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }

    /**
     * Queries the media lookup with the film's id, title and optional IMDb and TMDb ids, and
     * validates media URLs only when the reply says found. The title prefers dcine_title, then
     * veezi_title, then title.
     */
    public static JSONObject lookupFilmMetadata(String lookupUrl, String token, JSONObject film)
            throws UnsupportedEncodingException {
        String separator = lookupUrl.contains("?") ? "&" : "?";
        String title = film.optString("dcine_title", film.optString("veezi_title", film.optString("title", ""))).trim();
        String url = lookupUrl + separator + "veeziFilmId=" + encodeQueryValue(film.optString("id", ""))
                + "&title=" + encodeQueryValue(title)
                + "&imdbId=" + encodeQueryValue(film.optString("imdb_id", ""))
                + "&tmdbId=" + encodeQueryValue(film.optString("tmdb_id", ""));
        JSONObject response = requestDcineMediaJson(url, token);
        if (!response.optBoolean("found", false)) return response;
        validateMediaUrl(response.optJSONObject("poster"), "poster", false);
        validateMediaUrl(response.optJSONObject("trailer"), "trailer", true);
        JSONArray trailers = response.optJSONArray("trailers");
        if (trailers != null) for (int i = 0; i < trailers.length(); i++) {
            validateMediaUrl(trailers.optJSONObject(i), "trailer", true);
        }
        return response;
    }

    public static void validateMediaUrl(JSONObject media, String kind, boolean trailer) {
        if (media == null) return;
        String maybeUrl = media.optString("downloadUrl", media.optString("url", ""));
        if (!maybeUrl.toLowerCase().matches("^https?://.+")) {
            throw new IllegalStateException(TextJsonHelpers.concat3("d-cine ", kind, " URL must use HTTP or HTTPS."));
        }
        if (trailer && !maybeUrl.toLowerCase().matches(".*\\.(mp4|m4v|webm)(\\?.*)?$")) {
            throw new IllegalStateException("d-cine trailer must be a direct video URL.");
        }
    }

    /**
     * Trimmed text of the single child, with a literal "none" in any case read as ""; a repeated
     * child throws.
     */
    public static String getChildTextOrEmpty(Element element, String childName) {
        Element child = findUniqueTaposChildElement(element, childName);
        String raw = child == null ? "" : child.getTextContent().trim();
        return "none".equalsIgnoreCase(raw) ? "" : raw;
    }

    /**
     * Returns the single named element child or null, throwing on a second one.
     */
    public static Element findUniqueTaposChildElement(Element element, String childName) {
        Element found = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && childName.equals(child.getNodeName())) {
                if (found != null) throw new IllegalArgumentException(
                        TextJsonHelpers.concat3("TaPOS repeats an XML field: ", childName, "."));
                found = (Element) child;
            }
        }
        return found;
    }

    /**
     * Same lookup as the other unique finders; only the error message differs.
     */
    public static Element findUniqueChildElement(Element element, String childName) {
        Element found = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && childName.equals(child.getNodeName())) {
                if (found != null) throw new IllegalArgumentException("Billeto repeats an XML field.");
                found = (Element) child;
            }
        }
        return found;
    }

    public static Element findUniqueKinoChildElement(Element element, String childName) {
        Element found = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && childName.equals(child.getNodeName())) {
                if (found != null) throw new IllegalArgumentException("KinoTickets repeats an XML field.");
                found = (Element) child;
            }
        }
        return found;
    }

    /**
     * Returns the first direct child element with the name, or null; deeper descendants are not
     * searched.
     */
    public static Element findFirstChildElement(Element element, String childName) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && childName.equals(child.getNodeName())) return (Element) child;
        }
        return null;
    }

    public static boolean isUrlAdvert(JSONObject advert) {
        return "url".equals(advert.optString("kind"));
    }

    /**
     * Non-URL adverts pass untouched; URL adverts must be posters with a name and a valid page
     * URL, both stored back trimmed.
     */
    public static void validateUrlAdvert(JSONObject advert) throws JSONException {
        if (!isUrlAdvert(advert)) return;
        if (!"poster".equals(advert.optString("type"))) {
            throw new IllegalArgumentException("URL adverts must be poster adverts.");
        }
        String description = advert.optString("name").trim();
        if (description.isEmpty()) {
            throw new IllegalArgumentException("Enter a name/description for the URL poster.");
        }
        advert.put("name", description).put("pageUrl", validateWebPageUrl(advert.optString("pageUrl")));
    }

    public static MovieInfo buildAdvertEntry(JSONObject advert) throws JSONException {
        validateUrlAdvert(advert);
        // The weight defaults to 50 and is capped at 100 but not floored; the title is "CS_AD_"
        // plus the advert id.
        return new MovieInfo(new JSONObject()
                .put("title", "CS_AD_" + advert.getString("id"))
                .put("displayTitle", advert.optString("name", "Advertisement"))
                .put("advert_page_url", isUrlAdvert(advert) ? advert.getString("pageUrl") : "")
                .put("enabled", true)
                .put("manualWeight", Math.min(100, advert.optInt("weight", 50)))
                .put("sessionlist", new JSONArray()));
    }

    /**
     * Reports, for each of the four settings kinds, whether it applies, whether a screen can be
     * opened, and a note for the user.
     */
    public static JSONObject getAndroidSettingsCapabilities(Context context) {
        JSONObject capabilities = new JSONObject();
        try {
            for (String name : new String[]{"overlay", "battery", "exact-alarm", "display"}) {
                boolean applicable = isUnrestricted(context, name);
                boolean available = buildSettingsIntent(context, name) != null;
                String detail;
                if (!applicable)
                    detail = "battery".equals(name)
                            ? "Android idle energy optimization is disabled on this player; no exemption is needed."
                            : "This Android version does not require special access for exact alarms.";
                else
                    detail = !available
                            ? "This Android firmware does not provide this settings screen. Review the TV's app or device settings manually."
                            : "";
                capabilities.put(
                        name,
                        new JSONObject()
                                .put("applicable", applicable)
                                .put("settingsAvailable", available)
                                .put("detail", detail));
            }
            return capabilities;
        } catch (JSONException e) {
            throw new IllegalStateException("Could not report Android settings capabilities", e);
        }
    }

    /**
     * Resolves the intent to a default activity and pins that component, rejecting disabled,
     * unexported or stub targets. NEW_TASK is needed when the intent is started from a
     * non-activity context.
     */
    public static Intent resolveLaunchIntent(Context context, Intent intent) {
        ResolveInfo target = context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (target == null
                || target.activityInfo == null
                || !target.activityInfo.enabled
                || !target.activityInfo.exported
                || "com.android.tv.settings.EmptyStubActivity".equals(target.activityInfo.name)
        ) return null;
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Pages through a JSON-LD collection 30 items at a time, up to 100 pages, requiring a stable
     * total of at most 3,000 and unique member ids. Ends when there is no next link and the count
     * matches the total.
     */
    public static JSONArray fetchMapadoProgramme(String host, String path, String query, HashMap headers)
            throws MalformedURLException, JSONException {
        JSONArray all = new JSONArray();
        HashSet<String> ids = new HashSet<String>();
        long expected = -1;
        for (int page = 1; page <= 100; page++) {
            String url = host + path + "?pagination=true&itemsPerPage=30&page=" + page + query;
            JSONObject collection = fetchCheckedSchedule(url, headers);
            String collectionType = collection.getString("@type");
            if (!"hydra:Collection".equals(collectionType)
                    && !"hydra:PagedCollection".equals(collectionType))
                throw new IllegalArgumentException("Expected a Mapado JSON-LD collection.");
            String totalText = collection.get("hydra:totalItems").toString();
            if (!totalText.matches("[0-9]+")) throw new IllegalArgumentException("Invalid Mapado collection count.");
            long total = Long.parseLong(totalText);
            if (total > 3000 || expected >= 0 && expected != total)
                throw new IllegalStateException(
                        "Mapado collection changed or exceeds 3,000 records. Retry or narrow the selling device.");
            expected = total;
            JSONArray members = collection.getJSONArray("hydra:member");
            if (members.length() > 30) throw new IllegalStateException("Mapado ignored the requested page size.");
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                if (!ids.add(extractMapadoId(member.getString("@id"), host, path)))
                    throw new IllegalStateException("Mapado repeats a collection identifier.");
                all.put(member);
            }
            JSONObject view = collection.optJSONObject("hydra:view");
            String next = view == null ? "" : view.optString("hydra:next", "");
            if (next.isEmpty()) {
                if (all.length() != expected)
                    throw new IllegalStateException("Mapado returned an incomplete programme.");
                return all;
            }
            URL nextUrl = new URL(new URL(url), next);
            checkSameOrigin(host, nextUrl.toString());
            // The next link, resolved against this page, must keep the origin and path, have no
            // fragment and request page + 1, and the current page must be non-empty with items
            // still missing.
            if (!nextUrl.getPath().equals(new URL(host + path).getPath())
                    || nextUrl.getRef() != null
                    || !Pattern.compile("(?:^|&)page=" + (page + 1) + "(?:&|$)")
                    .matcher(nextUrl.getQuery() == null ? "" : nextUrl.getQuery()).find()
                    || members.length() == 0 || all.length() >= expected)
                throw new IllegalStateException("Invalid Mapado pagination.");
        }
        throw new IllegalStateException("Mapado programme exceeds 100 pages.");
    }

    /**
     * Follows next links from pageUrl, staying on the host's origin and the first page's path,
     * visiting at most 100 distinct pages. Each reply needs data and links.next, and resource ids
     * must not repeat.
     */
    public static JSONArray fetchAllTicketSourcePages(String host, String pageUrl, HashMap headers)
            throws MalformedURLException, JSONException {
        HashSet<String> visitedPages = new HashSet<String>();
        HashSet<String> resourceIds = new HashSet<String>();
        String requiredPath = new URL(pageUrl).getPath();
        JSONArray combined = new JSONArray();
        while (!pageUrl.isEmpty()) {
            checkSameOrigin(host, pageUrl);
            if (!requiredPath.equals(new URL(pageUrl).getPath()))
                throw new IllegalArgumentException("TicketSource pagination changed the resource collection.");
            if (!visitedPages.add(pageUrl) || visitedPages.size() > 100)
                throw new IllegalStateException("TicketSource pagination is incomplete or repeats a page.");
            JSONObject response = fetchCheckedSchedule(pageUrl, headers);
            JSONArray data = response.optJSONArray("data");
            JSONObject links = response.optJSONObject("links");
            if (data == null || links == null || !links.has("next"))
                throw new IllegalArgumentException("Expected TicketSource data and pagination links.");
            for (int index = 0; index < data.length(); index++) {
                JSONObject resource = data.getJSONObject(index);
                if (!resourceIds.add(resource.getString("id")))
                    throw new IllegalStateException("TicketSource repeated a resource during pagination.");
                combined.put(resource);
            }
            String next = links.isNull("next") ? "" : links.getString("next");
            if (next.isEmpty()) return combined;
            // Relative next links resolve against the current page.
            pageUrl = new URL(new URL(pageUrl), next).toExternalForm();
        }
        return combined;
    }

    /**
     * Returns null for a blank id; otherwise hashes a namespaced, lower-cased, trimmed id with
     * SHA-256 to 64 hex characters, so the same device always gives the same value.
     */
    public static String deviceIdHash(String deviceId)
            throws NoSuchAlgorithmException {
        if (deviceId == null || deviceId.trim().isEmpty()) return null;
        String input = "au.net.dorledor.cinemasign:device-id:v1:"
                + deviceId.trim().toLowerCase(Locale.ROOT);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(64);
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    /**
     * Returns the first non-blank string among the keys, or the first url, uri or href inside an
     * object value; "" when none.
     */
    public static String getFirstUrlValue(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value instanceof String && !((String) value).trim().isEmpty())
                return (String) value;
            if (value instanceof JSONObject) {
                String nested = firstNonEmptyString(
                        (JSONObject) value, "url", "uri", "href");
                if (!nested.isEmpty()) return nested;
            }
        }
        return "";
    }

    /**
     * Returns the preferred language's text if non-blank, otherwise the first non-blank text in
     * alphabetical language order; when none exists it throws if required and returns ""
     * otherwise.
     */
    public static String getFirstTranslatedTitle(
            JSONObject titles, String preferredLanguage, boolean required)
            throws JSONException {
        String preferred = getTextOrEmpty(titles, preferredLanguage);
        if (!preferred.trim().isEmpty()) return preferred;
        TreeSet<String> languages = new TreeSet<String>();
        for (Iterator<String> iterator = titles.keys(); iterator.hasNext(); )
            languages.add(iterator.next());
        for (String language : languages) {
            String candidate = getTextOrEmpty(titles, language);
            if (!candidate.trim().isEmpty()) return candidate;
        }
        if (required)
            throw new IllegalArgumentException("Eventfrog event has no translated title.");
        return "";
    }

    public static void copyChangedField(String key, String sourceKey, JSONObject patch,
                                        JSONObject source) throws JSONException {
        // Missing keys read as "". A field absent from both sides is skipped, and one present only
        // under sourceKey puts "".
        if (!source.optString(key).equals(source.optString(sourceKey)))
            patch.put(key, source.optString(key));
    }

    /**
     * Returns the first non-empty URL flagged primary among items of the kind and role (compared
     * without case), else the first such URL, else "".
     */
    public static String findPrimaryUrl(JSONArray urls, String kind, String role) {
        String fallback = "";
        for (int index = 0; urls != null && index < urls.length(); index++) {
            JSONObject item = urls.optJSONObject(index);
            if (item == null || !kind.equalsIgnoreCase(item.optString(
                    "kind", ""))) continue;
            if (!role.equalsIgnoreCase(item.optString(
                    "role", ""))) continue;
            String candidate = item.optString("url", "").trim();
            if (candidate.isEmpty()) continue;
            if (item.optBoolean("primary", false)) return candidate;
            if (fallback.isEmpty()) fallback = candidate;
        }
        return fallback;
    }

    public static String getFirstValidUrl(JSONObject value, String key)
            throws JSONException {
        if (value.isNull(key)) return "";
        JSONArray urls = value.getJSONArray(key);
        for (int index = 0; index < urls.length(); index++) {
            String url = getText(urls.getJSONObject(
                    index), "url");
            if (!filterHttpUrl(url).isEmpty()) return url;
        }
        return "";
    }


    /**
     * Applies saved overrides to freshly imported entries: sessions are sorted and de-duplicated,
     * source_ copies are recorded, and override values replace defaults. Entries with no sessions
     * are dropped unless includeEmpty, an overridden list or a coming-soon override keeps them.
     */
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
            // Sorting is textual, which matches time order for times in the same ISO format.
            TreeSet<String> sortedSessions = new TreeSet<>();
            for (int sessionIndex = 0; sessionIndex < sourceSessions.length(); sessionIndex++) {
                sortedSessions.add(sourceSessions.getString(sessionIndex));
            }
            JSONArray automaticSessions = new JSONArray();
            for (String session : sortedSessions) {
                automaticSessions.put(session);
            }
            boolean sessionsOverridden = override != null && override.optBoolean("sessionlistOverridden", false);
            if (!includeEmpty && automaticSessions.length() == 0 && !sessionsOverridden
                && !(override != null && override.optBoolean("comingSoon", false))) {
            continue;
            }
            // A copy through its JSON text, so the source entry is not changed.
            JSONObject film = new JSONObject(sourceFilm.toString());
            film.put("source", source);
            String[] fields = {"title", "classification", "poster_url", "trailer_url"};
            for (String field : fields) {
                String sourceValue = sourceFilm.optString(field, "");
                // URL fields keep only http and https values before becoming the source copy and
                // default.
                if (field.endsWith("_url")) {
                    sourceValue = filterHttpUrl(sourceValue);
                }
                film.put("source_" + field, sourceValue);
                // Only direct video files are usable as trailers.
                String defaultValue = "trailer_url".equals(field)
                        && !sourceValue.toLowerCase(Locale.US).split("[?#]", 2)[0]
                                .matches(".*\\.(mp4|m4v|webm|mov)")
                        ? "" : sourceValue;
                // An override key replaces the default even with an empty string.
                film.put(field, override != null && override.has(field)
                        ? override.optString(field, "") : defaultValue);
            }
            film.put("source_sessionlist", automaticSessions);
            film.put("sessionlistOverridden", sessionsOverridden);
            JSONArray effectiveSessions = sessionsOverridden
                    ? override.optJSONArray("sessionlist")
                    : automaticSessions;
            if (effectiveSessions == null) {
                effectiveSessions = new JSONArray();
            }
            film.put("sessionlist", effectiveSessions);
            film.put("source_disablePoster", false);
            film.put("source_disableTrailer", false);
            for (String flag : new String[]{"enabled", "comingSoon", "showComingSoonBanner",
                    "disablePoster", "disableTrailer", "autoTrailerLookupDisabled"}) {
                // Defaults: enabled true, comingSoon from source_comingSoon, all other flags
                // false.
                boolean sourceDefault = "enabled".equals(flag)
                        || "comingSoon".equals(flag)
                                && sourceFilm.optBoolean("source_comingSoon", false);
                film.put(flag, override == null
                        ? sourceDefault : override.optBoolean(flag, sourceDefault));
            }
            // The overridden marker is written only for sources that supply a coming-soon value.
            if (sourceFilm.has("source_comingSoon")) {
                film.put("comingSoonOverridden", override != null && override.has("comingSoon"));
            }
            for (String offset : new String[]{"StartOffsetSeconds", "EndOffsetSeconds"}) {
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

    /**
     * Builds "yyyy-MM-ddTHH:mm:00" from HMM or HHMM and the date, or "" for anything invalid, e.g.
     * "930" with 2024-03-15 gives "2024-03-15T09:30:00".
     */
    public static String toIsoDateTime(String time, int year, int month, int day) {
        if (!time.matches("\\d{3,4}")) {
            return "";
        }
        if (time.length() == 3) {
            time = "0" + time;
        }
        int hour = parseIntOrDefault(time.substring(0, 2), -1);
        int minute = parseIntOrDefault(time.substring(2, 4), -1);
        if (month < 1 || month > 12 || day < 1 || day > 31
            || hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return "";
        }
        // The calendar only validates; the string is formatted from the inputs, e.g. 2023-02-29
        // returns "".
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
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:00",
                year, month, day, hour, minute);
    }

    /**
     * Groups showtimes by film id and builds one entry per film with overrides applied inline,
     * taking ids, titles, ratings and URLs from whichever of several key spellings is present.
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
            // A nested schedule start is preferred over the flat time keys.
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
            // When the film lacks an id or title, the first chain record supplies them.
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
            // The raw trailer is kept as the source copy; only direct video files become the
            // default.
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
            // ids are appended after the film's own, in a copy, so the map's lists stay as read.
            JSONArray sessions = new JSONArray(showtimeMap.containsKey(id)
                    ? showtimeMap.get(id).toString() : "[]");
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
            JSONArray effectiveSessions = sessionsOverridden
                    ? override.optJSONArray("sessionlist") : sessions;
            movie.put("sessionlist", effectiveSessions == null ? new JSONArray() : effectiveSessions);
            movie.put("sessionlistOverridden", sessionsOverridden);
            merged.put(movie);
        }
        return merged.toString();
    }

    /**
     * Reads the image size first, then decodes with the largest power-of-two reduction that keeps
     * both sides at least the requested size. e.g. 4000x3000 for 1920x1080 uses 2 and gives
     * 2000x1500. Returns null when the size cannot be read.
     */
    public static Bitmap decodeSampledBitmap(File file, int maximumWidth, int maximumHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Largest power-of-two reduction that still covers the requested size.
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2L) >= Math.max(1, maximumWidth)
                && bounds.outHeight / (sampleSize * 2L) >= Math.max(1, maximumHeight)) {
            sampleSize *= 2;
        }
        bounds.inSampleSize = sampleSize;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    }

    /**
     * Trims and parses; null or non-numeric text returns the default.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Form-encodes as UTF-8, treating null as "".
     */
    public static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Requires one or more ASCII digits.
     */
    public static void requireKinoTicketsId(String value) {
        if (!value.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid KinoTickets numeric identifier.");
        }
    }

    /**
     * Same encoding as encodeQueryValue.
     */
    public static String encodeFormValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Requires 1 to 9 digits.
     */
    public static void requireTaposId(String value, String name) {
        if (!value.matches("[0-9]{1,9}")) {
            throw new IllegalArgumentException("Invalid TaPOS " + name + ".");
        }
    }

    /**
     * Downloads one file by FTP: greeting, login, binary type, passive mode, a data connection,
     * RETR, reading the file, then the 226 completion reply and QUIT. An empty username means
     * anonymous.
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
            BufferedReader controlReader = new BufferedReader(new InputStreamReader(
                    control.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream controlWriter = control.getOutputStream();

            readExpectedFtpReply(controlReader, 220);
            writeLine(controlWriter, "USER " + username);
            // 331 asks for the password; 230 means no password was needed.
            int login = parseIntOrDefault(readFtpReply(controlReader).substring(0, 3), 0);
            if (login == 331) {
                writeLine(controlWriter, "PASS " + secret);
                readExpectedFtpReply(controlReader, 230);
            } else if (login != 230) {
                throw new IllegalStateException("FTP login was rejected (" + login + ").");
            }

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
            // The reply lists four address parts and two port parts, e.g. (h1,h2,h3,h4,19,137)
            // gives port 19*256+137 = 5001.
            String dataHost = groups[0] + "." + groups[1] + "." + groups[2] + "." + groups[3];
            int dataPort = parseIntOrDefault(groups[4], 0) * 256 + parseIntOrDefault(groups[5], 0);
            // The data socket is connected before RETR so the transfer has somewhere to go.
            try (Socket data = new Socket()) {
                data.connect(new InetSocketAddress(dataHost, dataPort), 20000);
                data.setSoTimeout(30000);
                writeLine(controlWriter, "RETR " + remotePath);
                int transfer = parseIntOrDefault(readFtpReply(controlReader).substring(0, 3), 0);
                if (transfer != 125 && transfer != 150) {
                    throw new IllegalStateException("FTP could not retrieve BLOAD.TXT (" + transfer + ").");
                }
                String bload = readBloadText(data.getInputStream());
                // The completion reply is read only after the data stream ends.
                readExpectedFtpReply(controlReader, 226);
                writeLine(controlWriter, "QUIT");
                return bload;
            }
        }
    }

    /**
     * Requires a trimmed all-digit id, returned trimmed.
     */
    public static String requireAudienceViewId(String id, String name) {
        String trimmed = id.trim();
        if (!trimmed.matches("[0-9]+")) {
            throw new IllegalArgumentException("Enter the AudienceView " + name + ".");
        }
        return trimmed;
    }

    /**
     * Fetches the file over HTTP, reading even an error body with the 2 MB cap, then throws for a
     * non-2xx status.
     */
    public static String readBloadFromUrl(String requestedUrl) throws IOException {
        String url = requestedUrl == null ? "" : requestedUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalStateException("Enter a valid BLOAD HTTP or HTTPS URL.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "text/plain,*/*");
        connection.setRequestProperty("User-Agent", "Cinema-Sign/Android");
        int responseCode = connection.getResponseCode();
        InputStream response = responseCode >= 200 && responseCode < 300
                ? connection.getInputStream() : connection.getErrorStream();
        String bload;
        try {
            bload = response == null ? "" : readBloadText(response);
        } finally {
            connection.disconnect();
        }
        if (responseCode < 200 || responseCode >= 300) {
            throw new IllegalStateException("BLOAD URL returned HTTP " + responseCode + ".");
        }
        return bload;
    }

    /**
     * Requires a positive decimal, e.g. "0" and "-1" throw.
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
     * Rejects unknown or repeated element children by name; text nodes are ignored.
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
     * Returns the positive id in normal form, e.g. "007" becomes "7".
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
     * Starts an entry with id, trimmed title and empty session arrays; a blank id or title throws.
     */
    public static JSONObject createScheduleFilm(String id, String title) throws JSONException {
        if (id.trim().isEmpty() || title.trim().isEmpty()) {
            throw new IllegalArgumentException("Schedule film/event has no identifier or title.");
        }
        return TextJsonHelpers.singleJson("id", id)
                .put("title", title.trim())
                .put("sessionlist", new JSONArray())
                .put("session_details", new JSONArray());
    }

    /**
     * Fetches and parses a JSON object, throwing when root errors, service errors or an error flag
     * are present.
     */
    public static JSONObject fetchCheckedSchedule(String url, HashMap<String, String> headers)
            throws JSONException {
        JSONObject schedule = new JSONObject(fetchSchedule(url, null, "text/xml; charset=utf-8", headers));
        JSONArray rootErrors = schedule.optJSONArray("errors");
        JSONObject serviceMessages = schedule.optJSONObject("serviceMessages");
        if ((rootErrors != null && rootErrors.length() > 0)
                || (serviceMessages != null && serviceMessages.optJSONArray("errors") != null
                && serviceMessages.optJSONArray("errors").length() > 0)
                || schedule.optBoolean("error", false)) {
            throw new IllegalStateException("Schedule service reported an error.");
        }
        return schedule;
    }

    /**
     * Returns the first trimmed non-empty value, treating the text "null" as empty.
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

    // Rethrows the throwable unchanged, checked ones included, without declaring them.
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write "throw sneakyThrow(x)", so the compiler sees the path end; the method
        // itself never returns.
        throw (T) thrown;
    }

    /**
     * Opens a connection only for http or https in any case.
     */
    public static HttpURLConnection openHttpConnection(String requestedUrl)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL url = new URL(requestedUrl);
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IllegalStateException("URL must use HTTP or HTTPS.");
        }
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Returns 0 or 1, accepting either a number or a string.
     */
    public static int getBinaryFlag(JSONObject object, String name) throws JSONException {
        String value = object.get(name).toString();
        if (!value.matches("[01]")) {
            throw new IllegalArgumentException("Invalid Billetweb " + name + " flag.");
        }
        return Integer.parseInt(value);
    }

    /**
     * Returns "" for a missing key or JSON null; any other non-string throws.
     */
    public static String getTextOrEmpty(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? "" : getText(object, key);
    }

    /**
     * The value must be a real boolean; "true" as a string throws.
     */
    public static boolean getRequiredBoolean(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid programme " + key + ": expected a boolean.");
        }
        return (Boolean) value;
    }

    /**
     * A present key replaces the source value.
     */
    public static String overrideOrDefault(String key, String sourceValue, JSONObject override) {
        return override != null && override.has(key)
                ? override.optString(key, sourceValue) : sourceValue;
    }

    /**
     * Returns true for "Y" and false for "N"; anything else throws.
     */
    public static boolean getTaposFlag(Element item, String name) {
        String value = requireTaposValue(item, name);
        if (!"Y".equals(value) && !"N".equals(value)) {
            throw new IllegalArgumentException("Unknown TaPOS " + name + " flag.");
        }
        return "Y".equals(value);
    }

    /**
     * Same rule as overrideOrDefault.
     */
    public static String overrideOrFallback(String key, String sourceValue, JSONObject override) {
        return override != null && override.has(key)
                ? override.optString(key, sourceValue) : sourceValue;
    }
}
