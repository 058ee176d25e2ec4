/*
 * Keeps the list of ticketing providers with the connection fields each importer reads, builds an
 * empty connection object from that list, and sends a programme import to the importer that
 * matches the configured data source. Sources with a fixed name are checked first and read the
 * settings directly. Any name in PROVIDER_FIELDS instead reads the stored "ProviderConnection"
 * JSON, which is passed on with the overrides string. The class also holds the path of the cached
 * update APK and an upgrade progress record in the boot preferences, which saveUpgradeProgress
 * writes and readUpgradeProgress reads back.
 */
package au.net.dorledor.cinemasign;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ticketing providers a player can import from, the connection fields each importer reads,
 * and the one place that runs the importer of the chosen data source.
 */
public abstract class TicketingProviderAdapters {
    // Keyed by the name each importer writes as the programme's source.
    public static final LinkedHashMap<String, String[]> PROVIDER_FIELDS = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so anything that iterates the keys sees the
        // providers in the order they are put here.
        PROVIDER_FIELDS.put("Billeto (Public XML)", new String[]{"url", "venueId"});
        PROVIDER_FIELDS.put("Spektrix (Public API)", new String[]{"url", "planId", "days"});
        PROVIDER_FIELDS.put("Shotgun", new String[]{"url", "organizerId", "token"});
        PROVIDER_FIELDS.put("Place2Book", new String[]{"url", "eventMakerId", "token"});
        PROVIDER_FIELDS.put("RTS", new String[]{"url", "username", "password", "mode", "sales", "availability", "timezone"});
        PROVIDER_FIELDS.put("TicketSource", new String[]{"url", "venueId", "token"});
        PROVIDER_FIELDS.put("Ticketack (Screenings)", new String[]{"url", "token", "language", "publishedTag", "cancelledTag", "hallIds"});
        PROVIDER_FIELDS.put("Billetweb", new String[]{"url", "username", "password", "eventId", "timezone"});
        PROVIDER_FIELDS.put("Cin\u00e9 Office (Public Programme)", new String[]{"url", "cinemaId", "token"});
        PROVIDER_FIELDS.put("Eventfrog (Public API)", new String[]{"url", "organizerId", "locationId", "language", "token"});
        PROVIDER_FIELDS.put("Eventive (Physical Programme)", new String[]{"url", "bucketId", "venueIds", "token"});
        PROVIDER_FIELDS.put("Fienta (Public API)", new String[]{"url", "organizerId", "venueId", "locale", "timezone"});
        PROVIDER_FIELDS.put("Infomaniak (Ticketing)", new String[]{"url", "token", "language", "currency", "timezone"});
        PROVIDER_FIELDS.put("KinoTickets Online (Programme XML)", new String[]{"url", "screenId", "imageBaseUrl", "timezone"});
        PROVIDER_FIELDS.put("Mapado", new String[]{"url", "contractId", "sellingDeviceId", "token"});
        PROVIDER_FIELDS.put("SECUTIX (S-360 Catalogue)", new String[]{"url", "username", "password", "productIds", "spaceIds", "language", "timezone"});
        PROVIDER_FIELDS.put("Stager (Calendar)", new String[]{"url", "timezone"});
        PROVIDER_FIELDS.put("AudienceView Professional / OvationTix", new String[]{"url", "clientId", "productionId", "departmentId", "timezone"});
    }

    /**
     * The name must match a key exactly, including case, punctuation and the accented letter in
     * the Ciné Office entry.
     */
    public static boolean isSupportedProvider(String name) {
        return name != null && PROVIDER_FIELDS.containsKey(name);
    }

    /**
     * Each listed field starts as an empty string, so "Mapado" gives
     * {"url":"","contractId":"","sellingDeviceId":"","token":""}; a name that isn't listed gives
     * an empty object rather than an error.
     */
    public static JSONObject defaultProviderSettings(String name) throws JSONException {
        JSONObject connection = new JSONObject();
        String[] fields = PROVIDER_FIELDS.get(name);
        if (fields != null) {
            for (String field : fields) {
                connection.put(field, "");
            }
        }
        return connection;
    }

    /**
     * Runs the importer of the chosen data source and returns the programme JSON, or null for the
     * sources whose programme is what the admin API stores.
     */
    public static String importProgramme(AppSettings settings) throws Exception {
        String source = settings.getDataSource();
        String overrides = settings.getExternalOverrides();
        // These fixed-name sources are matched before the provider check, so none of them reads
        // the ProviderConnection preference.
        if ("CinemaShowtimes OpenAPI".equals(source)) {
            return ScheduleFeeds.buildCinemaShowtimesSchedule(settings.getCinemaShowtimesUrl(), overrides,
                    settings.getClassificationRegion());
        }
        if ("Vista".equals(source)) return ScheduleFeeds.importVista(settings);
        if ("movieXchange".equals(source)) return ScheduleFeeds.importMovieXchange(settings);
        if ("BLOAD.TXT".equals(source) || "BLOAD - TaPOS".equals(source)) return ScheduleFeeds.loadBloadProgrammes(settings);
        // Any other source not in PROVIDER_FIELDS, null included, returns null here, before the
        // connection JSON is read.
        if (!isSupportedProvider(source)) return null;
        // An unset preference parses as an empty object, so the importer finds no fields; stored
        // text that isn't valid JSON throws JSONException out of this method.
        JSONObject connection = new JSONObject(settings.getPrefString("ProviderConnection", "{}"));
        switch (source) {
            case "Billeto (Public XML)": return ScheduleFeeds.importBilletoXml(connection, overrides);
            case "Spektrix (Public API)": return ScheduleFeeds.importSpektrixEvents(connection, overrides);
            case "Shotgun": return ScheduleFeeds.importShotgunEvents(connection, overrides);
            case "Place2Book": return ScheduleFeeds.importPlace2BookEvents(connection, overrides);
            case "RTS": return ScheduleFeeds.importRtsSchedule(connection, overrides);
            case "TicketSource": return ScheduleFeeds.importTicketSource(connection, overrides);
            case "Ticketack (Screenings)": return ScheduleFeeds.importTicketack(connection, overrides);
            case "Billetweb": return ScheduleFeeds.importBilletweb(connection, overrides);
            case "Cin\u00e9 Office (Public Programme)": return ScheduleFeeds.importCineOffice(connection, overrides);
            case "Eventfrog (Public API)": return ScheduleFeeds.importEventfrogSchedule(connection, overrides);
            case "Eventive (Physical Programme)": return ScheduleFeeds.importEventiveSchedule(connection, overrides);
            case "Fienta (Public API)": return ScheduleFeeds.importFientaSchedule(connection, overrides);
            case "Infomaniak (Ticketing)": return ScheduleFeeds.importInfomaniakSchedule(connection, overrides);
            case "KinoTickets Online (Programme XML)": return ScheduleFeeds.importKinoTickets(connection, overrides);
            case "Mapado": return ScheduleFeeds.importMapado(connection, overrides);
            case "SECUTIX (S-360 Catalogue)":
                return SecutixCatalogue.importCatalogue(connection, overrides, new ProgrammeResult(), new ProgrammeResult());
            case "Stager (Calendar)": return StagerCalendar.parseCalendarFeed(connection, overrides);
            // Of the keys put in the static block, only "AudienceView Professional / OvationTix"
            // has no case of its own, and names that aren't listed were already turned away above,
            // so that provider is the one that reaches here.
            default: return ScheduleFeeds.buildAudienceViewSchedule(connection, overrides);
        }
    }

    public static File upgradeApkFile(Context context) {
        // The file name is fixed, so each download to this path replaces the previous one, and
        // clearApkCaches removes it along with any other .apk file.
        return new File(context.getCacheDir(), "cinema-sign-update.apk");
    }

    public static void clearApkCaches(Context context) {
        // listFiles returns null when the directory can't be listed, and then nothing is deleted;
        // a failed delete is ignored and the loop goes on.
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().endsWith(".apk")) file.delete();
        }
    }

    // Kept in the boot preferences, because the package-replaced broadcast can come before unlock.
    public static void saveUpgradeProgress(Context context, String status, String message, int percent) {
        try {
            // Status, message, percent and time are written together as one JSON string, so a
            // reader never sees them half updated; if building the JSON throws, the last saved
            // record stays as it was.
            AppSettings.putBootString(context, "UpgradeProgress", new JSONObject().put("status", status)
                    .put("message", message).put("percent", percent)
                    .put("updatedMillis", System.currentTimeMillis()).toString());
        } catch (JSONException ignored) {
        }
    }

    public static JSONObject readUpgradeProgress(Context context) {
        try {
            // When nothing has been saved, readers get {"status":"Idle"}; stored text that won't
            // parse gives an empty object, so a caller can't count on a status key.
            return new JSONObject(AppSettings.getBootString(context, "UpgradeProgress", "{\"status\":\"Idle\"}"));
        } catch (JSONException error) {
            return new JSONObject();
        }
    }
}
