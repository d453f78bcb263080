package fuck_you;

/**
 * Adapter class for the <code>TaskListener</code> interface.
 */
public class TaskListenerAdapter implements TaskListener {
    /** {@inheritDoc} */
    @Override
    public void cancelled() {}
    /** {@inheritDoc} */
    @Override
    public void failed(Exception e) {}
    /** {@inheritDoc} */
    @Override
    public void finished() {}
    /** {@inheritDoc} */
    @Override
    public void onMessage(String message) {}
    /** {@inheritDoc} */
    @Override
    public void taskStarted(Task task) {}

    public void reset() {}
}
