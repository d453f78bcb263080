package fuck_you;

import java.io.File;

/**
 * Adapter class for the <code>FileEventListener</code> interface.
 */
public class FileEventAdapter implements FileEventListener {

    /** {@inheritDoc} */
    @Override
    public void batchStarted(Batch currentBatch) {}

    /** {@inheritDoc} */
    @Override
    public void fileCreated(File file) {}

    /** {@inheritDoc} */
    @Override
    public void fileDeleted(File file) {}

    /** {@inheritDoc} */
    @Override
    public void fileModified(File file) {}

    /** {@inheritDoc} */
    @Override
    public void fileRenamed(File file) {}

    /** {@inheritDoc} */
    @Override
    public void fileMoved(File file) {}

    /** {@inheritDoc} */
    @Override
    public void fileSkipped(File file) {}

    /** {@inheritDoc} */
    @Override
    public void batchFinished(Batch currentBatch) {}

}
