/*
 * Carries trailer playback context into MediaPlayer's prepared callback. The constructor stores
 * the generation, start time, views, activity and trailer. onPrepared forwards them with the ready
 * player to MainActivity.startPreparedTrailer.
 */
package au.net.dorledor.cinemasign;

import android.media.MediaPlayer;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    public final long startTime;
    public final FrameLayout layout;
    public final MovieInfo trailer;
    public final int generation;
    public final FrameLayout overlayLayout;
    public final TextView label;
    public final MainActivity activity;

    public PlaybackPreparedListener(int generation, long startTime, FrameLayout layout, FrameLayout overlayLayout,
                                    TextView label, MainActivity activity, MovieInfo trailer) {
        this.activity = activity;
        this.layout = layout;
        this.trailer = trailer;
        this.generation = generation;
        this.overlayLayout = overlayLayout;
        this.label = label;
        this.startTime = startTime;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // Arguments go out in a different order from the constructor's, ending with the prepared
        // player itself.
        MainActivity.startPreparedTrailer(this.activity, this.layout, this.trailer, this.generation, this.overlayLayout, this.label, this.startTime, mediaPlayer);
    }
}
