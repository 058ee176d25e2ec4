/*
 * Turns each admin API request into one player operation and answers with a status and a JSON
 * body. handle() is the only entry point: it builds a "METHOD path" key, route() maps the key to
 * an operation and returns a JSON value, or null for an unknown key, and handle() turns that
 * outcome or any exception into a Response. Settings are written through the activity's
 * AppSettings, and the boot keys are also written into the boot preferences. Work that belongs to
 * the activity, such as updates, restarts, upgrades and opening settings screens, is posted to the
 * activity's handler rather than done here.
 */
package au.net.dorledor.cinemasign;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the admin API's requests with JSON. Each route calls one of the player's existing
 * operations; errors come back as {"error": message} with a 4xx or 5xx status.
 */
public final class ClientConnectionHandler {
    // Mirrored into the boot preferences, which the receivers read before unlock.
    static final String[] BOOT_KEYS = {"AutoStartOnBoot", "NightlyRestart", "DisplaySchedule",
            "DisplayScheduleCec", "DisplayOffTime", "DisplayOnTime"};
    /**
     * The application context, not the activity, is used for registries, files and receivers.
     */
    public final Context context;
    public final MainActivity activity;
    public final AppSettings settings;
    public final DisplayModuleRegistry modules;
    /**
     * One controller per handler, so every logging route shares it across requests.
     */
    public final DiskLogController diskLog = new DiskLogController();

    /**
     * Reads settings from the activity, so the activity's settings field must already be set;
     * MainActivity builds this handler in startPlayerServices, after onCreate has set it.
     */
    public ClientConnectionHandler(MainActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.settings = activity.settings;
        this.modules = new DisplayModuleRegistry(context);
    }

    /**
     * Filled in per request by the server. The defaults describe a GET of "/" with no body, which
     * route() does not know, so such a request answers 404.
     */
    public static final class Request {
        public String method = "GET";
        public String path = "/";
        public final HashMap<String, String> query = new HashMap<>();
        public final HashMap<String, String> headers = new HashMap<>();
        /**
         * Starts empty rather than null, so text() and body.length work for requests without a
         * body.
         */
        public byte[] body = new byte[0];

        /**
         * An empty body gives "", which the JSON constructors in route() reject with a
         * JSONException, so a JSON route posted without a body answers 400.
         */
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * A null message, as from an exception created without one, is replaced by a generic text. put
     * declares JSONException, so the catch answers with an empty object.
     */
    public static Response error(int status, String message) {
        try {
            return new Response(status, new JSONObject().put("error", message == null ? "Request failed." : message).toString());
        } catch (JSONException impossible) {
            return new Response(status, "{}");
        }
    }

    /**
     * Method and path are joined with one space, e.g. "POST /api/settings". A non-null result is
     * sent with toString, so JSONObject and JSONArray results go out as JSON text with status 200.
     */
    public Response handle(Request request) {
        try {
            Object result = route(request.method + " " + request.path, request);
            if (result == null) return error(404, "Unknown route: " + request.method + " " + request.path);
            return new Response(200, result.toString());
        } catch (JSONException | IllegalArgumentException | IllegalStateException error) {
            // Malformed JSON, bad or missing parameters and rejected states are the client's fault
            // and get 400; any other exception, such as a failed file write or a timed-out launch,
            // gets 500.
            return error(400, error.getMessage());
        } catch (Exception error) {
            return error(500, error.getMessage());
        }
    }

