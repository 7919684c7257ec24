/*
 * Creates calendar change-notification channels. execute picks a watch URL for one of four
 * subscription operations and validates the event types and channel type. It then POSTs a JSON
 * channel description through context.execute with HttpCall, using this handler as the row
 * receiver. handleRow reshapes each response row into Success, ChannelId, ChannelToken and
 * Expiration before emitting it. An unrecognized or missing operation returns without sending any
 * request.
 */
package ValvaNix;

import java.util.ArrayList;

public class SubscriptionHandler extends CalendarSqlHandler
  implements RequestHandler, ResultHandler
{
  @Override
  public String getName()
  {
    return "";
  }

  @Override
  public void execute(RequestContext properties)
      throws SqlException
  {
    initContext(properties);

    String operation = this.connectionHelper.get("operation");
    // A missing operation becomes an empty string, which matches no branch and ends at the early
    // return.
    if (SettingsUtil.isEmpty(operation))
    {
      operation = "";
    }
    String url = null;
    if (SettingsUtil.areEqual(operation, "SubscribeToAclChanges"))
    {
      String calendarId = this.connectionHelper.get("CalendarId");

      // The calendar id is URL-encoded before it goes into the path.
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
        // EventTypes is split on commas and each value must be one of the six listed types. Each
        // value becomes its own eventTypes query parameter, so "default,focusTime" adds two.
        for (String currentType : SettingsUtil.split(eventTypes, true, ","))
        {
          if (!SettingsUtil.contains(new String[] { "birthday", "default", "focusTime", "fromGmail", "outOfOffice", "workingLocation" }, currentType, true))
          {
            throw ErrorFactory.create(ErrorType.SQL, 393220, "Invalid value specified for [{0}] input. You must use one of the following options: {1}.", new Object[] { "EventTypes", "birthday, default, focusTime, fromGmail, outOfOffice or workingLocation" });
          }

          params.add(new QueryParam("eventTypes", currentType));
        }

        url = url + ConfigParser.formatParams(params, true);
      }

    }
    else if (SettingsUtil.areEqual(operation, "SubscribeToCalendarListChanges"))
    {
      url = SettingsUtil.format("{0}/users/me/calendarList/watch", new String[] { "https://www.googleapis.com/calendar/v3" });
    }
    else
    {
      if (!(SettingsUtil.areEqual(operation, "SubscribeToSettingsChanges")))
      {
        return;
      }
      url = SettingsUtil.format("{0}/users/me/settings/watch", new String[] { "https://www.googleapis.com/calendar/v3" });
    }

    // A new GUID is used when no ChannelId is given.
    String channelId = 
      SettingsUtil.defaultIfEmpty(this.connectionHelper.get("ChannelId"), 
      SettingsUtil.newGuid());

    String channelToken = this.connectionHelper.get("ChannelToken");
    String channelTimeToLive = this.connectionHelper.get("ChannelTimeToLive");
    String channelAddress = this.connectionHelper.get("ChannelAddress");
    // The channel type defaults to webhook; only web_hook and webhook are accepted.
    String channelType = 
      SettingsUtil.defaultIfEmpty(this.connectionHelper.get("ChannelType"), 
      "webhook");

    if (!SettingsUtil.contains(new String[] { "web_hook", "webhook" }, channelType, true))
    {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "Invalid value specified for [{0}] input. You must use one of the following options: {1}.", new Object[] { "ChannelType", "web_hook or webhook" });
    }

    JsonBuilder jsonBldr = new JsonBuilder();
    jsonBldr.add("/JSON/id", channelId, JsonValueType.STRING);
    jsonBldr.add("/JSON/type", channelType, JsonValueType.STRING);
    jsonBldr.add("/JSON/address", channelAddress, JsonValueType.STRING);

    // The token and the ttl parameter go into the body only when they were supplied.
    if (!SettingsUtil.isEmpty(channelToken))
    {
      jsonBldr.add("/JSON/token", channelToken, JsonValueType.STRING);
    }
    if (!SettingsUtil.isEmpty(channelTimeToLive))
    {
      jsonBldr.add("/JSON/params/ttl", channelTimeToLive, JsonValueType.STRING);
    }

    this.connectionHelper.set("requesttype", "POST");
    this.connectionHelper.set("url", url);
    this.connectionHelper.set("postdata", jsonBldr.toString());
    this.connectionHelper.set("repeatElementXPath", "/json");
    try
    {
      this.context.execute(new HttpCall(), this.connectionHelper, this);
    }
    catch (SqlException se)
    {
      // Only a not-found error on an ACL or event subscription is replaced with the
      // invalid-CalendarId message, which keeps the original error code as a property. Every other
      // error is rethrown.
      if ((!(ExceptionUtil.isNotFound(se))) || (!(SettingsUtil.contains(new String[] { "SubscribeToAclChanges", "SubscribeToEventChanges" }, operation, true))))
      {
        throw se;
      }

      throw ExceptionUtil.wrap(new QueryException.Builder().type(ErrorType.DATA_SOURCE).code(0).message("Not Found. Invalid CalendarId.").property("exception.code", ExceptionUtil.getErrorCode(se)).build());
    }
  }

  @Override
  public void handleRow(ResponseEntry row)
      throws SqlException
  {
    row.set("Success", "true");

    row.set("ChannelId", row.get("id"));
    row.set("ChannelToken", row.get("token"));
    // The expiration is read as milliseconds since the epoch and stored as text.
    row.set("Expiration", DateFormats.parse(row.get("expiration"), "UNIXMILIS").toString());

    this.context.emitRow();
  }
}
