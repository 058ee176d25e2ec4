/*
 * Drives MainActivity under Robolectric against a local StandInServer that serves the programme
 * feed, the media and the lookup API, then checks what an update pass stores and reports. Each
 * test sets the CinemaShowtimesUrl preference to the server before the activity is built. It then
 * advances the paused main looper so the scheduled update runs, and waits through
 * TestSupport.awaitUpdate. Later updates are started by posting MainActivityDispatchTask with 0 to
 * the activity's handler. The lookup tests instead advance the looper 61 seconds and poll
 * lookupRunning.
 */
package au.net.dorledor.cinemasign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    StandInServer standIn;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl reads the bound one, so the feed
        // and media URLs follow it. The stubs path is relative to the working directory, which is
        // where programme.json and media/ are read from.
        standIn = new StandInServer(0, Paths.get("stubs"));
        standIn.server.start();
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before start builds the activity, hence the
        // check.
        if (controller != null) controller.pause().stop().destroy();
        standIn.server.stop(0);
    }

    MainActivity start(AppSettings settings) throws Exception {
        // Written before the activity is built, so its first update already reads this feed URL.
        settings.putPrefString("CinemaShowtimesUrl", standIn.baseUrl() + "/feed");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Robolectric's main looper is paused, so delayed posts run only when its clock is moved.
        // Three seconds here lets the first scheduled update be dispatched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.awaitUpdate(activity);
        return activity;
    }

    @Test
    public void updateStoresTheFeedsProgrammeDownloadsMediaAndShowsTheLog() throws Exception {
        MainActivity activity = start(TestSupport.accepted("Trailer"));
        JSONArray programme = new JSONArray(activity.settings.getRawConfigJson());
        // The stored raw programme keeps all four films of the feed while loadFilms yields three,
        // so the two counts are checked separately.
        assertEquals(4, programme.length());
        assertEquals(3, activity.settings.loadFilms().size());
        assertTrue(activity.settings.getMediaFile("Paper Moons", "poster").length() > 0);
        assertTrue(activity.settings.getMediaFile("Paper Moons", "trailer").length() > 0);
        // Midnight Harbour gets no trailer file from this pass; the hourly lookup test relies on
        // that gap.
        assertFalse(activity.settings.getMediaFile("Midnight Harbour", "trailer").exists());
        assertTrue(activity.logView.getText().toString().contains("Update finished"));
        assertEquals(100, activity.progressBar.getProgress());
        assertTrue(AppSettings.updateStatus.getStatus().contains("Programme stored: 4 films"));

        // A URL that is not a feed makes the next pass fail, and the assert below checks that the
        // programme stored earlier is left unchanged.
        activity.settings.putPrefString("CinemaShowtimesUrl", "not a feed");
        activity.handler.post(new MainActivityDispatchTask(activity, 0));
        TestSupport.awaitUpdate(activity);
        assertEquals(programme.toString(), activity.settings.getRawConfigJson());
        assertTrue(activity.logView.getText().toString().contains("Update failed: Enter a valid CinemaShowtimes feed URL."));
        assertTrue(AppSettings.updateStatus.getLog().contains("Enter a valid CinemaShowtimes feed URL."));
        activity.settings.putPrefString("CinemaShowtimesUrl", standIn.baseUrl() + "/feed");
        activity.handler.post(new MainActivityDispatchTask(activity, 0));
        TestSupport.awaitUpdate(activity);
        // A successful pass after the failure leaves the update log empty, so the earlier error is
        // not carried over.
        assertEquals("", AppSettings.updateStatus.getLog());
    }

    @Test
    public void hourlyLookupFindsAMissingTrailerAndDownloadsIt() throws Exception {
        AppSettings settings = TestSupport.accepted("Trailer");
        // The StandInServer answers /lookup only when it gets a non-empty Bearer key, hence the
        // key preference.
        settings.putPrefString("DCineMediaApiUrl", standIn.baseUrl() + "/lookup");
        settings.putPrefString("DCineMediaApiKey", "test-key");
        settings.putPrefBoolean("PersistUpdateLogs", true);
        MainActivity activity = start(settings);
        assertTrue(settings.getPrefString("LastUpdateLog", "").contains("Update finished"));
        // Moving the looper clock 61 seconds lets the scheduled lookup start. The lookup then
        // finishes while the test sleeps, so it is polled in real time with a 30-second cap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        long deadline = System.currentTimeMillis() + 30_000L;
        while (activity.lookupRunning && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertFalse(activity.lookupRunning);
        JSONObject override = new JSONObject(settings.getExternalOverrides()).getJSONObject("midnight-harbour");
        assertEquals(standIn.baseUrl() + "/media/midnight-harbour.mp4", override.getString("trailer_url"));
        // The server builds these ids by prefixing the film id, so midnight-harbour gives
        // lookup-midnight-harbour and trailer-midnight-harbour.
        assertEquals("lookup-midnight-harbour", override.getString("dcineFilmId"));
        assertEquals("trailer-midnight-harbour", override.getString("dcineTrailerId"));
        assertTrue(settings.getMediaFile("Midnight Harbour", "trailer").length() > 0);
        assertEquals(Integer.valueOf(100), activity.mediaDownloadProgress.get("midnight-harbour"));
        assertTrue(activity.mediaDownloadStatus.get("midnight-harbour").startsWith("Download:"));
        // The next import keeps the found trailer through the overrides.
        activity.handler.post(new MainActivityDispatchTask(activity, 0));
        TestSupport.awaitUpdate(activity);
        assertEquals(standIn.baseUrl() + "/media/midnight-harbour.mp4",
                activity.settings.findFilmByAssetTitle("Midnight Harbour").trailerUrl);
    }

    @Test
    public void aFailedLookupLeavesTheRestOfThePassToRun() throws Exception {
        // A separate server on a free port takes the place of the lookup API, so a refusal can be
        // given for a single film.
        HttpServer lookup = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lookup.createContext("/lookup", exchange -> {
            // Requests naming midnight-harbour get a 401 with an error body. Every other film gets
            // a found trailer that points at paper-moons.mp4 on the StandInServer.
            boolean refused = exchange.getRequestURI().getQuery().contains("veeziFilmId=midnight-harbour");
            byte[] body = (refused ? "{\"error\":\"API key refused\"}" : "{\"found\":true,\"filmId\":\"lookup-orchard\",\"trailer\":"
                    + "{\"id\":\"trailer-orchard\",\"url\":\"" + standIn.baseUrl() + "/media/paper-moons.mp4\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(refused ? 401 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lookup.start();
        try {
            AppSettings settings = TestSupport.accepted("Trailer");
            settings.putPrefString("DCineMediaApiUrl", "http://127.0.0.1:" + lookup.getAddress().getPort() + "/lookup");
            settings.putPrefString("DCineMediaApiKey", "test-key");
            MainActivity activity = start(settings);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            long deadline = System.currentTimeMillis() + 30_000L;
            while (activity.lookupRunning && System.currentTimeMillis() < deadline) Thread.sleep(50);
            JSONObject overrides = new JSONObject(settings.getExternalOverrides());
            // The refused film gets no override and a failed status, while winter-orchard, looked
            // up in the same pass, still gets its trailer.
            assertFalse(overrides.has("midnight-harbour"));
            assertTrue(activity.mediaDownloadStatus.get("midnight-harbour").startsWith("Lookup: failed"));
            assertEquals(standIn.baseUrl() + "/media/paper-moons.mp4", overrides.getJSONObject("winter-orchard").getString("trailer_url"));
        } finally {
            // Stopped in finally so that a failing assert does not leave the port bound.
            lookup.stop(0);
        }
    }
}
