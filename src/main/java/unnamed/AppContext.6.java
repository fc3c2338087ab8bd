package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

/**
 * Screen that also hosts menus and receives LCDUI commands; it builds page requests and tracks
 * page stacks and history.
 */
public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {

    private WebPage currentPage = null;
    private static boolean busy2 = false;
    public static int NO_INDEX = -99999;
    public int selectedIndex = -1;
    public byte mode = 0;
    public WebClient webClient = null;
    public Display display = null;
    private byte lastMode = -1;
    public byte state = -1;
    public Vector history = new Vector(4);
    public static byte layoutMode = 0;
    public static int[] sizes = null;
    public static int[] cellBounds = null;
    public static byte dialogState = 0;
    public static byte phase = 0;
    public static int backgroundColor = 0xFFFFFF;
    public static WebPage currentTab = null;
    public static String lastUrl = "";
    public Stack navStack = new Stack();
    public int scrollX = 0;
    public Command2 cmdCancel;
    public Command backCommand2;
    public Command backCommand4;
    public Stack pageStack = new Stack();
    public static String appChannel = "GJ";
    public static String fullVersion = "9.0.0.260";
    public static short defaultLanguageCode = 0x0409;
    public MenuBar hintBar;
    public BottomBar bottomBar2;
    public short pageHeight;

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
        String url = StringUtil.decode((byte[]) pg.forms.elementAt(0));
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
        Object[] header = PageNavigator.newMapRecord(keys, vals, null);
        WebPage ctx = PageNavigator.contextFor(0);
        ctx.hideZone(3);
        ctx.setTitle(Strings.get(39));
        this.sendRequest(header, PageNavigator.newFrameAt(this.getCurrentPage(), 3, ctx));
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
                        menu.clearItems();
                    }

                    if (StringUtil.hasOption(1, 2)) {
                        menu.clearPending();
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
            }

            if (resetCounters) {
                SidebarParamStore.statCounters[0] = 0L;
            }

            if (clearCache) {
                CacheManager.getInstance().clear();
                // Opens a new page for the "u:cc" request once the cache is emptied.
                this.loadRequest("u:cc", 0, 0, this.addPage((byte) 1, null, (byte) 0));
            }

            if (resetNavigator) {
                PageNavigator.reset();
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
        boolean canShare = DeviceInfo.supportsShare() && !WebClient.context.getCurrentPage().isBusy()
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
        boolean canReport = DeviceInfo.supportsShare() && !this.getCurrentPage().isBusy() && DeviceInfo.isTouch();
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
            this.showAlert(urls, Config.homeScreen);
        }

        this.getDrawContext().selectPage(this.getDrawContext().getCurrentIndex());
        String url = this.getDrawContext().getCurrentUrl();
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
        ((BaseScreen2) this).fireEvent(2359418);
    }

    public final void openPage(String uurl) {
        this.navigate(uurl, 0);
    }

    public final void navigate(String aUrl, int targetType) {
        this.loadRequest(aUrl, targetType, 0, this.getCurrentPage());
    }

    public final void loadRequest(String aUrl, int targetType, int method, ItemMenu menu) {
        this.sendRequest(PageNavigator.newPlainRecordType(aUrl, targetType), PageNavigator.newFrameAt(menu, method, PageNavigator.contextFor(targetType)));
    }

    /**
     * params and frame are positional arrays. The indexes read below must match the layout built
     * by PageNavigator.
     */
    public final void sendRequest(Object[] recordType, Object[] frameAt) {
        Object[] frame = frameAt;
        Object[] params = recordType;
        // Runs before the URL-command check, so it also happens for requests handled as commands.
        this.handleKeyAction(131072);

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
            if (upload != null && upload.isUploading()) {
                card.upload = upload;
            }

            // A foreground card becomes the menu's overlay. Otherwise it is only kept as the
            // menu's scroll effect.
            if (card.isForeground()) {
                menu.setState(0);
                menu.setOverlay(card);
            } else {
                menu.scrollEffect = card;
            }

            boolean applied = SidebarParamStore.applyParam(SidebarParamStore.entries, (String) params[0]);
            // The context loader is stopped only when flag 12 is set and no sidebar parameter
            // matched the URL.
            if (context != null && context.hasFlag(12) && !applied) {
                context.loader.stop();
            }

        }
        // card stays null when the URL was handled as a command, so nothing starts. Otherwise it
        // starts only after all its fields are set.
        if (card != null) {
            card.start();
        }

    }

}
