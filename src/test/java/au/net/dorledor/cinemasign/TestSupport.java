/*
 * Static helpers shared by the tests. `isolate` and `accepted` layer preferences so MainActivity
 * can start without reaching the network, and `idle` and `awaitUpdate` drive the main looper.
 * `screenText`, `collect` and `find` walk the view tree depth first, `preparedPlayer` completes
 * video preparation, and `writePng` renders the window to a file.
 */
package au.net.dorledor.cinemasign;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

// Shared set-up for the tests: preferences as a new user would set them, and ways to read the screen.
final class TestSupport {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // Points the heartbeat at a closed local port so no test reaches outside the machine.
    static AppSettings isolate() {
        AppSettings settings = new AppSettings(context());
        settings.putPrefString("HeartbeatUrl", "http://127.0.0.1:9/heartbeat");
        // The showtimes feed is sent to the same closed port, so any fetch fails locally.
        settings.putPrefString("CinemaShowtimesUrl", "http://127.0.0.1:9/feed");
        return settings;
    }

    /**
     * Builds on `isolate` with the terms accepted and a player code and display type set. This is
     * enough for the player to go from the splash to the display.
     */
    static AppSettings accepted(String displayType) {
        AppSettings settings = isolate();
        settings.putPrefBoolean("TermsAccepted", true);
        settings.putPrefString("playerCode", "Test player");
        settings.putPrefString("DisplayPosterOrTrailer", displayType);
        return settings;
    }

    static void idle() {
        // Runs every task already due on the main looper without advancing the virtual clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the background update finish, handing its posted work to the main looper meanwhile.
    static void awaitUpdate(MainActivity activity) throws InterruptedException {
        idle();
        // Polls `updateRunning` every 50 ms, idling between polls so work the update posts can
        // run, for at most 60 s of real time. The final `idle` flushes work posted as the update
        // ended.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (activity.updateRunning && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    // What Android's media framework would hand the VideoView once the file is ready to play.
    static MediaPlayer preparedPlayer(VideoView video) throws Exception {
        String path = shadowOf(video).getVideoPath();
        // Registers the video path with a 4000 ms duration and no preparation delay. Without this,
        // the shadow player has no media info for that source and preparing fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer player = new MediaPlayer();
        shadowOf(player).setDataSource(DataSource.toDataSource(path));
        player.prepare();
        return player;
    }

    static String screenText(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.root, text);
        return text.toString();
    }

    static void collect(View view, StringBuilder text) {
        // An INVISIBLE or GONE view skips its whole subtree. Buttons are TextViews, so their
        // labels appear too, one per line in tree order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    static Button findButton(View view, String label) {
        // `contentEquals` compares the label's characters, so styled CharSequence text still
        // matches.
        return find(view, Button.class, button -> label.contentEquals(button.getText()));
    }

    static <T extends View> T find(View view, Class<T> type, Predicate<T> wanted) {
        // Pre-order search: the view itself is tested before its children, and the first match
        // wins. Null means nothing matched.
        if (type.isInstance(view) && wanted.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    static File writePng(MainActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Forces a 1280×720 measure and layout before drawing, whatever the test's screen
        // qualifiers are, so every picture has the same size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file goes into the `target` directory relative to the working directory.
        File file = new File("target", name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }
}
