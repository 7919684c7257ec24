package ValvaNix;

import java.io.OutputStream;
import java.util.Hashtable;

/**
 * What to send: the URL, the headers the driver sets, a timeout and the request's settings
 * (such as the JSON paths of error messages).
 */
public class HttpRequest {
  /**
   * Mutable, so the URL can change between sends.
   */
  private String url;
  /**
   * May be null; HttpClient then looks up no error path.
   */
  private final Hashtable<String, String[]> config;
  private String authorization;
  private String contentType;
  private int timeout;
  private String accept;
  private OutputStream outputStream;

  public HttpRequest(String url, Hashtable<String, String[]> config) {
    this.url = url;
    this.config = config;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Hashtable<String, String[]> getConfig() {
    return config;
  }

  public String getAuthorization() {
    return authorization;
  }

  /**
   * Sent as the Authorization header as it is; null or empty sends none.
   */
  public void setAuthorization(String authorization) {
    this.authorization = authorization;
  }

  public String getContentType() {
    return contentType;
  }

  /**
   * Sent only when the request has a body.
   */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * The timeout in milliseconds; 0 keeps the client's default.
   */
  public int getTimeout() {
    return timeout;
  }

  /**
   * In milliseconds; 0 or less leaves the client's default.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public String getAccept() {
    return accept;
  }

  /**
   * Sent as the Accept header; null or empty sends none.
   */
  public void setAccept(String accept) {
    this.accept = accept;
  }

  /**
   * Where a successful response's body goes instead of being kept; null keeps it.
   */
  public OutputStream getOutputStream() {
    return outputStream;
  }

  public void setOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
  }
}
