package unnamed;

import cn.uc.application.app.WebClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {
    private WebPage currentPage = null;
    private static boolean busy2 = false;
    public static int NO_INDEX = -99999;
    public int selectedIndex = -1;
    public byte mode = 0;

    public WebClient webClient = null;

    public Display display = null;

    public ItemMenu currentPage2 = null;

    private byte lastMode = -1;
    public byte state = -1;

    public Vector history = new Vector<Object>(4);

    public static byte defaultStyle = -1;

    public byte backgroundState;

    public static byte layoutMode = 0;

    public static int[] sizes = null;
    public static int[] cellBounds = null;
    public static byte dialogState = 0;
    public static byte phase = 0;

    public static byte orientation = 0;

    public static int backgroundColor = 16777215;

    private String baseUrl;

    public Vector pageEntries = null;

    public byte[] buffer = null;

    public static WebPage currentTab = null;

    public static String lastUrl = "";

    public Stack navStack = new Stack();
    public static Image[] icons = new Image[25];
    public int scrollX = 0;
    public int scrollY = 0;
    public int[] margins = new int[2];
    public short columnCount = 0;
    public static boolean enabled2 = true;

    public Command2 backButton;
    public Command2 cmdCancel;
    public Command2 backCommand;
    public Command2 forwardScreen;
    public Command2 cmdOpen;
    public Command2 cancelAction;
    public Command2 bottomBar;
    public Command2 closeButton;
    public Command2 closeCommand;
    public Command2 printButton;
    public Command2 helpButton;
    public Command cmdAccept;
    public Command backCommand2;
    public Command exitCommand;
    public Command backCommand3;
    private Command backAltCommand;
    public Command nextCommand;
    public Command backCommand4;
    public SidebarParamStore inputHandler = null;
    public Stack pageStack = new Stack();
    private static int pendingCount = 0;
    public static String channel = "";

    public static String cookieText = "";
    public static String emptyTextC = "";
    public static String platformName = "java";
    public static String midpProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String cookie = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String emptyTextE = "";
    public static String charsetText = "";
    public static String emptyTextG = "";
    public static String emptyTextH = "";
    public static String carrier = "";
    public static boolean flagA = false;
    public static byte codeA = 0;
    public static String buildId = "352";
    public static String buildCode = "69";
    public static String browserName = "UCBrowser";
    public static String browserVersion = "3.1";
    public static String locale = "en-us";
    public static String appChannel = "GJ";
    public static short defaultLanguageCode = 1033;
    public BottomBar bottomBar2;

    public short pageHeight;

    private void restoreAsyncState(Object suspendedData) {
        Object[] parts;
        // The suspended data is an array whose first entry is the page data and whose fourth is
        // copied into the page data's first slot; a null argument does nothing.
        if ((parts = (Object[]) suspendedData) != null) {
            Object[] pageData;
            (pageData = (Object[]) parts[0])[0] = parts[3];
            // The optional third entry is a choice applied to pageData[13], and the slot is
            // cleared afterwards so that choice is applied only once.
            if (parts.length > 2 && parts[2] != null) {
                PageNavigator.applyChoice((Object[]) pageData[13], (String) parts[2]);
                pageData[13] = null;
            }

            // The request resumes only when the value copied into pageData[0] is non-empty;
            // otherwise the state is restored without resuming.
            if (StringUtil.isNotEmpty((String) pageData[0])) {
                resumeRequest(pageData, (Object[]) parts[1]);
            }
        }
    }

    public DeviceChecker dialog = null;
    public Menu choiceList = null;

    /**
     * Copies the settings form into Config, saves it, and then re-applies display, events and
     * layout; with a null argument the current state's page is used.
     */
    private void saveSettings(Object pageObject) {
        ItemMenu browserState = this.currentState();
        WebPage page = pageObject == null ? browserState.getPage() : (WebPage) pageObject;

        boolean reloadNeeded;
        // Without a page nothing is saved, but the alert and refresh below still run.
        if (page == null) {
            reloadNeeded = false;
        } else {
            // The form values are two parallel arrays: values[0] holds the setting keys and
            // values[1] the matching values, with an empty value meaning an unchecked box.
            String[][] values = page.nodeStore.getFormValues();

            boolean renderChanged = false;
            boolean styleChanged = false;
            // Keys that go through Byte.parseByte expect values in the byte range, -128 to 127.
            for (int i = 0; i < values[0].length; ++i) {
                if ("1".equals(values[0][i])) {
                    byte renderMode;
                    if ((renderMode = Byte.parseByte(values[1][i])) != Config.renderMode) {
                        Config.restartNeeded = true;
                        renderChanged = true;
                        Config.renderMode = renderMode;
                    }
                } else if ("3".equals(values[0][i])) {
                    // lastImageMode keeps the last non-zero image mode, while imageMode below
                    // takes any value, including 0.
                    if (Byte.parseByte(values[1][i]) != 0
                            && Config.lastImageMode != Byte.parseByte(values[1][i])) {
                        Config.lastImageMode = Byte.parseByte(values[1][i]);
                    }

                    Config.imageMode = Byte.parseByte(values[1][i]);
                } else if ("12".equals(values[0][i])) {
                    Config.fontSize = Byte.parseByte(values[1][i]);
                } else if ("13".equals(values[0][i])) {
                    Config.lineSpacing = Byte.parseByte(values[1][i]);
                } else if ("2".equals(values[0][i])) {
                    Config.screenMode = Byte.parseByte(values[1][i]);
                } else if ("21".equals(values[0][i])) {
                    if ("".equals(values[1][i])) {
                        Config.disableOption(0);
                    } else {
                        Config.enableOption(0);
                    }
                } else if ("22".equals(values[0][i])) {
                    if ("".equals(values[1][i])) {
                        Config.disableOption(1);
                    } else {
                        Config.enableOption(1);
                    }
                } else if ("23".equals(values[0][i])) {
                    Config.scrollBarFlag = (byte) (values[1][i].equals("") ? 0 : 1);
                } else if ("39".endsWith(values[0][i])) {
                    Config.toolbarFlag = (byte) (values[1][i].equals("") ? 0 : 1);
                } else if ("24".equals(values[0][i])) {
                    Config.autoFullScreen = !values[1][i].equals("");
                } else if ("6".equals(values[0][i])) {
                    Config.preloadPages = !values[1][i].equals("");
                } else if ("7".equals(values[0][i])) {
                    Config.cookiesFlag = (byte) (values[1][i].equals("") ? 0 : 1);
                } else if ("ext:bh_bt".equals(values[0][i])) {
                    Config.buttonMode = Byte.parseByte(values[1][i]);
                } else if ("14".equals(values[0][i])) {
                    // The form value is stored plus one, so a form value of 0 gives a
                    // pageSizeLevel of 1.
                    Config.pageSizeLevel = (byte) (Byte.parseByte(values[1][i]) + 1);
                } else if ("12".equals(values[0][i])) {
                    Config.fontSize = Byte.parseByte(values[1][i]);
                } else if ("20".equals(values[0][i])) {
                    Config.securityFlag = (byte) (values[1][i].equals("") ? 0 : 1);
                } else if ("25".equals(values[0][i])) {
                    // Unlike the neighbouring flags, an empty value here sets confirmExit to true.
                    Config.confirmExit = values[1][i].equals("");
                } else if ("ext:bh_uz".equals(values[0][i])) {
                    Config.zoomFlag = !values[1][i].equals("");
                } else if ("15".equals(values[0][i])) {
                    Config.proxyFlag = values[1][i].equals("") ? (byte) 0 : (byte) 1;
                } else if ("16".equals(values[0][i])) {
                    // Choosing the default entry's text stores an empty URL instead of that text.
                    Config.homePageUrl = Strings.get(247).equals(values[1][i]) ? "" : values[1][i];
                } else if ("17".equals(values[0][i])) {
                    Config.searchUrl = Strings.get(251).equals(values[1][i]) ? "" : values[1][i];
                } else if ("18".equals(values[0][i])) {
                    // themeChanged is set only when the index really differs from the previous
                    // one.
                    byte previousTheme = Config.themeIndex;
                    Config.themeIndex = Byte.parseByte(values[1][i]);
                    if (previousTheme != Config.themeIndex) {
                        Config.themeChanged = true;
                    }
                } else if ("26".equals(values[0][i])) {
                    Config.soundEnabled = !values[1][i].equals("");
                } else if ("29".equals(values[0][i])) {
                    Config.cacheMode = Byte.parseByte(values[1][i]);
                } else if ("30".equals(values[0][i])) {
                    Config.vibrateEnabled = !values[1][i].equals("");
                } else if ("10".equals(values[0][i])) {
                    // As with key "14", the value is stored plus one: a form value of 2 gives
                    // uiStyle 3, and only a real change marks the popups dirty and later reloads
                    // the start page.
                    byte value = (byte) (Byte.parseByte(values[1][i]) + 1);
                    if (value != Config.uiStyle) {
                        styleChanged = true;
                        Config.uiStyle = value;
                        Popups.getInstance().setDirty(true);
                    }
                } else if ("33".equals(values[0][i])) {
                    Config.textWrap = values[1][i].equals("") ? (byte) 0 : (byte) 1;
                } else if ("28".equals(values[0][i])) {
                    Config.linkMode = Byte.parseByte(values[1][i]);
                } else if ("34".equals(values[0][i])) {
                    byte index = Byte.parseByte(values[1][i]);
                    if (DeviceChecker.getLevel() != index) {
                        DeviceChecker.setLevel(index);
                        DeviceChecker.apply();
                    }
                } else if ("37".equals(values[0][i])) {
                    // An empty value gives flashMode 2 and a checked one gives 0.
                    Config.flashMode = (byte) (values[1][i].equals("") ? 2 : 0);
                } else if ("35".equals(values[0][i])) {
                    String lang;
                    if (StringUtil.isNotEmpty(lang = values[1][i])) {
                        int idx = Integer.parseInt(lang);
                        String[] languages;
                        // the language table holds three entries per language, the code first
                        if ((languages = Strings.languages()) != null && idx >= 0 && idx < languages.length / 3) {
                            String code;
                            // Choosing the current locale clears languageCode instead of switching
                            // the strings and asking for a restart.
                            if (StringUtil.sameText(code = languages[idx * 3], locale)) {
                                Config.languageCode = null;
                            } else {
                                Config.languageChanged = true;
                                Strings.setLanguage(code);
                                Config.languageCode = code;
                                Config.restartNeeded = true;
                            }
                        }
                    }
                } else if ("36".equals(values[0][i])) {
                    Config.encodingIndex = Byte.parseByte(values[1][i]);
                } else if ("11".equals(values[0][i])) {
                    Config.applyMode(Byte.parseByte(values[1][i]));
                } else if ("38".equals(values[0][i])) {
                    // An empty value gives rotateMode 2 and a checked one gives 1.
                    Config.rotateMode = values[1][i].equals("") ? (byte) 2 : (byte) 1;
                } else if ("40".equals(values[0][i])) {
                    Config.nightMode = values[1][i].equals("") ? (byte) 0 : Config.enabledValue;
                } else if ("42".equals(values[0][i])) {
                    Config.smartFit = values[1][i].equals("") ? (byte) 0 : Config.enabledValue;
                }
            }
            // Config is saved before the display settings and events are re-applied from it.
            Config.save();
            this.applyDisplaySettings();
            this.initEvents();
            // A changed UI style reloads the start page.
            if (styleChanged) {
                this.goStartPage();
            }
            StringUtil.reloadConfig();
            Hud.getInstance().refresh();
            reloadNeeded = renderChanged;
        }

        showAlert(Strings.get(217), (Displayable) null);
        refreshScreen();
        // Only a changed render mode reloads the page, and only after the alert and the screen
        // refresh.
        if (reloadNeeded) {
            loadCurrentPage();
        }
        this.invalidate(2359418);
    }

    /**
     * Builds the zoom menu over a fresh parse of the current page's data, carrying over its
     * charset and origin.
     */
    private void showZoomMenu() {
        WebPage current = this.currentState().getPage();
        WebPage zoomPage;

        try {
            byte[] data;
            // Without page data no zoom menu is shown at all.
            if ((data = current.getData()) == null) {
                return;
            }
            (zoomPage = FileBrowser.parse(current.getUrl(), data)).charset = current.charset;
            zoomPage.origin = current.origin;
        } catch (OutOfMemoryError e) {
            // If reparsing runs out of memory, the menu still opens over an empty page.
            zoomPage = FileBrowser.createEmptyPage();
        }

        Menu menu;
        (menu = new Menu(5)).add("100%", 115);
        menu.add("300%", 111);
        menu.add("500%", 112);
        menu.add(Strings.get(102), 113);
        menu.add(Strings.get(101), 114);
        // The extra zoom entry appears only on devices that support it.
        if (DeviceInfo.supportsExtraZoom()) {
            menu.addExtra(Strings.get(303), 61);
        }

        Command2 backItem = new Command2(Strings.get(72), (short) 107);
        openPageWith(zoomPage, backButton, backItem, menu, null);
        zoomPage.setTitle(Strings.get(39));
    }

    private void applyModeZero() {
        this.setViewMode((byte) 0);
        this.invalidate(2359418);
    }

    private void applyModeOne() {
        this.setViewMode((byte) 1);
        this.invalidate(2359418);
    }

    private void refreshView() {
        rebuildLayout();
        this.invalidate(2359418);
    }

    private void updateView() {
        this.refreshScreen();
        this.invalidate(2359418);
    }

    private void showEventOne() {
        this.postEvent((byte) 1, (Object) null, (byte) 0);
        this.invalidate(2359418);
    }

    private void runToolbarAction() {
        this.showToolbarMenu();
        this.invalidate(2359418);
    }

    private void runPageMenuAction() {
        this.showPageMenu();
        this.invalidate(2359418);
    }

    private void restoreState(Object value) {
        Strings.load(StringUtil.decode((String) value));
        Config.createInfoPage();
        this.invalidate(2359418);
    }

    private void applyOption(Object value) {
        handleInput(StringUtil.decode((String) value), 31);
    }

    private void showConfirm() {
        this.showPage(Config.createInfoPage(), new Command2(Strings.get(48), (short) -25),
                new Command2(Strings.get(432), (short) -24));
    }

    public final void showSummary() {
        this.showPage(Config.createSummaryPage(), this.closeCommand, new Command2(Strings.get(432), (short) -24));
    }

    /**
     * Offers to save the current page under a file name built from its title, or from baseUrl when
     * the title is empty.
     */
    private void savePage() {
        try {
            ItemMenu browserState;
            WebPage page;
            if ((page = (browserState = this.currentState()).getPage()) == null) {
                return;
            }

            byte[] title = StringUtil.toBytes(Strings.get(631));
            String name;
            if (StringUtil.isEmpty(name = page.getTitle())) {
                name = this.baseUrl;
            }

            String fileName;
            // If no usable file name can be made from the name, a fixed default string is used
            // instead.
            if (StringUtil.isEmpty(fileName = StringUtil.toFileName(name))) {
                fileName = Strings.get(610);
            }

            byte[] fileNameBytes = StringUtil.toBytes(fileName);
            // The page is kept in userData so that openPageFile can read it back when the save
            // runs.
            browserState.userData = page;
            this.showSaveDialog(title, fileNameBytes, DownloadPage.saveMode, "ext:pagesave",
                    new Command2(Strings.get(325), (short) 108),
                    new Command2(Strings.get(324), (short) 24), false, null);
        } catch (Exception e) {
        }
    }

    private void startDownload() {
        String[][] values;
        // The download starts only when the form's "dwfn" field is non-empty.
        if (PageNavigator.findValue((values = this.currentState().getPage().nodeStore.getFormValues())[0], values[1], "dwfn").length() <= 0) {
            this.showAlert(Strings.get(610), (Displayable) null);
            return;
        }
        (new TickThread(12, this)).start();
    }

    public final void openPageFile() {
        String[][] values = this.currentState().getPage().nodeStore.getFormValues();
        String fileName;
        if (StringUtil.isEmpty(fileName = PageNavigator.findValue(values[0], values[1], "dwfn"))) {
            this.showAlert(Strings.get(610), (Displayable) null);
        } else {
            // Saved pages are written with the ".uhtml" suffix.
            String path = StringUtil.appendSuffix(fileName, ".uhtml");
            (new DownloadPage(this)).execute(DownloadPage.saveMode, path, (WebPage) this.stateAt(this.state).userData);
        }
    }

    public final void openUrl(String url) {
        String command = StringUtil.join("t:ppff", "|", url);
        // Pending input is flushed before the command is run.
        StringUtil.flushInput();
        this.runCommand(command, 7);
    }

    /**
     * Reads a saved page from the file into browserState and shows it; errors are swallowed, and
     * the streams, the file and the status are still handled in the finally block.
     */
    public final void loadSavedPage(String path, WebPage page, ItemMenu browserState) {
        FileHandle file = null;
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {
            if (!(file = FileHandle.open(path, 3)).isDirectory() && file.exists()) {
                stream = file.openInputStream();
            }
            BufferedInput input = new BufferedInput(stream);
            dataStream = new DataInputStream(input);
            browserState.setPage(page);
            page.read(dataStream);
            page.layout();
            page.prepare();
            this.showScreen(browserState.getScreen(), this.closeButton);
        } catch (Exception e) {
        } finally {
            try {
                // Closes run from the outermost wrapper to the file, each one guarded on its own
                // so one failure does not skip the rest.
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
            if (file != null) {
                file.close();
            }
            // The status is set on every path, success or failure.
            this.setStatus(131072);
        }
    }

    private void clearPageState() {
        ItemMenu browserState;
        if ((browserState = this.currentState()) == null) {
            return;
        }

        browserState.getPage().reloadImages();
    }

    /**
     * The event id is cut to a byte, so 300 arrives as 44.
     */
    private final void dispatchEvent(int eventId, Object data) {
        ItemMenu browserState;
        // A state of kind 1 hands events to its parent state.
        if ((browserState = this.currentState()) != null && browserState.kind == 1) {
            browserState = browserState.parent;
        }

        byte event = (byte) eventId;
        BaseScreen handler;
        // A locked state routes events to its submenu; otherwise they reach the page view only
        // when the page has a focus frame.
        if (browserState.isLocked()) {
            handler = browserState.subMenu;
        } else {
            WebPage page;
            if (!(page = browserState.getPage()).hasFocusFrame()) {
                return;
            }

            handler = page.pageView;
        }

        handler.handle(event, data);
    }

    /**
     * Locked states never get the start page inserted.
     */
    private void pushPage() {
        ItemMenu browserState;
        if ((browserState = this.currentState()).isLocked()) {
            return;
        }

        browserState.insertItem(this.getStartPage());
        this.invalidate(2359418);
    }

    /**
     * Opens the navigation page through the first entry whose page address matches; it returns
     * true even when no entry matches.
     */
    public final boolean openNavigationPage() {
        int i = 0;
        while (i < pageEntries.size()) {
            // Each entry is an Object[] whose third element is the WebPage.
            String address = ((WebPage) ((Object[]) pageEntries.elementAt(i))[2]).address;
            if (!"ext:lp:lp_navi".equals(address)) {
                i++;
                continue;
            }
            WebPage page;
            if ((page = findPage(address)) != null) {
                openPage("ext:lp:lp_navi", page);
            }
            break;
        }
        return true;
    }

    /**
     * Builds an info page for the current page: title, address, URL, referrer, element count,
     * traffic and load time.
     */
    private final void showPageAttributes() {
        DeviceInfo.refreshStats();
        WebPage page;
        (page = this.createPage()).styleId = defaultStyle;
        WebPage current = this.currentState().getPage();
        page.setAddress("ext:pg_attribute");
        page.setTitle(Strings.get(73));
        int color = Config.palette[150];
        Style textStyle;
        (textStyle = new Style()).set(4, color, (byte) 17);
        page.add(textStyle);
        page.appendText(Strings.get(83));
        String title = current.getTitle();
        // A null title is shown as a single space so the line is not empty.
        page.appendText(title == null ? " " : title);
        page.newLine();
        String address;
        // Local URLs are left out of the address and referrer lines.
        if ((address = current.address) != null && StringUtil.isLocalUrl(address)) {
            address = null;
        }
        if (StringUtil.isNotEmpty(address)) {
            addLinkItem(page, Strings.get(80), address, color);
        }
        String url;
        if (StringUtil.isNotEmpty(url = current.getUrl())) {
            addLinkItem(page, Strings.get(81), url, color);
        }
        String referrer;
        if ((referrer = current.getReferrer()) != null && StringUtil.isLocalUrl(referrer)) {
            referrer = null;
        }
        if (StringUtil.isNotEmpty(referrer)) {
            addLinkItem(page, Strings.get(82), referrer, color);
        }
        addInfoItem(page, Strings.get(84), String.valueOf(current.getElementCount()), color);
        addInfoItem(page, Strings.get(86), StringUtil.formatSize(DeviceInfo.getReceivedBytes()), color);
        addInfoItem(page, Strings.get(87), StringUtil.formatSize(DeviceInfo.getSentBytes()), color);
        addInfoItem(page, Strings.get(74), String.valueOf(SidebarParamStore.elapsedSeconds((long) current.getLoadTime())), color);
        finishPage(page);
        displayPage(page);
    }

    /**
     * Null data gives an empty page; any exception leaves browserState unchanged.
     */
    public final void loadPageData(ItemMenu browserState, byte[] data, String url) {
        try {
            WebPage page;
            if ((page = data == null ? FileBrowser.createEmptyPage() : FileBrowser.parse(url, data)) == null) {
                return;
            }
            page.setTitle(url);
            browserState.setPage(page);
            this.invalidate(2359418);
        } catch (Exception e) {
        }
    }

    /**
     * Shows nine checklist entries, each carrying 1 or 0 from menuItemsVisible; their order must
     * match the indexes 0 to 8 of that array.
     */
    private static void showMenuItemsDialog() {
        Vector items;
        (items = new Vector()).addElement(new Object[]{Strings.get(90), "", new int[]{Config.menuItemsVisible[0] ? 1 : 0}});
        items.addElement(new Object[]{Strings.get(91), "", new int[]{Config.menuItemsVisible[1] ? 1 : 0}});
        items.addElement(new Object[]{Strings.get(92), "", new int[]{Config.menuItemsVisible[2] ? 1 : 0}});
        items.addElement(new Object[]{Strings.get(93), "", new int[]{Config.menuItemsVisible[3] ? 1 : 0}});
        items.addElement(new Object[]{Strings.get(94), "", new int[]{Config.menuItemsVisible[4] ? 1 : 0}});
        items.addElement(new Object[]{Strings.get(229), "", new int[]{Config.menuItemsVisible[5] ? 1 : 0}});
        items.addElement(new Object[]{Strings.get(485), "", new int[]{Config.menuItemsVisible[6] ? 1 : 0}});
        items.addElement(new Object[]{Strings.get(486), "", new int[]{Config.menuItemsVisible[7] ? 1 : 0}});
        items.addElement(new Object[]{Strings.get(484), "", new int[]{Config.menuItemsVisible[8] ? 1 : 0}});
        ItemMenu.showChecklist(Strings.get(283), items, 5, 26);
    }

    private final void showUrlInput() {
        openUrl3("");
    }

    private final void openUrl3(String url) {
        // The box starts empty when the URL normalizes to null, and its length is capped by the
        // device limit.
        String text = StringUtil.normalizeUrl(url);
        int maxLength = DeviceInfo.getInstance().getLimit(25);
        TextBox box;
        (box = new TextBox(Strings.get(402), text == null ? ""
                : text, maxLength, 3)).addCommand(new Command2(Strings.get(305),
                (short) 800));
        box.addCommand(backCommand3);
        box.setCommandListener(this);
        this.display.setCurrent(box);
    }

    private final void dispatchEvent(Object data) {
        // Anything but a String[] is replaced by three null fields.
        String[] values = data != null && data instanceof String[] ? (String[]) data
                : new String[3];
        this.showPrompt(values[0], values[1], values[2]);
    }

    private final void showBookmarkList() {
        // An empty bookmark list shows an alert instead of an empty screen.
        if (Config.bookmarks.size() == 0) {
            WebClient.browser.showAlert(Strings.get(79), (Displayable) null);
        } else {
            ListScreen listScreen;
            (listScreen = Config.createBookmarkList()).setSelectedIndex(0, true);
            listScreen.addCommand(new Command2(Strings.get(69), (short) 700, 4, 1));
            listScreen.addCommand(new Command2(Strings.get(72), (short) 603, 3, 4));
            listScreen.setCommandListener(this);
            this.display.setCurrent(listScreen);
        }
    }

    private final void showHistoryList() {
        if (Config.inputHistory.size() == 0) {
            this.showAlert(Strings.get(79), (Displayable) null);
        } else {
            ListScreen listScreen = new ListScreen(Strings.get(341));

            String entry;
            for (int i = 0; i < Config.inputHistory.size(); ++i) {
                // Entries longer than 100 characters are cut to their first 100 for display only;
                // the stored history is not changed.
                if ((entry = (String) Config.inputHistory.elementAt(i)).length() > 100) {
                    entry = entry.substring(0, 100);
                }

                listScreen.append(entry, null);
            }

            listScreen.setSelectedIndex(0, true);
            listScreen.addCommand(new Command2(Strings.get(69), (short) 900, 4, 1));
            listScreen.addCommand(new Command2(Strings.get(72), (short) 603, 3, 4));
            listScreen.setCommandListener(this);
            this.display.setCurrent(listScreen);
        }
    }

    public final void showFileList() {
        this.showFileMenu(0);
    }

    /**
     * Mode 0 adds an extra command and its own back item; any other mode reuses backCommand3 for
     * going back.
     */
    private void showFileMenu(int menuMode) {
        ListScreen listScreen;
        if (Config.savedFiles.size() == 0) {
            this.showAlert(Strings.get(67), (Displayable) null);
        } else {
            listScreen = new ListScreen(Strings.get(68));

            for (int i = 0; i < Config.savedFiles.size(); ++i) {
                String entry;
                if ((entry = StringUtil.displayName((String) Config.savedFiles.elementAt(i))).length() > 100) {
                    entry = entry.substring(0, 100);
                }

                listScreen.append(entry, null);
            }

            listScreen.setSelectedIndex(0, true);
            if (menuMode == 0) {
                listScreen.addCommand(new Command2(Strings.get(69), (short) 600, 4, 1));
            }

            listScreen.addCommand(new Command2(Strings.get(96), (short) 604, 4, 1));
            listScreen.addCommand(new Command2(Strings.get(70), (short) 601, 4, 1));
            listScreen.addCommand(new Command2(Strings.get(71), (short) 602, 4, 1));
            if (menuMode == 0) {
                Command2 backItem = new Command2(Strings.get(72), (short) 603, 3, 1);
                listScreen.addCommand(backItem);
            } else {
                listScreen.addCommand(backCommand3);
            }

            listScreen.setCommandListener(this);
            this.display.setCurrent(listScreen);
        }
    }

    private final void openEditor() {
        WebPage page;
        // A document type of 1 opens the editor in mode 4, any other in mode 0.
        int editorMode = (page = this.currentState().getPage()).getDocType() == 1 ? 4 : 0;
        String title = page.getTitle();
        String address;
        // Local pages are not edited, and this check runs before any blank page is shown.
        if (StringUtil.isLocalUrl(address = page.address)) {
            return;
        }

        this.showPage(WebPage.createBlankPage(), (Command2) null, (Command2) null);
        // The editor attaches to whichever state is on top of pageStack once the blank page is
        // shown.
        ItemMenu top = (ItemMenu) this.pageStack.peek();
        BookmarkScreen editor = new BookmarkScreen(this, top);
        if (!BookmarkScreen.loaded) {
            editor.init();
            BookmarkScreen.loaded = false;
        }
        top.subMenu = editor;

        editor.open(editorMode, title, address);
    }

    /**
     * Reloads the page through a new loader on the current state; locked states and null or
     * non-reloadable pages are ignored.
     */
    public final void attachItem(WebPage page) {
        ItemMenu browserState;
        if (!(browserState = this.currentState()).isLocked()) {
            if (page == null || !page.isReloadable()) {
                return;
            }

            ItemMenu.prepareReload(page);
            // Bit 2 and states 9 and 23 are cleared before the loader is created, so it starts
            // from the reset page.
            page.flags = StringUtil.clearBit(page.flags, 2);
            page.resetState(9);
            page.resetState(23);
            CardContext loader = new CardContext(this, browserState, page, page.address, 0, null, null, null, null, null,
                    page.getDocType(), null, 0);
            // The loader is set as the overlay before it is started.
            browserState.setOverlay(loader);
            loader.start();
        }
    }

    private void loadCurrentPage() {
        this.attachItem(this.currentState().getPage());
    }
}
