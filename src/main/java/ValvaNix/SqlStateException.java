/*
 * Error carrying an SQL state and an error class; toString prints the state when it is set and the
 * class otherwise.
 */
package ValvaNix;

import java.sql.SQLException;

public abstract class SqlStateException extends SqlException
{
  protected String sqlState;
  protected int errorClass;

  public String getSqlState()
  {
    return this.sqlState;
  }

  public abstract SQLException toSqlException();

  @Override
  public String toString()
  {
    if (!(SettingsUtil.isEmpty(this.sqlState))) {
      return "SQLState " + this.sqlState + ": " + getMessage();
    }
    return "Class " + this.errorClass + " error: " + getMessage();
  }
}