    /**
     * Every case returns a value or throws; only default returns null, which handle() reports as
     * 404.
     */
    Object route(String route, Request request) throws Exception {
        switch (route) {
            case "GET /api/status": return status();
            case "GET /api/settings": return readSettings();
            // A body that is not a JSON object throws JSONException here and answers 400 before
            // anything is stored.
            case "POST /api/settings": return writeSettings(new JSONObject(request.text()));
            case "POST /api/manual":
                // Stored as the raw body text, with no parsing.
                settings.setManualData(request.text());
                return ok();
            case "POST /api/external-config":
                // Parsing and re-serialising rejects anything that is not a JSON array and stores
                // it in normalised form.
                settings.setExternalConfig(new JSONArray(request.text()).toString());
                return ok();
            case "POST /api/external-overrides":
                // Unlike the overrides route below, the body goes through
                // ScheduleFeeds.mergeOverrides before it is stored.
                settings.setExternalOverrides(ScheduleFeeds.mergeOverrides(request.text()));
                return ok();
            case "POST /api/veezi-config":
                settings.setVeeziConfig(new JSONArray(request.text()).toString());
                return ok();
            case "POST /api/veezi-overrides":
                settings.setVeeziOverrides(request.text());
                return ok();
            case "GET /api/adverts": return new JSONArray(settings.getAdvertisingAssets());
            case "POST /api/adverts": {
                JSONArray adverts = new JSONArray(request.text());
                // Every advert is checked before any is stored, so if one check throws, the stored
                // list stays as it was.
                for (int i = 0; i < adverts.length(); i++) ScheduleFeeds.validateUrlAdvert(adverts.getJSONObject(i));
                settings.setAdvertisingAssets(adverts.toString());
                return ok();
            }
            case "POST /api/adverts/enabled":
                // parseBoolean is true only for "true" in any letter case; any other text, such as
                // "1" or "yes", turns the type off.
                settings.setAdvertisingEnabled(required(request, "type"), Boolean.parseBoolean(required(request, "enabled")));
                return ok();
            case "POST /api/media": return uploadMedia(request);
            case "GET /api/playlist":
                // Paging defaults to start 0 and limit 50; a non-numeric value answers 400 through
                // intParam.
                return new JSONObject(settings.getPlaylistPage(intParam(request, "start", 0), intParam(request, "limit", 50)));
            case "GET /api/playlist/current":
                // The poster delay is in seconds and is converted to milliseconds, e.g. 8 becomes
                // 8000.
                return settings.renderPlaylist(required(request, "type"), System.currentTimeMillis(), settings.getPosterDelay() * 1000L);
            case "GET /api/playlist/written": return new JSONObject(settings.getPlaylistJsonOrDefault());
            case "POST /api/update":
                // Queues a task built like the activity's own updateTask and answers at once,
                // before the update has run.
                activity.handler.post(new MainActivityDispatchTask(activity, 0));
                return ok();
            case "GET /api/modules": return modules.listModules();
            case "POST /api/modules":
                // The module archive is read straight from the request bytes, with its length
                // passed along.
                return modules.installModule(new ByteArrayInputStream(request.body), request.body.length);
            case "DELETE /api/modules":
                // The id is taken as given, unlike parameters read through required().
                modules.deleteModule(request.query.get("id"));
                return ok();
            case "POST /api/cache/clean":
                // Cleans from the app's data directory and its files directory and returns
                // whatever the cleaner reports.
                return new CacheCleaner(new File(context.getApplicationInfo().dataDir), context.getFilesDir()).clean();
            case "GET /api/logging": return diskLog.readLoggingState();
            case "POST /api/logging/access": return diskLog.checkPrivilegedAccess();
            case "POST /api/logging":
                // Same parseBoolean rule as above: only "true" turns logging on.
                return diskLog.setSystemDiskLogging(Boolean.parseBoolean(required(request, "enabled")));
            case "GET /api/android-settings": return ScheduleFeeds.getAndroidSettingsCapabilities(context);
            case "POST /api/android-settings": return openAndroidSettings(required(request, "kind"));
            case "POST /api/display-test":
                DisplayScheduleReceiver.runDisplayTest(context);
                return ok();
            case "POST /api/restart":
                activity.handler.post(new MainActivityDispatchTask(activity, 15));
                return ok();
            case "GET /api/logs": return readLogs();
            case "GET /api/upgrade": return TicketingProviderAdapters.readUpgradeProgress(context);
            case "POST /api/upgrade": return uploadUpgrade(request);
            default: return null;
        }
    }

