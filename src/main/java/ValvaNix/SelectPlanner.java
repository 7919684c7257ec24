/*
 * Plans and runs a SELECT that joins two tables or pivots a subquery, collecting its output
 * columns and filtered rows into memory. read picks pivot when the statement has one and join
 * otherwise, and returns null for anything else; both paths append to columns, wildcard and rows,
 * which getTable and callers then read. join sorts the ON and WHERE conjuncts into per-table
 * filters and key equalities, reads each side in full through a TableStage, merges the sides with
 * MergeJoinOperator and flattens every joined row into a name-to-value map before add filters it.
 * The static helpers conjuncts, and, tableOf, references and mapOf work over condition trees for
 * both join and slice, which rewrites subquery comparisons separately.
 */
package ValvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of a SELECT that reads more than one table: two tables joined through MergeJoinOperator
 * on their key equalities, or a table turned by PivotQuery. Each table is read as a stage, and the
 * statement's WHERE is applied to the rows here. Also slices the WHERE's comparisons with a query
 * into key lists through SortedSliceNode.
 */
class SelectPlanner {
  /**
   * Output columns in order: for a join, every outer column and then every inner column; for a
   * pivot, the columns PivotQuery produces.
   */
  private final ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
  /**
   * The columns "*" stands for.
   */
  final ArrayList<NamedItem> wildcard = new ArrayList<NamedItem>();
  /**
   * Each kept row maps a lower-case column name to its value; a joined row has both a
   * "table.column" key and a bare "column" key for each cell.
   */
  final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

  /**
   * Builds a new TableSchema on each call, with the collected columns and an empty second list.
   */
  TableSchema getTable() {
    return new TableSchema(columns, new ArrayList<ColumnMetadata>());
  }

  /**
   * The rows of a join or a PIVOT; null for a statement that reads one table.
   */
  static SelectPlanner read(ConnectionSettings connection, ColumnProperties select) throws Exception {
    // Since && binds tighter than ||, null comes back for a statement that is not a
    // SelectStatement or that has neither a join nor a pivot; when both are present, the pivot
    // wins below.
    if (!(select instanceof SelectStatement) || ((SelectStatement) select).getJoinList().size() == 0 && ((SelectStatement) select).getPivot() == null) {
      return null;
    }
    SelectStatement statement = (SelectStatement) select;
    // This context, with functions scoped to this select, is passed to every stage read and every
    // filter evaluation below.
    EvalContext context = new EvalContext(connection, connection.getFunctions().withContext(select));
    SelectPlanner planner = new SelectPlanner();
    if (statement.getPivot() != null) {
      planner.pivot(statement, context);
    } else {
      planner.join(statement, context);
    }
    return planner;
  }

