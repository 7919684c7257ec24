/*
 * The exchange runs in one pass: the configurator fills an OAuthRequest with the client
 * credentials and token URL, and the procedure's inputs are copied into request-style parameters
 * on the context. Then either the authorization URL is emitted, or a code or refresh grant is
 * posted and the token endpoint's JSON becomes the output row. The context is shared state:
 * redirect_uri is written early and read back when the form is built.
 */
package ValvaNix;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * Runs the OAuth procedures: GetOAuthAuthorizationURL gives the URL where the user signs in;
 * GetOAuthAccessToken and RefreshOAuthAccessToken exchange the Verifier code or the refresh token
 * at the token endpoint for an access token. Each gives one row.
 */
class AuthFlowHelper {
  static void run(RequestContext context, AuthConfigurator configurator) throws SqlException {
    ConnectionSettings connection = (ConnectionSettings) context.getObject("connection");
    OAuthRequest request = new OAuthRequest();
    // This must run first, because the client id, client secret and token URL are read back from
    // the request further down.
    configurator.configure(request, connection);
    // The procedure's inputs under the names of the OAuth request; the connection's CallbackURL
    // when the call gives none.
    context.setParam("redirect_uri", Strings.defaultIfEmpty(context.getParam("CallbackURL"), connection.getProperty("CallbackURL")));
    context.setParam("access_type", context.getParam("AccessType"));
    // When the operation matches, ignoring case, one row holding only the URL is emitted and no
    // token is requested.
    if (Strings.equalsIgnoreCase(context.getParam("Operation"), "googleauthGetOAuthAuthorizationURL")) {
      context.setValue("URL", OAuthAuthorizer.buildAuthorizationUrl(request, context));
      context.emitRow();
      return;
    }
    // Any grant_type other than REFRESH, in any case, takes the authorization-code path.
    boolean refresh = Strings.equalsIgnoreCase(context.getParam("grant_type"), "REFRESH");
    String grant = refresh ? Strings.defaultIfEmpty(context.getParam("OAuthRefreshToken"), connection.getProperty("OAuthRefreshToken"))
        : Strings.defaultIfEmpty(context.getParam("Verifier"), connection.getProperty("OAuthVerifier"));
    if (Strings.isEmpty(grant)) {
      throw ErrorFactory.create(ErrorType.OAUTH, 0, refresh ? "RefreshOAuthAccessToken needs an OAuthRefreshToken."
          : "GetOAuthAccessToken needs the Verifier code that signing in at the authorization URL gives.", new Object[0]);
    }
    LinkedHashMap<String, String> form = new LinkedHashMap<String, String>();
    form.put("grant_type", refresh ? "refresh_token" : "authorization_code");
    form.put(refresh ? "refresh_token" : "code", grant);
    form.put("client_id", request.getClientId());
    form.put("client_secret", request.getClientSecret());
    // A refresh gives redirect_uri no value, so post leaves it out of the body; the code exchange
    // sends the value set from CallbackURL above.
    form.put("redirect_uri", refresh ? null : context.getParam("redirect_uri"));
    connection.getLogger().log(1, LogCategory.OAUTH, "Exchanging the " + (refresh ? "refresh token" : "verifier code") + " at " + request.getTokenUrl());
    // The response body must be a JSON object; otherwise the JSONObject constructor throws.
    JSONObject token = new JSONObject(post(connection, request.getTokenUrl(), form));
    connection.getLogger().log(1, LogCategory.OAUTH, "The token endpoint gave an access token" + (token.has("expires_in") ? " that expires in " + token.get("expires_in") + " seconds" : ""));
    context.setValue("OAuthAccessToken", token.optString("access_token", null));
    // A refresh keeps the refresh token when the endpoint gives no new one.
    context.setValue("OAuthRefreshToken", token.optString("refresh_token", refresh ? grant : null));
    // The expires_in value is turned into text whatever its JSON type, for example 3599 becomes
    // "3599".
    context.setValue("ExpiresIn", token.has("expires_in") ? token.get("expires_in").toString() : null);
    context.emitRow();
  }

  /**
   * Posts the form's non-empty values to the token endpoint; its answer's body.
   */
  private static String post(ConnectionSettings connection, String url, Map<String, String> form) throws SqlException {
    // The fields keep the LinkedHashMap's insertion order, and only values are URL-encoded, for
    // example grant_type=refresh_token&refresh_token=abc&client_id=...
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> field : form.entrySet()) {
      if (!Strings.isEmpty(field.getValue())) {
        body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(Strings.urlEncode(field.getValue()));
      }
    }
    HttpRequest request = ConfigParser.createRequest(connection);
    request.setUrl(url);
    request.setContentType("application/x-www-form-urlencoded");
    HttpClient client = new HttpClient(request);
    client.setBody(body.toString());
    final ResponseBuffer answer = new ResponseBuffer();
    client.setResponseHandler(new ResponseHandler() {
      @Override
      public void onResponse(int httpStatus, byte[] result, SqlException requestException) throws SqlException {
        // A failed request is thrown from the handler as an OAUTH error that carries the HTTP
        // status and the original exception.
        if (requestException != null) {
          throw ExceptionUtil.attachCauseAuth(ErrorFactory.createError(ErrorType.OAUTH, httpStatus,
              "The token endpoint refused the exchange: " + requestException.getMessage()), requestException);
        }
        answer.append(result);
      }

      @Override
      public void onRequestUrl(String uri) {
      }
    });
    client.execute("POST");
    // The handler has appended the response bytes to answer by the time execute returns.
    return answer.getText();
  }
}
