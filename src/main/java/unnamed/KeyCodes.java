package unnamed;

/** The key predicates and the open-windows list: a dialog over the page listing the open tabs, one of them selected. */

public final class KeyCodes {

    private static KeyCodes instance;

    /** The canvas (also named app and screen). */
    public final AppContext owner;
    public final AppContext app;
    public final AppContext screen;
    /** The dialog pane holding the list (also named view and menu). */
    public ItemMenu item;
    public ItemMenu view;
    public ItemMenu menu;
    /** The list page: a row per open tab. */
    public WebPage page;
    /** Id (tab index) of the highlighted row, -1 for none. */
    public int selectedId = -1;
    /** Id of the row under the pointer, -1 for none. */
    public int selectedIndex = -1;
    /** The tab model the rows act on (this list itself). */
    public KeyCodes target;
    /** Id of the current tab. */
    public int currentId;
    /** The list is shown. */
    public boolean visible;

    private KeyCodes(AppContext owner) {
        this.owner = owner;
        this.app = owner;
        this.screen = owner;
        this.target = this;
    }

    public static KeyCodes getInstance() {
        // Rebuilt when the application context is replaced, so the list never points at an old
        // canvas.
        if (instance == null || instance.owner != AppContext.getInstance()) {
            instance = new KeyCodes(AppContext.getInstance());
        }
        return instance;
    }

    // ---------------------------------------------------------------- the open-windows list

    /** Shows the list of open tabs with the current one selected. */
    public final void open() {
        int count = this.owner.history.size();
        this.currentId = this.owner.history.indexOf(this.owner.getActivePage());
        // An active page not found in the history falls back to the first tab. commit checks the
        // bounds again before switching.
        if (this.currentId < 0) {
            this.currentId = 0;
        }
        // no row is highlighted until the keys or a tap focus one (the rows paint the highlight on the focused row)
        this.selectedId = -1;
        this.selectedIndex = -1;
        int width = this.owner.getWidth() - 8;
        // Each row is a title element (type 50) and a square element (type 49) side by side. On a
        // 240-pixel screen with font height 16, width is 232, rowHeight is 28 and the title
        // element is 232 - 28 - 4 = 200 wide.
        int rowHeight = StringUtil.getFontHeight(AppContext.defaultFont) + 12;
        WebPage list = WebPage.create();
        list.encoding = AppContext.defaultStyle;
        list.setTitle(Strings.get(433));
        list.startLoad();
        for (int i = 0; i < count; i++) {
            ItemMenu tab = (ItemMenu) this.owner.history.elementAt(i);
            WebPage p = tab.getCurrentItem();
            String title = null;
            if (p != null) {
                title = p.getTitle();
                // The title falls back to the page URL, then to a fixed string for tabs with no
                // page or no title.
                if (StringUtil.isEmpty(title)) {
                    title = p.url;
                }
            }
            if (StringUtil.isEmpty(title)) {
                title = Strings.get(153);
            }
            ItemMenu.addCustomElement(list, 50, width - rowHeight - 4, rowHeight,
                    new Object[]{new Integer(i), title, Strings.getImage(i == this.currentId ? 14 : 13)});
            // The square element carries only the tab index.
            ItemMenu.addCustomElement(list, 49, rowHeight, rowHeight, new Integer(i));
            list.pushBd();
        }
        list.stopLoad();
        this.page = list;
        ItemMenu pane = new ItemMenu(this.owner, (byte) 1, null, new Command2(Strings.get(432), (short) 24));
        pane.setWidth(width);
        pane.setLeft(4);
        pane.addItem(list);
        pane.layout();
        this.item = pane;
        this.view = pane;
        this.menu = pane;
        this.visible = true;
        this.owner.invalidate(2359418);
    }

    /** Makes the tab of id the current one in the list. */
    public final void setCurrent(int id) {
        if (id >= 0 && id < this.owner.history.size()) {
            this.currentId = id;
            this.selectedId = id;
        }
    }

    /** Switches to the current tab of the list and closes it. */
    public final void commit() {
        if (this.currentId >= 0 && this.currentId < this.owner.history.size()) {
            // An id outside the tab list only closes the list.
            this.owner.switchTab(this.currentId);
        }
        close();
    }

