package au.net.dorledor.cinemasign;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// HTTP, FTP and BLOAD schedule feed handling and the JSON merging of ticketing overrides.
public abstract class ScheduleFeeds {

    public static Object fetchJson(String url, String label, HashMap headers) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        // Headers are set after the default Accept, so a caller-supplied Accept replaces it.
        for (Object headerObject : headers.entrySet()) {
            Map.Entry header = (Map.Entry) headerObject;
            connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
        }
        int status = connection.getResponseCode();
        // On a non-2xx status the error stream is read instead. It may be null, and readStream
        // returns "" for that.
        String response = readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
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
        // A body starting with "[" becomes a JSONArray and anything else a JSONObject. An empty
        // body throws JSONException.
        return root.startsWith("[") ? new JSONArray(root) : new JSONObject(root);
    }

    public static String mergeOverrides(String externalOverrides) throws JSONException {
        JSONArray entries = new JSONArray(externalOverrides == null ? "[]" : externalOverrides);
        JSONObject merged = new JSONObject();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject override = entries.optJSONObject(i);
            // Non-object entries and entries without an id are dropped. A repeated id replaces the
            // earlier entry.
            if (override == null || override.optString("id").isEmpty()) continue;
            JSONObject edited = new JSONObject();
            copyChangedField("title", "source_title", edited, override);
            copyChangedField("classification", "source_classification", edited, override);
            copyChangedField("poster_url", "source_poster_url", edited, override);
            copyChangedField("trailer_url", "source_trailer_url", edited, override);
            // Offsets are clamped to zero or more and manualWeight to at least 1, matching the
            // clamping in loadBloadProgrammes.
            edited.put("StartOffsetSeconds", Math.max(0.0, override.optDouble("StartOffsetSeconds", 0.0)));
            edited.put("EndOffsetSeconds", Math.max(0.0, override.optDouble("EndOffsetSeconds", 0.0)));
            edited.put("enabled", override.optBoolean("enabled", true));
            // comingSoon is stored when there is no source value to compare against, when it was
            // explicitly overridden, or when it differs from the source. Otherwise the source
            // keeps deciding.
            if (!override.has("source_comingSoon") || override.optBoolean("comingSoonOverridden", false)
                    || override.optBoolean("comingSoon", false) != override.optBoolean("source_comingSoon", false)) {
                edited.put("comingSoon", override.optBoolean("comingSoon", false));
            }
            edited.put("showComingSoonBanner", override.optBoolean("showComingSoonBanner", false));
            boolean disablePoster = override.optBoolean("disablePoster", false);
            if (disablePoster != override.optBoolean("source_disablePoster", false)) edited.put("disablePoster", disablePoster);
            boolean disableTrailer = override.optBoolean("disableTrailer", false);
            if (disableTrailer != override.optBoolean("source_disableTrailer", false)) edited.put("disableTrailer", disableTrailer);
            edited.put("manualWeight", Math.max(1, override.optInt("manualWeight", 1)));
            edited.put("sessionlistOverridden", override.optBoolean("sessionlistOverridden", false));
            if (override.optBoolean("sessionlistOverridden", false)) {
                JSONArray sessions = override.optJSONArray("sessionlist");
                edited.put("sessionlist", sessions == null ? new JSONArray() : sessions);
            }
            edited.put("autoTrailerLookupDisabled", override.optBoolean("autoTrailerLookupDisabled", false));
            String dcineTitle = override.optString("dcine_title", "").trim();
            if (!dcineTitle.isEmpty()) {
                edited.put("dcine_title", dcineTitle);
            }
            AppSettings.copyExtraFields(override, edited);
            merged.put(override.optString("id"), edited);
        }
        return merged.toString();
    }

    public static String siriusIdentity(Object value) {
        String identity = value instanceof String ? (String) value : Long.toString(parseSiriusTimestamp(value));
        // Must be a positive 32-bit integer
        if (!identity.matches("[1-9][0-9]{0,9}") || Long.parseLong(identity) > 2147483647L) {
            throw new IllegalArgumentException("Invalid Sirius native identity.");
        }
        return identity;
    }

    public static String validateWebPageUrl(String value) {
        String url = value == null ? "" : value.trim();
        try {
            URI uri = new URI(url);
            // && binds tighter than ||, so this rejects a scheme other than http or https, a
            // missing or empty host, or any user-info part.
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
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte digestByte : digest) {
            // Masking with 0xff keeps negative bytes to two hex digits: byte -1 formats as "ff",
            // not "ffffffff".
            hex.append(String.format(Locale.US, "%02x", Integer.valueOf(digestByte & 0xff)));
        }
        // URLEncoder turns any ':' in the prefix or suffix into "%3A", so the two literal colons
        // are the only separators, and the hex digest needs no encoding.
        return URLEncoder.encode(prefix, "UTF-8") + ":" + hex + ":" + URLEncoder.encode(suffix, "UTF-8");
    }

    public static BloadSchedule parseBload(String text, boolean tapos) {
        BloadSchedule schedule = new BloadSchedule();
        // Read once, so every TaPOS session in one file gets the same date even if parsing crosses
        // midnight.
        Calendar today = Calendar.getInstance();
        for (String line : text.split("\r\n|\n|\r")) {
            if (line.trim().isEmpty()) continue;
            // Each minimum is the title column's start (32 for TaPOS, 40 for BLOAD) plus one
            // character. Shorter non-blank lines count as skipped; blank lines do not.
            if (line.length() < (tapos ? 33 : 41)) {
                schedule.skippedLines++;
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
                    String time = safeSubstring(line, 6, 10).trim();
                    runtime = parseIntOrDefault(safeSubstring(line, 10, 15), -1);
                    if (runtime < 0) throw new IllegalArgumentException();
                    classification = safeSubstring(line, 27, 32).trim();
                    title = safeSubstring(line, 32, line.length()).trim();
                    session = formatDateKey(time, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                            today.get(Calendar.DAY_OF_MONTH));
                } else {
                    String date = safeSubstring(line, 0, 8).trim();
                    String time = safeSubstring(line, 14, 18).trim();
                    classification = safeSubstring(line, 36, 40).trim();
                    title = safeSubstring(line, 40, Math.min(74, line.length())).trim();
                    runtime = parseIntOrDefault(safeSubstring(line, 19, 22).trim(), 0);
                    // A date not in MM/DD/YY form leaves session empty, which the check below
                    // turns into a skipped line.
                    if (!date.matches("\\d{2}/\\d{2}/\\d{2}")) {
                        session = "";
                    } else {
                        // MM/DD/YY
                        int month = parseIntOrDefault(date.substring(0, 2), 0);
                        int day = parseIntOrDefault(date.substring(3, 5), 0);
                        int year = parseIntOrDefault(date.substring(6, 8), -1);
                        // Two-digit years pivot at 70: "95" becomes 1995 and "05" becomes 2005.
                        year = year >= 70 ? year + 1900 : year + 2000;
                        session = formatDateKey(time, year, month, day);
                    }
                }
                if (title.isEmpty() || session.isEmpty()) throw new IllegalArgumentException();
                // Title and classification are lower-cased with Locale.US, so records that differ
                // only in case fold into one programme. A different classification gives a
                // separate programme.
                key = title.toLowerCase(Locale.US) + "|" + classification.toLowerCase(Locale.US);
            } catch (Exception e) {
                schedule.skippedLines++;
                continue;
            }
            // This LinkedHashMap keeps first-appearance order from the file, which is the order
            // loadBloadProgrammes emits.
            LinkedHashMap programmes = schedule.programmes;
            try {
                BloadProgramme programme = (BloadProgramme) programmes.get(key);
                if (programme == null) {
                    // String.hashCode is fixed by the language, so the same title and
                    // classification give the same id on every load, and saved overrides keyed by
                    // that id keep matching.
                    programme = new BloadProgramme((tapos ? "bload-tapos-" : "bload-")
                            + Integer.toHexString(key.hashCode()), title, classification, runtime);
                    programmes.put(key, programme);
                }
                programme.sessions.put(session);
                // Every appended session is counted, so duplicate rows are stored and counted
                // twice.
                schedule.sessionCount++;
            } catch (Exception e) {
                schedule.skippedLines++;
            }
        }
        // A file with no usable records fails instead of returning an empty schedule.
        if (schedule.sessionCount == 0) {
            throw new IllegalStateException(tapos ? "The file contains no recognizable BLOAD - TaPOS session records."
                    : "The file contains no recognizable BLOAD session records.");
        }
        return schedule;
    }

    public static String programmeId(JSONObject object, String key) throws JSONException {
        String id = object.get(key).toString();
        // Nineteen digits can exceed Long.MAX_VALUE (9223372036854775807). parseLong then throws
        // NumberFormatException, which is still an IllegalArgumentException but lacks this
        // message.
        if (!id.matches("[1-9][0-9]{0,18}") || Long.parseLong(id) <= 0L) {
            throw new IllegalArgumentException("Invalid programme " + key + ".");
        }
        return id;
    }

    public static String requestAccessToken(String tokenUrl, String clientId, String username, String password,
            String clientSecret) throws IOException, JSONException {
        String body = "grant_type=password&client_id=" + urlEncode(clientId) + "&username=" + urlEncode(username)
                + "&password=" + urlEncode(password);
        // clientSecret must not be null, and it is sent only when non-empty.
        if (!clientSecret.isEmpty()) {
            body = body + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String response = readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        if (status < 200 || status >= 300) {
            // The response body is read but left out of the message.
            throw new IllegalStateException("authentication service returned HTTP " + status
                    + ". Check the username, password and client credentials.");
        }
        String token = new JSONObject(response).optString("access_token", "");
        if (token.isEmpty()) {
            throw new IllegalStateException("Authentication returned no access token.");
        }
        return token;
    }

    public static void validateEventiveId(String id) {
        // The ID must be exactly 24 lowercase hex characters, so uppercase is rejected.
        if (!id.matches("[a-f0-9]{24}")) {
            throw new IllegalArgumentException("Enter an Eventive 24-character lowercase hexadecimal ID.");
        }
    }

    public static String readBloadText(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) != -1) {
            // The limit is checked before each write, so the buffer never holds more than
            // 2,097,152 bytes (2 MB); a file of exactly that size is accepted.
            if (buffer.size() + read > 2097152) throw new IllegalStateException("BLOAD.TXT is larger than 2 MB.");
            buffer.write(chunk, 0, read);
        }
        // ISO-8859-1 maps every byte to exactly one char, so decoding never fails and parseBload's
        // fixed column offsets line up with byte positions.
        return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static String extractMapadoId(String value, String baseUrl, String resourcePath) throws MalformedURLException {
        // The trailing slash makes a relative value resolve beneath baseUrl rather than replacing
        // its last path segment.
        URL base = new URL(baseUrl + "/");
        URL url = new URL(base, value);
        checkSameOrigin(baseUrl, url.toString());
        URL expected = new URL(baseUrl + resourcePath + "/");
        if (!url.getPath().startsWith(expected.getPath()) || url.getQuery() != null || url.getRef() != null) {
            throw new IllegalArgumentException("Invalid Mapado resource identity.");
        }
        // The remainder must be a positive integer with no leading zero and no further segment.
        // With resourcePath "/events", "/events/42" gives "42", while "/events/042" and
        // "/events/42/x" are rejected.
        String id = url.getPath().substring(expected.getPath().length());
        if (!id.matches("[1-9][0-9]*")) throw new IllegalArgumentException("Enter a positive numeric Mapado identifier.");
        return id;
    }

    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    public static String loadBloadProgrammes(AppSettings settings) throws IOException, JSONException {
        String text = "FTP".equalsIgnoreCase(settings.getString("BloadTransport", "URL"))
                ? readFtpFile(settings.getString("BloadFtpHost", ""), settings.getBloadFtpPort(),
                settings.getString("BloadFtpUsername", "anonymous"), settings.getString("BloadFtpPassword", ""),
                settings.getString("BloadFtpPath", "/BLOAD.TXT"))
                : readHttpText(settings.getString("BloadUrl", "https://tickets.example/schedule/BLOAD.TXT"));
        String savedOverrides = settings.getProgrammeOverrides();
        boolean tapos = "BLOAD - TaPOS".equals(settings.getScheduleSource());
        BloadSchedule schedule = parseBload(text, tapos);
        JSONObject overrides;
        try {
            overrides = new JSONObject(savedOverrides == null ? "{}" : savedOverrides);
        } catch (Exception e) {
            overrides = new JSONObject();
        }
        JSONArray result = new JSONArray();
        for (Object value : schedule.programmes.values()) {
            BloadProgramme programme = (BloadProgramme) value;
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
            item.put("enabled", override == null || override.optBoolean("enabled", true));
            item.put("comingSoon", override != null && override.optBoolean("comingSoon", false));
            item.put("showComingSoonBanner", override != null && override.optBoolean("showComingSoonBanner", false));
            item.put("disablePoster", override != null && override.optBoolean("disablePoster", false));
            item.put("disableTrailer", override != null && override.optBoolean("disableTrailer", false));
            item.put("source_disablePoster", false);
            item.put("source_disableTrailer", false);
            item.put("manualWeight", override == null ? 1 : Math.max(1, override.optInt("manualWeight", 1)));
            item.put("StartOffsetSeconds",
                    override == null ? 0.0 : Math.max(0.0, override.optDouble("StartOffsetSeconds", 0.0)));
            item.put("EndOffsetSeconds",
                    override == null ? 0.0 : Math.max(0.0, override.optDouble("EndOffsetSeconds", 0.0)));
            JSONArray sessions = programme.sessions;
            // The parsed sessions stay in source_sessionlist even when an override replaces
            // sessionlist.
            item.put("source_sessionlist", sessions);
            boolean sessionsOverridden = override != null && override.optBoolean("sessionlistOverridden", false);
            if (sessionsOverridden) {
                sessions = override.optJSONArray("sessionlist");
            }
            // An override flagged as overridden but lacking a sessionlist array yields an empty
            // list.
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

    public static String readFtpReply(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null || line.length() < 3) throw new IllegalStateException("FTP server closed the connection.");
        // Multi-line replies ("123-") end at the line starting with the same code and a space
        if (line.length() > 3 && line.charAt(3) == '-') {
            String prefix = line.substring(0, 3);
            do {
                line = reader.readLine();
            } while (line != null && !line.startsWith(prefix + " "));
            // A stream that ends before the closing line is treated as a closed connection.
            if (line == null) throw new IllegalStateException("FTP server closed the connection.");
        }
        return line;
    }
}
