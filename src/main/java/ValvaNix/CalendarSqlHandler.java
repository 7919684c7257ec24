package ValvaNix;

import java.util.Hashtable;

//--------------------------------------------------------------------
public class CalendarSqlHandler {
    	
    public static final String[] errorMessagePaths = { "/json/error/message", "/json/error_description" };
    public static final String[] errorCodePaths = { "/json/error/code", "/json/error"};
    	
	protected MetadataRow connectionHelper = null;
	protected CalendarConnection connection = null;
	protected QueryTable query = null;
	protected ConnectionProperties context = null;
	protected CalendarTable calendarTable = null;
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
	protected void initContext(ConnectionProperties ctx) throws SqlException {
		context = ctx;
		connectionHelper = ctx.getMetadataRow();
		connection = (CalendarConnection) ctx.getValue("connection");
		query = (QueryTable) ctx.getValue("query"); 
		SettingsUtil.applySettings(ctx.getSettings(), connectionHelper, false);
		SettingsUtil.setErrorPaths(connectionHelper, errorMessagePaths, errorCodePaths);
		RequestConfigurer.configure(ctx, connectionHelper);
	}

//--------------------------------------------------------------------
	protected void prepareStatement(ConnectionProperties ctx, StatementType statementType) throws SqlException {
		initContext(ctx);
		
		if (query == null) {
			throw SqlErrors.create(0, "The SQL statement must not be empty.", new Object[0]);
		}
		if (query.getStatementType() != statementType) {
			throw SqlErrors.createForCategory(ErrorCategory.SQL, 393220, "The SQL statement '{0}' is not supported.", new Object[0]);
		}
		
	    // prepare the Calendar specific settings
	    String tableName = query.getTarget().getName();
	    calendarTable = CalendarSchema.getTable(connection, tableName);
	    
	    tableMetadata = CalendarSchema.getTableMetadata(ctx, tableName, true);
	    
	    // create the statement builder
	    statementBuilder = new CalendarRequestBuilder();
	    statementBuilder.setTable(calendarTable);
	    statementBuilder.setTableMetadata(tableMetadata);
	    statementBuilder.setConnection(connection);
	    
	    // Events scope and deleted-event options apply only to SELECT; scoped filtering is set
	    // only for tables marked isEventsTable.
	    if (statementType == StatementType.SELECT) {
		    // calendar event specific options
		    String eventsScope= connection.getSetting("EventsScope");
		    statementBuilder.setEventsScope(EventsScopeUtil.parse(eventsScope));
		    boolean showDeleted = connection.getBooleanSetting("ShowDeleted", false);
		    statementBuilder.setShowDeleted(showDeleted);
		    boolean isEventsTable = SettingsUtil.parseBoolean(tableMetadata.getAttribute("other:isEventsTable"), false);
		    statementBuilder.setScopedEventsTable(isEventsTable && EventsScopeUtil.isFiltered(eventsScope));
	    }			

		// build the request
	    statementBuilder.build(query.getTarget(), query.getStatementType());		
	}

//--------------------------------------------------------------------
	protected void checkReadOnlyColumns(ExpressionList<NamedItem> columns) throws SqlException {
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
				throw SqlErrors.createForCategory(ErrorCategory.SQL, 393218, "StartDateTimeZone and EndDateTimeZone are required when creating recurring events.", new Object[0]);
	    	}
	    }
	    
	    // validate time zone columns -  they cannot be part of StartDateTime and EndDateTime 
	    if ((startTimeZone!=null) && (startDate!=null)) {
	    	// Assumes the date column holds a literal; any other expression fails with a cast
	    	// exception.
	    	String dateTimeString = SettingsUtil.toText(((LiteralExpression)startDate.getExpression()).getValue());
	    	boolean hasTimeZone = DateTimeUtil.hasTimeZone(dateTimeString, true);
	    	if (hasTimeZone) {
	    		throw SqlErrors.createForCategory(ErrorCategory.SQL, 393220, "{0} cannot be set when {1} has a time zone offset.", new Object[]{"StartDateTimeZone", "StartDateTime"});
	    	}
	    	statementBuilder.setUseStartTimeZone(true);
	    } 
	    if ((endTimeZone!=null) && (endDate!=null)) {
	    	String dateTimeString = SettingsUtil.toText(((LiteralExpression)endDate.getExpression()).getValue());
	    	boolean hasTimeZone = DateTimeUtil.hasTimeZone(dateTimeString, true);
	    	if (hasTimeZone) {
	    		throw SqlErrors.createForCategory(ErrorCategory.SQL, 393220, "{0} cannot be set when {1} has a time zone offset.", new Object[]{"EndDateTimeZone", "EndDateTime"});
	    	}
	    	statementBuilder.setUseEndTimeZone(true);
	    }	    
	}

//--------------------------------------------------------------------
	protected void checkWritableColumns(ExpressionList<NamedItem> columns, String settingName) throws SqlException {
	    StringBuilder columnNames = new StringBuilder();

	    for( int i=0; i<columns.size(); i++ ) {
	        NamedItem column = columns.get(i);
	        ColumnMetadata tableColumn = calendarTable.getColumn(column.getName());
	        // getColumn must find each name; an unknown column fails here with a null dereference.
	        if (tableColumn.isReadOnly() || !SettingsUtil.isEnabled(tableColumn.getAttribute(settingName), true)) {
	    		columnNames.append(tableColumn.getName()).append(", ");
	        }
        }
	    if (columnNames.length()>0) {
	    	String names = columnNames.substring(0, columnNames.length()-2); // to cut last ,_
	    	throw SqlErrors.createForCategory(ErrorCategory.SQL, 393220,
	    			SettingsUtil.format("These columns are read-only in [{0}] table: {1}. ", new String[]{tableMetadata.getName(), names}),
	    			new Object[0]);		
	    }
	}
	

//--------------------------------------------------------------------
	public void addColumnPaths(ColumnMetadata metadata, String xPath) throws SqlException {
		String info = metadata.getAttribute("other:internalcolumnname");
		if (!SettingsUtil.isEmpty(info)) {
		    connectionHelper.put("commaseparatedxpaths#", xPath + "/" + SettingsUtil.replace(info, "[index]", ""));
		    connectionHelper.put("commaseparatednames#", metadata.getName());
		}
	}

}
