/*
 * Order of a sort key; the PIVOT planner sorts its group columns Asc.
 */
package ValvaNix;

public enum SortDirection {
  Asc, Desc
}
