package au.net.dorledor.cinemasign;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScheduleFeeds {

    /**
     * Imports one organizer's Eventfrog programme, filtered by location when one is set. Any
     * inconsistency between pages throws rather than returning a partial schedule.
     */
    public static String importEventfrogSchedule(JSONObject connection, String displayName) throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException, JSONException {
        String baseUrl = normalizeBaseUrl(connection);
        String organizerId = getProgrammeId(connection, "organizerId");
        String locationId = getOptionalText(connection, "locationId").trim();
        // The result is discarded; the call applies getProgrammeId's checks to the configured
        // location before it is appended to the URL.
        if (!locationId.isEmpty()) getProgrammeId(new JSONObject().put("id", locationId), "id");
        String language = getRequiredConnectionValue(connection, "language");
        if (!language.matches("[a-z]{2}")) throw new IllegalArgumentException("Enter a two-letter Eventfrog language code.");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + getRequiredConnectionValue(connection, "token"));
        headers.put("Accept", "application/json");
        String url = baseUrl + "/public/v1/events?orgId=" + organizerId + "&perPage=100&withOwnHiddens=false" + (locationId.isEmpty() ? "" : "&locId=" + locationId);

        JSONArray allEvents = new JSONArray();
        Set<String> seenEventIds = new HashSet<>();
        int expectedTotalResources = -1;
        // 100 pages of 100 events covers exactly the 10,000-event cap checked below.
        for (int page = 1; page <= 100; page++) {
            JSONObject data = fetchJson(url + "&page=" + page, headers);
            Object totalValue = data.get("totalNumberOfResources");
            if (!(totalValue instanceof Number) || !totalValue.toString().matches("[0-9]+")) throw new IllegalStateException("Invalid Eventfrog total.");
            int totalResources = Integer.parseInt(totalValue.toString());
            // The total read on page 1 becomes the expected total, so a programme that changes
            // during paging aborts the import instead of mixing two states.
            if (totalResources < 0 || totalResources > 10000 || (expectedTotalResources >= 0 && expectedTotalResources != totalResources)) {
                throw new IllegalStateException("Eventfrog total changed or exceeds 10,000 events. Retry the import.");
            }
            JSONArray events = data.getJSONArray("events");
            // Each page must be full until the last one. For a total of 250, pages hold 100, 100
            // and then min(100, 250 - 200) = 50. A total of 0 expects an empty first page and
            // returns an empty schedule.
            if (events.length() != Math.min(100, totalResources - allEvents.length())) throw new IllegalStateException("Eventfrog returned an incomplete page.");
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                if (!seenEventIds.add(getProgrammeId(event, "id"))) throw new IllegalStateException("Eventfrog repeated an event across pages.");
                allEvents.put(event);
            }
            if (allEvents.length() == totalResources) {
                JSONArray sessions = new JSONArray();
                Set<String> processedEventIds = new HashSet<>();
                for (int index = 0; index < allEvents.length(); index++) {
                    JSONObject event = allEvents.getJSONObject(index);
                    String eventId = getProgrammeId(event, "id");
                    if (!processedEventIds.add(eventId)) throw new IllegalArgumentException("Eventfrog repeated an event identifier.");
                    if (!organizerId.equals(getProgrammeId(event, "organizerId"))) throw new IllegalArgumentException("Eventfrog returned another organizer's event.");
                    boolean cancelled = getFlag(event, "cancelled");
                    boolean visible = getFlag(event, "visible");
                    boolean published = getFlag(event, "published");
                    JSONArray locationIds = event.getJSONArray("locationIds");
                    // With no location filter every event matches; otherwise one of its location
                    // IDs must equal the configured one.
                    boolean matchingLocation = locationId.isEmpty();
                    Set<String> seenLocationIds = new HashSet<>();
                    for (int locationIndex = 0; locationIndex < locationIds.length(); locationIndex++) {
                        String currentLocationId = getProgrammeId(new JSONObject().put("id", locationIds.get(locationIndex)), "id");
                        if (!seenLocationIds.add(currentLocationId)) throw new IllegalArgumentException("Eventfrog repeats a location identifier.");
                        if (locationId.equals(currentLocationId)) matchingLocation = true;
                    }
                    // Events with no location IDs are skipped even when no location filter is
                    // configured.
                    if (cancelled || !visible || !published || locationIds.length() == 0 || !matchingLocation) continue;

                    // The key combines the base URL and organizer with the event ID, so the same
                    // event ID from another source or organizer gives a different key.
                    JSONObject session = createEvent(
                        buildDigestKey("Eventfrog (Public API)", baseUrl + "|" + organizerId, eventId),
                        getFirstTranslatedTitle(event.getJSONObject("title"), language, true));
                    session.put("synopsis", getFirstTranslatedTitle(event.getJSONObject("descriptionAsHTML"), language, false));
                    JSONObject emblem = event.isNull("emblemToShow") ? null : event.getJSONObject("emblemToShow");
                    if (emblem != null) session.put("poster_url", getText(emblem, "url"));
                    session.put("source_image_credits", getOptionalText(event, "emblemCredits"));
                    String locationAlias = event.isNull("locationAlias") ? "" : getFirstTranslatedTitle(event.getJSONObject("locationAlias"), language, false);
                    addSession(
                        formatTimestamp(getText(event, "begin")), eventId, locationAlias,
                        getText(event, "url"), session);
                    // The whole location list and the sold-out flag are stored on the session
                    // detail for this event.
                    session.getJSONArray("session_details").getJSONObject(0).put("location_ids", locationIds).put("sold_out", getFlag(event, "soldOut"));
                    sessions.put(session);
                }
                return buildSchedule("Eventfrog (Public API)", sessions, displayName, false);
            }
            // Recorded only after page 1 has been validated. Until then -1 disables the
            // comparison.
            expectedTotalResources = totalResources;
        }
        throw new IllegalStateException("Eventfrog programme exceeds 100 pages.");
    }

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

    public static String importEventiveSchedule(JSONObject connection, String displayName) throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException, JSONException {
        String baseUrl = normalizeBaseUrl(connection);
        String bucketId = getRequiredConnectionValue(connection, "bucketId");
        validateEventiveId(bucketId);
        String rawVenueIds = getRequiredConnectionValue(connection, "venueIds");
        Set<String> approvedVenueIds = new HashSet<>();
        // The -1 limit keeps empty entries, so "a,,b" or a trailing comma passes an empty ID to
        // validateEventiveId instead of silently dropping it.
        for (String venueId : rawVenueIds.split(",", -1)) {
            venueId = venueId.trim();
            validateEventiveId(venueId);
            if (!approvedVenueIds.add(venueId)) {
                throw new IllegalArgumentException("Eventive venue IDs repeat.");
            }
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", basicAuthHeader(getRequiredConnectionValue(connection, "token"), ""));
        headers.put("Accept-Version", "~1");
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "CinemaSign/4.0");
        JSONObject data = fetchJson(baseUrl + "/event_buckets/" + bucketId + "/events", headers);
        validateEventiveId(bucketId);
        // "error" must be absent, null or literally false, and any "errors" array must be empty.
        if ((!data.isNull("error") && !Boolean.FALSE.equals(data.get("error")))
            || (data.optJSONArray("errors") != null && data.getJSONArray("errors").length() > 0)) {
            throw new IllegalArgumentException("Eventive returned a programme error.");
        }
        if (approvedVenueIds.isEmpty()) throw new IllegalArgumentException("Select at least one approved physical Eventive venue.");
        for (String approvedVenueId : approvedVenueIds) validateEventiveId(approvedVenueId);
        // The whole programme must arrive in this one response. Any sign of paging aborts so that
        // the previous schedule stays in place.
        if (!getFlag(data, "includes_all_events") || data.has("pagination") || data.has("next")) {
            throw new IllegalArgumentException("Eventive returned an incomplete programme. The previous schedule is retained.");
        }
        JSONArray events = data.getJSONArray("events");
        if (events.length() > 10000) throw new IllegalArgumentException("Eventive programme exceeds 10,000 events.");
        // Insertion order keeps sessions in the order each key was first seen.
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
            boolean virtual = getFlag(event, "is_virtual");
            boolean dated = getFlag(event, "is_dated");
            if (!"visible".equals(visibility) || virtual || !dated) continue;
            JSONObject venue = event.getJSONObject("venue");
            String venueId = getText(venue, "id");
            validateEventiveId(venueId);
            if (!approvedVenueIds.contains(venueId)) continue;
            String eventName = getText(event, "name");
            // Case-insensitive prefix match, for example "Cancelled: Gala". The \b stops
            // "POSTPONEDX" from matching.
            if (eventName.matches("(?is)^\\s*(?:CANCELED|CANCELLED|POSTPONED)\\b.*")) continue;
            // Called only for its check on the timezone name. The start time carries its own
            // offset through formatTimestamp.
            findTimeZone(getText(event, "timezone"));
            String sessionTimestamp = formatTimestamp(getText(event, "start_time"));
            JSONArray films = event.getJSONArray("films");
            // Film metadata is used only when the event has exactly one film from the same bucket
            // and that film is visible.
            JSONObject singleFilm = films.length() == 1 ? films.getJSONObject(0) : null;
            if (singleFilm != null) {
                validateEventiveId(getText(singleFilm, "id"));
                if (!bucketId.equals(getText(singleFilm, "event_bucket"))) throw new IllegalArgumentException("Eventive film belongs to another bucket.");
                if (!"visible".equals(getText(singleFilm, "visibility"))) singleFilm = null;
            }
            // Screenings of the same film under its own name merge into one session keyed by film
            // ID. Anything else becomes its own session keyed by event ID.
            String sessionKey = singleFilm != null && eventName.equals(getText(singleFilm, "name"))
                ? "film/" + getText(singleFilm, "id")
                : "event/" + eventId;
            JSONObject session = sessions.get(sessionKey);
            if (session == null) {
                session = createEvent(buildDigestKey("Eventive (Physical Programme)", baseUrl + "/" + bucketId, sessionKey), eventName);
                session.put("synopsis", getOptionalText(event, "short_description"));
                if (singleFilm != null) {
                    session.put("poster_url", getOptionalText(singleFilm, "poster_image"));
                    session.put("trailer_url", getOptionalText(singleFilm, "trailer_url"));
                    // Replaces the event's short description set above when a film is available.
                    session.put("synopsis", getOptionalText(singleFilm, "short_description"));
                    JSONObject details = singleFilm.optJSONObject("details");
                    if (details != null) {
                        session.put("classification", getOptionalText(details, "rating"));
                        String runtimeMinutes = getOptionalText(details, "runtime");
                        if (!runtimeMinutes.isEmpty()) {
                            // Runtime is whole minutes, 0 to 1440 (one day). More than 4 digits or
                            // values such as "90.5" are rejected.
                            if (!runtimeMinutes.matches("[0-9]{1,4}") || Integer.parseInt(runtimeMinutes) > 1440) {
                                throw new IllegalArgumentException("Invalid Eventive film runtime.");
                            }
                            session.put("featurelength", Integer.parseInt(runtimeMinutes));
                        }
                    }
                } else if (event.optJSONObject("images") != null) {
                    session.put("poster_url", getOptionalText(event.getJSONObject("images"), "cover"));
                }
                sessions.put(sessionKey, session);
            }
            addSession(sessionTimestamp, eventId, getText(venue, "name"), getOptionalText(event, "public_url"), session);
            // The last detail is the one addSession has just appended for this event.
            JSONObject sessionDetail = session.getJSONArray("session_details").getJSONObject(session.getJSONArray("session_details").length() - 1);
            sessionDetail.put("source_venue_id", venue.getString("id"));
        }
        JSONArray result = new JSONArray();
        for (JSONObject session : sessions.values()) result.put(session);
        return buildSchedule("Eventive (Physical Programme)", result, displayName, false);
    }

    /**
     * sessionlist and session_details are appended together, so entries at the same index describe
     * the same screening.
     */
    public static void addSession(String sessionTimestamp, String sourceId, String screen, String bookingUrl, JSONObject session) throws JSONException {
        session.getJSONArray("sessionlist").put(sessionTimestamp);
        session.getJSONArray("session_details").put(Builders.pairJson("start", sessionTimestamp, "id", sourceId)
            .put("screen", screen).put("booking_url", filterHttpUrl(bookingUrl)));
    }

    public static String importFientaSchedule(JSONObject connection, String displayName) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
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
        // organizerId and locale are limited by the patterns above, so only the free-form venue ID
        // needs encoding.
        String url = baseUrl + "/public/events?organizer=" + organizerId + "&locale=" + locale + "&per_page=500" +
            (venueId.isEmpty() ? "" : "&venue_id=" + URLEncoder.encode(venueId, "UTF-8"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        JSONArray allEvents = new JSONArray();
        Set<String> seenEventIds = new HashSet<>();
        int expectedItems = -1;
        int expectedLastPage = -1;
        // 20 pages of 500 covers the 10,000-item cap.
        for (int page = 1; page <= 20; page++) {
            JSONObject response = fetchJson(url + "&page=" + page, headers);
            if (response.getJSONObject("success").getInt("code") != 200) {
                throw new IllegalStateException("Fienta did not return a successful event list.");
            }
            JSONObject pagination = response.getJSONObject("pagination");
            int items = pagination.getInt("items");
            int lastPage = pagination.getInt("last_page");
            // last_page must equal ceil(items / 500) with a minimum of 1. For 1200 items that is
            // (1200 + 499) / 500 = 3; for 0 items it is 1.
            if (items < 0 || items > 10000 || lastPage != Math.max(1, (items + 499) / 500) ||
                pagination.getInt("page") != page || pagination.getInt("page_size") != 500 ||
                (expectedItems >= 0 && expectedItems != items) || (expectedLastPage >= 0 && expectedLastPage != lastPage)) {
                throw new IllegalStateException("Fienta pagination changed or is invalid. Retry the import.");
            }
            JSONArray events = response.getJSONArray("events");
            // For 1200 items, page 3 must hold min(500, 1200 - 1000) = 200 events.
            int expectedCount = Math.min(500, items - (page - 1) * 500);
            if (response.getInt("count") != events.length() || events.length() != expectedCount) {
                throw new IllegalStateException("Fienta event count is inconsistent.");
            }
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                // IDs are compared as the decimal string of the parsed number.
                if (!seenEventIds.add(Long.toString(parseEventId(event, "id")))) {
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
                    long eventId = parseEventId(event, "id");
                    // Zero or negative IDs are rejected along with repeats.
                    if (eventId <= 0 || !processedEventIds.add(eventId)) throw new IllegalArgumentException("Invalid or repeated Fienta event identifier.");
                    if (!organizerId.equals(Long.toString(parseEventId(event, "organizer_id")))) {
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
                    // Non-public, cancelled and online-only events are skipped. "mixed" attendance
                    // is kept.
                    if (!event.getBoolean("is_public") || "cancelled".equals(eventStatus) ||
                        "online".equals(attendanceMode) ||
                        (!venueId.isEmpty() && !venueId.equals(event.optString("venue_id", "")))) {
                        continue;
                    }
                    JSONObject session = createEvent(
                        buildDigestKey("Fienta (Public API)", baseUrl + "|" + organizerId,
                            Long.toString(eventId)),
                        event.getString("title"));
                    session.put("synopsis", event.optString("description", ""))
                        .put("poster_url", event.optString("image_url", ""));
                    String startsAt = event.getString("starts_at");
                    // Start times that end in Z or an offset such as +02:00 or +0200 are converted
                    // as they are. Times without an offset are read as wall-clock time in the
                    // configured timezone.
                    String sessionTimestamp = startsAt.matches(".*(?:Z|[+-][0-9]{2}:?[0-9]{2})$")
                        ? formatTimestamp(startsAt)
                        : parseSessionDateTime(startsAt, "yyyy-MM-dd HH:mm:ss", timezone);
                    addSession(sessionTimestamp, Long.toString(eventId),
                        event.optString("venue", ""), event.optString("buy_tickets_url", ""), session);
                    session.getJSONArray("session_details").getJSONObject(0)
                        .put("source_sale_status", event.getString("sale_status"));
                    sessions.put(session);
                }
                return buildSchedule("Fienta (Public API)", sessions, displayName, false);
            }
            // A page that is not the last must add events and must leave the running count below
            // the total.
            if (events.length() == 0 || allEvents.length() >= items) {
                throw new IllegalStateException("Fienta pagination ended early.");
            }
            expectedItems = items;
            expectedLastPage = lastPage;
        }
        throw new IllegalStateException("Fienta programme exceeds 20 pages.");
    }

    /**
     * Returns a launchable settings intent for the given kind, or null for an unknown kind.
     * Overlay, battery and exact-alarm also return null when isUnrestricted is false.
     */
    public static Intent buildSettingsIntent(Context context, String kind) {
        Intent intent;
        Uri packageUri = Uri.parse("package:" + context.getPackageName());
        switch (kind) {
            case "overlay":
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
                break;
            case "battery":
                // This action takes no package URI.
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                break;
            case "exact-alarm":
                intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri);
                break;
            case "display":
                // Tried in order, falling back to broader settings screens. Returns null if none
                // of them resolves.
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
        return isUnrestricted(context, kind) ? resolveLaunchIntent(context, intent) : null;
    }

    /**
     * The header map is an anonymous HashMap subclass, hence the serial warning suppression.
     */
    @SuppressWarnings("serial")
    public static String importInfomaniakSchedule(JSONObject connection, String displayName) throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException, JSONException {
        String baseUrl = normalizeBaseUrl(connection);
        String language = getRequiredConnectionValue(connection, "language");
        String currency = getRequiredConnectionValue(connection, "currency");
        // Only these three locale codes are accepted, and the code is sent as Accept-Language.
        if (!language.matches("fr_FR|en_GB|de_DE")) {
            throw new IllegalArgumentException("Select fr_FR, en_GB or de_DE for Infomaniak.");
        }
        if (!currency.matches("[12]")) {
            throw new IllegalArgumentException("Select Infomaniak currency 1 (CHF) or 2 (EUR).");
        }
        findTimeZone(connection.getString("timezone"));
        // The initializer captures connection, language and currency, so they must stay
        // effectively final.
        HashMap<String, String> headers = new HashMap<String, String>() {{
            put("Accept", "application/json");
            put("key", getRequiredConnectionValue(connection, "token"));
            put("Accept-Language", language);
            put("currency", currency);
        }};
        JSONArray events = new JSONArray();
        Set<String> seenEventIds = new HashSet<>();
        long previousId = 0;
        // offset counts pages. Exactly 10,000 events need full pages at offsets 0 to 99 and an
        // empty page at offset 100, so the bound is inclusive.
        for (int offset = 0; offset <= 100; offset++) {
            String rawEvents = fetchSchedule(Builders.concatBuilder(baseUrl,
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
                String eventId = getProgrammeId(event, "event_id");
                long numericId = Long.parseLong(eventId);
                // With sort=id the IDs must rise strictly across all pages. A shift between
                // requests shows up as a repeat or a backwards step. A non-numeric ID throws
                // NumberFormatException.
                if (!seenEventIds.add(eventId) || numericId <= previousId) {
                    throw new IllegalStateException(
                        "Infomaniak paging order changed or repeats an event. Retry the import.");
                }
                previousId = numericId;
                events.put(event);
            }
            // A short page, including an empty one, marks the end of the programme.
            if (pageEvents.length() < 100) {
                TimeZone timezone = findTimeZone(connection.getString("timezone"));
                JSONArray sessions = new JSONArray();
                Set<String> seenProgrammeEventIds = new HashSet<>();
                for (int index = 0; index < events.length(); index++) {
                    JSONObject event = events.getJSONObject(index);
                    String eventId = getProgrammeId(event, "event_id");
                    if (!seenProgrammeEventIds.add(eventId)) {
                        throw new IllegalArgumentException("Infomaniak repeats an event identifier.");
                    }
                    String status = getText(event, "status");
                    // Only "visible" and "full" are accepted; any other status aborts the import.
                    // The status is stored on the session detail below.
                    if (!"visible".equals(status) && !"full".equals(status)) {
                        throw new IllegalArgumentException("Unverified Infomaniak event status; cancelled/private events must be unpublished in Manager.");
                    }
                    JSONObject session = createEvent(
                        buildDigestKey("Infomaniak (Ticketing)", baseUrl, eventId),
                        getText(event, "name"));
                    session.put("synopsis", getOptionalText(event, "description"));
                    JSONObject address = event.getJSONObject("address");
                    // Dates are read as wall-clock time in the configured timezone, and no booking
                    // URL is set.
                    addSession(parseSessionDateTime(getText(event, "date"),
                        "yyyy-MM-dd HH:mm:ss", timezone), eventId,
                        getOptionalText(address, "title"), "", session);
                    session.getJSONArray("session_details").getJSONObject(0).put("source_status", status);
                    sessions.put(session);
                }
                return buildSchedule("Infomaniak (Ticketing)", sessions, displayName, false);
            }
        }
        throw new IllegalStateException("Infomaniak programme did not finish pagination.");
    }


    /**
     * Clamps end to the string length and returns "" when begin is at or past the end.
     * safeSubstring("abc", 1, 10) gives "bc". A negative begin, or an end before begin, still
     * throws as in String.substring.
     */
    public static String safeSubstring(String s, int begin, int end) {
        return begin >= s.length() ? "" : s.substring(begin, Math.min(end, s.length()));
    }
}
