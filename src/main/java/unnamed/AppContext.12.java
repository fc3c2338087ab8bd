package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

// Handles the tab bar, the soft-key bar, the popup menus and the routing of key input.
public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {
    private WebPage currentPage = null;
    private static boolean busy = false;
    public static int NO_INDEX = -99999;
    public int selectedIndex = -1;
    public byte mode = 0;
    public WebClient webClient = null;
    public ItemMenu activePage = null;
    private byte lastMode = -1;
    public byte state = -1;
    public Vector history = new Vector(4);
    public static byte defaultStyle = -1;
    private int counter = 0;
    public byte backgroundState;
    public static byte layoutMode = 0;
    public static byte dialogState = 0;
    public static byte phase = 0;
    public Stack navStack = new Stack();
    public static Image[] icons = new Image[25];
    public int scrollX = 0;
    public Command2 backButton;
    public Command2 backCommand;
    public Command2 cmdOpen;
    public Command2 cancelAction;
    public Command2 helpButton;
    public Command2 stopButton;
    public Command okCommand;
    public Command cancelCommand;
    public Command menuCommand;
    public Command exitCommand;
    public Command selectCommand;
    public Command closeCommand;
    private boolean dirty;
    private int lastCommandIndex = 0;
    private int marginLeft = 0;
    private int marginTop = 0;
    private boolean autoScroll = true;
    public SidebarParamStore inputHandler = null;
    public MenuBar hintBar;
    public byte barPosition = 2;
    private boolean menuVisible = false;
    private static short barWidth;
    private short viewWidth;
    public short bottomHeight;
    private int contentX = 0;
    private int focusWidth = 0;
    public MenuBar headerBar;
    public static boolean pendingHelp;
    private byte appearance = 2;
    public short pageHeight;
    public MenuBar bottomBar3;
    private short savedSoftMode;
    public DeviceChecker dialog = null;
    private Menu pendingPopup = null;
    public Menu choiceList = null;
    private static int popupWidth;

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
        // in state 0, or in dialog mode.
        if (history.size() < 2 || isLoading()) {
            return;
        }
        if (hintBar.state == 0 || TextEntry.isDialogMode()) {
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
                    if (dirtyFlags != 0) {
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
                    dirtyFlags |= 0x24007a;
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
        refresh();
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
            graphics.saveState();
            graphics.pushClip();
            graphics.setClip(0, 0, barWidth, barHeight);
            graphics.translate(0, 0);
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
                    String title = item.currentText();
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
                    ItemMenu.paintTitle(graphics, barWidth, barHeight, label);
                }
                xPos += itemWidth;
            }
            graphics.setColor(Config.colors[0]);
            graphics.drawLine(0, barHeight, barWidth, barHeight);
            graphics.translate(0, 0);
            graphics.popClip();
            graphics.restoreState();
            AppContext app = WebClient.appContext;
            drawTiled(graphics, 0, 0, barWidth, barHeight);
        }
    }

    private static void paintItem(Painter graphics, int x, String label, int w, int h, int colorStyle) {
        graphics.saveState();
        graphics.pushClip();
        graphics.setClip(x, 2, w, h);
        // Border and text colours are at offsets 10 and 11 from the style base. The base comes
        // from the selection, tab-bar focus and the tab's active state.
        graphics.setColor(Config.colors[10 + colorStyle]);
        graphics.drawRect(x, 2, w - 1, h - 1, 0);
        graphics.fillGradient(Config.colors, 1 + x, 3, w - 3, h - 3, colorStyle, 8);
        graphics.setColor(Config.colors[11 + colorStyle]);
        graphics.setFont(StringUtil.getFont(defaultStyle));
        graphics.drawString(label, x, 2, w, h, 2, 2, "...", false, 1);
        graphics.popClip();
        graphics.saveState();
    }

    private void handleMainKey(int key, int keyType, int[] result) {
        if (headerBar.state == 0) {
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
        bottomBar3.addItem(1, (Object) null, -1);
        bottomBar3.addCommand(backCommand);
    }

    private void initSoftBar() {
        bottomBar3 = new MenuBar(this, 3, 5);
        bottomBar3.addItem(78, null, 12);
        bottomBar3.addItem(79, null, 11);
        bottomBar3.addItem(87, null, 104);
        bottomBar3.addItem(81, null, -86);
        bottomBar3.addItem(88, null, 1);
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
        return null;
    }

    public final void setCommands(Command2 softCommand0, Command2 softCommand2) {
        setSoftCommand(softCommand0, 1);
        setSoftCommand(null, 2);
        setSoftCommand(softCommand2, 3);
        bottomBar3.layout();
        invalidate(8);
    }

    public final void setThreeCommands(Command2 softCommand0, Command2 softCommand1, Command2 softCommand2) {
        setSoftCommand(softCommand0, 1);
        setSoftCommand(softCommand1, 2);
        setSoftCommand(softCommand2, 3);
        bottomBar3.layout();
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
    public final void setPopup(Menu popup) {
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
    public final boolean hasPopup() {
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
        getCurrentPage().handleAction(-2003, 0, resultRef);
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
            TextEntry.getInstance().show((byte) 2, null, 4, 1024, false);
            showPopupAt(helpPopup, currentItem, anchorX, anchorY, false);
            return;
        }
        // A second press closes a menu that is already open
        if (curPage.menu != null && curPage.menu.isVisible()) {
            curPage.menu.hide();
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
            node = WebPage.setViewSize(webPage.currentBlock, webPage.nodeIndex);
            if (relative) {
                Vector regions = webPage.getRegions(webPage.currentBlock, webPage.nodeIndex);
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
            x = (WebClient.appContext.canvasWidth - popupWidth) >> 1;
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
                getCurrentPage().getCurrentItem().nodeStore.add(node);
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

    public final void openPopup(Menu popup) {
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
        if (!getCurrentPage().canOpenMenu()) {
            setCommands(cmdOpen, cancelAction);
        }
        setActive(true);
        WebClient.appContext.invalidate(128);
    }

    public final void hideMenu() {
        setActive(false);
        WebClient.appContext.invalidate(112);
    }

    public final void onPopupEvent(Menu popup, Object selectedItem) {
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
                DownloadPage.instance.onMenuItem((byte) key);
                break;
            case -120:
                handleCommand((byte) key, null);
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

    public final void onPopupKey(Menu popup, int keyCode) {
        if (popup.inputType == 4) {
            // Type 4 maps key code 0 to action 22 and any other key code to action 21.
            WebClient.appContext.runAction(keyCode == 0 ? (byte) 22 : (byte) 21);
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
            headerBar.reset();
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
}
