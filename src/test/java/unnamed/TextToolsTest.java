package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Jobs 14-19: search, URL completion, find in page, copy and clipboard, zoom, the text editor. */
class TextToolsTest {

    static AppContext app() throws Exception {
        Emulator.startMidlet();
        return WebClient.appContext;
    }

    static boolean titled(AppContext app, String title) {
        WebPage page = app.getCurrentPage().getCurrentItem();
        return page != null && title.equals(page.getTitle());
    }

    /** Waits until a screen of the given kind is shown, and returns it. */
    static Object shown(final Class kind) throws Exception {
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return kind.isInstance(Emulator.current());
            }
        }, 5000);
        return Emulator.current();
    }

    /** Opens the stub page in a new tab and waits for its title. */
    static AppContext open(String path, final String title) throws Exception {
        final AppContext app = app();
        app.createTab();
        app.openPage(Emulator.url(path));
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return titled(app, title) && app.getCurrentPage().getCurrentItem().rootNode != null;
            }
        }, 10000), path + " loads");
        return app;
    }

    /** Job 14: the search box sends the words through the chosen engine's template. */
    @Test
    void searchUsesEngineTemplate() throws Exception {
        final AppContext app = app();
        app.closeMenus();
        app.handleEvent((byte) 47, (byte) 0, null);
        assertEquals(1, SuggestionList.getInstance().mode);
        TextEntry.getInstance().setText("second page");
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return titled(app, "Search: second page");
            }
        }, 8000), "the engine's results page for the words loads");
        assertTrue(Config.searchTerms.contains("second page"), "the words are kept for the search box");
        // The search box offers a kept search that starts with what is typed.
        app.handleEvent((byte) 47, (byte) 0, null);
        try {
            TextEntry.getInstance().setText("sec");
            app.handleEvent((byte) -94, (byte) 0, "sec");
            app.handleEvent((byte) -94, (byte) 3, new Integer(1));
            app.handleEvent((byte) -94, (byte) 3, new Integer(1));
            assertEquals("ond page", TextEntry.getInstance().suggestion);
        } finally {
            app.handleEvent((byte) -94, (byte) 2, null);
        }
    }

    /** Job 15: a typed address completes what is typed in the address box. */
    @Test
    void addressBoxCompletesTypedUrls() throws Exception {
        AppContext app = app();
        SuggestionList list = SuggestionList.getInstance();
        list.submit(Emulator.url("second.html"), 0);
        String typed = Emulator.url("second.html").substring(7);
        assertTrue(Config.typedUrls.contains(typed), "the typed address is kept without http://");
        final AppContext ui = app;
        // the page it loads is shown and done before the box opens again (its end would reset the box under the typing)
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                WebPage p = ui.getCurrentPage().getCurrentItem();
                return p != null && Emulator.url("second.html").equals(p.url) && !ui.getCurrentPage().isActive();
            }
        }, 10000), "the tab is done loading");
        list.show(true, (byte) 0, "");
        try {
            String prefix = "127.0.0.1:" + Emulator.server.port() + "/sec";
            TextEntry.getInstance().setText(prefix);
            app.handleEvent((byte) -94, (byte) 0, prefix);
            assertEquals("ond.html", TextEntry.getInstance().suggestion);
            // the box's own beginnings of an address ("www.") complete from two typed characters on
            list.close();
            list.show(true, (byte) 0, "");
            TextEntry.getInstance().setText("ww");
            app.handleEvent((byte) -94, (byte) 0, "ww");
            assertEquals("w.", TextEntry.getInstance().suggestion);
        } finally {
            list.close();
        }
    }

    /** Job 16: find in page counts the hits, and next/previous step through them with wrap-around. */
    @Test
    void findInPageStepsThroughHits() throws Exception {
        AppContext app = open("second.html", "Second");
        app.handleEvent((byte) 35, (byte) 0, null);
        SearchPanel panel = app.textInput;
        try {
            app.handleEvent((byte) -94, (byte) 0, "e");
            assertTrue(panel.matchCount > 2, "hits: " + panel.matchCount);
            java.lang.reflect.Field f = SearchPanel.class.getDeclaredField("selectedIndex");
            f.setAccessible(true);
            assertEquals(0, f.getInt(panel));
            app.handleEvent((byte) -94, (byte) 3, new Integer(6));
            assertEquals(1, f.getInt(panel));
            app.handleEvent((byte) -94, (byte) 3, new Integer(1));
            app.handleEvent((byte) -94, (byte) 3, new Integer(1));
            assertEquals(panel.matchCount - 1, f.getInt(panel));
        } finally {
            app.handleEvent((byte) -94, (byte) 2, null);
        }
    }

    /** The box around the pixels of one colour in the page under the find bar, {left, top, right, bottom}, or null. */
    static int[] box(AppContext app, javax.microedition.lcdui.Image screen, int colour) {
        int w = app.getWidth() - 40;
        int h = app.getHeight() - app.bottomBar3.getHeight();
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int row = StringUtil.fontHeight(AppContext.defaultStyle);
        int[] b = null;
        for (int y = row * 2 + row / 2 + 8; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((rgb[y * w + x] & 0xFFFFFF) == (colour & 0xFFFFFF)) {
                    b = b == null ? new int[] {x, y, x, y}
                            : new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y)};
                }
            }
        }
        return b;
    }

    /** Job 16 on the touch device: the find bar paints its count; the keypad's Search leaves the first hit highlighted in view, DOWN and UP move it; Cancel closes it. */
    @Test
    void findInPageByTapsAndKeys() throws Exception {
        AppContext app = open("find.html", "Fruit");
        app.closeMenus(); // no menu left open by another test
        if (app.choiceList != null) {
            app.choiceList.hide();
        }
        Emulator.key(-6); // the main menu: Find in page is its second item
        Emulator.screen();
        Emulator.key(-2);
        Emulator.screen();
        Emulator.key(-5);
        final SearchPanel panel = app.textInput;
        NativeInput pad = NativeInput.getInstance();
        assertTrue(panel != null && NativeInput.isActive(), "the find bar opens with the keypad");
        int[] keys = {'7', '5', '5', '5', '8', '8', '6'}; // p l u m
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(keys[i]);
        }
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return panel.matchCount == 3; }
        }, 5000), "three hits of \"plum\": " + panel.matchCount);
        javax.microedition.lcdui.Image screen = Emulator.screen();
        int[] rgb = new int[30 * pad.getTop()];
        screen.getRGB(rgb, 0, 30, app.getWidth() - 30, 0, 30, pad.getTop());
        boolean counted = false;
        for (int i = 0; i < rgb.length; i++) {
            counted |= (rgb[i] & 0xFFFFFF) == (Config.colors[414] & 0xFFFFFF);
        }
        assertTrue(counted, "the hit count is painted at the bar's right");
        // the keypad's action key, captioned Search: the last of its fifth row
        tap(app, app.getWidth() * 5 / 6, pad.getTop() + 4 * NativeInput.HEIGHT / 6 + 10);
        assertTrue(app.textInput == panel && !NativeInput.isActive(), "Search keeps the find bar and gives the page back");
        int[] first = box(app, Emulator.screen(), Config.colors[415]);
        assertTrue(first != null, "a highlighted hit is painted in the page");
        Emulator.key(-2);
        int[] second = box(app, Emulator.screen(), Config.colors[415]);
        assertTrue(second != null && second[1] > first[3], "DOWN highlights the next hit, below the first");
        Emulator.key(-2); // the third hit: the page scrolls to it
        Emulator.key(-1);
        int[] back = box(app, Emulator.screen(), Config.colors[415]);
        assertTrue(back != null && back[3] - back[1] == first[3] - first[1], "UP shows the second hit again, whole under the bar");
        // a tap on the field (its lower half: the header under the bar takes its upper part) brings the keypad back;
        // its Cancel (the sixth row) closes the bar
        int row = StringUtil.fontHeight(AppContext.defaultStyle);
        tap(app, 20, 2 * row + row / 4);
        assertTrue(NativeInput.isActive(), "the keypad is back");
        tap(app, 20, pad.getTop() + 5 * NativeInput.HEIGHT / 6 + 10);
        assertTrue(app.textInput == null && box(app, Emulator.screen(), Config.colors[415]) == null, "Cancel closes the bar");
    }

    static void tap(AppContext app, int x, int y) throws InterruptedException {
        app.onPointerPressed(x, y);
        Thread.sleep(50);
        app.onPointerReleased(x, y);
    }

    /** Job 17: text selected by dragging is copied; the clipboard list edits, pastes, deletes and clears. */
    @Test
    void selectCopyAndClipboardList() throws Exception {
        AppContext app = open("second.html", "Second");
        // No screens left stacked by earlier steps, and no pending paste into the in-canvas editor.
        app.navStack.removeAllElements();
        app.isLoading = false;
        TextSelector sel = TextSelector.getInstance();
        app.handleEvent((byte) 88, (byte) 0, null);
        assertTrue(sel.isActive(), "selection starts, its start on the first line in view (the Home link)");
        // The end handle is dragged up into the first line, after "second ", through the canvas's
        // pointer handlers (moves closer than 40 ms apart are dropped).
        app.onPointerPressed(2, 40);
        for (int x = 10; x <= 60; x += 10) {
            Thread.sleep(60);
            app.onPointerDragged(x, 40);
        }
        app.onPointerReleased(60, 40);
        // The copy item (event 94) of the selection's menu, which closes as its item is chosen.
        app.closeMenus();
        app.handleEvent((byte) 94, (byte) 0, null);
        assertTrue(!sel.isActive(), "copying ends the selection");
        assertEquals("page.", Config.savedPhrases.firstElement());

        app.handleEvent((byte) 38, (byte) 0, null);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) shown(javax.microedition.lcdui.List.class);
        assertEquals("page.", list.getString(0));
        list.setSelectedIndex(0, true);
        app.commandAction(new Command2("edit", (short) 604, 4, 1), list);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) shown(javax.microedition.lcdui.TextBox.class);
        assertEquals("page.", box.getString());
        box.setString("page two");
        app.commandAction(new Command2("save", (short) 605, 4, 1), box);
        assertEquals("page two", Config.savedPhrases.elementAt(0));
        assertEquals("page two", list.getString(0));

        // Paste: from the address box's own list, into the box at its caret.
        app.handleEvent((byte) 48, (byte) 0, null);
        javax.microedition.lcdui.TextBox address = (javax.microedition.lcdui.TextBox) shown(javax.microedition.lcdui.TextBox.class);
        address.setString("x ");
        app.commandAction(app.cmdCopy, address);
        javax.microedition.lcdui.List paste = (javax.microedition.lcdui.List) shown(javax.microedition.lcdui.List.class);
        paste.setSelectedIndex(0, true);
        app.commandAction(new Command2("paste", (short) 600, 4, 1), paste);
        assertEquals(address, shown(javax.microedition.lcdui.TextBox.class));
        assertTrue(address.getString().indexOf("page two") >= 0, address.getString());

        Config.savedPhrases.addElement("other");
        app.handleEvent((byte) 38, (byte) 0, null);
        list = (javax.microedition.lcdui.List) shown(javax.microedition.lcdui.List.class);
        list.setSelectedIndex(0, true);
        app.commandAction(new Command2("delete", (short) 601, 4, 1), list);
        assertEquals(1, Config.savedPhrases.size());
        assertEquals("other", list.getString(0));
        app.commandAction(new Command2("clear", (short) 602, 4, 1), list);
        java.lang.reflect.Field f = AppContext.class.getDeclaredField("cmdRefresh");
        f.setAccessible(true);
        app.commandAction((javax.microedition.lcdui.Command) f.get(app), (javax.microedition.lcdui.Displayable) shown(javax.microedition.lcdui.Alert.class));
        assertEquals(0, Config.savedPhrases.size());
        assertEquals(app, shown(AppContext.class));

        // The in-canvas editor's own copy command (9) copies what is typed.
        app.handleEvent((byte) 47, (byte) 0, null);
        try {
            TextEntry.getInstance().setText("typed words");
            app.handleEvent((byte) -126, (byte) 9, null);
            assertEquals("typed words", Config.savedPhrases.firstElement());
        } finally {
            app.handleEvent((byte) -94, (byte) 2, null);
        }
        // The "copied" message waits for the user; dismissing it returns to the canvas.
        shown(javax.microedition.lcdui.Alert.class);
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(app);
        assertEquals(app, shown(AppContext.class));
    }

    /** Job 19: multi-tap keys, '#' cycling abc/123/ABC, and the on-screen keypad feeding the same field. */
    @Test
    void textEditorMultiTapModesAndKeypad() throws Exception {
        AppContext app = app();
        app.closeMenus();
        app.handleEvent((byte) 47, (byte) 0, null);
        TextEntry te = TextEntry.getInstance();
        try {
            assertTrue(te.active, "the search box edits in the canvas");
            Emulator.key('4');
            Emulator.key('4');
            Emulator.key('2');
            assertEquals("ha", te.getText());
            Emulator.key('#');
            Emulator.key('5');
            Emulator.key('#');
            Emulator.key('2');
            Emulator.key('#');
            Emulator.key('9');
            assertEquals("ha5Aw", te.getText());
            NativeInput pad = NativeInput.getInstance();
            pad.show();
            int x = app.getWidth() * 5 / 6;
            int y = pad.getTop() + 5;
            assertTrue(pad.handlePointer(x, y, 0));
            assertTrue(pad.handlePointer(x, y, 2));
            assertEquals("ha5Awd", te.getText());
            pad.hide();
            // Clear deletes before the caret; left from the start wraps to the end.
            Emulator.key(-8);
            assertEquals("ha5Aw", te.getText());
            for (int i = 0; i < 6; i++) {
                Emulator.key(-3);
            }
            Emulator.key('0');
            assertEquals("ha5Aw ", te.getText());
            // Holding clear deletes one character a repeat, and the sixth repeat erases the rest.
            for (int i = 0; i < 5; i++) {
                te.handleKey(-8, 1);
            }
            assertEquals("h", te.getText());
            te.handleKey(-8, 1);
            assertEquals("", te.getText());
        } finally {
            app.handleEvent((byte) -94, (byte) 2, null);
        }
    }

    /** Job 18: a picture wider than the screen toggles to the page overview and back, animated over the paints. */
    @Test
    void zoomOverviewAndBack() throws Exception {
        AppContext app = app();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(600, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        app.createTab();
        app.loadImage(app.getCurrentPage(), out.toByteArray(), "wide.png");
        WebPage page = app.getCurrentPage().getCurrentItem();
        assertEquals(600, page.layoutWidth);
        assertEquals(256 * page.viewWidth / 600, page.scale, "a page wider than the view gets its overview scale");
        assertTrue(!page.isScaled(), "the page opens at full size");
        page.toggleZoom();
        assertTrue(page.isScaled(), "overview");
        for (int i = 0; i < 8; i++) {
            Emulator.screen();
        }
        assertEquals(0, page.zoomDirection, "the zoom animation ends");
        assertTrue(page.isScaled(), "overview stays");
        page.toggleZoom();
        for (int i = 0; i < 8; i++) {
            Emulator.screen();
        }
        assertTrue(!page.isScaled(), "back at full size");
    }
}
