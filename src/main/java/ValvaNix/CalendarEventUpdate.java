package ValvaNix;

/**
 * Updates an event, a calendar or an access control rule by its Id through the Calendar API, with
 * a PATCH of the columns the statement sets. The updated row is reported as the result.
 */
public class CalendarEventUpdate extends CalendarSqlHandler implements RequestHandler, ResultHandler {

    private ResponseEntry row;

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext context) throws SqlException {
        this.prepareStatement(context, StatementType.UPDATE);
        ExpressionList<NamedItem> values = this.query.getStatement().getColumns();
        this.checkWritableColumns(values, "IsUpdateable");
        // Only the tables CalendarSchema backs with EventsInternal carry this attribute. Other
        // tables read it as absent, which means false.
        if (Strings.parseBoolean(this.tableMetadata.getAttribute("other:isEventsTable"), false)) {
            this.checkReadOnlyColumns(values);
        }

        this.statementBuilder.addColumnValues(values);
        this.connectionHelper.set("postdata", this.statementBuilder.buildJsonBody());
        this.connectionHelper.set("url", "https://www.googleapis.com/calendar/v3" + this.statementBuilder.buildQueryString());
        this.connectionHelper.set("requesttype", "PATCH");
        // A repeat XPath that is already set is kept; only an empty one gets /json.
        if (Strings.isEmpty(this.connectionHelper.get("repeatElementXPath"))) {
            this.connectionHelper.set("repeatElementXPath", "/json");
        }

        this.context.execute(new HttpCall(), this.connectionHelper, this);
        // With no row from the call, no row and no affected count are emitted.
        if (this.row != null) {
            this.context.getRow().set("@affectedrows", "1");
            this.context.emitRow();
        }
    }

    @Override
    public void handleRow(ResponseEntry entry) throws SqlException {
        // Each entry replaces the one before it, so only the last is kept.
        this.row = entry;
    }
}
