package au.net.dorledor.cinemasign;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Import paths for vendor schedule feeds.
 */
public abstract class ScheduleFeeds {
    private static final int SPEKTRIX_MAX_INSTANCES = 10_000;
    private static final int SPEKTRIX_MAX_EVENT_DETAILS = 5_000;

    // ===== Billeto public XML calendar =====================================================

    /**
     * Imports the complete calendar published at the URL supplied by the venue. Each performance
     * becomes one session of its piece.
     */
    public static String importBilletoXml(JSONObject config, String originHash)
            throws IOException, NoSuchAlgorithmException, ParserConfigurationException,
            JSONException, SAXException {
        String url = config.getString("url").trim();
        if (url.isEmpty()) throw new IllegalArgumentException("Enter the venue's complete public Billeto XML calendar URL.");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/xml, application/xml");
        String body = fetchSchedule(url, null, "text/xml; charset=utf-8", headers);
        String venueFilter = config.optString("venueId", "").trim();
        // Any DTD or entity declaration is rejected before parsing, so none reaches the parser.
        // Upper-casing with Locale.US keeps the match independent of the device locale.
        if (body.toUpperCase(Locale.US).contains("<!DOCTYPE") || body.toUpperCase(Locale.US).contains("<!ENTITY")) {
            throw new IllegalArgumentException("Billeto calendar must not contain a DTD or entity declaration.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        if (!"events".equals(root.getTagName())) {
            throw new IllegalArgumentException("Expected a Billeto events XML calendar.");
        }

        // Keyed by piece id in first-seen order, so the output lists pieces in calendar order and
        // each performance becomes a session of its piece.
        LinkedHashMap<String, JSONObject> eventsByPiece = new LinkedHashMap<>();
        HashSet<String> seenPerformances = new HashSet<>();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            if (!"event".equals(node.getNodeName())) {
                throw new IllegalArgumentException("Unexpected Billeto event record.");
            }
            Element event = (Element) node;
            String performanceId = requireElementText(event, "id");
            String status = requireElementText(event, "status");
            if (!seenPerformances.add(performanceId)) {
                throw new IllegalArgumentException("Billeto repeats a performance identifier.");
            }
            // The cap counts every distinct performance seen, including those later dropped by the
            // venue filter.
            if (seenPerformances.size() > 10_000) {
                throw new IllegalArgumentException("Billeto calendar exceeds 10,000 performances.");
            }
            // Only the "online" and "planning" states are accepted.
            if (!"online".equals(status) && !"planning".equals(status)) {
                throw new IllegalArgumentException(TextJsonHelpers.concat3("Unverified Billeto status: ", status,
                        ". Obtain a vendor example before importing this state."));
            }
            Element piece = findUniqueChildElement(event, "piece");
            Element venue = findUniqueChildElement(event, "venue");
            if (piece == null || venue == null) {
                throw new IllegalArgumentException("Billeto performance is missing its piece or venue.");
            }
            String venueId = requireElementText(venue, "id");
            String pieceId = requireElementText(piece, "id");
            String title = requireElementText(piece, "title");
            String start = formatBilletoTimestamp(requireElementText(event, "start"));
            // The venue filter runs only after the record is fully validated. A performance of
            // another venue still counts toward the duplicate check and the 10,000 cap, and a
            // malformed one still fails the import.
            if (!venueFilter.isEmpty() && !venueFilter.equals(venueId)) continue;
            JSONObject programmeEvent = eventsByPiece.get(pieceId);
            if (programmeEvent == null) {
                // Only the first performance of a piece sets the synopsis, subtitle and piece URL.
                // Later performances must carry the same title.
                programmeEvent = createEvent(buildDigestKey("Billeto (Public XML)", url, pieceId), title);
                programmeEvent.put("synopsis", getNestedText(piece, "description"))
                        .put("source_subtitle", getNestedText(piece, "subtitle"))
                        .put("source_piece_url", filterHttpUrl(getNestedText(piece, "url")));
                eventsByPiece.put(pieceId, programmeEvent);
            } else if (!programmeEvent.getString("title").equals(title)) {
                throw new IllegalArgumentException("Billeto returns conflicting titles for one piece.");
            }
            addSession(start, performanceId, requireElementText(venue, "title"),
                    getNestedText(event, "url"), programmeEvent);
            // Reads back the last session_details entry, expected to be the one addSession just
            // appended, so the Billeto-specific fields land on it.
            JSONObject session = programmeEvent.getJSONArray("session_details")
                    .getJSONObject(programmeEvent.getJSONArray("session_details").length() - 1);
            session.put("venue_id", venueId).put("source_status", status)
                    .put("keywords", getNestedText(event, "keywords"));
            String end = getNestedText(event, "end");
            if (!end.isEmpty()) {
                // Start and end are compared as raw integers before formatting. A non-numeric
                // value throws NumberFormatException, and an end equal to the start is accepted.
                if (Long.parseLong(end) < Long.parseLong(requireElementText(event, "start"))) {
                    throw new IllegalArgumentException("Billeto performance ends before it starts.");
                }
                session.put("end", formatBilletoTimestamp(end));
            }
        }
        JSONArray events = new JSONArray();
        for (JSONObject event : eventsByPiece.values()) events.put(event);
        return buildImportPayload("Billeto (Public XML)", events, originHash, false);
    }

