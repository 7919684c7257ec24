package ValvaNix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Implements the business logic for downloading Google Drive files.
 *
 */
@SuppressWarnings({"all"})
public class DriveFileDownloader implements RequestHandler, ResultHandler {
  /**
   * The {@code RequestContext}.
   */
  private RequestContext context;
  /**
   * The list of Google Docs's MIME types.
   */
  private final static String[] GOOGLE_APPS_MIME_TYPES = new String[] {
      "application/vnd.google-apps.audio", "application/vnd.google-apps.document",
      "application/vnd.google-apps.drive-sdk", "application/vnd.google-apps.drawing",
      "application/vnd.google-apps.file", "application/vnd.google-apps.folder",
      "application/vnd.google-apps.form", "application/vnd.google-apps.fusiontable",
      "application/vnd.google-apps.jam", "application/vnd.google-apps.map",
      "application/vnd.google-apps.photo", "application/vnd.google-apps.presentation",
      "application/vnd.google-apps.script", "application/vnd.google-apps.shortcut",
      "application/vnd.google-apps.site", "application/vnd.google-apps.spreadsheet",
      "application/vnd.google-apps.unknown", "application/vnd.google-apps.video"};
  /**
   * Contains default mapping of export MIME types of Google Drive files.
   */
  private static final Hashtable<String, String> EXPORT_MIME_TYPES = new Hashtable<String, String>();
  private final static Hashtable<String, String> EXTENSIONS_BY_MIME;
  /**
   * Initializes EXPORT_MIME_TYPES and EXTENSIONS_BY_MIME.
   */
  static {
    EXPORT_MIME_TYPES.put("application/vnd.google-apps.document",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    EXPORT_MIME_TYPES.put("application/vnd.google-apps.spreadsheet",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    EXPORT_MIME_TYPES.put("application/vnd.google-apps.drawing", "image/jpeg");
    EXPORT_MIME_TYPES.put("application/vnd.google-apps.presentation",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    EXPORT_MIME_TYPES.put("application/vnd.google-apps.script", "application/vnd.google-apps.script+json");
    EXTENSIONS_BY_MIME = new Hashtable<String, String>();
    EXTENSIONS_BY_MIME.put("text/html", ".html");
    EXTENSIONS_BY_MIME.put("text/plain", ".txt");
    EXTENSIONS_BY_MIME.put("application/zip", ".zip");
    EXTENSIONS_BY_MIME.put("application/rtf", ".rtf");
    EXTENSIONS_BY_MIME.put("application/pdf", ".pdf");
    EXTENSIONS_BY_MIME.put("application/epub+zip", ".epub");
    EXTENSIONS_BY_MIME.put("application/markdown", ".md");
    EXTENSIONS_BY_MIME.put("application/vnd.oasis.opendocument.text", ".odt");
    EXTENSIONS_BY_MIME.put(
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        ".docx");
    EXTENSIONS_BY_MIME.put("text/csv", ".csv");
    EXTENSIONS_BY_MIME.put("text/tab-separated-values", ".tsv");
    EXTENSIONS_BY_MIME.put("application/vnd.oasis.opendocument.spreadsheet", ".ods");
    EXTENSIONS_BY_MIME.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
    EXTENSIONS_BY_MIME.put("image/jpeg", ".jpg");
    EXTENSIONS_BY_MIME.put("image/png", ".png");
    EXTENSIONS_BY_MIME.put("image/svg+xml", ".svg");
    EXTENSIONS_BY_MIME.put("application/vnd.oasis.opendocument.presentation", ".odp");
    EXTENSIONS_BY_MIME.put("application/vnd.openxmlformats-officedocument.presentationml.presentation",
        ".pptx");
    EXTENSIONS_BY_MIME.put("application/vnd.google-apps.script+json", ".json");
    EXTENSIONS_BY_MIME.put("application/mp4", ".mp4");
  }
  /**
   * Fetches one or multiple files.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public void execute(RequestContext parentContext) throws SqlException {
    this.context = parentContext;
    ConnectionSettings connection = (ConnectionSettings) parentContext.getObject("connection");
    String attachmentFolder = parentContext.getParam("LocalFile");
    boolean localFileExists = !Strings.isEmpty(attachmentFolder);
    // Lowercased so it can be passed straight into the query string of the metadata request.
    String supportsAllDrives = Strings.defaultIfEmpty(connection.getProperty("SupportsAllDrives"), "false").toLowerCase();
    if (localFileExists) {
      connection.setProperty("diskio", "DownloadAttachments");
    }
    String fileId = parentContext.getParam("FileId");
    String calendarId = parentContext.getParam("CalendarId");
    String eventId = parentContext.getParam("EventId");
    String encoding = Strings.defaultIfEmpty(parentContext.getParam("Encoding"), "BASE64");
    // Only NONE and BASE64 are accepted; an empty value has already become BASE64.
    if (!Strings.contains(new String[] {"NONE", "BASE64"}, encoding, true)) {
      throw ErrorFactory.create(ErrorType.SQL, 393220,
          "Invalid value specified for [{0}] input. You must use one of the following options: {1}.",
          new Object[] {"Encoding", "BASE64 or NONE"});
    }
    OutputStream fileData = (OutputStream) parentContext.getObject("stream:" + "FileStream");
    boolean overwrite = Strings.parseBoolean(parentContext.getParam("Overwrite"), false);
    HttpRequest request = ConfigParser.createRequest(connection);
    String token = connection.getProperty("OAuthAccessToken");
    if (Strings.isEmpty(token)) {
      throw ErrorFactory.create(ErrorType.OAUTH, 196611,
          "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.",
          new Object[0]);
    }
    request.setAuthorization("Bearer " + connection.getProperty("OAuthAccessToken"));
    request.setAccept("*/*");
    // Asks for every column of the response.
    parentContext.getContext().setColumns("*");
    if (!Strings.isEmpty(fileId)) {
      ResponseEntry response = parentContext.getRow();
      Strings.copyEntries(parentContext.getMetadataRow(), response, false);
      String mimeType = fetchMimeType(request, fileId, supportsAllDrives);
      // Google Workspace files must be exported, so a target format is chosen; other files are
      // downloaded as is and FileFormat is dropped.
      if (Strings.contains(GOOGLE_APPS_MIME_TYPES, mimeType, false)) {
        String fileFormat = Strings.defaultIfEmpty(parentContext.getParam(
            "FileFormat"), mimeType);
        // A Workspace type is replaced by its default export type; a format without a known
        // extension falls back to zip.
        fileFormat = Strings.defaultIfEmpty(EXPORT_MIME_TYPES.get(fileFormat),
            fileFormat);
        if (!EXTENSIONS_BY_MIME.containsKey(fileFormat)) {
          fileFormat = "application/zip";
        }
        response.put("FileFormat", fileFormat);
        if (localFileExists) {
          // The extension is appended only when no extension is present and writing to disk.
          attachmentFolder = appendExtension(attachmentFolder, fileFormat);
        }
      } else {
        connection.getLogger().log(1, LogCategory.DOWNLOAD,
            "The intended file to be downloaded is not a Google Workspace"
                + " file. FileFormat input will be removed from the request.");
        response.remove("FileFormat");
      }
      if (localFileExists) {
        FileUtil.createDirectories(attachmentFolder);
      }
      response.put("Id", fileId);
      response.put("LocalFile", attachmentFolder);
      // Passes this object as result handler, so handleRow finishes the context after the metadata
      // row.
      parentContext.execute(new FileMetadataHandler(), response, this);
      return;
    }
    // Without a FileId, CalendarId, EventId and LocalFile are all required.
    if (Strings.isEmpty(calendarId) || Strings.isEmpty(eventId) || !localFileExists) {
      throw ErrorFactory.create(ErrorType.SQL, 393219,
          "At least FileId; or CalendarId, EventId and LocalFile parameters are required.",
          new Object[0]);
    }
    // The target file is recreated empty; its parent folder receives every attachment.
    FileUtil.deleteFile(attachmentFolder);
    FileUtil.createFile(attachmentFolder);
    String parentFolder = FileUtil.parentPath(attachmentFolder);
    String fileName;
    String link;
    ResponseEntry response = parentContext.getRow();
    Strings.copyEntries(parentContext.getMetadataRow(), response, false);
    // Quotes are doubled so the ids stay inside their SQL string literals
    ResponseEntry[] attachments = QueryRunner
        .query(Strings.format("SELECT * FROM EventsAttachments"
            + " WHERE CalendarId = '{0}' AND EventId = '{1}'", new String[] {
                calendarId.replace("'", "''"), eventId.replace("'", "''")}), connection);
    for (ResponseEntry attachment : attachments) {
      fileName = attachment.get("Title");
      link = attachment.get("FileURL");
      fileId = attachment.get("FileId");
      // The title comes from the attachment data and may hold path segments, so the resolved path
      // is checked before use.
      attachmentFolder = parentFolder + File.separator + fileName;
      if (!isInsideFolder(parentFolder, attachmentFolder)) {
        connection.getLogger().log(1, LogCategory.DOWNLOAD,
            "The attachment title does not resolve to a file inside the"
                + " target folder. The attachment is not downloaded.");
        continue;
      }
      if (!Strings.isEmpty(fileId)) {
        String mimeType = attachment.get("MimeType");
        // A stored MIME type avoids an extra metadata request.
        if (Strings.isEmpty(mimeType)) {
          mimeType = fetchMimeType(request, fileId, supportsAllDrives);
        }
        if (Strings.contains(GOOGLE_APPS_MIME_TYPES, mimeType, false)) {
          // Unlike the single-file branch, no FileFormat input is honoured here; only the default
          // export type is used.
          String fileFormat = Strings.defaultIfEmpty(EXPORT_MIME_TYPES
              .get(mimeType), mimeType);
          if (!EXTENSIONS_BY_MIME.containsKey(fileFormat)) {
            fileFormat = "application/zip";
          }
          response.put("FileFormat", fileFormat);
          if (localFileExists) {
            attachmentFolder = appendExtension(attachmentFolder, fileFormat);
          }
        } else {
          response.remove("FileFormat");
        }
        response.put("Id", fileId);
        response.put("LocalFile", attachmentFolder);
        // The per-attachment handler clears each returned row, so results do not reach the caller
        // row by row.
        parentContext.execute(new FileMetadataHandler(), response,
            new DefaultRowHandler());
      } else if (!Strings.isEmpty(link)) {
        // Attachments without a FileId but with a link are fetched directly; those with neither
        // are skipped silently.
        downloadFile(parentContext, true, attachmentFolder,
            overwrite, fileData, request, link, null);
      }
    }
    // Success is set only after every attachment has been handled.
    parentContext.setValue("Success", Boolean.TRUE.toString());
    parentContext.emitRow();
  }

  /**
   * Streams a file from Google Drive to the local file system or into memory.
   *
   * @param context
   *          The {@code RequestContext}.
   * @param localFileExists
   *          <b>true</b> if the file is written to {@code disk}; otherwise,
   *          <b>false</b>.
   * @param disk
   *          The path to the local file.
   * @param overwrite
   *          Indicates whether the existing file is overwritten or not.
   * @param fileData
   *          The stream that receives the file data.
   * @param request
   *          The {@code HttpRequest}.
   * @param link
   *          The URL of the file.
   * @param encoding
   *          The encoding of the data kept in memory.
   * @throws SqlException
   */
  private static void downloadFile(final RequestContext context,
      final boolean localFileExists, String disk, final boolean overwrite,
      OutputStream fileData, HttpRequest request, String link, String encoding)
      throws SqlException {
    if (localFileExists) {
      FileUtil.createDirectories(disk);
      try {
        // A blank path is not pre-created, but the stream is still opened when overwrite is set.
        boolean isBlankPath = Strings.isBlank(disk);
        if (!isBlankPath) {
          FileStore.write(context, "", disk, 2);
        }
        if (!isBlankPath || overwrite) {
          fileData = FileStore.open(context, disk, 2);
        }
      } catch (SqlException ex) {
        throw ExceptionUtil.attachCause(ErrorFactory.create(ErrorType.DATA_SOURCE, 0,
            "Could not write file to the following path: '{0}'.",
            new Object[] {disk}), ex);
      }
    }
    request.setUrl(link);
    request.setOutputStream(fileData);
    HttpClient call = new HttpClient(request);
    byte[] response;
    try {
      response = call.fetchBytes("GET");
    } finally {
      // The request is used again for later attachments, which must not write to this stream.
      request.setOutputStream(null);
      if (localFileExists) {
        FileUtil.close(fileData);
      }
    }
    // The data is kept in memory only when no file and no caller stream receive it.
    if (!localFileExists && fileData == null) {
      context.setValue("FileData", FileUtil.encode(encoding, response));
    }
  }
  /**
   * Checks whether the path resolves to a location inside the folder.
   */
  private static boolean isInsideFolder(String folder, String path) {
    try {
      // The trailing separator stops a sibling such as "dir2" from passing as inside "dir".
      String base = new File(folder + File.separator).getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base += File.separator;
      }
      return new File(path).getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      // An unresolvable path is treated as outside the folder.
      return false;
    }
  }
  @Override
  public String getName() {
    return null;
  }
  @Override
  public void handleRow(ResponseEntry row) throws SqlException {
    this.context.emitRow();
  }
  /**
   * Fetches MIME type of a Google Docs file.
   *
   * @param request
   *          The {@code HttpRequest} to send.
   * @param fileId
   *          The ID of the file to be downloaded.
   * @param supportsAllDrives
   *          <b>true</b> if request should support both "Shared Drives" and
   *          "My Drive"; otherwise <b>false</b>.
   * @return MIME type of a Google Docs file.
   * @throws SqlException
   *           Thrown if one or more http requests is unsuccessful.
   */
  private String fetchMimeType(final HttpRequest request, final String fileId,
      final String supportsAllDrives) throws SqlException {
    request.setUrl(Strings.format("https://www.googleapis.com/drive/v3"
        + "/files/{0}?fields=mimeType&supportsAllDrives={1}", new String[] {
            fileId, supportsAllDrives}));
    HttpClient call = new HttpClient(request);
    String bundle = call.fetchText("GET");
    XmlDocument document = new XmlDocument();
    document.setInput(bundle);
    document.parse();
    document.setXPath("/JSON/mimeType");
    // Reads mimeType from the JSON reply parsed as a document tree.
    return document.getText();
  }
  /**
   * Appends a proper extension based on the MIME type of the file.
   *
   * @param parent
   *          The path that the file is to be stored.
   * @param mimeType
   *          The MIME type of the file.
   * @return The path that the file is to be stored.
   * @throws SqlException
   *           Thrown if directory is not creatable.
   */
  private static String appendExtension(String parent, String mimeType)
      throws SqlException {
    FileUtil.createDirectories(parent);
    // An existing extension is kept; an unmapped MIME type adds none.
    if (Strings.isEmpty(FileUtil.getExtension(parent))) {
      if (EXTENSIONS_BY_MIME.containsKey(mimeType)) {
        parent += EXTENSIONS_BY_MIME.get(mimeType);
      }
    }
    return parent;
  }
  /**
   * Clears all columns of each handled row.
   *
   */
  class DefaultRowHandler implements RequestHandler {
    private DefaultRowHandler() {}

    @Override
    public void handleRow(ResponseEntry entry) throws SqlException {
      entry.remove("*");
    }
  }
}
