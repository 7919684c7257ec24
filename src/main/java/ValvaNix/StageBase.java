package ValvaNix;

import java.util.List;

/**
 * A stage: an inner query whose rows another part of the statement reads through cursors. It
 * holds the item it reads (the inner query's table) and the inner query's SQL.
 */
public abstract class StageBase implements StageNode {
  private final String innerSql;
  /**
   * Null until setItem is called.
   */
  private NamedItem item;

  protected StageBase(String innerSql, StageNode parent) {
    this.innerSql = innerSql;
  }

  public String getInnerSql() {
    return innerSql;
  }

  public NamedItem getItem() {
    return item;
  }

  public void setItem(NamedItem item) {
    this.item = item;
  }

  /**
   * Each call gives a fresh map that subclasses' getColumnMap can build on.
   */
  protected ColumnMap newColumnMap(int count) {
    return new ColumnMap(count);
  }

  protected abstract ColumnMap getColumnMap(int count, int width);

  /**
   * A stage without a column map has no columns.
   */
  public int getColumnCount() {
    return 0;
  }

  public abstract void replaceChild(StageNode oldStage, StageNode newStage);

  public abstract List<StageNode> getChildren();

  public abstract void setConfig(TableDescriptor config) throws Exception;

  /**
   * Protected, yet callable within the package: SelectPlanner opens stages this way and casts the
   * result to StageCursor.
   */
  protected abstract RowCursor openStage(EvalContext context) throws Exception;

  public abstract RowCursor openStageReverse(EvalContext context) throws Exception;
}
