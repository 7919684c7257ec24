/*
 * Loads a table or procedure script from CalendarSchemaCatalog, parses it as XML, and turns its
 * rsb:info element into table attributes and column lists. A table name with no script of its own
 * falls back to EventsInternal.RSD, with calendarid and other:isEventsTable added to the
 * attributes; CalendarEventUpdate reads that flag to decide whether to check read-only columns. An
 * instance keeps the parsed root and the attribute map, and getTable and getMetadata read only
 * these.
 */
package ValvaNix;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The tables of the schema: the scripts of CalendarSchemaCatalog, one events table for each
 * calendar of the user's calendar list (named by the calendar's summary) and AllCalendars, which
 * take the columns of EventsInternal.
 */
public class CalendarSchema {
  /**
   * The name reported in the metadata; for a calendar table it is the calendar list's own spelling
   * of the name.
   */
  private final String tableName;
  private final Element root;
  /**
   * The attributes of rsb:info, with the entries resolve adds on top.
   */
  private final Map<String, String> tableAttributes;

  private CalendarSchema(String tableName, Element root, Map<String, String> tableAttributes) {
    this.tableName = tableName;
    this.root = root;
    this.tableAttributes = tableAttributes;
  }

  /**
   * The script of a table; an unknown table fails.
   */
  static CalendarSchema resolve(ConnectionSettings connection, String name) throws SqlException {
    CalendarSchemaCatalog catalog = CalendarSchemaCatalog.getGoogleCalendar();
    Map<String, String> extra = new LinkedHashMap<String, String>();
    String script = catalog.getFile(name + ".RSD");
    String title = name;
    // Calendar names match case-insensitively and the loop does not stop at a match, so the last
    // matching entry wins; for example "work" against the key "Work" gives the title "Work" and
    // that entry's value as the calendar id.
    if (script == null) {
      String calendarId = null;
      if (!name.equalsIgnoreCase("AllCalendars")) {
        for (Map.Entry<String, String> calendar : connection.getCalendars().entrySet()) {
          if (calendar.getKey().equalsIgnoreCase(name)) {
            title = calendar.getKey();
            calendarId = calendar.getValue();
          }
        }
        if (calendarId == null) {
          throw ErrorFactory.create(ErrorType.SQL, 393217, "The table {0} was not found.", new Object[] {name});
        }
        extra.put("calendarid", calendarId);
      } else {
        // AllCalendars gets no calendarid entry, only the events flag below.
        title = "AllCalendars";
      }
      // Both calendar tables and AllCalendars are marked, and both read the columns of
      // EventsInternal.
      extra.put("other:isEventsTable", "true");
      script = catalog.getFile("EventsInternal.RSD");
    }
    Element root;
    try {
      // Any failure to build the parser or parse the script is rethrown through
      // ExceptionUtil.wrap.
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(script))).getDocumentElement();
    } catch (Exception ex) {
      throw ExceptionUtil.wrap(ex);
    }
    Element info = child(root, "rsb:info");
    Map<String, String> attributes = attributesOf(info);
    // Extra is empty only when the name had a script of its own, so only then does the script's
    // title attribute replace the name; a calendar table keeps the calendar name or AllCalendars.
    if (extra.isEmpty()) {
      title = attributes.getOrDefault("title", name);
    }
    // Added after the script's attributes, so calendarid and other:isEventsTable replace any
    // same-named attribute from the script.
    attributes.putAll(extra);
    return new CalendarSchema(title, root, attributes);
  }

  /**
   * The script of a procedure (NAME.RSB); an unknown procedure fails.
   */
  static CalendarSchema procedure(String name) throws SqlException {
    String script = CalendarSchemaCatalog.getGoogleCalendar().getFile(name + ".RSB");
    if (script == null) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "The procedure {0} was not found.", new Object[] {name});
    }
    Element root;
    try {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(script))).getDocumentElement();
    } catch (Exception ex) {
      throw ExceptionUtil.wrap(ex);
    }
    Map<String, String> attributes = attributesOf(child(root, "rsb:info"));
    return new CalendarSchema(attributes.getOrDefault("title", name), root, attributes);
  }

  public static TableSchema getTable(ConnectionSettings connection, String tableName) throws SqlException {
    return resolve(connection, tableName).getTable();
  }

  public static TableMetadata getTableMetadata(RequestContext context, String tableName, boolean required) throws SqlException {
    // The connection settings come from the context object "connection", and each call looks up
    // and parses the script again.
    return resolve((ConnectionSettings) context.getObject("connection"), tableName).getMetadata();
  }

  public Element getRoot() {
    return root;
  }

  public TableMetadata getMetadata() {
    return new TableMetadata(tableName, tableAttributes);
  }

  public TableSchema getTable() {
    ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    ArrayList<ColumnMetadata> inputs = new ArrayList<ColumnMetadata>();
    // Only the direct children of rsb:info are read, in document order; attr and output become
    // columns, input becomes inputs.
    for (Node n = child(root, "rsb:info").getFirstChild(); n != null; n = n.getNextSibling()) {
      // A procedure's outputs are the columns of its rows.
      if (n instanceof Element && (n.getNodeName().equals("attr") || n.getNodeName().equals("output") || n.getNodeName().equals("input"))) {
        (n.getNodeName().equals("input") ? inputs : columns).add(new ColumnMetadata(attributesOf((Element) n), n.getNodeName().equals("input")));
      }
    }
    return new TableSchema(columns, inputs);
  }

  /**
   * Searches direct children only, by exact node name, and returns the first match or null.
   */
  static Element child(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && n.getNodeName().equals(name)) {
        return (Element) n;
      }
    }
    return null;
  }

  /**
   * A LinkedHashMap keeps the attributes in the order the NamedNodeMap lists them.
   */
  static Map<String, String> attributesOf(Element element) {
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    NamedNodeMap all = element.getAttributes();
    for (int i = 0; i < all.getLength(); i++) {
      attributes.put(all.item(i).getNodeName(), all.item(i).getNodeValue());
    }
    return attributes;
  }
}
