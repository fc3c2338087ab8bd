/*
 * Serves bytes from a 4096-byte buffer that fill refills from the wrapped stream once the bytes
 * read so far are used up. Without a mark, each refill starts the buffer again at 0. After mark,
 * bytes from the mark position on are kept so reset can move back to them. When the buffer fills,
 * fill slides the kept bytes to the front, drops the mark, or grows the buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** An input stream that reads its source in blocks and supports mark and reset. */
public final class BufferedInput extends InputStream {

    /**
     * Set to null by close; every later fill then reports end of stream.
     */
    private InputStream in;
    private byte[] buf = new byte[4096];
    private int count = 0;
    private int pos = 0;
    private int markPos = -1;
    private int markLimit = 0;

    public BufferedInput(InputStream in) {
        this.in = in;
    }

    private boolean fill() throws IOException {
        if (this.in == null) {
            return false;
        }
        // With no mark, earlier bytes can never be needed again, so the buffer is reused from its
        // start.
        if (this.markPos < 0) {
            this.pos = 0;
            this.count = 0;
        } else if (this.pos >= this.buf.length) {
            // Slides the marked bytes to the front. Example: markPos 1000 in a full 4096-byte
            // buffer keeps 3096 bytes, and pos, count and markPos become 3096, 3096 and 0.
            if (this.markPos > 0) {
                int keep = this.count - this.markPos;
                System.arraycopy(this.buf, this.markPos, this.buf, 0, keep);
                this.pos = keep;
                this.count = keep;
                this.markPos = 0;
            } else if (this.buf.length >= this.markLimit) {
                this.markPos = -1;
                this.pos = 0;
                this.count = 0;
            } else {
                // Grows to at least markLimit, copying every buffered byte, so the marked bytes
                // stay reachable.
                byte[] nb = new byte[Math.max(this.markLimit, this.buf.length * 2)];
                System.arraycopy(this.buf, 0, nb, 0, this.count);
                this.buf = nb;
            }
        }
        int n = this.in.read(this.buf, this.pos, this.buf.length - this.pos);
        if (n > 0) {
            this.count = this.pos + n;
            return true;
        }
        // A read of zero bytes is treated as end of data, the same as -1.
        return false;
    }

    public int read() throws IOException {
        if (this.pos >= this.count && !fill()) {
            return -1;
        }
        return this.buf[this.pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int avail = this.count - this.pos;
        if (avail <= 0) {
            // A large read with no mark skips the buffer and goes straight to the source, since
            // nothing needs to be kept for reset.
            if (this.markPos < 0 && len >= this.buf.length && this.in != null) {
                return this.in.read(b, off, len);
            }
            if (!fill()) {
                return -1;
            }
            avail = this.count - this.pos;
        }
        int n = avail < len ? avail : len;
        System.arraycopy(this.buf, this.pos, b, off, n);
        this.pos += n;
        return n;
    }

    public long skip(long n) throws IOException {
        long done = 0;
        while (done < n && read() != -1) {
            done++;
        }
        return done;
    }

    public int available() throws IOException {
        return (this.count - this.pos) + (this.in == null ? 0 : this.in.available());
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized void mark(int readLimit) {
        this.markLimit = readLimit;
        this.markPos = this.pos;
    }

    public synchronized void reset() throws IOException {
        if (this.markPos < 0) {
            throw new IOException("no mark");
        }
        this.pos = this.markPos;
    }

    public void close() throws IOException {
        if (this.in != null) {
            this.in.close();
            this.in = null;
        }
    }
}
