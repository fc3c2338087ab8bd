package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AppContext extends BaseScreen2
        implements MenuHost, CommandListener {
    private static Object lastSelection = null;
    private static boolean busy2 = false;
    /**
     * Starts at -99999, and showHome2 sets it to -1.
     */
    public static int NO_INDEX = -99999;
    public int selectedIndex = -1;
    public byte mode = 0;
    private int animFrame = 0;
    /** WebClient引用 */
    public WebClient webClient = null;
    /** Display引用 */
    public Display display = null;
    public ItemMenu currentPage2 = null;
    private byte lastMode = -1;
    public byte state = -1;
    /**
     * Tab switching by events 21 and 22 needs more than one entry here.
     */
    public Vector history = new Vector(4);
    public static byte defaultStyle = -1;
    private int scrollOffset = 0;
    public byte backgroundState;
    public static byte layoutMode = 0;
    public static int[] sizes = null;
    public static byte dialogState = 0;
    public static byte phase = 0;
    public static byte orientation = 0;
    public static int backgroundColor = 0xFFFFFF;
    private String baseUrl;
    private Menu footerBar = null;
    public byte[] buffer = null;
    private static boolean loadingFlag = false;
    public static WebPage currentTab = null;
    public static String lastUrl = "";
    /** 导航栈 */
    public Stack navStack = new Stack();
    private static long startTime = 0L;
    private static boolean busy = false;
    public int scrollY = 0;
    private boolean dirtyFlag = false;
    public static boolean enabled = true;
    public static boolean enabled2 = true;
    public Command2 cmdCancel;
    public Command2 backCommand;
    public Command2 forwardScreen;
    public Command2 cancelAction;
    private Command backCommand5;
    public Command2 closeCommand;
    public Command2 copyButton;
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
    /** 灰度级别 */
    public static final int[] GREY_LEVELS = {
            0, 51, 102, 153, 204
    };
    public boolean isLoading = false;
    private boolean autoScroll = true;
    public SidebarParamStore inputHandler = null;
    public static short lastCommand = (short) -1;
    public static short currentKey = (short) -1;
    public Stack pageStack = new Stack();
    public static int loadCount = 0;
    public static String defaultUrl = "";
    public static String deviceId = "";
    public static String imei = "";
    public static String channel = "";
    public static String cookieText = "";
    public static String emptyTextC = "";
    /** 平台名称 */
    public static String platformName = "java";
    public static String midpProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String cookie = "";
    /** 数据版本查询参数 */
    public static String dataVersionQuery = "?dataver=pb";
    public static String emptyTextE = "";
    public static String charsetText = "";
    public static String emptyTextG = "";
    public static String emptyTextH = "";
    public static String carrier = "";
    public static byte codeA = 0;
    public static String buildId = "352";
    public static String buildCode = "69";
    /** 浏览器名称 */
    public static String browserName = "UCBrowser";
    /** 浏览器版本 */
    public static String browserVersion = "3.1";
    public static String locale = "en-us";
    public static String appChannel = "GJ";
    public static String fullVersion = "9.0.0.260";
    public static short defaultLanguageCode = 1033;
    public SearchPanel bookmarkPage;
    public byte barPosition = 2;
    public short bottomHeight;
    public short pageHeight;
    public MenuBar bottomBar3;
    public DeviceChecker dialog = null;
    public Menu choiceList = null;

    /**
     * CommandListener 回调
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Each Command2 case returns from inside the switch, so Command2 commands never reach the
        // plain-command handlers below. If this block throws, showHome2 runs and the command then
        // still goes through the second block.
        try {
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
                            if (TextEntry.isActive()) {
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
                            restoreScreen();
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
                        int maxEditLen = DeviceInfo.getInstance().maxTextSize(label.length() + 512);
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
                            openPlatformUrl(new StringBuffer().append("tel:").append(number).toString());
                            return;
                        }
                        restoreScreen();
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
                        enterUrl(input);
                        closePopup();
                    }
                    showHome2();
                    return;
                }

                if (command == cancelCommand) {
                    getCurrentPage().getPage().submitInput(input.toCharArray());
                    showHome2();
                } else if (command == cmdAccept) {
                    if (TextEntry.isActive()) {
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
                    } else if (TextEntry.getInstance().mode == 1 && bookmarkPage != null) {
                        bookmarkPage.activate(true, input);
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
                        if (TextEntry.isActive()) {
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
                    if (TextEntry.isActive() && TextEntry.getInstance().mode == 3) {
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
                            getCurrentPage().getPage().navigator.reset();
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
                ((BaseScreen2) this).requestRepaint(2359418);
                return;
            }
            if (displayable instanceof List) {
                if (command != backCommand3 && command != backAltCommand) {
                    // getSelectedFlags writes into Config.selectedFlags, and MIDP requires that
                    // array to be at least as long as the list.
                    if (command == closeCommand3) {
                        ((List) displayable).getSelectedFlags(Config.selectedFlags);
                        applySelectedFlags(Config.selectedFlags);
                    } else if (command == openCommand) {
                        renderTabStrip(((List) displayable).getSelectedIndex());
                    } else if (command == closeCommand2) {
                        openListEntry(((List) displayable).getSelectedIndex());
                    }
                } else {
                    // Going back from any list empties the whole navigation stack, so no later pop
                    // can return to a screen from before home.
                    if (this.navStack != null) {
                        this.navStack.removeAllElements();
                    }
                    showHome2();
                }
                ((BaseScreen2) this).requestRepaint(2359418);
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
        display.setCurrent(this);
        refreshAll();
        ItemMenu page = getCurrentPage();
        if (page != null) {
            page.invalidate();
            WebPage wp = page.getPage();
            // The revision is raised only when a current page and its WebPage both exist.
            // Otherwise only the screen is refreshed.
            if (wp != null) {
                wp.revision++;
            }
        }
        ((BaseScreen2) this).requestRepaint(2359418);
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
                prepareAction();
                refreshView();
                finishAction();
                return;
            case -126:
                TextEntry.getInstance().setInputType(subType);
                return;
            case -124:
                getCurrentPage().applyOption(getCurrentPage().currentOption(), subType);
                return;
            case -122: {
                byte option = selectedOption();
                DownloadPage.instance.applyOption(option);
                return;
            }
            case -121: {
                ItemMenu page = getCurrentPage();
                // A page of kind 1 opens its parent's submenu, and the subType is replaced by the
                // selected option.
                if (page.kind == 1) {
                    page = page.parent;
                    subType = selectedOption();
                }
                page.subMenu.showRelative(subType);
                return;
            }
            case -120: {
                // The pending data is a pair: a Byte event code at index 0 and its payload at
                // index 1.
                Object[] pending = (Object[]) pendingData();
                dispatchPending(((Byte) pending[0]).byteValue(), pending[1]);
                return;
            }
            case -116:
                if (dialog != null) {
                    dialog.selectOption(subType);
                }
                return;
            case -109:
                openQuickLinks();
                return;
            case -108:
                openShortcuts();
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
                    showPageMenu();
                }
                return;
            case -99:
                DownloadPage.instance.clearFinished();
                refreshView();
                return;
            // Null link data is skipped, but the popup still closes through the break.
            case -98: {
                String[] links = (String[]) data;
                if (links != null) {
                    processPageLinks(getCurrentPage(), links, (byte) 1);
                }
                break;
            }
            case -94:
                handleSubEvent(subType, data);
                return;
            case -93:
                getCurrentPage().loadUrl(-2020, 0, (WebPage) null);
                return;
            case -77:
                showSaveOptions();
                return;
            case -56:
                webClient.screen = new StatusScreen(webClient, 3);
                display.setCurrent(webClient.screen);
                return;
            case -55:
                inputHandler.setEnabled(true);
                return;
            case -54:
                closePopup();
                updateScreen();
                return;
            case -53:
            case -52: {
                ItemMenu page = getCurrentPage();
                PageNavigator nodeStore = page.getPage().navigator;
                // -52 follows the navigator's previous entry and -53 the next one.
                String url = (String) (eventType == -52 ? nodeStore.previous : nodeStore.next).value;
                // The current page is removed before navigating, except when the target is
                // "ext:close_window".
                if (!"ext:close_window".equals(url)) {
                    removePage(page);
                }
                navigateTo(url);
                updateScreen();
                return;
            }
            case -35:
                Popups.getInstance().show();
                return;
            case -25:
                closePopup();
                navigateTo(new StringBuffer().append("ext:CC02:ext:wo:").append(Config.startUrl).toString());
                return;
            case -24:
                break;
            case -23:
                closePopup();
                navigateTo((String) data);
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
                    downloadMgr.setMarkedAll(hasMedia);
                } else {
                    downloadMgr.setMarked(hasMedia);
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
                    showPageProperties();
                }
                return;
            case 4:
                showDisplaySettings();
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
                showDownloads();
                return;
            case 8:
                showClipboard();
                return;
            case 11:
                if (getCurrentPage().canSelectNext()) {
                    getCurrentPage().selectNext();
                    return;
                }
                showMainMenu();
                return;
            case 12:
                getCurrentPage().selectPrevious();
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
                if (isLinkBlocked()) {
                    submitRequest(data);
                    return;
                }
                processData(pendingData());
                refreshView();
                return;
            case 17:
                navigateTo(Strings.get(529));
                return;
            case 18:
                showHelp();
                return;
            case 21:
                // Switching tabs needs at least two entries in history. Otherwise the event is
                // ignored.
                if (history.size() > 1) {
                    showPreviousTab();
                }
                return;
            case 22:
                if (history.size() > 1) {
                    showNextTab();
                }
                return;
            case 23:
                if (!getCurrentPage().isLocked()) {
                    showPageTools();
                }
                return;
            case 24:
                showBookmarks();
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
                if (!getCurrentPage().isLocked()) {
                    findInPage();
                }
                return;
            case 34:
                findNext();
                return;
            case 35: {
                bookmarkPage = new SearchPanel(getCurrentPage().getPage());
                boolean showSearch = DeviceInfo.searchEnabled();
                if (DeviceInfo.requiresSearchSupport()) {
                    showSearch = showSearch && TextEntry.supportsSearch();
                }
                bookmarkPage.activate(showSearch, null);
                return;
            }
            case 36:
                showSystemInfo();
                return;
            case 38:
                showPanel(1);
                return;
            case 41:
                showProperties(data);
                return;
            case 42:
                toggleSortMode();
                return;
            case 43:
                handleSelection((Object[]) data);
                return;
            case 44:
                showUploads();
                return;
            case 45:
                if (!getCurrentPage().isLocked()) {
                    sendPage();
                }
                return;
            case 46:
                if (cannotLeaveFullScreen()) {
                    return;
                }
                setFullScreen(false);
                refreshView();
                return;
            case 47:
                showSearchEngines();
                return;
            case 48:
                showSearchBox();
                return;
            case 50:
                processPageLinks(getCurrentPage(), (String[]) data, (byte) 0);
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
                if (cannotEnterFullScreen()) {
                    return;
                }
                refreshView();
                setFullScreen(true);
                return;
            case 53:
                showPlugins();
                return;
            case 54:
                reloadPage(0);
                return;
            case 55:
                // In MIDP, setCurrent(null) asks for the application to be moved to the
                // background.
                display.setCurrent(null);
                return;
            case 56:
                setTextSize(2);
                return;
            case 57:
                setTextSize(1);
                return;
            case 58:
                setTextSize(0);
                return;
            case 61:
                showShortcutKeys();
                return;
            case 62:
                showMainMenu();
                return;
            case 63:
                showTaskManager();
                return;
            case 64:
                showThemes();
                return;
            case 66:
                if (StringUtil.isValidUrl(Config.startUrl)) {
                    navigateTo(Config.startUrl);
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
                if (isDownloadBlocked()) {
                    return;
                }
                DownloadPage.instance.start((Track) data);
                refreshView();
                return;
            case 81:
                goHome();
                return;
            case 82:
                switchView((byte) 1);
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
                openListEntry(4);
                return;
            case 95:
                closePopup();
                if (StringUtil.isValidUrl(SidebarParamStore.linkUrl)) {
                    navigateTo(SidebarParamStore.linkUrl);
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
                openTarget(data);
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
                showCacheOptions();
                return;
            case 105:
                showCookieOptions();
                return;
            case 106:
                showProxyOptions();
                return;
            case 107: {
                WebPage page = getCurrentPage().getPage();
                closePopup();
                // The service link selection is applied only when the page does not have flag 3.
                // The popup is closed either way.
                if (!page.hasFlag(3)) {
                    WebPage current = getCurrentPage().getPage();
                    current.linkIndex = ServiceLinks.selectedIndex;
                    current.navigator.select(current.links, current.linkIndex, 2);
                }
                return;
            }
            case 108:
                showAccount();
                return;
            case 109:
                ServiceLinks.showList();
                return;
            case 110:
                // The URL is baseUrl followed by the path at the selected index, so selectedIndex
                // must lie inside paths.
                closePopup();
                ServiceLinks.open(new StringBuffer().append(ServiceLinks.baseUrl)
                        .append(ServiceLinks.paths[ServiceLinks.selectedIndex]).toString());
                return;
            case 111:
                renderTabStrip(1);
                return;
            case 112:
                renderTabStrip(2);
                return;
            case 113:
                renderTabStrip(3);
                return;
            case 114:
                renderTabStrip(4);
                return;
            case 115:
                renderTabStrip(0);
                return;
            case 116:
                openUserCenter();
                return;
            case 117:
                openMessages();
                return;
            case 118:
                openFavoritesSync();
                return;
            case 119:
                openSyncSettings();
                return;
            case 120:
                refreshPage(getCurrentPage());
                return;
            case 121:
                handleResult(data);
                break;
            case 122:
                getCurrentPage().getPage().stopLoading();
                updateScreen();
                return;
            case 123:
                if (getCurrentPage().hasText()) {
                    copyPageText();
                }
                return;
            case 124:
                if (getCurrentPage().hasText()) {
                    selectPageText();
                }
                return;
            case 125:
                ServiceLinks.refresh();
                return;
            case 127:
                showExitDialog();
                return;
            default:
                return;
        }
        // Only the cases that end in break get here (-98, -24, -22, -21, -20 and 121), so only
        // they close the popup. Every case that returns leaves the popup as it is.
        closePopup();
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
            CacheManager.getInstance().enable();
            app.showAlert(Strings.get(559), (Displayable) null);
            return;
        }
        AppContext app = this;
        Config.sortMode = 0;
        Config.save();
        CacheManager.getInstance().disable();
        app.showMessages(new String[]{Strings.get(560)}, (byte) 127);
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
        if ((index = Popups.indexOf(getCurrentPage().getPage())) != -1) {
            Popups.getInstance().move(index, 1);
        }
    }

    private void nextItem() {
        int index;
        if ((index = Popups.indexOf(getCurrentPage().getPage())) != -1) {
            Popups.getInstance().open(index);
        }
    }

    private void removeItem() {
        int index;
        if ((index = Popups.indexOf(getCurrentPage().getPage())) != -1) {
            Popups.getInstance().move(index, 0);
        }
    }

    private void clearItems() {
        int index;
        if ((index = Popups.indexOf(getCurrentPage().getPage())) != -1) {
            Popups.getInstance().remove(index);
        }
    }

    private void moveItemUp() {
        int index;
        if ((index = Popups.indexOf(getCurrentPage().getPage())) != -1) {
            Popups.getInstance().clear(index);
        }
    }
}
