package ValvaNix;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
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
  private final ArrayList<ResponseEntry> rows = new ArrayList<ResponseEntry>();
  private ResultHandler lastOp;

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
    runBlock(script, new ResponseEntry());
  }

  private void runBlock(Element block, ResponseEntry item) throws SqlException {
    for (Node n = block.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) {
        continue;
      }
      Element e = (Element) n;
      if (e.getNodeName().equals("rsb:set")) {
        item.set(e.getAttribute("attr"), e.getAttribute("value"));
      } else if (e.getNodeName().equals("rsb:script") && methodOf(query.getStatementType()).equalsIgnoreCase(e.getAttribute("method"))) {
        runBlock(e, item);
      } else if (e.getNodeName().equals("rsb:call")) {
        call(e.getAttribute("op"), item, CalendarSchema.child(e, "rsb:push") != null);
      } else if (e.getNodeName().equals("rsb:push") && e.hasAttribute("op")) {
        call(e.getAttribute("op"), item, true);
      }
    }
  }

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
      ResponseEntry item = base.copy();
      if (next != null) {
        item.set("rows@next", next);
      }
      PageProvider pager = new PageProvider();
      Hashtable<String, Object> objects = new Hashtable<String, Object>();
      objects.put("connection", connection);
      objects.put("query", query);
      objects.put("pageprovider", pager);
      final int[] emitted = {0};
      lastOp = createOp(opName);
      lastOp.execute(new RequestContext(connection, objects, item, new RowContext(), new RequestContext.RowSink() {
        @Override
        public void accept(ResponseEntry row) {
          emitted[0]++;
          if (push) {
            rows.add(new ResponseEntry(row.getColumnMap(), new java.util.Vector<Object>(row.getValues())));
          }
        }
      }));
      String produced = item.get("rows@next");
      String previous = next;
      next = pager.getNextPageToken();
      if (next == null && emitted[0] > 0 && !Strings.isEmpty(produced) && !produced.equals(previous)) {
        next = produced;
      }
    } while (next != null);
  }

  private static ResultHandler createOp(String opName) throws SqlException {
    if (opName.equalsIgnoreCase("googlecalendaradoSelect")) {
      return new CalendarEventsQuery();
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
   * Runs a SELECT: the table's script, then on each row the conditions the request could not
   * send, then the select list, OFFSET and LIMIT.
   */
  public static ResultSet execute(ConnectionSettings connection, QueryTable query) throws SqlException {
    query = SystemOperation.dataQuery(query);
    QueryContext statement = query.getStatement();
    CalendarSchema schema = CalendarSchema.resolve(connection, statement.getName());
    TableSchema table = schema.getTable();
    ArrayList<ColumnMetadata> selected = new ArrayList<ColumnMetadata>();
    ArrayList<String> labels = new ArrayList<String>();
    for (NamedItem item : statement.getColumns()) {
      if (item instanceof WildcardItem) {
        for (ColumnMetadata column : table.getColumns()) {
          selected.add(column);
          labels.add(column.getName());
        }
      } else if (item instanceof ColumnReference && table.getColumn(item.getName()) != null) {
        selected.add(table.getColumn(item.getName()));
        String alias = ((ColumnReference) item).getAlias();
        labels.add(alias != null ? alias : table.getColumn(item.getName()).getName());
      } else {
        throw ErrorFactory.create(ErrorType.SQL, 393217, "The column {0} was not found in the table {1}.", new Object[] {item.getName(), statement.getName()});
      }
    }
    int offset = statement instanceof ColumnProperties ? ((ColumnProperties) statement).getOffset() : 0;
    int limit = statement instanceof ColumnProperties ? ((ColumnProperties) statement).getLimit() : -1;
    if (limit >= 0) {
      // The service is asked for OFFSET + LIMIT rows only when it can take the whole condition.
      ColumnProperties select = (ColumnProperties) statement;
      CalendarRequestBuilder probe = new CalendarRequestBuilder();
      probe.setTableSchema(table);
      probe.setTableMeta(schema.getMetadata());
      boolean pushed = select.getIdQuery() == null || (probe.processWhere(select.getIdQuery()) && probe.getUnsupportedFilters().isEmpty());
      query = new QueryTable(new SelectStatement(select.getName(), select.getColumns(), select.getIdQuery(), select.getOrderItems(), pushed ? offset + limit : -1, 0));
    }
    ScriptRunner runner = new ScriptRunner(connection, query);
    runner.run(schema.getRoot());
    // An op without a request builder (a system table's) filters nothing, so all the condition is checked here.
    List<UnsupportedFilter> filters = runner.getLastOp() instanceof CalendarSqlHandler && ((CalendarSqlHandler) runner.getLastOp()).statementBuilder != null
        ? ((CalendarSqlHandler) runner.getLastOp()).statementBuilder.getUnsupportedFilters()
        : statement.getIdQuery() == null ? new ArrayList<UnsupportedFilter>() : java.util.Collections.singletonList(new UnsupportedFilter(statement.getIdQuery(), ClauseType.Where));
    try {
      RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
      if (!selected.isEmpty()) {
        // A table without columns (sys_connect) gives a result of none.
        meta.setColumnCount(selected.size());
      }
      for (int i = 0; i < selected.size(); i++) {
        meta.setColumnName(i + 1, labels.get(i));
        meta.setColumnLabel(i + 1, labels.get(i));
        meta.setColumnType(i + 1, selected.get(i).getType());
        meta.setColumnTypeName(i + 1, TypeUtil.typeName(selected.get(i).getType()));
        meta.setColumnDisplaySize(i + 1, TypeUtil.displaySize(selected.get(i).getType()));
        meta.setTableName(i + 1, schema.getMetadata().getTableName());
        meta.setNullable(i + 1, java.sql.ResultSetMetaData.columnNullable);
      }
      CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
      result.setMetaData(meta);
      int matched = 0;
      for (ResponseEntry row : runner.getRows()) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (ColumnMetadata column : table.getColumns()) {
          values.put(column.getName().toLowerCase(), valueOf(row, column));
        }
        for (String key : row.getKeys()) {
          // An input that the row gives back (as sys_tablecolumns' TableName) can be filtered on too.
          values.putIfAbsent(key, row.get(key));
        }
        boolean keep = true;
        for (UnsupportedFilter filter : filters) {
          keep = keep && Boolean.TRUE.equals(evaluate(filter.getCondition(), values));
        }
        if (!keep || matched++ < offset) {
          continue;
        }
        if (limit >= 0 && matched > offset + limit) {
          break;
        }
        // A row is inserted after the cursor's row, so the cursor goes to the last row first.
        result.last();
        result.moveToInsertRow();
        for (int i = 0; i < selected.size(); i++) {
          result.updateObject(i + 1, values.containsKey(selected.get(i).getName().toLowerCase()) ? values.get(selected.get(i).getName().toLowerCase()) : valueOf(row, selected.get(i)));
        }
        result.insertRow();
        result.moveToCurrentRow();
      }
      result.beforeFirst();
      return result;
    } catch (SQLException ex) {
      throw ExceptionUtil.wrap(ex);
    }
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
      item.set(input.getName(), input.getValue().asString(null));
    }
    for (ColumnMetadata input : outputs.getInputs()) {
      if (item.get(input.getName()) == null && input.getAttribute("default") != null) {
        item.set(input.getName(), input.getAttribute("default"));
      }
    }
    ScriptRunner runner = new ScriptRunner(connection, query);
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
    try {
      RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
      if (labels.length > 0) {
        meta.setColumnCount(labels.length);
      }
      for (int i = 0; i < labels.length; i++) {
        meta.setColumnName(i + 1, labels[i]);
        meta.setColumnLabel(i + 1, labels[i]);
        meta.setColumnType(i + 1, types[i]);
        meta.setColumnTypeName(i + 1, TypeUtil.typeName(types[i]));
        meta.setNullable(i + 1, java.sql.ResultSetMetaData.columnNullable);
      }
      CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
      result.setMetaData(meta);
      for (Object[] row : rows) {
        result.last();
        result.moveToInsertRow();
        for (int i = 0; i < row.length; i++) {
          result.updateObject(i + 1, row[i]);
        }
        result.insertRow();
        result.moveToCurrentRow();
      }
      result.beforeFirst();
      return result;
    } catch (SQLException ex) {
      throw ExceptionUtil.wrap(ex);
    }
  }

  /**
   * A column's value in a row: under the column's name, else under the name that holds its data.
   */
  private static Object valueOf(ResponseEntry row, ColumnMetadata column) {
    String text = row.get(column.getName());
    if (text == null && ConfigParser.internalName(column, "other:internalcolumnname") != null) {
      text = row.get(ConfigParser.internalName(column, "other:internalcolumnname"));
    }
    return TypeUtil.convert(text, column.getType());
  }

  /**
   * The value of a condition or operand for a row; a comparison with a null side is false.
   */
  static Object evaluate(Operand operand, HashMap<String, Object> row) throws SqlException {
    if (operand instanceof LiteralExpression) {
      return ((LiteralExpression) operand).getValue();
    }
    if (operand instanceof ColumnReference) {
      return row.get(((ColumnReference) operand).getName().toLowerCase());
    }
    if (operand instanceof LogicalExpression) {
      LogicalExpression logical = (LogicalExpression) operand;
      boolean left = Boolean.TRUE.equals(evaluate(logical.getLeft(), row));
      if (logical.getOperator() == LogicalOperator.And ? !left : left) {
        return left;
      }
      return Boolean.TRUE.equals(evaluate(logical.getRight(), row));
    }
    if (operand instanceof UnaryExpression) {
      Object value = evaluate(((UnaryExpression) operand).getOperand(), row);
      boolean truth = Boolean.TRUE.equals(value) || (value instanceof String && Strings.parseBoolean((String) value, false));
      return ((UnaryExpression) operand).isNegated() ? value != null && !truth : truth;
    }
    if (operand instanceof ComparisonExpression) {
      ComparisonExpression comparison = (ComparisonExpression) operand;
      Object left = evaluate(comparison.getLeft(), row);
      switch (comparison.getOperator()) {
        case IS_NULL:
          return left == null;
        case IS_NOT_NULL:
          return left != null;
        case IN:
        case NOT_IN:
          if (left == null) {
            return false;
          }
          boolean found = false;
          for (Object item : (ExpressionList<?>) comparison.getRight()) {
            Object value = evaluate((Operand) item, row);
            found = found || (value != null && compare(left, value) == 0);
          }
          return found == (comparison.getOperator() == ComparisonOperator.IN);
        default:
          break;
      }
      Object right = evaluate(comparison.getRight(), row);
      if (left == null || right == null) {
        return false;
      }
      if (comparison.getOperator() == ComparisonOperator.LIKE || comparison.getOperator() == ComparisonOperator.NOT_LIKE) {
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
          return order <= 0;
      }
    }
    throw ErrorFactory.create(ErrorType.SQL, 393220, "The condition is not supported.", new Object[0]);
  }

  /**
   * Compares a row's value with another value, reading the other as the row value's type.
   */
  private static int compare(Object left, Object right) throws SqlException {
    if (left instanceof java.util.Date || right instanceof java.util.Date) {
      long l = left instanceof java.util.Date ? ((java.util.Date) left).getTime() : DateFormats.parse(left.toString()).toTimestamp().getTime();
      long r = right instanceof java.util.Date ? ((java.util.Date) right).getTime() : DateFormats.parse(right.toString()).toTimestamp().getTime();
      return Long.compare(l, r);
    }
    if (left instanceof Number || right instanceof Number) {
      try {
        return new java.math.BigDecimal(left.toString()).compareTo(new java.math.BigDecimal(right.toString()));
      } catch (NumberFormatException notNumbers) {
        return left.toString().compareTo(right.toString());
      }
    }
    if (left instanceof Boolean || right instanceof Boolean) {
      return Boolean.compare(Strings.parseBoolean(left.toString(), false), Strings.parseBoolean(right.toString(), false));
    }
    return left.toString().compareTo(right.toString());
  }
}
