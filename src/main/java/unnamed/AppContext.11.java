package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// App context - main manager
public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {
    // Command id of the soft key that hides a page
    private static final int EVENT_HIDE_PAGE = 24;
    // Margin taken off the height of a message page
    private static final int INITIAL_PAGE_HEIGHT_PADDING = 5;

    // State
    private WebPage currentPage = null;
    private static boolean m_isHealthy2 = false;
    public static int NO_INDEX = -99999;
    public int selectedIndex = -1;
    public Vector hitAreas = new Vector(3);
    public byte mode = 0;
    private int animFrame = 0;
    public WebClient webClient = null;
    public Display display = null;
    public ItemMenu currentPage2 = null;
    private byte lastMode = -1;
    public byte state = -1;
    public Vector history = new Vector(4);

    public static byte pageEncoding = -1;

    private int scrollOffset = 0;

    public byte keyState;

    public static byte layoutMode = 0;
    public static int[] sizes = null;
    public static int[] cellBounds = null;

    public static byte dialogState = 0;
    public static byte phase = 0;

    public static int backgroundColor = 16777215;

    public Menu popup = null;
    public byte[] buffer = null;

    public static WebPage currentTab = null;
    public static String sViewState = "";
    public Stack navStack = new Stack();

    public static Image[] icons = new Image[25];

    public int scrollY = 0;

    public static boolean enabled = true;

    public Command2 backButton, cmdCancel, backCommand, cmdOpen,
            cancelAction, altHandler, extraCommand, cmdRetry,
            bottomBar, closeButton, cmdNext, cmdPrev, closeCommand;

    public Command cmdAccept, backCommand2, cmdCopy;
    private Command backAltCommand, cmdRefresh;
    public Command backCommand4;

    private boolean dirty;

    private int lastCommandIndex = 0;
    private int marginLeft = 0;

    public SidebarParamStore inputHandler = null;
    public Stack pageStack = new Stack();
    // Upper bound for the height of a pushed page
    public static int maxHeight = 0;

    private static int minHeight = 0;

    public MenuBar hintBar;
    private ButtonWidget leftArrow;
    private ButtonWidget rightArrow;
    private ButtonWidget softKeyRight;
    private ButtonWidget downArrow;
    public BottomBar bottomBar2;
    private ButtonWidget scrollUpButton;
    private ButtonWidget downArrow2;

    public byte barPosition = 2;

    private byte menuStyle = 2;

    private static short barWidth;

    public short bottomHeight;
    public MenuBar headerBar;

    public short pageHeight;
    public MenuBar bottomBar3;
    public DeviceChecker dialog = null;
    public Menu choiceList = null;

    public final ItemMenu pushPage(WebPage formItem, Command2 scrollUpCmd, Command2 scrollDownCmd, Command2 navPanelCmd) {
        if (isTransitioning()) {
            return null;
        }
        // The state is set to 2 before the pane is built. Until it changes, every show method and
        // any further pushPage call refuses, and only closeDialog acts.
        dialogState = 2;
        AppContext canvas = this;

        Menu menu;
        if ((menu = getPopup()) != null && menu.visible) {
            menu.hide();
        }

        if (canvas.choiceList != null && canvas.choiceList.visible) {
            canvas.choiceList.hide();
        }

        ItemMenu pane = new ItemMenu(this, (byte) 1, scrollUpCmd, scrollDownCmd, navPanelCmd);
        // The parent is read before the push, so it is the page the new pane covers.
        pane.parent = getCurrentPage();
        pageStack.push(pane);

        // The pane is 8 narrower than the screen, so a 240-wide screen gives 232. The same width
        // is given to the form so its layout matches the pane.
        int w = getWidth() - 8;
        int h = formItem.layoutHeight + pane.titleHeight;
        pane.setWidth(w);
        pane.saveWidth();

        formItem.setFlag(15);
        formItem.setFlag(25);

        formItem.setMinOffset(w);
        formItem.layoutWidth = (short) w;
        formItem.rootNode.setValue((Object) null);

        formItem.setScrollX(0);
        formItem.setScrollY(0);

        pane.addItem(formItem);
        // The upper clamp runs last, so maxHeight wins when it is below minHeight. For example,
        // layoutHeight 100 plus titleHeight 20 gives 120, which stays 120 between 80 and 200. A
        // maxHeight still at 0 gives a pane of height 0.
        pane.setHeight(Math.min(Math.max(minHeight, h), maxHeight));

        pane.buildTabs();
        dirty = true;
        invalidate(2359418);

        return pane;
    }

    private boolean showChoiceBar(String[] choices, Command2 navLeft, Command2 navRight, Command2 navBar) {
        if (isTransitioning()) {
            return false;
        }

        WebPage formData = createChoiceForm(choices, null);

        pushPage(formData, navLeft, navRight, navBar);
        return true;
    }

    public final boolean showChoiceSoftkeys(String[] choices, Command2 navLeft, Command2 navRight) {
        Command2 navBar = null;
        return showChoiceBar(choices, navLeft, navRight, navBar);
    }

    public final boolean showChoicesDefault(String[] choices) {
        return showChoicesWithCode(choices, (byte) -120);
    }

    public final boolean showChoicesWithCode(String[] choices, byte commandCode) {
        if (isTransitioning()) {
            return false;
        }

        WebPage formData = createChoiceForm(choices, null);
        Command2 navLeft = new Command2(Strings.get(328), (short) commandCode);
        Command2 navRight = new Command2(Strings.get(324), (short) EVENT_HIDE_PAGE);

        pushPage(formData, navLeft, navRight, null);
        return true;
    }

    public final boolean showChoicesTitled(String title, String[] choices) {
        if (isTransitioning()) {
            return false;
        }

        WebPage formData = createChoiceForm(choices, title);

        Command2 navBar = new Command2(Strings.get(328), (short) EVENT_HIDE_PAGE);
        pushPage(formData, null, navBar, null);
        return true;
    }

    public final boolean showPageDialog(WebPage formData) {
        if (isTransitioning()) {
            return false;
        }

        Command2 navBar = new Command2(Strings.get(328), (short) EVENT_HIDE_PAGE);
        pushPage(formData, null, navBar, null);
        return true;
    }

    public final void closeDialog() {
        // Acts only while a pushed page is open, that is, while dialogState is 2.
        if (!isTransitioning()) {
            return;
        }

        ItemMenu pane = this.getCurrentPage();
        detachPage(pane, true);
    }

    private static WebPage buildMessageForm() {
        WebPage item = WebPage.create();

        item.nodeFlags |= 1;
        item.nodeFlags |= 2;
        item.nodeFlags |= 4;
        item.setFlag(7);

        item.setUrl("ext:msg");
        item.bgColor = Config.colors[149];

        item.startLoad();
        item.pushBody();
        item.pushBlock();

        Style cs = new Style();
        cs.set(42, 100000, (byte) 1);
        cs.set(38, 5000, (byte) 9);
        cs.set(40, 5000, (byte) 9);
        cs.set(41, 8000, (byte) 9);
        cs.set(39, 8000, (byte) 9);

        item.applyStyle(cs);
        item.pushStyledNode();
        return item;
    }

    private static void bindItem(WebPage item) {
        // Closes the styled node left open by buildMessageForm. With the push below and the three
        // pops after it, the four nodes opened across both methods are balanced. So the build,
        // append and bind steps must run in that order.
        item.popNode();

        // Reads the page currently on top, so a form built before pushPage is sized against the
        // page it will cover.
        int listH = minHeight -
                WebClient.appContext.getCurrentPage().titleHeight;

        if (item.scaleCache > 256) {
            // Scales the height by 256/scaleCache. For example, minHeight 200 less title 20 is
            // 180, and with scaleCache 512 that gives 180*256/512 - 5 = 85. Without scaling it
            // would be 175.
            listH = (listH << 8) / item.scaleCache - INITIAL_PAGE_HEIGHT_PADDING;
        } else {
            listH -= INITIAL_PAGE_HEIGHT_PADDING;
        }

        Style listCs = new Style();
        // The height is passed multiplied by 1000, so 175 becomes 175000.
        listCs.set(43, listH * 1000, (byte) 9);
        item.applyStyle(listCs);

        item.pushStyledNode();
        item.popNode();
        item.popNode();
        item.popNode();
        item.stopLoad();
    }

    private static void appendItems(WebPage item, Style listCs, String[] items) {
        // A null list gives a form with only the title. The style is reapplied before each option,
        // and each option ends its own line.
        if (items != null) {
            int count = items.length;
            for (int i = 0; i < count; i++) {
                item.applyStyle(listCs);
                item.appendText(items[i]);
                item.endLine();
            }
        }
    }

    // Builds a message page listing the given options under a title
    private static WebPage createChoiceForm(String[] options, String title) {
        WebPage item = buildMessageForm();
        item.encoding = pageEncoding;
        // A null title falls back to string 64.
        item.setTitle(title != null ? title : Strings.get(64));

        Style listCs = new Style();
        listCs.set(4, Config.colors[150], (byte) 17);

        appendItems(item, listCs, options);
        bindItem(item);
        return item;
    }

    public static boolean isAlertShowing() {
        return TextEntry.isDialogMode();
    }

    public static boolean isEditorOpen() {
        if (TextEntry.isDialogMode()) {
            if (TextEntry.getInstance().isIdle()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSaving() {
        // dialogState is 0 idle, 1 loading, 2 a pushed page is open and 3 saving.
        if (dialogState == 3) {
            return true;
        }
        return false;
    }

    public static boolean isLoading() {
        if (dialogState == 1) {
            return true;
        }
        return false;
    }

    public static boolean isTransitioning() {
        if (dialogState == 2) {
            return true;
        }
        return false;
    }

    public static boolean hasPendingPages() {
        // Reads the shared WebClient.appContext, not necessarily this instance.
        if (WebClient.appContext.pageStack != null && WebClient.appContext.pageStack.size() > 0) {
            return true;
        }
        return false;
    }


    private static String fileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String filename = url.substring(url.lastIndexOf('/') + 1);
        int q = filename.indexOf('?');
        if (q != -1) {
            filename = filename.substring(0, q);
        }
        return filename;
    }

    // ========================================================
    // Hit region helpers
    // ========================================================

    public final void addHitRegion(int[] region) {
        hitAreas.addElement(region);
    }

    private Vector findHitRegions(int left, int top, int right, int bottom) {
        Vector framesets = new Vector();
        int[] frame = null;
        if (hitAreas == null) {
            return framesets;
        }
        int size = hitAreas.size();
        for (int i = 0; i < size; i++) {
            frame = (int[]) hitAreas.elementAt(i);
            // Each region is read as left, top, right, bottom, so stored arrays need at least four
            // entries.
            if (StringUtil.intersects(frame[0], frame[1], frame[2], frame[3], left, top, right, bottom)) {
                framesets.addElement(frame);
            }
        }
        // Never null; no match gives an empty vector.
        return framesets;
    }

    public final boolean hitsAnyRegion(int left, int top, int right, int bottom) {
        return findHitRegions(left, top, right, bottom).size() > 0;
    }

    // ========================================================
    // Transition / main loop
    // ========================================================

    public final int getScrollOffset() {
        if (mode == 0) {
            // In idle mode the frame restarts at a sixteenth of the page height, so pageHeight 320
            // gives 20. In other modes the running frame is returned unchanged.
            animFrame = pageHeight >>> 4;

        }
        return animFrame;
    }

    // Grows the transition by 20 per step until it reaches a quarter of the page height
    public final void advanceTransition() {
        switch (mode) {
            case 1:
                // Overshoot is clamped on the next call. With pageHeight 280 the limit is 70, so
                // frames go 20, 40, 60, 80, and then the next call sets 70 and mode 2.
                if (animFrame >= pageHeight >>> 2) {
                    mode = 2;
                    animFrame = pageHeight >>> 2;
                } else {
                    animFrame += 20;
                }

                break;
        }
    }

    /**
     * Transition modes are 0 idle, 1 starting and 2 finished.
     */
    public final boolean isFinished() {
        if (mode == 2) {
            return true;
        }
        return false;
    }


    public final boolean isStarting() {
        if (mode == 1) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (mode == 0) {
            return true;
        }
        return false;
    }

    private void forwardToBars(Painter g) {
        headerBar.paint(g);
        hintBar.paint(g);
    }

    public final void onEnter() {
        DeviceInfo.getInstance().signal(18);
        Config.uiMode = 1;
        this.syncState();
        if (DeviceChecker.isActive()) {
            DeviceChecker.setState(0);
            DeviceChecker.reset();
        }
        Config.refresh();
        // Layout runs after the configuration refresh and before the soft keys, buttons and page
        // offset are recomputed.
        this.layoutScreen(true);
        this.refreshAll();
        invalidate(2359418);
    }

    public static boolean hitTestBar(MenuBar bar, int keyCode, int type) {
        // A null bar never matches.
        if (bar != null && bar.contains(keyCode, type)) {
            return true;
        }
        return false;
    }


    public final void handleKey(int keyCode) {
        if (hintBar.mode == 4) {
            if (hintBar.press(keyCode)) {
                boolean flag;
                if (keyCode != 0) {
                    invalidate(112);
                    hintBar.close();
                    flag = false;
                } else {
                    ItemMenu windowContainer = this.getCurrentPage();
                    int subIndex = this.hintBar.indexOf((byte) 13);
                    // On key 0, item 13 is enabled only for a focused item with a non-special
                    // address while the page is not expanded.
                    if (subIndex != -1) {
                        WebPage focusedLink = windowContainer.getCurrentItem();
                        boolean hasUrl = focusedLink.url != null && !StringUtil.isSpecialUrl(focusedLink.url) && !windowContainer.isExpanded();
                        this.hintBar.setEnabled(subIndex, hasUrl);
                    }
                    flag = true;
                }

                this.setActiveBars(flag);
                this.dirty = true;
            }

            // Item 14 is re-evaluated on every key in mode 4, whether or not the bar took it.
            int subIndex = this.hintBar.indexOf((byte) 14);
            if (subIndex != -1) {
                ItemMenu winContainer = this.getCurrentPage();

                this.hintBar.setEnabled(subIndex, !winContainer.isExpanded());
            }
        } else if (hintBar.mode == 2) {
            if (hintBar.press(keyCode)) {
                if (keyCode == 0) {
                    ItemMenu winContainer = this.getCurrentPage();
                    int subIndex = this.hintBar.indexOf((byte) 12);


                    int subIndex2 = this.hintBar.indexOf((byte) 11);
                    int subIndex3 = this.hintBar.indexOf((byte) 14);


                    if (subIndex != -1) {
                        this.hintBar.setEnabled(subIndex, winContainer.hasPrevious());
                    }

                    if (subIndex2 != -1) {
                        this.hintBar.setEnabled(subIndex2, winContainer.hasMore());
                    }

                    if (subIndex3 != -1) {
                        this.hintBar.setEnabled(subIndex3, !winContainer.isExpanded());
                    }

                    // Opening from mode 2 switches the bar to mode 4 and puts cmdOpen in slot 1
                    // and cancelAction in slot 3.
                    this.hintBar.setMode(4);

                    Command2 cmd1 = cmdOpen;
                    Command2 navBar = cancelAction;
                    Command2 cmd2 = cmd1;
                    this.setSoftCommand(cmd2, 1);
                    this.setSoftCommand(navBar, 3);

                    this.bottomBar3.open();

                    this.invalidate(8);
                    this.setActiveBars(true);
                } else {
                    this.setActiveBars(false);
                    this.hintBar.close();
                    this.invalidate(112);
                }

                this.dirty = true;
            }
        }

        // This runs on every call whatever the bar mode, even when the bar ignored the key. Key 0
        // leaves the state at 1 and any other key at 0, replacing whatever state was set before.
        dialogState = keyCode == 0 ? (byte) 1 : (byte) 0;
    }

    // ---- Download and save flow ----------------------------------------

    // Offers a download of the current address, or else saves the current image
    private void downloadCurrent() {
        WebPage activeItem;
        String url;
        // Offers a download when the source address has at least 9 characters, the item lacks flag
        // 3, and the address is not an https web address. A blank address does nothing. Anything
        // else falls through to saving the bytes held by the item.
        if ((url = (activeItem = WebClient.appContext.getCurrentPage().getCurrentItem()).getSourceUrl()).length() >= 9
                && !activeItem.hasFlag(3) && (!StringUtil.isWebUrl(url) || !StringUtil.startsWith(url, "https://"))) {
            WebPage page;
            String pageUrl;
            if (!StringUtil.isBlank(pageUrl = (page = WebClient.appContext.getCurrentPage().getCurrentItem()).getSourceUrl())) {
                String filename = fileNameFromUrl(pageUrl);
                WebClient.appContext.loadPage(createExtPage("ext:add_dl/", new String[]{pageUrl, page.url, null, filename, null, null}), 0);
            }
            return;
        }
        AppContext canvas = this;
        try {
            WebPage item;
            byte[] data;
            String source;
            // Items with flag 3 hold their bytes in nodeStore and their name in the first form
            // entry. Other items give the bytes at the cursor and their source address.
            if ((item = canvas.getCurrentPage().getCurrentItem()).hasFlag(3)) {
                data = item.nodeStore.getData(0);
                source = item.decode((byte[]) item.forms.elementAt(0));
            } else {
                data = item.getBytesAtCursor();
                source = item.getSourceUrl();
            }
            if (data == null || data.length == 0) {
                return;
            }
            String name = fileNameFromUrl(source);
            String filename;
            if (name != null && name.length() > 0) {
                // A name that already ends in .png, .jpg or .gif is kept. Otherwise the type is
                // sniffed from the bytes and the extension appended. For example, "photo.php" with
                // JPEG data becomes "photo.php.jpg".
                if (!name.endsWith(".png") && !name.endsWith(".jpg") && !name.endsWith(".gif")) {
                    String extension;
                    if (!StringUtil.isPng(data)) {
                        if (StringUtil.isJpeg(data)) {
                            extension = ".jpg";
                        } else if (StringUtil.isGif(data)) {
                            extension = ".gif";
                        } else {
                            // Only for unrecognised data is an existing extension dropped first,
                            // so "photo.php" becomes "photo.png". A dot at index 0 is kept.
                            int dot = name.lastIndexOf('.');
                            if (dot > 0) {
                                name = name.substring(0, dot);
                            }
                            extension = ".png";
                        }
                    } else {
                        extension = ".png";
                    }
                    filename = StringUtil.concat(name, extension);
                } else {
                    filename = name;
                }
            } else {
                filename = name;
            }
            byte[] nameBytes = StringUtil.toBytes(filename);
            // The bytes are parked on the current page before the save page is built.
            canvas.getCurrentPage().pendingData = data;
            canvas.buildDownloadPage(StringUtil.toBytes(Strings.get(613)), nameBytes, DownloadPage.defaultTarget,
                    "ext:ds", new Command2(Strings.get(613), (short) 105), new Command2(Strings.get(324), (short) EVENT_HIDE_PAGE), false, null);
        } catch (Exception pe) {
            return;
        }
    }

    private int findTabIndex(int searchTerm) {
        return StringUtil.indexOf(this.history, state, searchTerm, true);
    }

    // Chooses the soft-key commands and toolbar arrows for the current page
    public final void updateSoftkeys() {
        ItemMenu winContainer = this.getCurrentPage();


        if (winContainer == null) {
            return;
        }

        if (winContainer.hasToolbar()) {
            // The toolbar needs the soft bar. The old position is saved first because rebuilding
            // resets it.
            if (bottomBar3.mode == 0) {
                byte windowWithTitleBar = bottomBar3.position;
                this.initSoftBar();
                this.layoutBars();
                setSoftMode(windowWithTitleBar);
                dirty = true;
            }

            ItemMenu win = this.getCurrentPage();

            if (win != null) {
                bottomBar3.setEnabled(0, true);
                Object[] arrows = (Object[]) bottomBar3.getItem(0);

                WebPage page = win.getCurrentItem();

                // A scrollable, unlocked page always gets an enabled scroll arrow in slot 0.
                // Otherwise slot 0 goes back and is enabled only with a previous page and no
                // expansion.
                if (page != null && page.canScroll() && page.isNotLocked()) {
                    arrows[2] = new Integer(89);
                    arrows[3] = new Byte((byte) -84);
                } else {
                    arrows[2] = new Integer(78);
                    arrows[3] = new Byte((byte) 12);
                    bottomBar3.setEnabled(0, win.hasPrevious() && !win.isExpanded());
                }

                bottomBar3.setEnabled(1, true);
                arrows = (Object[]) bottomBar3.getItem(1);

                if (!win.isExpanded()) {
                    arrows[2] = new Integer(79);
                    arrows[3] = new Byte((byte) 11);
                    bottomBar3.setEnabled(1, win.hasMore() && !win.isExpanded());
                } else {
                    arrows[2] = new Integer(82);
                    arrows[3] = new Byte((byte) -83);
                    arrows[4] = new Boolean(true);
                }
            }
        } else {
            if (bottomBar3.mode == 3) {
                byte oldHeight = bottomBar3.position;
                this.initLeftBar();
                this.layoutBars();
                setSoftMode(oldHeight);
                dirty = true;
            }

            // While loading, the soft keys are left as they are.
            if (isLoading()) {
                return;
            }

            // Precedence is text entry, then help, then text selection, and only then the page's
            // own keys. Text entry puts its hint command in the middle.
            if (TextEntry.isDialogMode()) {
                Command2 softkey1 = TextEntry.getInstance().auxItem;
                Command2 softkey2 = TextEntry.getInstance().activeItem;
                Command2 softkey3 = TextEntry.getInstance().hintItem;
                this.setThreeCommands(softkey1, softkey3, softkey2);
                return;
            }

            if (isHelpShown()) {
                Command2 helpLeft = dialog.leftCommand;
                Command2 helpMiddle = null;
                Command2 helpRight = dialog.rightCommand;
                this.setThreeCommands(helpLeft, helpMiddle, helpRight);
                return;
            }

            if (TextSelector.getInstance().isActive()) {
                Command2 select_s1 = TextSelector.getInstance().currentItem;
                Command2 select_s2 = TextSelector.getInstance().focusItem;
                this.setCommands(select_s1, select_s2);
                return;
            }

            Command2 left = winContainer.leftSoftkey;
            Command2 right = winContainer.rightSoftkey;
            Command2 center = winContainer.middleSoftkey;

            // On the input handler's page only "lp_navi_useterms" keeps its own keys. Every other
            // page there gets no left key and closeButton on the right.
            if (winContainer == WebClient.appContext.inputHandler.activePage) {
                if (!"lp_navi_useterms".equals(winContainer.getCurrentItem().url)) {
                    left = null;
                    right = closeButton;
                }
            } else {
                if (!winContainer.isExpanded()) {
                    if (winContainer.subMenu == null) {
                        WebPage rWin = winContainer.getCurrentItem();
                        if (rWin != null) {
                            if (rWin.pageView != null) {
                                left = rWin.pageView.leftCommand;
                                right = rWin.pageView.rightCommand;
                            }

                            // Each later rule overrides the one before: page view keys, then
                            // cmdPrev for a scrollable page, then nodeStore keys when its right
                            // key is set.
                            if (rWin.canScroll() && rWin.isNotLocked()) {
                                right = cmdPrev;
                            }

                            if (rWin.nodeStore != null && rWin.nodeStore.rightCommand != null) {
                                left = rWin.nodeStore.leftCommand;
                                right = rWin.nodeStore.rightCommand;
                            }

                            // Without a right key, a typed focused item gets backCommand.
                            // Otherwise, outside a transition, a page with a previous one gets
                            // closeButton, and a history not of size 1 gets cmdNext.
                            if (right == null) {
                                WebPage rWin3;
                                if ((rWin3 = winContainer.getFocused()) != null && rWin3.hasTypeFlag()) {
                                    right = backCommand;
                                } else if (!isTransitioning()) {
                                    if (winContainer.hasPrevious()) {
                                        right = closeButton;
                                    } else if (WebClient.appContext.history.size() != 1) {
                                        right = cmdNext;
                                    }
                                }
                            }
                        }
                    } else {
                        left = winContainer.subMenu.leftCommand;
                        right = winContainer.subMenu.rightCommand;
                    }
                } else {
                    left = backButton;
                    right = altHandler;
                }
            }

            this.setThreeCommands(left, center, right);

            if (winContainer.subMenu != null) {
                winContainer.subMenu.refresh();
            }
        }


        invalidate(8);
    }

    // Refresh canvas
    public final void refreshAll() {
        // Soft keys come first, then buttons, then the page offset.
        this.updateSoftkeys();
        this.updateButtons();
        this.updatePageOffset();
    }

    private ButtonWidget buildBottomButton(int x, int y, int w, int h, int bg, int bgOdd, Image img, boolean toggled) {
        ButtonWidget button = new ButtonWidget();
        button.setBounds(x, y, w, h);
        button.setPadding(0, 0, 0, 0);
        button.color = bg;
        button.pressedColor = bgOdd;
        button.image = img;
        button.toggled = toggled;
        button.listener = this;
        return button;
    }

    // Creates or rebuilds the floating button in the bottom bar
    public final void layoutScrollbar() {
        if (!Style.isFloatingButtonEnabled()) {
            return;
        }

        if (bottomBar2 == null) {
            bottomBar2 = new BottomBar();
            bottomBar2.setBounds(0, 0, WebClient.appContext.getWidth(), WebClient.appContext.getHeight());
            bottomBar2.init();
        }

        // The old button is removed before a new one is made, so repeated calls never stack
        // buttons.
        if (this.downArrow != null) {
            bottomBar2.remove(this.downArrow);
            this.downArrow = null;
        }

        this.downArrow = new ButtonWidget();

        // The button is square at a sixth of the width. This local shadows the static barWidth.
        int barWidth = (WebClient.appContext.getWidth()) / 6;
        int barHeight = (WebClient.appContext.getWidth()) / 6;
        Image buttonIcon = Strings.getImage(54);

        this.downArrow.setPadding(0, 0, 0, 0);
        this.downArrow.image = buttonIcon;
        this.downArrow.listener = this;

        if (DeviceInfo.isTouchDevice()) {
            int buttonBg = StringUtil.blend(Config.colors[422], 671088640);
            int buttonBorder = StringUtil.blend(buttonBg, 335544320);

            this.downArrow.color = buttonBg;
            this.downArrow.pressedColor = buttonBorder;

            // On a 240-wide screen the button is 40 square at x 198 and y height minus 76, above a
            // strip of width/7 = 34.
            this.downArrow.setBounds((WebClient.appContext.getWidth()) - 2 - barWidth, (WebClient.appContext.getHeight()) - 1 - (WebClient.appContext.getWidth()) / 7 - barHeight - 1, barWidth, barHeight);
        } else {
            this.downArrow.color = 16777216;

            this.downArrow.setBounds((WebClient.appContext.getWidth() - buttonIcon.getWidth()) / 2, WebClient.appContext.getHeight() - buttonIcon.getHeight() - 3, barWidth, barHeight);
        }

        bottomBar2.add(this.downArrow);
    }

    // Shows or hides the on-screen buttons for the current state
    public final void updateButtons() {
        ItemMenu win = this.getCurrentPage();
        if (win == null) {
            return;
        }
        boolean idle = dialogState == 0;
        int softMode;
        if (layoutMode == 1) {
            boolean visible = idle && win.hasToolbar() && !isSaving() && !TextSelector.getInstance().isActive();
            // An open overlay panel forces soft mode 2 even when the toolbar buttons are hidden.
            softMode = visible && !hasPendingPages() ? 2 : 0;
            if (OverlayPanel.isOpen()) {
                softMode = 2;
            }
            BottomBar.setVisible(softKeyRight, visible);
            BottomBar.setVisible(leftArrow, visible && win.hasPrevious());
            BottomBar.setVisible(rightArrow, visible);
            setSoftMode(softMode);
        } else if (layoutMode == 2) {
            softMode = idle && !hasPendingPages() ? 2 : 0;
            setSoftMode(softMode);
        }
        if (Config.uiMode == 1) {
            boolean visible = dialogState == 0 && win.hasToolbar() && !isSaving() && !TextSelector.getInstance().isActive();
            BottomBar.setVisible(scrollUpButton, visible);
            BottomBar.setVisible(downArrow2, visible);
        }
        if (Style.isFloatingButtonEnabled()) {
            boolean visible = !isSaving() && hintBar.position != 0 && dialogState == 0 && !win.isBusy();
            BottomBar.setVisible(downArrow, visible);
        }
        setMode(win.isExpanded() ? (byte) 0 : (byte) 1);
    }

    // Moves the current page down by the toolbar height in layout mode 1, and back up otherwise
    public final void updatePageOffset() {
        ItemMenu win = this.getCurrentPage();
        if (win == null) {
            return;
        }
        WebPage page = win.getCurrentItem();
        if (page == null) {
            return;
        }
        if (!win.isExpanded()) {
            // Flag 23 marks a page already enlarged, so the offset is added or removed only once.
            // On a 240-wide screen the offset is 240/7 + 2 = 36.
            if (layoutMode == 1 && !page.hasFlag(23)) {
                int offset = getWidth() / 7 + 2;
                page.setLayoutSize(0, page.layoutHeight + offset);
                page.setFlag(23);
                return;
            }
            if (layoutMode != 1 && page.hasFlag(23)) {
                int offset = getWidth() / 7 + 2;
                page.setLayoutSize(0, page.layoutHeight - offset);
                page.clearFlag(23);
            }
        }
    }

    public final void hideScrollbar() {
        bottomBar2.remove(downArrow);
    }

    // Swaps which of the two toolbar buttons sits in the shared slot
    private void setMode(byte mode) {
        if (layoutMode != 1) {
            return;
        }

        BottomBar bar;
        ButtonWidget current;
        ButtonWidget replacement;

        switch (mode) {
            case 0:
                bar = this.bottomBar2;
                current = this.leftArrow;
                replacement = this.softKeyRight;
                break;
            case 1:
                bar = this.bottomBar2;
                current = this.softKeyRight;
                replacement = this.leftArrow;
                break;
            default:
                return;
        }

        // The swap is made in place. When the current button is not in the bar, nothing changes.
        int idx = bar.children.indexOf(current);
        if (idx >= 0)
            bar.children.setElementAt(replacement, idx);
    }

    public final boolean onCanvasAction(BottomBar form, int kCode) {
        switch (kCode) {
            case 0:
                if (form != scrollUpButton && form != downArrow2) {
                    break;
                }
                // Holding a scroll button starts a repeating task after 1200 ms. Release scrolls
                // once more and then cancels it.
                Object[] params = Timer2.createTask((byte) 2, new Object[]{form});
                Timer2.getInstance().schedule(params, 1200L);
                break;
            case 2:
                if (form == leftArrow) {
                    dispatchEvent((byte) 12);
                } else if (form == rightArrow) {
                    rightArrow.toggled = false;
                    this.handleKey(0);
                } else if (form == softKeyRight) {
                    setMode((byte) 1);
                    getCurrentPage().toggleView();
                } else if (form == downArrow) {
                    Style.onFloatingButton();
                } else if (this.isNavButton(form)) {
                    Timer2.getInstance().cancel();
                } else if (form instanceof ButtonWidget) {
                    ButtonWidget btn = (ButtonWidget) form;
                    byte eventId = btn.eventId;
                    if (eventId != -1) {
                        this.handleEvent(eventId, (byte) -1, btn.eventData);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void onTick(int type) {
        switch (type) {
            case 0:
                Timer2.getInstance().cancel();
                break;
        }
    }

    public final boolean isNavButton(BottomBar form) {
        if (form == scrollUpButton) {
            WebPage page = getCurrentPage().getCurrentItem();
            if (page.scrollBy(0, -1)) invalidate(2359418);
            return true;
        }

        if (form == downArrow2) {
            WebPage page = getCurrentPage().getCurrentItem();
            if (page.scrollBy(0, 1)) invalidate(2359418);
            return true;
        }

        return false;
    }

    // Mode 3 restores the previous bar position
    private void setViewMode(int mode) {
        // Compared before mode 3 is resolved, so a restore always repaints.
        if (barPosition != mode) {
            this.invalidate(114);
        }

        // Mode 3 restores the saved position. Any other mode saves the current position first, so
        // only one level is remembered.
        if (mode == 3) {
            barPosition = menuStyle;
        } else {
            menuStyle = barPosition;
            barPosition = (byte) mode;
        }

        // Positions other than 0 and 1 leave bottomHeight unchanged.
        switch (barPosition) {
            case 0:
                bottomHeight = barWidth;
                break;
            case 1:
                bottomHeight = 0;
                break;
        }

        dirty = true;
    }

}
