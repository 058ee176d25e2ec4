/*
 * FileFilter that accepts only directories, so listFiles returns subfolders and skips plain files.
 */
package au.net.dorledor.cinemasign;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
    public DirectoryFilter() {
    }

    @Override
    public final boolean accept(File maybeDirectory) {
        return maybeDirectory.isDirectory();
    }
}
