/*
 * Concatenates byte runs into one growing buffer and records where each run starts, so getWord can
 * decode any run by its number. add writes through the stream and stores the buffer size before
 * writing as the run's start offset. getWord reads from data when it is set, or else from a
 * snapshot of the buffer that is cached in view. Each add clears that snapshot.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The page's text pool: the UTF-8 bytes of every text run, one after another, found by run number. */
public final class WordList {
    public int capacity = 0;
    public short count = 0;
    public int[] offsets = new int[0];
    public byte[] data = null;
    public ByteArrayOutputStream buffer = null;
    public DataOutputStream index = null;
    private byte[] view = null;

    public WordList() {}

    public WordList(int capacity) {
        this.capacity = capacity;
    }

    /**
     * A non-null data is copied into the new buffer and then dropped, so later adds extend the
     * same bytes. Once the buffer exists, this does nothing.
     */
    public final void open() {
        if (buffer == null) {
            buffer = new ByteArrayOutputStream(capacity > 0 ? capacity : 256);
            index = new DataOutputStream(buffer);
            if (data != null) {
                buffer.write(data, 0, data.length);
                data = null;
            }
        }
    }

    public final int add(byte[] text) {
        if (buffer == null) {
            open();
        }
        // Grows by 32 slots at a time, so the 33rd add gets an array of 64.
        if (count >= offsets.length) {
            int[] grown = new int[offsets.length + 32];
            System.arraycopy(offsets, 0, grown, 0, count);
            offsets = grown;
        }
        // Drops the stale snapshot so getWord will see the bytes written next.
        view = null;
        offsets[count] = buffer.size();
        try {
            index.write(text, 0, text.length);
        } catch (IOException e) {}
        return count++;
    }

    public final String getWord(int id) {
        if (id < 0 || id >= count) {
            return null;
        }
        if (data == null && view == null) {
            view = buffer.toByteArray();
        }
        byte[] bytes = data != null ? data : view;
        int start = offsets[id];
        // The last run ends at the array end. With offsets {0, 5} and 8 bytes, run 1 spans bytes 5
        // to 8.
        int end = id + 1 < count ? offsets[id + 1] : bytes.length;
        try {
            return new String(bytes, start, end - start, "UTF-8");
        } catch (Exception e) {
            return new String(bytes, start, end - start);
        }
    }

    public final String toString() {
        // Returns null when neither data nor a buffer exists.
        byte[] bytes = data != null ? data : buffer != null ? buffer.toByteArray() : null;
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }
}
