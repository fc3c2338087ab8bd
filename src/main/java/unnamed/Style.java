package unnamed;

import java.util.Vector;

/** A style bag: attribute id -> value with a unit byte, as set by the parsers and attached to the next page record. */
public final class Style {
    /**
     * Parallel arrays; entries 0 to size-1 are live. An attribute appears once.
     */
    public byte[] attrs = new byte[8];
    public int[] values = new int[8];
    public byte[] units = new byte[8];
    public int size = 0;
    /** CSS rule order (sheet position) and selector specificity, used to sort matching rules. */
    public int order = 0;
    public int specificity = 0;

    public final Style set(int attr, int value, byte unit) {
        int i = find(attr);
        if (i < 0) {
            // Doubles all three arrays together, so they stay the same length.
            if (size == attrs.length) {
                byte[] a = new byte[size << 1];
                int[] v = new int[size << 1];
                byte[] u = new byte[size << 1];
                System.arraycopy(attrs, 0, a, 0, size);
                System.arraycopy(values, 0, v, 0, size);
                System.arraycopy(units, 0, u, 0, size);
                attrs = a;
                values = v;
                units = u;
            }
            // A new attribute goes at the end. A repeated set overwrites in place.
            i = size++;
            attrs[i] = (byte) attr;
        }
        values[i] = value;
        units[i] = unit;
        return this;
    }