    /**
     * The shared success body {"ok": true}; callers may add fields to it, as uploadMedia does.
     */
    static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    /**
     * A missing or empty value throws IllegalArgumentException, which handle() turns into a 400
     * naming the parameter.
     */
    static String required(Request request, String name) {
        String value = request.query.get(name);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Missing query parameter: " + name);
        return value;
    }

    /**
     * An absent parameter gives the fallback, but one that is present and not an int answers 400,
     * e.g. "ten", "" or "99999999999".
     */
    static int intParam(Request request, String name, int fallback) {
        String value = request.query.get(name);
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Query parameter " + name + " must be a whole number.");
        }
    }

    /**
     * With persisted logs the update section comes from the LastUpdate* preferences. Otherwise it
     * comes from AppSettings.updateStatus, where recordUpdateLog stores the whole log through
     * setStatus and the failure line through setLog, which is why getStatus fills "log" and getLog
     * fills "error".
     */
    JSONObject status() throws JSONException {
        JSONObject update = new JSONObject();
        if (settings.isPersistUpdateLogs()) {
            update.put("log", settings.getPrefString("LastUpdateLog", ""))
                    .put("error", settings.getPrefString("LastUpdateError", ""))
                    .put("completedMillis", settings.prefs.getLong("LastUpdateCompletedMillis", 0L));
        } else {
            update.put("log", AppSettings.updateStatus.getStatus()).put("error", AppSettings.updateStatus.getLog())
                    .put("completedMillis", AppSettings.updateStatus.getStatusTimeMillis());
        }
        // The two download maps are copied into new JSON objects at this moment, so the response
        // is a snapshot of what the worker threads have written.
        JSONObject result = new JSONObject()
                .put("player", settings.getPlayerCode())
                .put("location", settings.getLocation())
                .put("dataSource", settings.getDataSource())
                .put("displayType", settings.getDisplayPosterOrTrailer())
                .put("update", update)
                .put("mediaDownloadStatus", new JSONObject(activity.mediaDownloadStatus))
                .put("mediaDownloadProgress", new JSONObject(activity.mediaDownloadProgress))
                .put("videoExpectedPositionMillis", activity.videoExpectedPositionMillis)
                .put("videoActualPositionMillis", activity.videoActualPositionMillis)
                .put("videoDriftMillis", activity.videoDriftMillis)
                .put("videoCorrection", activity.videoCorrection)
                .put("scheduledDisplayOff", activity.scheduledDisplayOff)
                .put("upgrade", TicketingProviderAdapters.readUpgradeProgress(context));
        // Read once into a local, because the activity sets this field only when its services
        // start; until then the heartbeat section is left out.
        CinemaSignHeartbeat heartbeat = activity.heartbeat;
        if (heartbeat != null) {
            result.put("heartbeat", new JSONObject().put("status", heartbeat.status)
                    .put("lastSentMillis", heartbeat.lastSentMillis)
                    .put("lastAttemptMillis", heartbeat.lastAttemptMillis)
                    .put("failureCount", heartbeat.failureCount));
        }
        return result;
    }

