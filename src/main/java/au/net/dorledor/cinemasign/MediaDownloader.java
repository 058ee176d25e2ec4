/*
 * Downloads the poster and trailer files listed in a JSON manifest into the app's files directory,
 * and reports status and progress to the listener. syncManifest can prune stale files first, then
 * passes each selected item's URLs to downloadWithFallback. That method tries an ordered list of
 * candidate URLs through downloadFile until one succeeds. downloadFile skips a file whose size
 * already matches the server's, keeps a 256 MiB free-space reserve, and writes to a ".download"
 * file that is renamed into place only after the body is fully read. A failure for one item is
 * reported and the loop moves on; the last failure is rethrown after all items are tried.
 */
package au.net.dorledor.cinemasign;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaDownloader {
    public final Context context;
    public final String kind;
    /**
     * Fixed to "High" here, so trailer lookups try the _Android.mp4 variant first.
     */
    public final String quality;
    public final DownloadListener listener;
    /**
     * When true, downloadFile fetches again even if the local length matches the server's size.
     */
    public boolean forceDownload;

    public MediaDownloader(Context context, String kind, DownloadListener listener) {
        this.context = context.getApplicationContext();
        this.kind = kind;
        this.quality = "High";
        this.listener = listener;
    }

    /**
     * With applyFilters false, no cleanup runs and every manifest entry is fetched, ignoring the
     * enabled and disable flags.
     */
    public final void syncManifest(String manifestJson, boolean applyFilters) throws Exception {
        JSONArray array = new JSONArray(manifestJson);
        HashSet<String> eligible = new HashSet<>();
        if (applyFilters) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                // Items without an enabled flag count as enabled. Titles go through
                // sanitizeFileName so they compare equal to keys taken from file names.
                if (item != null && item.optBoolean("enabled", true)) {
                    eligible.add(AppSettings.sanitizeFileName(item.optString("title", "")));
                }
            }
            HashSet<String> configured = new HashSet<>();
            for (MovieInfo movie : new AppSettings(context).loadFilms()) {
                configured.add(AppSettings.sanitizeFileName(movie.title));
            }
            long reserve = 256L * 1024L * 1024L;
            // Decided once, before cleanup frees any space.
            boolean tightSpace = context.getFilesDir().getUsableSpace() < reserve;
            File[] files = context.getFilesDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    // Cleanup never touches files starting with CS_AD_.
                    if (name.startsWith("CS_AD_")) {
                        continue;
                    }
                    // Leftover partial downloads are removed whether or not their title is still
                    // wanted; downloadFile recreates them as needed.
                    if (name.endsWith(".download")) {
                        if (file.delete()) {
                            report("Storage cleanup: removed incomplete " + name);
                        }
                        continue;
                    }
                    // The key is the name with its suffix stripped, e.g. Film_poster.jpg gives
                    // Film. A file is deleted when its key is not an enabled manifest title, or,
                    // when space is tight, when the title is missing from the saved film list.
                    // Files with other suffixes are kept.
                    String historicalKey = null;
                    if (name.endsWith("_poster.jpg")) {
                        historicalKey = name.substring(0, name.length() - "_poster.jpg".length());
                    }
                    if (name.endsWith("_trailer.mp4")) {
                        historicalKey = name.substring(0, name.length() - "_trailer.mp4".length());
                    }
                    // delete() runs only once the key test passes, and the cleanup is reported
                    // only when deletion succeeds.
                    if (historicalKey != null && (!eligible.contains(historicalKey)
                            || (tightSpace && !configured.contains(historicalKey)))
                            && file.delete()) {
                        report("Storage cleanup: removed historical " + name);
                    }
                }
            }
        }
        // Read from settings again after cleanup. It is used only by the filter below.
        HashSet<String> configuredTitles = new HashSet<>();
        for (MovieInfo movie : new AppSettings(context).loadFilms()) {
            configuredTitles.add(AppSettings.sanitizeFileName(movie.title));
        }
        // The count covers every manifest entry, before any filtering.
        report("Download Process Starting... Found " + array.length());
        Exception failure = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String title = item.optString("title", "");
            // Filtered runs skip disabled entries and titles missing from the saved film list.
            if (applyFilters && (!item.optBoolean("enabled", true)
                    || !configuredTitles.contains(AppSettings.sanitizeFileName(title)))) {
                continue;
            }
            String poster = item.optString("poster_url", "");
            String trailer = item.optString("trailer_url", "");
            // A per-item disable flag blanks the URL, and the empty-URL check below then skips it.
            if (applyFilters && item.optBoolean("disablePoster", false)) {
                poster = "";
            }
            if (applyFilters && item.optBoolean("disableTrailer", false)) {
                trailer = "";
            }
            if (!poster.isEmpty() && !poster.startsWith("local-upload://")) {
                try {
                    downloadWithFallback(
                            poster,
                            AppSettings.sanitizeFileName(title) + "_poster.jpg",
                            "poster"
                    );
                } catch (Exception error) {
                    // Only the most recent failure is kept, and the loop continues with the next
                    // asset.
                    failure = error;
                    report("Poster failed for " + title + ": " + describeError(error));
                }
            }
            // Trailers are fetched only when kind is Trailer; posters are fetched for any kind.
            if (!trailer.isEmpty() && !trailer.startsWith("local-upload://") && "Trailer".equals(kind)) {
                try {
                    downloadWithFallback(
                            trailer,
                            AppSettings.sanitizeFileName(title) + "_trailer.mp4",
                            "trailer"
                    );
                } catch (Exception error) {
                    failure = error;
                    report("Trailer failed for " + title + ": " + describeError(error));
                }
            }
        }
        report("Downloads Finished");
        // This is thrown after Downloads Finished is reported, so files that did download stay on
        // disk.
        if (failure != null) {
            throw failure;
        }
    }

    public final void downloadFile(String url, String fileName) throws Exception {
        // Only the last path segment of the URL is logged.
        report("Download: " + url.substring(url.lastIndexOf('/') + 1) + " to " + fileName);
        File target = new File(context.getFilesDir(), fileName);
        // -1 means the size is unknown: the HEAD request failed, returned 400 or above, or gave no
        // Content-Length.
        long expectedSize = -1L;
        HttpURLConnection head = null;
        try {
            head = ScheduleFeeds.openHttpConnection(url);
            head.setRequestMethod("HEAD");
            head.setConnectTimeout(10000);
            head.setReadTimeout(10000);
            if (head.getResponseCode() < 400) {
                expectedSize = head.getContentLengthLong();
            }
        } catch (Exception ignored) {
            // GET will surface transport failures below.
        } finally {
            if (head != null) {
                head.disconnect();
            }
        }
        // The download is skipped only when the server size is known and equals the local length.
        // With an unknown size, the file is always fetched again.
        if (!forceDownload && target.exists()
                && expectedSize > 0L && target.length() == expectedSize) {
            report("Exists, SKIP");
            return;
        }
        long requiredReserve = 256L * 1024L * 1024L;
        // Example: 300 MiB free and a 100 MiB file leaves 200 MiB, which is below the 256 MiB
        // reserve, so the download is refused. With an unknown size this check is skipped.
        if (expectedSize > 0L
                && context.getFilesDir().getUsableSpace() - expectedSize < requiredReserve) {
            throw new IllegalStateException(
                    "Not enough free space while preserving the 256 MiB reserve");
        }
        // The body goes to fileName.download first, so a broken transfer never replaces a good
        // file. syncManifest cleans up this suffix and the heartbeat counts it.
        File temporaryTarget = new File(context.getFilesDir(), fileName + ".download");
        if (temporaryTarget.exists() && !temporaryTarget.delete()) {
            throw new IllegalStateException(
                    "Could not replace temporary file " + temporaryTarget.getName());
        }
        HttpURLConnection connection = ScheduleFeeds.openHttpConnection(url);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.connect();
        // Codes of 400 and above are errors; lower codes go on to read the body.
        if (connection.getResponseCode() >= 400) {
            connection.disconnect();
            throw new IllegalStateException(
                    "HTTP " + connection.getResponseCode() + " for " + url);
        }
        // This may be -1 when the server sends no length, and progress is then not reported.
        long total = connection.getContentLengthLong();
        try (InputStream stream = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(temporaryTarget)) {
            byte[] buffer = new byte[65536];
            long downloaded = 0L;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                downloaded += read;
                if (total > 0L && listener != null) {
                    // Progress is a fraction from 0 to 1, clamped in case more bytes arrive than
                    // the header promised.
                    listener.reportProgress(Math.min(1.0d, downloaded / (double) total));
                }
            }
        } finally {
            // The streams are closed by try-with-resources before this runs, even when reading
            // fails. A failure leaves the .download file behind.
            connection.disconnect();
        }
        // The old file is removed before the rename. If the rename then fails, the new data
        // remains only in the .download file.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("Could not replace " + fileName);
        }
        if (!temporaryTarget.renameTo(target)) {
            throw new IllegalStateException(
                    "Could not move " + temporaryTarget.getName() + " to " + fileName);
        }
    }

    public final void report(String status) {
        if (listener != null) {
            listener.reportStatus(status);
        }
    }

    public final void downloadWithFallback(String url, String fileName, String type) throws Exception {
        ArrayList<String> candidates = new ArrayList<>();
        if ("trailer".equals(type)) {
            // The quality-specific trailer variant is tried first, then the
            // HTTPS and original URLs below.
            if ("High".equals(quality) && url.contains("_Trailer")) {
                // Everything from the last _Trailer onward is replaced by _Android.mp4.
                String mobileUrl = url.substring(
                        0, url.lastIndexOf("_Trailer")) + "_Android.mp4";
                addUnique(candidates, toHttps(mobileUrl));
            } else if ("Low".equals(quality)
                    && !url.endsWith("_Proxy.mp4")
                    && url.lastIndexOf('.') > 0) {
                // Swaps everything from the last dot for _Proxy.mp4, e.g. Film.mov becomes
                // Film_Proxy.mp4.
                String proxyUrl = url.substring(0, url.lastIndexOf('.')) + "_Proxy.mp4";
                addUnique(candidates, toHttps(proxyUrl));
            }
        }
        // The HTTPS form is tried before the original. addUnique drops the duplicate when toHttps
        // returns the URL unchanged.
        addUnique(candidates, toHttps(url));
        addUnique(candidates, url);
        Exception lastFailure = null;
        // Candidates are tried in order. The first success ends the method, and each failure is
        // reported before the next candidate is tried.
        for (String candidate : candidates) {
            try {
                downloadFile(candidate, fileName);
                return;
            } catch (Exception error) {
                lastFailure = error;
                report("Transfer retry: " + describeError(error));
            }
        }
        // With no candidates, as for an empty URL, the method returns without error.
        if (lastFailure != null) {
            throw lastFailure;
        }
    }

    public static void addUnique(ArrayList<String> urls, String url) {
        // Null, empty and already-listed URLs are ignored, and insertion order is kept.
        if (url != null && !url.isEmpty() && !urls.contains(url)) {
            urls.add(url);
        }
    }

    public static String toHttps(String url) {
        if (url.startsWith("http://media-one.example/")
                || url.startsWith("http://media-two.example/")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    public static String describeError(Exception error) {
        String message = error.getMessage();
        // Gives for example "IOException: timeout", or just the class name when the error has no
        // message.
        return error.getClass().getSimpleName()
                + (message == null ? "" : ": " + message);
    }
}
