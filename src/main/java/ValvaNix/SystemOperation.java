package ValvaNix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * The ops of the system tables and procedures: the tables of the schema (sys_tables), their
 * columns (sys_tablecolumns; those of the events tables from MetadataTableColumns), their key
 * indexes (sys_indexes), the connection test (sys_connect), forgetting what the connection keeps
 * of the schema, and licences, which this driver neither has nor needs.
 */
public class SystemOperation implements ResultHandler {
  private final String name;

  public SystemOperation(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void execute(RequestContext context) throws SqlException {
    ConnectionSettings connection = (ConnectionSettings) context.getObject("connection");
    // Names match without regard to case; any name not listed below is taken as a licence
    // operation and fails.
    switch (name.toLowerCase()) {
      case "googlecalendaradolisttables":
        // tables gives them sorted by name, so the rows come out in that order.
        for (String[] table : tables(connection)) {
          newRow(context, connection, table[0]);
          context.setValue("TableType#", table[1]);
          context.emitRow();
        }
        break;
      case "googlecalendaradolisttablecolumns":
        for (String table : requested(context, connection)) {
          listColumns(context, connection, table);
        }
        break;
      case "corelistindexes":
        // The key columns of a table make its primary key.
        for (String table : requested(context, connection)) {
          // One row for each key column; several key columns make one composite key, each row
          // under the index name PrimaryKey.
          for (ColumnMetadata column : CalendarSchema.getTable(connection, table).getColumns()) {
            if (column.isKey()) {
              newRow(context, connection, table);
              context.setValue("IndexName", "PrimaryKey");
              context.setValue("ColumnName", column.getName());
              context.setValue("IsUnique", "true");
              context.setValue("IsPrimary", "true");
              // A column without xs:type is reported as string.
              context.setValue("Type", Strings.defaultIfEmpty(column.getAttribute("xs:type"), "string"));
              context.setValue("SortOrder", "A");
              context.emitRow();
            }
          }
        }
        break;
      case "googlecalendaradotestconnection":
        // Emits no row; the test passes when the query throws no error.
        connection.executeQuery("SELECT Id FROM Calendars LIMIT 1", null);
        break;
      case "coreclearmetadatacache":
        connection.clearMetadataCache();
        break;
      default:
        throw ErrorFactory.create(ErrorType.SQL, 393220, "No licence can be installed or activated: this driver needs none, and there is no licence server to ask.", new Object[0]);
    }
  }

  /**
   * The tables of the schema, by name, each as {name, type, description}: TABLE or VIEW as the
   * catalog defines them, the events tables (AllCalendars and one for each calendar of the
   * calendar list) as TABLE, the other scripts as SYSTEM TABLE. Internal tables are left out.
   */
  static ArrayList<String[]> tables(ConnectionSettings connection) throws SqlException {
    CalendarSchemaCatalog catalog = CalendarSchemaCatalog.getGoogleCalendar();
    ArrayList<String> names = new ArrayList<String>();
    for (String file : catalog.getFileNames()) {
      // Only .RSD scripts are tables; the name drops those four characters, e.g. "Calendars.RSD"
      // gives "Calendars".
      if (file.endsWith(".RSD")) {
        names.add(file.substring(0, file.length() - 4));
      }
    }
    names.add("AllCalendars");
    // Calendars' names come after the scripts'; a name met twice keeps the last metadata, the map
    // being case-insensitive.
    names.addAll(connection.getCalendars().keySet());
    TreeMap<String, String[]> tables = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);
    for (String name : names) {
      TableMetadata table = CalendarSchema.resolve(connection, name).getMetadata();
      boolean events = Strings.parseBoolean(table.getAttribute("other:isEventsTable"), false);
      // An events table is listed even when it is marked internal.
      if (events || !Strings.parseBoolean(table.getAttribute("other:isinternal"), false)) {
        String type = events ? "TABLE" : "SYSTEM TABLE";
        for (String[] definition : catalog.getDefinitions()) {
          // definition[0] is the type and definition[2] the table name; the last matching
          // definition wins, else TABLE or SYSTEM TABLE stays.
          type = definition[2].equalsIgnoreCase(table.getTableName()) ? definition[0] : type;
        }
        tables.put(table.getTableName(), new String[] {table.getTableName(), type, table.getAttribute("description")});
      }
    }
    return new ArrayList<String[]>(tables.values());
  }

