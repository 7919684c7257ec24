/*
 * Defines the COUNT_BIG aggregate with a BIGINT result; evaluate returns 1 whatever the arguments.
 */
package ValvaNix;

class BigCountFunction extends AggregateFunction {

    public BigCountFunction(boolean distinct) {
        super("COUNT_BIG", java.sql.Types.BIGINT, distinct);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
        return 1;
    }

}
