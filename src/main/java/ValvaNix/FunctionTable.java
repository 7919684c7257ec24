package ValvaNix;

import java.util.TreeMap;

/**
 * The function tables: names are looked up without regard to case.
 */
public class FunctionTable {
  private static final String[] AGGREGATES = {"COUNT", "COUNT_BIG", "COUNT_DISTINCT", "SUM", "AVG", "MIN", "MAX", "STRING_AGG"};

  public static TreeMap<String, Function> newFunctionMap() {
    // With CASE_INSENSITIVE_ORDER, "sum" and "SUM" are one key, and a later put replaces the
    // earlier function.
    return new TreeMap<String, Function>(String.CASE_INSENSITIVE_ORDER);
  }

  public static boolean isAggregate(String name) {
    return Strings.contains(AGGREGATES, name, true);
  }
}
