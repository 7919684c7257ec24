package ValvaNix;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The temp tables of a connection: the rows given with INSERT INTO Name#TEMP (...) VALUES (...),
 * kept by table name (without regard to case) until the connection closes, for a procedure input
 * that names the table. The columns are read against the script of Name when the rows are used.
 */
public class TempDatabase {
  private final HashMap<String, ArrayList<ResponseEntry>> tables = new HashMap<String, ArrayList<ResponseEntry>>();

  /**
   * Adds the row of an INSERT: each column with its value as text.
   */
  public void insert(QueryContext statement) {
    ResponseEntry row = new ResponseEntry();
    for (NamedItem column : statement.getColumns()) {
      // Each value is kept as text, whatever its type.
      row.set(column.getName(), column.getValue().asString(null));
    }
    // Names are kept lower-case, so Name#TEMP and name#temp fill one table; each INSERT adds one
    // row.
    tables.computeIfAbsent(statement.getName().toLowerCase(), name -> new ArrayList<ResponseEntry>()).add(row);
  }

  /**
   * The rows of a temp table in the order they were added; a table no INSERT filled fails.
   */
  public ResponseEntry[] getRows(String tableName) throws SqlException {
    ArrayList<ResponseEntry> rows = tables.get(tableName.toLowerCase());
    if (rows == null) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "The temporary table {0} was not found.", new Object[] {tableName});
    }
    // A copy: rows inserted after this call do not show in it.
    return rows.toArray(new ResponseEntry[0]);
  }
}
