package ValvaNix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the files of an op on disk. The mode is that of FileEntry; the callers write (2), which
 * makes the file anew.
 */
public class FileStore {
  /**
   * Writes the text as the file's content; a file that is there already is written over only when
   * the op's input Overwrite is true.
   */
  public static void write(RequestContext context, String text, String path, int mode) throws SqlException {
    // The check must come before open, because FileOutputStream cuts an existing file to zero
    // length.
    if (new File(path).exists() && !Strings.parseBoolean(context.getParam("Overwrite"), false)) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "The file '{0}' exists already. Set Overwrite to true to write over it.", new Object[] {path});
    }
    OutputStream out = open(context, path, mode);
    try {
      // The text goes out as UTF-8; an empty text leaves an empty file.
      out.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException ex) {
      throw ExceptionUtil.wrap(ex);
    } finally {
      FileUtil.close(out);
    }
  }

  /**
   * The file is made or cut to zero length. Missing folders are not made, and a failure is wrapped
   * as a SqlException.
   */
  public static OutputStream open(RequestContext context, String path, int mode) throws SqlException {
    try {
      return new FileOutputStream(path);
    } catch (IOException ex) {
      throw ExceptionUtil.wrap(ex);
    }
  }
}
