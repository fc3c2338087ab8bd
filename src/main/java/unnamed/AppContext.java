package unnamed;

import cn.uc.application.app.WebClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {
    private WebPage currentPage = null;
    private static Object keyboardState = null;
    private static boolean busy2 = false;
    /**
     * A sentinel for "no index"; it is distinct from the -1 used by selectedIndex.
     */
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
    public static byte defaultStyle = -1;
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
    private Menu footerBar = null;
    public Vector pageEntries = null;
    public byte[] buffer = null;
    private static boolean autoRefreshStarted = false;
    public static WebPage currentTab = null;
    public static String lastUrl = "";
    public Stack navStack = new Stack();
    private static long startTime = 0;
    private static boolean busy = false;
    public Hashtable cache = null;
    public static Image[] images = new Image[25];
    public int scrollX = 0;
    public int scrollY = 0;
    public int[] scrollPosition = new int[2];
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
    public Command2 selectCommand;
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
    public Command cancelCommand;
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
    private static byte toastState = 0;
    private static Timer fadeTimer = null;
    private static int[] gestureBuffer = new int[4];
    private static char[][] hintLines = null;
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
    public SearchPanel textInput;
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
    private boolean exiting = false;
    // Command id of the soft key that hides a page
    private static final int EVENT_HIDE_PAGE = 24;
    // Margin taken off the height of a message page
    private static final int INITIAL_PAGE_HEIGHT_PADDING = 5;
    // Upper bound for the height of a pushed page
    public static int maxHeight = 0;

    private static int minHeight = 0;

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
        return StringUtil.hasFlag(touchFlags, 2);
    }

    public AppContext(WebClient webClient) {
        this.webClient = webClient;
        // The client must not be null, because its display is read straight away.
        this.display = webClient.display;
        this.inputHandler = new SidebarParamStore(this);
    }

    public static void setPendingAction(Object object) {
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
        this.selectCommand = new Command2(Strings.get(330), (short) -1);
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
        // The same commands under the names the pages and the text entry use.
        this.optionsCommand = this.backButton;
        this.menuCommand = this.cmdCancel;
        this.backCommand = new Command2(Strings.get(327), (short) -1);
        this.okCommand = new Command2(Strings.get(328), (short) -1);
        this.moreCommand = new Command2(Strings.get(185), (short) -1);
        this.stopCommand = new Command2(Strings.get(324), (short) -1);
        this.applyCommand = new Command2(Strings.get(328), (short) -1);
        this.detailsCommand = new Command2(Strings.get(294), (short) -1);
        this.historyCommand = new Command2(Strings.get(341), (short) -1);
        this.toggleCommand = new Command2(Strings.get(434), (short) -1);
        this.acceptCommand = new Command2(Strings.get(137), (short) -1);
        this.declineCommand = new Command2(Strings.get(138), (short) -1);
        this.tabsCommand = new Command2(Strings.get(433), (short) -1);
        this.toolbarCommand = new Command2(Strings.get(467), (short) -1);
        this.toolsCommand = new Command2(Strings.get(471), (short) -1);
        this.dialogCommand = this.cancelAction;
        this.softkeyItem = this.backCommand;
        this.goCommand = this.editCommand;
        this.hintCommand = this.backCommand2;
        this.urlModeCommand = this.bookmarkCommand;
        this.optionCommand = this.cmdCopy;
        this.inputCommand = this.cmdCopy;
        this.selector = Popups.getInstance();
        this.elementRenderer = this.inputHandler;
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
        this.invalidate(2359418);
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
        this.onEnter();
    }

    public final void refresh() {
        this.layoutScreen(true);
    }

    private void layoutScreen(boolean full) {
        int width = WebClient.appContext.getWidth();
        this.viewWidth = (short) width;
        this.screenWidth = width;
        this.screenHeight = WebClient.appContext.getHeight();
        this.setViewMode(layoutMode == 0 ? 0 : 2);
        if (this.headerBar == null) {
            this.headerBar = new MenuBar(this, 1, 2);
            this.statusBar = this.headerBar;
        } else {
            this.headerBar.clear();
        }
        // the address entry opens the address box (event 45), the search entry the search box (event 47)
        this.headerBar.addEntry(4, (Object) Strings.get(36), 45);
        this.headerBar.addEntry(3, (Object) Strings.get(274), 47);
        this.headerBar.setWidth(WebClient.appContext.getWidth());
        // The header is the font height plus 10 px, and 2 px more on touch screens. A 16 px font
        // gives 26, or 28 on touch.
        int headerHeight = StringUtil.fontHeight(defaultStyle) + 10;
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
        this.pageWidth = (short) WebClient.appContext.getWidth();
        int height = WebClient.appContext.getHeight();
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
            this.detachPage(menu, true);
            menu = this.getPage(this.state);
        }
        if (menu != null) {
            menu.setY(this.getTotalHeight());
            // The page fills what is left below the bars, pageHeight minus the total bar height.
            menu.setHeight(this.pageHeight - this.getTotalHeight());
        }
        // The hint bar is rebuilt on every layout: touch screens get icon-only entries, and other
        // devices get labelled entries.
        if (DeviceInfo.isTouchScreen()) {
            this.hintBar = new MenuBar(this, 4, 9);
            this.scrollBar = this.hintBar;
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
            this.scrollBar = this.hintBar;
            this.hintBar.addEntry(80, Strings.get(430), 102);
            this.hintBar.addEntry(81, Strings.get(434), 88);
            this.hintBar.addEntry(90, Strings.get(272), -104);
            this.hintBar.addEntry(93, Strings.get(36), 45);
            this.hintBar.addEntry(88, Strings.get(342), 1);
            this.hintBar.addEntry(79, Strings.get(351), 11);
            this.hintBar.addEntry(83, Strings.get(467), -100);
            this.hintBar.addEntry(84, Strings.get(468), 14);
            this.hintBar.addEntry(85, Strings.get(273), -127);
        }
        this.hintBar.setWidth(WebClient.appContext.getWidth() - 12);
        this.hintBar.setHeight(120);
        // A partial layout, used for a size change, only moves widgets that already exist.
        // Creating, adding and removing them happens only on a full layout.
        if (!full) {
            int screenWidth = WebClient.appContext.getWidth();
            int screenHeight = WebClient.appContext.getHeight();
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
            int screenWidth = WebClient.appContext.getWidth();
            int screenHeight = WebClient.appContext.getHeight();
            this.topBar = new TopBar();
            this.topBar.setBounds(0, 0, screenWidth, 3);
            this.topBar.color = Config.colors[18];
            this.track = this.topBar;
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
                    this.leftArrow = this.buildBottomButton(2, screenHeight - 1 - buttonSize, buttonSize, buttonSize, fillColor, focusColor, Strings.getImage(78), false);
                    // The right soft key gets the same bounds as the left arrow but is not added
                    // to the bar here.
                    this.softKeyRight = this.buildBottomButton(2, screenHeight - 1 - buttonSize, buttonSize, buttonSize, fillColor, focusColor, Strings.getImage(82), false);
                    this.rightArrow = this.buildBottomButton(screenWidth - 2 - buttonSize, screenHeight - 1 - buttonSize, buttonSize, buttonSize, fillColor, focusColor, Strings.getImage(87), false);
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
                        this.scrollUpButton = this.buildBottomButton(buttonX, buttonY, buttonSize, buttonSize, borderColor, focusColor, StringUtil.flipVertical(Strings.getImage(101)), true);
                        this.scrollUpButton.layout();
                    } else {
                        this.scrollUpButton.setBounds(buttonX, buttonY, buttonSize, buttonSize);
                    }
                    if (this.downArrow2 == null) {
                        this.downArrow2 = this.buildBottomButton(buttonX, buttonY + 12 + buttonSize, buttonSize, buttonSize, borderColor, focusColor, Strings.getImage(101), true);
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
        heightStep = (WebClient.appContext.getHeight() > 220) ? (WebClient.appContext.getHeight() / 3) : (WebClient.appContext.getHeight() >> 1);
        loadCount = this.pageHeight;
        // The same two bounds under the names pushPage and bindItem read: a pushed page's least and largest height.
        minHeight = heightStep;
        maxHeight = loadCount;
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
                    final byte[] settings = StringUtil.unscramble(StringUtil.decode(appProperty.toCharArray()));
                    DeviceInfo.getInstance().applySettings(new String(settings));
                } catch (Exception ex) {}
            }
            this.pageEntries = new Vector();
            this.buildDock();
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
            this.invalidate(2359418);
            StringUtil.bindScreen(this, force);
            DeviceChecker.check();
            boolean languageChanged = false;
            final String property = StringUtil.getProperty("microedition.locale");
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
                if ((bookmarkEntry = (BookmarkEntry) this.getSidebar().resources.get("uc_resource")) != null) {
                    bookmarkEntry.value = null;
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
            if ((reload || languageChanged || Config.forceUpdate || this.getSidebar().resources.size() < 2) && this.webClient != null && this.webClient.controller.status != -1) {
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
        final String[] array = {"ar", "fa"};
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
            this.invalidate(2359418);
        } catch (Throwable t) {}
    }

    public final void sizeChanged(int width, int height) {
        // The layout counter is reset before a partial re-layout. Cached icons are cleared
        // afterwards so they are drawn again at the new size.
        CardContext.layoutCounter = 0;
        this.layoutScreen(false);
        this.clearIconCache();
        this.invalidate(2359418);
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
            navPage.hideZone(9); // kept as the other two: the start page shows it, and opened in a tab it outlives the tab's history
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
            downloadView.initPage(downloadsPage);
            downloadsPage.attachView(downloadView);
            final Object[] array2 = { "ext:lp:lp_dw_manager", downloadImage, downloadsPage };
            this.pageEntries.addElement(array2);
            this.popup.addTextItem(Strings.get(297), (byte) (this.pageEntries.size() - 1));
            final Image favorImage = Strings.getImage(10);
            final String key = "ext:lp:lp_favor";
            final WebPage favorPage;
            (favorPage = WebPage.create()).docFlags |= 4;
            favorPage.hideZone(9); // kept, as addTab keeps a page it puts in the dock: opened in a tab, it outlives the tab's history
            final BookmarkScreen bookmarkScreen;
            (bookmarkScreen = new BookmarkScreen(this, null, 4)).initPage(favorPage);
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
            if (this.currentPage != null) {
                this.currentPage.messages = this.currentPage.historyList = this.pageEntries;
            }
            // The order buffer holds the identity order 0, 1, 2, ... and is never shorter than
            // five bytes. With three entries it becomes {0, 1, 2, 3, 4}.
            this.buffer = new byte[Math.max(this.pageEntries.size(), 5)];
            for (int j = 0; j < this.buffer.length; ++j) {
                this.buffer[j] = (byte) j;
            }
        }
    }

    /**
     * Holds the open tabs in history, with state as the index of the selected one. Whenever an overlay
     * is on pageStack, the current page is the top overlay rather than the selected tab.
     */

   /**
    * Created once and then reused. pendingFlags is cleared on every call, so each caller gets the
    * start page with no pending flags.
    */
   public final WebPage getStartPage() {
      if (this.currentPage == null) {
         this.currentPage = null;
         this.currentPage = WebPage.create(2, 4);
         this.currentPage.hideZone(9);
         this.currentPage.setUrl("ext:startpage");
         this.currentPage.historyList = this.pageEntries;
         this.currentPage.docFlags = 1;
      }

      this.currentPage.pendingFlags = 0;
      return this.currentPage;
   }

   /**
    * Only the first entry keyed "ext:lp:lp_favor" that has a page is considered. The search stops
    * there whether or not that page has a view.
    */
   public final void refreshFavorites(boolean reload) {
      int count = this.pageEntries.size();
      String favoritesKey = "ext:lp:lp_favor";

      for (int index = 0; index < count; index++) {
         Object[] entry;
         if (favoritesKey.equals((String) (entry = (Object[]) this.pageEntries.elementAt(index))[0]) && entry[2] != null) {
            WebPage page;
            if ((page = (WebPage) entry[2]).pageView != null) {
               BookmarkScreen screen = (BookmarkScreen) page.pageView;
               if (reload) {
                  BookmarkScreen.reloadBookmarks();
               }

               screen.openHome();
               return;
            }
            break;
         }
      }
   }

   /**
    * Entries in pageEntries are arrays with the key at [0] and the page at [2]. Returns the index
    * of the first entry with that key, or -1 when none matches or page is null.
    */
   public final int addTab(String key, WebPage page) {
      if (page == null) {
         return -1;
      } else {
         Object[] found = null;
         int foundIndex = -1;
         int count = this.pageEntries.size();

         int index;
         Object[] entry;
         for (index = 0; index < count; index++) {
            if (key.equals((String) (entry = (Object[]) this.pageEntries.elementAt(index))[0])) {
               found = entry;
               foundIndex = index;
               break;
            }
         }

         // The stored page is replaced only when one is already stored and differs; the old one is
         // reinitialised first. An entry whose slot is empty stays empty.
         if (found != null && found[2] != null && page != found[2]) {
            ((WebPage) found[2]).reinit();
            found[2] = null;
            found[2] = page;
            page.hideZone(9);
         }

         return foundIndex;
      }
   }

   private void buildMainMenu() {
      Menu menu = new Menu(1);
      if (!DeviceInfo.isTouch()) {
         addMenuItems(menu, new int[]{6});
      }

      addMenuItems(menu, new int[]{42, 35, 38, 44, 40, 101});
      this.showPopupFor(menu, (WebPage) null);
      invalidate(2359418);
   }

   private void layoutPages(boolean showNotice) {
      if (this.footerBar == null) {
         this.footerBar = new Menu(4);
         addMenuItems(this.footerBar, new int[]{23, 24, 25});
         this.footerBar.hasAlign = true;
      }

      this.footerBar.font = defaultStyle;
      this.footerBar.layout();
      int count = this.history.size();
      int width = this.viewWidth;
      int total;
      int parts;
      // Example: width 244 with 3 tabs gives total 720, parts 12 and step 60. The selected tab
      // then gets focusWidth 240 - 2*60 = 120 and starts at state*60+2. parts is never below 2, so
      // the division holds for any count.
      if (count == 2) {
         total = width - 4;
         parts = 2;
      } else {
         total = (width - 4) * 3;
         parts = count * 3 + 3;
      }

      int step = total / parts;
      this.focusWidth = width - 4 - step * (count - 1);
      this.contentX = 0 + this.state * step + 2;
      int align = 0;
      int pageCount = this.history.size();
      int x = this.contentX + 2;
      // pages in the right half get the menu centred or right-aligned under them
      if (this.state >= pageCount / 2) {
         // With an odd count, the middle tab centres the menu on the screen. Other right-half tabs
         // align it to their own right edge.
         if (pageCount % 2 == 1 && this.state == pageCount / 2) {
            x = (this.viewWidth - this.footerBar.width) / 2;
            align = 1;
         } else {
            x = this.contentX + this.focusWidth - this.footerBar.width;
            align = 2;
         }
      }

      this.footerBar.textAlign = (byte) align;
      this.showPopup(this.footerBar, x, 0 + this.bottomHeight + 2);
      // Shown only while the stored counter is zero or below, so the notice appears once.
      if (showNotice && Config.noticeShown <= 0) {
         showAlert(Strings.get(566), (Displayable) null);
         ++Config.noticeShown;
      }

      invalidate(2359418);
   }

   /**
    * Ids without a case are skipped silently. Items appear in the order itemIds gives. Ids 32 and
    * 63 both add the same settings submenu.
    */
   private static void addMenuItems(Menu menu, int[] itemIds) {
      if (menu == null) {
         return;
      }

      for (int index = 0; index < itemIds.length; index++) {
         switch (itemIds[index]) {
            case 5:
               addBookmarkItems(menu);
               break;
            case 6:
               menu.addTextItem(Strings.get(433), 6);
               break;
            case 7:
               menu.addTextItem(Strings.get(314), 7);
               break;
            case 13:
               menu.addTextItem(Strings.get(293), 13);
               break;
            case 23:
               menu.addTextItem(Strings.get(289), 23);
               break;
            case 24:
               menu.addTextItem(Strings.get(309), 24);
               break;
            case 25:
               menu.addTextItem(Strings.get(307), 25);
               break;
            case 28:
               menu.addTextItem(Strings.get(290), 28);
               break;
            case 30:
               Menu subMenu;
               (subMenu = menu.addSubMenu(Strings.get(553), 0)).addItem(Strings.get(321), 89);
               subMenu.addItem(Strings.get(296), 91);
               break;
            case 32:
            case 63:
               Menu settingsMenu = menu.addSubMenu(Strings.get(403), -1);
               settingsMenu.addTextItem(Strings.get(404), -12);
               settingsMenu.addTextItem(Strings.get(552), -13);
               settingsMenu.addTextItem(Strings.get(315), 63);
               break;
            case 33:
               menu.addTextItem(Strings.get(73), 33);
               break;
            case 35:
               menu.addTextItem(Strings.get(299), 35);
               break;
            case 36:
               menu.addTextItem(Strings.get(300), 36);
               break;
            case 38:
               menu.addTextItem(Strings.get(68), 38);
               break;
            case 40:
               (subMenu = menu.addSubMenu(Strings.get(471), 40)).addItem(Strings.get(63), 41);
               subMenu.addItem(Strings.get(305), 81);
               break;
            case 42:
               menu.addTextItem(Strings.get(isAutoMode() ? 558 : 557), 42);
               break;
            case 44:
               menu.addTextItem(Strings.get(651), 44);
               break;
            case 47:
               (subMenu = menu.addSubMenu(Strings.get(280), -1)).addTextItem(Strings.get(274), 47);
               subMenu.addTextItem(Strings.get(304), 48);
               break;
            case 54:
               menu.addTextItem(Strings.get(575), 54);
               break;
            case 60:
               // On devices without colour, this id adds nothing.
               if (DeviceInfo.isColor()) {
                  (subMenu = menu.addSubMenu(Strings.get(308), -1)).addTextItem(Strings.get(39), 61);
                  subMenu.addTextItem(Strings.get(304), 48);
               }
               break;
            case 64:
               menu.addTextItem(Strings.get(631), 64);
               break;
            case 82:
               menu.addTextItem(Strings.get(290), 82);
               break;
            case 83:
               menu.addTextItem(Strings.get(316), 83);
               break;
            case 84:
               menu.addTextItem(Strings.get(317), 84);
               break;
            case 85:
               menu.addTextItem(Strings.get(318), 85);
               break;
            case 86:
               menu.addTextItem(Strings.get(320), 86);
               break;
            case 87:
               menu.addTextItem(Strings.get(319), 87);
               break;
            case 95:
               menu.addTextItem(Strings.get(322), 95);
               break;
            case 99:
               menu.addTextItem(Strings.get(431), 99);
               break;
            case 101:
               menu.addTextItem(Strings.get(56), 101);
         }
      }
   }

   public static void addBookmarkItems(Menu menu) {
      // Any exception stops filling silently, which can leave a partly filled submenu.
      try {
         SidebarParamStore store;
         Vector pages;
         // Share pages are arrays with a title at [0] and an icon at [2]. With none, only item 5
         // is added, directly to menu and not inside a submenu.
         if ((pages = (store = WebClient.appContext.getSidebar()).sharePages) == null || pages.size() == 0) {
            menu.addTextItem(Strings.get(631), 5);
            return;
         }

         Menu subMenu;
         subMenu = menu.addSubMenu(Strings.get(274), 0);
         int current;
         // the current page is listed first
         if ((current = store.getCurrentIndex()) >= 0) {
            addPageItem(pages, subMenu, current);
         }

         // The current index was listed first, so it is skipped here to avoid listing it twice.
         for (int index = 0; index < pages.size(); index++) {
            if (current != index) {
               addPageItem(pages, subMenu, index);
            }
         }

         subMenu.addTextItem(Strings.get(631), 5);
      } catch (Exception e) {
      }
   }

   private static void addPageItem(Vector pages, Menu menu, int index) {
      Object[] entry;
      menu.addItemWithIcon((String) (entry = (Object[]) pages.elementAt(index))[0], 51, (Image) entry[2]);
   }

   private final void syncState() {
      // backgroundState is raised only when the platform key changes after it was first set. The
      // first assignment from -1 does not raise it.
      if (defaultStyle != StringUtil.platform) {
         if (defaultStyle != -1) {
            this.backgroundState = 1;
         }

         defaultStyle = StringUtil.platform;
         defaultFont = defaultStyle;
      }

      this.scrollOffset = StringUtil.fontSize;
      barWidth = (short) (StringUtil.charWidth(defaultStyle) + 5);
      // Touch devices map to 1 with small icons and 4 without; other devices map to 2 and 0.
      // relayout reserves the bottom bar's height only for 0 and 4.
      layoutMode = (byte) (DeviceInfo.isTouch() ? (Config.useSmallIcons ? 1 : 4) : (Config.useSmallIcons ? 2 : 0));
   }

   public final void markDirty() {
      this.dirty = true;
   }

   private void relayout(boolean force) {
      // Skipped unless a change was marked or force is set. The flag is cleared before laying out,
      // so a markDirty made during layout still takes effect on the next call.
      if (!this.dirty && !force) {
         return;
      }

      this.dirty = false;
      int headerY = 0;
      // With the bar at position 0, the header sits below bottomHeight instead of at the top.
      if (this.barPosition == 0) {
         headerY = 0 + this.bottomHeight;
      }

      if (this.headerBar.stateFlag == 0) {
         if (this.headerBar.stateFlag == 0) {
            this.headerBar.update();
         }

         this.headerBar.setX(0);
         this.headerBar.setY(headerY);
      }

      if (this.bottomBar3.stateFlag == 0) {
         this.bottomBar3.update();
         this.bottomBar3.setX(0);
         this.bottomBar3.setY(WebClient.appContext.getHeight() - this.bottomBar3.getHeight());
      }

      if (this.hintBar.stateFlag == 0) {
         MenuBar bar;
         int base;
         int offset;
         if (DeviceInfo.isTouch()) {
            this.hintBar.setX(6);
            bar = this.hintBar;
            base = this.bottomBar3.getWidth();
            offset = 3 + this.hintBar.getHeight();
         } else {
            this.hintBar.setX(6);
            bar = this.hintBar;
            base = this.bottomBar3.getWidth() - this.hintBar.getHeight();
            offset = 3;
         }

         bar.setY(base - offset);
         this.hintBar.update();
      }

      int height = WebClient.appContext.getHeight();
      // Only layout modes 0 and 4 leave room for the bottom bar. In modes 1 and 2 the page spans
      // the full canvas height.
      if (this.bottomBar3.stateFlag == 0 && (layoutMode == 0 || layoutMode == 4)) {
         height -= this.bottomBar3.getHeight();
      }

      this.pageHeight = (short) height;
      ItemMenu page;
      if ((page = this.getCurrentPage()) != null) {
         page.setWidth(Math.min(this.pageWidth, page.width));
         page.layout();
      }

      if (hasPendingPages()) {
         ItemMenu overlay = (ItemMenu) this.pageStack.peek();
         int x;
         // Kind 1 overlays are centred on touch devices and otherwise placed 4 pixels above the
         // bottom bar. Other overlays sit at 0.
         if (overlay.kind == 1) {
            overlay.setLeft(4);
            if (DeviceInfo.isTouch()) {
               x = (this.getHeight() - overlay.height) / 2;
            } else {
               x = this.getHeight() - overlay.height - this.bottomBar3.getHeight() - 4;
            }
         } else {
            overlay.setLeft(0);
            x = 0;
         }

         overlay.setX(x);
         overlay.layout();
      }

      if (isTransitioning() && KeyCodes.getInstance().item != null) {
         KeyCodes keyCodes;
         (keyCodes = KeyCodes.getInstance()).item.setLeft(6);
         keyCodes.item.setX(keyCodes.owner.bottomBar3.getWidth() - keyCodes.item.height - 3);
         keyCodes.item.layout();
      }
   }

   public final ItemMenu createTab() {
      return this.addPage((byte) 1, (WebPage) null, (byte) 0);
   }

   private ItemMenu addPage(byte source, WebPage page, byte flags) {
      this.getCurrentPage();
      int count;
      ItemMenu tab;
      // At most 8 tabs. Flag 4 lets the call continue past the limit. Source 2 hits the limit
      // silently; other sources show a message with the limit appended.
      if ((count = this.history.size()) >= 8 && !StringUtil.hasFlag(flags, 4)) {
         if (source != 2) {
            String message = Strings.get(99) + 8;
            String[] lines;
            showChoicesTitled((String) null, lines = new String[]{message});
         }

         return null;
      } else {
         int target = count;
         // with flag 4 the last tab is reused once the limit is reached
         if (count >= 8 && StringUtil.hasFlag(flags, 4)) {
            tab = (ItemMenu) this.history.elementAt(count - 1);
            this.selectPage(target = count - 1);
         } else {
            tab = new ItemMenu(this);
            // Any other source leaves the new tab empty.
            switch (source) {
               case 0:
               case 3:
                  tab.addItem(currentTab);
                  break;
               case 1:
                  tab.addItem(this.getStartPage());
                  break;
               case 2:
                  tab.addItem(page);
            }

            this.history.insertElementAt(tab, count);
         }

         // Flag 1 adds the tab without switching to it.
         if (!StringUtil.hasFlag(flags, 1)) {
            this.selectPage(target);
         }

         return tab;
      }
   }

   public final void insertPage(ItemMenu tab) {
      int count = this.history.size();
      this.history.insertElementAt(tab, count);
      this.selectPage(count);
   }

   private ItemMenu createPageForUrl(String url) {
      ItemMenu tab = this.addPage((byte) 0, currentTab, (byte) 0);
      // at the limit of 8 tabs addPage tells so and makes none: nothing is loaded
      if (tab == null) {
         return null;
      }
      // kind 1 marks text recognised as a URL. Anything else, including null, loads with kind 0.
      int kind = 0;
      if (url != null && StringUtil.isUrl(url)) {
         kind = 1;
      }

      this.loadRequest(url, kind, 11, tab);
      return tab;
   }

   public final ItemMenu createBlankPage() {
      return this.addPage((byte) 0, (WebPage) null, (byte) 1);
   }

   private void handleLinkClick(byte flags) {
      ItemMenu tab;
      if ((tab = this.getCurrentPage()) == null) {
         return;
      }

      WebPage page;
      if ((page = tab.getCurrentItem()) != null) {
         byte[] bytes;
         // Only select-type tags open a new tab. Tag 14 without a valid string returns before a
         // tab is made. If openInPage declines and the tag is not 60, the new tab stays as added.
         if ((bytes = page.getCursorBytes()) != null && WebPage.isSelectTag(bytes[0])) {
            if (bytes[0] == 14 && !StringUtil.isValid(LayoutNode.readString(bytes, WebPage.emptyBytes3, 0))) {
               return;
            }

            ItemMenu newTab;
            if ((newTab = this.addPage((byte) 0, (WebPage) null, flags)) == null) {
               return;
            }

            if (!page.nodeStore.openControl(newTab, bytes)) {
               if (bytes[0] == 60) {
                  String url = (String) this.inputHandler.resolveItem(false, page, bytes, (ItemMenu) null)[1];
                  int kind = 0;
                  if (url != null && StringUtil.isUrl(url)) {
                     kind = 1;
                  }

                  this.loadRequest(url, kind, 10, newTab);
               }
            }
         }
      }
   }

   public final void refreshLayout() {
      this.detachPage(this.getCurrentPage(), true);
      // the page below shows its own soft keys again
      this.updateSoftkeys();
   }

   /** Leaves a screen shown over the tab (the pushed page on top), as its back key does; a dialog open over it, or a tab, is left alone. */
   public final void back() {
      if (hasPendingPages() && !isTransitioning()) {
         this.refreshLayout();
      }
   }

   public final void removePageAt(int index) {
      // The last remaining tab is never removed.
      if (index >= 0 && index < this.history.size() && this.history.size() != 1) {
         this.detachPage((ItemMenu) this.history.elementAt(index), true);
      }
   }

   private void removePage(ItemMenu tab) {
      this.detachPage(tab, true);
   }

   public final void detachPage(ItemMenu tab, boolean select) {
      // pop runs whenever tab is anywhere on pageStack, and it takes the top entry. The dialog
      // state and history lock are reset only when that entry is of kind 1.
      if (hasPendingPages() && this.pageStack.contains(tab) && ((ItemMenu) this.pageStack.pop()).kind == 1) {
         dialogState = 0;
         busy2 = false;
      }

      int index;
      if ((index = this.history.indexOf(tab)) != -1) {
         // A lone tab is kept and not disposed.
         if (this.history.size() < 2) {
            return;
         }

         this.history.removeElementAt(index);
         // Keeps state on the same tab when an earlier one is removed, and clamps it when the
         // selected tab was last.
         if (index < this.state) {
            this.activeMenuIndex = --this.state;
         } else if (this.state >= this.history.size()) {
            this.state = (byte) (this.history.size() - 1);
            this.activeMenuIndex = this.state;
         }
      }

      // currentPage2 is never disposed here. lastMode becomes 1 only if it had already been set.
      if (tab == this.currentPage2) {
         if (this.lastMode != -1) {
            this.lastMode = 1;
         }
      } else if (tab != null) {
         tab.dispose();
      }

      if (select) {
         this.selectPage(this.state);
      }
   }

   private void closeOtherPages() {
      if (this.history.size() <= 1) {
         return;
      }

      // Walking down from the end, removing a tab above state leaves state unchanged. Removing one
      // below moves state down with its tab, so the selected tab is the one left. Example: with
      // state 2 of 4, removing 3, 1 and 0 leaves state 0.
      for (int index = this.history.size() - 1; index >= 0; --index) {
         if (index != this.state) {
            this.removePageAt(index);
         }
      }
   }

   private void openNewTab() {
      ItemMenu tab;
      // The new start-page tab is selected before the others are closed, so it ends up as the only
      // tab.
      if (!this.getCurrentPage().isActive()) {
         this.refreshLayout();
      }

      (tab = new ItemMenu(this)).addItem(this.getStartPage());
      int count = this.history.size();
      this.history.insertElementAt(tab, count);
      this.selectPage(count);
      this.closeOtherPages();
   }

   public final ItemMenu getCurrentPage() {
      return hasPendingPages() ? (ItemMenu) this.pageStack.peek() : this.getPage(this.state);
   }

   public final ItemMenu getPage(int index) {
      return index >= 0 && index < this.history.size() ? (ItemMenu) this.history.elementAt(index) : null;
   }

   private void selectNextPage() {
      this.selectPage(this.findTabIndex(1));
   }

   private void selectPreviousPage() {
      this.selectPage(this.findTabIndex(-1));
   }

   public final void selectPage(int index) {
      // Indices outside the list are ignored.
      if (index >= 0 && index <= this.history.size() - 1) {
         this.state = (byte) index;
         this.activeMenuIndex = this.state;
         this.dirty = true;
         this.getCurrentPage().updateLayout();
         // the tab shown takes the soft keys of its own page
         this.updateSoftkeys();
         if (this.history.size() > 1) {
            // The image cache is cleared only when more than one tab exists.
            ImageLoader.releaseImages();
         }
      }
   }

   public final void performCopyAction(int action) {
      String text = null;
      WebPage page = this.getCurrentPage().getCurrentItem();

      try {
         // Action 1 falls back from link text, to title, to the page URL.
         switch (action) {
            case 0:
               text = page.getTextValue();
               break;
            case 1:
               if (!StringUtil.isValid(text = page.getLinkText())) {
                  text = page.getTitleText();
               }

               if (StringUtil.isEmpty(text)) {
                  text = page.url;
               }
               break;
            case 2:
            case 3:
            default:
               break;
            case 4:
               text = TextSelector.getInstance().getSelectedText();
               break;
            case 5:
               String entered = TextEntry.getInstance().getText();
               String suggestion;
               if ((suggestion = TextEntry.getInstance().suggestion) == null) {
                  suggestion = "";
               }

               text = entered + suggestion;
         }

         if ((action == 2 || action == 3) && text != null && text.length() <= 2048) {
            AppContext context = this;
            if (StringUtil.isEmpty(text)) {
               context.showAlert(Strings.get(66), context);
               return;
            }

            // The box capacity comes from the text length plus 1024, as limited by the device.
            int maxSize = DeviceInfo.getInstance().clampLength(text.length() + 1024);
            TextBox box;
            (box = new TextBox(Strings.get(68), text, maxSize, 0)).addCommand(new Command2(Strings.get(69), (short) 607));
            box.addCommand(new Command2(Strings.get(72), (short) 608, 3, 3));
            box.setCommandListener(context);
            context.display.setCurrent(box);
            return;
         }

         // Text from action 1 that passes both isHttp and isSafe is not stored. It ends at the
         // alert below, the same alert a thrown error gives.
         if (action != 1 || !StringUtil.isWebUrl(text) || !StringUtil.isSafe(text)) {
            this.addToHistory(text, this);
            return;
         }
      } catch (Throwable e) {
         this.showAlert(Strings.get(66), this);
         return;
      }

      this.showAlert(Strings.get(66), this);
   }

   private void addToHistory(String text, Displayable displayable) {
      if (StringUtil.isEmpty(text)) {
         showAlert(Strings.get(66), displayable);
         return;
      }

      // The length excludes the selector's charCount. On large screens, a single entry over 2048
      // is refused.
      int length = text.length() - TextSelector.getInstance().charCount;
      if (DeviceInfo.isLargeScreen() && length > 2048) {
         showAlert(Strings.get(121), displayable);
         return;
      }

      // All stored entries, measured in their toUtf8 form, plus the new one must stay within 5000.
      // The newest entry goes to index 0.
      if (totalHistoryLength(Config.historyEntries) + length > 5000) {
         showAlert(Strings.get(380), displayable);
         return;
      }

      Config.historyEntries.insertElementAt(text, 0);
      showAlert(Strings.get(120), displayable);
   }

   private static int totalHistoryLength(Vector entries) {
      int total = 0;
      int count = entries.size();

      for (int index = 0; index < count; index++) {
         total += StringUtil.toUtf8((String) entries.elementAt(index)).length;
      }

      return total;
   }

   /**
    * Room left under the same 5000 limit that addToHistory checks against.
    */
   public static int remainingHistoryChars() {
      return 5000 - totalHistoryLength(Config.historyEntries);
   }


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
            if ((page = this.getCurrentPage()) == null) {
                return;
            }
            // In touch phase the touch layer paints the whole frame. The finally block still runs
            // finishFrame.
            if (StringUtil.hasFlag(AppContext.touchFlags, 2)) {
                TouchInput.getInstance().paint(painter);
                return;
            }
            if (!AppContext.hasPendingPages()) {
                if (flags != 0) {
                    final ItemMenu activePage = this.getCurrentPage();
                    // Clip and origin are saved and restored around the page paint, so the later
                    // layers still draw relative to the caller's origin.
                    painter.pushClip();
                    painter.clip(0, 0, (int) this.pageWidth, (int) this.pageHeight);
                    final int originX = painter.offsetX;
                    final int originY = painter.offsetY;
                    painter.setTranslation(0, 0);
                    activePage.paint(painter, flags);
                    painter.setTranslation(originX, originY);
                    painter.popClip();
                    // Time in ms spent up to the end of the page paint. Values above 32767 wrap
                    // when cast to short.
                    this.columnCount = (short) (System.currentTimeMillis() - AppContext.lastSync);
                }
                dimmed = page.dimmed;
                this.paintItems(painter);
                this.forwardToBars(painter);
            }
            if (AppContext.hasPendingPages()) {
                if (page.displayMode == 1) {
                    flags = 2359418;
                    this.paintItems(painter);
                    this.forwardToBars(painter);
                    if (page.toolbar != null) {
                        page.toolbar.layout();
                        page.toolbar.paint(painter, 112);
                    }
                    this.applyPageState(painter);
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
                    SuggestionList.drawScrollTrack(painter, 0, this.getWidth(), height, false);
                    AppContext.busy2 = true;
                }
                page.paint(painter, flags);
            }
            SuggestionList.getInstance().paint(painter, dimmed);
            if (this.textInput != null) {
                this.textInput.paint(painter);
            }
            TextEntry.getInstance().paint(painter);
            if (this.dialog != null) {
                this.dialog.paint(painter);
            }
            // The soft bar is skipped only when an overlay is up on a full-screen device.
            if (!AppContext.isOverlayMode() || !DeviceInfo.isFullScreen()) {
                this.applyPageState(painter);
            }
            final ItemMenu activePage = this.getCurrentPage();
            // the on-screen buttons are not painted over a question's buttons
            if (this.bottomBar2 != null && activePage != null && !AppContext.isTransitioning()) {
                if (StringUtil.hasFlag(flags, 64)) {
                    this.bottomBar2.paint(painter);
                } else {
                    final WebPage webPage = activePage.getCurrentItem();
                    for (int index = 0; index < this.bottomBar2.size(); index++) {
                        final BottomBar item = this.bottomBar2.get(index);
                        final int offsetX = WebPage.getOriginX() + webPage.scrollX;
                        final int offsetY = WebPage.getOriginY() + webPage.scrollY;
                        Vector regions;
                        // Repaint the item only inside the dirty regions it overlaps
                        if ((regions = this.findHitRegions(item.bounds[0] + offsetX, item.bounds[1] + offsetY,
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
            painter.save();
            painter.setFont(AppContext.defaultStyle);
            Menu menu = this.getPopup();
            if (menu != null) {
                if (menu.open) {
                    menu.paint(painter);
                }
            }
            if (this.choiceList != null) {
                if (this.choiceList.open) {
                    this.choiceList.paint(painter);
                }
            }
            painter.restore();
            // The dialog is painted after the menus with a 1 px border just outside its view.
            if (AppContext.isDialogShown()) {
                final KeyCodes state = KeyCodes.getInstance();
                state.view.paint(painter, 2359418);
                painter.setColor(StringUtil.toColor(Config.palette[324]));
                painter.drawRect(state.view.x - 1, state.view.y - 1, state.view.width + 2, state.view.height + 2, 1);
                painter.setColor(StringUtil.toColor(Config.palette[428]));
                painter.drawLine(state.view.x + 1, state.view.y, state.view.x + state.view.width - 2, state.view.y);
                painter.restore();
            }
            // MODE_NONE holds the current hint mode: 0 for none, or 2, 4 or 8. The finally block
            // moves the mode on even if drawing throws. 4 shows once and then becomes 2. 8 shows
            // once and then clears the hint. 2 queues a HintTask after 4000 ms when fadeTimer is
            // set.
            if (AppContext.toastState != 0) {
                final byte hintMode = AppContext.toastState;
                try {
                    final int left = AppContext.gestureBuffer[0];
                    int top = this.animStep;
                    // In MODE_NORMAL the box stays at the top. Other modes offset it by animStep.
                    if (hintMode == AppContext.MODE_NORMAL) {
                        top = 0;
                    }
                    painter.save();
                    painter.pushClip();
                    final int[] palette = Config.palette;
                    // The clip reaches 5 px below the box to leave room for the shadow drawn after
                    // the text.
                    painter.clip(AppContext.gestureBuffer[0], AppContext.gestureBuffer[1],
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
                            painter.drawString(new String(AppContext.hintLines[line]), left + 2,
                                top, AppContext.gestureBuffer[2] - 4, lineHeight + 2, 1, 2, "...", false, 1);
                            top += lineHeight + 2;
                        }
                    } else {
                        painter.drawString(new String(AppContext.hintLines[0]), left + 2, top,
                            AppContext.gestureBuffer[2] - 4, lineHeight + 2, 2, 2, "...", false, 1);
                    }
                    this.drawTiled(painter, left, boxTop, AppContext.gestureBuffer[2],
                        AppContext.gestureBuffer[3] + 1);
                    painter.restore();
                    painter.popClip();
                } catch (Exception e) {
                } finally {
                    // Any mode other than MODE_NORMAL marks the screen dirty, so the next frame
                    // paints the next hint state.
                    if (hintMode != AppContext.MODE_NORMAL) {
                        this.invalidate(2359418);
                    }
                    if (hintMode == AppContext.MODE_LIST) {
                        this.animStep = 0;
                        AppContext.toastState = AppContext.MODE_NORMAL;
                    }
                    if (hintMode == AppContext.MODE_GRID) {
                        AppContext.toastState = 0;
                        this.cancelToast();
                        AppContext.hintLines = null;
                    }
                    if (hintMode == AppContext.MODE_NORMAL && AppContext.fadeTimer != null) {
                        AppContext.fadeTimer.schedule(new TimerJob(1, this), 4000L);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            this.ensureMemory(131072);
        } catch (Throwable e) {
        } finally {
            this.paintTime = (int) (System.currentTimeMillis() - AppContext.lastSync);
            AppContext.lastRepaintTime = System.currentTimeMillis();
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
                if (TextEntry.isDialogMode()) {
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

    public final boolean isRepeatPending() {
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
        this.dispatchKey(this.gameKey(keyCode), 2);
    }

    public final void onKeyRepeated(final int keyCode) {
        this.dispatchKey(this.gameKey(keyCode), 1);
    }

    private void dispatchKey(int keyCode, final int action) {
        if (action == 0) {
            AppContext.NO_INDEX = keyCode;
            lastKey = lastKeyCode = pressedCommand = NO_INDEX;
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
                        this.invalidate(8);
                    }
                }
            }
            // Each hint is cleared and the settings saved before the alert is shown, so it appears
            // only once.
            if (DeviceChecker.showFirstHint && !TextEntry.isDialogMode()) {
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
                        this.showChoicesTitled((String) null, new String[] { message });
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
            // The release of a FIRE held into a long press is the long press's own: the menu it opened picks no row by it.
            if (action == 2 && keyCode == 8 && AppContext.longPressFired) {
                TouchInput.getInstance().handleEvent(null, 2);
                this.finishKey(keyCode, action);
                return;
            }
            // While the open-windows list is shown, every key goes to it and ends here.
            if (AppContext.isDialogShown()) {
                KeyCodes.getInstance().handleKey(keyCode, action);
                this.finishKey(keyCode, action);
                return;
            }
            if (this.consumeKey(keyCode, action)) {
                this.finishKey(keyCode, action);
                return;
            }
            // A non-soft key goes to the active DeviceChecker dialog unless menu mode is on.
            if (this.isHelpShown() && !AppContext.isLoading()) {
                if (!KeyCodes.isSoftKey(keyCode)) {
                    this.dialog.handleKey(keyCode, action);
                    this.finishKey(keyCode, action);
                    return;
                }
            }
            // A release goes to a capturing TextEntry only if it matches the key recorded in
            // NO_INDEX at press time. finishKey resets NO_INDEX to -99999 on release.
            if (TextEntry.getInstance().active && (action == 0 || (action == 2 && AppContext.NO_INDEX == keyCode))) {
                this.scrollTo(keyCode, action);
                TextEntry.getInstance().handleKey(keyCode, action);
                this.finishKey(keyCode, action);
                return;
            }
            int translatedKey = keyCode;
            if (!TextEntry.isDialogMode()) {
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
                    if (!AppContext.isLoading()) {
                        // Only these keys may auto-repeat
                        if (TextEntry.isDialogMode() || repeatKey != -2001 && repeatKey != -2035 && repeatKey != -2005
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
                    this.invalidate(2359418);
                } else {
                    this.scrollTo(keyCode, 1);
                }
            } else if (action == 2) {
                this.scrollTo(keyCode, 2);
                // Key -11 is passed to the page on release only, with action 1.
                if (keyCode == -11) {
                    this.getCurrentPage().dispatchKey(keyCode, 1, new int[] { 0 });
                }
                if (keyCode == 8 || KeyCodes.isSoftKey(keyCode)) {
                    // Releasing key 8 during touch phase cancels the touch and skips finishKey.
                    if (keyCode == 8 && StringUtil.hasFlag(AppContext.touchFlags, 2)) {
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
            this.ensureMemory(131072);
        }
    }

    public final void onKeyPressed(final int keyCode) {
        this.dispatchKey(this.gameKey(keyCode), 0);
    }

    /**
     * The handlers below the canvas hooks work on game actions for the arrows and fire (UP 1, LEFT
     * 2, RIGHT 5, DOWN 6, FIRE 8, as menus, pages and the soft bar test them); soft keys, digits,
     * '*', '#' and other keys stay as the phone sends them.
     */
    private int gameKey(int keyCode) {
        if (keyCode >= 0 || KeyCodes.isSoftKey(keyCode)) {
            return keyCode;
        }
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE ? action : keyCode;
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
                        this.invalidate(8);
                    }
                }
            }
            AppContext.NO_INDEX = -99999;
            lastKey = lastKeyCode = pressedCommand = NO_INDEX;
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
            final ItemMenu page = this.getCurrentPage();
            if (page == null) {
                return false;
            }
            final WebPage webPage = page.getCurrentItem();
            if (webPage == null) {
                return false;
            }
            if (page.subMenu != null) {
                return page.subMenu.handleKey(keyCode, action);
            }
            if (webPage != null && webPage.hasFocusHandler()) {
                return webPage.focusHandler.handleKey(keyCode, action);
            }
            // Menus see the key only in menu mode, and not while hintBar has state 2 with mode 0.
            if (AppContext.isLoading() && (this.hintBar.state != 2 || this.hintBar.mode != 0)) {
                final Menu menu = this.getPopup();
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
        final ItemMenu page = this.getCurrentPage();
        // TextSelector gets first chance. In full-screen mode only the page sees the key.
        if (TextSelector.getInstance().handleKey(page, action, keyCode)) {
            return;
        }
        if (AppContext.hasPendingPages()) {
            page.dispatchKey(keyCode, action, result);
            return;
        }
        this.handleMainKey(keyCode, action, result);
        // Flag 4 in result[0] lets the key fall through the handler chain in this order: global,
        // soft key, then page. If the page sets it again, the soft key and global handlers get a
        // second pass.
        if (!StringUtil.hasFlag(result[0], 4)) {
            this.handleKeyPress(keyCode, action, result);
            if (!StringUtil.hasFlag(result[0], 4)) {
                if (this.hintBar.mode == 0) {
                    // On QWERTY devices letters are passed through unmapped
                    if (DeviceChecker.isQwerty() && rawKeyCode >= 97 && rawKeyCode <= 122) {
                        keyCode = rawKeyCode;
                    }
                    if (this.hintBar.state == 2) {
                        this.hintBar.handleKey(keyCode, action, result);
                    }
                    page.handleKey(keyCode, action, page.getCurrentItem());
                } else {
                    page.dispatchKey(keyCode, action, result);
                }
                if (StringUtil.hasFlag(result[0], 4)) {
                    this.handleKeyPress(keyCode, action, result);
                }
            }
            if (StringUtil.hasFlag(result[0], 4)) {
                this.handleMainKey(keyCode, action, result);
            }
        }
    }

    static {
        AppContext.busy2 = false;
        // -99999 means no key is held.
        AppContext.NO_INDEX = -99999;
        lastKey = lastKeyCode = pressedCommand = NO_INDEX;
        AppContext.defaultStyle = -1;
        defaultFont = defaultStyle;
        AppContext.layoutMode = 0;
        AppContext.dialogState = 0;
        AppContext.phase = 0;
        AppContext.orientation = 0;
        AppContext.currentTab = null;
        AppContext.images = new Image[25];
        AppContext.icons = AppContext.imageCache = AppContext.cachedImages = AppContext.images;
        AppContext.lastClickTime = 0L;
        AppContext.enabled = true;
        AppContext.debugMode = false;
        AppContext.lastSync = 0L;
        // The hint modes are distinct bits. MODE_NONE 0 means no hint is shown.
        AppContext.MODE_NORMAL = 2;
        AppContext.MODE_LIST = 4;
        AppContext.MODE_GRID = 8;
        AppContext.toastState = 0;
        AppContext.fadeTimer = null;
        AppContext.gestureBuffer = new int[4];
        AppContext.hintLines = null;
        AppContext.lastCommand = -1;
        AppContext.readyToPaint = true;
    }


    /**
     * CommandListener 回调
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Each Command2 case returns from inside the switch, so Command2 commands never reach the
        // plain-command handlers below. If this block throws, showHome2 runs and the command then
        // still goes through the second block.
        try {
            // The text box's OK and Back commands are the shared soft-key commands.
            if (displayable instanceof TextBox && command == this.okCommand) {
                command = this.cmdAccept;
            } else if (displayable instanceof TextBox && command == this.backCommand) {
                command = this.backCommand3;
            }
            // An unlabeled screen command on a list screen stands for that screen's own command
            if (command.getLabel().length() == 0
                    && command.getCommandType() == Command.SCREEN
                    && displayable instanceof ListScreen
                    && ((ListScreen) displayable).mode != 2) {
                command = ((ListScreen) displayable).defaultCommand;
            }
            // Non-Command2 commands skip the switch and are matched by identity against the fields
            // below.
            if (command instanceof Command2) {
                Command2 cmd = (Command2) command;
                switch (cmd.id) {

                    case 600: {
                        int idx = ((List) displayable).getSelectedIndex();
                        if (idx == -1) {
                            display.setCurrent((Displayable) navStack.pop());
                            return;
                        }
                        String selected = (String) Config.savedPhrases.elementAt(idx);
                        // The screen under the phrase list is popped before any branch. Every path
                        // from here must either show it or push it back, or the navigation stack
                        // loses an entry.
                        Displayable nextDisplay = (Displayable) navStack.pop();

                        // In this mode the phrase goes to the in-page text entry rather than to a
                        // MIDP screen, and the flag is cleared after one use.
                        if (isLoading) {
                            if (TextEntry.isDialogMode()) {
                                TextEntry.getInstance().insertText(selected);
                                TextEntry.getInstance().refreshState();
                            } else {
                                appendText(selected);
                            }
                            display.setCurrent(nextDisplay);
                            isLoading = false;
                            return;
                        }
                        // Insert the phrase into the text input we came from
                        try {
                            if (nextDisplay instanceof TextBox) {
                                TextBox tb = (TextBox) nextDisplay;
                                // The free room is the maximum size minus the current length. For
                                // example, with a maximum of 100 and 95 characters already
                                // entered, only 5 characters fit, so a longer phrase is refused.
                                if (selected.length() > tb.getMaxSize() - tb.size()) {
                                    showAlert(Strings.get(122), (Displayable) null);
                                    // Pushes the text box back so that the phrase list still sits
                                    // on top of it, because the pop above already removed it.
                                    navStack.push(tb);
                                    return;
                                }
                                try {
                                    tb.insert(selected, tb.getCaretPosition());
                                } catch (Exception midpE2) {
                                    // Fall back to appending
                                    tb.setString(new StringBuffer().append(tb.getString())
                                            .append(selected).toString());
                                }
                            } else if (nextDisplay instanceof Form) {
                                // Insert into the form's first TextField
                                Form f = (Form) nextDisplay;
                                // Only the first TextField in the form gets the phrase. The break
                                // after a successful insert stops the search.
                                for (int ck = 0; ck < f.size(); ck++) {
                                    Item item = f.get(ck);
                                    if (item instanceof TextField) {
                                        TextField tf = (TextField) item;
                                        if (selected.length() > tf.getMaxSize() - tf.size()) {
                                            showAlert(Strings.get(122), (Displayable) null);
                                            navStack.push(f);
                                            return;
                                        }
                                        try {
                                            tf.insert(selected, tf.getCaretPosition());
                                        } catch (Exception tfE) {
                                            tf.setString(new StringBuffer().append(tf.getString())
                                                    .append(selected).toString());
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception midpE) {
                            showHome2();
                            return;
                        }
                        display.setCurrent(nextDisplay);
                        return;
                    }

                    case 601: {
                        int idx = ((List) displayable).getSelectedIndex();
                        if (idx != -1) {
                            // The Vector and the List are deleted at the same index, so list
                            // positions keep matching savedPhrases entries.
                            Config.savedPhrases.removeElementAt(idx);
                            ((List) displayable).delete(idx);
                        }
                        return;
                    }

                    case 602:
                        if (!Config.savedPhrases.isEmpty()) {
                            // The list is pushed before the confirm dialog so that the cmdRefresh
                            // handler can pop it again after clearing the phrases.
                            navStack.push((List) displayable);
                            StringUtil.showConfirm(display, Strings.get(134), displayable, 0, 0, cmdRefresh);
                        }
                        return;

                    case 603:
                        display.setCurrent((Displayable) navStack.pop());
                        return;

                    case 604: {
                        int idx = ((List) displayable).getSelectedIndex();
                        if (idx == -1) {
                            showAlert(Strings.get(67), (Displayable) null);
                            return;
                        }
                        // The phrase list is pushed here so that cases 605 and 606 can pop it back
                        // when editing ends.
                        navStack.push(displayable);
                        String label = (String) Config.savedPhrases.elementAt(idx);
                        // The editor asks for the phrase length plus 512 as its size. A
                        // 20-character phrase asks for 532, and maxTextSize returns the size to
                        // use.
                        int maxEditLen = DeviceInfo.getInstance().clampLength(label.length() + 512);
                        // The title "[n]" carries the edited index to case 605. For index 3 the
                        // title is "[3]".
                        final TextBox tb = new TextBox(
                                new StringBuffer().append("[").append(idx)
                                        .append("]").toString(),
                                label, maxEditLen, TextField.ANY);
                        tb.addCommand(new Command2(Strings.get(69), (short) 605));
                        tb.addCommand(new Command2(Strings.get(72), (short) 606, 3, 3));
                        tb.setCommandListener(this);
                        display.setCurrent(tb);
                        return;
                    }

                    case 605: {
                        final TextBox tb = (TextBox) displayable;
                        final String title = tb.getTitle();
                        String newValue = tb.getString();
                        // The title holds the edited index as "[n]"
                        final int index = Integer.parseInt(title.substring(1,
                                title.length() - 1));
                        // This pops the phrase list that case 604 pushed. The title parse above
                        // recovers the index; for "[3]", substring(1, 2) gives "3".
                        final List dlg = (List) navStack.pop();
                        // Saving empty text deletes the entry. It is removed from both the Vector
                        // and the List at the same index.
                        if (StringUtil.isEmpty(newValue)) {
                            Config.savedPhrases.removeElementAt(index);
                            dlg.delete(index);
                        } else {
                            Config.savedPhrases.setElementAt(newValue, index);
                            // Only the list label is cut to 100 characters. savedPhrases keeps the
                            // full text.
                            if (newValue.length() > 100) {
                                newValue = newValue.substring(0, 100);
                            }
                            dlg.set(index, newValue, null);
                        }
                        display.setCurrent(dlg);
                        return;
                    }

                    case 606:
                        display.setCurrent((List) navStack.pop());
                        return;

                    case 607:
                        addToHistory(((TextBox) displayable).getString(), this);
                        return;

                    case 608:
                        showHome2();
                        return;

                    case 700: {
                        int idx = ((List) displayable).getSelectedIndex();
                        if (idx != -1) {
                            String text = (String) Config.urlHistory.elementAt(idx);
                            // The screen under the history list must be a TextBox. With no
                            // selection nothing is popped and the list stays shown.
                            TextBox tb = (TextBox) navStack.pop();
                            tb.setString(text);
                            display.setCurrent(tb);
                        }
                        return;
                    }

                    case 800: {
                        final TextBox sub = (TextBox) displayable;
                        final String number = sub.getString();
                        if (number != null && number.length() != 0) {
                            showHome2();
                            // A non-empty number is opened as a "tel:" URL. For example, 12345
                            // becomes "tel:12345". Empty input only restores the previous screen.
                            tryPlatformRequest(new StringBuffer().append("tel:").append(number).toString());
                            return;
                        }
                        showHome2();
                        return;
                    }

                    case 900: {
                        int idx = ((List) displayable).getSelectedIndex();
                        if (idx != -1) {
                            String text = (String) Config.searchHistory.elementAt(idx);
                            // The screen under the search-history list must be a TextBox. With no
                            // selection nothing is popped.
                            TextBox tb = (TextBox) navStack.pop();
                            tb.setString(text);
                            display.setCurrent(tb);
                        }
                        return;
                    }

                    default:
                        return;
                }
            }
        } catch (Exception e) {
            showHome2();
        }

        try {
            if (displayable instanceof TextBox) {
                TextBox quickInput = (TextBox) displayable;
                String input = quickInput.getString();

                // Blank or whitespace-only input skips the URL entry and the popup close, but the
                // home screen is still shown.
                if (command == backCommand5) {
                    if (input != null && input.trim().length() > 0) {
                        SuggestionList.getInstance().submit(input, 0);
                        closeMenus();
                    }
                    showHome2();
                    return;
                }

                if (command == cancelCommand) {
                    getCurrentPage().getCurrentItem().submitInput(input.toCharArray());
                    showHome2();
                } else if (command == cmdAccept) {
                    if (TextEntry.isDialogMode()) {
                        if (TextEntry.getInstance().mode == 3) {
                            TextEntry.getInstance().suggestion = "";
                        }
                        TextEntry.getInstance().setText(input);
                    } else if (TextEntry.getInstance().mode == 2) {
                        if (TextEntry.searchMode) {
                            SuggestionList.getInstance().show(true, (byte) 0, input);
                        } else {
                            SuggestionList.getInstance().submit(input, 0);
                        }
                    } else if (TextEntry.getInstance().mode == 3) {
                        SuggestionList.getInstance().show(true, (byte) 1, input);
                    } else if (TextEntry.getInstance().mode == 0) {
                        appendText(input);
                    } else if (TextEntry.getInstance().mode == 1 && textInput != null) {
                        textInput.activate(true, input);
                    }
                    showHome2();
                } else if (command == editCommand) {
                    // Empty input shows an alert and keeps the text box open, because it returns
                    // before showHome2.
                    if (StringUtil.isEmpty(input)) {
                        showAlert(Strings.get(554), (Displayable) null);
                        return;
                    }
                    if (TextEntry.getInstance().mode == 2) {
                        if (TextEntry.isDialogMode()) {
                            SuggestionList.getInstance().close();
                        }
                        SuggestionList.getInstance().submit(input, 0);
                    }
                    showHome2();
                } else if (command == bookmarkCommand) {
                    if (StringUtil.isEmpty(input)) {
                        showAlert(Strings.get(556), (Displayable) null);
                        return;
                    }
                    if (TextEntry.isDialogMode() && TextEntry.getInstance().mode == 3) {
                        SuggestionList.getInstance().close();
                    }
                    openUrl(input);
                    showHome2();
                } else if (command != backCommand3 && command != backAltCommand) {
                    // Clears the text box and leaves it on screen. No screen change happens here.
                    if (command == cmdPaste) {
                        quickInput.setString("");
                    } else if (command != cmdCopy && command != exitCommand2) {
                        // The current text box is pushed before the list is opened, so the list
                        // can return to it by popping.
                        if (command == backCommand2) {
                            navStack.push(this.display.getCurrent());
                            if (TextEntry.getInstance().mode == 2) {
                                showBookmarkList();
                            } else if (TextEntry.getInstance().mode == 3) {
                                showHistoryList();
                            }
                        } else if (command == homeCommand) {
                            // Password input is never passed on
                            addToHistory((quickInput.getConstraints() & TextField.PASSWORD) != 0
                                    ? "" : quickInput.getString(), (Displayable) null);
                        } else if (command == exitCommand) {
                            TextEntry.getInstance().reset();
                            showHome2();
                            getCurrentPage().getCurrentItem().navigator.reset();
                        }
                    } else {
                        // Both cmdCopy and exitCommand2 push the current screen and then open the
                        // file list.
                        navStack.push(this.display.getCurrent());
                        showFileList();
                    }
                } else {
                    showHome2();
                }
                ((BaseScreen2) this).invalidate(2359418);
                return;
            }
            if (displayable instanceof List) {
                if (command != backCommand3 && command != backAltCommand) {
                    // getSelectedFlags writes into Config.selectedFlags, and MIDP requires that
                    // array to be at least as long as the list.
                    if (command == closeCommand3) {
                        ((List) displayable).getSelectedFlags(Config.selectedFlags);
                        refresh(Config.selectedFlags);
                    } else if (command == openCommand) {
                        setZoom(((List) displayable).getSelectedIndex());
                    } else if (command == closeCommand2) {
                        applyColorSchemeAll(((List) displayable).getSelectedIndex());
                        // the chosen scheme shows on the browser's screen, not under the list
                        showHome2();
                    }
                } else {
                    // Going back from any list empties the whole navigation stack, so no later pop
                    // can return to a screen from before home.
                    if (this.navStack != null) {
                        this.navStack.removeAllElements();
                    }
                    showHome2();
                }
                ((BaseScreen2) this).invalidate(2359418);
                return;
            }
            if (command == backCommand3 || command == backAltCommand) {
                showHome2();
                return;
            }
            // Clears every saved phrase, goes back to this screen, and drops the list that case
            // 602 pushed.
            if (command == cmdRefresh) {
                Config.savedPhrases.removeAllElements();
                this.display.setCurrent(this);
                this.navStack.pop();
                return;
            }
            // Both commands return to the screen on top of the navigation stack. The stack must
            // not be empty here.
            if (command == backCommand4 || command == nextCommand) {
                this.display.setCurrent((Displayable) this.navStack.pop());
            }
        } catch (Exception e) {
            showHome2();
        }
    }

    public final void showHome2() {
        // Resets NO_INDEX from its starting value of -99999 to -1 on every return home.
        NO_INDEX = -1;
        lastKey = lastKeyCode = pressedCommand = NO_INDEX;
        display.setCurrent(this);
        refreshAll();
        ItemMenu page = getCurrentPage();
        if (page != null) {
            page.refreshCommands();
            WebPage wp = page.getCurrentItem();
            // The revision is raised only when a current page and its WebPage both exist.
            // Otherwise only the screen is refreshed.
            if (wp != null) {
                wp.revision++;
            }
        }
        ((BaseScreen2) this).invalidate(2359418);
    }

    /**
     * Closes a confirmation page (kind 1) once its choice has run, when it is still on top. The handler
     * runs while the page is open, so its own confirm() call sees the question as answered.
     */
    private void closeAnswered(ItemMenu question) {
        if (question.kind == 1 && !pageStack.empty() && pageStack.peek() == question) {
            detachPage(question, true);
        }
    }

    public final void dispatchEvent(byte eventType) {
        handleEvent(eventType, (byte) -128, (Object) null);
    }

    /**
     * 事件分发
     */
    public final void handleEvent(byte eventType, byte subType, Object data) {
        // Only an eventType of -128 resets EventHub. dispatchEvent passes -128 as the subType, so
        // its events do not reset it.
        if (eventType == (byte) -128) {
            EventHub.current.reset();
        }
        switch (eventType) {
            case -127:
                if (isActionBlocked()) {
                    return;
                }
                syncBrowsingFlags();
                refreshView();
                exit();
                return;
            case -126:
                TextEntry.getInstance().handleCommand(subType);
                return;
            case -124:
                getCurrentPage().applyOption(getCurrentPage().getFocusedItem(), subType);
                return;
            case -122: {
                ItemMenu question = getCurrentPage();
                byte option = getSavedByte();
                DownloadPage.instance.handle(option, null);
                closeAnswered(question);
                return;
            }
            case -121: {
                ItemMenu page = getCurrentPage();
                ItemMenu question = page;
                // A page of kind 1 opens its parent's submenu, and the subType is replaced by the
                // selected option.
                if (page.kind == 1) {
                    page = page.parent;
                    subType = getSavedByte();
                }
                page.subMenu.handle((byte) subType, null);
                closeAnswered(question);
                // the soft keys of what the action shows (a form's OK and Cancel), not those of the menu just closed
                updateSoftkeys();
                return;
            }
            case -120: {
                // The pending data is a pair: a Byte event code at index 0 and its payload at
                // index 1.
                Object[] pending = (Object[]) getSavedState();
                dispatchEvent(((Byte) pending[0]).byteValue(), pending[1]);
                return;
            }
            case -116:
                if (dialog != null) {
                    dialog.selectOption(subType);
                }
                return;
            case -109:
                buildSettingsMenu();
                return;
            case -108:
                buildMainMenu2();
                return;
            case -104:
                showStatusPage();
                return;
            case -103:
                showNetworkPage();
                return;
            case -102:
                return;
            case -101:
                return;
            case -100:
                if (!getCurrentPage().isLocked()) {
                    showDefault();
                }
                return;
            case -99:
                DownloadPage.instance.submitRename();
                // the rename form gives the list back, as its Cancel (event 24) does
                refreshLayout();
                refreshView();
                return;
            // Null link data is skipped, but the popup still closes through the break.
            case -98: {
                String[] links = (String[]) data;
                if (links != null) {
                    runAction(getCurrentPage(), links, (byte) 1);
                }
                break;
            }
            case -94:
                handleInputEvent(subType, data);
                return;
            case -93:
                getCurrentPage().handleCommandKey(-2020, 0, (WebPage) null);
                return;
            case -77:
                promptExit();
                return;
            case -56:
                webClient.screen = new StatusScreen(webClient, 3);
                display.setCurrent(webClient.screen);
                return;
            case -55:
                inputHandler.setEnabled(true);
                return;
            case -54:
                closeMenus();
                updateView();
                return;
            case -53:
            case -52: {
                ItemMenu page = getCurrentPage();
                PageNavigator nodeStore = page.getCurrentItem().navigator;
                // -52 follows the navigator's previous entry and -53 the next one.
                String url = (String) (eventType == -52 ? nodeStore.leftCommand : nodeStore.rightCommand).argument;
                // The current page is removed before navigating, except when the target is
                // "ext:close_window".
                if (!"ext:close_window".equals(url)) {
                    removePage(page);
                }
                openPage(url);
                updateView();
                return;
            }
            case -35:
                Popups.getInstance().show();
                return;
            case -25:
                closeMenus();
                openPage(new StringBuffer().append("ext:CC02:ext:wo:").append(Config.startUrl).toString());
                return;
            case -24:
                break;
            case -23:
                closeMenus();
                openPage((String) data);
                return;
            case -22:
            case -21: {
                // The data holds the WebPage at index 0 and the DownloadPage at index 1. Each
                // resource is an Object[] whose index 2 holds an int[] flag.
                Object[] dlParams = (Object[]) data;
                WebPage wp = (WebPage) dlParams[0];
                DownloadPage downloadMgr = (DownloadPage) dlParams[1];
                Vector res = wp.resources;
                boolean hasMedia = false;
                for (int resIdx = 0; resIdx < res.size(); resIdx++) {
                    hasMedia = ((int[]) ((Object[]) res.elementAt(resIdx))[2])[0] != 0;
                }
                // -22 marks all downloads and -21 marks one. With no resources hasMedia stays
                // false.
                if (eventType == -22) {
                    downloadMgr.deleteAll(hasMedia);
                } else {
                    downloadMgr.deleteSelected(hasMedia);
                }
                break;
            }
            case -20:
                SidebarParamStore.setVisible(true);
                break;
            case -13:
                SidebarParamStore.setSide(1);
                return;
            case -12:
                SidebarParamStore.setSide(0);
                return;
            case 1:
                addBookmark();
                return;
            case 2:
                if (!getCurrentPage().isLocked()) {
                    showPageAttributes();
                }
                return;
            case 4:
                openEditor();
                return;
            case 5:
                if (!getCurrentPage().isLocked()) {
                    savePage();
                }
                return;
            case 6:
                showWindowList();
                return;
            case 7:
                showHome();
                return;
            case 8:
                showFileList();
                return;
            case 11:
                if (getCurrentPage().hasNext()) {
                    getCurrentPage().focusNext();
                    return;
                }
                buildMainMenu();
                return;
            case -84: // "Previous": the tool bar's back cell on a page that scrolls
            case 12:
                getCurrentPage().focusPrevious();
                return;
            case 13:
                scrollPageUp();
                return;
            case 14:
                scrollPageDown();
                return;
            case 15:
                openLink(data);
                return;
            case 16:
                // When links are blocked, the data is sent as a request instead of being processed
                // and no refresh happens.
                if (showConfirmDialog()) {
                    setPendingAction(data);
                    return;
                }
                processData(getSavedState());
                refreshView();
                return;
            case 17:
                openPage(Strings.get(529));
                return;
            case 18:
                showHelp();
                return;
            case 21:
                // Switching tabs needs at least two entries in history. Otherwise the event is
                // ignored.
                if (history.size() > 1) {
                    selectPreviousPage();
                }
                return;
            case 22:
                if (history.size() > 1) {
                    selectNextPage();
                }
                return;
            case 23:
                if (!getCurrentPage().isLocked()) {
                    showPageTools();
                }
                return;
            case 24:
                refreshLayout();
                return;
            case 25:
                if (!getCurrentPage().isLocked()) {
                    showPageSource();
                }
                return;
            case 28:
                showSkins();
                return;
            case 29:
                showHistory();
                return;
            case 33:
                // item 33 carries the page info page's own title (text 73): the page info, as event 2 (find in page is item 35)
                if (!getCurrentPage().isLocked()) {
                    showPageAttributes();
                }
                return;
            case 34:
                showMenuItemsDialog();
                return;
            case 35: {
                textInput = new SearchPanel(getCurrentPage().getCurrentItem());
                boolean showSearch = DeviceInfo.searchEnabled();
                if (DeviceInfo.requiresSearchSupport()) {
                    showSearch = showSearch && TextEntry.supportsSearch();
                }
                textInput.activate(showSearch, null);
                return;
            }
            case 36:
                showSystemInfo();
                return;
            case 38:
                showPanel(1);
                return;
            case 41: {
                // From ext:sms the data holds the number, the text and the URL of the message; from
                // the menu it is the menu item, and the current page is sent instead.
                if (data instanceof String[]) {
                    String[] smsFields = (String[]) data;
                    sendSms(smsFields[0], smsFields[1], smsFields[2]);
                } else {
                    openBrowserInfo();
                }
                return;
            }
            case 42:
                toggleSortMode();
                return;
            case 43:
                handleDownloadInfo((Object[]) data);
                return;
            case 44:
                showUploads();
                return;
            case 45:
                if (!getCurrentPage().isLocked()) {
                    submitShare();
                }
                return;
            case 46:
                if (showClearPrompt()) {
                    return;
                }
                reloadSettings(false);
                refreshView();
                return;
            case 47:
                showSearchEngines();
                return;
            case 48:
                showSearchBox();
                return;
            case 50:
                runAction(getCurrentPage(), (String[]) data, (byte) 0);
                return;
            case 51: {
                // The data is an Object[] with the city name at index 1, which is stored before
                // the home page URL is built.
                String cityName = (String) ((Object[]) data)[1];
                getHomePage().location = cityName;
                openUrl(homePageUrl());
                return;
            }
            case 52:
                if (showRestorePrompt()) {
                    return;
                }
                refreshView();
                reloadSettings(true);
                return;
            case 53:
                showPlugins();
                return;
            case 54:
                checkTimedRefresh(0);
                return;
            case 55:
                // In MIDP, setCurrent(null) asks for the application to be moved to the
                // background.
                display.setCurrent(null);
                return;
            case 56:
                setColorIndex(2);
                return;
            case 57:
                setColorIndex(1);
                return;
            case 58:
                setColorIndex(0);
                return;
            case 61:
                showShortcutKeys();
                return;
            case 62:
                buildMainMenu();
                return;
            case 63:
                showTaskManager();
                return;
            case 64:
                showThemes();
                return;
            case 66:
                if (StringUtil.isValidUrl(Config.startUrl)) {
                    openPage(Config.startUrl);
                }
                return;
            case 67:
                selectLink(0);
                return;
            case 68:
                selectLink(1);
                return;
            case 71:
                moveFocus(0, 1);
                return;
            case 74:
                if (showQuitPrompt()) {
                    return;
                }
                DownloadPage.instance.schedule((Track) data);
                refreshView();
                return;
            case 81:
                goStartPage();
                return;
            case 82:
                setViewMode((byte) 1);
                return;
            case 83:
                moveItemUp();
                return;
            case 84:
                clearItems();
                return;
            case 85:
                removeItem();
                return;
            case 86:
                nextItem();
                return;
            case 87:
                previousItem();
                return;
            case 88:
                setSelectionMode(true);
                return;
            case 89:
                showTelStatus();
                return;
            case 91:
                openListEntry(1);
                return;
            case 94:
                performCopyAction(4);
                return;
            case 95:
                closeMenus();
                if (StringUtil.isValidUrl(SidebarParamStore.linkUrl)) {
                    openPage(SidebarParamStore.linkUrl);
                }
                return;
            case 96:
                TextSelector.getInstance().start();
                return;
            case 97:
                return;
            case 98:
                setOption(subType);
                return;
            case 99:
                scrollToEnd();
                return;
            case 100:
                saveSettings(data);
                return;
            case 101:
                SidebarParamStore.close();
                return;
            case 102:
                // Settings are reset first and then applied, so the applied values are the reset
                // ones.
                resetSettings();
                applySettings();
                return;
            case 103:
                saveCurrentPage();
                return;
            case 105:
                saveDownload();
                return;
            case 106:
                showProxyOptions();
                return;
            case 107: {
                WebPage page = getCurrentPage().getCurrentItem();
                closeMenus();
                // Back from an image screen (the zoom page, the file browser's viewer) leaves it: the page below is read again.
                back();
                // The service link selection is applied only when the page does not have flag 3.
                // The popup is closed either way.
                if (!page.hasFlag(3)) {
                    WebPage current = getCurrentPage().getCurrentItem();
                    current.linkIndex = FileBrowser.entryIndex;
                    current.navigator.select(current.currentBlock, current.linkIndex, 2);
                }
                return;
            }
            case 108:
                openPageFile();
                return;
            case 109:
                FileBrowser.nextImage();
                return;
            case 110:
                // The URL is baseUrl followed by the path at the selected index, so selectedIndex
                // must lie inside paths.
                closeMenus();
                FileBrowser.editName(new StringBuffer().append(FileBrowser.currentDir)
                        .append(FileBrowser.entries[FileBrowser.entryIndex]).toString());
                return;
            case 111:
                setZoom(1);
                return;
            case 112:
                setZoom(2);
                return;
            case 113:
                setZoom(3);
                return;
            case 114:
                setZoom(4);
                return;
            case 115:
                setZoom(0);
                return;
            case 116:
                buildSettingsMenu2();
                return;
            case 117:
                buildNetSettingsMenu();
                return;
            case 118:
                buildLanguageMenu();
                return;
            case 119:
                buildDisplayMenu();
                return;
            case 120:
                refreshPage(getCurrentPage());
                return;
            case 121:
                restoreAsyncState(data);
                break;
            case 122:
                getCurrentPage().getCurrentItem().stopLoading();
                updateView();
                return;
            case 123:
                if (getCurrentPage().canAct()) {
                    performCopyAction(0);
                }
                return;
            case 124:
                if (getCurrentPage().canAct()) {
                    performCopyAction(1);
                }
                return;
            case 125:
                FileBrowser.previousImage();
                return;
            case 127:
                // the question that asked (cookies are off: exit now?) closes first, or the exit dialog would not open over it
                closeDialog();
                showExitDialog();
                return;
            default:
                return;
        }
        // Only the cases that end in break get here (-98, -24, -22, -21, -20 and 121), so only
        // they close the popup. Every case that returns leaves the popup as it is.
        closeDialog();
    }

    /**
     * 切换排序模式
     */
    private void toggleSortMode() {
        // A sortMode of 0 means off. Turning it on stores autoSortMode and enables the cache, and
        // turning it off does the reverse. Each change is saved at once.
        if (Config.sortMode == 0) {
            AppContext app = this;
            Config.sortMode = Config.autoSortMode;
            Config.save();
            CacheManager.get().enable();
            app.showAlert(Strings.get(559), (Displayable) null);
            return;
        }
        AppContext app = this;
        Config.sortMode = 0;
        Config.save();
        CacheManager.get().disable();
        app.showChoicesWithCode(new String[]{Strings.get(560)}, (byte) 127);
    }

    /** 是否开启了自动排序模式 */
    public static boolean isAutoMode() {
        // True only when sortMode equals autoSortMode exactly.
        if (Config.sortMode == Config.autoSortMode) {
            return true;
        }
        return false;
    }

    private void showTelStatus() {
        // The message is chosen from the state before toggling: 141 while enabled and 142 while
        // disabled.
        showAlert(Strings.get(TextSelector.getInstance().enabled ? 141 : 142), (Displayable) null);
        TextSelector.getInstance().toggle();
    }

    private void previousItem() {
        int index;
        // Does nothing when the current page is not tracked by Popups, which indexOf reports as
        // -1. The four helpers below follow the same rule.
        if ((index = Popups.indexOf(getCurrentPage().getCurrentItem())) != -1) {
            Popups.getInstance().move(index, 1);
        }
    }

    private void nextItem() {
        int index;
        if ((index = Popups.indexOf(getCurrentPage().getCurrentItem())) != -1) {
            Popups.getInstance().open(index);
        }
    }

    private void removeItem() {
        int index;
        if ((index = Popups.indexOf(getCurrentPage().getCurrentItem())) != -1) {
            Popups.getInstance().move(index, 0);
        }
    }

    private void clearItems() {
        int index;
        if ((index = Popups.indexOf(getCurrentPage().getCurrentItem())) != -1) {
            Popups.getInstance().remove(index);
        }
    }

    private void moveItemUp() {
        int index;
        if ((index = Popups.indexOf(getCurrentPage().getCurrentItem())) != -1) {
            Popups.getInstance().clear(index);
        }
    }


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
                PageNavigator.storeCredentials((Object[]) pageData[13], (String) parts[2]);
                pageData[13] = null;
            }

            // The request resumes only when the value copied into pageData[0] is non-empty;
            // otherwise the state is restored without resuming.
            if (StringUtil.isNotEmpty((String) pageData[0])) {
                sendRequest(pageData, (Object[]) parts[1]);
            }
        }
    }

    /**
     * Copies the settings form into Config, saves it, and then re-applies display, events and
     * layout; with a null argument the current state's page is used.
     */
    private void saveSettings(Object pageObject) {
        ItemMenu browserState = this.getCurrentPage();
        WebPage page = pageObject == null ? browserState.getCurrentItem() : (WebPage) pageObject;

        boolean reloadNeeded;
        // Without a page nothing is saved, but the alert and refresh below still run.
        if (page == null) {
            reloadNeeded = false;
        } else {
            // The form values are two parallel arrays: values[0] holds the setting keys and
            // values[1] the matching values, with an empty value meaning an unchecked box.
            String[][] values = page.nodeStore.collectValues();

            boolean renderChanged = false;
            boolean styleChanged = false;
            // Keys that go through Byte.parseByte expect values in the byte range, -128 to 127.
            for (int i = 0; i < values[0].length; ++i) {
                if ("1".equals(values[0][i])) {
                    byte renderMode;
                    if ((renderMode = Byte.parseByte(values[1][i])) != Config.fontSize) {
                        Config.restartNeeded = true;
                        renderChanged = true;
                        Config.fontSize = renderMode;
                    }
                } else if ("3".equals(values[0][i])) {
                    // the row shows the colour scheme: applied and kept as the colour list does
                    applyColorSchemeAll(Byte.parseByte(values[1][i]));
                } else if ("12".equals(values[0][i])) {
                    Config.fontSize = Byte.parseByte(values[1][i]);
                } else if ("13".equals(values[0][i])) {
                    Config.lineSpacing = Byte.parseByte(values[1][i]);
                } else if ("2".equals(values[0][i])) {
                    Config.segmentIndex = Byte.parseByte(values[1][i]); // the row shows the page segment size; screenMode is the display mode
                } else if ("21".equals(values[0][i])) {
                    if ("".equals(values[1][i])) {
                        Config.disableOption(0);
                    } else {
                        Config.enableOption(0);
                    }
                } else if ("22".equals(values[0][i])) {
                    if ("".equals(values[1][i])) {
                        Config.fontIndex = 1; // the row shows the phone's font (fontIndex 0); option 1 follows redirects
                    } else {
                        Config.fontIndex = 0;
                    }
                } else if ("23".equals(values[0][i])) {
                    Config.listMode = (byte) (values[1][i].equals("") ? 0 : 1);
                } else if ("39".endsWith(values[0][i])) {
                    Config.scrollButtonsMode = (byte) (values[1][i].equals("") ? 0 : 1); // the scroll buttons read it
                } else if ("24".equals(values[0][i])) {
                    // the toggle shows imageMode: off is 0, on the last non-zero image mode
                    Config.imageMode = values[1][i].equals("") ? 0 : Config.lastImageMode == 0 ? 1 : Config.lastImageMode;
                } else if ("6".equals(values[0][i])) {
                    Config.keepAlive = !values[1][i].equals(""); // preloadPages is the behaviour mode's (event 98)
                } else if ("7".equals(values[0][i])) {
                    Config.secureMode = (byte) (values[1][i].equals("") ? 0 : 1); // cookiesFlag is the cookies'
                } else if ("ext:bh_bt".equals(values[0][i])) {
                    Config.buttonMode = Byte.parseByte(values[1][i]);
                } else if ("14".equals(values[0][i])) {
                    // The form value is stored plus one, so a form value of 0 gives a
                    // uaIndex of 1.
                    Config.uaIndex = (byte) (Byte.parseByte(values[1][i]) + 1);
                } else if ("12".equals(values[0][i])) {
                    Config.fontSize = Byte.parseByte(values[1][i]);
                } else if ("20".equals(values[0][i])) {
                    Config.cacheMode = (byte) (values[1][i].equals("") ? 0 : 1);
                } else if ("25".equals(values[0][i])) {
                    // Unlike the neighbouring flags, an empty value here sets skipImages to true.
                    Config.skipImages = values[1][i].equals("");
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
                    Config.showHints = !values[1][i].equals("");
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
                    Config.lockMode = values[1][i].equals("") ? (byte) 0 : (byte) 1; // the row shows the key lock (lockMode)
                } else if ("28".equals(values[0][i])) {
                    Config.fetchFilter = Byte.parseByte(values[1][i]);
                } else if ("34".equals(values[0][i])) {
                    byte index = Byte.parseByte(values[1][i]);
                    if (DeviceChecker.getLevel() != index) {
                        DeviceChecker.setLevel(index);
                        DeviceChecker.apply();
                    }
                } else if ("37".equals(values[0][i])) {
                    // An empty value gives zoomMode 2 and a checked one gives 0.
                    Config.zoomMode = (byte) (values[1][i].equals("") ? 2 : 0);
                } else if ("35".equals(values[0][i])) {
                    String lang;
                    if (StringUtil.isNotEmpty(lang = values[1][i])) {
                        int idx = Integer.parseInt(lang);
                        String[] languages;
                        // the language table holds three entries per language, the code first
                        if ((languages = Strings.getLanguages()) != null && idx >= 0 && idx < languages.length / 3) {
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
                    Config.lineSpacing = Byte.parseByte(values[1][i]); // the row shows the line spacing
                } else if ("11".equals(values[0][i])) {
                    Config.uaFlag = Byte.parseByte(values[1][i]); // the row shows the text encoding (uaFlag), not the image mode
                } else if ("38".equals(values[0][i])) {
                    // An empty value gives navMode 2 and a checked one gives 1.
                    Config.navMode = values[1][i].equals("") ? (byte) 2 : (byte) 1;
                } else if ("40".equals(values[0][i])) {
                    Config.pageMode = values[1][i].equals("") ? (byte) 0 : Config.enabledValue; // nightMode is the night mode's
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
            StringUtil.clearCaches();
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
        WebPage current = this.getCurrentPage().getCurrentItem();
        WebPage zoomPage;

        try {
            byte[] data;
            // Without page data no zoom menu is shown at all.
            if ((data = current.getData()) == null) {
                return;
            }
            (zoomPage = FileBrowser.createImageScreen(current.getUrl(), data)).charset = current.charset;
            zoomPage.origin = current.origin;
        } catch (OutOfMemoryError e) {
            // If reparsing runs out of memory, the menu still opens over an empty page.
            zoomPage = FileBrowser.createErrorScreen();
        }

        Menu menu;
        (menu = new Menu(5)).addTextItem("100%", 115);
        menu.addTextItem("300%", 111);
        menu.addTextItem("500%", 112);
        menu.addTextItem(Strings.get(102), 113);
        menu.addTextItem(Strings.get(101), 114);
        // The extra zoom entry appears only on devices that support it.
        if (DeviceInfo.supportsExtraZoom()) {
            menu.addTextItem(Strings.get(303), 61);
        }

        Command2 backItem = new Command2(Strings.get(72), (short) 107);
        openPageWith(zoomPage, backButton, backItem, menu, null);
        zoomPage.setTitle(Strings.get(39));
        // pushPage put the zoom page's own soft bar over the page below's tool bar; its open menu takes Open and Cancel again
        showMenu(menu);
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

    public final void updateView() {
        this.refreshScreen();
        this.invalidate(2359418);
    }

    private void showEventOne() {
        this.handleEvent((byte) 1, (byte) 0, (Object) null);
        this.invalidate(2359418);
    }

    private void runToolbarAction() {
        this.showToolbarMenu();
        this.invalidate(2359418);
    }

    private void runPageMenuAction() {
        this.showDefault();
        this.invalidate(2359418);
    }

    private void restoreState(Object value) {
        Strings.load(StringUtil.decode((String) value));
        Config.createInfoPage();
        this.invalidate(2359418);
    }

    private void applyOption(Object value) {
        navigate(StringUtil.decode((String) value), 31);
    }

    private void showConfirm() {
        this.openPage(Config.createInfoPage(), new Command2(Strings.get(48), (short) -25),
                new Command2(Strings.get(432), (short) -24));
    }

    public final void showSummary() {
        this.openPage(Config.createSummaryPage(), this.closeCommand, new Command2(Strings.get(432), (short) -24));
    }

    /**
     * Offers to save the current page under a file name built from its title, or from baseUrl when
     * the title is empty.
     */
    private void savePage() {
        try {
            ItemMenu browserState;
            WebPage page;
            if ((page = (browserState = this.getCurrentPage()).getCurrentItem()) == null) {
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
            this.buildDownloadPage(title, fileNameBytes, DownloadPage.cardDir, "ext:pagesave",
                    new Command2(Strings.get(325), (short) 108),
                    new Command2(Strings.get(324), (short) 24), false, null);
        } catch (Exception e) {
        }
    }

    private void startDownload() {
        String[][] values;
        // The download starts only when the form's "dwfn" field is non-empty.
        if (PageNavigator.findValue((values = this.getCurrentPage().getCurrentItem().nodeStore.getFormValues())[0], values[1], "dwfn").length() <= 0) {
            this.showAlert(Strings.get(610), (Displayable) null);
            return;
        }
        (new TickThread(12, this)).start();
    }

    public final void openPageFile() {
        String[][] values = this.getCurrentPage().getCurrentItem().nodeStore.getFormValues();
        String fileName;
        if (StringUtil.isEmpty(fileName = PageNavigator.findValue(values[0], values[1], "dwfn"))) {
            this.showAlert(Strings.get(610), (Displayable) null);
        } else {
            // Saved pages are written with the ".uhtml" suffix.
            String path = StringUtil.appendSuffix(fileName, ".uhtml");
            // the page savePage kept on the view the form was opened over (the form's parent), which is not the tab
            // where a page is shown over it
            (new DownloadPage(this)).execute(DownloadPage.cardDir, path, (WebPage) this.getCurrentPage().parent.userData);
        }
    }

    public final void openUrl(String url) {
        String command = StringUtil.join("t:ppff", "|", url);
        // Pending input is flushed before the command is run.
        StringUtil.resetInput();
        this.navigate(command, 7);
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
                stream = file.openInput();
            }
            BufferedInput input = new BufferedInput(stream);
            dataStream = new DataInputStream(input);
            browserState.addItem(page);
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
            this.ensureMemory(131072);
        }
    }

    private void clearPageState() {
        ItemMenu browserState;
        if ((browserState = this.getCurrentPage()) == null) {
            return;
        }

        browserState.getCurrentItem().reloadImages();
    }

    /**
     * The event id is cut to a byte, so 300 arrives as 44.
     */
    private final void dispatchEvent(int eventId, Object data) {
        ItemMenu browserState;
        // A state of kind 1 hands events to its parent state.
        if ((browserState = this.getCurrentPage()) != null && browserState.kind == 1) {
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
            if (!(page = browserState.getCurrentItem()).hasFocusFrame()) {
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
        if ((browserState = this.getCurrentPage()).isLocked()) {
            return;
        }

        browserState.addItem(this.getStartPage());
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
            String address = ((WebPage) ((Object[]) pageEntries.elementAt(i))[2]).url;
            if (!"ext:lp:lp_navi".equals(address)) {
                i++;
                continue;
            }
            WebPage page;
            if ((page = findLocalPage("lp_navi")) != null) {
                addTab("ext:lp:lp_navi", page);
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
        (page = this.createPage()).encoding = defaultStyle;
        WebPage current = this.getCurrentPage().getCurrentItem();
        page.setAddress("ext:pg_attribute");
        beginMenu(page, Strings.get(73));
        int color = Config.palette[150];
        Style textStyle;
        (textStyle = new Style()).set(4, color, (byte) 17);
        page.addStyle(textStyle);
        page.appendText(Strings.get(83));
        String title = current.getTitle();
        // A null title is shown as a single space so the line is not empty.
        page.appendText(title == null ? " " : title);
        page.pushBd();
        String address;
        // Local URLs are left out of the address and referrer lines.
        if ((address = current.url) != null && StringUtil.isLocalUrl(address)) {
            address = null;
        }
        if (StringUtil.isNotEmpty(address)) {
            addMenuLink(page, Strings.get(80), address, color);
        }
        String url;
        if (StringUtil.isNotEmpty(url = current.getUrl())) {
            addMenuLink(page, Strings.get(81), url, color);
        }
        String referrer;
        if ((referrer = current.getReferrer()) != null && StringUtil.isLocalUrl(referrer)) {
            referrer = null;
        }
        if (StringUtil.isNotEmpty(referrer)) {
            addMenuLink(page, Strings.get(82), referrer, color);
        }
        addMenuLabel(page, Strings.get(84), String.valueOf(current.getElementCount()), color);
        addMenuLabel(page, Strings.get(86), StringUtil.formatSize(DeviceInfo.getReceivedBytes()), color);
        addMenuLabel(page, Strings.get(87), StringUtil.formatSize(DeviceInfo.getSentBytes()), color);
        addMenuLabel(page, Strings.get(74), String.valueOf(SidebarParamStore.elapsedSeconds((long) current.getLoadTime())), color);
        endMenu(page);
        displayPage(page);
    }

    /**
     * Null data gives an empty page; any exception leaves browserState unchanged.
     */
    public final void loadImage(ItemMenu browserState, byte[] data, String url) {
        try {
            WebPage page;
            if ((page = data == null ? FileBrowser.createErrorScreen() : FileBrowser.createImageScreen(url, data)) == null) {
                return;
            }
            page.setTitle(url);
            browserState.addItem(page);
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
        ItemMenu.showChoiceDialog(Strings.get(283), items, 5, 26);
    }

    private final void showEmptyUrlInput() {
        openUrl3("");
    }

    private final void openUrl3(String url) {
        // The box starts empty when the URL normalizes to null, and its length is capped by the
        // device limit.
        String text = StringUtil.cleanPhoneNumber(url);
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
        this.sendSms(values[0], values[1], values[2]);
    }

    private final void showBookmarkList() {
        // An empty bookmark list shows an alert instead of an empty screen.
        if (BookmarkScreen.bookmarks.size() == 0) {
            WebClient.appContext.showAlert(Strings.get(79), (Displayable) null);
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
        int editorMode = (page = this.getCurrentPage().getCurrentItem()).getDocType() == 1 ? 4 : 0;
        String title = page.getTitle();
        String address;
        // Local pages are not edited, and this check runs before any blank page is shown.
        if (StringUtil.isLocalUrl(address = page.url)) {
            return;
        }

        this.openPage(WebPage.create(), (Command2) null, (Command2) null);
        // The editor attaches to whichever state is on top of pageStack once the blank page is
        // shown.
        ItemMenu top = (ItemMenu) this.pageStack.peek();
        BookmarkScreen editor = new BookmarkScreen(this, top);
        if (!BookmarkScreen.loaded) {
            editor.load();
            BookmarkScreen.loaded = false;
        }
        top.subMenu = editor;

        editor.showForm(editorMode, title, address);
    }

    /**
     * Reloads the page through a new loader on the current state; locked states and null or
     * non-reloadable pages are ignored.
     */
    public final void attachItem(WebPage page) {
        ItemMenu browserState;
        if (!(browserState = this.getCurrentPage()).isLocked()) {
            if (page == null || !page.isReloadable()) {
                return;
            }

            ItemMenu.saveScroll(page);
            // Bit 2 and states 9 and 23 are cleared before the loader is created, so it starts
            // from the reset page.
            page.stateFlags = StringUtil.clearFlag(page.stateFlags, 2);
            page.resetState(9);
            page.resetState(23);
            CardContext loader = new CardContext(this, browserState, page, page.url, 0, null, null, null, null, null,
                    page.getDocType(), null, 0);
            // The loader is set as the overlay before it is started.
            browserState.setTransition(loader);
            loader.start();
        }
    }

    private void loadCurrentPage() {
        this.attachItem(this.getCurrentPage().getCurrentItem());
    }

    /**
     * Screen that also hosts menus and receives LCDUI commands; it builds page requests and tracks
     * page stacks and history.
     */

    /**
     * Sets the zoom label on the current menu's right softkey, then requests the current item's
     * first form entry as a full image at the chosen zoom. Indexes outside 0..4 leave the softkey
     * null.
     */
    private final void setZoom(int targetIndex) {
        ItemMenu menu = this.getCurrentPage();
        WebPage pg = menu.getCurrentItem();
        Command2 zoomCmd = null;
        switch (targetIndex) {
            case 0:
                zoomCmd = new Command2("100%", (short) -1);
                break;
            case 1:
                zoomCmd = new Command2("300%", (short) -1);
                break;
            case 2:
                zoomCmd = new Command2("500%", (short) -1);
                break;
            case 3:
                zoomCmd = new Command2(Strings.get(102), (short) -1);
                break;
            case 4:
                zoomCmd = new Command2(Strings.get(101), (short) -1);
        }
        menu.rightSoftkey = zoomCmd;
        // The first form entry holds encoded bytes of a URL. A relative URL is resolved against
        // the page's base URL.
        String url = StringUtil.fromUtf8((byte[]) pg.forms.elementAt(0));
        if (StringUtil.hasText(url) && StringUtil.isRelative(url)) {
            url = StringUtil.resolve(pg.baseUrl, url);
        }
        // The softkey label is already replaced even when no request follows.
        if (StringUtil.isEmpty(url)) {
            return;
        }

        // zoom code sent to the server: 3 -> 999, 4 and above -> 99, otherwise 2n + 1
        if (targetIndex == 3) {
            targetIndex = 999;
        } else if (targetIndex >= 4) {
            targetIndex = 99;
        } else if (targetIndex != 99 && targetIndex != 999) {
            // 0 gives 1, 1 gives 3 and 2 gives 5, the same as the 100%, 300% and 500% labels.
            targetIndex = 1 + (targetIndex << 1);
        }
        String[] keys = new String[]{"command", "url", "zoom"};
        String[] vals = new String[]{"fullimg", url, String.valueOf(targetIndex)};
        Object[] header = PageNavigator.requestWithParams(keys, vals, null);
        WebPage ctx = PageNavigator.pageForTarget(0);
        ctx.hideZone(3);
        ctx.setTitle(Strings.get(39));
        this.sendRequest(header, PageNavigator.createMenuContext(this.getCurrentPage(), 3, ctx));
        this.refreshAll();
    }

    /**
     * r_options needs at least nine entries. Any exception, including a short array, is swallowed
     * and the remaining steps are skipped.
     */
    public final void refresh(boolean[] r_options) {
        try {
            boolean clearPages = r_options[0];
            boolean clearInputs = r_options[1];
            boolean clearInputHistory = r_options[2];
            boolean resetCounters = r_options[3];
            boolean clearCache = r_options[4];
            boolean resetNavigator = r_options[5];
            boolean clearAccounts = r_options[6];
            boolean dismissPopups = r_options[7];
            boolean resetSettings = r_options[8];

            boolean anySelected = clearPages || clearInputs || clearInputHistory || resetCounters || clearCache
                    || resetNavigator || resetSettings || clearAccounts || dismissPopups;

            // Runs even when no option is set.
            Strings.reset();

            if (clearPages) {
                ItemMenu menu;
                int size = this.history.size();
                for (int index = 0; index < size; ++index) {
                    menu = (ItemMenu) this.history.elementAt(index);
                    // Option bits 1, 2 and 4 pick which cleanup each history menu receives.
                    if (StringUtil.hasOption(1, 1)) {
                        menu.removeOtherItems();
                    }

                    if (StringUtil.hasOption(1, 2)) {
                        menu.clearPendingItems();
                    }

                    if (StringUtil.hasOption(1, 4)) {
                        menu.focusPrevious();
                    }
                }
            }

            if (clearInputs) {
                Config.clearInputs();
            }

            if (clearInputHistory) {
                clearHistory();
                // the history row empties the kept visits too, as the exit dialog's box does
                Config.clearHistory();
            }

            if (resetCounters) {
                SidebarParamStore.statCounters[0] = 0L;
            }

            if (clearCache) {
                CacheManager.get().clear();
                // Opens a new page for the "u:cc" request once the cache is emptied.
                this.loadRequest("u:cc", 0, 0, this.addPage((byte) 1, null, (byte) 0));
            }

            if (resetNavigator) {
                PageNavigator.clearRecords();
            }

            if (resetSettings) {
                // Defaults are saved before icons, events and the applied configuration are
                // rebuilt from them.
                Config.resetValues();
                Config.save();
                this.clearIconCache();
                this.initEvents();
                Config.apply();
            }

            if (clearAccounts) {
                Config.clearAccounts();
            }

            if (dismissPopups) {
                Popups.getInstance().dismissAll();
            }

            // confirm once anything was cleared
            if (anySelected) {
                this.showAlert(Strings.get(95), this);
                CardContext.activeCount = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    private void resetAndNotify() {
        this.clearHistory();
        this.showAlert(Strings.get(95), this);
    }

    /**
     * The last URL is cleared along with the input history. Trimming also drops the vector's spare
     * capacity.
     */
    private static void clearHistory() {
        lastUrl = "";
        Config.inputHistory.removeAllElements();
        Config.inputHistory.trimToSize();
    }

    /**
     * The suggestion list opens even when sharing is not allowed; canShare only controls what it
     * offers. The sharing flag is set in every case.
     */
    private final void submitShare() {
        boolean canShare = DeviceInfo.supportsShare() && !WebClient.appContext.getCurrentPage().isActive()
                && (DeviceInfo.isTouch() || !DeviceChecker.isLimited());
        if (DeviceInfo.requiresInput()) {
            canShare = canShare && TextEntry.isAvailable();
        }

        TextEntry.sharing = true;
        String shareUrl = StringUtil.cleanUrl(this.getCurrentPage().getCurrentItem().url);
        SuggestionList.getInstance().show(canShare, (byte) 0, null);
        // Prefills only when sharing is allowed and the cleaned URL is not empty.
        if (canShare && !StringUtil.isEmpty(shareUrl)) {
            TextEntry.getInstance().setSuggestion(shareUrl);
        }

    }

    private final void reportAction() {
        // Unlike sharing, reporting needs a touch device with no fallback.
        boolean canReport = DeviceInfo.supportsShare() && !this.getCurrentPage().isActive() && DeviceInfo.isTouch();
        if (DeviceInfo.requiresInput()) {
            canReport = canReport && TextEntry.isAvailable();
        }

        String text = this.truncatedUrl();
        SuggestionList.getInstance().show(canReport, (byte) 1, text);
    }

    /**
     * Prefers selected text and falls back to the item's summary. Never returns null.
     */
    private String truncatedUrl() {
        String url;
        url = TextSelector.getInstance().getSelectedText();
        if (StringUtil.isEmpty(url)) {
            url = this.getCurrentPage().getCurrentItem().getSummary();
        }

        if (StringUtil.isEmpty(url)) {
            url = "";
        }

        // A 2000-character text keeps its first 1023 characters. Text of exactly 1024 characters
        // is kept whole.
        if (url.length() > 1024) {
            url = url.substring(0, 1023);
        }

        return url;
    }

    public final void openUrl2(String urls) {
        if (!isAutoMode()) {
            addToHistory(urls, Config.searchTerms);
        }

        this.getSidebar().selectPage(this.getSidebar().getCurrentIndex());
        String url = this.getSidebar().getCurrentUrl();
        if (url != null) {
            // Every "%s" in the current page URL becomes the encoded text. A null URL loads
            // nothing.
            url = StringUtil.replace(url, "%s", StringUtil.encode(urls));
            this.loadRequest(url, 0, 9, this.addPage((byte) 0, null, (byte) 4));
        }

    }

    private void toggleFlag() {
        Config.altMode = !Config.altMode;
        // The hint text swaps between strings 102 and 97 only while the hint bar is in mode 4.
        if (this.hintBar != null && this.hintBar.mode == 4) {
            int textId = Config.altMode ? 102 : 97;
            this.hintBar.update(new Integer(textId));
        }

        Config.apply();
        this.initEvents();
        this.clearIconCache();
        this.refreshAll();
        ((BaseScreen2) this).invalidate(2359418);
    }

    public final void openPage(String uurl) {
        this.navigate(uurl, 0);
    }

    public final void navigate(String aUrl, int targetType) {
        this.loadRequest(aUrl, targetType, 0, this.getCurrentPage());
    }

    public final void loadRequest(String aUrl, int targetType, int method, ItemMenu menu) {
        this.sendRequest(PageNavigator.requestWithMethod(aUrl, targetType), PageNavigator.newFrameAt(menu, method, PageNavigator.pageForTarget(targetType)));
    }

    /**
     * params and frame are positional arrays. The indexes read below must match the layout built
     * by PageNavigator.
     */
    public final void sendRequest(Object[] recordType, Object[] frameAt) {
        Object[] frame = frameAt;
        Object[] params = recordType;
        // Runs before the URL-command check, so it also happens for requests handled as commands.
        this.ensureMemory(131072);

        CardContext card = null;
        if (!this.handleUrlCommand(params, frame)) {
            String url = (String) params[0];
            String postData = (String) params[2];
            String referer = (String) params[3];
            String[] httpHeader = (String[]) params[5];
            String[] httpBody = (String[]) params[6];
            String[] formNames = (String[]) params[7];
            String[] formValues = (String[]) params[8];
            int[] options = (int[]) params[9];
            String charset = (String) params[10];

            int requestType = options[2];
            int flags = options[1];
            int encType = options[3];
            DownloadPage upload = (DownloadPage) params[11];

            int[] frameInfo = (int[]) frame[2];
            ItemMenu menu = (ItemMenu) frame[0];
            int idx = frameInfo[0];
            WebPage context = (WebPage) frame[1];
            WebPage target = (WebPage) frame[3];

            int backup;
            // The resolved target replaces options[0] in place and is also passed to the card.
            options[0] = backup = PageNavigator.resolveTarget(options[0], url, context == null ? false : context.isTypeTwo(), (byte) requestType);
            target.attributes = params;
            if (menu.kind == 3) {
                menu.kind = 0;
            } else if (menu.kind == 2 || menu.kind == 1) {
                if (menu == this.getCurrentPage() && context.hasFlag(25)) {
                    // On the current page with context flag 25, every stacked page is detached.
                    // The menu is then re-read and written back into the frame.
                    while (this.pageStack != null && this.pageStack.size() > 0) {
                        this.detachPage((ItemMenu) this.pageStack.pop(), true);
                    }

                    menu = this.getCurrentPage();
                    frame[0] = menu;
                }
            }

            // Enctype -1 sends no content type, 0 sends URL-encoded, and any other value sends
            // multipart.
            String[] requestInfo = new String[]{charset, encType == -1 ? "" : (encType == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data"), postData};
            card = new CardContext(this, menu, target, url, requestType, httpHeader, httpBody, formNames, formValues, requestInfo, backup, context, flags);
            card.referer = referer;
            card.targetIndex = (byte) idx;
            if (upload != null && upload.isUploadPending()) {
                card.upload = upload;
            }

            // A foreground card becomes the menu's overlay. Otherwise it is only kept as the
            // menu's scroll effect.
            if (card.isForeground()) {
                menu.setState(0);
                menu.setTransition(card);
            } else {
                menu.scrollEffect = card;
            }

            boolean applied = SidebarParamStore.applyParam(SidebarParamStore.entries, (String) params[0]);
            // The context loader is stopped only when flag 12 is set and no sidebar parameter
            // matched the URL.
            if (context != null && context.hasFlag(12) && !applied) {
                context.stopLoading();
            }

        }
        // card stays null when the URL was handled as a command, so nothing starts. Otherwise it
        // starts only after all its fields are set.
        if (card != null) {
            card.start();
        }

    }

    // The following members handle special URL schemes
    // (ext:, u:, tel:, rtsp:, sms:) and routes each one to the matching page, download,
    // popup or settings action.

    /**
     * Routes one navigation request before normal loading. request holds the url at 0, post data
     * at 3, field names at 5, field values at 6 and an int[] at 9 whose slot 0 is the open mode
     * and slot 1 the link kind. context holds the menu at 0, the page at 1 and an int[] status at
     * 2. Returns true when the url was consumed here, false when the caller should load it as
     * usual.
     */
    public final boolean handleUrlCommand(Object[] request, Object[] context) {
        String url = (String)request[0];
        String postData = (String)request[3];
        String[] fieldNames = (String[])request[5];
        int[] flags = (int[])request[9];
        int openMode = flags[0];
        int linkKind = flags[1];
        int[] status = (int[])context[2];
        ItemMenu menu = (ItemMenu)context[0];
        int statusCode = status[0];
        WebPage page = (WebPage)context[1];
        // Urls that StringUtil.isNavigable rejects are swallowed, not loaded.
        if(!"".equals(url) && !StringUtil.isNavigable(url)) {
            return true;
        } else if(this.handleTelUrl(url)) {
            return true;
        } else if(this.handleRtspUrl(url)) {
            return true;
        } else if(this.handleSmsUrl(url)) {
            return true;
        } else if(linkKind != 2 && this.runPageCommand(openMode, url, menu)) {
            return true;
        } else if(url != null && url.startsWith("u:")) {
            String[] names = null;
            String[] values = null;
            if(url.equals("u:bsc")) {
                names = new String[]{"command"};
                values = new String[]{"favo_fn"};
            } else if(url.equals("u:bsd")) {
                names = new String[]{"command"};
                values = new String[]{"downloadfavo_fn"};
            } else if(url.equals("u:bsu")) {
                // The fields are command, protocol, then one per exported entry: favoData for the
                // first, then favoData2, favoData3 and so on. With 3 entries the arrays hold 5
                // fields, and the loop fills slots 3 and 4 with favoData2 = exported[1] and
                // favoData3 = exported[2].
                String[] exported = BookmarkScreen.exportBookmarks();
                names = new String[exported.length + 2];
                values = new String[exported.length + 2];
                names[0] = "command";
                values[0] = "uploadfavo_fn";
                names[1] = "protocol";
                values[1] = "20091212";
                names[2] = "favoData";
                values[2] = exported[0];
                for(int index = 3; index <= exported.length + 1; ++index) {
                    names[index] = new StringBuffer().append("favoData").append(index - 1).toString();
                    values[index] = exported[index - 2];
                }
            } else if(url.equals("u:cc")) {
                names = new String[]{"command"};
                values = new String[]{"delck"};
            }

            if(names != null && values != null) {
                request[5] = names;
                request[6] = values;
                request[0] = "";
                flags[0] = 0;
                this.sendRequest(request, context);
            }

            return true;
        } else if(url != null && url.startsWith("ext:") && statusCode != -2) {
            // Branches that only rewrite request[0], and possibly the open mode, fall through to
            // the single sendRequest at the end of this block. All other branches return on their
            // own.
            if("ext:bmk".equals(url)) {
                this.dispatchEvent((byte)4);
            } else {
                if("ext:shortcut_key".equals(url)) {
                    // Rewritten to the help page with its key anchor and sent below.
                    request[0] = "ext:lp:lp_help#key";
                } else {
                    if("ext:sms".equals(url)) {
                        this.handleEvent((byte)43, (byte)-1, request);
                        return true;
                    }

                    if("ext:startpage".equals(url)) {
                        this.pushPage();
                        return true;
                    }

                    if("ext:back".equals(url)) {
                        this.dispatchEvent((byte)12);
                        return true;
                    }

                    if("ext:upload_favo".equals(url)) {
                        // Reissued as the u:bsu upload command by the sendRequest below.
                        request[0] = "u:bsu";
                    } else {
                        if("ext:dwsave".equals(url)) {
                            this.handleEvent((byte)103, (byte)-1, page);
                            return true;
                        }

                        if("ext:ds".equals(url)) {
                            this.handleEvent((byte)105, (byte)-1, page);
                            return true;
                        }

                        if("ext:pagesave".equals(url)) {
                            this.handleEvent((byte)108, (byte)-1, page);
                            return true;
                        }

                        // The file name is the first "||"-separated piece after the first "||".
                        // For "ext:dwbywap:x||a.jar||y" it is "a.jar".
                        if(url.startsWith("ext:dwbywap:")) {
                            String[] fileNames = new String[1];
                            fileNames[0] = StringUtil.split(url.substring(url.indexOf("||") + "||".length()), "||")[0];
                            this.showChoiceSoftkeys(new String[]{Strings.get(400)}, new Command2(Strings.get(69), (short)-98, fileNames),
                                    new Command2(Strings.get(107), (short)24));
                            return true;
                        }

                        if(url.startsWith("ext:add_dl/")) {
                            this.runAction(menu, this.parseDownloadParams(url), (byte)0);
                            return true;
                        }

                        if(url.startsWith("ext:uc_dw:")) {
                            this.openUcDownload(this.getCurrentPage(), url);
                            return true;
                        }

                        if(url.startsWith("ext:uc_dw_batch:")) {
                            this.handleBatchDownload(this.getCurrentPage(), url);
                            return true;
                        }

                        if(url.equals("ext:refresh")) {
                            this.loadCurrentPage();
                            return true;
                        }

                        if(url.equals("ext:close_window")) {
                            this.refreshLayout();
                            this.updateView();
                            return true;
                        }

                        // One colon after the prefix is dropped, so "ext:web_share:abc" and
                        // "ext:web_shareabc" both pass "abc".
                        if(url != null && url.startsWith("ext:web_share")) {
                            String shared = url.substring("ext:web_share".length());
                            if(shared.startsWith(":")) {
                                shared = shared.substring(1);
                            }

                            this.handleEvent((byte)31, (byte)-128, shared);
                            return true;
                        }

                        if(url.equals("ext:manager_theme")) {
                            this.refreshLayout();
                            this.dispatchEvent((byte)6);
                            return true;
                        }

                        if(url.equals("ext:clear_history")) {
                            this.refreshLayout();
                            this.dispatchEvent((byte)34);
                            return true;
                        }

                        if(url.equals("ext:clear_data")) {
                            this.dispatchEvent((byte)34);
                            return true;
                        }

                        if(url.equals("ext:reset_default")) {
                            this.dispatchEvent((byte)46);
                            return true;
                        }

                        if(url.equals("ext:feed_back")) {
                            this.refreshLayout();
                            this.invalidate(2359418);
                            this.dispatchEvent((byte)95);
                            return true;
                        }

                        if(url.equals("ext:help_page")) {
                            this.refreshLayout();
                            this.dispatchEvent((byte)7);
                            return true;
                        }

                        if(url == null) {
                            return true;
                        }

                        // Open mode 1 is used here and for ext:as:, 0 elsewhere. executeCommand
                        // pairs 1 with Config.autoFollowAbsolute and 0 with
                        // Config.autoFollowDirect.
                        if(url.startsWith("ext:a:")) {
                            request[0] = url.substring("ext:a:".length());
                            flags[0] = 1;
                        } else {
                            if(url.startsWith("ext:play:")) {
                                this.openExternalOrPrompt(url.substring("ext:play:".length()));
                                return true;
                            }

                            // The inner url is sent with open mode 0, except that a nested
                            // ext:play: target is opened directly.
                            if(url.startsWith("ext:e:")) {
                                int prefixLength = "ext:e:".length();
                                request[0] = url.substring(prefixLength);
                                if(url.substring(prefixLength).startsWith("ext:play:")) {
                                    this.openExternalOrPrompt(url.substring(prefixLength).substring("ext:play:".length()));
                                    return true;
                                }

                                flags[0] = 0;
                            } else if(url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                                int absolute = url.startsWith("ext:as:")?1:0;
                                int prefixLength = (absolute == 1?"ext:as:":"ext:es:").length();
                                int colonIndex = url.indexOf(58, prefixLength);
                                String tag = url.substring(prefixLength, colonIndex);
                                String destination = url.substring(colonIndex + 1, url.length());
                                CardContext.track((Object)tag, 1);
                                request[0] = destination;
                                flags[0] = absolute == 1?1:0;
                            } else if(url.startsWith("ext:asb:")) {
                                int prefixLength = "ext:asb:".length();
                                flags[0] = 0;
                                // Sent under the t:asb: scheme with the same remainder.
                                request[0] = new StringBuffer().append("t:asb:").append(url.substring(prefixLength)).toString();
                            } else {
                                if(url.startsWith("ext:lp:")) {
                                    // The page name is the text before '#'. For
                                    // "ext:lp:lp_help#key" it is "lp_help", with the '#' at index
                                    // 7.
                                    String rest = url.substring("ext:lp:".length(), url.length());
                                    int hashIndex = rest.indexOf(35);
                                    String pageName = hashIndex == -1?rest:rest.substring(0, hashIndex);
                                    WebPage localPage = null;
                                    ItemMenu pageMenu = menu != null?menu:this.getCurrentPage();
                                    // A local page is found or created unless two things hold: the
                                    // current item already shows this ext:lp: page, and the url
                                    // has an anchor after a nonempty name. In that case the
                                    // current page is kept and only the anchor request goes out.
                                    if(pageName == null || !(new StringBuffer().append("ext:lp:").append(pageName).toString()).equals(pageMenu.getCurrentItem().url) || hashIndex <= 0) {
                                        localPage = this.findLocalPage(pageName);
                                        if(localPage == null) {
                                            localPage = this.createLocalPage(pageName);
                                        }
                                    }

                                    if(localPage != null) {
                                        pageMenu.addItem(localPage);
                                    }

                                    // The anchored url is resent with status -2 so that it skips
                                    // the ext: block on its way through.
                                    if(hashIndex > 0) {
                                        flags[0] = 0;
                                        status[0] = -2;
                                        this.sendRequest(request, context);
                                    }

                                    // localPage is null here when the current page was kept.
                                    pageMenu.showMessages(localPage);
                                    this.updateView();
                                    return true;
                                }

                                if(url.startsWith("ext:cp:")) {
                                    this.addToHistory(url.substring("ext:cp:".length(), url.length()), this);
                                    return true;
                                }

                                // The exact "ext:sms" url was handled above, so this url has at
                                // least 8 characters, and the separator after "ext:sms" is
                                // skipped. The pipe-separated fields are reordered: the first goes
                                // to slot 1, the second to slot 0 and the third to slot 2. Missing
                                // fields become "". "ext:sms:123|hi" gives {"hi", "123", ""}.
                                if(url.startsWith("ext:sms")) {
                                    String smsData = url.substring(8);
                                    String[] smsFields = new String[3];
                                    String[] parts = StringUtil.split(smsData, "|");
                                    smsFields[1] = parts.length > 0 && parts[0] != null?parts[0]:"";
                                    smsFields[0] = parts.length > 1 && parts[1] != null?parts[1]:"";
                                    smsFields[2] = parts.length > 2 && parts[2] != null?parts[2]:"";
                                    this.handleEvent((byte)41, (byte)-128, smsFields);
                                    return true;
                                }

                                if(url.startsWith("ext:wo:")) {
                                    if(this.hasPendingPages()) {
                                        this.refreshLayout();
                                    }

                                    // 7 is the length of "ext:wo:".
                                    this.createPageForUrl(url.substring(7));
                                    this.updateView();
                                    return true;
                                }

                                if(url.equals("ext:nw")) {
                                    KeyCodes.getInstance().open();
                                    return true;
                                }

                                if(url.startsWith("ext:check_network")) {
                                    this.dispatchEvent((byte)39);
                                    return true;
                                }

                                if(url.startsWith("ext:help_checkupdate")) {
                                    this.dispatchEvent((byte)54);
                                    return true;
                                }

                                // Applied only when SidebarParamStore.isTrustedHost accepts the
                                // current item's url; otherwise the url is consumed with no
                                // change. scan_before_dl can only be switched off, while
                                // pre_read_www can be switched on or off. When both appear, only
                                // scan_before_dl is read. The config is saved whenever the host
                                // check passes, even if nothing changed.
                                if(url.startsWith("ext:settings")) {
                                    if(SidebarParamStore.isTrustedHost(menu.getCurrentItem().url)) {
                                        int optionIndex = url.indexOf("/scan_before_dl");
                                        if(optionIndex != -1) {
                                            if(url.indexOf("|false|", optionIndex) != -1) {
                                                Config.scanBeforeDownload = false;
                                                this.showMessage(Strings.get(240));
                                            }
                                        } else {
                                            optionIndex = url.indexOf("/pre_read_www");
                                            if(optionIndex != -1) {
                                                if(url.indexOf("|false|", optionIndex) != -1) {
                                                    Config.disableOption(1);
                                                    this.showMessage(Strings.get(246));
                                                } else if(url.indexOf("|true|", optionIndex) != -1) {
                                                    Config.enableOption(1);
                                                    this.showMessage(Strings.get(245));
                                                }
                                            }
                                        }

                                        Config.save();
                                    }

                                    return true;
                                }

                                if(url.startsWith("ext:use_theme:")) {
                                    this.handleEvent((byte)15, (byte)-128, url.substring("ext:use_theme:".length()));
                                    return true;
                                }

                                if(url.startsWith("ext:delete_theme:")) {
                                    this.handleEvent((byte)16, (byte)-128, url.substring("ext:delete_theme:".length()));
                                    return true;
                                }

                                if(url.startsWith("ext:cf:")) {
                                    // Text after a second "ext:cf:" becomes param, the value
                                    // shared by the buttons.
                                    String[] parts0 = StringUtil.split(url.substring("ext:cf:".length()), "ext:cf:");
                                    Command2 wv = null;
                                    Command2 wv_1 = null;
                                    Command2 wv2 = null;
                                    String label0 = null;
                                    String label0_1 = null;
                                    String label0_2 = null;
                                    String url2 = null;
                                    String url0 = null;
                                    String url3 = null;
                                    String[] labels = null;
                                    String param = null;
                                    String key2 = null;
                                    String key0 = null;
                                    String key3 = null;
                                    if(parts0 != null && parts0.length > 0) {
                                        if(parts0.length > 1) {
                                            param = parts0[1];
                                        }

                                        // Segments: message lines, then up to three "label:target" buttons
                                        String[] segments;
                                        if((segments = StringUtil.split(parts0[0], "`")) != null && segments.length > 0) {
                                            // Message lines are split on the two characters
                                            // backslash and n, not on a newline character.
                                            labels = StringUtil.split(segments[0], "\\n");
                                            int colonIndex;
                                            // A label ends at the first colon, so the target keeps
                                            // any later colons.
                                            if(segments.length > 1 && segments[1] != null && (colonIndex = segments[1].indexOf(58)) != -1) {
                                                label0 = segments[1].substring(0, colonIndex);
                                                url2 = segments[1].substring(colonIndex + 1);
                                            }

                                            int colonIndex1;
                                            if(segments.length > 2 && segments[2] != null && (colonIndex1 = segments[2].indexOf(58)) != -1) {
                                                label0_1 = segments[2].substring(0, colonIndex1);
                                                url0 = segments[2].substring(colonIndex1 + 1);
                                            }

                                            int colonIndex2;
                                            if(segments.length > 3 && segments[3] != null && (colonIndex2 = segments[3].indexOf(58)) != -1) {
                                                label0_2 = segments[3].substring(0, colonIndex2);
                                                url3 = segments[3].substring(colonIndex2 + 1);
                                            }
                                        }
                                    }

                                    // The same target rules apply to all three buttons. An empty
                                    // target gives param. "ext:param:key" gives param and records
                                    // key. Any other target is resolved against page.baseUrl.
                                    // Buttons with empty labels stay null.
                                    // "ext:cf:Delete?`OK:ext:param:id`Cancel:ext:cf:42" shows
                                    // "Delete?" with OK (key "id", value "42") and Cancel (value
                                    // "42").
                                    if(StringUtil.hasText(label0)) {
                                        String value;
                                        if(StringUtil.hasText(url2)) {
                                            if(!url2.startsWith("ext:param:")) {
                                                value = StringUtil.resolve(page.baseUrl, url2);
                                            } else {
                                                key2 = url2.substring("ext:param:".length());
                                                value = param;
                                            }
                                        } else {
                                            value = param;
                                        }

                                        wv = new Command2(label0, (short)121, new Object[]{request, context, key2, value});
                                    }

                                    if(StringUtil.hasText(label0_1)) {
                                        String value;
                                        if(StringUtil.hasText(url0)) {
                                            if(!url0.startsWith("ext:param:")) {
                                                value = StringUtil.resolve(page.baseUrl, url0);
                                            } else {
                                                key0 = url0.substring("ext:param:".length());
                                                value = param;
                                            }
                                        } else {
                                            value = param;
                                        }

                                        wv_1 = new Command2(label0_1, (short)121, new Object[]{request, context, key0, value});
                                    }

                                    if(StringUtil.hasText(label0_2)) {
                                        String value;
                                        if(StringUtil.hasText(url3)) {
                                            if(!url3.startsWith("ext:param:")) {
                                                value = StringUtil.resolve(page.baseUrl, url3);
                                            } else {
                                                key3 = url3.substring("ext:param:".length());
                                                value = param;
                                            }
                                        } else {
                                            value = param;
                                        }

                                        wv2 = new Command2(label0_2, (short)121, new Object[]{request, context, key3, value});
                                    }

                                    this.showChoiceBar(labels, wv, wv_1, wv2);
                                    return true;
                                }

                                if(url.startsWith("ext:fresh_us_data")) {
                                    // Same host check as ext:settings; otherwise the url is
                                    // consumed silently.
                                    if(SidebarParamStore.isTrustedHost(menu.getCurrentItem().url)) {
                                        this.showChoicesWithCode(new String[]{Strings.get(175)}, (byte)-56);
                                    }

                                    return true;
                                }

                                if(url.startsWith("ext:add_favorite")) {
                                    this.openEditor();
                                    return true;
                                }

                                if(url.startsWith("ext:dwo_new:")) {
                                    // The home screen is shown before the download starts and the
                                    // list is reloaded.
                                    this.showHome();
                                    DownloadPage downloads = DownloadPage.instance;
                                    downloads.startDownload(url);
                                    downloads.reloadList();
                                    return true;
                                }

                                if(url.startsWith("ext:dwlist_offline")) {
                                    this.refreshLayout();
                                    this.showHome();
                                    DownloadPage.instance.reloadList();
                                    return true;
                                }

                                if(url.startsWith("ext:dl_by_netdisk:")) {
                                    this.handleNetdiskDownload(url, menu);
                                    return true;
                                }

                                // CC00 and CC01 set Config.cloudMode to false and true before the
                                // inner url is sent. CC02 sends it without touching the mode. Any
                                // other ext: url that reaches here is consumed with nothing sent.
                                if(url.startsWith("ext:CC00:") || url.startsWith("ext:CC01:")) {
                                    boolean cloud;
                                    if(url.startsWith("ext:CC00:")) {
                                        request[0] = url.substring("ext:CC00:".length());
                                        cloud = false;
                                    } else {
                                        request[0] = url.substring("ext:CC01:".length());
                                        cloud = true;
                                    }

                                    Config.cloudMode = cloud;
                                } else {
                                    if(!url.startsWith("ext:CC02:")) {
                                        return true;
                                    }

                                    request[0] = url.substring("ext:CC02:".length());
                                }
                            }
                        }
                    }
                }

                this.sendRequest(request, context);
            }

            return true;
        } else {
            // A plain url is consumed only as an in-page anchor jump: no field names, no post
            // data, status not -1 and the current item not isTypeTwoSub2. isSamePageAnchor can
            // scroll the page, and it is evaluated last, so it only runs when the other tests
            // pass.
            boolean hasPostData = url != null && StringUtil.hasText(postData);
            if(fieldNames == null && !hasPostData && statusCode != -1 && !menu.getCurrentItem().isTypeTwoSub2() && this.isSamePageAnchor(url, menu)) {
                return true;
            }

            return false;
        }
    }

    public final boolean handleTelUrl(String url) {
        boolean handled = false;
        int prefixLength;
        if(url != null && (prefixLength = url.startsWith("tel:")?4:(url.startsWith("ext:tel/")?8:(url.startsWith("wtai://wp/mc;")?13:-1))) != -1) {
            String number = url.substring(prefixLength);
            ++SidebarParamStore.telCount;
            this.openUrl3(number);
            handled = true;
        }

        return handled;
    }

    private boolean handleRtspUrl(String url) {
        if(!StringUtil.isEmpty(url) && url.startsWith("rtsp:")) {
            this.openExternalOrPrompt(url);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles sms: and smsto:. The number is the text after the first colon up to a comma. Without
     * a comma it runs up to a question mark. Without either it is the rest of the url, but only
     * when there is no body=. "sms:123,body=hi" gives number "123" and body "hi". The message is
     * passed on and counted even when no number is found.
     */
    private boolean handleSmsUrl(String url) {
        if(StringUtil.isEmpty(url)) {
            return false;
        } else if(!url.startsWith("sms:") && !url.startsWith("smsto:")) {
            return false;
        } else {
            boolean handled = false;
            if(StringUtil.hasText(url)) {
                String number = "";
                String body = "";
                int colonIndex = url.indexOf(58);
                // Full-width comma and question mark are accepted as separators too
                int commaIndex = url.indexOf(44);
                if(commaIndex == -1) {
                    commaIndex = url.indexOf('\uff0c');
                }

                int questionIndex = url.indexOf(63);
                if(questionIndex == -1) {
                    questionIndex = url.indexOf('\uff1f');
                }

                if(colonIndex != -1) {
                    if(commaIndex != -1) {
                        // A comma directly after the colon leaves the number empty.
                        if(commaIndex - 1 > colonIndex) {
                            number = url.substring(colonIndex + 1, commaIndex);
                        }
                    } else if(questionIndex != -1 && colonIndex < questionIndex) {
                        number = url.substring(colonIndex + 1, questionIndex);
                    } else if(url.indexOf("body=") == -1) {
                        number = url.substring(colonIndex + 1);
                    }
                }

                int bodyIndex = url.indexOf("body=");
                if(bodyIndex != -1) {
                    // The body runs from just after "body=", which is 5 characters, to the end of
                    // the url.
                    body = url.substring(bodyIndex + 5);
                }

                if(StringUtil.hasText(body)) {
                    try {
                        // If decoding fails, the raw body text is kept.
                        body = StringUtil.decode(body, "UTF-8");
                    } catch (Exception ignored) {
                    }
                }

                ++SidebarParamStore.smsCount;
                this.sendSms(StringUtil.cleanPhoneNumber(number), body, null);
                handled = true;
            }

            return handled;
        }
    }

    /**
     * The url's host is tracked only when a pending page was shown.
     */
    private boolean runPageCommand(int direction, String url, ItemMenu itemMenu) {
        boolean flag;
        if(flag = this.executeCommand(direction, url, itemMenu)) {
            CardContext.track((Object)(new StringUtil(url)).host, 0);
        }

        return flag;
    }

    /**
     * Shows the page stored as pending for url, if any. result turns true as soon as one is found,
     * so an exception in the later steps still reports success. All exceptions are swallowed.
     */
    private boolean executeCommand(int flag, String url, ItemMenu menu) {
        boolean result = false;

        try {
            WebPage page = menu.takePendingItem(url);
            if(page != null) {
                result = true;
                page.clearOption(0);
                menu.addItem(page);
                this.isSamePageAnchor(url, menu);
                CardContext card;
                // Steps 1 and 2 of the menu transition run only when it targets this page;
                // failures there are ignored.
                if(!page.testFlagBit(0) && (card = menu.transition) != null && page.equals(card.page)) {
                    try {
                        card.advance(1);
                        card.advance(2);
                    } catch (Exception ignored) {
                    }
                }

                menu.refreshCommands();
                if(!this.isAutoMode()) {
                    this.recordVisit(page, (String)null);
                }

                // The notice is queued once, as linkParts[1], the url and linkParts[0] on separate
                // lines. The parts are then cleared.
                if(page.linkParts != null) {
                    CardContext.pendingNotices.addElement(StringUtil.concat(page.linkParts[1], "\n", page.url, "\n", page.linkParts[0]));
                }

                page.linkParts = null;
                // && binds tighter than ||. The redirect is followed when the page has image data
                // and an image node and is not isTypeTwo. It is also followed when the open mode's
                // auto-follow setting is on: 0 checks direct, 1 checks absolute.
                if(!page.isTypeTwo() && page.imageData != null && page.imageNode != null || flag == 0 && Config.autoFollowDirect() || flag == 1 && Config.autoFollowAbsolute()) {
                    this.openRedirect(menu, page);
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Queues the request stored with the page's image data as a new page. It returns false with no
     * request when that data is missing, when flag 0 is set, or when the target is this same url
     * plus a fragment. The new page gets flag 0 and the current linkParts. It is registered as
     * pending under the target url before the request is sent.
     */
    public final boolean openRedirect(ItemMenu menu, WebPage pageData) {
        if(pageData == null || pageData.imageNode == null || pageData.imageData == null) {
            return false;
        } else if(pageData.hasFlag(0)) {
            return false;
        } else {
            Object[] redirect = pageData.nodeStore.requestFor(pageData.imageData, 2);
            String redirectUrl = (String)redirect[0];
            int redirectIndex;
            if((redirectIndex = redirectUrl.indexOf(35)) != -1 && pageData.url.equals(redirectUrl.substring(0, redirectIndex))) {
                return false;
            } else {
                WebPage nextPage = PageNavigator.pageForTarget(((int[])redirect[9])[0]);
                nextPage.linkParts = pageData.linkParts;
                nextPage.hideZone(0);
                menu.addPendingItem(nextPage, (String)redirect[0]);
                this.sendRequest(redirect, PageNavigator.packContext(menu, pageData, 0, nextPage));
                return true;
            }
        }
    }

    public final boolean isSamePageAnchor(String url, ItemMenu menu) {
        boolean matched = false;
        int hashIndex;
        if(url != null && menu != null && (hashIndex = url.lastIndexOf(35)) != -1) {
            String anchor = url.substring(hashIndex + 1, url.length());
            String base = url.substring(0, hashIndex);
            WebPage current = menu.getCurrentItem();
            int currentHashIndex;
            String currentBase = current.url != null && (currentHashIndex = current.url.lastIndexOf(35)) != -1
                    ? current.url.substring(0, currentHashIndex) : current.url;
            // An empty current url never matches.
            if(StringUtil.isEmpty(currentBase)) {
                return false;
            }

            String normalizedBase = new StringUtil(currentBase, false).toUrl();
            if(anchor != null && anchor.length() != 0) {
                if(base.length() == 0 || base.equals(normalizedBase)) {
                    int found = 0;
                    // One-element holders shared by every findAttribute call; the scroll reads the
                    // located node and offset from them.
                    LayoutNode[] nodes = new LayoutNode[1];
                    nodes[0] = current.rootNode;
                    int[] offsets = new int[1];
                    offsets[0] = -1;

                    // Walk the named nodes until one carries the wanted anchor name
                    while(true) {
                        byte[] name;
                        if((name = current.nodeStore.findElement(current.rootNode, 134217728L, null, nodes, offsets, 1)) != null
                                && anchor.equals(LayoutNode.readString(name, WebPage.ANCHOR_KEY, 0))) {
                            byte[] located = name;
                            // Pages that are not isTypeOne need a second lookup, and they scroll
                            // only if it returns data.
                            if(!current.isTypeOne()) {
                                located = current.nodeStore.findElement(current.rootNode, -2310491728513387781L, null, nodes, offsets, 1);
                            }

                            if(located != null) {
                                if(located != null) {
                                    int[] position = current.nodePosition(nodes[0], offsets[0]);
                                    current.scrollTo(position[0], position[1] - 2);
                                }

                                found = 1;
                                ((BaseScreen2)this).invalidate(2359418);
                            }
                        } else if(name != null) {
                            // A named node with another name continues the search. A null result
                            // ends the loop.
                            continue;
                        }

                        matched = found != 0 || base.length() == 0;
                        break;
                    }
                }

                if(base.startsWith("ext:lp:")) {
                    matched = true;
                }
            } else {
                matched = base.equals(normalizedBase);
            }
        }

        return matched;
    }

    /**
     * 应用主类
     */
	
	
	
	/**
	 * 根据lpurl从storage中取出一个页面
	 */
	public final WebPage findLocalPage(String cstringbuffer) {
		WebPage cu2 = null;
		if (StringUtil.isEmpty(cstringbuffer))
			return null;
		String cstring = "ext:lp:";
		int i3 = 0;
		if (pageEntries != null)
			i3 = pageEntries.size();
		// Entries are Object arrays holding the URL in slot 0 and the page in slot 2; the first
		// entry whose URL is "ext:lp:" plus the argument wins. Returns null when nothing matches.
		for (int i4 = 0; i4 < i3; i4++) {
			Object aobj[] = (Object[]) pageEntries.elementAt(i4);
			String cstring1;
			if ((cstring1 = (String) aobj[0]).startsWith(cstring)
					&& cstringbuffer.equals(cstring1
							.substring(cstring.length(), cstring1.length()))) {
				if (((WebPage) aobj[2]).pageView != null) ((WebPage) aobj[2]).pageView.refresh();
				cu2 = (WebPage) aobj[2];
				getCurrentPage().showHistory(cu2, i4);
				break;
			}
		}

		return cu2;
	}

	/**
	 * 显示提示信息
	 */
	public final void showInfo() {
		showAlert(Strings.get(429), (Displayable) null);
	}

	/**
	 * 显示历史记录页面
	 */
	public final void showHistory() {
		navigate("ext:lp:lp_history", 0);
	}

	/**
	 * 显示帮助页面
	 */
	private void showHelp() {
		navigate("ext:lp:lp_help", 0); 
	}

	public final WebPage createLocalPage(String cstringbuffer) {
		BookmarkEntry ctEntry = null;
		WebPage cu2 = null;
		
		try {
			// "ext:lp:" is 7 characters long; a name without the prefix is used unchanged.
			cstringbuffer = cstringbuffer.startsWith("ext:lp:") ? cstringbuffer.substring(7) : cstringbuffer;
			ctEntry = SidebarParamStore.newEntry();
			Vector vector1 = PageLoader.readRecords(getSidebar().store, cstringbuffer, ctEntry, this);  
			// ctEntry is reassigned so the finally block closes the entry taken from the search
			// result, or nothing when the search found none.
			ctEntry = null;
			if (vector1 != null && vector1.size() > 0)
				ctEntry= (BookmarkEntry)vector1.elementAt(0);
		    if (ctEntry != null){
		    	
		    	WebPage cu3 = WebPage.create(2, 4);
		    	
		    	cu3.setUrl("ext:lp:" + cstringbuffer);
		    	
		    	cu3.docFlags |= 4;
		    	
		    	cu3.hideZone(9);
		        cu3.hideZone(14);
		        cu3.hideZone(21);
		        
		    	inputHandler.apply(cu3, ctEntry);
		    	cu2 = cu3;
		    	
		    }
			
		} catch (Exception exception) {
			
		} finally {
			StringUtil.closeQuietly(ctEntry);
		}
		// When no stored entry exists, only lp_help and lp_history are generated here; any other
		// name returns an empty page.
		if (cu2 == null) {
			cu2 = WebPage.create();
			// The prefix is added back, so both "lp_help" and "ext:lp:lp_help" reach this branch.
			if ("ext:lp:lp_help".equals("ext:lp:" + cstringbuffer)) {
				cu2.setUrl("ext:lp:lp_help");
				buildHelpPage(cu2);
			} else if ("ext:lp:lp_history".equals("ext:lp:" + cstringbuffer)) {
				cu2.setUrl("ext:lp:lp_history");
				WebPage cu3 = cu2;
				AppContext uct = this;
				try {
				    cu3.markDirty();
				    cu3.addFlag(2);

					cu3.setTitle (Strings.get(43));
					cu3.encoding = defaultStyle;
					cu3.hideZone(13);

					uct.getSidebar().fillHistory(cu3);
				} catch (Exception _ex) {
				}
			}
		} 
		return cu2;
	}

	private void buildHelpPage(WebPage cu2) {
		cu2.setTitle(Strings.get(465));
		cu2.startLoad();
		Style ct2 = new Style();
		ct2.set(0, 0x95a6b7, (byte) 17);  
	    ct2.set(38, 2000, (byte) 9);
	    ct2.set(40, 2000, (byte) 9);
	    ct2.set(41, 4000, (byte) 9);
		cu2.addStyle(ct2);
		cu2.popNodeAgain();

		Style ct3 = new Style();
		ct3.set(4, 0xffffff, (byte) 17);
		cu2.addStyle(ct3);

		cu2.addText(Strings.get(450));
		cu2.popNode();
		
		String cstring = Strings.get(453);
	    if (StringUtil.notEmpty(cstring)) {
		    // The separator is the two characters backslash and n, not a newline; each piece is
		    // followed by a break.
		    String ac1[] = StringUtil.split(cstring, "\\n");
		    for (int j = 0; j < ac1.length; j++) {
		    	cu2.addText(ac1[j]);
		    	cu2.pushBd(); 
		    }
	    }

	    cu2.addLink(Strings.get(455), null);
	    cu2.addText(Strings.get(454));
	    cu2.closeNodeRange();
	    
		cu2.addStyle(ct2);
		cu2.popNodeAgain();

		cu2.addStyle(ct3);
		cu2.addText(Strings.get(452));
		cu2.popNode();
		
		cu2.addText(Strings.get(456));
		cu2.addLink(Strings.get(457), null);
		cu2.addText(Strings.get(457));
		cu2.closeNodeRange();
		cu2.pushBd();
		cu2.addText(Strings.get(458));
		cu2.addLink(Strings.get(459), null);
		cu2.addText(Strings.get(459));
		cu2.closeNodeRange();
		cu2.pushBd();
		cu2.addText(Strings.get(460));
		cu2.addLink(Strings.get(462), null);
		cu2.addText(Strings.get(461));
		cu2.closeNodeRange();
		cu2.pushBd();
		cu2.addText(Strings.get(463));
		cu2.pushBd();
		cu2.addText(Strings.get(464));
		SidebarParamStore.appendInfo(cu2, "ver_info");
		cu2.stopLoad();
	}

	private final void handleDownloadInfo(Object aobj[]) {

		String s3[] = (String[]) aobj[5];
		String s4[] = (String[]) aobj[6];
		try {
			String s2 = PageNavigator.findValue(s3, s4, "ext:num");
			String s = PageNavigator.findValue(s3, s4, "txt");
			String s5 = PageNavigator.findValue(s3, s4, "url");
			AppContext uct = this;
			// The static fields are set before the thread starts, so the thread sees these values.
			StringUtil.number = s2;
			StringUtil.text = s;
			new TickThread(10, uct).start();
			// A non-empty "url" entry navigates there; otherwise event 12 is dispatched instead.
			if (StringUtil.notEmpty(s5)) {
				navigate(s5, 0);
				return;
			}
			this.dispatchEvent((byte) 12);
			return;
		} catch (Exception exception) {
			return;
		}
	}

	private final void initTabs() {
		// Steps to the next scheme and wraps around, e.g. scheme 3 of 4 becomes 0; 31 sets all
		// five flag bits of applyColorScheme.
		applyColorScheme((Config.colorScheme + 1) % Strings.count(), 31);
	}

	/**
	 * 检测定时刷新
	 */
	public final boolean checkTimedRefresh(int i2) {
		
	     boolean flag = false;
	        // Zero forces a manual refresh at once and leaves the timer alone.
	        if (i2 == 0)
	        {
	            loadRequest("t:cp:", 0, 12, getCurrentPage());
	            return true;
	        }
	        // The automatic refresh fires at most once, since nothing here clears
	        // autoRefreshStarted. A built-in interval of 0 disables it; the custom interval has no
	        // such check. Example: interval 60000 ms and 61000 ms elapsed triggers it.
	        if (!autoRefreshStarted)
	        {
	            long l1 = System.currentTimeMillis() - Config.lastRefreshTime;
	            if (!Config.useCustomInterval && l1 > Config.refreshInterval && Config.refreshInterval != 0L
	                    || Config.useCustomInterval && l1 > Config.customRefreshInterval)
	            {
	                Config.lastRefreshTime = System.currentTimeMillis();
	                autoRefreshStarted = true;
	                flag = true;
	                loadRequest("t:acp:", 0, 12, getCurrentPage());
	            }
	        }
	        
	    return flag;
	}

	private void clearIconCache() {
		for (int i2 = 0; i2 < images.length; i2++)
			images[i2] = null;

		scrollY = 0;
		scrollX = 0;
		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
	}

	private final void reloadSettings(boolean flag) {
		// The scheme is read before the reset so the palette is reapplied, with a cache trim, only
		// when the reset changed it.
		byte byte0 = Config.colorScheme;
		if (flag) {
			Config.reset((byte) 0);
			Config.reset((byte) 3);
			Config.reset((byte) 5);
			
			// Stored settings are wiped and then reloaded and saved, so defaults are written back
			// to storage.
			Config.storage().clear();
			Config.load();
			Config.save();
			
			clearIconCache();
		} else {
			clearIconCache();
			Config.resetDefaults();
		}
		if (byte0 != Config.colorScheme)
			applyColorScheme(Config.colorScheme, 4);

		initEvents();
		updateLayout();

		DeviceChecker.check();
		StringUtil.clearCaches(); StringUtil.resetInput();
		Config.persist();
	}

	/**
	 * 显示收藏夹
	 */
	private final void showFavorites() {
		String s = "lp_favor";
		AppContext uct = this;
		WebPage cu2;
		if ((cu2 = findLocalPage(s)) != null) {
			uct.getCurrentPage().addItem(cu2);
			uct.invalidate(2359418);
		}
	}

	private final void setColorIndex(int i2) {
		Config.fontSize = (byte) i2;
		Config.persist();
		initEvents();
		invalidate(2359418);
	}

	
	public static void drawTiled(Painter cu2, int i2, int i3, int i4, int i5) {
		if(Config.grayLevel > 0 && DeviceInfo.supportsImages() && DeviceInfo.supportsAlpha()){
			// grayLevel indexes SHADE_LEVELS, so it must stay within 0..4; level 2 gives alpha
			// 102, and level 0 draws nothing.
			int alpha = GREY_LEVELS[Config.grayLevel];
			drawTiled(cu2,i2,i3,i4,i5,alpha);
			}
	}
	
	/**
	 * 用半透明图块平铺填充指定区域
	 */
	public static void drawTiled(Painter cu2, int i2, int i3, int i4, int i5,
			int alpha) {
		if (!DeviceInfo.supportsImages() || !DeviceInfo.supportsAlpha())   
			return;
		// The tile is built once and then reused, so later calls with a different alpha still draw
		// the first tint until clearIconCache() empties slot 20.
		if (images[20] == null) {
			try {
				int j2 = 1 + 15;
			    int l2 = 1 + 15;
				
				Image image = Image.createImage(j2, l2);
				
				Graphics graphics = image.getGraphics();
				
				graphics.setColor(0);
				graphics.fillRect(0, 0, j2, l2);
				
				images[20] = StringUtil.withAlpha(alpha, image);
				
			} catch (Exception exception) {
			}

		}
		cu2.save();
		cu2.clipRect(i2, i3, i4, i5);
		int i6 = images[20].getWidth();
		int i7 = images[20].getHeight();
		// The loop steps by whole tiles, so the last row and column can overhang the area; the
		// clip set above trims them, and restore() drops that clip again.
		for (int j3 = i2; j3 < i2 + i4; j3 += i6) {
			for (int i8 = i3; i8 < i3 + i5; i8 += i7)
				cu2.drawImage(images[20], j3, i8, 20);

		}

		cu2.restore();
	}

	public final int applyColorScheme(int i, int j2) {
		int i2 = Strings.indexOf(i);
		
		if (i2 >= 0) {
			// Bit 1 stores the new scheme and remembers the old one; bits 2, 4, 8 and 16 clear
			// icons, trim the memory cache, redraw and reset the palette. A negative index from
			// Strings.indexOf skips everything and is returned as is.
			if ((j2 & 1) == 1 && Config.colorScheme != i2) {
				selectedIndex = Config.colorScheme;
				Config.colorScheme = (byte) i2;
				Config.persist();
			}
			
			Config.setPalette(Config.paletteId);

			String s = "color:#" + Integer.toHexString(Config.palette[142])
					+ ";";
			

			if (StringUtil.hasFlag(j2, 2))
				clearIconCache();
			if (StringUtil.hasFlag(j2, 4))
				MemoryCache.release(2, null);
			if (StringUtil.hasFlag(j2, 8))
				invalidate(2359418);
			     
			if (StringUtil.hasFlag(j2, 16))
				Config.resetPalette();
			
			NativeInput.getInstance().flush();
			AppContext uct = this;
			
			int i3 = StringUtil.withAlpha(Config.palette[422], 671088640);
			int j3 = StringUtil.withAlpha(Config.palette[422], 16777216);    
			int k3 = StringUtil.withAlpha(Config.palette[418], 1677721600);
			if (uct.leftArrow != null) {
				uct.leftArrow.color = i3;
				uct.leftArrow.shade = k3;
			}
			if (uct.rightArrow != null) {
				uct.rightArrow.color = i3;
				uct.rightArrow.shade = k3;
			}
			if (uct.softKeyRight != null) {
				uct.softKeyRight.color = i3;
				uct.softKeyRight.shade = k3;
			}
			if (uct.downArrow != null) {
				uct.downArrow.color = i3;
				uct.downArrow.shade = k3;
			}
			if (uct.scrollUpButton != null) {
				uct.scrollUpButton.color = j3;
				uct.scrollUpButton.shade = k3;
			}
			if (uct.downArrow2 != null) {
				uct.downArrow2.color = j3;
				uct.downArrow2.shade = k3;
			}
		}

		return i2;
	}

	public final int applyColorSchemeAll(int i2) {
		return applyColorScheme(i2, 31);
	}

	private final void promptInstall(ItemMenu menu) {
		
		 if(!DeviceChecker.isEnabled() || menu.isLocked())
			 return;
		
		    Menu auschoice;
		   
			    DeviceChecker.register((auschoice = new Menu(-125)));

	    	    // The popup is centered on the width of a fixed sample label and placed 5 pixels
	    	    // above the menu bar's height.
	    	    int j3 = (pageWidth - StringUtil.textWidth(defaultStyle,"1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd"))/2;
	            int k3 = bottomBar3.getHeight()-5;
	    	    showPopup(auschoice, j3,k3);
	    	    invalidate(2359418); 

	}
	
	
	public static boolean isInstallable(String cstring) {
		// The match is case-insensitive and anywhere in the string, so "app.jar?x=1" and
		// "a.jad.txt" both count.
		String acstring[] = { ".jar", ".jad" };
		for (int j2 = 0; !StringUtil.isEmpty(cstring) && j2 < acstring.length; j2++)
			if (cstring.toLowerCase().indexOf(acstring[j2]) != -1)
				return true;

		return false;
	}

	private static boolean isDescriptorType(String cstring) {
		String cstring1 = cstring;
		if (StringUtil.notEmpty(cstring)) {
			// The whole type must equal one of the two MIME types, ignoring case; a value with
			// parameters such as "; charset" does not match.
			if (cstring1.toLowerCase().equals(
					"text/vnd.sun.j2me.app-descriptor")
					|| cstring1.toLowerCase().equals(
							"application/java-archive"))
				return true;
		}
		return false;
	}

	public static String sanitizeFileName(String cstringbuffer) {
		if (DeviceInfo.supportsDotRename())
	        if(isInstallable(cstringbuffer))
			{
		      try {
		    	  // Every dot is replaced, e.g. "game.jar" becomes "game_jar", only on devices
		    	  // that report dot renaming and only for installable names.
		    	  cstringbuffer = cstringbuffer.replace('.','_');   
		      } catch (Exception exception) {
		      }
		      return cstringbuffer;
	        }
		return cstringbuffer;
	}

	
	public final void reloadCurrent() {
		pushPage(2, 0);
	}

	/**
	 * 生成下载页面
	 */
	private void buildDownloadPage(byte abyte0[],
			byte abyte1[], String cstring, String cstring1, Command2 command2,
			Command2 command3,
			boolean flag, Object obj) {

		WebPage cu2 = WebPage.create();
		cu2.keepAlive = true;
		cu2.addFlag(7);
		try {
			ItemMenu v1 = getCurrentPage();
			openPageWith(cu2, command2, command3, null, obj).parent = v1;
		} catch (Exception exception) {
		}

		WebPage cu4;
		cu4 = cu2;
		AppContext uct = this;
		try {
			cu4.url = cstring1;
			cu4.encoding = defaultStyle;
			cu4.startLoad();              
			cu4.popNodeAgain();  
			cu4.setTitleBytes(abyte0);   
		         Style ct = new Style();                                                                       
		         ct.set(25, 8000, (byte) 9);
		         ct.set(23, 8000, (byte) 9);  
		         ct.set(22, 5000, (byte) 9);
		         ct.set(24, 9000, (byte) 9);
		         cu4.addStyle(ct);
		         cu4.popNodeAgain();
		         cu4.addText(Strings.get(609));
		         // The "dwfn" field holds the file name that trySaveDownload and saveDownload read
		         // back; it accepts up to 1024 characters and is four pixels taller than the font.
		         byte abyte7[] = StringUtil.toBytes("dwfn");
		         int	j2 = StringUtil.fontHeight(defaultStyle)
					 + 4;
		         cu4.addTextField(0, abyte7, null, abyte1, uct.pageWidth, j2, 1024, 1, 0, false, false, false, false);
		         cu4.popNode();
		         cu4.addStyle(ct);
		         cu4.popNodeAgain();
		         cu4.addText(Strings.get(611));
		         int k2 = cu4.addAction(StringUtil.toBytes(cstring1), 1, 0, null, null);
	
		         byte abyte8[] = StringUtil.toBytes("dwurl");
		         // A bare "/" is shown as a fixed string instead of the path.
		         byte abyte9[] = StringUtil.toBytes("/".equals(cstring)? Strings.get(612): cstring); 
		    	 cu4.addFileField(k2, abyte8, abyte8, abyte9, abyte9, null, -1, uct.pageWidth, j2, 2, 0);
	
		     
		     cu4.popNode();
		     Style ct6 = new Style();
	         ct6.set(4, 0x8097b3, (byte) 17);
	         ct6.set(25, 8000, (byte) 9);
	         ct6.set(23, 8000, (byte) 9);
		     cu4.addStyle(ct6);
		     cu4.pushBd();
		     cu4.addText(Strings.get(632));
		     cu4.pushBd();
		     
		     if(flag){
		         cu4.addStyle(ct6);
		         cu4.addText(StringUtil.concat(Strings.get(619), Strings.get(620)));
		         cu4.pushBd();
		     }
		     
		     cu4.addStyle(ct6);
		     cu4.addText(Strings.get(636));
		     cu4.pushBd();
		     cu4.addStyle(ct6);
		     cu4.addText(Strings.get(633));
		     cu4.pushBd();
		     cu4.addStyle(ct6);
		     cu4.addText(Strings.get(634));
		     cu4.pushBd();
		     cu4.addStyle(ct6);
		     cu4.addText(Strings.get(635));
		     cu4.pushBd();
		     cu4.finishNodes();
		     cu4.stopLoad();
		} catch (Exception exception) {
		}
	}

	public final void onPageAction(WebPage cu2) {
		if (cu2.url.equals("ext:pagesave")) {
			pushPage(1, 1);
			return;
		}
		pushPage(1, 0);
	}

	/**
	 * 保存当前下载
	 */
	private final void saveCurrentPage() {
		
		WebPage cu2 = getCurrentPage().getCurrentItem();
		
		try {
			if (trySaveDownload(getCurrentPage().userData, cu2)) {
				closePage();
				showPage(2);
				DownloadPage.instance.clearFinished();
			}
			return;
		} catch (Exception exception) {
			// Only a plain Exception whose message is exactly "exist" matches, because toString()
			// yields the class name, ": " and the message; a subclass or another message falls
			// through to the generic save error.
			if (exception.toString().trim().equals("java.lang.Exception: exist")) {
				showAlert(Strings.get(616), (Displayable) null);
				return;
			}
			showSaveError();
			return;
		}
	}
	
	
	
	public final void showSaveError(){
		showChoicesTitled(Strings.get(617),           
				new String[]{Strings.get(614), Strings.get(615)});
		invalidate(2359418);
	}
	

	private boolean trySaveDownload(Object globalParam, WebPage cu2) {
		showPage(1);

		DownloadPage downloadpage = DownloadPage.instance;
		if (downloadpage != null) {
			if (globalParam instanceof String[]) {
				if (cu2 != null) {
					String as[][] = cu2.nodeStore.collectValues();
					globalParam = withFileName(PageNavigator.findValue(as[0], as[1], "dwfn"), globalParam);
				}
				DownloadPage.addTask((String[]) globalParam,
						DownloadPage.downloadDir, (byte) 0);
				return true;
			}
			// Each entry is queued only if its form field "file"+k is non-empty. Failures do not
			// stop the loop; only the first exception is kept for the message, and the result is
			// true whenever any entry was queued, even if another failed.
			if (globalParam instanceof String[][] && cu2 != null) {
				// 多文件下载：逐个保存已填写文件名的条目
				String saveRoutine[][]=cu2.nodeStore.collectValues();
				boolean flag1=false;
				Exception exception = null;
				for (int k2 = 0; k2 < ((String[][]) globalParam).length; k2++) { 
					try {
							if (!PageNavigator.findValue(saveRoutine[0], saveRoutine[1], StringUtil.concat("file",
									(new StringBuffer()).append("").append(k2).toString())).equals("")) {
							DownloadPage.addTask(((String[][]) globalParam)[k2], 
									DownloadPage.downloadDir, (byte) 0);
							flag1 = true;
						}
					} catch (Exception exception1) {
						if (exception == null)
							exception = exception1;
					}
				}

				if (exception != null) {
					if (exception.toString().trim().equals(
							"java.lang.Exception: exist")) {
						String s1 = Strings.get(381);
						globalParam = null;
						showAlert(s1, (Displayable) null);
					} else {
						showSaveError();
					}
				} else if (!flag1) {
					String s2 = Strings.get(382);
					globalParam = null;
					showAlert(s2, (Displayable) null);
				}
				return flag1;
			}
			return false;
		}
		return false;
	}
	/**
	 * 随着文件SAVE指令增加文件名
	 * @param fname
	 * @param dwParams
	 * @return
	 */
	private static Object withFileName(String fname,Object dwParams){
		Object ret=dwParams;
		// An empty or missing name leaves the parameters unchanged.
		if(fname==null || fname.length()<=0) return ret;
	        String []dparam=(String[])dwParams;
	       if(dparam.length<3)  return ret;
    
	        try {
              // Slot 3 of the caller's array is overwritten, so the same parameter array handed to
              // addTask carries the edited file name.
              if(dparam[3]!=fname)   dparam[3]=fname;
		 } catch (Exception e) {
		}
		return dwParams;
	}
	
	
	/**
	 * 关掉当前的页面
	 */
	public final void closePage() {
		refreshLayout();
		invalidate(2359418); 
		if (getCurrentPage() != null) {
			// Both fields are cleared so the closed page no longer keeps download parameters or
			// data.
			getCurrentPage().userData = null;
			getCurrentPage().data = null;
		}
		DeviceInfo.resetSession();
	}
	/**
	 * 把当前页面的数据保存到下载目录
	 */
	final void saveDownload() {

		String as[][] = getCurrentPage().getCurrentItem().nodeStore.collectValues();
		String cstring1;
		
		cstring1 = PageNavigator.findValue(as[0], as[1], 
				  "dwfn");
		
			DownloadPage downloadpage = new DownloadPage(this);
			// The bytes written come from the parent page's data, under the name typed into the
			// "dwfn" field.
			byte abyte2[] = getCurrentPage().parent.data;
			int length = abyte2.length;
			
			downloadpage.writeFile(DownloadPage.downloadDir, cstring1, abyte2);
			
			DownloadPage.instance.addFinished(DownloadPage.downloadDir, cstring1, length, (byte) 0);
	}

	
	/**
	 * 显示网址输入框
	 */
	private final void showUrlInput() {

		// Constraint 4 is TextField.URL; the maximum size is the device limit, capped by the value
		// 512.
		int j3 = DeviceInfo.getInstance().clampLength(512);
		TextBox textbox = new TextBox(Strings.get(402),"",
				  j3, 4);
		textbox.addCommand(backCommand5);
		textbox.addCommand(backCommand3);
		textbox.addCommand(cmdPaste);
		textbox.addCommand(cmdCopy);
		textbox.addCommand(homeCommand);

		textbox.setCommandListener(this);

		display.setCurrent(textbox);
		
	}

	/**
	 * @param cstring the download url
	 */
	private final boolean showInstallPage(String cstring) {
		WebPage cu2 = WebPage.create();
		String as[] = new String[7];
		as[0] = cstring;
		as[1] = null;
		as[2] = null;
		as[3] = null;
		as[4] = null;
		as[5] = null;
		as[6] = null;
		buildDownloadOptions(cu2, StringUtil.buildParams(as[0], as[1], as[2], as[3],
				as[4], as[5], as[6]), (byte) 1);
		addPage((byte) 2, cu2, (byte) 0);
		return true;
	}

	public final void openDownload(ItemMenu cv2, String string[]) {
		processDownload(cv2, string);
	}

	private void processDownload(ItemMenu cv2, String as[]) {
		try {
			ItemMenu menu = cv2 == null ? getCurrentPage() : cv2;
			String as2[] = new String[7];

			// Copying into a fresh 7-slot array pads shorter inputs with null; more than 7 fields
			// throws, and the catch below drops the request silently.
			System.arraycopy(as, 0, as2, 0, as.length);
			String as3[];
			// Names ending in ".uct" are queued directly as task type 3. installPending lets only
			// one such task be queued; a display mode of 5 or more refuses it.
			if ((as3 = StringUtil.buildParams(as2[0], as2[1], as2[2], as2[3], as2[4], as2[5], as2[6]))[3] != null
					&& as3[3].endsWith(".uct")) {
				String s7ace;
				if (Config.getDisplayMode() >= 5) {
					s7ace = StringUtil.join(Strings.get(112), ",", Strings.get(49));
				} else if (installPending) {
					s7ace = Strings.get(50);
				} else {
					installPending = true;
					DownloadPage.addTask(as3, null, (byte) 3);
					s7ace = Strings.get(53);
					DownloadPage.instance.clearFinished();
				}
				WebClient.appContext.showAlert(s7ace, (Displayable) null);
			} else {
				WebPage cu2 = WebPage.create();
				buildDownloadOptions(cu2, as3, (byte) 0);
				menu.addItem(cu2);
			}
				
			invalidate(2359418);
			return;
		} catch (Exception exception) {
			return;
		}

	}
	
	
	private void buildDownloadOptions(WebPage cu2, String as[], byte byte0) {
		try {
			String s2 = as[3];
			String cstring;
			WebPage cu3 = cu2;
			// ff collects the bits passed to drawHelp: 3 for installable files, 5 otherwise, plus
			// 0x20 for the WAP install link or 8 for the plain download link.
			short ff = 3;
			cu3.startLoad();
			cu3.popNodeAgain();
			cu3.setTitle(Strings.get(89));

			cu3.addText(" ");

			Style ct = new Style();
			ct.set(10, 0x26, (byte) 16);
			cu3.addStyle(ct);
			String cstring2 = Strings.get(103);
			cu3.addText(StringUtil.concat(cstring2, ": "));
			cu3.addText(s2);
			
			cu3.pushBd();

			if (isInstallable(as[0]) || isDescriptorType(as[5])) {
				cstring = Strings.get(104);
				ff = 3;
			} else {

				cstring = Strings.get(105);
				ff = 5;
			}
			cu3.addText("  ");
			
			if ((isInstallable(as[0]) || isDescriptorType(as[5]))
			&& DeviceInfo.supportsWap()) {
                cu3.addLink(StringUtil.join("ext:dwbywap:", "||", as[0]), null);
				cstring = StringUtil.concat(cstring,Strings.get(115)); 
			} else {
			  	// Both branches add the same link; only the label gets the extra text.
			  	cu3.addLink(StringUtil.join("ext:dwbywap:", "||", as[0]), null);  
			}
			cu3.addText(cstring);
			cu3.closeNodeRange();
			

			cu3.pushBd();
			if (DeviceInfo.supportsDownloadMenu()) {
				
				cstring = Strings.get(106);
				
				cu3.addText("  ");
                 if(DeviceInfo.supportsWap() && (isInstallable(as[0]) || isDescriptorType(as[5]))){
                	 ff|= 0x20;
				     cu3.addLink(encodeDownloadParams("ext:add_dl/", as), null);
				     cu3.addText(StringUtil.concat(cstring,Strings.get(116)));
				     cu3.closeNodeRange();
					
				}else{
					cu3.addLink(encodeDownloadParams("ext:add_dl/", as), null);
					cu3.addText(cstring);
					cu3.closeNodeRange();
					ff|=8;
				}
				
				cu3.pushBd();
			
			}
			
			// Byte 0 adds a back link; showInstallPage passes 1, so its page has none.
			if(byte0 == 0){
				cstring = Strings.get(107);
				cu3.addText("  ");
				cu3.addLink("ext:back", null);
				cu3.addText(cstring);
				cu3.closeNodeRange();
			}
			getSidebar();
   		    SidebarParamStore.drawHelp(cu3, ff);
			
			cu3.finishNodes();
			cu3.stopLoad();
			return;

		} catch (Exception exception) {
			return;
		}
	}
	

	public static String encodeDownloadParams(String cstring, String as[]) {
		if (as == null)
			return null;
		StringBuffer stringbuffer = new StringBuffer(1 + (as.length << 1));
		stringbuffer.append(cstring);
		// Fields are joined with "||" after the prefix, so the field encoding must keep "||" from
		// appearing inside a field.
		for (int j2 = 0; j2 < as.length; j2++) {
			stringbuffer.append(StringUtil.encode(as[j2])).append(
					j2 != as.length - 1 ? "||" : "");
		}

		return stringbuffer.toString();
	}

	private static String[] parseDownloadParams(String cstring) {
		// The prefix is cut by length without checking it is there.
		String[] fields = StringUtil.split(cstring.substring("ext:add_dl/"
				.length()), "||");
		// encodeDownloadParams percent-encodes every field
		for (int i = 0; i < fields.length; i++) {
			fields[i] = StringUtil.decode(fields[i]);
		}
		return fields;
	}

	private void openUcDownload(ItemMenu cv2, String cstring) {
		if (StringUtil.isEmpty(cstring))
			return;
		String s2 = null;
		try {
			// A string shorter than the prefix throws here, leaving s2 null so the method returns.
			s2 = cstring.substring("ext:uc_dw:".length());
		} catch (Exception exception) {
		}
		if (StringUtil.isEmpty(s2))
			return;

		String as[];
		if ((as = parseMenuItem(s2)) == null) {
			return;
		} else {
			processDownload(cv2, as);
			return;
		}
	}


    /**
     * Splits one "|"-separated batch item into a 6-slot entry. Only the first four fields are
     * copied, so slots 4 and 5 are always null. Returns null when the first field is empty, and
     * the caller drops that item.
     */
    private static String[] parseMenuItem(String line) {
        String[] fields = new String[6];
        String[] parts;
        if (StringUtil.isEmpty((parts = StringUtil.split(line, "|", true))[0])) {
            return null;
        }
        int count = parts.length;
        // Copies min(count, 4) fields. For example, "a|b|c" fills slots 0 to 2 and leaves slot 3
        // null.
        for (int i = 0; 4 >= count && i < count || 4 < count && i < 4; i++) {
            fields[i] = parts[i];
        }
        // the file name is moved to index 3, where the download form expects it
        String swap = fields[3];
        // After the swap, "a|b|c" becomes {a, null, c, b}, and a single-field "a" stays {a, null,
        // null, null}.
        fields[3] = fields[1];
        fields[1] = swap;
        return fields;
    }

    /**
     * Handles an "ext:uc_dw_batch:" link whose items are separated by "^". Items with an empty
     * first field are skipped, and all remaining entries go into one download form.
     */
    private void handleBatchDownload(ItemMenu itemMenu, String link) {
        if (StringUtil.isEmpty(link)) {
            return;
        }
        String list = null;
        try {
            // The prefix is removed by its length alone and its text is not compared. Callers must
            // pass a link that starts with it.
            list = link.substring("ext:uc_dw_batch:".length());
        } catch (Exception exception) {
            // a too short link leaves the list empty
        }
        if (StringUtil.isEmpty(list)) {
            return;
        }
        String[] items;
        if ((items = StringUtil.split(list, "^", true)) == null) {
            return;
        }
        Vector parsed = new Vector();
        for (int j = 0; j < items.length; ++j) {
            String[] entry;
            if ((entry = AppContext.parseMenuItem(items[j])) != null) {
                parsed.addElement(entry);
            }
        }
        String[][] entries = new String[parsed.size()][];
        boolean renamed = false;
        for (int i = 0; i < parsed.size(); ++i) {
            entries[i] = (String[]) parsed.elementAt(i);
            // Only single-field items reach this branch, because any second field ends up in slot
            // 3 after parseMenuItem.
            if (entries[i][2] == null && entries[i][3] == null) {
                entries[i] = StringUtil.buildPair(entries[i][0], entries[i][1]);
            }
            String fileName;
            // The length check is needed because buildPair replaced the 6-slot entry and its
            // length is not fixed here.
            if (entries[i].length > 3 && StringUtil.containsUrl(entries[i][3])
                    && !(fileName = AppContext.sanitizeFileName(entries[i][3])).equals(entries[i][3])) {
                entries[i][3] = fileName;
                // One sanitized name is enough to show the rename notice for the whole batch.
                renamed = true;
            }
        }
        this.sendDownloadForm(itemMenu, Strings.get(608), "ext:dwsave", renamed, entries);
    }

    /**
     * Builds the form body only when entries is a String[][]. Any other value opens a page with
     * just the title and url. Any exception abandons the page without opening it.
     */
    private void sendDownloadForm(ItemMenu itemMenu, String title, String url, boolean renamed, Object entries) {
        try {
            WebPage page;
            (page = WebPage.create()).forceLoad = true;
            page.addFlag(7);
            page.setTitle(title);
            page.setUrl(url);
            if (entries instanceof String[][]) {
                // Entries are kept on the menu so they can be read back by index when the form is
                // submitted.
                itemMenu.userData = entries;
                page.startLoad();
                page.flushState();
                int inputHeight = StringUtil.fontHeight(defaultStyle) + 4;
                int form = page.addAction(StringUtil.toBytes(url), 1, 0, null, null);
                page.addText(Strings.get(611));
                byte[] fieldName = StringUtil.toBytes("dwurl");
                String dir;
                byte[] dirBytes = StringUtil.toBytes((dir = DownloadPage.downloadDir) == "/" ? Strings.get(612) : dir);
                page.addFileField(form, fieldName, fieldName, dirBytes, dirBytes, null, -1, this.pageWidth, inputHeight, 2, 0);
                page.pushBd();
                page.addText(StringUtil.concat(Strings.get(40), ":"));
                page.pushBd();
                for (int i = 0; i < ((String[][]) entries).length; ++i) {
                    // Checkbox names are "file0", "file1" and so on, following the order of
                    // entries. Reordering entries changes which file each box refers to.
                    String field = StringUtil.concat("file", new StringBuffer().append("").append(i).toString());
                    page.addCheckbox(form, field, field, field);
                    page.addText(((String[][]) entries)[i][3]);
                    page.pushBd();
                }
                page.setLabel(form, "down", title, defaultStyle);
                Style style;
                (style = new Style()).set(4, 16711680, (byte) 17);
                page.addStyle(style);
                page.pushBd();
                page.pushBd();
                page.pushBd();
                page.addText(StringUtil.concat("  ", Strings.get(632)));
                page.pushBd();
                if (renamed) {
                    page.addStyle(style);
                    page.addText(StringUtil.concat(Strings.get(619), Strings.get(620)));
                    page.pushBd();
                }
                page.addStyle(style);
                page.addText(Strings.get(636));
                page.popNodeAgain();
                page.stopLoad();
            }
            this.openPage(page, new Command2(title, (short) 103), new Command2(Strings.get(324), (short) 24));
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Action 0 opens the save form for one entry, action 1 opens entry[0] as an external link, and
     * any other action does nothing.
     */
    public final void runAction(ItemMenu itemMenu, String[] entry, byte action) {
        switch (action) {
            case 0: {
                String[] fields = entry;
                // An entry shorter than four slots throws here and is kept as given.
                try {
                    if (fields[2] == null && fields[3] == null) {
                        fields = StringUtil.buildPair(fields[0], fields[1]);
                    }
                } catch (Exception exception) {
                    // keep the entry as given
                }
                itemMenu.userData = fields;
                byte[] titleBytes = StringUtil.toBytes(Strings.get(608));
                boolean renamed = false;
                String fileName;
                if (itemMenu.userData != null && itemMenu.userData instanceof String[]) {
                    String[] data;
                    // The file name falls back to Strings.get(610) when slot 3 is missing or
                    // empty. A name changed by sanitizing sets the rename notice.
                    if ((data = (String[]) itemMenu.userData).length > 3 && data[3] != null && data[3].length() > 0) {
                        if (!(fileName = AppContext.sanitizeFileName(data[3])).equals(data[3])) {
                            renamed = true;
                        }
                    } else {
                        fileName = Strings.get(610);
                    }
                } else {
                    fileName = Strings.get(610);
                }
                this.buildDownloadPage(titleBytes, StringUtil.toBytes(fileName), DownloadPage.downloadDir, "ext:dwsave",
                        new Command2(Strings.get(325), (short) 103), new Command2(Strings.get(324), (short) 24), renamed,
                        itemMenu.userData);
                return;
            }
            case 1:
                this.openExternalLink(entry[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a "saveto" request for the focused link or image. It only acts on nodes that are form
     * tags or of type 14, on pages with a non-blank url.
     */
    private final void saveLinkTo() {
        ItemMenu itemMenu;
        if ((itemMenu = this.getCurrentPage()) == null) {
            return;
        }
        WebPage webPage;
        if ((webPage = itemMenu.getCurrentItem()) == null) {
            return;
        }
        int nodeIndex;
        if ((nodeIndex = webPage.nodeIndex) != -1 && webPage.url != null && !StringUtil.isBlank(webPage.url)) {
            byte[] node;
            if (!WebPage.isFormTag((node = WebPage.sizeOfNode(webPage.currentBlock, nodeIndex))[0]) && node[0] != 14) {
                return;
            }
            // Keys and values are parallel lists, so every addElement on one needs a matching one
            // on the other, in the same order.
            Vector keys = new Vector();
            Vector values = new Vector();
            keys.addElement("command");
            values.addElement("saveto");
            keys.addElement("page_url");
            values.addElement(webPage.url);
            String target = webPage.getLinkText();
            byte[] first;
            // The first element of the block decides image or link. Images prefer the title text
            // when it is longer than 4 characters and fall back to the link text otherwise.
            if (WebPage.isFormTag((first = (byte[]) ((Object[]) webPage.childRects(webPage.currentBlock, webPage.nodeIndex).elementAt(0))[0])[0])) {
                if ((target = webPage.getTitleText()) == null || target.length() <= 4) {
                    target = webPage.getLinkText();
                }
                if (target != null) {
                    keys.addElement("img_url");
                    values.addElement(target);
                }
            } else if (target != null) {
                // A blank link target ends here and no request is sent.
                if (StringUtil.isBlank(target)) {
                    keys.removeAllElements();
                    values.removeAllElements();
                    return;
                }
                keys.addElement("link_url");
                values.addElement(target);
            }
            if (webPage.isTypeTwo()) {
                keys.addElement("wap_direct");
                values.addElement("");
                // get() is called before each static encode call, and its result is not used.
                CacheManager.get();
                String cookie = CacheManager.encode(target);
                if (WebPage.isFormTag(first[0])) {
                    keys.addElement("img_cookie");
                } else {
                    keys.addElement("link_cookie");
                }
                values.addElement(cookie);
                CacheManager.get();
                String pageCookie = CacheManager.encode(webPage.url);
                keys.addElement("page_cookie");
                values.addElement(pageCookie);
            }
            String[] keyArray = new String[keys.size()];
            String[] valueArray = new String[values.size()];
            keys.copyInto(keyArray);
            values.copyInto(valueArray);
            this.sendRequest(PageNavigator.requestWithParams(keyArray, valueArray, null),
                    PageNavigator.newFrameAt(itemMenu, 0, PageNavigator.pageForTarget(0)));
            return;
        }
    }

    /**
     * The link must contain "ext:dl_by_netdisk:" and carry at least four "|" fields, since fields
     * 0 and 3 are read. Field 3 is sent as both link_ref and page_url.
     */
    private final void handleNetdiskDownload(String link, ItemMenu itemMenu) {
        String[] parts = StringUtil.split(
                link.substring(link.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length()), "|");
        CacheManager.get();
        String cookie = CacheManager.encode(parts[0]);
        // The key and value arrays pair up by position.
        this.sendRequest(PageNavigator.requestWithParams(
                new String[]{"wap_direct", "command", "link_url", "link_ref", "page_url", "link_cookie"},
                new String[]{"", "uclx", parts[0], parts[3], parts[3], cookie}, parts[3]),
                PageNavigator.newFrameAt(itemMenu, 0, PageNavigator.pageForTarget(0)));
    }

    /**
     * Starts a download of the focused link or image. Pages of type two are handled locally with a
     * 6-slot entry shaped like parseMenuItem's. Other pages ask the server with a "download"
     * command.
     */
    private final void downloadCurrent2() {
        ItemMenu itemMenu;
        if ((itemMenu = this.getCurrentPage()) == null) {
            return;
        }
        WebPage webPage;
        if ((webPage = itemMenu.getCurrentItem()) == null) {
            return;
        }
        byte[] node;
        if (!WebPage.isFormTag((node = WebPage.sizeOfNode(webPage.currentBlock, webPage.nodeIndex))[0]) && node[0] != 14) {
            return;
        }
        byte[] first = (byte[]) ((Object[]) webPage.childRects(webPage.currentBlock, webPage.nodeIndex).elementAt(0))[0];
        Object pending = null;
        String target;
        if (WebPage.isFormTag(first[0])) {
            if ((target = webPage.getTitleText()) == null || target.length() <= 4) {
                target = webPage.getLinkText();
            }
        } else {
            target = webPage.getLinkText();
        }
        if (StringUtil.isBlank(target)) {
            return;
        }
        if (webPage.isTypeTwo()) {
            this.processDownload(itemMenu, new String[]{target, webPage.url, null, null, null, null});
        } else {
            String referer = webPage.url;
            if (target != null) {
                Object[] record = PageNavigator.requestWithParams(new String[]{"command", "url", "ref"},
                        new String[]{"download", target, referer == null ? "" : referer}, null);
                WebPage context = PageNavigator.pageForTarget(0);
                this.sendRequest(record, PageNavigator.createMenuContext(this.getCurrentPage(), 0, context));
            }
        }
        this.invalidate(2359418);
    }

    private final void showHome() {
        this.showPage(0);
    }

    /**
     * The download menu is created once and reused by later calls. Mode 2 only shows an alert and
     * returns before lastMode and the repaint are touched.
     */
    private void showPage(int which) {
        if (this.currentPage2 == null) {
            this.currentPage2 = new ItemMenu(this);
            WebPage webPage = WebPage.create();
            ItemMenu menu = this.currentPage2;
            DownloadPage downloads;
            ((BaseScreen) (downloads = new DownloadPage(this, (byte) 0))).initPage(webPage);
            webPage.attachView(downloads);
            this.currentPage2.addItem(webPage);
            this.currentPage2.subMenu = downloads;
            this.mainView = this.currentPage2;
        }
        if (which == 0) {
            // the list shown takes the list's menus and links again (the start page dock's list has its own)
            DownloadPage.instance = (DownloadPage) this.mainView.subMenu;
            this.pushPage(this.currentPage2, (Menu) null, (Object) null);
            this.updateSoftkeys();
        } else if (which == 2) {
            this.showAlert(Strings.get(621), this);
            return;
        }
        // Once lastMode is 0 it stays 0. Only a non-zero lastMode takes the new value.
        if (this.lastMode != 0) {
            this.lastMode = (byte) which;
        }
        ((BaseScreen2) this).invalidate(2359418);
    }

    private final void showHistory2() {
        this.pushPage(0, 0);
    }

    /**
     * peek() expects openPage to leave a menu on pageStack. An empty stack throws
     * EmptyStackException.
     */
    private void pushPage(int row, int column) {
        WebPage webPage = WebPage.create();
        this.openPage(webPage, (Command2) null, (Command2) null);
        BaseScreen browser = new FileBrowser(this, (ItemMenu) this.pageStack.peek(), row, column);
        ((ItemMenu) this.pageStack.peek()).subMenu = browser;
        browser.initPage(webPage);
        webPage.attachView(browser);
    }

    /**
     * Toggles between scheme 0 and colorSchemeAlt, so an alt of 0 leaves the scheme unchanged. The
     * message index must be within 0..4. For example, alt 3 selects scheme 3 and shows
     * Strings.get(151), while going back to 0 shows Strings.get(148).
     */
    private void toggleMode() {
        Config.colorScheme = Config.colorScheme == 0 ? Config.colorSchemeAlt : (byte) 0;
        Config.saveAll();
        this.showAlert(Strings.get((new int[]{148, 149, 150, 151, 152})[Config.colorScheme == 0 ? (byte) 0 : Config.colorSchemeAlt]), (Displayable) null);
    }

    private void initEvents() {
        StringUtil.clearCaches();
        this.syncState();
        this.layoutScreen(true);
        this.dirty = true;
    }

    /**
     * exiting is set first so that a pause arriving during shutdown does not persist a second
     * time. notifyDestroyed runs in finally, even when persisting throws.
     */
    public final void exit() {
        this.exiting = true;
        try {
            AppContext.persistState(true);
        } catch (Exception exception) {
            return;
        } finally {
            this.webClient.notifyDestroyed();
        }
    }

    public final void pause() {
        if (!this.exiting) {
            AppContext.persistState(false);
        }
    }

    /**
     * force only affects the download task save. The config and the other stores are written in
     * either case.
     */
    private static void persistState(boolean force) {
        if (DownloadPage.instance != null && DownloadPage.hasActive()) {
            AppContext.saveState(force);
        }
        Config.syncing = true;
        Config.persist();
        Config.persistExtra();
        Popups.get().reset();
        if (cacheReady()) {
            CacheManager.get().flushAll();
        }
        if (AppContext.getInstance() != null && AppContext.getInstance().inputHandler != null) AppContext.getInstance().inputHandler.save();
    }

    public static void saveState(boolean force) {
        if (DownloadPage.instance != null) {
            DownloadPage.saveTasks(DownloadPage.tasks, force);
        }
    }

    /**
     * Any exception leaves the nav page partly built and is swallowed.
     */
    public static void buildNavMenu(WebPage webPage) {
        try {
            webPage.setUrl("ext:lp:lp_navi");
            webPage.hideZone(14);
            webPage.displayMode = 2;
            webPage.startLoad();
            webPage.addLink("ext:lp:lp_history", null);
            webPage.addText(Strings.get(310));
            webPage.closeNodeRange();
            webPage.pushBd();
            webPage.addLink("ext:lp:lp_help", null);
            webPage.addText(Strings.get(2));
            webPage.closeNodeRange();
            webPage.stopLoad();
            // its title, as the dock's menu names it, for the page info and the tab list
            webPage.setTitle(Strings.get(271));
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Adds the label and value, followed by an "ext:cp:<value>" link. The link text is
     * Strings.get(295), drawn in Config.colors[142]. A null label is shown as a single space.
     */
    private static void addMenuLink(WebPage webPage, String label, String value, int color) {
        Style style = new Style();
        style.set(4, color, (byte) 17);
        webPage.addStyle(style);
        label = label != null ? label : " ";
        webPage.addText(label);
        webPage.addStyle(style);
        webPage.addText(value);
        webPage.addText(" ");
        webPage.addLink(new StringBuffer().append("ext:cp:").append(value).toString(), null);
        style.set(4, Config.colors[142], (byte) 17);
        webPage.addStyle(style);
        webPage.addText(Strings.get(295));
        webPage.closeNodeRange();
        webPage.pushBd();
    }

    private static void addMenuLabel(WebPage webPage, String label, String value, int color) {
        Style style = new Style();
        style.set(4, color, (byte) 17);
        webPage.addStyle(style);
        label = label != null ? label : " ";
        webPage.addText(label);
        webPage.addStyle(style);
        value = value != null ? value : " ";
        webPage.addText(value);
        webPage.pushBd();
    }

    /**
     * Builds the SMS form on the current menu. A hidden url field is added only when url contains
     * one. Any failure, including a null current menu, is swallowed and no page is added.
     */
    private final void sendSms(String number, String text, String url) {
        try {
            ItemMenu itemMenu = this.getCurrentPage();
            WebPage webPage = WebPage.create();
            webPage.setUrl("ext:sms");
            webPage.startLoad();
            webPage.encoding = defaultStyle;
            webPage.flushState();
            webPage.setTitle(Strings.get(63));
            int form = webPage.addAction(StringUtil.toBytes("ext:sms"), 0, 0, null, null);
            webPage.addText(Strings.get(59));
            webPage.pushBd();
            webPage.addInput(form, "ext:num", null, number, null, defaultStyle, 1, 25, -1, 1, 4, false);
            webPage.addText(Strings.get(60));
            webPage.pushBd();
            webPage.addInput(form, "txt", null, text, null, defaultStyle, 4, 1024, -1, 2, 1, false);
            if (StringUtil.containsUrl(url)) {
                webPage.addHidden(StringUtil.toBytes("url"), null, StringUtil.toBytes(url), form);
            }
            webPage.setLabel(form, "send", Strings.get(61), defaultStyle);
            webPage.pushBd();
            webPage.addText(Strings.get(64));
            webPage.pushBd();
            webPage.addText(Strings.get(125));
            webPage.popNodeAgain();
            webPage.stopLoad();
            itemMenu.addItem(webPage);
            this.setCommands(this.backButton, this.closeButton);
            ((BaseScreen2) this).invalidate(2359418);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void updateLayout() {
        if (this.dialog == null) {
            this.dialog = new DeviceChecker(this);
        }
        // In layout mode 2 the bottom bar's height is not reserved, so the dialog gets the full
        // screen height.
        int barHeight = layoutMode == 2 ? 0 : this.bottomBar3.getBarHeight();
        this.dialog.setSize(this.getWidth(), this.getHeight() - barHeight);
        this.layoutChanged();
    }

    private void buildMainMenu3() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.create(), Strings.get(216));
        Style style = new Style();
        style.set(22, 5000, (byte) 9).setAttr(24, 5000, (byte) 9);
        Image image = Strings.getImage(36);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(284), image, (byte) 116, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(285), image, (byte) 117, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(286), image, (byte) 118, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(287), image, (byte) 119, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(451), Strings.getImage(36), (byte) -103, (byte) 0);
        webPage.addStyle(style);
        // A style is added before each option, so every option gets its own style entry.
        ItemMenu.addStatusRow(webPage, "Handler Menu", image, (byte) -128, (byte) 1);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(2), image, (byte) -108, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(575), image, (byte) 54, (byte) 1);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(282), image, (byte) 46, (byte) 1);
        AppContext.endMenu(webPage);
        this.openPageWith(webPage, null, new Command2(Strings.get(432), (short) 24), null, null);
    }

    private void buildSecondMenu() {
        WebPage webPage = WebPage.create();
        webPage.encoding = defaultStyle;
        webPage.hideZone(25);
        this.buildNavMenu(webPage);
        this.openPageWith(webPage, null, new Command2(Strings.get(432), (short) 24), null, null);
    }

    /**
     * Every page started here must be closed with endMenu, which pops the node pushed by pushEmpty
     * and stops loading.
     */
    private static void beginMenu(WebPage webPage, String title) {
        webPage.encoding = defaultStyle;
        webPage.addFlag(2);
        webPage.markDirty();
        webPage.hideZone(25);
        webPage.setTitle(title);
        Style style = new Style();
        style.set(22, 5000, (byte) 9).setAttr(23, 10000, (byte) 9).setAttr(24, 5000, (byte) 9).setAttr(25, 10000, (byte) 9);
        webPage.startLoad();
        webPage.addStyle(style);
        webPage.popNodeAgain();
    }

    private static void endMenu(WebPage webPage) {
        webPage.popNode();
        webPage.stopLoad();
    }

    private void buildSettingsMenu2() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.create(), Strings.get(284));
        ItemMenu.addToggle(webPage, Strings.get(215), "6", Config.keepAlive);
        if (!DeviceInfo.isTouch()) {
            ItemMenu.addToggle(webPage, Strings.get(313), "33", Config.lockMode == 1);
        }
        ItemMenu.addToggle(webPage, Strings.get(226), "7", Config.secureMode == 1);
        Image image = Strings.getImage(36);
        String[] fontSizes = new String[]{Strings.get(198), Strings.get(199), Strings.get(200)};
        ItemMenu.addChoice(webPage, Strings.get(197), "1", null, image, fontSizes, Config.fontSize);
        String[] spacings = new String[]{Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398)};
        ItemMenu.addChoice(webPage, Strings.get(393), "36", null, image, spacings, Config.lineSpacing);
        if (!Config.isCompact()) {
            String[] uaOptions = new String[]{Strings.get(543), Strings.get(544), Strings.get(545), Strings.get(546), Strings.get(547), Strings.get(548), Strings.get(549), Strings.get(550),
                    Strings.get(551)};
            ItemMenu.addChoiceWithMode(webPage, Strings.get(542), "11", null, image, uaOptions, Config.uaFlag, 1);
        }
        String[] segments = new String[]{Strings.get(219), "8K", "15K", "25K", "50K", "100K", "200K", "Handler Segment"};
        ItemMenu.addChoice(webPage, Strings.get(210), "2", null, image, segments, Config.segmentIndex);
        String[] schemes = new String[]{Strings.get(202), Strings.get(203), Strings.get(204), Strings.get(205), Strings.get(206)};
        ItemMenu.addChoice(webPage, Strings.get(201), "3", null, image, schemes, Config.colorScheme);
        if (Popups.get().hasItems()) {
            String[] zooms = new String[]{Strings.get(243), Strings.get(244)};
            // The stored zoom level is 1-based and the choice index is 0-based, so level 1 selects
            // the first option.
            ItemMenu.addChoice(webPage, Strings.get(242), "10", null, image, zooms, Config.uiStyle - 1);
        }
        AppContext.endMenu(webPage);
        this.openPageWith(webPage, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);
    }

    private void buildNetSettingsMenu() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.create(), Strings.get(285));
        Style style = new Style();
        style.set(22, 5000, (byte) 9).setAttr(24, 5000, (byte) 9);
        ItemMenu.addToggle(webPage, Strings.get(493), "25", !Config.skipImages);
        ItemMenu.addToggle(webPage, Strings.get(220), "20", Config.cacheMode == 1);
        Object choices = null;
        Image image = Strings.getImage(36);
        if (DeviceInfo.isLargeScreen()) {
            String[] blockSizes = new String[]{"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M", "Handler Block"};
            // Java's remainder keeps the sign of the left operand, so only values of 9 or more
            // fall back to index 1. For example, 9 gives 1, while -2 is kept as is.
            byte selected = Config.themeIndex % blockSizes.length == Config.themeIndex ? Config.themeIndex : (byte) 1; // the row saves themeIndex
            ItemMenu.addChoice(webPage, Strings.get(211), "18", null, image, blockSizes, selected);
        }
        String[] agents = new String[]{Strings.get(473), Strings.get(474), "Handler UA"};
        // uaIndex is also 1-based, so it is shifted down by one for the choice index.
        ItemMenu.addChoice(webPage, Strings.get(218), "14", null, image, agents, Config.uaIndex - 1);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(221), image, (byte) -109, (byte) 0);
        AppContext.endMenu(webPage);
        this.openPageWith(webPage, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);
    }

    private void buildLanguageMenu() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.create(), Strings.get(286));
        Image image = Strings.getImage(36);
        // entries come in triples: code, display name, and a third field
        String[] languages = Strings.getLanguages();
        int selected = 0;
        String[] names;
        if (languages != null) {
            int count;
            // Entries are read in triples, so a trailing partial triple is ignored. When several
            // codes match the locale, the last one is selected. When none match, the first is
            // selected.
            names = new String[count = languages.length / 3];
            for (int j = 0; j < count; j++) {
                String code = languages[j * 3];
                names[j] = languages[j * 3 + 1];
                if (StringUtil.sameText(code, locale)) {
                    selected = j;
                }
            }
        } else {
            names = new String[]{"English"};
        }
        ItemMenu.addChoice(webPage, Strings.get(233), "35", Strings.get(234), image, names, selected);
        String[] modes = new String[]{Strings.get(438), Strings.get(437)};
        ItemMenu.addChoiceWithMode(webPage, Strings.get(436), "34", null, image, modes, DeviceChecker.currentMode(), 2);
        if (DeviceInfo.isTouch()) {
            ItemMenu.addToggle(webPage, Strings.get(478), "37", Config.zoomMode < 2);
        }
        ItemMenu.addToggle(webPage, Strings.get(213), "22", Config.isDefaultFont());
        webPage.pushBd();
        ItemMenu.addToggle(webPage, Strings.get(214), "24", Config.imageMode != 0);
        if (DeviceInfo.isColor()) {
            ItemMenu.addToggle(webPage, Strings.get(225), "26", Config.showHints);
        }
        ItemMenu.addToggle(webPage, Strings.get(222), "23", Config.listMode == 1);
        if (DeviceInfo.isTouch()) {
            // Only odd scrollButtonsMode values (read by the scroll buttons) are on. A negative odd value gives -1 and is shown as
            // off.
            ItemMenu.addToggle(webPage, Strings.get(536), "39", Config.scrollButtonsMode % 2 == 1);
        }
        AppContext.endMenu(webPage);
        this.openPageWith(webPage, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);
    }

    private void buildDisplayMenu() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.create(), Strings.get(287));
        ItemMenu.addToggle(webPage, Strings.get(533), "38", Config.navMode == 1);
        ItemMenu.addToggle(webPage, Strings.get(561), "40", Config.pageMode == 1);
        webPage.pushBd();
        Image image = Strings.getImage(36);
        String[] filters = new String[]{Strings.get(230), Strings.get(231), Strings.get(232)};
        ItemMenu.addChoice(webPage, Strings.get(229), "28", null, image, filters, Config.fetchFilter);
        Style style = new Style();
        style.set(22, 5000, (byte) 9).setAttr(24, 5000, (byte) 9);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(528), Strings.getImage(36), (byte) 17, (byte) 1);
        webPage.addStyle(style);
        ItemMenu.addStatusRow(webPage, Strings.get(283), Strings.getImage(36), (byte) 34, (byte) 0);
        webPage.popNode();
        AppContext.endMenu(webPage);
        this.openPageWith(webPage, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);
    }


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
        bs.addStyle(hs);
        ItemMenu.addStatusRow(bs, Strings.get(322), i, (byte) 0x5f, (byte) 1);

        bs.addStyle(hs);
        ItemMenu.addStatusRow(bs, Strings.get(569), i, (byte) 0x12, (byte) 0);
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
        ItemMenu.addToggle(bs, t, "15", Config.optionFlag != 0);

        bs.addStyle(hs2);
        bs.openTable();
        byte[] channelColumn = StringUtil.toBytes("16");
        t = Config.shortSetting;

        bs.addStyle(hs2);
        // The short field is one style line high and takes at most 64 characters. An empty setting
        // shows the placeholder text.
        bs.addTextField(0, channelColumn, channelColumn, StringUtil
                .toBytes(StringUtil.isEmpty(t) ? Strings.get(247) : t), null, width,
                titleStyle, 64, 1, 1, 0);
        bs.addText(Strings.get(248));
        bs.pushBd();

        Style hs3 = new Style();
        hs3.set(4, 0x00ff0000, (byte) 0x11);
        bs.addStyle(hs3);
        bs.addText(Strings.get(249));
        bs.pushBd();

        bs.addText(Strings.get(250));
        bs.pushBd();

        channelColumn = StringUtil.toBytes("17");
        t = Config.longSetting;
        // The long field is three style lines high and takes at most 1024 characters.
        bs.addTextField(0, channelColumn, channelColumn, StringUtil
                .toBytes(StringUtil.isEmpty(t) ? Strings.get(251) : t), null, width,
                (titleStyle * 3), 1024, 2, 1, 0);
        bs.addText(Strings.get(252));
        bs.pushBd();

        bs.addStyle(hs3);
        bs.addText(Strings.get(253));
        bs.pushBd();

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

        final BookmarkEntry item = new BookmarkEntry();
        item.name = titles_to_save;
        item.url = url_to_save;
        item.type = (byte) ((int[]) bs.attributes[9])[0];

        // Remove existing.
        for (int i = history.size() - 1; i >= 0; i--) {
            BookmarkEntry entry = (BookmarkEntry) history.elementAt(i);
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
        if (getInstance() != null) {
            addToRecent(url_to_save, getInstance().visitedUrls);
        }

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
            exit();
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
            exit();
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

    public final void showHelpNotice() {

        showAlert(Strings.get(75), null);
    }

    public final void showSettings() {

        showAlert(Strings.get(77), null);
    }

    private void openBrowserInfo() {

        final String url;
        if (Environment.getInstance().hasInfo()) {
            url = Environment.getInstance().getInfo();
            sendSms(null, url, null);
        } else {
            url = getCurrentPage().getCurrentItem().url;
            sendSms(null, (StringUtil.isEmpty(url) ? "http://wap.portal.example" : url)
                    + " " + "(Nova Surf)", null);
        }
    }

    /**
     * Go back the start page.
     */
    public final void goStartPage() {

        final ItemMenu page = getCurrentPage();

        if (page != null && page.isActive()) {
            page.cancelLoading();
        }
        String currentUrl = page.getCurrentItem().url;

        // A background state of 1 is cleared first and then opens the start page. Otherwise
        // nothing happens when the page is already at "ext:lp:lp_navi".
        if (backgroundState == 1) {
            clearBackground();
            backgroundState = 0;
        } else if ("ext:lp:lp_navi".equals(currentUrl)) {
            return;
        }

        String startUrl = "ext:startpage";
        navigate(startUrl, 0);
    }

    public final boolean ensureMemory(int keyAction) {

        CardContext.addStat(CardContext.MEMORY_CHECKS, 1L, true);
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
                    WebPage page = null;
                    try {
                        page = getCurrentPage().getCurrentItem();
                    } catch (final Exception e) {
                    }
                    MemoryCache.put(1, page);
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
                        tmp[1][i] = st.items.size();
                    }
                    tmp = StringUtil.sortColumns(tmp);
                    int[] index = tmp[0];
                    for (i = 0; i < index.length; i++) {
                        ItemMenu bs = (ItemMenu) appContext.history
                                .elementAt(index[i]);
                        if (bs != null) {
                            processed = bs.releaseItems(lastCommand);
                            if (processed) {
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    clearIconCache();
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

    public final boolean onOutOfMemory() {
        return ensureMemory(131072);
    }

    private int mapKeyCode(int keyCode) {
        int mapped = keyCode;
        // A key is remapped only while TextEntry is inactive. It also stays unmapped when
        // KeyMapper is enabled and the filter rejects the key, text input is active, or the title
        // bar state is 0.
        if (!TextEntry.isDialogMode()
                && !(KeyMapper.isEnabled() && (!KeyFilter.accepts(keyCode) || isTextInputActive() || hintBar.state == 0))) {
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
                        SuggestionList.getInstance().onTextChanged(text);
                        return;
                    }
                    if (TextEntry.getInstance().mode == 3) {
                        SuggestionList.getInstance().filter(text);
                        return;
                    }
                    if (TextEntry.getInstance().mode == 1) {
                        if (textInput != null) {
                            textInput.setText(text);
                            return;
                        }
                        break;
                    }
                    invalidate(2359418);
                    return;
                }
            case 1:
                if (TextEntry.getInstance().mode == 2) {
                    SuggestionList session;
                    if ((session = SuggestionList.getInstance()).mode == 0) {
                        String text;
                        if (StringUtil.isNotEmpty(text = session.query)) {
                            session.submit(text, 0);
                        }
                    } else {
                        session.submit(session.prefix, 0);
                    }
                    session.close();
                } else if (TextEntry.getInstance().mode == 1) {
                    if (textInput != null) {
                        if (getPopup() != null && getPopup().open) {
                            getPopup().handleKey(8, 2);
                        } else {
                            textInput.finish((byte) 1);
                        }
                    }
                } else if (TextEntry.getInstance().mode == 0) {
                    String text = TextEntry.getInstance().getText();
                    TextEntry.getInstance().reset();
                    appendText(text);
                } else if (TextEntry.getInstance().mode == 3) {
                    String text = TextEntry.getInstance().getText();
                    String suffix = TextEntry.getInstance().suggestion;
                    // Opening happens when either the text or the suffix is non-empty. The suffix
                    // is appended to the text.
                    if (text != null && !text.equalsIgnoreCase("") || suffix != null && !suffix.equalsIgnoreCase("")) {
                        SuggestionList.getInstance().close();
                        String tail = suffix == null ? "" : suffix;
                        openUrl2(new StringBuffer().append(text).append(tail).toString());
                    }
                }
                invalidate(2359418);
                return;
            case 2:
                if (TextEntry.getInstance().mode != 2 && TextEntry.getInstance().mode != 3) {
                    if (TextEntry.getInstance().mode == 1) {
                        if (textInput != null) {
                            textInput.close();
                            textInput = null;
                        }
                        getCurrentPage().getCurrentItem().changeCount++;
                    } else if (TextEntry.getInstance().mode == 0) {
                        TextEntry.getInstance().reset();
                    }
                } else {
                    SuggestionList.getInstance().close();
                }
                getCurrentPage().getCurrentItem().changeCount++;
                invalidate(2359418);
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
                            TextEntry.getInstance().reset();
                            invalidate(2359418);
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
                    WebPage browser = getCurrentPage().getCurrentItem();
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
                            autoScroll = browser.scrollY + browser.viewHeight - marginLeft <= browser.layoutHeight;
                            if (autoScroll) {
                                browser.moveBy(0, -marginLeft, false);
                            } else {
                                marginTop = pageHeight;
                                getCurrentPage().setHeight(getHeight() - 184);
                                relayout(true);
                                browser.moveBy(0, -marginLeft - 20, false);
                            }
                            invalidate(2359418);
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
                        invalidate(2359418);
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
                handleSoftKey(keyCode, type);
                break;
            case 1:
                // Both branches dispatch the same way; the screen is repainted only when
                // inputState is not 1.
                if (inputState == 1) {
                    handleSoftKey(keyCode, 1);
                } else {
                    handleSoftKey(keyCode, 1);
                    ((BaseScreen2) this).invalidate(2359418);
                }
                // After a type 1 dispatch, TextEntry receives lastCommandIndex instead of the
                // original key. Unknown types return without reaching TextEntry.
                keyCode = lastCommandIndex;
                type = 1;
                break;
            case 2:
                handleSoftKey(keyCode, type);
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

        WebPage bs = getCurrentPage().getCurrentItem();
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
		t1 -= b.offsetX;
		t2 -= b.offsetY;

		t1 += b.originX();
		t2 += b.originY();

		ItemMenu ps = getCurrentPage();

		t2 += ps.titleHeight;

		t1 += ps.x;
		t2 += ps.y;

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
        final int[] i = b.positionOf(b.nodeIndex, b.focusStart);
        return toScreenPoint(b, i[0], i[1]);
    }

    /**
     * Scroll the page in order to show the cursor.
     * 
     * @param c
     *            the text whose style decides the line height
     */
    public final void showCursorAt(byte[] c) {

        final WebPage b = getCurrentPage().getCurrentItem();
        // Set the hotspot as the cursor position.
        int[] i = b.positionOf(b.nodeIndex, b.caretOffset);
        short sx = (short) b.currentBlock.widths[b.nodeIndex];
        short sy = (short) b.currentBlock.heights[b.nodeIndex];
        int h = StringUtil.fontHeight(LayoutNode.getBackgroundColor(b, LayoutNode.getOwnerIndex(c))) + 6;

        // Make sure the space
        if (i[1] < b.offsetY + h) {
            // The space is not enough.
            final int offset = -(b.offsetY - i[1] + h + 4);
            b.scrollBy(0, offset);
            // viewY is copied from scrollY so the next positionOf and toScreenPoint calls use the
            // scrolled view.
            b.offsetY = b.scrollY;
        } else if (i[1] + h > b.offsetY + b.viewHeight) {
            // The space is not enough any more.
            final int offset = (i[1]) - (b.offsetY + b.viewHeight) + h + 4;
            b.scrollBy(0, offset);
            b.offsetY = b.scrollY;
        }

        // The caret position is read again because scrolling changed where it lands on screen.
        i = b.positionOf(b.nodeIndex, b.caretOffset);
        i = toScreenPoint(getCurrentPage().getCurrentItem(), i[0], i[1]);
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
            ((BaseScreen2) this).invalidate(2359418);

        }
        toastState = MODE_LIST;
        if (fadeTimer == null) {
            fadeTimer = new Timer();
        }

        ((BaseScreen2) this).invalidate(2359418);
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
            ((BaseScreen2) this).invalidate(2359418);
        }
    }

    public final void restartToast() {

        toastState = MODE_GRID;
        animStep = -(gestureBuffer[3] / 2);
        ((BaseScreen2) this).invalidate(2359418);
    }

    /**
     * Stop the toast timer.
     */
    private void stopToastTimer() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
            ((BaseScreen2) this).invalidate(2359418);
        }
    }

    /** The site configuration: server-pushed extensions, ads, landing pages and element handlers. */
    private SiteConfig extensions = null;

    /** Returns the site configuration, made on first use like the parameter store. */
    public final SiteConfig getExtensions() {
        if (this.extensions == null) {
            this.extensions = new SiteConfig(this);
        }
        return this.extensions;
    }

    public final SidebarParamStore getSidebar() {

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

        return getSidebar().values;
    }

    public static final AppContext getInstance() {
        return WebClient.appContext;
    }

    /** The name Menu uses for getInstance. */
    public static final AppContext instance() {
        return WebClient.appContext;
    }

    /**
     * Store the clear and private browsing choices of the current page.
     */
    private void syncBrowsingFlags() {

        WebPage bs = getCurrentPage().getCurrentItem();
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
                clearHistory();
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
            if (images[19] == null) {
                Image src = Image.createImage(16, 16);
                Graphics g = src.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 16, 16);
                images[19] = StringUtil.withAlpha(140, src);
            }
            return images[19];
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
        ps.addItem(b);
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
        ps.userData = data;
        ps.kind = 2;
        pageStack.push(ps);
        ps.setX(0);
        ps.setY(bottomHeight);
        // The page sits at x 0 and y pageTop, and its height is the screen height minus the soft
        // key bar.
        ps.setHeight(getHeight() - bottomBar3.getHeight());
        // A custom menu is opened before the page is laid out; it stays the page's menu (getSoftkeyMenu).
        setMenu(m);
        if (m != null) {
            m.showRelative(getHeight() - bottomBar3.getHeight());
        }
        ps.layout();
        dirty = true;
        updateLayout();
        // the pushed page's own commands go on the soft keys, not those of the page under it
        updateSoftkeys();
    }

    /**
     * Show the leave dialog with the clear or private browsing option.
     */
    private boolean showExitDialog() {

        // This returns false while another dialog is showing, so no second exit dialog is stacked.
        if (isTransitioning()) {
            return false;
        }

        int lowStorage;
        // Two lines are shown only when free storage is below 5120. Otherwise a single line is
        // shown.
        String[] lines = new String[(lowStorage = Config.freeStorage() < 5120 ? 1 : 0) != 0 ? 2 : 1];
        if (DownloadPage.instance != null && DownloadPage.hasActive()) {
            lines[0] = Strings.get(624);
        } else {
            lines[0] = Strings.get(65);
        }
        if (lowStorage != 0) {
            lines[1] = Strings.get(45);
        }

        WebPage bss = buildMessageForm();
        bss.encoding = defaultStyle;
        bss.setTitle(Strings.get(64));
        Style hs = new Style();
        hs.set(4, Config.colors[150], (byte) 0x11);
        appendItems(bss, hs, lines);
        WebPage b = bss;
        try {
            b.encoding = defaultStyle;
            Style hs2 = new Style();
            hs2.set(4, Config.colors[150], (byte) 0x11);
            hs2.set(42, 100000, (byte) 0x01);
            hs2.set(38, 8000, (byte) 0x09);
            hs2.set(40, 8000, (byte) 0x09);
            b.addStyle(hs2);
            b.openForm();
            if (!isPrivateTab()) {
                // These checkbox keys are the names syncBrowsingFlags looks for when leaving.
                byte[] key = StringUtil.toBytes("ext:sbh_clear_browsed");
                b.addCheckbox(0, key, key, key, 18, 18, Config.clearOnExit, false, false, false);
                // This binds the checkbox just added, which is the last item on the current line,
                // to the form.
                b.form.bind(b.currentNode, b.currentNode.childCount - 1, 0);
                b.addText(new StringBuffer().append(" ").append(Strings.get(383)).toString());
                b.pushBd();
            } else {
                byte[] key = StringUtil.toBytes("ext:sbh_private_browsing");
                b.addCheckbox(0, key, key, key, 18, 18, Config.privateBrowsing == 1, false, false, false);
                b.form.bind(b.currentNode, b.currentNode.childCount - 1, 0);
                b.addText(new StringBuffer().append(" ").append(Strings.get(562)).toString());
            }
            b.closeForm();
        } catch (Exception e) {
        }
        endMenu(bss);
        pushPage(bss, new Command2(Strings.get(328), (short) -127),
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
        String url = ((Track) keyboardState).url;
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

    // App context - main manager

    public final ItemMenu pushPage(WebPage formItem, Command2 scrollUpCmd, Command2 scrollDownCmd, Command2 navPanelCmd) {
        if (isTransitioning()) {
            return null;
        }
        // The state is set to 2 before the pane is built. Until it changes, every show method and
        // any further pushPage call refuses, and only closeDialog acts.
        dialogState = 2;
        AppContext canvas = this;

        Menu menu;
        if ((menu = getPopup()) != null && menu.open) {
            menu.hide();
        }

        if (canvas.choiceList != null && canvas.choiceList.open) {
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
        pane.showTitleBar();

        formItem.hideZone(15);
        formItem.hideZone(25);

        formItem.setMinOffset(w);
        formItem.layoutWidth = (short) w;
        formItem.rootNode.resetDirty((Object) null);

        formItem.setScrollX(0);
        formItem.setScrollY(0);

        pane.addItem(formItem);
        // The upper clamp runs last, so maxHeight wins when it is below minHeight. For example,
        // layoutHeight 100 plus titleHeight 20 gives 120, which stays 120 between 80 and 200. A
        // maxHeight still at 0 gives a pane of height 0.
        pane.setHeight(Math.min(Math.max(minHeight, h), maxHeight));

        pane.createTabBar();
        dirty = true;
        invalidate(2359418);
        // The question takes the soft keys: its OK on the left, its Cancel in the middle (FIRE).
        updateSoftkeys();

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

    public final boolean confirm(String[] choices) {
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
        item.hideZone(7);

        item.setUrl("ext:msg");
        item.backgroundColor = Config.colors[149];

        item.startLoad();
        item.pushBody();
        item.pushBlock();

        Style cs = new Style();
        cs.set(42, 100000, (byte) 1);
        cs.set(38, 5000, (byte) 9);
        cs.set(40, 5000, (byte) 9);
        cs.set(41, 8000, (byte) 9);
        cs.set(39, 8000, (byte) 9);

        item.addStyle(cs);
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
        item.addStyle(listCs);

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
                item.addStyle(listCs);
                item.appendText(items[i]);
                item.pushBd();
            }
        }
    }

    // Builds a message page listing the given options under a title
    private static WebPage createChoiceForm(String[] options, String title) {
        WebPage item = buildMessageForm();
        item.encoding = defaultStyle;
        // A null title falls back to string 64.
        item.setTitle(title != null ? title : Strings.get(64));

        Style listCs = new Style();
        listCs.set(4, Config.colors[150], (byte) 17);

        appendItems(item, listCs, options);
        bindItem(item);
        return item;
    }

    public static boolean isOverlayMode() {
        return TextEntry.isDialogMode();
    }

    public static boolean isTextInputActive() {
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

    /** The open-windows list (KeyCodes) is shown over the page. */
    public static boolean isDialogShown() {
        return KeyCodes.getInstance().visible;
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
                        boolean hasUrl = focusedLink.url != null && !StringUtil.isSpecialUrl(focusedLink.url) && !windowContainer.isLocked();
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

                this.hintBar.setEnabled(subIndex, !winContainer.isLocked());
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
                        this.hintBar.setEnabled(subIndex2, winContainer.hasForward());
                    }

                    if (subIndex3 != -1) {
                        this.hintBar.setEnabled(subIndex3, !winContainer.isLocked());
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
                WebClient.appContext.navigate(encodeDownloadParams("ext:add_dl/", new String[]{pageUrl, page.url, null, filename, null, null}), 0);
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
                data = item.nodeStore.getResourceData(0);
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
            canvas.getCurrentPage().data = data;
            canvas.buildDownloadPage(StringUtil.toBytes(Strings.get(613)), nameBytes, DownloadPage.downloadDir,
                    "ext:ds", new Command2(Strings.get(613), (short) 105), new Command2(Strings.get(324), (short) EVENT_HIDE_PAGE), false, null);
        } catch (Exception pe) {
            return;
        }
    }

    private int findTabIndex(int searchTerm) {
        return StringUtil.nextIndex(this.history, state, searchTerm, true);
    }

    // Chooses the soft-key commands and toolbar arrows for the current page
    public final void updateSoftkeys() {
        ItemMenu winContainer = this.getCurrentPage();


        if (winContainer == null) {
            return;
        }

        if (winContainer.isCommandBarShown()) {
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

                // Slot 0 goes back: "Previous" (-84) on a scrollable, unlocked page, else Back (12);
                // it is enabled only with a previous page and no
                // expansion.
                if (page != null && page.canScroll() && page.isNotLocked()) {
                    arrows[2] = new Integer(89);
                    arrows[3] = new Byte((byte) -84);
                    bottomBar3.setEnabled(0, win.hasPrevious() && !win.isLocked());
                } else {
                    arrows[2] = new Integer(78);
                    arrows[3] = new Byte((byte) 12);
                    bottomBar3.setEnabled(0, win.hasPrevious() && !win.isLocked());
                }

                bottomBar3.setEnabled(1, true);
                arrows = (Object[]) bottomBar3.getItem(1);

                if (!win.isLocked()) {
                    arrows[2] = new Integer(79);
                    arrows[3] = new Byte((byte) 11);
                    bottomBar3.setEnabled(1, win.hasForward() && !win.isLocked());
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
                if (!winContainer.isActive()) {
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
                                if ((rWin3 = winContainer.getFocusedItem()) != null && rWin3.hasTypeFlag()) {
                                    right = selectCommand;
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
            bottomBar2.layout();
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

        if (DeviceInfo.isTouch()) {
            int buttonBg = StringUtil.withAlpha(Config.colors[422], 671088640);
            int buttonBorder = StringUtil.withAlpha(buttonBg, 335544320);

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
            boolean visible = idle && win.isCommandBarShown() && !isSaving() && !TextSelector.getInstance().isActive();
            // An open overlay panel forces soft mode 2 even when the toolbar buttons are hidden.
            softMode = visible && !hasPendingPages() ? 2 : 0;
            if (AppContext.overlayState != 0) {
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
            boolean visible = dialogState == 0 && win.isCommandBarShown() && !isSaving() && !TextSelector.getInstance().isActive();
            BottomBar.setVisible(scrollUpButton, visible);
            BottomBar.setVisible(downArrow2, visible);
        }
        if (Style.isFloatingButtonEnabled()) {
            // the square that opens the button grid shows while the grid is closed
            boolean visible = !isSaving() && !hasToolbar() && dialogState == 0 && !win.isActive();
            BottomBar.setVisible(downArrow, visible);
        }
        setMode(win.isLocked() ? (byte) 0 : (byte) 1);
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
        if (!win.isLocked()) {
            // Flag 23 marks a page already enlarged, so the offset is added or removed only once.
            // On a 240-wide screen the offset is 240/7 + 2 = 36.
            if (layoutMode == 1 && !page.hasFlag(23)) {
                int offset = getWidth() / 7 + 2;
                page.setLayoutSize(0, page.layoutHeight + offset);
                page.hideZone(23);
                return;
            }
            if (layoutMode != 1 && page.hasFlag(23)) {
                int offset = getWidth() / 7 + 2;
                page.setLayoutSize(0, page.layoutHeight - offset);
                page.clearOption(23);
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
                    getCurrentPage().openMenu();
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

    // Handles the tab bar, the soft-key bar, the popup menus and the routing of key input.

    public final int scrollUp() {
        // No scrolling while the current item has flag 14.
        if (getCurrentPage().getCurrentItem().hasFlag(14)) {
            return 0;
        }
        ItemMenu curPage = getCurrentPage();
        int delta = 0;
        // Hiding the header (state 0 to state 1) moves the page up by the header height and makes
        // it taller by the same amount. The page is moved only if it stays at or below the top
        // edge, which is 0 in layout mode 4 and barWidth otherwise.
        if (headerBar.state == 0) {
            setIndex(1);
            delta = 0 - headerBar.getHeight();
        }
        int top = barWidth;
        if (layoutMode == 4) {
            top = 0;
        }
        if (curPage.y + delta >= top) {
            curPage.setX(curPage.y + delta);
            curPage.setHeight(curPage.height - delta);
        }
        dirty = true;
        return delta;
    }

    public final int scrollDown() {
        ItemMenu curPage = getCurrentPage();
        if (curPage.isActive()) {
            return 0;
        }
        int delta = 0;
        if (headerBar.state == 1) {
            setIndex(0);
            delta = 0 + headerBar.getHeight();
        }
        int top = barWidth;
        if (layoutMode == 4) {
            top = 0;
        }
        // Inverse of scrollUp. The page is moved back down only when it sits exactly at the top
        // edge.
        if (curPage.y == top) {
            curPage.setX(curPage.y + delta);
            curPage.setHeight(curPage.height - delta);
        }
        dirty = true;
        return delta;
    }

    private void handleKeyPress(int key, int keyType, int[] result) {
        // Tab-bar keys are ignored with fewer than two tabs, while loading, when the hint bar is
        // open (the button grid, state 2), with no tab bar shown (position 2), or in dialog mode.
        if (history.size() < 2 || isLoading()) {
            return;
        }
        if (hintBar.state == 2 || barPosition == 2 || TextEntry.isDialogMode()) {
            return;
        }
        // While the tab bar has focus, 2/52 and 5/51/54 move between tabs and 6/56 hands focus
        // back with flag 2 set. Any key not listed drops tab focus.
        if (menuVisible) {
            switch (key) {
                case -2003:
                case 8:
                case 49:
                case 53:
                    // Key 8 acts only when keyType is 2. The other keys in this group act on any
                    // key type.
                    if (key != 8 || keyType == 2) {
                        layoutPages(true);
                        result[0] = StringUtil.setFlag(result[0], 4);
                        invalidate(2359418);
                        break;
                    }
                    break;
                case -8:
                    break;
                case 1:
                case 50:
                    result[0] = StringUtil.setFlag(result[0], 4);
                    if (repaintFlags != 0) {
                        invalidate(2);
                        break;
                    }
                    break;
                case 2:
                case 52:
                    selectPreviousPage();
                    result[0] = StringUtil.setFlag(result[0], 4);
                    invalidate(2359418);
                    break;
                case 5:
                case 51:
                case 54:
                    selectNextPage();
                    result[0] = StringUtil.setFlag(result[0], 4);
                    repaintFlags |= 0x24007a;
                    break;
                case 6:
                case 56:
                    result[0] = StringUtil.setFlag(result[0], 2);
                    menuVisible = false;
                    invalidate(2);
                    break;
                default:
                    menuVisible = false;
                    break;
            }
        } else if (key == 1 || key == 50) {
            // UP the page hands up (flags 4 and 2) goes to the header first; the tab bar takes UP from the header
            if ((result[0] & 6) == 6 && headerBar.state != 2) {
                return;
            }
            // Focus enters the tab bar only when flag 2 is already set in the result. In that case
            // flag 2 is replaced by flag 4.
            if (StringUtil.hasFlag(result[0], 2)) {
                result[0] = StringUtil.setFlag(result[0], 4);
                result[0] = StringUtil.clearFlag(result[0], 2);
                menuVisible = true;
                invalidate(2);
            } else if (barPosition != 2) {
                result[0] = StringUtil.setFlag(result[0], 1);
            }
        }
    }

    private void paintItems(Painter graphics) {
        if (barPosition == 0 || barPosition == 1) {
            int tabCount = history.size();
            int barHeight = bottomHeight;
            int barWidth = this.viewWidth;
            int cellWidth;
            if (tabCount == 2) {
                cellWidth = (barWidth - 4) / 2;
            } else {
                // For n tabs this is (barWidth - 4) / (n + 1), so the selected tab gets about
                // twice a normal cell. With viewWidth 240 and 4 tabs: cellWidth = 708 / 15 = 47,
                // and the selected tab gets 236 - 3 * 47 = 95, which includes the rounding
                // leftover.
                cellWidth = 3 * (barWidth - 4) / ((3 * tabCount) + 3);
            }
            // The selected tab takes the space left over by the others
            int selectedWidth = (barWidth - 4) - (cellWidth * (tabCount - 1));
            focusWidth = selectedWidth;
            graphics.save();
            graphics.pushClip();
            graphics.clip(0, 0, barWidth, barHeight);
            graphics.setTranslation(0, 0);
            graphics.setColor(11);
            graphics.fillRect(0, 0, barWidth, barHeight);
            int xPos = 2;
            String label = null;
            for (int i = 0; i < tabCount; i++) {
                int itemWidth;
                boolean selected = i == state;
                if (selected) {
                    itemWidth = selectedWidth;
                } else {
                    itemWidth = cellWidth;
                }
                ItemMenu item = (ItemMenu) history.elementAt(i);
                if (barPosition == 0) {
                    String title = item.getTitle();
                    // Below the width of one character plus "..." plus 4 pixels of padding, the
                    // tab shows its 1-based position instead of a title.
                    if (itemWidth <= 4 + StringUtil.charWidth(defaultStyle) + StringUtil.stringWidth(defaultStyle, "...")) {
                        label = String.valueOf(i + 1);
                    } else if (StringUtil.isEmpty(title)) {
                        label = Strings.get(153);
                    } else {
                        label = title;
                    }
                }
                boolean active = ((ItemMenu) history.elementAt(i)).isActive();
                if (tabCount > 1) {
                    if (selected) {
                        contentX = xPos;
                        if (!menuVisible) {
                            paintItem(graphics, xPos, label, selectedWidth, barHeight, 93);
                        } else {
                            paintItem(graphics, xPos, label, selectedWidth, barHeight, 79);
                        }
                    } else if (active) {
                        paintItem(graphics, xPos, label, cellWidth, barHeight, 119);
                    } else {
                        paintItem(graphics, xPos, label, cellWidth, barHeight, 107);
                    }
                } else {
                    ItemMenu.paintTitleBar(graphics, barWidth, barHeight, label);
                }
                xPos += itemWidth;
            }
            graphics.setColor(Config.colors[0]);
            graphics.drawLine(0, barHeight, barWidth, barHeight);
            graphics.setTranslation(0, 0);
            graphics.popClip();
            graphics.restore();
            AppContext app = WebClient.appContext;
            drawTiled(graphics, 0, 0, barWidth, barHeight);
        }
    }

    private static void paintItem(Painter graphics, int x, String label, int w, int h, int colorStyle) {
        graphics.save();
        graphics.pushClip();
        graphics.clip(x, 2, w, h);
        // Border and text colours are at offsets 10 and 11 from the style base. The base comes
        // from the selection, tab-bar focus and the tab's active state.
        graphics.setColor(Config.colors[10 + colorStyle]);
        graphics.drawRect(x, 2, w - 1, h - 1, 0);
        graphics.fillGradient(Config.colors, 1 + x, 3, w - 3, h - 3, colorStyle, 8);
        graphics.setColor(Config.colors[11 + colorStyle]);
        graphics.setFont(StringUtil.getFont(defaultStyle));
        graphics.drawString(label, x, 2, w, h, 2, 2, "...", false, 1);
        graphics.popClip();
        graphics.save();
    }

    private void handleMainKey(int key, int keyType, int[] result) {
        // the tab bar is gone with the last window but one: the header under it has the keys again
        if (history.size() < 2) {
            menuVisible = false;
        }
        if (headerBar.state == 0) {
            // DOWN leaves the tab bar for the header under it, which has kept its focus
            if (menuVisible && key == 6) {
                menuVisible = false;
                result[0] |= 4;
                invalidate(6);
                return;
            }
            // while the tab bar holds the focus its keys are its own
            if (menuVisible) {
                return;
            }
            // The menu key on the first header item opens the help popup, anchored at x 50 just
            // below the header.
            if (key == -2003 && headerBar.focusIndex == 0) {
                pendingHelp = true;
                showMenu(50, headerBar.getY() + headerBar.getHeight(), true);
                invalidate(128);
                result[0] = StringUtil.setFlag(result[0], 4);
                return;
            }
            if (headerBar.handleKey(key, keyType, result)) {
                invalidate(4);
            }
            // the page (or the dock's strip) holds the focus under the shown header: UP it cannot use goes up (flag 1)
            if (key == 1 && headerBar.focusIndex == -1) {
                result[0] |= 1;
            }
            if (key == 6 && dialogState == 0 && !getCurrentPage().isActive()) {
                if (StringUtil.hasFlag(result[0], 2)) {
                    scrollUp();
                    return;
                }
                return;
            }
            return;
        }
        // With flag 4 already set, key 1 only shows the header again.
        if (StringUtil.hasFlag(result[0], 4)) {
            if (key == 1) {
                scrollDown();
                // UP the page handed up (flag 2) gives the header shown again its focus; a page that only scrolled
                // back to its top keeps its own
                if (StringUtil.hasFlag(result[0], 2)) {
                    headerBar.focusIndex = 0;
                }
                return;
            }
            return;
        }
        if (headerBar.state != 2) {
            result[0] = StringUtil.setFlag(result[0], 1);
        }
    }

    public final void setIndex(int barIndex) {
        // Index 3 restores the state saved by the last call with any other index. Every other
        // index saves the current header state first, so two calls in a row that are not 3
        // overwrite the saved value.
        if (barIndex == 3) {
            barIndex = appearance;
        } else {
            appearance = (byte) headerBar.state;
        }
        if (headerBar.setState(barIndex)) {
            invalidate(112);
            dirty = true;
        }
    }

    /**
     * Height taken above the page: the tab bar when it is at position 0 or 1, plus the header when
     * it is in state 0.
     */
    public final int getTotalHeight() {
        int total = 0;
        if (barPosition == 0 || barPosition == 1) {
            total = 0 + bottomHeight;
        }
        if (headerBar.state == 0) {
            total += headerBar.getHeight();
        }
        return total;
    }

    private void layoutBars() {
        // The bar is in state 0 for layout modes 0 and 4, and for mode 1 only in dialog mode.
        // Otherwise it is set to state 2.
        if (layoutMode == 0 || layoutMode == 4 || (layoutMode == 1 && TextEntry.isDialogMode())) {
            bottomBar3.setState(0);
        } else {
            bottomBar3.setState(2);
        }
        // The height is the font height plus 6, plus another 11 on touch screens.
        int barHeight = 6 + StringUtil.fontHeight(defaultStyle);
        if (DeviceInfo.isTouchScreen()) {
            barHeight += 11;
        }
        bottomBar3.setHeight(barHeight);
        bottomBar3.setWidth(WebClient.appContext.getWidth());
    }

    private void initLeftBar() {
        bottomBar3 = new MenuBar(this, 0, 3);
        bottomBar3.addCommand(backButton);
        bottomBar3.addEntry(1, (Object) null, -1);
        bottomBar3.addCommand(selectCommand);
    }

    private void initSoftBar() {
        bottomBar3 = new MenuBar(this, 3, 5);
        bottomBar3.addEntry(78, null, 12);
        bottomBar3.addEntry(79, null, 11);
        bottomBar3.addEntry(87, null, 104);
        bottomBar3.addEntry(81, null, -86);
        bottomBar3.addEntry(88, null, 1);
    }

    private void setSoftMode(int barIndex) {
        // Same save/restore rule as setIndex: 3 restores savedSoftMode, and any other index saves
        // the current soft bar state before changing it.
        if (barIndex == 3) {
            barIndex = savedSoftMode;
        } else {
            savedSoftMode = (short) bottomBar3.state;
        }
        if (bottomBar3.setState(barIndex)) {
            invalidate(8);
            dirty = true;
        }
    }

    /**
     * Maps soft-key positions 1..3 to bar slots 0..2. Any other value falls back to slot 0.
     */
    private static int mapSoftIndex(int barIndex) {
        switch (barIndex) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    private void setSoftCommand(Command2 command, int barIndex) {
        // Soft commands exist only on a bar of type 0. On other bars these calls do nothing, and
        // getSoftCommand returns null.
        if (bottomBar3.barType == 0) {
            // Only the middle slot is removed when given null. Other slots are rewritten only when
            // the command differs, which avoids redundant bar updates.
            if (barIndex == 2 && command == null) {
                bottomBar3.removeItem(mapSoftIndex(barIndex));
            } else if (getSoftCommand(barIndex) != command) {
                bottomBar3.setCommand(mapSoftIndex(barIndex), command);
            }
        }
    }

    public final Command2 getSoftCommand(int barIndex) {
        Object item;
        if (bottomBar3.barType == 0 && (item = bottomBar3.getItem(mapSoftIndex(barIndex))) instanceof Command2) {
            return (Command2) item;
        }
        // The tool bar holds no commands: the soft keys run the current page's own.
        if (bottomBar3.barType != 0 && getCurrentPage() != null) {
            return getCurrentPage().getSoftkey(barIndex);
        }
        return null;
    }

    public final void setCommands(Command2 softCommand0, Command2 softCommand2) {
        setSoftCommand(softCommand0, 1);
        setSoftCommand(null, 2);
        setSoftCommand(softCommand2, 3);
        bottomBar3.update();
        invalidate(8);
    }

    public final void setThreeCommands(Command2 softCommand0, Command2 softCommand1, Command2 softCommand2) {
        setSoftCommand(softCommand0, 1);
        setSoftCommand(softCommand1, 2);
        setSoftCommand(softCommand2, 3);
        bottomBar3.update();
        invalidate(8);
    }

    private void applyPageState(Painter graphics) {
        bottomBar3.paint(graphics);
    }

    public final boolean isHelpShown() {
        // Both a dialog instance and the static showing flag are required.
        if (dialog != null && DeviceChecker.showing) {
            return true;
        }
        return false;
    }

    /**
     * The popup lives on the focused item's page view when that item has a focus frame and neither
     * a dialog nor help is showing. Otherwise it goes to pendingPopup. getPopup applies the same
     * rule, so both read the same slot.
     */
    public final void setMenu(Menu popup) {
        ItemMenu curPage = getCurrentPage();
        WebPage currentItem = curPage.getCurrentItem();
        if (currentItem != null && currentItem.hasFocusFrame() && !TextEntry.isDialogMode() && !isHelpShown()) {
            currentItem.pageView.popup = popup;
        } else {
            pendingPopup = popup;
        }
    }

    public final Menu getPopup() {
        ItemMenu curPage = getCurrentPage();
        WebPage currentItem = curPage.getCurrentItem();
        if (currentItem == null) {
            return null;
        }
        boolean hasFrame = currentItem.hasFocusFrame();
        boolean dialogMode = TextEntry.isDialogMode();
        boolean helpShown = isHelpShown();
        if (currentItem == null || !hasFrame || dialogMode || helpShown) {
            return pendingPopup;
        }
        return currentItem.pageView.popup;
    }

    /**
     * An open choice list counts as a popup too.
     */
    public final boolean isPopupOpen() {
        Menu popup = getPopup();
        if (popup != null && popup.open) {
            return true;
        }
        if (choiceList != null && choiceList.open) {
            return true;
        }
        return false;
    }

    public final void layoutPopup(Menu popup) {
        if (popup != null) {
            int viewHeight = WebClient.appContext.getHeight();
            int barHeight = this.bottomBar3.getHeight();
            popup.showRelative(viewHeight - barHeight);
            refresh();
        }
    }

    public final void showPopup(Menu popup, int x, int y) {
        choiceList = popup;
        choiceList.showAt(x, y);
    }

    private static Menu buildHelpPopup() {
        Menu menu = new Menu(-126);
        if (pendingHelp) {
            menu.addTextItem(Strings.get(182), 4);
        } else {
            menu.addTextItem(Strings.get(526), 11);
            menu.addTextItem(Strings.get(295), 9);
            menu.addTextItem(Strings.get(340), 10);
            menu.addTextItem(Strings.get(182), 4);
            menu.addTextItem(Strings.get(68), 2);
        }
        return menu;
    }

    private void showDefault() {
        showMenu(-1, -1, true);
    }

    public final void showMenu(int anchorX, int anchorY, boolean useDefault) {
        int result = 0;
        int[] resultRef = new int[]{result};
        // The current page sees the menu key first. If it reports 4 in the result, no popup is
        // opened.
        getCurrentPage().dispatchKey(-2003, 0, resultRef);
        result = resultRef[0];
        if (result == 4) {
            return;
        }
        ItemMenu curPage = getCurrentPage();
        WebPage currentItem = curPage.getCurrentItem();
        if (curPage.kind == 2 || currentItem == null || currentItem.isRedrawNeeded()) {
            return;
        }
        if (pendingHelp) {
            Menu helpPopup = buildHelpPopup();
            // The flag is cleared before the popup is shown, so the next menu request builds the
            // normal menu again.
            pendingHelp = false;
            TextEntry.getInstance().open((byte) 2, null, 4, 1024, false);
            showPopupAt(helpPopup, currentItem, anchorX, anchorY, false);
            return;
        }
        // A second press closes a menu that is already open
        if (curPage.subMenu != null && curPage.subMenu.isVisible()) {
            curPage.subMenu.hide();
            return;
        }
        if (currentItem.pageView != null && currentItem.pageView.isVisible()) {
            currentItem.pageView.hide();
            return;
        }
        showPopupAt(null, currentItem, anchorX, anchorY, useDefault);
    }

    public final void showPopupFor(Menu popup, WebPage page) {
        showPopupAt(popup, page, -1, -1, true);
    }

    private void showPopupAt(Menu popup, WebPage webPage, int screenX, int screenY, boolean relative) {
        ItemMenu curPage = getCurrentPage();
        boolean hasFocus = (webPage == null) ? false : webPage.pushFlag(webPage.currentBlock, webPage.nodeIndex);
        int x = screenX;
        int y = screenY;
        byte[] node = null;
        if (hasFocus) {
            node = WebPage.sizeOfNode(webPage.currentBlock, webPage.nodeIndex);
            if (relative) {
                Vector regions = webPage.childRects(webPage.currentBlock, webPage.nodeIndex);
                int[] bounds = (int[]) ((Object[]) regions.elementAt(0))[1];
                // A region as wide as the screen gets no horizontal anchor (-1).
                if (bounds[2] == WebClient.appContext.getWidth()) {
                    x = -1;
                } else {
                    x = bounds[0] + ((bounds[2] > 0) ? bounds[2] >> 1 : 0);
                }
                // The anchor is the bottom edge of the focused region in screen coordinates. With
                // bounds {10, 300, 80, 20}, offsetY 250 and curPage.y 30, the anchor is x = 10 +
                // 40 = 50 and y = 300 - 250 + 30 + 20 = 100.
                y = (bounds[1] - webPage.offsetY) + curPage.y + bounds[3];
            }
        } else if (x == -1 && y == -1) {
            // Without a focused node and without a caller anchor, the popup is centred
            // horizontally and placed at half the screen height.
            x = (WebClient.appContext.viewWidth - popupWidth) >> 1;
            y = WebClient.appContext.getHeight() >> 1;
        }
        Menu target = null;
        if (popup != null) {
            target = popup;
        } else if (hasFocus) {
            // The menu content depends on the focused node's type byte, node[0]. Any type not
            // matched here, including an unknown popup type under 54, falls through to the generic
            // list for context 2.
            if (node[0] == 17 || (node[0] == 14 && webPage.hasBit(webPage.currentBlock, webPage.nodeIndex))) {
                target = new Menu(1);
                addMenuItems(target, getLayoutKeys(0));
            } else if (node[0] == 14) {
                target = new Menu(1);
                addMenuItems(target, getLayoutKeys(1));
            } else if (node[0] == 60) {
                target = new Menu(1);
                addMenuItems(target, new int[]{28, 24});
            } else if (node[0] == 54) {
                int itemIndex = LayoutNode.readAttrValue(node, ItemMenu.defaultFlags, 0);
                int popupType = ((Integer) webPage.resources.elementAt(itemIndex)).intValue();
                switch (Popups.getInstance().getType(popupType)) {
                    case 0:
                        target = new Menu(1);
                        addMenuItems(target, new int[]{82, 84, 87, 86});
                        break;
                    case 1:
                        target = new Menu(1);
                        addMenuItems(target, new int[]{82, 83, 87});
                        break;
                    case 2:
                        target = new Menu(1);
                        addMenuItems(target, new int[]{85});
                        break;
                }
            } else if (node[0] == 7) {
                // The node is recorded in the current item's nodeStore before the help popup is
                // built.
                getCurrentPage().getCurrentItem().nodeStore.editText(node);
                target = buildHelpPopup();
            }
        }
        if (target == null) {
            target = new Menu(1);
            addMenuItems(target, getLayoutKeys(2));
        }
        showPopup(target, x, y);
    }

    /**
     * Touch screens get the shortest lists and keyLayout 1 a reduced one. A context outside 0..2
     * returns null.
     */
    private static int[] getLayoutKeys(int context) {
        int[] keys = null;
        if (DeviceInfo.isTouchScreen()) {
            switch (context) {
                case 0:
                    keys = new int[]{28, 60, 36, 30, 63};
                    break;
                case 1:
                    keys = new int[]{28, 47, 5, 30, 63};
                    break;
                case 2:
                    keys = new int[]{30, 33, 63, 64};
                    break;
            }
        } else if (Config.keyLayout == 1) {
            switch (context) {
                case 0:
                    keys = new int[]{28, 24, 60, 36, 30, 63};
                    break;
                case 1:
                    keys = new int[]{28, 24, 47, 5, 30, 63};
                    break;
                case 2:
                    keys = new int[]{23, 24, 30, 13, 33, 63, 64};
                    break;
            }
        } else {
            switch (context) {
                case 0:
                    keys = new int[]{28, 24, 60, 36, 30, 13, 33, 63, 64};
                    break;
                case 1:
                    keys = new int[]{28, 24, 47, 5, 30, 13, 33, 63, 64};
                    break;
                case 2:
                    keys = new int[]{23, 24, 30, 13, 33, 63, 64};
                    break;
            }
        }
        return keys;
    }

    public final void showMenu(Menu popup) {
        // A caller's closed menu is opened above the soft bar; Menu.show calls back here once it is open.
        if (!popup.open) {
            setMenu(popup);
            popup.showRelative(getHeight() - bottomBar3.getHeight());
            return;
        }
        popup.font = defaultStyle;
        // Menus are limited to the screen height minus the soft bar, so they never cover it.
        Menu.setScreenSize(WebClient.appContext.getWidth(), WebClient.appContext.getHeight() - bottomBar3.getHeight());
        Menu.touchMode = DeviceInfo.isTouchScreen();
        Menu.updateItemStates(popup);
        if (popup.inputType == 1 || popup.inputType == 4) {
            Menu.setItemLabels(popup);
        }
        dialogState = 1;
        // Pages that cannot open the menu themselves get open/cancel soft keys instead.
        if (!getCurrentPage().isCommandBarShown()) {
            setCommands(cmdOpen, cancelAction);
        }
        setActive(true);
        WebClient.appContext.invalidate(128);
    }

    public final void closeMenus() {
        setActive(false);
        WebClient.appContext.invalidate(112);
    }

    public final void openItem(Menu popup, Object selectedItem) {
        // The selected index is read before the menu tree is closed.
        int index = popup.selectedIndex;
        popup.closeRoot();
        int key = Menu.getItemId(selectedItem);
        // For the negative input types listed first, the type goes out as the event and the item
        // id as its argument. Type 4 forwards the index only when it is negative. All others send
        // -128.
        switch (popup.inputType) {
            case -126:
            case -124:
            case -121:
            case -116:
                handleEvent((byte) popup.inputType, (byte) key, selectedItem);
                break;
            case -122:
            case -115:
                DownloadPage.instance.handle((byte) key, null);
                break;
            case -120:
                dispatchEvent((byte) key, null);
                break;
            case 4:
                Menu.noIndex();
                if (index < 0) {
                    handleEvent((byte) key, (byte) index, selectedItem);
                } else {
                    handleEvent((byte) key, (byte) -128, selectedItem);
                }
                break;
            default:
                handleEvent((byte) key, (byte) -128, selectedItem);
                break;
        }
        // Type 0 also notifies DeviceChecker after the normal handling.
        if (popup.inputType == 0) {
            DeviceChecker.onItemSelected((byte) key);
        }
    }

    public final void handleSelect(Menu popup, int keyCode) {
        if (popup.inputType == 4) {
            // Type 4 maps key code 0 to action 22 and any other key code to action 21.
            WebClient.appContext.dispatchEvent(keyCode == 0 ? (byte) 22 : (byte) 21);
            layoutPages(false);
            return;
        }
        if (keyCode == 0) {
            // Key code 0 in a submenu closes only that level and re-expands its parent. At the
            // root it closes the whole tree.
            if (popup.hasParent()) {
                popup.hide();
                popup.parent.setExpanded(true);
                WebClient.appContext.invalidate(112);
            } else {
                popup.closeRoot();
            }
        } else if (keyCode == 1 && Menu.hasSubMenu(popup.getSelectedItem())) {
            popup.openSubMenu();
        }
    }

    private void setActive(boolean active) {
        if (active) {
            dialogState = 1;
            // Entering saves the soft bar state and switches it to state 0. Leaving passes 3,
            // which restores the saved state, so enter and leave must come in pairs.
            setSoftMode(0);
            // the header's focus goes back to its first entry, unless the page holds it (-1, handed down by DOWN): after
            // the menu FIRE is the page's (its row or form field), not the header's address box
            if (headerBar.focusIndex != -1) {
                headerBar.reset();
            }
            onExit();
        } else {
            dialogState = 0;
            setSoftMode(3);
            refreshAll();
            WebClient.appContext.invalidate(2359418);
        }
    }

    private void setActiveBars(boolean active) {
        if (layoutMode == 2 || layoutMode == 0) {
            setViewMode(active ? 0 : 3);
        }
        // Passing 0 saves the header state and 3 restores it, matching the pairing in setActive.
        setIndex(active ? 0 : 3);
        setActive(active);
    }

    public final boolean anyItemOpen() {
        ItemMenu item = null;
        boolean anyOpen = false;
        int size = history.size();
        // Null entries are skipped, and the scan stops at the first active tab.
        for (int i = 0; i < size; i++) {
            item = (ItemMenu) history.elementAt(i);
            if (item != null && item.isActive()) {
                anyOpen = true;
                break;
            }
        }
        return anyOpen;
    }

    // ========================================================
    // Members other classes use under their own names
    // ========================================================

    /** Soft-key and text-box commands under the names the pages and the text entry use. */
    public Command2 optionsCommand;
    public Command2 menuCommand;
    public Command2 backCommand;
    public Command2 okCommand;
    public Command2 moreCommand;
    public Command2 stopCommand;
    public Command2 applyCommand;
    public Command2 detailsCommand;
    public Command2 historyCommand;
    public Command2 toggleCommand;
    public Command2 acceptCommand;
    public Command2 declineCommand;
    public Command2 tabsCommand;
    public Command2 toolbarCommand;
    public Command2 toolsCommand;
    public Command2 dialogCommand;
    public Command2 softkeyItem;
    public Command goCommand;
    public Command hintCommand;
    public Command optionCommand;
    public Command urlModeCommand;
    public Command inputCommand;

    /** Icon slots under the names the page classes use: the same array as images. */
    public static Image[] icons = images;
    public static Image[] imageCache = images;
    public static Image[] cachedImages = images;

    /** The loading progress bar. */
    public TopBar track;
    /** The header bar, and the quick-menu grid that scrolls in over the page. */
    public MenuBar statusBar;
    public MenuBar scrollBar;
    /** Title placement: mode 0 shows the title bar of titleHeight pixels above the page. */
    public byte titleMode = 1;
    public short titleHeight;
    /** The tool menu opened by the tool-bar command. */
    public Menu toolbar = new Menu(1);
    private boolean toolbarFilled;
    /** The tool menu while it is shown, and the popup menu of the page. */
    public Menu contextMenu;
    public Menu popupMenu;
    /** A side panel open over the page, with its own soft keys. */
    public BaseScreen panel;
    /** The stored notices, opened by the select soft key on a notice row. */
    public Popups selector;
    /** The bar of the touch layer that shows as pressed. */
    public BottomBar highlightedItem;
    /** The tabs, and the index of the tab shown. */
    public Vector screens = history;
    public byte activeMenuIndex = -1;
    /** The screens a text box returns to. */
    public Stack screenStack = navStack;
    /** Regions of the screen to repaint in the current frame. */
    public Vector dirtyRegions = hitAreas;
    /** The search panel of find-in-page, while it is open. */
    public SearchPanel searchPanel;
    public SearchPanel findState;
    /** Works out what the extension elements (type 60) of local pages show and open: the sidebar store. */
    public SidebarParamStore elementRenderer;
    /** Display order of the frames and history entries of a page. */
    public byte[] historyOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public byte[] frameOrder = historyOrder;
    /** Size of the visible content area. */
    public int contentWidth;
    public int contentHeight;
    public int screenWidth;
    public int screenHeight;
    /** Height and placement of the command bar (2: none above the page). */
    public short commandBarHeight;
    public byte commandBarMode = 2;
    /** The page buffer: whose content it holds, at which revision and offset. */
    public int bufferOwner;
    public int bufferRevision;
    public int[] bufferOrigin = new int[2];
    public static boolean bufferedPaint;
    /** Milliseconds the last frame took to paint. */
    public int paintTime;
    public static long lastRepaintTime;
    public static byte renderMode = 0;
    /** Key state of the text entry: 1 a held key scrolled, 2 none. */
    public byte keyState = 2;
    public byte signalMode;
    public boolean historyShown;
    public boolean uploading;
    public int tapEvent = 1;
    /** Largest text a field may hold before it opens in the native editor. */
    public int maxContentSize = 1024;
    /** Key and pointer state shared with the touch layer and the pages. */
    public static int lastKey = -99999;
    public static int lastKeyCode = -99999;
    public static int pressedCommand = -99999;
    public static boolean pointerMode;
    public static boolean pointerDragged;
    public static boolean longPressFired;
    public static boolean barHandlePressed;
    /** The touch phase: flag 1 after a swipe, flag 2 while a held press is timed (the hold indicator paints). */
    public static byte touchFlags;
    public static byte contentPressState;
    public static long flingStartTime;
    public static long lastScrollTime;
    public static byte overlayMode;
    public static byte overlayState;
    /** 1 in full-screen mode: soft keys shown on demand, header fixed. */
    public static byte screenMode;
    public static byte activeMode;
    public static boolean needsRepaint;
    public static boolean needsUpdate;
    /** Fonts of the page text and of small labels. */
    public static byte defaultFont = -1;
    public static byte smallFont = 8;
    /** The loading spinner: label size (-1 until measured) and frame. */
    public static short loadingTextWidth = -1;
    public static short loadingTextHeight;
    public static byte spinnerFrame;
    /** Focus frame and input indicators are drawn on the page. */
    public static boolean showFocusFrame = true;
    public static boolean showIndicators = true;
    /** Scroll bars of the page (x, y, width, height) while shown. */
    public static int[] verticalScrollbar;
    public static int[] horizontalScrollbar;
    /** The highlighted and the selected element's rectangle. */
    public static int[] highlightRect;
    public static int[] selectionRect;
    /** Colours of popup frames and outlines: light edge, dark edge, fill, shadow. */
    public static int[] frameColors = {0xFFFFFF, 0x808080, 0xF0F0F0, 0x404040};
    public static int[] outlineColors = {0xFFFFFF, 0x808080, 0xF0F0F0, 0x3060C0};
    /** The gateway's settings script and header, and the version written with saved data. */
    public static String configUrl;
    public static String configHeader;
    public static String appVersion = fullVersion;
    public static String version = fullVersion;
    /** Icons replaced by the site's own. */
    public Hashtable imageOverrides;
    /** Hands an address to the phone's own handler. */
    public Launcher launcher = Launcher.getInstance();
    /** The address box, which keeps the gateway's pushed address-input resource. */
    public SuggestionList urlInput = SuggestionList.getInstance();
    /** The session: its recently visited addresses, newest first, offered by the address completion. */
    public AppContext session = this;
    public Vector visitedUrls = new Vector();
    private static boolean modified;
    private boolean bookmarksChanged;

    public static AppContext current() {
        return getInstance();
    }

    public static AppContext getCanvas() {
        return getInstance();
    }

    /** A dialog page or a popup menu is over the page. */
    public final boolean isModal() {
        return isTransitioning() || this.isPopupOpen();
    }

    public final ItemMenu getActivePage() {
        return this.getCurrentPage();
    }

    public final ItemMenu getBrowser() {
        return this.getCurrentPage();
    }

    public final ItemMenu getView() {
        return this.getCurrentPage();
    }

    public final ItemMenu getMenu(int index) {
        return this.getPage(index);
    }

    /** The page shown in the current tab. */
    public final WebPage currentPage() {
        ItemMenu menu = this.getCurrentPage();
        return menu == null ? null : menu.getCurrentItem();
    }

    /** A new tab to open a page in. */
    public final ItemMenu getNewMenu() {
        return this.createBlankPage();
    }

    public final void switchTab(int index) {
        this.selectPage(index);
        this.invalidate(2359418);
    }

    public final SiteConfig getConfigurable() {
        return this.getExtensions();
    }

    public final SiteConfig getExtension() {
        return this.getExtensions();
    }

    public final Hashtable resourceTable() {
        return this.getSidebar().resources;
    }

    public final void navigateTo(String url) {
        this.openPage(url);
    }

    /** Runs one of the browser's own commands (such as "u:bsc") through the command page. */
    public final void openInternal(String command) {
        this.openPage(new StringBuffer().append("ext:e:").append(command).toString());
    }

    /** Opens a page saved on the phone. */
    public final void openLocal(String path) {
        this.loadSavedPage(path, WebPage.create(), this.getCurrentPage());
    }

    /** Hands a media address to the phone's player. */
    public final void playUrl(String url) {
        this.tryPlatformRequest(url);
    }

    public final void openPanel(byte event) {
        this.dispatchEvent(event);
    }

    /** The file field's first choice (Strings 135): the file browser to attach a file. */
    public final void openPreferences() {
        this.reloadCurrent();
    }

    /** A folder field (file field rows 2, as "dwurl"): the file browser chooses the folder (onPageAction). */
    public final void showPageInfo(WebPage page) {
        this.onPageAction(page);
    }

    public final void applySettings(boolean[] options) {
        this.refresh(options);
    }

    /** Closes the page shown over the tab. */
    public final void dismiss() {
        this.refreshLayout();
    }

    // ---- repaint requests

    public final void repaintNow() {
        this.refreshScreen();
    }

    public final void repaintNow(int flags) {
        this.invalidate(flags);
    }

    public final void requestRepaint(int flags) {
        this.invalidate(flags);
    }

    public final void setDirty(int flags) {
        this.invalidate(flags);
    }

    public final void setFlags(int flags) {
        this.invalidate(flags);
    }

    public final void flushRepaint() {
        this.serviceRepaints();
    }

    public final void flushRepaints() {
        this.serviceRepaints();
    }

    public final void updatePage(WebPage page) {
        this.invalidate(2359418);
    }

    public final void refreshMenu() {
        this.updateSoftkeys();
        this.invalidate(8);
    }

    public final void updateState() {
        this.updateSoftkeys();
    }

    public final void prepareRender() {
        this.invalidate(2359418);
    }

    public final void refreshFiles() {
        this.getCurrentPage().updateLayout();
        this.invalidate(2359418);
    }

    /**
     * The painted region (in the painter's coordinates) is on screen. Only while the tab loads (the spinner turns) is
     * the next frame asked for: a page that is there is not painted again until something changes.
     */
    public static void flushRegion(Painter painter, int x, int y, int w, int h) {
        if (getInstance().getCurrentPage() != null && getInstance().getCurrentPage().isActive()) {
            getInstance().repaint(x + painter.offsetX, y + painter.offsetY, w, h);
        }
        lastRepaintTime = System.currentTimeMillis();
    }

    public static void refreshRegion(Painter painter, int x, int y, int w, int h) {
        flushRegion(painter, x, y, w, h);
    }

    /** The region overlaps one marked for this frame. */
    public final boolean isDirty(int x, int y, int w, int h) {
        return this.hitsAnyRegion(x, y, w, h);
    }

    // ---- drawing helpers

    /** Sprite transform for icons: mirrored on right-to-left screens. */
    public static int getImageTransform() {
        return isRtl() ? 2 : 0;
    }

    public static int imageTransform() {
        return getImageTransform();
    }

    public static int origin() {
        return getImageTransform();
    }

    /** The colour laid over images: a dark veil in night mode, none otherwise. */
    public static int getFilter() {
        return DimMode.isEnabled() ? 0x80000000 : 0;
    }

    /** A raised frame: light top and left edge, dark bottom and right edge. */
    public static void drawBorder(Painter g, int x, int y, int w, int h) {
        g.setColor(frameColors[0]);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + h - 1);
        g.setColor(frameColors[1]);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    /** A panel painted in full (the find bar): its region goes to the screen, as refreshRegion does for a text field. */
    public static void drawPanel(Painter g, int x, int y, int w, int h) {
        refreshRegion(g, x, y, w, h);
    }

    /** A shadow of the given colour along the right and bottom edge. */
    public static void drawShadow(Painter g, int x, int y, int w, int h, int color) {
        if (!DeviceInfo.supportsAlpha()) {
            g.setColor(color);
            g.drawLine(x + 2, y + h, x + w, y + h);
            g.drawLine(x + w, y + 2, x + w, y + h);
            return;
        }
        drawTiled(g, x + w, y + 2, 2, h);
        drawTiled(g, x + 2, y + h, w - 2, 2);
    }

    /** A two-pixel outline of the given colour. */
    public static void drawOutline(Painter g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // ---- state queries

    public static boolean isFullScreen() {
        return Config.fullScreenMode;
    }

    /** A popup or the in-canvas text entry has the keys. */
    public static boolean isInputActive() {
        return TextEntry.isDialogMode() || isTextInputActive();
    }

    public static boolean isBlocked() {
        return isTransitioning() || isSaving();
    }

    public static boolean isBusy() {
        return isLoading() || isTransitioning();
    }

    /** The keypad lock is on. */
    public static boolean isInputLocked() {
        return DeviceChecker.isLocked() && !isOverlayMode();
    }

    public static boolean isModalActive() {
        return getInstance().isModal();
    }

    /** The text entry owns the soft keys. */
    public static boolean isQuiet() {
        return TextEntry.isDialogMode();
    }

    /** Private browsing: no passwords or typed addresses are kept. */
    public static boolean isRestricted() {
        return isPrivateMode();
    }

    public static boolean isTouchMode() {
        return DeviceInfo.isTouch();
    }

    public static boolean isPlayerMode() {
        ItemMenu page = getInstance().getCurrentPage();
        return page != null && page.subMenu instanceof DownloadPage;
    }

    /** The current tab browses privately: no typed address or password is kept (main-menu item 42 stops the visit and search history). */
    public static boolean isPrivateMode() {
        return getInstance().isPrivateTab();
    }

    /** Private browsing is on: the exit dialog offers to keep it instead of clearing history. */
    private boolean isPrivateTab() {
        return Config.privateBrowsing == 1;
    }

    /** The quick-menu grid is open over the page. */
    public static boolean hasToolbar() {
        // the quick-menu grid is open (MenuBar: a grid bar is open in state 2)
        return getInstance().hintBar != null && (getInstance().hintBar.mode == 2 || getInstance().hintBar.mode == 4) && getInstance().hintBar.state == 2;
    }

    public final boolean isPanelOpen() {
        return this.panel != null;
    }

    /** Free memory below which long texts are not copied. */
    public static int memoryThreshold() {
        return (int) (Runtime.getRuntime().freeMemory() >> 2);
    }

    public static void setModified(boolean value) {
        modified = value;
        if (value) {
            saveState(false);
        }
    }

    public final void setBookmarksChanged(boolean value) {
        this.bookmarksChanged = value;
    }

    // ---- messages

    public final void alertFailure() {
        this.showAlert(Strings.get(261), (Displayable) null);
    }

    public final void showDone() {
        this.showToast(Strings.get(382));
    }

    public final void showError() {
        this.showAlert(Strings.get(77), (Displayable) null);
    }

    public final void showFailure() {
        this.showAlert(Strings.get(260), (Displayable) null);
    }

    public final void showProgress() {
        this.showToast(Strings.get(488));
    }

    /** Shows the text of the given number. */
    public final void showResult(int textId) {
        this.showAlert(Strings.get(textId), (Displayable) null);
    }

    /** Shows an error text by its number: 102 is an address the phone cannot open. */
    public final void showError(byte code) {
        this.showAlert(Strings.get(code == 102 ? 124 : 49), (Displayable) null);
    }

    /** Closes the menus before a download is stopped or started again. */
    public final void prepareNetwork() {
        this.closeMenus();
        this.invalidate(2359418);
    }

    // ========================================================
    // Event actions (handleEvent) and frame helpers
    // ========================================================

    /** The city the start page shows its local content for. */
    public String location;

    /** The start page holds the location the gateway's start page is built for. */
    private AppContext getHomePage() {
        return this;
    }

    /** The start page's address: the one set in the settings, else the gateway's, with the location. */
    private String homePageUrl() {
        String url = StringUtil.isEmpty(Config.homePageUrl) ? startPageUrl : Config.homePageUrl;
        if (StringUtil.isEmpty(this.location)) {
            return url;
        }
        return new StringBuffer().append(url).append(url.indexOf('?') < 0 ? '?' : '&').append("location=")
                .append(this.location).toString();
    }

    /** The exit is already under way. */
    private boolean isActionBlocked() {
        return this.exiting;
    }

    /** Event 1: bookmarks the current page. */
    private void addBookmark() {
        this.openEditor();
    }

    /** Event 6: the list of open windows. */
    private void showWindowList() {
        this.ticker = KeyCodes.getInstance();
        this.ticker.open();
        this.invalidate(2359418);
    }

    /** Events 13 and 14: one screen up or down. */
    private void scrollPageUp() {
        this.getCurrentPage().handleAction(-2031);
        this.invalidate(112);
    }

    private void scrollPageDown() {
        this.getCurrentPage().handleAction(-2032);
        this.invalidate(112);
    }

    /** Event 99: to the end of the page. */
    private void scrollToEnd() {
        WebPage page = this.currentPage();
        if (page == null) {
            return;
        }
        // Steps down a screen at a time until the page stops moving (three steps in a row without a change).
        int still = 0;
        for (int i = 0; i < 1000 && still < 3; i++) {
            int y = page.scrollY;
            this.getCurrentPage().handleAction(-2032);
            still = page.scrollY == y ? still + 1 : 0;
        }
        this.invalidate(2359418);
    }

    /** Event 15: applies the colour scheme of the given name (its number). */
    private void openLink(Object name) {
        try {
            this.applyColorSchemeAll(Integer.parseInt((String) name));
        } catch (Exception e) {
            return;
        }
        this.invalidate(2359418);
    }

    /** Event 16, once confirmed: drops the colour scheme of the given name; the current one falls back to the default. */
    private void processData(Object name) {
        try {
            if (Integer.parseInt((String) name) == Config.colorScheme) {
                this.applyColorSchemeAll(0);
            }
        } catch (Exception e) {
        }
        setPendingAction(null);
    }

    /** Event 23: the page tools popup. */
    private void showPageTools() {
        Menu menu = new Menu(1);
        menu.addTextItem(Strings.get(73), 2);
        menu.addTextItem(Strings.get(325), 5);
        menu.addTextItem(Strings.get(307), 25);
        menu.addTextItem(Strings.get(275), 45);
        this.showPopupFor(menu, (WebPage) null);
        this.invalidate(2359418);
    }

    /** Event 25: the page's source text on a page of its own. */
    private void showPageSource() {
        WebPage current = this.currentPage();
        byte[] data;
        if (current == null || (data = current.getData()) == null) {
            this.showAlert(Strings.get(429), (Displayable) null);
            return;
        }
        WebPage page = this.createPage();
        beginMenu(page, Strings.get(307));
        try {
            page.addText(new String(data, "UTF-8"));
        } catch (Exception e) {
            page.addText(new String(data));
        }
        endMenu(page);
        this.displayPage(page);
    }

    /** Event 28: the next colour scheme. */
    private void showSkins() {
        this.initTabs();
    }

    /** Event 36: the summary of the system and the browser. */
    private void showSystemInfo() {
        this.showSummary();
    }

    /** Event 38: the clipboard list. */
    private void showPanel(int mode) {
        this.showFileMenu(mode);
    }

    /** Event 44: the file manager. */
    private void showUploads() {
        this.showHistory2();
    }

    /** Event 47: web search with the chosen engine. */
    private void showSearchEngines() {
        SuggestionList.getInstance().show(true, (byte) 1, "");
    }

    /** Event 48: the address box. */
    private void showSearchBox() {
        this.showUrlInput();
    }

    /** Event 53: the favourites page. */
    private void showPlugins() {
        this.showFavorites();
    }

    /** Event 91: opens the start page's list entry at that place of the dock (navigation, favourites, downloads) in the tab. */
    private void openListEntry(int index) {
        this.navigate((String) ((Object[]) this.pageEntries.elementAt(index))[0], 0);
    }

    /** Event 61 (the zoom key, action -2026, and the focused image's context menu): the image zoom menu. */
    private void showShortcutKeys() {
        this.showZoomMenu();
    }

    /** Event 63: the settings pages. */
    private void showTaskManager() {
        this.buildMainMenu3();
    }

    /** Event 64: the colour scheme list. */
    private void showThemes() {
        List list = new List(Strings.get(201), List.IMPLICIT);
        for (int i = 0; i < Strings.count(); i++) {
            list.append(Strings.get(202 + i), null);
        }
        list.setSelectedIndex(Config.colorScheme >= 0 && Config.colorScheme < Strings.count() ? Config.colorScheme : 0, true);
        list.setSelectCommand(this.closeCommand2);
        list.addCommand(this.closeCommand2);
        list.addCommand(this.backCommand3);
        list.setCommandListener(this);
        this.display.setCurrent(list);
    }

    /** Events 67 and 68: focus the previous (0) or next (1) link. */
    private void selectLink(int direction) {
        if (direction == 0) {
            this.getCurrentPage().focusPrevious();
        } else {
            this.getCurrentPage().focusNext();
        }
        this.invalidate(2359418);
    }

    /** Event 71: moves the focus by the given steps across and down. */
    private void moveFocus(int dx, int dy) {
        int key = dy > 0 ? 6 : dy < 0 ? 1 : dx > 0 ? 5 : 2;
        this.getCurrentPage().handleAction(key);
        this.invalidate(2359418);
    }

    /** Event 88: text selection on or off. */
    private void setSelectionMode(boolean on) {
        if (on) {
            TextSelector.getInstance().start();
        } else {
            TextSelector.getInstance().finish();
        }
        this.showToast(Strings.get(on ? 141 : 142));
    }

    /** Event 98: the behaviour mode (0 normal, 1 saving, 2 fast). */
    private void setOption(byte mode) {
        Config.applyMode(mode);
        Config.save();
        this.invalidate(2359418);
    }

    /**
     * Event 102 (the menu key on a plain page, sent before the options popup opens): the idle timers
     * and the touch input state start again.
     */
    private void resetSettings() {
        Config.resetTimers();
        StringUtil.resetInput();
    }

    private void applySettings() {
        this.updateView();
    }

    /** Event 106: the network settings. */
    private void showProxyOptions() {
        this.buildNetSettingsMenu();
    }

    /** Event 120: loads the tab's page again. */
    private void refreshPage(ItemMenu menu) {
        if (menu != null && menu.getCurrentItem() != null) {
            this.attachItem(menu.getCurrentItem());
        }
    }

    /** Event -104: the connection status screen. */
    private void showStatusPage() {
        this.dispatchEvent((byte) -56);
    }

    /** Event -103: the connection settings. */
    private void showNetworkPage() {
        this.buildNetSettingsMenu();
    }

    // ---- frame and layout

    /** Lays out the bars when needed and notes the screen size for the pages. */
    private void prepareFrame(boolean force) {
        this.relayout(force);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.contentWidth = this.screenWidth;
        this.contentHeight = this.getHeight() - (this.bottomBar3 != null ? this.bottomBar3.getHeight() : 0);
        this.statusBar = this.headerBar;
        this.scrollBar = this.hintBar;
        this.searchPanel = this.textInput;
        // In full screen the soft keys show only on demand and the header does not follow the scroll.
        screenMode = (byte) (Config.fullScreenMode ? 1 : 0);
        activeMode = screenMode;
        this.findState = this.textInput;
        this.popupMenu = this.getCurrentPage() != null ? this.getPopup() : null;
    }

    /** Back on screen: full-screen mode and the layout again. */
    private void restoreDisplay() {
        if (DeviceInfo.supportsFullScreen()) {
            this.setFullScreenMode(true);
        }
        this.relayout(true);
    }

    /** Applies saved display settings: fonts, bars and layout. */
    private void applyDisplaySettings() {
        this.syncState();
        this.refresh();
        this.relayout(true);
    }

    private void rebuildLayout() {
        this.relayout(true);
        if (this.getCurrentPage() != null) {
            this.getCurrentPage().updateLayout();
        }
    }

    private void layoutChanged() {
        this.markDirty();
        this.invalidate(2359418);
    }

    /** Drops what was drawn for the old font: cached icons and measured texts. */
    private void clearBackground() {
        this.clearIconCache();
        StringUtil.clearCaches();
    }

    /** Leaving the page for a dialog: menus and toast go. */
    /** Entering menu mode ends the toast (closing the menus here would leave menu mode at once). */
    private void onExit() {
        this.cancelToast();
    }

    /** The tool menu. */
    private void showToolbarMenu() {
        if (!this.toolbarFilled) {
            this.toolbarFilled = true;
            addMenuItems(this.toolbar, getLayoutKeys(2));
        }
        this.contextMenu = this.toolbar;
        this.showMenu(this.toolbar);
    }

    private WebPage createPage() {
        return WebPage.create();
    }

    private void displayPage(WebPage page) {
        this.openPageWith(page, null, new Command2(Strings.get(432), (short) 24), null, null);
    }

    private static boolean cacheReady() {
        return Config.cacheLevel != 0;
    }

    // ---- touch and soft keys

    /** A pointer went down: the toast and the long-press mark are cleared. */
    public final void beginPress() {
        longPressFired = false;
        pointerDragged = false;
        this.cancelToast();
    }

    /** A long press on the page: the context menu of the element there. */
    public final void longPress(short x, short y, boolean relative) {
        longPressFired = true;
        this.showMenu(x, y, !relative);
    }

    public final void hideMenuBar(int state) {
        this.setIndex(state);
    }

    public final void hideSoftKeys(int mode) {
        this.setSoftMode(mode);
    }

    /** Closes the quick-menu grid and the popups before a touch is handled. */
    public final void hideTransientUi() {
        if (hasToolbar()) {
            this.hintBar.close();
        }
        this.cancelToast();
    }

    /** Scrolling down the page hides the header; returns how far the page moved. */
    public final int revealNext() {
        return this.scrollUp();
    }

    public final int revealPrevious() {
        return this.scrollDown();
    }

    /** Pixels a scroll key moves the page. */
    public final int scrollStep() {
        WebPage page = this.currentPage();
        return page == null ? this.getHeight() >>> 4 : page.viewHeight >>> 3;
    }

    /** The menu of the left soft key; context 2 is the exit. */
    public final void openOptions(int context) {
        if (context == 2) {
            this.promptExit();
            return;
        }
        this.showMenu(-1, -1, true);
    }

    /** The main menu for the menu soft key. */
    public final Menu getSoftkeyMenu() {
        if (getPopup() != null && getCurrentPage().kind == 2) {
            // a page pushed with a menu of its own (pushPage), such as the image zoom page
            return getPopup();
        }
        Menu menu = new Menu(1);
        if (!DeviceInfo.isTouch()) {
            addMenuItems(menu, new int[]{6});
        }
        addMenuItems(menu, new int[]{42, 35, 38, 44, 40, 101});
        return menu;
    }

    /** The tools submenu. */
    public final void showTools() {
        Menu menu = new Menu(1);
        addMenuItems(menu, new int[]{40, 54, 99});
        this.showMenu(menu);
    }

    /** The colour scheme list. */
    public final void showPalette() {
        this.showThemes();
    }

    /** Adds the items every page menu has: bookmarks, windows, tools. */
    public static void addCommonItems(Menu menu) {
        addMenuItems(menu, new int[]{5, 6, 40});
    }

    /** The index of the site bar named by the page among the tabs' pages, or -1. */
    public final int findSiteBar(String name, WebPage page) {
        for (int i = 0; i < this.history.size(); i++) {
            WebPage item = ((ItemMenu) this.history.elementAt(i)).getCurrentItem();
            if (item != null && item != page && name.equals(item.url)) {
                return i;
            }
        }
        return -1;
    }

    /** The downloads view the download page belongs to. */
    public ItemMenu mainView;
    /** A bar of tab labels above the page; the canvas draws its tabs itself, so none is set by default. */
    public MenuBar tabStrip;

    public static boolean isInside(MenuBar bar, short x, short y) {
        return bar != null && bar.contains(x, y);
    }

    public final void repaintRegion(int flags) {
        this.invalidate(flags);
    }

    /** A tap at a point of the screen: press (unless only the release is wanted) and release. */
    public final void tapAt(int type, int x, int y) {
        if (type != 0) {
            this.onPointerPressed(x, y);
        }
        this.onPointerReleased(x, y);
    }

    // ---- overloads under the forms other classes call

    /** Lays the current tab and the screens over it out again, as after a change of its mode (the dock strip shown or hidden). */
    public final void relayout() {
        this.relayout(true);
    }

    public final void showAlert(String message) {
        this.showAlert(message, (Displayable) null);
    }

    /** Opens a link address of the page (ext: commands included). */
    public final void openLink(String url) {
        this.openLink(url, false);
    }

    /** Shows the page just added to the current tab, with the given command on the right soft key. */
    /** A task address the download safety check takes: a web address. */
    public static boolean isSupported(String url) {
        return StringUtil.isWebUrl(url);
    }

    public final void showScreen(WebPage page, Command2 right) {
        this.setCommands(null, right);
        this.invalidate(2359418);
    }

    public final ItemMenu showPage(WebPage page, Command2 left, Command2 right) {
        return this.openPage(page, left, right);
    }

    /** A question over the screen (a download's Delete): the pushed dialog, whose answer closes it. */
    public final ItemMenu showPage(WebPage page, Command2 left, Command2 right, Command2 middle) {
        return this.pushPage(page, left, right, middle);
    }

    public final boolean showConfirm(String[] lines, Command2 yes, Command2 no) {
        return this.showChoiceSoftkeys(lines, yes, no);
    }

    public final boolean showConfirm(String[] lines, byte event) {
        return this.showChoicesWithCode(lines, event);
    }

    public final boolean confirm(String[] lines, byte event) {
        return this.showChoicesWithCode(lines, event);
    }

    public final void showMenu(Menu menu, WebPage page) {
        this.showPopupFor(menu, page);
    }

    /** Shows an information page built by the caller. */
    public final void showInfo(WebPage page) {
        this.displayPage(page);
    }

    public final void navigate(String url) {
        this.navigate(url, 0);
    }

    /** Loads an address into the given tab: target 1 for WAP, with the request method given. */
    public final void openUrl(String url, int target, int method, ItemMenu menu) {
        this.loadRequest(url, target, method, menu);
    }

    /** A popup message of the site: its title and text on a page of their own. */
    public final void showPopup(String title, String text, int kind, ItemMenu menu) {
        WebPage page = this.createPage();
        beginMenu(page, title);
        page.addText(text == null ? "" : text);
        endMenu(page);
        this.displayPage(page);
    }

    public final void flushRegion(int flags) {
        this.invalidate(flags);
    }

    /** A download the gateway asks for: by this browser (0) or by the phone's browser (1). */
    public final void startDownload(ItemMenu menu, String[] params, byte by) {
        if (by == 1) {
            this.openExternalOrPrompt(params[2]);
            return;
        }
        this.processDownload(menu, params);
    }

    /** The open-windows list once shown; screens over the page pass it their keys while it is visible. */
    public KeyCodes ticker;

    public final void showAlert(String message, boolean keep) {
        this.showAlert(message, (Displayable) null);
    }

    public final ItemMenu openPage(WebPage page, Command2 left, Command2 right, Menu menu) {
        return this.openPageWith(page, left, right, menu, null);
    }

    /** Shows a page built by the caller, with a Back soft key. */
    public final ItemMenu openPage(WebPage page) {
        return this.openPageWith(page, null, new Command2(Strings.get(432), (short) 24), null, null);
    }

    public final void showMessage(int textId) {
        this.showMessage(Strings.get(textId));
    }

    /** Keeps a typed entry at the head of the given list. */
    public static void addToHistory(String entry, Vector list) {
        addToRecent(entry, list);
    }
}
