package ValvaNix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a JSON body into rows. Each element at a repeat path (e.g. /json/items) is a row; a
 * repeat path inside another one (e.g. /json/items/attachments) gives one row per inner element,
 * holding the fields of its outer element too. Within a row, a nested field is named by its path
 * joined with '_' (start/dateTime becomes start_dateTime); the values of an array of plain values
 * are joined with the separator. Field paths can be given other names: comma-separated fields
 * keep each of their values, aggregates keep the JSON text of the whole element, and aliases copy
 * a value, which outside the repeated elements is given to every row.
 */
public class XmlParser {
  public static final int MODE_DEFAULT = 0;

  private final RequestContext context;
  private final StringBuilder text = new StringBuilder();
  private final ArrayList<ResponseEntry> rows = new ArrayList<ResponseEntry>();
  private ParseListener listener;
  private boolean recursive;
  private String separator = ",";
  private Hashtable<String, String> fieldNames = new Hashtable<String, String>();
  private Hashtable<String, String> aggregates = new Hashtable<String, String>();
  private boolean commaSeparated;
  private boolean aggregating;
  private ArrayList<String> repeatPaths = new ArrayList<String>();
  private Hashtable<String, String> aliases = new Hashtable<String, String>();
  private String contentType;
  private String nextPagePath;
  private String nextPageToken;
  private JsonErrorHandler errorHandler;

  public XmlParser(RequestContext context) {
    this.context = context;
  }

