package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A nested record stream inside the gateway's page stream: reads through to the outer stream and leaves it open on close. */
public final class SubResource extends InputStream {

    /**
     * Null after close, so every read then reports the end of the stream.
     */
    private InputStream in;

    public SubResource(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return this.in == null ? -1 : this.in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return this.in == null ? -1 : this.in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return this.in == null ? 0 : this.in.skip(n);
    }

    public int available() throws IOException {
        return this.in == null ? 0 : this.in.available();
    }

    /** Detaches from the outer stream without closing it. */
    public void close() {
        // The outer stream stays open for the records that follow.
        this.in = null;
    }
}
