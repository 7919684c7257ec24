/*
 * Sends a DELETE for the prepared statement and then emits one row with @affectedrows set to "1".
 * For the EventsAttachments table, the delete becomes a PATCH of the event instead. In that case
 * removeAttachment looks up the event's current attachments, drops the one whose FileUrl matches
 * the bound value and rewrites the bindings with the rest. When that lookup finds no rows or no
 * match, execute returns without sending a request or emitting a row.
 */
package ValvaNix;

import java.util.ArrayList;

public class DeleteEventCommand extends CalendarSqlHandler
    implements RequestHandler, ResultHandler {
  @Override
  public String getName() {
    return "";
  }

  private HttpCall fetcher = new HttpCall();

  @Override
  public void execute(RequestContext requestContext)
      throws SqlException {
    String method = "DELETE";

    prepareStatement(requestContext, StatementType.DELETE);
    String objName = tableMetadata.getTableName();

    // The table name is compared without regard to case.
    if (SettingsUtil.equalsIgnoreCase(objName, "EventsAttachments")) {
      if (!removeAttachment(statementBuilder.getColumns(), statementBuilder.getParams())) {
        return;
      }

      // Removing an attachment is done by patching the event with the remaining ones.
      statementBuilder.addParam(new QueryParam("supportsAttachments", "true"));
      // The JSON body is built only after removeAttachment has rewritten the bindings and
      // supportsAttachments has been added.
      connectionHelper.set("postdata", statementBuilder.buildJsonBody());
      method = "PATCH";
    }

    // The query string is built after the attachment branch, so a parameter added there is already
    // in the builder.
    String url = "https://www.googleapis.com/calendar/v3" + statementBuilder.buildQueryString();

    connectionHelper.set("url", url);
    connectionHelper.set("requesttype", method);
    // This object is passed as the result handler, and handleRow ignores every response row.
    requestContext.execute(fetcher, connectionHelper, this);

    // The affected-row count is the constant "1" and is not taken from the response.
    context.getContext().setRow(context.getContext().createRow());
    context.getRow().set("@affectedrows", "1");
    context.emitRow();
  }

  @Override
  public void handleRow(ResponseEntry iRow) throws SqlException {

  }

  /**
   * Returns false when the lookup has no rows or no row's FileUrl matches. Otherwise it sets the
   * FileUrl binding to the remaining URLs joined by commas and may add Title and MimeType bindings
   * in the same order. Example: attachments a, b and c with bound FileUrl b give FileUrl "a,c".
   */
  private boolean removeAttachment(ArrayList<CalendarRequestBuilder.ColumnBinding> columnLs, ArrayList<QueryParam> args)
      throws SqlException {
    CalendarRequestBuilder.ColumnBinding columnToBeSet = null;
    QueryParam calendarId = null;
    QueryParam eventId = null;

    // When several bindings are named FileUrl, the last one wins; the same holds for calendarId
    // and eventId below.
    for (CalendarRequestBuilder.ColumnBinding binding : columnLs) {
      if (SettingsUtil.equalsIgnoreCase(binding.column.getName(), "FileUrl")) {
        columnToBeSet = binding;
      }
    }

    for (QueryParam param : args) {
      if (SettingsUtil.equalsIgnoreCase(param.name, "calendarId")) {
        calendarId = param;
      } else if (SettingsUtil.equalsIgnoreCase(param.name, "eventId")) {
        eventId = param;
      }
    }

    String query = SettingsUtil.format("SELECT [FileUrl], [Title], [MimeType]"
            + " FROM [EventsAttachments]"
            + " WHERE [CalendarId] = '{0}' AND [EventId] = '{1}'",
        new String[] { escapeLiteral(calendarId.value), escapeLiteral(eventId.value) });

    ResponseEntry[] rows = QueryRunner.query(query, connection);

    if (rows.length == 0) {
      return false;
    }

    // Collect every attachment except the first one matching the file url.
    boolean found = false;
    boolean isFirst = true;
    StringBuilder sbFileUrl = new StringBuilder();
    StringBuilder sbTitle = new StringBuilder();
    StringBuilder sbMimeType = new StringBuilder();
    for (ResponseEntry row : rows) {
      String fileUrl = row.get("FileUrl");
      // A missing title or type is kept as an empty item, not as the text "null".
      String mimeType = Strings.isEmpty(row.get("MimeType")) ? "" : row.get("MimeType");
      String title = Strings.isEmpty(row.get("Title")) ? "" : row.get("Title");

      // Only the first matching row is skipped, and the match ignores case. With attachments a, b,
      // b and bound b, the result keeps a, b.
      if (!found && SettingsUtil.equalsIgnoreCase(fileUrl, columnToBeSet.value)) {
        found = true;
        continue;
      }

      // isFirst, not the builder length, decides the separator, so all three lists keep equal item
      // counts even when the first value is empty.
      if (isFirst) {
        isFirst = false;
        sbFileUrl.append(fileUrl);
        sbTitle.append(title);
        sbMimeType.append(mimeType);
      } else {
        sbFileUrl.append(",").append(fileUrl);
        sbTitle.append(",").append(title);
        sbMimeType.append(",").append(mimeType);
      }
    }

    if (!found) {
      return false;
    }

    // FileUrl is overwritten even when nothing remains. An empty list is then the whole update,
    // and no Title or MimeType binding is added.
    columnToBeSet.value = sbFileUrl.toString();
    if (SettingsUtil.isEmpty(sbFileUrl.toString())) {
      return true;
    }

    // A Title binding is added only when splitting the joined titles on commas yields at least one
    // item.
    if (SettingsUtil.split(sbTitle.toString(), true, ",").length != 0) {
      ColumnMetadata cm = ConfigParser.findColumn("EventsAttachments", "Title", calendarTable);
      columnLs.add(new CalendarRequestBuilder.ColumnBinding(cm.getName(), sbTitle.toString(), cm));
    }

    if (SettingsUtil.split(sbMimeType.toString(), true, ",").length != 0) {
      ColumnMetadata cm = ConfigParser.findColumn("EventsAttachments", "MimeType", calendarTable);
      columnLs.add(new CalendarRequestBuilder.ColumnBinding(cm.getName(), sbMimeType.toString(), cm));
    }
    return true;
  }

  // Doubles single quotes so a value stays inside its quoted SQL literal.
  private static String escapeLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
