/*
 * Walks a request through the base filter and records two flags: whether any column was visited
 * and whether any visited column is supported. It then combines the unfiltered result, the
 * filtered one and both flags into a MergedResults. Arguments are evaluated left to right, so the
 * flags are read after the walk has set them.
 */
package ValvaNix;

class ResultFilterProcessor extends FilterProcessorBase {
	ServerResponse innerResult;
	private boolean supportedColumn;
	private boolean noColumns = true;

	ResultFilterProcessor(ServerResponse result) {
		this.innerResult = result;
	}

	@Override
	public ServerResponse filter(ProcessingRequest request) throws Exception {
		return new MergedResults(this.innerResult, super.filter(request), this.supportedColumn,
				this.noColumns);
	}

	/**
	 * Only column references are accepted as items.
	 */
	@Override
	protected boolean visitItem(NamedItem item, QueryContext scope) {
		return item instanceof ColumnReference;
	}

	/**
	 * noColumns is cleared even for a null column. supportedColumn only moves from false to true,
	 * so one supported column keeps it true.
	 */
	@Override
	protected boolean visitColumn(ColumnDefinition column) {
		this.noColumns = false;
		boolean isValid = (column != null)
				&& (TypeUtil.isSupported(column.getTableName(), column.getName(), column.getDataType()));
		if (isValid) {
			this.supportedColumn = isValid;
		}
		return isValid;
	}

	@Override
	protected boolean visitOperand(Operand operand, QueryContext scope) {
		return false;
	}

	@Override
	protected boolean enterOperand(Operand operand) {
		return false;
	}

	@Override
	protected boolean leaveOperand(Operand operand) {
		return false;
	}

	@Override
	protected boolean visitNestedOperand(Operand operand, QueryContext scope) {
		return false;
	}

	@Override
	protected boolean visitLiteral(LiteralExpression literal, QueryContext scope) {
		return false;
	}

	/**
	 * The column is recorded for the flags, but the select item itself is never accepted.
	 */
	@Override
	protected boolean visitSelectItem(SelectItem selectItem, QueryContext scope) {
		visitColumn(selectItem.getColumn());
		return false;
	}

	@Override
	protected boolean visitJoin(Join join, QueryContext scope) {
		return false;
	}

	@Override
	protected boolean visitCondition(Condition condition) {
		return false;
	}
}
