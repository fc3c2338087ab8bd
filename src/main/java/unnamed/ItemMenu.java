package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A stack of WebPage items shown in one area of the screen.
 * Handles key and command dispatch, layout and painting.
 */
public final class ItemMenu {

    /**
     * The application context that supplies screen geometry, the shared commands and the event
     * dispatcher; dispose sets it to null, after which refreshCommands returns without doing
     * anything.
     */
    private AppContext owner = null;
    /**
     * When this menu has no sub-screen of its own, dispatchCommand hands commands to this parent's
     * sub-screen before trying the page view.
     */
    public ItemMenu parent = null;
    /**
     * Soft-key commands of this menu: getSoftkey and getLeftCommand fall back to them when no
     * sub-screen or focused page view supplies one, and createTabBar turns each non-null one into
     * a touch button.
     */
    public Command2 leftSoftkey = null;
    public Command2 middleSoftkey = null;
    public Command2 rightSoftkey = null;

    /**
     * Pages of this menu in order; focusIndex points into it, and appendItem drops everything
     * after the focused page before adding a new one, so later entries act as forward history.
     */
    public Vector items;
    /**
     * Pages parked under a string key until takePendingItem claims them; addPendingItem keeps at
     * most two at a time.
     */
    private Hashtable pendingItems = new Hashtable();
    /**
     * Index of the focused page in items, or -1 while none is focused; setFocus only accepts
     * indices inside the vector.
     */
    public int focusIndex = -1;
    public CardContext scrollEffect = null;
    /**
     * The running effect tied to loading: setTransition and setState(0) stop it, and decorateMenu
     * shows the label box only while it is non-null.
     */
    public CardContext transition = null;

    /** 0 = idle, 1 and 3 = loading, 2 = disposed. */
    public byte state = 0;
    /**
     * 0 for an ordinary menu; any positive value makes it subordinate (isPopup), which refuses
     * most guarded command keys. Kind 1 gets the touch button bar and keeps its own y in
     * updateLayout; kind 2 is stacked in the owner's page stack, ORs 2 into the menuFlags of added
     * pages and puts the loading track at the title height.
     */
    public byte kind = 0;
    /**
     * Text for the loading label box, cleared by setState on reaching 0 or 3 while this is the
     * current page; labelLevel is copied to the loading track's level in paint.
     */
    public String label = null;
    public int labelLevel = 0;

    /**
     * An open sub-screen takes keys and commands before the page (see dispatchKey and
     * dispatchCommand) and makes isLocked true.
     */
    public BaseScreen subMenu = null;

    public Object userData = null;
    public byte[] data = null;

    public static Object lock = new Object();

    /** FIRE was pressed on this menu: its release may run the middle command. */
    private boolean firePressed;
    /**
     * Shared by all menus: 1 makes updateScroll run kinetic scrolling from the StringUtil
     * velocities; applyKineticScroll sets it back to 0 once both velocities reach zero.
     */
    public static int paintFlag = 0;
    /**
     * Set by paint to tell whether the page-content pass ran on the last call.
     */
    public boolean painted = false;
    /** The tab is drawn dimmed under an overlay. */
    public boolean dimmed;
    /** 1 when the tab paints over the whole screen with its own tool bar. */
    public byte displayMode;
    /** The tool bar a full-screen tab paints over itself. */
    public ItemMenu toolbar;

    public static final byte[] defaultFlags = {2};
    /** Attribute layout of a custom element: one short, the index of its data in the page's data list. */
    public static final byte[] CONTROL_ATTRS = {2};
    /**
     * Width of the title bar.
     */
    private short savedWidth;
    /**
     * Height of the title bar.
     */
    public short titleHeight;
    /**
     * 2 by default; showTitleBar sets 0, after which layout reserves titleHeight above the
     * content, paint draws the title bar, and the loading track's top includes the title height.
     */
    private byte layoutMode = 2;
    /**
     * Top of the history strip.
     */
    public short topOffset;
    /**
     * Width of the history strip.
     */
    public short scrollX;
    /**
     * Height of the history strip.
     */
    public short menuHeight;
    /** The height of the dock's icon strip. */
    public static byte menuMargin = 24;
    /**
     * 0 when the history strip is shown.
     */
    public byte visible = 2;
    /**
     * Top of the page contents.
     */
    public short contentHeight;
    /**
     * Painted width.
     */
    public short innerWidth;
    /**
     * Painted height.
     */
    public short innerHeight;
    /**
     * The touch soft-key button bar built by createTabBar; layout pins it to the bottom of the
     * inner area and shortens the page's view height by the bar's height.
     */
    public BottomBar tabBar;
    /**
     * Layout dimensions.
     */
    public short x, y, width, height;

    /**
     * An ordinary menu (kind 0) with the owner's options command on the left soft key and no
     * middle or right command.
     */
    public ItemMenu(AppContext owner) {
        this(owner, (byte) 0, owner.optionsCommand, null);
    }

    public ItemMenu(AppContext owner, byte kind, Command2 left, Command2 middle, Command2 right) {
        this.owner = owner;
        this.kind = kind;
        items = new Vector();
        // The menu starts at the left edge directly below the owner's top bars (getTotalHeight)
        // and fills the rest of the page height; a page height of 320 with 40 pixels of bars gives
        // y 40 and height 280.
        x = 0;
        int top = owner.getTotalHeight();
        width = (short) owner.pageWidth;
        y = (short) top;
        height = (short) (owner.pageHeight - top);
        // The title bar is the default font height plus 6, plus another 11 on touch devices: a
        // 14-pixel font gives 20, or 31 with touch.
        int titleHeight = StringUtil.getFontHeight(AppContext.defaultStyle) + 6;
        if (DeviceInfo.isTouch()) {
            titleHeight += 11;
        }
        this.titleHeight = (short) titleHeight;
        this.leftSoftkey = left;
        this.middleSoftkey = middle;
        this.rightSoftkey = right;
        // layout reads width, height and titleHeight, so it has to come after they are all set.
        layout();
    }

    public ItemMenu(AppContext owner, byte kind, Command2 left, Command2 middle) {
        this(owner, kind, left, middle, null);
    }

    public final void addPendingItem(WebPage item, String key) {
        // Holding more than one pending page means all of them are discarded before the new one is
        // stored, so the table never holds more than two; Hashtable.put with a key already present
        // replaces the old page without discarding it.
        if (pendingItems.size() > 1) {
            clearPendingItems();
        }
        pendingItems.put(key, item);
    }

    public final WebPage takePendingItem(String key) {
        // An empty key returns null without touching the table; a hit is removed, so each parked
        // page can be taken once.
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        WebPage item;
        if ((item = (WebPage) pendingItems.get(key)) != null) {
            pendingItems.remove(key);
        }
        return item;
    }

    public final Command2 getLeftCommand() {
        WebPage item = getCurrentItem();
        // The focused page view's left command wins only when the page shows a focus frame, this
        // menu is not in loading state 1, no text input is active and the owner has no panel open;
        // otherwise the menu's own left soft key is used.
        if (item != null && item.hasFocusFrame() && state != 1 && !AppContext.isInputActive() && !owner.isPanelOpen()) {
            return item.pageView.leftCommand;
        }
        return leftSoftkey;
    }

    /** The command of soft key 1 (left), 2 (FIRE) or 3 (right) where the bottom bar shows none: the sub-screen's, the page view's, or this menu's own. */
    public final Command2 getSoftkey(int position) {
        WebPage item = getCurrentItem();
        // A sub-screen takes precedence over the page view; the page view counts only while the
        // current page shows a focus frame.
        BaseScreen view = subMenu != null ? subMenu : item != null && item.hasFocusFrame() ? item.pageView : null;
        if (position == 1) {
            return view != null ? view.leftCommand : leftSoftkey;
        }
        if (position == 3) {
            // With no view, the right key falls back to the middle command when no right command
            // is set.
            return view != null ? view.rightCommand : rightSoftkey != null ? rightSoftkey : middleSoftkey;
        }
        // FIRE runs the middle command (a message's OK, a question's Cancel), as the soft-key bar's middle slot does on keypads
        return view == null ? middleSoftkey : null;
    }

    public final void setLabel(String text, int level) {
        labelLevel = level;
        label = text;
    }

    public final void setState(int newState) {
        // Setting the same state again returns before any soft-key refresh or transition stop.
        if (state == newState) {
            return;
        }
        state = (byte) newState;
        /* update label and title of the active menu */
        if (owner.getCurrentPage() == this) {
            // Label and soft-key updates only happen when this menu is the owner's current page.
            switch (newState) {
            case 0:
            case 3:
                // States 0 and 3 both drop the label; state 1 instead resets the label level and
                // refreshes the soft keys unless the application is quiet.
                label = null;
                owner.updateSoftkeys();
                break;
            case 1:
                labelLevel = 0;
                if (!AppContext.isQuiet()) {
                    owner.updateSoftkeys();
                }
                break;
            default:
                break;
            }
        }
        // Only a return to idle ends the transition; states 1, 2 and 3 keep it running.
        if (transition != null && newState == 0) {
            transition.stop();
            transition = null;
        }
    }

    public final void cancelLoading() {
        // The current page's saved scroll position is dropped first, so a later restoreScroll does
        // not jump back after the load was abandoned.
        clearSavedScroll(getCurrentItem());
        setState(0);
    }

    public final boolean isCommandBarShown() {
        // An open soft-key menu hides the command bar whatever else holds; on touch a blocked
        // application shows it.
        Menu softkeyMenu = owner.getSoftkeyMenu();
        if (softkeyMenu != null && softkeyMenu.open) {
            return false;
        }
        if (DeviceInfo.isTouch() && AppContext.isBlocked()) {
            return true;
        }
        WebPage item = getCurrentItem();
        // Otherwise it is shown only on touch, for a kind 0 menu outside full screen whose page
        // has no focus frame, while no input or panel is active.
        if (DeviceInfo.isTouch() && item != null && !item.hasFocusFrame() && !isSubordinate() && !AppContext.isFullScreen()
                && kind == 0 && !AppContext.isInputActive() && !owner.isPanelOpen()) {
            return true;
        }
        return false;
    }

    public final void setTransition(CardContext effect) {
        // The old effect is stopped only when it differs from the new one, so passing the running
        // effect again leaves it running.
        if (transition != null && effect != transition) {
            transition.stop();
        }
        transition = null;
        transition = effect;
    }

    private WebPage itemAt(int index) {
        // Returns null for negative or too large indices and after dispose, when items is null.
        if (index >= 0 && items != null && index < items.size()) {
            return (WebPage) items.elementAt(index);
        }
        return null;
    }

    public final void setItemAt(int index, WebPage item) {
        // The old page at this index is replaced without being unloaded or disposed;
        // replaceCurrent unloads it first. When the focused slot changes, setFocus resizes and
        // focuses the new page before its ownerMenu is set below.
        items.setElementAt(item, index);
        if (index == focusIndex) {
            setFocus(focusIndex);
        }
        item.ownerMenu = this;
    }

    public final void clearPendingItems() {
        // The null test covers calls after dispose, which sets pendingItems to null; each page is
        // discarded before the table is emptied.
        if (pendingItems != null && !pendingItems.isEmpty()) {
            Enumeration e = pendingItems.elements();
            while (e.hasMoreElements()) {
                ((WebPage) e.nextElement()).discard();
            }
            pendingItems.clear();
        }
    }

    public final boolean releaseItems(int memory) {
        // Runs every release step from 1 upward over all pages but stops as soon as DeviceInfo
        // reports the memory request cannot be kept; true means it stopped early.
        return processItems(memory, 1, 0, -1, false);
    }

    public final void releaseAllItems() {
        // force skips the memory check, so the walk covers every page; processItems still shields
        // the focused page from unloading.
        processItems(-1, 1, 0, -1, true);
    }

    public final void removeOtherItems() {
        // Step 8 removes and destroys every page except the focused one.
        processItems(-1, 8, 0, -1, true);
    }

    public final void focusPrevious() {
        // findNeighbour returns -1 when there is no usable neighbour, and setFocus ignores -1, so
        // the focus stays where it was.
        setFocus(findNeighbour(-1));
    }

    public final void focusNext() {
        setFocus(findNeighbour(1));
    }

    public final void setFocus(int index) {
        // Indices outside items are ignored, which is how a -1 from findNeighbour does nothing.
        if (items != null && index >= 0 && index <= items.size() - 1) {
            focusIndex = index;
            WebPage item;
            // A page with tabs needs the history strip: it becomes visible across the full width
            // with the dock's strip height, while a page without tabs hides it. The owner relays
            // out only when the visibility actually changed.
            if ((item = getCurrentItem()).hasTabs()) {
                if (setVisible(0)) {
                    scrollX = width;
                    menuHeight = menuMargin;
                    owner.relayout();
                }
            } else if (setVisible(2)) {
                owner.relayout();
            }
            item.onFocus();
            // The page view is resized to the current inner size only when either dimension
            // differs.
            if (item.viewWidth != innerWidth || item.viewHeight != innerHeight) {
                item.setViewWidth(innerWidth);
                item.setViewHeight(innerHeight);
            }
            // With more than two pages in the menu, decoded images are released on each focus
            // change.
            if (items.size() > 2) {
                ImageLoader.releaseImages();
            }
            owner.invalidate(112);
            // the tool bar's back and forward cells follow the tab's history (a page opened, back, forward)
            if (owner.getCurrentPage() == this) {
                owner.updateSoftkeys();
            }
        }
    }

    /* step: negative for previous, positive for next */
    private int findNeighbour(int step) {
        // Looks one step away from the focus in the given direction; a page there that is not
        // hidden is accepted directly.
        int nextIndex = StringUtil.nextIndex(items, focusIndex, step, false);
        WebPage nextItem;
        if ((nextItem = itemAt(nextIndex)) != null && !nextItem.isHidden()) {
            return nextIndex;
        }
        // The start page is kept (flag 9) but is the tab's first page: back from a page opened from it goes there.
        // So are the dock's bookmarks list and navigation page opened in the tab: back from a page opened from them goes to them.
        if (nextItem != null && ("ext:startpage".equals(nextItem.url) || nextItem.pageView instanceof BookmarkScreen
                || "ext:lp:lp_navi".equals(nextItem.url))) {
            return nextIndex;
        }
        // Any other hidden neighbour, or none at all, gives -1.
        return -1;
    }

