/*
 * Collects the distinct first-column values of a row cursor and turns them into filters for
 * another query: an IN or IS [NOT] DISTINCT FROM clause, one string literal per value, or bound
 * key references. materialize fills a KeyedResultMap while hasCapacity allows, and setResult keeps
 * the cursor as pendingResult when rows remain so the next call resumes from it; resetResult(true)
 * and discardResult close and clear it. SlicingKeyChecker may copy an outer limit plus offset into
 * the slicing query.
 */
package ValvaNix;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

public class SortedSliceNode extends NodeBase {

	/**
	 * -1 means no limit; updateLimit replaces -2 with a count taken from the cursor.
	 */
	private int rowLimit;

	/**
	 * While active is true, hasCapacity ignores rowLimit. unsortedLimit is set when a later
	 * UncacheableNode dropped the limit, and it stops fetchNext from clamping rowLimit again.
	 */
	private boolean active, unsortedLimit;

	/**
	 * Cursor left with unread rows by the last materialize; nextRow and fetchNext resume from it.
	 */
	private RowCursor pendingResult;

	private boolean consumed;

	/**
	 * True when one materialize pass read the whole cursor with no earlier pending cursor; like
	 * consumed, it makes canSlice refuse.
	 */
	private boolean reuseNeeded;

	/**
	 * Keys in first-seen order, filled only when nativeOrdered, so buildOutputs can keep the
	 * source order.
	 */
	private List<ResultKey> buffered = new ArrayList<ResultKey>();

	/**
	 * distinctFrom holds for DISTINCT_FROM and NOT_DISTINCT_FROM, and makes null keys count as
	 * values.
	 */
	private boolean nativeOrdered, preserveOrder, distinctFrom;

	private int defaultLimit = -1;

	private final SlicingKeyChecker matcher;

	SortedSliceNode(QueryNode _sourceNode, String _aliasName, OperatorNode _node, boolean _suppressRemainder,
					PlanContext _ctx, TableDescriptor _outerTable, SlicingKeyChecker _matcher) {
		super (_sourceNode, _aliasName, _node, _suppressRemainder, true, _ctx, _outerTable);
		this.matcher = _matcher;
		preserveOrder = _ctx.isPreserveOrder();
		// The node is registered under a join column only when every non-ignored reference names
		// the same column, compared case-insensitively.
		String jointKey = commonColumnName (_node);
		if (jointKey != null)
			_outerTable.addEntry (jointKey, _sourceNode, this);
		this.rowLimit = _ctx.getLimit();
		if (rowLimit != -1) {
			QueryNode curNode = _node.getNext();
			while (curNode != null) {
				if (curNode instanceof UncacheableNode == true) {
					rowLimit = -1;
					unsortedLimit = true;
					break;
				}
				curNode = curNode.getNext();
			}
		}
		defaultLimit = getLimitValue (_node);
		this.active = true;
		ComparisonOperator opType = _node.getOperator();
		distinctFrom = opType.equals (ComparisonOperator.DISTINCT_FROM) ||
				opType.equals (ComparisonOperator.NOT_DISTINCT_FROM);
	}

	private String commonColumnName(QueryNode _node) {
		if (_node == null)
			return null;
		List<ExprItem> refs = _node.collectItems();
		if (refs.size() == 0)
			return null;
		String result = null;
		for (ExprItem keyRef : refs) {
			if (keyRef.isIgnored())
				continue;
			if (result == null)
				result = keyRef.getRef().getName();
			else if (!Strings.equalsIgnoreCase (result, keyRef.getRef().getName()))
				return null;
		}
		return result;
	}

	private int getLimitValue(QueryNode _node) {
		// Only an OperatorNode whose key value maps to a present OptionalInt in the catalog yields
		// a limit.
		Object res = _node instanceof OperatorNode ? getContext().getCatalog()
				.get (((OperatorNode) _node).getKeyValue()) : null;
		int result = -1;
		if (res instanceof OptionalInt && (((OptionalInt) res).isPresent()))
			result = ((OptionalInt) res).getAsInt();
		return result;
	}

	private boolean updateLimit(RowCursor _cursor) throws Exception {
		// Example: with defaultLimit 10, a cursor count of 3 gives 10, 50 gives 50 and 0 gives -1;
		// the method returns true in every case so fetchNext can chain it after hasNext.
		if (rowLimit == -2) {
			int cnt = rowCountOf (_cursor);
			if (cnt <= 0)
				rowLimit = -1;
			else
				rowLimit = cnt < defaultLimit ? defaultLimit : cnt;
		}
		return true;
	}

