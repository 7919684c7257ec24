/*
 * Emits column metadata rows for the table named in the request. If the name is "AllCalendars", or
 * the table's other:isEventsTable attribute parses true, each data column and each input of the
 * EventsInternal schema becomes one row. Each row is written as named values into the request
 * context, then emitted. Other tables produce no rows.
 */
package ValvaNix;

import java.util.ArrayList;
import java.util.Arrays;

public class MetadataTableColumns
extends CalendarSqlHandler implements ResultHandler {
    private String tableName;
    private String schemaName;
    private String catalogName;
    private boolean allCalendars = false;

    @Override
    public String getName() {
        return null;
    }

    /**
     * initContext runs first because it sets the context and connection fields read right after;
     * schema and catalog come from the connection, not the request.
     */
    @Override
    public void execute(RequestContext context) throws SqlException {
        this.initContext(context);
        this.tableName = context.getParam("tablename");
        this.schemaName = this.connection.getSchema();
        this.catalogName = this.connection.getCatalog();
        this.allCalendars = Strings.equalsIgnoreCase(this.tableName, "AllCalendars");
        this.addEventColumns();
    }

    private void addEventColumns() throws SqlException {
        // Table metadata is fetched only when the name is not "AllCalendars"; any exception while
        // loading the schema or emitting rows is dropped, leaving only the rows already emitted.
        if (this.allCalendars || Strings.parseBoolean(CalendarSchema.getTableMetadata(this.context, this.tableName, true).getAttribute("other:isEventsTable"), false)) {
            try {
                TableSchema internal = CalendarSchema.getTable(this.connection, "EventsInternal");
                ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(Arrays.asList(internal.getColumns()));
                // Data and input columns are listed. Input columns are reported as pseudo columns.
                columns.addAll(internal.getInputs());
                for (ColumnMetadata column : columns) {
                    this.addColumnDefinition(column);
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Boolean attributes that are missing or unparsable are reported as "false". calendarid is
     * forced to be a key for AllCalendars. Each attribute matching other:* is copied under its own
     * name before the row is emitted.
     */
    private void addColumnDefinition(ColumnMetadata column) throws SqlException {
        String columnName = column.getName();
        this.context.setValue("ColumnName", columnName);
        this.context.setValue("TableName", this.tableName);
        this.context.setValue("BaseSchemaName", this.schemaName);
        this.context.setValue("BaseCatalogName", this.catalogName);
        if (this.allCalendars && Strings.equalsIgnoreCase(columnName, "calendarid")) {
            this.context.setValue("IsKey", "true");
        } else {
            this.context.setValue("IsKey", Strings.parseBoolean(column.getAttribute("key"), false) + "");
        }
        this.context.setValue("IsReadOnly", Strings.parseBoolean(column.getAttribute("readonly"), false) + "");
        this.context.setValue("IsRequired", Strings.parseBoolean(column.getAttribute("required"), false) + "");
        this.context.setValue("SystemDataType", Strings.defaultIfEmpty(column.getAttribute("xs:type"), "string"));
        this.context.setValue("IsPseudoColumn", column.isInput() + "");
        this.context.setValue("IsNullable", Strings.parseBoolean(column.getAttribute("isnullable"), false) + "");
        this.context.setValue("IsStandardColumn", "true");
        this.context.setValue("Description", Strings.defaultIfEmpty(column.getAttribute("desc"), ""));
        this.context.setValue("values", column.getAttribute("values"));
        // ColumnSize is written only when the attribute has a value.
        if (!Strings.isEmpty(column.getAttribute("columnsize"))) {
            this.context.setValue("ColumnSize", column.getAttribute("columnsize"));
        }
        for (String other : column.getAttributeNames("other:*")) {
            this.context.setValue(other, column.getAttribute(other));
        }
        this.context.emitRow();
    }
}
