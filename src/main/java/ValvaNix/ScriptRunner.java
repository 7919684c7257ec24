package ValvaNix;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs a table's script for a statement: the rsb:set values go into the input item, the
 * rsb:script block of the statement's method runs, each rsb:call runs its op, and the rows of a
 * call with rsb:push are the statement's rows. An op that leaves a next-page token in rows@next
 * (after giving rows) or in the page provider is called again for the next page.
 */
public class ScriptRunner {
  private final ConnectionSettings connection;
  private final QueryTable query;
  private CalendarSchema table;
  /**
   * Rows of every pushing call and every page, in the order they were emitted.
   */
  private final ArrayList<ResponseEntry> rows = new ArrayList<ResponseEntry>();
  private ResultHandler lastOp;
  /**
   * The sum over every call and page that ran.
   */
  private int affectedRows;

  public ScriptRunner(ConnectionSettings connection, QueryTable query) {
    this.connection = connection;
    this.query = query;
  }

  public ArrayList<ResponseEntry> getRows() {
    return rows;
  }

  /**
   * The last op that ran, which knows what the request could not filter.
   */
  public ResultHandler getLastOp() {
    return lastOp;
  }

  public void run(Element script) throws SqlException {
    // The input item starts empty; rsb:set values fill it before the calls that follow.
    runBlock(script, new ResponseEntry());
  }

