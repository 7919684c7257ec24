package ValvaNix;

/**
 * The context a ScratchState works in.
 */
class ScratchContext {
}
