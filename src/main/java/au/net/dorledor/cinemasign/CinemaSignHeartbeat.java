/*
 * Reports this sign's health to a status endpoint as a JSON POST. start() creates a single-thread
 * scheduler that sends one forced heartbeat at once, then one every hour from a random first
 * offset. Each send goes through sendHeartbeat, which builds its body with buildPayload and,
 * unless forced, backs off exponentially after failures. The outcome is kept in the volatile
 * status, lastSentMillis, lastAttemptMillis and failureCount fields, which are written on the
 * heartbeat thread. Calling start again, or calling stop, shuts down the previous scheduler first,
 * so at most one schedule is active per instance.
 */
package au.net.dorledor.cinemasign;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class CinemaSignHeartbeat {
    private static final String TAG = "CinemaSignHeartbeat";
    private static final String URL = "https://status.example/api/cinema-sign/v1/heartbeat";
    public final Context context;
    public final AppSettings settings;
    /**
     * buildPayload subtracts this from SystemClock.elapsedRealtime(), so it must come from that
     * clock and not from wall time.
     */
    public final long startMillis;
    public ScheduledExecutorService scheduler;
    public volatile String status = "Not sent";
    /**
     * Wall-clock time of the last 2xx response. It is set only on success.
     */
    public volatile long lastSentMillis;
    /**
     * Wall-clock time of the last real send attempt. Back-off is measured from it, and calls that
     * back off do not move it.
     */
    public volatile long lastAttemptMillis;
    /**
     * Consecutive failed sends. Any success resets it to zero, and it drives the back-off window.
     */
    public volatile int failureCount;

    public CinemaSignHeartbeat(Context context, AppSettings settings, long startMillis) {
        // The application context is kept, so this long-lived object holds no activity.
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.startMillis = startMillis;
    }

    public synchronized void start() {
        // Shutting down any existing scheduler first keeps repeated start() calls from stacking
        // schedules.
        stop();
        scheduler = Executors.newSingleThreadScheduledExecutor(new HeartbeatThreadFactory());
        status = "Sending startup heartbeat";
        // With a single worker thread, the startup send finishes before any hourly send runs, and
        // sends never overlap.
        scheduler.execute(new HeartbeatTask(this, 0));
        // The upper bound of nextLong is exclusive, hence the +1. The first hourly send lands 1 to
        // 60 minutes after start, so signs started together do not all send at the same moment.
        long phaseMillis = ThreadLocalRandom.current().nextLong(60_000,
                60 * 60 * 1000 + 1);
        scheduler.scheduleAtFixedRate(new HeartbeatTask(this, 1),
                phaseMillis, 60 * 60 * 1000, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (scheduler != null) {
            // shutdownNow interrupts an in-flight send and drops any queued one.
            scheduler.shutdownNow();
        }
        scheduler = null;
    }

    public void sendHeartbeat(boolean force) {
        // The back-off window in hours is 2^min(4, failures): 1 failure waits 2 h, 2 wait 4 h, 3
        // wait 8 h, and 4 or more wait 16 h. With one failure, the hourly tick about an hour later
        // is skipped and the one after it sends.
        int multiplier = 1 << Math.min(4, failureCount);
        int hours = Math.min(24, multiplier);
        if (!force && failureCount > 0
                && System.currentTimeMillis() - lastAttemptMillis < hours * 3600000L) {
            status = "Backing off after failure";
            return;
        }
        // This is stamped before the request, so a failure's back-off counts from when that
        // attempt began.
        lastAttemptMillis = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            // The HeartbeatUrl preference can override the endpoint. A malformed URL throws into
            // the catch and counts as a failure.
            connection = (HttpURLConnection) new java.net.URL(settings.getPrefString("HeartbeatUrl", URL)).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] body = buildPayload().toString().getBytes(StandardCharsets.UTF_8);
            // Streams the body with a known Content-Length instead of buffering it inside the
            // connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int responseCode = connection.getResponseCode();
            // Any non-2xx code is turned into an exception, so the catch below counts it as a
            // failure.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("HTTP " + responseCode);
            }
            failureCount = 0;
            lastSentMillis = System.currentTimeMillis();
            status = "Last sent successfully";
        } catch (Exception error) {
            // Every exception type lands here, including JSON and I/O errors. A null message shows
            // as "null" in status.
            failureCount++;
            status = "Send failed: " + error.getMessage();
            Log.w(TAG, status);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        String installationId = settings.getInstallationId();
        String deviceIdHash = null;
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceIdHash = ScheduleFeeds.deviceIdHash(androidId);
        } catch (Exception ignored) {
            // Without an Android ID the payload omits device_id.
        }
        // Schema version 2 marks payloads that carry device_id, and version 1 marks those without
        // it.
        payload.put("schema_version", deviceIdHash == null ? 1 : 2);
        payload.put("installation_id", installationId);
        if (deviceIdHash != null) {
            payload.put("device_id", deviceIdHash);
        } else {
            payload.remove("device_id");
        }
        payload.put("sent_at_millis", System.currentTimeMillis());
        payload.put("display_name", settings.getPlayerCode());
        payload.put("location", settings.getLocation());
        payload.put("data_source", settings.getDataSource());
        payload.put("media_api_configured", !settings.getMediaLookupApiKey().isEmpty());
        payload.put("display_type", settings.getDisplayPosterOrTrailer());
        // The display type decides which setting is reported. Both the SesstionTimes and
        // SessionTimes spellings select the session-times ratio, and any other type reports an
        // empty string.
        String displayType = settings.getDisplayPosterOrTrailer();
        String displayConfiguration;
        if ("Poster".equals(displayType)) {
            displayConfiguration = settings.getDisplayTypePosterOptions();
        } else if ("Trailer".equals(displayType)) {
            displayConfiguration = settings.getDisplayTypeTrailerOptions();
        } else if ("SesstionTimes".equals(displayType) || "SessionTimes".equals(displayType)) {
            displayConfiguration = settings.getSessionTimesRatio();
        } else {
            displayConfiguration = "";
        }
        payload.put("display_configuration", displayConfiguration);
        payload.put("system_uptime_seconds", SystemClock.elapsedRealtime() / 1000L);
        // Clamped at zero in case startMillis is later than the current elapsed-realtime reading.
        payload.put("application_uptime_seconds", Math.max(0L,
                (SystemClock.elapsedRealtime() - startMillis) / 1000L));
        payload.put("timezone", TimeZone.getDefault().getID());
        payload.put("locale", Locale.getDefault().toLanguageTag());
        payload.put("app_version", "4.0.2610081114");
        payload.put("android_sdk", Build.VERSION.SDK_INT);
        payload.put("manufacturer", Build.MANUFACTURER);
        payload.put("model", Build.MODEL);
        payload.put("device", Build.DEVICE);
        payload.put("disk_free_bytes", context.getFilesDir().getUsableSpace());
        payload.put("disk_total_bytes", context.getFilesDir().getTotalSpace());
        long mediaBytes = 0L;
        // Counts only top-level files. The suffixes match the poster, trailer and partial
        // ".download" files that MediaDownloader writes, so in-progress downloads are included.
        // listFiles returns null if the directory can't be listed.
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && (name.endsWith("_poster.jpg")
                        || name.endsWith("_trailer.mp4")
                        || name.endsWith(".download"))) {
                    mediaBytes += file.length();
                }
            }
        }
        payload.put("media_asset_bytes", mediaBytes);
        payload.put("display_schedule_enabled", settings.getPrefBoolean("DisplaySchedule", false));
        payload.put("time_sync_enabled", settings.isTimeSyncEnabled());
        payload.put("time_sync_role", settings.getTimeSyncRole());
        return payload;
    }
}
