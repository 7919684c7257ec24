package ValvaNix;

import java.sql.Types;

/**
 * The scripts' xs:type names and their java.sql.Types codes, and values of the rows as JDBC types.
 */
public class TypeUtil {
  public static int typeOf(String typeName) {
    // A null name counts as string; case is ignored, so DateTime gives TIMESTAMP as datetime does.
    String t = typeName == null ? "string" : typeName.toLowerCase();
    switch (t) {
      case "datetime":
      case "timestamp":
        return Types.TIMESTAMP;
      case "date":
        return Types.DATE;
      case "time":
        return Types.TIME;
      case "boolean":
      case "bool":
        return Types.BOOLEAN;
      case "int":
      case "integer":
        return Types.INTEGER;
      case "long":
        return Types.BIGINT;
      case "double":
        return Types.DOUBLE;
      case "float":
        return Types.FLOAT;
      case "decimal":
        return Types.DECIMAL;
      default:
        return Types.VARCHAR;
    }
  }

  /**
   * typeOf does not come back unchanged for every name: timestamp, bool and int return as
   * datetime, boolean and integer.
   */
  public static String typeName(int type) {
    switch (type) {
      case Types.TIMESTAMP:
        return "datetime";
      case Types.DATE:
        return "date";
      case Types.TIME:
        return "time";
      case Types.BOOLEAN:
        return "boolean";
      case Types.INTEGER:
        return "integer";
      case Types.BIGINT:
        return "long";
      case Types.DOUBLE:
        return "double";
      case Types.FLOAT:
        return "float";
      case Types.DECIMAL:
        return "decimal";
      default:
        return "string";
    }
  }

  /**
   * The width of a value of the type as text; text columns take the usual 2000.
   */
  public static int displaySize(int type) {
    switch (type) {
      case Types.TIMESTAMP:
        return 26;
      case Types.DATE:
        return 10;
      case Types.TIME:
        return 8;
      case Types.BOOLEAN:
        return 5;
      case Types.INTEGER:
        return 11;
      case Types.VARCHAR:
        return 2000;
      // BIGINT, DOUBLE, FLOAT and DECIMAL all take this default.
      default:
        return 20;
    }
  }

  /**
   * A row's text as a value of the column's type; text that is not of the type gives null.
   */
  public static Object convert(String text, int type) {
    if (text == null) {
      return null;
    }
    try {
      switch (type) {
        case Types.TIMESTAMP:
          return DateFormats.parse(text).toTimestamp();
        case Types.DATE:
          // Longer text, e.g. a full date-time, is parsed and cut to its date; ten characters or
          // fewer go straight to Date.valueOf.
          return java.sql.Date.valueOf(text.length() > 10 ? DateFormats.parse(text).format("yyyy-MM-dd") : text);
        case Types.TIME:
          return java.sql.Time.valueOf(text.length() > 8 ? DateFormats.parse(text).format("HH:mm:ss") : text);
        case Types.BOOLEAN:
          // Boolean.valueOf never fails: anything but "true" in any case gives false.
          return Boolean.valueOf(text);
        case Types.INTEGER:
          return Integer.valueOf(text.trim());
        case Types.BIGINT:
          return Long.valueOf(text.trim());
        case Types.DOUBLE:
        case Types.FLOAT:
          // FLOAT values come back as Double too.
          return Double.valueOf(text.trim());
        case Types.DECIMAL:
          return new java.math.BigDecimal(text.trim());
        default:
          return text;
      }
    } catch (SqlException | RuntimeException notOfType) {
      return null;
    }
  }

  /**
   * Whether the name is no table, as for a SELECT without FROM.
   */
  public static boolean isNoTable(String tableName) {
    return Strings.isEmpty(tableName);
  }

  /**
   * Whether the rows of a table carry values of a column of the type: a named column of a table,
   * of a type the rows convert to.
   */
  public static boolean isSupported(String tableName, String columnName, int type) {
    // Only types typeName lists survive the round trip; e.g. SMALLINT turns into "string", then
    // VARCHAR, so it is not supported.
    return !isNoTable(tableName) && !Strings.isEmpty(columnName) && typeOf(typeName(type)) == type;
  }
}
