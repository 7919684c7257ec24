package ValvaNix;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Types;

/**
 * CAST(value AS type): arguments [value, type name]. A value that is not of the type gives null.
 */
class CastFunction extends Function {
  public CastFunction() {
    this(false);
  }

  /**
   * simple: the source resolves it.
   */
  public CastFunction(boolean simple) {
    super("CAST", -99, 2, 2, simple);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    Object value = arguments[0];
    int type = typeOf(String.valueOf(arguments[1]));
    if (value instanceof Number) {
      // The value passes through its decimal text before narrowing. intValue drops the fraction
      // and any high bits, so 3.9 gives 3.
      BigDecimal number = new BigDecimal(value.toString());
      switch (type) {
        case Types.INTEGER:
          return number.intValue();
        case Types.BIGINT:
          return number.longValue();
        case Types.DOUBLE:
        case Types.FLOAT:
          return number.doubleValue();
        case Types.DECIMAL:
          return number;
        default:
          break;
      }
    }
    // Other types, and non-numbers, convert from text.
    return TypeUtil.convert(Strings.toText(value), type);
  }

  /**
   * A SQL type name, as INT, NVARCHAR(50) or DATETIME, as a java.sql.Types code.
   */
  static int typeOf(String name) {
    // A size or precision is dropped, so NVARCHAR(50) becomes NVARCHAR.
    String t = name.toUpperCase().replaceAll("\\s*\\(.*", "");
    // These names are either not JDBCType constants or are mapped here to another code than their
    // own.
    switch (t) {
      case "INT":
        return Types.INTEGER;
      case "BIT":
        return Types.BOOLEAN;
      case "DATETIME":
      case "DATETIME2":
        return Types.TIMESTAMP;
      case "NUMERIC":
      case "MONEY":
        return Types.DECIMAL;
      case "REAL":
        return Types.DOUBLE;
      default:
        try {
          // A JDBC name whose code TypeUtil does not map back to itself falls back to VARCHAR, as
          // does any unknown name.
          int code = JDBCType.valueOf(t).getVendorTypeNumber();
          return TypeUtil.typeOf(TypeUtil.typeName(code)) == code ? code : Types.VARCHAR;
        } catch (IllegalArgumentException notJdbc) {
          return Types.VARCHAR;
        }
    }
  }
}
