package ValvaNix;

/**
 * CASE: arguments [operand, when, then, ..., else]. A null operand gives the searched form, whose
 * WHENs are conditions; otherwise a WHEN matches a value equal to the operand. An odd number of
 * arguments after the operand ends with the ELSE value.
 */
class CaseFunction extends Function {
  public CaseFunction() {
    this(false);
  }

  /**
   * simple: the source resolves it.
   */
  public CaseFunction(boolean simple) {
    super("CASE", -99, 3, 255, simple);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    int i = 1;
    // Pairs start at index 1, and i stops at the ELSE index when the count after the operand is
    // odd. For example, with [op, w1, t1, e], pair (1, 2) is tried, then i = 3 gives e.
    for (; i + 1 < arguments.length; i += 2) {
      // A searched WHEN matches only Boolean true. In the simple form a null WHEN never matches.
      boolean match = arguments[0] == null ? Boolean.TRUE.equals(arguments[i])
          : arguments[i] != null && ScriptRunner.compare(arguments[0], arguments[i]) == 0;
      if (match) {
        return arguments[i + 1];
      }
    }
    return i < arguments.length ? arguments[i] : null;
  }
}
