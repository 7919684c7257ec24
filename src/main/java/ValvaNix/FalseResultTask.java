/*
 * A task whose run reports false without doing any work; it keeps the delegate it is given.
 */
package ValvaNix;

public final class FalseResultTask extends ResultTask {

    private final DelegateTask delegate;

    public FalseResultTask(final DelegateTask delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public boolean run() throws Exception {
        return false;
    }
}
