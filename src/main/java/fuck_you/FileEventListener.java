package fuck_you;

import java.io.File;

/**
 * Listener for events on files.
 */
public interface FileEventListener {

    /**
     * Indicates that the batch is starting.
     *
     * @param currentBatch The batch being started.
     */
    public void batchStarted(Batch currentBatch);

    /**
     * Indicates that the file was created.
     * 
     * @param file The file that was created.
     */
    public void fileCreated(File file);

    /**
     * Indicates that the file was modified.
     * 
     * @param file The file that was modified.
     */
    public void fileModified(File file);

    /**
     * Indicates that the file has been removed.
     *
     * @param file The file that was removed.
     */
    public void fileDeleted(File file);

    /**
     * Indicates that the file has been renamed.
     *
     * @param source The renamed file.
     */
    public void fileRenamed(File source);

    /**
     * Indicates that the file has been moved.
     *
     * @param child The file that was moved.
     */
    public void fileMoved(File child);

    /**
     * Indicates that the file has been skipped.
     *
     * @param file The file that was skipped.
     */
    public void fileSkipped(File file);

    /**
     * Indicates that the batch is finished.
     *
     * @param currentBatch The batch being finished.
     */
    public void batchFinished(Batch currentBatch);

}
