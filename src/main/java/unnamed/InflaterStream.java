/*
 * Wraps a source stream and returns inflated bytes, choosing the format from the source's first
 * two bytes on the first read. Every compressed byte taken from the source lowers limit, both the
 * single bytes read while sniffing the format and skipping a gzip header and the blocks of up to
 * 1024 bytes read into input. Once finished is set, reads return -1.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Inflates a deflate stream (zlib-wrapped, raw or gzip, told apart from its first bytes) read from another stream. */
public final class InflaterStream extends InputStream {

    /** At most this many compressed bytes are taken from the source. */
    public int limit = Integer.MAX_VALUE;

    private final InputStream in;
    private Inflater inflater = null;
    private final byte[] input = new byte[1024];
    private final byte[] single = new byte[1];
    private boolean finished = false;

    public InflaterStream(InputStream in) {
        this.in = in;
    }

    private int readSource() throws IOException {
        if (this.limit <= 0) {
            return -1;
        }
        int b = this.in.read();
        if (b != -1) {
            this.limit--;
        }
        return b;
    }

    private void start() throws IOException {
        int b0 = readSource();
        int b1 = readSource();
        if (b0 == -1 || b1 == -1) {
            this.finished = true;
            return;
        }
        // Gzip magic 1F 8B: the header is skipped, and the deflate data after it has no zlib
        // wrapper, so nowrap is true.
        if (b0 == 0x1F && b1 == 0x8B) {
            skipGzipHeader();
            this.inflater = new Inflater(true);
        } else if ((b0 & 0x0F) == 8 && ((b0 << 8) | b1) % 31 == 0) {
            this.inflater = new Inflater(false);
            // The two bytes go back to the inflater because they are the header it parses itself.
            this.inflater.setInput(new byte[]{(byte) b0, (byte) b1});
        } else {
            // Anything else is taken as raw deflate, and the two bytes are its first data.
            this.inflater = new Inflater(true);
            this.inflater.setInput(new byte[]{(byte) b0, (byte) b1});
        }
    }

    private void skipGzipHeader() throws IOException {
        readSource(); // method
        // The flag bits follow the gzip header layout: 4 is an extra field with a little-endian
        // length, 8 is a zero-ended name, 16 is a zero-ended comment and 2 is a two-byte header
        // CRC.
        int flags = readSource();
        for (int i = 0; i < 6; i++) {
            readSource(); // time, extra flags, OS
        }
        if ((flags & 4) != 0) {
            int len = readSource() | (readSource() << 8);
            for (int i = 0; i < len; i++) {
                readSource();
            }
        }
        if ((flags & 8) != 0) {
            // The loop stops at the terminating zero, or at -1 when the source or the limit runs
            // out.
            while (readSource() > 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (readSource() > 0) {
            }
        }
        if ((flags & 2) != 0) {
            readSource();
            readSource();
        }
    }

    public int read() throws IOException {
        return read(this.single, 0, 1) == -1 ? -1 : this.single[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // The format is chosen lazily on the first non-empty read; a source with fewer than two
        // bytes ends the stream at once.
        if (this.inflater == null && !this.finished) {
            start();
        }
        while (!this.finished) {
            int n;
            try {
                n = this.inflater.inflate(b, off, len);
            } catch (DataFormatException e) {
                throw new IOException(e.getMessage());
            }
            if (n > 0) {
                return n;
            }
            // A finished stream and one asking for a preset dictionary both end reading with -1.
            if (this.inflater.finished() || this.inflater.needsDictionary()) {
                this.finished = true;
                break;
            }
            if (this.inflater.needsInput()) {
                // A block read never goes past the remaining limit. When limit is 0, want is 0 and
                // no read happens, so running out of input in mid-stream throws EOFException
                // instead of returning -1.
                int want = this.limit < this.input.length ? this.limit : this.input.length;
                int got = want <= 0 ? -1 : this.in.read(this.input, 0, want);
                if (got <= 0) {
                    this.finished = true;
                    throw new EOFException();
                }
                this.limit -= got;
                this.inflater.setInput(this.input, 0, got);
            }
        }
        return -1;
    }

    public int available() throws IOException {
        // Reports 1 while more output may come and 0 once finished, not a byte count.
        return this.finished ? 0 : 1;
    }

    public void close() throws IOException {
        if (this.inflater != null) {
            this.inflater.end();
        }
        this.finished = true;
        this.in.close();
    }
}
