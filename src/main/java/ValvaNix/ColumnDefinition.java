package ValvaNix;

/**
 * A table the statement reads (a service table, or a derived table over a query) or a column of
 * one, with its table and java.sql.Types type.
 */
public class ColumnDefinition extends NamedItem {
  private final String alias;
  private final String tableName;
  private final int dataType;
  private final ColumnProperties subquery;

  public ColumnDefinition(String name, String alias, String tableName, int dataType, ColumnProperties subquery) {
    // No expression is passed to NamedItem.
    super(name, null);
    this.alias = alias;
    this.tableName = tableName;
    this.dataType = dataType;
    this.subquery = subquery;
  }

  @Override
  public String getAlias() {
    return alias;
  }

  /**
   * A column's table; for a derived table, the table its query reads.
   */
  public String getTableName() {
    return tableName;
  }

  public int getDataType() {
    return dataType;
  }

  public boolean isSubquery() {
    // A column or table is a derived table only when built with a query.
    return subquery != null;
  }

  public ColumnProperties getSubquery() {
    return subquery;
  }

  /**
   * Starts a derived table with the name it is read under.
   */
  public static Builder named(String name) {
    return new Builder(name);
  }

  public static class Builder {
    private final String name;
    private ColumnProperties query;
    private String source;

    private Builder(String name) {
      this.name = name;
    }

    public Builder withQuery(ColumnProperties query) {
      this.query = query;
      return this;
    }

    public Builder withSource(String source) {
      this.source = source;
      return this;
    }

    public ColumnDefinition build() {
      // A derived table has no alias and type java.sql.Types.NULL, and its source becomes its
      // table name.
      return new ColumnDefinition(name, null, source, java.sql.Types.NULL, query);
    }
  }
}
