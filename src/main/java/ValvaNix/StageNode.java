package ValvaNix;

/**
 * A stage of a statement's execution, or what holds its stages.
 */
public interface StageNode {
  /**
   * Whether its rows are all there.
   */
  boolean isComplete();
}
