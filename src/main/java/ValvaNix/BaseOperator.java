package ValvaNix;

import java.util.List;

/**
 * Joins each outer row with the inner rows of its context; a subclass decides which pairs join.
 */
public abstract class BaseOperator {
  private final OperatorContext context;

  protected BaseOperator(OperatorContext context) {
    this.context = context;
  }

  public JoinType getJoinType() {
    return context.getJoinType();
  }

  /**
   * The row a pair gives: none here.
   */
  protected Row joinRecords(Row master, Row slave, Row outer) throws Exception {
    // Null means no row, so this base joins nothing unless a subclass overrides it.
    return null;
  }

  /**
   * The two rows side by side; a missing side gives nulls.
   */
  protected Row combineRows(Row master, Row slave) {
    Row row = new Row();
    // Outer columns come first, then inner ones. With an outer width of 2, column 3 is the inner
    // row's column 1.
    for (int i = 0; i < context.getOuterWidth() + context.getInnerWidth(); i++) {
      Row side = i < context.getOuterWidth() ? master : slave;
      row.add(side == null ? new ColumnValue(null, null) : side.get(i < context.getOuterWidth() ? i : i - context.getOuterWidth()));
    }
    return row;
  }

  public void collectRows(Row outer, List<Row> resolvedRows) throws Exception {
    for (Row inner : context.getRows()) {
      // The outer row is passed both as master and as outer.
      Row joined = joinRecords(outer, inner, outer);
      if (joined != null) {
        resolvedRows.add(joined);
      }
    }
  }
}
