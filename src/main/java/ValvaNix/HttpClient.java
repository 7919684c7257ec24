/*
 * Sends one request per execute call through a single JDK client shared by all instances, building
 * the method, headers and timeout from the HttpRequest and from the body set beforehand. Response
 * headers go to the listener, and the content type to the parser, before any body byte is read.
 * Body chunks then go either to the request's output stream or into a ResponseBuffer, which
 * errorOf and fetchBytes read afterwards. The setters must be called before execute. With a
 * response handler set, an HTTP error is handed to it instead of being thrown.
 */
package ValvaNix;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.json.JSONTokener;

/**
 * Sends an HttpRequest and streams the response: headers and body to a ContentListener, or the
 * body to an XmlParser. A status of 400 or more fails with the error message the body holds at
 * the request's "errormessagepath", and the status as the error's code.
 *
 * The JVM system property ApiBaseUrl, when set, replaces the https://www.googleapis.com scheme and
 * host of every request URL, so that the driver can be pointed at another server.
 */
public class HttpClient {
  private static final String SERVICE_HOST = "https://www.googleapis.com";
  /**
   * One client serves every request; Redirect.NORMAL follows redirects except from https to http.
   */
  private static final java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder().followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();

  private final HttpRequest request;
  private final XmlParser reader;
  private String body;
  private ContentListener listener;
  private ResponseHandler responseHandler;
  private int statusCode;
  /**
   * Replaced at the start of each execute, so the bytes fetchBytes gives never mix two responses.
   */
  private ResponseBuffer received;

  public HttpClient(HttpRequest request) {
    this(request, null);
  }

  public HttpClient(HttpRequest request, XmlParser reader) {
    this.request = request;
    this.reader = reader;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setResponseListener(ContentListener listener) {
    this.listener = listener;
  }

  public void setResponseHandler(ResponseHandler responseHandler) {
    this.responseHandler = responseHandler;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * The response is read to its end within execute, so there is nothing left open.
   */
  public void close() {
  }

  public static String resolveUrl(String url) {
    String base = SettingsUtil.getSetting("ApiBaseUrl", null);
    if (!Strings.isEmpty(base) && url.startsWith(SERVICE_HOST)) {
      return base + url.substring(SERVICE_HOST.length());
    }
    return url;
  }

  public void execute(String method) throws SqlException {
    String url = resolveUrl(request.getUrl());
    // The handler sees the resolved URL before it is parsed, so it sees a malformed one too.
    if (responseHandler != null) {
      responseHandler.onRequestUrl(url);
    }
    java.net.http.HttpRequest.Builder builder;
    try {
      builder = java.net.http.HttpRequest.newBuilder(new URI(url));
    } catch (Exception ex) {
      throw ErrorFactory.create(ErrorType.DATA_SOURCE, 0, "Invalid URL: {0}", new Object[] {url});
    }
    // A null or empty method means GET; others are upper-cased, e.g. patch becomes PATCH.
    String verb = Strings.isEmpty(method) ? "GET" : method.toUpperCase();
    builder.method(verb, Strings.isEmpty(body) ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofString(body));
    if (!Strings.isEmpty(request.getAuthorization())) {
      builder.header("Authorization", request.getAuthorization());
    }
    if (!Strings.isEmpty(request.getAccept())) {
      builder.header("Accept", request.getAccept());
    }
    // Content-Type is sent only with a non-empty body.
    if (!Strings.isEmpty(request.getContentType()) && !Strings.isEmpty(body)) {
      builder.header("Content-Type", request.getContentType());
    }
    // A timeout of 0 or less sets none on the builder.
    if (request.getTimeout() > 0) {
      builder.timeout(Duration.ofMillis(request.getTimeout()));
    }
    received = new ResponseBuffer();
    try {
      HttpResponse<InputStream> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
      statusCode = response.statusCode();
      // Each value of a header with several values is reported on its own.
      for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
        for (String value : header.getValue()) {
          if (listener != null) {
            listener.onHeader(header.getKey(), value);
          }
          if (reader != null && header.getKey().equalsIgnoreCase("content-type")) {
            reader.setContentType(value);
          }
        }
      }
      try (InputStream in = response.body()) {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
          // Copied because the buffer is reused by the next read.
          byte[] chunk = java.util.Arrays.copyOf(buffer, n);
          // A success body streamed to the output stream is not kept; a body with status 400 or
          // more is always buffered so errorOf can read its message.
          if (request.getOutputStream() != null && statusCode < 400) {
            request.getOutputStream().write(chunk);
          } else {
            received.append(chunk);
          }
          if (listener != null) {
            listener.onChunk(1, n, 0, chunk);
          }
        }
      }
    } catch (java.io.IOException | InterruptedException ex) {
      // Network failures and interrupts become DATA_SOURCE errors with code 0 and the original
      // exception as cause.
      throw ExceptionUtil.attachCause(ErrorFactory.createError(ErrorType.DATA_SOURCE, 0, "The request to " + url + " failed: " + ex.getMessage()), ex);
    }
    SqlException error = statusCode >= 400 ? errorOf(received.getText()) : null;
    // The parser gets the body only when there is no HTTP error.
    if (reader != null && error == null) {
      reader.appendText(received.getText());
      reader.parse();
    }
    // The handler receives the status, the buffered bytes and the error, null on success.
    if (responseHandler != null) {
      responseHandler.onResponse(statusCode, received.getBytes(), error);
    } else if (error != null) {
      throw error;
    }
  }

  /**
   * Sends the request and gives the body, which is empty when it went to the request's output
   * stream.
   */
  public byte[] fetchBytes(String method) throws SqlException {
    execute(method);
    return received.getBytes();
  }

  public String fetchText(String method) throws SqlException {
    // Decoded as UTF-8 whatever charset the response declares.
    return new String(fetchBytes(method), java.nio.charset.StandardCharsets.UTF_8);
  }

  private SqlException errorOf(String text) {
    String message = null;
    try {
      // A body that is not JSON throws a JSONException, a RuntimeException, so its trimmed text
      // becomes the message.
      Object json = new JSONTokener(text).nextValue();
      message = XmlParser.find(json, request.getConfig() == null ? null : request.getConfig().get("errormessagepath"));
    } catch (RuntimeException notJson) {
      message = text.trim();
    }
    // An empty message falls back to the status, e.g. The server answered with HTTP status 503.
    if (Strings.isEmpty(message)) {
      message = "The server answered with HTTP status " + statusCode + ".";
    }
    return ErrorFactory.createError(ErrorType.DATA_SOURCE, statusCode, message);
  }
}
