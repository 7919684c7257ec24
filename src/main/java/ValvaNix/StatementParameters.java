/*
 * Counts a statement's parameters once, at construction, and reports every one of them the same
 * way whatever its index: an input of unknown nullability, unsigned, with precision and scale 0,
 * typed VARCHAR and bound as a String. The index passed to each getter is never read.
 */
package ValvaNix;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The "?" parameters of a statement's SQL (those outside quotes and brackets). Each is an input
 * bound as a value of any type, described as text.
 */
class StatementParameters implements ParameterMetaData {
  /**
   * Number of "?" marks found outside quotes and brackets; it stays fixed after construction.
   */
  private int count;

  StatementParameters(String sql) {
    // quote holds the character that ends the current quoted span, or 0 when outside one; ' and "
    // end themselves and [ ends with ].
    char quote = 0;
    for (char c : sql.toCharArray()) {
      if (quote != 0) {
        quote = c == quote ? 0 : quote;
      } else if (c == '\'' || c == '"' || c == '[') {
        quote = c == '[' ? ']' : c;
      } else if (c == '?') {
        count++;
      }
    }
  }

  @Override
  public int getParameterCount() throws SQLException {
    return count;
  }

  @Override
  public int isNullable(int param) throws SQLException {
    return parameterNullableUnknown;
  }

  @Override
  public boolean isSigned(int param) throws SQLException {
    return false;
  }

  @Override
  public int getPrecision(int param) throws SQLException {
    return 0;
  }

  @Override
  public int getScale(int param) throws SQLException {
    return 0;
  }

  @Override
  public int getParameterType(int param) throws SQLException {
    return Types.VARCHAR;
  }

  @Override
  public String getParameterTypeName(int param) throws SQLException {
    return TypeUtil.typeName(Types.VARCHAR);
  }

  @Override
  public String getParameterClassName(int param) throws SQLException {
    return String.class.getName();
  }

  @Override
  public int getParameterMode(int param) throws SQLException {
    return parameterModeIn;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Unwrapping is delegated to DriverErrorHelper, while isWrapperFor below just checks whether
    // this object is an instance of the interface.
    return DriverErrorHelper.unwrap(this, iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
