package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** A bar of entries on the canvas (soft keys, tool bar, header, quick-menu grid); an entry is a Command2 or {label, Boolean enabled, Integer icon, Byte event, Boolean marked}. */
public final class MenuBar {

    private final AppContext app;

    /** Layout: 0 soft keys, 1 header, 2 labelled grid, 3 tool bar, 4 icon grid. */
    public int mode;

    /** The mode the bar was made with. */
    public final int barType;

    /** 0 shown, 1 scrolled away, 2 hidden; a grid bar is open in state 2 and closed in state 0. */
    public int state;

    /** The state as last set, kept so a rebuilt bar can take it back. */
    public byte position;

    /** 1 while the bar is hidden (state 2) and takes no room, else 0. */
    public int stateFlag;

    /** The focused entry (header and grids). */
    public int focusIndex;

    /** The entry held down by a key or the pointer, or -1. */
    public int selected = -1;

    private final Vector items;
    private int x, y, width, height;

    /** Columns of a grid bar. */
    private static final int COLUMNS = 3;

    public MenuBar(AppContext app, int mode, int capacity) {
        this.app = app;
        this.mode = mode;
        this.barType = mode;
        this.items = new Vector(capacity);
        // State already defaults to 0, which closes a grid but shows any other bar.
        if (isGrid()) {
            state = 0;
        }
    }

    private boolean isGrid() {
        return mode == 2 || mode == 4;
    }

    /** Whether the bar is on screen. */
    private boolean isShown() {
        // The states mean opposite things for grids: a grid shows in 2, any other bar in 0.
        return isGrid() ? state == 2 : state == 0;
    }

    // ------------------------------------------------------------ entries

    /** Adds an entry: icon id (a Strings image), label (may be null) and the event it fires. */
    public final void addEntry(int icon, Object label, int event) {
        // Positions match the class comment: 0 label, 1 enabled, 2 icon, 3 event, 4 marked. The
        // other methods read them by index.
        items.addElement(new Object[] { label, new Boolean(true), new Integer(icon), new Byte((byte) event), new Boolean(false) });
    }

    public final void addCommand(Command2 command) {
        items.addElement(command);
    }

    /** Puts a command into slot index, growing the bar when needed. */
    public final void setCommand(int index, Command2 command) {
        while (items.size() <= index) {
            // Gaps become null slots, which count in the cell layout, paint empty and never run.
            items.addElement(null);
        }
        items.setElementAt(command, index);
    }

    /** Empties slot index; the later slots keep their places. */
    public final void removeItem(int index) {
        if (index >= 0 && index < items.size()) {
            // Nulled, not removed, so the slots after it keep their index and their place on the
            // bar.
            items.setElementAt(null, index);
        }
    }

    public final Object getItem(int index) {
        return index >= 0 && index < items.size() ? items.elementAt(index) : null;
    }

    /** Empties the bar for new entries; the focus stays (the header is filled again on each layout). */
    public final void clear() {
        items.removeAllElements();
        selected = -1;
    }

