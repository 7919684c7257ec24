package ValvaNix;

/**
 * Builds the authorization request for Google's OAuth 2.0 authorization
 * endpoint.
 */
@SuppressWarnings({"cast", "ucd", "rawtypes", "unchecked"})
public class OAuthAuthorizer implements ResultHandler {
  @Override
  public String getName() {
    return null;
  }

  /**
   * Runs the authorization flow for the given request context.
   *
   * @param context The {@code RequestContext}.
   * @throws SqlException
   */
  @Override
  public void execute(RequestContext context) throws SqlException {
    AuthFlowHelper.run(context, new AuthConfigurator());
  }

  /**
   * Fills the OAuth request with the authorization endpoint and its
   * parameters. A PrivateEndpointNameAuthUrl connection property replaces the
   * default endpoint.
   *
   * @param request The {@code OAuthRequest} object.
   * @param context The {@code RequestContext} object.
   * @throws SqlException
   */
  @SuppressWarnings("unchecked")
  public static void configureAuthRequest(OAuthRequest request,
      RequestContext context) throws SqlException {
    ConnectionSettings connection = (ConnectionSettings) context
        .getObject("connection");
    String scope;
    request.setVersion("2.0");
    // An empty PrivateEndpointNameAuthUrl property falls back to the public Google endpoint.
    if (Strings.isEmpty(connection.getProperty("PrivateEndpointNameAuthUrl"))) {
      request.setAuthUrl("https://accounts.google.com/o/oauth2/v2/auth");
    } else {
      request.setAuthUrl(connection.getProperty("PrivateEndpointNameAuthUrl"));
    }
    request.setRedirectUri(context.getParam("redirect_uri"));
    // Only an empty or "code" response_type gives the code flow; any other value selects
    // "implicit".
    if (Strings.equalsIgnoreCase(
        Strings.defaultIfEmpty(context.getParam("response_type"), "code"),
        "code")) {
      request.setResponseType("code");
    } else {
      request.setResponseType("implicit");
    }
    // The request parameter wins; the connection's scope property is used only when the parameter
    // is empty, and no scope is sent when both are empty.
    scope = context.getParam("scope");
    if (Strings.isEmpty(scope)) {
      scope = connection.getProperty("scope");
    }
    if (!Strings.isEmpty(scope)) {
      request.getParameters().put("scope", scope);
    }
    String prompt = Strings.normalize(
        Strings.defaultIfEmpty(context.getParam("prompt"), "select_account"));
    // The default "select_account" is widened to "select_account consent"; an explicit value is
    // passed through as normalized.
    if (prompt.equals("select_account"))
      prompt += " consent";
    request.getParameters()
        .put("access_type",
            Strings.normalize(Strings
                .defaultIfEmpty(context.getParam("access_type"), "online")));
    request.getParameters().put("prompt", prompt);
  }

  @SuppressWarnings("unchecked")
  public static String buildAuthorizationUrl(OAuthRequest request,
      RequestContext context) throws SqlException {
    // The request must be fully configured before the URL is built from it.
    configureAuthRequest(request, context);
    return UrlBuilder.build(request, context, true);
  }
}
