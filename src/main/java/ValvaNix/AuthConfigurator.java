package ValvaNix;

/**
 * The calendar service's side of the sign-in: its token endpoint, and the client the connection
 * signs in as (OAuthClientId, OAuthClientSecret).
 */
class AuthConfigurator {
  /**
   * The endpoint is fixed here. The connection supplies only the client id and secret.
   */
  private static final String TOKEN_URL = "https://www.googleapis.com/oauth2/v4/token";

  void configure(OAuthRequest request, ConnectionSettings connection) {
    request.setClientId(connection.getProperty("OAuthClientId"));
    request.setClientSecret(connection.getProperty("OAuthClientSecret"));
    request.setTokenUrl(TOKEN_URL);
  }
}
