package ValvaNix;

import java.awt.event.MouseEvent;

/**
 * Takes the mouse events a cell editor passes on.
 */
interface MouseHandler {
    /**
     * Called with each event the editor passes on.
     */
    void forward(MouseEvent event);
}
