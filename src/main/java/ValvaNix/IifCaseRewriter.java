/*
 * Rewrites IIF(condition, a, b) into a CASE expression with a null first argument followed by the
 * three IIF arguments, keeping any alias.
 */
package ValvaNix;

final class IifCaseRewriter implements ExpressionRewriter {

	@Override
	public Operand rewrite(NamedItem _source) throws Exception {
		// rewrite checks only the name yet reads three arguments, so it relies on matches having
		// confirmed the count.
		if (!Strings.equalsIgnoreCase("IIF", _source.getName()))
			return _source;
		Expression expr = (Expression) _source;
		ExpressionList argList = new ExpressionList();
		argList.add(null);
		argList.add(expr.getArguments().get(0));
		argList.add(expr.getArguments().get(1));
		argList.add(expr.getArguments().get(2));
		return _source.hasAlias() ? new Expression("CASE", argList, expr.getAlias()) : new Expression("CASE", argList, null);
	}

	@Override
	public boolean matches(NamedItem _source) {
		if (!(_source instanceof Expression))
			return false;
		Expression expr = (Expression) _source;
		return Strings.equalsIgnoreCase("IIF", expr.getName()) &&
				3 == expr.getArguments().size();
	}

}
