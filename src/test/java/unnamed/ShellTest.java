package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Jobs 2 3 4 5 13 22 23 24 25 32: the shell, its menus, dialogs, tabs, settings and phone links. */
class ShellTest {

    AppContext app;

    @BeforeEach
    void start() throws Exception {
        Emulator.startMidlet();
        app = WebClient.appContext;
        // no dialog or menu of another test stays open
        for (int i = 0; i < 5 && AppContext.hasPendingPages(); i++) {
            app.detachPage((ItemMenu) app.pageStack.peek(), true);
        }
        app.closeMenus();
        if (app.choiceList != null) {
            app.choiceList.hide();
        }
    }

    /** Calls a member of AppContext the way its own handlers do (many are private). */
    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }

    static Object field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    /** The ids of a menu's items, in order. */
    static int[] ids(Menu menu) throws Exception {
        Vector items = (Vector) field(menu, "items");
        int[] ids = new int[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Menu.getItemId(items.elementAt(i));
        }
        return ids;
    }

    static boolean has(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    void event(int type) {
        app.handleEvent((byte) type, (byte) -128, null);
    }

    /** A fresh tab with the given page loaded. */
    ItemMenu openTab(final String url) throws Exception {
        while (app.history.size() > 1) {
            app.removePageAt(app.history.size() - 1);
        }
        final ItemMenu tab = app.createTab();
        assertNotNull(tab);
        app.openPage(url);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                WebPage p = tab.getCurrentItem();
                return p != null && url.equals(p.url) && !tab.isActive();
            }
        }, 10000), "page " + url + " loaded");
        return tab;
    }

    // ---------------------------------------------------------------- job 2

    @Test
    void pauseSavesSettingsAndLists() throws Exception {
        boolean old = Config.clearOnExit;
        Config.clearOnExit = !old;
        Config.typedUrls.addElement("http://kept.example/");
        app.pause();
        Config.clearOnExit = old;
        Config.typedUrls.removeElement("http://kept.example/");
        Config.load();
        assertEquals(!old, Config.clearOnExit, "the setting came back from the record store");
        assertTrue(Config.typedUrls.contains("http://kept.example/"), "and the typed addresses");
        Config.clearOnExit = old;
        Config.typedUrls.removeElement("http://kept.example/");
        app.pause();
    }

    @Test
    void exitDialogClearsHistoryWhenTicked() throws Exception {
        openTab(Emulator.url("index.html"));
        boolean old = Config.clearOnExit;
        Config.clearOnExit = true;
        Config.typedUrls.addElement("http://typed.example/");
        int tabs = app.history.size();
        event(127);
        ItemMenu dialog = app.getCurrentPage();
        WebPage page = dialog.getCurrentItem();
        assertEquals(Strings.get(64), page.getTitle());
        assertEquals(tabs, app.history.size(), "the dialog is not a tab");
        String[][] values = page.form.getValues();
        assertEquals("ext:sbh_clear_browsed", values[0][0]);
        assertFalse("".equals(values[1][0]), "the box starts ticked as the setting says");
        // what the dialog's leave command does before exit(), which would end the shared MIDlet
        call(app, "syncBrowsingFlags", new Class[0], new Object[0]);
        assertEquals(0, Config.typedUrls.size(), "history cleared");
        assertTrue(Config.clearOnExit);
        Emulator.key(-7);
        assertFalse(AppContext.isTransitioning(), "the right soft key (Cancel) answers the dialog");
        assertEquals(Emulator.url("index.html"), app.getCurrentPage().getCurrentItem().url);
        Config.clearOnExit = old;
    }

    // ---------------------------------------------------------------- job 3

    @Test
    void mainMenu() throws Exception {
        openTab(Emulator.url("index.html"));
        Emulator.key(-6);
        Menu menu = app.getPopup();
        assertTrue(menu != null && menu.open, "the left soft key opens the menu");
        int[] ids = ids(menu);
        assertTrue(has(ids, 42) && has(ids, 101), "main menu items");
        byte sort = Config.sortMode;
        Emulator.key('1');
        assertFalse(menu.open, "digit 1 chooses the first item");
        assertTrue(Config.sortMode != sort, "and runs it");
        Config.sortMode = sort;
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(app);
        for (int i = 0; i < 5 && AppContext.hasPendingPages(); i++) {
            app.detachPage((ItemMenu) app.pageStack.peek(), true);
        }
    }

    /** The header's entries do what they read: FIRE on "Address" opens the address box, on "Search" the search box. */
    @Test
    void headerEntriesOpenAddressAndSearchBoxes() throws Exception {
        openTab(Emulator.url("second.html"));
        String[] labels = {Strings.get(36), Strings.get(274)};
        for (int mode = 0; mode < 2; mode++) {
            // UP brings the header back with its focus, RIGHT goes on to the search entry
            for (int i = 0; i < 4 && (app.headerBar.state != 0 || app.headerBar.focusIndex < 0); i++) {
                Emulator.key(-1);
            }
            if (app.headerBar.focusIndex != mode) {
                Emulator.key(-4);
            }
            assertEquals(labels[mode], ((Object[]) app.headerBar.getItem(app.headerBar.focusIndex))[0]);
            Emulator.key(-5);
            assertTrue(TextEntry.isDialogMode() && SuggestionList.getInstance().mode == mode, "the box of " + labels[mode]);
            Emulator.save(Emulator.screen(), "header-" + mode + ".png");
            Emulator.key(-7);
            assertFalse(TextEntry.isDialogMode(), "the right soft key closes it");
            Emulator.screen();
        }
    }

    /** On the touch device UP past a scrolled web page's first link focuses the header again. */
    @Test
    void upPastFirstLinkFocusesHeader() throws Exception {
        openTab(Emulator.url("index.html"));
        TabsKeysTest.headerByUp(app, "touch");
        // RIGHT past Search and LEFT past Address keep the header shown, its focus where it was
        TabsKeysTest.upToHeader(app);
        for (int mode = 1; mode >= 0; mode--) {
            Emulator.key(mode == 1 ? -4 : -3);
            Emulator.key(mode == 1 ? -4 : -3);
            assertTrue(app.headerBar.state == 0 && app.headerBar.focusIndex == mode, "the header keeps entry " + mode);
            Emulator.key(-5);
            assertTrue(TextEntry.isDialogMode() && SuggestionList.getInstance().mode == mode, "FIRE opens its box");
            Emulator.key(-7);
        }
        Emulator.key(-2);
        assertTrue(app.headerBar.focusIndex == -1 && app.getCurrentPage().getCurrentItem().nodeIndex >= 0, "DOWN: the page");
    }

    // ---------------------------------------------------------------- job 4

    /** A held press on the page shows the hold indicator as frames paint, then the context menu. */
    @Test
    void longPressOpensContextMenu() throws Exception {
        openTab(Emulator.url("index.html"));
        app.onPointerPressed(60, 120);
        app.onPointerReleased(60, 120);
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(app);
        app.closeMenus();
        Thread.sleep(200);
        app.onPointerPressed(60, 120);
        paintUntilMenu(app);
        app.onPointerReleased(60, 120);
        assertTrue(app.choiceList != null && app.choiceList.open, "the context menu opens");
        app.choiceList.hide();
        app.closeMenus();
    }

    /**
     * A press held: a frame is painted each time the hold loop asks for one (flag 512), as the canvas does, until the menu
     * opens; then the press is held a moment more, so a frame the canvas paints at the same time (and its long press) ends
     * before the next key.
     */
    static void paintUntilMenu(AppContext app) throws Exception {
        for (int i = 0; i < 300 && (app.choiceList == null || !app.choiceList.open); i++) {
            if ((app.repaintFlags & 512) != 0) {
                Emulator.screen();
            }
            Thread.sleep(10);
        }
        Thread.sleep(300);
    }

    /**
     * FIRE held on a link opens its menu and its release picks no row (View changed the colours); Search >
     * Save page by keys opens the save form, whose Cancel (FIRE) leaves no menu opening by itself a second later.
     */
    @Test
    void heldFireOpensTheLinkMenuAndCancelLeavesNone() throws Exception {
        openTab(Emulator.url("index.html"));
        Emulator.key(-2);
        byte scheme = Config.colorScheme;
        app.onKeyPressed(-5);
        paintUntilMenu(app);
        app.onKeyReleased(-5);
        assertTrue(app.choiceList != null && app.choiceList.open && Config.colorScheme == scheme, "the menu stays, no row picked");
        int[] keys = {-2, -2, -5, -2, -5}; // Search, Save page
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(keys[i]);
        }
        assertEquals("ext:pagesave", app.getCurrentPage().getCurrentItem().url, "the save form");
        Emulator.key(-5);
        assertEquals(Emulator.url("index.html"), app.getCurrentPage().getCurrentItem().url, "Cancel closes it");
        Thread.sleep(1500); // past the long press's time
        assertFalse(app.choiceList != null && app.choiceList.open, "no menu opens by itself");
    }

    // ---------------------------------------------------------------- job 5

    @Test
    void toastAndAlert() throws Exception {
        app.showToast("hello");
        assertTrue(((Byte) field(AppContext.class, "toastState")).byteValue() != 0);
        app.showAlert("message", null);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() instanceof javax.microedition.lcdui.Alert;
            }
        }, 3000));
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(app);
    }

    // ---------------------------------------------------------------- job 13

    @Test
    void tabsAtMostEightAndCloseOthers() throws Exception {
        openTab(Emulator.url("second.html"));
        while (app.history.size() < 8) {
            assertNotNull(app.createTab());
        }
        assertNull(app.createTab(), "no ninth tab");
        assertEquals(8, app.history.size());
        assertTrue(AppContext.isTransitioning(), "a message tells the limit");
        app.closeDialog();
        assertFalse(AppContext.hasPendingPages());
        app.selectPage(3);
        ItemMenu third = app.getCurrentPage();
        event(21);
        assertSame(app.getPage(2), app.getCurrentPage());
        event(22);
        assertSame(third, app.getCurrentPage());
        call(app, "closeOtherPages", new Class[0], new Object[0]);
        assertEquals(1, app.history.size());
        assertSame(third, app.getCurrentPage());
    }

    /** The open-windows list by keys: DOWN moves its highlight, FIRE switches to that tab, the right soft key closes it. */
    @Test
    void tabListByKeys() throws Exception {
        openTab(Emulator.url("index.html"));
        assertNotNull(app.createTab());
        ItemMenu first = app.getPage(0);
        event(6);
        KeyCodes list = KeyCodes.getInstance();
        assertTrue(AppContext.isDialogShown());
        Emulator.key(-2);
        assertEquals(0, list.selectedId, "DOWN highlights the first tab");
        Emulator.key(-5);
        assertFalse(AppContext.isDialogShown(), "FIRE picks it");
        assertSame(first, app.getCurrentPage());
        event(6);
        Emulator.key(-7);
        assertFalse(AppContext.isDialogShown(), "the right soft key closes the list");
        assertSame(first, app.getCurrentPage());
    }

    /** Whether the middle of the title of the tab list's row of tab id shows on the screen in more than one colour (its text painted). */
    boolean rowPainted(KeyCodes list, int id) {
        LayoutNode rows = list.page.rootNode;
        int i = id * 3; // a row: its title (50), its icon (49), a line break
        int y = list.view.y + list.view.contentHeight + rows.yPositions[i] - list.page.offsetY;
        javax.microedition.lcdui.Image title = javax.microedition.lcdui.Image.createImage(Emulator.screen(),
                list.view.x + rows.xPositions[i] + 24, y + rows.heights[i] / 3, rows.widths[i] - 48, rows.heights[i] / 3, 0);
        return Emulator.colours(title) > 1;
    }

    /** Job 13: the tab list paints every tab's row (the current one too); DOWN goes through all eight, FIRE picks one, a tap picks one. */
    @Test
    void tabListRowsByKeysAndTaps() throws Exception {
        openTab(Emulator.url("second.html"));
        while (app.history.size() < 8) {
            assertNotNull(app.createTab());
        }
        app.selectPage(2);
        event(6);
        KeyCodes list = KeyCodes.getInstance();
        assertTrue(rowPainted(list, 2), "the current tab's row is painted");
        for (int i = 0; i < 8; i++) {
            Emulator.key(-2);
            assertEquals(i, list.selectedId, "DOWN highlights the next tab");
            assertTrue(rowPainted(list, i), "row " + i + " is painted");
        }
        Emulator.key(-5);
        assertSame(app.getPage(7), app.getCurrentPage(), "FIRE picks the last tab");
        event(6);
        LayoutNode rows = list.page.rootNode;
        tap(list.view.x + rows.xPositions[3] + 10, list.view.y + rows.yPositions[3] + rows.heights[3] / 2);
        assertFalse(AppContext.isDialogShown(), "a tap on a row closes the list");
        assertSame(app.getPage(1), app.getCurrentPage(), "and picks its tab");
        event(6);
        Emulator.key(-2);
        Emulator.key(-5);
        assertSame(app.getPage(0), app.getCurrentPage(), "FIRE picks the first tab");
        for (int i = 0; i < 150; i++) {
            if ((app.repaintFlags & 512) != 0) {
                Emulator.screen(); // the canvas paints each frame a held press asks for
            }
            Thread.sleep(10);
        }
        assertFalse(app.isPopupOpen(), "and opens no menu on it");
    }

    /** Job 13: a ninth window (an ext:wo: link) opens nothing: the limit's message shows and FIRE answers it. */
    @Test
    void ninthWindowOnlyTellsTheLimit() throws Exception {
        openTab(Emulator.url("second.html"));
        while (app.history.size() < 8) {
            assertNotNull(app.createTab());
        }
        app.selectPage(1);
        app.openPage("ext:wo:" + Emulator.url("index.html"));
        assertEquals(8, app.history.size());
        assertTrue(AppContext.hasPendingPages(), "the limit's message shows");
        Emulator.key(-5);
        assertFalse(AppContext.hasPendingPages(), "FIRE answers it");
        Thread.sleep(500);
        for (int i = 0; i < 8; i++) {
            assertFalse(Emulator.url("index.html").equals(app.getPage(i).getCurrentItem().url), "no tab loads the link");
        }
        assertEquals(Emulator.url("second.html"), app.getCurrentPage().getCurrentItem().url);
        // the same by the address box (the grid's cell) and its Options > Open in new window: the box closes, and
        // after the answer the screen is as before
        int size = app.getWidth() / 6;
        int[] square = new int[2];
        Emulator.screen().getRGB(square, 0, 1, app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2, 1, 1);
        tap(app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2);
        tap(app.hintBar, app.hintBar.indexOf((byte) 45));
        Emulator.key(50);
        Emulator.key(-7);
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return AppContext.hasPendingPages() && !TextEntry.isDialogMode();
            }
        }, 5000), "the limit's message shows, the box is closed");
        Emulator.key(-5);
        assertFalse(AppContext.hasPendingPages(), "FIRE answers it");
        Emulator.screen().getRGB(square, 1, 1, app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2, 1, 1);
        assertEquals(square[0], square[1], "the grid's square is painted");
        tap(app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2);
        tap(app.hintBar, app.hintBar.indexOf((byte) 45));
        assertTrue(TextEntry.isDialogMode(), "the grid's cell opens the box again");
        Emulator.key(-7);
        assertFalse(TextEntry.isDialogMode(), "and its right soft key closes it");
    }

    // ---------------------------------------------------------------- job 25

    void waitUrl(final String url) throws Exception {
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return url.equals(app.getCurrentPage().getCurrentItem().url);
            }
        }, 5000), url);
    }

    @Test
    void historyHelpAndPageInfo() throws Exception {
        openTab(Emulator.url("second.html"));
        event(2);
        WebPage info = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:pg_attribute", info.url);
        assertEquals(Strings.get(73), info.getTitle());
        app.detachPage(app.getCurrentPage(), true);
        app.openPage("ext:lp:lp_history");
        waitUrl("ext:lp:lp_history");
        WebPage history = app.getCurrentPage().getCurrentItem();
        assertEquals(Strings.get(43), history.getTitle());
        app.openPage("ext:lp:lp_help");
        waitUrl("ext:lp:lp_help");
        assertEquals(Strings.get(465), app.getCurrentPage().getCurrentItem().getTitle());
    }

    /** The start page's navigation page (the dock's first) has its title in the page info. */
    @Test
    void navigationPageTitleInPageInfo() throws Exception {
        assertNotNull(app.createTab());
        event(6);
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals("ext:lp:lp_navi", app.getCurrentPage().getCurrentItem().url, "the first tab shows the navigation page");
        event(2);
        String info = LoadingTest.text(app.getCurrentPage().getCurrentItem());
        app.detachPage(app.getCurrentPage(), true);
        assertTrue(info.indexOf(Strings.get(271)) >= 0 && info.indexOf("null") < 0, info);
    }

    // ---------------------------------------------------------------- job 24

    @Test
    void colourScheme() throws Exception {
        int old = Config.colorScheme;
        int next = (old + 1) % Strings.count();
        app.applyColorScheme(next, 31);
        assertEquals(next, Config.colorScheme);
        app.applyColorScheme(old, 31);
    }

    @Test
    void restoreDefaultsAsksFirst() throws Exception {
        openTab(Emulator.url("second.html"));
        byte oldSize = Config.fontSize;
        Config.fontSize = 2;
        event(46);
        assertTrue(AppContext.isTransitioning(), "a confirmation dialog is shown");
        assertEquals(2, Config.fontSize, "nothing reset before the answer");
        event(46);
        assertEquals(1, Config.fontSize, "defaults restored");
        Config.fontSize = oldSize;
    }

    @Test
    void settingsPageSaves() throws Exception {
        openTab(Emulator.url("second.html"));
        event(63);
        assertEquals(Strings.get(216), app.getCurrentPage().getCurrentItem().getTitle());
        byte size = Config.fontSize;
        event(116);
        WebPage page = app.getCurrentPage().getCurrentItem();
        assertEquals(Strings.get(284), page.getTitle());
        Config.fontSize = (byte) (size == 2 ? 0 : 2);
        event(100);
        assertEquals(size, Config.fontSize, "the text size on the page was saved");
        Config.fontSize = (byte) (size == 2 ? 0 : 2);
        Config.load();
        assertEquals(size, Config.fontSize, "and kept in the record store");
    }

    @Test
    void languageChoiceSwitchesToRightToLeft() throws Exception {
        openTab(Emulator.url("second.html"));
        event(118);
        WebPage page = app.getCurrentPage().getCurrentItem();
        assertEquals(Strings.get(286), page.getTitle());
        assertFalse(AppContext.isRtl());
        // pick the second language of the table (Arabic) in the page's first choice, as the choice popup does
        Object[] choice = null;
        for (int i = 0; i < page.resources.size() && choice == null; i++) {
            Object r = page.resources.elementAt(i);
            if (r instanceof Object[] && ((Object[]) r).length > 5 && ((Object[]) r)[5] instanceof Integer) {
                choice = (Object[]) r;
            }
        }
        assertNotNull(choice, "the language choice");
        choice[5] = new Integer(1);
        try {
            event(100);
            assertEquals("ar", Config.languageCode);
            assertTrue(AppContext.isRtl(), "Arabic is right-to-left");
            assertEquals(2, AppContext.getImageTransform(), "icons are mirrored");
        } finally {
            Strings.setLanguage("en-US");
            Config.languageCode = null;
            Config.restartNeeded = false;
            Config.languageChanged = false;
        }
        assertFalse(AppContext.isRtl());
    }

    @Test
    void popupMenuKeysActivateItem() throws Exception {
        openTab(Emulator.url("second.html"));
        Menu menu = new Menu(1);
        menu.addTextItem("Windows", 6);
        menu.addTextItem("Settings", 63);
        app.showPopupFor(menu, null);
        assertTrue(menu.open);
        Emulator.key(-2);
        Emulator.key(-2);
        assertEquals(1, menu.selectedIndex);
        Emulator.key(-5);
        assertFalse(menu.open, "the menu closes on choosing");
        assertEquals(Strings.get(216), app.getCurrentPage().getCurrentItem().getTitle(), "the second item's event ran");
    }

    // ---------------------------------------------------------------- job 32

    @Test
    void phoneLinks() throws Exception {
        openTab(Emulator.url("second.html"));
        app.openPage("wtai://wp/mc;12345");
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() instanceof javax.microedition.lcdui.TextBox;
            }
        }, 3000));
        assertEquals("12345", ((javax.microedition.lcdui.TextBox) Emulator.current()).getString());
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(app);
        app.openPage("sms:555?body=hi%20there");
        waitUrl("ext:sms");
        WebPage sms = app.getCurrentPage().getCurrentItem();
        String[][] v = sms.form.getValues();
        assertEquals("ext:num", v[0][0]);
        assertEquals("555", v[1][0], "the number from the link");
        assertEquals("hi there", v[1][1], "the decoded body");
    }

    @Test
    void tapFocusesAndOpensLink() throws Exception {
        final ItemMenu tab = openTab(Emulator.url("index.html"));
        WebPage page = tab.getCurrentItem();
        Emulator.key(-2);
        byte[] link = WebPage.sizeOfNode(page.currentBlock, page.nodeIndex);
        assertEquals(14, link[0], "DOWN focuses the first link");
        java.util.Vector regions = page.childRects(page.currentBlock, page.nodeIndex);
        int[] r = (int[]) ((Object[]) regions.elementAt(0))[1];
        int x = r[0] + Math.min(r[2], 20) / 2 + 1;
        for (int round = 0; round < 2; round++) {
            TabsKeysTest.upToHeader(app); // the header focused, as on the page's arrival
            int y = r[1] - page.offsetY + tab.y + r[3] / 2;
            page.currentBlock = null;
            page.nodeIndex = -1;
            app.onPointerPressed(x, y);
            assertEquals(14, WebPage.sizeOfNode(page.currentBlock, page.nodeIndex)[0], "the press focuses the link");
            Thread.sleep(50);
            app.onPointerReleased(x, y);
            waitUrl(Emulator.url("second.html")); // the release on it opens it
            // back on the page the link is framed under the header's old focus
            Emulator.key(-7);
            waitUrl(Emulator.url("index.html"));
            assertTrue(app.headerBar.focusIndex == 0 && page.nodeIndex >= 0, "the header focused, the link framed");
            if (round == 1) {
                // UP leaves the first link for the header, whose FIRE opens the address box
                Emulator.key(-1);
                assertTrue(app.headerBar.focusIndex == 0 && page.nodeIndex < 0, "UP: the header focused, the link left");
                TabsKeysTest.fireOnAddress("after back");
                break;
            }
            // one FIRE opens the link once, no box
            Emulator.key(-5);
            assertFalse(TextEntry.isDialogMode(), "FIRE opens no address box");
            waitUrl(Emulator.url("second.html"));
            Emulator.key(-7);
            waitUrl(Emulator.url("index.html")); // one back: the link was opened once
        }
    }

    @Test
    void swipeGoesBackAndForward() throws Exception {
        final ItemMenu tab = openTab(Emulator.url("index.html"));
        app.openPage(Emulator.url("second.html"));
        waitUrl(Emulator.url("second.html"));
        int y = app.getHeight() / 2;
        swipe(20, app.getWidth() - 20, y);
        waitUrl(Emulator.url("index.html"));
        swipe(app.getWidth() - 20, 20, y);
        waitUrl(Emulator.url("second.html"));
    }

    /** A finger moved across the page: press, two moves more than 40 ms apart, release. */
    void swipe(int fromX, int toX, int y) throws Exception {
        app.onPointerPressed(fromX, y);
        Thread.sleep(50);
        app.onPointerDragged((fromX + toX) / 2, y);
        Thread.sleep(50);
        app.onPointerDragged(toX, y);
        Thread.sleep(50);
        app.onPointerReleased(toX, y);
    }

    /** A finger put down and lifted at one point. */
    void tap(int x, int y) throws Exception {
        app.onPointerPressed(x, y);
        Thread.sleep(50);
        app.onPointerReleased(x, y);
    }

    /** A tap in the middle of a bar's cell. */
    void tap(MenuBar bar, int index) throws Exception {
        short[] cell = bar.getBounds(index);
        tap(cell[0] + cell[2] / 2, cell[1] + cell[3] / 2);
    }

    /** Job 4: the square at the bottom right opens the button grid; a tap on a cell runs its event (6, the tab list), not the page under it. */
    @Test
    void gridCellTapRunsItsEvent() throws Exception {
        openTab(Emulator.url("index.html"));
        int size = app.getWidth() / 6;
        for (int i = 0; i < 2; i++) {
            tap(app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2);
            assertTrue(AppContext.hasToolbar(), "the square opens the grid, each time");
            tap(app.hintBar, app.hintBar.indexOf((byte) 6));
            assertFalse(AppContext.hasToolbar(), "the grid closes");
            assertTrue(AppContext.isDialogShown(), "the tab list shows");
            assertEquals(Emulator.url("index.html"), app.getCurrentPage().getCurrentItem().url, "no link under the cell opened");
            Emulator.key(-7);
        }
    }

    /** The page's menu as the grid's Menu cell (-100) opens it: the square, then the cell. */
    Menu gridMenu() throws Exception {
        int size = app.getWidth() / 6;
        tap(app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2);
        tap(app.hintBar, app.hintBar.indexOf((byte) -100));
        assertTrue(app.choiceList.open, "the page's menu shows");
        return app.choiceList;
    }

    /** A tap on an item of the menu's open level, where it was painted. */
    void tap(Menu menu, int index) throws Exception {
        Emulator.screen();
        Menu level = (Menu) call(menu, "getActiveMenu", new Class[0], new Object[0]);
        int[] place = (int[]) ((Object[]) ((Vector) field(level, "items")).elementAt(index))[0];
        tap(place[1] + 10, place[2] + ((Integer) field(level, "itemHeight")).intValue() / 2);
    }

    String title() {
        return app.getCurrentPage().getCurrentItem().getTitle();
    }

    /** Jobs 4 and 22 on the touch device: on a web page the grid's Menu cell, Sidebar > Settings, its General row (not the header under it) and Display's Clear data row; a ticked row and OK clear it. */
    @Test
    void settingsAndClearDataByTaps() throws Exception {
        openTab(Emulator.url("second.html"));
        boolean[] old = (boolean[]) Config.menuItemsVisible.clone();
        java.util.Arrays.fill(Config.menuItemsVisible, false);
        Config.inputHistory.addElement("typed text");
        try {
            Menu menu = gridMenu();
            tap(menu, 2); // Sidebar
            tap(menu, 2); // its Settings
            assertEquals(Strings.get(216), title());
            Emulator.screen(); // each page painted, as the user sees it before the tap
            tap(80, 24); // the first row, General, where the header is while no page is over it
            assertEquals(Strings.get(284), title());
            assertFalse(TextEntry.isDialogMode(), "not the address box");
            tap(app.bottomBar3, 1); // Cancel
            Emulator.screen();
            tap(80, 126); // the fourth row, Display
            assertEquals(Strings.get(287), title());
            Emulator.screen();
            tap(60, 163); // its last row in view, Clear data
            assertEquals(Strings.get(283), title());
            Emulator.screen();
            tap(60, 76); // Input history
            tap(app.bottomBar3, 0); // OK
            assertEquals(0, Config.inputHistory.size(), "input history cleared");
        } finally {
            System.arraycopy(old, 0, Config.menuItemsVisible, 0, 9);
        }
    }

    /** Job 25 on the touch device: the page menu's Page info item (text 73, the info page's title) shows the page info. */
    @Test
    void pageInfoItemByTaps() throws Exception {
        openTab(Emulator.url("second.html"));
        tap(gridMenu(), 1);
        WebPage info = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:pg_attribute", info.url);
        assertTrue(LoadingTest.text(info).indexOf("Second") >= 0, "with the page's title");
        app.detachPage(app.getCurrentPage(), true);
    }

    /** Job 4: a tap on the header's entry does what FIRE on it (the entry the tap focused) does. */
    @Test
    void headerTapDoesWhatFireDoes() throws Exception {
        openTab(Emulator.url("second.html"));
        tap(app.headerBar, 0);
        assertTrue(TextEntry.isDialogMode() && SuggestionList.getInstance().mode == 0, "the tap on \"Address\" opens the address box");
        Emulator.key(-7);
        assertFalse(TextEntry.isDialogMode(), "the right soft key closes it");
        Emulator.key(-5);
        assertTrue(TextEntry.isDialogMode() && SuggestionList.getInstance().mode == 0, "FIRE opens the same");
        Emulator.key(-7);
    }

    /** Jobs 4 and 6: the address box opened by taps (the grid's cell 45) is left by a tap on its Back (the page stays in view) and loads a typed address by a tap on its Go. */
    @Test
    void addressBoxBackAndGoByTaps() throws Exception {
        openTab(Emulator.url("second.html"));
        int size = app.getWidth() / 6;
        tap(app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2);
        tap(app.hintBar, app.hintBar.indexOf((byte) 45));
        assertTrue(TextEntry.isDialogMode() && SuggestionList.getInstance().mode == 0, "the grid's cell opens the address box");
        Emulator.screen(); // the box and its soft keys painted, as the user sees them before the tap
        tap(app.bottomBar3, 0);
        assertFalse(TextEntry.isDialogMode(), "a tap on its Back closes it");
        assertEquals(Emulator.url("second.html"), app.getCurrentPage().getCurrentItem().url, "the page stays in view (its tab is not closed)");
        // opened again, an address typed, and a tap on its Go (the middle soft key) loads it
        tap(app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2);
        tap(app.hintBar, app.hintBar.indexOf((byte) 45));
        Emulator.key(-8);
        LoadingTest.typeKeys(Emulator.url("index.html").substring(7));
        Emulator.save(Emulator.screen(), "address-go.png");
        tap(app.bottomBar3, 1);
        assertFalse(TextEntry.isDialogMode(), "a tap on its Go closes it");
        waitUrl(Emulator.url("index.html"));
    }

    /** Whether the tool bar's cell is shown enabled. */
    boolean enabled(int cell) {
        return ((Boolean) ((Object[]) app.bottomBar3.getItem(cell))[1]).booleanValue();
    }

    /** Jobs 4 and 10: back from a page opened from the start page returns there (the tool bar's back cell, or F2); the back and forward cells follow the tab's history. */
    @Test
    void backReturnsToStartPage() throws Exception {
        while (app.history.size() > 1) {
            app.removePageAt(app.history.size() - 1);
        }
        final ItemMenu tab = app.createTab();
        Emulator.screen(); // the start page painted, as the user sees it before the tap
        tap(20, app.headerBar.getHeight() + 32); // the start page's first link (History)
        waitUrl("ext:lp:lp_history");
        assertTrue(enabled(0) && !enabled(1), "on the page opened: back, no forward");
        tap(app.bottomBar3, 0);
        assertEquals("ext:startpage", tab.getFocusedItem().url, "the back cell returns to the start page");
        assertTrue(!enabled(0) && enabled(1), "there: no back, forward");
        tap(app.bottomBar3, 1);
        assertEquals("ext:lp:lp_history", tab.getFocusedItem().url, "the forward cell goes forward again");
        assertTrue(enabled(0) && !enabled(1), "back again, no forward");
        Emulator.key(-7);
        assertEquals("ext:startpage", tab.getFocusedItem().url, "the right soft key goes back too");
    }

    @Test
    void textSizeItems() throws Exception {
        byte old = Config.fontSize;
        event(56);
        assertEquals(2, Config.fontSize);
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, StringUtil.platform, "the fonts follow");
        event(58);
        assertEquals(0, Config.fontSize);
        assertEquals(javax.microedition.lcdui.Font.SIZE_SMALL, StringUtil.platform);
        Config.fontSize = (byte) (old == 0 ? 1 : 0);
        Config.load();
        assertEquals(0, Config.fontSize, "kept in the record store");
        app.handleEvent((byte) (58 - old), (byte) -128, null);
    }

    @Test
    void outOfMemoryReleasesAndBacksOff() throws Exception {
        openTab(Emulator.url("second.html"));
        try {
            // more than any heap has: every release step runs; a run in which all fail backs off for 8 s
            boolean released = app.ensureMemory(Integer.MAX_VALUE);
            assertEquals(!released, ((Boolean) field(AppContext.class, "busy")).booleanValue());
            assertEquals(Emulator.url("second.html"), app.getCurrentPage().getCurrentItem().url);
            assertNotNull(app.getCurrentPage().getCurrentItem(), "the shown page stays");
            assertTrue(app.ensureMemory(1024), "a small need is met at once");
        } finally {
            Field f = AppContext.class.getDeclaredField("busy");
            f.setAccessible(true);
            f.set(null, Boolean.FALSE);
        }
    }

    @Test
    void tabListSwitchesTab() throws Exception {
        ItemMenu first = openTab(Emulator.url("second.html"));
        app.createTab();
        assertEquals(3, app.history.size());
        assertEquals(2, app.history.indexOf(app.getCurrentPage()));
        event(6);
        KeyCodes list = KeyCodes.getInstance();
        assertNotNull(list.item, "the tab list is shown");
        list.setCurrent(1);
        list.commit();
        assertSame(first, app.getCurrentPage());
        assertNull(list.item);
    }

    @Test
    void contextMenuFollowsFocus() throws Exception {
        openTab(Emulator.url("index.html"));
        app.showMenu(-1, -1, true);
        int[] plain = ids(app.choiceList);
        app.closeMenus();
        app.choiceList.hide();
        Emulator.key(-2);
        WebPage page = app.getCurrentPage().getCurrentItem();
        app.showMenu(-1, -1, true);
        int[] onLink = ids(app.choiceList);
        assertNotNull(WebPage.sizeOfNode(page.currentBlock, page.nodeIndex), "a link has the focus");
        assertTrue(has(plain, 33) && !has(plain, 28), "without focus: the page menu (page info ...)");
        assertTrue(has(onLink, 28) && !has(onLink, 33), "on a link: the link menu");
        app.closeMenus();
        app.choiceList.hide();
    }

    @Test
    void clearDataChecklist() throws Exception {
        openTab(Emulator.url("second.html"));
        boolean[] old = (boolean[]) Config.menuItemsVisible.clone();
        Config.inputHistory.addElement("typed text");
        assertTrue(Config.visitHistory.size() > 0, "the visit is kept");
        event(34);
        ItemMenu dialog = app.getCurrentPage();
        WebPage page = dialog.getCurrentItem();
        assertEquals(Strings.get(283), page.getTitle());
        assertEquals(9, page.resources.size(), "nine kinds of data");
        // tick only "input history"
        for (int i = 0; i < 9; i++) {
            ((int[]) ((Object[]) page.resources.elementAt(i))[2])[0] = i == 2 ? 1 : 0;
        }
        try {
            dialog.commandAction(app.okCommand);
            assertEquals(0, Config.inputHistory.size(), "input history cleared");
            assertTrue(Config.menuItemsVisible[2] && !Config.menuItemsVisible[0], "the ticks are kept for next time");
            assertEquals(Emulator.url("second.html"), app.getCurrentPage().getCurrentItem().url, "open pages stay");
            // the history row also empties the kept visits: the History list shows none
            app.openPage("ext:lp:lp_history");
            waitUrl("ext:lp:lp_history");
            String shown = LoadingTest.text(app.getCurrentPage().getCurrentItem());
            assertTrue(shown.indexOf("Second") < 0 && Config.visitHistory.size() == 0, shown);
        } finally {
            System.arraycopy(old, 0, Config.menuItemsVisible, 0, 9);
            javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(app);
        }
    }

    /** Job 4: a finger dragged up a page taller than the screen scrolls it down by about the drag. */
    @Test
    void dragScrollsLongPage() throws Exception {
        final WebPage page = openTab(Emulator.url("index.html")).getCurrentItem();
        assertTrue(page.scrollsVertically(), "the page is taller than the view");
        int x = app.getWidth() / 2;
        int from = app.getHeight() * 3 / 4, to = app.getHeight() / 4;
        app.onPointerPressed(x, from);
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(50);
            app.onPointerDragged(x, from + (to - from) * i / 4);
        }
        Thread.sleep(50);
        app.onPointerReleased(x, to);
        // hiding the header takes at most its height of the first move; the rest moves the page
        assertTrue(page.scrollY >= from - to - app.headerBar.getHeight() - 30, "scrolled " + page.scrollY);
    }
}
