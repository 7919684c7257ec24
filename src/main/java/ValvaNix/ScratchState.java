/*
 * Bundles a ScratchContext with sixteen int slots, both created with each instance.
 */
package ValvaNix;

class ScratchState {

    public ScratchContext context = new ScratchContext();
    public int[] slots = new int[16];

}
