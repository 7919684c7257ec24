package ValvaNix;

/**
 * A plan node that slices the rows of its source (owner) by the keys of an inner query: it plans
 * the inner query, runs it as a stage and keeps the keys it reads.
 */
public abstract class NodeBase {
  private final QueryNode owner;
  private final String aliasName;
  private final QueryNode node;
  private final PlanContext context;
  private final TableDescriptor descriptor;
  private PlanResult plan;
  private ResultKey keys;

  /**
   * The remainder and order flags are not kept.
   */
  protected NodeBase(QueryNode source, String aliasName, QueryNode node, boolean suppressRemainder, boolean sorted, PlanContext context, TableDescriptor table) {
    this.owner = source;
    this.aliasName = aliasName;
    this.node = node;
    this.context = context;
    this.descriptor = table;
  }

  public PlanContext getContext() {
    return context;
  }

  public QueryNode getNode() {
    return node;
  }

  public TableDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * This returns the source node given as source in the constructor.
   */
  public Object getOwner() {
    return owner;
  }

  public void register(TableDescriptor list) throws Exception {
    // The node is registered under its alias and its source.
    list.addEntry(aliasName, owner, this);
  }

  protected abstract NodeBase createChild(QueryNode parent, String aliasName, QueryNode node, boolean suppress, PlanContext context, TableDescriptor table);

  protected abstract boolean isSingleRow(RowCursor cursor) throws Exception;

  protected abstract boolean canSlice(boolean base);

  /**
   * Plans the inner query over its table; the scope is the statement around it.
   */
  protected PlanResult createSlice(ColumnProperties select, QueryContext scope) throws Exception {
    // The plan is kept, so that nextRow can read it.
    plan = new PlanResult(new QueryNode(select, CalendarSchema.resolve(context.getSession(), select.getName())), new IndexLookup(context.getSession()));
    return plan;
  }

  /**
   * Runs the planned inner query as a stage, and reads it from its first row.
   */
  protected RowCursor nextRow(boolean refresh, int position) throws Exception {
    // Needs plan to be set, either by createSlice in this call or by an earlier one. Otherwise
    // plan is null here.
    TableStage stage = new TableStage(ColumnDefinition.named(aliasName).withQuery(plan.getRoot().getQuery()).build(), aliasName, null);
    stage.setConfig(descriptor);
    // Each call opens a new stage, so the inner query runs again.
    return stage.openStage(new EvalContext(context.getSession(), context.getSession().getFunctions()));
  }

  protected abstract ResultKey materialize(RowCursor cursor) throws Exception;

  public abstract boolean hasPendingResult();

  public abstract boolean matchesNode(Object owner);

  public void reset() throws Exception {
    // The next collectKeys then plans and reads the keys anew.
    keys = null;
  }

  /**
   * The keys of the inner query: planned and read on the first call, and again when refreshed.
   */
  protected ResultKey collectKeys(boolean refresh) throws Exception {
    // Keys are cached until reset or refresh. A refresh replans and reruns the inner query.
    if (keys == null || refresh) {
      if (canSlice(true)) {
        // node must be an OperatorNode here, or the cast throws. Its subquery is planned in the
        // scope of the owner's query.
        createSlice(((OperatorNode) node).getOwner(), owner.getQuery());
      }
      // When canSlice is false, this reruns the plan made by an earlier call.
      keys = materialize(nextRow(refresh, 0));
    }
    return keys;
  }
}
