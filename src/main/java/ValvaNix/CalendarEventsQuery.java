package ValvaNix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles select requests over the calendar tables.
 */
@SuppressWarnings("unchecked")
public class CalendarEventsQuery
  extends CalendarSqlHandler
  implements RequestHandler, ResultHandler
{
  /**
   * Column names mapped to the internal column that holds their data.
   */
  private final Hashtable<String,String> internalNames = new Hashtable<String, String>();

  private HttpCall response;

  /**
   * Columns whose repeated values are joined into a comma separated list.
   */
  private final ArrayList<String> commaValueColumns = new ArrayList<String>();
  private HashMap  columnIndexes = null;
  private boolean recurringEnabled;

  private final ArrayList<String> dateColumns = new ArrayList<String>();

  private final Hashtable<Integer, String> mirrorIndexes = new Hashtable<Integer, String>();

  /**
   * Mirror columns get new indexes after the ones already in the map, and only when a value is
   * found. The value comes from the statement condition first and otherwise from the entry.
   */
  private static void mapMirrorColumns(
      HashMap    indexMap,
      ResponseEntry     entry,
      TableSchema set,
      QueryContext        statement,
      Hashtable<Integer, String> mirrorIndexes
      ) throws SqlException
  {
    // The first new index equals the current map size. For example, with 5 mapped columns the
    // first mirror gets 5, the next one 6.
    Integer index = indexMap.size();
    for(ColumnMetadata column : set.getColumns())
    {
      String columnName = column.getName();

      String value = ConfigParser.lookup(statement.getIdQuery(),columnName);
      if(Strings.isEmpty(value)) value = entry.get(columnName);

      // Check for 'mirrors'
      if(Strings.parseBoolean(column.getAttribute("other:mirror"),false))
      {
        if(!Strings.isEmpty(value))
        {
          indexMap.put(columnName.toLowerCase(),index);
          mirrorIndexes.put(index,value);
          index++;
        }
      }
    }
  }

  @Override
  public String getName()
  {
    return "";
  }

  /**
   * Runs a select against the calendar API and follows the returned page tokens.
   */
  @Override
  public void execute(RequestContext request)
    throws SqlException
  {
    prepareStatement(request,StatementType.SELECT);
    String tableName = tableMetadata.getTableName();

    recurringEnabled = statementBuilder.isIncludeRecurringId();

    if(Strings.equalsIgnoreCase(tableName,"EventsAttachments"))
    {
      context.execute(new EventAttachmentsQuery(statementBuilder),connectionHelper);
      return;
    }

    if(!Strings.isEmpty(tableMetadata.getAttribute("calendarid")))
    {
      connectionHelper.set("CalendarId",tableMetadata.getAttribute("calendarid"));
    }

    // The paging state has the form "resultsSoFar|pageToken"; both parts are required once it is
    // present.
    String state = request.getParam("rows@next");
    if(!Strings.isEmpty(state))
    {
      String[]parts = Strings.split(state,"|");
      connectionHelper.set("resultsSoFar",parts[0]);
      statementBuilder.addParam(new QueryParam("pageToken",parts[1]));
    }

    String pathPrefix = statementBuilder.buildQueryString();
    String root = request.getParam("repeatElementXPath");
    if(Strings.isEmpty(root))
    {
      // The JSON form reads the root itself; otherwise each element under items is one row.
      root = statementBuilder.isIdSet() ? "/json" : "/json/items";
    }

    connectionHelper.set("limit",query.getSelectLimit().getValue() + "");
    connectionHelper.set("url","https://www.googleapis.com/calendar/v3" + pathPrefix);
    connectionHelper.set("requestType","GET");
    connectionHelper.set("tableName",tableName);
    connectionHelper.set("repeatElementXPath",root);

    for(NamedItem item : query.getStatement().getColumns())
    {
      if(!(item instanceof WildcardItem))
      {
        ColumnMetadata calendarColumn = calendarTable.getColumn(item.getName());
        addColumn(calendarColumn,root);
      }
      else
      {
        for(ColumnMetadata calendarColumn : calendarTable.getColumns())
        {
          addColumn(calendarColumn,root);
        }
        // A star selects every table column, so the other select items are not looked at.
        break;
      }
    }

    response = new HttpCall();
    if(Strings.equalsIgnoreCase(tableName,"Colors"))
    {
      context.execute(response,connectionHelper,new ColorsHandler(request));
    }
    else
    {
      context.execute(response,connectionHelper,this);
    }

    // Keeps following page tokens until there are none left, or a call leaves the response
    // unfinished.
    boolean done = false;
    while(!done)
    {
      String token = response.getNextPageToken();
      if(!Strings.isEmpty(token))
      {
        String url = connectionHelper.get("url");
        // Drops any earlier pageToken, including the separator before it, so tokens do not pile up
        // in the URL; the parameters after it stay.
        int i = url.indexOf("pageToken");
        if(i != -1)
        {
          int end = url.indexOf('&',i);
          String rest = end == -1 ? "" : url.substring(end + 1);
          url = url.substring(0,i - 1);
          if(!rest.isEmpty()) url += (url.contains("?") ? "&" : "?") + rest;
        }

        url += url.contains("?") ? "&" : "?";
        url += "pageToken=" + token;
        connectionHelper.set("url",url);
        context.execute(response,connectionHelper,this);
      }
      else
      {
        break;
      }

      done = !response.isFinished();
    }
  }

  @Override
  public void handleRow(ResponseEntry record)
    throws SqlException
  {
    // Records that arrive after the response has finished are ignored.
    if(response.isFinished()) return;
    // Column indexes are built once, on the first record, because they come from the row context.
    if(columnIndexes == null) initColumns();

    // Check if the event is a specific date in a recurring series.
    boolean recurringInstance = !Strings.isEmpty(record.get("recurringEventId"));

    // Recurring instances are not emitted; only their page token is passed on.
    if(recurringInstance && recurringEnabled)
    {
      // If we are fetching the instances of a recurring event,
      // we don't need to process each individual event, we just need to
      // grab the nextPageToken from this event.
      fetchNextPage(record);
    }
    else
    {
      // Set comma values
      appendCommaValues(record);

      // Handle all day events
      setAllDayFlags(record);

      // Validate date objects
      validateDateColumns(record);

      // Emit the record
      context.emitRow();
    }
  }

  /**
   * Hands the next page token of the record to the page provider.
   */
  private void fetchNextPage(ResponseEntry record)
    throws SqlException
  {
    String nextpageToken = record.get("rows@next");
    if(Strings.isEmpty(nextpageToken)) return;

    // Store the page token in the provider.
    PageProvider pager = (PageProvider) context.getObject("pageprovider");
    if(pager != null) pager.setNextPageToken(nextpageToken);
  }

  /**
   * Validates all date columns to ensure they actually contain dates.
   */
  private void validateDateColumns(ResponseEntry record)
    throws SqlException
  {
    String currentValue;

    for(String dc : dateColumns)
    {
      currentValue = record.get(dc);
      if(Strings.isEmpty(currentValue)) continue;

      try
      {
        DateFormats.parse(currentValue);
      }
      catch(Exception e)
      {
        // If the date format is invalid, remove the value!
        record.remove(dc);
      }
    }
  }

  private void initColumns()
    throws SqlException
  {
    columnIndexes = context.getContext().getColumnIndexes();

    // Map any columns with a 'mirror' property
    mapMirrorColumns(columnIndexes,connectionHelper,calendarTable,query.getStatement(),mirrorIndexes);

    for(int i = 0;i < calendarTable.getColumns().length;i++)
    {
      ColumnMetadata column = calendarTable.getColumnAt(i);

      String columnName = column.getName();

      boolean isCommaSeparated = !Strings.isEmpty(column.getAttribute("other:commavalue"));

      // Comma separated columns get an index of their own; other columns
      // share the index of the internal column that holds their data.
      columnName = columnName.toLowerCase();
      String internalColumnName = internalNames.get(columnName);

      // Existing indexes are never overwritten. Comma columns are appended at the end, while
      // aliases of internal columns reuse the internal index, and only when that index is already
      // mapped.
      if(!columnIndexes.containsKey(columnName))
      {
        if(isCommaSeparated)
          columnIndexes.put(columnName,columnIndexes.size());
        else
          if(!Strings.isEmpty(internalColumnName) && columnIndexes.containsKey(internalColumnName))
            columnIndexes.put(columnName,columnIndexes.get(internalColumnName));
      }
    }

    // Reset the value of 'alldayevent'
    context.setValue("alldayevent",null);
  }

  /**
   * Appends all comma values from the input to the output as a comma separated
   * list.
   */
  private void appendCommaValues(ResponseEntry record)
    throws SqlException
  {
    String currentValue;

    for(int i = 0;i < commaValueColumns.size();i++)
    {
      int counter = 0;
      StringBuilder buffer = new StringBuilder();
      String columnName = commaValueColumns.get(i);
      columnName = columnName.toLowerCase();

      // Joins every repeated value in order, with empty or null values kept as empty fields. For
      // example, "a", null, "b" gives "a,,b".
      for(int j = 0;j < record.getCount(columnName);j++)
      {
        // Extract the individual component piece of data
        currentValue = Strings.isEmpty(record.getAt(columnName,j)) ? "" : record.getAt(columnName,j);

        // Build the respective part of the comma-separated field...
        buffer.append((counter == 0 ? currentValue : "," + currentValue));

        counter++;
      }

      // A column with no values leaves the previous context value in place.
      if(buffer.length() > 0)
      {
        context.setValue(columnName,buffer.toString());
        buffer.setLength(0);
      }
    }
  }

  /**
   * Determines if an event is an all day event based on the presence of
   * start_date or end_date.
   */
  private void setAllDayFlags(ResponseEntry record)
    throws SqlException
  {
    boolean hasStartDate = !Strings.isEmpty(record.get("start_date"));
    boolean hasEndDate = !Strings.isEmpty(record.get("end_date"));

    // An event counts as all day as soon as either date-only field is present.
    boolean isAllDay = hasStartDate || hasEndDate;
    boolean showAllDayTime = Strings.parseBoolean(connectionHelper.get("ShowAllDayEventTime"),true);

    if(isAllDay && showAllDayTime)
    {
      if(hasStartDate)
      {
        Object utc = DateFormats.toUtc(record.get("start_date"),false,true);
        record.set("startdatetime",utc.toString());
      }

      if(hasEndDate)
      {
        Object utc = DateFormats.toUtc(record.get("end_date"),false,true);
        record.set("enddatetime",utc.toString());
      }
    }

    context.setValue("alldayevent",Strings.fromBoolean(isAllDay));
    // Runs whether or not the event is all day, so mirror values are mapped onto every emitted
    // record.
    ConfigParser.mapColumns(columnIndexes,record.getValues(),mirrorIndexes);
  }

  private void addColumn(ColumnMetadata column,String root)
    throws SqlException
  {
    String columnName = column.getName();
    // The checks are mutually exclusive, with comma values taking precedence over aggregates and
    // internal names.
    String internalColumnName = column.getAttribute("other:internalcolumnname");

    if(!Strings.isEmpty(column.getAttribute("other:commavalue")))
    {
      // Track this field, as we need to merge this data into a comma separated
      // list later
      commaValueColumns.add(columnName);

      addColumnPaths(column,root);
    }
    else if(!Strings.isEmpty(column.getAttribute("other:isAggregate")))
    {
      ConfigParser.registerAggregate(column,connectionHelper,"other:internalcolumnname",
        "aggregatexpaths#","aggregatenames#",root);
    }
    else if(!Strings.isEmpty(internalColumnName))
    {
      // Register internal columns
      ConfigParser.registerInternal(column,internalNames,"other:internalcolumnname");
    }

    // Keep a track of timestamp and date columns, so that we can validate the
    // date later...
    if(column.getType() == Types.TIMESTAMP || column.getType() == Types.DATE)
    {
      dateColumns.add(columnName);
    }
  }

  class ColorsHandler
    implements RequestHandler
  {
    private RequestContext request;
    private HashMap        colorIndexes;

    public ColorsHandler(RequestContext r)
      throws SqlException
    {
      request = r;

      colorIndexes = new HashMap();
      colorIndexes.put("id",0);
      colorIndexes.put("entitytype",1);
      colorIndexes.put("colorbackground",2);
      colorIndexes.put("colorforeground",3);
      colorIndexes.put("updated",4);

      request.getContext().setBuffered(true);
    }

    @Override
    public void handleRow(ResponseEntry record)
      throws SqlException
    {
      storeColors(record);
    }

    private void storeColors(ResponseEntry colorData)
      throws SqlException
    {
      // Store all data in a local entry
      ResponseEntry localColorData = request.createEntry();
      localColorData.setLocal(true);

      // Transfer the color data to the local entry
      Strings.copyEntries(colorData,localColorData,false);
      request.getContext().setColumns("*");

      // Collect all the color keys
      ArrayList summarizedColorKeys = new ArrayList();
      String[]allKeys = localColorData.getKeys();
      String entityPrefix;

      for(String key : allKeys)
      {
        // We are only interested in the calendar_##_* and event_##_* items
        if(key.startsWith("calendar_") || key.startsWith("event_"))
        {
          // Aggregate the Id of the calendar or event
          entityPrefix = key.startsWith("calendar_") ? "calendar" : "event";
          // Takes the text between the first and last underscore as the id. For example,
          // "event_12_background" becomes "event|12".
          String summarizedKey = entityPrefix + "|"
            + key.substring(key.indexOf("_") + 1,key.lastIndexOf("_"));

          if(!summarizedColorKeys.contains(summarizedKey))
          {
            summarizedColorKeys.add(summarizedKey);
          }
        }
      }

      String[]colorKeys = new String[summarizedColorKeys.size()];
      for(int i = 0;i < summarizedColorKeys.size();i++)
      {
        colorKeys[i] = (String) summarizedColorKeys.get(i);
      }
      // Sorting the keys gives one row per entity in a stable order.
      colorKeys = Strings.sort(colorKeys);

      for(int i = 0;i < colorKeys.length;i++)
      {
        Vector r = request.getContext().createRow();
        r.setSize(colorIndexes.size());

        String[]keyPart = Strings.split(colorKeys[i],"|");

        // Set the Id
        r.set(0,keyPart[1]);

        // Set the entity type
        r.set(1,keyPart[0]);

        // Set the colors
        r.set(2,localColorData.get(keyPart[0] + "_" + keyPart[1]
          + "_background"));
        r.set(3,localColorData.get(keyPart[0] + "_" + keyPart[1]
          + "_foreground"));

        // Set the 'updated' timestamp
        r.set(4,localColorData.get("updated"));

        request.getContext().setColumnIndexes(colorIndexes);
        request.getContext().setRow(r);

        request.emitRow();
      }
    }
  }
}
