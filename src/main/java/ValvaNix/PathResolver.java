/*
 * Contract that maps a statement and request context to candidate paths.
 */
package ValvaNix;

public interface PathResolver {
  String[] resolvePaths(RequestContext context, QueryContext statement, String link, String schema, String apiName);
}
