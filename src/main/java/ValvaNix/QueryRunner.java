package ValvaNix;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Runs a SELECT of the driver's own on the connection and gives its rows as entries, by column
 * label.
 */
public class QueryRunner {
  /**
   * Each row becomes an entry keyed by column label, so an alias in the SQL becomes the entry's
   * name; an empty result gives an empty array, never null.
   */
  public static ResponseEntry[] query(String sql, ConnectionSettings connection) throws SqlException {
    ArrayList<ResponseEntry> rows = new ArrayList<ResponseEntry>();
    try (ResultSet rs = connection.executeQuery(sql, null)) {
      ResultSetMetaData meta = rs.getMetaData();
      while (rs.next()) {
        ResponseEntry row = new ResponseEntry();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          // Every column is read as text through getString, whatever its SQL type.
          row.set(meta.getColumnLabel(i), rs.getString(i));
        }
        rows.add(row);
      }
    } catch (SQLException ex) {
      throw ExceptionUtil.wrap(ex);
    }
    return rows.toArray(new ResponseEntry[0]);
  }
}
