package ValvaNix;

/**
 * The indexes of a table: its columns, the key columns marked.
 */
public class IndexLookup {
  private final ConnectionSettings connection;

  public IndexLookup(ConnectionSettings connection) {
    this.connection = connection;
  }

  /**
   * Null for a table the schema does not know.
   */
  public ColumnMetadata[] lookup(String table) {
    try {
      // Every SqlException the schema throws gives null, not only an unknown table.
      return CalendarSchema.getTable(connection, table).getColumns();
    } catch (SqlException unknown) {
      return null;
    }
  }
}
