package ValvaNix;

/**
 * Supplies column metadata for an events table. The columns come from the internal events script.
 */
public class MetadataTableColumns
extends CalendarSqlHandler implements MetadataSource {
    private String tableName;
    private String schemaName;
    private String catalogName;
    private boolean allCalendars = false;

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void loadFromDefinition(RequestContext context) throws ServiceError {
        this.initContext(context);
        this.tableName = context.getParameter("tablename");
        this.schemaName = this.connection.getSchema();
        this.catalogName = this.connection.getCatalog();
        // AllCalendars always gets the event columns, with calendarid marked as the key.
        this.allCalendars = Strings.equalsIgnoreCase(this.tableName, "AllCalendars");
        this.addEventColumns();
    }

    private void addEventColumns() throws ServiceError {
        // Any failure while loading the script is ignored, which leaves no rows.
        if (this.allCalendars || Strings.toBoolean(ConfigParser.parseTable(this.context, this.tableName, true).getAttribute("other:isEventsTable"), false)) {
            try {
                MetadataTable internal = new MetadataTable(this.connection, null);
                for (ResponseEntry column : internal.getColumns(internal.loadScript("EventsInternal.rsd"))) {
                    String type = column.getAttribute("info:type");
                    // Only data and input columns are listed. Input columns are reported as pseudo
                    // columns.
                    if (type == null || !type.equalsIgnoreCase("data") && !type.equalsIgnoreCase("input")) continue;
                    this.addColumnDefinition(column);
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Fills context fields for one column and then adds one row. Boolean fields default to false
     * and are stored as the strings true or false.
     */
    private void addColumnDefinition(ResponseEntry column) throws ServiceError {
        String columnName = column.getAttribute("info:name");
        this.context.set("ColumnName", columnName);
        this.context.set("TableName", this.tableName);
        this.context.set("BaseSchemaName", this.schemaName);
        this.context.set("BaseCatalogName", this.catalogName);
        if (this.allCalendars && Strings.equalsIgnoreCase(columnName, "calendarid")) {
            this.context.set("IsKey", "true");
        } else {
            this.context.set("IsKey", Strings.parseBoolean(column.getAttribute("info:iskey"), false) + "");
        }
        this.context.set("IsReadOnly", Strings.parseBoolean(column.getAttribute("info:isreadonly"), false) + "");
        this.context.set("IsRequired", Strings.parseBoolean(column.getAttribute("info:required"), false) + "");
        this.context.set("DataTypeName", Strings.valueOrDefault(column.getAttribute("info:datatype"), "string"));
        this.context.set("IsPseudoColumn", Strings.equalsIgnoreCase(column.getAttribute("info:type"), "input") + "");
        this.context.set("IsNullable", Strings.parseBoolean(column.getAttribute("info:isnullable"), false) + "");
        this.context.set("IsStandardColumn", "true");
        this.context.set("Description", Strings.valueOrDefault(column.getAttribute("info:description"), ""));
        this.context.set("values", column.getAttribute("info:values"));
        if (!Strings.isNullOrEmpty(column.getAttribute("info:columnsize"))) {
            this.context.set("ColumnSize", column.getAttribute("info:columnsize"));
        }
        // Copied last, so other: attributes can override the fields set above.
        for (String other : column.getAttributeNames("other:*")) {
            this.context.set(other, column.getAttribute(other));
        }
        this.context.addRow();
    }
}
