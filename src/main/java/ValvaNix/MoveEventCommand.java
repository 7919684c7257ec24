/*
 * Moves an event to the calendar named by destination by sending a POST to the Calendar API's move
 * path, with this object as the handler of the response. handleRow gives each response row a
 * Success value of true and emits it.
 */
package ValvaNix;

import java.util.ArrayList;

/**
 * Moves an event to another calendar (MoveEvent).
 */
public class MoveEventCommand extends CalendarSqlHandler
        implements RequestHandler, ResultHandler {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws SqlException {
        initContext(requestContext);
        // The ids go into the path, so they are URL-encoded.
        String calendarId = SettingsUtil.urlEncode(connectionHelper.get("calendarId"));
        String eventId = SettingsUtil.urlEncode(connectionHelper.get("eventId"));
        String sendUpdates = connectionHelper.get("sendUpdates");

        String url = SettingsUtil.format("{0}/calendars/{1}/events/{2}/move",
                new String[]{"https://www.googleapis.com/calendar/v3", calendarId, eventId});

        ArrayList<QueryParam> parameters = new ArrayList<QueryParam>();
        // The destination is passed on as given; only sendUpdates is checked against a list.
        parameters.add(new QueryParam("destination", connectionHelper.get("destination")));
        // An empty sendUpdates is left out of the request; any other value must be all,
        // externalOnly or none, or the call fails before anything is sent.
        if (!SettingsUtil.isEmpty(sendUpdates)) {
            if (!SettingsUtil.contains(new String[]{"all", "externalOnly", "none"}, sendUpdates, true)) {
                throw ErrorFactory.create(ErrorType.SQL, 393220,
                        "Invalid value specified for [{0}] input. You must use one of the following options: {1}.",
                        new Object[]{"SendUpdates", "all, externalOnly or none"});
            }
            parameters.add(new QueryParam("sendUpdates", sendUpdates));
        }
        url += ConfigParser.formatParams(parameters, true);

        connectionHelper.set("requesttype", "POST");
        connectionHelper.set("url", url);
        // Response rows are read at /json, and each one reaches handleRow.
        connectionHelper.set("repeatElementXPath", "/json");

        try {
            context.execute(new HttpCall(), connectionHelper, this);
        } catch (SqlException e) {
            // A not-found reply becomes a data-source error that names the three ids and keeps the
            // first error's code as exception.code; other errors are rethrown unchanged.
            if (ExceptionUtil.isNotFound(e)) {
                throw ExceptionUtil.wrap(new QueryException.Builder()
                        .type(ErrorType.DATA_SOURCE)
                        .code(0)
                        .message("Not Found. Invalid CalendarId, EventId or Destination.")
                        .property("exception.code", ExceptionUtil.getErrorCode(e))
                        .build());
            }
            throw e;
        }
    }

    @Override
    public void handleRow(ResponseEntry row) throws SqlException {
        row.set("Success", "true");
        context.emitRow();
    }
}
