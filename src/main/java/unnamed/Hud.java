/*
 * Paints a debug box near the top right of the canvas with two text lines: heap in use over total
 * heap, and the bytes received (↓) and sent (↑) as DeviceInfo counts them. paint refreshes the
 * cached lines on its own when they are more than a second old or have never been taken, so
 * callers need no timer of their own.
 */
package unnamed;

/** The debug heads-up box in the top right corner: memory in use and data sent and received, shown in debug mode. */
public final class Hud {

    private static Hud instance;

    private String[] lines = new String[0];
    private long lastRefresh;

    private Hud() {
    }

    public static synchronized Hud getInstance() {
        if (instance == null) {
            instance = new Hud();
        }
        return instance;
    }

    public static boolean isVisible() {
        return AppContext.debugMode;
    }

    /** Takes the figures anew. */
    public final void refresh() {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        // Used memory is the heap the runtime holds minus its free part, so it rises and falls
        // with garbage collection.
        long used = total - rt.freeMemory();
        lines = new String[]{
                StringUtil.concat(StringUtil.formatSize(used), " / ", StringUtil.formatSize(total)),
                StringUtil.concat("\u2193", StringUtil.formatSize(DeviceInfo.getReceivedBytes()), " \u2191",
                        StringUtil.formatSize(DeviceInfo.getSentBytes()))};
        lastRefresh = System.currentTimeMillis();
    }

    public final void paint(Painter painter) {
        // The empty-array check catches the first paint, before any figures exist.
        if (System.currentTimeMillis() - lastRefresh > 1000L || lines.length == 0) {
            refresh();
        }
        int font = StringUtil.fontSize;
        int lineHeight = StringUtil.fontHeight(font);
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, StringUtil.stringWidth(font, lines[i]));
        }
        // Three pixels of padding on each side, matching the text drawn at x + 3.
        width += 6;
        int height = lineHeight * lines.length + 4;
        // The box's right edge sits two pixels inside the canvas width.
        int x = AppContext.getInstance().getWidth() - width - 2;
        int y = 2;
        painter.setFont(font);
        painter.setColor(0x000000);
        painter.fillRect(x, y, width, height);
        painter.setColor(0xFFFF00);
        painter.drawRect(x, y, width - 1, height - 1);
        for (int i = 0; i < lines.length; i++) {
            painter.drawString(lines[i], x + 3, y + 2 + i * lineHeight);
        }
    }
}
