package ValvaNix;

import java.util.ArrayList;

/**
 * One side of a comparison as the request builder reads it: the column and the name it has in the
 * service (left), or the value or IN list (right).
 */
public class FilterBinding {
  public ColumnMetadata column;
  public String value;
  private String text;
  private ArrayList<String> values;

  public ColumnMetadata getColumn() {
    return column;
  }

  public String getText() {
    return text;
  }

  /**
   * The setters are package-private, so only this package fills the text and the IN list.
   */
  void setText(String text) {
    this.text = text;
  }

  public ArrayList<String> getValues() {
    return values;
  }

  void setValues(ArrayList<String> values) {
    this.values = values;
  }
}
