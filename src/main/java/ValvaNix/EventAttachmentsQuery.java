/*
 * Fetches event attachments from the calendar v3 API and turns them into result rows. execute
 * builds an authorized GET from the statement builder's query string and the incoming page token.
 * It then streams the JSON response through XmlParser, which calls onRow for each repeated item or
 * attachment. onRow builds the column mapping once and emits only rows that pass its filters.
 * ErrorCheck turns request failures into query errors, and afterwards a following page token is
 * handed to the PageProvider.
 */
package ValvaNix;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class EventAttachmentsQuery implements ParseListener, ResultHandler{
  private QueryTable queryRequest;
  private CalendarRequestBuilder statementBuilder;
  private XmlParser jsonReader;
  private TableSchema resultTable;
  private boolean rowsReceived;
  private HashMap columnIndex = null; 
  private Hashtable mirrorValues = new Hashtable();
  private boolean eventsScopeOnly;

  public EventAttachmentsQuery(CalendarRequestBuilder statementBuilder)
  {
    this.statementBuilder = statementBuilder;
  }

  @Override
  public void execute(RequestContext properties)
      throws SqlException
  {
    // The context must supply the "query" and "connection" objects; the table schema and
    // EventsScope setting come from the connection.
    this.queryRequest = ((QueryTable)properties.getObject("query"));

    String tableName = this.queryRequest.getStatement().getName();

    ConnectionSettings connection = (ConnectionSettings)properties.getObject("connection");

    this.resultTable = CalendarSchema.getTable(connection, tableName);

    eventsScopeOnly = EventsScopeUtil.isFiltered(connection.getProperty("EventsScope"));

    // Both items and their attachments are treated as repeating elements, so onRow can fire for
    // each of them.
    ArrayList stmtSegments = new ArrayList();
    String prefix = "/json/items/";
    stmtSegments.add(prefix);
    stmtSegments.add("/json/items/attachments");

    this.jsonReader = new XmlParser(properties);
    this.jsonReader.setRepeatPaths(stmtSegments);
    this.jsonReader.setListener(this);
    this.jsonReader.setNextPagePath("/json/nextPageToken");

    Hashtable statementProperties = new Hashtable();
    // recurringEventId values are exposed under the alias ParentEventId.
    statementProperties.put("/json/items/recurringEventId","ParentEventId");
    this.jsonReader.setColumnAliases(statementProperties);

    HttpRequest req = ConfigParser.createRequest(connection);

    req.setAuthorization("Bearer " + connection.getProperty("OAuthAccessToken"));

    req.setContentType("application/json");

    String url = "https://www.googleapis.com/calendar/v3" + this.statementBuilder.buildQueryString();

    String pageToken = properties.getParam("rows@next") ;

    // The page token from the previous call is added to the URL only when it is present.
    if (!SettingsUtil.isEmpty(pageToken)) {
      url = url + Strings.appendParameter(url, "pageToken", pageToken);
    }
    req.setUrl(url);

    Hashtable errorHandlerProperties = new Hashtable();
    errorHandlerProperties.put("errormessagepath", CalendarSqlHandler.errorMessagePaths);

    errorHandlerProperties.put("errorcodepath", CalendarSqlHandler.errorCodePaths);

    JsonErrorHandler errorHandler = new JsonErrorHandler(errorHandlerProperties);
    this.jsonReader.setErrorHandler(errorHandler);

    HttpClient client = new HttpClient(req, this.jsonReader);
    client.setResponseHandler(new ErrorCheck(errorHandler));

    // The flag is reset before the request because onRow sets it while client.execute is still
    // parsing the response.
    this.rowsReceived = false;
    client.execute("GET");

    // The next page token is handed on only when no row was read
    if (!this.rowsReceived)
    {
      String nextToken = this.jsonReader.getNextPageToken();
      if (!SettingsUtil.isEmpty(nextToken))
      {
        PageProvider pageProvider = (PageProvider)properties.getObject("PAGEPROVIDER");

        // The token is stored only when the context holds a PageProvider.
        if (pageProvider != null)
          pageProvider.setNextPageToken(nextToken);
      }
    }
  }

  @Override
  public void onRow(RequestContext properties)
      throws SqlException
  {
    ResponseEntry row = properties.getRow();

    // The column mapping is built from the first row that arrives, even if that row is later
    // skipped, and then reused for every following row.
    if (this.columnIndex == null)
    {
      this.columnIndex = row.getColumnMap();

      ConfigParser.addColumns(this.columnIndex, this.resultTable,"other:internalcolumnname");
    
      ConfigParser.mapColumns(this.columnIndex, this.resultTable, this.queryRequest.getStatement(),this.mirrorValues);
    } 

    // Rows of recurring-event instances are skipped when EventsScope is UNIQUE
    if ((!SettingsUtil.isEmpty(row.get("parentEventId"))) && (this.eventsScopeOnly)) {
      return;
    }
    // A row without a fileUrl value emits nothing.
    if (SettingsUtil.isEmpty(row.get("fileUrl")))
    {
      return;
    }

    // Only a row that is emitted counts, so a page whose rows are all dropped still pages on.
    this.rowsReceived = true;
    // Values are mapped through the same column map and mirrorValues before the row is emitted.
    ConfigParser.mapColumns(this.columnIndex, properties.getRow().getValues(), this.mirrorValues);
    properties.emitRow();
  }

  @Override
  public String getName()
  {
    return "";
  }

  class ErrorCheck
    implements ResponseHandler
  {
    private JsonErrorHandler errorHandler;

    public ErrorCheck(JsonErrorHandler errorHandler)
    {
      this.errorHandler = errorHandler;
    }

    @Override
    public void onResponse(int httpStatus, byte[] result, SqlException requestException)
        throws SqlException
    {
      // A 404 containing "Not Found" or a 400 naming an invalid resource id becomes a
      // row-not-found SQL error. A 401 with the credential message becomes an OAuth error. Any
      // other request failure is rethrown unchanged, and each wrapped error keeps the original as
      // its cause.
      if (requestException != null) {
        String code = ExceptionUtil.getErrorCode(requestException);
        String msg = SettingsUtil.getMessage(requestException);

        boolean isResourceUnavailable = SettingsUtil.areEqual(code, SettingsUtil.intToString(HttpURLConnection.HTTP_NOT_FOUND)) && SettingsUtil.containsText(msg, "Not Found", true);

        boolean isInvalidResource = SettingsUtil.areEqual(code, SettingsUtil.intToString(HttpURLConnection.HTTP_BAD_REQUEST)) && SettingsUtil.containsText(msg, "Invalid resource id value.", true);

        boolean isUnauthorizedResource = SettingsUtil.areEqual(code, SettingsUtil.intToString(HttpURLConnection.HTTP_UNAUTHORIZED)) && SettingsUtil.containsText(msg, "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential", true);

        if ((isResourceUnavailable)||(isInvalidResource))
        {
          QueryException errorInfo = ErrorFactory.createError(ErrorType.SQL, 0, "A row with that key was not found");

          throw ExceptionUtil.attachCause(errorInfo, requestException);
        }
        if (isUnauthorizedResource) {
          QueryException errorInfo = ErrorFactory.createError(ErrorType.OAUTH, 196613, msg);

          throw ExceptionUtil.attachCauseAuth(errorInfo, requestException);
        }

        throw requestException;
      }

      // When the request itself succeeded, an error that the JSON error handler picked up from the
      // body is thrown instead.
      if (this.errorHandler != null) {
        SqlException handlerException = this.errorHandler.getError();
        if (handlerException != null)
          throw handlerException;
      }
    }

    @Override
    public void onRequestUrl(String uri)
    {
    }
  }
}
