package ValvaNix;

import java.util.ArrayList;
import java.util.List;

/**
 * A comparison of a statement's WHERE whose right side is a query (its owner), as a node of the
 * plan over the statement's table: the keys it compares with come from running that query, for
 * each slice anew.
 */
public class OperatorNode extends QueryNode implements UncacheableNode {
  private final ComparisonExpression condition;
  private final QueryNode next;

  public OperatorNode(ComparisonExpression condition, ColumnProperties query, CalendarSchema schema, QueryNode next) {
    super(query, schema);
    this.condition = condition;
    this.next = next;
  }

  public ComparisonOperator getOperator() {
    return condition.getOperator();
  }

  public ComparisonExpression getCondition() {
    return condition;
  }

  /**
   * The comparison's right side must be a ColumnDefinition, or the cast throws.
   */
  public ColumnProperties getOwner() {
    return ((ColumnDefinition) condition.getRight()).getSubquery();
  }

  /**
   * What the engine records for the node under: the comparison's column.
   */
  public String getKeyValue() {
    // Null when the left side is not a NamedItem.
    return condition.getLeft() instanceof NamedItem ? ((NamedItem) condition.getLeft()).getName() : null;
  }

  @Override
  public QueryNode getNext() {
    return next;
  }

  @Override
  public List<ExprItem> collectItems() {
    List<ExprItem> items = new ArrayList<ExprItem>();
    // There is always exactly one item, whose column is null when the left side is not a
    // ColumnReference.
    items.add(new ExprItem(condition.getLeft() instanceof ColumnReference ? (ColumnReference) condition.getLeft() : null));
    return items;
  }
}
