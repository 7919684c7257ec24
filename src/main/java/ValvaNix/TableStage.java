package ValvaNix;

import javax.sql.rowset.CachedRowSet;

/**
 * A stage over the query of a derived table (its item), which runs through the driver once; its
 * column map holds the columns the config gives the table.
 */
public class TableStage extends MappedStage {
  private CachedRowSet rows;

  public TableStage(ColumnDefinition table, String innerSql, StageNode parent) {
    super(table, innerSql, parent);
  }

  @Override
  protected ColumnMap createMap(TableDescriptor descriptor) {
    return descriptor.getColumns((ColumnDefinition) getItem());
  }

  @Override
  protected RowCursor openForward(EvalContext context, ColumnMap map) throws Exception {
    return new StageCursor(run(context), map, false);
  }

  @Override
  protected RowCursor openReverse(EvalContext context, ColumnMap map) throws Exception {
    return new StageCursor(run(context), map, true);
  }

  private CachedRowSet run(EvalContext context) throws SqlException {
    // The subquery runs at most once per stage; both directions read the same rows.
    if (rows == null) {
      try {
        rows = (CachedRowSet) ScriptRunner.execute(context.getConnection(), new QueryTable(((ColumnDefinition) getItem()).getSubquery()));
      } catch (SqlException ex) {
        // The message carries the derived table's SQL and the cause; rows stays null after a
        // failure, so the next open runs the subquery again.
        throw ErrorFactory.create(ErrorType.SQL, 393217, "The rows of {0} could not be read: {1}", new Object[] {getInnerSql(), Strings.getMessage(ex)});
      }
    }
    return rows;
  }
}
