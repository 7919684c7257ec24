package ValvaNix;

/**
 * What a statement runs with: the connection's settings are one.
 */
public class ExecutionContext {
}
