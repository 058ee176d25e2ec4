package au.net.dorledor.cinemasign;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**  Utility for importing, converting and validating external schedule feeds. */
public abstract class ScheduleFeeds {

    /**
     * Upper bound on events accepted from one Billetweb listing, checked before any per-event
     * dates request.
     */
    private static final int MAXIMUM_BILLETWEB_EVENTS = 500;
    private static final int MAXIMUM_CINE_OFFICE_SHOWS = 10000;

    /**
     * An empty child text is treated as missing and fails the import.
     */
    public static String requireKinoTicketsValue(Element parent, String childName) {
        String value = getChildText(parent, childName);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("KinoTickets export is missing " + childName + '.');
        }
        return value;
    }
    
    // TICKETSOURCE IMPORT HANDLERS

    public static String importTicketSource(JSONObject config, String publicData) throws UnsupportedEncodingException,
            MalformedURLException, NoSuchAlgorithmException, JSONException {
        // Stripping trailing slashes means appending "/events" yields exactly one slash, and the
        // digest key stays the same whether or not the URL was entered with a trailing slash.
        String baseUrl = config.getString("url").replaceAll("/+$", "");

        String token = config.getString("token").trim();
        if (token.isEmpty()) {
            throw new IllegalArgumentException("Enter a TicketSource API key.");
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        JSONArray eventPages = fetchAllTicketSourcePages(baseUrl, baseUrl + "/events?per_page=100", headers);
        // The first pass fetches dates only for public, activated and unarchived events. The
        // second pass applies the same filter, so every event it converts should have an entry
        // here.
        HashMap<String, JSONArray> eventDates = new HashMap<>();
        for (int i = 0; i < eventPages.length(); i++) {
            JSONObject event = eventPages.getJSONObject(i);
            JSONObject attributes = event.getJSONObject("attributes");
            if (!attributes.getBoolean("public") || !attributes.getBoolean("activated") || attributes.getBoolean("archived")) {
                continue;
            }
            String eventId = event.getString("id");
            eventDates.put(eventId, fetchAllTicketSourcePages(baseUrl, baseUrl + "/events/"
                    + URLEncoder.encode(eventId, "UTF-8") + "/dates?per_page=100", headers));
        }
        String requestedVenueId = config.optString("venueId", "");
        JSONArray metadataShows = new JSONArray();
        for (int i = 0; i < eventPages.length(); i++) {
            JSONObject eventResource = eventPages.getJSONObject(i);
            JSONObject eventAttributes = eventResource.getJSONObject("attributes");
            if (!eventAttributes.getBoolean("public") || !eventAttributes.getBoolean("activated") || eventAttributes.getBoolean("archived")) {
                continue;
            }
            String eventId = eventResource.getString("id");
            JSONObject metadataShow = createEvent(buildDigestKey("TicketSource", baseUrl, eventId), eventAttributes.getString("name"));
            metadataShow.put("synopsis", eventAttributes.optString("description", ""));
            JSONArray images = eventAttributes.optJSONArray("images");
            if (images != null && images.length() > 0) {
                // Only the first image is used as the poster.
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
                // With no venue configured, all venues are kept. Otherwise the date's venue link
                // must end with "/venues/<id>".
                if (!requestedVenueId.isEmpty() && !fetchedVenueId.endsWith("/venues/" + requestedVenueId)) {
                    continue;
                }
                String fetchedEventId = relationships.optString("event", "");
                // An empty event link is accepted, but a link to a different event fails the whole
                // import.
                if (!fetchedEventId.isEmpty() && !fetchedEventId.endsWith("/events/" + eventId)) {
                    throw new IllegalArgumentException("TicketSource performance references another event.");
                }
                addSession(formatTimestamp(dateAttributes.getString("start")),
                        dateResource.getString("id"),
                        fetchedVenueId,
                        relationships.optString("book_now", ""),
                        metadataShow);
            }
            // An event is still added when all of its dates were filtered out.
            metadataShows.put(metadataShow);
        }
        return finishImport("TicketSource", metadataShows, publicData, false);
    }

    // EXTERNAL SOURCE IMPORT HANDLERS

    public static String requireTaposValue(Element node, String field) {
        // An empty value counts as missing, the same as an absent one.
        String value = getChildTextOrEmpty(node, field);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("TaPOS is missing " + field + '.');
        }
        return value;
    }

    public static String importTicketack(JSONObject config, String publicData) throws UnsupportedEncodingException,
            MalformedURLException, NoSuchAlgorithmException, JSONException {
        final String baseUrl = normalizeBaseUrl(config);
        String language = getRequiredConnectionValue(config, "language");
        String publishedTag = getRequiredConnectionValue(config, "publishedTag");
        String cancelledTag = getRequiredConnectionValue(config, "cancelledTag");
        String placeIds = getRequiredConnectionValue(config, "hallIds");
        Set<String> hallIds = new LinkedHashSet<>();
        // The limit of -1 keeps trailing empty fields, so input such as "1,2," or "1,,2" is
        // rejected, as are repeated IDs. Insertion order is preserved for the query.
        for (String hallId : placeIds.split(",", -1)) {
            hallId = hallId.trim();
            if (hallId.isEmpty() || !hallIds.add(hallId)) {
                throw new IllegalArgumentException("Enter distinct physical Ticketack hall IDs, separated by commas.");
            }
        }
        if (publishedTag.equals(cancelledTag)) {
            throw new IllegalArgumentException("Publication and cancellation tags must differ.");
        }
        // The language is used as a key into the title objects, falling back to "original" when
        // that key is empty.
        if (!language.matches("[a-z]{2}")) {
            throw new IllegalArgumentException("Enter a two-letter Ticketack language.");
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-API-Key", getRequiredConnectionValue(config, "token"));
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "CinemaSign/4.0");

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
        // Caps the import at 10,000 screenings before any conversion work is done.
        if (rawSessions.length() > 10000) {
            throw new IllegalArgumentException("Ticketack programme exceeds 10,000 screenings.");
        }
        LinkedHashMap<String, JSONObject> importedEvents = new LinkedHashMap<>();
        HashSet<String> seenScreeningIds = new HashSet<>();
        for (int index = 0; index < rawSessions.length(); index++) {
            JSONObject rawSession = rawSessions.getJSONObject(index);
            String screeningId = getText(rawSession, "_id");
            // Accepts only version-4 UUIDs: the third group must start with 4 and the fourth group
            // with 8, 9, a or b, in either case.
            if (!screeningId.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-4[a-fA-F0-9]{3}-[89aAbB][a-fA-F0-9]{3}-[a-fA-F0-9]{12}")) {
                throw new IllegalArgumentException("Invalid Ticketack native UUIDv4.");
            }
            if (!seenScreeningIds.add(screeningId)) {
                throw new IllegalArgumentException("Ticketack repeats a screening UUID.");
            }
            JSONObject hall = rawSession.getJSONObject("cinema_hall");
            // Every screening must be in one of the requested halls. A screening outside that set
            // fails the import.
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
                // A tag counts if it appears anywhere in the list. A non-string tag fails the
                // whole import rather than being ignored.
                publishedForSignage |= publishedTag.equals(tag);
                cancelled |= cancelledTag.equals(tag);
            }
            if (!publishedForSignage || cancelled) {
                continue;
            }
            String startDateTime = formatTimestamp(getText(rawSession, "start_at"));
            JSONObject title = rawSession.getJSONObject("title");
            String eventTitle = getTextOrEmpty(title, language);
            if (eventTitle.isEmpty()) {
                eventTitle = getText(title, "original");
            }
            JSONArray films = rawSession.getJSONArray("films");
            JSONObject promotedFilm = null;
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
                // Screenings are merged under one film event only when there is exactly one film
                // and the display title equals the film's title. Any other screening becomes its
                // own event keyed by its UUID.
                if (eventTitle.equals(filmName)) {
                    Object filmId = promotedFilm.get("_id");
                    // The film ID must be a non-blank string or a number whose text is all digits.
                    // For example, 42 passes, while -3 or 1.5 are rejected.
                    if (!(filmId instanceof String) && !(filmId instanceof Number)
                            || filmId.toString().trim().isEmpty() || filmId instanceof Number
                                    && !filmId.toString().matches("[0-9]+")) {
                        throw new IllegalArgumentException("Invalid Ticketack film ID.");
                    }
                    // The "film/" and "screening/" prefixes keep film IDs and screening UUIDs from
                    // colliding in importedEvents and in the digest key.
                    sourceEventId = "film/" + filmId.toString();
                } else {
                    sourceEventId = "screening/" + screeningId;
                }
            } else {
                sourceEventId = "screening/" + screeningId;
            }
            JSONObject event = importedEvents.get(sourceEventId);
            if (event == null) {
                event = createEvent(buildDigestKey("Ticketack (Screenings)", baseUrl, sourceEventId), eventTitle);
                // When the single film carries its own opaque block, posters and trailers come
                // from the film rather than the screening. This reassignment only happens for the
                // first screening that creates the event.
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
        return finishImport("Ticketack (Screenings)", result, publicData, false);
    }
    
    /**
     * The value is trimmed first, so whitespace alone counts as missing.
     */
    public static String getRequiredConnectionValue(JSONObject config, String field) throws JSONException {
        String value = getText(config, field).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Enter the connection's " + field + '.');
        }
        return value;
    }

    public static String importBilletweb(JSONObject config, String venue) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, JSONException {
        final String baseUrl = config.getString("url").trim().replaceAll("/+$", "");
        final String userId = config.getString("username").trim();
        final String apiKey = config.getString("password");
        final String requestedEventId = config.optString("eventId", "").trim();
        // The user ID must be all digits. The API key is not trimmed, and any non-empty value is
        // accepted.
        if (!userId.matches("[0-9]+") || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Enter your Billetweb API user ID and API key.");
        }
        if (!requestedEventId.isEmpty() && !requestedEventId.matches("[0-9]+")) {
            throw new IllegalArgumentException("Billetweb event ID must be numeric.");
        }
        // Validates the timezone before any request is made. The result is looked up again for
        // conversion further down.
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
            final String eventId = getEventId(event);
            // This first pass rejects duplicate IDs and, when an event ID was configured, any
            // event other than that one. It runs before any dates request is sent.
            if (!fetchedIds.add(eventId) || !requestedEventId.isEmpty() && !requestedEventId.equals(eventId)) {
                throw new IllegalArgumentException("Billetweb event identifiers are repeated or outside the selected event.");
            }
            // Only online events with multiple dates need the extra dates request. Single-date
            // events carry their start time directly.
            if (getFlag(event, "online") == 0 || getFlag(event, "multiple") == 0) {
                continue;
            }
            JSONArray dates = new JSONArray(fetchSchedule(baseUrl + "/event/" + eventId
                    + "/dates?version=1&past=0", null, "text/xml; charset=utf-8", headers));
            performanceCount += dates.length();
            // This is a running total across all repeated events, so the cap of 10,000 applies to
            // the whole account, not to each event.
            if (performanceCount > 10000) {
                throw new IllegalArgumentException("Billetweb programme exceeds 10,000 performances.");
            }
            repeatedDates.put(eventId, dates);
        }
        final String sourceName = "Billetweb";
        // Combining the base URL and user ID lets the same Billetweb event ID under two accounts
        // produce different digest keys.
        final String sourceId = baseUrl + '|' + userId;
        TimeZone timezone = findTimeZone(config.getString("timezone"));
        JSONArray result = new JSONArray();
        HashSet<String> convertedIds = new HashSet<>();
        for (int index = 0; index < rawEvents.length(); index++) {
            JSONObject event = rawEvents.getJSONObject(index);
            final String eventId = getEventId(event);
            // A separate set from the first pass, so each event is converted at most once.
            if (!convertedIds.add(eventId)) {
                throw new IllegalArgumentException("Billetweb repeats an event identifier.");
            }
            // Offline events are left out of the signage programme.
            if (getFlag(event, "online") == 0) {
                continue;
            }
            JSONObject signEvent = createEvent(buildDigestKey(sourceName, sourceId, eventId), event.getString("name"));
            signEvent.put("synopsis", event.optString("description", "")).put("poster_url", event.optString("image", ""));
            if (getFlag(event, "multiple") == 0) {
                // Single-date events use their own start, place and shop link, with the event ID
                // as the session ID.
                addSession(parseSessionDateTime(event.getString("start"), "yyyy-MM-dd HH:mm:ss", timezone), eventId,
                        event.optString("place", ""), event.optString("shop", ""), signEvent);
            } else {
                JSONArray dates = repeatedDates.get(eventId);
                if (dates == null) {
                    throw new IllegalArgumentException("Billetweb repeated event has no performance response.");
                }
                HashSet<String> convertedDateIds = new HashSet<>();
                for (int dateIndex = 0; dateIndex < dates.length(); dateIndex++) {
                    JSONObject date = dates.getJSONObject(dateIndex);
                    String dateId = getEventId(date);
                    if (!convertedDateIds.add(dateId)) {
                        throw new IllegalArgumentException("Billetweb repeats a performance identifier.");
                    }
                    String disabledValue = date.get("disabled").toString();
                    // The state must be a single digit from 0 to 5. States 1, 4 and 5 are dropped,
                    // and 0, 2 and 3 are shown.
                    if (!disabledValue.matches("[0-5]")) {
                        throw new IllegalArgumentException("Unverified Billetweb performance state.");
                    }
                    int disabled = Integer.parseInt(disabledValue);
                    if (disabled == 1 || disabled == 4 || disabled == 5) {
                        continue;
                    }
                    addSession(parseSessionDateTime(date.getString("start"), "yyyy-MM-dd HH:mm:ss", timezone),
                            eventId + ':' + dateId,
                            date.optString("place", event.optString("place", "")),
                            event.optString("shop", ""), signEvent);
                    // addSession is taken to have appended its entry at the end of
                    // session_details, so the last element is the performance just added and
                    // receives the raw disabled state.
                    signEvent.getJSONArray("session_details").getJSONObject(signEvent.getJSONArray("session_details").length() - 1)
                            .put("source_disabled", disabled);
                }
            }
            result.put(signEvent);
        }
        return finishImport(sourceName, result, venue, false);
    }
    
    public static String readExpectedFtpReply(BufferedReader reader, int expectedCode) throws IOException {
        String reply = readFtpReply(reader);
        // The reply code is read from the first three characters of the reply. Any code other than
        // the expected one throws.
        int code = parseFtpCode(reply.substring(0, 3), 0);
        if (code != expectedCode) {
            throw new IllegalStateException("FTP server returned " + code + '.');
        }
        return reply;
    }

    public static String importCineOffice(JSONObject config, String publicData) throws UnsupportedEncodingException,
            MalformedURLException, NoSuchAlgorithmException, JSONException {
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
        // The cinema ID may contain only letters, digits, underscores and hyphens.
        if (!cinemaId.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Enter the Cin\u00e9 Office account name as the cinema ID.");
        }
        final HashMap<String, JSONObject> mediaById = indexById(media, cinemaId);
        final HashMap<String, JSONObject> screensById = indexById(screens, cinemaId);
        LinkedHashMap<String, JSONObject> signProgrammePoints = new LinkedHashMap<>();
        HashSet<String> showIds = new HashSet<>();
        if (rawShows.length() > MAXIMUM_CINE_OFFICE_SHOWS) {
            throw new IllegalArgumentException("Cin\u00e9 Office programme exceeds 10,000 shows.");
        }
        for (int index = 0; index < rawShows.length(); index++) {
            JSONObject rawShow = rawShows.getJSONObject(index);
            String showId = getProgrammeId(rawShow, "id");
            if (!showIds.add(showId)) {
                throw new IllegalArgumentException("Cin\u00e9 Office repeats a show ID.");
            }
            // Every show must belong to the configured cinema, even though the request asks for
            // allCinemas=false.
            if (!cinemaId.equals(getText(rawShow, "cinemaid"))) {
                throw new IllegalArgumentException("Cin\u00e9 Office returned a show from another cinema.");
            }
            boolean deleted = isFlagSet(rawShow, "deleted");
            boolean cancelled = isFlagSet(rawShow, "canceled");
            boolean draft = isFlagSet(rawShow, "draft");
            boolean excludeFromSignage = isFlagSet(rawShow, "excludefromsignage");
            boolean schoolShow = isFlagSet(rawShow, "school");
            // Any one of these flags hides the show from signage.
            if (deleted || cancelled || draft || excludeFromSignage || schoolShow) {
                continue;
            }
            String routeMediaId = getProgrammeId(rawShow.getJSONObject("mediaid"), "id");
            String routeScreenId = getProgrammeId(rawShow.getJSONObject("screenid"), "id");
            JSONObject movie = mediaById.get(routeMediaId);
            JSONObject screen = screensById.get(routeScreenId);
            // A show whose film or screen is absent from the indexed lists fails the whole import
            // instead of being skipped.
            if (movie == null || screen == null) {
                throw new IllegalArgumentException("Cin\u00e9 Office programme has an unresolved film or screen. Retry the complete import.");
            }
            // Films that are inactive, deleted or excluded from the internet, and deleted screens,
            // are skipped rather than treated as errors.
            if (isFlagSet(movie, "deleted") || !isFlagSet(movie, "active") || isFlagSet(movie, "excludefrominternet")
                    || isFlagSet(screen, "deleted")) {
                continue;
            }
            String startDateTime = formatTimestamp(getText(rawShow, "showtime"));
            // Shows are grouped by media ID. Title, poster, synopsis and rating come from the film
            // record when the first show of that film is seen.
            final JSONObject programmePoint = signProgrammePoints.get(routeMediaId);
            JSONObject signEvent = programmePoint;
            if (programmePoint == null) {
                signEvent = createEvent(buildDigestKey("Cin\u00e9 Office (Public Programme)", baseUrl + '/' + cinemaId, routeMediaId), getText(movie, "title"));
                signEvent.put("poster_url", getTextOrEmpty(movie, "posterpath")).put("trailer_url", getTextOrEmpty(movie, "standvideourl"));
                signEvent.put("synopsis", getTextOrEmpty(movie, "storyline"));
                if (movie.optJSONObject("ratingid") != null) {
                    signEvent.put("classification", getTextOrEmpty(movie.getJSONObject("ratingid"), "shortlabel"));
                }
                if (!movie.isNull("duration")) {
                    Object duration = movie.get("duration");
                    final String durationText = duration.toString();
                    // The duration must be a JSON number of 1 to 5 digits, no more than 86400. It
                    // is stored divided by 60, so 5400 becomes 90.0.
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
                // Without a label, the screen number is used, giving for example "Screen 3".
                screenName = "Screen " + getProgrammeId(screen, "screennumber");
            }
            addSession(startDateTime, showId, screenName, "", signEvent);
            // The last session_details entry is taken to be the show just added, so the screen ID
            // is attached to that session and not to an earlier one.
            signEvent.getJSONArray("session_details").getJSONObject(signEvent.getJSONArray("session_details").length() - 1)
                    .put("source_screen_id", routeScreenId);
        }
        JSONArray result = new JSONArray();
        for (JSONObject signEvent : signProgrammePoints.values()) {
            result.put(signEvent);
        }
        return finishImport("Cin\u00e9 Office (Public Programme)", result, publicData, false);
    }
    
    public static String filterHttpUrl(String value) {
        return (value.startsWith("https://") || value.startsWith("http://")) ? value : "";
    }
}
