/*
 * Rewrites a single-column select into an outer query that reads from a derived inner query,
 * moving ORDER BY items between them. createPushdown builds both statements and maps the inner
 * select items into outer and inner lists. It then calls pushOrderByItems, whose remapped items
 * become the outer ORDER BY while the inner list keeps only the leading pushable prefix.
 * canPushdown reports false here.
 */
package ValvaNix;

import java.util.Hashtable;
import java.util.List;

public class OrderByPushdown
  extends PushdownBase
{
  public OrderByPushdown(QueryNode node)
  {
    super(node);
  }

  @Override
  public boolean canPushdown()
  {
    return false;
  }

  /**
   * Matches by reference: the same object, or an OrderItem whose expression is the identical
   * instance, not an equal one.
   */
  static private boolean isSameItem(OrderItem s,Object o)
  {
    if(o == s)
    {
      return true;
    }
    else if(o instanceof OrderItem)
    {
      return((OrderItem) o).getExpression() == s.getExpression();
    }
    return false;
  }

  public static ExpressionList<OrderItem> pushOrderByItems(boolean preferred,QueryNode queryNode,
    ExecutionContext context,ExpressionList<OrderItem> orderItems,ColumnDefinition sourceColumn,
    ExpressionList<NamedItem> streamSelectList,ExpressionList<NamedItem> targetSelectList,
    Hashtable<String,String> renames,ExpressionList<NamedItem> scan)
    throws Exception
  {
    ExpressionList<OrderItem> list = new ExpressionList<OrderItem>();
    if(orderItems == null || orderItems.size() == 0) return list;

    List pushRootOrderBy = queryNode.getClauseItems(ClauseType.OrderBy);
    boolean pushable = preferred;

    ExpressionList<Operand> nonPushedItems = new ExpressionList<Operand>();
    int numberPushedItems = 0;

    for(OrderItem item : orderItems)
    {
      // Once false, stays false for all following items
      for(int n = 0;pushable && n < pushRootOrderBy.size();n++)
      {
        pushable = !isSameItem(item,pushRootOrderBy.get(n));
      }

      pushable = isPushable(item.getExpression(),pushRootOrderBy,nonPushedItems,queryNode,true) && pushable;

      // Since pushable never turns back to true, this counts the leading run of pushable items;
      // for A, B, C with B failing the count is 1.
      if(pushable) numberPushedItems++;
    }

    Hashtable map = mapOrderItems(context,queryNode,nonPushedItems,sourceColumn,streamSelectList,targetSelectList,renames,scan,ClauseType.OrderBy);
    // With nothing pushed, every item is remapped into the returned list and the input list is
    // emptied.
    if(numberPushedItems == 0)
    {
      for(OrderItem item : orderItems)
      {
        Operand column = remapOperand(item.getExpression(),map);
        list.add(new OrderItem(column,item.getDirection(),item.getNulls(),item.getCollation()));
      }

      orderItems.clear();
    }
    else
    {
      int counter = 0;
      String set = "";

      for(OrderItem item : orderItems)
      {
        Operand column = remapOperand(item.getExpression(),map);
        list.add(new OrderItem(column,item.getDirection(),item.getNulls(),item.getCollation()));

        // Records the indices of the pushed prefix; two pushed items give the hint "0,1," with its
        // trailing comma.
        if(counter < numberPushedItems) set += counter + ",";
        counter++;
      }

      context.getHints().put("__partially_pushed_order_by_items__",set);

      // Trims the input list so only the pushed prefix stays behind; for example, four items with
      // two pushed keep the first two.
      while(orderItems.size() > numberPushedItems)
      {
        orderItems.removeAt(orderItems.size() - 1);
      }
    }

    return list;
  }

  @Override
  protected ColumnProperties createPushdown(QueryNode queryNode,ExecutionContext context)
    throws Exception
  {
    QueryContext query = queryNode.getQuery();
    // Only a select with exactly one non-aggregate column is rewritten; any other shape returns
    // null.
    if(!(query instanceof SelectStatement)) return null;

    ExpressionList<NamedItem> nsl = ((SelectStatement) query).getColumns();
    NamedItem expr = nsl.size() > 0 ? nsl.get(0) : null;
    if(nsl.size() > 1) return null;
    if(expr == null) return null;
    if(expr.isAggregate()) return null;

    ColumnDefinition from = query.getFromTable();
    Object fnode = queryNode.findNode(from);
    DerivedQuery superStatement = new DerivedQuery((SelectStatement) query);

    boolean distinctAggregate = fnode instanceof AggregateFunction && ((AggregateFunction) fnode).isDistinct();
    // The inner query is built in immediate mode when the from node is a distinct aggregate or a
    // window function.
    DerivedQuery subStatement = distinctAggregate || fnode instanceof WindowFunction ? new DerivedQuery((SelectStatement) query,true,DerivedQuery.Mode.Immediate) : new DerivedQuery((SelectStatement) query);

    // Paging and filtering are split: the inner query drops limit and offset, while the outer
    // drops where and having and takes the inner grouping with an empty group list.
    subStatement.setLimit(null);
    subStatement.setOffset(null);

    superStatement.setWhere(null);
    superStatement.setHaving(null);

    superStatement.setGroupBy(new ExpressionList<Operand>(),subStatement.getGrouping());

    String alias = query.getName();
    String source = query.getFromTable().getAlias();

    ColumnDefinition derivedColumn =
    ColumnDefinition.named(alias).withQuery(subStatement).withSource(source).build();

    superStatement.setFrom(derivedColumn);
    ExpressionList selectItems = subStatement.getColumns();

    ExpressionList<NamedItem> streamSelectList = new ExpressionList<NamedItem>();
    superStatement.setSelectItems(streamSelectList);

    ExpressionList<NamedItem> targetSelectList = new ExpressionList<NamedItem>();
    subStatement.setSelectItems(targetSelectList);

    // A failed select mapping abandons the rewrite by returning null.
    if(!mapSelectItems(context,queryNode,selectItems,derivedColumn,streamSelectList,targetSelectList,null,superStatement.getScanItems())) return null;

    ExpressionList<OrderItem> list = pushOrderByItems(queryNode.isPreferred(true),queryNode,context,subStatement.getOrderItems(),derivedColumn,streamSelectList,targetSelectList,null,superStatement.getScanItems());

    superStatement.setOrderBy(list);
    registerSelectItems(targetSelectList,context);

    return superStatement;
  }
}
