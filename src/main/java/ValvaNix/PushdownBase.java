package ValvaNix;

import java.util.Hashtable;
import java.util.List;

/**
 * A rule that moves part of a SELECT into a derived query the source runs, the rest staying with
 * the outer query the driver runs. The outer query reads the derived query's columns by the names
 * of its select items.
 */
public abstract class PushdownBase {
  protected final QueryNode node;

  protected PushdownBase(QueryNode node) {
    this.node = node;
  }

  /**
   * Whether the node's whole SELECT can go to the source as it is.
   */
  public abstract boolean canPushdown();

  /**
   * The outer query of the rewrite, null when it does not apply.
   */
  protected abstract ColumnProperties createPushdown(QueryNode queryNode, ExecutionContext context) throws Exception;

  /**
   * Whether the source can sort by the operand; one it cannot is added to notPushed.
   */
  static boolean isPushable(Operand operand, List rootItems, ExpressionList<Operand> notPushed, QueryNode node, boolean orderBy) throws SqlException {
    if (node.isSortable(operand)) {
      return true;
    }
    notPushed.add(operand);
    return false;
  }

  /**
   * Maps each operand to the column of the derived query it is read from: a select item of the same
   * column, else a column added to the derived query and to the outer query's scan items.
   */
  static Hashtable<Operand, Operand> mapOrderItems(ExecutionContext context, QueryNode node, ExpressionList<Operand> operands, ColumnDefinition source,
      ExpressionList<NamedItem> outer, ExpressionList<NamedItem> inner, Hashtable<String, String> renames, ExpressionList<NamedItem> scan, ClauseType clause) {
    Hashtable<Operand, Operand> map = new Hashtable<Operand, Operand>();
    for (Operand operand : operands) {
      // Operands other than column references get no entry, so remapOperand returns them
      // unchanged.
      if (!(operand instanceof ColumnReference)) {
        continue;
      }
      String name = ((ColumnReference) operand).getName();
      NamedItem read = null;
      // Takes the first inner column reference of the same name, ignoring case, and reads it
      // through outer.get(i). This relies on inner and outer staying index-aligned, as
      // mapSelectItems keeps them.
      for (int i = 0; i < inner.size() && read == null; i++) {
        if (inner.get(i) instanceof ColumnReference && Strings.equalsIgnoreCase(inner.get(i).getName(), name)) {
          read = outer.get(i);
        }
      }
      // Two separate references of the same name are added: one to the derived query, one to the
      // outer scan. Outer itself does not grow.
      if (read == null) {
        read = new ColumnReference(name, (String) null);
        inner.add(new ColumnReference(name, (String) null));
        scan.add(read);
      }
      map.put(operand, read);
    }
    return map;
  }

  static Operand remapOperand(Operand operand, Hashtable map) {
    return map.containsKey(operand) ? (Operand) map.get(operand) : operand;
  }

  /**
   * Puts each select item into the derived query and a column reading it, by its alias or name,
   * into the outer one. A call without an alias has no name to be read by, and fails the rewrite.
   */
  boolean mapSelectItems(ExecutionContext context, QueryNode queryNode, ExpressionList selectItems, ColumnDefinition source,
      ExpressionList<NamedItem> outer, ExpressionList<NamedItem> inner, Hashtable<String, String> renames, ExpressionList<NamedItem> scan) {
    for (Object item : selectItems) {
      NamedItem selected = (NamedItem) item;
      // Returning here leaves inner and outer holding the items before this one.
      if (selected instanceof Expression && !selected.hasAlias()) {
        return false;
      }
      inner.add(selected);
      // outer.get(i) pairs with inner.get(i): a wildcard passes through, and any other item is
      // read by its alias, else by its name.
      outer.add(selected instanceof WildcardItem ? selected : new ColumnReference(selected.hasAlias() ? selected.getAlias() : selected.getName(), (String) null));
    }
    return true;
  }

  /**
   * Records the derived query's column names in the context's hints.
   */
  void registerSelectItems(ExpressionList<NamedItem> items, ExecutionContext context) {
    StringBuilder names = new StringBuilder();
    for (NamedItem item : items) {
      // Every name gets a trailing comma: items a and b give "a,b,".
      names.append(item.hasAlias() ? item.getAlias() : item.getName()).append(',');
    }
    context.getHints().put("__derived_select_items__", names.toString());
  }
}
