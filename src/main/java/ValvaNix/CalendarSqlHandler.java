/*
 * Prepares calendar SQL statements and validates their columns. initContext copies the metadata
 * row, connection and query from the request context into protected fields. prepareStatement calls
 * it, checks the statement, loads the table schema and metadata, and configures a
 * CalendarRequestBuilder from them. The two column checks read query, statementBuilder,
 * tableMetadata and calendarTable, so they depend on prepareStatement having run first on the same
 * instance.
 */
package ValvaNix;

import java.util.Hashtable;

//--------------------------------------------------------------------
public class CalendarSqlHandler {
    	
    /**
     * Candidate JSON paths, two for the error message and two for the error code. initContext
     * registers both arrays on the metadata row.
     */
    public static final String[] errorMessagePaths = { "/json/error/message", "/json/error_description" };
    public static final String[] errorCodePaths = { "/json/error/code", "/json/error"};
    	
	protected ResponseEntry connectionHelper = null;
	protected ConnectionSettings connection = null;
	protected QueryTable query = null;
	protected RequestContext context = null;
	protected TableSchema calendarTable = null;
	protected CalendarRequestBuilder statementBuilder;
	protected TableMetadata tableMetadata = null;

//--------------------------------------------------------------------
	public static Hashtable<String, String[]> errorPathMap() {
		Hashtable<String, String[]> settings = new Hashtable<String, String[]>();
		settings.put("errormessagepath", errorMessagePaths);
		settings.put("errorcodepath", errorCodePaths);
		return settings;
	}
	
//--------------------------------------------------------------------
	protected void initContext(RequestContext ctx) throws SqlException {
		context = ctx;
		connectionHelper = ctx.getMetadataRow();
		connection = (ConnectionSettings) ctx.getObject("connection");
		query = (QueryTable) ctx.getObject("query"); 
		SettingsUtil.applySettings(ctx.getSettings(), connectionHelper, false);
		SettingsUtil.setErrorPaths(connectionHelper, errorMessagePaths, errorCodePaths);
		// Runs last, once the metadata row holds both the applied settings and the error paths.
		RequestConfigurer.configure(ctx, connectionHelper);
	}

//--------------------------------------------------------------------
	protected void prepareStatement(RequestContext ctx, StatementType statementType) throws SqlException {
		initContext(ctx);
		
		// A missing query, or one whose type differs from the requested type, is rejected before
		// any schema lookup. For example, asking for SELECT with an INSERT query gives the 'not
		// supported' error naming INSERT.
		if (query == null) {
			throw ErrorFactory.create(ErrorType.SQL, 0, "The SQL statement must not be empty.", new Object[0]);
		}
		if (query.getStatementType() != statementType) {
			throw ErrorFactory.create(ErrorType.SQL, 393220, "The SQL statement '{0}' is not supported.", new Object[] {query.getStatementType()});
		}
		
	    // prepare the Calendar specific settings
	    String tableName = query.getStatement().getName();
	    // Both the schema and the metadata are keyed by the statement's table name, and the
	    // builder receives both, plus the connection, before prepare runs.
	    calendarTable = CalendarSchema.getTable(connection, tableName);
	    
	    tableMetadata = CalendarSchema.getTableMetadata(ctx, tableName, true);
	    
	    // create the statement builder
	    statementBuilder = new CalendarRequestBuilder();
	    statementBuilder.setTableSchema(calendarTable);
	    statementBuilder.setTableMeta(tableMetadata);
	    statementBuilder.setContext(connection);
	    
	    if (statementType == StatementType.SELECT) {
		    // calendar event specific options
		    String eventsScope= connection.getProperty("EventsScope");
		    statementBuilder.setSingleEvents(EventsScopeUtil.isSingle(eventsScope));
		    boolean showDeleted = connection.getBooleanSetting("ShowDeleted", false);
		    statementBuilder.setShowDeleted(showDeleted);
		    // A missing isEventsTable attribute counts as false, so the recurring-id flag is set
		    // only on tables marked as events tables whose EventsScope is judged filtered.
		    boolean isEventsTable = SettingsUtil.parseBoolean(tableMetadata.getAttribute("other:isEventsTable"), false);
		    statementBuilder.setIncludeRecurringId(isEventsTable && EventsScopeUtil.isFiltered(eventsScope));
	    }			

		// build the request
	    statementBuilder.prepare(query.getStatement(), query.getStatementType());		
	}

//--------------------------------------------------------------------
	protected void checkReadOnlyColumns(ExpressionList<NamedItem> columns) throws SqlException {
		// Validates the recurrence and time-zone columns. Each special name is matched
		// case-insensitively, and if a name repeats, the last match is kept; other columns are
		// ignored.
		NamedItem recurrences = null;
		NamedItem startDate = null;
		NamedItem endDate = null;
		NamedItem endTimeZone = null;
		NamedItem startTimeZone = null;
		
		// read special columns into temporal variables
		for(NamedItem column : columns) {
			if (SettingsUtil.equalsIgnoreCase(column.getName(), "Recurrences")) {
				recurrences = column;
			} else
			if (SettingsUtil.equalsIgnoreCase(column.getName(), "StartDateTime")) {
				startDate = column;
			} else
			if (SettingsUtil.equalsIgnoreCase(column.getName(), "EndDateTime")) {
				endDate = column;
			} else
			if (SettingsUtil.equalsIgnoreCase(column.getName(), "EndDateTimeZone")) {
				endTimeZone = column;
			} else
			if (SettingsUtil.equalsIgnoreCase(column.getName(), "StartDateTimeZone")) {
				startTimeZone = column;
			}
		}
	    // time zone is required for recurring events
	    if ((query.getStatementType() == StatementType.INSERT) && (recurrences != null)) {
	    	if ((startTimeZone == null) || (endTimeZone == null)) {
				throw ErrorFactory.create(ErrorType.SQL, 393218, "StartDateTimeZone and EndDateTimeZone are required when creating recurring events.", new Object[0]);
	    	}
	    }
	    
	    // validate time zone columns -  they cannot be part of StartDateTime and EndDateTime 
	    if ((startTimeZone!=null) && (startDate!=null)) {
	    	// The StartDateTime value must be a literal, since it is cast to LiteralExpression. If
	    	// the text carries its own offset, it conflicts with the zone column and is rejected;
	    	// otherwise the builder from prepareStatement is told the start is local time.
	    	String dateTimeString = SettingsUtil.toText(((LiteralExpression)startDate.getExpression()).getValue());
	    	boolean hasTimeZone = DateFormats.hasTimeZone(dateTimeString, true);
	    	if (hasTimeZone) {
	    		throw ErrorFactory.create(ErrorType.SQL, 393220, "{0} cannot be set when {1} has a time zone offset.", new Object[]{"StartDateTimeZone", "StartDateTime"});
	    	}
	    	statementBuilder.setStartDateTimeLocal(true);
	    } 
	    // Same rule for the end pair. Each pair is checked on its own, so a zone column without
	    // its date column passes unchecked.
	    if ((endTimeZone!=null) && (endDate!=null)) {
	    	String dateTimeString = SettingsUtil.toText(((LiteralExpression)endDate.getExpression()).getValue());
	    	boolean hasTimeZone = DateFormats.hasTimeZone(dateTimeString, true);
	    	if (hasTimeZone) {
	    		throw ErrorFactory.create(ErrorType.SQL, 393220, "{0} cannot be set when {1} has a time zone offset.", new Object[]{"EndDateTimeZone", "EndDateTime"});
	    	}
	    	statementBuilder.setEndDateTimeLocal(true);
	    }	    
	}

//--------------------------------------------------------------------
	protected void checkWritableColumns(ExpressionList<NamedItem> columns, String settingName) throws SqlException {
	    // Collects every offending column before failing, so a single error lists them all.
	    StringBuilder columnNames = new StringBuilder();

	    for( int i=0; i<columns.size(); i++ ) {
	        NamedItem column = columns.get(i);
	        // An unknown column fails as it does in a SELECT.
	        ColumnMetadata tableColumn = ConfigParser.findColumn(tableMetadata.getTableName(), column.getName(), calendarTable);
	        // A column is rejected when it is read-only or when the attribute named by settingName
	        // parses false. A missing attribute defaults to true, which allows the write.
	        if (tableColumn.isReadOnly() || !SettingsUtil.parseBoolean(tableColumn.getAttribute(settingName), true)) {
	    		columnNames.append(tableColumn.getName()).append(", ");
	        }
        }
	    if (columnNames.length()>0) {
	    	// Example: rejected columns Id and Created give 'Id, Created, ', which is trimmed to
	    	// 'Id, Created'.
	    	String names = columnNames.substring(0, columnNames.length()-2); // to cut last ,_
	    	throw ErrorFactory.create(ErrorType.SQL, 393220,
	    			SettingsUtil.format("These columns are read-only in [{0}] table: {1}. ", new String[]{tableMetadata.getTableName(), names}),
	    			new Object[0]);		
	    }
	}
	

//--------------------------------------------------------------------
	public void addColumnPaths(ColumnMetadata metadata, String xPath) throws SqlException {
		// Columns without an internal name add nothing. Otherwise a path and a name are put in
		// step on the metadata row: for example, xPath '/json/items' with internal name
		// 'attendees[index]/email' gives '/json/items/attendees/email'.
		String info = metadata.getAttribute("other:internalcolumnname");
		if (!SettingsUtil.isEmpty(info)) {
		    connectionHelper.put("commaseparatedxpaths#", xPath + "/" + SettingsUtil.replace(info, "[index]", ""));
		    connectionHelper.put("commaseparatednames#", metadata.getName());
		}
	}

}
