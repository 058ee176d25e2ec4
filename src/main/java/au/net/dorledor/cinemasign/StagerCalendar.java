/*
 * Turns an iCalendar feed fetched from a URL into a schedule with one show per public,
 * non-cancelled, timed event. parseCalendarFeed unfolds and splits the text into content lines and
 * tracks open components on a stack. It gathers each VEVENT's properties into a map and, at
 * END:VEVENT, builds a show from that map through ScheduleFeeds helpers. getPropertyValue gives an
 * empty string for an absent property, and unescapeText decodes backslash escapes. After the loop
 * the document must have been one complete VCALENDAR of version 2.0 before overrides are applied.
 */
package au.net.dorledor.cinemasign;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StagerCalendar {
	/**
	 * Properties allowed only once per event; a second occurrence of any of these rejects the
	 * feed, while any other repeated property replaces the earlier value.
	 */
	public static final HashSet<String> requiredEventFields = new HashSet<>(
		Arrays.asList("UID", "DTSTART", "SUMMARY", "RECURRENCE-ID", "STATUS", "CLASS")
	);

	public static String parseCalendarFeed(JSONObject params, String overridesJson) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
		// DOWNLOAD AND CHECK FEED
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "text/calendar");
		String url = params.getString("url").trim();
		String feedData = ScheduleFeeds.fetchSchedule(url, null, "text/xml; charset=utf-8", headers);
		TimeZone defaultTimeZone = ScheduleFeeds.findTimeZone(params.getString("timezone"));
		
		// INTERPRET FEED
		feedData = feedData.replaceFirst("^\uFEFF", "");
		// Unfolds continuation lines: a break followed by a space or tab is removed with that
		// whitespace, so "SUMMARY:Ham\r\n let" becomes "SUMMARY:Hamlet". This must run before the
		// split, or each continuation would be read as its own content line.
		feedData = feedData.replaceAll("\\r?\\n[ \\t]", "");
		String data[] = feedData.split("\\r?\\n");
		ArrayList<String> componentStack = new ArrayList<>();
		HashSet<String> uidSet = new HashSet<>();
		JSONArray sessions = new JSONArray();
		// Non-null only between BEGIN:VEVENT and its END, and it holds the event's properties by
		// name.
		HashMap<String, CalendarContentLine> event = null;
		int rootCount = 0;
		boolean version2 = false;
		boolean complete = false;
		for (String line : data) {
			if (line.isEmpty()) {
				// SKIP BLANK LINES
			}
			else {
				CalendarContentLine contentLine = new CalendarContentLine(line);
				
				if ("BEGIN".equals(contentLine.name)) {
					// Create component.
					String component = contentLine.value.toUpperCase(Locale.US);
					if (componentStack.isEmpty()) {
						// Only one top-level component is accepted, and it must be VCALENDAR; a
						// second root after the first has closed also fails here.
						if (rootCount > 0 || !"VCALENDAR".equals(component)) {
							throw new IllegalArgumentException("Expected one iCalendar document.");
						}
						rootCount++;
					}
					else {
						if ("VCALENDAR".equals(component)) {
							throw new IllegalArgumentException("Invalid nested calendar document.");
						}
						else if ("VEVENT".equals(component)) {
							// An event must sit directly inside the calendar, with only VCALENDAR
							// on the stack.
							if (componentStack.size() != 1) {
								throw new IllegalArgumentException("Invalid nested calendar event.");
							}
							event = new HashMap<>();
						}
					}
					componentStack.add(component);
				}
				else if ("END".equals(contentLine.name)) {
					// Complete component.
					String endComponent = contentLine.value.toUpperCase(Locale.US);
					// END must close the innermost open component, so crossed nesting is rejected.
					if (componentStack.isEmpty() || !componentStack.get(componentStack.size() - 1).equals(endComponent)) {
						throw new IllegalArgumentException("Incomplete calendar component.");
					}
					
					if ("VEVENT".equals(endComponent)) {
						JSONObject show = null;
						// Cancelled events, non-public classes and all-day starts (VALUE=DATE or a
						// bare eight-digit date) leave show null, so they are dropped without
						// error.
						if (!"CANCELLED".equals(getPropertyValue("STATUS", event))) {
							String eventClass = getPropertyValue("CLASS", event);
							
							if (eventClass.isEmpty() || ("PUBLIC".equals(eventClass))) {
								CalendarContentLine dtstart = event.get("DTSTART");
								if (dtstart == null) {
									throw new IllegalArgumentException("Calendar event has no start.");
								}
								
								HashMap<String, String> dtParams = dtstart.parameters;
								if (!"DATE".equals(dtParams.get("VALUE"))) {
									String dateTime = dtstart.value;
									if (!dateTime.matches("[0-9]{8}")) {
										// Recurrence properties are rejected only on timed events
										// that would otherwise become shows.
										if (event.containsKey("RRULE") || event.containsKey("RDATE") || event.containsKey("EXDATE")) {
											throw new IllegalArgumentException("Calendar recurrence rules require an expanded feed with each performance listed separately.");
										}
										
										// CHECK UID AND START
										String uid = getPropertyValue("UID", event);
										String recurrenceId = getPropertyValue("RECURRENCE-ID", event);
										if (uid.isEmpty()) {
											throw new IllegalArgumentException("Calendar event has no UID.");
										}
										TimeZone timeZone = dtParams.containsKey("TZID") ? ScheduleFeeds.findTimeZone(dtParams.get("TZID")) : defaultTimeZone;
										String dateTimeFormat;
										// A trailing Z forces UTC and ignores TZID; a floating
										// time uses TZID or the feed's default zone.
										if (dateTime.matches("[0-9]{8}T[0-9]{6}Z")) {
											timeZone = TimeZone.getTimeZone("UTC");
											dateTimeFormat = "yyyyMMdd'T'HHmmss'Z'";
										}
										else if (dateTime.matches("[0-9]{8}T[0-9]{6}")) {
											dateTimeFormat = "yyyyMMdd'T'HHmmss";
										}
										else {
											throw new IllegalArgumentException("Invalid calendar start date/time.");
										}
										String sessionStart = ScheduleFeeds.normalizeSessionDateTime(dateTime, dateTimeFormat, timeZone);
										
										// CONTRIBUTE PERFORMANCE
										String uniqueEvent = uid + (recurrenceId.isEmpty() ? "" : "|" + recurrenceId);
										// The hash includes the feed URL, so the same event in
										// another feed gets a different id.
										String id = ScheduleFeeds.hashedCredentialKey("Stager (Calendar)", url, uniqueEvent);
										show = ScheduleFeeds.createScheduleFilm(id, unescapeText(getPropertyValue("SUMMARY", event)));
										show.put("synopsis", unescapeText(getPropertyValue("DESCRIPTION", event)));
										String location = unescapeText(getPropertyValue("LOCATION", event));
										String bookingUrl = getPropertyValue("URL", event);
										ScheduleFeeds.addSession(sessionStart, uniqueEvent, location, bookingUrl, show);
									}
								}
							}
						}
						
						if (show != null) {
							// Two events with the same UID and no distinct RECURRENCE-ID hash to
							// the same id and are rejected here.
							if (!uidSet.add(show.getString("id"))) {
								throw new IllegalArgumentException("Calendar repeats an event identifier.");
							}
							sessions.put(show);
						}
						// Cleared so that later calendar-level lines are not recorded as event
						// properties.
						event = null;
					}
					componentStack.remove(componentStack.size() - 1);
					if (componentStack.isEmpty()) {
						// Once the root closes, a further BEGIN fails the rootCount check and
						// further data fails the empty-stack check.
						complete = true;
					}
				}
				else {
					// Data.
					if (componentStack.isEmpty()) {
						throw new IllegalArgumentException("Data outside the calendar document.");
					}
					if (componentStack.size() == 1 && "VERSION".equals(contentLine.name)) {
						// Only read at calendar level; a later VERSION line overwrites the earlier
						// result.
						version2 = "2.0".equals(contentLine.value);
					}
					// A stack size of 2 means the line is directly inside the VEVENT; lines of
					// deeper components are skipped.
					if (event != null && componentStack.size() == 2) {
						if (event.containsKey(contentLine.name)) {
							if (requiredEventFields.contains(contentLine.name)) {
								throw new IllegalArgumentException("Calendar repeats a required event field.");
							}
						}
						event.put(contentLine.name, contentLine);
					}
				}
			}
		}
		
		// FINALIZE FEED
		if (rootCount != 1 || !complete || !version2 || !componentStack.isEmpty()) {
			throw new IllegalArgumentException("Expected a complete iCalendar version 2.0 feed.");
		}
		
		return ScheduleFeeds.buildOverriddenSchedule("Stager (Calendar)", sessions, overridesJson, false);
	}
	
	public static String getPropertyValue(String name, HashMap<String, CalendarContentLine> event) {
		// An absent property gives an empty string, so callers test isEmpty rather than null.
		return event.containsKey(name) ? event.get(name).value : "";
	}
	
	public static String unescapeText(String value) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char character = value.charAt(i);
			// A backslash at the very end has nothing to escape and is kept as is.
			if (character != '\\' || i + 1 >= value.length()) {
				text.append(character);
			}
			else {
				character = value.charAt(++i);
				// "\n" or "\N" becomes a newline; any other escaped character is kept alone, so
				// "a\,b" becomes "a,b".
				text.append((character != 'n' && character != 'N') ? character : '\n');
			}
		}
		return text.toString();
	}
}
