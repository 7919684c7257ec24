package ValvaNix;

/**
 * Finds the function a name or call stands for. Mode 0 searches the builtins and the source's
 * functions, mode 1 the builtins (evaluated by the driver), mode 2 the functions the source
 * resolves; precedence null takes the resolver's own.
 */
public interface FunctionResolver {
  Function lookupFunction(String name, int mode, String precedence);

  Function resolveFunction(Expression call, boolean disableStringEval) throws Exception;

  /**
   * Whether the source can give the column that the call computes.
   */
  boolean isAggregateColumn(ColumnDefinition column, Expression expression, boolean disableStringEval);
}
