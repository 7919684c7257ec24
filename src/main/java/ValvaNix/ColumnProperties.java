package ValvaNix;

import java.util.ArrayList;

/**
 * A SELECT: a statement with an order and a row limit (-1 when there is none).
 */
public class ColumnProperties extends QueryContext {
  private final ArrayList<OrderItem> orderItems;
  private final int limit;
  private final int offset;

  public ColumnProperties(String name, ExpressionList<NamedItem> columns, Operand idQuery, ArrayList<OrderItem> orderItems, int limit, int offset) {
    super(StatementType.SELECT, name, columns, idQuery);
    this.orderItems = orderItems;
    this.limit = limit;
    this.offset = offset;
  }

  public ArrayList<OrderItem> getOrderItems() {
    return orderItems;
  }

  public int getLimit() {
    return limit;
  }

  public int getOffset() {
    return offset;
  }
}
