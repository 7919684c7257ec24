/*
 * Answers JDBC metadata questions for one GoogleCalendarConnection. Most methods return fixed
 * capability answers, and the unsupported catalog queries throw SQLFeatureNotSupportedException.
 * The four listing queries, getTables, getColumns, getProcedures and getProcedureColumns, build
 * Object[] rows, filter them with the JDBC search patterns through inSchema and matches, and pass
 * them to result, which turns a column spec into a result set. Tables come from
 * SystemOperation.tables with the connection's settings, and procedures come from the .RSB file
 * names of the schema catalog. Each listed row names GoogleCalendar as both catalog and schema,
 * and the driver's own SqlException is turned into SQLException.
 */
package ValvaNix;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The JDBC metadata of a GoogleCalendarConnection.
 */
public class GoogleCalendarMetaData implements DatabaseMetaData {
  /**
   * Used as both the catalog and the schema of every listed row; inSchema checks the caller's
   * catalog and schema pattern against it.
   */
  private static final String CATALOG = "GoogleCalendar";
  private final GoogleCalendarConnection connection;
  /**
   * The driver handed to the connection's configure; the version answers below read its major and
   * minor numbers.
   */
  private final Driver driver;
  private final String url;

  public GoogleCalendarMetaData(GoogleCalendarConnection connection, Driver driver, String url) {
    this.connection = connection;
    this.driver = driver;
    this.url = url;
  }

  @Override
  public boolean allProceduresAreCallable() throws SQLException {
    return false;
  }

  @Override
  public boolean allTablesAreSelectable() throws SQLException {
    return true;
  }

  @Override
  public String getURL() throws SQLException {
    return url;
  }

  @Override
  public String getUserName() throws SQLException {
    return "";
  }

  /**
   * Asks the connection on each call, so it follows the Readonly setting.
   */
  @Override
  public boolean isReadOnly() throws SQLException {
    return connection.isReadOnly();
  }

  @Override
  public boolean nullsAreSortedHigh() throws SQLException {
    return false;
  }

  /**
   * Only nullsAreSortedLow answers true; the other three null-ordering answers are false.
   */
  @Override
  public boolean nullsAreSortedLow() throws SQLException {
    return true;
  }

  @Override
  public boolean nullsAreSortedAtStart() throws SQLException {
    return false;
  }

  @Override
  public boolean nullsAreSortedAtEnd() throws SQLException {
    return false;
  }

  @Override
  public String getDatabaseProductName() throws SQLException {
    return "GoogleCalendar";
  }

  @Override
  public String getDatabaseProductVersion() throws SQLException {
    return "v3";
  }

  @Override
  public String getDriverName() throws SQLException {
    return "GoogleCalendarDriver";
  }

  /**
   * Joins the driver's numbers with a dot, so major 1 and minor 2 give "1.2".
   */
  @Override
  public String getDriverVersion() throws SQLException {
    return driver.getMajorVersion() + "." + driver.getMinorVersion();
  }

  @Override
  public int getDriverMajorVersion() {
    return driver.getMajorVersion();
  }

  @Override
  public int getDriverMinorVersion() {
    return driver.getMinorVersion();
  }

  @Override
  public boolean usesLocalFiles() throws SQLException {
    return false;
  }

