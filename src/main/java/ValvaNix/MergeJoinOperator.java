package ValvaNix;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Merge join that additionally requires the master keys to be equal to the
 * matching columns of the predicate map. The key condition is built by
 * {@link #buildMasterConditions(PredicateMap, int)}.
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class MergeJoinOperator extends BaseOperator {
  /**
   * Physical condition for values of master keys.
   */
  private Condition masterCondition;
  /**
   * List of master keys.
   */
  private List<ColumnKey> masterKeys;

  /**
   * Constructs a merge join with given master keys.
   * 
   * @param masterKeys
   *          the master key columns.
   */
  MergeJoinOperator(List<ColumnKey> masterKeys, OperatorContext context) {
    super(context);
    this.masterKeys = masterKeys;
  }
  
  
  // A null left side means no condition yet, so the right one is returned as the start of the
  // chain.
  private Condition combineConditions(Condition left, Condition right) {
    if (left == null) {
      return right;
    }
    LogicalExpression expression = new LogicalExpression(left.getExpression(),
        LogicalOperator.And, right.getExpression());
    CompoundCondition condition = new CompoundCondition(expression, null, null,
        false);
    condition.setLeft(left);
    condition.setRight(right);
    return condition;
  }

  // With no built condition every row counts as a non-match.
  private boolean isMasterKeyMatch(Row row) throws Exception {
    return masterCondition != null && masterCondition.evaluate(row).equals(
        TruthValue.TRUE);
  }

  /**
   * Builds the equality condition between the master keys and the matching
   * columns of the predicate map. Every master key must be matched, otherwise
   * the merge join cannot be used.
   * 
   * @param predicateMap
   *          Predicate map.
   * @param offset
   *          Offset added to the index of each key column.
   * @throws Exception
   *           Thrown if not every master key could be matched or if building
   *           the conditions fails.
   */
  void buildMasterConditions(PredicateMap predicateMap, int offset)
      throws Exception {
    HashSet<ColumnKey> matchedKeys = null;
    
    
    try {
      if (predicateMap != null) {
        matchedKeys = new HashSet<>();
        Condition masterCondition = null;
        for (Iterator i = predicateMap.keySet().iterator(); i.hasNext();) {
          ColumnKey key = (ColumnKey) i.next();
          Predicate predicate = predicateMap.get(key);
          // The key column is copied so shifting its index by the offset leaves the predicate
          // map's column untouched.
          ColumnKey masterColumn = key.getColumn().copy();
          masterColumn.setIndex(masterColumn.getIndex() + offset);
          // Only the first term list of the predicate is used
          Iterator j = predicate.iterator();
          // Only EQUAL terms can pair a master key with a predicate column; other operators are
          // skipped.
          if (j.hasNext()) {
            for (Term term : (TermList) j.next()) {
              if (term.getOperator() != ComparisonOperator.EQUAL) {
                continue;
              }
              for (ColumnKey masterKey : this.masterKeys) {
                ColumnKey column = term.getValue().getColumn();
                if (Strings.equalsIgnoreCase(column.getName(), masterKey.getName())
                    && Strings.equalsIgnoreCase(column.getTable().getName(),
                        masterKey.getTable().getName())) {
                  // The set stops a key matched by several terms from being counted twice.
                  matchedKeys.add(masterKey);
                  ColumnKey newMasterColumn = column.copy();
                  ComparisonExpression condition = new ComparisonExpression(
                      newMasterColumn.getValueRef(), ComparisonOperator.EQUAL,
                      masterColumn.getValueRef());
                  ColumnCondition columnCondition = new ColumnCondition(condition,
                      null, null, false);
                  columnCondition.setLeft(newMasterColumn);
                  columnCondition.setRight(masterColumn);
                  columnCondition.setTableContext(predicateMap.getTableContext());
                  masterCondition = combineConditions(masterCondition,
                      columnCondition);
                }
              }
            }
          }
        }
        // Only reached when the map is not null; the finally block then compares the local
        // condition, so a null map or an unmatched key always ends in an exception.
        this.masterCondition = masterCondition;
      }
    } finally {
      // Runs even when building throws, so every failure surfaces as the same merge join
      // exception.
      if (matchedKeys == null || matchedKeys.size() != masterKeys.size()
          || masterCondition == null) {
        masterCondition = null;
        throw new Exception("Master keys cannot be joined by merge join");
      }
    }
  }

  @Override
  protected Row joinRecords(Row master, Row slave, Row outer) throws Exception {
    // The parent result takes priority; the key condition is checked only when it yields no row.
    Row result = super.joinRecords(master, slave, outer);
    if (result != null) {
      return result;
    }
    Row candidate = combineRows(master, slave);
    if (!isMasterKeyMatch(candidate)) {
      return null;
    }
    return candidate;
  }

  @Override
  public void collectRows(Row outer, List<Row> resolvedRows)
      throws Exception {
    super.collectRows(outer, resolvedRows);
    // A left join with no matches still emits the outer row padded with nulls.
    if (resolvedRows.size() == 0 && getJoinType() == JoinType.LEFT) {
      resolvedRows.add(combineRows(outer, null));
    }
  }
}