    /**
     * While the list is shown it takes every key: the right soft key closes it, a press moves in its pane and FIRE's
     * release picks the focused row; the highlighted row follows the focus.
     */
    public final boolean handleKey(int key, int type) {
        if (!this.visible || this.view == null) {
            return false;
        }
        // Soft keys are taken on every event type, but only the right key's release closes the
        // list.
        if (isSoftKey(key)) {
            if (type == 2 && isRightKey(key)) {
                close();
            }
            return true;
        }
        // The pane gets every press, and only FIRE's release (game action 8).
        if (type == 0 || type == 2 && key == 8) {
            this.view.dispatchKey(key, type, new int[1]);
        }
        // a release ends the hold that FIRE's press on the pane started, as on pages: it would run on to a long press,
        // the page menu of the tab picked
        if (type == 2) {
            TouchInput.getInstance().handleEvent(null, 2);
        }
        byte[] focused = this.page == null ? null : this.page.getFocusedElement();
        if (focused != null && (focused[0] == 50 || focused[0] == 49)) {
            Object value = this.page.getData(focused);
            // Type 49 holds the tab index as an Integer directly, and type 50 holds it first in
            // its array.
            this.selectedId = ((Integer) (focused[0] == 49 ? value : ((Object[]) value)[0])).intValue();
        } else {
            this.selectedId = -1;
        }
        this.owner.invalidate(2359418);
        return true;
    }

    /** Hides the list. */
    public final void close() {
        this.visible = false;
        this.selectedIndex = -1;
        this.item = null;
        this.view = null;
        this.menu = null;
        this.page = null;
        this.owner.invalidate(2359418);
    }

    // ---------------------------------------------------------------- key predicates

    /** Left soft key (-6; -21 on some phones). */
    public static boolean isLeftKey(int keyCode) {
        return keyCode == -6 || keyCode == -21;
    }

    /** Right soft key (-7; -22 on some phones). */
    public static boolean isRightKey(int keyCode) {
        return keyCode == -7 || keyCode == -22;
    }

    public static boolean isSoftKey(int keyCode) {
        return isLeftKey(keyCode) || isRightKey(keyCode);
    }

    /** Soft keys, arrows (-1..-4) and fire (-5), raw or as game actions (1 2 5 6 8): keys that type nothing. */
    public static boolean isNavigationKey(int keyCode) {
        return isSoftKey(keyCode) || (keyCode <= -1 && keyCode >= -5) || keyCode == 1 || keyCode == 2 || keyCode == 5 || keyCode == 6 || keyCode == 8;
    }

    /** The digit keys 0..9. */
    public static boolean isDigitKey(int keyCode) {
        // The raw codes are the character codes '0'..'9'.
        return keyCode >= 48 && keyCode <= 57;
    }

    /** '*' and '#'. */
    public static boolean isSpecialKey(int keyCode) {
        // The raw codes are the character codes of '*' (42) and '#' (35).
        return keyCode == 42 || keyCode == 35;
    }

    /** The clear key (-8); 8 is the FIRE game action the canvas hooks hand on. */
    public static boolean isClearKey(int keyCode) {
        return keyCode == -8;
    }

    /** Game actions up, left, right, down (1, 2, 5, 6). */
    public static boolean isArrowKey(int action) {
        return action == 1 || action == 2 || action == 5 || action == 6;
    }

    /** Game actions up and down. */
    public static boolean isVerticalKey(int action) {
        return action == 1 || action == 6;
    }

    /** Game actions left and right. */
    public static boolean isHorizontalKey(int action) {
        return action == 2 || action == 5;
    }

    /** The page-scroll actions of the key mapper (-2034 right, -2033 left, -2032 down, -2031 up). */
    public static boolean isScrollKey(int action) {
        // Inclusive range from -2034 to -2031.
        return action <= -2031 && action >= -2034;
    }

    /** Keys a text field passes on to the browser: soft keys and the call keys (-10, -11). */
    public static boolean isPassThroughKey(int keyCode) {
        return isSoftKey(keyCode) || keyCode == -10 || keyCode == -11;
    }

    /** Keys that leave an empty field: up and down (-1, -2). */
    public static boolean isEmptyFieldKey(int keyCode) {
        return keyCode == -1 || keyCode == -2;
    }

    /** Keys a menu takes: soft keys and fire (-5, game action 8). */
    public static boolean isMenuKey(int keyCode) {
        return isSoftKey(keyCode) || keyCode == -5 || keyCode == 8;
    }
}
