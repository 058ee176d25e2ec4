package au.net.dorledor.cinemasign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdminApiTest {
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // JUnit makes a new instance for each test, so controller stays null when a test never
        // calls start.
        if (controller != null) controller.pause().stop().destroy();
    }

    MainActivity start() throws Exception {
        DisplayTest.programme("Poster");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper three seconds of virtual time so that work the activity posted
        // during setup has run before any request is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller.get();
    }

    // One request to the player's admin port; the answer's status and JSON body.
    static Object[] call(String method, String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.PORT + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so error answers
        // are read from the error stream instead.
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Object[]{status, new String(input.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    static String ok(String method, String path, String body) throws Exception {
        Object[] answer = call(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        // The body is used as the assertion message, so a failing call shows the server's error
        // JSON.
        assertEquals(answer[1].toString(), 200, answer[0]);
        return (String) answer[1];
    }

    static byte[] module(String id) throws Exception {
        // Builds an in-memory zip with a module.json manifest and an index.html page; the test
        // expects /api/modules to accept it with 200.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(zip)) {
            output.putNextEntry(new ZipEntry("module.json"));
            output.write(new JSONObject().put("id", id).put("name", "Foyer board").put("version", "2.0").toString().getBytes(StandardCharsets.UTF_8));
            output.putNextEntry(new ZipEntry("index.html"));
            output.write("<html><body>Board</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    @Test
    public void adminApiReadsAndChangesThePlayer() throws Exception {
        MainActivity activity = start();
        JSONObject status = new JSONObject(ok("GET", "/api/status", null));
        assertEquals("Test player", status.getString("player"));
        assertFalse(status.getBoolean("scheduledDisplayOff"));
        assertTrue(status.getJSONObject("heartbeat").has("failureCount"));

        ok("POST", "/api/settings", "{\"Location\":\"Upstairs foyer\",\"PosterDelay\":9,\"NightlyRestart\":false,\"DataSource\":\"Manual\"}");
        assertEquals("Upstairs foyer", activity.settings.getLocation());
        assertEquals(9, activity.settings.getPosterDelay());
        assertFalse(AppSettings.isNightlyRestart(activity));
        assertEquals("Upstairs foyer", new JSONObject(ok("GET", "/api/settings", null)).getString("Location"));
        // The delay is sent as the string "12" and must still be stored as the number 12; the
        // playlist slot check further down depends on this 12-second delay.
        ok("POST", "/api/settings", "{\"PosterDelay\":\"12\"}");
        assertEquals(12, activity.settings.getPosterDelay());
        // One bad field refuses the whole update: the valid Location in the same body is not
        // applied, so the earlier value stays.
        Object[] refused = call("POST", "/api/settings", "{\"Location\":\"Cellar\",\"ResyncIntervalMinutes\":\"soon\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(400, refused[0]);
        assertEquals("Upstairs foyer", activity.settings.getLocation());

        ok("POST", "/api/manual", "{\"films\":[{\"title\":\"Manual Matinee\",\"classification\":\"G\"}]}");
        assertEquals("Manual Matinee", activity.settings.loadFilms().get(0).title);
        assertEquals(1, activity.settings.loadFilms().size());

        Object[] installed = call("POST", "/api/modules", module("foyer-board"));
        assertEquals(200, installed[0]);
        assertTrue(ok("GET", "/api/modules", null).contains("\"foyer-board\""));
        // The id is sent as a query parameter, which WebServer.readRequest decodes.
        ok("DELETE", "/api/modules?id=foyer-board", null);
        assertFalse(ok("GET", "/api/modules", null).contains("\"foyer-board\""));
        Object[] badId = call("DELETE", "/api/modules?id=../x", null);
        assertEquals(400, badId[0]);
        assertEquals("Invalid display module ID.", new JSONObject((String) badId[1]).getString("error"));

        activity.settings.putPrefString("PlaybackOrder", "Synchronized");
        activity.settings.putPrefString("DataSource", "CinemaShowtimes OpenAPI");
        // Called with a 7000 ms value before the playlist page is requested; the item count below
        // is asserted against 86_400 / 7 + 1, which is 12,343.
        activity.settings.getCurrentPlaybackPosition("poster", System.currentTimeMillis(), 7000L);
        // start=2&limit=3 asks for three items from index 2, and the answer is expected to echo
        // both values.
        JSONObject page = new JSONObject(ok("GET", "/api/playlist?start=2&limit=3", null));
        assertEquals(2, page.getInt("start"));
        assertEquals(3, page.getInt("limit"));
        assertEquals(86_400 / 7 + 1, page.getInt("itemCount"));
        assertEquals(3, page.getJSONArray("items").length());
        long now = System.currentTimeMillis();
        JSONObject slot = new JSONObject(ok("GET", "/api/playlist/current?type=poster", null));
        // The slot index times the 12 s poster delay, plus the position inside the slot, must
        // equal the time since the start of the day within 2 s. For example, 45,000 ms into the
        // day gives index 3 and position 9,000 ms.
        assertEquals(now - slot.getLong("dayStartMillis"), slot.getInt("currentIndex") * 12_000L + slot.getLong("positionMillis"), 2000);
        assertTrue(new JSONObject(ok("GET", "/api/playlist/written", null)).has("items"));

        JSONObject report = new JSONObject(ok("POST", "/api/cache/clean", null));
        // The clean-up report lists its targets as objects with a name, and the first is expected
        // to be the web cache.
        assertEquals("Cinema Sign web cache", report.getJSONArray("targets").getJSONObject(0).getString("name"));
    }

    @Test
    public void uploadedApkIsInstalledThroughAPackageInstallerSession() throws Exception {
        MainActivity activity = start();
        byte[] apk = "not really an apk, but the bytes of one".getBytes(StandardCharsets.UTF_8);
        // The bytes are not a real package; the test checks only that they reach an installer
        // session.
        assertEquals(200, call("POST", "/api/upgrade", apk)[0]);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        long deadline = System.currentTimeMillis() + 10_000L;
        // Waits up to 10 s of real time for the update status text to appear on screen, sleeping
        // and idling the looper in turn, because the server answers on its own worker thread.
        while (!TestSupport.screenText(activity).contains("Cinema Sign update:") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        // Exactly one session must exist, and some broadcast must have been addressed to
        // UpgradeInstallReceiver.
        assertEquals(1, installer.getAllSessions().size());
        boolean committedToReceiver = false;
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            committedToReceiver |= sent.getComponent() != null && sent.getComponent().getClassName().equals(UpgradeInstallReceiver.class.getName());
        }
        assertTrue(committedToReceiver);
        // Robolectric's installer answers a commit without a status; Android answers as below.
        Intent approval = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        activity.sendBroadcast(new Intent(activity, UpgradeInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, approval));
        TestSupport.idle();
        // After a pending-user-action status, the API is expected to report Approval required, and
        // the intent carried in EXTRA_INTENT must have been started as an activity.
        assertEquals("Approval required", new JSONObject(ok("GET", "/api/upgrade", null)).getString("status"));
        assertEquals(approval.getAction(), shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        activity.sendBroadcast(new Intent(activity, UpgradeInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        TestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject progress = new JSONObject(ok("GET", "/api/upgrade", null));
        // After success, the API is expected to report Installed and the uploaded APK file must be
        // gone.
        assertEquals("Installed", progress.getString("status"));
        assertFalse(TicketingProviderAdapters.upgradeApkFile(activity).exists());
    }

    @Test
    public void requestsAreReadByTheirLengthAndAnsweredWithJsonErrors() throws Exception {
        String request = "POST /api/manual?x=1 HTTP/1.1\r\nHost: player\r\nContent-Length: 20\r\n\r\n{\"films\":[]}";
        try {
            // Content-Length 20 against a 12-byte body: the stream ends early, so readRequest
            // refuses the request with 400.
            WebServer.readRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)));
            throw new AssertionError("A body shorter than its Content-Length must be refused");
        } catch (WebServer.RequestException expected) {
            assertEquals(400, expected.status);
        }
        ClientConnectionHandler.Request read = WebServer.readRequest(new ByteArrayInputStream(
                request.replace("20", "12").getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("/api/manual", read.path);
        assertEquals("1", read.query.get("x"));
        assertEquals("{\"films\":[]}", read.text());

        start();
        // An unknown path is expected to get 404 with the path in the error text.
        Object[] unknown = call("GET", "/api/nothing-here", null);
        assertEquals(404, unknown[0]);
        assertTrue(new JSONObject((String) unknown[1]).getString("error").contains("/api/nothing-here"));
        Object[] badJson = call("POST", "/api/settings", "{not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(400, badJson[0]);
        assertTrue(new JSONObject((String) badJson[1]).has("error"));
        // GET /api/update is expected to answer 404.
        Object[] wrongMethod = call("GET", "/api/update", null);
        assertEquals(404, wrongMethod[0]);
    }
}
