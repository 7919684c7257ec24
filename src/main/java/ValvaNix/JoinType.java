/*
 * The two kinds of join a Join carries: inner and left.
 */
package ValvaNix;

public enum JoinType {
  INNER, LEFT
}
