package unnamed;

/** The keyboard kind (keypad or full keyboard), the key lock, the shortcut keys of menu items and the shortcut help overlay. */

public final class DeviceChecker {

    /** Keyboard kinds, as the settings choice lists them (texts 438 and 437). */
    public static final int KEYPAD = 0;
    public static final int QWERTY = 1;

    /** States: nothing, keys locked, help shown. */
    public static final int STATE_NONE = 0;
    public static final int STATE_LOCKED = 1;
    public static final int STATE_HELP = 2;

    /** Item ids of the keyboard-kind choice popup. */
    private static final int CHOICE_KEYPAD = 120;
    private static final int CHOICE_QWERTY = 121;

    /** Shortcut keys of the events the key mapper sends: event (= menu item id), keypad label, keyboard label. */
    private static final String[][] SHORTCUTS = {
            {"12", "1", "B"},
            {"11", "3", "F"},
            {"2", "2", "R"},
            {"28", "8", "D"},
            {"102", "0", "S"},
            {"14", "5", "H"}};

    /**
     * Minus one means no kind has been set, and getLevel then falls back to the detected layout.
     */
    private static int level = -1;
    private static int layout = KEYPAD;
    private static int state = STATE_NONE;
    private static boolean chosen;
    /** The hint about the shortcut keys is still to be shown. */
    public static boolean showFirstHint = true;
    /** The hint about the full keyboard is still to be shown. */
    public static boolean showSecondHint = true;
    /** The shortcut help overlay is shown. */
    public static boolean showing;

    // ---- the help overlay ----
    private final AppContext owner;
    private int width;
    private int height;
    private int scroll;
    /** Soft keys while the help is shown. */
    public Command2 leftCommand;
    public Command2 rightCommand;

    public DeviceChecker(AppContext owner) {
        this.owner = owner;
        this.leftCommand = null;
        this.rightCommand = new Command2(Strings.get(432), (short) -116, new Integer(0));
    }

    // ---------------------------------------------------------------- keyboard kind

    /** Detects the keyboard at start: a full keyboard is taken as the default kind. */
    public static void check() {
        layout = DeviceInfo.hasQwertyKeyboard() ? QWERTY : KEYPAD;
        // A kind set before detection runs is kept. Only an unset level takes the detected layout.
        if (level < 0) {
            level = layout;
        }
    }

    /** The keyboard kind chosen in the settings (setting "34"). */
    public static int getLevel() {
        return level < 0 ? layout : level;
    }

    public static void setLevel(int kind) {
        // Any other value is ignored, and it leaves the chosen flag as it was.
        if (kind == KEYPAD || kind == QWERTY) {
            level = kind;
            chosen = true;
        }
    }

    /** The kind was chosen by the user (and is kept with the settings). */
    static boolean isChosen() {
        return chosen;
    }

    /** The index of the current kind in the settings choice. */
    public static int currentMode() {
        return getLevel();
    }

    /** The detected keyboard. */
    public static int getLayout() {
        return layout;
    }

    /** Keys are read as a full keyboard: letters come as characters. */
    public static boolean isQwerty() {
        return getLevel() == QWERTY;
    }

    /** Applies the chosen kind: the menu shortcut labels change and the second hint no longer applies to keypads. */
    public static void apply() {
        // Only a keypad turns the second hint off. Choosing the full keyboard again does not turn
        // it back on.
        if (!isQwerty()) {
            showSecondHint = false;
        }
        AppContext ui = AppContext.getInstance();
        if (ui != null) {
            ui.invalidate(2359418);
        }
    }

    /** The keyboard kind has not been chosen yet, so the choice may be offered. */
    public static boolean isEnabled() {
        return !chosen && DeviceInfo.hasKeyboard() && !DeviceInfo.isTouch();
    }

    /** Fills the keyboard-kind choice popup. */
    public static void register(Menu menu) {
        menu.addTextItem(StringUtil.concat("1.", Strings.get(438)), CHOICE_KEYPAD);
        menu.addTextItem(StringUtil.concat("2.", Strings.get(437)), CHOICE_QWERTY);
    }

    /** A choice of the keyboard-kind popup was made. */
    public static void onItemSelected(byte id) {
        // The ids are compared as bytes, and 120 and 121 both fit in a byte. Any other id sets
        // nothing and saves nothing.
        int kind = id == (byte) CHOICE_KEYPAD ? KEYPAD : id == (byte) CHOICE_QWERTY ? QWERTY : -1;
        if (kind >= 0) {
            setLevel(kind);
            apply();
            Config.save();
        }
    }

