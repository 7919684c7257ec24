package ValvaNix;

import java.io.File;

/**
 * Decides which files a listing shows; it gets the caller's depth and flag as they are.
 */
public interface EntryFilter {
    boolean accept(File file, int depth, boolean flag);
}
