package ValvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Parsing of the driver's configuration text.
 */
public class ConfigParser {
  /**
   * Parses a connection string of the form Name=Value;Name='Value';... A value in single or
   * double quotes may hold ';' and '=', and a doubled quote stands for one quote.
   */
  public static Hashtable<String, String> parse(String connectionString) throws SqlException {
    Hashtable<String, String> result = new Hashtable<String, String>();
    int i = 0;
    int length = connectionString.length();
    while (i < length) {
      // Whichever comes first, '=' or ';', decides: a piece with no '=' before its ';' has no
      // value.
      int eq = connectionString.indexOf('=', i);
      int semi = connectionString.indexOf(';', i);
      if (eq < 0 || (semi >= 0 && semi < eq)) {
        // Blank pieces, like the one in "A=1;;B=2", are skipped; "A=1;X;B=2" throws for X.
        if (connectionString.substring(i, semi < 0 ? length : semi).trim().length() > 0) {
          throw new SqlException("Invalid connection string: missing '=' after " + connectionString.substring(i, semi < 0 ? length : semi).trim());
        }
        i = semi < 0 ? length : semi + 1;
        continue;
      }
      String name = connectionString.substring(i, eq).trim();
      i = eq + 1;
      // Only spaces are skipped before looking for a quote; other whitespace stays in the value.
      while (i < length && connectionString.charAt(i) == ' ') {
        i++;
      }
      StringBuilder value = new StringBuilder();
      if (i < length && (connectionString.charAt(i) == '\'' || connectionString.charAt(i) == '"')) {
        char quote = connectionString.charAt(i++);
        while (true) {
          if (i >= length) {
            throw new SqlException("Invalid connection string: unterminated quote in the value of " + name);
          }
          char c = connectionString.charAt(i++);
          // A doubled quote adds one quote and goes on: 'it''s' gives it's.
          if (c == quote && i < length && connectionString.charAt(i) == quote) {
            i++;
          } else if (c == quote) {
            break;
          }
          value.append(c);
        }
        // Anything after the closing quote up to the next ';' is dropped: "A='x' y;B=1" gives A
        // the value x.
        semi = connectionString.indexOf(';', i);
        i = semi < 0 ? length : semi + 1;
      } else {
        semi = connectionString.indexOf(';', i);
        // An unquoted value keeps its trailing spaces: "A= x ;" gives "x ".
        value.append(connectionString, i, semi < 0 ? length : semi);
        i = semi < 0 ? length : semi + 1;
      }
      // A name given twice keeps its last value; names keep their case as keys.
      result.put(name, value.toString());
    }
    return result;
  }

