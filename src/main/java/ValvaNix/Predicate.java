package ValvaNix;

import java.util.ArrayList;

/**
 * The condition on one column: term lists of which one must hold (OR), each of terms that all
 * hold (AND). intersect, union and simplify give null when nothing restricts the column any more.
 */
public class Predicate extends ArrayList<TermList> {
  private final ColumnKey key;

  public Predicate(ColumnKey key) {
    this.key = key;
  }

  public ColumnKey getKey() {
    return key;
  }

  /**
   * AND: each list of this one with each of the other; a null other adds nothing.
   */
  public Predicate intersect(Predicate other, TransformMode mode, EvalContext context, TableDescriptor table) throws Exception {
    if (other == null) {
      return simplify(mode, context, table);
    }
    Predicate result = new Predicate(key);
    // A cross product: 2 lists AND 3 lists give 6 lists.
    for (TermList terms : this) {
      for (TermList more : other) {
        TermList both = new TermList();
        both.addAll(terms);
        both.addAll(more);
        result.add(both);
      }
    }
    return result.simplify(mode, context, table);
  }

  /**
   * OR: the lists of both; a null other adds nothing.
   */
  public Predicate union(Predicate other, TransformMode mode, EvalContext context, TableDescriptor table) throws Exception {
    Predicate result = new Predicate(key);
    // OR only collects lists; simplify then drops repeats.
    result.addAll(this);
    if (other != null) {
      result.addAll(other);
    }
    return result.simplify(mode, context, table);
  }

  /**
   * Drops repeated terms and lists, and the lists that cannot hold: two literal values for EQUAL
   * that differ, or EQUAL and NOT_EQUAL of one value. Null when no list is left or one always
   * holds.
   */
  public Predicate simplify(TransformMode mode, EvalContext context, TableDescriptor table) throws Exception {
    Predicate result = new Predicate(key);
    for (TermList terms : this) {
      TermList kept = new TermList();
      boolean holds = true;
      for (Term term : terms) {
        boolean repeated = false;
        for (Term other : kept) {
          boolean same = sameValue(term, other);
          // A term is repeated when its operator and value match one already kept.
          repeated |= same && term.getOperator() == other.getOperator();
          // Contradictions are checked only between two literal values, never between columns.
          if (term.getValue().getColumn() == null && other.getValue().getColumn() == null) {
            boolean equal = term.getOperator() == ComparisonOperator.EQUAL, otherEqual = other.getOperator() == ComparisonOperator.EQUAL;
            // So x = 1 with x = 2 fails, and so does x = 1 with x <> 1.
            holds &= !(equal && otherEqual && !same) && !(same && (equal && other.getOperator() == ComparisonOperator.NOT_EQUAL
                || otherEqual && term.getOperator() == ComparisonOperator.NOT_EQUAL));
          }
        }
        if (!repeated) {
          kept.add(term);
        }
      }
      // Only a list with no terms stays empty. Such a list always holds, so the whole predicate
      // restricts nothing.
      if (kept.isEmpty()) {
        return null;
      }
      boolean known = false;
      for (TermList other : result) {
        // A list of equal size whose terms all appear in one already kept is a duplicate.
        known |= other.size() == kept.size() && covers(other, kept);
      }
      if (holds && !known) {
        result.add(kept);
      }
    }
    return result.isEmpty() ? null : result;
  }

  /**
   * The predicate as a condition on its column; null when one of its lists carries nothing. In
   * ValuePropagation a term whose value is a column carries nothing.
   */
  public Operand resolve(TransformMode mode) {
    Operand result = null;
    for (TermList terms : this) {
      Operand all = null;
      for (Term term : terms) {
        ColumnKey column = term.getValue().getColumn();
        // In ValuePropagation, column terms are skipped. A list left with none makes the result
        // null.
        if (column != null && mode == TransformMode.ValuePropagation) {
          continue;
        }
        Operand comparison = new ComparisonExpression(key.getValueRef(), term.getOperator(), column != null ? column.getValueRef() : new LiteralExpression(term.getValue().getValue()));
        // Terms of one list are joined with AND, nesting on the left.
        all = all == null ? comparison : new LogicalExpression(all, LogicalOperator.And, comparison);
      }
      if (all == null) {
        return null;
      }
      // Lists are joined with OR, nesting on the left.
      result = result == null ? all : new LogicalExpression(result, LogicalOperator.Or, all);
    }
    return result;
  }

  private static boolean covers(TermList terms, TermList other) throws SqlException {
    for (Term term : other) {
      boolean found = false;
      for (Term candidate : terms) {
        // Every term of other needs a match of the same operator and value.
        found |= candidate.getOperator() == term.getOperator() && sameValue(candidate, term);
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  private static boolean sameValue(Term a, Term b) throws SqlException {
    ColumnKey x = a.getValue().getColumn(), y = b.getValue().getColumn();
    if (x != null || y != null) {
      // Columns match by table and column name, ignoring case. A column never matches a literal.
      return x != null && y != null && Strings.equalsIgnoreCase(x.getTableName(), y.getTableName()) && Strings.equalsIgnoreCase(x.getName(), y.getName());
    }
    Object u = a.getValue().getValue(), v = b.getValue().getValue();
    // A null literal equals only another null.
    return u == null || v == null ? u == v : ScriptRunner.compare(u, v) == 0;
  }
}
