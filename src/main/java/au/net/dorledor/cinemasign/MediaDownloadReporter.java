package au.net.dorledor.cinemasign;

// Records the status messages and progress of one media download in the activity's per-media maps.
public final class MediaDownloadReporter implements DownloadListener {
    public final String mediaId;
    public final MainActivity activity;

    public MediaDownloadReporter(MainActivity activity, String mediaId) {
        this.activity = activity;
        this.mediaId = mediaId;
    }

    @Override
    public final void reportStatus(String status) {
        // Only messages starting with "Download:" are kept; any other status is dropped.
        if (status.startsWith("Download:")) {
            activity.mediaDownloadStatus.put(mediaId, status);
        }
    }

    /**
     * Stores a whole percent under this media ID, so a progress of 0.456 becomes 46 and 1.0
     * becomes 100.
     */
    @Override
    public final void reportProgress(double progress) {
        activity.mediaDownloadProgress.put(mediaId, (int) Math.round(progress * 100.0));
    }
}
