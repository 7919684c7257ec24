package ValvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Imports an event into a calendar.
 */
public class EventImport extends CalendarSqlHandler implements RequestHandler,
        ResultHandler {

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws SqlException {
        initContext(requestContext);
        // Get settings
        String calendarId = SettingsUtil.urlEncode(connectionHelper.get("calendarId"));
        String conferenceDataVersion = connectionHelper.get("conferenceDataVersion");
        String supportsAttachments = connectionHelper.get("supportsAttachments");

        String url = SettingsUtil.format("{0}/calendars/{1}/events/import", new String[]{"https://www.googleapis.com/calendar/v3", calendarId});

        // Create web request url
        ArrayList<QueryParam> query_str_params_info = new ArrayList<>();

        // Add query string parameters
        if (!SettingsUtil.isEmpty(conferenceDataVersion)) {
            query_str_params_info.add(new QueryParam("conferenceDataVersion",
                    conferenceDataVersion));
        }

        if (!SettingsUtil.isEmpty(supportsAttachments)) {
            query_str_params_info.add(new QueryParam("supportsAttachments",
                    supportsAttachments));
        }

        // convert query string parameters into string
        String query_string = ConfigParser.formatParams(query_str_params_info, true);
        // The query string from ConfigParser is appended as it is, so any leading separator has to
        // come from it.
        url += query_string;

        connectionHelper.set("requesttype", "POST");
        connectionHelper.set("url", url);

        // Get input column values to http post data
        JsonBuilder jb = new JsonBuilder();

        String iCalUID = connectionHelper.get("icaluid");
        String summary = connectionHelper.get("summary");
        String status = connectionHelper.get("status");
        String visibility = connectionHelper.get("visibility");
        String transparency = connectionHelper.get("transparency");
        String description = connectionHelper.get("description");
        String location = connectionHelper.get("location");
        String colorId = connectionHelper.get("colorid");
        String attendeesOmitted = connectionHelper.get("attendeesomitted");
        String guestsCanInviteOthers = connectionHelper.get("guestscaninviteothers");
        String guestsCanModify = connectionHelper.get("guestscanmodify");
        String guestsCanSeeOtherGuests = connectionHelper.get("guestscanseeotherguests");
        String sequence = connectionHelper.get("sequence");
        String startDate = connectionHelper.get("startdate");
        String startDateTime = connectionHelper.get("startdatetime");
        String startDateTimeZone = connectionHelper.get("startdatetimezone");

        String endDate = connectionHelper.get("enddate");
        String endDateTime = connectionHelper.get("enddatetime");
        String endDateTimeZone = connectionHelper.get("enddatetimezone");

        String recurrences = connectionHelper.get("recurrences");

        String useDefault = connectionHelper.get("remindersusedefault");
        String overrides = connectionHelper.get("reminderoverrides");

        String attendees = connectionHelper.get("attendees");
        String attachmentsFileUrls = connectionHelper.get("AttachmentsFileUrls");

        String sourceTitle = connectionHelper.get("sourcetitle");
        String sourceUrl = connectionHelper.get("sourceurl");

        String organizerName = connectionHelper.get("organizename");
        String organizerEmail = connectionHelper.get("organizeremail");

        // validate input values
        if (!SettingsUtil.isEmpty(iCalUID)) {
            jb.add("/JSON/iCalUID", iCalUID, JsonValueType.STRING);
        }

        if (!SettingsUtil.isEmpty(summary)) {
            jb.add("/JSON/summary", summary, JsonValueType.STRING);
        }

        // Event status. Its value is one of:
        //
        //  * confirmed
        //  * tentative
        //  * cancelled
        if (!SettingsUtil.isEmpty(status)) {
            // The check is passed true, which appears to make matching case-insensitive; the value
            // is still sent exactly as the user typed it.
            if (!SettingsUtil.contains(new String[]{"confirmed", "tentative", "cancelled"},
                    status, true)) {
                throw ErrorFactory.create(ErrorType.SQL,
                        393220,
                        "Invalid value specified for [{0}] input. You must use one of the following options: {1}.",
                        new Object[]{"Status",
                                "confirmed, tentative or cancelled"});
            }

            jb.add("/JSON/status", status, JsonValueType.STRING);
        }

        // Visibility of the event.
        // Its value is one of:
        //
        //  * default
        //  * public
        //  * private
        //  * confidential
        // Optional
        if (!SettingsUtil.isEmpty(visibility)) {
            if (!SettingsUtil.contains(new String[]{"default", "public",
                    "private", "confidential"}, visibility, true)) {
                throw ErrorFactory.create(ErrorType.SQL,
                        393220,
                        "Invalid value specified for [{0}] input. You must use one of the following options: {1}.",
                        new Object[]{"Visibility",
                                "default, public, private or confidential"});
            }

            jb.add("/JSON/visibility", visibility, JsonValueType.STRING);
        }

        // Whether the event blocks time on the calendar.
        // Its value is one of:
        //
        //  * opaque
        //  * transparent
        // Optional
        if (!SettingsUtil.isEmpty(transparency)) {
            if (!SettingsUtil.contains(new String[]{"opaque", "transparent"},
                    transparency, true)) {
                throw ErrorFactory.create(ErrorType.SQL,
                        393220,
                        "Invalid value specified for [{0}] input. You must use one of the following options: {1}.",
                        new Object[]{"Transparency",
                                "opaque or transparent"});
            }
            jb.add("/JSON/transparency", transparency, JsonValueType.STRING);
        }

        if (!SettingsUtil.isEmpty(description)) {
            jb.add("/JSON/description", description, JsonValueType.STRING);
        }

        if (!SettingsUtil.isEmpty(location)) {
            jb.add("/JSON/location", location, JsonValueType.STRING);
        }

        if (!SettingsUtil.isEmpty(colorId)) {
            jb.add("/JSON/colorId", colorId, JsonValueType.STRING);
        }


        if (!SettingsUtil.isEmpty(attendeesOmitted)) {
            // Boolean fields are passed as text and typed as BOOLEAN, so the builder decides how
            // text such as "true" is written.
            jb.add("/JSON/attendeesOmitted", attendeesOmitted, JsonValueType.BOOLEAN);
        }

        // Whether attendees other than the organizer can invite others to the event
        if (!SettingsUtil.isEmpty(guestsCanInviteOthers)) {
            jb.add("/JSON/guestsCanInviteOthers", guestsCanInviteOthers,
                    JsonValueType.BOOLEAN);
        }

        // Whether attendees other than the organizer can modify the event
        if (!SettingsUtil.isEmpty(guestsCanModify)) {
            jb.add("/JSON/guestsCanModify", guestsCanModify, JsonValueType.BOOLEAN);
        }

        // Whether attendees other than the organizer can see who the
        // event's attendees are.
        if (!SettingsUtil.isEmpty(guestsCanSeeOtherGuests)) {
            jb.add("/JSON/guestsCanSeeOtherGuests", guestsCanSeeOtherGuests,
                    JsonValueType.BOOLEAN);
        }

        if (!SettingsUtil.isEmpty(sequence)) {
            // sequence is sent as a JSON number, so it must be numeric text.
            jb.add("/JSON/sequence", sequence, JsonValueType.NUMBER);
        }

        // A date makes this an all-day event and wins over a date-time. Example: an input of
        // 2012-11-21 10:00 is reformatted to 2012-11-21.
        if (!SettingsUtil.isEmpty(startDate)) {
            // All-day event: date formatted as yyyy-MM-dd (e.g. 2012-11-21)
            jb.add("/JSON/start/date",
                    DateFormats.parse(startDate).format("yyyy-MM-dd"),
                    JsonValueType.STRING);
        } else if (!SettingsUtil.isEmpty(startDateTime)) {
            // StartDate takes precedence over StartDateTime.
            // If the time zone is omitted - a time zone offset must be specified.
            // If time zone is specified - no time zone offset should be present.
            if (SettingsUtil.isEmpty(startDateTimeZone)) {
                // In this case time zone offset must be specified because no separate time zone parameter is specified.
                startDateTime = DateFormats.parse(startDateTime, false, true).format("yyyy-MM-dd'T'HH:mm:sszzz");
            } else {
                // Specify time zone as separate parameter. No need to use the timezone offset in this case.
                jb.add("/JSON/start/timeZone", startDateTimeZone, JsonValueType.STRING);
            }

            jb.add("/JSON/start/dateTime", startDateTime, JsonValueType.STRING);
        } else {
            // A start is required, so an import with neither a start date nor a start date-time
            // fails before any request is sent.
            throw ErrorFactory.create(ErrorType.DATA_SOURCE,
                    393219,
                    "The StartDate or StartDateTime must be specified.",
                    new Object[0]);
        }

        // Same precedence and time-zone rules as for the start.
        if (!SettingsUtil.isEmpty(endDate)) {
            // All-day event: date formatted as yyyy-MM-dd (e.g. 2012-11-21)
            jb.add("/JSON/end/date", DateFormats.parse(endDate)
                    .format("yyyy-MM-dd"), JsonValueType.STRING);
        } else if (!SettingsUtil.isEmpty(endDateTime)) {
            // EndDate takes precedence over EndDateTime.
            // If the time zone is omitted - a time zone offset must be specified.
            // If time zone is specified - no time zone offset should be present.
            if (SettingsUtil.isEmpty(endDateTimeZone)) {
                // In this case time zone offset must be specified because no separate time zone parameter is specified.
                endDateTime = DateFormats.parse(endDateTime, false, true).format("yyyy-MM-dd'T'HH:mm:sszzz");
            } else {
                // Specify time zone as separate parameter. No need to use the timezone offset in this case.
                jb.add("/JSON/end/timeZone", endDateTimeZone, JsonValueType.STRING);
            }

            jb.add("/JSON/end/dateTime", endDateTime, JsonValueType.STRING);
        } else {
            throw ErrorFactory.create(ErrorType.DATA_SOURCE,
                    393219,
                    "The EndDate or EndDateTime must be specified.",
                    new Object[0]);
        }

        if (!SettingsUtil.isEmpty(recurrences)) {
            // Example: "A||B" gives recurrence[0]=A and recurrence[1]=B; the counter moves only
            // for non-empty parts, so the indexes have no gaps.
            String[] splitRecurrences = SettingsUtil.split(recurrences, "|");

            if (splitRecurrences != null) {
                int cnt = 0;
                for (String recurrence : splitRecurrences) {
                    // Skip entries that are empty (i.e. specifying only "|"
                    // character in the input parameter)
                    if (!SettingsUtil.isEmpty(recurrence)) {
                        jb.add("/JSON/recurrence[" + cnt + "]", recurrence,
                                JsonValueType.STRING);
                        cnt++;
                    }
                }
            }

        }

        // Title of the source; for example a title of a web page or an email subject.
        if (!SettingsUtil.isEmpty(sourceTitle)) {
            jb.add("/JSON/source/title", sourceTitle, JsonValueType.STRING);
        }

        // URL of the source pointing to a resource.
        if (!SettingsUtil.isEmpty(sourceUrl)) {
            jb.add("/JSON/source/url", sourceUrl, JsonValueType.STRING);
        }

        // The organizer of the event.
        // Optional
        // Mapped to Json data as: /JSON/organizer/displayName
        if (!SettingsUtil.isEmpty(organizerName)) {
            jb.add("/JSON/organizer/displayName", organizerName,
                    JsonValueType.STRING);
        }

        // Mapped to Json data as: /JSON/organizer/email
        if (!SettingsUtil.isEmpty(organizerEmail)) {
            jb.add("/JSON/organizer/email", organizerEmail,
                    JsonValueType.STRING);
        }


        // Reminder settings

        // Whether the default reminders of the calendar apply to the event.
        // Mapped to Json data as: /JSON/reminders/useDefault
        if (!SettingsUtil.isEmpty(useDefault)) {
            jb.add("/JSON/reminders/useDefault", useDefault, JsonValueType.BOOLEAN);

            // If the event does not use the default reminders, use Overrides to
            // specify the custom reminders.
            // Mapped to Json data as: /JSON/reminders/overrides
            if ((SettingsUtil.parseBoolean(useDefault, true) == false)
                    && (!SettingsUtil.isEmpty(overrides))) {
                // A value ending in "#temp" names a temp table whose rows become array items; any
                // other value is JSON array text, put into the JSON as it is.
                if (SettingsUtil.endsWith(overrides, "#temp", true)) {
                    addIndexedPostData(overrides, "/JSON/reminders/overrides",
                            jb);
                } else {
                    jb.add("/JSON/reminders/overrides", overrides,
                            JsonValueType.ARRAY);
                }
            }
        }

        if (!SettingsUtil.isEmpty(attendees)) {
            if (SettingsUtil.endsWith(attendees, "#temp", true)) {
                addIndexedPostData(attendees, "/JSON/attendees", jb);
            } else {
                jb.add("/JSON/attendees", attendees, JsonValueType.ARRAY);
            }
        }


        // Attachments
        if (!SettingsUtil.isEmpty(attachmentsFileUrls)) {
            String[] splitAttachmentsFileUrls = SettingsUtil.split(
                    attachmentsFileUrls, "|");

            if (splitAttachmentsFileUrls != null) {
                int cnt = 0;
                for (String fileUrl : splitAttachmentsFileUrls) {
                    // Skip entries that are empty (i.e. specifying only "|"
                    // character in the input parameter)
                    if (!SettingsUtil.isEmpty(fileUrl)) {
                        // Each non-empty URL becomes attachments[n].fileUrl, and n counts only the
                        // URLs that were kept.
                        jb.add("/JSON/attachments[" + cnt + "]/fileUrl", fileUrl,
                                JsonValueType.STRING);
                        cnt++;
                    }
                }
            }
        }


        // A conference data of the event.
        if (!SettingsUtil.isEmpty(conferenceDataVersion) && SettingsUtil.parseIntOrDefault(conferenceDataVersion, 0) == 1) {
            String jsonImportPath_conferenceData = "/JSON/conferenceData";
            String conferenceSolutionKey_type = connectionHelper.get("ConferenceDataConferenceSolutionType");

            if (SettingsUtil.parseBoolean(connectionHelper.get("ConferenceDataCreateNewRequest"),
                    false) == true) {
                // Request to create a new conference and attach it to the event
                // ConferenceData/CreateNewRequest
                String jsonImportPath_conferenceDataCreateRequest = jsonImportPath_conferenceData + "/createRequest";
                // A new random request id is made for each call, so every run asks for a new
                // conference.
                jb.add(jsonImportPath_conferenceDataCreateRequest + "/requestId",
                        SettingsUtil.newGuid(),
                        JsonValueType.STRING);

                if (!SettingsUtil.isEmpty(conferenceSolutionKey_type)) {
                    jb.add(jsonImportPath_conferenceDataCreateRequest + "/conferenceSolutionKey/type",
                            conferenceSolutionKey_type,
                            JsonValueType.STRING);
                }
            } else {
                // The ID of the conference.
                // ConferenceData/ConferenceId
                String conferenceId = connectionHelper.get("ConferenceDataConferenceId");

                // Additional notes (such as instructions from the domain administrator, legal notices) to display to the user.
                // ConferenceData/Notes
                String notes = connectionHelper.get("ConferenceDataNotes");

                // The signature of the conference data.
                // ConferenceData/Signature
                String signature = connectionHelper.get("ConferenceDataSignature");

                String conferenceSolutionKey_iconUri = connectionHelper.get("ConferenceDataConferenceSolutionIconUri");
                String conferenceSolutionKey_name = connectionHelper.get("ConferenceDataConferenceSolutionName");

                String entryPoints = connectionHelper.get("ConferenceDataEntryPoints");

                if (!SettingsUtil.isEmpty(conferenceId)) {
                    jb.add(jsonImportPath_conferenceData + "/conferenceId",
                            conferenceId,
                            JsonValueType.STRING);
                }
                if (!SettingsUtil.isEmpty(conferenceSolutionKey_type)) {
                    jb.add(jsonImportPath_conferenceData + "/conferenceSolution/key/type",
                            conferenceSolutionKey_type,
                            JsonValueType.STRING);
                }
                if (!SettingsUtil.isEmpty(conferenceSolutionKey_iconUri)) {
                    jb.add(jsonImportPath_conferenceData + "/conferenceSolution/iconUri",
                            conferenceSolutionKey_iconUri,
                            JsonValueType.STRING);
                }
                if (!SettingsUtil.isEmpty(conferenceSolutionKey_name)) {
                    jb.add(jsonImportPath_conferenceData + "/conferenceSolution/name",
                            conferenceSolutionKey_name,
                            JsonValueType.STRING);
                }
                if (!SettingsUtil.isEmpty(notes)) {
                    jb.add(jsonImportPath_conferenceData + "/notes", notes,
                            JsonValueType.STRING);
                }
                if (!SettingsUtil.isEmpty(signature)) {
                    jb.add(jsonImportPath_conferenceData + "/signature",
                            signature,
                            JsonValueType.STRING);
                }
                if (!SettingsUtil.isEmpty(entryPoints)) {
                    if (SettingsUtil.endsWith(entryPoints, "#temp", true)) {
                        addIndexedPostData(entryPoints, jsonImportPath_conferenceData + "/entryPoints", jb);
                    } else {
                        jb.add(jsonImportPath_conferenceData + "/entryPoints",
                                entryPoints,
                                JsonValueType.ARRAY);
                    }
                }
            }
        }

        // The body is built last, after every field has been added; any validation failure above
        // stops the call before a request is made.
        connectionHelper.set("postdata", jb.toString());

        connectionHelper.set("repeatElementXPath", "/json");

        try {
            // parse result into metadata
            context.execute(new HttpCall(), connectionHelper, this);
        } catch (SqlException exception) {
            // A not-found reply is reported as an invalid calendar id. The original error code is
            // kept as a property; every other error is rethrown unchanged.
            if (ExceptionUtil.isNotFound(exception)) {
                throw ExceptionUtil.wrap(new QueryException.Builder().type(ErrorType.DATA_SOURCE)
                        .code(0)
                        .message("Not Found. Invalid CalendarId.")
                        .property("exception.code",
                                ExceptionUtil.getErrorCode(exception))
                        .build());
            } else {
                throw exception;
            }
        }
    }

    /**
     * Adds metadata from the temp table to the Json/Xml post data.
     *
     * @param tempTableName Name of temp table that holds metadata.
     * @param currentXPath Current Json/Xml path for POST data.
     * @param jb A Json/Xml builder for POST data.
     */
    private void addIndexedPostData(String tempTableName, String currentXPath,
                                    JsonBuilder jb) throws SqlException {
        TempDatabase tempDatabase = connection.getTempDatabase();

        try {
            // Strips the "#..." suffix to get the source object name, e.g. "Attendees#temp"
            // becomes "Attendees". The name must contain "#".
            String originalObjName = tempTableName.substring(0,
                    tempTableName.lastIndexOf("#"));

            // Get column meta-data for original object that temp table
            // meta-data was created from
            HashMap<String, ColumnMetadata> colsMetadata = loadColumnMetadata(originalObjName);

            // Extract metadata rows from the temp table database
            ResponseEntry[] rows = tempDatabase.getRows(tempTableName);

            // go through the rows and add the indexed post data
            for (int i = 0; i < rows.length; i++) {
                // Add POST data for this row
                addRowFields(jb, rows[i], colsMetadata, currentXPath + "[" + i
                        + "]",
                        tempTableName);
            }
        } catch (Exception ex) {
            throw ExceptionUtil.wrap(ex);
        }
    }

    /**
     * Adds metadata from the specified row to the POST data
     *
     * @param jb The Json builder to add POST data with.
     * @param row The row to add metadata from.
     * @param colsMetadata Metadata for columns in the row.
     * @param currentPath Current parent json/xml path of the row.
     * @param tempTableName Name of temp table that holds metadata.
     */
    private void addRowFields(JsonBuilder jb, ResponseEntry row,
                              HashMap<String, ColumnMetadata> colsMetadata, String currentPath,
                              String tempTableName)
            throws SqlException {
        Enumeration colNamesEnum = java.util.Collections.enumeration(java.util.Arrays.asList(row.getKeys()));

        // Go through each column name in this row
        while (colNamesEnum.hasMoreElements()) {
            String curColName = (String)colNamesEnum.nextElement();
            // Get row's value for this column
            String curColValue = row.get(curColName);

            // Don't add empty values as POST params.
            if (SettingsUtil.isEmpty(curColValue)) {
                // Empty cells are skipped, so they never reach the request body.
                continue;
            }

            // Find column's meta-data
            ColumnMetadata colMetadata = colsMetadata.get(curColName.toLowerCase());

            // Columns with no metadata are dropped silently.
            if (colMetadata != null) {
                // Validate the column value against valid values list
                String validValuesMetadata = colMetadata.getAttribute("info:values");

                // Do nothing if valid values metadata not defined
                if (!SettingsUtil.isEmpty(validValuesMetadata)) {
                    // Get valid values from a comma delimited string
                    String[] validValues = SettingsUtil.split(validValuesMetadata,
                            ",");

                    // Valid value?
                    if (!SettingsUtil.contains(validValues, curColValue, true)) {
                        throw ErrorFactory.create(ErrorType.SQL,
                                393220,
                                "Invalid value specified for column [{0}] in table [{1}]. Allowed values are: {2}",
                                new Object[]{
                                        colMetadata.getName(),
                                        tempTableName,
                                        colMetadata.getAttribute("info:values")});
                    }
                }

                // Get post data xpath from column meta-data
                String postDataXPath = colMetadata.getAttribute("other:postdataxpath");

                // Add row value to the current parent json/xml path
                jb.add(currentPath + postDataXPath, curColValue,
                        ConfigParser.typeOf(colMetadata.getAttribute("xs:type"), JsonValueType.STRING));
            }
        }
    }

    /**
     * Returns lower-cased column name to metadata. A missing or empty rsd entry gives an empty
     * map, so every row field is then dropped.
     */
    private HashMap<String, ColumnMetadata> loadColumnMetadata(String originalObjName) throws Exception {
        // The scripts of the tables are in the catalog
        CalendarSchemaCatalog catalog = CalendarSchemaCatalog.getGoogleCalendar();

        // Get metadata for the columns that will be dynamically added as POST params
        ColumnMetadata[] allColMetadata = new ColumnMetadata[0];

        if (catalog.hasFile(originalObjName + "." + "rsd")) {
            allColMetadata = CalendarSchema.getTable(connection, originalObjName).getColumns();
        }

        // Add rsd column metadata to HashMap of column name to column metadata.
        // HashMap will be used to evaluate the metadata.
        HashMap<String, ColumnMetadata> colsMetadata = new HashMap<>();

        for (int i = 0; i < allColMetadata.length; i++) {
            colsMetadata.put(allColMetadata[i].getName().toLowerCase(),
                    allColMetadata[i]);
        }
        return colsMetadata;
    }

    /**
     * Writes the result data
     *
     * @param row The row containing the result.
     */
    @Override
    public void handleRow(ResponseEntry row) throws SqlException {
        // Success indicator for the SQL stored procedure to tell if import was
        // successful
        row.set("Success", "true");
        // The id returned by the service is copied into EventId.
        row.set("EventId", row.get("id"));
        context.emitRow();
    }
}
