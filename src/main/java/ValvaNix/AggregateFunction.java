package ValvaNix;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

/**
 * A function over the rows of a group. Each row gives its part (evaluate); rows whose first
 * argument is null give none, and with DISTINCT a value counts once.
 */
public abstract class AggregateFunction extends Function {
  private final boolean distinct;

  protected AggregateFunction(String name, int sqlType, boolean distinct) {
    super(name, sqlType, 0, 2);
    this.distinct = distinct;
  }

  public boolean isDistinct() {
    return distinct;
  }

  /**
   * Folds the parts of the rows, given the argument values of each row: COUNT and COUNT_BIG count
   * them, SUM and AVG add them, MIN and MAX keep the least and greatest, STRING_AGG joins them with
   * its second argument. No part gives 0 for a count and null for the others.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Object aggregate(EvalContext context, List<Object[]> rows) throws Exception {
    String name = getName().toUpperCase();
    HashSet<Object> seen = new HashSet<Object>();
    long count = 0;
    BigDecimal sum = BigDecimal.ZERO;
    boolean integral = true;
    Object kept = null;
    StringBuilder joined = null;
    for (Object[] arguments : rows) {
      // A null first argument is skipped, and with DISTINCT so is a value already met, since
      // seen.add returns false for it. A row with no arguments always counts.
      if (arguments.length > 0 && (arguments[0] == null || distinct && !seen.add(arguments[0]))) {
        continue;
      }
      Object part = evaluate(context, arguments);
      count++;
      if (name.equals("SUM") || name.equals("AVG")) {
        // SUM stays integral only while every part is an Integer or a Long. One part of another
        // type makes the result a double.
        integral = integral && (part instanceof Integer || part instanceof Long);
        sum = sum.add(new BigDecimal(part.toString()));
      } else if (name.equals("MIN") || name.equals("MAX")) {
        // The first part is kept as it is. A later part replaces it only when strictly less (MIN)
        // or greater (MAX), so ties keep the earliest.
        int order = kept == null ? 0 : ((Comparable) part).compareTo(kept);
        if (kept == null || (name.equals("MIN") ? order < 0 : order > 0)) {
          kept = part;
        }
      } else if (name.equals("STRING_AGG")) {
        // The separator goes before every part but the first: parts a, b, c with "," give "a,b,c".
        // A missing or null second argument joins with nothing.
        joined = joined == null ? new StringBuilder() : joined.append(arguments.length > 1 && arguments[1] != null ? arguments[1] : "");
        joined.append(part);
      }
    }
    switch (name) {
      case "COUNT":
        // COUNT gives an int and COUNT_BIG the full long.
        return (int) count;
      case "COUNT_BIG":
        return count;
      case "SUM":
        return count == 0 ? null : integral ? (Object) sum.longValue() : (Object) sum.doubleValue();
      case "AVG":
        // AVG always divides as a double: the parts 1 and 2 give 1.5.
        return count == 0 ? null : (Object) (sum.doubleValue() / count);
      case "STRING_AGG":
        return joined == null ? null : joined.toString();
      default:
        return kept;
    }
  }
}
