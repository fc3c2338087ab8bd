package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {
    private WebPage currentPage = null;
    private static boolean busy2;
    public static int NO_INDEX;
    public int selectedIndex = -1;
    public Vector hitAreas = new Vector<>(3);
    public byte mode = 0;
    private int commandToExecute = 0;
    public WebClient webClient = null;
    public Display display = null;
    public ItemMenu currentPage2 = null;
    private byte lastMode = -1;
    public byte focusedChildState = -1;
    public Vector history = new Vector<>(4);
    public static byte defaultStyle;
    private int scrollOffset = 0;
    public byte backgroundState;
    public static byte layoutMode;
    public static byte dialogState;
    public static byte phase;
    public static byte orientation;
    public static WebPage currentTab;
    public Hashtable cache = null;
    public static Image[] icons;
    public int scrollX = 0;
    public int[] margins = new int[2];
    public short columnCount = 0;
    public static long lastClickTime;
    public static boolean enabled;
    public static boolean debugMode;
    private static long lastSync;
    public ScreenElement firstElement;
    public ScreenElement secondElement;
    public ScreenElement thirdElement;
    public ScreenElement fourthElement;
    public Command tabCloseCommand;
    public Command rightClickCommand;
    public Command dialogCommand;
    private int lastCommandIndex = 0;
    public byte inputState = 2;
    public int inputCounter = 0;
    private static byte MODE_NORMAL;
    private static byte MODE_LIST;
    private static byte MODE_GRID;
    private static byte MODE_NONE;
    private static Timer fadeTimer;
    private static int[] gestureBuffer;
    private static char[][] hintLines;
    private int animStep = 0;
    public SidebarParamStore inputHandler = null;
    public static short lastCommand;
    public static boolean readyToPaint;
    public SearchPanel bookmarkPage;
    public MenuBar hintBar;
    public BottomBar bottomBar2;
    public short pageWidth;
    public short pageHeight;
    public MenuBar bottomBar3;
    public DeviceChecker dialog = null;
    public Menu choiceList = null;

    public final void paintScreen(final Painter painter) {
        AppContext.lastSync = System.currentTimeMillis();
        AppContext.readyToPaint = false;
        boolean dimmed = false;
        // The flags are read and cleared before painting. Any markDirty made during this frame is
        // then kept for the next frame.
        int flags = this.repaintFlags;
        this.repaintFlags = 0;
        if (!StringUtil.hasFlag(flags, 512)) {
            // 0x24007a is the same mask as 2359418, which is passed to markDirty elsewhere.
            flags |= 0x24007a;
        }
        final boolean recordTime = StringUtil.hasFlag(flags, 112);
        try {
            this.prepareFrame(false);
            ItemMenu page = null;
            if ((page = this.getActivePage()) == null) {
                return;
            }
            // In touch phase the touch layer paints the whole frame. The finally block still runs
            // finishFrame.
            if (StringUtil.hasFlag(AppContext.phase, 2)) {
                TouchInput.getInstance().paint(painter);
                return;
            }
            if (!AppContext.isFullScreenMode()) {
                if (flags != 0) {
                    final ItemMenu activePage = this.getActivePage();
                    // Clip and origin are saved and restored around the page paint, so the later
                    // layers still draw relative to the caller's origin.
                    painter.saveClip();
                    painter.setClip(0, 0, (int) this.pageWidth, (int) this.pageHeight);
                    final int originX = painter.originX;
                    final int originY = painter.originY;
                    painter.resetOrigin(0, 0);
                    activePage.paint(painter, flags);
                    painter.setOrigin(originX, originY);
                    painter.restoreClip();
                    // Time in ms spent up to the end of the page paint. Values above 32767 wrap
                    // when cast to short.
                    this.columnCount = (short) (System.currentTimeMillis() - AppContext.lastSync);
                }
                dimmed = page.dimmed;
                this.paintBackground(painter);
                this.paintContent(painter);
            }
            if (AppContext.isFullScreenMode()) {
                if (page.displayMode == 1) {
                    flags = 2359418;
                    this.paintBackground(painter);
                    this.paintContent(painter);
                    if (page.toolbar != null) {
                        page.toolbar.layout();
                        page.toolbar.paint(painter, 112);
                    }
                    this.paintSoftBar(painter);
                    AppContext.busy2 = false;
                }
                // busy2 makes the shade draw once per overlay. A displayMode 1 repaint clears it
                // so the shade is drawn again.
                if (AppContext.isOverlayMode() && !AppContext.busy2) {
                    int height = this.getHeight();
                    // The soft bar area stays unshaded unless the device runs full screen.
                    if (!DeviceInfo.isFullScreen()) {
                        height -= this.bottomBar3.getHeight();
                    }
                    SuggestionList.drawShade(painter, 0, this.getWidth(), height, false);
                    AppContext.busy2 = true;
                }
                page.paint(painter, flags);
            }
            SuggestionList.getInstance().paint(painter, dimmed);
            if (this.bookmarkPage != null) {
                this.bookmarkPage.paint(painter);
            }
            TextEntry.getInstance().paint(painter);
            if (this.dialog != null) {
                this.dialog.paint(painter);
            }
            // The soft bar is skipped only when an overlay is up on a full-screen device.
            if (!AppContext.isOverlayMode() || !DeviceInfo.isFullScreen()) {
                this.paintSoftBar(painter);
            }
            final ItemMenu activePage = this.getActivePage();
            if (this.bottomBar2 != null && activePage != null) {
                if (StringUtil.hasFlag(flags, 64)) {
                    this.bottomBar2.paintAll(painter);
                } else {
                    final WebPage webPage = activePage.getPage();
                    for (int index = 0; index < this.bottomBar2.size(); index++) {
                        final BottomBar item = this.bottomBar2.get(index);
                        final int offsetX = WebPage.getOriginX() + webPage.scrollX;
                        final int offsetY = WebPage.getOriginY() + webPage.scrollY;
                        Vector regions;
                        // Repaint the item only inside the dirty regions it overlaps
                        if ((regions = this.getDirtyRegions(item.bounds[0] + offsetX, item.bounds[1] + offsetY,
                                item.bounds[2], item.bounds[3])).size() > 0) {
                            for (int regionIndex = 0; regionIndex < regions.size(); regionIndex++) {
                                final int[] region = (int[]) regions.elementAt(regionIndex);
                                region[1] -= offsetY;
                                region[0] -= offsetX;
                                item.paint(painter, region);
                            }
                        }
                    }
                }
            }
            // Hit areas are rebuilt on every frame.
            this.hitAreas.removeAllElements();
            TextEntry.getInstance().paintTop(painter);
            if (Hud.isVisible()) {
                Hud.getInstance().paint(painter);
            }
            painter.beginLayer();
            painter.setFont(AppContext.defaultStyle);
            Menu menu = this.getActiveMenu();
            if (menu != null) {
                if (menu.visible) {
                    menu.paint(painter);
                }
            }
            if (this.choiceList != null) {
                if (this.choiceList.visible) {
                    this.choiceList.paint(painter);
                }
            }
            painter.endLayer();
            // The dialog is painted after the menus with a 1 px border just outside its view.
            if (AppContext.isDialogShown()) {
                final KeyCodes state = KeyCodes.getInstance();
                state.view.paint(painter, 2359418);
                painter.setColor(StringUtil.toColor(Config.palette[324]));
                painter.drawRect(state.view.x - 1, state.view.y - 1, state.view.width + 2, state.view.height + 2, 1);
                painter.setColor(StringUtil.toColor(Config.palette[428]));
                painter.drawLine(state.view.x + 1, state.view.y, state.view.x + state.view.width - 2, state.view.y);
                painter.endLayer();
            }
            // MODE_NONE holds the current hint mode: 0 for none, or 2, 4 or 8. The finally block
            // moves the mode on even if drawing throws. 4 shows once and then becomes 2. 8 shows
            // once and then clears the hint. 2 queues a HintTask after 4000 ms when fadeTimer is
            // set.
            if (AppContext.MODE_NONE != 0) {
                final byte hintMode = AppContext.MODE_NONE;
                try {
                    final int left = AppContext.gestureBuffer[0];
                    int top = this.animStep;
                    // In MODE_NORMAL the box stays at the top. Other modes offset it by animStep.
                    if (hintMode == AppContext.MODE_NORMAL) {
                        top = 0;
                    }
                    painter.beginLayer();
                    painter.saveClip();
                    final int[] palette = Config.palette;
                    // The clip reaches 5 px below the box to leave room for the shadow drawn after
                    // the text.
                    painter.setClip(AppContext.gestureBuffer[0], AppContext.gestureBuffer[1],
                        AppContext.gestureBuffer[2], AppContext.gestureBuffer[3] + 5);
                    // top moves down per line, so the box top is kept for the shadow.
                    int boxTop = top;
                    painter.fillGradient(palette, left, top, AppContext.gestureBuffer[2],
                        AppContext.gestureBuffer[3], 190, 3);
                    painter.setColor(palette[194]);
                    painter.drawLine(left + 1, top + AppContext.gestureBuffer[3],
                        left + AppContext.gestureBuffer[2] - 2, top + AppContext.gestureBuffer[3]);
                    painter.setColor(palette[195]);
                    painter.setFont(this.scrollOffset);
                    final int lineHeight = StringUtil.fontHeight(this.scrollOffset);
                    // Lines step by lineHeight + 2. With lineHeight 12 they start at top, top + 14
                    // and top + 28. A single line uses alignment 2 instead of 1.
                    if (AppContext.hintLines.length > 1) {
                        for (int line = 0; line < AppContext.hintLines.length; line++) {
                            painter.drawText(new String(AppContext.hintLines[line]), left + 2,
                                top, AppContext.gestureBuffer[2] - 4, lineHeight + 2, 1, 2, false, 1);
                            top += lineHeight + 2;
                        }
                    } else {
                        painter.drawText(new String(AppContext.hintLines[0]), left + 2, top,
                            AppContext.gestureBuffer[2] - 4, lineHeight + 2, 2, 2, false, 1);
                    }
                    this.drawShadow(painter, left, boxTop, AppContext.gestureBuffer[2],
                        AppContext.gestureBuffer[3] + 1);
                    painter.endLayer();
                    painter.restoreClip();
                } catch (Exception e) {
                } finally {
                    // Any mode other than MODE_NORMAL marks the screen dirty, so the next frame
                    // paints the next hint state.
                    if (hintMode != AppContext.MODE_NORMAL) {
                        this.markDirty(2359418);
                    }
                    if (hintMode == AppContext.MODE_LIST) {
                        this.animStep = 0;
                        AppContext.MODE_NONE = AppContext.MODE_NORMAL;
                    }
                    if (hintMode == AppContext.MODE_GRID) {
                        AppContext.MODE_NONE = 0;
                        this.clearHint();
                        AppContext.hintLines = null;
                    }
                    if (hintMode == AppContext.MODE_NORMAL && AppContext.fadeTimer != null) {
                        AppContext.fadeTimer.schedule(new HintTask(1, this), 4000L);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            this.releaseMemory(131072);
        } catch (Throwable e) {
        } finally {
            this.finishFrame();
            // lastClickTime is stamped only when recordTime was set from the flags at frame start.
            if (recordTime) {
                AppContext.lastClickTime = System.currentTimeMillis();
            }
        }
    }

    private void finishFrame() {
        int elapsed;
        // Frame pacing: while a key is still held or another repaint is queued, each frame is
        // padded to at least 30 ms counted from lastSync. For example, a frame that took 12 ms
        // sleeps 18 ms. An idle screen returns at once.
        if ((this.inputState != 2 || this.repaintFlags != 0)
                && (elapsed = (int) (System.currentTimeMillis() - AppContext.lastSync)) < 30) {
            StringUtil.sleep((long) (30 - elapsed));
        }

        // inputState 2 means no key is pending. A held key (state 1) is sent again on every frame.
        // Repeats store the raw key, so it is mapped here. A deferred press stores an already
        // mapped key, so it is routed as is.
        if (this.inputState != 2) {
            try {
                if (TextEntry.isActive()) {
                    if (this.isRepeatPending()) {
                        TextEntry.getInstance().handleKey(this.lastCommandIndex, 1);
                    }
                } else if (this.isRepeatPending()) {
                    final int keyCode = this.lastCommandIndex;
                    try {
                        if (!this.consumeKey(keyCode, 0)) {
                            this.routeKey(this.mapKeyCode(keyCode), keyCode, 1);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    this.routeKey(this.lastCommandIndex, this.lastCommandIndex, 0);
                }
                this.refreshScreen();
                return;
            } catch (Throwable e) {
                return;
            }
        }
        this.refreshScreen();
    }

    public final void onPointerPressed(final int x, final int y) {
        TouchInput.getInstance().handlePointer(0, x, y);
    }

    public final void onPointerReleased(final int x, final int y) {
        TouchInput.getInstance().handlePointer(2, x, y);
    }

    public final void onPointerDragged(final int x, final int y) {
        TouchInput.getInstance().handlePointer(1, x, y);
    }

    private boolean isRepeatPending() {
        if (this.inputState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Stores the key and action that finishFrame acts on. inputCounter counts every stored key
     * event.
     */
    private void scrollTo(final int keyCode, final int action) {
        this.lastCommandIndex = keyCode;
        this.inputState = (byte) action;
        ++this.inputCounter;
    }

    public final void onKeyReleased(final int keyCode) {
        this.dispatchKey(keyCode, 2);
    }

    public final void onKeyRepeated(final int keyCode) {
        this.dispatchKey(keyCode, 1);
    }

    private void dispatchKey(int keyCode, final int action) {
        if (action == 0) {
            AppContext.NO_INDEX = keyCode;
            // Navigation keys also show the soft bar button as pressed. finishKey releases it on
            // key release.
            if (KeyCodes.isNavigationKey(keyCode) && !Config.hideSoftBar) {
                if (this.bottomBar3 != null) {
                    if (this.bottomBar3.state == 0) {
                        if (KeyCodes.isLeftKey(keyCode)) {
                            this.bottomBar3.press(0);
                        } else if (KeyCodes.isRightKey(keyCode)) {
                            this.bottomBar3.press(2);
                        } else if (keyCode == 8) {
                            this.bottomBar3.press(1);
                        }
                        this.markDirty(8);
                    }
                }
            }
            // Each hint is cleared and the settings saved before the alert is shown, so it appears
            // only once.
            if (DeviceChecker.showFirstHint && !TextEntry.isActive()) {
                if (DeviceChecker.isHintKey(keyCode)) {
                    DeviceChecker.showFirstHint = false;
                    Config.saveSettings();
                    this.showAlert(Strings.get(443), (Displayable) null);
                }
            }
            if (DeviceChecker.showSecondHint && DeviceChecker.isQwerty()) {
                if (KeyCodes.isDigitKey(keyCode)) {
                    DeviceChecker.showSecondHint = false;
                    Config.saveSettings();
                    this.showAlert(Strings.get(442), (Displayable) null);
                }
            }
        }
        try {
            boolean locked = false;
            // While locked, presses and repeats are always swallowed. A release resets input and
            // timers. On QWERTY it also shows a message and is swallowed; otherwise it goes on.
            if (DeviceChecker.isLocked() && !AppContext.isOverlayMode() && !this.inputHandler.isBusy()) {
                if (action == 2) {
                    StringUtil.resetInput();
                    Config.resetTimers();
                    if (DeviceChecker.isQwerty()) {
                        String message = Strings.get(439);
                        if (DeviceChecker.getLayout() == 1) {
                            message = StringUtil.replace(message, Strings.get(438), Strings.get(437));
                        }
                        this.showMessage((String) null, new String[] { message });
                    }
                    locked = DeviceChecker.isQwerty();
                } else {
                    locked = true;
                }
            }
            if (locked) {
                this.finishKey(keyCode, action);
                return;
            }
            // While a dialog is shown, only the release of a soft key reaches it. Every other key
            // ends here.
            if (AppContext.isDialogShown()) {
                final KeyCodes state = KeyCodes.getInstance();
                switch (action) {
                    case 2: {
                        if (KeyCodes.isSoftKey(keyCode)) {
                            state.view.handleKey(keyCode, 0, state.owner);
                            state.screen.markDirty(2359418);
                            break;
                        }
                        break;
                    }
                }
                this.finishKey(keyCode, action);
                return;
            }
            if (this.consumeKey(keyCode, action)) {
                this.finishKey(keyCode, action);
                return;
            }
            // A non-soft key goes to the active DeviceChecker dialog unless menu mode is on.
            if (this.isDialogActive() && !AppContext.isMenuMode()) {
                if (!KeyCodes.isSoftKey(keyCode)) {
                    this.dialog.handleKey(keyCode, action);
                    this.finishKey(keyCode, action);
                    return;
                }
            }
            // A release goes to a capturing TextEntry only if it matches the key recorded in
            // NO_INDEX at press time. finishKey resets NO_INDEX to -99999 on release.
            if (TextEntry.getInstance().capturing && (action == 0 || (action == 2 && AppContext.NO_INDEX == keyCode))) {
                this.scrollTo(keyCode, action);
                TextEntry.getInstance().handleKey(keyCode, action);
                this.finishKey(keyCode, action);
                return;
            }
            int translatedKey = keyCode;
            if (!TextEntry.isActive()) {
                // Keys 112 and 113 become -6 only when the device maps function keys and
                // TextEntry is inactive.
                if (DeviceInfo.mapsFunctionKeys()) {
                    switch (keyCode) {
                        case 112:
                        case 113: {
                            translatedKey = -6;
                            break;
                        }
                    }
                }
            }
            final int mappedKey = this.mapKeyCode(translatedKey);
            // A press that arrives while another key is still pending is only stored, and
            // finishFrame routes it later. Otherwise it is routed at once.
            if (action == 0) {
                if (this.inputState != 2) {
                    this.scrollTo(mappedKey, 0);
                } else {
                    this.routeKey(mappedKey, keyCode, action);
                }
            } else if (action == 1) {
                // Key 8 never repeats, and nothing repeats in menu mode.
                final int repeatKey = mappedKey;
                boolean ignoreRepeat = false;
                if (mappedKey != 8) {
                    if (!AppContext.isMenuMode()) {
                        // Only these keys may auto-repeat
                        if (TextEntry.isActive() || repeatKey != -2001 && repeatKey != -2035 && repeatKey != -2005
                                && repeatKey != -2004 && repeatKey != 42 && repeatKey != -2003
                                && !KeyCodes.isSoftKey(repeatKey)
                                && (!DeviceInfo.hasKeypad() || KeyCodes.isDigitKey(repeatKey)
                                    || KeyCodes.isSpecialKey(repeatKey))) {
                            ignoreRepeat = false;
                        } else {
                            ignoreRepeat = true;
                        }
                    } else {
                        ignoreRepeat = true;
                    }
                } else {
                    ignoreRepeat = true;
                }
                if (ignoreRepeat) {
                    return;
                }
                // Only the first repeat forces a repaint. That frame starts the repeat loop in
                // finishFrame, and later repeats just update the stored key.
                if (this.inputState != 1) {
                    this.scrollTo(keyCode, 1);
                    this.forceRepaint(2359418);
                } else {
                    this.scrollTo(keyCode, 1);
                }
            } else if (action == 2) {
                this.scrollTo(keyCode, 2);
                // Key -11 is passed to the page on release only, with action 1.
                if (keyCode == -11) {
                    this.getActivePage().handleKey(keyCode, 1, new int[] { 0 });
                }
                if (keyCode == 8 || KeyCodes.isSoftKey(keyCode)) {
                    // Releasing key 8 during touch phase cancels the touch and skips finishKey.
                    if (keyCode == 8 && StringUtil.hasFlag(AppContext.phase, 2)) {
                        TouchInput.cancel();
                        TouchInput.cancelled = true;
                        return;
                    }
                    this.routeKey(keyCode, keyCode, 2);
                }
                TouchInput.getInstance().handleEvent(null, 2);
            }
            this.finishKey(keyCode, action);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.releaseMemory(131072);
        }
    }

    public final void onKeyPressed(final int keyCode) {
        this.dispatchKey(keyCode, 0);
    }

    private void finishKey(final int keyCode, final int action) {
        // On release, feedback stops, mode resets and the soft bar button is released.
        if (action == 2) {
            Feedback.getInstance().stop();
            this.mode = 0;
            if (KeyCodes.isNavigationKey(keyCode) && !Config.hideSoftBar) {
                if (this.bottomBar3 != null) {
                    if (this.bottomBar3.state == 0) {
                        this.bottomBar3.release();
                        this.markDirty(8);
                    }
                }
            }
            AppContext.NO_INDEX = -99999;
        }
        this.refreshScreen();
    }

    private boolean consumeKey(final int keyCode, final int action) {
        // Repeats are never consumed here. The page keyHandler wins over the web page focus
        // handler, which wins over the menus. A release of key 8 in debugMode always falls
        // through.
        if (action != 1) {
            if (action == 2 && keyCode == 8 && AppContext.debugMode) {
                return false;
            }
            final ItemMenu page = this.getActivePage();
            if (page == null) {
                return false;
            }
            final WebPage webPage = page.getPage();
            if (webPage == null) {
                return false;
            }
            if (page.keyHandler != null) {
                return page.keyHandler.handleKey(keyCode, action);
            }
            if (webPage != null && webPage.hasFocusHandler()) {
                return webPage.focusHandler.handleKey(keyCode, action);
            }
            // Menus see the key only in menu mode, and not while hintBar has state 2 with mode 0.
            if (AppContext.isMenuMode() && (this.hintBar.state != 2 || this.hintBar.mode != 0)) {
                final Menu menu = this.getActiveMenu();
                if (menu != null) {
                    if (menu.handleKey(keyCode, action)) {
                        return true;
                    }
                }
                if (this.choiceList != null) {
                    if (this.choiceList.handleKey(keyCode, action)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    private void routeKey(int keyCode, final int rawKeyCode, final int action) {
        final int[] result = { 0 };
        final ItemMenu page = this.getActivePage();
        // TextSelector gets first chance. In full-screen mode only the page sees the key.
        if (TextSelector.getInstance().handleKey(page, action, keyCode)) {
            return;
        }
        if (AppContext.isFullScreenMode()) {
            page.handleKey(keyCode, action, result);
            return;
        }
        this.handleGlobalKey(keyCode, action, result);
        // Flag 4 in result[0] lets the key fall through the handler chain in this order: global,
        // soft key, then page. If the page sets it again, the soft key and global handlers get a
        // second pass.
        if (!StringUtil.hasFlag(result[0], 4)) {
            this.handleSoftKey(keyCode, action, result);
            if (!StringUtil.hasFlag(result[0], 4)) {
                if (this.hintBar.mode == 0) {
                    // On QWERTY devices letters are passed through unmapped
                    if (DeviceChecker.isQwerty() && rawKeyCode >= 97 && rawKeyCode <= 122) {
                        keyCode = rawKeyCode;
                    }
                    if (this.hintBar.state == 2) {
                        this.hintBar.handleKey(keyCode, action, result);
                    }
                    page.handleKey(keyCode, action, page.getPage());
                } else {
                    page.handleKey(keyCode, action, result);
                }
                if (StringUtil.hasFlag(result[0], 4)) {
                    this.handleSoftKey(keyCode, action, result);
                }
            }
            if (StringUtil.hasFlag(result[0], 4)) {
                this.handleGlobalKey(keyCode, action, result);
            }
        }
    }

    static {
        AppContext.busy2 = false;
        // -99999 means no key is held.
        AppContext.NO_INDEX = -99999;
        AppContext.defaultStyle = -1;
        AppContext.layoutMode = 0;
        AppContext.dialogState = 0;
        AppContext.phase = 0;
        AppContext.orientation = 0;
        AppContext.currentTab = null;
        AppContext.icons = new Image[25];
        AppContext.lastClickTime = 0L;
        AppContext.enabled = true;
        AppContext.debugMode = false;
        AppContext.lastSync = 0L;
        // The hint modes are distinct bits. MODE_NONE 0 means no hint is shown.
        AppContext.MODE_NORMAL = 2;
        AppContext.MODE_LIST = 4;
        AppContext.MODE_GRID = 8;
        AppContext.MODE_NONE = 0;
        AppContext.fadeTimer = null;
        AppContext.gestureBuffer = new int[4];
        AppContext.hintLines = null;
        AppContext.lastCommand = -1;
        AppContext.readyToPaint = true;
    }
}
