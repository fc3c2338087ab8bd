package unnamed;

/** The device's capabilities and limits: touch, keyboard, screen, memory, text sizes, files and the platform's quirks. */

import javax.microedition.lcdui.Display;

import cn.uc.application.app.WebClient;

public final class DeviceInfo {

    // Feature bits (addFeature, signal, the platform property read by applySettings).
    /** The screen takes pointer events. */
    public static final int TOUCH = 1;
    /** No full-screen canvas. */
    public static final int NO_FULL_SCREEN = 2;
    /** Only opaque or transparent pixels: no alpha blending. */
    public static final int NO_ALPHA = 3;
    /** Function keys are reported as soft keys. */
    public static final int FUNCTION_KEYS = 5;
    /** A keypad besides the touch screen. */
    public static final int KEYPAD = 6;
    /** A full (QWERTY) keyboard. */
    public static final int QWERTY = 7;
    /** The web search entry is left out. */
    public static final int NO_SEARCH = 8;
    /** The web search needs the native search support. */
    public static final int SEARCH_SUPPORT = 9;
    /** Sending texts to other applications (share) is not possible. */
    public static final int NO_SHARE = 10;
    /** Sharing asks for a text first. */
    public static final int SHARE_INPUT = 11;
    /** File names may not be renamed to names with a dot. */
    public static final int NO_DOT_RENAME = 12;
    /** Downloads may be handed to the WAP browser. */
    public static final int WAP = 13;
    /** Reduced drawing: no translucent effects. */
    public static final int REDUCED_GRAPHICS = 15;
    /** The low-memory limits are lifted. */
    public static final int LIMIT_OVERRIDE = 16;
    /** The canvas has been shown. */
    public static final int SHOWN = 18;
    /** Files are opened with the platform's other launcher. */
    public static final int ALT_LAUNCHER = 20;
    /** The phone's memory root is NAND flash. */
    public static final int NAND = 21;
    /** The character preview popup of multi-tap input is hidden. */
    public static final int NO_CHAR_POPUP = 23;
    /** No native text box. */
    public static final int NO_NATIVE_INPUT = 24;
    /** Text fields are edited in place by the platform. */
    public static final int INLINE_INPUT = 25;
    /** The MIDlet must quit after a platform request. */
    public static final int EXIT_AFTER_REQUEST = 26;
    /** Ask to quit after a platform request. */
    public static final int CONFIRM_AFTER_REQUEST = 27;
    /** The alternative key layout (help texts). */
    public static final int ALT_LAYOUT = 28;

    private static DeviceInfo instance;
    /**
     * Bits must lie in 0..63. A shift of a long uses only the low six bits of its count, so bit 64
     * would set bit 0.
     */
    private static long features;
    private static boolean memoryWarningShown;
    private static long receivedBytes;
    private static long sentBytes;
    /** Heap in use at the first measure, with the browser up: the host's share, which a phone would not count. */
    private static long baseMemory = -1L;
    private static long memoryUsed;
    private static long memoryMeasured;
    /** Text of the low-memory warning that TouchInput asks for as message 29. */
    private static final int MEMORY_WARNING_TEXT = 46;

    /** The User-Agent sent with requests. */
    public String userAgent;
    /** The User-Agent was set by the gateway. */
    public boolean userAgentSet;
    /** Longest text a text box takes on this device. */
    private int textLimit = 5000;

