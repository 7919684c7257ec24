/*
 * Creates an event from free text through the calendar quickAdd endpoint. It reads the calendar
 * id, the summary and an optional sendUpdates value from connectionHelper, builds the POST URL
 * with query parameters and sends it. Each response row is marked successful, gets its event id
 * and is emitted.
 */
package ValvaNix;

import java.util.ArrayList;

public class QuickAddEventCommand extends CalendarSqlHandler
        implements RequestHandler, ResultHandler {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws SqlException {
        initContext(requestContext);
        // The calendar id is URL-encoded because it is placed in a path segment; the summary is
        // passed as the text parameter instead.
        String calendarId = SettingsUtil.urlEncode(connectionHelper.get("calendarId"));
        String summary = connectionHelper.get("summary");
        String sendUpdates = connectionHelper.get("sendUpdates");

        String url = SettingsUtil.format("{0}/calendars/{1}/events/quickAdd",
                new String[]{"https://www.googleapis.com/calendar/v3", calendarId});

        ArrayList<QueryParam> parameters = new ArrayList<QueryParam>();
        parameters.add(new QueryParam("text", summary));

        // An empty sendUpdates is left out. Any other value must be all, externalOnly or none,
        // otherwise error 393220 is raised before any request is sent.
        if (!SettingsUtil.isEmpty(sendUpdates)) {
            if (!SettingsUtil.contains(new String[]{"all", "externalOnly", "none"}, sendUpdates, true)) {
                throw ErrorFactory.create(ErrorType.SQL,
                        393220,
                        "Invalid value specified for [{0}] input. " +
                                "You must use one of the following options: {1}.",
                        new Object[]{"SendUpdates", "all, externalOnly or none"});
            }

            parameters.add(new QueryParam("sendUpdates", sendUpdates));
        }

        url += ConfigParser.formatParams(parameters, true);

        connectionHelper.set("requesttype", "POST");
        connectionHelper.set("url", url);
        connectionHelper.set("repeatElementXPath", "/json");

        try {
            context.execute(new HttpCall(), connectionHelper, this);
        } catch (SqlException e) {
            if (ExceptionUtil.isNotFound(e)) {
                throw ExceptionUtil.wrap(new QueryException.Builder()
                        .type(ErrorType.DATA_SOURCE)
                        .code(0)
                        .message("Not Found. Invalid CalendarId.")
                        .property("exception.code", ExceptionUtil.getErrorCode(e))
                        .build());
            }
            throw e;
        }
    }

    /**
     * Each response row gets Success "true" and an EventId copied from its id field before it is
     * emitted.
     */
    @Override
    public void handleRow(ResponseEntry row) throws SqlException {
        row.set("Success", "true");

        row.set("EventId", row.get("id"));

        context.emitRow();
    }
}
