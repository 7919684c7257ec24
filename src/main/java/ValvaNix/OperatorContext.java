package ValvaNix;

import java.util.List;

/**
 * What a join operator joins each outer row with: the join's type, the rows of the inner table,
 * and the widths of the outer and the inner rows.
 */
public class OperatorContext {
  /**
   * Every field is fixed once the object is built.
   */
  private final JoinType joinType;
  private final List<Row> rows;
  private final int outerWidth;
  private final int innerWidth;

  public OperatorContext(JoinType joinType, List<Row> rows, int outerWidth, int innerWidth) {
    this.joinType = joinType;
    // This holds the list passed in, so later changes to it show here.
    this.rows = rows;
    this.outerWidth = outerWidth;
    this.innerWidth = innerWidth;
  }

  public JoinType getJoinType() {
    return joinType;
  }

  public List<Row> getRows() {
    return rows;
  }

  public int getOuterWidth() {
    return outerWidth;
  }

  public int getInnerWidth() {
    return innerWidth;
  }
}
