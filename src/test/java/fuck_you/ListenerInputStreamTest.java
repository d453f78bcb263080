/*
 * Exercises ListenerInputStream with ByteSink listeners. A recording sink captures each
 * single-byte, block, end-of-stream and close notice in order. DigestSink checks that a listener
 * hashes exactly the bytes read while it was attached. A failing wrapped stream checks that read
 * and close errors reach the caller as the very same exception. The last test checks that after
 * notifyOpened an earlier listener hears nothing.
 */
package fuck_you;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListenerInputStreamTest {

    /** Writes down every notice it is given. */
    static class RecordingSink extends ByteSink {
        /**
         * Kept in arrival order, so the expected list also fixes the order of notices.
         */
        final List<String> events = new ArrayList<>();

        @Override
        void writeByte(int b) {
            events.add("byte " + b);
        }

        @Override
        void writeBytes(byte[] buffer, int offset, int length) {
            // Copies only the reported range, so an entry shows the offset, the length and just
            // the bytes the listener was told of.
            events.add("bytes " + offset + " " + length + " "
                    + Arrays.toString(Arrays.copyOfRange(buffer, offset, offset + length)));
        }

        @Override
        void endOfStream() {
            events.add("end");
        }

        @Override
        void finish() {
            events.add("closed");
        }
    }

    /** A stream whose read and close fail. */
    static class FailingStream extends InputStream {
        /**
         * One shared instance, so the tests can assert by identity that this exact exception comes
         * back.
         */
        final IOException failure = new IOException("broken");

        @Override
        public int read() throws IOException {
            throw failure;
        }

        @Override
        public void close() throws IOException {
            throw failure;
        }
    }

    private static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Gives a varying byte pattern; the cast keeps the low eight bits, e.g. i = 10 gives
            // 317, stored as 61.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    @Test
    void digestSinkHashesWhatIsReadOnceForEachListener() throws Exception {
        byte[] data = data(20_000);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        MessageDigest removed = MessageDigest.getInstance("SHA-256");
        DigestSink removedSink = new DigestSink(removed);
        ListenerInputStream in = new ListenerInputStream(new ByteArrayInputStream(data));
        in.addListener(new DigestSink(md));
        in.addListener(removedSink);

        // The removed sink sees this byte and the ten-byte read, 11 bytes in all, hence
        // copyOf(data, 11) below.
        in.read();
        in.read(new byte[10]);
        in.removeListener(removedSink);
        in.read(new byte[100], 5, 50);
        // Reads the rest, so the sink still attached has hashed every one of the 20,000 bytes.
        in.drain();
        in.close();

        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), md.digest());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(data, 11)),
                removed.digest());
    }

    @Test
    void listenersAreToldOfBytesTheEndAndTheClose() {
        boolean[] closed = {false};
        InputStream wrapped = new ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        RecordingSink sink = new RecordingSink();
        ListenerInputStream in = new ListenerInputStream(wrapped);
        in.addListener(sink);

        assertEquals(1, in.read());
        // Two bytes read into offset 3 give the entry "bytes 3 2": the listener gets the caller's
        // offset and the count actually read.
        assertEquals(2, in.read(new byte[8], 3, 2));
        // Only one byte is left, so a request for eight returns 1 and reports offset 0, length 1.
        assertEquals(1, in.read(new byte[8]));
        // Each read at the end reports end again, which gives the two "end" entries.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[8]));
        in.close();

        assertEquals(List.of("byte 1", "bytes 3 2 [2, 3]", "bytes 0 1 [4]", "end", "end", "closed"),
                sink.events);
        assertTrue(closed[0]);
    }

    @Test
    void readAndCloseErrorsGoToListenersAndOnThroughDigestSink() throws Exception {
        FailingStream failing = new FailingStream();
        ListenerInputStream in = new ListenerInputStream(failing);
        in.addListener(new DigestSink(MessageDigest.getInstance("SHA-256")));

        // The exception thrown is the wrapped stream's own instance, not a wrapper.
        assertSame(failing.failure, assertThrows(IOException.class, in::read));
        assertSame(failing.failure, assertThrows(IOException.class, () -> in.read(new byte[4])));
        assertSame(failing.failure, assertThrows(IOException.class, in::close));

        ListenerInputStream unheard = new ListenerInputStream(new FailingStream());
        assertThrows(IOException.class, unheard::read);
        assertThrows(IOException.class, () -> unheard.read(new byte[4], 1, 2));
        // drain on a stream that always fails must end by throwing. The preemptive timeout turns a
        // hang into a failure, because its error is not an IOException.
        assertThrows(IOException.class,
                () -> assertTimeoutPreemptively(Duration.ofSeconds(10), unheard::drain));
        // Called outside assertThrows, so the test passes only if closing a stream with no
        // listeners does not throw, unlike the close above.
        unheard.close();
    }

    @Test
    void notifyOpenedLeavesNoListenerToTell() {
        RecordingSink sink = new RecordingSink();
        ListenerInputStream in = new ListenerInputStream(new ByteArrayInputStream(new byte[] {9}));
        in.addListener(sink);

        // Afterwards the sink added earlier gets no notice, not even for the byte read next.
        in.notifyOpened();

        assertEquals(9, in.read());
        assertEquals(List.of(), sink.events);
    }
}
