package ValvaNix;

/**
 * A parameter of a request: a query parameter, or the value of a {name} in the request's path.
 */
public class QueryParam {
  /**
   * Both fields are public and mutable; nothing here checks them for null.
   */
  public String name;
  public String value;

  public QueryParam(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
