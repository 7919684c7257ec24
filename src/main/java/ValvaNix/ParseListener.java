package ValvaNix;

import java.util.ArrayList;

/**
 * Told of the rows that XmlParser reads: onRow for each row, as the context's current row.
 */
public interface ParseListener {
  void onRow(RequestContext context) throws SqlException;

  /**
   * The default ignores the batch, so overriding it is optional.
   */
  default void onRows(ArrayList<ResponseEntry> rows) throws SqlException {
  }
}
