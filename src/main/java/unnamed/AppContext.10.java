package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {

    private static Object lastSelection = null;
    private static boolean busy2 = false;
    /**
     * Special no index
     */
    public static int NO_INDEX = -99999;
    public int selectedIndex = -1;
    public byte mode = (byte) 0;
    public WebClient webClient = null;
    /**
     * The display of the application.
     */
    public Display display = null;
    public ItemMenu currentPage2 = null;
    private byte lastMode = (byte) -1;
    public byte state = (byte) -1;
    public Vector history = new Vector(4);
    public static byte defaultStyle = -1;
    private int scrollOffset = 0;
    public byte backgroundState;
    public static byte layoutMode = (byte) 0;
    public static int[] sizes = null;
    public static byte phase = (byte) 0;
    public byte[] buffer = null;
    private static boolean loadingFlag = false;
    public static WebPage currentTab = null;
    public Stack navStack = new Stack();
    private static long startTime = 0L;
    private static boolean busy = false;
    /**
     * The cache for various icons.
     */
    public static Image[] icons = new Image[25];
    public int scrollY = 0;
    public short columnCount = 0;
    public static long lastClickTime = 0L;
    private boolean dirtyFlag = false;
    public static boolean isEnabled = true;
    public static boolean isEnabled2 = true;
    public static boolean debugMode = false;
    public static long lastUpdate;
    private static long lastSync;

    public Command2 backButton;
    public Command2 cmdCancel;
    public Command2 backCommand;
    public Command2 forwardScreen;
    public Command2 cmdOpen;
    public Command2 bottomBar;
    public Command2 closeButton;
    public Command2 cmdPrev;
    private Command backCommand5;
    private Command cancelCommand;
    private Command openCommand;
    private Command closeCommand2;
    private Command closeCommand3;
    public Command homeCommand;
    private Command exitCommand2;
    private Command backAltCommand;
    public Command backCommand4;
    private boolean dirty;
    private int lastCommandIndex = 0;
    public byte inputState = (byte) 2;
    private int marginLeft = 0;
    private int marginTop = 0;
    private boolean autoScroll = true;
    /**
     * MODE_LIST and MODE_GRID are used as toast states: the first while showing, the second while
     * cancelling.
     */
    private static byte MODE_LIST = (byte) 4;
    private static byte MODE_GRID = (byte) 8;
    /**
     * The state of the toast.
     */
    private static byte toastState = (byte) 0;
    /**
     * Timer of the toast.
     */
    private static Timer fadeTimer = null;
    /**
     * Toast bounds: [0] = x, [2] = width, [3] = height.
     */
    private static int[] gestureBuffer = new int[4];
    /**
     * The char arrays for hint strings.
     */
    private static char[][] hintLines = null;
    private int animStep = 0;
    public SidebarParamStore inputHandler = null;
    public static short lastCommand = (short) -1;
    /**
     * The page stack of the current layer.
     */
    public Stack pageStack = new Stack();
    public static byte codeA = 0x00;
    public static String appChannel = "GJ";
    /*
     * History size.
     */
    private static byte itemLimit = 20;
    public SearchPanel textInput;
    public MenuBar titleBar;
    public AuxView auxView;
    public short pageTop;
    public short pageHeight;
    public MenuBar softKeyBar;
    public KeyMapper keyMapper = null;

    /**
     * "More" menu.
     */
    private void buildMainMenu2() {

        // Build the main menu
        WebPage bs = WebPage.create();
        beginMenu(bs, Strings.get(2));

        Style hs = new Style();
        hs.set(22, 5000, (byte) 0x09);
        hs.set(24, 5000, (byte) 0x09);

        Image i = Strings.getImage(36);
        bs.applyStyle(hs);
        ItemMenu.addMenuItem(bs, Strings.get(322), i, (byte) 0x5f, (byte) 1);

        bs.applyStyle(hs);
        ItemMenu.addMenuItem(bs, Strings.get(569), i, (byte) 0x12, (byte) 0);
        endMenu(bs);

        // Set the commands
        Command2 lm = new Command2(Strings.get(324), (short) 24);
        openPageWith(bs, null, lm, null, null);
    }

    /**
     * Settings menu.
     */
    private void buildSettingsMenu() {

        WebPage bs = WebPage.create();
        beginMenu(bs, Strings.get(221));

        Style hs = new Style();
        hs.set(22, 5000, (byte) 0x09);
        hs.set(24, 5000, (byte) 0x09);

        Style hs2 = new Style();
        hs2.set(41, 10000, (byte) 0x09);
        hs2.set(39, 1000, (byte) 0x09);
        hs2.set(40, 1000, (byte) 0x09);
        hs2.set(38, 1000, (byte) 0x09);

        int titleStyle = StringUtil.fontHeight(defaultStyle) + 4;
        int width = bs.viewWidth - 6;
        String t = Strings.get(221);
        ItemMenu.addSectionTitle(bs, t, "15", Config.optionFlag != 0);

        bs.applyStyle(hs2);
        bs.openTable();
        byte[] channelColumn = StringUtil.toBytes("16");
        t = Config.shortSetting;

        bs.applyStyle(hs2);
        // The short field is one style line high and takes at most 64 characters. An empty setting
        // shows the placeholder text.
        bs.addTextField(0, channelColumn, channelColumn, StringUtil
                .toBytes(StringUtil.isEmpty(t) ? Strings.get(247) : t), null, width,
                titleStyle, 64, 1, 1, 0);
        bs.addText(Strings.get(248));
        bs.lineBreak();

        Style hs3 = new Style();
        hs3.set(4, 0x00ff0000, (byte) 0x11);
        bs.applyStyle(hs3);
        bs.addText(Strings.get(249));
        bs.lineBreak();

        bs.addText(Strings.get(250));
        bs.lineBreak();

        channelColumn = StringUtil.toBytes("17");
        t = Config.longSetting;
        // The long field is three style lines high and takes at most 1024 characters.
        bs.addTextField(0, channelColumn, channelColumn, StringUtil
                .toBytes(StringUtil.isEmpty(t) ? Strings.get(251) : t), null, width,
                (titleStyle * 3), 1024, 2, 1, 0);
        bs.addText(Strings.get(252));
        bs.lineBreak();

        bs.applyStyle(hs3);
        bs.addText(Strings.get(253));
        bs.lineBreak();

        bs.closeForm();

        endMenu(bs);
        openPageWith(bs, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);

    }


    /**
     * Move a string to the front of a list of at most 10 entries.
     * 
     * @param entry
     *            string to add
     * @param recent
     *            list to add to
     */
    public static void addToRecent(String entry, Vector recent) {

        // An entry already at index 0 leaves the list unchanged. An entry found elsewhere is moved
        // to the front. Only the first match is removed.
        if (StringUtil.isEmpty(entry)) {
            return;
        }

        int recent_size = recent.size();
        for (int i = 0; i < recent_size; i++) {
            String string = (String) recent.elementAt(i);
            if (entry.equals(string)) {
                if (i != 0) {
                    recent.removeElementAt(i);
                } else {
                    return;
                }
                break;
            }
        }
        recent.insertElementAt(entry, 0);
        // At most 10 entries are kept. For example, adding a new entry to a full list of 10 gives
        // 11, and the last one is dropped.
        if (recent.size() > 10) {
            recent.removeElementAt(recent.size() - 1);
        }
    }

    /**
     * Add to the history.
     * 
     * @param bs
     *            the browser
     * @param url
     *            the url
     */
    public static void recordVisit(WebPage bs, String url) {

        Vector history = Config.visitHistory;

        String url_to_save = bs == null || bs.url == null ? url : bs.url;

        // Empty urls, "t:" urls, internal urls and command urls are never recorded.
        if (StringUtil.isEmpty(url_to_save) || url_to_save.startsWith("t:")
                || StringUtil.isInternalUrl(url_to_save)
                || url_to_save.startsWith("http://command/command=")) {
            return;
        }

        String titles_to_save = null;
        // Get last page title.
        try {
            // Any failure while reading the title is ignored, and the url then serves as the
            // title.
            titles_to_save = bs.getTitle();
        } catch (Exception e) {
        }
        // If null, use url.
        if (StringUtil.isEmpty(titles_to_save)) {
            titles_to_save = url_to_save;
        }

        final Entry item = new Entry();
        item.title = titles_to_save;
        item.url = url_to_save;
        item.kind = (byte) ((int[]) bs.attributes[9])[0];

        // Remove existing.
        for (int i = history.size() - 1; i >= 0; i--) {
            Entry entry = (Entry) history.elementAt(i);
            if (entry != null && entry.url != null
                    && entry.url.equals(item.url)) {
                history.removeElementAt(i);
            }
        }

        // Insert the new entry.
        if (history.size() >= itemLimit) {
            history.removeElementAt(0);
        }
        history.addElement(item);

    }

    /**
     * Open an external link.
     * 
     * @param link
     *            the url to open
     */
    public final void openExternalLink(String link) {

        final int result_3 = tryPlatformRequest(link);

        // The app quits only after a request the platform accepted, and only on devices that ask
        // for an exit after one.
        if (result_3 == 1 && DeviceInfo.exitAfterRequest()) {
            quit();
        }
    }

    /**
     * Open an external link, and give a prompt if error occurs.
     * 
     * @param extUrl
     *            the url to open
     */
    public final void openExternalOrPrompt(final String extUrl) {

        // Open the external link
        int result_3 = tryPlatformRequest(extUrl);
        // Code 2 shows an error alert. An accepted request asks before leaving, but only on
        // devices that want confirmation.
        if (result_3 == 2) {
            showAlert(Strings.get(124), null);
        } else if (result_3 == 1 && DeviceInfo.confirmAfterRequest()) {
            promptExit();
        }
    }

    /**
     * Ask before leaving; leave if no prompt is shown.
     */
    private void promptExit() {
        // The flags are saved and the app quits only when no prompt was shown. When the prompt is
        // shown, the choice is handled with code -77.
        if (!showChoicesWithCode(new String[]{Strings.get(530)}, (byte) -77)) {
            syncBrowsingFlags();
            quit();
        }
    }

    public static void clearSharedState() {
        // The shared pair is released while the fields still hold it; only after that are they
        // cleared.
        StringUtil.releaseShared(StringUtil.sharedKey, StringUtil.sharedValue);

        StringUtil.sharedKey = null;
        StringUtil.sharedValue = null;
    }

    /**
     * Try to open a link through the platform.
     * 
     * @param s
     *            the url to open
     * @return 1 if requested, 0 if not, 2 on error
     */
    private final int tryPlatformRequest(String s) {
        
        try {
            if (webClient.platformRequest(UrlUtil.toPlatformUrl(s))) {
                return 1;
            }
            return 0;
        } catch (Throwable t) {
            return 2;
        }
    }

    /**
     * Alert a message.
     * 
     * @param message
     *            the message
     * @param your_screen
     *            the screen to go back
     */
    public final void showAlert(String message, final Displayable your_screen) {


        // With a null screen, the alert returns to whatever is displayed now.
        StringUtil.showAlert(display, message, your_screen != null ? your_screen : display
                .getCurrent());
    }

    /**
     * Show a message.
     * 
     * @param message
     *            the message
     */
    public final void showMessage(String message) {

        showAlert(message, null);
    }

    /**
     * Show a message while no toast is shown.
     * 
     * @param message
     *            the message
     */
    public final void showMessageIfIdle(String message) {

        // Toast state 0 means no toast is showing.
        if (toastState == 0) {
            showAlert(message, null);
        }
    }

    public final void showHelp() {

        showAlert(Strings.get(75), null);
    }

    public final void showSettings() {

        showAlert(Strings.get(77), null);
    }

    private void openBrowserInfo() {

        final String url;
        if (Environment.getInstance().hasInfo()) {
            url = Environment.getInstance().getInfo();
            openUrl2(null, url, null);
        } else {
            url = getCurrentPage().getBrowser().url;
            openUrl2(null, (StringUtil.isEmpty(url) ? "http://wap.portal.example" : url)
                    + " " + "(Nova Surf)", null);
        }
    }

    /**
     * Go back the start page.
     */
    public final void goStartPage() {

        final ItemMenu page = getCurrentPage();

        if (page != null && page.isLoading()) {
            page.stopLoading();
        }
        String currentUrl = page.getBrowser().url;

        // A background state of 1 is cleared first and then opens the start page. Otherwise
        // nothing happens when the page is already at "ext:lp:lp_navi".
        if (backgroundState == 1) {
            clearBackground();
            backgroundState = 0;
        } else if ("ext:lp:lp_navi".equals(currentUrl)) {
            return;
        }

        String startUrl = "ext:startpage";
        openUrl(startUrl, 0);
    }

    public final boolean handleKeyAction(int keyAction) {

        CardContext.add(CardContext.MEMORY_CHECKS, 1L, true);
        boolean processed = true;
        // When the device needs no release, no step runs and the action counts as processed, so
        // this returns true.
        if (DeviceInfo.getInstance().needsRelease(keyAction)) {
            processed = dispatchKeyAction(keyAction);
        }
        return processed;
    }

    /**
     * Release resources step by step until no more are needed.
     * 
     * @param lastCommand
     *            the requested amount
     * @return the result of the last step
     */
    private boolean dispatchKeyAction(final int lastCommand) {
        boolean processed = false;
        // The switch style loop is to avoid
        // GOTO.
        long time = System.currentTimeMillis();
        // A run in which every step failed sets busy, and for the next 8000 ms every call returns
        // false at once without retrying the release steps. A later call after that window clears
        // busy and starts again from step 0.
        if (busy && ((time - startTime) < 8000)) {
            return false;
        }
        busy = false;
        int currentStep = 0;
        while (true) {
            switch (currentStep) {
                case 0:
                    WebPage bss = null;
                    try {
                        bss = getCurrentPage().getBrowser();
                    } catch (final Exception e) {
                    }
                    MemoryCache.put(1, bss);
                    MemoryCache.put(2, null);
                    Strings.clearCache();
                    DeviceInfo.collectGarbage();
                    break;
                case 1:
                    AppContext appContext = this;
                    processed = false;
                    AppContext app2 = appContext;

                    int size = app2.history.size();
                    // Row 0 holds page indexes and row 1 holds each page's browser count. The
                    // pages are tried in the index order that StringUtil.sortColumns returns, and the
                    // first page whose release succeeds ends the step.
                    int[][] tmp = new int[2][size];
                    int i;
                    for (i = 0; i < size; i++) {
                        ItemMenu st = (ItemMenu) app2.history
                                .elementAt(i);
                        tmp[0][i] = i;
                        tmp[1][i] = st.browsers.size();
                    }
                    tmp = StringUtil.sortColumns(tmp);
                    int[] index = tmp[0];
                    for (i = 0; i < index.length; i++) {
                        ItemMenu bs = (ItemMenu) appContext.history
                                .elementAt(index[i]);
                        if (bs != null) {
                            processed = bs.release(lastCommand);
                            if (processed) {
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    releaseCaches();
                    WebPage.pageCache.clear();
                    DeviceInfo.collectGarbage();
                    break;
                default:
                    break;
            }
            // Stop as soon as nothing more is needed.
            if (processed
                    || (processed = !DeviceInfo.getInstance().needsRelease(lastCommand))) {
                return processed;
            }
            if (currentStep == 3) {
                break;
            }
            currentStep++;
        }
        busy = true;
        startTime = System.currentTimeMillis();
        return processed;
    }

    public final boolean handleMenuKey() {
        return handleKeyAction(131072);
    }

    private int mapKeyCode(int keyCode) {
        int mapped = keyCode;
        // A key is remapped only while TextEntry is inactive. It also stays unmapped when
        // KeyMapper is enabled and the filter rejects the key, text input is active, or the title
        // bar state is 0.
        if (!TextEntry.isActive()
                && !(KeyMapper.isEnabled() && (!KeyFilter.accepts(keyCode) || isTextInputActive() || titleBar.state == 0))) {
            mapped = KeyMapper.map(keyCode);
        }
        return mapped;
    }

    /**
     * Handle an event of the text input, depending on the current input mode.
     */
    private void handleInputEvent(int event, Object arg) {
        switch (event) {
            case 0:
                {
                    String text = (String) arg;
                    if (TextEntry.getInstance().mode == 2) {
                        SuggestionList.getInstance().setText(text);
                        return;
                    }
                    if (TextEntry.getInstance().mode == 3) {
                        SuggestionList.getInstance().insertText(text);
                        return;
                    }
                    if (TextEntry.getInstance().mode == 1) {
                        if (textInput != null) {
                            textInput.setText(text);
                            return;
                        }
                        break;
                    }
                    refreshScreen(2359418);
                    return;
                }
            case 1:
                if (TextEntry.getInstance().mode == 2) {
                    SuggestionList session;
                    if ((session = SuggestionList.getInstance()).state == 0) {
                        String text;
                        if (StringUtil.isNotEmpty(text = session.text)) {
                            open(text);
                        }
                    } else {
                        session.submit(session.pendingText, 0);
                    }
                    session.close();
                } else if (TextEntry.getInstance().mode == 1) {
                    if (textInput != null) {
                        if (PopupList.isShowing()) {
                            PopupList.getInstance().select();
                        } else {
                            textInput.finish((byte) 1);
                        }
                    }
                } else if (TextEntry.getInstance().mode == 0) {
                    String text = TextEntry.getInstance().getText();
                    TextEntry.getInstance().close();
                    appendText(text);
                } else if (TextEntry.getInstance().mode == 3) {
                    String text = TextEntry.getInstance().getText();
                    String suffix = TextEntry.getInstance().suffix;
                    // Opening happens when either the text or the suffix is non-empty. The suffix
                    // is appended to the text.
                    if (text != null && !text.equalsIgnoreCase("") || suffix != null && !suffix.equalsIgnoreCase("")) {
                        SuggestionList.getInstance().close();
                        String tail = suffix == null ? "" : suffix;
                        open(new StringBuffer().append(text).append(tail).toString());
                    }
                }
                refreshScreen(2359418);
                return;
            case 2:
                if (TextEntry.getInstance().mode != 2 && TextEntry.getInstance().mode != 3) {
                    if (TextEntry.getInstance().mode == 1) {
                        if (textInput != null) {
                            textInput.close();
                            textInput = null;
                        }
                        getCurrentPage().getBrowser().changeCount++;
                    } else if (TextEntry.getInstance().mode == 0) {
                        TextEntry.getInstance().close();
                    }
                } else {
                    SuggestionList.getInstance().close();
                }
                getCurrentPage().getBrowser().changeCount++;
                refreshScreen(2359418);
                return;
            case 3:
                {
                    int key = (Integer) arg;
                    if (TextEntry.getInstance().mode != 2 && TextEntry.getInstance().mode != 3) {
                        if (TextEntry.getInstance().mode == 1) {
                            if (textInput != null) {
                                textInput.handleKey(key);
                                return;
                            }
                            break;
                        }
                        if (TextEntry.getInstance().mode == 0) {
                            appendText(TextEntry.getInstance().getText());
                            TextEntry.getInstance().close();
                            refreshScreen(2359418);
                            return;
                        }
                        break;
                    }
                    SuggestionList.getInstance().handleKey(key);
                    return;
                }
            case 4:
                if (TextEntry.getInstance().mode == 0) {
                    boolean shown = (Boolean) arg;
                    WebPage browser = getCurrentPage().getBrowser();
                    if (shown) {
                        int[] bounds = getBounds(browser);
                        int panelHeight = TextEntry.getInstance().getPanelHeight();
                        // A negative marginLeft means the panel would cover the focus. For
                        // example, with a height of 320, a focus y of 150 and a panel height of 0,
                        // the result is 320 - 184 - 150 - 0 - 20 = -34, so the page moves 34 down.
                        marginLeft = getHeight() - 184 - bounds[1] - panelHeight - 20;
                        if (marginLeft < 0) {
                            // Scrolling is used only when the content is long enough to scroll by
                            // -marginLeft. Otherwise the old page height is kept in marginTop, and
                            // the page is shrunk and laid out again.
                            autoScroll = browser.scrollY + browser.viewHeight - marginLeft <= browser.contentHeight;
                            if (autoScroll) {
                                browser.moveBy(0, -marginLeft, false);
                            } else {
                                marginTop = pageHeight;
                                getCurrentPage().setHeight(getHeight() - 184);
                                relayout(true);
                                browser.moveBy(0, -marginLeft - 20, false);
                            }
                            refreshScreen(2359418);
                        }
                        return;
                    }
                    // Hiding reverses the same choice made on show: either it scrolls back by
                    // marginLeft or it restores the height saved in marginTop. Resetting
                    // marginLeft to 0 makes a second hide do nothing.
                    if (marginLeft < 0) {
                        if (autoScroll) {
                            browser.moveBy(0, marginLeft, false);
                        } else {
                            getCurrentPage().setHeight(marginTop);
                            relayout(true);
                            browser.moveBy(0, marginLeft + 20, false);
                        }
                        autoScroll = true;
                        refreshScreen(2359418);
                        marginLeft = 0;
                    }
                    return;
                }
                break;
            case 7:
                if (TextEntry.getInstance().mode == 2) {
                    SuggestionList.getInstance().submit(TextEntry.getInstance().getText(), 1);
                    SuggestionList.getInstance().close();
                    return;
                }
                if (TextEntry.getInstance().mode == 1 && textInput != null) {
                    textInput.finish((byte) -1);
                }
                break;
            default:
                break;
        }
    }

    public final void handleSoftKey(int keyCode, int type) {
        switch (type) {
            case 0:
                dispatchSoftKey(keyCode, type);
                break;
            case 1:
                // Both branches dispatch the same way; the screen is repainted only when
                // inputState is not 1.
                if (inputState == 1) {
                    dispatchSoftKey(keyCode, 1);
                } else {
                    dispatchSoftKey(keyCode, 1);
                    ((BaseScreen2) this).repaintScreen(2359418);
                }
                // After a type 1 dispatch, TextEntry receives lastCommandIndex instead of the
                // original key. Unknown types return without reaching TextEntry.
                keyCode = lastCommandIndex;
                type = 1;
                break;
            case 2:
                dispatchSoftKey(keyCode, type);
                break;
            default:
                return;
        }

        TextEntry.getInstance().handleKey(keyCode, type);
    }

    /**
     * Append text to the current page.
     * 
     * @param text
     *            the text to append
     */
    public final void appendText(String text) {

        WebPage bs = getCurrentPage().getBrowser();
        bs.insertChars(text.toCharArray());
        bs.changeCount++;
    }



    /**
     * Transform the browser coordinate pair, t1 , in a browser coordinate
     * system to the coordinate pair, h1, in the screen coordinate system.
     * 
     * @param b
     *            the browser whose coordinate system is referenced to
     * @param t1
     *            x-position of the coordinate pair in t1 coordinate system
     * @param t2
     *            y-position of the coordinate pair in t2 coordinate system
     * @return new coordinate pair
     */
   public final int[] toScreenPoint(final WebPage b, int t1, int t2) {

		// The point goes from browser content coordinates to screen coordinates. For example,
		// content (100, 500) with view (0, 400), origin (2, 3), header 20, left 0 and top 30 gives
		// x = 100 + 2 = 102 and y = 500 - 400 + 3 + 20 + 30 = 153.
		t1 -= b.viewX;
		t2 -= b.viewY;

		t1 += b.originX();
		t2 += b.originY();

		ItemMenu ps = getCurrentPage();

		t2 += ps.headerHeight;

		t1 += ps.left;
		t2 += ps.top;

		final int[] h1 = new int[2];

		h1[0] = t1;
		h1[1] = t2;
		return h1;
	}

    /**
     * Return the focused position of a browser on the screen.
     * 
     * @param b
     *            the browser
     * @return the screen position
     */
    public final int[] getBounds(final WebPage b) {
        final int[] i = b.positionOf(b.focusIndex, b.focusStart);
        return toScreenPoint(b, i[0], i[1]);
    }

    /**
     * Scroll the page in order to show the cursor.
     * 
     * @param c
     *            the text whose style decides the line height
     */
    public final void showCursorAt(byte[] c) {

        final WebPage b = getCurrentPage().getBrowser();
        // Set the hotspot as the cursor position.
        int[] i = b.positionOf(b.focusIndex, b.caretOffset);
        short sx = (short) MatchEntry.cursorWidth(b, b.focusIndex, b.caretOffset);
        short sy = (short) MatchEntry.cursorHeight(b, b.focusIndex, b.caretOffset);
        int h = StringUtil.fontHeight(MatchEntry.resolveFont(b, MatchEntry.parseStyle(c))) + 6;

        // Make sure the space
        if (i[1] < b.viewY + h) {
            // The space is not enough.
            final int offset = -(b.viewY - i[1] + h + 4);
            b.scrollBy(0, offset);
            // viewY is copied from scrollY so the next positionOf and toScreenPoint calls use the
            // scrolled view.
            b.viewY = b.scrollY;
        } else if (i[1] + h > b.viewY + b.viewHeight) {
            // The space is not enough any more.
            final int offset = (i[1]) - (b.viewY + b.viewHeight) + h + 4;
            b.scrollBy(0, offset);
            b.viewY = b.scrollY;
        }

        // The caret position is read again because scrolling changed where it lands on screen.
        i = b.positionOf(b.focusIndex, b.caretOffset);
        i = toScreenPoint(getCurrentPage().getBrowser(), i[0], i[1]);
        TextEntry.getInstance().setBounds((short) i[0], (short) i[1], sx, sy);
    }

    /**
     * Open a link.
     * 
     * @param extUrl
     *            the url
     * @param doNewBrowser
     *            do new browser?
     */
    public final void openLink(String extUrl, boolean doNewBrowser) {

        StringUtil.openLink(display, extUrl, this, doNewBrowser ? 2 : 1);
    }

    /**
     * Show a toast screen.
     * 
     * @param info
     *            the information to show
     */
    public final void showToast(String info) {

        if (info == null) {
            return;
        }
        if (hintLines != null) {
            hintLines = null;
        }

        gestureBuffer[1] = 0;
        // Set the desired width on the screen.
        gestureBuffer[2] = StringUtil.stringWidth(scrollOffset, info) + 5;
        int width = WebClient.appContext.getWidth() - 30;
        if (gestureBuffer[2] > width) {
            // OK, the width is too wide, use the max.
            gestureBuffer[2] = width;
        }
        int textRadius = gestureBuffer[2] - 4;

        // Get the hint text.
        hintLines = StringUtil.wrapText(info, textRadius, null, scrollOffset);
        gestureBuffer[0] = WebClient.appContext.getWidth() - gestureBuffer[2] - 15;
        if (gestureBuffer[0] < 15) {
            gestureBuffer[0] = 15;
        }
        // The height is the line count times the font height plus 4. For example, 1 line with a
        // font height of 16 gives 20, so animStep starts at -10.
        gestureBuffer[3] = StringUtil.fontHeight(scrollOffset) * hintLines.length + 4;
        animStep = -(gestureBuffer[3] / 2);

        stopToastTimer();
        // A toast that is already showing is reset to state 0 and repainted before the new one
        // takes its place.
        if (toastState != 0) {
            toastState = 0;
            ((BaseScreen2) this).repaintScreen(2359418);

        }
        toastState = MODE_LIST;
        if (fadeTimer == null) {
            fadeTimer = new Timer();
        }

        ((BaseScreen2) this).repaintScreen(2359418);
    }

    /**
     * Cancel the toast screen immediately, with animation.
     */
    public final void cancelToast() {

        // This acts only while the fade timer exists. restartToast sets the same state and
        // animStep with no such check.
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
            toastState = MODE_GRID;
            animStep = -(gestureBuffer[3] / 2);
            ((BaseScreen2) this).repaintScreen(2359418);
        }
    }

    public final void restartToast() {

        toastState = MODE_GRID;
        animStep = -(gestureBuffer[3] / 2);
        ((BaseScreen2) this).repaintScreen(2359418);
    }

    /**
     * Stop the toast timer.
     */
    private void stopToastTimer() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
            ((BaseScreen2) this).repaintScreen(2359418);
        }
    }

    public final SidebarParamStore getDrawContext() {

        // The instance is created on first use, and the same one is returned afterwards.
        if (inputHandler == null) {
            inputHandler = new SidebarParamStore(this);
        }
        return inputHandler;
    }

    /**
     * Get the preferences.
     * 
     * @return the preferences
     */
    public final Hashtable getPreferences() {

        return getDrawContext().values;
    }

    public static final AppContext getInstance() {
        return WebClient.appContext;
    }

    /**
     * Store the clear and private browsing choices of the current page.
     */
    private void syncBrowsingFlags() {

        WebPage bs = getCurrentPage().getBrowser();
        if (bs == null) return;
        boolean private_tab_active = isPrivateTab();
        String[][] ns = bs.form.getValues();
        boolean last_Clear = false;
        int private_on = 0;
        // Row 0 holds field names and row 1 holds values. A non-empty value means the checkbox is
        // on.
        for (int i = 0; i < ns[0].length; i++) {
            // Update the clear setting.
            if ("ext:sbh_clear_browsed".equals(ns[0][i])
                    && !ns[1][i].equals("")) {
                // Browsing data is cleared as soon as the box is found checked, before the config
                // is saved.
                clearBrowsed();
                Config.clearHistory();
                last_Clear = true;
            }

            if ("ext:sbh_private_browsing".equals(ns[0][i])
                    && !ns[1][i].equals("")) {
                Config.cacheLevel = (byte) 0;
                private_on = 1;
            }
        }
        // On a private tab the config is saved whenever private browsing is on, or when its value
        // changed. On other tabs it is saved only when clearOnExit changed.
        if (private_tab_active) {
            if (private_on != Config.privateBrowsing || private_on == 1) {
                Config.privateBrowsing = (byte) private_on;
                Config.save();
            }
        } else if (last_Clear != Config.clearOnExit) {
            Config.clearOnExit = last_Clear;
            Config.save();
        }
    }

    /**
     * Get the placeholder icon, created on first use.
     */
    public static Image createPlaceholderIcon() {
        // This returns null when images are off or alpha is unsupported. Otherwise it returns a 16
        // by 16 black square at alpha 140, built once and cached in icons[19].
        if (Config.showImages() && DeviceInfo.supportsAlpha()) {
            if (icons[19] == null) {
                Image src = Image.createImage(16, 16);
                Graphics g = src.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 16, 16);
                icons[19] = StringUtil.withAlpha(140, src);
            }
            return icons[19];
        }
        return null;
    }

    /**
     * Create a page for a browser.
     * 
     * @param b
     *            the browser
     * @param l
     *            the command to the left
     * @param r
     *            the command to the right
     * @return the page
     */
    public final ItemMenu openPage(final WebPage b, final Command2 l,
            final Command2 r) {
        return openPageWith(b, l, r, null, null);
    }

    /**
     * Create a page for a browser.
     * 
     * @param b
     *            the browser
     * @param l
     *            the command to the left
     * @param r
     *            the command to the right
     * @param m
     *            the custom menu
     * @param data
     *            the tag data of the page
     * @return the page
     */
    public final ItemMenu openPageWith(final WebPage b,
            final Command2 l, final Command2 r, final Menu m, final Object data) {
        final ItemMenu ps = new ItemMenu(this,
                (byte) 2, l, r);
        // Both the browser and its page are given kind 2.
        b.setKind(2);
        ps.addBrowser(b);
        pushPage(ps, m, data);
        return ps;
    }

    /**
     * Add a page to the stack.
     * 
     * @param ps
     *            the page
     * @param m
     *            the custom menu
     * @param data
     *            the tag data of the page
     */
    public final void pushPage(final ItemMenu ps, final Menu m, Object data) {
        ps.tag = data;
        ps.kind = 2;
        pageStack.push(ps);
        ps.setX(0);
        ps.setY(pageTop);
        // The page sits at x 0 and y pageTop, and its height is the screen height minus the soft
        // key bar.
        ps.setHeight(getHeight() - softKeyBar.getHeight());
        // A custom menu is opened before the page is laid out.
        if (m != null) {
            open(m);
        }
        ps.layout();
        dirty = true;
        updateLayout();
    }

    /**
     * Show the leave dialog with the clear or private browsing option.
     */
    private boolean showExitDialog() {

        // This returns false while another dialog is showing, so no second exit dialog is stacked.
        if (isDialogShowing()) {
            return false;
        }

        int lowStorage;
        // Two lines are shown only when free storage is below 5120. Otherwise a single line is
        // shown.
        String[] lines = new String[(lowStorage = Config.freeStorage() < 5120 ? 1 : 0) != 0 ? 2 : 1];
        if (DownloadPage.current != null && DownloadPage.isPlaying()) {
            lines[0] = Strings.get(624);
        } else {
            lines[0] = Strings.get(65);
        }
        if (lowStorage != 0) {
            lines[1] = Strings.get(45);
        }

        WebPage bss = createDialogBrowser();
        bss.style = defaultStyle;
        bss.setTitle(Strings.get(64));
        Style hs = new Style();
        hs.set(4, Config.colors[150], (byte) 0x11);
        addDialogLines(bss, hs, lines);
        WebPage b = bss;
        try {
            b.style = defaultStyle;
            Style hs2 = new Style();
            hs2.set(4, Config.colors[150], (byte) 0x11);
            hs2.set(42, 100000, (byte) 0x01);
            hs2.set(38, 8000, (byte) 0x09);
            hs2.set(40, 8000, (byte) 0x09);
            b.applyStyle(hs2);
            b.openForm();
            if (!isPrivateTab()) {
                // These checkbox keys are the names syncBrowsingFlags looks for when leaving.
                byte[] key = StringUtil.toBytes("ext:sbh_clear_browsed");
                b.addCheckBox(0, key, key, key, 18, 18, Config.clearOnExit, false, false, false);
                // This binds the checkbox just added, which is the last item on the current line,
                // to the form.
                b.form.bind(b.currentLine, b.currentLine.itemCount - 1, 0);
                b.addText(new StringBuffer().append(" ").append(Strings.get(383)).toString());
                b.lineBreak();
            } else {
                byte[] key = StringUtil.toBytes("ext:sbh_private_browsing");
                b.addCheckBox(0, key, key, key, 18, 18, Config.privateBrowsing == 1, false, false, false);
                b.form.bind(b.currentLine, b.currentLine.itemCount - 1, 0);
                b.addText(new StringBuffer().append(" ").append(Strings.get(562)).toString());
            }
            b.closeForm();
        } catch (Exception e) {
        }
        finishPage(bss);
        openDialog(bss, new Command2(Strings.get(328), (short) -127),
                new Command2(Strings.get(324), (short) 24), null);
        return true;
    }

    /**
     * Show a default confirm dialog.
     */
    private boolean showConfirmDialog() {

        String s11 = Strings.get(58);
        return showChoicesWithCode(new String[]{s11}, (byte) 16);
    }

    /**
     * Show the quit prompt.
     * */
    private boolean showQuitPrompt() {
        String url = DownloadPage.getUrl((Track) lastSelection);
        if( StringUtil.isNotEmpty(url)){
            // Only urls longer than 10 characters are cut. For example, "abcdefghijklm" becomes
            // "abcdefghij...".
            if(url.length() >10)
                url = StringUtil.join(url.substring(0,10), "...");
        }
        String s3 = StringUtil.concat("\"", url,
                "\"", Strings.get( DeviceInfo.isAltLayout() ? 665 : 663) );
        return showChoicesWithCode(new String[]{s3}, (byte) 74);
    }

    /**
     * Show the clear prompt.
     */
    private boolean showClearPrompt() {

        String s9 = Strings.get(117);
        return showChoicesWithCode(new String[]{s9}, (byte) 46);

    }

    /**
     * Show the restore prompt.
     */
    private boolean showRestorePrompt() {

        String s10 = Strings.get(118);
        return showChoicesWithCode(new String[]{s10}, (byte) 52);
    }
}
