package ValvaNix;

/**
 * SCOPE_IDENTITY(): the id the statement's last INSERT generated. A SELECT inserts nothing, so
 * it has none: null.
 */
class ScopeIdentityFunction extends Function {
  public ScopeIdentityFunction() {
    super("SCOPE_IDENTITY", java.sql.Types.VARCHAR, 0, 0);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    // Always null, whatever the context or arguments.
    return null;
  }
}
