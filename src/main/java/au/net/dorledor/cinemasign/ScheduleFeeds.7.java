package au.net.dorledor.cinemasign;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for ticketing feeds, adverts, XML/JSON parsing and Android settings reporting.
 */
public abstract class ScheduleFeeds {

    public static long parseSessionStartMillis(String timestamp) {
        if (timestamp == null) {
            throw new IllegalArgumentException("Session start is missing.");
        }
        // SimpleDateFormat's Z pattern reads offsets like +1000, so a trailing Z becomes +0000 and
        // an offset such as +10:00 loses its colon before parsing.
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
            // The parse position must reach the end, so trailing text is rejected. Patterns run
            // from most to least precise, and the first full match wins.
            if (parsed != null && position.getIndex() == normalised.length()) {
                return parsed.getTime();
            }
        }
        throw new IllegalArgumentException("Session start must include an ISO 8601 timezone offset.");
    }

    /** Read the first matching direct child element's text content. */
    public static String getChildText2(Element element, String childName) {
        Element child = findFirstChildElement(element, childName);
        // Only the first matching direct child is read, and no match gives "".
        return child == null ? "" : child.getTextContent().trim();
    }

    /** Basic-auth header value for the given credentials. */
    public static String basicAuthHeader(String username, String password) {
        byte[] bytes = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder result = new StringBuilder("Basic ");
        for (int index = 0; index < bytes.length; index += 3) {
            // Masking with 0xff stops negative bytes from sign-extending into the upper bits of
            // the 24-bit group.
            int value = (bytes[index] & 0xff) << 16;
            if (index + 1 < bytes.length) {
                value |= (bytes[index + 1] & 0xff) << 8;
            }
            if (index + 2 < bytes.length) {
                value |= bytes[index + 2] & 0xff;
            }
            result.append(alphabet.charAt((value >>> 18) & 0x3f));
            result.append(alphabet.charAt((value >>> 12) & 0x3f));
            // Every 3 input bytes give 4 characters, and a short final group is padded with '='.
            // For example, a 4-byte input gives 8 characters ending in "==".
            result.append(index + 1 < bytes.length ? alphabet.charAt((value >>> 6) & 0x3f) : '=');
            result.append(index + 2 < bytes.length ? alphabet.charAt(value & 0x3f) : '=');
        }
        return result.toString();
    }

    public static long parseSiriusTimestamp(Object value) {
        // The Number check rejects strings, and the digit pattern rejects negatives, leading zeros
        // and decimals such as 1.0. A value too large for a long still fails in parseLong with
        // NumberFormatException.
        if (!(value instanceof Number) || !value.toString().matches("0|[1-9][0-9]*")) {
            throw new IllegalArgumentException("Sirius timestamp or message code must be an integer.");
        }
        return Long.parseLong(value.toString());
    }

    public static HashSet parseSiriusMessageCodes(String value, boolean allowEmpty) {
        HashSet<Integer> result = new HashSet<Integer>();
        String trimmed = value.trim();
        if (trimmed.isEmpty() && !allowEmpty) {
            return result;
        }
        // A limit of -1 keeps empty items, so "1,2," throws instead of skipping the blank.
        for (String item : value.split(",", -1)) {
            item = item.trim();
            // Codes run from 0 to 9999 with no leading zeros, and a repeated code throws.
            if (!item.matches("0|[1-9][0-9]{0,3}") || !result.add(Integer.parseInt(item))) {
                throw new IllegalArgumentException("Enter unique Sirius message codes as non-negative integers.");
            }
        }
        return result;
    }

    /** Convert Billeto Unix seconds (up to 9999-12-31T23:59:59Z) into a UTC ISO 8601 timestamp. */
    public static String formatBilletoTimestamp(String seconds) {
        // Twelve digits bound the input before parsing, so parseLong cannot overflow.
        if (!seconds.matches("[0-9]{1,12}")) {
            throw new IllegalArgumentException("Invalid Billeto Unix-seconds timestamp.");
        }
        long value = Long.parseLong(seconds);
        // At this bound, value * 1000 is about 2.5e14, well within a long.
        if (value > 253402300799L) {
            throw new IllegalArgumentException("Invalid Billeto Unix-seconds timestamp.");
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return normalizeIsoDateTime(format.format(new Date(value * 1000L)));
    }

    /** Parse a schedule date/time in the venue timezone and format it as a local ISO timestamp. */
    public static String normalizeSessionDateTime(String value, String pattern, TimeZone zone) {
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

    public static TimeZone findTimeZone(String identifier) {
        // TimeZone.getTimeZone falls back to GMT for unknown IDs, so an exact match against the
        // available IDs is required. Matching is case-sensitive, and null never matches.
        for (String available : TimeZone.getAvailableIDs()) {
            if (available.equals(identifier)) {
                return TimeZone.getTimeZone(available);
            }
        }
        throw new IllegalArgumentException("Enter a valid venue timezone, such as Australia/Melbourne.");
    }

    public static void writeLine(OutputStream output, String line) throws IOException {
        // ISO-8859-1 turns characters outside Latin-1 into '?'. Each line ends in CRLF and is
        // flushed at once.
        output.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }

    public static JSONObject lookupFilmMetadata(String lookupUrl, String token, JSONObject film)
            throws UnsupportedEncodingException {
        String separator = lookupUrl.contains("?") ? "&" : "?";
        // optString falls back only when a key is absent, so a present but empty dcine_title gives
        // an empty title rather than veezi_title.
        String title = film.optString("dcine_title", film.optString("veezi_title", film.optString("title", ""))).trim();
        String url = lookupUrl + separator + "veeziFilmId=" + urlEncode(film.optString("id", ""))
                + "&title=" + urlEncode(title)
                + "&imdbId=" + urlEncode(film.optString("imdb_id", ""))
                + "&tmdbId=" + urlEncode(film.optString("tmdb_id", ""));
        JSONObject response = requestDcineMediaJson(url, token);
        // A not-found response is returned without checking its media URLs.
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
        // downloadUrl takes precedence over url.
        String maybeUrl = media.optString("downloadUrl", media.optString("url", ""));
        if (!maybeUrl.toLowerCase().matches("^https?://.+")) {
            throw new IllegalStateException(Strings.concat3("d-cine ", kind, " URL must use HTTP or HTTPS."));
        }
        // A query string may follow the extension, but a fragment fails the check.
        if (trailer && !maybeUrl.toLowerCase().matches(".*\\.(mp4|m4v|webm)(\\?.*)?$")) {
            throw new IllegalStateException("d-cine trailer must be a direct video URL.");
        }
    }

    public static String getChildTextOrEmpty(Element element, String childName) {
        Element child = findUniqueTaposChildElement(element, childName);
        String raw = child == null ? "" : child.getTextContent().trim();
        // "none" in any letter case means no value.
        return "none".equalsIgnoreCase(raw) ? "" : raw;
    }

    public static Element findUniqueTaposChildElement(Element element, String childName) {
        Element found = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && childName.equals(child.getNodeName())) {
                // Only direct children are checked, and a second match throws. An absent child
                // returns null.
                if (found != null) throw new IllegalArgumentException(
                        Strings.concat3("TaPOS repeats an XML field: ", childName, "."));
                found = (Element) child;
            }
        }
        return found;
    }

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

    public static Element findFirstChildElement(Element element, String childName) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Unlike the unique lookups, later duplicates are ignored.
            if (child instanceof Element && childName.equals(child.getNodeName())) return (Element) child;
        }
        return null;
    }

    public static boolean isUrlAdvert(JSONObject advert) {
        return "url".equals(advert.optString("kind"));
    }

    public static void validateUrlAdvert(JSONObject advert) throws JSONException {
        if (!isUrlAdvert(advert)) return;
        if (!"poster".equals(advert.optString("type"))) {
            throw new IllegalArgumentException("URL adverts must be poster adverts.");
        }
        String description = advert.optString("name").trim();
        if (description.isEmpty()) {
            throw new IllegalArgumentException("Enter a name/description for the URL poster.");
        }
        // This rewrites the advert in place with the trimmed name and the validated page URL.
        advert.put("name", description).put("pageUrl", validateWebUrl(advert.optString("pageUrl")));
    }

    public static ScheduleItem buildAdvertEntry(JSONObject advert) throws JSONException {
        validateUrlAdvert(advert);
        return new ScheduleItem(new JSONObject()
                .put("title", "CS_AD_" + advert.getString("id"))
                .put("displayTitle", advert.optString("name", "Advertisement"))
                .put("advert_page_url", isUrlAdvert(advert) ? advert.getString("pageUrl") : "")
                .put("enabled", true)
                .put("manualWeight", Math.min(100, advert.optInt("weight", 50)))
                .put("sessionlist", new JSONArray()));
    }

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

    public static Intent resolveLaunchIntent(Context context, Intent intent) {
        ResolveInfo target = context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Disabled, unexported or stub activities count as unavailable, so callers get null.
        if (target == null
                || target.activityInfo == null
                || !target.activityInfo.enabled
                || !target.activityInfo.exported
                || "com.android.tv.settings.EmptyStubActivity".equals(target.activityInfo.name)
        ) return null;
        // Pinning the resolved component keeps the launch on the activity that passed the checks.
        // NEW_TASK is required when starting from a non-activity context. The caller's intent is
        // modified and returned.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static JSONArray fetchMapadoProgramme(String host, String path, String query, HashMap headers)
            throws MalformedURLException, JSONException {
        JSONArray all = new JSONArray();
        HashSet<String> ids = new HashSet<String>();
        long expected = -1;
        // 100 pages of 30 items matches the 3,000-record cap checked below.
        for (int page = 1; page <= 100; page++) {
            // The query is appended right after the page number, so it must be empty or start with
            // '&'.
            String url = host + path + "?pagination=true&itemsPerPage=30&page=" + page + query;
            JSONObject collection = fetchJsonObject(url, headers);
            String collectionType = collection.getString("@type");
            if (!"hydra:Collection".equals(collectionType)
                    && !"hydra:PagedCollection".equals(collectionType))
                throw new IllegalArgumentException("Expected a Mapado JSON-LD collection.");
            // Converting with toString accepts the count as either a number or a digit string.
            // Negatives and decimals fail the pattern.
            String totalText = collection.get("hydra:totalItems").toString();
            if (!totalText.matches("[0-9]+")) throw new IllegalArgumentException("Invalid Mapado collection count.");
            long total = Long.parseLong(totalText);
            // The total must be the same on every page. A change means the collection moved while
            // it was being paged.
            if (total > 3000 || expected >= 0 && expected != total)
                throw new IllegalStateException(
                        "Mapado collection changed or exceeds 3,000 records. Retry or narrow the selling device.");
            expected = total;
            JSONArray members = collection.getJSONArray("hydra:member");
            if (members.length() > 30) throw new IllegalStateException("Mapado ignored the requested page size.");
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                // Identifiers must be unique across all pages, not just within one.
                if (!ids.add(extractMapadoId(member.getString("@id"), host, path)))
                    throw new IllegalStateException("Mapado repeats a collection identifier.");
                all.put(member);
            }
            JSONObject view = collection.optJSONObject("hydra:view");
            String next = view == null ? "" : view.optString("hydra:next", "");
            if (next.isEmpty()) {
                // With no next link, the number of collected members must equal the reported
                // total.
                if (all.length() != expected)
                    throw new IllegalStateException("Mapado returned an incomplete programme.");
                return all;
            }
            URL nextUrl = new URL(new URL(url), next);
            checkSameOrigin(host, nextUrl.toString());
            // The next link must keep the same path, carry no fragment and ask for exactly the
            // following page. A next link after an empty page, or after the list is already
            // complete, would loop, so it is rejected.
            if (!nextUrl.getPath().equals(new URL(host + path).getPath())
                    || nextUrl.getRef() != null
                    || !Pattern.compile("(?:^|&)page=" + (page + 1) + "(?:&|$)")
                    .matcher(nextUrl.getQuery() == null ? "" : nextUrl.getQuery()).find()
                    || members.length() == 0 || all.length() >= expected)
                throw new IllegalStateException("Invalid Mapado pagination.");
        }
        throw new IllegalStateException("Mapado programme exceeds 100 pages.");
    }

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
            // The visited set stops loops, and the 101st distinct page throws.
            if (!visitedPages.add(pageUrl) || visitedPages.size() > 100)
                throw new IllegalStateException("TicketSource pagination is incomplete or repeats a page.");
            JSONObject response = fetchJsonObject(pageUrl, headers);
            JSONArray data = response.optJSONArray("data");
            JSONObject links = response.optJSONObject("links");
            // The links object must contain next even on the last page, where next is null.
            if (data == null || links == null || !links.has("next"))
                throw new IllegalArgumentException("Expected TicketSource data and pagination links.");
            for (int index = 0; index < data.length(); index++) {
                JSONObject resource = data.getJSONObject(index);
                // Resource IDs must be unique across all pages, not just within one.
                if (!resourceIds.add(resource.getString("id")))
                    throw new IllegalStateException("TicketSource repeated a resource during pagination.");
                combined.put(resource);
            }
            String next = links.isNull("next") ? "" : links.getString("next");
            if (next.isEmpty()) return combined;
            pageUrl = new URL(new URL(pageUrl), next).toExternalForm();
        }
        return combined;
    }

    public static String deviceIdHash(String deviceId)
            throws NoSuchAlgorithmException {
        // Null or blank input gives null rather than a hash.
        if (deviceId == null || deviceId.trim().isEmpty()) return null;
        // The versioned prefix keeps these hashes apart from other SHA-256 uses, and changing it
        // changes every hash. Trimming and lower-casing make IDs that differ only in case or
        // surrounding spaces hash the same.
        String input = "au.net.dorledor.cinemasign:device-id:v1:"
                + deviceId.trim().toLowerCase(Locale.ROOT);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(64);
        // The byte is formatted as unsigned, so the 32 digest bytes always give 64 lowercase hex
        // characters.
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    public static String getFirstUrlValue(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            // A non-blank string is returned untrimmed, and values of other types are skipped.
            if (value instanceof String && !((String) value).trim().isEmpty())
                return (String) value;
            if (value instanceof JSONObject) {
                String nested = getUrlField(
                        (JSONObject) value, "url", "uri", "href");
                if (!nested.isEmpty()) return nested;
            }
        }
        return "";
    }

    public static String getFirstTranslatedTitle(
            JSONObject titles, String preferredLanguage, boolean required)
            throws JSONException {
        String preferred = getStringValue(titles, preferredLanguage);
        if (!preferred.trim().isEmpty()) return preferred;
        // JSONObject key order is unspecified, so languages are tried in sorted order to keep the
        // fallback choice stable.
        TreeSet<String> languages = new TreeSet<String>();
        for (Iterator<String> iterator = titles.keys(); iterator.hasNext(); )
            languages.add(iterator.next());
        for (String language : languages) {
            String candidate = getStringValue(titles, language);
            if (!candidate.trim().isEmpty()) return candidate;
        }
        if (required)
            throw new IllegalArgumentException("Eventfrog event has no translated title.");
        return "";
    }

    public static void copyChangedField(String dcineKey, String veeziKey, JSONObject patch,
                                        JSONObject source) throws JSONException {
        // Missing keys read as "". A field absent from both sides is skipped, and one present only
        // under veeziKey puts "".
        if (!source.optString(dcineKey).equals(source.optString(veeziKey)))
            patch.put(dcineKey, source.optString(dcineKey));
    }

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
            // A primary entry wins at once. Otherwise the first non-empty match is kept. Kind and
            // role compare case-insensitively.
            if (item.optBoolean("primary", false)) return candidate;
            if (fallback.isEmpty()) fallback = candidate;
        }
        return fallback;
    }

    public static String getFirstValidUrl(JSONObject value, String key)
            throws JSONException {
        // isNull is true for a missing key or JSON null. Any other non-array value throws
        // JSONException.
        if (value.isNull(key)) return "";
        JSONArray urls = value.getJSONArray(key);
        for (int index = 0; index < urls.length(); index++) {
            String url = getText(urls.getJSONObject(
                    index), "url");
            // The URL is returned as read, not in its filtered form.
            if (!filterHttpUrl(url).isEmpty()) return url;
        }
        return "";
    }
}
