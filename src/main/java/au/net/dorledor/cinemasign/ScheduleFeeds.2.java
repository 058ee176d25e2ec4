package au.net.dorledor.cinemasign;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScheduleFeeds {

	public static String buildCinemaShowtimesSchedule(String feedUrl, String currentSchedule, String country) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
		String url = feedUrl == null ? "" : feedUrl.trim();
		if(!(url.startsWith("https://") || url.startsWith("http://"))) throw new IllegalStateException("Enter a valid CinemaShowtimes feed URL.");
		HttpURLConnection conn = openConnection(url);
		conn.setRequestMethod("GET"); conn.setConnectTimeout(20000); conn.setReadTimeout(30000);
		conn.setRequestProperty("Accept", "application/json"); conn.setRequestProperty("User-Agent", "CinemaSign/1.0");
		int code = conn.getResponseCode();
		InputStream input = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
		StringBuilder text = new StringBuilder();
		if(input != null) try(BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
			// readLine drops line breaks. JSON does not need them.
			for(String line = reader.readLine(); line != null; line = reader.readLine()) text.append(line);
		}
		conn.disconnect();
		if(code < 200 || code >= 300) throw new IllegalStateException("CinemaShowtimes returned HTTP " + code);
		JSONObject source = new JSONObject(text.toString());
		// The spec prefix check rejects other JSON endpoints that happen to answer with status
		// 200.
		if(!source.optString("spec", "").startsWith("cinemashowtimes-json/")) throw new IllegalStateException("The endpoint is not a CinemaShowtimes-JSON feed.");
		JSONArray films = source.optJSONArray("films"), sessions = source.optJSONArray("sessions");
		if(films == null) throw new IllegalStateException("The CinemaShowtimes feed contains no films array.");
		HashMap<String,JSONArray> sessionMap = new HashMap<>();
		for(int index = 0; sessions != null && index < sessions.length(); index++) {
			JSONObject sessionObject = sessions.optJSONObject(index);
			// A session with no status counts as scheduled.
			if(sessionObject == null || !"scheduled".equalsIgnoreCase(sessionObject.optString("status", "scheduled"))) continue;
			String filmId = sessionObject.optString("film_id", "").trim(), sessionTime = sessionObject.optString("advertised_start_time", ""),
					fallbackTime = sessionObject.optString("start_time", "");
			// The advertised start time is preferred. start_time is used only when it is blank.
			if(sessionTime == null || sessionTime.trim().isEmpty()) sessionTime = fallbackTime;
			// Sessions without a film id, or with a time shorter than 16 characters, are dropped.
			if(filmId.isEmpty() || sessionTime.length() < 16) continue;
			JSONArray sessionList = sessionMap.get(filmId);
			if(sessionList == null) { sessionList = new JSONArray(); sessionMap.put(filmId, sessionList); }
			sessionList.put(sessionTime);
		}
		// An unparseable saved schedule is treated as having no overrides rather than failing the
		// import.
		JSONObject overrides; try { overrides = new JSONObject(currentSchedule == null || currentSchedule.trim().isEmpty() ? "{}" : currentSchedule); } catch(Exception ignored) { overrides = new JSONObject(); }
		JSONArray result = new JSONArray();
		for(int filmIndex = 0; filmIndex < films.length(); filmIndex++) {
			JSONObject film = films.optJSONObject(filmIndex);
			if(film == null) continue;
			String id = film.optString("film_id", "").trim(), title = film.optString("title", "").trim();
			if(id.isEmpty() || title.isEmpty()) continue;
			JSONObject override = overrides.optJSONObject(id);
			JSONArray filmSessions = sessionMap.containsKey(id) ? sessionMap.get(id) : new JSONArray();
			boolean comingSoon = "coming_soon".equalsIgnoreCase(film.optString("status", ""));
			boolean showComingSoonBanner = override != null && override.optBoolean("comingSoon", comingSoon);
			boolean useOverriddenSessionList = override != null && override.optBoolean("sessionlistOverridden", false);
			// A film with no sessions is kept only when it is coming soon or an override forces a
			// banner or a session list.
			if(filmSessions.length() == 0 && !comingSoon && !showComingSoonBanner && !useOverriddenSessionList) continue;
			JSONArray classifications = film.optJSONArray("classifications");
			// Any country not listed, including null, falls back to AU.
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
				if(fallbackClassification.isEmpty()) fallbackClassification = classificationValue;
				if(territory.equalsIgnoreCase(classification.optString("territory", ""))) { classificationCode = classificationValue; break; }
			}
			if(classificationCode == null) classificationCode = fallbackClassification;
			String sourcePoster = findPrimaryUrl(film.optJSONArray("media"), "image", "poster"),
					sourceTrailer = findPrimaryUrl(film.optJSONArray("media"), "video", "trailer"),
					trailerPath = sourceTrailer.toLowerCase(), playableTrailer = "";
			// The query string is cut off before the extension check. For example,
			// "clip.MP4?sig=1" becomes "clip.mp4" and counts as playable.
			int trailerQuery = trailerPath.indexOf('?');
			if(trailerQuery >= 0) trailerPath = trailerPath.substring(0, trailerQuery);
			// Only direct video files become trailer_url. source_trailer_url always keeps the
			// feed's value.
			if(trailerPath.endsWith(".mp4") || trailerPath.endsWith(".m4v") || trailerPath.endsWith(".webm")) playableTrailer = sourceTrailer;
			boolean sourceDisablePoster = film.optBoolean("cinema_sign_disable_poster", false),
					sourceDisableTrailer = film.optBoolean("cinema_sign_disable_trailer", false);
			JSONObject entry = new JSONObject();
			entry.put("id", id); entry.put("source", "CinemaShowtimes OpenAPI"); entry.put("title", overrideValue("title", title, override));
			entry.put("classification", overrideValue("classification", classificationCode, override));
			entry.put("poster_url", overrideValue("poster_url", sourcePoster, override));
			entry.put("trailer_url", overrideValue("trailer_url", playableTrailer, override)); entry.put("source_title", title);
			entry.put("source_classification", classificationCode); entry.put("source_poster_url", sourcePoster);
			entry.put("source_trailer_url", sourceTrailer); entry.put("synopsis", film.optString("description", ""));
			// Negative offsets from an override are clamped to zero.
			entry.put("StartOffsetSeconds", override == null ? 0d : Math.max(0d, override.optDouble("StartOffsetSeconds", 0d)));
			entry.put("EndOffsetSeconds", override == null ? 0d : Math.max(0d, override.optDouble("EndOffsetSeconds", 0d)));
			entry.put("enabled", override == null || override.optBoolean("enabled", true));
			entry.put("comingSoon", override == null ? comingSoon : override.optBoolean("comingSoon", comingSoon));
			entry.put("showComingSoonBanner", override != null && override.optBoolean("showComingSoonBanner", false));
			entry.put("source_disablePoster", sourceDisablePoster); entry.put("source_disableTrailer", sourceDisableTrailer);
			entry.put("disablePoster", override == null ? sourceDisablePoster : override.optBoolean("disablePoster", sourceDisablePoster));
			entry.put("disableTrailer", override == null ? sourceDisableTrailer : override.optBoolean("disableTrailer", sourceDisableTrailer));
			// The weight is at least 1, so 0 or -3 becomes 1.
			entry.put("manualWeight", override == null ? 1 : Math.max(1, override.optInt("manualWeight", 1)));
			// An overridden session list replaces the feed's sessions entirely. If the override
			// has no array, the film gets an empty list.
			if(useOverriddenSessionList) filmSessions = override.optJSONArray("sessionlist");
			entry.put("sessionlist", filmSessions == null ? new JSONArray() : filmSessions);
			entry.put("sessionlistOverridden", useOverriddenSessionList);
			entry.put("autoTrailerLookupDisabled", override != null && override.optBoolean("autoTrailerLookupDisabled", false));
			result.put(entry);
		}
		return result.toString();
	}

	public static String fetchSchedule(String url, String body, String contentType, HashMap<String,String> headers) {
		// A null body makes this a GET. The response is decoded as UTF-8, with a 20 s read
		// timeout.
		return requestSchedule(url, headers, body, contentType, false, 20000);
	}

	public static String buildAudienceViewSchedule(JSONObject schedule, String sourceName) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
		// Trailing slashes are stripped so the appended path never starts with "//".
		String instance = schedule.getString("url").replaceAll("/+$", ""),
			clientId = encodeIdSegment(schedule.getString("clientId"), "client ID");
		String requestUrl = instance + "/events/client(" + clientId + ")";
		String productionId = schedule.optString("productionId", "").trim(),
			departmentId = schedule.optString("departmentId", "").trim();
		// A production id takes precedence over a department id. With neither, all of the client's
		// events are requested.
		if(!productionId.isEmpty())
			requestUrl += "/production(" + encodeIdSegment(productionId, "production ID") + ")";
		else if(!departmentId.isEmpty())
			requestUrl += "/department(" + encodeIdSegment(departmentId, "department ID") + ")";
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		JSONObject response = fetchJsonWithHeaders(requestUrl, headers);
		String timezone = schedule.getString("timezone");
		JSONArray performances = response.optJSONArray("performances");
		JSONObject messages = response.optJSONObject("serviceMessages");
		// The request fails if the client is inactive, if the echoed client id differs from the
		// encoded id sent, or if either errors array is non-empty.
		if((performances == null) || !response.optBoolean("clientActive", true) || !clientId.equals(response.optString("clientId", "")) || (response.optJSONArray("errors") != null && response.getJSONArray("errors").length() > 0) || (messages != null && messages.optJSONArray("errors") != null && messages.getJSONArray("errors").length() > 0))
			throw new IllegalArgumentException("Expected an active AudienceView client with a valid performances array.");
		TimeZone tz = findTimeZone(timezone);
		LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
		for(int i = 0; i < performances.length(); i++) {
			JSONObject p = performances.getJSONObject(i);
			String code = p.getString("displayCode");
			// Only display codes T and S are shown, and all-day events are skipped.
			if(!("T".equals(code) || "S".equals(code)) || p.optBoolean("allDayEvent", false))
				continue;
			// Ids are read with get().toString() so numeric and string ids key alike. The
			// LinkedHashMap keeps productions in first-seen order.
			String key = p.get("productionId").toString();
			JSONObject production = map.get(key);
			if(production == null) {
				// The digest includes the instance and client, so equal production ids from
				// different clients stay distinct.
				production = createProduction(buildDigestKey("AudienceView Professional / OvationTix", instance + "|" + clientId, key), p.getString("productionName"));
				production.put("poster_url", p.optString("productionLogoLink", ""));
				production.put("synopsis", p.optString("productionDescription", ""));
				production.put("source_timezone", timezone);
				map.put(key, production);
			}
			// Dates arrive as MM/dd/yyyy with a 24-hour time and are read in the venue's time
			// zone.
			addSession(parseSessionDateTime(p.getString("performanceDate") + " " + p.getString("performanceTime24"), "MM/dd/yyyy HH:mm:ss", tz), p.get("performanceId").toString(), "", "", production);
		}
		JSONArray productions = new JSONArray();
		for(JSONObject production : map.values())
			productions.put(production);
		return buildScheduleJson("AudienceView Professional / OvationTix", productions, sourceName, false);
	}

	public static String requestSchedule(String url, Map<String, String> headers, String body, String contentType, boolean decodeXmlBytes, int timeoutMillis) {
		try {
			URL parsed = new URL(url);
			if(!"https".equals(parsed.getProtocol()) && !"http".equals(parsed.getProtocol()))
				throw new IllegalArgumentException("Enter an HTTP or HTTPS schedule URL.");
			if(parsed.getUserInfo() != null)
				throw new IllegalArgumentException("Enter credentials in the connection fields, not the URL.");
			boolean localDevelopmentHost = "127.0.0.1".equals(parsed.getHost()) || "localhost".equals(parsed.getHost());
			String query = parsed.getQuery();
			// Plain HTTP is refused when credentials travel in a header or in the query, except to
			// localhost or 127.0.0.1. The query test matches substrings, so any parameter whose
			// name ends in "key" or "token" counts.
			if(!"https".equals(parsed.getProtocol()) && !localDevelopmentHost && (headers.containsKey("Authorization") || headers.containsKey("X-API-Key") || headers.containsKey("X-PLACE2BOOK-API-TOKEN") || headers.containsKey("key") || (query != null && (query.contains("apikey=") || query.contains("api_key=") || query.contains("api_token=") || query.contains("access_token=") || query.contains("key=") || query.contains("token=")))))
				throw new IllegalArgumentException("Use HTTPS for an authenticated schedule connection.");
			HttpURLConnection connection = (HttpURLConnection)parsed.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(timeoutMillis);
			// Redirects are not followed, so a 3xx status lands in the error branch and its
			// message asks for the final endpoint URL.
			connection.setInstanceFollowRedirects(false);
			// Gzip is requested explicitly, so decompression happens here and only when the
			// response declares gzip.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			for(Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			try {
				if(body != null) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					byte[] outbound = body.getBytes(StandardCharsets.UTF_8);
					// Fixed-length streaming sends a Content-Length header instead of chunking the
					// body.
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
						// The 16 MB cap (16 × 1024 × 1024 bytes) is checked before each write, so
						// the buffer never grows past it.
						if(output.size() + read > 16777216)
							throw new IllegalStateException("Schedule response exceeds 16 MB.");
						output.write(buffer, 0, read);
					}
					byte[] content = output.toByteArray();
					if(!decodeXmlBytes)
						return new String(content, StandardCharsets.UTF_8);
					// Honour the XML declaration's encoding, or a UTF-16 byte order mark.
					Charset charset = StandardCharsets.UTF_8;
					// Decoding the first 256 bytes as ISO-8859-1 maps every byte to one character,
					// so the declaration can be found before the real charset is known.
					String prolog = new String(content, 0, Math.min(content.length, 256), StandardCharsets.ISO_8859_1);
					Matcher declaration = Pattern.compile("^\\s*<\\?xml\\s+[^?]*encoding\\s*=\\s*['\"]([^'\"]+)['\"]").matcher(prolog);
					if(declaration.find())
						charset = Charset.forName(declaration.group(1));
					// A UTF-16 byte order mark wins over the declaration. The UTF-16 decoder reads
					// the mark to pick the byte order.
					if(content.length >= 2 && ((content[0] == (byte)0xff && content[1] == (byte)0xfe) || (content[0] == (byte)0xfe && content[1] == (byte)0xff)))
						charset = Charset.forName("UTF-16");
					// Malformed or unmappable bytes raise an error here rather than being
					// replaced.
					String decoded = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content)).toString();
					// A UTF-8 byte order mark survives decoding as U+FEFF and would break XML
					// parsing, so it is dropped.
					return decoded.startsWith("\uFEFF") ? decoded.substring(1) : decoded;
				}
			} finally {
				connection.disconnect();
			}
		} catch(Throwable ex) {
			// Every failure, including the argument and state errors raised above, leaves through
			// rethrowUnchecked, so callers declare no checked exceptions.
			throw rethrowUnchecked(ex);
		}
	}

}
