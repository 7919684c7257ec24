/*
 * Two kinds of clause: a WHERE condition or an ORDER BY.
 */
package ValvaNix;

public enum ClauseType {
  Where, OrderBy
}
