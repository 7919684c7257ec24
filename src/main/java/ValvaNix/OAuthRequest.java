package ValvaNix;

import java.util.LinkedHashMap;

/**
 * An OAuth sign-in request: the client, its endpoints, the redirect URI, the flow (response type)
 * and the other parameters of the authorization URL, in order.
 */
public class OAuthRequest {
  private String version;
  private String clientId;
  private String clientSecret;
  private String authUrl;
  private String tokenUrl;
  private String redirectUri;
  private String responseType;
  /**
   * Insertion order is kept, so parameters appear in the order they were added.
   */
  private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

  public void setVersion(String version) {
    this.version = version;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getAuthUrl() {
    return authUrl;
  }

  public void setAuthUrl(String authUrl) {
    this.authUrl = authUrl;
  }

  public String getTokenUrl() {
    return tokenUrl;
  }

  public void setTokenUrl(String tokenUrl) {
    this.tokenUrl = tokenUrl;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public void setRedirectUri(String redirectUri) {
    this.redirectUri = redirectUri;
  }

  /**
   * The flow: "code", or "implicit" for a token given straight to the redirect URI.
   */
  public String getResponseType() {
    return responseType;
  }

  public void setResponseType(String responseType) {
    this.responseType = responseType;
  }

  /**
   * The live map is returned; callers add parameters to it directly.
   */
  public LinkedHashMap<String, String> getParameters() {
    return parameters;
  }
}
