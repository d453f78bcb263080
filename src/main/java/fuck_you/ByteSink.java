package fuck_you;

import java.io.IOException;

/**
 * <p>
 * A sink which receives data as a stream of bytes. Subclasses override {@link
 * #writeByte} and
 * {@link #writeBytes} as needed.
 * </p>
 */
public abstract class ByteSink {

    void writeByte(int b) {
    }

    void writeBytes(byte[] buffer, int offset, int length) {
    }

    void endOfStream() {
    }

    void finish() {
    }

    void propagate(IOException ex) {
        throw sneakyThrow(ex);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
