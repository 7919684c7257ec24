package ValvaNix;

import java.util.ArrayList;

/**
 * Creates a push-notification channel for one of four watch operations and returns the channel as
 * a row.
 */
public class SubscriptionHandler extends CalendarSqlHandler
  implements RequestHandler, MetadataSource
{
  @Override
  public String getDescription()
  {
    return "";
  }

  @Override
  public void execute(ConnectionProperties properties)
      throws SqlException
  {
    initContext(properties);

    String operation = this.connectionHelper.get("operation");
    // A missing operation becomes empty, so it falls through to the no-op branch below.
    if (SettingsUtil.isEmpty(operation))
    {
      operation = "";
    }
    String url = null;
    if (SettingsUtil.areEqual(operation, "SubscribeToAclChanges"))
    {
      String calendarId = this.connectionHelper.get("CalendarId");

      // Encoded because the id becomes a URL path segment.
      calendarId = SettingsUtil.urlEncode(calendarId);

      url = SettingsUtil.format("{0}/calendars/{1}/acl/watch", new String[] { "https://www.googleapis.com/calendar/v3", calendarId });
    }
    else if (SettingsUtil.areEqual(operation, "SubscribeToEventChanges"))
    {
      String calendarId = this.connectionHelper.get("CalendarId");

      calendarId = SettingsUtil.urlEncode(calendarId);
      String eventTypes = this.connectionHelper.get("EventTypes");

      url = SettingsUtil.format("{0}/calendars/{1}/events/watch", new String[] { "https://www.googleapis.com/calendar/v3", calendarId });

      if (!SettingsUtil.isEmpty(eventTypes))
      {
        ArrayList params = new ArrayList();
        // Each comma-separated type becomes its own eventTypes parameter. One unknown type fails
        // the call before any request is sent.
        for (String currentType : SettingsUtil.split(eventTypes, true, ","))
        {
          if (!SettingsUtil.isOneOf(new String[] { "birthday", "default", "focusTime", "fromGmail", "outOfOffice", "workingLocation" }, currentType, true))
          {
            throw ErrorFactory.formatError(ErrorType.SQL, 393220, "Invalid value specified for [{0}] input. You must use one of the following options: {1}.", new Object[] { "EventTypes", "birthday, default, focusTime, fromGmail, outOfOffice or workingLocation" });
          }

          params.add(new QueryParameter("eventTypes", currentType));
        }

        url = url + ConfigParser.toQueryString(params, true, true, false);
      }

    }
    else if (SettingsUtil.areEqual(operation, "SubscribeToCalendarListChanges"))
    {
      url = SettingsUtil.format("{0}/users/me/calendarList/watch", new String[] { "https://www.googleapis.com/calendar/v3" });
    }
    else
    {
      // Unknown operations return without a request or a row.
      if (!(SettingsUtil.areEqual(operation, "SubscribeToSettingsChanges")))
      {
        return;
      }
      url = SettingsUtil.format("{0}/users/me/settings/watch", new String[] { "https://www.googleapis.com/calendar/v3" });
    }

    // A channel id is generated when none is supplied.
    String channelId = 
      SettingsUtil.defaultIfEmpty(this.connectionHelper.get("ChannelId"), 
      SettingsUtil.newGuid());

    String channelToken = this.connectionHelper.get("ChannelToken");
    String channelTimeToLive = this.connectionHelper.get("ChannelTimeToLive");
    String channelAddress = this.connectionHelper.get("ChannelAddress");
    String channelType = 
      SettingsUtil.defaultIfEmpty(this.connectionHelper.get("ChannelType"), 
      "webhook");

    // Only these two spellings of the channel type are accepted.
    if (!SettingsUtil.isOneOf(new String[] { "web_hook", "webhook" }, channelType, true))
    {
      throw ErrorFactory.formatError(ErrorType.SQL, 393220, "Invalid value specified for [{0}] input. You must use one of the following options: {1}.", new Object[] { "ChannelType", "web_hook or webhook" });
    }

    JsonBuilder jsonBldr = new JsonBuilder();
    jsonBldr.put("/JSON/id", channelId, JsonValueType.STRING);
    jsonBldr.put("/JSON/type", channelType, JsonValueType.STRING);
    jsonBldr.put("/JSON/address", channelAddress, JsonValueType.STRING);

    // Token and TTL are left out of the body when empty; the address is always sent.
    if (!SettingsUtil.isEmpty(channelToken))
    {
      jsonBldr.put("/JSON/token", channelToken, JsonValueType.STRING);
    }
    if (!SettingsUtil.isEmpty(channelTimeToLive))
    {
      jsonBldr.put("/JSON/params/ttl", channelTimeToLive, JsonValueType.STRING);
    }

    this.connectionHelper.set("requesttype", "POST");
    this.connectionHelper.set("url", url);
    this.connectionHelper.set("postdata", jsonBldr.toString());
    this.connectionHelper.set("repeatElementXPath", "/json");
    try
    {
      this.context.fetch(new PagedJsonFetcher(), this.connectionHelper, this);
    }
    catch (SqlException se)
    {
      // Only the two operations with a CalendarId in the path turn a not-found into an invalid
      // CalendarId error.
      if ((!(ErrorHelper.isNotFound(se))) || (!(SettingsUtil.isOneOf(new String[] { "SubscribeToAclChanges", "SubscribeToEventChanges" }, operation, true))))
      {
        throw se;
      }

      throw ErrorHelper.toException(new ErrorInfo.Builder().type(ErrorType.DATA_SOURCE).code(0).message("Not Found. Invalid CalendarId.").property("exception.code", ErrorHelper.getErrorCode(se)).build());
    }
  }

  @Override
  public void handleRow(MetadataRow row)
      throws SqlException
  {
    row.set("Success", "true");

    row.set("ChannelId", row.get("id"));
    row.set("ChannelToken", row.get("token"));
    // expiration is read as milliseconds since the epoch.
    row.set("Expiration", DateFormats.parse(row.get("expiration"), "UNIXMILIS").toString());

    this.context.emitRow();
  }
}
