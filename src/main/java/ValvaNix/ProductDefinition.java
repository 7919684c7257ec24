package ValvaNix;

import java.util.List;

/**
 * A cursor over the property rows of one product. Each row holds, by field: 0 name, 1 and 2
 * unused here, 3 default value, 4 comma-separated choices, 5 description, 6 required flag.
 * hasNext() moves to the next row.
 */
public class ProductDefinition {
  private final List<String[]> rows;
  /**
   * Starts before the first row, so hasNext() must be called before field().
   */
  private int position = -1;

  public ProductDefinition(List<String[]> rows) {
    this.rows = rows;
  }

  public boolean hasNext() {
    // Advances even past the end; field() then throws IndexOutOfBoundsException.
    return ++position < rows.size();
  }

  public String field(int index) {
    return rows.get(position)[index];
  }

  /**
   * A property is optional when it has a default that stands in for it.
   */
  public boolean isOptional() {
    return field(3) != null;
  }
}
