/*
 * The kinds a statement can be: four SQL verbs, or UNKNOWN.
 */
package ValvaNix;

public enum StatementType {
  SELECT, INSERT, UPDATE, DELETE, UNKNOWN
}
