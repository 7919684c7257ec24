/*
 * Holds the metadata of one result column and hands it back through getters. The of method fills
 * one instance per column from java.sql.ResultSetMetaData, and every field is final, so an
 * instance does not change after construction.
 */
package ValvaNix;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A column of an operator's rows, with what ResultSetMetaData tells of a column. The owner, the
 * table names and the last three arguments are not kept.
 */
public class ColumnInfo {
  private final String catalog;
  private final String schema;
  private final String name;
  private final int dataType;
  private final String typeName;
  /**
   * The display size from getColumnDisplaySize, not the precision.
   */
  private final int columnSize;
  private final int precision;
  private final int scale;
  /**
   * One of ResultSetMetaData's codes: columnNoNulls, columnNullable or columnNullableUnknown.
   */
  private final int nullable;
  private final boolean autoIncrement;
  private final boolean caseSensitive;
  private final boolean readOnly;
  private final boolean searchable;
  private final boolean signed;
  /**
   * Null for every column that of builds.
   */
  private final Object defaultValue;

  /**
   * The label is also dropped, so getName gives the column name, never an alias given with AS.
   */
  public ColumnInfo(int ownerId, String catalog, String schema, String tableName, String baseTableName, String name, String label, int dataType, String typeName,
      int columnSize, int precision, int scale, int nullable, boolean autoIncrement, boolean caseSensitive, boolean readOnly, boolean searchable, boolean signed,
      Object defaultValue, Object unused1, Object unused2, Object unused3) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.dataType = dataType;
    this.typeName = typeName;
    this.columnSize = columnSize;
    this.precision = precision;
    this.scale = scale;
    this.nullable = nullable;
    this.autoIncrement = autoIncrement;
    this.caseSensitive = caseSensitive;
    this.readOnly = readOnly;
    this.searchable = searchable;
    this.signed = signed;
    this.defaultValue = defaultValue;
  }

  /**
   * The columns of a result set.
   */
  public static ColumnInfo[] of(ResultSetMetaData meta, int ownerId) throws SQLException {
    // Zero columns give an empty array.
    ColumnInfo[] columns = new ColumnInfo[meta.getColumnCount()];
    // ResultSetMetaData counts columns from 1 and the array from 0, so column i goes to slot i -
    // 1; for example three columns fill slots 0, 1 and 2.
    for (int i = 1; i <= columns.length; i++) {
      // The table name is passed as both the table and the base table name.
      columns[i - 1] = new ColumnInfo(ownerId, meta.getCatalogName(i), meta.getSchemaName(i), meta.getTableName(i), meta.getTableName(i), meta.getColumnName(i),
          meta.getColumnLabel(i), meta.getColumnType(i), meta.getColumnTypeName(i), meta.getColumnDisplaySize(i), meta.getPrecision(i), meta.getScale(i),
          meta.isNullable(i), meta.isAutoIncrement(i), meta.isCaseSensitive(i), meta.isReadOnly(i), meta.isSearchable(i), meta.isSigned(i), null, null, null, null);
    }
    return columns;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getName() {
    return name;
  }

  public int getDataType() {
    return dataType;
  }

  public String getTypeName() {
    return typeName;
  }

  public int getColumnSize() {
    return columnSize;
  }

  public int getPrecision() {
    return precision;
  }

  public int getScale() {
    return scale;
  }

  public int getNullable() {
    return nullable;
  }

  public boolean isAutoIncrement() {
    return autoIncrement;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isSearchable() {
    return searchable;
  }

  public boolean isSigned() {
    return signed;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }
}