    /**
     * Returns every stored preference with its stored type, except keys starting with "flutter.".
     */
    JSONObject readSettings() throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, ?> entry : settings.prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith("flutter.")) result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    // The numbers the player reads are checked, and text ones turned into numbers, before anything is stored.
    JSONObject writeSettings(JSONObject values) throws JSONException {
        // names() is null for an empty object; both loops then do nothing, and the schedules are
        // still reapplied and ok returned.
        JSONArray names = values.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.getString(i);
            // The first pass only converts, so a bad number stops the call before any key is
            // stored. Example: {"PosterDelay": " 12 "} becomes 12, while {"PosterDelay": "12.5"}
            // answers 400.
            if (!MainActivity.INT_KEYS.contains(key) || values.get(key) instanceof Integer) continue;
            try {
                values.put(key, Integer.parseInt(String.valueOf(values.get(key)).trim()));
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException("Setting " + key + " must be a whole number.");
            }
        }
        // The stored type follows the JSON value's type. Boot keys are mirrored only for booleans
        // and text, the kinds the boot preferences hold for them. Any other value, such as null, a
        // fraction or an array, answers 400.
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.getString(i);
            Object value = values.get(key);
            boolean boot = Arrays.asList(BOOT_KEYS).contains(key);
            if (value instanceof Boolean) {
                settings.putPrefBoolean(key, (Boolean) value);
                if (boot) AppSettings.putBootBoolean(context, key, (Boolean) value);
            } else if (value instanceof Integer) {
                settings.putPrefInt(key, (Integer) value);
            } else if (value instanceof String) {
                settings.putPrefString(key, (String) value);
                if (boot) AppSettings.putBootString(context, key, (String) value);
            } else {
                throw new IllegalArgumentException("Setting " + key + " must be text, a whole number or true/false.");
            }
        }
        // Applied after storing, so changed display times and restart settings take effect without
        // a restart.
        DisplayScheduleReceiver.reapplySchedule(context);
        NightlyRestartReceiver.reschedule(context);
        return ok();
    }

    /**
     * The media type is "trailer" only for that exact text; anything else, including no type,
     * means a poster. With an advert id the file comes from the advert, otherwise a title is
     * required.
     */
    JSONObject uploadMedia(Request request) throws IOException, JSONException {
        String type = "trailer".equals(request.query.get("type")) ? "trailer" : "poster";
        String advert = request.query.get("advert");
        File target = advert != null
                ? settings.getAdvertMediaFile(new JSONObject().put("id", advert).put("type", type))
                : settings.getMediaFile(required(request, "title"), type);
        writeFile(target, request.body);
        return ok().put("file", target.getName()).put("bytes", request.body.length);
    }

    /**
     * An empty body is rejected before anything is written. The APK is stored first, then progress
     * is set to "Uploaded" at 0, and only then is the activity's task queued, so that task finds
     * the file.
     */
    JSONObject uploadUpgrade(Request request) throws IOException, JSONException {
        if (request.body.length == 0) throw new IllegalArgumentException("Upload the APK as the request body.");
        writeFile(TicketingProviderAdapters.upgradeApkFile(context), request.body);
        TicketingProviderAdapters.saveUpgradeProgress(context, "Uploaded", "The update was received and is being installed.", 0);
        activity.handler.post(new MainActivityDispatchTask(activity, 16));
        return ok();
    }

    /**
     * The data goes to a sibling ".upload" file first, so a failed write leaves the old target
     * intact. The old target is deleted just before the rename, and if either the delete or the
     * rename fails the call throws, which answers 500.
     */
    static void writeFile(File target, byte[] data) throws IOException {
        File partial = new File(target.getPath() + ".upload");
        try (FileOutputStream output = new FileOutputStream(partial)) {
            output.write(data);
        }
        if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
            throw new IOException("Could not store " + target.getName());
        }
    }

    /**
     * A kind without a settings screen answers 400. The launch runs on the activity's handler
     * while this request waits up to 10 seconds; a timeout or a launch failure surfaces from get()
     * and answers 500.
     */
    JSONObject openAndroidSettings(String kind) throws Exception {
        Intent intent = ScheduleFeeds.buildSettingsIntent(context, kind);
        if (intent == null) throw new IllegalArgumentException("This player has no " + kind + " settings screen.");
        FutureTask<Object> launch = new FutureTask<Object>(new ActivityLaunchCall(this, intent));
        activity.handler.post(launch);
        launch.get(10, TimeUnit.SECONDS);
        return ok();
    }

    /**
     * Dumps the last 500 logcat lines, with error output merged in, and lets logcat exit.
     */
    JSONObject readLogs() throws Exception {
        Process process = new ProcessBuilder("logcat", "-d", "-t", "500").redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output buffer is handed to the reading thread, which is given up to 10 seconds
        // before logcat is ended.
        Thread drain = new Thread(new DispatchRunnable(process, output, 4));
        drain.start();
        drain.join(10000);
        process.destroy();
        // Read under the buffer's lock, the same object the reading thread was given.
        synchronized (output) {
            return new JSONObject().put("log", output.toString("UTF-8"));
        }
    }
}
