/*
 * Turns a parsed SQL statement against the calendar tables into the parts of a REST request: path
 * templates, query parameters and a JSON body. A caller sets the context, table metadata and
 * schema, then calls prepare with the statement type. For SELECT, prepare walks the id filter and
 * adds fields, maxResults and orderBy; for UPDATE and DELETE it requires a key filter.
 * addColumnValues then sorts insert and update values into body columns or parameters. The params,
 * columns, unsupportedFilters and hasId state builds up across these calls and is read by
 * buildQueryString and buildJsonBody, so the setters and prepare must run before either build
 * method.
 */
package ValvaNix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class CalendarRequestBuilder {
  private QueryContext statement;
  private ExecutionContext context;
  /**
   * Stays UNKNOWN until prepare runs; addColumnValues then treats values as non-insert, so a
   * Calendars key value raises the read-only error.
   */
  private StatementType operation = StatementType.UNKNOWN;
  private boolean singleEvents = false;
  private boolean showDeleted = false;
  private boolean startDateTimeLocal = false;
  private boolean endDateTimeLocal = false;
  /**
   * Has effect only when specific columns are selected; a wildcard select ignores it.
   */
  private boolean includeRecurringId = false;
  /**
   * Holds query and path parameters in insertion order; buildPaths and resolveCalendarId also add
   * to it or remove from it during buildQueryString.
   */
  private ArrayList<QueryParam> params = new ArrayList<QueryParam>();
  /**
   * Holds values rendered by buildJsonBody, and the FileUrl filter of an EventsAttachments delete.
   */
  private ArrayList<ColumnBinding> columns = new ArrayList<ColumnBinding>();
  /**
   * Holds the WHERE parts that were not turned into parameters, either as whole expressions or as
   * bare column names.
   */
  private ArrayList<UnsupportedFilter> unsupportedFilters = new ArrayList<UnsupportedFilter>();
  /**
   * Set by a key equality filter, a Calendars key on insert or any EventsAttachments delete
   * filter; once true it is never reset, and it selects the {id} path forms and the unwrapped
   * fields value.
   */
  private boolean hasId = false;

  private TableSchema tableSchema;
  /**
   * Scratch holder, overwritten by each date conversion in addColumnValues and addDateFilter.
   */
  private DateFormats dateTime;
  private TableMetadata tableMeta;

  public void setContext(ExecutionContext context) {
    this.context = context;
  }

  public void addParam(QueryParam param) {
    this.params.add(param);
  }

  public void setTableMeta(TableMetadata meta) {
    this.tableMeta = meta;
  }

  public void setTableSchema(TableSchema schema) {
    this.tableSchema = schema;
  }

  public void setStartDateTimeLocal(boolean isTimeLocal) {
    this.startDateTimeLocal = isTimeLocal;
  }

  public void setEndDateTimeLocal(boolean isTimeLocal) {
    this.endDateTimeLocal = isTimeLocal;
  }

  public String buildQueryString() throws SqlException {
    // buildPaths runs before formatParams reads params, so the singleEvents and showDeleted params
    // it adds, and the calendarId it may remove, are reflected in the query string.
    String pathPattern = ConfigParser.buildUrl(params, buildPaths(), true, true, true, context);
    return pathPattern + ConfigParser.formatParams(params, true);
  }

  public boolean isIdSet() {
    return hasId;
  }

  public void prepare(QueryContext statement, StatementType op) throws SqlException {
    operation = op;
    this.statement = statement;
    // A SELECT statement must be a ColumnProperties, or this cast throws ClassCastException.
    if (op == StatementType.SELECT) {
      processSelect((ColumnProperties)statement);
    }

    if (op == StatementType.UPDATE) {
      requireId(statement);
    }

    if (op == StatementType.DELETE) {
      requireId(statement);
    }
  }

  private void requireId(QueryContext statement) throws SqlException {
    // With no id query nothing is checked; the error is raised only when an id query exists and
    // none of its comparisons set hasId.
    if (statement.getIdQuery() != null) {
      processWhere(statement.getIdQuery());
      if (!hasId) {
        throw ErrorFactory.create(ErrorType.SQL, 393218, "The Id must be specified.", new Object[0]);
      }
    }
  }

  public ColumnBinding findColumn(ArrayList<ColumnBinding> columnList, String name) {
    // Linear scan returning the first case-insensitive name match, or null when none matches.
    for (int i = 0; i < columnList.size(); i++) {
      if (Strings.equalsIgnoreCase(columnList.get(i).name, name)) {
        return columnList.get(i);
      }
    }

    return null;
  }

  public void addColumnValues(ExpressionList<NamedItem> values) throws SqlException {
    boolean isInsert = operation == StatementType.INSERT;
    for (NamedItem pair : values) {
      String name = pair.getName();
      // A NULL item becomes Java null; any other value is read as a string with "" as its default.
      String value = pair.isNull() ? null : pair.getValue().asString("");
      ColumnMetadata column = tableSchema.getColumn(name);
      if (column == null) {
        // Names not in the schema are dropped without error.
        continue;
      }

      // On insert, null or empty values are skipped entirely; on every other operation all values
      // pass, including null.
      if (!isInsert || !Strings.isEmpty(value)) {
        if (Strings.equalsIgnoreCase(tableMeta.getTableName(), "Calendars") && column.isKey()) {
          if (!isInsert) {
            throw ErrorFactory.create(ErrorType.SQL, 393220, Strings.format("The column {1} is read-only in the [{0}] table.", new String[] {tableMeta.getTableName(), column.getName()}), new Object[0]);
          }

          // On insert, a Calendars key sets hasId so buildPaths picks /users/me/calendarList
          // instead of /calendars.
          hasId = true;
        }

        if (Strings.equalsIgnoreCase(tableMeta.getTableName(), "AccessControlRules") && Strings.equalsIgnoreCase(column.getName(), "CalendarId")) {
          if (!isInsert) {
            throw ErrorFactory.create(ErrorType.SQL, 393220, Strings.format("The column {1} is read-only in the [{0}] table.", new String[] {tableMeta.getTableName(), column.getName()}), new Object[0]);
          }

          // The value also continues through the steps below, so it can reach both params and
          // columns.
          params.add(new QueryParam(name, value));
        }

        // date and time column types
        if (column.getType() == Types.DATE || column.getType() == Types.TIME || column.getType() == Types.TIMESTAMP) {
          // A literal "null" string is left unconverted, as is an empty value.
          if (!Strings.isEmpty(value) && !Strings.equalsIgnoreCase(value, "null")) {
            String pattern = "";
            // StartDateTime with startDateTimeLocal, or EndDateTime with endDateTimeLocal, takes
            // the pattern without a zone suffix; any other DATE takes yyyy-MM-dd and any other
            // TIME or TIMESTAMP takes the zoned pattern. For example, EndDateTime with
            // endDateTimeLocal set is formatted as yyyy-MM-dd'T'HH:mm:ss.
            if (!Strings.equalsIgnoreCase("StartDateTime", name) || !startDateTimeLocal) {
              if ((!Strings.equalsIgnoreCase("EndDateTime", name) || !endDateTimeLocal)) {
                if (column.getType() == Types.DATE) {
                  pattern = "yyyy-MM-dd";
                } else {
                  pattern = "yyyy-MM-dd'T'HH:mm:sszzz";
                }
              } else {
                pattern = "yyyy-MM-dd'T'HH:mm:ss";
              }
            } else {
              pattern = "yyyy-MM-dd'T'HH:mm:ss";
            }

            dateTime = DateFormats.parse(value, false, true);
            value = dateTime.format(pattern);
          }
        } else if (value != null && column.getType() == Types.BOOLEAN) {
          // For example, "TRUE" becomes "true", the form a JSON boolean is written in.
          value = value.toLowerCase();
        }

        // On INSERT or UPDATE, sendNotification never reaches the body; it becomes a param named
        // by internalcolumnname, holding its value parsed as a boolean with false as the default.
        if ((operation != StatementType.INSERT && operation != StatementType.UPDATE) || !name.equalsIgnoreCase("sendNotification")) {
          // Only on INSERT or UPDATE are path-parameter columns diverted to params; they are named
          // by internalcolumnname, or by their own name when that attribute is empty.
          if (operation != StatementType.INSERT && operation != StatementType.UPDATE || !Strings.parseBoolean(column.getAttribute("other:isPathParameter"), false)) {
            columns.add(new ColumnBinding(name, value, column));
          } else {
            String paramName = column.getAttribute("other:internalcolumnname");
            paramName = Strings.isEmpty(paramName) ? name : paramName;
            params.add(new QueryParam(paramName, value));
          }
        } else {
          params.add(new QueryParam(column.getAttribute("other:internalcolumnname"), Strings.normalize(Strings.parseBoolean(value, false) + "")));
        }
      }
    }

    // Runs once per call, so a second call to addColumnValues appends these params again.
    addSpecialParams(operation, params);
  }

  private void addSpecialParams(StatementType op, ArrayList<QueryParam> paramList) throws SqlException {
    // The events-table check comes first, so an EventsAttachments insert gets supportsAttachments
    // only when that table is not flagged as an events table.
    if ((op == StatementType.INSERT || op == StatementType.UPDATE) && Strings.parseBoolean(tableMeta.getAttribute("other:isEventsTable"), false)) {
      paramList.add(new QueryParam("conferenceDataVersion", "1"));
    } else if (op == StatementType.INSERT && Strings.equalsIgnoreCase(tableMeta.getTableName(), "EventsAttachments")) {
      paramList.add(new QueryParam("supportsAttachments", "true"));
    }
  }

  private void processSelect(ColumnProperties select) throws SqlException {
    if (select.getIdQuery() != null) {
      // The id filter is processed before addFieldsParam because hasId decides whether the fields
      // value is wrapped in items(...).
      processWhere(select.getIdQuery());
    }

    addFieldsParam(select.getColumns());
    // A limit of -1 means none; 0 is sent as maxResults=0.
    if (select.getLimit() > -1) {
      params.add(new QueryParam("maxResults", Strings.intToString(select.getLimit())));
    }

    addOrderBy(select);
  }

  private void addFieldsParam(ExpressionList<NamedItem> selectedColumns) throws SqlException {
    HashMap<String, ArrayList<String>> mapColumns = new HashMap<String, ArrayList<String>>();
    ArrayList<String> simpleColumns = new ArrayList<String>();
    for (Object obj : selectedColumns) {
      if (obj instanceof Expression) {
        continue;
      }

      // A wildcard ends the method with no fields param at all, even if named columns came before
      // it.
      if (obj instanceof WildcardItem) {
        return;
      } else if (!(obj instanceof ColumnReference)) {
        continue;
      }

      ColumnReference column = (ColumnReference)obj;
      ColumnMetadata col = tableSchema.getColumn(column.getName());
      if (col == null) {
        continue;
      }

      // A column that has both arrayName and projectionName is listed under each array named
      // there; for example, arrayName "a,b" with projectionName "x" gives a(x),b(x).
      String[] arrays = Strings.split(col.getAttribute("other:arrayName"), ",");
      String mappedName = col.getAttribute("other:projectionName");
      if (arrays != null && arrays.length > 0 && !Strings.isEmpty(mappedName)) {
        for (String array : arrays) {
          if (!mapColumns.containsKey(array)) {
            mapColumns.put(array, new ArrayList<String>());
          }

          mapColumns.get(array).add(mappedName);
        }
      } else if (!Strings.isEmpty(mappedName)) {
        simpleColumns.add(mappedName);
      }
    }

    // when specific columns are requested, the key columns are always fetched as well
    if (!mapColumns.isEmpty() || !simpleColumns.isEmpty()) {
      // Key columns are merged in without duplicates, under their arrays when arrayName is set,
      // otherwise as simple names.
      for (ColumnMetadata col : tableSchema.getColumns()) {
        if (!col.isKey()) {
          continue;
        }

        String mappedName = col.getAttribute("other:projectionName");
        if (!Strings.isEmpty(mappedName)) {
          String[] arrays = Strings.split(col.getAttribute("other:arrayName"), ",");
          if (arrays != null && arrays.length > 0) {
            for (String array : arrays) {
              if (!mapColumns.containsKey(array)) {
                mapColumns.put(array, new ArrayList<String>());
              }

              ArrayList<String> arrCols = mapColumns.get(array);
              if (!arrCols.contains(mappedName)) {
                arrCols.add(mappedName);
              }
            }
          } else {
            if (!simpleColumns.contains(mappedName)) {
              simpleColumns.add(mappedName);
            }
          }
        }
      }

      // recurringEventId is added only when some other column was already requested.
      if (includeRecurringId) {
        if (!simpleColumns.contains("recurringEventId"))
          simpleColumns.add("recurringEventId");
      }
    }

    StringBuilder fields = new StringBuilder();
    // Arrays come first, sorted by name, each with its sorted children in parentheses, followed by
    // the sorted simple names; for example, {attendees:[email]} with [summary, id] gives
    // "attendees(email),id,summary".
    for (String parent : Strings.sortedKeys(mapColumns, true)) {
      if (fields.length() > 0) {
        fields.append(",");
      }

      fields.append(parent);
      ArrayList<String> subCols = CollectionUtil.sorted(mapColumns.get(parent), true);
      if (subCols != null && subCols.size() > 0) {
        fields.append("(");
        for (int i = 0; i < subCols.size(); i++) {
          if (i > 0) {
            fields.append(",");
          }

          fields.append(subCols.get(i));
        }

        fields.append(")");
      }
    }

    for (String column : CollectionUtil.sorted(simpleColumns)) {
      if (fields.length() > 0) {
        fields.append(",");
      }

      fields.append(column);
    }

    QueryParam fieldsParam = new QueryParam("fields", "");
    // A single resource (hasId) or the Colors table gets the bare list; other selects wrap it as
    // "items(...),nextPageToken", and an empty list adds no param.
    if (hasId || Strings.equalsIgnoreCase(tableMeta.getTableName(), "Colors")) {
      fieldsParam.value = fields.toString();
    } else if (fields.length() > 0) {
      fieldsParam.value = "items(" + fields + "),nextPageToken";
    }

    if (!Strings.isEmpty(fieldsParam.value)) {
      params.add(fieldsParam);
    }
  }

  /**
   * Only ascending order on "updated" is passed on, once; other orderings add nothing.
   */
  private void addOrderBy(ColumnProperties select) {
    String orderBys = "";
    for (OrderItem orderItem : select.getOrderItems()) {
      if (!(orderItem.getExpression() instanceof ColumnReference)) {
        continue;
      }

      ColumnReference columnRef = (ColumnReference)orderItem.getExpression();
      ColumnMetadata column = null;
      try {
        column = tableSchema.getColumn(columnRef.getName());
      } catch (SqlException error) {
      }

      if (column == null) {
        continue;
      }

      String columnName = column.getName().toLowerCase();
      if (orderItem.getDirection() == SortDirection.Asc) {
        if (columnName.equals("updated")) {
          orderBys = "updated";
        }
      }
    }

    if (!Strings.isEmpty(orderBys)) {
      params.add(new QueryParam("orderBy", orderBys));
    }
  }

  private boolean isFilterSupported(FilterBinding left, FilterBinding right, ComparisonOperator op) throws SqlException {
    // filterable defaults to true when the attribute is absent; all three checks run and must all
    // pass.
    boolean filterable = Strings.parseBoolean(left.column.getAttribute("other:filterable"), true);
    boolean isSupported = isOperatorSupported(left.column.getAttribute("other:supportedFilterOperators"), op, left.column.isKey());
    boolean validValue = isValueSupported(left.column, right.value);
    return filterable && isSupported && validValue;
  }

  /**
   * Returns true only for the three column and operator pairs handled here; any other date
   * comparison adds nothing and returns false, and processWhere leaves it to the caller.
   */
  private boolean addDateFilter(FilterBinding left, FilterBinding right, ComparisonOperator op) throws SqlException {
    // Uses queryParameterName when it is set, otherwise the left operand's text.
    String name = Strings.isEmpty(left.column.getAttribute("other:queryParameterName")) ? left.getText() : left.column.getAttribute("other:queryParameterName");
    dateTime = DateFormats.parse(right.value, false, true);
    // Column names are matched case-sensitively. start_dateTime < D is sent as D, and
    // start_dateTime <= D is sent as D plus one day.
    if (left.getText().equals("start_dateTime") && (op == ComparisonOperator.SMALLER || op == ComparisonOperator.SMALLER_EQUAL)) {
      if (op == ComparisonOperator.SMALLER_EQUAL) {
        dateTime.addDays(1);
      }

      params.add(new QueryParam(name, dateTime.format("yyyy-MM-dd'T'HH:mm:sszzz")));
      return true;
    } else if (left.getText().equals("end_dateTime") && (op == ComparisonOperator.BIGGER_EQUAL || op == ComparisonOperator.BIGGER)) {
      // end_dateTime >= D is sent as D minus one day, and end_dateTime > D is sent as D.
      if (op == ComparisonOperator.BIGGER_EQUAL) {
        dateTime.addDays(-1);
      }

      params.add(new QueryParam(name, dateTime.format("yyyy-MM-dd'T'HH:mm:sszzz")));
      return true;
    } else if (left.getText().equals("Updated") && (op == ComparisonOperator.BIGGER_EQUAL || op == ComparisonOperator.BIGGER)) {
      if (op == ComparisonOperator.BIGGER_EQUAL) {
        dateTime.addDays(-1);
      }

      params.add(new QueryParam(name, dateTime.format("yyyy-MM-dd'T'HH:mm:sszzz")));
      return true;
    }

    return false;
  }

  /**
   * Returns true only when the whole expression became parameters; every part it could not use is
   * added to unsupportedFilters.
   */
  public boolean processWhere(Operand where) throws SqlException {
    if (where instanceof LogicalExpression) {
      LogicalExpression logical = (LogicalExpression)where;
      LogicalOperator logicalOp = logical.getOperator();
      boolean leftSupported = false;
      boolean rightSupported = false;
      // only AND-combined conditions are pushed down to the API
      if (logicalOp == LogicalOperator.And) {
        // Both sides are always visited, with no short circuit, so the params of every usable leaf
        // are collected even when the other side is not usable.
        leftSupported = processWhere(logical.getLeft());
        rightSupported = processWhere(logical.getRight());
      } else {
        // An OR expression is not walked; it is left whole to the caller.
        unsupportedFilters.add(new UnsupportedFilter(where, ClauseType.Where));
      }

      return rightSupported && leftSupported;
    }

    if (where instanceof UnaryExpression) {
      UnaryExpression term = (UnaryExpression)where;
      if (term.getOperand() instanceof ColumnReference) {
        // Records only the column name here, not the expression; a unary term on anything else
        // falls through to the end of the method.
        unsupportedFilters.add(new UnsupportedFilter(((ColumnReference)term.getOperand()).getName(), ClauseType.Where));
        return false;
      }
    } else if (where instanceof ComparisonExpression) {
      ComparisonExpression comp = (ComparisonExpression)where;
      ComparisonOperator op = comp.getOperator();
      FilterBinding left = new FilterBinding();
      FilterBinding right = new FilterBinding();
      // Fills left and right from the comparison; isValid reports whether that worked.
      boolean isValid = ConfigParser.extractFilter(comp, left, right, tableSchema, op, "other:internalcolumnname");
      ColumnMetadata column = left.getColumn();

      // Attachment deletes accept any comparison on a known column without validation; FileUrl
      // becomes a body column, and every other column becomes a path or query param.
      if (column != null && operation == StatementType.DELETE && Strings.equalsIgnoreCase(tableMeta.getTableName(), "EventsAttachments")) {
        // Any comparison on a known column marks the delete as addressed, so the required-id check
        // passes.
        if (!hasId)
          hasId = true;

        if (Strings.equalsIgnoreCase("FileUrl", column.getName())) {
          columns.add(new ColumnBinding(column.getName(), right.getText(), column));
        } else {
          params.add(new QueryParam(column.getName(), right.getText()));
        }

        return true;
      }

      // Rejected when the column is unknown, extraction failed, there is neither a value nor a
      // list, or the column, operator or value checks fail.
      if (column == null || !isValid || ((Strings.isEmpty(right.value) && (right.getValues() == null)) || !isFilterSupported(left, right, op))) {
        unsupportedFilters.add(new UnsupportedFilter(where, ClauseType.Where));
        return false;
      }

      int type = column.getType();
      if (Strings.equalsIgnoreCase(column.getName(), "ShowDeleted")) {
        // Only sets the flag; buildPaths emits showDeleted=true later, and only when the flag is
        // true.
        showDeleted = Strings.parseBoolean(right.value, false);
        return true;
      } else if (type == Types.TIMESTAMP || type == Types.DATE) {
        if (addDateFilter(left, right, op)) {
          return true;
        }
        unsupportedFilters.add(new UnsupportedFilter(where, ClauseType.Where));
        return false;
      } else if (right.getValues() != null && op == ComparisonOperator.IN) {
        // Each listed value is sent under the same name, so x IN (a,b) adds x=a and x=b; this
        // branch does not return, so control reaches the end, records the comparison as
        // unsupported and returns false.
        String name = Strings.isEmpty(column.getAttribute("other:queryParameterName")) ? left.getText() : column.getAttribute("other:queryParameterName");
        for (String item : right.getValues()) {
          params.add(new QueryParam(name, item));
        }
      } else {
        if (!hasId) {
          // A key equality sets hasId, except for calendarid in AllCalendars or
          // AccessControlRules, where the calendar id fills part of the path rather than the
          // resource id.
          hasId = column.isKey() && !(Strings.equalsIgnoreCase(column.getName(), "calendarid") && (Strings.equalsIgnoreCase(tableMeta.getTableName(), "AllCalendars") || Strings.contains(new String[] {"AccessControlRules"}, tableMeta.getTableName(), true)));
        }

        String name = Strings.isEmpty(column.getAttribute("other:queryParameterName")) ? left.getText() : column.getAttribute("other:queryParameterName");
        params.add(new QueryParam(name, right.value));
        return true;
      }
    }

    unsupportedFilters.add(new UnsupportedFilter(where, ClauseType.Where));
    return false;
  }

  /**
   * For a key column only EQUAL passes, whatever the attribute lists.
   */
  private boolean isOperatorSupported(String supportedFilters, ComparisonOperator op, boolean isKey) {
    // A non-key column with no supportedFilterOperators list accepts only <, <=, >, >= and =, so
    // IN on such a column is rejected.
    boolean ret = false;
    if (isKey) {
      ret = op == ComparisonOperator.EQUAL;
    } else {
      if (!Strings.isEmpty(supportedFilters)) {
        ret = ConfigParser.supportsOperator(supportedFilters, op);
      } else {
        ret = op == ComparisonOperator.BIGGER || op == ComparisonOperator.BIGGER_EQUAL || op == ComparisonOperator.SMALLER || op == ComparisonOperator.SMALLER_EQUAL || op == ComparisonOperator.EQUAL;
      }
    }

    return ret;
  }

  /**
   * Returns candidate path templates with placeholders for ConfigParser.buildUrl, and adds the
   * singleEvents and showDeleted params each time it runs.
   */
  private String[] buildPaths() throws SqlException {
    String calendarId;
    String tableName = tableMeta.getTableName();
    if (singleEvents) {
      params.add(new QueryParam("singleEvents", "true"));
    }

    if (showDeleted) {
      params.add(new QueryParam("showDeleted", "true"));
    }

    if (Strings.parseBoolean(tableMeta.getAttribute("other:isEventsTable"), false)) {
      // AllCalendars takes the calendar id from the filter params, which removes that param; other
      // events tables read the calendarid table attribute.
      calendarId = Strings.equalsIgnoreCase(tableName, "AllCalendars") ? resolveCalendarId() : tableMeta.getAttribute("calendarid");
      String path = !hasId ? ("/calendars/" + Strings.urlEncode(calendarId) + "/events") : "/calendars/" + Strings.urlEncode(calendarId) + "/events/{id}";
      return new String[] {path};
    } else if (Strings.equalsIgnoreCase(tableName, "Calendars")) {
      switch (operation) {
        case SELECT:
          return new String[] {"/users/me/calendarList/{id}", "/users/me/calendarList"};
        case INSERT:
          // A Calendars insert that carries a key goes to calendarList, and one without a key goes
          // to /calendars.
          return hasId ? new String[] {"/users/me/calendarList"} : new String[] {"/calendars"};
        default:
          return new String[] {"/calendars/{id}"};
      }
    } else if (Strings.equalsIgnoreCase(tableName, "Colors")) {
      return new String[] {"/colors"};
    } else if (Strings.equalsIgnoreCase(tableName, "EventsAttachments")) {
      switch (operation) {
        case SELECT:
          return new String[] {"/calendars/{calendarId}/events", "/calendars/{calendarId}/events/{parentEventId}/instances"};
        case INSERT:
          return new String[] {"/calendars/{calendarId}/events/{id}"};
        case UPDATE:
        // UPDATE shares the empty result with default; the DELETE label below still matches,
        // because case order does not affect matching.
        default:
          return new String[] {};
        case DELETE:
          return new String[] {"/calendars/{calendarId}/events/{eventid}"};
      }
    } else if (Strings.equalsIgnoreCase(tableName, "AccessControlRules")) {
      switch (operation) {
        case SELECT:
          return new String[] {"/calendars/{calendarid}/acl/{id}", "/calendars/{calendarid}/acl"};
        case INSERT:
          return new String[] {"/calendars/{calendarid}/acl"};
        default:
          return new String[] {"/calendars/{calendarid}/acl/{id}"};
      }
    } else if (Strings.equalsIgnoreCase(tableName, "UserSettings")) {
      return new String[] {"/users/me/settings", "/users/me/settings/{id}"};
    } else {
      // Unknown tables get a single empty path.
      return new String[] {""};
    }
  }

  public String buildJsonBody() throws SqlException {
    JsonBuilder builder = new JsonBuilder();
    for (int i = 0; i < columns.size(); i++) {
      String path;
      ColumnBinding column = columns.get(i);
      // The path comes from xpath, then internalcolumnname, then the lowercased column name;
      // underscores then become slashes, so internalcolumnname "start_dateTime" maps to
      // /JSON/start/dateTime.
      if (!Strings.isEmpty(column.column.getAttribute("other:xpath"))) {
        path = "/JSON/" + column.column.getAttribute("other:xpath");
      } else if (!Strings.isEmpty(column.column.getAttribute("other:internalcolumnname"))) {
        path = "/JSON/" + column.column.getAttribute("other:internalcolumnname");
      } else {
        path = "/JSON/" + column.column.getName().toLowerCase();
      }

      path = path.replace("_", "/");
      int type = getJsonType(column.column);
      String separator = column.column.getAttribute("other:commavalue");
      String lowerName = column.column.getName().toLowerCase();

      if (Strings.equalsIgnoreCase(lowerName, "Recurrences")) {
        addArrayItems(builder, column, path);
      } else if (Strings.equalsIgnoreCase(lowerName, "RemindersUseDefault") && Strings.equalsIgnoreCase(column.value, "true")) {
        builder.add(path, column.value, type);
        builder.add("/JSON/reminders/overrides", "[]", JsonValueType.ARRAY);
      } else if (Strings.isEmpty(separator) && !Strings.equalsIgnoreCase(tableMeta.getTableName(), "EventsAttachments")) {
        builder.add(path, column.value, type);
      } else {
        addDelimitedItems(builder, column, path);
      }
    }

    return builder.toString();
  }

  private void addArrayItems(JsonBuilder builder, ColumnBinding column, String path) throws SqlException {
    // Splits on "|", so "a|b" writes path[0]=a and path[1]=b as strings.
    String[] items = Strings.split(column.value, "|");
    if (items != null) {
      for (int x = 0; x < items.length; x++) {
        builder.add(path + "[" + x + "]", items[x], JsonValueType.STRING);
      }
    }
  }

  private int getJsonType(ColumnMetadata column) throws SqlException {
    // Checks are made in order: aggregate, boolean, then the four numeric types; any other type,
    // such as BIGINT, is written as a string.
    if (Strings.parseBoolean(column.getAttribute("other:isAggregate"), false)) {
      return JsonValueType.ARRAY;
    }

    int type = column.getType();
    if (type == Types.BOOLEAN) {
      return JsonValueType.BOOLEAN;
    }

    // numeric column types
    if (type == Types.DECIMAL || type == Types.DOUBLE || type == Types.FLOAT || type == Types.INTEGER) {
      return JsonValueType.NUMBER;
    }

    return JsonValueType.STRING;
  }

  private void addDelimitedItems(JsonBuilder builder, ColumnBinding column, String path) throws SqlException {
    String[] items = Strings.split(column.value, ",");
    if (items != null) {
      for (int x = 0; x < items.length; x++) {
        // "[index]" in the path is replaced by the item's position, so the values "popup,email"
        // fill [0] and [1]; ReminderOverrideMethods values are lowercased.
        String value = Strings.equalsIgnoreCase(column.column.getName(), "ReminderOverrideMethods") ? items[x].toLowerCase() : items[x];
        if (!Strings.isEmpty(value)) {
          String typeName = Strings.isEmpty(column.column.getAttribute("other:internalDataType")) ? TypeUtil.typeName(column.column.getType()) : column.column.getAttribute("other:internalDataType");
          int type = ConfigParser.typeOf(typeName, JsonValueType.STRING);
          builder.add(path.replace("[index]", "[" + x + "]"), value, type);
        } else if (items.length == 1 && Strings.equalsIgnoreCase(column.column.getName(), "FileUrl")) {
          builder.add("/JSON/attachments", "[]", JsonValueType.ARRAY);
        }
      }
    }
  }

  private String resolveCalendarId() throws SqlException {
    String id = "";
    if (operation != StatementType.INSERT) {
      // The first calendarId param is taken and removed, so the id appears in the path rather than
      // the query; the break stops the loop right after the removal.
      for (QueryParam param : params) {
        if (Strings.equalsIgnoreCase(param.name, "calendarId")) {
          id = param.value;
          params.remove(param);
          break;
        }
      }
    } else {
      // On insert the id is read from the statement's columns, and it must not be empty.
      id = ConfigParser.findParamValue(statement.getColumns(), "calendarId");

      if (Strings.isEmpty(id))
        throw ErrorFactory.create(ErrorType.SQL, 393218, "The CalendarId must be specified.", new Object[0]);
    }

    return id;
  }

  private boolean isValueSupported(ColumnMetadata column, String value) {
    boolean ret = true;
    // Compares case-insensitively against the comma list; when the attribute is absent, every
    // value is allowed.
    String[] unsupportedValues = Strings.split(column.getAttribute("other:unsupportedFilterValues"), ",");
    if (unsupportedValues != null) {
      ret = !Strings.contains(unsupportedValues, value, true);
    }

    return ret;
  }

  public ArrayList<ColumnBinding> getColumns() {
    return columns;
  }

  public ArrayList<QueryParam> getParams() {
    return params;
  }

  public String getAllDayValue() {
    // Returns "false" when no AllDayEvent value was bound.
    return findColumn(columns, "AllDayEvent") != null ? findColumn(columns, "AllDayEvent").value : "false";
  }

  public ArrayList<UnsupportedFilter> getUnsupportedFilters() {
    return unsupportedFilters;
  }

  public void setSingleEvents(boolean singleEvents) {
    this.singleEvents = singleEvents;
  }

  public void setShowDeleted(boolean showDeleted) {
    this.showDeleted = showDeleted;
  }

  public void setIncludeRecurringId(boolean includeRecurringId) {
    this.includeRecurringId = includeRecurringId;
  }

  public boolean isIncludeRecurringId() {
    return includeRecurringId;
  }

  /**
   * Pairs a value, after any conversion, with the name it was given under and the schema metadata
   * of its column.
   */
  public static class ColumnBinding {
    public String name;
    public String value;
    public ColumnMetadata column;
    public ColumnBinding(String name, String value, ColumnMetadata column) {
      this.name = name;
      this.value = value;
      this.column = column;
    }
  }
}
