package ValvaNix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The tables a statement reads (named by their aliases), with their columns at their positions in
 * the tables' rows, and the slicing nodes of its key columns.
 */
public class TableDescriptor {
  private final ArrayList<ColumnKey> columns = new ArrayList<ColumnKey>();
  private final HashMap<String, NodeBase> entries = new HashMap<String, NodeBase>();

  /**
   * Orders columns by table, then by name, without regard to case.
   */
  public Comparator<ColumnKey> getComparator() {
    // Case is ignored at both levels, so "Events.Id" and "events.ID" compare equal.
    return Comparator.comparing(ColumnKey::getTableName, String.CASE_INSENSITIVE_ORDER).thenComparing(ColumnKey::getName, String.CASE_INSENSITIVE_ORDER);
  }

  public void add(ColumnDefinition table, String[] names) {
    for (int i = 0; i < names.length; i++) {
      // i is the position in the table's rows, so names must come in that order.
      columns.add(new ColumnKey(table, names[i], i));
    }
  }

  /**
   * The column an operand names: one of its table (by alias or name) when it is qualified, else
   * the first of its name; null when it names none.
   */
  public ColumnKey find(Operand operand) {
    if (operand instanceof ColumnReference) {
      ColumnDefinition ref = ((ColumnReference) operand).getTableRef();
      for (ColumnKey column : columns) {
        // The first match wins: an unqualified name found in two tables gives the table added
        // first.
        if (Strings.equalsIgnoreCase(column.getName(), ((ColumnReference) operand).getName()) && (ref == null
            || Strings.equalsIgnoreCase(ref.getName(), column.getTableName()) || Strings.equalsIgnoreCase(ref.getName(), column.getTable().getTableName()))) {
          return column;
        }
      }
    }
    return null;
  }

  /**
   * The columns of a table in the order of its rows.
   */
  public ColumnMap getColumns(ColumnDefinition table) {
    ColumnMap map = new ColumnMap(0);
    for (ColumnKey column : columns) {
      // Columns keep the order they were added in, which is row order within each table.
      if (Strings.equalsIgnoreCase(column.getTableName(), table.getName())) {
        map.add(column);
      }
    }
    return map;
  }

  /**
   * Records the node that slices the key column of a source.
   */
  public void addEntry(String key, QueryNode source, NodeBase node) {
    // A later node for the same key replaces an earlier one.
    entries.put(key, node);
  }
}
