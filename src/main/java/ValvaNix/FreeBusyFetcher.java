/*
 * Queries the Google Calendar freeBusy endpoint for a time window and a comma-separated list of
 * calendar or group ids, then emits one row per busy interval. execute reads the parameters from
 * connectionHelper, builds the JSON body, configures a POST and runs an HttpCall through context.
 * It then parses the response body and walks each requested id's busy array. Rows are emitted
 * through context after the call returns, not through handleRow.
 */
package ValvaNix;

public class FreeBusyFetcher extends CalendarSqlHandler implements RequestHandler, ResultHandler {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws SqlException {
        initContext(requestContext);

        final String timeMin = DateFormats.parse(connectionHelper.get("TimeMin")).toString();
        final String timeMax = DateFormats.parse(connectionHelper.get("timeMax")).toString();
        final String entityIds = connectionHelper.get("entityIds");
        final String calendarExpansionMax = connectionHelper.get("calendarExpansionMax");
        final String groupExpansionMax = connectionHelper.get("groupExpansionMax");

        JsonBuilder jsonBuilder = new JsonBuilder();
        jsonBuilder.add("/JSON/timeMin", timeMin, JsonValueType.STRING);
        jsonBuilder.add("/JSON/timeMax", timeMax, JsonValueType.STRING);
        // Expansion limits are clamped to 50 calendars and 100 group members
        if (!Strings.isEmpty(calendarExpansionMax) && Strings.parseInt(calendarExpansionMax) > 0) {
            // Zero or negative values omit the field, and the original string is sent when in
            // range: "75" sends 50, "20" sends 20.
            jsonBuilder.add("/JSON/calendarExpansionMax", (Strings.parseInt(calendarExpansionMax) > 50 ? "50" : calendarExpansionMax), JsonValueType.NUMBER);
        }
        if (!Strings.isEmpty(groupExpansionMax) && Strings.parseInt(groupExpansionMax) > 0) {
            jsonBuilder.add("/JSON/groupExpansionMax", (Strings.parseInt(groupExpansionMax) > 100 ? "100" : groupExpansionMax), JsonValueType.NUMBER);
        }

        // Counts only the non-blank ids, so item indices stay contiguous: "a, ,b" yields
        // items[0]=a and items[1]=b.
        int itemI = 0;
        // Stays null when no ids are given, which makes collectBusyTimes return without emitting
        // rows.
        String[] ids = null;
        if (!Strings.isEmpty(entityIds)) {
            ids = Strings.split(entityIds, ",");
            if (ids != null) {
                for (String id : ids) {
                    if (!Strings.isEmpty(id)) {
                        jsonBuilder.add("/JSON/items[" + itemI + "]/id", id.trim(), JsonValueType.STRING);
                        itemI++;
                    }
                }
            }
        }

        connectionHelper.set("requesttype", "POST");
        connectionHelper.set("url", "https://www.googleapis.com/calendar/v3/freeBusy");
        connectionHelper.set("postdata", jsonBuilder.toString());
        connectionHelper.set("ContentType", "application/json");

        HttpCall httpCall = new HttpCall();
        // This handler is passed for the response, but handleRow does nothing, so all rows come
        // from collectBusyTimes below.
        context.execute(httpCall, connectionHelper, this);

        collectBusyTimes(httpCall.getResponseBody().getText(), ids);
    }

    @Override
    public void handleRow(ResponseEntry responseEntry) throws SqlException {
    }

    private void collectBusyTimes(String jsonString, String[] entityIds) throws SqlException {
        if (entityIds == null || entityIds.length == 0) return;

        XmlDocument doc = createJsonParser(jsonString);
        for (String entityId : entityIds) {
            // The ids were sent trimmed, so they are looked up trimmed.
            entityId = entityId.trim();
            String xpath;
            // Calendars are checked before groups, and an id found in neither is skipped and
            // yields no rows.
            if (doc.hasXPath(Strings.format("/json/calendars/{0}/busy", entityId))) {
                xpath = Strings.format("/json/calendars/{0}/busy", entityId);
                // Positions the document on the busy array, which writeBusyIntervals relies on
                // because it reads its loop bound from the current node.
                doc.setXPath(xpath);
            } else if (doc.hasXPath(Strings.format("/json/groups/{0}/busy", entityId))) {
                xpath = Strings.format("/json/groups/{0}/busy", entityId);
                doc.setXPath(xpath);
            } else {
                continue;
            }
            writeBusyIntervals(entityId, doc, xpath);
        }
    }

    private void writeBusyIntervals(String entityId, XmlDocument doc, String xpath) throws SqlException {
        // itemMax is read once before the loop, because the setXPath calls inside move the current
        // node away from the array.
        for (int itemI = 0, itemMax = doc.getChildCount(); itemI < itemMax; itemI++) {
            ResponseEntry responseEntry = new ResponseEntry();
            responseEntry.put("EntityId", entityId);
            // The index is zero-based to match the XPathZeroBased setting in createJsonParser.
            doc.setXPath(xpath + "/[" + itemI + "]/start");
            responseEntry.put("BusyStartTime", doc.getText());
            doc.setXPath(xpath + "/[" + itemI + "]/end");
            responseEntry.put("BusyEndTime", doc.getText());
            // Column indexes are set before each row so that emitRow maps the three values to
            // their columns.
            context.getContext().setColumnIndexes(responseEntry.getColumnMap());
            context.getContext().setRow(responseEntry.getValues());
            context.emitRow();
        }
    }

    private static XmlDocument createJsonParser(String content) {
        XmlDocument obj;
        obj = new XmlDocument();
        // A DOM is built so that hasXPath and setXPath can navigate the parsed JSON afterwards.
        obj.setBuildDom(true);
        obj.config("StringProcessingOptions=3");
        obj.config("CacheContent=False");
        obj.config("Charset=utf-8");
        obj.config("XPathZeroBased=True");
        obj.setInput(content);
        obj.parse();
        return obj;
    }
}
