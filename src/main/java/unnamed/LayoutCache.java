package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** The page's style pool: each distinct attached Style is stored once, and records refer to it by index (attribute 0). */
public final class LayoutCache {
    /** Unit of a length in thousandths of a pixel, scaled by the page's screen factor when added. */
    public static final byte UNIT_PIXEL = 9;
    /** Unit of a length in thousandths of a percent of the base it is resolved against. */
    public static final byte UNIT_PERCENT = 1;
    /** Unit of a length in hundredths of the font height (StringUtil.toPixels). */
    public static final byte UNIT_FONT = 16;
    /** Unit of an RGB colour. */
    public static final byte UNIT_COLOR = 17;

    private Vector entries = new Vector();
    private Hashtable keys = new Hashtable();

    /** Stores the style (pixel lengths scaled by factor/256) and returns its index; an equal style already stored is reused. */
    public final int add(Style style, int factor) {
        int n = style.size;
        // Three ints per attribute, in the style's order: attr, value, unit.
        int[] entry = new int[n * 3];
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < n; i++) {
            int value = style.values[i];
            if (style.units[i] == UNIT_PIXEL && factor != 256) {
                // 256 is a factor of 1, and the long product keeps large values from overflowing.
                // Example: 12000 (12 px) at factor 384 gives 18000.
                value = (int) ((long) value * factor >> 8);
            } else if (style.units[i] == UNIT_COLOR) {
                // colours keep an opaque alpha byte, so black stays apart from "not set" (0)
                value |= 0xFF000000;
            }
            entry[i * 3] = style.attrs[i];
            entry[i * 3 + 1] = value;
            entry[i * 3 + 2] = style.units[i];
            // The key holds the scaled values and the attributes in order, so the same style at
            // another factor or in another order is stored again.
            key.append(style.attrs[i]).append(',').append(value).append(',').append(style.units[i]).append(';');
        }
        String k = key.toString();
        Integer found = (Integer) keys.get(k);
        if (found != null) {
            // An equal style reuses its index, and the entry just built is dropped.
            return found.intValue();
        }
        int index = entries.size();
        entries.addElement(entry);
        keys.put(k, new Integer(index));
        return index;
    }

    private int slot(int index, int attr) {
        if (index < 0 || index >= entries.size()) {
            return -1;
        }
        int[] entry = (int[]) entries.elementAt(index);
        for (int i = 0; i < entry.length; i += 3) {
            if (entry[i] == attr) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The raw value of attr in style index. When the style does not set it: -1 for display (5),
     * font (7) and background image (51), whose readers test for -1; 0 for the rest (colours,
     * borders, alignments), whose readers test for 0.
     */
    public final int getValue(int index, int attr) {
        int i = slot(index, attr);
        if (i < 0) {
            return attr == 5 || attr == 7 || attr == 51 ? -1 : 0;
        }
        return ((int[]) entries.elementAt(index))[i + 1];
    }

    /** The unit of attr in style index, or 0 when the style does not set it. */
    public final int getUnit(int index, int attr) {
        int i = slot(index, attr);
        if (i < 0) {
            return 0;
        }
        return ((int[]) entries.elementAt(index))[i + 2];
    }

    /** attr as pixels: thousandths of a pixel, or thousandths of a percent of base; 0 when not set. */
    public final int resolveValue(int index, int attr, int base) {
        int i = slot(index, attr);
        if (i < 0) {
            return 0;
        }
        int[] entry = (int[]) entries.elementAt(index);
        int value = entry[i + 1];
        switch (entry[i + 2]) {
            case UNIT_PIXEL:
                // Truncates: 1999 thousandths give 1 pixel.
                return value / 1000;
            case UNIT_PERCENT:
                // Example: base 320 and 50000 (50 percent) give 160.
                return (int) ((long) base * value / 100000L);
            case UNIT_FONT:
                return StringUtil.toPixels(value);
            default:
                return value;
        }
    }

    public final void clear() {
        entries.removeAllElements();
        keys.clear();
    }

    /** Approximate memory use in bytes. */
    public final int size() {
        int total = 0;
        for (int i = 0; i < entries.size(); i++) {
            // Four bytes per int, plus 16 per entry for the array itself.
            total += (((int[]) entries.elementAt(i)).length << 2) + 16;
        }
        return total;
    }

    public final void write(DataOutputStream stream) throws IOException {
        int n = entries.size();
        // Counts are written as shorts and read back through readShort, so they must stay within
        // 32767 to read back.
        stream.writeShort(n);
        for (int i = 0; i < n; i++) {
            int[] entry = (int[]) entries.elementAt(i);
            stream.writeShort(entry.length / 3);
            for (int j = 0; j < entry.length; j += 3) {
                // Attribute and unit are written as single bytes and read back signed, so both
                // must lie in -128 to 127.
                stream.writeByte(entry[j]);
                stream.writeInt(entry[j + 1]);
                stream.writeByte(entry[j + 2]);
            }
        }
    }

    public final void read(DataInputStream stream) throws IOException {
        clear();
        int n = stream.readShort();
        for (int i = 0; i < n; i++) {
            int count = stream.readShort();
            int[] entry = new int[count * 3];
            StringBuffer key = new StringBuffer();
            for (int j = 0; j < entry.length; j += 3) {
                entry[j] = stream.readByte();
                entry[j + 1] = stream.readInt();
                entry[j + 2] = stream.readByte();
                key.append(entry[j]).append(',').append(entry[j + 1]).append(',').append(entry[j + 2]).append(';');
            }
            // The key is built exactly as in add, so a later add finds the styles read here, and
            // indices keep the file's order.
            keys.put(key.toString(), new Integer(i));
            entries.addElement(entry);
        }
    }
}