	protected boolean isDistinct() {
		return distinctFrom;
	}

	protected SlicingKeyChecker getMatcher() {
		return matcher;
	}

	@Override
	public void register(TableDescriptor _list) throws Exception {
		super.register (_list);
	}

	@Override
	protected NodeBase createChild(QueryNode _parent, String _aliasName, QueryNode _node,
					   			   boolean _suppress, PlanContext _ctx, TableDescriptor _table) {
		return new SortedSliceNode (_parent, _aliasName, (OperatorNode) _node, _suppress, _ctx, _table, matcher);
	}

	@Override
	protected boolean isSingleRow(RowCursor _cursor) throws Exception {
		return _cursor.getCount() == 1;
	}

	@Override
	protected boolean canSlice(boolean _base) {
		// Slicing is allowed only for the base call and only while no result has been consumed or
		// is awaiting reuse.
		return !_base || consumed || reuseNeeded ? false : true;
	}

	@Override
	protected PlanResult createSlice(ColumnProperties _select, QueryContext _scope) throws Exception {
		PlanResult result = super.createSlice (_select, _scope);
		matcher.apply (result);
		// Native order applies when the context preserves order or the session property names this
		// query's FROM table, ignoring case.
		nativeOrdered = preserveOrder;
		Object value = getContext().getSession().getProperty ("TableWithNativeOrderForSlicingKeys");
		String tableName = value instanceof String ? (String) value : null;
		if (!Strings.isEmpty (tableName)) {
			ColumnDefinition cursorTable = result.getRoot().getQuery().getFromTable();
			if (cursorTable != null)
				nativeOrdered |= Strings.equalsIgnoreCase (tableName, cursorTable.getName());
		}
		return result;
	}

	@Override
	protected RowCursor nextRow(boolean refresh, int _pos) throws Exception {
		return pendingResult != null ? pendingResult : super.nextRow (refresh, _pos);
	}

	protected boolean fetchNext(RowCursor _cursor) throws Exception {
		try {
			// A pending cursor counts as having rows without calling hasNext; the finally
			// re-applies the context's clampLimit to rowLimit after every call unless
			// unsortedLimit is set.
			return pendingResult != null ? true : _cursor.hasNext() && updateLimit (_cursor);
		}
		finally {
			if (!unsortedLimit)
				rowLimit = getContext().clampLimit (rowLimit);
		}
	}

	protected boolean hasCapacity(int _rowCount) {
		// Example: with active false and rowLimit 100, rows are taken while fewer than 100 are
		// held; a rowLimit of 0 or below allows any count.
		return active || rowLimit <= 0 || _rowCount < rowLimit;
	}

	protected void setResult(boolean _hasMore, RowCursor _cursor) {
		reuseNeeded = pendingResult == null && !_hasMore;
		pendingResult = _hasMore ? _cursor : null;
		consumed = true;
	}

	@Override
	protected ResultKey materialize(RowCursor _cursor) throws Exception {
		if (_cursor == null)
			return null;
		KeyedResultMap result = new KeyedResultMap();
		int cnt = 0;
		boolean hasMoreRows = fetchNext (_cursor);
		while (hasMoreRows && hasCapacity (cnt)) {
			++cnt;
			Object sqlValue = _cursor.getValue(0);
			RowKey key = new RowKey (sqlValue);
			// Each row contributes its first column; a repeated value is rejected by tryAdd and is
			// not buffered twice.
			if (result.tryAdd (key) && nativeOrdered)
				buffered.add (key);
			hasMoreRows = _cursor.hasNext();
		}
		setResult (hasMoreRows, _cursor);
		return result;
	}

	@Override
	public boolean hasPendingResult() {
		return pendingResult != null;
	}

	public boolean resetResult(boolean _needed) { 
		this.consumed = false;
		// With _needed the pending cursor is closed, close failures ignored, and true returned;
		// otherwise the cursor is kept and the result tells whether one remains.
		if (_needed) {
			try {
				if (pendingResult != null)
					pendingResult.close();
			}
			catch (Exception e) {}
			pendingResult = null;
			return true;
		}
		return hasPendingResult();
	}

	public String getInClause(boolean _refresh) throws Exception {
		return buildInClause (_refresh);
	}

	public List<ExprItem[]> getInTuples(boolean _refresh) throws Exception {
		return buildSelectAliases (_refresh);
	}

