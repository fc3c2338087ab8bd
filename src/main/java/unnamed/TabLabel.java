/*
 * Paints a framed button showing its command's label and, when released, passes that command to
 * the page the listener reports as current.
 */
package unnamed;

/** A labelled soft-key button in a touch popup's button bar: releasing it runs its command on the current page. */
public final class TabLabel extends BottomBar {

    public final Command2 command;

    public int labelColor;
    public int edgeColor;
    public int fillColor;

    /** Label alignment: 1 left, 2 centre, 3 right. */
    public int align = 2;

    public TabLabel(Command2 command) {
        this.command = command;
        flags = VISIBLE | ACTIVE;
    }

    protected void paintSelf(Painter painter, int x, int y) {
        int w = bounds[2];
        int h = bounds[3];
        // When highlighted, a gradient from edgeColor to fillColor fills the area one pixel inside
        // the frame; otherwise fillColor fills the whole area flat.
        if (isHighlighted()) {
            painter.fillGradientRect(x + 1, y + 1, w - 2, h - 2, edgeColor, fillColor, 0);
        } else {
            painter.setColor(fillColor);
            painter.fillFrame(x, y, w, h);
        }
        painter.setColor(edgeColor);
        painter.drawFrame(x, y, w, h);
        painter.setColor(labelColor);
        painter.setFont(AppContext.defaultStyle);
        // The label gets a two-pixel inset on each side (width w - 4) and is placed by align, with
        // "..." passed for text that overflows.
        painter.drawString(command == null ? null : command.getLabel(), x + 2, y, w - 4, h, align, 2, "...", true, 0);
    }

    protected void released() {
        // With no listener, no command, or no current page, a release does nothing.
        if (listener != null && command != null) {
            ItemMenu page = listener.getCurrentPage();
            if (page != null) {
                page.commandAction(command);
            }
        }
    }
}
