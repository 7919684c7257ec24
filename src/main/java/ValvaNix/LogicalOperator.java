/*
 * The two ways a LogicalExpression joins its operands.
 */
package ValvaNix;

public enum LogicalOperator {
  And, Or
}
