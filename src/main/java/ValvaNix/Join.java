package ValvaNix;

/**
 * A table joined to the FROM table, with its ON condition and its type.
 */
public class Join {
  private final ColumnDefinition table;
  private final Operand condition;
  private final JoinType type;

  /**
   * Holds the parts as given; nothing is checked here.
   */
  public Join(ColumnDefinition table, Operand condition, JoinType type) {
    this.table = table;
    this.condition = condition;
    this.type = type;
  }

  public ColumnDefinition getTable() {
    return table;
  }

  public Operand getCondition() {
    return condition;
  }

  public JoinType getType() {
    return type;
  }
}
