/*
 * Defines an output stream base type with an optional finish step.
 */
package ValvaNix;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BaseOutputStream extends OutputStream {
    public void finish() throws IOException{}
}
