package ValvaNix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Path and file helpers of the downloads. A path ending with a separator names a folder.
 */
public class FileUtil {
  /**
   * Makes the folders that the file of the path lies in.
   */
  public static void createDirectories(String path) throws SqlException {
    // getAbsoluteFile gives a bare name such as "a.txt" a parent: the working folder.
    File folder = new File(path).getAbsoluteFile().getParentFile();
    // isDirectory is checked first because mkdirs returns false for a folder that already exists.
    if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
      throw ErrorFactory.create(ErrorType.DATA_SOURCE, 0, "Could not create the folder '{0}'.", new Object[] {folder});
    }
  }

  /**
   * Deletes the file of the path, if there is one; a folder is left alone.
   */
  public static void deleteFile(String path) {
    File file = new File(path);
    // isFile keeps a folder with this name from being deleted.
    if (file.isFile()) {
      file.delete();
    }
  }

  /**
   * Makes an empty file at the path, with its folders; a folder's path makes the folder.
   */
  public static void createFile(String path) throws SqlException {
    try {
      // Either separator marks a folder, so "out/" names a folder on Windows too.
      if (path.endsWith("/") || path.endsWith(File.separator)) {
        new File(path).mkdirs();
      } else {
        createDirectories(path);
        // createNewFile leaves a file that is there already as it is.
        new File(path).createNewFile();
      }
    } catch (IOException ex) {
      throw ExceptionUtil.attachCause(ErrorFactory.create(ErrorType.DATA_SOURCE, 0, "Could not create the file '{0}'.", new Object[] {path}), ex);
    }
  }

  /**
   * The path up to its last separator: the folder of a file, or the folder a folder's path names.
   */
  public static String parentPath(String path) {
    // Both separators count. "dir/sub/x.pdf" gives "dir/sub", "dir/" gives "dir", "/x" gives "",
    // and "x.pdf" gives ".".
    int at = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
    return at < 0 ? "." : path.substring(0, at);
  }

  /**
   * The extension of the path's file name with its dot, such as ".pdf"; empty when it has none.
   */
  public static String getExtension(String path) {
    String name = new File(path).getName();
    int dot = name.lastIndexOf('.');
    // A leading dot is not an extension: ".profile" gives "", and "a.tar.gz" gives ".gz".
    return dot <= 0 ? "" : name.substring(dot);
  }

  /**
   * The data as text in the encoding: NONE reads it as UTF-8 text, else (BASE64) base64.
   */
  public static String encode(String encoding, byte[] data) {
    // Only NONE gives text; any other value gives base64.
    if (Strings.equalsIgnoreCase(encoding, "NONE")) {
      return new String(data, StandardCharsets.UTF_8);
    }
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * A null stream is skipped, so callers can close in finally without a check.
   */
  public static void close(OutputStream stream) throws SqlException {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException ex) {
      throw ExceptionUtil.wrap(ex);
    }
  }
}