	public List<Operand[]> getSliceExpressions(boolean _refresh) throws Exception {
		List<Operand[]> result;
		try {
			KeyedResultMap map = (KeyedResultMap) collectKeys (_refresh);
			result = map == null || map.size() == 0 ? null : buildOutputs (map);
		}
		finally {
			// buffered is cleared even when collecting fails, so the next call starts from an
			// empty list.
			buffered.clear();
		}
		return result;
	}

	protected List<Operand[]> buildOutputs(ResultKey inputs) throws Exception {
		List values = new ArrayList();
		KeyedResultMap map = (KeyedResultMap) inputs;
		Iterable<ResultKey> iter = nativeOrdered ? buffered : map.keySet();
		for (final ResultKey key : iter) {
			// Null keys are skipped unless the operator is a DISTINCT FROM form; each kept value
			// becomes a string literal.
			if (key.isNull() && !isDistinct())
				continue;
			String str = getContext().format (key.getValue());
			Operand lit = new LiteralExpression (new ValueDefinition (ValueType.STRING, str, null, null));
			values.add (new Operand[] { lit });
		}
		return values;
	}

	protected String buildInClause(boolean _refresh) throws Exception {
		KeyedResultMap map = (KeyedResultMap) collectKeys (_refresh);
		if (map == null || map.size() == 0)
			return null;
		ComparisonOperator filterType = ((OperatorNode) getNode()).getOperator();
		String header = filterType.equals (ComparisonOperator.IN) ? "IN (" :
				filterType.equals (ComparisonOperator.NOT_DISTINCT_FROM) ? "IS NOT DISTINCT FROM (" :
						"IS DISTINCT FROM (";
		StringBuilder expr = new StringBuilder();
		expr.append (header);
		int clauseLength = expr.length();
		boolean manyValues = false;
		for (ResultKey key : map.keySet()) {
			if (key.isNull()) {
				if (isDistinct()) {
					expr.append (manyValues ? ",NULL" : "NULL");
					manyValues = true;
				}
				continue;
			}
			String str = getContext().format (key.getValue());
			if (str != null) {
				// Single quotes are doubled: keys a, null and O'Neil give IN ('a','O''Neil'),
				// while IS DISTINCT FROM also keeps NULL at its place in the key order.
				expr.append (manyValues ? ",'" : "'").append (str.replace ("'", "''")).append ("'");
				manyValues = true;
			}
		}
		// When nothing followed the header, such as only null keys under IN, the result is null
		// rather than an empty list of values.
		if (expr.length() == clauseLength)
			return null;
		expr.append (")");
		return expr.toString();
	}

	protected List<ExprItem[]> buildSelectAliases(boolean _refresh) throws Exception {
		KeyedResultMap map = (KeyedResultMap) collectKeys (_refresh);
		if (map == null || map.size() == 0)
			return null;
		List result = new ArrayList();
		for (ResultKey key : map.keySet()) {
			if (key.isNull())
				continue;
			String str = getContext().format (key.getValue());
			LiteralExpression lit = new LiteralExpression (new ValueDefinition (ValueType.STRING, str, null, null));
			KeyRef keyRef = new KeyRef (lit, getNode(), getDescriptor());
			keyRef.bind (getContext());
			result.add (new ExprItem[] { keyRef });
		}
		return result.isEmpty() ? null : result;
	}

	@Override
	public boolean matchesNode(Object _owner) {
		return getOwner() == _owner || getOwner() instanceof QueryNode &&
				((QueryNode)getOwner()).getQuery() == _owner;
	} 

	public void enable() {
		this.active = true;
	}

	public void disable() {
		this.active = false;
	}

	@Override
	public void reset() throws Exception {
		// A pending cursor blocks reset, which is why discardResult closes and clears it first.
		if (pendingResult != null)
			return;
		super.reset();
	}

	public void discardResult() throws Exception {
		if (pendingResult != null) {
			try {
				pendingResult.close();
			}
			catch (Exception e) {}
			pendingResult = null;
		}
		reset();
	}

	/**
	 * A SizedCursor wrapping a CountCursor reports the inner count; a cursor of neither kind gives
	 * 0, which updateLimit turns into no limit.
	 */
	public static int rowCountOf(RowCursor _cursor) throws Exception {
		if (_cursor instanceof CountCursor)
			return ((CountCursor) _cursor).getCount();
		if (_cursor instanceof SizedCursor) {
			if (_cursor instanceof WrappingCursor && ((WrappingCursor) _cursor).getInner() instanceof CountCursor)
				return rowCountOf (((WrappingCursor) _cursor).getInner());
			return ((SizedCursor) _cursor).getSize();
		}
		return 0;
	}

