package fuck_you;

import java.security.MessageDigest;

/**
 * A {@link ByteSink} that hashes all the data sent to it as bytes.
 */
public class DigestSink extends ByteSink {

    /* State */
    private final MessageDigest digest;

    /**
     * Creates a new <code>DigestSink</code> that wraps the provided digest.
     *
     * @param digest The digest to wrap.
     */
    public DigestSink(MessageDigest digest) {
        this.digest = digest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeByte(int b) {
        this.digest.update((byte) b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeBytes(byte[] buffer, int offset, int length) {
        this.digest.update(buffer, offset, length);
    }


}