    /** There are not enough keys for shortcuts (no keypad, no keyboard). */
    public static boolean isLimited() {
        return !DeviceInfo.hasKeypad() && !isQwerty();
    }

    /** The old key handling: text is typed in the native text box, not in the page. */
    public static boolean isLegacy() {
        return Config.inputMode == 0;
    }

    /** The key that shows the first hint: '*' or '#'. */
    public static boolean isHintKey(int keyCode) {
        return keyCode == 42 || keyCode == 35;
    }

    /** The side label of a menu item: its shortcut key, or null. */
    public static String labelFor(int itemId) {
        String id = String.valueOf(itemId);
        for (int i = 0; i < SHORTCUTS.length; i++) {
            // The id is matched as text against the first column. For example, item 102 gives "0"
            // on a keypad and "S" on a full keyboard.
            if (SHORTCUTS[i][0].equals(id)) {
                return SHORTCUTS[i][isQwerty() ? 2 : 1];
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- lock and state

    /** Keys are locked (only with the key lock setting on). */
    public static boolean isLocked() {
        // A locked state with the lock setting off reads as unlocked here, while isActive still
        // reports true.
        return state == STATE_LOCKED && Config.lockMode == 1;
    }

    /** The lock or the help is on. */
    public static boolean isActive() {
        return state != STATE_NONE;
    }

    public static void setState(int s) {
        state = s;
        // The showing flag follows the state, so switching to the lock hides the help.
        showing = s == STATE_HELP;
    }

    /** Ends the lock and the help. */
    public static void reset() {
        state = STATE_NONE;
        showing = false;
        AppContext ui = AppContext.getInstance();
        if (ui != null) {
            ui.invalidate(2359418);
        }
    }

    // ---------------------------------------------------------------- help overlay

    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /** Draws the list of shortcut keys over the page. */
    public final void paint(Painter painter) {
        if (!showing) {
            return;
        }
        int line = StringUtil.fontHeight(AppContext.defaultFont) + 4;
        int rows = SHORTCUTS.length + 1;
        // A 16-pixel font gives 20-pixel lines, and the seven rows (title plus six shortcuts) then
        // give 7 * 20 + 8 = 148. On a short screen the box is cut to the screen height less 8, and
        // rows that do not fit are left out.
        int h = Math.min(this.height - 8, rows * line + 8);
        int w = this.width - 16;
        int x = 8;
        int y = (this.height - h) / 2;
        painter.save();
        painter.setColor(Config.colors[4]);
        painter.fillRect(x, y, w, h);
        painter.setColor(Config.colors[3]);
        // One pixel less on each side keeps the border inside the filled box.
        painter.drawRect(x, y, w - 1, h - 1);
        painter.setFont(AppContext.defaultFont);
        painter.setColor(Config.colors[1]);
        painter.drawString(Strings.get(436), x + 6, y + 4);
        for (int i = this.scroll; i < SHORTCUTS.length; i++) {
            // The title takes the first row, so each shortcut sits one row lower.
            int ry = y + 4 + (i - this.scroll + 1) * line;
            // Drawing stops at the first row that would overrun the bottom of the box.
            if (ry + line > y + h) {
                break;
            }
            String key = SHORTCUTS[i][isQwerty() ? 2 : 1];
            painter.drawString(key, x + 6, ry);
            painter.drawString(Strings.get(menuText(i)), x + 30, ry);
        }
        painter.restore();
    }

    /** Text numbers of the shortcut help lines, by SHORTCUTS row. */
    private static int menuText(int row) {
        // These must stay in the same order and number as the SHORTCUTS rows, or a line shows the
        // wrong text or the index runs past the end.
        final int[] texts = {327, 351, 73, 290, 430, 468};
        return texts[row];
    }

    /** Keys while the help is shown: up and down scroll, anything else closes it. */
    public final void handleKey(int keyCode, int action) {
        // Other actions are ignored without repainting.
        if (action != 0 && action != 1) {
            return;
        }
        if (keyCode == 1 || keyCode == -1) {
            if (this.scroll > 0) {
                this.scroll--;
            }
        } else if (keyCode == 6 || keyCode == -2) {
            // Scrolling goes as far as length - 1, so even the last shortcut can be brought to the
            // top.
            if (this.scroll < SHORTCUTS.length - 1) {
                this.scroll++;
            }
        } else if (action == 0) {
            reset();
        }
        this.owner.invalidate(2359418);
    }

    /** A soft key of the help: it closes the help. */
    public final void selectOption(int option) {
        // The scroll goes back to the top so the next opening starts at the first shortcut.
        this.scroll = 0;
        reset();
    }
}
