/*
 * Frees storage by deleting files from the app's own WebView data and, when a root shell is found,
 * from three system directories, then returns a JSON report. clean() reads usable space, empties
 * the WebView tree through deleteWithin, and probes su forms until one reports uid 0. It then runs
 * one shell script per directory and parses its SAVED: or ABSENT output into a per-target entry.
 * Each entry comes from reportEntry, and the removed total is summed from those entries.
 */
package au.net.dorledor.cinemasign;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheCleaner {
    public final File dataDir;
    public final File storageRoot;
    public final ShellCommandRunner shell;

    public CacheCleaner(File dataDir, File storageRoot) {
        this.dataDir = dataDir;
        this.storageRoot = storageRoot;
        this.shell = new ShellCommandRunner();
    }

    public final JSONObject clean() throws IOException, JSONException {
        long before = storageRoot.getUsableSpace();
        JSONArray targets = new JSONArray();
        // Counters filled by deleteWithin; a nonzero failure count in web[2] marks the web cache
        // entry partial rather than complete.
        long[] web = new long[3];
        // The canonical dataDir is the boundary, so only entries resolving strictly below it are
        // touched; the WebView directory qualifies because it is a child of dataDir.
        deleteWithin(new File(dataDir, "WebView"), dataDir.getCanonicalFile(), web);
        targets.put(reportEntry(web[0], "Cinema Sign web cache",
                web[2] == 0 ? "complete" : "partial",
                web[2] == 0
                        ? "Downloaded films, adverts, browser data and settings retained."
                        : "Some cache files could not be removed; programming and settings retained."));
        // Find a su invocation that actually runs as uid 0.
        List<List<String>> roots = Arrays.asList(
            Arrays.asList("su", "0", "sh", "-c"),
            Arrays.asList("su", "-c"));
        // Stays null when neither form runs as uid 0 or both throw, which turns every system
        // target into a blocked entry.
        List<String> root = null;
        for (List<String> candidate : roots) {
            try {
                ArrayList<String> test = new ArrayList<>(candidate);
                test.add("id -u");
                CommandResult result = shell.runCommand(test);
                // Both the exit status and the printed uid must match, so a su that exits cleanly
                // while running as another user is rejected.
                if (result.exitCode == 0 && "0".equals(result.output.trim())) {
                    root = candidate;
                    break;
                }
            } catch (Exception ignored) {}
        }
        // Each row is display name, directory and mode; mode old limits deletion to files older
        // than a day, while cache removes every regular file.
        String[][] paths = {
            {"Android diagnostic reports", "/data/user_de/0/com.android.shell/files/bugreports", "old"},
            {"Old graphics traces", "/data/misc/wmtrace", "old"},
            {"Play Store cache", "/data/user/0/com.android.vending/cache", "cache"}
        };
        for (String[] item : paths) {
            if (root == null) {
                targets.put(reportEntry(0, item[0], "blocked", "Android did not grant permission to clean other apps or system diagnostics."));
                continue;
            }
            // The script prints ABSENT and exits 0 for a missing directory; otherwise it measures
            // the directory in kilobytes with du before and after find removes files (-mmin +1440
            // is 24 hours), prints the difference times 1024 as SAVED, and exits with find's
            // status. For example 5000 KB before and 1200 KB after prints SAVED:3891200.
            String script = "if [ ! -d '" + item[1] + "' ]; then echo ABSENT; exit 0; fi; before=$(du -sk '" + item[1] + "') || exit 1; set -- $before; before=$1; "
                + "find '" + item[1] + "' -type f " + ("old".equals(item[2]) ? "-mmin +1440 " : "")
                + "-exec rm -f {} +; result=$?; after=$(du -sk '" + item[1] + "') || exit 1; set -- $after; after=$1; "
                + "echo SAVED:$(( (before-after)*1024 )); exit $result";
            try {
                ArrayList<String> command = new ArrayList<>(root);
                command.add(script);
                CommandResult result = shell.runCommand(command);
                String output = result.output;
                long saved = 0;
                // The last SAVED line wins, and a negative figure, as when the directory grew
                // during cleanup, is clamped to 0.
                for (String line : output.split("\\r?\\n"))
                    if (line.startsWith("SAVED:")) saved = Math.max(0, Long.parseLong(line.substring(6).trim()));
                boolean absent = output.trim().equals("ABSENT");
                // Output with neither marker makes the entry partial even when the exit code is 0.
                boolean parsed = absent || output.contains("SAVED:");
                targets.put(reportEntry(saved, item[0],
                    result.exitCode == 0 && parsed ? "complete" : "partial",
                    result.exitCode == 0 && parsed
                        ? (absent ? "No files to remove." : (
                            "old".equals(item[2])
                                ? "Reports and traces from the last 24 hours retained."
                                : "Store settings and pending downloads retained."
                        ))
                        : "Android blocked some or all files, or cleanup timed out."));
            } catch (Exception e) {
                // Covers exceptions from runCommand and an unparsable SAVED value, recording zero
                // bytes for the target.
                targets.put(reportEntry(0, item[0], "blocked", "Android denied access or the cleanup timed out."));
            }
        }
        // removedBytes sums what each target reported, while freeSpaceChangeBytes comes from the
        // two usable-space readings, so the figures can differ if other writes happen in between.
        long removed = 0;
        for (int i = 0; i < targets.length(); i++) removed += targets.getJSONObject(i).getLong("removedBytes");
        long after = storageRoot.getUsableSpace();
        return new JSONObject()
                .put("removedBytes", removed)
                .put("freeBeforeBytes", before)
                .put("freeAfterBytes", after)
                .put("freeSpaceChangeBytes", after - before)
                .put("targets", targets);
    }
    /**
     * clean() later sums removedBytes across these entries, so every entry must carry that key.
     */
    public static JSONObject reportEntry(long removed, String name, String state, String detail)
            throws JSONException {
        return new JSONObject().put("name", name)
                .put("removedBytes", removed)
                .put("state", state)
                .put("detail", detail);
    }

    // result[0] = bytes removed, result[1] = files removed, result[2] = failures.
    // Only deletes entries that resolve strictly inside root and are not symlinks.
    public static void deleteWithin(File file, File root, long[] result) throws IOException {
        // A missing path is skipped without counting a failure.
        if (!file.exists()) return;
        File canonical = file.getCanonicalFile();
        // Rejects a symlink (its canonical path differs from the canonical parent plus its name),
        // anything outside root, and root itself, each as one failure. The separator in the prefix
        // test stops a sibling such as /data/app2/x matching root /data/app.
        if (!canonical.equals(new File(file.getParentFile().getCanonicalFile(), file.getName())) || !canonical.getPath().startsWith(root.getPath() + File.separator) || canonical.equals(root)) {
            result[2]++;
            return;
        }
        // Directories are recursed into but left in place; only the files inside them are deleted.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error or an unreadable directory, which counts as a
            // failure.
            if (children == null) {
                result[2]++;
                return;
            }
            for (File child : children) deleteWithin(child, root, result);
        } else {
            // The size is read before deletion, since length() reports 0 once the file is gone.
            long size = file.length();
            if (file.delete()) {
                result[0] += size;
                result[1]++;
            } else result[2]++;
        }
    }

}
