package ValvaNix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A JSON text read as a document tree, and a place in it chosen by a path such as
 * "/json/calendars/x/busy/[0]/start": the first step is the root, a name steps into an object's
 * member, "[n]" to an array's element n (counted from 0).
 */
public class XmlDocument {
  private String input;
  private Object root;
  private Object current;

  public void setInput(String input) {
    this.input = input;
  }

  public void parse() {
    root = new JSONTokener(input).nextValue();
  }

  public void setXPath(String path) {
    Object node = root;
    String[] steps = path.split("/");
    for (int i = 2; i < steps.length && node != null; i++) {
      String step = steps[i];
      if (node instanceof JSONArray && step.startsWith("[") && step.endsWith("]")) {
        node = ((JSONArray) node).opt(Integer.parseInt(step.substring(1, step.length() - 1)));
      } else {
        node = node instanceof JSONObject ? ((JSONObject) node).opt(step) : null;
      }
    }
    current = node;
  }

  /**
   * The text at the place; null when the path leads nowhere.
   */
  public String getText() {
    return current == null || current == JSONObject.NULL ? null : current.toString();
  }
}
