package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {

    private WebPage currentPage = null;
    private static Object lastSelection = null;
    private static boolean busy2 = false;
    public static int NO_INDEX = -99999;
    public int selectedIndex = -1;
    public byte mode = 0;
    private int pendingCount = 0;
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
    public static byte phase = 0;
    public static int bgColor = 16777215;
    private String baseUrl;
    private Menu footerBar = null;
    public byte[] buffer = null;
    public static String lastUrl = "";
    public static Image[] icons = new Image[25];
    public int scrollY = 0;
    public int[] margins = new int[2];
    private boolean exiting = false;
    public Command2 backButton;
    public Command2 closeButton;
    public Command2 retryButton;
    public Command back3;
    private boolean dirty;
    public SidebarParamStore inputHandler = null;
    public Stack pageStack = new Stack();
    public static String locale = "en-us";
    public static short defaultLanguageCode = (short) 1033;
    public short pageWidth;
    public short pageHeight;
    public MenuBar bottomBar3;
    public DeviceChecker dialog = null;
    public Menu choiceList = null;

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
            (page = WebPage.obtain()).forceLoad = true;
            page.addFlag(7);
            page.setTitle(title);
            page.setUrl(url);
            if (entries instanceof String[][]) {
                // Entries are kept on the menu so they can be read back by index when the form is
                // submitted.
                itemMenu.userData = entries;
                page.startLoad();
                page.flushState();
                int inputHeight = StringUtil.toInt(defaultStyle) + 4;
                int form = page.beginForm(StringUtil.toBytes(url), 1, 0, null, null);
                page.addText(Strings.get(611));
                byte[] fieldName = StringUtil.toBytes("dwurl");
                String dir;
                byte[] dirBytes = StringUtil.toBytes((dir = DownloadPage.defaultDir) == "/" ? Strings.get(612) : dir);
                page.addInputField(form, fieldName, fieldName, dirBytes, dirBytes, null, -1, this.pageWidth, inputHeight, 2, 0);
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
                page.addSubmitField(form, "down", title, defaultStyle);
                Style style;
                (style = new Style()).setAttr(4, 16711680, (byte) 17);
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
                this.buildDownloadPage(titleBytes, StringUtil.toBytes(fileName), DownloadPage.defaultDir, "ext:dwsave",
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
        if ((itemMenu = this.currentItemMenu()) == null) {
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
            if (WebPage.isFormTag((first = (byte[]) ((Object[]) webPage.blockAt(webPage.currentBlock, webPage.nodeIndex).elementAt(0))[0])[0])) {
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
            this.sendRequest(PageNavigator.newMapRecord(keyArray, valueArray, null),
                    PageNavigator.newFrameAt(itemMenu, 0, PageNavigator.contextFor(0)));
            return;
        }
    }

    /**
     * The link must contain "ext:dl_by_netdisk:" and carry at least four "|" fields, since fields
     * 0 and 3 are read. Field 3 is sent as both link_ref and page_url.
     */
    private final void handleNetdiskDownload(String link, ItemMenu itemMenu) {
        String[] parts = StringUtil.splitFields(
                link.substring(link.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length()), "|");
        CacheManager.get();
        String cookie = CacheManager.encode(parts[0]);
        // The key and value arrays pair up by position.
        this.sendRequest(PageNavigator.newMapRecord(
                new String[]{"wap_direct", "command", "link_url", "link_ref", "page_url", "link_cookie"},
                new String[]{"", "uclx", parts[0], parts[3], parts[3], cookie}, parts[3]),
                PageNavigator.newFrameAt(itemMenu, 0, PageNavigator.contextFor(0)));
    }

    /**
     * Starts a download of the focused link or image. Pages of type two are handled locally with a
     * 6-slot entry shaped like parseMenuItem's. Other pages ask the server with a "download"
     * command.
     */
    private final void downloadCurrent2() {
        ItemMenu itemMenu;
        if ((itemMenu = this.currentItemMenu()) == null) {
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
        byte[] first = (byte[]) ((Object[]) webPage.blockAt(webPage.currentBlock, webPage.nodeIndex).elementAt(0))[0];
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
                Object[] record = PageNavigator.newMapRecord(new String[]{"command", "url", "ref"},
                        new String[]{"download", target, referer == null ? "" : referer}, null);
                WebPage context = PageNavigator.contextFor(0);
                this.sendRequest(record, PageNavigator.newFrameAt(this.currentItemMenu(), 0, context));
            }
        }
        this.notifyUpdate(2359418);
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
            WebPage webPage = WebPage.obtain();
            ItemMenu menu = this.currentPage2;
            DownloadPage downloads;
            ((BaseScreen) (downloads = new DownloadPage(this, (byte) 0))).initPage(webPage);
            webPage.attachView(downloads);
            this.currentPage2.addItem(webPage);
            this.currentPage2.subMenu = downloads;
        }
        if (which == 0) {
            this.showMenu(this.currentPage2, (Menu) null, (Object) null);
            this.updateSoftkeys();
        } else if (which == 2) {
            this.showAlert(Strings.get(621), this);
            return;
        }
        // Once lastMode is 0 it stays 0. Only a non-zero lastMode takes the new value.
        if (this.lastMode != 0) {
            this.lastMode = (byte) which;
        }
        ((BaseScreen2) this).requestUpdate(2359418);
    }

    private final void showHistory2() {
        this.pushPage(0, 0);
    }

    /**
     * peek() expects openPage to leave a menu on pageStack. An empty stack throws
     * EmptyStackException.
     */
    private void pushPage(int row, int column) {
        WebPage webPage = WebPage.obtain();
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
        if (DownloadPage.instance != null && DownloadPage.isActive()) {
            AppContext.saveState(force);
        }
        Config.syncing = true;
        Config.persist();
        Config.persistExtra();
        Popups.get().reset();
        if (cacheReady()) {
            CacheManager.get().flushAll();
        }
        SessionStore.flush();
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
        style.setAttr(4, color, (byte) 17);
        webPage.addStyle(style);
        label = label != null ? label : " ";
        webPage.addText(label);
        webPage.addStyle(style);
        webPage.addText(value);
        webPage.addText(" ");
        webPage.addLink(new StringBuffer().append("ext:cp:").append(value).toString(), null);
        style.setAttr(4, Config.colors[142], (byte) 17);
        webPage.addStyle(style);
        webPage.addText(Strings.get(295));
        webPage.closeNodeRange();
        webPage.pushBd();
    }

    private static void addMenuLabel(WebPage webPage, String label, String value, int color) {
        Style style = new Style();
        style.setAttr(4, color, (byte) 17);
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
            ItemMenu itemMenu = this.currentItemMenu();
            WebPage webPage = WebPage.obtain();
            webPage.setUrl("ext:sms");
            webPage.startLoad();
            webPage.encoding = defaultStyle;
            webPage.flushState();
            webPage.setTitle(Strings.get(63));
            int form = webPage.beginForm(StringUtil.toBytes("ext:sms"), 0, 0, null, null);
            webPage.addText(Strings.get(59));
            webPage.pushBd();
            webPage.addTextBox(form, "ext:num", null, number, null, defaultStyle, 1, 25, -1, 1, 4, false);
            webPage.addText(Strings.get(60));
            webPage.pushBd();
            webPage.addTextBox(form, "txt", null, text, null, defaultStyle, 4, 1024, -1, 2, 1, false);
            if (StringUtil.containsUrl(url)) {
                webPage.addHiddenInput(StringUtil.toBytes("url"), null, StringUtil.toBytes(url), form);
            }
            webPage.addSubmitField(form, "send", Strings.get(61), defaultStyle);
            webPage.pushBd();
            webPage.addText(Strings.get(64));
            webPage.pushBd();
            webPage.addText(Strings.get(125));
            webPage.popNodeAgain();
            webPage.stopLoad();
            itemMenu.addItem(webPage);
            this.setCommands(this.backButton, this.closeButton);
            ((BaseScreen2) this).requestUpdate(2359418);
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
        AppContext.beginMenu(webPage = WebPage.obtain(), Strings.get(216));
        Style style = new Style();
        style.setAttr(22, 5000, (byte) 9).setAttr(24, 5000, (byte) 9);
        Image image = Strings.getImage(36);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(284), image, (byte) 116, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(285), image, (byte) 117, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(286), image, (byte) 118, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(287), image, (byte) 119, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(451), Strings.getImage(36), (byte) -103, (byte) 0);
        webPage.addStyle(style);
        // A style is added before each option, so every option gets its own style entry.
        ItemMenu.addOption(webPage, "Handler Menu", image, (byte) -128, (byte) 1);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(2), image, (byte) -108, (byte) 0);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(575), image, (byte) 54, (byte) 1);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(282), image, (byte) 46, (byte) 1);
        AppContext.endMenu(webPage);
        this.openSettingsPage(webPage, null, new Command2(Strings.get(432), (short) 24), null, null);
    }

    private void buildSecondMenu() {
        WebPage webPage = WebPage.obtain();
        webPage.encoding = defaultStyle;
        webPage.hideZone(25);
        this.fillPage(webPage);
        this.openSettingsPage(webPage, null, new Command2(Strings.get(432), (short) 24), null, null);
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
        style.setAttr(22, 5000, (byte) 9).setAttr(23, 10000, (byte) 9).setAttr(24, 5000, (byte) 9).setAttr(25, 10000, (byte) 9);
        webPage.startLoad();
        webPage.addStyle(style);
        webPage.pushEmpty();
    }

    private static void endMenu(WebPage webPage) {
        webPage.popNode();
        webPage.stopLoad();
    }

    private void buildSettingsMenu2() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.obtain(), Strings.get(284));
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
            ItemMenu.addChoiceWithFlag(webPage, Strings.get(542), "11", null, image, uaOptions, Config.uaFlag, 1);
        }
        String[] segments = new String[]{Strings.get(219), "8K", "15K", "25K", "50K", "100K", "200K", "Handler Segment"};
        ItemMenu.addChoice(webPage, Strings.get(210), "2", null, image, segments, Config.segmentIndex);
        String[] schemes = new String[]{Strings.get(202), Strings.get(203), Strings.get(204), Strings.get(205), Strings.get(206)};
        ItemMenu.addChoice(webPage, Strings.get(201), "3", null, image, schemes, Config.colorScheme);
        if (Popups.get().hasItems()) {
            String[] zooms = new String[]{Strings.get(243), Strings.get(244)};
            // The stored zoom level is 1-based and the choice index is 0-based, so level 1 selects
            // the first option.
            ItemMenu.addChoice(webPage, Strings.get(242), "10", null, image, zooms, Config.zoomLevel - 1);
        }
        AppContext.endMenu(webPage);
        this.openSettingsPage(webPage, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);
    }

    private void buildNetSettingsMenu() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.obtain(), Strings.get(285));
        Style style = new Style();
        style.setAttr(22, 5000, (byte) 9).setAttr(24, 5000, (byte) 9);
        ItemMenu.addToggle(webPage, Strings.get(493), "25", !Config.skipImages);
        ItemMenu.addToggle(webPage, Strings.get(220), "20", Config.cacheMode == 1);
        Object choices = null;
        Image image = Strings.getImage(36);
        if (DeviceInfo.hasLargeScreen()) {
            String[] blockSizes = new String[]{"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M", "Handler Block"};
            // Java's remainder keeps the sign of the left operand, so only values of 9 or more
            // fall back to index 1. For example, 9 gives 1, while -2 is kept as is.
            byte selected = Config.sizeIndex % blockSizes.length == Config.sizeIndex ? Config.sizeIndex : (byte) 1;
            ItemMenu.addChoice(webPage, Strings.get(211), "18", null, image, blockSizes, selected);
        }
        String[] agents = new String[]{Strings.get(473), Strings.get(474), "Handler UA"};
        // uaIndex is also 1-based, so it is shifted down by one for the choice index.
        ItemMenu.addChoice(webPage, Strings.get(218), "14", null, image, agents, Config.uaIndex - 1);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(221), image, (byte) -109, (byte) 0);
        AppContext.endMenu(webPage);
        this.openSettingsPage(webPage, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);
    }

    private void buildLanguageMenu() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.obtain(), Strings.get(286));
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
        ItemMenu.addChoiceWithFlag(webPage, Strings.get(436), "34", null, image, modes, DeviceChecker.currentMode(), 2);
        if (DeviceInfo.isTouch()) {
            ItemMenu.addToggle(webPage, Strings.get(478), "37", Config.zoomMode < 2);
        }
        ItemMenu.addToggle(webPage, Strings.get(213), "22", Config.isDefaultFont());
        webPage.pushBd();
        ItemMenu.addToggle(webPage, Strings.get(214), "24", Config.imageMode);
        if (DeviceInfo.hasColor()) {
            ItemMenu.addToggle(webPage, Strings.get(225), "26", Config.showHints);
        }
        ItemMenu.addToggle(webPage, Strings.get(222), "23", Config.listMode == 1);
        if (DeviceInfo.isTouch()) {
            // Only odd scrollMode values are on. A negative odd value gives -1 and is shown as
            // off.
            ItemMenu.addToggle(webPage, Strings.get(536), "39", Config.scrollMode % 2 == 1);
        }
        AppContext.endMenu(webPage);
        this.openSettingsPage(webPage, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);
    }

    private void buildDisplayMenu() {
        WebPage webPage;
        AppContext.beginMenu(webPage = WebPage.obtain(), Strings.get(287));
        ItemMenu.addToggle(webPage, Strings.get(533), "38", Config.navMode == 1);
        ItemMenu.addToggle(webPage, Strings.get(561), "40", Config.pageMode == 1);
        webPage.pushBd();
        Image image = Strings.getImage(36);
        String[] filters = new String[]{Strings.get(230), Strings.get(231), Strings.get(232)};
        ItemMenu.addChoice(webPage, Strings.get(229), "28", null, image, filters, Config.fetchFilter);
        Style style = new Style();
        style.setAttr(22, 5000, (byte) 9).setAttr(24, 5000, (byte) 9);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(528), Strings.getImage(36), (byte) 17, (byte) 1);
        webPage.addStyle(style);
        ItemMenu.addOption(webPage, Strings.get(283), Strings.getImage(36), (byte) 34, (byte) 0);
        webPage.popNode();
        AppContext.endMenu(webPage);
        this.openSettingsPage(webPage, new Command2(Strings.get(325), (short) 100), new Command2(Strings.get(324), (short) 24), null, null);
    }
}