	/**
	 * Copies an outer query's limit plus offset into the slicing query when both are single-column
	 * key filters over the same table and the outer query is grouped.
	 */
	public static class SlicingKeyChecker {
		private ColumnProperties table;

		private QueryNode root;

		private IndexLookup source;

		private List<ColumnDefinition> slices;

		private ColumnMetadata[] indexes;

		public SlicingKeyChecker(PlanResult _plan, List<ColumnDefinition> _tables) {
			root = _plan.getRoot();
			table = root.getQuery();
			source = _plan.getLookup();
			slices = _tables;
		}

		/**
		 * Returns true when the item touches anything but a key column of its table: a non-key
		 * column, a table with no index data, or an aggregate function; with _basic false the
		 * index check on column references is skipped.
		 */
		private boolean referencesKey(Operand _item, boolean _basic) throws Exception {
			if (_item instanceof ColumnReference && _basic) {
				ColumnDefinition colDef = ((ColumnReference) _item).getTableRef();
				if (colDef == null) {
					// With no table named, the single sliced table is assumed; with several
					// tables the column counts as a key reference.
					if (slices.size() != 1)
						return true;
					colDef = slices.get (0);
				}
				// Each column's indexes are those of its own table.
				indexes = source.lookup (colDef.getName());
				if (indexes == null)
					return true;
				for (ColumnMetadata index : indexes) {
					if (index.isKey() && Strings.equalsIgnoreCase (index.getName(), ((ColumnReference) _item).getName()))
						return false;
				}
				return true;
			}
			else if (_item instanceof ExpressionList) {
				for (Object colExpr : (ExpressionList<?>) _item) {
					if (referencesKey ((Operand) colExpr, _basic))
						return true;
				}
			}
			else if (_item instanceof ComparisonExpression) {
				return referencesKey (((ComparisonExpression) _item).getLeft(), _basic) ||
						referencesKey (((ComparisonExpression) _item).getRight(), _basic);
			}
			else if (_item instanceof Expression) {
				if (FunctionTable.isAggregate (((Expression) _item).getName()))
					return true;
				for (Operand arg : ((Expression) _item).getArguments()) {
					if (referencesKey (arg, _basic))
						return true;
				}
			}
			else if (_item instanceof LogicalExpression) {
				return referencesKey (((LogicalExpression) _item).getLeft(), _basic) ||
						referencesKey (((LogicalExpression) _item).getRight(), _basic);
			}
			return false;
		}

		private boolean isKeyFilter(ColumnProperties _prop, boolean _base) throws Exception {
			if (_prop == null || !(_prop instanceof SelectStatement))
				return false;
			// Aggregated queries and queries over a subquery never qualify; join tables are
			// checked without the index lookup.
			if (_prop.isAggregated() || _prop.getFromTable().isSubquery())
				return false;
			for (NamedItem item : _prop.getColumns()) {
				if (referencesKey (item, _base))
					return false;
			}
			for (Join join : ((SelectStatement) _prop).getJoinList()) {
				if (referencesKey (join.getTable(), false))
					return false;
			}
			ExpressionList items = _prop.getColumns();
			return items != null && items.size() == 1;
		}

		public void apply(PlanResult _result) throws Exception {
			ColumnProperties prop = _result.getRoot().getQuery();
			// Nothing changes when the slicing query groups or filters groups, the outer query is
			// ungrouped or joined, either is not a key filter, the table names differ, the root is
			// not this query's operator, or its condition touches non-key columns.
			if (prop == null || prop.getGroupBy().size() > 0 || prop.getHaving() != null)
				return;
			if (table.getGroupBy().size() == 0)
				return;
			if (table instanceof SelectStatement && ((SelectStatement) table).getJoinList().size() > 0)
				return;
			if (!isKeyFilter (table, false) || !isKeyFilter (prop, true))
				return;
			if (!Strings.equalsIgnoreCase (table.getName(), prop.getName()))
				return;
			QueryNode item = root;
			if (item == null)
				return;
			if (item instanceof OperatorNode == false || ((OperatorNode) item).getOwner() != prop)
				return;
			if (referencesKey (((OperatorNode) item).getCondition(), true))
				return;
			// Example: outer LIMIT 10 OFFSET 5 gives the slicing query LIMIT 15; a negative outer
			// limit means none and leaves the query unchanged.
			int maxRows = table.getLimit();
			if (maxRows < 0)
				return;
			int offset = table.getOffset();
			if (offset > 0)
				maxRows += offset;
			prop.setLimit (new LiteralExpression (new ValueDefinition (ValueType.NUMBER, String.valueOf (maxRows), null, null)));
		}
	}
}
