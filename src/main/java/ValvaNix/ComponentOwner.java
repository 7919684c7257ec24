package ValvaNix;

/**
 * The component a stream writer works for; it gets the decoded bytes as progress events.
 */
public interface ComponentOwner {
    void fireProgress(byte[] bytes, int count);
}
