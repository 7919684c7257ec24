package ValvaNix;

/**
 * Stops the notifications of a channel that a SubscribeTo...Changes procedure started
 * (StopWatchingResources).
 */
public class StopWatchingResourcesCommand extends CalendarSqlHandler
        implements RequestHandler, ResultHandler {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws SqlException {
        initContext(requestContext);
        JsonBuilder body = new JsonBuilder();
        // The channel to stop is named by the ChannelId and ResourceId values of connectionHelper;
        // both go in the body as JSON strings.
        body.add("/JSON/id", connectionHelper.get("ChannelId"), JsonValueType.STRING);
        body.add("/JSON/resourceId", connectionHelper.get("ResourceId"), JsonValueType.STRING);

        connectionHelper.set("requesttype", "POST");
        connectionHelper.set("url", "https://www.googleapis.com/calendar/v3/channels/stop");
        connectionHelper.set("postdata", body.toString());
        connectionHelper.set("repeatElementXPath", "/json");

        // The service answers with no content, so the row is reported once the request succeeds.
        context.execute(new HttpCall(), connectionHelper, this);
        // A fresh row is made for the single Success row, so no value of an earlier row carries
        // over.
        context.getContext().setRow(context.getContext().createRow());
        context.getRow().set("Success", "true");
        context.emitRow();
    }

    /**
     * Nothing is read from the answer's entries.
     */
    @Override
    public void handleRow(ResponseEntry row) throws SqlException {
    }
}
