package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The start-up load status (percent, 99 done, -1 left, its request and navigation mode), also shown as a progress screen. */
public final class StatusScreen extends Canvas {

    private final WebClient client;

    /** 0 the start-up controller, 3 the screen shown while the server data is loaded again. */
    public final int mode;

    /** Load progress in percent, 99 when done, -1 after the user left the screen. */
    public int status;

    /** The request loading the session, or null. */
    public CardContext loader;

    public byte navMode;

    public StatusScreen(WebClient client, int mode) {
        this.client = client;
        this.mode = mode;
    }

    /** Records the load progress; a shown screen repaints and gives way to the browser once the load is done. */
    public final void setLoadMode(int percent) {
        // The value is recorded even when the screen is hidden, so a later show paints the current
        // progress.
        status = percent;
        // Nothing is repainted or switched while another screen is showing.
        if (isShown()) {
            if (percent >= 99) {
                close();
            } else {
                repaint();
            }
        }
    }

    private void close() {
        // Switching needs both the display and the browser screen, so nothing changes before they
        // exist.
        if (client.display != null && WebClient.appContext != null) {
            client.display.setCurrent(WebClient.appContext);
        }
        // Cleared only while this is still the client's screen, so a newer screen that replaced it
        // is kept.
        if (client.screen == this) {
            client.screen = null;
        }
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int[] colors = Config.colors;
        g.setColor(colors[0] & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        // The bar is two thirds of the width and centred. At a width of 240 it is 160 wide at x
        // 40, and 50 percent fills 80 pixels.
        int barWidth = w * 2 / 3;
        int barX = (w - barWidth) / 2;
        int barY = h / 2 - 3;
        g.setColor(colors[18] & 0xFFFFFF);
        g.drawRect(barX, barY, barWidth - 1, 6);
        // Clamped to 0..100, so -1 draws an empty bar and 99 almost a full one. The fill is 7 rows
        // high, like the outline (drawRect of height 6 covers 7).
        g.fillRect(barX, barY, barWidth * Math.max(0, Math.min(status, 100)) / 100, 7);
    }

    /** Any key leaves the screen: the load is cancelled and the status set to -1. */
    protected final void keyPressed(int keyCode) {
        // The load is cancelled before the screen is left, so a finishing load cannot switch
        // screens again afterwards.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        // -1 tells the owner that the user left, as opposed to 99 for a finished load.
        status = -1;
        close();
    }
}
