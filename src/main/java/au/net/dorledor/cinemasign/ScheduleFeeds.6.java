package au.net.dorledor.cinemasign;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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

public abstract class ScheduleFeeds {

	public static String importKinoTickets(JSONObject config, String oauthAccessToken) throws IOException, NoSuchAlgorithmException, ParserConfigurationException, JSONException, SAXException {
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
		// Read once, so every film's publication date is compared against the same instant.
		long now = System.currentTimeMillis();

		// The text is rejected before parsing whenever a DOCTYPE or ENTITY declaration appears, in
		// any letter case, so the parser never processes a DTD. setExpandEntityReferences(false)
		// below does not stop DTD processing on its own.
		if (xml.toUpperCase(Locale.US).contains("<!DOCTYPE") || xml.toUpperCase(Locale.US).contains("<!ENTITY")) {
			throw new IllegalArgumentException("KinoTickets XML must not contain a DTD or entity declaration.");
		}
		TimeZone zone = findTimeZone(timezone);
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
		validateChildNames(root, "parameter", "filmliste", "spielzeiten");
		Node filmsNode = findUniqueKinoChildElement(root, "filmliste");
		Node shows = findUniqueKinoChildElement(root, "spielzeiten");
		if (filmsNode == null || shows == null) {
			throw new IllegalArgumentException("KinoTickets export is missing its film or showtime list.");
		}
		JSONArray films = new JSONArray();
		HashMap<String, JSONObject> filmsByKey = new HashMap();
		HashSet<String> filmIds = new HashSet();
		for (Node child = filmsNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Whitespace text and comment nodes between records are skipped. Any other element
			// name aborts the import.
			if (!(child instanceof Element)) {
			} else if (!"film".equals(child.getNodeName())) {
				throw new IllegalArgumentException("Unexpected KinoTickets film record.");
			} else {
				Element element = (Element) child;
				validateChildNames(element, "film_id", "edinr", "titel", "bild", "datumab", "dauer", "fsk", "www_link", "www_linktr", "ist3d", "dbox", "atmos", "digital", "ueberlaenge", "genre_nr", "genre_pic", "genre_hint", "icon_nr", "icon_pic", "icon_hint", "reihe_nr", "reihe_hint", "inhalt", "kategorie", "genre_fdb", "veroeffentlichen_ab", "verkaufsstart_ab");
				String sourceId = requireKinoTicketsValue(element, "film_id");
				checkIdentifier(sourceId);
				String title = requireKinoTicketsValue(element, "titel");
				String edi = getChildText(element, "edinr");
				String threeD = requireKinoTicketsValue(element, "ist3d");
				if (!edi.isEmpty() && !edi.matches("[0-9]+") || !threeD.matches("[01]")) {
					throw new IllegalArgumentException("Invalid KinoTickets film identity or presentation format.");
				}
				// The film id is a digest over the feed URL plus EDI number, title and 3D flag,
				// not film_id. Two records that share all three collide here and are rejected
				// below.
				JSONObject film = parseFilmRecord(buildDigestKey("KinoTickets Online (Programme XML)", urlText, new JSONArray().put(edi).put(title).put(threeD).toString()), title);
				// Both the derived id and the source film_id must be unique. When the first check
				// fails, the put is never run.
				if (!filmIds.add(film.getString("id")) || filmsByKey.put(sourceId, film) != null) {
					throw new IllegalArgumentException("KinoTickets repeats a film identity.");
				}
				// The count is checked after insertion, so exactly 5,000 films pass and the
				// 5,001st aborts the import.
				if (filmsByKey.size() > 5000) {
					throw new IllegalArgumentException("KinoTickets exceeds 5,000 films.");
				}
				film.put("source_edi_number", edi).put("source_is_3d", "1".equals(threeD)).put("synopsis", getChildText(element, "inhalt")).put("trailer_url", getChildText(element, "www_linktr")).put("source_external_url", filterHttpUrl(getChildText(element, "www_link")));
				String runtime = getChildText(element, "dauer");
				if (!runtime.isEmpty()) {
					// Limiting the value to four digits keeps parseInt from overflowing. The 1440
					// cap is one day in minutes.
					if (!runtime.matches("[0-9]{1,4}") || Integer.parseInt(runtime) > 1440) {
						throw new IllegalArgumentException("Invalid KinoTickets film runtime.");
					}
					film.put("featurelength", Integer.parseInt(runtime));
				}
				String fsk = getChildText(element, "fsk");
				if (!fsk.isEmpty()) {
					// Only these FSK values are accepted. Any other non-empty value aborts the
					// import, while an empty value leaves the classification unset.
					if (!Arrays.asList(new String[]{"0", "6", "12", "16", "18"}).contains(fsk)) {
						throw new IllegalArgumentException("Unverified KinoTickets FSK classification.");
					}
					film.put("classification", "FSK ".concat(fsk));
				}
				String artwork = getChildText(element, "bild");
				// Artwork that is not an HTTP(S) URL is treated as a path relative to
				// imageBaseUrl. Without a base URL, the film gets no poster.
				if (filterHttpUrl(artwork).isEmpty()) {
					// Relative artwork paths are resolved against the configured artwork directory
					if (!artwork.isEmpty() && !posterBase.isEmpty()) {
						// The trailing slash matters. Without it, URL resolution would replace the
						// base's last path segment, so base "/art" plus "x.jpg" would give
						// "/x.jpg" instead of "/art/x.jpg".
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
					// Strict parsing plus the ParsePosition check rejects out-of-range fields and
					// any trailing text after the minutes. The time is read in the configured
					// zone.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
					dateFormat.setTimeZone(zone);
					dateFormat.setLenient(false);
					ParsePosition parsePosition = new ParsePosition(0);
					Date publicationDate = dateFormat.parse(publication, parsePosition);
					if (publicationDate == null || parsePosition.getIndex() != publication.length()) {
						throw new IllegalArgumentException("Invalid KinoTickets publication date.");
					}
					// A film whose publication time lies in the future is kept in the list, but
					// its performances are skipped below.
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
				validateChildNames(element, "film_id", "edinr", "zeit", "vorst_nr", "res_link", "icon_nr", "icon_pic", "icon_hint", "saal_nr", "vorst_id", "preisliste");
				String sessionId = requireKinoTicketsValue(element, "vorst_nr");
				checkIdentifier(sessionId);
				String screen = requireKinoTicketsValue(element, "saal_nr");
				checkIdentifier(screen);
				if (!sessionIds.add(sessionId)) {
					throw new IllegalArgumentException("KinoTickets repeats a performance identifier.");
				}
				// The check runs after adding, so at most 10,000 performances are accepted.
				if (sessionIds.size() > 10000) {
					throw new IllegalArgumentException("KinoTickets exceeds 10,000 performances.");
				}
				String filmId = requireKinoTicketsValue(element, "film_id");
				checkIdentifier(filmId);
				JSONObject film = filmsByKey.get(filmId);
				if (film == null) {
					throw new IllegalArgumentException("KinoTickets performance references a missing film.");
				}
				// The performance's edinr must match the film's exactly. An empty value only
				// matches a film with no EDI number.
				if (!getChildText(element, "edinr").equals(film.getString("source_edi_number"))) {
					throw new IllegalArgumentException("KinoTickets performance and film EDI identifiers disagree.");
				}
				// Performances of films not yet published, or on another auditorium, are still
				// fully validated above but never become sessions. An empty screenId keeps every
				// auditorium.
				if (!film.optBoolean("source_publication_pending", false) && (configuredScreen.isEmpty() || configuredScreen.equals(screen))) {
					String showtime = requireKinoTicketsValue(element, "zeit");
					// zeit is ten digits read as yyMMddHHmm. The prefix "20" turns it into a
					// four-digit year, so only years 2000 to 2099 can be expressed. The result is
					// interpreted in the configured zone.
					if (!showtime.matches("[0-9]{10}")) {
						throw new IllegalArgumentException("Invalid KinoTickets performance timestamp.");
					}
					addSession(parseSessionDateTime("20".concat(showtime), "yyyyMMddHHmm", zone), sessionId, "Screen ".concat(screen), getChildText(element, "res_link"), film);
					JSONArray details = film.getJSONArray("session_details");
					// The session just added is taken as the last entry of session_details, so
					// nothing may append to that array between the two calls.
					details.getJSONObject(details.length() - 1).put("source_screen_id", screen);
				}
			}
		}
		return buildSchedule("KinoTickets Online (Programme XML)", films, oauthAccessToken, false);
	}



	/**
	 * films counts entries, sessions counts hits and ignoredLines counts misses from the parse.
	 */
	public static JSONObject toSummary(CounterMap result) throws JSONException {
		return new JSONObject().put("ok", true).put("films", result.entries.size()).put("sessions", result.hitCount).put("ignoredLines", result.missCount);
	}

	public static String importMapado(JSONObject config, String oauthAccessToken) throws UnsupportedEncodingException, MalformedURLException, NoSuchAlgorithmException, JSONException {
		// Trailing slashes are stripped so that appended paths never contain "//".
		String baseUrl = config.getString("url").trim().replaceAll("/+$", "");
		URL base = new URL(baseUrl);
		if (base.getQuery() != null || base.getRef() != null) {
			throw new IllegalArgumentException("Enter a Mapado API base URL without a query or fragment.");
		}
		String contractId = config.getString("contractId");
		// Only canonical positive numbers are allowed, with no leading zero. The contract check
		// below compares this string with the extracted id by exact text.
		if (!contractId.matches("[1-9][0-9]*")) {
			throw new IllegalArgumentException("Enter a positive numeric Mapado identifier.");
		}
		String sellingDeviceId = config.getString("sellingDeviceId");
		if (!sellingDeviceId.matches("[1-9][0-9]*")) {
			throw new IllegalArgumentException("Enter a positive numeric Mapado identifier.");
		}
		String token = config.getString("token").trim();
		// CR and LF are refused because the token is placed directly into the Authorization header
		// line.
		if (token.isEmpty() || token.contains("\r") || token.contains("\n")) {
			throw new IllegalArgumentException("Enter your Mapado API token.");
		}
		HashMap<String, String> headers = new HashMap();
		headers.put("Authorization", "Bearer ".concat(token));
		headers.put("Accept", "application/ld+json");
		// The filters are sent as encoded IRIs such as /v1/contracts/{id}, so the slashes travel
		// percent-encoded.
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
			// Any status or type outside these lists aborts the whole import rather than being
			// guessed at.
			if (!new HashSet(Arrays.asList("dated_events", "undated_event", "offer")).contains(type) || !new HashSet(Arrays.asList("onSale", "soldOut", "soldOutOnline", "pastOrClosed", "contractNotApproved", "noTicketPrice", "onHold", "other", "cancelled")).contains(availability)) {
				throw new IllegalArgumentException("Unverified Mapado ticketing state.");
			}
			// Only dated ticketings that are neither cancelled nor awaiting contract approval
			// become films. Every ticketing id is still recorded, so dates belonging to skipped
			// ticketings pass the reference check and are then dropped.
			if ("dated_events".equals(type) && !"cancelled".equals(availability) && !"contractNotApproved".equals(availability)) {
				JSONObject film = parseFilmRecord(buildDigestKey("Mapado", baseUrl + "|" + contractId, sourceId), ticketing.getString("title"));
				film.put("synopsis", ticketing.isNull("description") ? "" : ticketing.getString("description")).put("source_availability_status", availability);
				JSONArray images = ticketing.optJSONArray("imageList");
				if (images != null) {
					// The first image that passes filterHttpUrl becomes the poster. Later images
					// are ignored.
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
			// Only public performances that are neither draft nor cancelled are imported.
			if (!"draft".equals(status) && !"cancelled".equals(status) && "general_public".equals(performanceType)) {
				String ticketingId = extractMapadoId(eventDate.getString("ticketing"), baseUrl, "/ticketings");
				if (!ticketingIds.contains(ticketingId)) {
					throw new IllegalArgumentException("Mapado performance references a missing ticketing.");
				}
				JSONObject film = filmsById.get(ticketingId);
				if (film != null) {
					// The startDate key must be present. A null value is accepted but creates no
					// session.
					if (!eventDate.has("startDate")) {
						throw new IllegalArgumentException("Mapado performance is missing its start field.");
					}
					if (!eventDate.isNull("startDate")) {
						addSession(formatTimestamp(eventDate.getString("startDate")), sessionId, film.getString("source_venue_name"), "", film);
						JSONArray details = film.getJSONArray("session_details");
						details.getJSONObject(details.length() - 1).put("source_status", status).put("source_selling_device_id", sellingDeviceId).put("seating_name", eventDate.isNull("seatingName") ? "" : eventDate.getString("seatingName"));
					}
				}
			}
		}
		return buildSchedule("Mapado", films, oauthAccessToken, false);
	}

	public static JSONObject fetchSummary(String urlText, int length, String lineSeparator, String whitespacePattern, String expectedSeparator, boolean includeSpread) throws IOException, JSONException {
		return toSummary(ScheduleFeeds.parseBload(ScheduleFeeds.fetchFormattedText(urlText, length, lineSeparator, whitespacePattern, expectedSeparator), includeSpread));
	}

	public static String importMovieXchange(AppSettings persistent) throws IOException, JSONException {
		// All credentials are checked before the token request, so a missing value fails without
		// any network call.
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
		Object filmsJson = ScheduleFeeds.fetchJson(baseUrl + "/cinema-chains/" + encodePathSegment(persistent.getPrefString("MxCinemaChainId", "")) + "/films", "movieXchange", headers);
		Object showtimesJson = ScheduleFeeds.fetchJson(baseUrl + "/sites/" + encodePathSegment(persistent.getPrefString("MxSiteId", "")) + "/showtimes", "movieXchange", headers);
		return ScheduleFeeds.combineSchedules("movieXchange", ScheduleFeeds.selectArray(filmsJson, "films", "data", "items"), ScheduleFeeds.selectArray(showtimesJson, "showtimes", "data", "items"), persistent.getExternalOverrides());
	}

	public static JSONObject parseSummary(String jsonString, boolean includeSpread) throws IOException, JSONException {
		return ScheduleFeeds.toSummary(ScheduleFeeds.parseBload(ScheduleFeeds.fetchText(jsonString), includeSpread));
	}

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
		Object filmsJson = ScheduleFeeds.fetchJson(baseUrl + "/ocapi/v1/sites/" + encodePathSegment(persistent.getPrefString("VistaSiteId", "")) + "/films", "Vista", headers);
		// Non-object responses are wrapped under "data" so the array lookup still finds them
		JSONObject filmsObject;
		// A bare array response is wrapped under "data", so selectArray returns it unchanged.
		if (!(filmsJson instanceof JSONObject)) {
			filmsObject = new JSONObject();
			filmsObject.put("data", filmsJson);
		} else {
			filmsObject = (JSONObject) filmsJson;
		}
		JSONArray films = ScheduleFeeds.selectArray(filmsObject, "films", "data", "items");
		JSONArray showtimes = new JSONArray();
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// The loop fetches fourteen business days starting today. The dates come from the device's
		// default time zone, because dateFormat has no zone set.
		for (int dayIndex = 0; dayIndex < 14; dayIndex++) {
			Object dayJson = ScheduleFeeds.fetchJson(baseUrl + "/ocapi/v1/showtimes/by-business-date/" + dateFormat.format(calendar.getTime()) + "?siteIds=" + encodePathSegment(persistent.getPrefString("VistaSiteId", "")), "Vista", headers);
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
			// Field 5 is Calendar.DATE, so each pass advances one day, rolling over months and
			// years.
			calendar.add(5, 1);
		}
		return ScheduleFeeds.combineSchedules("Vista", films, showtimes, persistent.getExternalOverrides());
	}
	/**
	 * The value must be a JSON string; numbers and other types are rejected. A missing key throws
	 * JSONException from get.
	 */
	public static String getText(JSONObject item, String name) throws JSONException {
		Object value = item.get(name);
		if (!(value instanceof String)) {
			throw new IllegalArgumentException("Invalid programme ".concat(name) + ": expected text.");
		}
		return (String) value;
	}
	/**
	 * For "exact-alarm", the result depends only on the SDK level (31 or later). Unknown types
	 * count as unrestricted. For "battery", the result is false only when the platform resource
	 * exists and is false.
	 */
	public static boolean isUnrestricted(Context context, String permissionType) {
		if ("exact-alarm".equals(permissionType)) {
			return Build.VERSION.SDK_INT >= 31;
		}
		if (!"battery".equals(permissionType)) {
			return true;
		}
		Resources resources = context.getResources();
		int identity = resources.getIdentifier("config_enableAutoPowerModes", "bool", "android");
		if (identity != 0) {
			try {
				if (!resources.getBoolean(identity)) {
					return false;
				}
			} catch (Resources.NotFoundException unused_ex) {
				return true;
			}
		}
		return true;
	}

	public static HashMap<String, JSONObject> indexById(JSONArray array, String cinemaId) throws JSONException {
		// The size is checked before any record is read, so an oversized list fails without
		// partial indexing.
		if (array.length() > 10000) {
			throw new IllegalArgumentException("Ciné Office list exceeds 10,000 records.");
		}
		HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject value = array.getJSONObject(i);

			// Every record must belong to the requested cinema, and ids must be unique within the
			// list.
			if (!cinemaId.equals(getText(value, "cinemaid"))) {
				throw new IllegalArgumentException("Ciné Office returned another cinema. Check the account scope.");
			}
			if (map.put(getProgrammeId(value, "id"), value) != null) {
				throw new IllegalArgumentException("Ciné Office repeats a record ID.");
			}
		}
		return map;
	}

	public static String getNestedText(Element element, String expr) {
		Node child = findUniqueChildElement(element, expr);
		return child == null ? "" : child.getTextContent().trim();
	}
	/**
	 * An array is returned as is. For an object, the first candidate key holding an array wins. If
	 * none does, the result is an empty array rather than an error.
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
	 * The output is local wall-clock time in the default time zone, with no offset suffix.
	 */
	public static String formatTimestamp(String text) {
		Date timestamp = new Date(parseSessionStartMillis(text));
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(timestamp);
	}

	public static String getChildText(Element element, String expr) {
		Node child = findUniqueKinoChildElement(element, expr);
		return child == null ? "" : child.getTextContent().trim();
	}

	public static String normalizeBaseUrl(JSONObject programme) throws MalformedURLException, JSONException {
		// Trailing slashes are removed so that callers can append paths starting with "/". Only
		// http and https are accepted, with no credentials, query or fragment.
		String urlString = getText(programme, "url").trim().replaceAll("/+$", "");
		URL url = new URL(urlString);
		if (!"https".equals(url.getProtocol()) && !"http".equals(url.getProtocol()) || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) {
			throw new IllegalArgumentException("Enter the API base URL without credentials, query parameters or a fragment.");
		}
		return urlString;
	}
}
