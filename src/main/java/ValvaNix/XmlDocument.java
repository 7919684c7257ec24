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
  private boolean zeroBased = true;

  /**
   * The document is always read into a tree, so this changes nothing.
   */
  public void setBuildDom(boolean buildDom) {
  }

  /**
   * Takes a setting as Name=Value: XPathZeroBased=False counts "[n]" from 1. Other settings
   * (character set, caching, string processing) change nothing here.
   */
  public void config(String setting) {
    String[] parts = setting.split("=", 2);
    // Only the XPathZeroBased name is matched, ignoring case and surrounding spaces.
    if (parts.length == 2 && parts[0].trim().equalsIgnoreCase("XPathZeroBased")) {
      zeroBased = Strings.parseBoolean(parts[1], true);
    }
  }

  public boolean hasXPath(String path) {
    setXPath(path);
    // A JSON null at the path counts as absent, the same as a missing member.
    return current != null && current != JSONObject.NULL;
  }

  /**
   * The number of elements or members at the place.
   */
  public int getChildCount() {
    return current instanceof JSONArray ? ((JSONArray) current).length() : current instanceof JSONObject ? ((JSONObject) current).length() : 0;
  }

  public void setInput(String input) {
    this.input = input;
  }

  public void parse() {
    // setInput must come first. The root may be an object, an array or a plain value.
    root = new JSONTokener(input).nextValue();
  }

  public void setXPath(String path) {
    Object node = root;
    String[] steps = path.split("/");
    // Steps start at index 2, skipping the empty text before the leading '/' and the root's name:
    // "/json/a" reads member a of the root.
    for (int i = 2; i < steps.length && node != null; i++) {
      String step = steps[i];
      if (node instanceof JSONArray && step.startsWith("[") && step.endsWith("]")) {
        // When counting from 1, "[1]" is element 0. An index out of range gives null, which ends
        // the walk.
        node = ((JSONArray) node).opt(Integer.parseInt(step.substring(1, step.length() - 1)) - (zeroBased ? 0 : 1));
      } else {
        // On an object, a "[n]" step is looked up as a member name.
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
