package ValvaNix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the authorization URL of an OAuth request: its endpoint with the client id, redirect
 * URI, response type, the request's other parameters and the caller's state; empty values are
 * left out.
 */
class UrlBuilder {
  /**
   * With encode false the values are appended exactly as given.
   */
  static String build(OAuthRequest request, RequestContext context, boolean encode) {
    LinkedHashMap<String, String> query = new LinkedHashMap<String, String>();
    query.put("client_id", request.getClientId());
    query.put("redirect_uri", request.getRedirectUri());
    // The implicit flow asks for the token itself.
    query.put("response_type", "implicit".equals(request.getResponseType()) ? "token" : request.getResponseType());
    // Request parameters can replace client_id, redirect_uri or response_type. A replaced key
    // keeps its first place in the order. The state from the context likewise replaces a state
    // among them.
    query.putAll(request.getParameters());
    query.put("state", context.getParam("state"));
    StringBuilder url = new StringBuilder(request.getAuthUrl());
    for (Map.Entry<String, String> parameter : query.entrySet()) {
      if (!Strings.isEmpty(parameter.getValue())) {
        // The first kept value opens with '?' unless the endpoint already has a query. Every later
        // one joins with '&'.
        url.append(url.indexOf("?") < 0 ? '?' : '&').append(parameter.getKey()).append('=');
        url.append(encode ? Strings.urlEncode(parameter.getValue()) : parameter.getValue());
      }
    }
    return url.toString();
  }
}
