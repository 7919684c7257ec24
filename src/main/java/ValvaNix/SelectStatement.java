package ValvaNix;

import java.util.ArrayList;

/**
 * A SELECT statement as it was parsed from the SQL text.
 */
public class SelectStatement extends ColumnProperties {
  public SelectStatement(String name, ExpressionList<NamedItem> columns, Operand idQuery, ArrayList<OrderItem> orderItems, int limit, int offset) {
    super(name, columns, idQuery, orderItems, limit, offset);
  }
}
