/*
 * Drives the browser in the emulator as a user does, through the shared WebClient.appContext: each
 * test opens a stub page in a new tab with open, moves the focus with focusOn, activates elements
 * with select, and then checks the page title, what the stub server received, or what the browser
 * stored. Global settings such as Config.securityMode are changed only around a step and restored
 * in finally, so later tests in the same run see them unchanged. The helpers open, waitTitle,
 * focusOn, login and select are static so that other test classes can reuse them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Jobs 10-12, 20, 21: links and history, forms, images, saved passwords, cookies. */
class NavigationTest {

    /** Opens the stub page in a new tab and waits for its title. */
    static WebPage open(String path, final String title) throws Exception {
        // The midlet is started on every open; the history is then cut down by dropping its first
        // entries until four remain, so many opens in one run do not let it grow without bound.
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        while (app.history.size() > 4) {
            app.removePageAt(0);
        }
        app.createTab();
        // Relative paths are resolved against the stub server with Emulator.url; a full http: URL,
        // such as the localhost one in the cookie test, is opened unchanged.
        app.openPage(path.startsWith("http:") ? path : Emulator.url(path));
        assertTrue(waitTitle(title), "page " + path + " loads");
        return app.getCurrentPage().getCurrentItem();
    }

    static boolean waitTitle(final String title) throws Exception {
        // Polls for up to 10000 ms and also requires the layout root, so callers can walk the
        // page's nodes as soon as this returns true.
        return Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                WebPage p = WebClient.appContext.getCurrentPage().getCurrentItem();
                return p != null && title.equals(p.getTitle()) && p.rootNode != null;
            }
        }, 10000);
    }

    /** The focused element's node bytes, or null. */
    static byte[] focused(WebPage p) {
        // Null when no block is focused or the node index is negative; otherwise the raw bytes of
        // the focused node, whose first byte the tests compare as a tag.
        return p.currentBlock == null || p.nodeIndex < 0 ? null : WebPage.sizeOfNode(p.currentBlock, p.nodeIndex);
    }

    /** Moves the focus down (game action DOWN) until the focused element's bytes contain text. */
    static byte[] focusOn(final WebPage p, String text) throws Exception {
        return focusOn(p, text, -1);
    }

    /** Moves the focus down until the focused element has the tag, or (tag -1) contains the text. */
    static byte[] focusOn(final WebPage p, String text, int tag) throws Exception {
        ItemMenu menu = WebClient.appContext.getCurrentPage();
        // At most 20 moves; if no element matches by then, null is returned.
        for (int i = 0; i < 20; i++) {
            menu.handleAction(6);
            // the view follows a scroll as the page is painted
            for (int k = 0; k < 40 && p.offsetY != p.scrollY; k++) {
                Emulator.screen();
            }
            byte[] n = focused(p);
            // ISO-8859-1 maps each byte to one char, so indexOf searches the raw node bytes; in
            // tag mode the text is never read, which is why callers may pass null.
            if (n != null && (tag == -1 ? new String(n, "ISO-8859-1").indexOf(text) >= 0 : n[0] == tag)) {
                return n;
            }
        }
        return null;
    }

    @Test
    void linksFocusActivateBackForward() throws Exception {
        WebPage home = open("index.html", "Stub home");
        AppContext app = WebClient.appContext;
        ItemMenu tab = app.getCurrentPage();
        // Key -2 is DOWN, -1 UP and -5 FIRE; after two DOWNs, the UP returns to the second.html
        // link before FIRE opens it.
        Emulator.key(-2);
        byte[] link = focused(home);
        assertTrue(link != null && link[0] == 14 && new String(link, "ISO-8859-1").indexOf("second.html") >= 0,
                "DOWN leaves the header and reaches the link to the second page");
        Emulator.key(-2);
        assertTrue(new String(focused(home), "ISO-8859-1").indexOf("deck.wml") >= 0, "the next DOWN moves on to the next link");
        Emulator.key(-1);
        Emulator.key(-5);
        assertTrue(waitTitle("Second"), "FIRE on the link opens the second page");
        assertTrue(tab.hasPrevious());
        // Event 12 goes back and event 11 forward, as the waits on the titles that follow confirm.
        app.handleEvent((byte) 12, (byte) -1, null);
        assertTrue(waitTitle("Stub home"), "back returns to the first page");
        assertTrue(tab.hasForward());
        app.handleEvent((byte) 11, (byte) -1, null);
        assertTrue(waitTitle("Second"), "forward returns to the second page");
    }

    /** Types user and password into the page's login form and submits it, as a user does. */
    static void login(WebPage page, ItemMenu tab, String user, String password) throws Exception {
        focusOn(page, "user");
        tab.setInput(user);
        focusOn(page, "pass");
        tab.setInput(password);
        // Tag 13 is the element whose select submits the form, as the Received wait in the callers
        // shows.
        focusOn(page, null, 13);
        select();
    }

    static void select() {
        AppContext app = WebClient.appContext;
        // Activating the focused element goes through the tab's toggle command, the same path the
        // soft key takes.
        app.getCurrentPage().commandAction(app.toggleCommand);
    }

    @Test
    void formsTextCheckboxRadioSelectByGetAndPost() throws Exception {
        WebPage home = open("index.html", "Stub home");
        AppContext app = WebClient.appContext;
        ItemMenu tab = app.getCurrentPage();
        focusOn(home, "q");
        tab.setInput("hi you");
        focusOn(home, "yes");
        select();
        focusOn(home, "r", 5);
        select();
        focusOn(home, "s", 9);
        select();
        ItemMenu popup = app.getCurrentPage();
        assertTrue(popup != tab, "a select opens its option list");
        popup.handleAction(1);
        popup.commandAction(app.okCommand);
        assertTrue(app.getCurrentPage() == tab, "OK closes the option list");
        focusOn(home, null, 13);
        select();
        assertTrue(waitTitle("Received"), "the GET form is submitted");
        // The space in the typed text is sent as +, and the query lists q, r and s only, with no
        // field for the checkbox.
        assertEquals("q=hi+you&r=1&s=a", Emulator.server.received.get("/form"),
                "typed text, the box unticked, the first radio and the first option are sent");
        assertTrue(tab.getCurrentItem().wordList.toString().startsWith("GET"));

        WebPage again = open("index.html", "Stub home");
        ItemMenu tab2 = app.getCurrentPage();
        byte mode = Config.securityMode;
        // Under mode 2 the submit goes straight to the server with no keep-password question, so
        // the POST can be awaited directly.
        Config.securityMode = 2;
        try {
            login(again, tab2, "bob", "pw 1");
        } finally {
            Config.securityMode = mode;
        }
        assertTrue(waitTitle("Received"), "the POST form is submitted");
        assertEquals("user=bob&pass=pw+1", Emulator.server.received.get("/form"));
        assertTrue(tab2.getCurrentItem().wordList.toString().startsWith("POST"));
    }

    /** Main menu item 42, its first item, by keys: F1 opens the menu, 1 chooses it; its alert is closed. */
    static void cookieItem() throws Exception {
        Emulator.key(-6);
        Emulator.key('1');
        // Putting the browser's canvas back on the display dismisses the alert shown after the
        // menu choice.
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(WebClient.appContext);
    }

    /** The label of the main menu's first item (42), the menu opened by F1 and closed by F2. */
    static String cookieItemLabel() throws Exception {
        Emulator.key(-6);
        // The popup's private items Vector is read by reflection; each entry is an Object[] whose
        // element 1 is the label text.
        String label = (String) ((Object[]) ((java.util.Vector) ShellTest.field(WebClient.appContext.getPopup(), "items")).elementAt(0))[1];
        Emulator.key(-7);
        return label;
    }

    /** Cookies start off ("Turn cookies on"); the first choice of item 42 turns them on, and a site's cookie goes back to it. */
    @Test
    void cookieItemTurnsCookiesOn() throws Exception {
        open("form?a=5", "Received");
        Config.sortMode = 0; // as at a first start (another test of this run may have turned them on)
        CacheManager.get().disable();
        assertEquals(Strings.get(557), cookieItemLabel());
        // The Received page's word list shows what the request carried, so a missing "visit="
        // means no cookie was sent.
        assertTrue(open("form?a=6", "Received").wordList.toString().indexOf("visit=") < 0, "off: no cookie is kept");
        cookieItem();
        assertEquals(Strings.get(558), cookieItemLabel(), "now it turns them off");
        open("form?a=7", "Received");
        String sent = open("form?a=8", "Received").wordList.toString();
        assertTrue(sent.indexOf("visit=") >= 0, "the cookie set by the site goes back to it: " + sent);
    }

    @Test
    void cookiesKeptSentAndCleared() throws Exception {
        open("index.html", "Stub home");
        // When item 42 is already on, choosing it again would turn cookies off, since the first
        // menu item toggles (label 557 becomes 558).
        if (!AppContext.isAutoMode()) {
            cookieItem(); // cookies start off: turned on the user's way
        }
        open("form?a=1", "Received");
        String sent = open("form?a=2", "Received").wordList.toString();
        assertTrue(sent.indexOf("visit=") >= 0, "the cookie set by the site goes back to it: " + sent);
        // The same server reached under the name localhost counts as another site, so its cookie
        // must not be sent there.
        String other = open("http://localhost:" + Emulator.server.port() + "/form?a=3", "Received").wordList.toString();
        assertTrue(other.indexOf("visit=") < 0, "another site does not get it: " + other);
        // Only the fifth flag is set; the alert that follows and the next request show that this
        // choice clears the cookies.
        WebClient.appContext.applySettings(new boolean[] {false, false, false, false, true, false, false, false, false});
        assertTrue(Emulator.current() instanceof javax.microedition.lcdui.Alert, "the browser says the data is cleared");
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(WebClient.appContext);
        String cleared = open("form?a=4", "Received").wordList.toString();
        assertTrue(cleared.indexOf("visit=") < 0, "clearing the data forgets the cookies: " + cleared);
    }

    /** With the setting "ask", a login form first asks whether to keep the password; its first choice keeps it and submits. */
    @Test
    void loginFormAsksBeforeKeepingPassword() throws Exception {
        WebPage home = open("index.html", "Stub home");
        AppContext app = WebClient.appContext;
        ItemMenu tab = app.getCurrentPage();
        byte mode = Config.securityMode;
        Config.securityMode = 0;
        try {
            login(home, tab, "dave", "asked9");
            ItemMenu question = app.getCurrentPage();
            // A left soft key with id 121 marks the keep-password question; the tab itself would
            // still be current if no question had opened.
            assertTrue(question != tab && question.leftSoftkey != null && question.leftSoftkey.id == 121,
                    "the keep-password question is shown with its choices");
            question.commandAction(question.leftSoftkey);
            // The submit happens only after the answer, so this waits up to 10000 ms for the
            // server to record the body.
            assertTrue(Emulator.waitFor(new Emulator.Check() {
                public boolean ok() {
                    return "user=dave&pass=asked9".equals(Emulator.server.received.get("/form"));
                }
            }, 10000), "the form is submitted after the answer: " + Emulator.server.received.get("/form"));
            assertTrue(waitTitle("Received") && app.getCurrentPage() == tab, "the question closes and the tab shows the reply");
        } finally {
            Config.securityMode = mode;
        }
        // Stored values are looked up by the hash of the form's URL and the field name.
        assertEquals("dave", PageNavigator.findRecord(PageNavigator.hashUrl(Emulator.url("form")), "user"));
    }

    @Test
    void savedPasswordsStoredAndKept() throws Exception {
        WebPage home = open("index.html", "Stub home");
        byte mode = Config.securityMode;
        Config.securityMode = 1;
        try {
            ItemMenu tab = WebClient.appContext.getCurrentPage();
            login(home, tab, "carol", "secret7");
        } finally {
            Config.securityMode = mode;
        }
        int site = PageNavigator.hashUrl(Emulator.url("form"));
        // Writes the settings out, empties the records in memory, then reads everything back, so
        // the values found below come from the record store.
        Config.persistExtra();
        PageNavigator.clearRecords();
        Config.load();
        // load overwrites securityMode from the store, so the value from before the test is set
        // again.
        Config.securityMode = mode;
        assertEquals("carol", PageNavigator.findRecord(site, "user"), "the user name is stored for the form's site");
        assertEquals("secret7", PageNavigator.findRecord(site, "pass"), "and its password, kept in the record store");
    }

    /** The first layout record with the tag: {node, Integer index}, or null. */
    static Object[] find(LayoutNode n, int tag) {
        // Depth first: at each index a child LayoutNode is searched before the record itself is
        // checked, so the first match in document order wins.
        for (int i = 0; n != null && i < n.childCount; i++) {
            Object c = n.children[i];
            Object[] r = c instanceof LayoutNode ? find((LayoutNode) c, tag) : null;
            if (r != null) {
                return r;
            }
            byte[] d = WebPage.sizeOfNode(n, i);
            if (!(c instanceof LayoutNode) && d != null && d[0] == tag) {
                return new Object[] {n, new Integer(i)};
            }
        }
        return null;
    }

    /** Asks for the image the way LayoutNode.paintImage does, until the loader thread has it in the cache. */
    static javax.microedition.lcdui.Image image(WebPage p, Object[] at, int w, int h) throws Exception {
        LayoutNode node = (LayoutNode) at[0];
        int index = ((Integer) at[1]).intValue();
        byte[] data = WebPage.sizeOfNode(node, index);
        // The image reference is read from the node's attribute bytes, as paintImage reads it.
        int ref = LayoutNode.readAttrValue(data, WebPage.emptyBytes2, 0);
        javax.microedition.lcdui.Image img = null;
        // Up to 50 tries 50 ms apart, about 2.5 s; wakeUp prompts the loader thread to fetch
        // between tries.
        for (int i = 0; i < 50 && img == null; i++) {
            img = ImageLoader.getImage(p, node, index, WebPage.readTag(data), ref, new int[] {w, h}, true);
            ImageLoader.wakeUp();
            Thread.sleep(50);
        }
        return img;
    }

    @Test
    void pageImageLoadedDecodedScaledCached() throws Exception {
        WebPage p = open("index.html", "Stub home");
        // Tag 3 is the img element, per the assertion message that follows.
        Object[] at = find(p.rootNode, 3);
        assertTrue(at != null, "the page has its img element");
        javax.microedition.lcdui.Image img = image(p, at, 16, 16);
        // The placeholder stands in until the image is decoded, so it does not count as loaded.
        assertTrue(img != null && img != StringUtil.placeholder, "logo.png is fetched and decoded");
        assertEquals(16, img.getWidth());
        assertEquals(16, img.getHeight());
        // The same 16 by 16 request returns the identical object, proving it came from the cache
        // and was not decoded again.
        assertTrue(image(p, at, 16, 16) == img,
                "the decoded image is kept in the cache");
        javax.microedition.lcdui.Image big = image(p, at, 32, 24);
        assertEquals(32, big.getWidth(), "a different size on the page scales the image");
        assertEquals(24, big.getHeight());
    }
}