  /**
   * The value a condition gives a column: the literal of "column = literal", looked for through
   * the ANDs of the condition; null when there is none.
   */
  public static String lookup(Operand condition, String columnName) {
    // Only AND is searched through, left side first, since under OR no single value is certain.
    if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getOperator() == LogicalOperator.And) {
      String left = lookup(((LogicalExpression) condition).getLeft(), columnName);
      return left != null ? left : lookup(((LogicalExpression) condition).getRight(), columnName);
    }
    if (condition instanceof ComparisonExpression) {
      ComparisonExpression comparison = (ComparisonExpression) condition;
      // Only "column = literal" with the column on the left counts; the name is matched ignoring
      // case.
      if (comparison.getOperator() == ComparisonOperator.EQUAL && comparison.getLeft() instanceof ColumnReference
          && Strings.equalsIgnoreCase(((ColumnReference) comparison.getLeft()).getName(), columnName)
          && comparison.getRight() instanceof LiteralExpression) {
        return Strings.toText(((LiteralExpression) comparison.getRight()).getValue());
      }
    }
    return null;
  }

  /**
   * The name a column's data has in the rows that XmlParser reads: the attribute's path, without
   * "[index]" and with '/' as '_', in lower case; null when the column has no such attribute.
   */
  static String internalName(ColumnMetadata column, String attribute) {
    String internal = column.getAttribute(attribute);
    if (Strings.isEmpty(internal)) {
      return null;
    }
    // "/items[index]/start/dateTime" becomes "items_start_datetime": the index marker and one
    // leading '/' go, and the other slashes become '_'.
    internal = internal.replace("[index]", "");
    internal = internal.startsWith("/") ? internal.substring(1) : internal;
    return internal.replace('/', '_').toLowerCase();
  }

  /**
   * Asks the parser to keep the JSON of the column's element under the column's name.
   */
  public static void registerAggregate(ColumnMetadata column, ResponseEntry item, String attribute, String pathsName, String namesName, String root) {
    String path = column.getAttribute(attribute);
    // Root and path are joined with one '/': root "/json" and path "items" give "/json/items". The
    // column must have the attribute.
    item.put(pathsName, root + (path.startsWith("/") ? "" : "/") + path);
    item.put(namesName, column.getName());
  }

  /**
   * Records the name that holds the column's data, by the column's lower-case name.
   */
  public static void registerInternal(ColumnMetadata column, Hashtable<String, String> internalNames, String attribute) {
    // Hashtable takes no null value, so the column must have the attribute.
    internalNames.put(column.getName().toLowerCase(), internalName(column, attribute));
  }

  /**
   * Gives each column the index of the name that holds its data, where that name is mapped and
   * the column's own name is not.
   */
  public static void addColumns(HashMap<String, Integer> columnIndexes, TableSchema table, String attribute) {
    for (ColumnMetadata column : table.getColumns()) {
      String internal = internalName(column, attribute);
      String name = column.getName().toLowerCase();
      // A column's own name keeps its index and only borrows one already mapped, so two names can
      // share an index.
      if (internal != null && !columnIndexes.containsKey(name) && columnIndexes.containsKey(internal)) {
        columnIndexes.put(name, columnIndexes.get(internal));
      }
    }
  }

  /**
   * Maps each mirror column (other:mirror) that the statement's condition gives a value to a new
   * index, and keeps that value by the index.
   */
  public static void mapColumns(HashMap<String, Integer> columnIndexes, TableSchema table, QueryContext statement, Hashtable<Integer, String> values) {
    for (ColumnMetadata column : table.getColumns()) {
      // This is null when the condition gives the column no value, and such columns are skipped.
      String value = lookup(statement.getIdQuery(), column.getName());
      if (Strings.parseBoolean(column.getAttribute("other:mirror"), false) && !Strings.isEmpty(value)) {
        // The next index is the map's size, which is one past the last index when indexes run from
        // 0 without gaps.
        int index = columnIndexes.size();
        columnIndexes.put(column.getName().toLowerCase(), index);
        values.put(index, value);
      }
    }
  }

  /**
   * Puts the kept values into a row at their indexes.
   */
  public static void mapColumns(HashMap<String, Integer> columnIndexes, Vector<Object> row, Hashtable<Integer, String> values) {
    for (Map.Entry<Integer, String> value : values.entrySet()) {
      // setSize pads with nulls so that set works past the row's end.
      if (value.getKey() >= row.size()) {
        row.setSize(value.getKey() + 1);
      }
      row.set(value.getKey(), value.getValue());
    }
  }

  /**
   * The settings of the requests of an item: the JSON paths of errors.
   */
  public static Hashtable<String, String[]> buildConfig(RequestContext context) {
    Hashtable<String, String[]> config = new Hashtable<String, String[]>();
    for (String name : new String[] {"errormessagepath", "errorcodepath"}) {
      // A name without parameters gets an empty array; both names are always in the table.
      String[] paths = new String[context.getParamCount(name)];
      for (int i = 0; i < paths.length; i++) {
        paths[i] = context.getParamAt(name, i);
      }
      config.put(name, paths);
    }
    return config;
  }

  public static HttpRequest createRequest(ConnectionSettings connection) {
    return new HttpRequest(null, CalendarSqlHandler.errorPathMap());
  }

  /**
   * Of the paths whose {names} the parameters all give, the one that takes the most of them, with
   * those filled in (encoded when asked) and, when asked, taken out of the parameters.
   */
  public static String buildUrl(ArrayList<QueryParam> params, String[] paths, boolean encode, boolean consume, boolean ignoreCase, ExecutionContext context) {
    String best = null;
    ArrayList<QueryParam> bestUsed = null;
    for (String path : paths) {
      String filled = path;
      ArrayList<QueryParam> used = new ArrayList<QueryParam>();
      int open;
      while ((open = filled.indexOf('{')) >= 0) {
        int close = filled.indexOf('}', open);
        String name = filled.substring(open + 1, close);
        QueryParam found = null;
        for (QueryParam param : params) {
          // A parameter fills one placeholder only, and one whose value is null or empty never
          // fills any.
          if (!used.contains(param) && (ignoreCase ? Strings.equalsIgnoreCase(param.name, name) : Strings.areEqual(param.name, name)) && !Strings.isEmpty(param.value)) {
            found = param;
            break;
          }
        }
        // A path with any placeholder that cannot be filled is left out.
        if (found == null) {
          filled = null;
          break;
        }
        used.add(found);
        filled = filled.substring(0, open) + (encode ? Strings.urlEncode(found.value) : found.value) + filled.substring(close + 1);
      }
      // It must fill strictly more placeholders: on a tie, the earlier path stays.
      if (filled != null && (bestUsed == null || used.size() > bestUsed.size())) {
        best = filled;
        bestUsed = used;
      }
    }
    if (best == null) {
      // When no path can be filled, the last path comes back unfilled and no parameter is removed;
      // no paths give "".
      return paths.length > 0 ? paths[paths.length - 1] : "";
    }
    if (consume) {
      params.removeAll(bestUsed);
    }
    return best;
  }

  /**
   * "?name=value&..." for the parameters that have a value; empty when there are none.
   */
  public static String formatParams(ArrayList<QueryParam> params, boolean encode) {
    StringBuilder query = new StringBuilder();
    for (QueryParam param : params) {
      if (param.value != null) {
        // Null values are left out, but an empty one gives "name="; names are never encoded.
        query.append(query.length() == 0 ? "?" : "&").append(param.name).append("=").append(encode ? Strings.urlEncode(param.value) : param.value);
      }
    }
    return query.toString();
  }

  /**
   * Reads "column op value" into its two sides: the column and its name in the service (the
   * attribute's value, else the column's name) on the left, the value or IN list on the right.
   * It is a condition the service can take when the column is a key, an input, a mirror, a path
   * parameter, or has a query parameter of its own.
   */
  public static boolean extractFilter(ComparisonExpression comparison, FilterBinding left, FilterBinding right, TableSchema table, ComparisonOperator op, String attribute) throws SqlException {
    if (!(comparison.getLeft() instanceof ColumnReference)) {
      return false;
    }
    ColumnMetadata column = table.getColumn(((ColumnReference) comparison.getLeft()).getName());
    // left.column is set before the null check, so an unknown column leaves it null.
    left.column = column;
    if (column == null) {
      return false;
    }
    left.setText(Strings.isEmpty(column.getAttribute(attribute)) ? column.getName() : column.getAttribute(attribute));
    if (comparison.getRight() instanceof LiteralExpression) {
      right.value = Strings.toText(((LiteralExpression) comparison.getRight()).getValue());
      right.setText(right.value);
    } else if (comparison.getRight() instanceof ExpressionList) {
      ArrayList<String> values = new ArrayList<String>();
      // The IN list is taken only when every item is a literal.
      for (Object item : (ExpressionList<?>) comparison.getRight()) {
        if (!(item instanceof LiteralExpression)) {
          return false;
        }
        values.add(Strings.toText(((LiteralExpression) item).getValue()));
      }
      right.setValues(values);
    } else {
      return false;
    }
    // left and right are filled even when this returns false because the column is none the
    // service filters on.
    return column.isKey() || column.isInput() || !Strings.isEmpty(column.getAttribute("other:queryParameterName"))
        || Strings.parseBoolean(column.getAttribute("other:mirror"), false) || Strings.parseBoolean(column.getAttribute("other:isPathParameter"), false);
  }

  /**
   * Whether a list such as "=,IN" has the operator.
   */
  public static boolean supportsOperator(String operators, ComparisonOperator op) {
    // Operators with no symbol here go by their enum name; the list is split at commas without
    // trimming.
    String symbol = op == ComparisonOperator.EQUAL ? "=" : op == ComparisonOperator.NOT_EQUAL ? "<>" : op == ComparisonOperator.BIGGER ? ">"
        : op == ComparisonOperator.BIGGER_EQUAL ? ">=" : op == ComparisonOperator.SMALLER ? "<" : op == ComparisonOperator.SMALLER_EQUAL ? "<=" : op.name();
    return Strings.contains(operators.split(","), symbol, true);
  }

  /**
   * The JSON value kind of a type name.
   */
  public static int typeOf(String typeName, int defaultType) {
    switch (TypeUtil.typeOf(typeName)) {
      case java.sql.Types.BOOLEAN:
        return JsonValueType.BOOLEAN;
      case java.sql.Types.INTEGER:
      case java.sql.Types.BIGINT:
      case java.sql.Types.DOUBLE:
      case java.sql.Types.FLOAT:
      case java.sql.Types.DECIMAL:
        return JsonValueType.NUMBER;
      default:
        return defaultType;
    }
  }

  /**
   * The value given for a column in the statement's column and value pairs.
   */
  public static String findParamValue(ExpressionList<NamedItem> columns, String name) {
    for (NamedItem column : columns) {
      if (Strings.equalsIgnoreCase(column.getName(), name)) {
        // The first pair whose name matches, ignoring case, is used; that pair must have a value.
        return column.getValue().asString(null);
      }
    }
    return null;
  }

  /**
   * A column of the named table, from the table's columns.
   */
  public static ColumnMetadata findColumn(String tableName, String columnName, TableSchema table) throws SqlException {
    ColumnMetadata column = table.getColumn(columnName);
    if (column == null) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "The column {0} was not found in the table {1}.", new Object[] {columnName, tableName});
    }
    return column;
  }

  /**
   * The type of a column while its definition is built (see ColumnMetadataBuilder).
   */
  public static class TypeInfo {
  }
}
