/*
 * Checks the active video every 250 ms. It ends a trailer at its trimmed end and, when playback is
 * synchronized, keeps the video in line with the shared schedule. Large drift is fixed with a hard
 * seek, moderate drift with a speed change, and drift within 25 ms by holding normal speed. The
 * measured positions, drift and chosen correction are stored on the activity. A generation
 * mismatch, or a handoff to the next trailer, ends this instance's loop.
 */
package au.net.dorledor.cinemasign;

import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TrailerDriftCorrector implements Runnable {
    public final int generation;
    public final MovieInfo trailerInfo;
    public final FrameLayout primaryFrame, secondaryFrame;
    public final TextView statusView;
    public final MainActivity activity;

    public TrailerDriftCorrector(MainActivity activity, int generation, MovieInfo trailerInfo,
                                 FrameLayout primaryFrame, FrameLayout secondaryFrame,
                                 TextView status) {
        this.activity = activity;
        this.generation = generation;
        this.trailerInfo = trailerInfo;
        this.primaryFrame = primaryFrame;
        this.secondaryFrame = secondaryFrame;
        this.statusView = status;
    }

    @Override public final void run() {
        if (generation != activity.trailerPlaybackGeneration) return;
        if (activity.activeVideo != null && activity.activeVideo.isPlaying() && trailerInfo.endOffsetSeconds > 0) {
            int duration = activity.activeVideo.getDuration();
            if (duration > 0) {
                // Playback stops once the position is within 500 ms of the trimmed end, and the
                // next trailer starts 500 ms later. For example, a duration of 120,000 ms with
                // endOffsetSeconds 5 stops after 114,500 ms.
                int remainingTrim = (int) (trailerInfo.endOffsetSeconds * 1_000.0);
                if (activity.activeVideo.getCurrentPosition() > duration - 500 - remainingTrim) {
                    activity.activeVideo.stopPlayback();
                    activity.handler.postDelayed(() -> activity.playNextTrailer(primaryFrame, secondaryFrame, statusView), 500);
                    return;
                }
            }
        }
        if (activity.activeVideo != null && activity.activeVideo.isPlaying()
                && activity.activeMediaPlayer != null && activity.settings.isPlaybackSynchronized()) {
            TimedCatalogEntry expected = activity.settings.getCurrentPlaybackPosition("trailer", activity.synchronizedVideoNowMillis(), 0L);
            // If the schedule expects no entry or a different title, the next trailer starts at
            // once and this loop ends.
            if (expected == null || !trailerInfo.title.equals(expected.key.title)) {
                activity.playNextTrailer(primaryFrame, secondaryFrame, statusView);
                return;
            }
            // The actual position is measured from the trimmed start, so it compares with the
            // schedule's offset into the trailer. Positive drift means the video is ahead.
            long trimOffset = Math.round(trailerInfo.startOffsetSeconds * 1_000.0);
            long actual = activity.activeVideo.getCurrentPosition() - trimOffset;
            long drift = actual - expected.startTime;
            activity.videoExpectedPositionMillis = expected.startTime;
            activity.videoActualPositionMillis = actual;
            activity.videoDriftMillis = drift;
            String correction;
            long now = SystemClock.elapsedRealtime();
            // Drift over 1.5 s triggers a seek, but no sooner than 3 s after the previous hard
            // seek. Inside that window, large drift falls through to the speed branch.
            if (Math.abs(drift) > 1_500L && now - activity.lastVideoHardSeekElapsed > 3_000L) {
                activity.seekVideo(activity.activeMediaPlayer,
                        (int) (trailerInfo.startOffsetSeconds * 1_000.0 + expected.startTime));
                activity.setVideoSpeed(activity.activeMediaPlayer, 1f);
                activity.lastVideoHardSeekElapsed = now;
                correction = "Hard seek";
            } else if (Math.abs(drift) > 25L) {
                // Speed drops by 1 for every 2 s of drift, clamped to 0.5–1.5. For example, 400 ms
                // ahead gives 0.8, 300 ms behind gives 1.15, and 1.6 s ahead during the seek
                // cooldown gives 0.5.
                float speed = Math.max(0.50f, Math.min(1.50f, 1.0f - (float) drift / 2_000f));
                activity.setVideoSpeed(activity.activeMediaPlayer, speed);
                correction = drift > 0 ? "Aggressive slowing" : "Aggressive speeding up";
            } else { activity.setVideoSpeed(activity.activeMediaPlayer, 1f); correction = "Locked"; }
            activity.videoCorrection = correction;
        }
        // The loop keeps running while an active video exists, even a paused one.
        if (activity.activeVideo != null) {
            activity.handler.postDelayed(this, 250);
        }
    }
}
