package ValvaNix;

import java.util.ArrayList;

/**
 * Walks a request's statement: each select item ("*" as every column of the table), its
 * operands and literals, the joins and the WHERE condition; the hooks tell whether to go on. The
 * response gathers the names of the column items it visited.
 */
public abstract class FilterProcessorBase {
  public ServerResponse filter(ProcessingRequest request) throws Exception {
    QueryContext query = request.getQuery();
    TableSchema table = request.getSchema().getTable();
    ArrayList<NamedItem> items = new ArrayList<NamedItem>();
    // A wildcard becomes one unqualified reference per table column, in the table's column order.
    for (NamedItem item : query.getColumns()) {
      if (item instanceof WildcardItem) {
        for (ColumnMetadata column : table.getColumns()) {
          items.add(new ColumnReference(column.getName(), (String) null));
        }
      } else {
        items.add(item);
      }
    }
    ArrayList<Object> columns = new ArrayList<Object>();
    for (NamedItem item : items) {
      // An item that visitItem declines is walked as an operand instead, and its name is not
      // gathered.
      if (!visitItem(item, query)) {
        walk(item, query);
        continue;
      }
      // A name the table lacks is still gathered; its SelectItem then has no column definition.
      ColumnMetadata column = table.getColumn(item.getName());
      columns.add(item.getName());
      visitSelectItem(new SelectItem(column == null ? null : new ColumnDefinition(column.getName(), null, request.getSchema().getMetadata().getTableName(), column.getType(), null)), query);
    }
    // Only a SelectStatement has a join list.
    if (query instanceof SelectStatement) {
      for (Join join : ((SelectStatement) query).getJoinList()) {
        visitJoin(join, query);
      }
    }
    // The id query is walked only when visitCondition accepts it.
    if (query.getIdQuery() != null && visitCondition(new Condition(query.getIdQuery()))) {
      walk(query.getIdQuery(), query);
    }
    // The state is always Complete, and the gathered names keep the order the items were visited
    // in.
    return new RequestResult(ResponseState.Complete, ResponseKey.Columns, columns);
  }

  private void walk(Operand operand, QueryContext scope) {
    // A literal is a leaf: it is visited but never entered or left.
    if (operand instanceof LiteralExpression) {
      visitLiteral((LiteralExpression) operand, scope);
      return;
    }
    // leaveOperand runs only for operands that enterOperand accepted, so the enter and leave calls
    // pair up.
    if (!visitOperand(operand, scope) || !enterOperand(operand)) {
      return;
    }
    if (operand instanceof Expression) {
      for (Operand argument : ((Expression) operand).getArguments()) {
        // Null arguments are skipped.
        if (argument != null && visitNestedOperand(argument, scope)) {
          walk(argument, scope);
        }
      }
    }
    leaveOperand(operand);
  }

  /** Whether the item reads a column, to be visited as a select item. */
  protected abstract boolean visitItem(NamedItem item, QueryContext scope);

  protected abstract boolean visitColumn(ColumnDefinition column);

  /** Whether to walk into the operand. */
  protected abstract boolean visitOperand(Operand operand, QueryContext scope);

  protected abstract boolean enterOperand(Operand operand);

  protected abstract boolean leaveOperand(Operand operand);

  /** Whether to walk into an argument of the operand. */
  protected abstract boolean visitNestedOperand(Operand operand, QueryContext scope);

  protected abstract boolean visitLiteral(LiteralExpression literal, QueryContext scope);

  protected abstract boolean visitSelectItem(SelectItem selectItem, QueryContext scope);

  protected abstract boolean visitJoin(Join join, QueryContext scope);

  /** Whether to walk into the condition. */
  protected abstract boolean visitCondition(Condition condition);
}
