package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** An output stream that gathers small writes into large blocks before passing them to a slow stream such as a file. */
public final class StreamWriter extends OutputStream {
    private final OutputStream out;
    private final byte[] buf = new byte[8192];
    private int count;

    public StreamWriter(OutputStream out) {
        this.out = out;
    }

    public final void write(int b) throws IOException {
        // The buffer is drained only when full, so single bytes reach the stream below in blocks
        // of 8192.
        if (this.count == this.buf.length) {
            drain();
        }
        this.buf[this.count++] = (byte) b;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        // A write as large as the buffer skips it. Draining first keeps the bytes in order.
        if (len >= this.buf.length) {
            drain();
            this.out.write(b, off, len);
            return;
        }
        // Drains when the block would not fit the space left, so a block is never split across two
        // buffers.
        if (len > this.buf.length - this.count) {
            drain();
        }
        System.arraycopy(b, off, this.buf, this.count, len);
        this.count += len;
    }

    private void drain() throws IOException {
        if (this.count > 0) {
            this.out.write(this.buf, 0, this.count);
            this.count = 0;
        }
    }

    /** Writes out everything gathered and flushes the stream below. */
    public final void flushAll() throws IOException {
        drain();
        this.out.flush();
    }

    public final void flush() throws IOException {
        flushAll();
    }

    /** Writes out what is left; the stream below is closed by its owner. */
    public final void close() throws IOException {
        // Flushes everything gathered, but the stream below stays open.
        flushAll();
    }
}
