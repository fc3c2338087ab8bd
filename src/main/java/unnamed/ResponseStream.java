package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** The body of an HTTP reply: unpacks a gzip or deflate content encoding and counts the bytes received. */
public final class ResponseStream extends InputStream {

    private InputStream raw;
    private InputStream body;
    /** Bytes taken from the network so far. */
    public int received = 0;

    public ResponseStream(InputStream raw, String contentEncoding) {
        this.raw = raw;
        String enc = contentEncoding == null ? "" : contentEncoding.toLowerCase();
        InputStream counted = new Counter(raw, this);
        this.body = enc.indexOf("gzip") != -1 || enc.indexOf("deflate") != -1 ? (InputStream) new InflaterStream(counted) : counted;
    }

    public int read() throws IOException {
        return this.body.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return this.body.read(b, off, len);
    }

    public int available() throws IOException {
        return this.body.available();
    }

    public void close() throws IOException {
        if (this.raw != null) {
            this.raw.close();
            this.raw = null;
        }
    }

    /** Counts what the network gives. */
    private static final class Counter extends InputStream {
        private final InputStream in;
        private final ResponseStream owner;

        Counter(InputStream in, ResponseStream owner) {
            this.in = in;
            this.owner = owner;
        }

        public int read() throws IOException {
            int b = this.in.read();
            if (b != -1) {
                this.owner.received++;
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = this.in.read(b, off, len);
            if (n > 0) {
                this.owner.received += n;
            }
            return n;
        }

        public int available() throws IOException {
            return this.in.available();
        }
    }
}
