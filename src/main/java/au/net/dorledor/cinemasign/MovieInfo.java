/*
 * Reads one movie's fields from a media JSON object once, at construction, applying a default for
 * each missing key; sessionList stays null when the key is absent or does not hold an array.
 */
package au.net.dorledor.cinemasign;

import org.json.JSONArray;
import org.json.JSONObject;

// One movie entry parsed from the media JSON.
public final class MovieInfo {
    public final String title;
    public final String displayTitle;
    public final String trailerUrl;

    public final String advertPageUrl;
    public final String classification; // empty when not provided
    public final double startOffsetSeconds;
    public final double endOffsetSeconds;
    public final JSONArray sessionList;
    public final boolean enabled;
    public final boolean comingSoon;
    public final boolean showComingSoonBanner;
    public final boolean disablePoster;
    public final boolean disableTrailer;
    public final int manualWeight; // never below 1

    public MovieInfo(JSONObject jsonMedia) {
        title = jsonMedia.optString("title", "");
        // A movie without displayTitle shows its title.
        displayTitle = jsonMedia.optString("displayTitle", title);
        trailerUrl = jsonMedia.optString("trailer_url", "");
        advertPageUrl = jsonMedia.optString("advert_page_url", "");
        classification = jsonMedia.optString("classification", "");
        // Key names mix styles (StartOffsetSeconds, trailer_url, sessionlist) and must match the
        // JSON exactly; both offsets default to 0 seconds.
        startOffsetSeconds = jsonMedia.optDouble("StartOffsetSeconds", 0);
        endOffsetSeconds = jsonMedia.optDouble("EndOffsetSeconds", 0);
        sessionList = jsonMedia.optJSONArray("sessionlist");
        // Movies are enabled unless the JSON says otherwise, while every other flag defaults to
        // false.
        enabled = jsonMedia.optBoolean("enabled", true);
        comingSoon = jsonMedia.optBoolean("comingSoon", false);
        showComingSoonBanner = jsonMedia.optBoolean("showComingSoonBanner", false);
        disablePoster = jsonMedia.optBoolean("disablePoster", false);
        disableTrailer = jsonMedia.optBoolean("disableTrailer", false);
        // Zero or negative weights are raised to 1, so a manualWeight of -3 gives 1.
        manualWeight = Math.max(1, jsonMedia.optInt("manualWeight", 1));
    }

}
