package au.net.dorledor.cinemasign;

// Receives status messages and fractional progress (0..1) of a download.
public interface DownloadListener {
    void reportStatus(String status);

    /**
     * Takes a fraction; MediaDownloadReporter turns it into a whole percent.
     */
    void reportProgress(double progress);
}
