package unnamed;

import javax.microedition.lcdui.Image;

/** An on-screen touch button of the canvas's button layer: a translucent box with an icon that reports presses to its listener. */
public final class ButtonWidget extends BottomBar {

    /** Background while pressed or toggled (ARGB as color). */
    public int pressedColor;

    /** Border colour (ARGB as color); 0 draws no border. */
    public int shade;

    /** The icon, centred. */
    public Image image;

    /** Shown as pressed until cleared. */
    public boolean toggled;

    /** Event the canvas fires on release (-1: none) and its data. */
    public byte eventId = -1;
    public Object eventData;

    public ButtonWidget() {
        // Buttons are ACTIVE, so onPointer takes presses on them.
        flags = VISIBLE | ACTIVE;
    }

    protected void paintSelf(Painter painter, int x, int y) {
        int w = bounds[2];
        int h = bounds[3];
        // A toggled button keeps the pressed colour even when it is not highlighted.
        fill(painter, isHighlighted() || toggled ? pressedColor : color, x, y, w, h);
        if (shade != 0) {
            painter.setColor(shade);
            painter.drawFrame(x, y, w, h);
        }
        if (image != null) {
            // The icon is centred in the inner box. Example: width 40, padding 4 on each side,
            // icon 16: the icon starts at x + 4 + (32 - 16) / 2 = x + 12.
            painter.drawImage(image, x + padding[0] + (w - padding[0] - padding[2] - image.getWidth()) / 2,
                    y + padding[1] + (h - padding[1] - padding[3] - image.getHeight()) / 2, 20);
        }
    }
}
