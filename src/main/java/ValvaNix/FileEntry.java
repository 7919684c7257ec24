/*
 * Represents one open file or listed directory and tracks its state in flags: 1 read, 2 write, 4
 * directory, 128 done. open either opens a RandomAccessFile for positional reads and writes or
 * loads a name list that findNext walks with a filter. It returns 0 on success or a nonzero code.
 * After close, read returns 0 and write does nothing.
 */
package ValvaNix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class FileEntry {

    public String title;
    public String name;
    public String path;
    public int flags;
    public RandomAccessFile file;
    public String[] fileList;
    /**
     * Position of the next name findNext will examine; listDirectory resets it to 0.
     */
    public int fileIndex;
    /**
     * Depth passed to open, which findNext reuses when it filters entries.
     */
    private int depth;
    /**
     * Set by open mode 4; makes every write go to the current end of the file.
     */
    private boolean appendMode = false;
    private EntryFilter filter;

    /**
     * A directory entry starts with only flag 4 set; any other entry starts with no flags.
     */
    public FileEntry(String name, boolean directory) {
        if (directory) {
            this.flags = 4;
        }

        this.name = name;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileList(String[] fileList) {
        this.fileList = fileList;
    }

    public void setFilter(EntryFilter filter) {
        this.filter = filter;
    }

    public EntryFilter getFilter() {
        return this.filter;
    }

    public boolean isDone() {
        return (this.flags & 128) != 0;
    }

    public void markDone() {
        this.flags |= 128;
    }

    public boolean isDirectoryMode() {
        return (this.flags & 4) != 0;
    }

    public boolean isReadMode() {
        return (this.flags & 1) != 0;
    }

    public boolean isWriteMode() {
        return (this.flags & 2) != 0;
    }

    public boolean isClosed() {
        return this.file == null;
    }

    /**
     * An entry already marked done returns 0 without touching the file system. Otherwise
     * directories are listed; files are opened directly when depth is at most 4 and through
     * openStream above that.
     */
    public int open(int streamMode, int mode, EntryFilter entryFilter, int depth) throws IOException {
        this.depth = depth;
        if (this.isDone()) {
            return 0;
        } else {
            File target = new File(this.getPath());
            if (this.isDirectoryMode()) {
                return this.listDirectory(target, mode);
            } else {
                return depth <= 4 ? this.openFile(target, mode, entryFilter) : this.openStream(target, streamMode, mode, entryFilter);
            }
        }
    }

    /**
     * Returns 0 when closed or when position is at or past the end; otherwise reads up to
     * buffer.length bytes from position and returns the count RandomAccessFile.read gives.
     */
    public int read(byte[] buffer, long position) throws IOException {
        if (this.file == null) {
            return 0;
        } else if (position >= this.file.length()) {
            return 0;
        } else {
            this.file.seek(position);
            return this.file.read(buffer);
        }
    }

    public void write(byte[] buffer, long position) throws IOException {
        if (this.file == null) {
            return;
        }

        // A position past the end first grows the file to that length; for example, length 10 and
        // position 15 give a 15-byte file before the write.
        if (position > this.file.length()) {
            this.file.setLength(position);
        }

        // In append mode the given position is ignored and the bytes go after the last byte,
        // counting any growth above.
        if (this.appendMode) {
            position = this.file.length();
        }

        this.file.seek(position);
        this.file.write(buffer);
    }

    /**
     * Writes each examined name into result[0] and advances fileIndex first, so the next call
     * resumes after the returned name. A done entry returns the next name unfiltered; otherwise
     * names rejected by FileUtils.accept are skipped. Returns false once the list is used up or
     * when this is not a listed directory.
     */
    public boolean findNext(String[] result, EntryFilter entryFilter, boolean flag) {
        if (this.isDirectoryMode() && this.fileList != null) {
            while (this.fileIndex < this.fileList.length) {
                result[0] = this.fileList[this.fileIndex++];
                if (this.isDone()) {
                    return true;
                }

                File candidate = new File(this.path, result[0]);
                if (FileUtils.accept(candidate, entryFilter, this.depth, flag)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Swallows a failure to close and clears file either way, so isClosed is true afterwards and a
     * second call does nothing.
     */
    public void close() {
        if (this.file != null) {
            try {
                this.file.close();
            } catch (IOException e) {
            }

            this.file = null;
        }

    }

    /**
     * Mode bits 1 and 2 set the matching read and write flags, and 2 adds "w" to the access mode.
     * Without bit 8, a missing file returns 2. Bit 16 deletes an existing file first, bit 32
     * returns 11 for a file that still exists, and bit 4 makes later writes append.
     */
    private int openFile(File target, int mode, EntryFilter entryFilter) throws IOException {
        String accessMode = "r";
        if ((mode & 1) != 0) {
            this.flags |= 1;
        }

        if ((mode & 2) != 0) {
            accessMode = accessMode + "w";
            this.flags |= 2;
        }

        if ((mode & 8) == 0 && !target.exists()) {
            return 2;
        } else {
            // Deletion runs before the 32 check, so 16 together with 32 goes on to open the file
            // once the delete succeeds, rather than returning 11.
            if ((mode & 16) != 0 && target.exists()) {
                target.delete();
            }

            if ((mode & 32) != 0 && target.exists()) {
                return 11;
            } else {
                if ((mode & 4) != 0) {
                    this.appendMode = true;
                }

                this.file = new RandomAccessFile(target, accessMode);
                return 0;
            }
        }
    }

    private int openStream(File target, int streamMode, int mode, EntryFilter entryFilter) throws IOException {
        throw new EdiException(-1, "Not supported yet");
    }

    /**
     * Returns 19 when the path is not a directory and 3 when it cannot be listed. Otherwise it
     * stores base names, drops hidden entries when mode bit 1 is set, and rewinds fileIndex.
     */
    private int listDirectory(File directory, int mode) throws IOException {
        if (!directory.isDirectory()) {
            return 19;
        } else {
            this.fileIndex = 0;
            this.fileList = directory.list();
            if (this.fileList == null) {
                return 3;
            } else {
                int index;
                for (index = 0; index < this.fileList.length; ++index) {
                    this.fileList[index] = this.baseName(this.fileList[index]);
                }

                if ((mode & 1) == 1) {
                    Vector visible = new Vector();

                    for (index = 0; index < this.fileList.length; ++index) {
                        File entry = new File(this.getPath(), this.fileList[index]);
                        if (!FileUtils.isHidden(entry)) {
                            visible.add(this.fileList[index]);
                        }
                    }

                    this.fileList = new String[visible.size()];

                    for (index = 0; index < this.fileList.length; ++index) {
                        this.fileList[index] = (String) visible.get(index);
                    }
                }

                return 0;
            }
        }
    }

    private String baseName(String fileName) {
        File entry = new File(fileName);
        return entry.getName();
    }

}
