/*
 * Manages installable display modules, kept as one subfolder per module ID under display-modules
 * in the app's files directory, plus one bundled module served from app assets. installModule
 * extracts a zip stream into a randomly named staging folder, validates its module.json, then
 * renames the folder into place under the manifest's ID. listModules and getEntryUrl read the same
 * module.json from each folder, and resolveInsideDirectory confines every package path and entry
 * page to its module folder. Failures surface as IllegalStateException, IOException or
 * JSONException, and an install that fails during extraction or validation removes its staging
 * folder.
 */
package au.net.dorledor.cinemasign;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DisplayModuleRegistry {
    static final String BUNDLED_TEST_MODULE_ID = "cinema-sign.test-session-board";
    private static final long MAX_PACKAGE_BYTES = 25L * 1024 * 1024;
    private static final int MAX_PACKAGE_FILES = 500;
    /**
     * IDs are 3 to 80 characters of letters, digits, dot, underscore or hyphen, and must start
     * with a letter or digit; matches() tests the whole string, so an ID with a slash can never
     * name a folder outside modulesDir.
     */
    private static final String MODULE_ID_PATTERN =
            "[a-zA-Z0-9][a-zA-Z0-9._-]{2,79}";
    public final File modulesDir;

    public DisplayModuleRegistry(Context context) {
        modulesDir = new File(context.getApplicationContext().getFilesDir(), "display-modules");
        if(!modulesDir.exists()) modulesDir.mkdirs();
    }

    public final JSONArray listModules() {
        JSONArray result = new JSONArray();
        try {
            // The bundled module is listed first and appears even when the modules folder cannot
            // be read.
            result.put(new JSONObject()
                    .put("id", BUNDLED_TEST_MODULE_ID)
                    .put("name", "Basic Session Board (Test)")
                    .put("version", "1.0.0")
                    .put("vendor", "Example Vendor")
                    .put("bundled", true));
        } catch(Exception ignored) {}

        // Only subfolders are considered, so loose files in display-modules never appear in the
        // list.
        File[] dirs = modulesDir.listFiles(new DirectoryFilter());
        // listFiles returns null when the folder is missing or unreadable, which leaves only the
        // bundled entry.
        if(dirs == null) return result;
        for(File dir : dirs) {
            try {
                JSONObject manifest = readJsonFile(new File(dir, "module.json"));
                result.put(manifestSummary(manifest).put("bundled", false));
            } catch(Exception ignored) {
                // Ignore incomplete/corrupt directories so one bad package doesn't hide the rest.
            }
        }
        return result;
    }

    public final String getEntryUrl(String id) throws IOException, JSONException {
        // The bundled ID is checked before the pattern and maps to a fixed asset page rather than
        // a folder.
        if(BUNDLED_TEST_MODULE_ID.equals(id)) {
            return "file:///android_asset/display-modules/basic/index.html";
        }
        if(id == null || !id.matches(MODULE_ID_PATTERN)) {
            throw new IllegalStateException("Invalid display module ID.");
        }
        File dir = new File(modulesDir, id);
        JSONObject manifest = readJsonFile(new File(dir, "module.json"));
        // The entry defaults to index.html and must resolve to a file inside the module's own
        // folder.
        File entry = resolveInsideDirectory(dir, manifest.optString("entry", "index.html"));
        if(!entry.isFile()) {
            throw new IllegalStateException("Display module entry page is missing.");
        }
        return "file://" + entry.getAbsolutePath();
    }

    public final JSONObject installModule(InputStream rawInput, long declaredLength)
            throws IOException, JSONException {
        // The declared length only gates the request: zero, negative or over 26,214,400 bytes
        // fails before anything is written, while the real expanded size is counted below.
        if(declaredLength <= 0 || declaredLength > MAX_PACKAGE_BYTES) {
            throw new IllegalStateException("Display module packages must be 25 MB or smaller.");
        }

        // The staging name starts with a dot, which the ID pattern never allows, so it cannot
        // collide with an installed module.
        File staging = new File(modulesDir, ".install-" + UUID.randomUUID());
        if(!staging.mkdirs()) {
            throw new IllegalStateException("Could not prepare module storage.");
        }

        try(ZipInputStream zip = new ZipInputStream(rawInput)) {
            byte[] buffer = new byte[32768];
            long totalBytes = 0;
            int fileCount = 0;
            ZipEntry zipEntry;
            // Every entry, folders included, counts toward the 500-entry limit.
            while((zipEntry = zip.getNextEntry()) != null) {
                fileCount++;
                if(fileCount > MAX_PACKAGE_FILES) {
                    throw new IllegalStateException("Module contains too many files.");
                }
                // An entry that resolves outside the staging folder, or to the staging folder
                // itself, aborts the whole install.
                File output = resolveInsideDirectory(staging, zipEntry.getName());
                if(zipEntry.isDirectory()) {
                    if(!output.exists() && !output.mkdirs()) {
                        throw new IllegalStateException("Could not create module folder.");
                    }
                    continue;
                }
                // Parents are created on demand because an archive need not list folder entries
                // before the files inside them.
                File parent = output.getParentFile();
                if(!parent.exists() && !parent.mkdirs()) {
                    throw new IllegalStateException("Could not create module folder.");
                }
                try(FileOutputStream outputStream = new FileOutputStream(output)) {
                    int length;
                    // zip.read returns -1 at the end of the current entry, not of the whole
                    // archive.
                    while((length = zip.read(buffer)) != -1) {
                        totalBytes += length;
                        // The byte count runs across all entries as they decompress, so the cap
                        // limits expanded size; a small declared archive that expands past
                        // 26,214,400 bytes stops mid-write.
                        if(totalBytes > MAX_PACKAGE_BYTES) {
                            throw new IllegalStateException("Expanded module is too large.");
                        }
                        outputStream.write(buffer, 0, length);
                    }
                }
            }
        } catch(Exception exc) {
            deleteRecursively(staging);
            // Removes the partial staging folder, then rethrows the same exception to the caller.
            throw exc;
        }

        JSONObject manifest;
        String id;
        try {
            manifest = readJsonFile(new File(staging, "module.json"));
            id = manifest.optString("id", "");
            // A missing id becomes an empty string and fails the pattern; the bundled ID is
            // refused because getEntryUrl checks it first, so an installed copy would never be
            // reached.
            if(!id.matches(MODULE_ID_PATTERN) || BUNDLED_TEST_MODULE_ID.equals(id)) {
                throw new IllegalStateException("module.json contains an invalid ID.");
            }
            // A name made only of whitespace counts as missing.
            if(manifest.optString("name", "").trim().isEmpty()) {
                throw new IllegalStateException("module.json must contain a name.");
            }
            File entry = resolveInsideDirectory(staging,
                    manifest.optString("entry", "index.html"));
            if(!entry.isFile()) {
                throw new IllegalStateException("The module entry page is missing.");
            }
        } catch(Exception exc) {
            deleteRecursively(staging);
            throw exc;
        }

        File destination = new File(modulesDir, id);
        // An existing module with the same ID is deleted first, so installing replaces the earlier
        // version instead of merging with it.
        deleteRecursively(destination);
        if(!staging.renameTo(destination)) {
            throw new IllegalStateException("Could not activate display module.");
        }
        return manifestSummary(manifest).put("bundled", false);
    }

    public final void deleteModule(String id) {
        // The bundled check runs before the pattern check so that this ID gets its own message.
        if(BUNDLED_TEST_MODULE_ID.equals(id)) {
            throw new IllegalStateException("The bundled test module cannot be deleted.");
        }
        if(id == null || !id.matches(MODULE_ID_PATTERN)) {
            throw new IllegalStateException("Invalid display module ID.");
        }
        // Deleting an ID that has no folder does nothing, because deleteRecursively returns early
        // for a missing file.
        deleteRecursively(new File(modulesDir, id));
    }

    /**
     * A missing id or name becomes an empty string; version and vendor fall back to 1.0.0 and
     * Custom.
     */
    public static JSONObject manifestSummary(JSONObject manifest) throws JSONException {
        return new JSONObject()
                .put("id", manifest.optString("id"))
                .put("name", manifest.optString("name"))
                .put("version", manifest.optString("version", "1.0.0"))
                .put("vendor", manifest.optString("vendor", "Custom"));
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; a missing file throws IOException
     * and malformed JSON throws JSONException.
     */
    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        try(InputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    // Resolves a path from a module package and rejects anything that escapes the base directory.
    public static File resolveInsideDirectory(File base, String relativePath) throws IOException {
        File target = new File(base, relativePath).getCanonicalFile();
        String basePath = base.getCanonicalPath();
        // Both paths are canonical, so .. segments and symlinks are resolved before the prefix
        // test; the added separator stops /a/mod2/x from passing for base /a/mod.
        if(!target.getPath().startsWith(basePath + File.separator)) {
            throw new IllegalStateException("Unsafe path in display module.");
        }
        return target;
    }

    public static void deleteRecursively(File file) {
        if(file == null || !file.exists()) return;
        // listFiles returns null for plain files, so these are deleted directly; children go first
        // because a folder must be empty before delete succeeds.
        File[] children = file.listFiles();
        if(children != null) {
            for(File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
