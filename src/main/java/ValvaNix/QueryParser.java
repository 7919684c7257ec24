/*
 * Turns SQL text into the package's statement model. parse chooses a path by the jsqlparser
 * statement kind: SELECT, single-row INSERT ... VALUES, UPDATE, DELETE or EXEC. select accepts a
 * one-table query, a query with one join, or a PIVOT; condition builds trees of logical, unary and
 * comparison expressions; operand turns leaves into literals, column references, calls or derived
 * tables, and falls back to condition. Each instance holds only the bound values, which are read
 * when a "?" is met. Identifiers lose their quotes, and a leading GoogleCalendar qualifier is
 * dropped from table names.
 */
package ValvaNix;

import java.util.ArrayList;
import java.util.List;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsDistinctExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.Pivot;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Parses SQL text with jsqlparser into the package's statement model. The values bound to "?"
 * parameters go into the model as literals.
 */
public class QueryParser {
  /**
   * The bound values in "?" order; null when none were given, and then any "?" is reported as
   * unbound.
   */
  private final List<Object> parameters;

  private QueryParser(List<Object> parameters) {
    this.parameters = parameters;
  }

  /**
   * A jsqlparser failure becomes a malformed-statement error carrying the SQL text. The kinds are
   * tried in order, and any other statement ends in the unsupported error at the bottom.
   */
  public static QueryTable parse(String sql, List<Object> parameters) throws SqlException {
    Statement statement;
    try {
      // Square-bracket quoting is switched on so that [Name] identifiers parse; unquote strips the
      // brackets later.
      statement = CCJSqlParserUtil.parse(sql, parser -> parser.withSquareBracketQuotation(true));
    } catch (JSQLParserException ex) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "Malformed SQL statement: {0}", new Object[] {sql});
    }
    QueryParser parser = new QueryParser(parameters);
    if (statement instanceof PlainSelect) {
      return new QueryTable(parser.select((PlainSelect) statement));
    }
    // An INSERT with no VALUES list, such as one fed by a SELECT, skips this branch and is
    // reported as unsupported.
    if (statement instanceof Insert && ((Insert) statement).getValues() != null) {
      return new QueryTable(parser.insert((Insert) statement));
    }
    if (statement instanceof Update) {
      Update update = (Update) statement;
      ExpressionList<NamedItem> columns = new ExpressionList<NamedItem>();
      for (UpdateSet set : update.getUpdateSets()) {
        // Each SET column is paired with its value by position, and several SET groups are
        // flattened into one list. For example, SET a = 1, b = ? gives a with the literal 1 and b
        // with the first bound value.
        for (int i = 0; i < set.getColumns().size(); i++) {
          columns.add(new ColumnReference(unquote(set.getColumn(i).getColumnName()), parser.operand(set.getValue(i))));
        }
      }
      // The condition is null when there is no WHERE.
      return new QueryTable(new QueryContext(StatementType.UPDATE, tableName(update.getTable()), columns, update.getWhere() == null ? null : parser.condition(update.getWhere())));
    }
    if (statement instanceof Delete) {
      Delete delete = (Delete) statement;
      // A DELETE carries an empty column list rather than null.
      return new QueryTable(new QueryContext(StatementType.DELETE, tableName(delete.getTable()), new ExpressionList<NamedItem>(), delete.getWhere() == null ? null : parser.condition(delete.getWhere())));
    }
    if (statement instanceof Execute) {
      return new QueryTable(parser.execute((Execute) statement));
    }
    throw ErrorFactory.create(ErrorType.SQL, 393220, "The SQL statement '{0}' is not supported.", new Object[] {sql});
  }

  /**
   * A SELECT of one table, of two joined (INNER or LEFT, with ON), or of a PIVOT of a table or of
   * a query of one.
   */
  private SelectStatement select(PlainSelect select) throws SqlException {
    // A query with no FROM has a null from, which fails the instanceof Table test below and is
    // rejected.
    FromItem from = select.getFromItem();
    Pivot pivot = from == null ? null : from.getPivot();
    List<net.sf.jsqlparser.statement.select.Join> joins = select.getJoins() == null ? new ArrayList<net.sf.jsqlparser.statement.select.Join>() : select.getJoins();
    net.sf.jsqlparser.statement.select.Join join = joins.isEmpty() ? null : joins.get(0);
    // Accepts only the following shapes. FROM is a table, or a parenthesized plain SELECT when a
    // PIVOT follows it. There is at most one join, to a table, with ON, not RIGHT, FULL, CROSS or
    // NATURAL, and never together with a PIVOT. A PIVOT has exactly one aggregate, one FOR column
    // and a plain IN list.
    if (!(from instanceof Table || pivot != null && from instanceof ParenthesedSelect && ((ParenthesedSelect) from).getSelect() instanceof PlainSelect) || joins.size() > 1
        || join != null && (pivot != null || !(join.getRightItem() instanceof Table) || join.getOnExpression() == null || join.isRight() || join.isFull() || join.isCross() || join.isNatural())
        || pivot != null && (pivot.getFunctionItems().size() != 1 || pivot.getForColumns().size() != 1 || pivot.getSingleInItems() == null)) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "The SQL statement '{0}' is not supported.", new Object[] {select.toString()});
    }
    ExpressionList<NamedItem> columns = new ExpressionList<NamedItem>();
    for (SelectItem<?> item : select.getSelectItems()) {
      String alias = item.getAlias() == null ? null : unquote(item.getAlias().getName());
      if (item.getExpression() instanceof AllColumns) {
        columns.add(new WildcardItem());
      } else if (item.getExpression() instanceof Column) {
        ColumnReference column = new ColumnReference(unquote(((Column) item.getExpression()).getColumnName()), alias);
        // The qualifier is found by running operand on the same expression. A bare true or false
        // comes back as a literal, so such an item gets no table reference.
        Operand qualified = operand(item.getExpression());
        column.setTableRef(qualified instanceof ColumnReference ? ((ColumnReference) qualified).getTableRef() : null);
        columns.add(column);
      } else if (item.getExpression() instanceof Function || item.getExpression() instanceof CaseExpression || item.getExpression() instanceof CastExpression) {
        columns.add(expression(item.getExpression(), alias));
      } else {
        // Literals, arithmetic and any other select item are rejected.
        throw ErrorFactory.create(ErrorType.SQL, 393220, "The select item '{0}' is not supported.", new Object[] {item.toString()});
      }
    }
    ExpressionList<OrderItem> orderItems = new ExpressionList<OrderItem>();
    if (select.getOrderByElements() != null) {
      for (OrderByElement element : select.getOrderByElements()) {
        // Three states: null when no NULLS FIRST or NULLS LAST is written, true for NULLS FIRST,
        // false for NULLS LAST.
        Boolean nullsFirst = element.getNullOrdering() == null ? null : element.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST;
        orderItems.add(new OrderItem(operand(element.getExpression()), element.isAsc() ? SortDirection.Asc : SortDirection.Desc, nullsFirst, null));
      }
    }
    Operand where = select.getWhere() == null ? null : condition(select.getWhere());
    // A limit of -1 means no LIMIT row count. LIMIT ? takes the bound value, which must be a
    // Number.
    int limit = select.getLimit() == null || select.getLimit().getRowCount() == null ? -1 : toInt(operand(select.getLimit().getRowCount()));
    // An OFFSET clause wins over an offset written inside LIMIT, and with neither the offset is 0.
    // For example, LIMIT 20 OFFSET 5 gives limit 20 and offset 5.
    int offset = select.getOffset() != null ? toInt(operand(select.getOffset().getOffset())) : select.getLimit() != null && select.getLimit().getOffset() != null ? toInt(operand(select.getLimit().getOffset())) : 0;
    // Reached only for a PIVOT over a subquery (the guard ensures this); the inner SELECT is
    // parsed recursively and lends its name to the statement.
    SelectStatement source = from instanceof Table ? null : select((PlainSelect) ((ParenthesedSelect) from).getSelect());
    SelectStatement statement = new SelectStatement(source != null ? source.getName() : tableName((Table) from), columns, where, orderItems, limit, offset);
    // With a PIVOT, the FROM is replaced below by the pivot's derived table, so the table alias is
    // not recorded.
    if (from.getAlias() != null && pivot == null) {
      statement.setFrom(new ColumnDefinition(statement.getName(), unquote(from.getAlias().getName()), null, java.sql.Types.NULL, null));
    }
    if (join != null) {
      Table table = (Table) join.getRightItem();
      ColumnDefinition joined = new ColumnDefinition(tableName(table), table.getAlias() == null ? null : unquote(table.getAlias().getName()), null, java.sql.Types.NULL, null);
      // The guard has already excluded the other join kinds, so anything that is not LEFT is
      // treated as INNER.
      statement.getJoinList().add(new Join(joined, condition(join.getOnExpression()), join.isLeft() ? JoinType.LEFT : JoinType.INNER));
    }
    if (pivot != null) {
      // The PIVOT's query: its table's columns (or those of the query given), then the aggregate.
      if (source == null) {
        ExpressionList<NamedItem> every = new ExpressionList<NamedItem>();
        every.add(new WildcardItem());
        // The default source is SELECT * of the table: no WHERE, no ORDER BY, limit -1 and offset
        // 0.
        source = new SelectStatement(statement.getName(), every, null, new ExpressionList<OrderItem>(), -1, 0);
      }
      Function aggregate = pivot.getFunctionItems().get(0).getExpression();
      // The aggregate is added to the source's select list. When the source came from a subquery,
      // this changes that parsed statement itself.
      source.getColumns().add(function(aggregate, null));
      ExpressionList<Operand> arguments = new ExpressionList<Operand>();
      // The first argument names the aggregate, with COUNT replaced by a marker literal; the IN
      // values follow as text. For example, PIVOT (SUM(x) FOR Status IN ('a', 'b')) gives "SUM",
      // "a", "b".
      arguments.add(new LiteralExpression(aggregate.getName().equalsIgnoreCase("COUNT") ? "_@@@PIVOT_COUNT_AGGREGATION@@@_" : aggregate.getName()));
      for (SelectItem<?> value : pivot.getSingleInItems()) {
        // An IN value written as a bare identifier is taken by its column name; any other value
        // must parse to a literal.
        Object text = value.getExpression() instanceof Column ? unquote(((Column) value.getExpression()).getColumnName()) : ((LiteralExpression) operand(value.getExpression())).getValue();
        arguments.add(new LiteralExpression(String.valueOf(text)));
      }
      // The FROM becomes a derived table over the source, named by the pivot alias or else by the
      // table's name.
      statement.setFrom(ColumnDefinition.named(pivot.getAlias() == null ? statement.getName() : unquote(pivot.getAlias().getName())).withQuery(source).withSource(statement.getName()).build());
      statement.setPivot(new Expression("PIVOT", arguments, null, operand(pivot.getForColumns().get(0))));
    }
    if (select.getGroupBy() != null) {
      ExpressionList<Operand> groupBy = new ExpressionList<Operand>();
      for (Object item : select.getGroupBy().getGroupByExpressionList()) {
        groupBy.add(operand((net.sf.jsqlparser.expression.Expression) item));
      }
      // The same list is passed for both arguments.
      statement.setGroupBy(groupBy, groupBy);
    }
    if (select.getHaving() != null) {
      statement.setHaving(new Condition(condition(select.getHaving())));
    }
    return statement;
  }

  /**
   * A function call, CASE (as CASE(operand or null, when, then, ..., else)) or CAST (as
   * CAST(value, 'type')).
   */
  private Expression expression(net.sf.jsqlparser.expression.Expression e, String alias) throws SqlException {
    if (e instanceof Function) {
      return function((Function) e, alias);
    }
    ExpressionList<Operand> arguments = new ExpressionList<Operand>();
    // CAST keeps the type as written, for example CAST(x AS VARCHAR(10)) gives arguments x and
    // 'VARCHAR(10)'.
    if (e instanceof CastExpression) {
      arguments.add(operand(((CastExpression) e).getLeftExpression()));
      arguments.add(new LiteralExpression(((CastExpression) e).getColDataType().toString()));
      return new Expression("CAST", arguments, alias);
    }
    CaseExpression c = (CaseExpression) e;
    // For a searched CASE, the first slot holds null instead of a switch operand.
    arguments.add(c.getSwitchExpression() == null ? null : operand(c.getSwitchExpression()));
    for (WhenClause when : c.getWhenClauses()) {
      // A simple CASE compares the switch operand with each WHEN value, so the WHEN is an operand;
      // a searched CASE has a condition there.
      arguments.add(c.getSwitchExpression() == null ? condition(when.getWhenExpression()) : operand(when.getWhenExpression()));
      arguments.add(operand(when.getThenExpression()));
    }
    // ELSE is appended only when written, so the argument count is odd without ELSE and even with
    // it. CASE WHEN a > 1 THEN 'x' ELSE 'y' END gives null, a > 1, 'x', 'y': four arguments.
    if (c.getElseExpression() != null) {
      arguments.add(operand(c.getElseExpression()));
    }
    return new Expression("CASE", arguments, alias);
  }

  /**
   * INSERT INTO table (columns) VALUES (values), one row.
   */
  private QueryContext insert(Insert insert) throws SqlException {
    List<?> values = insert.getValues().getExpressions();
    // One row arrives as a single nested list and is unwrapped. Several nested rows are rejected,
    // and a flat list is used as the row as it is.
    if (values.size() == 1 && values.get(0) instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList) {
      values = (List<?>) values.get(0);
    } else if (!values.isEmpty() && values.get(0) instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "INSERT takes one row of values.", new Object[0]);
    }
    // The column list is required, and its length must match the number of values. INSERT INTO t
    // (a, b) VALUES (1) fails here.
    if (insert.getColumns() == null || insert.getColumns().size() != values.size()) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "INSERT needs one value for each column it names.", new Object[0]);
    }
    ExpressionList<NamedItem> columns = new ExpressionList<NamedItem>();
    for (int i = 0; i < values.size(); i++) {
      // Columns and values are paired by position, as in UPDATE.
      columns.add(new ColumnReference(unquote(insert.getColumns().get(i).getColumnName()), operand((net.sf.jsqlparser.expression.Expression) values.get(i))));
    }
    return new QueryContext(StatementType.INSERT, tableName(insert.getTable()), columns, null);
  }

  /**
   * EXEC or EXECUTE of a procedure: its named inputs (Name = value) with their values.
   */
  private QueryContext execute(Execute execute) throws SqlException {
    ExpressionList<NamedItem> inputs = new ExpressionList<NamedItem>();
    if (execute.getExprList() != null) {
      for (Object input : execute.getExprList()) {
        // Each input must be an equality with a name on its left. A positional argument such as
        // EXEC p 5 is rejected.
        if (!(input instanceof EqualsTo) || !(((EqualsTo) input).getLeftExpression() instanceof Column)) {
          throw ErrorFactory.create(ErrorType.SQL, 393217, "The procedure input {0} is not of the form Name = value.", new Object[] {input});
        }
        EqualsTo pair = (EqualsTo) input;
        inputs.add(new NamedItem(unquote(((Column) pair.getLeftExpression()).getColumnName()), operand(pair.getRightExpression())));
      }
    }
    // The procedure name is split at its dots so that tableName can drop a GoogleCalendar
    // qualifier. The statement is carried with StatementType.UNKNOWN.
    return new QueryContext(StatementType.UNKNOWN, tableName(new Table(java.util.Arrays.asList(execute.getName().split("\\.")))), inputs, null);
  }

  private Expression function(Function function, String alias) throws SqlException {
    ExpressionList<Operand> arguments = new ExpressionList<Operand>();
    if (function.getParameters() != null) {
      for (net.sf.jsqlparser.expression.Expression argument : function.getParameters()) {
        if (argument instanceof AllColumns) {
          // COUNT(*) takes no argument: it counts the rows.
          continue;
        }
        arguments.add(operand(argument));
      }
    }
    Expression call = new Expression(function.getName(), arguments, alias);
    // The DISTINCT flag of calls such as COUNT(DISTINCT x) is kept on the call.
    call.setDistinct(function.isDistinct());
    return call;
  }

  private static int toInt(Operand operand) throws SqlException {
    // Only numeric literals pass, bound values included.
    if (!(operand instanceof LiteralExpression) || !(((LiteralExpression) operand).getValue() instanceof Number)) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "LIMIT and OFFSET take a number.", new Object[0]);
    }
    // intValue truncates a fraction, so LIMIT 2.9 gives 2; a long beyond the int range wraps.
    return ((Number) ((LiteralExpression) operand).getValue()).intValue();
  }

  private Operand condition(net.sf.jsqlparser.expression.Expression e) throws SqlException {
    // Parentheses are only grouping here, so they are unwrapped recursively, as is a one-element
    // parenthesized list.
    if (e instanceof Parenthesis) {
      return condition(((Parenthesis) e).getExpression());
    }
    if (e instanceof net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList && ((List<?>) e).size() == 1) {
      return condition((net.sf.jsqlparser.expression.Expression) ((List<?>) e).get(0));
    }
    if (e instanceof AndExpression || e instanceof OrExpression) {
      BinaryExpression b = (BinaryExpression) e;
      // AND and OR keep their left and right operands in order, each built recursively as a
      // condition.
      return new LogicalExpression(condition(b.getLeftExpression()), e instanceof AndExpression ? LogicalOperator.And : LogicalOperator.Or, condition(b.getRightExpression()));
    }
    if (e instanceof NotExpression) {
      // NOT becomes a negated unary expression. A bare column used as a condition becomes the same
      // unary expression without negation.
      return new UnaryExpression(condition(((NotExpression) e).getExpression()), true);
    }
    if (e instanceof Column) {
      return new UnaryExpression(operand(e), false);
    }
    if (e instanceof InExpression) {
      InExpression in = (InExpression) e;
      ExpressionList<Operand> values = new ExpressionList<Operand>();
      // IN with a subquery keeps the query as a derived-table operand; otherwise the right side is
      // read as a list of values.
      if (in.getRightExpression() instanceof ParenthesedSelect) {
        return new ComparisonExpression(operand(in.getLeftExpression()), in.isNot() ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, operand(in.getRightExpression()));
      }
      for (Object value : (List<?>) in.getRightExpression()) {
        values.add(operand((net.sf.jsqlparser.expression.Expression) value));
      }
      return new ComparisonExpression(operand(in.getLeftExpression()), in.isNot() ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, values);
    }
    if (e instanceof IsNullExpression) {
      IsNullExpression isNull = (IsNullExpression) e;
      // IS NULL and IS NOT NULL have no right operand, so null is passed.
      return new ComparisonExpression(operand(isNull.getLeftExpression()), isNull.isNot() ? ComparisonOperator.IS_NOT_NULL : ComparisonOperator.IS_NULL, null);
    }
    if (e instanceof LikeExpression) {
      LikeExpression like = (LikeExpression) e;
      return new ComparisonExpression(operand(like.getLeftExpression()), like.isNot() ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE, operand(like.getRightExpression()));
    }
    // Each relational operator maps to one comparison; anything else gives null and is reported as
    // unsupported.
    ComparisonOperator op = e instanceof EqualsTo ? ComparisonOperator.EQUAL
        : e instanceof NotEqualsTo ? ComparisonOperator.NOT_EQUAL
        : e instanceof GreaterThan ? ComparisonOperator.BIGGER
        : e instanceof GreaterThanEquals ? ComparisonOperator.BIGGER_EQUAL
        : e instanceof MinorThan ? ComparisonOperator.SMALLER
        : e instanceof MinorThanEquals ? ComparisonOperator.SMALLER_EQUAL
        : e instanceof IsDistinctExpression ? (((IsDistinctExpression) e).isNot() ? ComparisonOperator.NOT_DISTINCT_FROM : ComparisonOperator.DISTINCT_FROM) : null;
    if (op == null) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "The condition '{0}' is not supported.", new Object[] {e.toString()});
    }
    // Every operator mapped above is a binary expression, so this cast holds.
    BinaryExpression b = (BinaryExpression) e;
    return new ComparisonExpression(operand(b.getLeftExpression()), op, operand(b.getRightExpression()));
  }

  private Operand operand(net.sf.jsqlparser.expression.Expression e) throws SqlException {
    if (e instanceof StringValue) {
      return new LiteralExpression(((StringValue) e).getValue());
    }
    if (e instanceof LongValue) {
      return new LiteralExpression(((LongValue) e).getValue());
    }
    if (e instanceof DoubleValue) {
      return new LiteralExpression(((DoubleValue) e).getValue());
    }
    if (e instanceof BooleanValue) {
      return new LiteralExpression(((BooleanValue) e).getValue());
    }
    if (e instanceof NullValue) {
      return new LiteralExpression(null);
    }
    // A minus sign is folded into the literal it precedes. For example, -5 becomes the Long -5 and
    // -2.5 becomes the Double -2.5.
    if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-') {
      Object value = ((LiteralExpression) operand(((SignedExpression) e).getExpression())).getValue();
      return new LiteralExpression(value instanceof Long ? (Object) (-(Long) value) : (Object) (-(Double) value));
    }
    if (e instanceof JdbcParameter) {
      // JDBC parameter indexes count from 1, so the first "?" reads parameters.get(0).
      int index = ((JdbcParameter) e).getIndex() - 1;
      if (parameters == null || index >= parameters.size()) {
        throw ErrorFactory.create(ErrorType.SQL, 393217, "No value is bound to parameter {0}.", new Object[] {index + 1});
      }
      return new LiteralExpression(parameters.get(index));
    }
    if (e instanceof Column) {
      String name = unquote(((Column) e).getColumnName());
      // An unquoted true or false that arrives as a column becomes a Boolean literal.
      if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
        return new LiteralExpression(Boolean.valueOf(name));
      }
      ColumnReference column = new ColumnReference(name, (String) null);
      // A qualifier such as e in e.Summary becomes the reference's table, with its catalog prefix
      // dropped and no alias.
      if (((Column) e).getTable() != null && ((Column) e).getTable().getName() != null) {
        column.setTableRef(new ColumnDefinition(tableName(((Column) e).getTable()), null, null, java.sql.Types.NULL, null));
      }
      return column;
    }
    if (e instanceof Function || e instanceof CaseExpression || e instanceof CastExpression) {
      return expression(e, null);
    }
    if (e instanceof ParenthesedSelect && ((ParenthesedSelect) e).getSelect() instanceof PlainSelect) {
      // A query as an operand: a derived table over it.
      SelectStatement query = select((PlainSelect) ((ParenthesedSelect) e).getSelect());
      // The derived table is named after the inner query's table and uses it as both its name and
      // its source.
      return ColumnDefinition.named(query.getName()).withQuery(query).withSource(query.getName()).build();
    }
    // A condition used as a value, as the first argument of IIF.
    return condition(e);
  }

  /**
   * A table's name without the GoogleCalendar catalog or schema before it. jsqlparser splits a
   * quoted name at its dots, so the other parts are joined again: "user@example.com" is one name.
   */
  private static String tableName(Table table) {
    // Adding each part at the front reverses the order that getNameParts gives.
    ArrayList<String> parts = new ArrayList<String>();
    for (String part : table.getNameParts()) {
      parts.add(0, unquote(part));
    }
    // A leading GoogleCalendar is removed repeatedly while more than one part remains.
    // GoogleCalendar.GoogleCalendar.Events gives Events, but a lone GoogleCalendar is kept.
    while (parts.size() > 1 && parts.get(0).equalsIgnoreCase("GoogleCalendar")) {
      parts.remove(0);
    }
    return String.join(".", parts);
  }

  /**
   * Drops the quotes or brackets around an identifier.
   */
  static String unquote(String name) {
    // Only one matched pair of quotes or brackets is stripped, and only from names longer than one
    // character. [Events] gives Events, while "a is returned unchanged.
    if (name != null && name.length() > 1 && (name.startsWith("\"") && name.endsWith("\"") || name.startsWith("[") && name.endsWith("]") || name.startsWith("`") && name.endsWith("`"))) {
      return name.substring(1, name.length() - 1);
    }
    return name;
  }
}
