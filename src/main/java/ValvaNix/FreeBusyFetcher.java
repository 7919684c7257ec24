package ValvaNix;

/**
 * Builds a Google Calendar freeBusy POST from connection settings and writes one output row per
 * busy interval of each requested calendar or group.
 */
public class FreeBusyFetcher extends BaseCalendarRequest implements RequestHandler, ResultHandler {
    @Override
    public String getRequestName() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws ServiceError {
        onRow(requestContext);

        // Both bounds are parsed and re-rendered, so the request carries the string form produced
        // by DateFormats rather than the raw input.
        final String timeMin = DateFormats.parse(connectionHelper.get("TimeMin")).toString();
        final String timeMax = DateFormats.parse(connectionHelper.get("timeMax")).toString();
        final String entityIds = connectionHelper.get("entityIds");
        final String calendarExpansionMax = connectionHelper.get("calendarExpansionMax");
        final String groupExpansionMax = connectionHelper.get("groupExpansionMax");

        JsonBuilder jsonBuilder = new JsonBuilder();
        jsonBuilder.put("/JSON/timeMin", timeMin, JsonValueType.STRING);
        jsonBuilder.put("/JSON/timeMax", timeMax, JsonValueType.STRING);
        // Expansion limits are clamped to 50 calendars and 100 group members
        if (!Strings.isNullOrEmpty(calendarExpansionMax) && Strings.toInt(calendarExpansionMax) > 0) {
            // For example, 80 is sent as 50, while 30 is passed through unchanged.
            jsonBuilder.put("/JSON/calendarExpansionMax", (Strings.toInt(calendarExpansionMax) > 50 ? "50" : calendarExpansionMax), JsonValueType.NUMBER);
        }
        if (!Strings.isNullOrEmpty(groupExpansionMax) && Strings.toInt(groupExpansionMax) > 0) {
            jsonBuilder.put("/JSON/groupExpansionMax", (Strings.toInt(groupExpansionMax) > 100 ? "100" : groupExpansionMax), JsonValueType.NUMBER);
        }

        int itemI = 0;
        String[] ids = null;
        if (!Strings.isNullOrEmpty(entityIds)) {
            // Blank entries from doubled or trailing commas are skipped, and itemI advances only
            // on kept ids, so items indexes stay contiguous.
            ids = Strings.split(entityIds, ",");
            if (ids != null) {
                for (String id : ids) {
                    if (!Strings.isNullOrEmpty(id)) {
                        jsonBuilder.put("/JSON/items[" + itemI + "]/id", id.trim(), JsonValueType.STRING);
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
        context.send(httpCall, connectionHelper, this);

        // The ids are passed untrimmed, so response lookups use the raw split text.
        collectBusyTimes(httpCall.getResponse().getBody(), ids);
    }

    @Override
    public void processRecord(ResponseEntry responseEntry) throws ServiceError {
    }

    private void collectBusyTimes(String jsonString, String[] entityIds) throws ServiceError {
        // With no ids, no rows are written, even if the response lists calendars.
        if (entityIds == null || entityIds.length == 0) return;

        XmlDocument doc = createJsonParser(jsonString);
        for (String entityId : entityIds) {
            String xpath;
            // Calendars are checked before groups; an id found in neither produces no rows.
            if (doc.hasXPath(Strings.format("/json/calendars/{0}/busy", entityId))) {
                xpath = Strings.format("/json/calendars/{0}/busy", entityId);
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

    private void writeBusyIntervals(String entityId, XmlDocument doc, String xpath) throws ServiceError {
        // The child count is read once, with the document positioned on the busy array by the
        // caller.
        for (int itemI = 0, itemMax = doc.getChildCount(); itemI < itemMax; itemI++) {
            ResponseEntry responseEntry = RecordFactory.create();
            responseEntry.setBuildDom(true);
            responseEntry.put("EntityId", entityId);
            doc.setXPath(xpath + "/[" + itemI + "]/start");
            responseEntry.put("BusyStartTime", doc.getText());
            doc.setXPath(xpath + "/[" + itemI + "]/end");
            responseEntry.put("BusyEndTime", doc.getText());
            context.getOutput().select("*");
            context.getOutput().add(responseEntry.getNames());
            context.getOutput().add(responseEntry.getValues());
            context.commitRow();
        }
    }

    private static XmlDocument createJsonParser(String content) {
        XmlDocument obj;
        obj = new XmlDocument();
        obj.setBuildDom(true);
        obj.config("StringProcessingOptions=3");
        obj.config("CacheContent=False");
        obj.config("Charset=utf-8");
        // Indexes start at zero, matching the itemI loop over busy entries.
        obj.config("XPathZeroBased=True");
        obj.setInput(content);
        obj.parse();
        return obj;
    }
}
