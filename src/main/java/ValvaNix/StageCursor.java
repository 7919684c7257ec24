package ValvaNix;

import javax.sql.rowset.CachedRowSet;

/**
 * Reads the rows of a stage first to last, or last to first; each row's values lie as the stage's
 * column map says.
 */
public class StageCursor implements SizedCursor {
  private final CachedRowSet rows;
  private final ColumnMap map;
  private final boolean reverse;
  private int number;

  public StageCursor(CachedRowSet rows, ColumnMap map, boolean reverse) {
    this.rows = rows;
    this.map = map;
    this.reverse = reverse;
  }

  @Override
  public boolean hasNext() throws Exception {
    // A row number of 0 means nothing has been read yet. The first call moves to one end, so a
    // reverse cursor starts at the last row.
    if (number == 0) {
      if (reverse) {
        rows.afterLast();
      } else {
        rows.beforeFirst();
      }
    }
    if (reverse ? rows.previous() : rows.next()) {
      number++;
      return true;
    }
    return false;
  }

  @Override
  public Object getValue(int index) throws Exception {
    // Indexes here are 0-based, while the rowset's columns are 1-based.
    return rows.getObject(index + 1);
  }

  /**
   * The current row, its values under the columns of the map.
   */
  public Row getRow() throws Exception {
    Row row = new Row();
    for (int i = 0; i < map.size(); i++) {
      row.add(new ColumnValue(map.get(i), getValue(i)));
    }
    return row;
  }

  public ColumnInfo[] getFields() throws Exception {
    return ColumnInfo.of(rows.getMetaData(), System.identityHashCode(this));
  }

  @Override
  public int getCount() {
    return rows.size();
  }

  @Override
  public int getSize() {
    return rows.size();
  }

  @Override
  public int getRowNumber() {
    // The number of rows this cursor has read, 1 after the first; this is not the rowset's own row
    // position.
    return number;
  }

  @Override
  public void close() throws Exception {
    rows.close();
  }
}
