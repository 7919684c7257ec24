/*
 * Abstract query stage that keeps one ColumnMap and passes it to subclass cursors. setConfig
 * stores the descriptor and asks createMap for the map. getColumnMap creates or resizes the map on
 * demand. openStage and openStageReverse pass the map to openForward and openReverse as it stands,
 * so it is null until one of those two methods has run.
 */
package ValvaNix;

import java.util.ArrayList;
import java.util.List;

public abstract class MappedStage extends StageBase
{
  private ColumnMap currentMap;
  private List<StageNode> children;
  private TableDescriptor config;

  MappedStage(NamedItem item, String innerSql, StageNode parent) {
    super(innerSql, parent);

    setItem(item);
  }

  protected abstract ColumnMap createMap(TableDescriptor descriptor)
    throws Exception;

  protected abstract RowCursor openForward(EvalContext context, ColumnMap map)
    throws Exception;

  protected abstract RowCursor openReverse(EvalContext context, ColumnMap map)
    throws Exception;

  protected TableDescriptor getConfig() {
    return this.config;
  }

  @Override
  protected ColumnMap getColumnMap(int count, int width)
  {
    // The width argument is ignored; only the column count decides between creating and resizing.
    if (this.currentMap == null)
      this.currentMap = newColumnMap(count);
    else if (this.currentMap.size() != count)
      this.currentMap = ColumnMap.resize(count, this.currentMap);
    return this.currentMap;
  }

  @Override
  public int getColumnCount()
  {
    return this.currentMap != null ? this.currentMap.size() : super.getColumnCount();
  }

  @Override
  public void replaceChild(StageNode oldStage, StageNode newStage)
  {
    List list = getChildren();
    // A null oldStage appends newStage. Otherwise the first child that is the same object is
    // replaced, and if none matches the list stays unchanged.
    if (oldStage == null)
      list.add(newStage);
    else
      for (int i = 0; i < list.size(); ++i)
        if (list.get(i) == oldStage) {
          list.set(i, newStage);
          break;
        }
  }

  @Override
  public List<StageNode> getChildren()
  {
    if (this.children == null)
      this.children = new ArrayList();
    return this.children;
  }

  @Override
  public boolean isComplete() {
    // A stage with no children counts as complete.
    for (StageNode s : getChildren()) {
      if (!s.isComplete()) return false;
    }

    return true;
  }

  @Override
  public void setConfig(TableDescriptor config) throws Exception
  {
    this.config = config;

    this.currentMap = createMap(config);
  }

  @Override
  protected RowCursor openStage(EvalContext context) throws Exception
  {
    return openForward(context, this.currentMap);
  }

  @Override
  public RowCursor openStageReverse(EvalContext context) throws Exception
  {
    return openReverse(context, this.currentMap);
  }
}