  public void setListener(ParseListener listener) {
    this.listener = listener;
  }

  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
  }

  public void setSeparator(String separator) {
    this.separator = separator;
  }

  /**
   * There is one mode, MODE_DEFAULT.
   */
  public void setMode(int mode) {
  }

  public void setFieldNames(Hashtable<String, String> fieldNames) {
    // Keys are lower-cased and lose one trailing '/', matching the keys walk looks up.
    this.fieldNames = lowerKeys(fieldNames);
  }

  public void setAggregates(Hashtable<String, String> aggregates) {
    this.aggregates = lowerKeys(aggregates);
  }

  public void setCommaSeparated(boolean commaSeparated) {
    this.commaSeparated = commaSeparated;
  }

  public void setAggregating(boolean aggregating) {
    this.aggregating = aggregating;
  }

  public void setRepeatPaths(Hashtable<String, String> aliases, ArrayList<String> repeatPaths, boolean recursive) {
    setColumnAliases(aliases);
    setRepeatPaths(repeatPaths);
    this.recursive = recursive;
  }

  public void setRepeatPaths(ArrayList<String> repeatPaths) {
    // Repeat paths are kept in that same form, so "/json/Items/" matches "/json/items".
    this.repeatPaths = new ArrayList<String>();
    for (String path : repeatPaths) {
      this.repeatPaths.add(normalize(path));
    }
  }

  public void setColumnAliases(Hashtable<String, String> aliases) {
    this.aliases = lowerKeys(aliases);
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setNextPagePath(String nextPagePath) {
    this.nextPagePath = nextPagePath;
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  public void setErrorHandler(JsonErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  public void appendText(String chunk) {
    text.append(chunk);
  }

  public int getRowCount() {
    return rows.size();
  }

  public ArrayList<ResponseEntry> getRows() {
    return rows;
  }

  /**
   * Reads the body given with appendText and tells the listener of each row.
   */
  public void parse() throws SqlException {
    String body = text.toString().trim();
    text.setLength(0);
    rows.clear();
    // An empty body, or a content type not mentioning json, yields no rows and no listener calls.
    // The old text and rows are already dropped.
    if (body.isEmpty() || (contentType != null && !contentType.toLowerCase().contains("json"))) {
      return;
    }
    Object json = new JSONTokener(body).nextValue();
    if (errorHandler != null) {
      // The handler sees the whole document before any row is read.
      errorHandler.check(json);
    }
    ResponseEntry common = new ResponseEntry();
    // Plain values found outside every repeat path gather in common and are copied into each row
    // afterwards.
    walk(json, "/json", null, null, common);
    for (ResponseEntry row : rows) {
      for (String key : common.getKeys()) {
        row.set(key, common.get(key));
      }
    }
    if (nextPagePath != null) {
      // The token is read even with no rows. It is kept as the next page's parameter only when
      // rows came back and it is not empty.
      nextPageToken = find(json, new String[] {nextPagePath});
      if (!rows.isEmpty() && !Strings.isEmpty(nextPageToken)) {
        context.setParam("rows@next", nextPageToken);
      }
    }
    if (listener != null) {
      listener.onRows(rows);
      for (ResponseEntry row : rows) {
        // Each row becomes the context's current row before onRow is called.
        context.getContext().setRow(row);
        listener.onRow(context);
      }
    }
  }

  /**
   * Reads the text with the given root as the only repeat path, without telling the listener.
   */
  public void parseJsonFrom(String body, String root) throws SqlException {
    ArrayList<String> paths = new ArrayList<String>();
    paths.add(root);
    // This replaces the repeat paths for later parse calls too.
    setRepeatPaths(paths);
    // Text appended earlier is dropped, so only body is read.
    text.setLength(0);
    appendText(body);
    parse();
  }

  private void walk(Object node, String path, ResponseEntry row, String rowRoot, ResponseEntry common) {
    String key = path.toLowerCase();
    // An object at a repeat path gives one row. A plain value there is not a row and is treated as
    // a field below.
    if (repeatPaths.contains(key) && (node instanceof JSONArray || node instanceof JSONObject)) {
      JSONArray elements = node instanceof JSONArray ? (JSONArray) node : new JSONArray().put(node);
      for (Object element : elements) {
        ResponseEntry inner = context.createEntry();
        // An inner row starts with a copy of its outer row's fields.
        if (row != null) {
          row.copyTo(inner);
        }
        int before = rows.size();
        rows.add(inner);
        walkFields(element, path, inner, path, common);
        // When nested repeat paths added rows for this element, the element's own row is removed,
        // leaving only the inner rows. An item with two attachments gives two rows, not three.
        if (rows.size() > before + 1) {
          rows.remove(before);
        }
      }
      return;
    }
    String alias = aliases.get(key);
    // The alias copy is stored under alias + '#'. Outside any row it goes into common, so every
    // row gets it.
    if (alias != null && !(node instanceof JSONObject) && !(node instanceof JSONArray)) {
      (row == null ? common : row).put(alias + "#", Strings.toText(node));
    }
    // Outside a repeat path only containers are walked further. Plain values there become fields
    // only through aliases.
    if (row == null) {
      if (node instanceof JSONObject || node instanceof JSONArray) {
        walkFields(node, path, null, null, common);
      }
      return;
    }
    if (aggregating && aggregates.containsKey(key)) {
      row.set(aggregates.get(key), node.toString());
      return;
    }
    // Without recursive, a nested object is kept whole as JSON text under its joined name. Arrays
    // are still walked.
    if (node instanceof JSONObject && !recursive && !path.equals(rowRoot)) {
      row.set(fieldName(path, rowRoot), node.toString());
      return;
    }
    if (node instanceof JSONObject || node instanceof JSONArray) {
      walkFields(node, path, row, rowRoot, common);
      return;
    }
    // A JSON null becomes a null field, not the text "null".
    String value = node == JSONObject.NULL ? null : Strings.toText(node);
    if (commaSeparated && fieldNames.containsKey(key)) {
      // The value is also stored under the given name + '#', with a null as empty text.
      row.put(fieldNames.get(key) + "#", value == null ? "" : value);
    }
    String name = fieldName(path, rowRoot);
    String old = row.get(name);
    // Repeated values, such as an array's elements, are joined: ["a","b"] gives "a,b" with the
    // default ','. A null replaces what was there.
    row.set(name, old == null || value == null ? value : old + separator + value);
  }

  /**
   * Walks the members of an object, or the elements of an array, at the same path. Plain fields
   * come first, so that inner rows get their outer element's fields.
   */
  private void walkFields(Object node, String path, ResponseEntry row, String rowRoot, ResponseEntry common) {
    if (node instanceof JSONArray) {
      for (Object element : (JSONArray) node) {
        walk(element, path, row, rowRoot, common);
      }
      return;
    }
    if (!(node instanceof JSONObject)) {
      walk(node, path, row, rowRoot, common);
      return;
    }
    JSONObject object = (JSONObject) node;
    // Repeat-path members are walked last, so the outer element's plain fields are in the row
    // before inner rows copy it.
    ArrayList<String> later = new ArrayList<String>();
    for (String name : object.keySet()) {
      if (repeatPaths.contains((path + "/" + name).toLowerCase())) {
        later.add(name);
      } else {
        walk(object.get(name), path + "/" + name, row, rowRoot, common);
      }
    }
    for (String name : later) {
      walk(object.get(name), path + "/" + name, row, rowRoot, common);
    }
  }

  private static String fieldName(String path, String rowRoot) {
    // The name is the path below the row root with '/' turned to '_': /json/items/start/dateTime
    // under /json/items gives start_dateTime. A value at the root itself is named "value".
    return path.length() > rowRoot.length() ? path.substring(rowRoot.length() + 1).replace('/', '_') : "value";
  }

  private static String normalize(String path) {
    String p = path.toLowerCase();
    // Only one trailing '/' is removed.
    return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }

  private static Hashtable<String, String> lowerKeys(Hashtable<String, String> map) {
    Hashtable<String, String> lower = new Hashtable<String, String>();
    for (Map.Entry<String, String> e : map.entrySet()) {
      lower.put(normalize(e.getKey()), e.getValue());
    }
    return lower;
  }

  /**
   * The first non-empty plain value found at one of the paths, such as /json/error/message.
   */
  static String find(Object json, String[] paths) {
    // No paths give null.
    if (paths == null) {
      return null;
    }
    for (String path : paths) {
      Object node = json;
      String[] parts = path.split("/");
      // As in setXPath, the first two parts are skipped. Only object members are followed, never
      // array elements.
      for (int i = 2; i < parts.length && node != null; i++) {
        node = node instanceof JSONObject ? ((JSONObject) node).opt(parts[i]) : null;
      }
      if (isPlainValue(node)) {
        return Strings.toText(node);
      }
    }
    return null;
  }

  private static boolean isPlainValue(Object node) {
    // Empty text counts as absent, so the next path is tried.
    return node != null && node != JSONObject.NULL && !(node instanceof JSONObject) && !(node instanceof JSONArray) && !Strings.toText(node).isEmpty();
  }
}
