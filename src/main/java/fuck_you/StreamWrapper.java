package fuck_you;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose reads and close go straight to the wrapped stream.
 */
public class StreamWrapper extends FilterInputStream {

    protected StreamWrapper(InputStream in) {
        super(in);
    }

    /**
     * Reads from the wrapped stream directly, not through {@link #read(byte[], int, int)}, so
     * that a subclass overriding both sees one call per read.
     */
    @Override
    public int read(byte[] b) throws IOException {
        return in.read(b);
    }
}
