/*
 * Runs the player end to end under Robolectric against a local `StandInServer` on fixed port 8089,
 * serving files from the `stubs` directory. Settings point the feed, heartbeat and lookup URLs at
 * that server before `MainActivity` starts. The test then waits three virtual seconds, accepts the
 * terms, waits for the update, completes video preparation by hand when a trailer is active, and
 * idles two more seconds. Only then are the films, screen text, log tail, heartbeat count and a
 * PNG reported, and the server is stopped in `finally` even if a step throws.
 */
package au.net.dorledor.cinemasign;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command's host part (stubs/start.sh): Robolectric stands in for the TV. It sets what a
 * new user would set, starts the player, accepts the terms on screen, lets an update and the first
 * display run, then prints the screen and writes a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class PlayerExample {
    @Test
    public void runPlayer() throws Exception {
        // The display type comes from the `cinemasign.display` system property (default Poster).
        // It is used both as the setting and in the PNG name.
        String type = System.getProperty("cinemasign.display", "Poster");
        StandInServer standIn = new StandInServer(8089, Paths.get("stubs"));
        standIn.server.start();
        try {
            AppSettings settings = new AppSettings(TestSupport.context());
            settings.putPrefString("CinemaShowtimesUrl", standIn.baseUrl() + "/feed");
            settings.putPrefString("HeartbeatUrl", standIn.baseUrl() + "/heartbeat");
            settings.putPrefString("DCineMediaApiUrl", standIn.baseUrl() + "/lookup");
            settings.putPrefString("DCineMediaApiKey", "example-key");
            settings.putPrefString("playerCode", "Foyer screen");
            settings.putPrefString("Location", "Stand-in Picture House");
            settings.putPrefString("DisplayPosterOrTrailer", type);
            settings.putPrefString("DisplayTypePosterOptions", "PosterDetail1");
            settings.putPrefString("DisplayTypeTrailerOptions", "TrailerDetail1");

            // `setup()` runs create, start and resume on the activity.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // Three seconds of virtual time carry the player from the splash to the terms screen,
            // as StartTest also relies on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("Screen: " + activity.currentScreen);
            TestSupport.findButton(activity.root, "Accept").performClick();
            TestSupport.awaitUpdate(activity);
            // `activeVideo` is set only when a trailer view is showing. Robolectric never prepares
            // media by itself, so the prepared listener is called here with a ready player.
            if (activity.activeVideo != null) {
                // The host's media framework: the trailer file is ready to play.
                MediaPlayer player = TestSupport.preparedPlayer(activity.activeVideo);
                shadowOf(activity.activeVideo).getOnPreparedListener().onPrepared(player);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            System.out.println("Screen: " + activity.currentScreen + " (" + settings.getDisplayPosterOrTrailer() + ")");
            for (MovieInfo film : settings.loadFilms()) {
                // Lists up to 3 upcoming times per film.
                System.out.println("Film: " + film.title + " [" + film.classification + "] " + settings.getUpcomingTimes(film.title, 3, 0));
            }
            System.out.println("Shown:\n" + TestSupport.screenText(activity).trim());
            String[] log = activity.updateLog.toString().split("\n");
            System.out.println("Update log (last lines):");
            // Prints the last six log lines. `Math.max` starts at 0 when the log is shorter.
            for (int i = Math.max(0, log.length - 6); i < log.length; i++) System.out.println("  " + log[i]);
            System.out.println("Heartbeats received by the stand-in: " + standIn.heartbeats.size());
            System.out.println("Picture: " + TestSupport.writePng(activity, "player-" + type + ".png").getAbsolutePath());
            // Destroys the activity inside `try`, so the server is stopped only after the player's
            // lifecycle has ended.
            controller.pause().stop().destroy();
        } finally {
            standIn.server.stop(0);
        }
    }
}
