package ValvaNix;

/**
 * A plan node whose rows are not kept from one slice to the next.
 */
public interface UncacheableNode {
}