    /** The slot of the entry firing the event (or of the command with that id), or -1. */
    public final int indexOf(byte event) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof Object[] && ((Byte) ((Object[]) item)[3]).byteValue() == event) {
                return i;
            }
            // Only the low eight bits of a command id are compared with the event.
            if (item instanceof Command2 && (byte) ((Command2) item).id == event) {
                return i;
            }
        }
        return -1;
    }

    public final void setEnabled(int index, boolean enabled) {
        Object item = getItem(index);
        if (item instanceof Object[]) {
            ((Object[]) item)[1] = new Boolean(enabled);
        }
    }

    private boolean isEnabled(Object item) {
        if (item instanceof Object[]) {
            return ((Boolean) ((Object[]) item)[1]).booleanValue();
        }
        // A command is enabled whenever present; an empty slot never is.
        return item != null;
    }

    // ------------------------------------------------------------ state

    /** Sets the state; returns whether it changed. */
    public final boolean setState(int newState) {
        // position and stateFlag are updated even when the state stays the same.
        position = (byte) newState;
        stateFlag = newState == 2 && !isGrid() ? 1 : 0;
        if (state == newState) {
            return false;
        }
        state = newState;
        // A change of state lets go the held entry.
        selected = -1;
        return true;
    }

    public final void setMode(int newMode) {
        mode = newMode;
    }

    /** Shows the bar (opens a grid). */
    public final void open() {
        setState(isGrid() ? 2 : 0);
        focusIndex = 0;
    }

    /** Hides the bar (closes a grid). */
    public final void close() {
        setState(isGrid() ? 0 : 2);
        selected = -1;
    }

    /** Back to the first entry with nothing held. */
    public final void reset() {
        focusIndex = 0;
        selected = -1;
    }

    // ------------------------------------------------------------ geometry

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getY() {
        return y;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** The room the bar takes at the bottom: its height while shown, else 0. */
    public final int getBarHeight() {
        return isShown() ? height : 0;
    }

    /** Brings the focus and held entry back into range after the entries changed. */
    public final void update() {
        if (focusIndex >= items.size()) {
            // On an empty bar the focus goes to 0.
            focusIndex = Math.max(0, items.size() - 1);
        }
        if (selected >= items.size()) {
            selected = -1;
        }
    }

    /** Swaps the icon of the full-screen toggle entry (event 124) for the given Integer image id. */
    public final void update(Object icon) {
        int index = indexOf((byte) 124);
        if (index != -1 && icon instanceof Integer) {
            ((Object[]) items.elementAt(index))[2] = icon;
        }
    }

    /** Cell index under the screen point, or -1. */
    private int cellAt(int px, int py) {
        int count = items.size();
        if (count == 0 || px < x || py < y || px >= x + width || py >= y + height) {
            return -1;
        }
        if (isGrid()) {
            // Rows round up: 7 entries in 3 columns take 3 rows.
            int rows = (count + COLUMNS - 1) / COLUMNS;
            // Example: a 240 by 90 grid of 7 entries, point 100, 50 inside it: row 50*3/90 = 1,
            // column 100*3/240 = 1, cell 4. Points in the empty cells of the last row give -1.
            int index = (py - y) * rows / height * COLUMNS + (px - x) * COLUMNS / width;
            return index < count ? index : -1;
        }
        // Cells have equal widths, and null slots count too.
        return (px - x) * count / width;
    }

    /** The screen box {x, y, w, h} of the cell of slot index. */
    public final short[] getBounds(int index) {
        // At least 1, so an empty bar does not divide by zero.
        int count = Math.max(1, items.size());
        if (isGrid()) {
            int rows = (count + COLUMNS - 1) / COLUMNS;
            int left = x + (index % COLUMNS) * width / COLUMNS;
            int top = y + (index / COLUMNS) * height / rows;
            // Widths run to the next cell's edge, so rounding leftovers fall into the cells: 100
            // pixels in 3 columns give 33, 33 and 34.
            return new short[] { (short) left, (short) top, (short) (x + (index % COLUMNS + 1) * width / COLUMNS - left),
                    (short) (y + (index / COLUMNS + 1) * height / rows - top) };
        }
        int left = x + index * width / count;
        return new short[] { (short) left, (short) y, (short) (x + (index + 1) * width / count - left), (short) height };
    }

    public final boolean contains(int px, int py) {
        // Unlike cellAt, this is false while the bar is hidden.
        return isShown() && px >= x && py >= y && px < x + width && py < y + height;
    }

    // ------------------------------------------------------------ input

    /** Runs the entry in slot index: a command goes to the current page, an entry's event to the canvas. */
    private boolean activate(int index) {
        Object item = getItem(index);
        if (!isEnabled(item)) {
            return false;
        }
        if (item instanceof Command2) {
            ItemMenu page = app.getCurrentPage();
            if (page != null) {
                page.dispatchCommand((Command2) item); // as the soft key's press: the page's view (its Options) first
            }
        } else {
            app.handleEvent(((Byte) ((Object[]) item)[3]).byteValue(), (byte) -1, null);
        }
        return true;
    }

    /**
     * A key on the bar. Soft bars show slot code as held (0 left, 1 middle, 2 right). A closed grid opens on 0; an open
     * grid runs its focused entry on Canvas.FIRE and takes any other key but 0 as the end of the grid (the canvas then
     * closes it). Returns whether the bar took the key.
     */
    public final boolean press(int code) {
        if (!isGrid()) {
            // On a soft bar the code is the slot itself; codes outside the slots are not taken.
            if (code >= 0 && code < items.size()) {
                selected = code;
                return true;
            }
            return false;
        }
        if (state != 2) {
            if (code == 0) {
                open();
                return true;
            }
            return false;
        }
        if (code == 0) {
            // 0 on an open grid is left to the caller.
            return false;
        }
        if (code == Canvas.FIRE) {
            activate(focusIndex);
        }
        // Every other key is taken, FIRE or not.
        return true;
    }

    /** The held slot is let go. */
    public final void release() {
        selected = -1;
    }

    /**
     * Moves the focus with the game keys and fires the focused entry; result[0] gets flag 4 when an entry ran (or the
     * header's focus moved), and on
     * the header flag 2 when DOWN leaves it for the page; the header then takes no key until UP comes back from the page.
     */
    public final boolean handleKey(int key, int type, int[] result) {
        int count = items.size();
        // Only type 0 is handled. Flags are ORed into result[0] and never cleared here.
        if (count == 0 || type != 0) {
            return false;
        }
        if (mode == 1 && focusIndex == -1) {
            // The page holds the focus (focusIndex -1): UP that the page could not use and handed up (flags 4 and 2)
            // brings it back up; UP the dock's strip took from the page (flag 4 alone) leaves the focus on the strip.
            if (key == Canvas.UP && (result[0] & 6) == 6) {
                focusIndex = 0;
                return true;
            }
            return false;
        }
        ItemMenu page = app.getCurrentPage();
        if (mode == 1 && (key == Canvas.UP || key == Canvas.FIRE) && page != null && page.getCurrentItem() != null
                && page.getCurrentItem().nodeIndex >= 0) {
            // the page has framed a link since (a tap, back, Close window): UP and FIRE are the link's, and so is the focus
            focusIndex = -1;
            return false;
        }
        int step;
        switch (key) {
        case Canvas.LEFT:
            step = -1;
            break;
        case Canvas.RIGHT:
            step = 1;
            break;
        case Canvas.UP:
            if (mode == 1) {
                // the header holds the focus: UP is its own (flag 4), not the page's, which would take a focus of its
                // own beside it; under a key-pad's tab bar (two windows or more) it is handed up to the bar (flag 2)
                result[0] |= app.history.size() > 1 && app.barPosition != 2 ? 2 : 4;
                return true;
            }
            // UP and DOWN step a whole row on a grid. On a soft or tool bar they do not move and
            // are not taken.
            step = isGrid() ? -COLUMNS : 0;
            break;
        case Canvas.DOWN:
            if (mode == 1) {
                // The header hands the focus down to the page (flag 2): the canvas then scrolls it away, and while a
                // page keeps it shown (the start page) the keys go on to the page until UP comes back from it.
                result[0] |= 2;
                focusIndex = -1;
                return false;
            }
            step = isGrid() ? COLUMNS : 0;
            break;
        case Canvas.FIRE:
            if (activate(focusIndex)) {
                // The press was the bar's: its release is not the FIRE of the box the entry opens (the address or search
                // box), which would take it as its own and close again at once, nor of a link the page keeps framed.
                AppContext.NO_INDEX = AppContext.lastKeyCode = -99999;
                result[0] |= 4;
                return true;
            }
            return false;
        default:
            return false;
        }
        int next = focusIndex + step;
        if (mode == 1) {
            // LEFT and RIGHT on the header are the header's alone (flag 4), past either end too: the page does not move
            // with them
            result[0] |= 4;
        }
        // At either end, or with no step, only the header keeps the key.
        if (step == 0 || next < 0 || next >= count) {
            return mode == 1;
        }
        focusIndex = next;
        return true;
    }

    /** A pointer event (0 press, 1 drag, 2 release) at a screen point: press holds a cell, release on it runs it. */
    public final boolean handlePointer(int type, int px, int py) {
        int cell = cellAt(px, py);
        if (type == 0) {
            // A press outside the cells holds nothing.
            selected = cell;
            if (cell != -1) {
                focusIndex = cell;
            }
            return cell != -1;
        }
        if (type == 1) {
            // Dragging off the held cell lets it go, and a drag is taken wherever it lies.
            if (cell != selected) {
                selected = -1;
            }
            return true;
        }
        // A release runs the cell only where the press began, and only an enabled one.
        boolean chosen = cell != -1 && cell == selected && isEnabled(getItem(cell));
        selected = -1;
        if (chosen && isGrid() && state == 2) {
            // The grid closes through the canvas first, so the chosen entry acts on the restored screen.
            app.handleKey(-1);
        }
        return chosen && activate(cell);
    }

    /** Lets go a held cell; returns whether one was held. */
    public final boolean clearHighlight() {
        if (selected == -1) {
            return false;
        }
        selected = -1;
        return true;
    }

    // ------------------------------------------------------------ painting

    public final void paint(Painter painter) {
        // Nothing is drawn while hidden or before a size is set.
        if (!isShown() || width <= 0 || height <= 0) {
            return;
        }
        int[] colors = Config.colors;
        painter.save();
        // The clip keeps labels inside the bar; restore below undoes it.
        painter.clip(x, y, width, height);
        painter.setFont(AppContext.defaultStyle);
        painter.fillGradient(colors, x, y, width, height, 152, 10);
        int count = items.size();
        if (count > 0) {
            // Mode 0 draws soft keys, a grid draws its rows, and the header and tool bar draw one
            // strip of equal cells.
            if (mode == 0) {
                paintSoftKeys(painter, colors);
            } else if (isGrid()) {
                int rows = (count + COLUMNS - 1) / COLUMNS;
                for (int i = 0; i < count; i++) {
                    int cx = x + (i % COLUMNS) * width / COLUMNS;
                    int cy = y + (i / COLUMNS) * height / rows;
                    paintCell(painter, colors, i, cx, cy, x + (i % COLUMNS + 1) * width / COLUMNS - cx,
                            y + (i / COLUMNS + 1) * height / rows - cy);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    int cx = x + i * width / count;
                    paintCell(painter, colors, i, cx, y, x + (i + 1) * width / count - cx, height);
                }
            }
        }
        painter.restore();
    }

    /** Three slots: the left label at the left edge, the middle one centred, the right one at the right edge. */
    private void paintSoftKeys(Painter painter, int[] colors) {
        // Thirds are truncated: on a 100 pixel bar each slot is 33 wide and the last pixel stays
        // bare.
        int third = width / 3;
        // Only the first three slots are drawn.
        for (int i = 0; i < items.size() && i < 3; i++) {
            Object item = items.elementAt(i);
            if (item == null) {
                continue;
            }
            int cx = x + i * third;
            if (i == selected) {
                painter.fillGradient(colors, cx, y, third, height, 269, 10);
            }
            painter.setColor(colors[185]);
            if (item instanceof Command2) {
                painter.drawString(((Command2) item).getLabel(), cx + 2, y, third - 4, height, i + 1, 2, "...", true, 0);
            } else {
                paintEntry(painter, (Object[]) item, cx, y, third, height, i + 1);
            }
        }
    }

    private void paintCell(Painter painter, int[] colors, int index, int cx, int cy, int cw, int ch) {
        Object item = items.elementAt(index);
        if (item == null) {
            return;
        }
        // && binds first: a held cell always shows, the focused one only on grids and the header.
        if (index == selected || (isGrid() || mode == 1) && index == focusIndex) {
            painter.fillGradient(colors, cx + 1, cy + 1, cw - 2, ch - 2, 269, 10);
        }
        painter.setColor(isEnabled(item) ? colors[185] : colors[167]);
        if (item instanceof Command2) {
            painter.drawString(((Command2) item).getLabel(), cx + 2, cy, cw - 4, ch, 2, 2, "...", true, 0);
        } else {
            paintEntry(painter, (Object[]) item, cx, cy, cw, ch, 2);
        }
    }

    /** An entry: its icon, then its label beside it (or under it in a grid). */
    private void paintEntry(Painter painter, Object[] entry, int cx, int cy, int cw, int ch, int align) {
        Image icon = Strings.getImage(((Integer) entry[2]).intValue());
        String label = entry[0] == null ? null : entry[0].toString();
        // With no label, the icon is centred in the cell.
        if (label == null) {
            if (icon != null) {
                painter.drawImage(icon, cx + (cw - icon.getWidth()) / 2, cy + (ch - icon.getHeight()) / 2, 20);
            }
            return;
        }
        if (icon != null && isGrid()) {
            int lineHeight = StringUtil.fontHeight(AppContext.defaultStyle);
            // Icon and one text line are centred together, with the label under the icon.
            int top = cy + (ch - icon.getHeight() - lineHeight) / 2;
            painter.drawImage(icon, cx + (cw - icon.getWidth()) / 2, top, 20);
            painter.drawString(label, cx + 1, top + icon.getHeight(), cw - 2, lineHeight, 2, 1, "...", true, 0);
            return;
        }
        int textX = cx + 2;
        if (icon != null) {
            painter.drawImage(icon, textX, cy + (ch - icon.getHeight()) / 2, 20);
            // The label starts 2 pixels past the icon and gets the width left.
            textX += icon.getWidth() + 2;
        }
        painter.drawString(label, textX, cy, cx + cw - 2 - textX, ch, align, 2, "...", true, 0);
    }
}
