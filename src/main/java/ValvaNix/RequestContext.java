package ValvaNix;

import java.util.Hashtable;

/**
 * The context of one op call: its input item, the objects of the statement ("connection",
 * "query", "pageprovider"), the row it builds, and where its rows go.
 */
public class RequestContext {
  /**
   * Where emitted rows go: the statement's result, or the handler of the calling op.
   */
  public interface RowSink {
    void accept(ResponseEntry row) throws SqlException;
  }

  private final ConnectionSettings settings;
  private final Hashtable<String, Object> objects;
  private final ResponseEntry item;
  private final RowContext rowContext;
  private final RowSink sink;

  public RequestContext(ConnectionSettings settings, Hashtable<String, Object> objects, ResponseEntry item, RowContext rowContext, RowSink sink) {
    this.settings = settings;
    this.objects = objects;
    this.item = item;
    this.rowContext = rowContext;
    this.sink = sink;
  }

  public ConnectionSettings getSettings() {
    return settings;
  }

  /**
   * The input item of this call.
   */
  public ResponseEntry getMetadataRow() {
    return item;
  }

  public Object getObject(String name) {
    // Names are lowercased before the lookup, so the objects must be stored under lower-case keys.
    return objects.get(name.toLowerCase());
  }

  public String getParam(String name) {
    return item.get(name);
  }

  public int getParamCount(String name) {
    return item.getCount(name);
  }

  public String getParamAt(String name, int index) {
    return item.getAt(name, index);
  }

  public void setParam(String name, String value) {
    item.set(name, value);
  }

  public String getUrl() {
    return item.get("url");
  }

  public RowContext getContext() {
    return rowContext;
  }

  public ResponseEntry getRow() {
    return rowContext.getRow();
  }

  public ResponseEntry createEntry() {
    // The new entry shares the current row's name map, so its indexes line up with the request's
    // other rows.
    return new ResponseEntry(rowContext.getColumnIndexes(), rowContext.createRow());
  }

  /**
   * Sets a column of the current row.
   */
  public void setValue(String name, String value) {
    // A name the row lacks gets a new index in the shared map, so every row sharing that map gains
    // the column.
    rowContext.getRow().set(name, value);
  }

  public void emitRow() throws SqlException {
    // The sink gets the current row object itself, not a copy; a sink that keeps rows must copy
    // their values.
    sink.accept(rowContext.getRow());
  }

  /**
   * Calls an op with the given input; its rows go where this context's rows go.
   */
  public void execute(ResultHandler op, ResponseEntry input) throws SqlException {
    // The nested call shares the settings, objects, row context and sink; only its input item
    // differs.
    op.execute(new RequestContext(settings, objects, input, rowContext, sink));
  }

  /**
   * Calls an op with the given input and hands each of its rows, as this context's current row,
   * to the handler.
   */
  public void execute(ResultHandler op, ResponseEntry input, final RequestHandler handler) throws SqlException {
    op.execute(new RequestContext(settings, objects, input, rowContext, new RowSink() {
      @Override
      public void accept(ResponseEntry row) throws SqlException {
        // The row is made current before the handler runs, so the handler's getRow and setValue
        // act on it.
        rowContext.setRow(row);
        handler.handleRow(row);
      }
    }));
  }
}
