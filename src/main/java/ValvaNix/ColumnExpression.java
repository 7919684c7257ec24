package ValvaNix;

import java.util.List;

/**
 * A column the driver computes for each row rather than reads from the service: named, with the
 * expression it stands for and the columns it reads (none for a pseudo column).
 */
public abstract class ColumnExpression extends NamedItem {
  /**
   * The columns the value is read from, empty for a pseudo column.
   */
  private final List<ColumnIndex> index;

  protected ColumnExpression(Expression source, String name, List<ColumnIndex> index) {
    super(name, source);
    this.index = index;
  }

  public abstract Object readValue(RowReader reader, EvalContext context) throws Exception;

  public abstract boolean isNullable();
}
