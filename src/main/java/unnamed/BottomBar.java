package unnamed;

import java.util.Vector;

/** An on-screen widget: a box with padding, a background and child widgets; the canvas's touch-button layer and the touch popups' button bar. */
public class BottomBar {

    /** Flag bits: the widget shows; it takes pointer presses; it is pressed (highlighted). */
    public static final int VISIBLE = 1;
    public static final int ACTIVE = 2;
    public static final int HIGHLIGHTED = 4;

    /** x, y, width, height relative to the parent. */
    public final int[] bounds = new int[4];

    /** left, top, right, bottom padding around the children. */
    public final int[] padding = new int[4];

    /** The child widgets, painted in order. */
    public Vector children = new Vector();

    public BottomBar parent;

    /** Background colour: 0 none, an RGB value (alpha bits 0) opaque, any other ARGB value blended. */
    public int color;

    /** VISIBLE, ACTIVE and HIGHLIGHTED bits; containers are not ACTIVE, buttons are. */
    public int flags = VISIBLE;

    /** The style of the page the bar belongs to. */
    public Object style;

    /** Told of presses (0) and releases (2) through onCanvasAction. */
    public AppContext listener;

    public final void setBounds(int x, int y, int w, int h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    public final void setX(int x) {
        bounds[0] = x;
    }

    public final void setY(int y) {
        bounds[1] = y;
    }

    public final void setWidth(int w) {
        bounds[2] = w;
    }

    public final void setHeight(int h) {
        bounds[3] = h;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final void add(BottomBar child) {
        // A child already in the list is not added a second time.
        if (child != null && !children.contains(child)) {
            child.parent = this;
            children.addElement(child);
        }
    }

    public final void remove(BottomBar child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public final BottomBar get(int index) {
        return (BottomBar) children.elementAt(index);
    }

    public final int size() {
        return children.size();
    }

    /** Shows or hides a widget; a null widget is left alone. */
    public static void setVisible(BottomBar widget, boolean visible) {
        if (widget != null) {
            widget.flags = visible ? widget.flags | VISIBLE : widget.flags & ~VISIBLE;
        }
    }

    public final boolean isVisible() {
        return (flags & VISIBLE) != 0;
    }

    /** The widget's left edge in screen coordinates. */
    public final int screenX() {
        // Offsets add up through the parents. Example: parent at screen x 10 with left padding 4,
        // child at x 6: the child's screen x is 20.
        return parent == null ? bounds[0] : parent.screenX() + parent.padding[0] + bounds[0];
    }

    /** The widget's top edge in screen coordinates. */
    public final int screenY() {
        return parent == null ? bounds[1] : parent.screenY() + parent.padding[1] + bounds[1];
    }

    /** Lays out the children: a widget without its own size takes the inner box of this one. */
    public void layout() {
        for (int i = 0; i < children.size(); i++) {
            BottomBar child = get(i);
            // A zero width or height counts as unsized. Such a child is moved to 0,0 of the inner
            // box and takes its full size. Example: a 240x40 bar with padding 2 on every side
            // gives 236x36. A child that already has a size keeps it.
            if (child.bounds[2] == 0 || child.bounds[3] == 0) {
                child.setBounds(0, 0, bounds[2] - padding[0] - padding[2], bounds[3] - padding[1] - padding[3]);
            }
            child.layout();
        }
    }

    /** The deepest visible widget under the screen point, or null when the point is outside this one. */
    public final BottomBar findAt(int x, int y) {
        if (!isVisible()) {
            return null;
        }
        int left = screenX();
        int top = screenY();
        // The right and bottom edges are exclusive.
        if (x < left || y < top || x >= left + bounds[2] || y >= top + bounds[3]) {
            return null;
        }
        // Children are searched from last to first, so the one painted on top wins.
        for (int i = children.size() - 1; i >= 0; i--) {
            BottomBar found = get(i).findAt(x, y);
            if (found != null) {
                return found;
            }
        }
        // This is returned even when the widget is not ACTIVE; onPointer then declines the event.
        return this;
    }

    public final boolean isHighlighted() {
        return (flags & HIGHLIGHTED) != 0;
    }

    public final void highlight() {
        flags |= HIGHLIGHTED;
    }

    public final void unhighlight() {
        flags &= ~HIGHLIGHTED;
    }

    /**
     * A pointer event on the widget: 0 press, 1 drag, 2 release. A press highlights an active widget and tells the
     * listener; a release of a highlighted one unhighlights it and tells the listener. Returns whether it was taken.
     */
    public final boolean onPointer(int type) {
        // Hidden and inactive widgets take no pointer events.
        if ((flags & ACTIVE) == 0 || !isVisible()) {
            return false;
        }
        if (type == 0) {
            highlight();
            if (listener != null) {
                listener.onCanvasAction(this, 0);
            }
            return true;
        }
        if (type == 2 && isHighlighted()) {
            unhighlight();
            released();
            return true;
        }
        // A drag is taken only while the widget is highlighted, that is, after a press on it. A
        // release without a press is not taken.
        return type == 1 && isHighlighted();
    }

    /** A press on the widget was released on it: the base tells the listener. */
    protected void released() {
        if (listener != null) {
            listener.onCanvasAction(this, 2);
        }
    }

    /** Paints the widget and its children. */
    public final void paint(Painter painter) {
        if (!isVisible()) {
            return;
        }
        // The clip set here is undone by restore before the caller paints the next sibling.
        painter.save();
        int x = screenX();
        int y = screenY();
        painter.clipRect(x, y, bounds[2], bounds[3]);
        paintSelf(painter, x, y);
        for (int i = 0; i < children.size(); i++) {
            get(i).paint(painter);
        }
        painter.restore();
    }

    /** Paints the widget and its children inside the region (x, y, w, h in screen coordinates) only. */
    public final void paint(Painter painter, int[] region) {
        painter.save();
        painter.clipRect(region[0], region[1], region[2], region[3]);
        paint(painter);
        painter.restore();
    }

    /** Paints this widget's own face with its top-left corner at x, y; the base paints the background colour. */
    protected void paintSelf(Painter painter, int x, int y) {
        fill(painter, color, x, y, bounds[2], bounds[3]);
    }

    /** Fills a box with a colour as the color field takes it: 0 paints nothing, plain RGB fills, ARGB is blended. */
    static void fill(Painter painter, int argb, int x, int y, int w, int h) {
        // Examples: 0x00FF0000 is filled opaque red, 0xFF00FF00 is filled opaque green, and
        // 0x80000000 is blended. Because 0 paints nothing, opaque black has to be given as
        // 0xFF000000.
        int alpha = argb >>> 24;
        if (argb == 0) {
            return;
        }
        if (alpha == 0 || alpha == 255) {
            painter.setColor(argb);
            painter.fillRect(x, y, w, h);
        } else {
            painter.applyFilter(argb, x, y, w, h, 20);
        }
    }

    /** Drops the children and the listener. */
    public final void dispose() {
        // Clearing parent makes the removed children's screen coordinates fall back to their own
        // bounds.
        for (int i = 0; i < children.size(); i++) {
            get(i).parent = null;
        }
        children.removeAllElements();
        listener = null;
    }
}