    public final int find(int attr) {
        for (int i = 0; i < size; i++) {
            if (attrs[i] == attr) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    /** Copies every attribute of the given style over this one's. */
    public final void merge(Style other) {
        // The other style's values win over this one's.
        if (other != null) {
            for (int i = 0; i < other.size; i++) {
                set(other.attrs[i], other.values[i], other.units[i]);
            }
        }
    }

    /** Makes this style an exact copy of the given one. */
    public final void copyFrom(Style other) {
        // Reuses the arrays; entries past size are ignored. With null, order and specificity keep
        // their old values.
        size = 0;
        if (other != null) {
            merge(other);
            order = other.order;
            specificity = other.specificity;
        }
    }

    /** display: none; the element and what it holds are left out of the page. */
    public final boolean isHidden() {
        int i = find(5);
        // declare stores display: none as 0 and block and inline as nonzero values.
        return i >= 0 && values[i] == 0;
    }

    /** What children and text take over: all but the box (padding 22-25, borders 30-37, margins 38-41), size and display. */
    public final Style inherited() {
        // The new style has order and specificity 0.
        Style style = new Style();
        for (int i = 0; i < size; i++) {
            int a = attrs[i];
            if (a != 5 && a != 42 && a != 43 && (a < 22 || a > 25) && (a < 30 || a > 41)) {
                style.set(a, values[i], units[i]);
            }
        }
        return style;
    }

    /** Positive when this rule outranks the other: higher specificity, then later order. */
    public final int compare(Style other) {
        if (specificity != other.specificity) {
            // Zero only when both specificity and order are equal.
            return specificity - other.specificity;
        }
        return order - other.order;
    }

    /**
     * Reads CSS declarations ("name: value; ...") up to the closing '}' (left as the current
     * token). Lengths become thousandths of a pixel (unit 9), thousandths of a percent (unit 1)
     * or hundredths of an em (unit 16); colours are unit 17. Unknown properties are skipped.
     */
    public final void readBlock(Tokenizer tk) {
        while (tk.type != -1 && tk.type != '}') {
            // Anything but a name token is skipped, one token at a time.
            if (tk.type != -2) {
                tk.advance(false);
                continue;
            }
            String name = tk.text.toLowerCase();
            tk.advance(false);
            // No ':' after the name: the current token is examined again as a new start.
            if (tk.type != ':') {
                continue;
            }
            tk.advance(false);
            Vector values = new Vector();
            while (tk.type != -1 && tk.type != ';' && tk.type != '}') {
                // Drops '!' and the word after it, so "!important" leaves the value as it is.
                if (tk.type == '!') {
                    tk.advance(false);
                } else {
                    values.addElement(new Object[]{new Integer(tk.type), tk.text});
                }
                tk.advance(false);
            }
            // Runs even when the value list is empty, and declare then ignores it.
            declare(name, values);
            if (tk.type == ';') {
                tk.advance(false);
            }
        }
    }

    private static final String[] BOX_NAMES = {"margin", "padding", "border-width"};
    /** First attribute of each box group; top, right, bottom, left follow in that order. */
    private static final int[] BOX_ATTRS = {38, 22, 30};
    private static final String[] SIDES = {"-top", "-right", "-bottom", "-left"};

    private void declare(String name, Vector values) {
        if (values.size() == 0) {
            return;
        }
        Object[] first = (Object[]) values.elementAt(0);
        // color uses only the first value.
        if (name.equals("color")) {
            setColor(4, first);
        } else if (name.equals("background-color") || name.equals("background")) {
            // The first token that parses as a colour wins: "background: url(x) red" sets red.
            for (int i = 0; i < values.size(); i++) {
                if (setColor(0, (Object[]) values.elementAt(i))) {
                    break;
                }
            }
        } else if (name.equals("width")) {
            setLength(42, first);
        } else if (name.equals("height")) {
            setLength(43, first);
        } else if (name.equals("display")) {
            String v = ((String) first[1]).toLowerCase();
            if (v.equals("block")) {
                set(5, 38, (byte) 19);
            } else if (v.equals("inline")) {
                set(5, 37, (byte) 19);
            } else if (v.equals("none")) {
                set(5, 0, (byte) 19);
            }
        } else {
            for (int g = 0; g < BOX_NAMES.length; g++) {
                if (name.equals(BOX_NAMES[g])) {
                    // one to four values: top, right, bottom, left as in CSS
                    int n = Math.min(values.size(), 4);
                    // "margin: 1px 2px 3px" gives top 1, right 2, bottom 3, left 2. Values past
                    // the fourth are ignored.
                    int[] pick = n == 1 ? new int[]{0, 0, 0, 0} : n == 2 ? new int[]{0, 1, 0, 1} : n == 3 ? new int[]{0, 1, 2, 1} : new int[]{0, 1, 2, 3};
                    for (int side = 0; side < 4; side++) {
                        setLength(BOX_ATTRS[g] + side, (Object[]) values.elementAt(pick[side]));
                    }
                    return;
                }
                for (int side = 0; side < 4; side++) {
                    // The side forms are "border-top-width" and "margin-top" or "padding-top".
                    String sideName = g == 2 ? "border" + SIDES[side] + "-width" : BOX_NAMES[g] + SIDES[side];
                    if (name.equals(sideName)) {
                        setLength(BOX_ATTRS[g] + side, first);
                        return;
                    }
                }
            }
        }
    }

    private boolean setLength(int attr, Object[] token) {
        // Only number tokens (type -5) are read. Anything else leaves the attribute unset.
        if (((Integer) token[0]).intValue() != -5) {
            return false;
        }
        String text = (String) token[1];
        int end = 0;
        while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.' || text.charAt(end) == '-')) {
            end++;
        }
        int thousandths = parseThousandths(text.substring(0, end));
        String unit = text.substring(end).toLowerCase();
        // "50%" gives 50000. "1.5em" gives 150 (hundredths). "12pt" gives 12000 * 4 / 3 = 16000,
        // or 16 px. A missing or unknown unit counts as pixels.
        if (unit.equals("%")) {
            set(attr, thousandths, LayoutCache.UNIT_PERCENT);
        } else if (unit.equals("em")) {
            set(attr, thousandths / 10, LayoutCache.UNIT_FONT);
        } else if (unit.equals("pt")) {
            set(attr, thousandths * 4 / 3, LayoutCache.UNIT_PIXEL);
        } else {
            set(attr, thousandths, LayoutCache.UNIT_PIXEL);
        }
        return true;
    }

    /** "1.25" -> 1250. */
    private static int parseThousandths(String number) {
        boolean negative = number.startsWith("-");
        if (negative) {
            number = number.substring(1);
        }
        int dot = number.indexOf('.');
        String whole = dot < 0 ? number : number.substring(0, dot);
        String fraction = dot < 0 ? "" : number.substring(dot + 1);
        int value = 0;
        try {
            value = whole.length() == 0 ? 0 : Integer.parseInt(whole) * 1000;
            // Only three fraction digits count: "1.2345" gives 1234, truncated. "-.5" gives -500.
            for (int i = 0, scale = 100; i < fraction.length() && scale > 0; i++, scale /= 10) {
                value += (fraction.charAt(i) - '0') * scale;
            }
        } catch (NumberFormatException e) {
            // A whole part that does not parse, such as "--5", gives 0.
            return 0;
        }
        return negative ? -value : value;
    }

    /**
     * Parallel to COLOR_VALUES, index for index. "gray" and "grey" are the same colour.
     */
    private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey", "silver", "maroon", "navy", "purple", "teal", "olive", "lime", "aqua", "fuchsia", "orange"};
    private static final int[] COLOR_VALUES = {0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080, 0xC0C0C0, 0x800000, 0x000080, 0x800080, 0x008080, 0x808000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFA500};

    private boolean setColor(int attr, Object[] token) {
        int type = ((Integer) token[0]).intValue();
        String text = (String) token[1];
        int color = -1;
        if (type == -6 && text != null) {
            // A three-digit hash doubles each digit: "f80" becomes "ff8800".
            String hex = text.length() == 3 ? new StringBuffer().append(text.charAt(0)).append(text.charAt(0)).append(text.charAt(1)).append(text.charAt(1))
                    .append(text.charAt(2)).append(text.charAt(2)).toString() : text;
            try {
                // Masked to 24 bits, so a parsed colour is never the -1 marker.
                color = Integer.parseInt(hex, 16) & 0xFFFFFF;
            } catch (NumberFormatException e) {
                color = -1;
            }
        } else if (type == -2 && text != null) {
            String lower = text.toLowerCase();
            for (int i = 0; i < COLOR_NAMES.length; i++) {
                if (COLOR_NAMES[i].equals(lower)) {
                    color = COLOR_VALUES[i];
                    break;
                }
            }
        }
        if (color == -1) {
            return false;
        }
        set(attr, color, (byte) 17);
        return true;
    }

    /** set under the name AppContext chains. */
    public final Style setAttr(int attr, int value, byte unit) {
        return set(attr, value, unit);
    }

    /** The floating button over the page (while the hint bar is away) is offered on touch screens. */
    public static boolean isFloatingButtonEnabled() {
        return DeviceInfo.isTouchScreen();
    }

    /** A tap on the floating button brings the hint bar back. */
    public static void onFloatingButton() {
        AppContext app = AppContext.getInstance();
        if (app != null && app.hintBar != null) {
            app.hintBar.open();
            app.repaint();
        }
    }
}
