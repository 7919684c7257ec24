package ValvaNix;

import java.util.Hashtable;

/**
 * What to send: the URL, the headers the driver sets, a timeout and the request's settings
 * (such as the JSON paths of error messages).
 */
public class HttpRequest {
  private String url;
  private final Hashtable<String, String[]> config;
  private String authorization;
  private String contentType;
  private int timeout;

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

  public void setAuthorization(String authorization) {
    this.authorization = authorization;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * The timeout in milliseconds; 0 keeps the client's default.
   */
  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }
}