  @Override
  public boolean usesLocalFilePerTable() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return false;
  }

  @Override
  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return false;
  }

  @Override
  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return false;
  }

  /**
   * Identifiers are reported as kept as written, while name matching in this class ignores letter
   * case anyway.
   */
  @Override
  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return true;
  }

  @Override
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  @Override
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  @Override
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  @Override
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  @Override
  public String getIdentifierQuoteString() throws SQLException {
    return "\"";
  }

  @Override
  public String getSQLKeywords() throws SQLException {
    return "";
  }

  @Override
  public String getNumericFunctions() throws SQLException {
    return "";
  }

  @Override
  public String getStringFunctions() throws SQLException {
    return "";
  }

  @Override
  public String getSystemFunctions() throws SQLException {
    return "";
  }

  @Override
  public String getTimeDateFunctions() throws SQLException {
    return "";
  }

  /**
   * The backslash given here is the escape that matches honors in search patterns, so a caller can
   * escape "_" or "%" in a table name.
   */
  @Override
  public String getSearchStringEscape() throws SQLException {
    return "\\";
  }

  @Override
  public String getExtraNameCharacters() throws SQLException {
    return "";
  }

  @Override
  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsColumnAliasing() throws SQLException {
    return true;
  }

  @Override
  public boolean nullPlusNonNullIsNull() throws SQLException {
    // Apart from stored procedures and LIKE escapes, the grammar, join, subquery, union and batch
    // answers are false and only minimum grammar is claimed.
    return false;
  }

  @Override
  public boolean supportsConvert() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return false;
  }

  @Override
  public boolean supportsTableCorrelationNames() throws SQLException {
    return true;
  }

  @Override
  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsOrderByUnrelated() throws SQLException {
    return true;
  }

  @Override
  public boolean supportsGroupBy() throws SQLException {
    return true;
  }

  @Override
  public boolean supportsGroupByUnrelated() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsLikeEscapeClause() throws SQLException {
    return true;
  }

  @Override
  public boolean supportsMultipleResultSets() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsMultipleTransactions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsNonNullableColumns() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return true;
  }

  @Override
  public boolean supportsCoreSQLGrammar() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsANSI92FullSQL() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsOuterJoins() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsFullOuterJoins() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsLimitedOuterJoins() throws SQLException {
    return false;
  }

  @Override
  public String getSchemaTerm() throws SQLException {
    return "schema";
  }

  @Override
  public String getProcedureTerm() throws SQLException {
    return "procedure";
  }

  @Override
  public String getCatalogTerm() throws SQLException {
    return "catalog";
  }

  @Override
  public boolean isCatalogAtStart() throws SQLException {
    return false;
  }

  @Override
  public String getCatalogSeparator() throws SQLException {
    return ".";
  }

  @Override
  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsPositionedDelete() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsPositionedUpdate() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsSelectForUpdate() throws SQLException {
    return false;
  }

  /**
   * Procedures are listed by getProcedures, but prepareCall refuses, so they are run with EXEC
   * through a Statement.
   */
  @Override
  public boolean supportsStoredProcedures() throws SQLException {
    return true;
  }

  @Override
  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsSubqueriesInExists() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsSubqueriesInIns() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsUnion() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsUnionAll() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return false;
  }

  /**
   * Under JDBC, a maximum of 0 means there is no limit or it is not known; every limit here
   * answers 0.
   */
  @Override
  public int getMaxBinaryLiteralLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxCharLiteralLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxColumnNameLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxColumnsInGroupBy() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxColumnsInIndex() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxColumnsInOrderBy() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxColumnsInSelect() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxColumnsInTable() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxConnections() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxCursorNameLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxIndexLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxSchemaNameLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxProcedureNameLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxCatalogNameLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxRowSize() throws SQLException {
    return 0;
  }

  @Override
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return false;
  }

  @Override
  public int getMaxStatementLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxStatements() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxTableNameLength() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxTablesInSelect() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxUserNameLength() throws SQLException {
    return 0;
  }

  @Override
  public int getDefaultTransactionIsolation() throws SQLException {
    return Connection.TRANSACTION_NONE;
  }

  /**
   * The transaction answers agree with the connection, which accepts only TRANSACTION_NONE.
   */
  @Override
  public boolean supportsTransactions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    return level == Connection.TRANSACTION_NONE;
  }

  @Override
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    return false;
  }

  @Override
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return false;
  }

  @Override
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return false;
  }

  /**
   * Lists each visible procedure, sorted by file name. PROCEDURE_TYPE is procedureReturnsResult
   * when the schema's table has at least one result column, and procedureNoResult when it has
   * none. REMARKS comes from the description attribute, and SPECIFIC_NAME repeats the name.
   */
  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    ArrayList<Object[]> rows = new ArrayList<Object[]>();
    for (CalendarSchema procedure : procedures(catalog, schemaPattern, procedureNamePattern)) {
      String name = procedure.getMetadata().getTableName();
      short type = (short) (procedure.getTable().getColumns().length > 0 ? procedureReturnsResult : procedureNoResult);
      rows.add(new Object[] {CATALOG, CATALOG, name, null, null, null, procedure.getMetadata().getAttribute("description"), type, name});
    }
    return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED4,RESERVED5,RESERVED6,REMARKS,PROCEDURE_TYPE:s,SPECIFIC_NAME", rows);
  }

  /**
   * The inputs of each procedure, then the columns of its result.
   */
  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    ArrayList<Object[]> rows = new ArrayList<Object[]>();
    for (CalendarSchema procedure : procedures(catalog, schemaPattern, procedureNamePattern)) {
      String name = procedure.getMetadata().getTableName();
      // Inputs go first, then the result columns, so the input rows come before the result rows of
      // each procedure.
      ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(procedure.getTable().getInputs());
      columns.addAll(Arrays.asList(procedure.getTable().getColumns()));
      // Positions are counted apart for inputs and results, and only for columns that pass the
      // pattern. With inputs A and B and result C, the positions are 1, 2 and 1; a pattern that
      // matches only B gives B position 1.
      int inputs = 0;
      int outputs = 0;
      for (ColumnMetadata column : columns) {
        // "*" stands for any further input, not for a parameter.
        if (!column.getName().equals("*") && matches(columnNamePattern, column.getName())) {
          // A missing "required" attribute counts as false, so the column is reported nullable
          // with IS_NULLABLE "YES".
          boolean required = Strings.parseBoolean(column.getAttribute("required"), false);
          // PRECISION and LENGTH both get the type's display size, REMARKS the "desc" attribute,
          // and COLUMN_DEF the "default" attribute; the order of values must follow the spec
          // passed to result below.
          rows.add(new Object[] {CATALOG, CATALOG, name, column.getName(), (short) (column.isInput() ? procedureColumnIn : procedureColumnResult), column.getType(),
              TypeUtil.typeName(column.getType()), TypeUtil.displaySize(column.getType()), TypeUtil.displaySize(column.getType()), null, null,
              (short) (required ? procedureNoNulls : procedureNullable), column.getAttribute("desc"), column.getAttribute("default"), null, null, null, column.isInput() ? ++inputs : ++outputs, required ? "NO" : "YES", name});
        }
      }
    }
    return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:s,DATA_TYPE:i,TYPE_NAME,PRECISION:i,LENGTH:i,SCALE:s,RADIX:s,NULLABLE:s,REMARKS,"
        + "COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE,SPECIFIC_NAME", rows);
  }

  /**
   * table[0] is the name, table[1] goes into TABLE_TYPE and table[2] into REMARKS. A null types
   * array lists every table; otherwise the row's type must be in the array.
   */
  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    ArrayList<Object[]> rows = new ArrayList<Object[]>();
    for (String[] table : tables(catalog, schemaPattern, tableNamePattern)) {
      if (types == null || Strings.contains(types, table[1], true)) {
        rows.add(new Object[] {CATALOG, CATALOG, table[0], table[1], table[2], null, null, null, null, null});
      }
    }
    return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
  }

  /**
   * Although every row names the GoogleCalendar schema and catalog, the schema, catalog and
   * table-type lists are not offered.
   */
  @Override
  public ResultSet getSchemas() throws SQLException {
    throw new SQLFeatureNotSupportedException("getSchemas is not supported.");
  }

  @Override
  public ResultSet getCatalogs() throws SQLException {
    throw new SQLFeatureNotSupportedException("getCatalogs is not supported.");
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    throw new SQLFeatureNotSupportedException("getTableTypes is not supported.");
  }

  /**
   * Loads the columns of each matched table through CalendarSchema.getTable. Each column is
   * reported nullable, with no decimal digits, and as neither auto-increment nor generated.
   * COLUMN_SIZE is the type's display size.
   */
  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    ArrayList<Object[]> rows = new ArrayList<Object[]>();
    try {
      for (String[] table : tables(catalog, schemaPattern, tableNamePattern)) {
        ColumnMetadata[] columns = CalendarSchema.getTable(connection.getSettings(), table[0]).getColumns();
        for (int i = 0; i < columns.length; i++) {
          if (matches(columnNamePattern, columns[i].getName())) {
            int type = columns[i].getType();
            // ORDINAL_POSITION is the index in the full column list plus one, so it keeps gaps
            // when the pattern leaves columns out. If only the third column matches, it is
            // reported at position 3, unlike procedure columns, which count only the matches.
            rows.add(new Object[] {CATALOG, CATALOG, table[0], columns[i].getName(), type, TypeUtil.typeName(type), TypeUtil.displaySize(type), null, null, null,
                columnNullable, columns[i].getAttribute("desc"), null, null, null, null, i + 1, "YES", null, null, null, null, "NO", "NO"});
          }
        }
      }
    } catch (SqlException ex) {
      // A failure while loading a table's columns ends the whole call as an SQLException; rows
      // already gathered are dropped.
      throw DriverErrorHelper.toSqlException(ex);
    }
    return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:i,TYPE_NAME,COLUMN_SIZE:i,BUFFER_LENGTH:i,DECIMAL_DIGITS:i,NUM_PREC_RADIX:i,NULLABLE:i,REMARKS,"
        + "COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:s,"
        + "IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
  }

  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getColumnPrivileges is not supported.");
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getTablePrivileges is not supported.");
  }

  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    throw new SQLFeatureNotSupportedException("getBestRowIdentifier is not supported.");
  }

  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    throw new SQLFeatureNotSupportedException("getVersionColumns is not supported.");
  }

  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    throw new SQLFeatureNotSupportedException("getPrimaryKeys is not supported.");
  }

  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    throw new SQLFeatureNotSupportedException("getImportedKeys is not supported.");
  }

  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    throw new SQLFeatureNotSupportedException("getExportedKeys is not supported.");
  }

  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    throw new SQLFeatureNotSupportedException("getCrossReference is not supported.");
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException {
    throw new SQLFeatureNotSupportedException("getTypeInfo is not supported.");
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    throw new SQLFeatureNotSupportedException("getIndexInfo is not supported.");
  }

  /**
   * Only forward-only, read-only results are claimed, which matches the default type and
   * concurrency the connection fills in.
   */
  @Override
  public boolean supportsResultSetType(int type) throws SQLException {
    return type == ResultSet.TYPE_FORWARD_ONLY;
  }

  @Override
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  @Override
  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean othersInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean updatesAreDetected(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean deletesAreDetected(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean insertsAreDetected(int type) throws SQLException {
    return false;
  }

  @Override
  public boolean supportsBatchUpdates() throws SQLException {
    return false;
  }

  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    throw new SQLFeatureNotSupportedException("getUDTs is not supported.");
  }

  @Override
  public Connection getConnection() throws SQLException {
    return connection;
  }

  @Override
  public boolean supportsSavepoints() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsNamedParameters() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsMultipleOpenResults() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsGetGeneratedKeys() throws SQLException {
    return false;
  }

  @Override
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getSuperTypes is not supported.");
  }

  @Override
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getSuperTables is not supported.");
  }

  @Override
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getAttributes is not supported.");
  }

  @Override
  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return false;
  }

  @Override
  public int getResultSetHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  /**
   * Database version 3.0 agrees with the product version "v3" reported above.
   */
  @Override
  public int getDatabaseMajorVersion() throws SQLException {
    return 3;
  }

  @Override
  public int getDatabaseMinorVersion() throws SQLException {
    return 0;
  }

  @Override
  public int getJDBCMajorVersion() throws SQLException {
    return 4;
  }

  @Override
  public int getJDBCMinorVersion() throws SQLException {
    return 2;
  }

  /**
   * SQLSTATE values are reported as the SQL standard kind, such as the 08003 that the connection
   * uses when closed.
   */
  @Override
  public int getSQLStateType() throws SQLException {
    return sqlStateSQL;
  }

  @Override
  public boolean locatorsUpdateCopy() throws SQLException {
    return false;
  }

  @Override
  public boolean supportsStatementPooling() throws SQLException {
    return false;
  }

  @Override
  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return RowIdLifetime.ROWID_UNSUPPORTED;
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getSchemas is not supported.");
  }

  @Override
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return false;
  }

  @Override
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return false;
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException {
    throw new SQLFeatureNotSupportedException("getClientInfoProperties is not supported.");
  }

  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getFunctions is not supported.");
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getFunctionColumns is not supported.");
  }

  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getPseudoColumns is not supported.");
  }

  @Override
  public boolean generatedKeyAlwaysReturned() throws SQLException {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return DriverErrorHelper.unwrap(this, iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * The schema's tables (see SystemOperation.tables) whose names match the pattern, when the
   * catalog and schema are this one.
   */
  private List<String[]> tables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    // The table list is always read from the settings, but inSchema does not depend on the table.
    // A catalog other than GoogleCalendar, or a schema pattern that does not match it, gives an
    // empty list.
    ArrayList<String[]> tables = new ArrayList<String[]>();
    try {
      for (String[] table : SystemOperation.tables(connection.getSettings())) {
        if (inSchema(catalog, schemaPattern) && matches(tableNamePattern, table[0])) {
          tables.add(table);
        }
      }
    } catch (SqlException ex) {
      throw DriverErrorHelper.toSqlException(ex);
    }
    return tables;
  }

  /**
   * The procedures (NAME.RSB scripts) whose names match the pattern, by name; hidden ones are left
   * out.
   */
  private List<CalendarSchema> procedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    ArrayList<CalendarSchema> procedures = new ArrayList<CalendarSchema>();
    try {
      // File names are sorted first, so procedures come out in name order; the ".RSB" suffix test
      // is case-sensitive, and other files give no procedure.
      for (String file : Strings.sort(CalendarSchemaCatalog.getGoogleCalendar().getFileNames())) {
        // Cuts the four characters of ".RSB", so "Foo.RSB" loads the procedure "Foo".
        CalendarSchema procedure = file.endsWith(".RSB") ? CalendarSchema.procedure(file.substring(0, file.length() - 4)) : null;
        // A procedure whose "other:ishidden" attribute is true is left out; a missing attribute
        // counts as false.
        if (procedure != null && !Strings.parseBoolean(procedure.getMetadata().getAttribute("other:ishidden"), false)
            && inSchema(catalog, schemaPattern) && matches(procedureNamePattern, procedure.getMetadata().getTableName())) {
          procedures.add(procedure);
        }
      }
    } catch (SqlException ex) {
      throw DriverErrorHelper.toSqlException(ex);
    }
    return procedures;
  }

  /**
   * A null catalog matches, or else the catalog must equal GoogleCalendar ignoring case; the
   * schema pattern goes through matches, so null, "%" or "google%" all pass.
   */
  private static boolean inSchema(String catalog, String schemaPattern) {
    return (catalog == null || catalog.equalsIgnoreCase(CATALOG)) && matches(schemaPattern, CATALOG);
  }

  /**
   * Whether a name matches a JDBC search pattern (% any text, _ any character, a backslash escapes); a
   * null pattern matches all. Letter case does not count.
   */
  private static boolean matches(String pattern, String name) {
    if (pattern == null) {
      return true;
    }
    // Each plain character is quoted so regex signs such as "." or "(" stay literal; only
    // unescaped "%" and "_" become wildcards.
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // A backslash quotes the next character. For "cal\_%" the regex is the quoted "cal", then a
      // literal "_", then ".*", so "CAL_x" matches but "calx" does not. A trailing lone backslash
      // fails the length test and is matched as itself.
      if (c == '\\' && i + 1 < pattern.length()) {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else {
        regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
      }
    }
    // DOTALL lets "%" and "_" match line breaks too, and matches() requires the whole name to fit,
    // not just a part.
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
  }

  /**
   * A result of the columns the spec names (a name with ":i" is an INTEGER, with ":s" a SMALLINT,
   * else VARCHAR) and the rows.
   */
  private static ResultSet result(String spec, List<Object[]> rows) throws SQLException {
    // Each spec entry names one column in row order. "ORDINAL_POSITION:i" becomes the INTEGER
    // column ORDINAL_POSITION, "COLUMN_TYPE:s" a SMALLINT, and "TABLE_NAME" a VARCHAR. The suffix
    // is cut off the name after its type is read.
    String[] names = spec.split(",");
    int[] types = new int[names.length];
    for (int i = 0; i < names.length; i++) {
      types[i] = names[i].endsWith(":i") ? Types.INTEGER : names[i].endsWith(":s") ? Types.SMALLINT : Types.VARCHAR;
      names[i] = names[i].split(":")[0];
    }
    try {
      // The row set is wrapped as a GoogleCalendarStatement result with no owning statement; a
      // SqlException from building it becomes an SQLException.
      return GoogleCalendarStatement.wrap(ScriptRunner.rowSet(names, types, rows), null);
    } catch (SqlException ex) {
      throw DriverErrorHelper.toSqlException(ex);
    }
  }
}
