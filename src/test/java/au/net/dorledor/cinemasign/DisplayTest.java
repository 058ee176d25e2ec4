/*
 * Checks what MainActivity shows in each display type under Robolectric, with native graphics on a
 * 960×540 landscape screen. The tests cover poster rotation and rating icons, trailer playback and
 * advancing, clock-based synchronized slots for posters and trailers, the session board, a web
 * display module and the rotated screen-ID badge. Before each test starts the activity, programme
 * stores a three-film schedule with stub media. The main looper is then advanced in virtual time
 * to drive the timers. The synchronized poster test also sleeps in real time, because its slots
 * follow the wall clock.
 */
package au.net.dorledor.cinemasign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class DisplayTest {
    /**
     * Each row holds a title, a rating and the stub media file stem under stubs/media; the row
     * order sets the film ids f0 to f2.
     */
    static final String[][] FILMS = {{"Paper Moons", "PG", "paper-moons"}, {"Lighthouse", "M", "lighthouse-keeper"},
            {"Harbour", "MA15+", "midnight-harbour"}};
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    static String at(long offsetMillis) {
        // Local time without a zone, offset from now; a negative offset gives a session that has
        // already started.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    // A stored programme of three films with their media in place, as after an update.
    static AppSettings programme(String displayType, String[]... sessions) throws Exception {
        AppSettings settings = TestSupport.accepted(displayType);
        settings.putPrefString("PlaylistFormula", "Enabled films");
        JSONArray programme = new JSONArray();
        for (int i = 0; i < FILMS.length; i++) {
            // Film i takes sessions[i] when one is given and otherwise gets one session an hour
            // from now, so programme("Poster") yields three films, each with one future session.
            programme.put(new JSONObject().put("id", "f" + i).put("title", FILMS[i][0]).put("classification", FILMS[i][1])
                    .put("sessionlist", new JSONArray(sessions.length > i ? sessions[i] : new String[]{at(3_600_000L)})));
            for (String kind : new String[]{"poster", "trailer"}) {
                // For each film, a .png poster and an .mp4 trailer are copied onto the app's media
                // paths, replacing any file left by another test.
                File source = new File("stubs/media/" + FILMS[i][2] + ("poster".equals(kind) ? ".png" : ".mp4"));
                Files.copy(source.toPath(), settings.getMediaFile(FILMS[i][0], kind).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        settings.setExternalConfig(programme.toString());
        return settings;
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller.get();
    }

    @Test
    public void posterShowsWithItsRatingAndChangesAfterThePosterDelay() throws Exception {
        AppSettings settings = programme("Poster");
        settings.putPrefString("DisplayTypePosterOptions", "PosterDetail1");
        MainActivity activity = start();
        String first = activity.currentPosterTitle;
        assertFalse(first.isEmpty());
        assertTrue(TestSupport.screenText(activity).contains(first));
        // The icon resource for the shown film's rating must be non-zero before the panel is
        // searched for it.
        int iconId = settings.getClassificationIconRes(first);
        assertNotEquals(0, iconId);
        assertNotNull(findIcon(activity.posterPanel, iconId));
        TestSupport.writePng(activity, "display-poster.png");

        // Idling two seconds past the poster delay gives the timer room to fire. The old poster
        // must then be replaced, not stacked, leaving one child in the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(settings.getPosterDelay() + 2));
        assertNotEquals(first, activity.currentPosterTitle);
        assertEquals(1, activity.posterPanel.getChildCount());
    }

    // The rating icon is the image whose pixels are those of the classification drawable.
    static ImageView findIcon(View view, int resource) {
        // Only one pixel, at (24, 24), is compared, so only bitmaps larger than 24 in both width
        // and height are candidates.
        int expected = BitmapFactory.decodeResource(view.getResources(), resource).getPixel(24, 24);
        return TestSupport.find(view, ImageView.class, image -> {
            if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            return shown.getWidth() > 24 && shown.getHeight() > 24 && shown.getPixel(24, 24) == expected;
        });
    }

    @Test
    public void trailerPreparesStartsAndAdvancesToTheNext() throws Exception {
        programme("Trailer");
        MainActivity activity = start();
        assertNotNull(activity.activeVideo);
        String first = activity.currentTrailerTitle;
        int generation = activity.trailerPlaybackGeneration;
        // The test calls the prepared listener itself with a prepared player, and playback is
        // expected to start only after that.
        shadowOf(activity.activeVideo).getOnPreparedListener().onPrepared(TestSupport.preparedPlayer(activity.activeVideo));
        TestSupport.idle();
        assertTrue(activity.activeVideo.isPlaying());
        assertNotNull(activity.activeMediaPlayer);
        // The preparation delay counts against the slot; getTrailerDurationMillis gives 5 s here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // A new generation value and a different title show that the next trailer replaced the
        // first.
        assertNotEquals(generation, activity.trailerPlaybackGeneration);
        assertNotEquals(first, activity.currentTrailerTitle);
    }

    @Test
    public void synchronizedTrailerDriftIsCorrectedBySeekingOrBySpeed() throws Exception {
        AppSettings settings = programme("Trailer");
        settings.putPrefString("PlaybackOrder", "Synchronized");
        // Ten-minute trailers, so the slot does not change while the test runs.
        for (String[] film : FILMS) {
            ShadowMediaMetadataRetriever.addMetadata(settings.getMediaFile(film[0], "trailer").getAbsolutePath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        }
        MainActivity activity = start();
        shadowOf(activity.activeVideo).getOnPreparedListener().onPrepared(TestSupport.preparedPlayer(activity.activeVideo));
        TestSupport.idle();
        MovieInfo film = settings.findFilmByAssetTitle(activity.currentTrailerTitle);
        TrailerDriftCorrector corrector = new TrailerDriftCorrector(activity, activity.trailerPlaybackGeneration, film,
                new FrameLayout(activity), new FrameLayout(activity), new TextView(activity));
        settings.getCurrentPlaybackPosition("trailer", activity.synchronizedVideoNowMillis(), 0L);
        // The position is taken on the activity's synchronized video clock, and its startTime is
        // the point the seeks below are offset from.
        long expected = settings.getCurrentPlaybackPosition("trailer", activity.synchronizedVideoNowMillis(), 0L).startTime;
        activity.lastVideoHardSeekElapsed = -10_000L;
        // Drift cases, in order: +2000 ms gives a hard seek with drift in (1500, 2000], +400 ms
        // slows playback, -400 ms speeds it up, and +10 ms counts as locked.
        activity.activeVideo.seekTo((int) expected + 2_000);
        corrector.run();
        assertEquals("Hard seek", activity.videoCorrection);
        assertTrue(activity.videoDriftMillis > 1_500L && activity.videoDriftMillis <= 2_000L);
        activity.activeVideo.seekTo((int) expected + 400);
        corrector.run();
        assertEquals("Aggressive slowing", activity.videoCorrection);
        activity.activeVideo.seekTo((int) expected - 400);
        corrector.run();
        assertEquals("Aggressive speeding up", activity.videoCorrection);
        activity.activeVideo.seekTo((int) expected + 10);
        corrector.run();
        assertEquals("Locked", activity.videoCorrection);
    }

    @Test
    public void synchronizedPostersFollowTheDaysSlotsAndChangeAtTheSlotEnd() throws Exception {
        AppSettings settings = programme("Poster");
        settings.putPrefString("PlaybackOrder", "Synchronized");
        settings.putPrefInt("PosterDelay", 3);
        MainActivity activity = start();
        // A PosterDelay of 3 gives a 3000 ms slot.
        long slot = settings.getPosterDelay() * 1000L;
        long now = System.currentTimeMillis();
        MainActivity.showNextPoster(activity);
        assertEquals(settings.getCurrentPlaybackPosition("poster", now, slot).key.title, activity.currentPosterTitle);
        // The next change is due at the end of the current slot. For example, 10,500 ms into the
        // day with 3000 ms slots is 1500 ms into slot 3, so the delay is 1500 ms, checked within
        // 50 ms.
        assertEquals(slot - (now - AppSettings.startOfDay(now)) % slot, activity.nextPosterDelayMillis, 50);
        String first = activity.currentPosterTitle;
        // The wall clock decides the slot, so real time has to pass as well as the looper's.
        Thread.sleep(activity.nextPosterDelayMillis + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slot + 100));
        assertEquals(settings.getCurrentPlaybackPosition("poster", System.currentTimeMillis(), slot).key.title, activity.currentPosterTitle);
        assertNotEquals(first, activity.currentPosterTitle);
        // After the change, the next delay is again part of one slot, so it lies between 1 and
        // 3000 ms.
        assertTrue(activity.nextPosterDelayMillis > 0 && activity.nextPosterDelayMillis <= slot);
    }

    @Test
    public void boardListsTodaysSessionsAndDropsThoseLongStarted() throws Exception {
        // Paper Moons has sessions 40 and 10 minutes ago and one in 2 minutes. Lighthouse has only
        // one, 50 minutes ago, and Harbour has only one, two days ahead. Only Paper Moons is
        // expected to show, with two sessions: the one 40 minutes old is dropped while the one 10
        // minutes old stays.
        programme("SessionTimes", new String[]{at(-40 * 60_000L), at(-10 * 60_000L), at(2 * 60_000L)},
                new String[]{at(-50 * 60_000L)}, new String[]{at(2 * 86_400_000L)});
        MainActivity activity = start();
        String shown = TestSupport.screenText(activity);
        assertTrue(shown.contains("Paper Moons"));
        assertFalse(shown.contains("Lighthouse"));
        assertFalse(shown.contains("Harbour"));
        SessionMovie moons = activity.collectSessionMovies().get(0);
        assertEquals(2, moons.sessions.size());
        // The label is expected to split on double spaces into one part per session.
        assertEquals(2, moons.label.split("  ").length);
        TestSupport.writePng(activity, "display-board.png");
        // A board text fitted to a low row keeps its font padding inside the row.
        AutoSizeTextView title = activity.autoText("Paper Moons");
        // Fits a title into a 400×60 box, then measures again so the layout reflects the fitted
        // size before its height is checked.
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), height = View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY);
        title.measure(width, height);
        title.layout(0, 0, 400, 60);
        AutoSizeTextView.fitTextToBounds(title);
        title.measure(width, height);
        assertTrue(title.getLayout().getHeight() <= 60);
    }

    @Test
    public void bundledModuleLoadsAndReceivesTheSameSessions() throws Exception {
        AppSettings settings = programme("SessionTimes");
        settings.putPrefString("SessionTimesModule", DisplayModuleRegistry.BUNDLED_TEST_MODULE_ID);
        MainActivity activity = start();
        WebView page = TestSupport.find(activity.root, WebView.class, view -> true);
        // The bundled test module loads from the app's assets. The test then finishes the page
        // load by hand, after which the activity is expected to push the sessions as JavaScript.
        assertEquals("file:///android_asset/display-modules/basic/index.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        String pushed = shadowOf(page).getLastEvaluatedJavascript();
        for (String[] film : FILMS) assertTrue(pushed.contains(film[0]));
        // The pushed script must name every film and call window.cinemaSignUpdate only if it
        // exists.
        assertTrue(pushed.startsWith("window.cinemaSignUpdate && window.cinemaSignUpdate({"));
    }

    @Test
    public void screenIdBadgeStaysWholeOnAPortraitMounting() throws Exception {
        programme("Poster").putPrefString("ScreenOrientation", "Portrait -90");
        MainActivity activity = start();
        TestSupport.writePng(activity, "display-portrait.png");
        View badge = activity.screenIdView;
        assertEquals(-90f, badge.getRotation(), 0f);
        RectF bounds = new RectF(0, 0, badge.getWidth(), badge.getHeight());
        // mapRect applies the view's rotation to its own bounds, and offsetting by left and top
        // moves them into the overlay's coordinates. On a -90° mounting, the badge must be taller
        // than it is wide and lie wholly inside the overlay window.
        badge.getMatrix().mapRect(bounds);
        bounds.offset(badge.getLeft(), badge.getTop());
        assertTrue(bounds.toString(), bounds.height() > bounds.width() && bounds.left >= 0 && bounds.top >= 0
                && bounds.right <= activity.screenIdOverlayWindow.getWidth() && bounds.bottom <= activity.screenIdOverlayWindow.getHeight());
    }
}