    private DeviceInfo() {
        String ua = System.getProperty("microedition.platform");
        // A platform "X" gives "X MIDP-2.0". Without the property the agent is "MIDP-2.0" alone.
        this.userAgent = ua == null ? "MIDP-2.0" : ua + " MIDP-2.0";
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    private static boolean has(int bit) {
        return (features & (1L << bit)) != 0;
    }

    /** Records a feature bit of the device. */
    public final void addFeature(int bit) {
        features |= 1L << bit;
    }

    /** Records a state bit (such as SHOWN); it reads like a feature. */
    public final void signal(int bit) {
        features |= 1L << bit;
    }

    /** Any of the bits in mask is set. */
    public static boolean hasCapability(long mask) {
        // This takes a mask, not a bit number: pass 1L << TOUCH, which is 2.
        return (features & mask) != 0;
    }

    /**
     * Reads the platform property: feature numbers separated by commas or semicolons, "ua=..."
     * for the User-Agent and "text=..." for the text box limit.
     */
    public final void applySettings(String settings) {
        if (settings == null) {
            return;
        }
        int start = 0;
        int len = settings.length();
        while (start < len) {
            int end = start;
            // For example, "1,7;ua=Foo" splits into "1", "7" and "ua=Foo". Empty tokens between
            // two separators are skipped, and a trailing separator ends the loop.
            while (end < len && settings.charAt(end) != ',' && settings.charAt(end) != ';') {
                end++;
            }
            String token = settings.substring(start, end).trim();
            start = end + 1;
            try {
                if (token.startsWith("ua=")) {
                    this.userAgent = token.substring(3);
                } else if (token.startsWith("text=")) {
                    // A bad number leaves the limit as it was, and the remaining tokens are still
                    // read.
                    this.textLimit = Integer.parseInt(token.substring(5));
                } else if (token.length() > 0) {
                    int bit = Integer.parseInt(token);
                    // Numbers outside 0..63 are dropped, as they do not fit in the long.
                    if (bit >= 0 && bit < 64) {
                        addFeature(bit);
                    }
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /** The value of "key=value" in a resource of such lines (such as /data), or null. */
    public static String readValue(String key, byte[] data) {
        if (key == null || data == null) {
            return null;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not supported, the platform's default encoding is used.
            text = new String(data);
        }
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            int end = pos;
            // A CR LF pair yields an empty line between the two characters. It has no '=' and is
            // skipped.
            while (end < len && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                end++;
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            int eq = line.indexOf('=');
            // A line starting with '=' never matches. The key is compared case-sensitively after
            // trimming, and the first matching line wins.
            if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                return line.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** Takes the User-Agent the gateway sent. */
    public final void setUserAgent(String ua) {
        if (ua != null && ua.length() > 0) {
            this.userAgent = ua;
        }
    }

    /** Puts back the stored User-Agent (null keeps the platform's). */
    public final void restore(String ua) {
        if (ua != null && ua.length() > 0) {
            this.userAgent = ua;
            // Only a restored agent marks the agent as set. setUserAgent does not.
            this.userAgentSet = true;
        }
    }

    // ---------------------------------------------------------------- touch and keys

    /** The screen takes pointer events. */
    public static boolean isTouchScreen() {
        return has(TOUCH);
    }

    /** The touch UI is used. */
    public static boolean isTouch() {
        return has(TOUCH);
    }

    /**
     * Menus mark a letter of each item as its key, which only a full keyboard types; on a keypad they number the
     * items for the digit keys instead.
     */
    public static boolean isTouchMode() {
        return DeviceChecker.isQwerty();
    }

    /** Keys, not the pointer, are the input: devices without touch screen. */
    public static boolean isKeyboardMode() {
        return !has(TOUCH);
    }

    /** The device has a keypad (non-touch devices always have). */
    public static boolean hasKeypad() {
        // A device without a touch screen always counts as having a keypad.
        return !has(TOUCH) || has(KEYPAD) || has(QWERTY);
    }

    /** The device has a full keyboard. */
    public static boolean hasQwertyKeyboard() {
        if (has(QWERTY)) {
            return true;
        }
        String kb = System.getProperty("com.nokia.keyboard.type");
        // Values starting with "Full" or "Half" count as a full keyboard, even without the QWERTY
        // bit.
        return kb != null && (kb.startsWith("Full") || kb.startsWith("Half"));
    }

    /** The device has any keys to type with. */
    public static boolean hasKeyboard() {
        return hasKeypad() || hasQwertyKeyboard();
    }

    public static boolean mapsFunctionKeys() {
        return has(FUNCTION_KEYS);
    }

    public static boolean isAltLayout() {
        return has(ALT_LAYOUT);
    }

    public static boolean hideCharPopup() {
        return has(NO_CHAR_POPUP);
    }

    public static boolean supportsNativeInput() {
        return !has(NO_NATIVE_INPUT);
    }

    public static boolean hasInlineInput() {
        return has(INLINE_INPUT);
    }

    // ---------------------------------------------------------------- screen and graphics

    private static int width() {
        AppContext ui = AppContext.getInstance();
        // Before the UI exists, 240 x 320 is assumed. That is neither compact, large nor tablet.
        return ui == null ? 240 : ui.getWidth();
    }

    private static int height() {
        AppContext ui = AppContext.getInstance();
        return ui == null ? 320 : ui.getHeight();
    }

    /** Screen narrower than 176 pixels. */
    public static boolean isCompact() {
        return Math.min(width(), height()) < 176;
    }

    /** Screen at least 320 pixels on its short side. */
    public static boolean isLargeScreen() {
        return Math.min(width(), height()) >= 320;
    }

    /** Screen at least 480 pixels on its short side. */
    public static boolean isLarge() {
        return Math.min(width(), height()) >= 480;
    }

    /** Screen at least 480 pixels on its long side. */
    public static boolean isTablet() {
        return Math.max(width(), height()) >= 480;
    }

    public static boolean supportsExtraZoom() {
        return width() >= 320;
    }

    public static boolean supportsFullScreen() {
        return !has(NO_FULL_SCREEN);
    }

    /** The canvas is in full-screen mode. */
    public static boolean isFullScreen() {
        return Config.fullScreenMode && supportsFullScreen();
    }

    private static Display display() {
        return WebClient.midlet == null ? null : Display.getDisplay(WebClient.midlet);
    }

    public static boolean isColor() {
        Display d = display();
        // Without a display, colour is assumed.
        return d == null || d.isColor();
    }

    /** At least 4096 colours. */
    public static boolean hasFullGraphics() {
        Display d = display();
        return d == null || (d.isColor() && d.numColors() >= 4096);
    }

    public static boolean supportsAlpha() {
        return !has(NO_ALPHA);
    }

    public static boolean supportsTranslucency() {
        return supportsAlpha() && !has(REDUCED_GRAPHICS);
    }

    /** Images can be made from pixel data. */
    public static boolean supportsImages() {
        return !has(REDUCED_GRAPHICS);
    }

    public static boolean hasCopyArea() {
        return !has(REDUCED_GRAPHICS);
    }

    public static boolean hasPixelAccess() {
        return true;
    }

    /** There is memory for a second screen buffer. */
    public static boolean canBuffer() {
        return !isLowMemory() || isLimitOverridden();
    }

    public static boolean hasImageCopy() {
        return true;
    }

    public static boolean useImageTabs() {
        return !isLimited() && supportsAlpha();
    }

    public static boolean supportsJpeg() {
        String enc = System.getProperty("video.snapshot.encodings");
        // Without the property, JPEG is assumed to be supported.
        return enc == null || enc.toLowerCase().indexOf("jpeg") >= 0;
    }

    public static boolean hasCamera() {
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    // ---------------------------------------------------------------- memory

    public static void collectGarbage() {
        System.gc();
    }

    /** Collects garbage and gives the free heap. */
    public static long freeMemory() {
        System.gc();
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Heap the browser has taken since it was first measured (the first tap), after collecting garbage:
     * the emulator shares the heap, so only this growth stands for what a phone would count. Measured
     * at most every 10 s, as the pointer handler asks on every event.
     */
    public static long usedMemory() {
        long now = System.currentTimeMillis();
        // The first call always measures, since memoryMeasured starts at zero. As the first
        // measure also sets the base, that call returns 0.
        if (now - memoryMeasured > 10000L) {
            memoryMeasured = now;
            System.gc();
            Runtime r = Runtime.getRuntime();
            long inUse = r.totalMemory() - r.freeMemory();
            if (baseMemory < 0L) {
                baseMemory = inUse;
            }
            // This can be negative if the heap in use falls below the first measure.
            memoryUsed = inUse - baseMemory;
        }
        return memoryUsed;
    }

    /** Less than bytes of heap are free. */
    public static boolean hasLowMemory(int bytes) {
        return Runtime.getRuntime().freeMemory() < bytes;
    }

    /** A heap under 2 MB. */
    public static boolean isLimited() {
        return Runtime.getRuntime().totalMemory() < 2097152L;
    }

    public static boolean isLimitOverridden() {
        return has(LIMIT_OVERRIDE);
    }

    /** A heap under 4 MB that is not overridden. */
    public static boolean isLowMemory() {
        return Runtime.getRuntime().totalMemory() < 4194304L && !isLimitOverridden();
    }

    /** Memory must be released before bytes more can be had. */
    public final boolean needsRelease(int bytes) {
        return Runtime.getRuntime().freeMemory() < bytes;
    }

    /** bytes more fit into the free heap. */
    public final boolean canKeep(int bytes) {
        return Runtime.getRuntime().freeMemory() >= bytes;
    }

    public static boolean isMemoryWarningShown() {
        return memoryWarningShown;
    }

    /** Shows message id as a toast; the memory warning (29) is shown once, in its own words. */
    public final void showMessage(int id) {
        if (id == 29) {
            memoryWarningShown = true;
            // The flag stays set until resetSession, and isMemoryWarningShown reports it. This
            // method shows the text on every call.
            id = MEMORY_WARNING_TEXT;
        }
        AppContext.getInstance().showMessage(Strings.get(id));
    }

    /** Pauses a loop briefly so the screen stays responsive. */
    public static void idle() {
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
        }
    }

    /** Largest file read whole into memory. */
    public final long maxFileSize() {
        // With 300000 bytes free the limit is 100000. With 90000 free, a third would be 30000, so
        // the floor of 65536 applies.
        return Math.max(65536L, Runtime.getRuntime().freeMemory() / 3);
    }

    // ---------------------------------------------------------------- text limits and fonts

    /** A text length capped at the device's text box limit. */
    public final int clampLength(int n) {
        // Negative lengths become 0. The cap is 5000 unless the platform property gave "text=".
        return n < 0 ? 0 : Math.min(n, this.textLimit);
    }

    /** The text box limit for a text of the given kind (its usual length), capped at the device's. */
    public final int getLimit(int n) {
        // Every kind gets at least 256 before the cap. For example, 100 gives 256, and 8000 gives
        // 5000 with the default cap.
        return clampLength(Math.max(n, 256));
    }

    /** The index of a font id in the font table written into page records. */
    public final int fontIndex(int font) {
        // Negative font ids map to index 0.
        return font < 0 ? 0 : font;
    }

    // ---------------------------------------------------------------- platform

    public static boolean supportsFileConnection() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static boolean hasNand() {
        return has(NAND);
    }

    /** The MIDlet may read files without asking. */
    public static boolean isTrusted() {
        try {
            // MIDP's checkPermission returns 1 only for allowed. A pending or unknown answer, or
            // an exception, counts as not trusted.
            return WebClient.midlet != null && WebClient.midlet.checkPermission("javax.microedition.io.Connector.file.read") == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean canLaunch() {
        return supportsFileConnection();
    }

    public static boolean useAlternateLauncher() {
        return has(ALT_LAUNCHER);
    }

    public static boolean hasLauncher() {
        return supportsFileConnection();
    }

    public static boolean supportsWap() {
        return has(WAP);
    }

    public static boolean supportsDownloadMenu() {
        return supportsFileConnection();
    }

    public static boolean supportsDotRename() {
        return !has(NO_DOT_RENAME);
    }

    public static boolean supportsShare() {
        return !has(NO_SHARE);
    }

    public static boolean requiresInput() {
        return has(SHARE_INPUT);
    }

    public static boolean searchEnabled() {
        return !has(NO_SEARCH);
    }

    public static boolean requiresSearchSupport() {
        return has(SEARCH_SUPPORT);
    }

    public static boolean exitAfterRequest() {
        return has(EXIT_AFTER_REQUEST);
    }

    public static boolean confirmAfterRequest() {
        return has(CONFIRM_AFTER_REQUEST);
    }

    /** Pages are prefetched: not on small heaps. */
    public static boolean shouldPrefetch() {
        return !isLimited() || isLimitOverridden();
    }

    // ---------------------------------------------------------------- traffic

    /** Takes the traffic counters of this session. */
    public static void refreshStats() {
        // These are copies. resetSession zeroes only the copies, and the next refresh takes the
        // store's counters again.
        receivedBytes = SidebarParamStore.statCounters[0];
        sentBytes = SidebarParamStore.statCounters[3];
    }

    public static long getReceivedBytes() {
        return receivedBytes;
    }

    public static long getSentBytes() {
        return sentBytes;
    }

    /** Starts a new session: counters and the memory warning. */
    public static void resetSession() {
        receivedBytes = 0L;
        sentBytes = 0L;
        memoryWarningShown = false;
    }
}
