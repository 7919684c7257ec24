package ValvaNix;

import java.io.OutputStream;

/**
 * Downloads the file of the file storage that a metadata row names by Id: its content, or, with a
 * FileFormat, the Google Workspace file exported in that format. The data goes to LocalFile, or
 * without one into the row's FileData in the Encoding asked for; the row then gets Success.
 */
public class FileMetadataHandler implements ResultHandler {
  @Override
  public String getName() {
    return "";
  }

  @Override
  public void execute(RequestContext context) throws SqlException {
    // The settings come from the context under "connection"; the access token is read from them.
    ConnectionSettings connection = (ConnectionSettings) context.getObject("connection");
    String fileFormat = context.getParam("FileFormat");
    String localFile = context.getParam("LocalFile");
    // The Id is URL-encoded, so a '/' or '?' in it stays part of the file id and does not change
    // the path.
    String url = "https://www.googleapis.com/drive/v3/files/" + Strings.urlEncode(context.getParam("Id"));
    // Without FileFormat the raw content is fetched (alt=media). With one, the export endpoint
    // converts the file to that MIME type.
    url += Strings.isEmpty(fileFormat) ? "?alt=media" : "/export?mimeType=" + Strings.urlEncode(fileFormat);
    HttpRequest request = ConfigParser.createRequest(connection);
    request.setUrl(url);
    request.setAuthorization("Bearer " + connection.getProperty("OAuthAccessToken"));
    request.setAccept("*/*");
    OutputStream file = null;
    if (!Strings.isEmpty(localFile)) {
      // This makes the file empty first, failing when it exists and Overwrite is not true; open
      // then writes it anew.
      FileStore.write(context, "", localFile, 2);
      file = FileStore.open(context, localFile, 2);
      request.setOutputStream(file);
    }
    byte[] data;
    try {
      data = new HttpClient(request).fetchBytes("GET");
    } finally {
      FileUtil.close(file);
    }
    // FileData is set only when there is no LocalFile.
    if (file == null) {
      context.setValue("FileData", FileUtil.encode(context.getParam("Encoding"), data));
    }
    // Success is set only after the download returned without an exception.
    context.setValue("Success", "true");
    context.emitRow();
  }
}
