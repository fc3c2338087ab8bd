package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The browser's Canvas: paints through a Painter and hands keys and pointer events to its hooks; repaints are requested as flags. */
public abstract class BaseScreen2 extends Canvas {

    /** The parts to paint in the next frame, collected by invalidate and cleared by the frame that paints them. */
    public int repaintFlags;

    /** Marks the given parts of the screen for the next frame and asks for a repaint. */
    public final void invalidate(int flags) {
        // Flags are ORed, so several calls before one frame add up to a single repaint of all
        // marked parts.
        this.repaintFlags |= flags;
        this.repaint();
    }

    /** Asks for another frame while parts are still marked. */
    public final void refreshScreen() {
        // No further repaint is asked for once every marked part has been painted and its flag
        // cleared.
        if (this.repaintFlags != 0) {
            this.repaint();
        }
    }

    protected final void paint(Graphics g) {
        // A new Painter wraps each frame's Graphics, because that Graphics is only valid during
        // this call.
        this.paintScreen(new Painter(g));
    }

    /**
     * The lcdui callbacks are final, so subclasses receive input only through the on* hooks.
     */
    protected final void keyPressed(int keyCode) {
        this.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.onKeyReleased(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        this.onKeyRepeated(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        this.onPointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.onPointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        this.onPointerDragged(x, y);
    }

    public abstract void paintScreen(Painter painter);

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onKeyRepeated(int keyCode);

    public abstract void onPointerPressed(int x, int y);

    public abstract void onPointerReleased(int x, int y);

    public abstract void onPointerDragged(int x, int y);
}
