package ValvaNix;

import java.io.File;

/**
 * File helpers of FileEntry.
 */
final class FileUtils {
    /**
     * Without a filter every file passes.
     */
    static boolean accept(File file, EntryFilter filter, int depth, boolean flag) {
        return filter == null || filter.accept(file, depth, flag);
    }

    /**
     * The platform decides: a dot name on Unix, the hidden attribute on Windows.
     */
    static boolean isHidden(File file) {
        return file.isHidden();
    }
}
