package ValvaNix;

/**
 * The value of a condition: UNKNOWN where a null takes part.
 */
public enum TruthValue {
  TRUE, FALSE, UNKNOWN
}
