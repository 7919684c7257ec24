package ValvaNix;

/**
 * SYSTEM_VARIABLE(name): the connection's setting of that name, null when it is not set.
 */
class SystemVariableFunction extends Function {
  public SystemVariableFunction() {
    super("SYSTEM_VARIABLE", java.sql.Types.VARCHAR, 1, 1);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    // A null name gives null without asking the connection; other values are named by toString.
    return arguments[0] == null ? null : context.getConnection().getProperty(arguments[0].toString());
  }
}