    public static String requireElementText(Element parent, String childName) {
        String value = getNestedText(parent, childName);
        // A blank child counts as missing, the same as an absent one.
        if (value.isEmpty()) {
            throw new IllegalArgumentException(TextJsonHelpers.concat3("Billeto calendar is missing ", childName, "."));
        }
        return value;
    }

    /**
     * Unlike the other checks, this one throws IllegalStateException. A whitespace-only value
     * counts as empty.
     */
    public static void requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(TextJsonHelpers.concat3("Enter the ", name, " first."));
        }
    }

    public static JSONObject requestDcineMediaJson(String endpoint, String apiKey) {
        // Everything thrown inside, including the messages built below, leaves through the catch
        // and sneakyThrow.
        try {
            String serverMessage = "";
            if (endpoint == null || endpoint.trim().isEmpty()) {
                throw new IllegalStateException("The d-cine Media API URL is not configured. Open Settings > Player and enter the API URL.");
            }
            if (apiKey == null || apiKey.trim().isEmpty()) {
                throw new IllegalStateException("The d-cine Media API key is not configured. Create an account at admin.d-cine.net, then copy the Media API key from your Profile page into Settings > Player.");
            }
            HttpURLConnection connection = openConnection(endpoint);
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
            // getErrorStream can return null when the response has no body, which leaves the
            // response empty.
            if (input != null) {
                // readLine drops line breaks, so the body is joined without them, which JSON
                // parsing tolerates.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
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
            if (responseCode >= 200 && responseCode < 300) {
                return new JSONObject(response.toString());
            }
            // The error body is optional; a missing or malformed one leaves the message empty.
            try {
                JSONObject error = new JSONObject(response.toString());
                // "message" is preferred, then "error". Either may be absent.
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
            // Without a server message the text ends with a period. With one, it ends with ": "
            // followed by that message.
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
    public static String importSpektrixEvents(JSONObject config, String originHash)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        // Trailing slashes are stripped so that the appended "/events" and "/instances" paths
        // never produce "//".
        String baseUrl = config.getString("url").trim().replaceAll("/+$", "");
        if (baseUrl.isEmpty()) throw new IllegalArgumentException("Enter your venue's Spektrix API v3 base URL.");
        int days = config.getInt("days");
        if (days < 1 || days > 366) {
            throw new IllegalArgumentException("Spektrix schedule window must be 1–366 days.");
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.DATE, -1);
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(cal.getTimeZone());
        String startFrom = fmt.format(cal.getTime());
        // The window is computed in UTC and starts one day early. The end date is days + 2 after
        // that start. With days = 7 and today as day D, the request covers D-1 to D+8, leaving a
        // day of margin on each side.
        cal.add(Calendar.DATE, days + 2);
        String startTo = fmt.format(cal.getTime());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        JSONArray eventDetails = new JSONArray(fetchSchedule(baseUrl.concat("/events?interface=Web"),
                null, "text/xml; charset=utf-8", headers));
        JSONArray instances = new JSONArray(fetchSchedule(baseUrl + "/instances?interface=Web"
                + "&startFrom=" + startFrom + "&startTo=" + startTo, null,
                "text/xml; charset=utf-8", headers));
        String planId = config.optString("planId", "").trim();
        // Both lists are fetched and parsed in full before these limits are checked.
        if (eventDetails.length() > SPEKTRIX_MAX_EVENT_DETAILS
                || instances.length() > SPEKTRIX_MAX_INSTANCES) {
            throw new IllegalArgumentException("Spektrix programme exceeds the import limit.");
        }
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        HashSet<String> seenInstances = new HashSet<>();
        for (int i = 0; i < eventDetails.length(); i++) {
            JSONObject detail = eventDetails.getJSONObject(i);
            String id = requireString(detail, "id");
            if (byId.containsKey(id)) {
                throw new IllegalArgumentException("Spektrix repeats an event identifier.");
            }
            JSONObject programmeEvent = createEvent(buildDigestKey("Spektrix (Public API)",
                    baseUrl, id), requireString(detail, "name"));
            programmeEvent.put("synopsis", detail.optString("description", ""));
            String poster = detail.optString("imageUrl", "");
            if (poster.isEmpty()) poster = detail.optString("thumbnailUrl", "");
            programmeEvent.put("poster_url", poster);
            if (detail.has("duration") && !detail.isNull("duration")) {
                int duration = detail.getInt("duration");
                // org.json's getInt truncates a fractional number, so comparing it with getDouble
                // rejects values such as 90.5 (getInt gives 90, getDouble gives 90.5). The
                // accepted range is 0 to 1440 minutes. Zero passes but is not stored as
                // featurelength.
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
            // Duplicate ids are rejected before the cancelled and plan filters, so even skipped
            // instances must be unique.
            if (!seenInstances.add(instanceId)) {
                throw new IllegalArgumentException("Spektrix repeats a performance identifier.");
            }
            // getBoolean throws when "cancelled" is absent or not a boolean, which aborts the
            // whole import.
            if (instance.getBoolean("cancelled")) continue;
            String instancePlan = instance.optString("planId", "");
            if (!planId.isEmpty() && !planId.equals(instancePlan)) continue;
            JSONObject programmeEvent = byId.get(
                    requireString(instance.getJSONObject("event"), "id"));
            // Events and instances come from two separate requests, so an instance can reference
            // an event that is absent from the first list.
            if (programmeEvent == null) {
                throw new IllegalArgumentException("Spektrix performance has no matching public event. Retry the import.");
            }
            String start = requireString(instance, "startUtc");
            // A startUtc without a zone suffix, in the form yyyy-MM-ddTHH:mm:ss with optional
            // .SSS, is marked as UTC by appending Z. Values that already carry an offset are left
            // unchanged.
            if (start.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{3})?")) {
                start += "Z";
            }
            addSession(formatTimestamp(start), instanceId, "", "", programmeEvent);
            JSONObject session = programmeEvent.getJSONArray("session_details").getJSONObject(
                    programmeEvent.getJSONArray("session_details").length() - 1);
            session.put("source_plan_id", instancePlan)
                    .put("source_is_on_sale", instance.getBoolean("isOnSale"));
        }
        JSONArray programme = new JSONArray();
        for (JSONObject event : byId.values()) programme.put(event);
        return buildImportPayload("Spektrix (Public API)", programme, originHash, false);
    }

    public static String requireString(JSONObject object, String key)
            throws JSONException {
        // JSONObject.isNull is true for an absent key as well as for JSON null, so both count as
        // missing, like a blank string.
        if (object.isNull(key) || object.getString(key).trim().isEmpty()) {
            throw new IllegalArgumentException(TextJsonHelpers.concat3("Spektrix is missing ", key, "."));
        }
        return object.getString(key).trim();
    }

    // ===== Shotgun public programme ============================================================

    public static String importShotgunEvents(JSONObject config,
                                             String originHash)
            throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException,
            JSONException {
        String baseUrl = normalizeBaseUrl(config);
        String organizerId = getProgrammeId(config, "organizerId");
        String token = getRequiredConnectionValue(config, "token");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The token is URL-encoded into the key query parameter.
        JSONObject page = fetchJson(baseUrl + "/organizers/" + organizerId
                + "/events?key=" + URLEncoder.encode(token, "UTF-8"), headers);
        // Paginated responses are not supported.
        if (page.has("pagination") || page.has("next") || page.has("meta")) {
            throw new IllegalStateException("Shotgun returned an unverified paginated response.");
        }

        // Events must be in "data"; a missing or non-array value throws JSONException.
        JSONArray array = page.getJSONArray("data");
        String originKey = baseUrl + "|" + organizerId;
        long now = System.currentTimeMillis();
        if (array.length() > 10_000) {
            throw new IllegalArgumentException("Shotgun programme exceeds 10,000 events.");
        }
        JSONArray events = new JSONArray();
        HashSet<String> seenEvents = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject detail = array.getJSONObject(i);
            String id = getProgrammeId(detail, "id");
            if (!seenEvents.add(id)) {
                throw new IllegalArgumentException("Shotgun repeats an event identifier.");
            }
            String publishedAt = optText(detail, "publishedAt");
            String cancelledAt = optText(detail, "cancelledAt");
            if (!cancelledAt.isEmpty()) {
                // Validates the timestamp; cancelled events are skipped.
                formatTimestamp(cancelledAt);
                continue;
            }
            if (publishedAt.isEmpty()) continue;
            // Events whose publication time is later than now are skipped.
            if (parseSessionStartMillis(publishedAt) > now) continue;
            String addressVisibility = getText(detail, "addressVisibility");
            if (!addressVisibility.matches("public|private|secret")) {
                throw new IllegalArgumentException("Unverified Shotgun address visibility.");
            }
            // Only public addresses are imported. "private" and "secret" are known values and are
            // skipped, while any other value aborts.
            if (!"public".equals(addressVisibility)) continue;
            JSONObject coordinates = detail.getJSONObject("geolocation");
            String location = optText(coordinates, "street");
            // An event without a street is skipped rather than rejected.
            if (location.trim().isEmpty()) continue;
            findTimeZone(getText(detail, "timezone"));
            JSONObject programmeEvent = createEvent(buildDigestKey("Shotgun",
                    originKey, id), getText(detail, "name"));
            programmeEvent.put("synopsis", optText(detail, "description"))
                    .put("poster_url", optText(detail, "coverUrl"))
                    .put("trailer_url", optText(detail, "trailerUrl"));
            addSession(formatTimestamp(getText(detail, "startTime")), id,
                    location, getText(detail, "url"), programmeEvent);
            events.put(programmeEvent);
        }
        return buildImportPayload("Shotgun", events, originHash, false);
    }

    // ===== Place2Book public event maker ========================================================

    /**
     * Imports published and paused events of one event maker.
     */
    public static String importPlace2BookEvents(JSONObject config,
                                                String originHash)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        String baseUrl = config.getString("url").replaceAll("/+$", "");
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
        // At most 100 pages of 200 are fetched, which is the 20,000 events named in the final
        // error.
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
                // Ids are tracked across all pages, and any repeat aborts the import.
                if (!seenVendorEvents.add(Long.toString(event.getLong("id")))) {
                    throw new IllegalStateException("Place2Book repeated an event during pagination.");
                }
                array.put(event);
            }
            // A page shorter than 200 ends the programme. When the last full page holds exactly
            // 200 events, the next request returns an empty page and ends it there. Conversion
            // runs only after all pages are collected.
            if (pageArray.length() < 200) {
                String originKey = baseUrl + "|" + eventMakerId;
                JSONArray events = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject publicEvent = array.getJSONObject(i);
                    JSONObject vendorMetadata = publicEvent.optJSONObject("metadata");
                    if (vendorMetadata == null) vendorMetadata = publicEvent.optJSONObject("meta_data");
                    // The top-level "state" wins. Otherwise event_state is read from "metadata",
                    // or from "meta_data" when "metadata" is absent.
                    String eventState = publicEvent.optString("state", vendorMetadata == null
                            ? "" : vendorMetadata.optString("event_state", ""));
                    if (eventState.isEmpty()) {
                        throw new IllegalArgumentException("Place2Book event publication state is missing.");
                    }
                    // Events in any other non-empty state are skipped without error.
                    if (!"published".equals(eventState) && !"paused".equals(eventState)) continue;
                    String id = Long.toString(publicEvent.getLong("id"));
                    JSONObject event = createEvent(buildDigestKey("Place2Book", originKey,
                            id), publicEvent.getString("name"));
                    event.put("synopsis", publicEvent.optString("description_long",
                            publicEvent.optString("description_short", "")));
                    event.put("poster_url", publicEvent.optString("kultunaut_picture_uri", ""));

                    JSONObject address = publicEvent.optJSONObject("address");
                    JSONObject links = publicEvent.optJSONObject("links");
                    String location = address == null ? "" : address.optString("address1", "");
                    String url = links == null ? "" : links.optString("sales_location", "");
                    addSession(formatTimestamp(publicEvent.getString("begin_at")), id,
                            location, url, event);
                    events.put(event);
                }
                return buildImportPayload("Place2Book", events, originHash, false);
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
                                           String originHash)
            throws IOException, NoSuchAlgorithmException, ParserConfigurationException,
            JSONException, SAXException {
        String url = config.getString("url").trim();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/xml");
        String postBody;
        // Any mode other than exactly "Feed", including a missing mode, uses the account API with
        // a POST body and Basic authorization. "Feed" fetches with no body.
        if (!"Feed".equals(config.optString("mode", "API"))) {
            String username = config.optString("username", "");
            if (username.isEmpty() || config.optString("password", "").isEmpty()) {
                throw new IllegalArgumentException("Enter the RTS schedule account username and password.");
            }
            headers.put("Authorization", basicAuthHeader(username, config.getString("password")));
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
        // This is the same DTD and entity rejection as in the Billeto path, done before the body
        // reaches the parser.
        if (body.toUpperCase(Locale.US).contains("<!DOCTYPE") || body.toUpperCase(Locale.US).contains("<!ENTITY")) {
            throw new IllegalArgumentException("RTS schedule must not contain a DTD or entity declaration.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        // ShowSchedule may be the root or a direct child of a wrapper root. Only the first such
        // child is used.
        if (!"ShowSchedule".equals(root.getTagName())) {
            root = findFirstChildElement(root, "ShowSchedule");
        }
        if (root == null || findFirstChildElement(root, "Films") == null
                || !"1.1".equals(getChildText(root, "FileVersion"))) {
            throw new IllegalArgumentException("Expected an RTS ShowSchedule version 1.1 with a Films element.");
        }
        TimeZone timeZone = findTimeZone(timeZoneName);
        // Both spellings of the link prefix element are accepted, with LinkPreFix tried first.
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
            // The identifier falls back from FilmCode to MtFilmCode, then to the title prefixed
            // with "title:". Two films without codes and with the same title therefore collide and
            // abort the import.
            String filmIdentifier = getChildText(filmElement, "FilmCode");
            if (filmIdentifier.isEmpty()) filmIdentifier = getChildText(filmElement, "MtFilmCode");
            if (filmIdentifier.isEmpty()) filmIdentifier = "title:" + getChildText(filmElement, "Title");
            if (!seenFilms.add(filmIdentifier)) {
                throw new IllegalArgumentException("RTS returned a repeated film identifier.");
            }
            JSONObject event = createEvent(buildDigestKey("RTS", url,
                    filmIdentifier), getChildText(filmElement, "Title"));
            event.put("classification", getChildText(filmElement, "Rating"));
            String runtime = getChildText(filmElement, "Length");
            if (!runtime.isEmpty()) {
                // Integer.parseInt throws on a non-numeric Length. Negative values are rejected
                // and zero is kept.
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
                // DT is read as yyyyMMddHHmm, twelve digits down to the minute, in the configured
                // timezone rather than UTC.
                String start = parseSessionDateTime(getChildText(show, "DT"), "yyyyMMddHHmm", timeZone);
                String location = getChildText(show, "AudText");
                if (location.isEmpty()) location = getChildText(show, "Aud");
                String linkPath = getChildText(show, "Link");
                // A sale URL exists only when the show has a Link. With an empty prefix it is the
                // bare link.
                String saleUrl = linkPath.isEmpty() ? "" : linkPrefix + linkPath;
                String sessionId = getChildText(show, "ID");
                addSession(start, sessionId, location, saleUrl, event);
            }
            array.put(event);
        }
        return buildImportPayload("RTS", array, originHash, false);
    }

}
