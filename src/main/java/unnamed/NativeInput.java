package unnamed;

import java.util.Hashtable;

/** The on-screen keypad shown under a text field on touch screens: phone keys plus mode, clear, action and cancel keys, fed to TextEntry. */
public final class NativeInput {

    private static NativeInput instance;

    /** Key codes in grid order: four rows of phone keys, then the mode, clear and action keys, and the cancel key. */
    private static final int[] KEYS = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#', -100, -8, 8, -9 };
    /**
     * Parallel to KEYS. The null captions come from captionOf (mode, cancel) or from labels set
     * for the action key.
     */
    private static final String[] CAPTIONS = { "1", "2 abc", "3 def", "4 ghi", "5 jkl", "6 mno", "7 pqrs", "8 tuv", "9 wxyz",
            "*", "0 _", "#", null, "<-", null, null };

    /** The key code standing for the mode key (shows abc/ABC/123 and sends '#'). */
    private static final int MODE_KEY = -100;

    private static final int COLUMNS = 3;

    private boolean active;

    /** Captions set for key codes (mapKey), over the built-in ones. */
    private final Hashtable labels = new Hashtable();

    /** Whether the field holds text (the clear key is enabled). */
    private boolean textPresent;

    /** 0 upper case, 1 lower case, 2 digits (TextEntry's char modes). */
    private int charMode = 1;

    /** The pad's box on the screen. */
    private int x, y, width, height;

    /** Index of the key held by the pointer, or -1. */
    private int pressed = -1;

    /** Colours: background, key face, pressed key face, key edge, caption. */
    private int background, face, pressedFace, edge, caption;

    public static NativeInput getInstance() {
        if (instance == null) {
            instance = new NativeInput();
        }
        return instance;
    }

    private NativeInput() {
        // Colours are taken before layout; both are taken again later, by flush and by show.
        flush();
        relayout();
    }

    /** Whether the pad shows. */
    public static boolean isActive() {
        return instance != null && instance.active;
    }

    public final void show() {
        active = true;
        pressed = -1;
        relayout();
        AppContext.getInstance().invalidate(2359418);
    }

    public final void hide() {
        active = false;
        pressed = -1;
        AppContext.getInstance().invalidate(2359418);
    }

    /** Sets the caption of the key with that code. */
    public final void mapKey(int keyCode, String label) {
        if (label == null) {
            labels.remove(new Integer(keyCode));
        } else {
            labels.put(new Integer(keyCode), label);
        }
    }

    /** Sets the caption of the action key (fire, 8: the field's Search, Go or OK). */
    public final void setLabel(int keyCode, String label) {
        mapKey(keyCode, label);
    }

    public final void setTextPresent(boolean present) {
        textPresent = present;
    }

    public final void setCharMode(int mode) {
        charMode = mode;
    }

    /** Takes the colours from the palette again (after it changed). */
    public final void flush() {
        int[] colors = Config.colors;
        background = colors[152];
        face = colors[424];
        pressedFace = colors[418];
        edge = colors[423];
        caption = colors[325];
    }

    /** Height of the pad: text fields and the suggestion list keep this much room at the bottom. */
    public static final int HEIGHT = 184;

    /** Places the pad along the bottom of the canvas. */
    public final void relayout() {
        AppContext app = AppContext.getInstance();
        width = app.getWidth();
        // Fixed whatever the screen: 184 over 6 rows gives keys about 30 pixels high.
        height = HEIGHT;
        x = 0;
        y = app.getHeight() - height;
    }

    /** The pad's top edge (text fields keep above it). */
    public final int getTop() {
        return y;
    }

    private int keyAt(int px, int py) {
        if (px < x || py < y || px >= x + width || py >= y + height) {
            return -1;
        }
        int rows = (KEYS.length + COLUMNS - 1) / COLUMNS;
        // Example: a 240 wide pad, point 200, 170 inside it: row 170*6/184 = 5, column 200*3/240 =
        // 2, index 17, past the keys, so -1.
        int index = (py - y) * rows / height * COLUMNS + (px - x) * COLUMNS / width;
        return index < KEYS.length ? index : -1;
    }

    private boolean isEnabled(int index) {
        // Only the clear key (-8) can be off, and only while the field is empty.
        return KEYS[index] != -8 || textPresent;
    }

    /**
     * A pointer event (0 press, 1 drag, 2 release) at a screen point. A key released where it was pressed goes to the
     * text field. Returns whether the pad took the event (any event inside it).
     */
    public final boolean handlePointer(int px, int py, int type) {
        if (!active) {
            return false;
        }
        int index = keyAt(px, py);
        if (index == -1) {
            // Outside the pad, a press or release lets go the held key while a drag keeps it; the
            // event is left to others.
            if (type != 1) {
                pressed = -1;
            }
            return false;
        }
        if (type == 0) {
            // Pressing a disabled key holds nothing, so its release does nothing.
            pressed = isEnabled(index) ? index : -1;
        } else if (type == 1) {
            if (index != pressed) {
                pressed = -1;
            }
        } else {
            if (index == pressed) {
                // The mode key sends '#' to the field.
                int code = KEYS[index] == MODE_KEY ? '#' : KEYS[index];
                // the action key is fire, which the field takes on its release (2); the pad then gives the screen back
                TextEntry.getInstance().handleKey(code, code == 8 ? 2 : 0);
                if (code == 8) {
                    hide();
                }
            }
            pressed = -1;
        }
        AppContext.getInstance().invalidate(2359418);
        // Any event inside the pad is taken, whether or not a key fired.
        return true;
    }

    private String captionOf(int index) {
        int code = KEYS[index];
        String label = (String) labels.get(new Integer(code));
        // Set captions win over the built-ins, the mode and cancel keys included.
        if (label != null) {
            return label;
        }
        if (code == MODE_KEY) {
            return charMode == 2 ? "123" : charMode == 0 ? "ABC" : "abc";
        }
        if (code == -9) {
            return Strings.get(107); // Cancel, as AppContext.initCommands maps it on touch screens
        }
        return CAPTIONS[index];
    }

    public final void paint(Painter painter) {
        if (!active) {
            return;
        }
        int rows = (KEYS.length + COLUMNS - 1) / COLUMNS;
        painter.save();
        painter.clip(x, y, width, height);
        painter.setColor(background);
        painter.fillRect(x, y, width, height);
        painter.setFont(AppContext.defaultStyle);
        for (int i = 0; i < KEYS.length; i++) {
            int left = x + (i % COLUMNS) * width / COLUMNS;
            int top = y + (i / COLUMNS) * height / rows;
            int w = x + (i % COLUMNS + 1) * width / COLUMNS - left;
            int h = y + (i / COLUMNS + 1) * height / rows - top;
            painter.setColor(i == pressed ? pressedFace : face);
            // Inset by a pixel so that neighbouring keys show a gap.
            painter.fillFrame(left + 1, top + 1, w - 2, h - 2);
            painter.setColor(edge);
            painter.drawFrame(left + 1, top + 1, w - 2, h - 2);
            // A disabled key's caption is drawn in the edge colour.
            painter.setColor(isEnabled(i) ? caption : edge);
            painter.drawString(captionOf(i), left + 2, top, w - 4, h, 2, 2, "...", true, 0);
        }
        painter.restore();
    }
}