  /**
   * The table the statement's TableName input names, or every table.
   */
  private static List<String> requested(RequestContext context, ConnectionSettings connection) throws SqlException {
    // TableName is read from the statement's condition; without it every table is listed.
    String table = ConfigParser.lookup(((QueryTable) context.getObject("query")).getStatement().getIdQuery(), "TableName");
    if (table != null) {
      return Collections.singletonList(table);
    }
    ArrayList<String> names = new ArrayList<String>();
    for (String[] each : tables(connection)) {
      names.add(each[0]);
    }
    return names;
  }

  private static void listColumns(RequestContext context, ConnectionSettings connection, String table) throws SqlException {
    // An events table goes to MetadataTableColumns with its name as the tablename input, and none
    // of the rows below are made for it.
    if (Strings.parseBoolean(CalendarSchema.resolve(connection, table).getMetadata().getAttribute("other:isEventsTable"), false)) {
      ResponseEntry input = new ResponseEntry();
      input.set("tablename", table);
      context.execute(new MetadataTableColumns(), input);
      return;
    }
    TableSchema schema = CalendarSchema.getTable(connection, table);
    ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(Arrays.asList(schema.getColumns()));
    // Inputs follow the columns, so a name both have is listed twice.
    columns.addAll(schema.getInputs());
    for (ColumnMetadata column : columns) {
      // "*" stands for any input, not for a column.
      if (!column.getName().equals("*")) {
        newRow(context, connection, table);
        context.setValue("ColumnName", column.getName());
        context.setValue("IsKey", String.valueOf(column.isKey()));
        context.setValue("SystemDataType", Strings.defaultIfEmpty(column.getAttribute("xs:type"), "string"));
        context.setValue("IsReadOnly", String.valueOf(column.isReadOnly()));
        // desc comes first; description is used when desc is absent or empty.
        context.setValue("Description", Strings.defaultIfEmpty(column.getAttribute("desc"), column.getAttribute("description")));
        context.emitRow();
      }
    }
  }

  private static void newRow(RequestContext context, ConnectionSettings connection, String table) {
    // Every row starts new, so no value of the previous row carries over.
    context.getContext().setRow(context.getContext().createRow());
    context.setValue("TableName", table);
    context.setValue("SchemaName", connection.getSchema());
    context.setValue("CatalogName", connection.getCatalog());
  }

  /**
   * sys_data reads the table its Table input names: its SELECT is made one of that table,
   * without the Table condition.
   */
  static QueryTable dataQuery(QueryTable query) throws SqlException {
    QueryContext statement = query.getStatement();
    // Anything but a SELECT of sys_data passes through unchanged.
    if (!(statement instanceof ColumnProperties) || !Strings.equalsIgnoreCase(statement.getName(), "sys_data")) {
      return query;
    }
    String table = ConfigParser.lookup(statement.getIdQuery(), "Table");
    if (Strings.isEmpty(table)) {
      throw ErrorFactory.create(ErrorType.SQL, 393218, "sys_data needs its Table input: WHERE [Table] = 'name'.", new Object[0]);
    }
    ColumnProperties select = (ColumnProperties) statement;
    // Columns, order, limit and offset are kept; the Table condition is dropped, as it names the
    // table and is no filter on its rows.
    return new QueryTable(new SelectStatement(table, select.getColumns(), without(select.getIdQuery(), "Table"), select.getOrderItems(), select.getLimit(), select.getOffset()));
  }

  /**
   * The condition without its "column = literal" parts (through its ANDs); null when nothing is left.
   */
  private static Operand without(Operand condition, String column) {
    if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getOperator() == LogicalOperator.And) {
      Operand left = without(((LogicalExpression) condition).getLeft(), column);
      Operand right = without(((LogicalExpression) condition).getRight(), column);
      // Both sides dropped gives null, one side dropped leaves the other without an AND; e.g.
      // "Table = 'x' AND Id = 1" gives "Id = 1".
      return left == null ? right : right == null ? left : new LogicalExpression(left, LogicalOperator.And, right);
    }
    // Only ANDs are taken apart; any other condition is dropped whole when lookup finds the column
    // in it, else kept whole.
    return ConfigParser.lookup(condition, column) != null ? null : condition;
  }
}
