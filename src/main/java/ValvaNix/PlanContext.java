package ValvaNix;

import java.util.Map;

/**
 * What the plan of a statement slices with: the connection (its session), the statement's options
 * (whether its rows keep the order they are read in, its row limit), the engine's catalog of what
 * it recorded, and the SQL text of key values.
 */
public class PlanContext {
  private final ConnectionSettings session;
  private final ColumnProperties statement;

  public PlanContext(ConnectionSettings session, ColumnProperties statement) {
    this.session = session;
    this.statement = statement;
  }

  public ConnectionSettings getSession() {
    return session;
  }

  /**
   * A statement without ORDER BY keeps its rows in the order they are read.
   */
  public boolean isPreserveOrder() {
    // An empty ORDER BY keeps rows in read order.
    return statement.getOrderItems().size() == 0;
  }

  /**
   * The statement's LIMIT, -1 when there is none.
   */
  public int getLimit() {
    return statement.getLimit();
  }

  public Map<String, String> getCatalog() {
    return session.getHints();
  }

  /**
   * A limit below zero is none.
   */
  public int clampLimit(int limit) {
    // Every negative value becomes -1, so -5 gives -1, and 0 stays 0.
    return limit < 0 ? -1 : limit;
  }

  /**
   * The SQL text of a key value; a number that is not finite has none (null).
   */
  public String format(Object value) {
    // A NaN or infinite Double has no SQL text.
    if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
      return null;
    }
    // A Timestamp is written as an ISO-8601 instant in UTC.
    return value instanceof java.sql.Timestamp ? ((java.sql.Timestamp) value).toInstant().toString() : Strings.toText(value);
  }
}
