package ValvaNix;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT of the plan over the table it reads from the service.
 */
public class QueryNode {
  private final ColumnProperties query;
  private final CalendarSchema schema;

  public QueryNode(ColumnProperties query, CalendarSchema schema) {
    this.query = query;
    this.schema = schema;
  }

  public ColumnProperties getQuery() {
    return query;
  }

  /**
   * The node after this one in the plan: a table's node is the last.
   */
  public QueryNode getNext() {
    return null;
  }

  /**
   * The key columns the node refers to: a table's node refers to none.
   */
  public List<ExprItem> collectItems() {
    return new ArrayList<ExprItem>();
  }

  /**
   * The items of that clause in the queries that enclose this one; a statement's own SELECT has
   * none around it.
   */
  public List<Object> getClauseItems(ClauseType clause) {
    // Always a new empty list, so a caller may add to it.
    return new ArrayList<Object>();
  }

  /**
   * The function whose rows the source yields: a table of the service yields its rows as they
   * are, so none.
   */
  public Object findNode(ColumnDefinition source) {
    return null;
  }

  /**
   * Whether an ORDER BY is best pushed to this node: a node reading the service's table is.
   */
  public boolean isPreferred(boolean preferred) {
    // A node over a subquery is never preferred, whatever is passed.
    return preferred && !query.getFromTable().isSubquery();
  }

  /**
   * Whether the service sorts the table's rows by the operand: its events lists sort by the time
   * of their last change (orderBy=updated), as CalendarRequestBuilder asks.
   */
  public boolean isSortable(Operand operand) throws SqlException {
    // True only for a column named Updated, matched without case, that the table has, on a table
    // whose metadata marks it an events table. The attribute falls back to false.
    return operand instanceof ColumnReference && Strings.equalsIgnoreCase(((ColumnReference) operand).getName(), "Updated")
        && schema.getTable().getColumn("Updated") != null && Strings.parseBoolean(schema.getMetadata().getAttribute("other:isEventsTable"), false);
  }
}
