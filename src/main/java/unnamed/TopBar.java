package unnamed;

/** The 3-pixel loading strip along the top of the page area: a track with a bar filled to the load level in percent. */
public final class TopBar extends BottomBar {

    /** Load progress 0..100. */
    public int level;

    /** Colour of the filled part and of the 1-px line under the empty part. */
    public int barColor;
    public int textColor;

    public TopBar() {
        flags = VISIBLE;
    }

    /** Moves the strip to the given top edge. */
    public final void setTop(int top) {
        // Only the top edge changes; the height and width stay as set.
        bounds[1] = top;
    }

    protected void paintSelf(Painter painter, int x, int y) {
        int w = bounds[2];
        int h = bounds[3];
        // The level is clamped to 0..100. Example: w 120 and level 50 give 60 filled px.
        int filled = w * Math.max(0, Math.min(100, level)) / 100;
        // The background goes first; the line and the bar are drawn over it.
        fill(painter, color, x, y, w, h);
        painter.setColor(textColor);
        // The line runs along the bottom row from the end of the filled part to the right edge.
        painter.drawLine(x + filled, y + h - 1, x + w - 1, y + h - 1);
        painter.setColor(barColor);
        painter.fillRect(x, y, filled, h);
    }
}
