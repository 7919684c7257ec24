package ValvaNix;

/**
 * An element that a ServiceComponent is asked whether it accepts.
 */
class ElementInfo {
}