    public final void disposeItems() {
        // Each non-null page is disposed before the vector is emptied.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            WebPage item;
            if ((item = (WebPage) items.elementAt(i)) != null) {
                item.dispose();
            }
        }
        items.removeAllElements();
    }

    public final int indexOf(WebPage item) {
        int size = items.size();
        // Compares by identity, not equals; returns -1 when the page is not in this menu.
        for (int index = 0; index < size; index++) {
            if (itemAt(index) == item) {
                return index;
            }
        }
        return -1;
    }

    public final void dispose() {
        // The transition is stopped and Thread.yield lets other threads run before the references
        // below are cleared.
        if (transition != null) {
            transition.stop();
            Thread.yield();
        }
        transition = null;
        scrollEffect = null;
        disposeItems();
        clearPendingItems();
        owner = null;
        leftSoftkey = null;
        middleSoftkey = null;
        rightSoftkey = null;
        tabBar = null;
        items = null;
        pendingItems = null;
        label = null;
        // State 2 marks the menu as disposed; isActive reports false for it.
        state = 2;
        userData = null;
        data = null;
        // DeviceInfo.collectGarbage runs once everything above has been dropped.
        DeviceInfo.collectGarbage();
    }

    /**
     * Get current focused item.
     * @return item
     */
    public final WebPage getFocusedItem() {
        WebPage item = null;
        // itemAt already checks the bounds; the try block only turns any exception into a null
        // result.
        try {
            item = itemAt(focusIndex);
        } catch (Exception e) {
        }
        return item;
    }

    /**
     * Get current selected page.
     * @return selected history page of the focused item, or the item itself.
     */
    public final WebPage getCurrentItem() {
        WebPage item;
        // A page whose docFlags equal 1 and whose historyList is non-empty stands for its history:
        // the page shown is the third element of the selected entry's Object[]. The selected index
        // is pendingFlags, reset to 0 when out of range; pendingFlags 7 with five entries shows
        // entry 0.
        if ((item = getFocusedItem()) != null && item.historyList != null && !item.historyList.isEmpty() && item.docFlags == 1) {
            byte index;
            if ((index = item.pendingFlags) < 0 || index >= item.historyList.size()) {
                index = 0;
            }
            return (WebPage) ((Object[]) item.historyList.elementAt(index))[2];
        }
        return item;
    }

    public final boolean isActive() {
        // Loading states 1 and 3 count as active; idle 0 and disposed 2 do not.
        if (state != 1 && state != 3) {
            return false;
        }
        return true;
    }

    public final boolean isTransitionRunning() {
        if (transition != null && transition.isRunning()) {
            return true;
        }
        return false;
    }

    public final void handleAction(int action) {
        // A single key action with counter 0 and a fresh result array whose flags start at zero.
        dispatchKey(action, 0, new int[]{0});
    }

    public final void dispatchKey(int action, int counter, int[] result) {
        WebPage item;
        // result[0] carries bit flags shared by every handler of this key; handleTabKey sets 4
        // after it acted on the history strip, which skips the sub-screen, page view and
        // navigation handlers here.
        if ((item = getCurrentItem()) != null && item.hasTabs()) {
            handleTabKey(action, counter, result);
        }
        if (!StringUtil.hasFlag(result[0], 4)) {
            // A sub-screen gets the key and the method returns, so the second history strip pass
            // below never runs for it.
            if (subMenu != null) {
                subMenu.handleKey(action, counter, result);
                return;
            }
            if (item != null && item.hasFocusFrame()) {
                item.pageView.handleKey(action, counter, result);
            } else {
                handleNavigation(action, counter, result);
            }
            // If the page handler set flag 4, the history strip sees the same key again with
            // whatever flags the first pass and the page handler left.
            if (StringUtil.hasFlag(result[0], 4) && item.hasTabs()) {
                handleTabKey(action, counter, result);
            }
        }
    }

    public final void handleNavigation(int action, int counter, int[] result) {
        WebPage item = getCurrentItem();
        // Every action reaches handleCommandKey first, including arrows, so command codes are
        // turned into events before any scrolling.
        handleCommandKey(action, counter, item);
        /* only navigation events move the page */
        if (item != null && (KeyCodes.isArrowKey(action) || action == 8 || KeyCodes.isScrollKey(action) || action == -2035)) {
            // Paged pages scroll by page steps, editable (pannable) pages pan the view, and all
            // other pages scroll and then move the focus.
            boolean paged = item.isPaged();
            boolean pannable = item.canEdit();
            int flags = 0;
            short oldX = item.scrollX;
            int oldY = item.scrollY;
            switch (action) {
            case -2035:
                // While the owner's toolbar is expanded, -2035 only collapses it.
                if (owner.toolbar.isExpanded() && action == -2035) {
                    owner.toolbar.setExpanded(false);
                    break;
                }
                // Paged pages and pages with a vertical scroll bar scroll toward the focus instead
                // of activating it; other pages activate the focused element.
                if (item.hasVerticalScroll() && action == -2035 || item.isPaged()) {
                    scrollToFocus(item);
                    flags = 2359418;
                    break;
                }
                flags = item.activate();
                break;
            case -2034:
            case 5: {
                // Action 5 steps a sixteenth of the view width and -2034 a quarter: a 240-pixel
                // view gives 15 and 60 before scaleLength converts them.
                if (paged) {
                    if (action == 5) {
                        flags = item.scrollPage(counter, action, item.scaleLength(item.viewWidth >>> 4), 0, result);
                        break;
                    }
                    flags = item.scrollPage(counter, action, item.scaleLength(item.viewWidth >>> 2), 0, result);
                    break;
                }
                if (pannable) {
                    if (action == -2034) {
                        // -2034 pans sideways when the layout is wider than the view, otherwise it
                        // pans down instead.
                        if (item.layoutWidth > item.viewWidth) {
                            flags = item.scrollBy(1, 0) ? 112 : 0;
                            break;
                        }
                        flags = item.scrollBy(0, 1) ? 112 : 0;
                        break;
                    }
                    flags = item.navigate(action, counter, result);
                    break;
                }
                // One scroll step; 112 is requested only when the view moved, and moveFocus
                // receives true when the scroll did not move.
                boolean scrolled;
                if (scrolled = item.scrollBy(0, 1)) {
                    flags = 112;
                }
                flags |= item.moveFocus(!scrolled, 1);
                break;
            }
            case -2033:
            case 2: {
                if (paged) {
                    if (action == 2) {
                        flags = item.scrollPage(counter, action, -item.scaleLength(item.viewWidth >>> 4), 0, result);
                        break;
                    }
                    flags = item.scrollPage(counter, action, -item.scaleLength(item.viewWidth >>> 2), 0, result);
                    break;
                }
                if (pannable) {
                    if (action == -2033) {
                        if (item.layoutWidth > item.viewWidth) {
                            flags = item.scrollBy(-1, 0) ? 112 : 0;
                            break;
                        }
                        flags = item.scrollBy(0, -1) ? 112 : 0;
                        break;
                    }
                    flags = item.navigate(action, counter, result);
                    break;
                }
                boolean scrolled;
                if (scrolled = item.scrollBy(0, -1)) {
                    flags = 112;
                }
                flags |= item.moveFocus(!scrolled, -1);
                break;
            }
            case -2032:
            case 6:
                if (paged) {
                    // Action 6 scrolls a sixteenth of the view height, while -2032 turns a whole
                    // page through pageBy.
                    if (action == 6) {
                        flags = item.scrollPage(counter, action, 0, item.scaleLength(item.viewHeight >>> 4), result);
                        break;
                    }
                    flags = item.pageBy(1) ? 112 : 0;
                    break;
                }
                if (pannable) {
                    if (action == -2032) {
                        flags = item.scrollBy(0, 1) ? 112 : 0;
                        break;
                    }
                    flags = item.navigate(action, counter, result);
                    break;
                }
                // Pages that are neither paged nor pannable hand a step of 1 to navigateFocus.
                flags = item.navigateFocus(1, counter, result);
                break;
            case -2031:
            case 1:
                if (paged) {
                    if (action == 1) {
                        flags = item.scrollPage(counter, action, 0, -item.scaleLength(item.viewHeight >>> 4), result);
                        break;
                    }
                    flags = item.pageBy(-1) ? 112 : 0;
                    break;
                }
                if (pannable) {
                    if (action == -2031) {
                        flags = item.scrollBy(0, -1) ? 112 : 0;
                        break;
                    }
                    flags = item.navigate(action, counter, result);
                    break;
                }
                flags = item.navigateFocus(-1, counter, result);
                break;
            case 8:
                switch (counter) {
                // Press (counter 0) aims the touch input at the focus and sends a pointer press;
                // release (counter 2) activates; other phases do nothing here.
                case 0: {
                    /* set center for tap */
                    TouchInput touch = TouchInput.getInstance();
                    // Editable pages use the focus's top-left corner; other pages use the centre
                    // of the first focus rectangle. If toScreenPoint maps a 100 by 16 rectangle's
                    // corner to 20, 90, the point is 70, 98.
                    if (item.canEdit()) {
                        int[] centerPoint = owner.toScreenPoint(item, item.focusLeft, item.focusTop);
                        touch.viewX = (short) centerPoint[0];
                        touch.viewY = (short) centerPoint[1];
                    } else {
                        Vector regions;
                        if ((regions = item.focusRects()) != null && regions.size() > 0) {
                            int[] rect = (int[]) ((Object[]) regions.elementAt(0))[1];
                            int[] point = owner.toScreenPoint(item, rect[0], rect[1]);
                            touch.viewX = (short) (point[0] + rect[2] / 2);
                            touch.viewY = (short) (point[1] + rect[3] / 2);
                        }
                    }
                    TouchInput.getInstance().onPointerEvent(item, 0);
                    break;
                }
                case 2:
                    // A release that ends a drag does nothing here.
                    if (!AppContext.pointerDragged) {
                        int pressFlags;
                        // Paged pages scroll toward the focus on release, as they do for -2035.
                        if (item.hasVerticalScroll() && action == -2035 || item.isPaged()) {
                            scrollToFocus(item);
                            pressFlags = 2359418;
                        } else {
                            // A release only activates when it matches the last pressed key. This
                            // stops a press that began elsewhere from firing here.
                            // With no element focused handleCommandKey ran the middle command (which may close the page).
                            if (action != AppContext.lastKeyCode || item.nodeIndex < 0) {
                                break;
                            }
                            pressFlags = item.activate();
                        }
                        flags = pressFlags;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                // Actions that passed the test above but have no case here clear the flags in
                // result.
                result[0] = 0;
                break;
            }
            // Any change of the scroll position drops the saved scroll, so restoreScroll cannot
            // jump back over the user's move.
            if (oldX != item.scrollX || oldY != item.scrollY) {
                clearSavedScroll(item);
            }
            byte[] element;
            // An element of type 60 at the page's last block and index adds 0x70 (112) to the
            // repaint flags.
            if ((element = WebPage.sizeOfNode(item.lastBlock, item.lastIndex)) != null && element[0] == 60) {
                flags |= 0x70;
            }
            AppContext.getInstance().invalidate(flags);
        }
        // These run for every action, moving or not, so each key ends with an immediate repaint.
        AppContext.needsRepaint = true;
        AppContext.needsUpdate = true;
        AppContext.getInstance().repaintNow();
    }

    /**
     * Map a key action to an application event.
     * @param action key code
     * @param counter key phase
     * @param item current page
     */
    public final void handleCommandKey(int action, int counter, WebPage item) {
        // Reaching the end of the switch dispatches the chosen event through the owner; cases that
        // return either acted themselves or were refused by a guard such as isActionAllowed, and
        // unknown actions do nothing.
        byte event;
        switch (action) {
        case -2036:
            event = 23;
            break;
        case -2030:
            event = -13;
            break;
        case -2029:
            event = -12;
            break;
        case -2028:
            // -2028 is handled by the bookmark screen itself when it is the page view; elsewhere
            // it becomes event 31.
            if (item.pageView instanceof BookmarkScreen) {
                ((BookmarkScreen) item.pageView).show((byte) 8);
                return;
            }
            event = 31;
            break;
        case -2027:
            // Guarded actions: isActionAllowed(false) checks the current page, while the -2005 and
            // -2004 cases check the focused page; a refusal drops the key silently.
            if (isActionAllowed(false)) {
                event = 62;
                break;
            }
            return;
        case -2026:
            if (isActionAllowed(false)) {
                // -2026 sends event 61 and refreshes the owner at once, unlike the cases that
                // dispatch at the end.
                owner.dispatchEvent((byte) 61);
                owner.refresh();
                return;
            }
            return;
        case -2025:
            event = 120;
            break;
        case -2024:
            event = 53;
            break;
        case -2023:
            event = 45;
            break;
        case -2022:
            event = 99;
            break;
        case -2021:
            event = 33;
            break;
        case -2020:
            // The left soft-key code runs the left command only when it is the owner's options
            // command or the open sub-screen's menu command.
            if (leftSoftkey != owner.optionsCommand && (subMenu == null || leftSoftkey != subMenu.menuCommand)) {
                return;
            }
            dispatchCommand(leftSoftkey);
            return;
        case -2019:
            event = -100;
            break;
        case -2018:
            event = 124;
            break;
        case -2017:
            event = 123;
            break;
        case -2016:
            event = 122;
            break;
        case -2015:
            if (isActionAllowed(false)) {
                event = 89;
                break;
            }
            return;
        case -2014:
            if (isActionAllowed(false)) {
                event = 44;
                break;
            }
            return;
        case -2013:
            event = 5;
            break;
        case -2012:
            if (isActionAllowed(false)) {
                event = 13;
                break;
            }
            return;
        case -2011:
            // Event 24 needs at least two entries in the application's history, for both -2011 and
            // -8.
            if (AppContext.getInstance().history.size() < 2) {
                return;
            }
            event = 24;
            break;
        case -2010:
            // Event 21 is sent only by menus whose kind is zero or negative.
            if (!(kind > 0)) {
                event = 21;
                break;
            }
            return;
        case -2009:
            event = 22;
            break;
        case -2008:
            if (isActionAllowed(false)) {
                event = 4;
                break;
            }
            return;
        case -2007:
            event = 28;
            break;
        case -2006:
            event = 2;
            break;
        case -2005:
            if (isActionAllowed(true)) {
                event = 12;
                break;
            }
            return;
        case -2004:
            if (isActionAllowed(true)) {
                event = 11;
                break;
            }
            return;
        case -2003:
            event = 102;
            break;
        case -2002:
            if (isActionAllowed(false)) {
                event = 14;
                break;
            }
            return;
        case 42:
            // '*' takes a page wider than the view to its overview and back, as a tap in the overview zooms in (TouchInput)
            if (counter == 0 && item != null) {
                item.toggleZoom();
            }
            return;
        case -2001:
            // The menu opens only in a non-subordinate menu whose page is not locked while the
            // application is not blocked.
            if (kind <= 0 && !item.isLocked() && !AppContext.isBlocked()) {
                openMenu();
                return;
            }
            return;
        case -11:
            // -11 acts only on release and only while the right soft key holds the owner's dialog
            // command, turning it into event 12.
            if (owner.getSoftCommand(3) == owner.dialogCommand && counter == 2) {
                event = 12;
                break;
            }
            return;
        case -8:
            if (AppContext.getInstance().history.size() < 2) {
                return;
            }
            event = 24;
            break;
        case -7:
            if (counter == 2) {
                // Soft keys act on release, and only when the release matches the last pressed key
                // code, so a press that began on another screen does not fire here.
                if (AppContext.lastKeyCode != action) {
                    return;
                }
                // with no right command (the touch tool bar's pages) the right soft key goes back, as Back does on keypads
                if (owner.getSoftCommand(3) == null && hasPrevious()) {
                    owner.dispatchEvent((byte) 12);
                    return;
                }
                dispatchCommand(owner.getSoftCommand(3));
                return;
            }
            return;
        case -6:
            if (counter == 2) {
                if (AppContext.lastKeyCode != action) {
                    return;
                }
                dispatchCommand(owner.getSoftCommand(1));
                return;
            }
            return;
        case 8:
            if (counter == 0) {
                // The press is recorded on this menu; the release below runs the middle command
                // only if this menu saw the press.
                firePressed = true;
            }
            if (counter == 2) {
                // FIRE on a focused element (a question's box) acts on it only, not also on the middle command.
                if (AppContext.lastKeyCode != action || item != null && item.nodeIndex >= 0) {
                    return;
                }
                // the release of a FIRE pressed elsewhere (one that opened this page) is no answer to it
                if (!firePressed) {
                    return;
                }
                // The flag is cleared only when the middle command actually runs.
                firePressed = false;
                dispatchCommand(owner.getSoftCommand(2));
                return;
            }
            return;
        default:
            return;
        }
        owner.dispatchEvent(event);
    }

    final void dispatchCommand(Command2 command) {
        // A null command is ignored. Delivery order: own sub-screen, then the parent's sub-screen,
        // then the focused page view when the page shows a focus frame, then commandAction.
        if (command == null) {
            return;
        }
        WebPage item = getCurrentItem();
        if (subMenu != null) {
            subMenu.onCommand(command);
            return;
        }
        if (parent != null && parent.subMenu != null) {
            parent.subMenu.onCommand(command);
            return;
        }
        if (item != null && item.hasFocusFrame()) {
            item.pageView.onCommand(command);
            return;
        }
        commandAction(command);
    }

    public final void commandAction(Command2 command) {
        Menu softkeyMenu = owner.getSoftkeyMenu();
        // The text selector is offered the command first; when it takes it nothing else runs,
        // though the repaint at the end still happens. Commands below are matched by identity
        // against the owner's and the editor's shared instances.
        if (!TextSelector.getInstance().onCommand(command)) {
            if (command == owner.optionsCommand) {
                /* left softkey opens options or the softkey menu */
                if (kind == 0 && !AppContext.isInputActive() && !DeviceInfo.isTouch() && !owner.isPanelOpen()) {
                    owner.openOptions(0);
                } else if (softkeyMenu != null) {
                    owner.showMenu(softkeyMenu);
                }
            } else if (command == owner.selectCommand) {
                // The selector opens at its last index only when its state is 0.
                if (owner.selector.state == 0) {
                    owner.selector.open(owner.selector.lastIndex);
                }
            } else if (command == owner.menuCommand) {
                if (softkeyMenu != null) {
                    owner.showMenu(softkeyMenu);
                }
            } else if (command == owner.exitCommand) {
                owner.openOptions(2);
            } else if (command == owner.moreCommand) {
                if (softkeyMenu != null) {
                    owner.showMenu(softkeyMenu);
                }
            } else if (command == TextEntry.getInstance().hintItem) {
                // the open editor's Go (or Search), its middle soft key, submits as FIRE does
                TextEntry.getInstance().handleCommand(1);
            } else if (command == TextEntry.getInstance().auxItem) {
                // the open editor's Back (its left soft key, the same command as a pushed page's Back) closes it as Done does; the page stays
                owner.handleEvent((byte) -126, (byte) 8, null);
            } else if (command == owner.backCommand) {
                owner.refreshLayout();
            } else if (command == owner.stopCommand) {
                cancelLoading();
                owner.invalidate(2359418);
            } else if (command == owner.okCommand) {
                submitChoice(getCurrentItem());
            } else if (command == owner.applyCommand) {
                WebPage item = getCurrentItem();
                item.getSelectedData();
                selectColor(item);
            } else if (command == owner.detailsCommand) {
                owner.handleEvent((byte) 100, (byte) -128, getCurrentItem());
            } else if (command == owner.closeCommand) {
                owner.refreshLayout();
            } else if (command == owner.historyCommand) {
                switchHistory(getFocusedItem(), 1);
            } else if (command == TextEntry.getInstance().mainItem) {
                owner.handleEvent((byte) -126, (byte) 8, null);
            } else if (command == TextEntry.getInstance().activeItem) {
                // the editor's Options soft key opens its menu (paste, the stored accounts)
                owner.showMenu(owner.getPopup());
            } else if (command == owner.toggleCommand) {
                selectCurrent();
            } else if (command == owner.acceptCommand) {
                // Both answers go through Popups.respond: -2 and -1 show the alerts of strings 260
                // and 261, 0 closes the page with refreshLayout, and other results do nothing
                // here.
                switch (Popups.getInstance().respond(getCurrentItem(), 0)) {
                case -2:
                    owner.showAlert(Strings.get(260));
                    break;
                case -1:
                    owner.showAlert(Strings.get(261));
                    break;
                case 0:
                    owner.refreshLayout();
                    break;
                default:
                    break;
                }
            } else if (command == owner.declineCommand) {
                switch (Popups.getInstance().respond(getCurrentItem(), 1)) {
                case -2:
                    owner.showAlert(Strings.get(260));
                    break;
                case -1:
                    owner.showAlert(Strings.get(261));
                    break;
                case 0:
                    owner.refreshLayout();
                    break;
                default:
                    break;
                }
            } else if (command == owner.tabsCommand) {
                owner.dispatchEvent((byte) 24);
            } else if (command == owner.toolbarCommand) {
                owner.toolbar.activate();
            } else if (command == owner.toolsCommand) {
                owner.showTools();
            } else if (owner.isPanelOpen() && command == owner.panel.leftCommand) {
                owner.panel.finish(0);
            } else if (owner.isPanelOpen() && command == owner.panel.rightCommand) {
                owner.panel.finish(2);
            } else if (command.id != -1 && command.id != -128) {
                owner.handleEvent((byte) command.id, (byte) -1, command.argument);
            }
        }
        AppContext.getInstance().repaintNow();
    }

    public final void selectCurrent() {
        WebPage item;
        // Only plain pages activate their focus; the command refresh follows either way.
        if ((item = getCurrentItem()).isPlain()) {
            item.activateFocus();
        }
        refreshCommands();
    }

    /** Open the menu. */
    public final void openMenu() {
        // Event 1 opens the page menu through the owner.
        owner.dispatchEvent((byte) 1);
    }

    /**
     * Move to the neighbouring history entry.
     * @param page page, or null for the focused item
     * @param step direction
     */
    public final void switchHistory(WebPage page, int step) {
        // A null page means the focused page. owner.historyOrder lists entry indices in display
        // order; the loop finds the slot holding the selected entry (pendingFlags) and reads the
        // slot step places away, wrapping at either end.
        WebPage target = page == null ? getFocusedItem() : page;
        byte movedIndex = 0;
        int length = owner.historyOrder.length;
        int size = target.historyList.size();
        int i = 0;
        while (i < length) {
            if (owner.historyOrder[i] != target.pendingFlags) {
                i++;
                continue;
            }
            // When that slot names an entry past the end of a shorter list, the slot step * (size
            // - 1) places back is used. If historyOrder were 0, 1, 2, 3, 4 with three entries,
            // forward from entry 2 reads 3, too large, and falls back two slots to entry 0.
            if ((movedIndex = owner.historyOrder[(i + step + length) % length]) > size - 1) {
                movedIndex = owner.historyOrder[i - step * (size - 1)];
            }
            break;
        }
        // If the selected entry is not found in historyOrder, movedIndex stays 0 and the first
        // entry is shown.
        showHistory(target, movedIndex);
        refreshCommands();
    }

    /**
     * Select a history entry and show it.
     * @param page WebPage
     * @param index history entry
     */
    public final void showHistory(WebPage page, int index) {
        // Selecting comes first so showMessages sees the newly selected page; relayout and the
        // soft-key refresh follow.
        setHistoryIndex(page, index);
        showMessages(getCurrentItem());
        owner.relayout();
        owner.updateSoftkeys();
    }

    /**
     * Select a history entry of a page.
     * @param page WebPage
     * @param index history entry
     */
    public final void setHistoryIndex(WebPage page, int index) {
        // An index past the end is ignored; otherwise pendingFlags records the selection.
        if (page != null && page.historyList != null && index <= page.historyList.size() - 1) {
            page.pendingFlags = (byte) index;
            byte first;
            // pendingType is the first entry of the five-cell window that paint draws; it only
            // moves for scrollable strips with more than five entries, and a negative value skips
            // the adjustment.
            if ((first = page.pendingType) >= 0 && page.isHistoryScrollable() && page.historyList.size() > 5) {
                int length = owner.historyOrder.length;
                int beforeMatch = -1;
                int afterMatch = -1;
                // Finds the historyOrder positions of the selected entry (afterMatch) and of the
                // window start (beforeMatch), stopping once both are known.
                for (int i = 0; i < length; i++) {
                    if (owner.historyOrder[i] == index) {
                        afterMatch = i;
                    } else if (owner.historyOrder[i] == first) {
                        beforeMatch = i;
                    }
                    if (beforeMatch != -1 && afterMatch != -1) {
                        break;
                    }
                }
                /* keep the selected entry inside the visible window of five */
                if (afterMatch < beforeMatch) {
                    // A selection before the window start becomes the start; one more than four
                    // positions after it pulls the start to four positions before it. With the
                    // start at position 0, selecting position 6 moves the start to position 2, so
                    // positions 2 to 6 are shown.
                    page.pendingType = owner.historyOrder[afterMatch];
                } else if (afterMatch - 4 > beforeMatch) {
                    page.pendingType = owner.historyOrder[afterMatch - 4];
                }
            }
            owner.invalidate(32);
            // When the page's loadState is 1, the selected entry's page loses its current block
            // and focused node.
            if (page.loadState == 1) {
                WebPage entry;
                (entry = (WebPage) ((Object[]) page.historyList.elementAt(page.pendingFlags))[2]).currentBlock = null;
                entry.nodeIndex = -1;
            }
        }
    }

    /**
     * @param page page to check, or null for the current page
     * @return true if a message was shown
     */
    public final boolean showMessages(WebPage page) {
        // A null page means the current page. Only the first queued message is shown, as a
        // "t:slp:" request loaded into the page's own menu or, without one, the owner's current
        // menu; this method does not remove it from the list.
        WebPage item = page == null ? getCurrentItem() : page;
        BookmarkScreen.prepare(page);
        if (item.messages != null && item.messages.size() != 0) {
            String message = (String) item.messages.elementAt(0);
            ItemMenu handler = item.ownerMenu == null ? owner.getCurrentPage() : item.ownerMenu;
            owner.loadRequest(new StringBuffer().append("t:slp:").append(message).toString(), 0, 0, handler);
            return true;
        }
        return false;
    }

    /**
     * Check if menu is locked or disabled.
     * @param useFocused check the focused item instead of the current page
     * @return true if actions are allowed
     */
    public final boolean isActionAllowed(boolean useFocused) {
        boolean allowed = true;
        WebPage item = useFocused ? getFocusedItem() : getCurrentItem();
        // Subordinate menus, menus that are loading, locked pages and a blocked application all
        // refuse; useFocused picks whose lock counts.
        if (kind > 0 || isActive() || item.isLocked() || AppContext.isBlocked()) {
            allowed = false;
        }
        return allowed;
    }

    /**
     * @return true if actions are allowed for the current page
     */
    public final boolean canAct() {
        return isActionAllowed(false);
    }

    public final void setInput(String text) {
        // The text goes to the current page, which for a history page is the selected entry rather
        // than the focused item.
        getCurrentItem().setInput(text.toCharArray());
    }

    /** Refresh commands when this is the active menu. */
    public final void refreshCommands() {
        // Does nothing after dispose or when another menu is current.
        if (owner != null && owner.getCurrentPage() == this) {
            owner.invalidate(2359418);
        }
    }

    /**
     * Paint the menu.
     * @param painter Painter
     * @param flags parts to paint
     */
    public final boolean paint(Painter painter, int flags) {
        // The clip and translation confine every part to this menu's bounds; the title bar,
        // history strip and content are drawn only when their conditions or flags ask, while the
        // loading track, label box and text selector are checked on every call.
        painter.save();
        painter.clip(x, y, width, height);
        int savedOffsetX = painter.offsetX;
        int savedOffsetY = painter.offsetY;
        painter.translate(x, y);
        if (layoutMode == 0) {
            // The title bar uses the width saved by showTitleBar, not the current width.
            paintTitleBar(painter, savedWidth, titleHeight, getCurrentItem().getTitle());
        }
        /* history strip */
        WebPage focused;
        if (StringUtil.hasFlag(flags, 32) && ((focused = getFocusedItem()) != null && focused.showsHistoryBar())) {
            // The two saves here are matched by the two restores in the finally block, which first
            // resets the translation to the saved offsets.
            painter.save();
            painter.save();
            painter.clip(0, topOffset, scrollX, menuHeight);
            int stripOffsetX = painter.offsetX;
            int stripOffsetY = painter.offsetY;
            painter.translate(0, topOffset);
            try {
                short top = topOffset;
                short stripWidth = scrollX;
                short stripHeight = menuHeight;
                if (stripWidth != 0 && stripHeight != 0) {
                    // The strip background is cached in AppContext.images[9] and rebuilt only when
                    // missing or when the strip height changes. The buffer width
                    // min(max(tileWidth, stripWidth << 3), stripWidth) comes out as stripWidth for
                    // a positive width: for 240, the max is at least 1920 and the minimum is 240.
                    if (AppContext.images[9] == null || AppContext.images[9].getHeight() != stripHeight) {
                        Image tile;
                        int bufferWidth;
                        Image buffer = Image.createImage(bufferWidth = Math.min(Math.max((tile = Config.getImage(11)).getWidth(), stripWidth << 3),
                                stripWidth), stripHeight);
                        Painter bufferPainter = new Painter(buffer.getGraphics());
                        if (tile != null) {
                            int tileWidth = tile.getWidth();
                            Image scaled = StringUtil.scaleImage(tile, tileWidth, stripHeight);
                            // The tile, stretched to the strip height, is repeated across the
                            // buffer.
                            for (int tileX = 0; tileX < bufferWidth; tileX += tileWidth) {
                                bufferPainter.drawImage(scaled, tileX, 0, 20);
                            }
                        }
                        AppContext.images[9] = buffer;
                    }
                    if (AppContext.images[9] != null) {
                        int tileWidth = AppContext.images[9].getWidth();
                        for (int tileX = 0; tileX < stripWidth; tileX += tileWidth) {
                            painter.drawImage(AppContext.images[9], tileX, top, 20);
                        }
                    }
                    // Icons sit two pixels below the strip top in a band three pixels shorter than
                    // the strip; the cells leave 14 pixels at each end, where the arrows go.
                    int iconTop = top + 2;
                    int availableWidth = stripWidth - 28;
                    int iconAreaHeight = stripHeight - 3;
                    Image selection;
                    // The mark image depends on the page's loadState (icon 14 when 1, else 13);
                    // without it no cells are drawn, though the background, filter and tiling
                    // still are.
                    if ((selection = Strings.getIcon(focused.loadState == 1 ? 14 : 13)) != null) {
                        int selectionWidth = selection.getWidth();
                        int selectionHeight = selection.getHeight();
                        if (focused.historyList != null) {
                            int size;
                            // At most five cells are shown, and the available width is divided
                            // among them.
                            int visibleCount = Math.min(size = focused.historyList.size(), 5);
                            int cellX = 14;
                            int cellWidth = availableWidth / visibleCount;
                            int remainder = availableWidth % visibleCount;
                            // The loop starts at the window start and draws the visible count of
                            // cells from there.
                            for (int entry = focused.pendingType; entry < focused.pendingType + visibleCount; entry++) {
                                if (remainder > 0) {
                                    cellWidth++;
                                    remainder--;
                                }
                                int markWidth = Math.min(selectionWidth, cellWidth);
                                // The mark is at most the cell width and centred in the cell.
                                int markX = cellX + (cellWidth - markWidth >> 1);
                                // The selection mark goes under the cell of the selected entry.
                                if (entry == focused.pendingFlags) {
                                    int markY = top + stripHeight - selectionHeight - 1;
                                    painter.save();
                                    if (DeviceInfo.useImageTabs()) {
                                        painter.clip(markX, top, markWidth >> 1, stripHeight);
                                        painter.drawImage(selection, markX, markY, 20);
                                        painter.clip(markX + (markWidth >> 1), top, markWidth + 1 >> 1, stripHeight);
                                        painter.drawImage(selection, markX + markWidth - 1, markY, 24);
                                    } else {
                                        painter.clip(markX, top + 1, markWidth, stripHeight - 2);
                                        painter.setColor(Config.colors[focused.loadState == 1 ? 65 : 64]);
                                        painter.fillRect(markX, top, markWidth, stripHeight);
                                        painter.setColor(Config.colors[62]);
                                        painter.drawLine(markX, top, markX, top + stripHeight - 1);
                                        painter.drawLine(markX + markWidth - 1, top, markX + markWidth - 1, top + stripHeight - 1);
                                        painter.setColor(Config.colors[63]);
                                        painter.drawLine(markX + 1, top, markX + 1, top + stripHeight - 1);
                                        painter.drawLine(markX + markWidth - 2, top, markX + markWidth - 2, top + stripHeight - 1);
                                    }
                                    painter.restore();
                                }
                                Object[] entryData;
                                String key = (String) (entryData = (Object[]) focused.historyList.elementAt(entry))[0];
                                Image icon;
                                // A key found in the owner's imageOverrides replaces the entry's
                                // own icon (element 1); the icon is centred in its cell and in the
                                // icon band, and a missing icon takes no space.
                                int iconHeight = (icon = (Image) (owner.imageOverrides != null && owner.imageOverrides.containsKey(key)
                                        ? owner.imageOverrides.get(key) : entryData[1])) != null ? icon.getHeight() : 0;
                                int iconWidth = icon != null ? icon.getWidth() : 0;
                                int iconY = iconTop + (Math.max(iconAreaHeight - iconHeight, 0) >> 1);
                                int iconX = cellX + (Math.max(cellWidth - iconWidth, 0) >> 1);
                                if (icon != null) {
                                    painter.drawImage(icon, iconX, iconY, 20);
                                }
                                cellX += cellWidth;
                            }
                            /* arrows when more entries exist than fit */
                            if (size > 5) {
                                painter.setColor(Config.colors[66]);
                                int arrowY = top + (stripHeight >> 1);
                                int arrowX = stripWidth - 4;
                                painter.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
                                painter.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
                            }
                        }
                    }
                    // The filter and tiling go over the whole strip after its contents.
                    painter.applyFilter(AppContext.getFilter(), 0, top, stripWidth, stripHeight, 20);
                    AppContext.drawTiled(painter, 0, top, stripWidth, stripHeight);
                }
            } catch (Exception e) {
            } finally {
                // Errors while painting the strip are swallowed by the empty catch; this block
                // still restores the translation and both saves so the content pass starts from
                // the menu's own state.
                painter.setTranslation(stripOffsetX, stripOffsetY);
                painter.restore();
                painter.restore();
            }
        }

        /* page contents */
        painted = false;
        // Flags 256, 2048 or 64 request the content; painted records that this pass ran.
        if (StringUtil.hasFlag(flags, 256) || StringUtil.hasFlag(flags, 2048) || StringUtil.hasFlag(flags, 64)) {
            painted = true;
            WebPage item;
            (item = getCurrentItem()).shown = true;
            try {
                painter.save();
                painter.clip(0, contentHeight, innerWidth, innerHeight);
                int contentOffsetX = painter.offsetX;
                int contentOffsetY = painter.offsetY;
                painter.translate(0, contentHeight);
                // Buffered painting needs a non-popup menu, a device that can buffer and an
                // inactive text selector; the value is also kept in AppContext.bufferedPaint,
                // which addOverlappingRegions can raise later in the direct path.
                boolean buffered = AppContext.bufferedPaint = !isPopup() && DeviceInfo.canBuffer() && !TextSelector.getInstance().isActive();
                // Zoom and scroll animation steps run before the dirty regions are collected, so
                // the regions use this frame's offsets.
                updateZoom(item);
                updateScroll(item);
                collectDirtyRegions(item, owner.hitAreas, flags);
                if (buffered) {
                    paintBuffered(painter, item, owner.hitAreas);
                } else {
                    // Painting directly drops the cached page buffers, unless this is a popup, so
                    // the next buffered paint recreates them and fills the whole view.
                    if (AppContext.images[16] != null && !isPopup()) {
                        /* drop the buffered page image */
                        AppContext.images[16] = null;
                        AppContext.images[17] = null;
                    }
                    // The highlight and selection rectangles are added only on repaints that have
                    // neither flag 64 nor flag 2048.
                    if (!StringUtil.hasFlag(flags, 64) && !StringUtil.hasFlag(flags, 2048)) {
                        addOverlappingRegions(item, owner.hitAreas);
                    }
                    item.paintContent(painter, owner.hitAreas);
                }
                item.paintOverlay(painter, flags);
                // Scroll bars follow a repaint with flag 64 or any buffered paint, including one
                // switched on by addOverlappingRegions.
                if (StringUtil.hasFlag(flags, 64) || AppContext.bufferedPaint) {
                    item.paintScrollbars(painter);
                }
                if (tabBar != null) {
                    tabBar.paint(painter);
                }
                painter.setTranslation(contentOffsetX, contentOffsetY);
                painter.restore();
            } catch (Throwable e) {
            } finally {
                // Errors in the content pass are swallowed by the catch above. While the painted
                // offset lags the scroll position, or a zoom is animating, another repaint with
                // flags 112 is queued so the animation keeps stepping; the zoom also bumps
                // revision so paintBuffered repaints instead of shifting the buffer.
                if ((item.offsetY != item.scrollY || item.offsetX != item.scrollX) && Config.animations) {
                    owner.invalidate(112);
                }
                if (item != null && item.zoomDirection != 0 && Config.animations) {
                    item.revision++;
                    owner.invalidate(112);
                }
                ImageLoader.wakeUp();
                item.needsPaint = false;
            }
        }
        painter.setTranslation(savedOffsetX, savedOffsetY);

        /* loading track */
        if (isActive()) {
            TopBar track = owner.track;
            // The track sits below the command bar (unless its mode is 2), the title bar (unless
            // layoutMode is 2) and a shown tab strip; kind 2 menus put it directly under their
            // title height. A 20-pixel command bar and a 20-pixel title bar put it at 40.
            int top = (owner.commandBarMode != 2 ? owner.commandBarHeight : (short) 0) + (layoutMode != 2 ? titleHeight : (short) 0);
            if (owner.tabStrip != null && owner.tabStrip.state == 0) {
                top += owner.tabStrip.getHeight();
            }
            if (kind == 2) {
                top = titleHeight;
            }
            track.setTop(top);
            track.level = labelLevel;
            track.textColor = Config.colors[18];
            track.barColor = Config.colors[18];
            track.paint(painter);
        }

        decorateMenu(painter);

        // The text selector draws over everything once its state is 2 or more.
        if (TextSelector.getInstance().getState() >= 2) {
            TextSelector.getInstance().paint(painter);
        }

        painter.restore();
        // The border is drawn after restore, outside this menu's clip, so it can reach one pixel
        // beyond the bounds.
        paintBorder(painter);

        return true;
    }

    /** Border when the menu is narrower than the screen. */
    private void paintBorder(Painter painter) {
        // Only a menu narrower than the owner gets a border: a line along its top and a rectangle
        // one pixel outside its bounds.
        if (owner.getWidth() > width) {
            painter.setColor(Config.colors[482]);
            painter.drawLine(x, y, x + width - 2, y);
            painter.setColor(Config.colors[481]);
            painter.drawRect(x - 1, y - 1, width + 2, height + 2, 1);
        }
    }

    /** Draw the loading label box. */
    private void decorateMenu(Painter painter) {
        // The box appears only while loading, while a transition exists and while the label is not
        // empty; it is at least as wide as "8888k" plus 6, widened to fit the label, and sits 20
        // pixels from the right edge just below the loading track.
        if (isActive()) {
            byte font;
            int labelHeight = StringUtil.getFontHeight(font = StringUtil.makeFont(0, 0));
            int top = owner.track.bounds[1] + owner.track.bounds[3] + 1;
            String displayedLabel = null;
            int popupWidth = StringUtil.stringWidth(font, "8888k") + 6;
            if (transition != null) {
                displayedLabel = label;
                int labelWidth;
                popupWidth = (labelWidth = StringUtil.stringWidth(font, displayedLabel) + 6) > popupWidth ? labelWidth : popupWidth;
            }
            if (StringUtil.isEmpty(displayedLabel)) {
                return;
            }
            int popupX = width - popupWidth - 20;
            int fillColor = StringUtil.toColor(Config.colors[486]);
            int textColor = StringUtil.toColor(Config.colors[487]);
            painter.setColor(fillColor);
            painter.fillRect(popupX, top, popupWidth, labelHeight - 1);
            painter.setColor(fillColor);
            painter.drawRect(popupX - 1, top - 1, popupWidth + 2, labelHeight + 1, 0);
            painter.setColor(textColor);
            painter.setFont(font);
            painter.drawString(displayedLabel, popupX, top, popupWidth, labelHeight, 2, 2);
        }
    }

    /* ---------------------------------------------------------------------------\
     *  --------------------------  Private Paint Methods ---------------------------
    \* ---------------------------------------------------------------------------*/

    /* move the painted position towards the scroll position */
    private void updateScroll(WebPage item) {
        // scrollOffset follows pageTarget on every call; paged pages need nothing more.
        if (item.isPaged()) {
            item.scrollOffset = item.pageTarget;
            return;
        }
        item.scrollOffset = item.pageTarget;
        // Kinetic mode moves both axes by the time since the last frame; an axis whose velocity
        // was non-zero snaps its painted offset to the new scroll position, and a repaint is
        // queued for the next step.
        if (paintFlag == 1) {
            int elapsedTime = (int) (System.currentTimeMillis() - AppContext.lastScrollTime);
            AppContext.lastScrollTime = System.currentTimeMillis();
            if (applyKineticScroll(item, 0, elapsedTime)) {
                item.offsetX = item.scrollX;
            }
            if (applyKineticScroll(item, 1, elapsedTime)) {
                item.offsetY = item.scrollY;
            }
            owner.invalidate(112);
            return;
        }
        // Otherwise the painted offset eases toward the scroll position: each step is half the
        // distance, plus a quarter when the last paint took over 100 ms, but at least minStep.
        int diffY = item.scrollY - item.offsetY;
        int diffX = item.scrollX - item.offsetX;
        int directionY = diffY < 0 ? -1 : 1;
        int directionX = diffX < 0 ? -1 : 1;
        short viewportH = item.viewHeight;
        short viewportW = item.viewWidth;
        int distanceY = Math.abs(diffY);
        int distanceX = Math.abs(diffX);
        int minStep = 6;
        if (item.canEdit()) {
            // Editable pages step at least the focus's larger side plus 2, so a 30 by 12 focus
            // gives 32.
            minStep = Math.max(Math.max(6, Math.abs(item.focusRight - item.focusLeft)), Math.abs(item.focusBottom - item.focusTop));
            minStep += 2;
        }
        int stepY = Math.max((distanceY >> 1) + (owner.paintTime > 100 ? distanceY >> 2 : 0), minStep);
        int stepX = Math.max((distanceX >> 1) + (owner.paintTime > 100 ? distanceX >> 2 : 0), minStep);
        // The offset animates only while the distance exceeds minStep, animations are on, no
        // selector or render mode 1 is active, and either painting is quick (at most 200 ms) or
        // the jump is over half the view; otherwise it snaps. A distance of 100 with quick paints
        // moves 50, 25, 12, 6, 6, then snaps the last pixel.
        if (!TextSelector.getInstance().isActive() && AppContext.renderMode != 1 && Config.animations && Math.abs(distanceY) > minStep
                && (owner.paintTime <= 200 || Math.abs(distanceY) > viewportH >> 1)) {
            item.offsetY = item.offsetY + stepY * directionY;
        } else {
            item.offsetY = item.scrollY;
        }
        if (!TextSelector.getInstance().isActive() && AppContext.renderMode != 1 && Config.animations && Math.abs(distanceX) > minStep
                && (owner.paintTime <= 200 || Math.abs(distanceX) > viewportW >> 1)) {
            item.offsetX = (short) (item.offsetX + stepX * directionX);
        } else {
            item.offsetX = item.scrollX;
        }
    }

    /* step the zoom animation */
    private static void updateZoom(WebPage item) {
        if (item.zoomDirection != 0) {
            // ratio is the view width over the layout width in 256ths: a 240-pixel view of a
            // 960-pixel layout gives 64, and each animation step changes scale by (255 - 64) / 3 =
            // 63.
            short ratio = (short) (256 * item.viewWidth / item.layoutWidth);
            if (Config.animations) {
                int drawStep = (255 - ratio) / 3;
                // Direction 1 raises scale by a step per frame until it is within one step of 255,
                // then the animation ends with scale at ratio, pageTarget back at pageBase and
                // pageX at 0.
                if (item.zoomDirection == 1) {
                    if (255 - item.scale <= drawStep) {
                        item.pageTarget = item.pageBase;
                        item.scale = ratio;
                        item.zoomDirection = 0;
                        item.pageX = 0;
                        return;
                    }
                    // pageTarget moves a third of the distance between offsetY and pageBase per
                    // frame, and pageX scales offsetX by the same proportion; the max(1, ...)
                    // terms keep the divisor at least 1.
                    item.pageTarget += (item.offsetY - item.pageBase) / 3;
                    item.pageX = (short) (item.offsetX * Math.max(1, item.pageTarget - item.pageBase) / Math.max(1, item.offsetY - item.pageBase));
                    item.scale = (short) (item.scale + drawStep);
                } else {
                    // The other direction starts from scale 255 with pageTarget at the painted
                    // offset when the scale still equals ratio, then lowers scale by a step per
                    // frame toward ratio.
                    if (item.scale == ratio) {
                        item.scale = 255;
                        item.pageTarget = item.offsetY;
                    }
                    if (item.scale - ratio <= drawStep) {
                        item.pageTarget = item.pageBase;
                        item.scale = ratio;
                        item.zoomDirection = 0;
                        item.pageX = 0;
                        return;
                    }
                    item.pageTarget -= (item.offsetY - item.pageBase) / 3;
                    item.pageX = (short) (item.offsetX * Math.max(1, item.pageTarget - item.pageBase) / Math.max(1, item.offsetY - item.pageBase));
                    item.scale = (short) (item.scale - drawStep);
                }
                return;
            }
            // Without animations the scale jumps to ratio at once.
            item.scale = ratio;
            item.zoomDirection = 0;
        }
    }

    /**
     * Add the highlight and selection rectangles when they overlap a dirty region.
     * @param item WebPage
     * @param regions dirty regions
     */
    private static void addOverlappingRegions(WebPage item, Vector regions) {
        boolean foundHighlight = false;
        boolean foundSelection = false;
        // The candidates are a copy of the dirty regions plus the rectangles of the focused node;
        // the loop stops once both overlaps are found.
        Vector candidates = new Vector();
        StringUtil.copyInto(regions, candidates);
        Vector nodeList;
        if ((nodeList = item.childRects(item.currentBlock, item.nodeIndex)) != null) {
            int size = nodeList.size();
            for (int i = 0; i < size; i++) {
                candidates.addElement(((Object[]) nodeList.elementAt(i))[1]);
            }
        }
        int size = candidates.size();
        for (int i = 0; i < size && (!foundHighlight || !foundSelection); i++) {
            int[] rect;
            if ((rect = (int[]) candidates.elementAt(i)) != null) {
                if (AppContext.highlightRect != null && !foundHighlight
                        && StringUtil.intersects(rect[0], rect[1], rect[2], rect[3], AppContext.highlightRect[0],
                                AppContext.highlightRect[1], AppContext.highlightRect[2], AppContext.highlightRect[3])) {
                    foundHighlight = true;
                }
                if (AppContext.selectionRect != null && !foundSelection
                        && StringUtil.intersects(rect[0], rect[1], rect[2], rect[3], AppContext.selectionRect[0],
                                AppContext.selectionRect[1], AppContext.selectionRect[2], AppContext.selectionRect[3])) {
                    foundSelection = true;
                }
            }
        }
        // An overlapping highlight or selection rectangle is appended to the regions and switches
        // on bufferedPaint, which makes paint draw the scroll bars.
        if (foundHighlight) {
            regions.addElement(AppContext.highlightRect);
        }
        if (foundSelection) {
            regions.addElement(AppContext.selectionRect);
        }
        if (foundHighlight || foundSelection) {
            AppContext.bufferedPaint = true;
        }
    }

    /* one step of kinetic scrolling along one axis; true while moving */
    private static boolean applyKineticScroll(WebPage item, int axis, int elapsed) {
        // Velocities live in StringUtil and are read fresh on each call; an elapsed time of 0
        // counts as 15 ms.
        int[] velocity = {StringUtil.velocityX, StringUtil.velocityY};
        if (elapsed == 0) {
            elapsed = 15;
        }
        if (velocity[axis] != 0) {
            boolean positive = velocity[axis] > 0;
            int rate = 1;
            /* cap velocity */
            if (Math.abs(velocity[axis]) > 2500) {
                velocity[axis] = 2500 * (velocity[axis] > 0 ? 1 : -1);
                rate = 3;
            }
            // The speed loses rate * elapsed toward zero. If that crosses zero, the move is
            // nextVelocity * nextVelocity / (2 * rate * 1000000) and the speed ends at 0.
            int nextVelocity = velocity[axis] + rate * (positive ? -1 : 1) * elapsed;
            int delta;
            if (positive && nextVelocity < 0 || !positive && nextVelocity > 0) {
                if ((delta = nextVelocity * nextVelocity / (rate * 1000000 << 1)) == 0) {
                    delta = positive ? -1 : 1;
                }
                nextVelocity = 0;
            } else if ((delta = -(velocity[axis] + nextVelocity) * elapsed / 2000) == 0) {
                delta = positive ? -1 : 1;
                velocity[axis] = -2000 / elapsed - nextVelocity;
            }
            // When the page refuses to move, that axis stops.
            if (!item.moveBy(axis == 0 ? delta : 0, axis == 1 ? delta : 0)) {
                nextVelocity = 0;
            }
            if (axis == 0) {
                StringUtil.velocityX = nextVelocity;
            } else {
                StringUtil.velocityY = nextVelocity;
            }
            return true;
        }
        // With both speeds zero, kinetic mode ends.
        if (StringUtil.velocityX == 0 && StringUtil.velocityY == 0) {
            paintFlag = 0;
        }
        return false;
    }

    /* collect the regions of the page that need painting */
    private void collectDirtyRegions(WebPage item, Vector regions, int flags) {
        // regions is the owner's shared hit-area list, so rectangles already in it also get the
        // margin below.
        boolean paged = item.isPaged();
        int margin = 0;
        if (paged) {
            // Scroll repaints (112) and paged pages dirty the whole view. Paged pages use page
            // coordinates: the view unscaled from the zoom.
            if (StringUtil.hasFlag(flags, 112)) {
                regions.addElement(new int[]{item.pageX, item.scrollOffset, item.scaleDelta(item.viewWidth), item.unscaleHeight(item.viewHeight)});
            } else {
                regions.addElement(new int[]{item.offsetX, item.offsetY, item.viewWidth, item.viewHeight});
            }
        } else if (StringUtil.hasFlag(flags, 112)) {
            // Unpaged repaints with flags 112 cover the whole inner area at the painted offset.
            regions.addElement(new int[]{item.offsetX, item.offsetY, innerWidth, innerHeight});
        } else if (TextSelector.getInstance().isActive()) {
            // The text selector supplies its own regions while active.
            TextSelector.getInstance().addRegions(regions);
        } else {
            if (item.canEdit()) {
                regions.addElement(item.getZoomRect());
            }
            // With flag 256 the rectangles of the last focused node are added; the margin becomes
            // 3 pixels when there is more than one, otherwise 2.
            if (StringUtil.hasFlag(flags, 256)) {
                LayoutNode block = item.lastBlock;
                int index = item.lastIndex;
                int count;
                if (block != null && index >= 0 && index < block.childCount) {
                    Vector nodes;
                    if ((nodes = item.childRects(block, index)) != null && nodes.size() > 0) {
                        int size = nodes.size();
                        for (int i = 0; i < size; i++) {
                            regions.addElement((int[]) ((Object[]) nodes.elementAt(i))[1]);
                        }
                        count = size;
                    } else {
                        count = 0;
                    }
                } else {
                    count = 0;
                }
                margin = count > 1 ? 3 : 2;
            }
        }
        // Outside paged pages and 112 repaints, every region grows by the margin on each side, in
        // place: with margin 2, a rectangle 10, 20, 50, 16 becomes 8, 18, 54, 20.
        int size = regions.size();
        for (int i = 0; i < size; i++) {
            int[] rect = (int[]) regions.elementAt(i);
            if (!item.isPaged() && !StringUtil.hasFlag(flags, 112)) {
                rect[0] -= margin;
                rect[1] -= margin;
                rect[2] += margin << 1;
                rect[3] += margin << 1;
            }
        }
    }

    /**
     * Paint the page through an offscreen buffer, reusing the part that only moved.
     * @param painter screen painter
     * @param item WebPage
     * @param regions dirty regions
     */
    private void paintBuffered(Painter painter, WebPage item, Vector regions) {
        Painter screen = null;
        // rasterList holds one array, range, which each pass fills with the area to repaint and
        // hands to paintContent.
        Vector rasterList = new Vector(1);
        int[] range = new int[4];
        rasterList.addElement(range);
        for (int i = 0; i < regions.size(); i++) {
            int[] coords;
            System.arraycopy(coords = (int[]) regions.elementAt(i), 0, range, 0, 4);
            try {
                // The buffer in images[16] is recreated when missing or when the view size
                // changed; revision is bumped and the whole view becomes the range.
                if (AppContext.images[16] == null || AppContext.images[16].getHeight() != item.viewHeight
                        || AppContext.images[16].getWidth() != item.viewWidth) {
                    item.revision++;
                    AppContext.images[16] = null;
                    AppContext.images[16] = Image.createImage(item.viewWidth, item.viewHeight);
                    if (item.isPaged()) {
                        range[0] = item.pageX;
                        range[1] = item.scrollOffset;
                        range[2] = item.scaleLength(item.viewWidth);
                        range[3] = item.scaleHeight(item.viewHeight);
                    } else {
                        range[0] = item.offsetX;
                        range[1] = item.offsetY;
                        range[2] = item.viewWidth;
                        range[3] = item.viewHeight;
                    }
                    // A second buffer (images[17]) for scrollArea is allocated unless the device
                    // lacks copy area, pixel access and image copy and is low on memory;
                    // allocation failures are ignored.
                    boolean singleBuffer = !DeviceInfo.hasCopyArea() && !DeviceInfo.hasPixelAccess() && !DeviceInfo.hasImageCopy()
                            && DeviceInfo.isLowMemory();
                    try {
                        if (!singleBuffer) {
                            AppContext.images[17] = Image.createImage(item.viewWidth, item.viewHeight);
                        }
                    } catch (Throwable e) {
                    }
                }
                screen = painter;
                painter = new Painter(AppContext.images[16].getGraphics());
                // A different page, or a new revision of the same page, only records the change
                // and repaints the region as given; only an unchanged page whose painted origin
                // moved can reuse the buffer.
                if (owner.bufferOwner != item.hashCode()) {
                    owner.bufferOwner = item.hashCode();
                    owner.bufferRevision = item.revision;
                } else if (item.revision != owner.bufferRevision) {
                    owner.bufferRevision = item.revision;
                } else if ((owner.bufferOrigin[0] != item.offsetX || owner.bufferOrigin[1] != item.offsetY) && !item.isPaged()) {
                    // A move within one view size along one axis shifts the buffer and repaints
                    // just the exposed band; a move along both axes leaves the range as the
                    // region, and a longer move repaints the whole view.
                    if (Math.abs(item.offsetX - owner.bufferOrigin[0]) <= item.viewWidth
                            && Math.abs(item.offsetY - owner.bufferOrigin[1]) <= item.viewHeight) {
                        if (owner.bufferOrigin[0] != item.offsetX && owner.bufferOrigin[1] == item.offsetY) {
                            /* horizontal move: shift the buffer and repaint the exposed band */
                            try {
                                int shift = Math.abs(item.offsetX - owner.bufferOrigin[0]);
                                int direction;
                                int srcX = (direction = item.offsetX - owner.bufferOrigin[0] > 0 ? 1 : -1) == 1 ? shift : 0;
                                int dstX = direction == 1 ? 0 : shift;
                                int copyWidth = item.viewWidth - shift;
                                painter.scrollArea(srcX, 0, copyWidth, item.viewHeight, dstX, 0, AppContext.images[16], AppContext.images[17]);
                                range[0] = item.offsetX + (direction == 1 ? copyWidth : 0);
                                range[2] = shift;
                            } catch (Throwable e) {
                            }
                        } else if (owner.bufferOrigin[0] == item.offsetX && owner.bufferOrigin[1] != item.offsetY) {
                            /* vertical move: shift the buffer and repaint the exposed band */
                            try {
                                int shift = Math.abs(item.offsetY - owner.bufferOrigin[1]);
                                int direction;
                                int srcY = (direction = item.offsetY - owner.bufferOrigin[1] > 0 ? 1 : -1) == 1 ? shift : 0;
                                int dstY = direction == 1 ? 0 : shift;
                                int copyHeight = item.viewHeight - shift;
                                painter.scrollArea(0, srcY, item.viewWidth, copyHeight, 0, dstY, AppContext.images[16], AppContext.images[17]);
                                // Moving down 40 in a 300-pixel view asks scrollArea to move 260
                                // rows from row 40 to row 0; the band is widened by two pixels on
                                // each side, 44 tall starting at offsetY + 258.
                                range[1] = item.offsetY + (direction == 1 ? copyHeight : 0) - 2;
                                range[3] = shift + 4;
                            } catch (Throwable e) {
                            }
                        }
                    } else {
                        range[0] = item.offsetX;
                        range[1] = item.offsetY;
                        range[2] = item.viewWidth;
                        range[3] = item.viewHeight;
                    }
                }
            } catch (Throwable e) {
            }
            item.paintContent(painter, rasterList);
            // The origin recorded here is what the next call compares against.
            if (item.isPaged()) {
                owner.bufferOrigin[0] = item.pageX;
                owner.bufferOrigin[1] = item.scrollOffset;
            } else {
                owner.bufferOrigin[0] = item.offsetX;
                owner.bufferOrigin[1] = item.offsetY;
            }
            if (AppContext.images[16] != null) {
                /* copy the buffer to the screen */
                painter = screen;
                int savedOffsetX = screen.offsetX;
                int savedOffsetY = painter.offsetY;
                painter.translate(WebPage.getZeroA(), WebPage.getZeroB());
                int clipX;
                int clipY;
                int clipWidth;
                int clipHeight;
                // The region is turned into screen coordinates: plain pages subtract the painted
                // offset, others go through the page's scaling; only that part of the buffer is
                // copied to the screen.
                if (item.isPlain()) {
                    clipX = coords[0] + -item.offsetX;
                    clipY = coords[1] + -item.offsetY;
                    clipWidth = coords[2];
                    clipHeight = coords[3];
                } else {
                    clipX = item.scaleX(coords[0]);
                    clipY = item.scaleY(coords[1]) + -item.scrollOffset;
                    clipWidth = item.scaleLength(coords[2]);
                    clipHeight = item.scaleHeight(coords[3]);
                }
                painter.save();
                painter.clip(clipX, clipY, clipWidth, clipHeight);
                painter.drawImage(AppContext.images[16], 0, 0, 20);
                painter.restore();
                painter.setTranslation(savedOffsetX, savedOffsetY);
            }
        }
    }

    /**
     * Paint a selection range.
     * @param painter Painter
     * @param rect x, y, width, height
     */
    public static void paintSelection(Painter painter, int[] rect) {
        // A gradient from colour 269 over 10 entries, with top and bottom edge lines in colours
        // 279 and 291.
        painter.save();
        int startX = rect[0];
        int startY = rect[1];
        int w = rect[2];
        int h = rect[3];
        painter.fillGradient(Config.colors, startX, startY, w, h, 269, 10);
        painter.setColor(Config.colors[279]);
        painter.drawLine(startX, startY, startX + w - 1, startY);
        painter.setColor(Config.colors[291]);
        painter.drawLine(startX, startY + h - 1, startX + w - 1, startY + h - 1);
        painter.restore();
    }

    private boolean isSubordinate() {
        // Any positive kind makes the menu subordinate; isPopup returns the same answer.
        if (kind > 0) {
            return true;
        }
        return false;
    }

    public final boolean isPopup() {
        return isSubordinate();
    }

    /**
     * True while a sub-screen is open: it takes the keys and events, and page navigation (back,
     * forward, start page, page menu) is refused.
     */
    public final boolean isLocked() {
        return subMenu != null;
    }

    public static void saveScroll(WebPage item) {
        // Only pages with an anchor save or clear their position; a savedY of -1 means nothing is
        // saved.
        if (item != null && item.anchor != null) {
            item.savedX = item.offsetX;
            item.savedY = item.offsetY;
        }
    }

    private static void clearSavedScroll(WebPage item) {
        if (item != null && item.anchor != null) {
            item.savedY = -1;
        }
    }

    public final void restoreScroll(WebPage item) {
        // The saved position is applied once and then cleared.
        if (item != null && item.savedY >= 0) {
            item.scrollTo(item.savedX, item.savedY);
            owner.refresh();
            item.savedY = -1;
        }
    }

    public static boolean scrollContent(WebPage item, int delta) {
        // Moves pageTarget by delta and clamps it between 0 and the total height less the visible
        // height; the total is at least the visible height, so the limit is not negative. With
        // 1000 total, 300 visible and pageTarget 650, a delta of 100 stops at 700; true only when
        // the target changed.
        if (item.hasVerticalScroll()) {
            int before = item.pageTarget;
            int visibleHeight = item.scaleHeight(item.viewHeight);
            int totalHeight = Math.max(item.layoutHeight, item.scaleHeight(item.viewHeight));
            item.pageTarget += delta;
            int limit;
            if (item.pageTarget > (limit = totalHeight - visibleHeight)) {
                item.pageTarget = limit;
            } else if (item.pageTarget < 0) {
                item.pageTarget = 0;
            }
            if (before != item.pageTarget) {
                return true;
            }
            return false;
        }
        return false;
    }

    /* keys on the history strip */
    public final void handleTabKey(int action, int counter, int[] result) {
        WebPage item = getFocusedItem();
        // Acts only while the history strip is shown (visible 0). In result[0], flag 4 tells
        // dispatchKey to stop, while flags 1 and 2 are set and tested by the up and down cases
        // below.
        if (visible != 0) {
            return;
        }
        switch (action) {
        case -2035:
        case -2003:
        case 8:
            // FIRE acts only on release; -2035 reaches this case but the test below excludes it.
            if (action == 8 && counter != 2) {
                return;
            }
            // With loadState 1 and nothing loading, the selected cell is tapped on screen;
            // position counts historyOrder slots from the window start (pendingType) to the
            // selection.
            if (!isActive() && item.loadState == 1 && action != -2035) {
                int cellWidth = (AppContext.getInstance().getWidth() - 24) / 5;
                int position = -1;
                for (int i = 0; i < owner.historyOrder.length; i++) {
                    if (owner.historyOrder[i] == item.pendingType) {
                        position = 0;
                    }
                    if (owner.historyOrder[i] == item.pendingFlags) {
                        break;
                    }
                    if (position >= 0) {
                        position++;
                    }
                }
                // On a 240-pixel screen each cell is 43 wide and the padding 43, so position 2 is
                // tapped at x 86 + 21 + 21 = 128.
                int padding = cellWidth + AppContext.getInstance().getWidth() % 5;
                int tapX = 0 + position * cellWidth + padding / 2 + (padding > 0 ? padding >> 1 : 0);
                // on the screen the strip lies under the header while it is shown (the page's y): a tap at menuHeight
                // from the screen's top hit the header's Address entry and opened the address box
                int tapY = y + topOffset + menuHeight / 2;
                owner.tapAt(owner.tapEvent, tapX, tapY);
                result[0] = StringUtil.setFlag(result[0], 4);
                owner.refresh();
                owner.updateSoftkeys(); // as below: the page's own keys again (the add form's Add/Back)
                return;
            }
            return;
        case -2034:
        case -2033:
        case 2:
        case 5:
            // Left and right switch the history entry when loadState is 1 and nothing is loading:
            // 5 and -2034 step forward, 2 and -2033 back.
            if (item.loadState == 1 && !isActive()) {
                switchHistory(item, action != 5 && action != -2034 ? -1 : 1);
                result[0] = StringUtil.setFlag(result[0], 4);
                owner.refresh();
                owner.updateSoftkeys(); // refresh built a new soft bar (key-pad): the keys of the page switched to (the dock's bookmarks' Options)
                return;
            }
            return;
        case -2032:
        case 6:
            // With loadState 0, down returns loadState to 1 only if flag 2 is already set,
            // clearing it and setting 4; otherwise it only sets flag 1.
            if (item.loadState == 0) {
                if (StringUtil.hasFlag(result[0], 2)) {
                    result[0] = StringUtil.clearFlag(result[0], 2);
                    result[0] = StringUtil.setFlag(result[0], 4);
                    item.loadState = 1;
                    owner.refresh();
                    owner.updateSoftkeys(); // refresh built a new soft bar (key-pad): the page's own keys again (the bookmark list's Options/Back)
                    return;
                }
                result[0] = StringUtil.setFlag(result[0], 1);
                return;
            }
            // With loadState 1, down sets flag 2 and loadState 0, then reaches the strip repaint
            // below without flag 4, so the page still gets the key.
            result[0] = StringUtil.setFlag(result[0], 2);
            item.loadState = 0;
            break;
        case -2031:
        case 1:
            // Up with loadState 0 mirrors down: with flag 2 set it returns to loadState 1; without
            // it, flag 1 is set and the strip repaints.
            if (item.loadState == 0) {
                if (StringUtil.hasFlag(result[0], 2)) {
                    result[0] = StringUtil.clearFlag(result[0], 2);
                    result[0] = StringUtil.setFlag(result[0], 4);
                    item.loadState = 1;
                    owner.headerBar.focusIndex = -1; // the strip has the focus, not the header its scroll shows again
                    return;
                }
                result[0] = StringUtil.setFlag(result[0], 1);
                break;
            }
            // With loadState 1, up sets loadState 0 only when flag 1 is already set; either way
            // flag 4 ends the key here.
            if (StringUtil.hasFlag(result[0], 1)) {
                result[0] = StringUtil.setFlag(result[0], 2);
                item.loadState = 0;
                owner.refresh();
            } else {
                result[0] = StringUtil.clearFlag(result[0], 2);
            }
            result[0] = StringUtil.setFlag(result[0], 4);
            return;
        default:
            return;
        }
        owner.invalidate(32);
    }

    private static void scrollToFocus(WebPage item) {
        // A paged page whose painted offset is above the page start scrolls to a sixteenth of the
        // view below that start; one whose painted area ends below the page end scrolls back up;
        // otherwise the focused element is activated.
        if (item.isPaged() && item.offsetY < item.scrollOffset) {
            item.scrollY = item.scrollOffset + item.scaleLength(item.viewHeight >>> 4);
            return;
        }
        if (item.isPaged() && item.offsetY + item.viewHeight > item.scrollOffset + item.scaleHeight(item.viewHeight)) {
            item.scrollY = item.toDocY(item.viewHeight - (item.viewHeight >>> 4) - item.scaleHeight(item.viewHeight));
            return;
        }
        item.activateFocus();
    }

    public final void replaceCurrent(WebPage page) {
        // The unloaded page is the current one (possibly a selected history entry), while the
        // replacement goes into the focused slot.
        getCurrentItem().unload();
        setItemAt(focusIndex, page);
    }

    public final void addItem(WebPage page) {
        appendItem(page);
    }

    public final void appendItem(WebPage page) {
        // Pages with a negative pageId are ignored. Everything after the focus is removed first,
        // so a new page ends the forward history.
        if (page != null && page.pageId >= 0) {
            page.ownerMenu = this;
            // The limit is the configured page count plus one, or 3 in a subordinate menu; at the
            // limit the page at index 0 is removed unless it is focused.
            int limit = StringUtil.maxPages() + 1;
            if (isSubordinate()) {
                limit = 3;
            }
            processItems(-1, 8, focusIndex + 1, -1, true);
            if (items.size() == limit) {
                processItems(-1, 8, 0, 1, true);
            }
            items.addElement(page);
            if (kind == 2) {
                page.menuFlags |= 2;
            }
            // Focus moves to the new last page.
            setFocus(items.size() - 1);
        }
    }

    /**
     * Release resources of items, or with step 8 remove all items but the focused one.
     * @return true if memory ran out before all items were processed
     */
    public final boolean processItems(int memory, int fromStep, int start, int end, boolean force) {
        boolean exhausted = false;
        // end -1 means up to the end of items.
        int limit = end == -1 ? items.size() : end;
        int index = start;
        // Step mode: each page runs steps from fromStep to 4, where 2 drops its cache (unless flag
        // 27) and 4 unloads it; steps 1 and 3 only check memory. releaseItems, starting at 1, runs
        // steps 1 to 4 on each page.
        outer: while (fromStep != 8 && index < limit) {
            WebPage item = itemAt(index);
            int step = fromStep;
            while (true) {
                // A page stops at the first step whose flag is set in its ruleFlags. The focused
                // page is touched only at steps below 4, and only when this menu is neither
                // loading nor the owner's current page.
                if (item != null && !StringUtil.hasFlag(item.ruleFlags, step)
                        && (index != focusIndex || step != 4 && !isActive() && owner.getCurrentPage() != this)) {
                    switch (step) {
                    case 2:
                        if (!item.hasFlag(27) && item.releaseCache()) {
                            DeviceInfo.collectGarbage();
                        }
                        break;
                    case 4:
                        if (item.unload()) {
                            DeviceInfo.collectGarbage();
                            item.stateFlags |= 2;
                        }
                        break;
                    default:
                        break;
                    }
                    // Without force, memory is checked after each step, and a failing check ends
                    // the whole walk with exhausted true.
                    if (!force && (exhausted = !DeviceInfo.getInstance().canKeep(memory))) {
                        break;
                    }
                    if (++step != 5) {
                        continue;
                    }
                }
                index++;
                continue outer;
            }
            break;
        }
        if (fromStep == 8) {
            // Removal runs from the end backward so lower indices stay valid; the focused page is
            // kept and each removed page is destroyed first.
            for (int i = limit - 1; i >= start; i--) {
                if (i != focusIndex) {
                    WebPage item;
                    if ((item = itemAt(i)) != null) {
                        item.destroy();
                    }
                    items.removeElementAt(i);
                }
            }
            // Focus is pulled back to the last page when removals left it past the end.
            if (focusIndex > items.size() - 1) {
                setFocus(items.size() - 1);
            }
        }
        return exhausted;
    }

    public static final byte[] addCustomElement(WebPage page, int type, int width, int height, Object value) {
        // A two-byte record: byte 0 holds the type, and the short written at lockState[0] is the
        // value's index in resources, equal to the list's size before the value is appended; with
        // three resources the value lands at index 3.
        byte[] element;
        (element = page.allocRecord(2, page.lockState))[0] = (byte) type;
        int size = page.resources.size();
        WebPage.writeShort(element, page.lockState[0], (short) size);
        page.encoding = AppContext.defaultStyle;
        page.resources.addElement(value);
        // addPending reserves the given width and height for the element in the layout.
        page.addPending((Object) element, width, height);
        return element;
    }

    public static final void addToggle(WebPage page, String label, String value, boolean checked) {
        // Type 46 switch whose data is label, value and checked Boolean; activateElement flips the
        // Boolean.
        Style style;
        (style = new Style()).set(42, 100000, (byte) 1);
        page.addStyle(style);
        page.addToForm(0, addCustomElement(page, 46, 0, 0, new Object[]{label, value, new Boolean(checked)}));
    }

    public static final void addChoice(WebPage page, String title, String key, String detail, Image icon, String[] options, int selected) {
        addChoiceWithMode(page, title, key, detail, icon, options, selected, 0);
    }

    public static final void addChoiceWithMode(WebPage page, String title, String key, String detail, Image icon, String[] options,
            int selected, int mode) {
        // Type 43 choice whose data positions are read by paintChoice, measureElement, openChoice
        // and setChoiceIndex: 0 title, 1 key, 2 icon, 3 detail, 4 options, 5 selected index, 6
        // mode.
        Style style;
        (style = new Style()).set(42, 100000, (byte) 1).set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
        page.addStyle(style);
        page.addToForm(0, addCustomElement(page, 43, 0, 0,
                new Object[]{title, key, icon, detail, options, new Integer(selected), new Integer(mode)}));
    }

    private static boolean paintChoice(Painter painter, int[] rect, Object data) {
        painter.save();
        int left = rect[0];
        int top = rect[1];
        int w = rect[2];
        int h = rect[3];
        // The icon is right-aligned five pixels from the right edge and vertically centred; the
        // title, with any detail appended in parentheses, wraps at the left.
        painter.fillSkin(left, top, w, h, Config.colors, 458, 8, true);
        painter.setColor(Config.colors[429]);
        painter.drawRect(left, top, w, h, 0);
        Image icon = (Image) ((Object[]) data)[2];
        int iconWidth = 0;
        if (icon != null) {
            iconWidth = icon.getWidth();
            painter.drawImage(icon, left + w - 5, top + (h - icon.getHeight() >> 1), 24);
        }
        String title = (String) ((Object[]) data)[0];
        String detail;
        if ((detail = (String) ((Object[]) data)[3]) != null) {
            title = new StringBuffer().append(title).append(" ( ").append(detail).append(" ) ").toString();
        }
        // The text width leaves 24 pixels of margins plus the icon: a 200-wide row with a 16-pixel
        // icon gives 160.
        int textWidth = w - 10 - 6 - iconWidth - 8;
        painter.setColor(Config.colors[141]);
        painter.drawWrapped(title.toCharArray(), left + 5, top + 5, textWidth, h - 10 - 4);
        painter.setColor(Config.colors[457]);
        String[] options = (String[]) ((Object[]) data)[4];
        int selected = (Integer) ((Object[]) data)[5];
        // The selected option is drawn at the bottom right only when its index is in range, its
        // height taken from the line count at the full row width.
        if (options != null && selected >= 0 && selected < options.length) {
            int optionX = left + w - 5 - 6 - iconWidth - Math.min(StringUtil.stringWidth(AppContext.defaultStyle, options[selected]), textWidth);
            int optionHeight = StringUtil.countLines(options[selected], w, AppContext.defaultStyle) * StringUtil.getFontHeight(AppContext.defaultStyle);
            int optionY = top + h - 5 - optionHeight;
            if (options[selected] != null) {
                painter.drawWrapped(options[selected].toCharArray(), optionX, optionY, textWidth, optionHeight);
            }
        }
        painter.restore();
        return true;
    }

    private int openChoice(WebPage page, Object data) {
        String[] options = (String[]) ((Object[]) data)[4];
        int selected = (Integer) ((Object[]) data)[5];
        int mode = (Integer) ((Object[]) data)[6];
        int listFlags = 4;
        // Each option becomes a four-field list entry (text, empty link, checked flag, mode); with
        // four fields, submitChoice takes the setChoiceIndex path.
        Vector entries = new Vector(options.length);
        for (int i = 0; i < options.length; i++) {
            int checked = selected == i ? 1 : 0;
            entries.addElement(new Object[]{options[i], "", new int[]{checked}, new Integer(mode)});
        }
        // Key "34" switches listFlags from 4 to 20.
        if ("34".equals((String) ((Object[]) data)[1])) {
            listFlags = 20;
        }
        // Modes 0 and 2 show the options as a choice list; mode 1 opens the owner's palette; other
        // modes show nothing.
        switch (mode) {
        case 0:
        case 2:
            showChoiceList(entries, listFlags);
            break;
        case 1:
            owner.showPalette();
            break;
        default:
            break;
        }
        page.revision++;
        return 256;
    }

    public static final void addColorSwatch(WebPage page, int color, int id) {
        // Swatches are square, a third of the screen width less 62: a 240-pixel screen gives 59.
        int size = (AppContext.getInstance().getWidth() - 60 - 2) / 3;
        addCustomElement(page, 44, size, size, new Object[]{new int[]{color, id}});
    }

    public static final void addStatusRow(WebPage page, String text, Image badge, byte event, byte badgeMode) {
        // The row spans the screen width less 10 and is the font height plus 10 tall; the icon
        // slot (element 1) is null, so paintElement draws a dot in its place.
        addCustomElement(page, 45, AppContext.getInstance().getWidth() - 10, StringUtil.getFontHeight(AppContext.defaultStyle) + 10,
                new Object[]{text, null, badge, new Byte(event), new Byte(badgeMode)});
    }

    public static final boolean paintElement(Painter painter, byte[] element, int[] rect, WebPage page) {
        // Returns whether the element was drawn; unknown types, and types 55 and 56 after
        // DownloadPage paints them, return false.
        Object data = page.getData(element);
        boolean result = false;
        boolean painted;
        switch (element[0]) {
        case 42: {
            LinkItem link = (LinkItem) data;
            Image image = Config.getImage(8);
            String title = link.title;
            // Type 42 rows show a LinkItem's title with image 8 as the leading icon.
            painted = paintListRow(painter, rect, Config.colors[250], null, image, title, page.isSelected(data));
            break;
        }
        case 43:
            painted = paintChoice(painter, rect, data);
            break;
        case 44: {
            painter.save();
            int[] swatch = (int[]) ((Object[]) data)[0];
            painter.clip(rect[0], rect[1], rect[2], rect[3]);
            int left = rect[0];
            int top = rect[1];
            int w = rect[2];
            int h = rect[3];
            painter.setColor(Config.colors[446]);
            // Two nested frames, then the colour inset two pixels; the mark appears on the swatch
            // whose id matches Config.selectedColor.
            painter.fillFrame(left, top, w, h);
            painter.setColor(Config.colors[447]);
            painter.fillFrame(left + 1, top + 1, w - 2, h - 2);
            painter.setColor(swatch[0]);
            painter.fillRect(left + 2, top + 2, w - 4, h - 4);
            int swatchId = swatch[1];
            Image mark;
            if (Config.selectedColor == swatchId && (mark = Config.getImage(49)) != null) {
                painter.drawFilteredImage(mark, AppContext.getFilter(), left + w - 2 - mark.getWidth(), top + 2, 20);
            }
            painter.restore();
            painted = true;
            break;
        }
        case 45: {
            painter.save();
            int left = rect[0];
            int top = rect[1];
            int w = rect[2];
            int h = rect[3];
            String text = (String) ((Object[]) data)[0];
            Image icon = (Image) ((Object[]) data)[1];
            Image badge = (Image) ((Object[]) data)[2];
            byte badgeMode = (Byte) ((Object[]) data)[4];
            painter.fillGradientRect(left, top, w, h, Config.colors[431], Config.colors[430], 0);
            painter.setColor(Config.colors[432]);
            painter.drawLine(left + 1, top + 1, left + w - 2, top + 1);
            int iconWidth;
            if (icon != null) {
                painter.drawImage(icon, left + 5, top + (h - icon.getHeight() >> 1), 20);
                iconWidth = icon.getWidth();
            } else {
                painter.setColor(Config.colors[433]);
                painter.fillDot(left + 5, top + (h - 2 >> 1), 2, 2);
                iconWidth = 2;
            }
            int textX = left + iconWidth + 10;
            painter.setColor(Config.colors[433]);
            painter.drawString(text, textX, top + 5);
            // The badge is drawn only in badge mode 0.
            if (badge != null && badgeMode == 0) {
                painter.drawImage(badge, left + w - 5, top + (h - badge.getHeight() >> 1), 24);
            }
            painter.restore();
            painted = true;
            break;
        }
        case 46: {
            painter.save();
            int left = rect[0];
            int top = rect[1];
            int w = rect[2];
            int h = rect[3];
            String text = (String) ((Object[]) data)[0];
            boolean checked = (Boolean) ((Object[]) data)[2];
            int switchHeight = StringUtil.getFontHeight(AppContext.defaultStyle) + 4;
            int topColor = Config.colors[checked ? 449 : 448];
            int bottomColor = Config.colors[checked ? 451 : 450];
            int knobColor = Config.colors[452];
            // The switch is 40 pixels wide at the right; its knob, 18 wide, sits 20 pixels further
            // right when checked, and the text wraps in the width less 50.
            int textWidth = w - 10 - 40;
            painter.setColor(Config.colors[141]);
            painter.drawWrapped(text.toCharArray(), left, top + 5, textWidth, h - 5);
            int switchX = left + w - 40;
            int switchY = top + (h - switchHeight) / 2;
            painter.fillGradientRect(switchX, switchY, 40, switchHeight, topColor, bottomColor, 0);
            painter.fillGradientRect((checked ? switchX + 20 : switchX) + 1, switchY + 1, 18, switchHeight - 2, knobColor, knobColor, 0);
            painter.setColor(Config.colors[429]);
            painter.drawLine(left, top + h - 1, left + w, top + h - 1);
            painter.restore();
            painted = true;
            break;
        }
        case 49: {
            KeyCodes keys = KeyCodes.getInstance();
            int left = rect[0];
            int top = rect[1];
            int w = rect[2];
            int h = rect[3];
            int id = (Integer) data;
            Image image = Config.getImage(59);
            // The selected entry swaps to image 61 when the focused element is of this type too,
            // otherwise it gets a gradient behind image 59.
            if (keys.selectedId == id) {
                if (keys.page.getFocusedElement()[0] == 49) {
                    image = Config.getImage(61);
                } else {
                    painter.fillGradient(Config.colors, left, top, w, h, 327, 8);
                }
            }
            int imageX = left + (w - image.getWidth() - 4);
            int imageY = top + (h - image.getHeight() >> 1);
            painter.drawImage(image, imageX, imageY, 20);
            painter.applyFilter(AppContext.getFilter(), imageX, imageY, image.getWidth(), image.getHeight(), 20);
            painted = true;
            break;
        }
        case 50: {
            KeyCodes keys = KeyCodes.getInstance();
            int left = rect[0];
            int top = rect[1];
            int w = rect[2];
            int h = rect[3];
            Object[] entry;
            int id = (Integer) (entry = (Object[]) data)[0];
            String text = (String) entry[1];
            int color = Config.colors[325];
            // The current target's entry uses colour 485; the selected entry of a focused list of
            // this type gets the gradient and colour 326.
            if (id == keys.target.currentId) {
                color = Config.colors[485];
            }
            if (keys.selectedId == id && keys.page.getFocusedElement()[0] == 50) {
                painter.fillGradient(Config.colors, left, top, w, h, 327, 8);
                color = Config.colors[326];
            }
            Image image;
            int imageWidth = (image = (Image) entry[2]).getWidth();
            left += 4;
            int imageY = top + (h - image.getHeight() >> 1);
            painter.drawFilteredImage(image, AppContext.getFilter(), left, imageY, 20);
            int textX = left + (imageWidth + 6);
            painter.setFont(AppContext.defaultStyle);
            painter.setColor(color);
            painter.drawString(text, textX, top, w - (imageWidth << 1) - 4, h, 1, 2, "...", true, 0);
            painted = true;
            break;
        }
        case 53:
            painted = Popups.paintItem(painter, rect, data);
            break;
        case 54:
            painted = Popups.getInstance().paint(painter, rect, data);
            break;
        case 55:
        case 56:
            DownloadPage.paintItem(painter, page, element, rect, data);
            return result;
        case 57:
            painted = FileBrowser.paintEntry(painter, page, rect, data);
            break;
        case 59:
            painted = BookmarkScreen.paintItem(painter, page, rect, data);
            break;
        case 60:
            painted = AppContext.getInstance().getExtension().paintElement(painter, page, element, rect, data);
            break;
        case 62: {
            if (rect != null && painter != null && data != null) {
                String name = (String) ((Object[]) data)[2];
                String leadingIcon = (String) ((Object[]) data)[4];
                String trailingIcon = (String) ((Object[]) data)[5];
                LayoutNode block = (LayoutNode) ((Object[]) data)[0];
                int index = (Integer) ((Object[]) data)[1];
                boolean collapsed = false;
                byte[] node;
                // The folder is drawn collapsed when its node is of type 25 and hidden, and
                // selected when its data equals the focused element's data.
                if ((node = WebPage.sizeOfNode(block, index)) != null && node[0] == 25) {
                    collapsed = LayoutNode.isHidden(node);
                }
                boolean selected = false;
                byte[] focusedElement;
                if ((focusedElement = page.getFocusedElement()) != null && data.equals(page.getData(focusedElement))) {
                    selected = true;
                }
                painted = paintFolderRow(painter, rect, leadingIcon, trailingIcon, name, collapsed, page, selected);
                break;
            }
            painted = false;
            break;
        }
        case 63: {
            int color = Config.colors[222];
            Image image = Strings.getIcon(15);
            Object[] entry;
            int[] checked = (int[]) (entry = (Object[]) data)[2];
            String text = (String) entry[0];
            // Rows of a multiple-choice page (flag 5) show a check icon, 18 when checked and 17
            // otherwise; single-choice rows show icon 16 when selected; the icon is passed as the
            // trailing one.
            if (page.hasFlag(5)) {
                image = Strings.getIcon(checked[0] == 1 ? 18 : 17);
            } else if (page.isSelected(data)) {
                image = Strings.getIcon(16);
            }
            painted = paintListRow(painter, rect, color, image, null, text, page.isSelected(data));
            break;
        }
        default:
            return result;
        }
        result = painted;
        return result;
    }

    public static boolean paintListRow(Painter painter, int[] rect, int color, Image trailingIcon, Image leadingIcon, String text,
            boolean selected) {
        int left = rect[0];
        int textTop = rect[1] + 2;
        int w = rect[2];
        int h = rect[3];
        int iconTop = rect[1] + 1;
        int textX = left + 4;
        int textWidth = w;
        painter.save();
        // The highlight runs from x 0 of the screen over the full screen width, not only over the
        // row.
        painter.clip(left - painter.offsetX, textTop - 2, AppContext.getInstance().getWidth(), h + 2);
        if (selected) {
            paintHighlight(painter, 0 - painter.offsetX, textTop - 2, AppContext.getInstance().getWidth(), h + 2);
            color = Config.colors[326];
        }
        // A leading icon pushes the text right by its width plus 4; a trailing icon, placed
        // against the right edge, shortens the text width.
        if (leadingIcon != null) {
            int iconY = iconTop + (h - leadingIcon.getHeight() >> 1);
            painter.drawFilteredImage(leadingIcon, AppContext.getFilter(), textX, iconY, 20);
            textX += leadingIcon.getWidth() + 4;
            textWidth = w - (leadingIcon.getWidth() + 8);
        }
        if (trailingIcon != null) {
            int iconY = iconTop + (h - trailingIcon.getHeight() >> 1);
            painter.drawFilteredImage(trailingIcon, AppContext.getFilter(), w - trailingIcon.getWidth() - 4, iconY, 20);
            textWidth -= trailingIcon.getWidth() + 4;
        }
        painter.setColor(color);
        painter.setFont(AppContext.defaultStyle);
        painter.drawString(text, textX, textTop, textWidth, h, 1, 2, "...", true, 0);
        painter.restore();
        return true;
    }

    public static void paintHighlight(Painter painter, int left, int top, int w, int h) {
        painter.setColor(Config.colors[25]);
        painter.fillRect(left, top, w, h);
    }

    public static final boolean paintFolderRow(Painter painter, int[] rect, String leadingSpec, String trailingSpec, String text,
            boolean collapsed, WebPage page, boolean selected) {
        if (rect != null && painter != null) {
            try {
                int left = rect[0];
                int top = rect[1];
                int w = rect[2];
                int h = rect[3];
                painter.save();
                painter.clip(left - painter.offsetX, top - 2, AppContext.getInstance().getWidth(), h + 2);
                int topLineColor = Config.colors[251];
                int bottomLineColor = Config.colors[252];
                Image stateIcon = Strings.getIcon(collapsed ? 34 : 36);
                byte font = AppContext.defaultStyle;
                // The text leaves room for the width of "  .." and the state icon.
                int textWidth = w - StringUtil.stringWidth(font, "  ..");
                if (stateIcon != null) {
                    textWidth -= stateIcon.getWidth();
                }
                int textColor = Config.colors[267];
                if (selected) {
                    paintHighlight(painter, 0 - painter.offsetX, top - 2, AppContext.getInstance().getWidth(), h + 2);
                    textColor = Config.colors[326];
                } else {
                    painter.fillGradient(Config.colors, left, top, w, h, 253, 7);
                    painter.setColor(topLineColor);
                    painter.drawLine(left, top, left + w - 1, top);
                    painter.setColor(bottomLineColor);
                    painter.drawLine(left, top + h - 1, left + w - 1, top + h - 1);
                }
                if (text != null) {
                    Image leading = null;
                    Image trailing = null;
                    painter.setColor(Config.colors[468]);
                    painter.fillDot(left + 4, top + (h - 2 >> 1), 2, 2);
                    int textX = 10;
                    if (StringUtil.isNotEmpty(leadingSpec)) {
                        // Icon specs "ext:lp:" followed by a number load that Strings icon;
                        // "ext:localimg:" specs load through the page's controller. Any exception
                        // ends painting with true, and finally restores the painter.
                        if (leadingSpec.startsWith("ext:lp:")) {
                            leading = Strings.getIcon(Integer.valueOf(leadingSpec.substring("ext:lp:".length())).intValue());
                        } else if (leadingSpec.startsWith("ext:localimg:")) {
                            leading = page.controller.loadImage(leadingSpec);
                        }
                        painter.drawFilteredImage(leading, AppContext.getFilter(), left + 10, top + (h - leading.getHeight() >> 1), 20);
                        textX = 10 + (leading.getWidth() + 4);
                    }
                    painter.setColor(textColor);
                    painter.setFont(font);
                    painter.drawString(text, left + textX, top, textWidth, h, 1, 2, "...", true, 0);
                    if (StringUtil.isNotEmpty(trailingSpec)) {
                        if (trailingSpec.startsWith("ext:lp:")) {
                            trailing = Strings.getIcon(Integer.valueOf(trailingSpec.substring("ext:lp:".length())).intValue());
                        } else if (trailingSpec.startsWith("ext:localimg:")) {
                            trailing = page.controller.loadImage(trailingSpec);
                        }
                        int trailingX = textX + (StringUtil.stringWidth(font, text) + 4);
                        painter.drawFilteredImage(trailing, AppContext.getFilter(), left + trailingX, top + (h - trailing.getHeight() >> 1), 20);
                    }
                }
                if (stateIcon != null) {
                    painter.drawImage(stateIcon, left + w - 4, top + (h - stateIcon.getHeight() >> 1), 24);
                }
            } catch (Exception e) {
                return true;
            } finally {
                painter.restore();
            }
            return true;
        }
        return false;
    }

    public static final int measureElement(byte[] element, WebPage page, int width, int defaultHeight) {
        int height = defaultHeight;
        // Only types 43 and 46 with Object[] data are measured; everything else keeps
        // defaultHeight.
        if (element != null && element.length != 0) {
            Object data;
            if ((data = page.getData(element)) != null && data instanceof Object[]) {
                String text = "";
                int base;
                int extra;
                switch (element[0]) {
                case 43: {
                    int iconWidth = 0;
                    String title;
                    if ((title = (String) ((Object[]) data)[0]) != null) {
                        text = title;
                    }
                    String detail;
                    if ((detail = (String) ((Object[]) data)[3]) != null) {
                        text = new StringBuffer().append(title).append(" ( ").append(detail).append(" ) ").toString();
                    }
                    Image image;
                    if ((image = (Image) ((Object[]) data)[2]) != null) {
                        iconWidth = image.getWidth();
                    }
                    String[] options = (String[]) ((Object[]) data)[4];
                    int selected = (Integer) ((Object[]) data)[5];
                    int textWidth = width - 10 - 6 - iconWidth - 8;
                    int lines = StringUtil.countLines(text, textWidth, AppContext.defaultStyle);
                    if (options != null && options.length > selected && selected >= 0) {
                        lines += StringUtil.countLines(options[selected], textWidth, AppContext.defaultStyle);
                    }
                    // A choice is its line count times the font height plus 14: two title lines
                    // and one option line with a 16-pixel font give 62.
                    base = lines * StringUtil.getFontHeight(AppContext.defaultStyle) + 10;
                    extra = 4;
                    break;
                }
                case 46: {
                    int lines;
                    // A one-line switch is 10 plus the font height plus 4 (30 for a 16-pixel
                    // font); longer text is 10 plus lines times the font height (58 for three
                    // lines).
                    if ((lines = StringUtil.countLines((String) ((Object[]) data)[0], width - 10 - 40, AppContext.defaultStyle)) > 1) {
                        base = 10;
                        extra = lines * StringUtil.getFontHeight(AppContext.defaultStyle);
                        break;
                    }
                    base = 10;
                    extra = StringUtil.getFontHeight(AppContext.defaultStyle) + 4;
                    break;
                }
                default:
                    return height;
                }
                height = base + extra;
                return height;
            }
            return defaultHeight;
        }
        return defaultHeight;
    }

    public final int activateElement(byte[] element, WebPage page) {
        // Returns repaint flags for the caller; unknown types return 0.
        Object data = page.getData(element);
        int result = 0;
        int flags;
        switch (element[0]) {
        case 42: {
            LinkItem link;
            // Links of kind 0 open with the prefix "ext:e:", others with "ext:a:".
            String url = StringUtil.join((link = (LinkItem) data).kind == 0 ? "ext:e:" : "ext:a:", link.url);
            owner.openLink(url);
            page.revision++;
            flags = 2359418;
            break;
        }
        case 43:
            flags = openChoice(page, data);
            break;
        case 44:
            flags = selectColor(page);
            break;
        case 45: {
            byte event = (Byte) ((Object[]) data)[3];
            AppContext.getInstance().dispatchEvent(event);
            flags = 2359418;
            break;
        }
        case 46: {
            Object[] entry;
            // The checked value is replaced by a new Boolean, and revision bumps so the buffered
            // page is repainted.
            boolean checked = !(Boolean) (entry = (Object[]) data)[2];
            entry[2] = new Boolean(checked);
            page.revision++;
            flags = 256;
            break;
        }
        case 49: {
            KeyCodes keys = KeyCodes.getInstance();
            AppContext.getInstance().selectPage(((Integer) data).intValue());
            keys.close();
            flags = 2359418;
            break;
        }
        case 50: {
            KeyCodes keys = KeyCodes.getInstance();
            int id = (Integer) ((Object[]) data)[0];
            keys.target.setCurrent(id);
            keys.commit();
            flags = 2359418;
            break;
        }
        case 53:
            flags = Popups.activateItem(page, data);
            break;
        case 54:
            flags = Popups.getInstance().activate(data);
            break;
        case 60:
            flags = AppContext.getInstance().getExtension().activateElement(page, element, data);
            break;
        case 62: {
            /* expand or collapse a folder node */
            AppContext.getInstance().toolbar.update();
            // Only a type 25 node toggles: an open child is closed, the node flips between
            // collapsed and expanded, its block is marked dirty and scrolling resets to the top.
            LayoutNode block = (LayoutNode) ((Object[]) data)[0];
            int index = (Integer) ((Object[]) data)[1];
            byte[] node;
            if ((node = WebPage.sizeOfNode(block, index)) != null && node[0] == 25) {
                LayoutNode child;
                if ((child = (LayoutNode) block.children[index]).isOpen()) {
                    child.close();
                }
                boolean expanded;
                if (expanded = !LayoutNode.isHidden(node)) {
                    LayoutNode.collapse(node);
                } else {
                    LayoutNode.expand(node);
                }
                block.markDirty(index);
                page.setScrollX(0);
                page.setScrollY(0);
                // After collapsing, the focus is re-applied to the current node; after expanding,
                // a zero move is made instead.
                if (expanded) {
                    page.controller.focus(page.currentBlock, page.nodeIndex, 1);
                } else {
                    page.moveBy(0, 0);
                }
                page.revision++;
                flags = 112;
                break;
            }
            flags = 0;
            break;
        }
        case 63: {
            // Multiple-choice rows toggle their check; single-choice rows submit at once.
            if (page.hasFlag(5)) {
                int[] checked;
                (checked = (int[]) ((Object[]) data)[2])[0] = checked[0] == 1 ? 0 : 1;
                page.revision++;
                flags = 256;
                break;
            }
            submitChoice(page);
            flags = 2359418;
            break;
        }
        default:
            return result;
        }
        result = flags;
        return result;
    }

    public static int getDefaultRowHeight() {
        return getRowHeight(StringUtil.getFontHeight(AppContext.defaultStyle));
    }

    public static int getRowHeight(int minHeight) {
        // Row height is the font height plus 4 on compact devices, 12 on non-large tablets,
        // otherwise 8, plus 6 more on touch, and never below minHeight: a 16-pixel font on a touch
        // phone gives 30.
        int rowHeight = StringUtil.getFontHeight(AppContext.defaultStyle);
        if (DeviceInfo.isCompact()) {
            rowHeight += 4;
        } else if (!DeviceInfo.isLarge() && DeviceInfo.isTablet()) {
            rowHeight += 12;
        } else {
            rowHeight += 8;
        }
        if (DeviceInfo.isTouch()) {
            rowHeight += 6;
        }
        return Math.max(rowHeight, minHeight);
    }

    private int selectColor(WebPage page) {
        // The focused node index becomes the selected colour id; the owner closes the page and the
        // id is written into the current page's choice data.
        Config.selectedColor = (byte) page.nodeIndex;
        owner.refreshLayout();
        setChoiceIndex(page, AppContext.getInstance(), Config.selectedColor);
        return 2359418;
    }

    public static final void showChoiceList(Vector entries, int listFlags) {
        showChoiceDialog(Strings.get(40), entries, listFlags, -1);
    }

    public static final void showChoiceDialog(String title, Vector entries, int listFlags, int extraFlags) {
        AppContext app = AppContext.getInstance();
        // The page is shown with the owner's OK and Back commands, so OK reaches submitChoice
        // through commandAction.
        app.showPage(createChoicePage(title, entries, listFlags, extraFlags), app.okCommand, app.backCommand);
    }

    public static final WebPage createChoicePage(String title, Vector entries, int listFlags, int extraFlags) {
        WebPage page = WebPage.create();
        try {
            page.encoding = AppContext.defaultStyle;
            page.setTitle(title);
            page.docFlags |= 8;
            LayoutNode selectedBlock = null;
            int selectedIndex = -1;
            page.beginLayout();
            page.beginList();
            page.hideZone(listFlags);
            if (extraFlags != -1) {
                page.hideZone(extraFlags);
            }
            // Each entry becomes a type 63 row across the layout width, at least 24 pixels tall;
            // the first checked entry is remembered and focused after layout, and with none
            // checked the focus gets a null block and index -1.
            for (int i = 0; i < entries.size(); i++) {
                Object[] entry = (Object[]) entries.elementAt(i);
                int rowHeight = getRowHeight(24);
                addCustomElement(page, 63, page.layoutWidth, rowHeight, entry);
                /* remember the first checked entry */
                if (selectedBlock == null && selectedIndex == -1 && ((int[]) entry[2])[0] == 1) {
                    selectedBlock = page.currentNode;
                    selectedIndex = page.currentNode.childCount - 1;
                }
                page.pushBd();
            }
            page.endList();
            page.endLayout();
            page.controller.focus(selectedBlock, selectedIndex, 2);
            page.stopLoad();
        } catch (Exception e) {
        }
        // Errors while building are swallowed, so the page may come back only partly built.
        return page;
    }

    /** A copy of a choice page's entries: closing the page (owner.refreshLayout) empties its own list. */
    private static Vector copyOf(Vector list) {
        Vector copy = new Vector(list == null ? 0 : list.size());
        for (int i = 0; list != null && i < list.size(); i++) {
            copy.addElement(list.elementAt(i));
        }
        return copy;
    }

    private void submitChoice(WebPage page) {
        AppContext app = AppContext.getInstance();
        // Entries are copied before refreshLayout closes the page; the selected index and data are
        // read now as well.
        Vector entries = copyOf(page.resources);
        int selected = page.getSelectedIndex();
        Object[] entry = (Object[]) page.getSelectedData();
        // With flag 20, choosing something other than the profile's current selection first asks
        // for confirmation and clears flag 20, so the next OK goes through.
        if (page.hasFlag(20) && Profile.getSelection() != selected) {
            String[] lines = new String[1];
            lines[0] = Strings.get(selected == 0 ? 441 : 440);
            owner.showConfirm(lines, new Command2(Strings.get(137), (short) 24), new Command2(Strings.get(138), (short) 24));
            page.clearOption(20);
            return;
        }
        owner.refreshLayout();
        if (entries != null && !entries.isEmpty()) {
            // Settings pages (flag 26) copy each entry's check into Config.settings by position,
            // then dismiss the current menu when it is subordinate.
            if (page.hasFlag(26)) {
                for (int i = 0; i < entries.size(); i++) {
                    int[] checked = (int[]) ((Object[]) entries.elementAt(i))[2];
                    Config.settings[i] = checked[0] != 0;
                }
                AppContext.getInstance().applySettings(Config.settings);
                if (AppContext.getInstance().getCurrentPage().isSubordinate()) {
                    AppContext.getInstance().dismiss();
                    return;
                }
            } else {
                // Flag 6 matches the chosen label against strings 135 and 136; any other label
                // opens the toolbar's home.
                if (page.hasFlag(6)) {
                    if (entry[0].equals(Strings.get(135))) {
                        AppContext.getInstance().openPreferences();
                        return;
                    }
                    if (entry[0].equals(Strings.get(136))) {
                        Launcher.getInstance().run();
                        return;
                    }
                    AppContext.getInstance().toolbar.openHome();
                    return;
                }
                if (page.hasFlag(16)) {
                    Popups.getInstance().select(selected);
                    return;
                }
                // Flag 24 submits the entry's text and link to the current page's controller.
                if (page.hasFlag(24)) {
                    app.getCurrentPage().getCurrentItem().controller.submit((String) entry[0], (String) entry[1]);
                    return;
                }
                // Entries of four or more fields come from openChoice and only update the choice
                // element's selected index.
                if (entry.length > 3) {
                    setChoiceIndex(page, app, selected);
                    return;
                }
                WebPage target = app.getCurrentPage().getCurrentItem();
                boolean multiple;
                char[] chosen = new char[(multiple = page.hasFlag(5)) ? entries.size() : 1];
                String url = null;
                // Multiple choice sends the indices of all checked entries as chars: checks 1, 0,
                // 1 give 0 and 2.
                if (multiple) {
                    int count = 0;
                    for (int i = 0; i < entries.size(); i++) {
                        if (((int[]) ((Object[]) entries.elementAt(i))[2])[0] == 1) {
                            chosen[count++] = (char) i;
                        }
                    }
                    if (multiple) {
                        char[] trimmed = new char[count];
                        System.arraycopy(chosen, 0, trimmed, 0, count);
                        chosen = trimmed;
                    }
                } else {
                    // Single choice sends the selected index; a non-empty link is resolved against
                    // the target's base URL and navigated to instead of activating the focused
                    // element.
                    chosen[0] = (char) selected;
                    String link;
                    if (StringUtil.isNotEmpty(link = (String) entry[1])) {
                        url = StringUtil.resolveUrl(target.baseUrl, link);
                    }
                }
                target.setInput(chosen);
                if (StringUtil.isNotEmpty(url)) {
                    app.navigate(url, 1);
                    return;
                }
                target.controller.activate(target.getFocusedElement());
            }
        }
    }

    /**
     * The index goes into slot 5 of the data of the current page's selected element, and the given
     * page's revision bumps.
     */
    private static void setChoiceIndex(WebPage page, AppContext app, int index) {
        ((Object[]) app.getCurrentPage().getCurrentItem().getSelectedData())[5] = new Integer(index);
        page.revision++;
    }

    public final boolean hasForward() {
        // Forward exists with a visible next page, or with a forward link unless the page has flag
        // 18.
        if (hasNext()) {
            return true;
        }
        WebPage item;
        if ((item = getCurrentItem()) != null && item.forwardLink != null && !item.hasFlag(18)) {
            return true;
        }
        return false;
    }

    public final boolean hasPrevious() {
        if (findNeighbour(-1) != -1) {
            return true;
        }
        return false;
    }

    public final boolean hasNext() {
        if (findNeighbour(1) != -1) {
            return true;
        }
        return false;
    }

    public final void updateLayout() {
        // Full-screen menus start at 0, and kind 1 keeps its own y. Outside full screen the height
        // stretches to the page height, and setFocus reapplies the view size.
        int top = AppContext.isFullScreen() ? 0 : owner.getTotalHeight();
        if (kind != 1 && top != y) {
            y = (short) top;
        }
        if (!AppContext.isFullScreen() && y + height != owner.pageHeight) {
            height = (short) (owner.pageHeight - y);
        }
        setFocus(focusIndex);
        owner.toolbar.update();
    }

    public final String getTitle() {
        WebPage item;
        int index;
        // Pages known to Popups take their title from there.
        if ((index = Popups.indexOf(item = getCurrentItem())) != -1) {
            return Popups.getInstance().getTitle(index);
        }
        return item.getTitle();
    }

    public final void showTitleBar() {
        // Only the width is saved and the mode switched; layout is not run here, so the content
        // moves down on the next layout.
        savedWidth = width;
        if (layoutMode != 0) {
            layoutMode = 0;
        }
    }

    /**
     * Paint the title bar.
     * @param painter Painter
     * @param w width
     * @param h height
     * @param title text
     */
    public static void paintTitleBar(Painter painter, int w, int h, String title) {
        // A cached bar larger than requested is drawn as is; the bar image in images[0] is rebuilt
        // only when smaller than requested in either direction.
        painter.save();
        /* rebuild the cached bar image when it is too small */
        if (AppContext.images[0] == null || AppContext.images[0] != null
                && (h > AppContext.images[0].getHeight() || w > AppContext.images[0].getWidth())) {
            Image tile;
            int tileWidth = (tile = Config.getImage(37)).getWidth();
            Image barImage = Image.createImage(w, h);
            Painter barPainter;
            (barPainter = new Painter(barImage.getGraphics())).setColor(Config.colors[3]);
            // Background colour 3, tile 37 repeated across, then optional images 39, 40 and 41 at
            // the left, centre and right.
            barPainter.fillRect(0, 0, w, h);
            for (int tileX = 0; tileX < w; tileX += tileWidth) {
                barPainter.drawImage(tile, tileX, 0, 20);
            }
            Image leftImage;
            if ((leftImage = Config.getImage(39)) != null) {
                barPainter.drawImage(leftImage, 0, 0, 20);
            }
            Image centerImage;
            if ((centerImage = Config.getImage(40)) != null) {
                barPainter.drawImage(centerImage, w - centerImage.getWidth() >> 1, 0, 20);
            }
            Image rightImage;
            if ((rightImage = Config.getImage(41)) != null) {
                barPainter.drawImage(rightImage, w - rightImage.getWidth(), 0, 20);
            }
            AppContext.images[0] = null;
            AppContext.images[0] = barImage;
        }
        if (AppContext.images[0] != null) {
            painter.drawImage(AppContext.images[0], 0, 0, 20);
        }
        painter.setColor(Config.colors[4]);
        painter.setFont(StringUtil.getFont(AppContext.defaultStyle));
        // The title is centred with an ellipsis, then the tiling goes over the bar.
        painter.drawString(title, 0, 0, w, h, 2, 2, "...", true, 1);
        AppContext.drawTiled(painter, 0, 0, w, h);
        painter.restore();
    }

    private boolean setVisible(int mode) {
        // Returns true only when the mode changed, which tells setFocus to relayout.
        if (visible != mode) {
            visible = (byte) mode;
            return true;
        }
        return false;
    }

    /** Callers (AppContext scrollUp/scrollDown and relayout) pass the top edge: it sets y. */
    public final void setX(int value) {
        y = (short) value;
    }

    /** The left edge. */
    public final void setLeft(int value) {
        x = (short) value;
    }

    public final void setY(int value) {
        y = (short) value;
    }

    public final void setWidth(int value) {
        width = (short) value;
    }

    public final void setHeight(int value) {
        height = (short) value;
    }

    public final void layout() {
        // Content top: the title bar when layoutMode is 0, then the history strip at topOffset
        // when visible is 0. innerHeight subtracts both; a tab bar sits at the bottom of that area
        // and shortens only the page's view. Height 300, title 20 and strip 24 give contentHeight
        // 44 and innerHeight 256; a 50-pixel tab bar leaves a 206-pixel view.
        int top = 0;
        if (layoutMode == 0) {
            top = 0 + titleHeight;
        }
        if (visible == 0) {
            topOffset = (short) top;
            top += menuHeight;
        }
        innerWidth = (short) width;
        int available = height;
        /* subtract the title bar and history strip */
        if (visible == 0) {
            available -= menuHeight;
        }
        if (layoutMode == 0) {
            available -= titleHeight;
        }
        innerHeight = (short) available;
        if (tabBar != null) {
            tabBar.layout();
            tabBar.setX(0);
            tabBar.setY(innerHeight - tabBar.bounds[3]);
            available -= tabBar.bounds[3];
        }
        WebPage item;
        if ((item = getCurrentItem()) != null) {
            item.setViewHeight(available);
            if (item.viewWidth != innerWidth) {
                item.setViewWidth(innerWidth);
            }
        }
        contentHeight = (short) top;
    }

    /**
     * @return the menu below this popup
     */
    public final ItemMenu getPreviousMenu() {
        // Only kind 2 menus have one: the menu below in the owner's page stack, or the owner's
        // active menu when this is first in the stack or not in it.
        if (kind == 2) {
            int index;
            if ((index = owner.pageStack.indexOf(this)) > 0) {
                return (ItemMenu) owner.pageStack.elementAt(index - 1);
            }
            return owner.getMenu(owner.activeMenuIndex);
        }
        return null;
    }

    /** Build a bar of softkey buttons on touch devices. */
    public final void createTabBar() {
        if (DeviceInfo.isTouch() && kind == 1) {
            // Buttons are the font height plus 12 tall in a bar 20 pixels taller, one per soft key
            // in the order left, right, middle; the widest label sets the gap.
            int buttonHeight = StringUtil.getFontHeight(AppContext.defaultStyle) + 12;
            int maxLabelWidth = 0;
            int buttonWidth = 0;
            int barHeight = buttonHeight + 20;
            BottomBar bar = new BottomBar();
            WebPage item;
            if ((item = getCurrentItem()) != null) {
                bar.style = item.getStyle();
            }
            bar.setPadding(1, 0, 0, 0);
            bar.color = Config.colors[324];
            bar.setWidth(width);
            bar.setHeight(barHeight);
            if (leftSoftkey != null) {
                addTab(bar, new TabLabel(leftSoftkey));
                maxLabelWidth = Math.max(0, StringUtil.stringWidth(AppContext.defaultStyle, leftSoftkey.getLabel()));
            }
            if (rightSoftkey != null) {
                addTab(bar, new TabLabel(rightSoftkey));
                maxLabelWidth = Math.max(maxLabelWidth, StringUtil.stringWidth(AppContext.defaultStyle, rightSoftkey.getLabel()));
            }
            if (middleSoftkey != null) {
                addTab(bar, new TabLabel(middleSoftkey));
                maxLabelWidth = Math.max(maxLabelWidth, StringUtil.stringWidth(AppContext.defaultStyle, middleSoftkey.getLabel()));
            }
            int count = bar.size();
            int gap;
            // The gap is ((width - count*maxLabel) * 2) / 5 / (count+1). For example, width 240,
            // two buttons and a 50-pixel label give 18, with buttons (240-54)/2 = 93 wide. A
            // negative gap (labels wider than the bar) is set to 0 and the buttons share the width.
            if ((gap = (width - count * maxLabelWidth << 1) / 5 / (count + 1)) < 0) {
                gap = 0;
                buttonWidth = width / count;
            } else {
                buttonWidth = (width - gap * (count + 1)) / count;
            }
            for (int i = 0; i < count; i++) {
                bar.get(i).setBounds(gap * (i + 1) + buttonWidth * i, (barHeight - buttonHeight) / 2, buttonWidth, buttonHeight);
            }
            tabBar = bar;
            // The menu grows by the bar height, capped at AppContext.maxHeight.
            height = (short) Math.min(height + barHeight, AppContext.maxHeight);
        }
    }

    private void addTab(BottomBar bar, TabLabel tab) {
        // Each button reports to the owner as its listener.
        tab.labelColor = Config.colors[325];
        tab.edgeColor = Config.colors[423];
        tab.align = 2;
        tab.fillColor = Config.colors[424];
        tab.listener = owner;
        bar.add(tab);
    }

    /* Names other classes call these members by. */

    /** The page shown, as getCurrentItem. */
    public final WebPage currentPage() {
        return getCurrentItem();
    }

    /** The page shown, as getCurrentItem. */
    public final WebPage getPage() {
        return getCurrentItem();
    }

    /** The page shown, as getCurrentItem. */
    public final WebPage getScreen() {
        return getCurrentItem();
    }

    /** The menu below a popup, as getPreviousMenu. */
    public final ItemMenu getParent() {
        return getPreviousMenu();
    }

    /** Select a history entry and show it, as showHistory. */
    public final void applyOption(WebPage page, byte index) {
        showHistory(page, index);
    }

    /** Select a history entry and show it, as showHistory. */
    public final void selectFrame(WebPage page, byte index) {
        showHistory(page, index);
    }

    /** Feed one key action, as handleAction. */
    public final void dispatch(int action) {
        handleAction(action);
    }

    /** Feed one key action, as handleAction. */
    public final void navigate(int action) {
        handleAction(action);
    }

    /**
     * A key a sub-screen did not use: page navigation and command keys, as handleNavigation.
     * (dispatchKey would hand it back to the sub-screen.)
     */
    public final void handleCommand(int action, int counter, int[] result) {
        handleNavigation(action, counter, result);
    }

    /** Map a command key to an event, as handleCommandKey. */
    public final void handleKey(int action, int counter, WebPage item) {
        handleCommandKey(action, counter, item);
    }

    /**
     * A command a sub-screen did not use, as commandAction. (dispatchCommand would hand it back
     * to the sub-screen.)
     */
    public final void onCommand(Command2 command) {
        commandAction(command);
    }

    /** Ask for a repaint when this is the active menu, as refreshCommands. */
    public final void repaint() {
        refreshCommands();
    }

    /** Show a page in this menu: it takes the focused page's place, or is added when there is none. */
    public final void setPage(WebPage page) {
        if (getFocusedItem() == null) {
            addItem(page);
        } else {
            replaceCurrent(page);
        }
    }

    /** Set the text of the focused input, as setInput. */
    public final void setValue(String text) {
        setInput(text);
    }
}
