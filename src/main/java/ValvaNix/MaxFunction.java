/*
 * Registers an aggregate named MAX whose evaluate returns the first argument, or null when none.
 */
package ValvaNix;

class MaxFunction
  extends AggregateFunction
{
  public MaxFunction(boolean distinct)
  {
    super("MAX",-99,distinct);
  }

  @Override
  public Object evaluate(EvalContext context,Object[]args)
    throws Exception
  {
    if(args == null || args.length <= 0) return null;
    return args[0];
  }
}