  /**
   * The ON condition's equalities of the inner table's columns with the outer table's are the
   * merge join's keys; its other conditions on the inner table alone go to the inner table's
   * rows (an INNER JOIN checks the rest after joining). A WHERE condition on one table goes to its
   * rows (one on the inner table of a LEFT JOIN stays after joining), and the values the outer
   * table's conditions give its key columns are carried through a ValueMap to the inner table.
   */
  private void join(SelectStatement statement, EvalContext context) throws Exception {
    Join join = statement.getJoinList().get(0);
    boolean left = join.getType() == JoinType.LEFT;
    // Index 0 is always the outer (FROM) side and index 1 the inner (joined) side; tableOf and the
    // where lists follow the same numbering.
    ColumnDefinition[] tables = {side(statement.getFromTable()), side(join.getTable())};
    TableDescriptor descriptor = new TableDescriptor();
    TableSchema[] schemas = new TableSchema[2];
    // Both sides are recorded in the same order in the descriptor, wildcard and columns, so
    // position i of a joined row later matches names.get(i).
    for (int t = 0; t < 2; t++) {
      schemas[t] = CalendarSchema.getTable(context.getConnection(), tables[t].getTableName());
      String[] names = new String[schemas[t].getColumnCount()];
      for (int i = 0; i < names.length; i++) {
        names[i] = schemas[t].getColumnAt(i).getName();
        ColumnReference ref = new ColumnReference(names[i], (String) null);
        ref.setTableRef(tables[t]);
        wildcard.add(ref);
        columns.add(schemas[t].getColumnAt(i));
      }
      descriptor.add(tables[t], names);
    }
    // where.get(0) and where.get(1) collect the conditions each side applies while its own rows
    // are read.
    List<List<Operand>> where = new ArrayList<List<Operand>>();
    where.add(new ArrayList<Operand>());
    where.add(new ArrayList<Operand>());
    // keys gathers one equality term per key pair, combined in Optimized mode; masterKeys lists
    // the outer key columns in first-seen order without duplicates.
    PredicateMap keys = null;
    List<ColumnKey> masterKeys = new ArrayList<ColumnKey>();
    for (Operand condition : conjuncts(join.getCondition())) {
      ComparisonExpression c = condition instanceof ComparisonExpression ? (ComparisonExpression) condition : null;
      ColumnKey a = c == null ? null : descriptor.find(c.getLeft());
      ColumnKey b = c == null ? null : descriptor.find(c.getRight());
      int table = tableOf(condition, descriptor, tables);
      // A conjunct is a join key only when it is an EQUAL of two columns from different sides; for
      // example, ON a.id = b.aid AND b.x > 3 makes b.aid a key matched to a.id and sends b.x > 3
      // to the inner read.
      if (a != null && b != null && a.getTable() != b.getTable() && c.getOperator() == ComparisonOperator.EQUAL) {
        // Whichever operand belongs to tables[1] is the inner key, so a.id = b.aid and b.aid =
        // a.id give the same key.
        ColumnKey inner = a.getTable() == tables[1] ? a : b;
        ColumnKey outer = inner == a ? b : a;
        keys = ValueMap.combine(keys, map(inner, new Term(inner, ComparisonOperator.EQUAL, new ColumnValue(outer, null)), descriptor), TransformMode.Optimized, context);
        if (!masterKeys.contains(outer)) {
          masterKeys.add(outer);
        }
      } else if (table == 1) {
        where.get(1).add(condition);
      } else if (left) {
        // For a LEFT JOIN, an ON conjunct that is neither a key equality nor on the inner table
        // alone raises error 393220; for an INNER JOIN it is skipped here and rechecked by the
        // filter built below.
        throw ErrorFactory.create(ErrorType.SQL, 393220, "The condition of the LEFT JOIN of {0} is not supported.", new Object[] {join.getTable().getName()});
      }
    }
    // keys stays null when no conjunct equated a column of one side with a column of the other.
    if (keys == null) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "The join of {0} needs an equality of its columns with the other table's.", new Object[] {join.getTable().getName()});
    }
    // WHERE conjuncts on the outer table alone always narrow its read, and those on the inner
    // table alone only for an INNER JOIN; the whole WHERE is still evaluated on each joined row
    // afterwards, so this only reduces what is read.
    for (Operand condition : conjuncts(statement.getIdQuery())) {
      int table = tableOf(condition, descriptor, tables);
      if (table == 0 || table == 1 && !left) {
        where.get(table).add(condition);
      }
    }
    // The outer filters as per-column predicates; they are carried to the inner side only when
    // they combine as an AND map.
    PredicateMap outer = mapOf(and(where.get(0)), descriptor, context);
    ValueMap values = new ValueMap();
    if (outer != null && outer.combinedMode() == PredicateMap.Mode.AND) {
      for (ColumnKey key : keys.keySet()) {
        // For each key term (inner column = outer column), predicates on that outer column are
        // copied onto the inner column; for example, WHERE a.id IN (1, 2) with key b.aid = a.id
        // gives b.aid the terms EQUAL 1 and EQUAL 2.
        for (Term term : keys.get(key).get(0)) {
          Predicate carried = outer.get(term.getValue().getColumn());
          if (carried != null) {
            Predicate moved = new Predicate(key);
            for (TermList terms : carried) {
              TermList copy = new TermList();
              for (Term t : terms) {
                copy.add(new Term(key, t.getOperator(), t.getValue()));
              }
              moved.add(copy);
            }
            values.propagate(tables[1], new PredicateMap(key, moved, descriptor), context);
          }
        }
      }
    }
    // The propagated predicates become conditions on the inner read only when their evaluated map
    // is an AND map.
    PredicateMap pushed = values.evaluate(tables[1], -1, TransformMode.ValuePropagation, context);
    if (pushed != null && pushed.combinedMode() == PredicateMap.Mode.AND) {
      for (Predicate predicate : pushed.values()) {
        where.get(1).add(predicate.resolve(TransformMode.ValuePropagation));
      }
    }
    // Each side is read in full, as a SELECT * of its table with its collected filters, wrapped as
    // a table under the side's alias.
    List<List<Row>> sides = new ArrayList<List<Row>>();
    for (int t = 0; t < 2; t++) {
      ExpressionList<NamedItem> every = new ExpressionList<NamedItem>();
      every.add(new WildcardItem());
      SelectStatement query = new SelectStatement(tables[t].getTableName(), every, and(where.get(t)), new ExpressionList<OrderItem>(), -1, 0);
      sides.add(read(new TableStage(ColumnDefinition.named(tables[t].getName()).withQuery(query).build(), tables[t].getTableName(), null), descriptor, context));
    }
    // width is the outer column count, the position where inner values begin in a joined row.
    int width = schemas[0].getColumnCount();
    MergeJoinOperator operator = new MergeJoinOperator(masterKeys, new OperatorContext(join.getType(), sides.get(1), width, schemas[1].getColumnCount()));
    // Ties the key equalities to the master row, whose first width values belong to the outer
    // table.
    operator.buildMasterConditions(keys, width);
    // names lists the outer columns and then the inner ones, matching the value order of each
    // joined row.
    ColumnMap names = descriptor.getColumns(tables[0]);
    names.addAll(descriptor.getColumns(tables[1]));
    // A LEFT JOIN checks only the WHERE, since its ON conjuncts were used as keys, pushed to the
    // inner read or rejected; an INNER JOIN checks WHERE AND ON, which also catches ON conjuncts
    // that read both tables. and skips a null WHERE, leaving just the ON condition.
    Operand filter = left ? statement.getIdQuery() : and(java.util.Arrays.asList(statement.getIdQuery(), join.getCondition()));
    for (Row master : sides.get(0)) {
      List<Row> joined = new ArrayList<Row>();
      // collectRows appends every row joined to this master row; outer rows keep their read order.
      operator.collectRows(master, joined);
      for (Row row : joined) {
        HashMap<String, Object> cells = new HashMap<String, Object>();
        for (int i = 0; i < row.size(); i++) {
          // Each cell is stored under its lower-case qualified name, and under its bare name only
          // if no earlier column took it, so on a shared name such as id the outer table's value
          // is the bare one.
          cells.put((names.get(i).getTableName() + "." + names.get(i).getName()).toLowerCase(), row.get(i).getValue());
          cells.putIfAbsent(names.get(i).getName().toLowerCase(), row.get(i).getValue());
        }
        add(cells, filter, context);
      }
    }
  }

  /**
   * The group columns are the columns of the PIVOT's query other than the FOR column and the
   * aggregate's: the query runs grouped by them and the FOR column, ordered by them, and
   * PivotQuery turns its rows.
   */
  private void pivot(SelectStatement statement, EvalContext context) throws Exception {
    Expression pivot = statement.getPivot();
    SelectStatement source = (SelectStatement) statement.getFromTable().getSubquery();
    // The last item of the PIVOT's source query is taken as the aggregate, and its first argument,
    // when it has one, as the value it aggregates.
    Expression aggregate = (Expression) source.getColumns().get(source.getColumns().size() - 1);
    String pivotColumn = ((NamedItem) pivot.getExpression()).getName();
    Operand value = aggregate.getArguments().size() > 0 ? aggregate.getArguments().get(0) : null;
    TableSchema schema = CalendarSchema.getTable(context.getConnection(), source.getName());
    ExpressionList<NamedItem> items = new ExpressionList<NamedItem>();
    ExpressionList<Operand> groupBy = new ExpressionList<Operand>();
    ExpressionList<OrderItem> order = new ExpressionList<OrderItem>();
    // Every source item but the aggregate: a wildcard expands to all schema columns, and a name
    // the schema lacks yields a null column, so the item's own name is used.
    for (int i = 0; i < source.getColumns().size() - 1; i++) {
      NamedItem item = source.getColumns().get(i);
      for (ColumnMetadata column : item instanceof WildcardItem ? schema.getColumns() : new ColumnMetadata[] {schema.getColumn(item.getName())}) {
        String name = column == null ? item.getName() : column.getName();
        // The FOR column and a plain-column aggregate argument are left out; for a table (region,
        // month, amount) with items *, SUM(amount) and FOR month, only region becomes a group
        // column.
        if (!Strings.equalsIgnoreCase(name, pivotColumn) && !(value instanceof ColumnReference && Strings.equalsIgnoreCase(name, ((ColumnReference) value).getName()))) {
          items.add(new ColumnReference(name, (String) null));
          groupBy.add(new ColumnReference(name, (String) null));
          order.add(new OrderItem(new ColumnReference(name, (String) null), SortDirection.Asc, null, null));
        }
      }
    }
    // Each row of the query thus lists the group columns, then the FOR column, then the aggregate;
    // the FOR column is grouped but not ordered.
    items.add(new ColumnReference(pivotColumn, (String) null));
    groupBy.add(new ColumnReference(pivotColumn, (String) null));
    items.add(aggregate);
    // The source query's WHERE is kept, so its rows are filtered before grouping.
    SelectStatement query = new SelectStatement(source.getName(), items, source.getIdQuery(), order, -1, 0);
    query.setGroupBy(groupBy, groupBy);
    ColumnDefinition table = ColumnDefinition.named(source.getName()).withQuery(query).build();
    TableDescriptor descriptor = new TableDescriptor();
    String[] names = new String[items.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = items.get(i).getName();
    }
    descriptor.add(table, names);
    TableStage stage = new TableStage(table, source.getName(), null);
    stage.setConfig(descriptor);
    // The cursor is opened here rather than through read because its field list is needed to build
    // the QueryOperator.
    StageCursor cursor = (StageCursor) stage.openStage(context);
    List<Row> input = new ArrayList<Row>();
    while (cursor.hasNext()) {
      input.add(cursor.getRow());
    }
    PivotQuery operator = new PivotQuery(pivot, new QueryOperator(source.getName(), cursor.getFields(), input));
    operator.initialize(descriptor);
    // Each output column becomes an output column of the planner and a wildcard entry, typed
    // through TypeUtil.typeName.
    ColumnInfo[] output = operator.getOutputColumns();
    for (ColumnInfo column : output) {
      java.util.Map<String, String> attributes = new HashMap<String, String>();
      attributes.put("name", column.getName());
      attributes.put("xs:type", TypeUtil.typeName(column.getDataType()));
      columns.add(new ColumnMetadata(attributes, false));
      wildcard.add(new ColumnReference(column.getName(), (String) null));
    }
    // Pivoted rows are mapped by lower-case output name, the first of any duplicate name kept, and
    // then filtered by the outer statement's WHERE.
    for (Row row : operator.getRows()) {
      HashMap<String, Object> values = new HashMap<String, Object>();
      for (int i = 0; i < output.length; i++) {
        values.putIfAbsent(output[i].getName().toLowerCase(), row.get(i).getValue());
      }
      add(values, statement.getIdQuery(), context);
    }
  }

  /**
   * A row is kept only when there is no filter or the filter evaluates to Boolean.TRUE; a null or
   * non-Boolean result drops it.
   */
  private void add(HashMap<String, Object> row, Operand filter, EvalContext context) throws SqlException {
    if (filter == null || Boolean.TRUE.equals(ScriptRunner.evaluate(filter, row, null, context))) {
      rows.add(row);
    }
  }

  /**
   * The rows of a stage, read from the first.
   */
  private static List<Row> read(TableStage stage, TableDescriptor descriptor, EvalContext context) throws Exception {
    // The descriptor is set before the stage is opened, and the cursor is drained into memory from
    // the first row.
    stage.setConfig(descriptor);
    StageCursor cursor = (StageCursor) stage.openStage(context);
    List<Row> rows = new ArrayList<Row>();
    while (cursor.hasNext()) {
      rows.add(cursor.getRow());
    }
    return rows;
  }

  /**
   * A joined table under its alias (or name); its table name is the table's.
   */
  private static ColumnDefinition side(ColumnDefinition table) {
    // The result's name is the alias when there is one, else the table name, and its table name is
    // always the real table name.
    return new ColumnDefinition(table.getAlias() != null ? table.getAlias() : table.getName(), null, table.getName(), java.sql.Types.NULL, null);
  }

  /**
   * Wraps one term as the only term list of a predicate on the key.
   */
  private static PredicateMap map(ColumnKey key, Term term, TableDescriptor descriptor) {
    TermList terms = new TermList();
    terms.add(term);
    Predicate predicate = new Predicate(key);
    predicate.add(terms);
    return new PredicateMap(key, predicate, descriptor);
  }

  /**
   * The predicates of a condition, by column: AND intersects them and OR unites them. A comparison
   * of a column with a literal (or with the values of IN) or, for EQUAL, with another column gives
   * a predicate; any other condition none.
   */
  static PredicateMap mapOf(Operand condition, TableDescriptor descriptor, EvalContext context) throws Exception {
    if (condition instanceof LogicalExpression) {
      LogicalExpression logical = (LogicalExpression) condition;
      // Both sides are mapped first; AND combines them in Optimized mode and every other logical
      // operator unites them.
      PredicateMap l = mapOf(logical.getLeft(), descriptor, context), r = mapOf(logical.getRight(), descriptor, context);
      return logical.getOperator() == LogicalOperator.And ? ValueMap.combine(l, r, TransformMode.Optimized, context) : ValueMap.combineUnion(l, r, TransformMode.Optimized, context);
    }
    ComparisonExpression c = condition instanceof ComparisonExpression ? (ComparisonExpression) condition : null;
    // Only the left operand is looked up as a column, so 5 = a.x gives no predicate.
    ColumnKey key = c == null ? null : descriptor.find(c.getLeft());
    if (key == null) {
      return null;
    }
    ComparisonOperator op = c.getOperator();
    // A literal right side gives one term with the same operator, for example a.x > 3.
    if (c.getRight() instanceof LiteralExpression && op != ComparisonOperator.IN && op != ComparisonOperator.NOT_IN) {
      return map(key, new Term(key, op, new ColumnValue(null, ((LiteralExpression) c.getRight()).getValue())), descriptor);
    }
    if (descriptor.find(c.getRight()) != null && op == ComparisonOperator.EQUAL) {
      return map(key, new Term(key, op, new ColumnValue(descriptor.find(c.getRight()), null)), descriptor);
    }
    // IN with a list gives one EQUAL term list per literal, so a.x IN (1, 2) becomes two term
    // lists; a single non-literal item, or NOT_IN, gives no predicate.
    if (!(c.getRight() instanceof ExpressionList) || op != ComparisonOperator.IN) {
      return null;
    }
    Predicate predicate = new Predicate(key);
    for (Object item : (ExpressionList<?>) c.getRight()) {
      if (!(item instanceof LiteralExpression)) {
        return null;
      }
      TermList terms = new TermList();
      terms.add(new Term(key, ComparisonOperator.EQUAL, new ColumnValue(null, ((LiteralExpression) item).getValue())));
      predicate.add(terms);
    }
    return new PredicateMap(key, predicate, descriptor);
  }

  /**
   * Flattens nested ANDs left to right; an OR stays one conjunct, and null gives an empty list.
   */
  private static List<Operand> conjuncts(Operand condition) {
    List<Operand> list = new ArrayList<Operand>();
    if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getOperator() == LogicalOperator.And) {
      list.addAll(conjuncts(((LogicalExpression) condition).getLeft()));
      list.addAll(conjuncts(((LogicalExpression) condition).getRight()));
    } else if (condition != null) {
      list.add(condition);
    }
    return list;
  }

  /**
   * Builds a left-nested AND chain, skipping null entries; an empty or all-null list gives null.
   */
  private static Operand and(List<Operand> conditions) {
    Operand all = null;
    for (Operand condition : conditions) {
      all = condition == null ? all : all == null ? condition : new LogicalExpression(all, LogicalOperator.And, condition);
    }
    return all;
  }

  /**
   * The table (0 or 1) whose columns alone a condition reads; -1 when it reads both, none or a
   * column of neither.
   */
  private static int tableOf(Operand condition, TableDescriptor descriptor, ColumnDefinition[] tables) {
    List<ColumnReference> refs = new ArrayList<ColumnReference>();
    references(condition, refs);
    int table = -1;
    for (ColumnReference ref : refs) {
      ColumnKey column = descriptor.find(ref);
      // A column found on neither side ends the scan with -1; for example, a.x > 3 gives 0, a.x =
      // b.y gives -1 and 1 = 1 (no column) gives -1.
      int t = column == null ? -2 : column.getTable() == tables[0] ? 0 : 1;
      if (t == -2 || table >= 0 && t != table) {
        return -1;
      }
      table = t;
    }
    return table;
  }

  private static void references(Operand operand, List<ColumnReference> refs) {
    if (operand instanceof ColumnReference) {
      refs.add((ColumnReference) operand);
    } else if (operand instanceof Expression) {
      // Only these node kinds are descended; any other operand, such as a literal or a subquery
      // table, adds no reference.
      references(((Expression) operand).getArguments(), refs);
    } else if (operand instanceof ExpressionList) {
      for (Object item : (ExpressionList<?>) operand) {
        references((Operand) item, refs);
      }
    } else if (operand instanceof ComparisonExpression) {
      references(((ComparisonExpression) operand).getLeft(), refs);
      references(((ComparisonExpression) operand).getRight(), refs);
    } else if (operand instanceof LogicalExpression) {
      references(((LogicalExpression) operand).getLeft(), refs);
      references(((LogicalExpression) operand).getRight(), refs);
    } else if (operand instanceof UnaryExpression) {
      references(((UnaryExpression) operand).getOperand(), refs);
    }
  }

  /**
   * Turns each comparison of the WHERE with a query into one with the list of the keys the query
   * gives, sliced by a SortedSliceNode (IN and NOT DISTINCT FROM an empty list are false); a key
   * list that is not empty goes into the hint __sliced_keys__.
   */
  static void slice(ConnectionSettings connection, ColumnProperties select) throws Exception {
    // The WHERE tree is rebuilt with each subquery comparison replaced, and the result is stored
    // directly as the statement's idQuery.
    select.idQuery = slice(connection, select, select.getIdQuery());
  }

  private static Operand slice(ConnectionSettings connection, ColumnProperties select, Operand condition) throws Exception {
    if (condition instanceof LogicalExpression) {
      LogicalExpression logical = (LogicalExpression) condition;
      // Logical and unary nodes are rebuilt around their sliced children, keeping the operator or
      // negation.
      return new LogicalExpression(slice(connection, select, logical.getLeft()), logical.getOperator(), slice(connection, select, logical.getRight()));
    }
    if (condition instanceof UnaryExpression) {
      return new UnaryExpression(slice(connection, select, ((UnaryExpression) condition).getOperand()), ((UnaryExpression) condition).isNegated());
    }
    // Only a comparison whose right side is a ColumnDefinition, a subquery table, is sliced; every
    // other condition is returned as it is.
    if (!(condition instanceof ComparisonExpression) || !(((ComparisonExpression) condition).getRight() instanceof ColumnDefinition)) {
      return condition;
    }
    ComparisonExpression comparison = (ComparisonExpression) condition;
    ColumnProperties inner = ((ColumnDefinition) comparison.getRight()).getSubquery();
    CalendarSchema schema = CalendarSchema.resolve(connection, select.getName());
    OperatorNode node = new OperatorNode(comparison, select, schema, null);
    List<ColumnDefinition> tables = new ArrayList<ColumnDefinition>();
    // The subquery's FROM table is the only table the slicing key checker is given.
    tables.add(inner.getFromTable());
    // The comparison is the plan's root only when it is the whole WHERE: other conditions also drop
    // rows, so no limit may be pushed into the query then.
    QueryNode root = select.getIdQuery() == comparison ? node : new QueryNode(select, schema);
    SortedSliceNode slice = new SortedSliceNode(new QueryNode(select, schema), inner.getName(), node, false, new PlanContext(connection, select), new TableDescriptor(),
        new SortedSliceNode.SlicingKeyChecker(new PlanResult(root, new IndexLookup(connection)), tables));
    // The hint is set only when the slice yields an IN clause.
    String clause = slice.getInClause(false);
    if (clause != null) {
      connection.getHints().put("__sliced_keys__", clause);
    }
    ExpressionList<Operand> keys = new ExpressionList<Operand>();
    // The first operand of each slice expression becomes a key; a null slice list counts as empty.
    List<Operand[]> values = slice.getSliceExpressions(false);
    for (Operand[] value : values == null ? new ArrayList<Operand[]>() : values) {
      keys.add(value[0]);
    }
    // With no keys, IN and NOT DISTINCT FROM become 1 = 0, which is false for every row; other
    // operators are compared with the empty list.
    if (keys.size() == 0 && (comparison.getOperator() == ComparisonOperator.IN || comparison.getOperator() == ComparisonOperator.NOT_DISTINCT_FROM)) {
      return new ComparisonExpression(new LiteralExpression(1), ComparisonOperator.EQUAL, new LiteralExpression(0));
    }
    return new ComparisonExpression(comparison.getLeft(), comparison.getOperator(), keys);
  }
}
