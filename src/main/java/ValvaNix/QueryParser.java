package ValvaNix;

import java.util.ArrayList;
import java.util.List;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Parses SQL text with jsqlparser into the package's statement model. The values bound to "?"
 * parameters go into the model as literals.
 */
public class QueryParser {
  private final List<Object> parameters;

  private QueryParser(List<Object> parameters) {
    this.parameters = parameters;
  }

  public static QueryTable parse(String sql, List<Object> parameters) throws SqlException {
    Statement statement;
    try {
      statement = CCJSqlParserUtil.parse(sql, parser -> parser.withSquareBracketQuotation(true));
    } catch (JSQLParserException ex) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "Malformed SQL statement: {0}", new Object[] {sql});
    }
    QueryParser parser = new QueryParser(parameters);
    if (statement instanceof PlainSelect) {
      return new QueryTable(parser.select((PlainSelect) statement));
    }
    if (statement instanceof Execute) {
      return new QueryTable(parser.execute((Execute) statement));
    }
    throw ErrorFactory.create(ErrorType.SQL, 393220, "The SQL statement '{0}' is not supported.", new Object[] {sql});
  }

  private SelectStatement select(PlainSelect select) throws SqlException {
    if (!(select.getFromItem() instanceof Table) || (select.getJoins() != null && !select.getJoins().isEmpty())) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "The SQL statement '{0}' is not supported.", new Object[] {select.toString()});
    }
    ExpressionList<NamedItem> columns = new ExpressionList<NamedItem>();
    for (SelectItem<?> item : select.getSelectItems()) {
      String alias = item.getAlias() == null ? null : unquote(item.getAlias().getName());
      if (item.getExpression() instanceof AllColumns) {
        columns.add(new WildcardItem());
      } else if (item.getExpression() instanceof Column) {
        columns.add(new ColumnReference(unquote(((Column) item.getExpression()).getColumnName()), alias));
      } else if (item.getExpression() instanceof Function) {
        columns.add(function((Function) item.getExpression(), alias));
      } else {
        throw ErrorFactory.create(ErrorType.SQL, 393220, "The select item '{0}' is not supported.", new Object[] {item.toString()});
      }
    }
    ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
    if (select.getOrderByElements() != null) {
      for (OrderByElement element : select.getOrderByElements()) {
        orderItems.add(new OrderItem(operand(element.getExpression()), element.isAsc() ? SortDirection.Asc : SortDirection.Desc));
      }
    }
    Operand where = select.getWhere() == null ? null : condition(select.getWhere());
    int limit = select.getLimit() == null || select.getLimit().getRowCount() == null ? -1 : toInt(operand(select.getLimit().getRowCount()));
    int offset = select.getOffset() != null ? toInt(operand(select.getOffset().getOffset())) : select.getLimit() != null && select.getLimit().getOffset() != null ? toInt(operand(select.getLimit().getOffset())) : 0;
    return new SelectStatement(tableName((Table) select.getFromItem()), columns, where, orderItems, limit, offset);
  }

  /**
   * EXEC or EXECUTE of a procedure: its named inputs (Name = value) with their values.
   */
  private QueryContext execute(Execute execute) throws SqlException {
    ExpressionList<NamedItem> inputs = new ExpressionList<NamedItem>();
    if (execute.getExprList() != null) {
      for (Object input : execute.getExprList()) {
        if (!(input instanceof EqualsTo) || !(((EqualsTo) input).getLeftExpression() instanceof Column)) {
          throw ErrorFactory.create(ErrorType.SQL, 393217, "The procedure input {0} is not of the form Name = value.", new Object[] {input});
        }
        EqualsTo pair = (EqualsTo) input;
        inputs.add(new NamedItem(unquote(((Column) pair.getLeftExpression()).getColumnName()), operand(pair.getRightExpression())));
      }
    }
    return new QueryContext(StatementType.UNKNOWN, tableName(new Table(java.util.Arrays.asList(execute.getName().split("\\.")))), inputs, null);
  }

  private Expression function(Function function, String alias) throws SqlException {
    ExpressionList<Operand> arguments = new ExpressionList<Operand>();
    if (function.getParameters() != null) {
      for (net.sf.jsqlparser.expression.Expression argument : function.getParameters()) {
        arguments.add(operand(argument));
      }
    }
    return new Expression(function.getName(), arguments, alias);
  }

  private static int toInt(Operand operand) throws SqlException {
    if (!(operand instanceof LiteralExpression) || !(((LiteralExpression) operand).getValue() instanceof Number)) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "LIMIT and OFFSET take a number.", new Object[0]);
    }
    return ((Number) ((LiteralExpression) operand).getValue()).intValue();
  }

  private Operand condition(net.sf.jsqlparser.expression.Expression e) throws SqlException {
    if (e instanceof Parenthesis) {
      return condition(((Parenthesis) e).getExpression());
    }
    if (e instanceof net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList && ((List<?>) e).size() == 1) {
      return condition((net.sf.jsqlparser.expression.Expression) ((List<?>) e).get(0));
    }
    if (e instanceof AndExpression || e instanceof OrExpression) {
      BinaryExpression b = (BinaryExpression) e;
      return new LogicalExpression(condition(b.getLeftExpression()), e instanceof AndExpression ? LogicalOperator.And : LogicalOperator.Or, condition(b.getRightExpression()));
    }
    if (e instanceof NotExpression) {
      return new UnaryExpression(condition(((NotExpression) e).getExpression()), true);
    }
    if (e instanceof Column) {
      return new UnaryExpression(operand(e), false);
    }
    if (e instanceof InExpression) {
      InExpression in = (InExpression) e;
      ExpressionList<Operand> values = new ExpressionList<Operand>();
      for (Object value : (List<?>) in.getRightExpression()) {
        values.add(operand((net.sf.jsqlparser.expression.Expression) value));
      }
      return new ComparisonExpression(operand(in.getLeftExpression()), in.isNot() ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, values);
    }
    if (e instanceof IsNullExpression) {
      IsNullExpression isNull = (IsNullExpression) e;
      return new ComparisonExpression(operand(isNull.getLeftExpression()), isNull.isNot() ? ComparisonOperator.IS_NOT_NULL : ComparisonOperator.IS_NULL, null);
    }
    if (e instanceof LikeExpression) {
      LikeExpression like = (LikeExpression) e;
      return new ComparisonExpression(operand(like.getLeftExpression()), like.isNot() ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE, operand(like.getRightExpression()));
    }
    ComparisonOperator op = e instanceof EqualsTo ? ComparisonOperator.EQUAL
        : e instanceof NotEqualsTo ? ComparisonOperator.NOT_EQUAL
        : e instanceof GreaterThan ? ComparisonOperator.BIGGER
        : e instanceof GreaterThanEquals ? ComparisonOperator.BIGGER_EQUAL
        : e instanceof MinorThan ? ComparisonOperator.SMALLER
        : e instanceof MinorThanEquals ? ComparisonOperator.SMALLER_EQUAL : null;
    if (op == null) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "The condition '{0}' is not supported.", new Object[] {e.toString()});
    }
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
    if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-') {
      Object value = ((LiteralExpression) operand(((SignedExpression) e).getExpression())).getValue();
      return new LiteralExpression(value instanceof Long ? (Object) (-(Long) value) : (Object) (-(Double) value));
    }
    if (e instanceof JdbcParameter) {
      int index = ((JdbcParameter) e).getIndex() - 1;
      if (parameters == null || index >= parameters.size()) {
        throw ErrorFactory.create(ErrorType.SQL, 393217, "No value is bound to parameter {0}.", new Object[] {index + 1});
      }
      return new LiteralExpression(parameters.get(index));
    }
    if (e instanceof Column) {
      String name = unquote(((Column) e).getColumnName());
      if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
        return new LiteralExpression(Boolean.valueOf(name));
      }
      return new ColumnReference(name, null);
    }
    if (e instanceof Function) {
      return function((Function) e, null);
    }
    throw ErrorFactory.create(ErrorType.SQL, 393220, "The expression '{0}' is not supported.", new Object[] {e.toString()});
  }

  /**
   * A table's name without the GoogleCalendar catalog or schema before it. jsqlparser splits a
   * quoted name at its dots, so the other parts are joined again: "user@example.com" is one name.
   */
  private static String tableName(Table table) {
    ArrayList<String> parts = new ArrayList<String>();
    for (String part : table.getNameParts()) {
      parts.add(0, unquote(part));
    }
    while (parts.size() > 1 && parts.get(0).equalsIgnoreCase("GoogleCalendar")) {
      parts.remove(0);
    }
    return String.join(".", parts);
  }

  /**
   * Drops the quotes or brackets around an identifier.
   */
  static String unquote(String name) {
    if (name != null && name.length() > 1 && (name.startsWith("\"") && name.endsWith("\"") || name.startsWith("[") && name.endsWith("]") || name.startsWith("`") && name.endsWith("`"))) {
      return name.substring(1, name.length() - 1);
    }
    return name;
  }
}
