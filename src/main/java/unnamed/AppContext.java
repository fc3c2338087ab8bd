package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {
    private WebPage dockPage = null;
    private static Object keyboardState = null;
    private static boolean sharedFlag = false;
    /**
     * A sentinel for "no index"; it is distinct from the -1 used by selectedIndex.
     */
    public static int NO_INDEX = -99999;
    public int selectedIndex = -1;
    public Vector hitAreas = new Vector(3);
    public byte mode = 0;
    private int menuDepth = 0;
    public WebClient webClient = null;
    public Display display = null;
    public ItemMenu currentPage2 = null;
    private byte lastMode = -1;
    public byte state = -1;
    public Vector viewList = new Vector(4);
    public static byte fontSize = -1;
    private int scrollOffset = 0;
    public byte backgroundState;
    public static byte layoutMode = 0;
    public static int[] sizes = null;
    public static int[] cellBounds = null;
    public static byte dialogState = 0;
    public static byte phase = 0;
    public static byte orientation = 0;
    public static int backgroundColor = 16777215;
    private String baseUrl;
    public Menu popup = null;
    private Menu rootMenu = null;
    public Vector pageEntries = null;
    public byte[] buffer = null;
    private static boolean startupFlag = false;
    public static WebPage currentTab = null;
    public static String lastUrl = "";
    public Stack navStack = new Stack();
    private static long lastTick = 0;
    private static boolean tickPending = false;
    public Hashtable cache = null;
    public static Image[] icons = new Image[25];
    public int scrollX = 0;
    public int scrollY = 0;
    public int[] margins = new int[2];
    public short columnCount = 0;
    public static long lastClickTime = 0;
    private boolean dirtyFlag = false;
    public static boolean enabled = true;
    public static boolean enabled2 = true;
    public static boolean debugMode = false;
    public static long lastUpdate;
    private static long lastSync;
    public Command2 backButton;
    public Command2 cmdCancel;
    public Command2 backCommand;
    public Command2 forwardScreen;
    public Command2 cmdOpen;
    public Command2 cancelAction;
    public Command2 altHandler;
    public Command2 reserveCommand;
    public Command2 cmdRetry;
    public Command2 bottomBar;
    public Command2 closeButton;
    public Command2 cmdNext;
    public Command2 cmdPrev;
    private Command backCommand5;
    public Command2 closeCommand;
    public Command2 copyButton;
    public Command2 pasteButton;
    public Command2 printButton;
    public Command2 helpButton;
    public Command2 aboutButton;
    private Command cancelCommand;
    public Command cmdAccept;
    private Command openCommand;
    private Command closeCommand2;
    private Command closeCommand3;
    public Command backCommand2;
    public Command editCommand;
    public Command bookmarkCommand;
    public Command exitCommand;
    public Command homeCommand;
    public Command cmdPaste;
    public Command cmdCopy;
    private Command exitCommand2;
    public Command backCommand3;
    private Command backAltCommand;
    private Command cmdRefresh;
    public Command nextCommand;
    public Command backCommand4;
    public Command2 errorButton;
    public Command2 deferredHandler;
    /**
     * Grey steps of 51, which is 255/5, from black up to 204. Full white is not included.
     */
    public static final int[] GREY_LEVELS = {0, 51, 102, 153, 204};
    public BottomBar contentPanel;
    private boolean dirty;
    private int lastCommandIndex = 0;
    public byte inputState = 2;
    public int inputCounter = 0;
    public boolean isLoading = false;
    public boolean installPending = false;
    private int marginLeft = 0;
    private int marginTop = 0;
    private boolean autoScroll = true;
    private static byte MODE_NORMAL = 2;
    private static byte MODE_LIST = 4;
    private static byte MODE_GRID = 8;
    private static byte MODE_NONE = 0;
    private static Timer fadeTimer = null;
    private static int[] gestureBuffer = new int[4];
    private static char[][] charTables = null;
    private int animStep = 0;
    public SidebarParamStore inputHandler = null;
    public static byte navigationMode = 0;
    public static short lastCommand = -1;
    public static short currentKey = -1;
    public Stack pageStack = new Stack();
    public static int loadCount = 0;
    private static int heightStep = 0;
    public static String defaultUrl = "";
    public static String deviceId = "";
    public static String imei = "";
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
    public static String buildType = "release";
    public static String channelCode = null;
    private static String defaultBrandType = "GJ";
    public static String appChannel = "GJ";
    public static String brandMode = "WWW";
    private static String platformTag = "obua";
    public static String fullVersion = "9.0.0.260";
    public static short defaultLanguageCode = 1033;
    private static byte itemLimit = 20;
    public static boolean readyToPaint = true;
    private static String startPageUrl;
    private static String startPageSearchUrl;
    private static String nullPageUrl;
    public SearchPanel bookmarkPage;
    public MenuBar hintBar;
    public TopBar topBar;
    private ButtonWidget leftArrow;
    private ButtonWidget rightArrow;
    private ButtonWidget softKeyRight;
    private ButtonWidget downArrow;
    public BottomBar bottomBar2;
    private ButtonWidget scrollUpButton;
    private ButtonWidget downArrow2;
    public byte barPosition = 2;
    private byte menuStyle = 2;
    private boolean menuVisible = false;
    private static short barWidth;
    private short viewWidth;
    public short bottomHeight;
    private int contentX = 0;
    private int focusWidth = 0;
    public MenuBar headerBar;
    public static boolean pendingHelp;
    private byte appearance = 2;
    public short pageWidth;
    public short pageHeight;
    public MenuBar bottomBar3;
    private short savedSoftMode;
    public DeviceChecker dialog = null;
    private Menu pendingPopup = null;
    public Menu choiceList = null;
    private static int popupWidth;

    static {
        startPageUrl = "startpage";
        startPageSearchUrl = "startpage_search";
        nullPageUrl = "null";
        startPageUrl = new StringBuffer().append("http://command/command=").append(startPageUrl).toString();
        startPageSearchUrl = new StringBuffer().append("http://command/command=").append(startPageSearchUrl).toString();
        nullPageUrl = new StringBuffer().append("http://command/command=").append(nullPageUrl).toString();
        pendingHelp = false;
        popupWidth = 100;
    }

    public static boolean isFlagSet() {
        return StringUtil.hasFlag(phase, 2);
    }

    public AppContext(WebClient webClient) {
        this.webClient = webClient;
        // The client must not be null, because its display is read straight away.
        this.display = webClient.display;
        this.inputHandler = new SidebarParamStore(this);
    }

    public static void setSavedState(Object object) {
        AppContext.keyboardState = object;
    }

    private static Object getSavedState() {
        return AppContext.keyboardState;
    }

    private static byte getSavedByte() {
        byte by = -1;
        Object object = AppContext.getSavedState();
        // Any saved object that is not a Byte, including null, yields -1.
        if (object instanceof Byte) {
            by = (Byte) object;
        }
        return by;
    }

    public final void initCommands() {
        this.baseUrl = Strings.get(158);
        this.backButton = new Command2(Strings.get(323), (short) -89);
        this.cmdCancel = new Command2(Strings.get(323), (short) -89);
        this.backCommand = new Command2(Strings.get(330), (short) -1);
        this.forwardScreen = new Command2(Strings.get(44), (short) -1);
        new Command2(Strings.get(324), (short) -1);
        this.cancelAction = new Command2(Strings.get(324), (short) -88);
        this.cmdOpen = new Command2(Strings.get(331), (short) -1);
        this.altHandler = new Command2(Strings.get(324), (short) -1);
        this.reserveCommand = new Command2(Strings.get(325), (short) -1);
        this.cmdRetry = new Command2(Strings.get(327), (short) -1);
        this.bottomBar = new Command2(Strings.get(324), (short) -1);
        this.closeButton = new Command2(Strings.get(327), (short) 12);
        this.cmdNext = new Command2(Strings.get(338), (short) -1);
        new Command2(Strings.get(328), (short) -1);
        new Command2(Strings.get(324), (short) -1);
        this.cmdPrev = new Command2(Strings.get(333), (short) -84);
        // In MIDP Command types, 4 is OK, 3 is CANCEL and 2 is BACK. The last argument is the
        // priority, and lower numbers rank first.
        this.backCommand5 = new Command(Strings.get(328), 4, 1);
        this.copyButton = new Command2(Strings.get(328), (short) -1);
        this.closeCommand = new Command2(Strings.get(328), (short) -1);
        this.pasteButton = new Command2(Strings.get(328), (short) -1);
        this.printButton = new Command2(Strings.get(328), (short) -1);
        new Command2(Strings.get(328), (short) -1);
        this.helpButton = new Command2(Strings.get(289), (short) -1);
        this.aboutButton = new Command2(Strings.get(329), (short) -1);
        this.errorButton = new Command2(Strings.get(531), (short) -1);
        this.deferredHandler = new Command2(Strings.get(532), (short) -1);
        this.cancelCommand = new Command(Strings.get(328), 4, 1);
        this.cmdAccept = new Command(Strings.get(328), 4, 1);
        new Command(Strings.get(274), 4, 1);
        this.openCommand = new Command(Strings.get(328), 4, 1);
        this.closeCommand2 = new Command(Strings.get(328), 4, 1);
        this.closeCommand3 = new Command(Strings.get(328), 4, 1);
        this.backCommand2 = new Command(Strings.get(341), 4, 3);
        this.editCommand = new Command(Strings.get(477), 4, 3);
        this.bookmarkCommand = new Command(Strings.get(274), 4, 3);
        this.exitCommand = new Command(Strings.get(526), 4, 1);
        this.homeCommand = new Command(Strings.get(295), 4, 3);
        this.cmdPaste = new Command(Strings.get(339), 4, 3);
        this.cmdCopy = new Command(Strings.get(340), 4, 3);
        this.exitCommand2 = new Command(Strings.get(340), 3, 1);
        this.backCommand3 = new Command(Strings.get(324), 3, 99);
        this.backAltCommand = new Command(Strings.get(324), 4, 99);
        new Command(Strings.get(327), 2, 1);
        this.cmdRefresh = new Command(Strings.get(328), 4, 1);
        this.nextCommand = new Command(Strings.get(324), 3, 2);
        this.backCommand4 = new Command(Strings.get(328), 4, 2);
        // The native key mappings below are made only on touch screens. Other devices return here
        // with just the commands created.
        if (!DeviceInfo.isTouchScreen()) return;
        {
            NativeInput.getInstance().mapKey(42, Strings.get(9));
            NativeInput.getInstance().mapKey(-9, Strings.get(107));
        }
    }

    public final void initDisplay() {
        if (DeviceInfo.supportsFullScreen()) {
            this.setFullScreenMode(true);
        }
        // The listener and dirty mask are set before completeSetup, so commands and repaints
        // issued during setup are handled.
        this.setCommandListener(this);
        this.setDirtyMask(2359418);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (this.hasPointerEvents()) {
            deviceInfo.addFeature(1);
        }
        // MIDP reports at least two alpha levels, so two means only fully opaque or fully
        // transparent pixels can be drawn.
        if (this.display.numAlphaLevels() <= 2) {
            deviceInfo.addFeature(3);
        } else if (DeviceInfo.isLimited() && !DeviceInfo.isLimitOverridden()) {
            deviceInfo.addFeature(15);
        }
        if (!DeviceInfo.hasFullGraphics()) {
            deviceInfo.addFeature(15);
        }
        if (this.webClient.fullScreen && DeviceInfo.isTouchScreen()) {
            Config.touchMode = 1;
        }
        this.completeSetup();
    }

    public final void refresh() {
        this.layoutScreen(true);
    }

    private void layoutScreen(boolean full) {
        int width = WebClient.canvas.getWidth();
        this.viewWidth = (short) width;
        this.setViewMode(layoutMode == 0 ? 0 : 2);
        if (this.headerBar == null) {
            this.headerBar = new MenuBar(this, 1, 2);
        } else {
            this.headerBar.clear();
        }
        this.headerBar.addItem(4, (Object) Strings.get(36), 2);
        this.headerBar.addItem(3, (Object) Strings.get(274), 5);
        this.headerBar.setWidth(WebClient.canvas.getWidth());
        // The header is the font height plus 10 px, and 2 px more on touch screens. A 16 px font
        // gives 26, or 28 on touch.
        int headerHeight = StringUtil.fontHeight(fontSize) + 10;
        if (DeviceInfo.isTouchScreen()) {
            headerHeight += 2;
        }
        this.headerBar.setHeight(headerHeight);
        this.setIndex((layoutMode == 4 || layoutMode == 0) ? 0 : 2);
        if (full) {
            if (DeviceInfo.isTouchScreen()) {
                this.initSoftBar();
            } else {
                this.initLeftBar();
            }
            this.layoutBars();
        }
        this.pageWidth = (short) WebClient.canvas.getWidth();
        int height = WebClient.canvas.getHeight();
        // Outside full-screen mode the bottom bar's height is subtracted, so bottomBar3 must
        // already exist by then.
        if (!Config.fullScreenMode) {
            height -= this.bottomBar3.getHeight();
        }
        this.pageHeight = (short) height;
        ItemMenu menu = this.getCurrentPage();
        // Pending pages replace the current one. The current page is closed and the page for the
        // current state is sized in its place.
        if (this.hasPendingPages()) {
            menu.close();
            menu = this.getPage(this.state);
        }
        if (menu != null) {
            menu.setTop(this.getTotalHeight());
            // The page fills what is left below the bars, pageHeight minus the total bar height.
            menu.setHeight(this.pageHeight - this.getTotalHeight());
        }
        // The hint bar is rebuilt on every layout: touch screens get icon-only entries, and other
        // devices get labelled entries.
        if (DeviceInfo.isTouchScreen()) {
            this.hintBar = new MenuBar(this, 4, 9);
            this.hintBar.addEntry(98, null, 4);
            this.hintBar.addEntry(96, null, 13);
            this.hintBar.addEntry(90, null, -104);
            this.hintBar.addEntry(93, null, 45);
            if (Config.fullScreenMode) {
                this.hintBar.addEntry(102, null, 124);
            } else {
                this.hintBar.addEntry(97, null, 124);
            }
            this.hintBar.addEntry(99, null, 6);
            this.hintBar.addEntry(83, null, -100);
            this.hintBar.addEntry(84, null, 14);
            this.hintBar.addEntry(85, null, -127);
        } else {
            this.hintBar = new MenuBar(this, 2, 9);
            this.hintBar.addEntry(80, Strings.get(430), 102);
            this.hintBar.addEntry(81, Strings.get(434), 88);
            this.hintBar.addEntry(90, Strings.get(272), -104);
            this.hintBar.addEntry(93, Strings.get(297), 45);
            this.hintBar.addEntry(88, Strings.get(342), 1);
            this.hintBar.addEntry(79, Strings.get(351), 11);
            this.hintBar.addEntry(83, Strings.get(467), -100);
            this.hintBar.addEntry(84, Strings.get(468), 14);
            this.hintBar.addEntry(85, Strings.get(273), -127);
        }
        this.hintBar.setWidth(WebClient.canvas.getWidth() - 12);
        this.hintBar.setHeight(120);
        // A partial layout, used for a size change, only moves widgets that already exist.
        // Creating, adding and removing them happens only on a full layout.
        if (!full) {
            int screenWidth = WebClient.canvas.getWidth();
            int screenHeight = WebClient.canvas.getHeight();
            // Buttons are a sixth of the screen width, for example 40 px on a 240 px wide screen.
            int buttonSize = screenWidth / 6;
            if (this.topBar != null) {
                this.topBar.setBounds(0, 0, screenWidth, 3);
            }
            if (this.bottomBar2 != null) {
                this.bottomBar2.setBounds(0, 0, screenWidth, screenHeight);
            }
            if (this.leftArrow != null) {
                this.leftArrow.setBounds(2, screenHeight - 1 - buttonSize, buttonSize, buttonSize);
            }
            if (this.softKeyRight != null) {
                this.softKeyRight.setBounds(2, screenHeight - 1 - buttonSize, buttonSize, buttonSize);
            }
            if (this.rightArrow != null) {
                this.rightArrow.setBounds(screenWidth - 2 - buttonSize, screenHeight - 1 - buttonSize, buttonSize, buttonSize);
            }
            int buttonX = screenWidth - 2 - buttonSize;
            // The scroll buttons sit above and below mid-screen with a 12 px gap. For a 240x320
            // canvas the size is 40, the up button is at y = 160 - 6 - 40 - 20 = 94, and the down
            // button is at 94 + 12 + 40 = 146.
            int buttonY = (screenHeight >> 1) - 6 - buttonSize - (buttonSize >> 1);
            if (this.scrollUpButton != null) {
                this.scrollUpButton.setBounds(buttonX, buttonY, buttonSize, buttonSize);
            }
            if (this.downArrow2 != null) {
                this.downArrow2.setBounds(buttonX, buttonY + 12 + buttonSize, buttonSize, buttonSize);
            }
        } else {
            int screenWidth = WebClient.canvas.getWidth();
            int screenHeight = WebClient.canvas.getHeight();
            this.topBar = new TopBar();
            this.topBar.setBounds(0, 0, screenWidth, 3);
            this.topBar.color = Config.colors[18];
            this.layoutScrollbar();
            if (DeviceInfo.isTouchScreen()) {
                if (this.bottomBar2 == null) {
                    this.bottomBar2 = new BottomBar();
                    this.bottomBar2.setBounds(0, 0, screenWidth, screenHeight);
                    this.bottomBar2.layout();
                }
                final int baseColor = Config.colors[422];
                final int fillColor = StringUtil.withAlpha(baseColor, 671088640);
                final int borderColor = StringUtil.withAlpha(baseColor, 16777216);
                final int focusColor = StringUtil.withAlpha(Config.colors[418], 1677721600);
                final int buttonSize = screenWidth / 6;
                if (layoutMode == 1) {
                    this.leftArrow = this.createSoftkey(2, screenHeight - 1 - buttonSize, buttonSize, buttonSize, fillColor, focusColor, Strings.getImage(78), false);
                    // The right soft key gets the same bounds as the left arrow but is not added
                    // to the bar here.
                    this.softKeyRight = this.createSoftkey(2, screenHeight - 1 - buttonSize, buttonSize, buttonSize, fillColor, focusColor, Strings.getImage(82), false);
                    this.rightArrow = this.createSoftkey(screenWidth - 2 - buttonSize, screenHeight - 1 - buttonSize, buttonSize, buttonSize, fillColor, focusColor, Strings.getImage(87), false);
                    this.bottomBar2.add(this.leftArrow);
                    this.bottomBar2.add(this.rightArrow);
                } else {
                    this.bottomBar2.remove(this.leftArrow);
                    this.bottomBar2.remove(this.softKeyRight);
                    this.bottomBar2.remove(this.rightArrow);
                    this.leftArrow = null;
                    this.softKeyRight = null;
                    this.rightArrow = null;
                }
                final int buttonX = screenWidth - 2 - buttonSize;
                int buttonY = (screenHeight >> 1) - 6 - buttonSize - (buttonSize >> 1);
                if (Config.scrollButtonsMode == 1) {
                    if (this.scrollUpButton == null) {
                        this.scrollUpButton = this.createSoftkey(buttonX, buttonY, buttonSize, buttonSize, borderColor, focusColor, StringUtil.flipVertical(Strings.getImage(101)), true);
                        this.scrollUpButton.layout();
                    } else {
                        this.scrollUpButton.setBounds(buttonX, buttonY, buttonSize, buttonSize);
                    }
                    if (this.downArrow2 == null) {
                        this.downArrow2 = this.createSoftkey(buttonX, buttonY + 12 + buttonSize, buttonSize, buttonSize, borderColor, focusColor, Strings.getImage(101), true);
                        this.downArrow2.layout();
                    } else {
                        this.downArrow2.setBounds(buttonX, buttonY + 12 + buttonSize, buttonSize, buttonSize);
                    }
                    this.bottomBar2.add(this.scrollUpButton);
                    this.bottomBar2.add(this.downArrow2);
                } else {
                    this.bottomBar2.remove(this.scrollUpButton);
                    this.bottomBar2.remove(this.downArrow2);
                    this.scrollUpButton = null;
                    this.downArrow2 = null;
                }
            }
        }
        // The height step is a third of the screen above 220 px and half of it otherwise. For
        // example, 320 gives 106 and 200 gives 100.
        heightStep = (WebClient.canvas.getHeight() > 220) ? (WebClient.canvas.getHeight() / 3) : (WebClient.canvas.getHeight() >> 1);
        loadCount = this.pageHeight;
        this.dirty = true;
        if (DeviceInfo.isTouchScreen()) {
            NativeInput.getInstance().relayout();
        }
    }

    public final void initSession(boolean reload, boolean force) {
        // Every Throwable, including errors, is swallowed, so a failed session start leaves no
        // trace beyond the state already changed.
        try {
            Audio.getInstance().reset();
            // The /data resource is parsed once per run. Later sessions skip it until the loaded
            // mark is cleared.
            if (!SidebarParamStore.isDataLoaded()) {
                final byte[] data = StringUtil.readResource("/data", WebClient.midlet);
                DeviceInfo.getInstance();
                AppContext.channelCode = DeviceInfo.readValue("m_ch", data);
                DeviceInfo.getInstance();
                AppContext.appChannel = DeviceInfo.readValue("btype", data);
                DeviceInfo.getInstance();
                AppContext.brandMode = DeviceInfo.readValue("bmode", data);
                DeviceInfo.getInstance();
                final String bid = DeviceInfo.readValue("bid", data);
                if (bid != null) {
                    AppContext.buildId = bid;
                }
                // Each missing key falls back: btype to defaultBrandType, bmode to "WWW", and bid
                // keeps the built-in buildId. Only channelCode can be left null.
                if (AppContext.appChannel == null) {
                    AppContext.appChannel = AppContext.defaultBrandType;
                }
                if (AppContext.brandMode == null) {
                    AppContext.brandMode = "WWW";
                }
                SidebarParamStore.markDataLoaded();
            }
            final String appProperty = WebClient.midlet.getAppProperty(AppContext.platformTag);
            if (StringUtil.isNotEmpty(appProperty)) {
                try {
                    // If the property cannot be unscrambled or applied, the exception is ignored
                    // and the current device settings stay as they are.
                    final byte[] settings = StringUtil.unscramble(StringUtil.decodeChars(appProperty.toCharArray()));
                    DeviceInfo.getInstance().applySettings(new String(settings));
                } catch (Exception ex) {}
            }
            this.pageEntries = new Vector();
            this.setLoadMode(3);
            // The "ext:waiting" placeholder tab is created only once and is reused across
            // sessions.
            if (AppContext.currentTab == null) {
                AppContext.currentTab = WebPage.create();
                AppContext.currentTab.hideZone(9);
                AppContext.currentTab.setKind(1);
                AppContext.currentTab.setUrl("ext:waiting");
                AppContext.currentTab.prepare();
                AppContext.currentTab.freeze();
                AppContext.currentTab.complete();
                AppContext.currentTab.markLoaded();
            }
            this.setDirtyMask(2359418);
            StringUtil.bindScreen(this, force);
            DeviceChecker.check();
            boolean languageChanged = false;
            final String property = StringUtil.getSystemProperty("microedition.locale");
            if (StringUtil.isNotEmpty(Config.forcedLanguage)) {
                Strings.loadLanguage(Config.forcedLanguage);
                languageChanged = true;
            } else if (Config.languageLocked || StringUtil.sameText(property, Config.language)) {
                if (!SidebarParamStore.lastVersion.equals(AppContext.fullVersion)) {
                    languageChanged = true;
                }
            } else {
                Config.language = property;
                Strings.loadLanguage(property);
                languageChanged = true;
            }
            if (languageChanged) {
                final BookmarkEntry bookmarkEntry;
                // When the language changes, the cached "uc_resource" data is dropped so that it
                // is fetched again in the new language.
                if ((bookmarkEntry = (BookmarkEntry) this.getResourceStore().resources.get("uc_resource")) != null) {
                    bookmarkEntry.data = null;
                }
            }
            // This runs after any language load, so a blank language ends up as "en-US" whichever
            // branch was taken.
            if (StringUtil.isEmpty(Config.language)) {
                Config.language = "en-US";
            }
            // This path returns before the prefetch and before setLoadMode(99). It is taken on a
            // reload, a language change, a forced update, or fewer than two cached resources, and
            // only while the controller status is not -1.
            if ((reload || languageChanged || Config.forceUpdate || this.getResourceStore().resources.size() < 2) && this.webClient != null && this.webClient.controller.status != -1) {
                this.inputHandler.markDefaultUsExpired();
                this.inputHandler.updateIfNeeded(true, true);
                return;
            }
            if (DeviceInfo.shouldPrefetch()) {
                final CardContext cardContext;
                (cardContext = new CardContext(null)).task = 7;
                cardContext.start();
            }
            this.inputHandler.refreshSafe(false);
            this.setLoadMode(99);
        } catch (Throwable t) {}
    }

    public static boolean isRtl() {
        // A case-sensitive substring match on the locale: "ar-sa" or "fa" count as right-to-left,
        // "en-us" does not, and an empty locale is never right-to-left.
        final String[] array = {"ar", "fa", "hi"};
        boolean b = false;
        if (StringUtil.isNotEmpty(AppContext.locale)) {
            for (int i = 0; i < array.length; ++i) {
                if (AppContext.locale.indexOf(array[i]) != -1) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    public final void showNotify() {
        try {
            // Errors while restoring the display are swallowed, but the input state has already
            // been reset to 2 by then.
            this.inputState = 2;
            this.restoreDisplay();
            this.setDirtyMask(2359418);
        } catch (Throwable t) {}
    }

    public final void sizeChanged(int width, int height) {
        // The layout counter is reset before a partial re-layout. Cached icons are cleared
        // afterwards so they are drawn again at the new size.
        CardContext.layoutCounter = 0;
        this.layoutScreen(false);
        this.clearIconCache();
        this.markDirty(2359418);
    }

    /**
     * Does nothing while the client or its controller is missing, so calls made before startup are
     * lost rather than queued.
     */
    public final void setLoadMode(int mode) {
        if (this.webClient != null && this.webClient.controller != null) {
            this.webClient.controller.setLoadMode(mode);
        }
    }

    public final void setLoader(CardContext loader) {
        if (this.webClient != null && this.webClient.controller != null) {
            this.webClient.controller.loader = loader;
        }
    }

    public final void setNavMode(byte navMode) {
        if (this.webClient != null && this.webClient.controller != null) {
            this.webClient.controller.navMode = navMode;
        }
    }

    public final ItemMenu createPanel(WebPage page) {
        return this.addPage((byte) 2, page, (byte) 1);
    }

    public final void buildDock() {
        try {
            if (this.pageEntries == null) {
                this.pageEntries = new Vector();
            } else {
                // A dock that already holds three or more entries is kept as it is. A smaller,
                // partial one is cleared and built again from scratch.
                if (this.pageEntries.size() >= 3) {
                    return;
                }
                this.pageEntries.removeAllElements();
            }
            this.popup = null;
            this.popup = new Menu(-124);
            final Image navImage = Strings.getImage(9);
            final String navKey = "ext:lp:lp_navi";
            final WebPage navPage = WebPage.create();
            navPage.docFlags |= 4;
            this.buildNavMenu(navPage);
            final Object[] array = { navKey, navImage, navPage };
            // Every dock entry has the shape {key String, icon Image, WebPage}, and sortDock reads
            // element 0 as the key.
            this.pageEntries.addElement(array);
            // Each popup item's tag is the index of the entry just added: 0 for navigation, 1 for
            // downloads, 2 for favourites. The tags are stored as bytes, so they only work while
            // there are fewer than 128 entries.
            this.popup.addTextItem(Strings.get(271), (byte) (this.pageEntries.size() - 1));
            final Image downloadImage = Strings.getImage(77);
            final WebPage downloadsPage;
            (downloadsPage = WebPage.create()).setUrl("ext:lp:lp_dw_manager");
            downloadsPage.docFlags |= 4;
            downloadsPage.hideZone(9);
            this.getCurrentPage();
            final BaseScreen downloadView = new DownloadPage(this, (byte) 0);
            this.lastMode = 0;
            downloadView.bind(downloadsPage);
            downloadsPage.attachView(downloadView);
            final Object[] array2 = { "ext:lp:lp_dw_manager", downloadImage, downloadsPage };
            this.pageEntries.addElement(array2);
            this.popup.addTextItem(Strings.get(297), (byte) (this.pageEntries.size() - 1));
            final Image favorImage = Strings.getImage(10);
            final String key = "ext:lp:lp_favor";
            final WebPage favorPage;
            (favorPage = WebPage.create()).docFlags |= 4;
            final BookmarkScreen bookmarkScreen;
            (bookmarkScreen = new BookmarkScreen(this, null, 4)).openRoot(favorPage);
            favorPage.attachView(bookmarkScreen);
            final Object[] array3;
            array3 = new Object[] { key, favorImage, favorPage };
            this.pageEntries.addElement(array3);
            this.popup.addTextItem(Strings.get(1), (byte) (this.pageEntries.size() - 1));
            // Any exception above is swallowed. The dock can then keep only the entries added
            // before the failure, and the popup stays in step with them.
            this.sortDock();
        } catch (Exception ex) {}
    }

    public final void sortDock() {
        // Rebuilds only when there is no order buffer yet or its length differs from the entry
        // count. The buffer is padded to at least five slots, so with three entries its length
        // stays five and the rebuild runs on every call.
        if (this.buffer == null || this.buffer.length != this.pageEntries.size()) {
            // navigation first, favourites second, the rest after them
            final Vector pageEntries = new Vector();
            for (int i = 0; i < this.pageEntries.size(); ++i) {
                final Object[] array = (Object[]) this.pageEntries.elementAt(i);
                final String s = (String) array[0];
                if ("ext:lp:lp_navi".equals(s)) {
                    pageEntries.insertElementAt(array, 0);
                } else if ("ext:lp:lp_favor".equals(s)) {
                    // Index 1 is only valid once the navigation entry sits at index 0, so the
                    // navigation entry must come before the favourites entry in the input;
                    // otherwise insertElementAt throws on a vector that is still empty.
                    pageEntries.insertElementAt(array, 1);
                } else {
                    pageEntries.addElement(array);
                }
            }
            this.pageEntries = pageEntries;
            // The dock page holds the same Vector, so it must be repointed after the list is
            // replaced, or it keeps showing the old order.
            if (this.dockPage != null) {
                this.dockPage.dockEntries = this.pageEntries;
            }
            // The order buffer holds the identity order 0, 1, 2, ... and is never shorter than
            // five bytes. With three entries it becomes {0, 1, 2, 3, 4}.
            this.buffer = new byte[Math.max(this.pageEntries.size(), 5)];
            for (int j = 0; j < this.buffer.length; ++j) {
                this.buffer[j] = (byte) j;
            }
        }
    }

}
