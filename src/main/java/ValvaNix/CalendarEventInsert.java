/*
 * Inserts a row into a calendar table. It turns the statement's column values into a JSON body and
 * query string, then sends one HTTP call. execute validates the columns first. For
 * EventsAttachments it also merges the event's stored attachments into the new values, using a
 * query on the same connection, before the request is built. The HTTP response comes back through
 * handleRow, which keeps the entry in row. execute then emits an affected-rows row, followed by a
 * row of output column values taken from that entry or, when it lacks them, from the values that
 * were sent.
 */
package ValvaNix;

import java.util.ArrayList;

public class CalendarEventInsert extends CalendarSqlHandler implements RequestHandler, ResultHandler {

    /**
     * Last response entry handed to handleRow during the HTTP call; while it stays null, execute
     * emits no rows at all.
     */
    private ResponseEntry row;
    /**
     * Set only by addAttachmentColumns; holds the EventId and FileUrl as they were before merging,
     * for the reported row.
     */
    private AttachmentColumns attachments = null;

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext properties) throws SqlException {
        this.prepareStatement(properties, StatementType.INSERT);
        ExpressionList values = this.query.getStatement().getColumns();
        // These checks run before anything is sent, so a failure here means no HTTP call is made.
        this.checkWritableColumns(values, "IsInsertable");
        this.checkRequiredColumns(values);
        // Events tables also get the read-only check; EventsAttachments instead has its values
        // merged with the stored attachments, which may add Title and MimeType items to values.
        if (Strings.parseBoolean(this.tableMetadata.getAttribute("other:isEventsTable"), false)) {
            this.checkReadOnlyColumns(values);
        } else if (Strings.equalsIgnoreCase(this.tableMetadata.getTableName(), "EventsAttachments")) {
            this.addAttachmentColumns(values);
        }

        // values must be final here, including any items added for attachments, because the body,
        // the all-day flag and the query string are all built from them.
        this.statementBuilder.addColumnValues(values);
        this.connectionHelper.set("postdata", this.statementBuilder.buildJsonBody());
        this.connectionHelper.set("alldayevent", this.statementBuilder.getAllDayValue());
        this.connectionHelper.set("url", "https://www.googleapis.com/calendar/v3" + this.statementBuilder.buildQueryString());
        // EventsAttachments is sent as PATCH carrying the merged attachment lists; every other
        // table uses POST.
        this.connectionHelper.set("requesttype", Strings.equalsIgnoreCase(this.tableMetadata.getTableName(), "EventsAttachments") ? "PATCH" : "POST");
        // Keeps a repeat element path that is already set and falls back to /json only when none
        // is.
        if (Strings.isEmpty(this.connectionHelper.get("repeatElementXPath"))) {
            this.connectionHelper.set("repeatElementXPath", "/json");
        }

        // Passes this as the result handler, so each response entry lands in handleRow and only
        // the last one is kept in row.
        this.context.execute(new HttpCall(), this.connectionHelper, this);
        // Without a response row, nothing is reported. Affected rows are committed first; the
        // column values follow in a second emitRow.
        if (this.row != null) {
            this.context.getRow().set("@affectedrows", "1");
            this.context.emitRow();
            if (Strings.equalsIgnoreCase(this.tableMetadata.getTableName(), "EventsAttachments")) {
                // For attachments only EventId and FileUrl are reported, from the copies taken
                // before merging, so FileUrl shows the new file rather than the joined list.
                this.context.getRow().set(this.attachments.eventId.getName(), this.attachments.eventId.getValue().asString(""));
                this.context.getRow().set(this.attachments.fileUrl.getName(), this.attachments.fileUrl.getValue().asString(""));
            } else {
                // Only output columns are reported; each value is looked up in the response under
                // the column's internal name if it has one, else under its column name.
                for (int index = 0; index < this.calendarTable.getColumnCount(); ++index) {
                    ColumnMetadata column = this.calendarTable.getColumnAt(index);
                    if (column.isOutput()) {
                        String columnName = column.getName();
                        String internalName = column.getAttribute("other:internalcolumnname");
                        String value;
                        if (Strings.isEmpty(internalName)) {
                            value = this.row.get(columnName);
                        } else {
                            value = this.row.get(internalName);
                        }

                        // When the response lacks the value, falls back to the value bound for
                        // that column name in the request, so a column sent in the body but not
                        // echoed back is still reported.
                        if (Strings.isEmpty(value)) {
                            ArrayList bindings = this.statementBuilder.getColumns();

                            for (int bindingIndex = 0; bindingIndex < bindings.size(); ++bindingIndex) {
                                CalendarRequestBuilder.ColumnBinding binding = (CalendarRequestBuilder.ColumnBinding) bindings.get(bindingIndex);
                                if (Strings.equalsIgnoreCase(binding.name, columnName)) {
                                    value = binding.value;
                                    break;
                                }
                            }
                        }

                        // Last fallback is a query-string parameter matching either the internal
                        // or the column name; a column still empty after all three lookups is left
                        // unset in the row.
                        if (Strings.isEmpty(value)) {
                            ArrayList params = this.statementBuilder.getParams();

                            for (int paramIndex = 0; paramIndex < params.size(); ++paramIndex) {
                                QueryParam param = (QueryParam) params.get(paramIndex);
                                if (Strings.equalsIgnoreCase(param.name, internalName) || Strings.equalsIgnoreCase(param.name, columnName)) {
                                    value = param.value;
                                    break;
                                }
                            }
                        }

                        if (!Strings.isEmpty(value)) {
                            this.context.getRow().set(columnName, value);
                        }
                    }
                }
            }

            // The second row carries the column values and is emitted even when none of them were
            // set.
            this.context.emitRow();
        }
    }

    /**
     * Expects CalendarId, EventId and FileUrl among items. Reads the event's stored attachments
     * and, if any has a URL, rewrites the FileUrl, Title and MimeType values in place to comma
     * lists of the stored entries followed by the new one. Title and MimeType columns are added
     * when no such item was given.
     */
    private void addAttachmentColumns(ExpressionList<NamedItem> items) throws SqlException {
        NamedItem calendarIdItem = null;
        NamedItem eventIdItem = null;
        NamedItem fileUrlItem = null;
        NamedItem titleItem = null;
        NamedItem mimeTypeItem = null;

        for (NamedItem item : items) {
            if (Strings.equalsIgnoreCase(item.getName(), "CalendarId")) {
                calendarIdItem = item;
            } else if (Strings.equalsIgnoreCase(item.getName(), "EventId")) {
                eventIdItem = item;
            } else if (Strings.equalsIgnoreCase(item.getName(), "FileUrl")) {
                fileUrlItem = item;
            } else if (Strings.equalsIgnoreCase(item.getName(), "Title")) {
                titleItem = item;
            } else if (Strings.equalsIgnoreCase(item.getName(), "MimeType")) {
                mimeTypeItem = item;
            }
        }

        this.attachments = new AttachmentColumns();
        // Clones are taken before the values are rewritten below, so attachments keeps the
        // caller's own EventId and FileUrl.
        this.attachments.eventId = new ColumnReference(eventIdItem.getName(), new LiteralExpression((ValueDefinition) eventIdItem.getValue().clone()));
        this.attachments.fileUrl = new ColumnReference(fileUrlItem.getName(), new LiteralExpression((ValueDefinition) fileUrlItem.getValue().clone()));
        String calendarId = calendarIdItem.getValue().asString("1");
        String eventId = eventIdItem.getValue().asString("1");
        // Both ids sit inside quoted literals, so each goes through escapeLiteral before it is
        // substituted into {0} and {1}.
        String sql = "SELECT [FileUrl], [Title], [MimeType] FROM [EventsAttachments] WHERE [CalendarId] = '{0}' AND [EventId] = '{1}'";
        sql = Strings.format(sql, new String[]{escapeLiteral(calendarId), escapeLiteral(eventId)});
        ResponseEntry[] entries = QueryRunner.query(sql, this.connection);
        // An event with no stored attachments leaves every item exactly as given.
        if (entries.length == 0) {
            return;
        }

        StringBuilder urls = new StringBuilder();
        StringBuilder titles = new StringBuilder();
        StringBuilder mimeTypes = new StringBuilder();
        boolean first = true;

        // Entries without a FileUrl are skipped whole, so the three lists stay aligned item for
        // item: stored rows (a, T, m) and (b, no title, no type) give urls "a,b", titles "T," and
        // types "m,".
        for (ResponseEntry entry : entries) {
            String fileUrl = entry.get("FileUrl");
            // A missing title or type is kept as an empty item, not as the text "null".
            String title = Strings.isEmpty(entry.get("Title")) ? "" : entry.get("Title");
            String mimeType = Strings.isEmpty(entry.get("MimeType")) ? "" : entry.get("MimeType");
            if (!Strings.isEmpty(fileUrl)) {
                if (first) {
                    urls.append(fileUrl);
                    titles.append(title);
                    mimeTypes.append(mimeType);
                    first = false;
                } else {
                    urls.append(",").append(fileUrl);
                    titles.append(",").append(title);
                    mimeTypes.append(",").append(mimeType);
                }
            }
        }

        // The new attachment goes last; continuing the example with new URL c, FileUrl becomes
        // "a,b,c".
        if (!Strings.isEmpty(urls.toString())) {
            urls.append(",").append(fileUrlItem.getValue().asString("1"));
            ValueDefinition value = new ValueDefinition(fileUrlItem.getValue().getType(), urls.toString(), null, fileUrlItem.getValue().getFormat());
            ((LiteralExpression) fileUrlItem.getExpression()).setValue(value);
            // With a Title item, the new title is appended after the stored ones. Without one, a
            // Title column holding only the stored titles is added, unless splitting them on
            // commas gives no parts. MimeType below follows the same rule.
            if (titleItem != null) {
                titles.append(",").append(titleItem.getValue().asString("1"));
                value = new ValueDefinition(titleItem.getValue().getType(), titles.toString(), null, titleItem.getValue().getFormat());
                ((LiteralExpression) titleItem.getExpression()).setValue(value);
            } else if (Strings.split(titles.toString(), true, ",").length != 0) {
                ColumnMetadata titleColumn = this.calendarTable.getColumn("Title");
                value = new ValueDefinition(titleColumn.getDataType(), titles.toString(), null, null);
                items.add(new ColumnReference(titleColumn.getName(), new LiteralExpression(value)));
            }

            if (mimeTypeItem != null) {
                mimeTypes.append(",").append(mimeTypeItem.getValue().asString("1"));
                value = new ValueDefinition(mimeTypeItem.getValue().getType(), mimeTypes.toString(), null, mimeTypeItem.getValue().getFormat());
                ((LiteralExpression) mimeTypeItem.getExpression()).setValue(value);
            } else if (Strings.split(mimeTypes.toString(), true, ",").length != 0) {
                ColumnMetadata mimeTypeColumn = this.calendarTable.getColumn("MimeType");
                value = new ValueDefinition(mimeTypeColumn.getDataType(), mimeTypes.toString(), null, null);
                items.add(new ColumnReference(mimeTypeColumn.getName(), new LiteralExpression(value)));
            }
        }

    }

    // Doubles single quotes so a value cannot leave its quoted SQL literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Collects every column whose info:required attribute parses as true and whose name matches no
     * item (compared ignoring case), and reports them all in one error listing the names joined by
     * ", ".
     */
    private void checkRequiredColumns(ExpressionList<NamedItem> items) throws SqlException {
        StringBuilder missing = new StringBuilder();

        for (int index = 0; index < this.calendarTable.getColumnCount(); ++index) {
            ColumnMetadata column = this.calendarTable.getColumnAt(index);
            if (Strings.parseBoolean(column.getAttribute("info:required"), false)) {
                boolean found = false;

                for (int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
                    if (Strings.equalsIgnoreCase(items.get(itemIndex).getName(), column.getName())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    missing.append(column.getName()).append(", ");
                }
            }
        }

        if (missing.length() > 0) {
            String columns = missing.toString();
            // Drops the trailing ", " left by the last append.
            columns = columns.substring(0, columns.length() - 2);
            throw ErrorFactory.create(ErrorType.SQL, 393218, "The following columns are required when inserting into {0} table, but were not found: {1}.", new Object[]{this.tableMetadata.getTableName(), columns});
        }
    }

    /**
     * Called for each response entry; each call replaces the previous one, so only the last is
     * kept.
     */
    @Override
    public void handleRow(ResponseEntry entry) throws SqlException {
        this.row = entry;
    }

}
