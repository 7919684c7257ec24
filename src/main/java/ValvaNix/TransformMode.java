package ValvaNix;

/**
 * ValuePropagation carries only the literal values of predicates; Optimized keeps their column
 * terms too.
 */
public enum TransformMode {
  ValuePropagation, Optimized
}