  private void runBlock(Element block, ResponseEntry item) throws SqlException {
    // Children run in document order, and only elements count, so an rsb:set must come before the
    // call that reads it.
    for (Node n = block.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) {
        continue;
      }
      Element e = (Element) n;
      if (e.getNodeName().equals("rsb:set")) {
        // A later rsb:set of the same attribute replaces an earlier one.
        item.set(e.getAttribute("attr"), e.getAttribute("value"));
      } else if (e.getNodeName().equals("rsb:script") && methodOf(query.getStatementType()).equalsIgnoreCase(e.getAttribute("method"))) {
        // The same item is passed down, so values set inside the block remain for the siblings
        // that follow it.
        runBlock(e, item);
      } else if (e.getNodeName().equals("rsb:call")) {
        // Without an rsb:push child the op still runs and its affected rows still count, but its
        // rows are dropped.
        call(e.getAttribute("op"), item, CalendarSchema.child(e, "rsb:push") != null);
      } else if (e.getNodeName().equals("rsb:push") && e.hasAttribute("op")) {
        // An rsb:push with an op runs that op and keeps its rows.
        call(e.getAttribute("op"), item, true);
      }
    }
  }

  /**
   * The method name an rsb:script must carry for each statement type; UPDATE maps to MERGE.
   */
  private static String methodOf(StatementType type) {
    switch (type) {
      case SELECT:
        return "GET";
      case INSERT:
        return "POST";
      case UPDATE:
        return "MERGE";
      case DELETE:
        return "DELETE";
      default:
        return "";
    }
  }

  private void call(String opName, ResponseEntry base, final boolean push) throws SqlException {
    String next = null;
    do {
      // Each page starts from a copy of the base item, so what an op writes into its item never
      // reaches the next page or a later call.
      ResponseEntry item = base.copy();
      if (next != null) {
        // The next-page token is the only thing carried from one page to the next.
        item.set("rows@next", next);
      }
      // A fresh provider per page, so a token from an earlier page cannot repeat.
      PageProvider pager = new PageProvider();
      Hashtable<String, Object> objects = new Hashtable<String, Object>();
      objects.put("connection", connection);
      objects.put("query", query);
      objects.put("pageprovider", pager);
      // One-element arrays let the anonymous sink update these counts.
      final int[] emitted = {0};
      final String[] affected = {null};
      // After the loop, lastOp is the op of the last page of the last call.
      lastOp = createOp(opName, item);
      lastOp.execute(new RequestContext(connection, objects, item, new RowContext(), new RequestContext.RowSink() {
        @Override
        public void accept(ResponseEntry row) {
          emitted[0]++;
          // Keeps the last @affectedrows any row of this page reported.
          affected[0] = row.get("@affectedrows") != null ? row.get("@affectedrows") : affected[0];
          if (push) {
            // The sink gets the context's current row, so its values are copied; the name map
            // stays shared.
            rows.add(new ResponseEntry(row.getColumnMap(), new java.util.Vector<Object>(row.getValues())));
          }
        }
      }));
      // A missing or non-numeric count adds 0.
      affectedRows += Strings.parseIntOrDefault(affected[0], 0);
      // Read after the op ran, since the op writes its token into its own input item.
      String produced = item.get("rows@next");
      String previous = next;
      // A token left in the page provider takes precedence.
      next = pager.getNextPageToken();
      // rows@next is followed only when the page gave rows and the token differs from the one just
      // used; a repeated token or an empty page ends paging.
      if (next == null && emitted[0] > 0 && !Strings.isEmpty(produced) && !produced.equals(previous)) {
        next = produced;
      }
    } while (next != null);
  }

  private static ResultHandler createOp(String opName, ResponseEntry item) throws SqlException {
    if (opName.equalsIgnoreCase("googlecalendaradoExecuteOperation")) {
      // A procedure's script names its operation in the input Operation.
      String operation = item.get("Operation");
      if (Strings.equalsIgnoreCase(operation, "QuickAddEvent")) {
        return new QuickAddEventCommand();
      }
      if (Strings.equalsIgnoreCase(operation, "GetAvailability")) {
        return new FreeBusyFetcher();
      }
      if (Strings.equalsIgnoreCase(operation, "MoveEvent")) {
        return new MoveEventCommand();
      }
      if (Strings.equalsIgnoreCase(operation, "StopWatchingResources")) {
        return new StopWatchingResourcesCommand();
      }
      if (operation != null && operation.startsWith("SubscribeTo")) {
        return new SubscriptionHandler();
      }
      if (Strings.equalsIgnoreCase(operation, "ImportEvent")) {
        return new EventImport();
      }
      if (Strings.equalsIgnoreCase(operation, "DownloadAttachments")) {
        return new DriveFileDownloader();
      }
      // A missing Operation gives this error too, naming null.
      throw ErrorFactory.create(ErrorType.SQL, 393220, "The operation {0} is not supported.", new Object[] {operation});
    }
    if (opName.equalsIgnoreCase("googlecalendaradoSelect")) {
      return new CalendarEventsQuery();
    }
    if (opName.equalsIgnoreCase("googlecalendaradoInsert")) {
      return new CalendarEventInsert();
    }
    if (opName.equalsIgnoreCase("googlecalendaradoUpdate")) {
      return new CalendarEventUpdate();
    }
    if (opName.equalsIgnoreCase("googlecalendaradoDelete")) {
      return new DeleteEventCommand();
    }
    if (opName.equalsIgnoreCase("googlecalendaradoOAuth")) {
      return new OAuthAuthorizer();
    }
    if (Strings.contains(new String[] {"googlecalendaradoListTables", "googlecalendaradoListTableColumns", "googlecalendaradoTestConnection", "coreListIndexes", "coreClearMetadataCache", "coreInstallLicense"}, opName, true)) {
      return new SystemOperation(opName);
    }
    throw ErrorFactory.create(ErrorType.SQL, 393220, "The operation {0} is not supported.", new Object[] {opName});
  }

  /**
   * The rows the ops reported as changed (their last @affectedrows each).
   */
  public int getAffectedRows() {
    return affectedRows;
  }

  /**
   * Runs an INSERT, UPDATE or DELETE; the last row it reports holds the columns the service gave
   * the row, which getGeneratedKeys returns.
   */
  public static ScriptRunner executeUpdate(ConnectionSettings connection, QueryTable query) throws SqlException {
    CalendarSchema schema = CalendarSchema.resolve(connection, query.getStatement().getName());
    ScriptRunner runner = new ScriptRunner(connection, query);
    // getGeneratedKeys reads the table's columns from this schema.
    runner.table = schema;
    runner.run(schema.getRoot());
    return runner;
  }

  public ResultSet getGeneratedKeys() throws SqlException {
    ColumnMetadata[] columns = table.getTable().getColumns();
    String[] names = new String[columns.length];
    int[] types = new int[columns.length];
    Object[] values = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      names[i] = columns[i].getName();
      types[i] = columns[i].getType();
      // The values come from the last pushed row only.
      values[i] = rows.isEmpty() ? null : valueOf(rows.get(rows.size() - 1), columns[i]);
    }
    // With no pushed rows the result has the table's columns and no rows.
    return rowSet(names, types, rows.isEmpty() ? new ArrayList<Object[]>() : java.util.Collections.singletonList(values));
  }

  /**
   * Runs a procedure (EXEC): the given inputs, then the script's defaults for those not given, go
   * into the input item; the whole script runs, and the rows it pushes come back with the
   * script's output columns.
   */
  public static ResultSet executeProcedure(ConnectionSettings connection, QueryTable query) throws SqlException {
    CalendarSchema procedure = CalendarSchema.procedure(query.getStatement().getName());
    TableSchema outputs = procedure.getTable();
    ResponseEntry item = new ResponseEntry();
    for (NamedItem input : query.getStatement().getColumns()) {
      // Inputs given in the statement come first; asString(null) gives their text.
      item.set(input.getName(), input.getValue().asString(null));
    }
    for (ColumnMetadata input : outputs.getInputs()) {
      // A default applies only to an input that was not given or was given as null.
      if (item.get(input.getName()) == null && input.getAttribute("default") != null) {
        item.set(input.getName(), input.getAttribute("default"));
      }
    }
    ScriptRunner runner = new ScriptRunner(connection, query);
    // Unlike run(), the block starts from the prefilled item.
    runner.runBlock(procedure.getRoot(), item);
    String[] labels = new String[outputs.getColumns().length];
    int[] types = new int[labels.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = outputs.getColumnAt(i).getName();
      types[i] = outputs.getColumnAt(i).getType();
    }
    ArrayList<Object[]> rows = new ArrayList<Object[]>();
    for (ResponseEntry row : runner.getRows()) {
      Object[] values = new Object[labels.length];
      for (int i = 0; i < labels.length; i++) {
        values[i] = valueOf(row, outputs.getColumnAt(i));
      }
      rows.add(values);
    }
    return rowSet(labels, types, rows);
  }

  /**
   * A result set of the given columns (names and java.sql.Types codes) and rows.
   */
  static ResultSet rowSet(String[] labels, int[] types, List<Object[]> rows) throws SqlException {
    int[] nullable = new int[labels.length];
    // Every column of such a result is reported as nullable.
    java.util.Arrays.fill(nullable, java.sql.ResultSetMetaData.columnNullable);
    try {
      CachedRowSet result = newRowSet(null, java.util.Arrays.asList(labels), types, nullable);
      for (Object[] row : rows) {
        // A row is inserted after the cursor's row, so the cursor goes to the last row first.
        result.last();
        result.moveToInsertRow();
        for (int i = 0; i < row.length; i++) {
          result.updateObject(i + 1, row[i]);
        }
        result.insertRow();
        result.moveToCurrentRow();
      }
      // The cursor goes before the first row, so the caller's first next() reads row 1.
      result.beforeFirst();
      return result;
    } catch (SQLException ex) {
      throw ExceptionUtil.wrap(ex);
    }
  }

  /**
   * An empty row set with the given columns: their labels, java.sql.Types and nullability.
   */
  private static CachedRowSet newRowSet(String tableName, List<String> labels, int[] types, int[] nullable) throws SQLException {
    RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
    if (!labels.isEmpty()) {
      // A table without columns (sys_connect) gives a result of none.
      meta.setColumnCount(labels.size());
    }
    for (int i = 0; i < labels.size(); i++) {
      meta.setColumnName(i + 1, labels.get(i));
      meta.setColumnLabel(i + 1, labels.get(i));
      meta.setColumnType(i + 1, types[i]);
      meta.setColumnTypeName(i + 1, TypeUtil.typeName(types[i]));
      meta.setColumnDisplaySize(i + 1, TypeUtil.displaySize(types[i]));
      // rowSet passes null, so its columns name no table.
      meta.setTableName(i + 1, tableName);
      meta.setNullable(i + 1, nullable[i]);
    }
    CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
    result.setMetaData(meta);
    return result;
  }

  /**
   * Runs a SELECT: the table's script for the columns the statement reads, through
   * ProcessingRequestFactory; then on each row the conditions the request could not send, GROUP
   * BY with the aggregates and HAVING, the select list, ORDER BY (the service sorts only what
   * OrderByPushdown gives it), OFFSET and LIMIT. Functions come from the connection's
   * FunctionRegistry. The WHERE's comparisons with queries become key lists first; a join or a
   * PIVOT reads its tables through SelectPlanner.
   */
  public static ResultSet execute(ConnectionSettings connection, QueryTable query) throws SqlException {
    // May replace the statement before anything else reads it.
    query = SystemOperation.dataQuery(query);
    ColumnProperties select = (ColumnProperties) query.getStatement();
    // Hints are cleared for each statement, so those of an earlier one do not carry over.
    connection.getHints().clear();
    SelectPlanner planner;
    try {
      SelectPlanner.slice(connection, select);
      planner = SelectPlanner.read(connection, select);
    } catch (Exception ex) {
      throw ExceptionUtil.wrap(ex);
    }
    // A null planner means the statement reads one table, through its schema.
    CalendarSchema schema = planner != null ? null : CalendarSchema.resolve(connection, select.getName());
    TableSchema table = planner != null ? planner.getTable() : schema.getTable();
    EvalContext context = new EvalContext(connection, connection.getFunctions().withContext(select));
    RowNumberColumn rowNumber = new RowNumberColumn(null, null);
    ArrayList<NamedItem> items = new ArrayList<NamedItem>();
    ArrayList<String> labels = new ArrayList<String>();
    // Any GROUP BY, HAVING or aggregate item makes the whole select grouped: SELECT COUNT(*) FROM
    // t gives one group.
    boolean aggregated = !(select.getGroupBy().size() == 0) || select.getHaving() != null;
    boolean everyColumn = false;
    for (NamedItem item : select.getColumns()) {
      if (item instanceof WildcardItem) {
        everyColumn = true;
        for (int c = 0; c < table.getColumnCount(); c++) {
          // * expands to every column in table order, labeled with the table's spelling.
          items.add(planner != null ? planner.wildcard.get(c) : new ColumnReference(table.getColumnAt(c).getName(), (String) null));
          labels.add(table.getColumnAt(c).getName());
        }
      } else {
        ColumnMetadata column = item instanceof ColumnReference ? table.getColumn(item.getName()) : null;
        items.add(item);
        // The label is the alias, else the table's spelling of the column, else the item's own
        // name.
        labels.add(item.hasAlias() ? item.getAlias() : column != null ? column.getName() : item.getName());
        aggregated = aggregated || item.isAggregate();
      }
    }
    // The columns the statement reads, each of the table (or the row number); ORDER BY may also
    // name a select item's label.
    ArrayList<String> read = new ArrayList<String>();
    for (NamedItem item : items) {
      columnsOf(item, read);
    }
    columnsOf(select.getIdQuery(), read);
    columnsOf(select.getGroupBy(), read);
    columnsOf(select.getHaving(), read);
    // Names past this index come from ORDER BY, which may also name a select label instead of a
    // column.
    int strict = read.size();
    for (OrderItem item : select.getOrderItems()) {
      columnsOf(item.getExpression(), read);
    }
    ExpressionList<NamedItem> fetched = new ExpressionList<NamedItem>();
    for (int i = 0; i < read.size(); i++) {
      String name = read.get(i);
      // An unknown name fails unless it is the row number or an ORDER BY name matching a label:
      // ORDER BY s after "Summary AS s" passes, WHERE s = 1 does not.
      if (table.getColumn(name) == null && !Strings.equalsIgnoreCase(name, rowNumber.getName()) && (i < strict || !Strings.contains(labels.toArray(new String[0]), name, true))) {
        throw ErrorFactory.create(ErrorType.SQL, 393217, "The column {0} was not found in the table {1}.", new Object[] {name, select.getName()});
      }
      // Each table column is fetched once, matched without regard to case; labels and the row
      // number are not fetched.
      if (!everyColumn && table.getColumn(name) != null && !Strings.contains(namesOf(fetched), name, true)) {
        fetched.add(new ColumnReference(name, (String) null));
      }
    }
    // Every column is fetched when the select has * or names no column, as in SELECT COUNT(*).
    if (everyColumn || fetched.size() == 0) {
      fetched = new ExpressionList<NamedItem>();
      fetched.add(new WildcardItem());
    }
    // OrderByPushdown decides which ORDER BY items the service sorts by; the driver sorts by all.
    ExpressionList<OrderItem> order = select.getOrderItems();
    ExpressionList<OrderItem> serviceOrder = new ExpressionList<OrderItem>();
    // ORDER BY is offered to the service only for a single-table, ungrouped SelectStatement.
    if (planner == null && !aggregated && order.size() > 0 && select instanceof SelectStatement) {
      QueryNode node = new QueryNode(select, schema);
      ColumnProperties outer;
      try {
        outer = new OrderByPushdown(node).createPushdown(node, connection);
      } catch (Exception ex) {
        throw ExceptionUtil.wrap(ex);
      }
      if (outer != null) {
        serviceOrder = outer.getFromTable().getSubquery().getOrderItems();
        // The driver's order becomes the pushdown's outer order; the driver still sorts every row.
        order = outer.getOrderItems();
      }
    }
    int offset = select.getOffset();
    int limit = select.getLimit();
    int serviceLimit = -1;
    // A limit on the service would drop rows before the driver sorts or groups them, so it is sent
    // only without ORDER BY and aggregates.
    if (planner == null && limit >= 0 && !aggregated && select.getOrderItems().size() == 0) {
      // The service is asked for OFFSET + LIMIT rows only when it can take the whole condition.
      CalendarRequestBuilder probe = new CalendarRequestBuilder();
      probe.setTableSchema(table);
      probe.setTableMeta(schema.getMetadata());
      // A condition the request cannot send would drop rows after the service's limit, so any such
      // condition cancels the limit.
      boolean pushed = select.getIdQuery() == null || (probe.processWhere(select.getIdQuery()) && probe.getUnsupportedFilters().isEmpty());
      // OFFSET 10 LIMIT 5 asks the service for 15 rows.
      serviceLimit = pushed ? offset + limit : -1;
    }
    // The inner statement uses offset 0, since the driver skips OFFSET rows itself.
    ScriptRunner runner = new ScriptRunner(connection, new QueryTable(new SelectStatement(select.getName(), fetched, select.getIdQuery(), serviceOrder, serviceLimit, 0)));
    try {
      if (planner == null) {
        // With a planner the runner never runs, so the loop below adds no rows.
        new ProcessingRequestFactory(connection).executeWithFilter(new ProcessingRequest(select, runner, schema, context));
      }
    } catch (Exception ex) {
      throw ExceptionUtil.wrap(ex);
    }
    List<UnsupportedFilter> filters = runner.getLastOp() instanceof CalendarSqlHandler && ((CalendarSqlHandler) runner.getLastOp()).statementBuilder != null
        ? ((CalendarSqlHandler) runner.getLastOp()).statementBuilder.getUnsupportedFilters()
        // An op without a request builder (a system table's) filters nothing, so all the condition is checked here.
        : select.getIdQuery() == null ? new ArrayList<UnsupportedFilter>() : java.util.Collections.singletonList(new UnsupportedFilter(select.getIdQuery(), ClauseType.Where));
    // A join or a PIVOT gives its rows with its WHERE applied.
    ArrayList<HashMap<String, Object>> rows = planner != null ? planner.rows : new ArrayList<HashMap<String, Object>>();
    for (ResponseEntry row : runner.getRows()) {
      HashMap<String, Object> values = new HashMap<String, Object>();
      for (ColumnMetadata column : table.getColumns()) {
        // Keys are lower case, matching evaluate's lookup of a column by name.
        values.put(column.getName().toLowerCase(), valueOf(row, column));
      }
      for (String name : read) {
        if (!values.containsKey(name.toLowerCase()) && table.getColumn(name) != null) {
          values.put(name.toLowerCase(), valueOf(row, table.getColumn(name)));
        }
      }
      for (String key : row.getKeys()) {
        // An input that the row gives back (as sys_tablecolumns' TableName) can be filtered on too.
        values.putIfAbsent(key, row.get(key));
      }
      boolean keep = true;
      for (UnsupportedFilter filter : filters) {
        // A row stays only when every condition gives TRUE; null drops it as false does.
        keep = keep && Boolean.TRUE.equals(evaluate(filter.getCondition(), values, null, context));
      }
      if (keep) {
        rows.add(values);
      }
    }
    // Each result row: the row (or a group's first row) and the group's rows, null without GROUP BY.
    ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
    ArrayList<List<HashMap<String, Object>>> groups = new ArrayList<List<HashMap<String, Object>>>();
    if (aggregated) {
      LinkedHashMap<List<Object>, List<HashMap<String, Object>>> grouped = new LinkedHashMap<List<Object>, List<HashMap<String, Object>>>();
      for (HashMap<String, Object> row : rows) {
        ArrayList<Object> key = new ArrayList<Object>();
        for (Operand item : select.getGroupBy()) {
          key.add(evaluate(item, row, null, context));
        }
        // Groups keep the order in which their first row came.
        grouped.computeIfAbsent(key, k -> new ArrayList<HashMap<String, Object>>()).add(row);
      }
      // Without GROUP BY, no rows still make one empty group, so SELECT COUNT(*) over no rows
      // gives one row.
      if (grouped.isEmpty() && (select.getGroupBy().size() == 0)) {
        grouped.put(new ArrayList<Object>(), new ArrayList<HashMap<String, Object>>());
      }
      for (List<HashMap<String, Object>> group : grouped.values()) {
        // The group's first row stands for its plain columns; the empty group gives an empty map,
        // so they read null.
        HashMap<String, Object> first = group.isEmpty() ? new HashMap<String, Object>() : new HashMap<String, Object>(group.get(0));
        // HAVING sees the group's rows; a group is kept only when it gives TRUE.
        if (select.getHaving() == null || Boolean.TRUE.equals(evaluate(select.getHaving(), first, group, context))) {
          results.add(first);
          groups.add(group);
        }
      }
    } else {
      results.addAll(rows);
      for (int i = 0; i < rows.size(); i++) {
        // A null group makes any aggregate in these rows an error.
        groups.add(null);
      }
    }
    ArrayList<Object[]> selected = new ArrayList<Object[]>();
    for (int r = 0; r < results.size(); r++) {
      Object[] values = new Object[items.size()];
      for (int i = 0; i < items.size(); i++) {
        // The row number stays null here; it is filled after sorting and paging.
        values[i] = isRowNumber(items.get(i), table) ? null : evaluate(items.get(i), results.get(r), groups.get(r), context);
        // The value is stored under its label so ORDER BY can name an alias; a column of the same
        // name keeps its own value.
        results.get(r).putIfAbsent(labels.get(i).toLowerCase(), values[i]);
      }
      selected.add(values);
    }
    ArrayList<Integer> positions = new ArrayList<Integer>();
    ArrayList<Object[]> keys = new ArrayList<Object[]>();
    for (int r = 0; r < results.size(); r++) {
      positions.add(r);
      // Sort keys are evaluated once per row, before sorting.
      Object[] key = new Object[order.size()];
      for (int i = 0; i < order.size(); i++) {
        key[i] = evaluate(order.get(i).getExpression(), results.get(r), groups.get(r), context);
      }
      keys.add(key);
    }
    final ExpressionList<OrderItem> sortBy = order;
    try {
      // Positions are sorted instead of rows, so selected and keys stay matched by index.
      positions.sort((a, b) -> compareKeys(sortBy, keys.get(a), keys.get(b)));
    } catch (IllegalStateException notComparable) {
      // compareKeys wraps a comparison error, since a Comparator cannot throw a checked exception;
      // the cause is rethrown here.
      throw ExceptionUtil.wrap(notComparable.getCause());
    }
    try {
      int[] types = new int[items.size()];
      int[] nullable = new int[items.size()];
      for (int i = 0; i < items.size(); i++) {
        // Types come from all selected rows, before OFFSET and LIMIT apply.
        types[i] = typeOf(items.get(i), table, selected, i);
        nullable[i] = isRowNumber(items.get(i), table) && !rowNumber.isNullable() ? java.sql.ResultSetMetaData.columnNoNulls : java.sql.ResultSetMetaData.columnNullable;
      }
      CachedRowSet result = newRowSet(planner != null ? select.getName() : schema.getMetadata().getTableName(), labels, types, nullable);
      boolean numbered = false;
      // OFFSET and LIMIT apply to the sorted positions: OFFSET 2 LIMIT 3 takes positions 2 to 4,
      // and a negative limit takes all the rest.
      for (int p = offset; p < positions.size() && (limit < 0 || p < offset + limit); p++) {
        Object[] values = selected.get(positions.get(p));
        // A row is inserted after the cursor's row, so the cursor goes to the last row first.
        result.last();
        result.moveToInsertRow();
        for (int i = 0; i < items.size(); i++) {
          // Set only when a row is written, so an empty result is never numbered.
          numbered |= isRowNumber(items.get(i), table);
          result.updateObject(i + 1, isRowNumber(items.get(i), table) ? null : values[i]);
        }
        result.insertRow();
        result.moveToCurrentRow();
      }
      // The row numbers, read from a cursor over the rows.
      StageCursor cursor = new StageCursor(result, null, false);
      // Numbers are written only after every row is in, so they count the returned rows in their
      // final order.
      while (numbered && cursor.hasNext()) {
        for (int i = 0; i < items.size(); i++) {
          if (isRowNumber(items.get(i), table)) {
            result.updateObject(i + 1, rowNumber.readValue(cursor, context));
          }
        }
        result.updateRow();
      }
      result.beforeFirst();
      return result;
    } catch (Exception ex) {
      throw ExceptionUtil.wrap(ex);
    }
  }

  private static boolean isRowNumber(NamedItem item, TableSchema table) throws SqlException {
    // _ROW_NUMBER_ is the row number only when the table has no real column of that name.
    return item instanceof ColumnReference && Strings.equalsIgnoreCase(item.getName(), "_ROW_NUMBER_") && table.getColumn(item.getName()) == null;
  }

  /**
   * A select item's type: a column's own, INTEGER for the row number, else that of its first value
   * that is not null (VARCHAR when there is none).
   */
  private static int typeOf(NamedItem item, TableSchema table, List<Object[]> rows, int index) throws SqlException {
    if (isRowNumber(item, table)) {
      return java.sql.Types.INTEGER;
    }
    if (item instanceof ColumnReference && table.getColumn(item.getName()) != null) {
      return table.getColumn(item.getName()).getType();
    }
    for (Object[] row : rows) {
      Object value = row[index];
      if (value != null) {
        // Types are taken from the first non-null value; any other class reads as VARCHAR.
        return value instanceof Integer ? java.sql.Types.INTEGER : value instanceof Long ? java.sql.Types.BIGINT : value instanceof Double ? java.sql.Types.DOUBLE
            : value instanceof java.math.BigDecimal ? java.sql.Types.DECIMAL : value instanceof Boolean ? java.sql.Types.BOOLEAN
            : value instanceof java.sql.Timestamp ? java.sql.Types.TIMESTAMP : value instanceof java.sql.Date ? java.sql.Types.DATE : java.sql.Types.VARCHAR;
      }
    }
    return java.sql.Types.VARCHAR;
  }

  /**
   * Orders two rows by their ORDER BY values. Nulls go first or last as the item says, else they
   * sort lowest.
   */
  private static int compareKeys(ExpressionList<OrderItem> order, Object[] a, Object[] b) {
    for (int i = 0; i < order.size(); i++) {
      OrderItem item = order.get(i);
      int c;
      if (a[i] == null || b[i] == null) {
        // A null alone sorts below a value, so a null first gives -1.
        c = a[i] == null ? (b[i] == null ? 0 : -1) : 1;
        if (item.getNulls() != null) {
          // An explicit NULLS FIRST or LAST wins over the direction; without one, DESC puts nulls
          // last.
          c = item.getNulls() ? c : -c;
        } else if (item.getDirection() == SortDirection.Desc) {
          c = -c;
        }
      } else {
        try {
          c = compare(a[i], b[i]);
        } catch (SqlException ex) {
          // A Comparator cannot throw SqlException, so it is wrapped here and unwrapped by the
          // caller.
          throw new IllegalStateException(ex);
        }
        c = item.getDirection() == SortDirection.Desc ? -c : c;
      }
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private static String[] namesOf(ExpressionList<NamedItem> items) {
    ArrayList<String> names = new ArrayList<String>();
    for (NamedItem item : items) {
      names.add(item.getName());
    }
    return names.toArray(new String[0]);
  }

  /**
   * Adds the names of the columns an operand reads.
   */
  private static void columnsOf(Operand operand, List<String> names) {
    if (operand instanceof ColumnReference) {
      // Names are added with duplicates and in their original case; callers dedupe where needed.
      names.add(((ColumnReference) operand).getName());
    } else if (operand instanceof Expression) {
      columnsOf(((Expression) operand).getArguments(), names);
    } else if (operand instanceof ExpressionList) {
      for (Object item : (ExpressionList<?>) operand) {
        columnsOf((Operand) item, names);
      }
    } else if (operand instanceof ComparisonExpression) {
      columnsOf(((ComparisonExpression) operand).getLeft(), names);
      columnsOf(((ComparisonExpression) operand).getRight(), names);
    } else if (operand instanceof LogicalExpression) {
      columnsOf(((LogicalExpression) operand).getLeft(), names);
      columnsOf(((LogicalExpression) operand).getRight(), names);
    } else if (operand instanceof UnaryExpression) {
      columnsOf(((UnaryExpression) operand).getOperand(), names);
    }
  }

  static boolean usesColumns(Operand operand) {
    ArrayList<String> names = new ArrayList<String>();
    columnsOf(operand, names);
    return !names.isEmpty();
  }

  /**
   * A function call's value: IIF is rewritten to CASE first. The calendar service evaluates no
   * SQL function, so a call the registry leaves to the source is evaluated with the builtin of
   * its name, where there is one. An aggregate folds its arguments over the group's rows.
   */
  private static Object call(Expression call, HashMap<String, Object> row, List<HashMap<String, Object>> group, EvalContext context) throws SqlException {
    try {
      IifCaseRewriter iif = new IifCaseRewriter();
      // IIF is rewritten to CASE before lookup, so only CASE needs resolving.
      if (iif.matches(call)) {
        call = (Expression) iif.rewrite(call);
      }
      Function function = context.getFunctions().resolveFunction(call, false);
      // A function the registry does not know, or marks simple, is looked up again as a builtin;
      // the registry's own is kept when no builtin exists.
      if (function == null || function.isSimple()) {
        Function builtin = FunctionRegistry.resolveCall(context.getFunctions(), null, null, call, "Disable");
        function = builtin != null ? builtin : function;
      }
      if (function == null) {
        throw ErrorFactory.create(ErrorType.SQL, 393220, "The function {0} is not supported.", new Object[] {call.getName()});
      }
      // The argument count is checked before any argument is evaluated.
      if (!function.takes(call.getArguments().size())) {
        throw ErrorFactory.create(ErrorType.SQL, 393217, "The function {0} does not take {1} arguments.", new Object[] {call.getName(), call.getArguments().size()});
      }
      if (function instanceof AggregateFunction) {
        if (group == null) {
          throw ErrorFactory.create(ErrorType.SQL, 393217, "The aggregate {0} is not allowed here.", new Object[] {call.getName()});
        }
        ArrayList<Object[]> arguments = new ArrayList<Object[]>();
        for (HashMap<String, Object> member : group) {
          // Each member's arguments are evaluated with no group, so an aggregate inside an
          // aggregate fails.
          arguments.add(arguments(call, member, null, context));
        }
        return ((AggregateFunction) function).aggregate(context, arguments);
      }
      return function.evaluate(context, arguments(call, row, group, context));
    } catch (Exception ex) {
      throw ExceptionUtil.wrap(ex);
    }
  }

  private static Object[] arguments(Expression call, HashMap<String, Object> row, List<HashMap<String, Object>> group, EvalContext context) throws SqlException {
    Object[] values = new Object[call.getArguments().size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = evaluate(call.getArguments().get(i), row, group, context);
    }
    return values;
  }

  /**
   * A column's value in a row: under the column's name, else under the name that holds its data.
   */
  private static Object valueOf(ResponseEntry row, ColumnMetadata column) {
    String text = row.get(column.getName());
    // The internal name is tried only when the column's own name holds no value.
    if (text == null && ConfigParser.internalName(column, "other:internalcolumnname") != null) {
      text = row.get(ConfigParser.internalName(column, "other:internalcolumnname"));
    }
    return TypeUtil.convert(text, column.getType());
  }

  /**
   * The value of a condition or operand for a row, and for aggregates the rows of its group (null
   * without GROUP BY); a comparison with a null side is false.
   */
  static Object evaluate(Operand operand, HashMap<String, Object> row, List<HashMap<String, Object>> group, EvalContext context) throws SqlException {
    // A missing operand, such as an absent HAVING, gives null.
    if (operand == null) {
      return null;
    }
    if (operand instanceof Expression) {
      return call((Expression) operand, row, group, context);
    }
    if (operand instanceof LiteralExpression) {
      return ((LiteralExpression) operand).getValue();
    }
    if (operand instanceof ColumnReference) {
      // A qualified column of a join's row; else (or in the row of one table) the column by name.
      ColumnReference column = (ColumnReference) operand;
      String qualified = column.getTableRef() == null ? null : (column.getTableRef().getName() + "." + column.getName()).toLowerCase();
      // A qualified name is tried first, then the bare column name.
      return qualified != null && row.containsKey(qualified) ? row.get(qualified) : row.get(column.getName().toLowerCase());
    }
    if (operand instanceof LogicalExpression) {
      LogicalExpression logical = (LogicalExpression) operand;
      boolean left = Boolean.TRUE.equals(evaluate(logical.getLeft(), row, group, context));
      // AND stops on false and OR on true; null counts as false, so the result is always a
      // Boolean.
      if (logical.getOperator() == LogicalOperator.And ? !left : left) {
        return left;
      }
      return Boolean.TRUE.equals(evaluate(logical.getRight(), row, group, context));
    }
    if (operand instanceof UnaryExpression) {
      Object value = evaluate(((UnaryExpression) operand).getOperand(), row, group, context);
      boolean truth = Boolean.TRUE.equals(value) || (value instanceof String && Strings.parseBoolean((String) value, false));
      // NOT of null is false, not true, and text reading as true counts as true.
      return ((UnaryExpression) operand).isNegated() ? value != null && !truth : truth;
    }
    if (operand instanceof ComparisonExpression) {
      ComparisonExpression comparison = (ComparisonExpression) operand;
      Object left = evaluate(comparison.getLeft(), row, group, context);
      switch (comparison.getOperator()) {
        case IS_NULL:
          return left == null;
        case IS_NOT_NULL:
          return left != null;
        case IN:
        case NOT_IN:
          // A null left side is false for IN and NOT IN alike.
          if (left == null) {
            return false;
          }
          boolean found = false;
          for (Object item : (ExpressionList<?>) comparison.getRight()) {
            Object value = evaluate((Operand) item, row, group, context);
            // Null list items never match.
            found = found || (value != null && compare(left, value) == 0);
          }
          return found == (comparison.getOperator() == ComparisonOperator.IN);
        case DISTINCT_FROM:
        case NOT_DISTINCT_FROM:
          // NULL is not distinct from NULL; the right side is a value or a list of values.
          boolean same = false;
          for (Object item : comparison.getRight() instanceof ExpressionList ? (ExpressionList<?>) comparison.getRight() : java.util.Collections.singletonList(comparison.getRight())) {
            Object value = evaluate((Operand) item, row, group, context);
            // Any matching item of the list makes the sides the same.
            same = same || (left == null ? value == null : value != null && compare(left, value) == 0);
          }
          return same == (comparison.getOperator() == ComparisonOperator.NOT_DISTINCT_FROM);
        default:
          break;
      }
      Object right = evaluate(comparison.getRight(), row, group, context);
      // A null side makes every other comparison false, NOT_EQUAL included.
      if (left == null || right == null) {
        return false;
      }
      if (comparison.getOperator() == ComparisonOperator.LIKE || comparison.getOperator() == ComparisonOperator.NOT_LIKE) {
        // % becomes any run of characters and _ one character; the rest is matched literally,
        // ignoring case: 'a%' matches "ABC".
        String regex = "\\Q" + right.toString().replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
        boolean like = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.toString()).matches();
        return like == (comparison.getOperator() == ComparisonOperator.LIKE);
      }
      int order = compare(left, right);
      switch (comparison.getOperator()) {
        case EQUAL:
          return order == 0;
        case NOT_EQUAL:
          return order != 0;
        case BIGGER:
          return order > 0;
        case BIGGER_EQUAL:
          return order >= 0;
        case SMALLER:
          return order < 0;
        default:
          // Covers SMALLER_EQUAL.
          return order <= 0;
      }
    }
    throw ErrorFactory.create(ErrorType.SQL, 393220, "The condition is not supported.", new Object[0]);
  }

  /**
   * Compares a row's value with another value, reading the other as the row value's type.
   */
  static int compare(Object left, Object right) throws SqlException {
    if (left instanceof java.util.Date || right instanceof java.util.Date) {
      // When either side is a date, the other is parsed as date text and both are compared as
      // milliseconds.
      long l = left instanceof java.util.Date ? ((java.util.Date) left).getTime() : DateFormats.parse(left.toString()).toTimestamp().getTime();
      long r = right instanceof java.util.Date ? ((java.util.Date) right).getTime() : DateFormats.parse(right.toString()).toTimestamp().getTime();
      return Long.compare(l, r);
    }
    if (left instanceof Number || right instanceof Number) {
      try {
        // Numbers compare as decimals, so 1 equals 1.0; text that is not numeric falls back to
        // text order.
        return new java.math.BigDecimal(left.toString()).compareTo(new java.math.BigDecimal(right.toString()));
      } catch (NumberFormatException notNumbers) {
        return left.toString().compareTo(right.toString());
      }
    }
    if (left instanceof Boolean || right instanceof Boolean) {
      // Each side's text is read as a boolean, and unreadable text counts as false.
      return Boolean.compare(Strings.parseBoolean(left.toString(), false), Strings.parseBoolean(right.toString(), false));
    }
    // Text compares by character code, so case matters here, unlike LIKE.
    return left.toString().compareTo(right.toString());
  }
}
