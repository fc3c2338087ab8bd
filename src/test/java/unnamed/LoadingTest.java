package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Jobs 6-9: typed URL, XHTML+CSS, WML decks, the gateway's binary page stream and settings message. */
class LoadingTest {

    static AppContext app() throws Exception {
        Emulator.startMidlet();
        // Ends loads left by an earlier test before this one starts.
        stopLoads();
        return WebClient.appContext;
    }

    /** Ends the current tab's loads (a WML timer keeps its request waiting), so no test runs into another's. */
    @AfterEach
    void tearDown() {
        stopLoads();
    }

    static void stopLoads() {
        AppContext app = WebClient.appContext;
        // Null when the MIDlet has not been started in this JVM yet.
        if (app == null) {
            return;
        }
        ItemMenu tab = app.getCurrentPage();
        WebPage page = tab.getCurrentItem();
        if (page != null) {
            page.stopLoading();
        }
        if (tab.transition != null) {
            tab.transition.stop();
        }
        if (tab.scrollEffect != null) {
            tab.scrollEffect.stop();
        }
    }

    /** Waits until the current tab shows a page with the title. */
    static WebPage waitTitle(final AppContext app, final String title, long ms) throws Exception {
        return waitTitle(app, null, title, ms);
    }

    /** Waits until the current tab shows a page other than before with the title. */
    static WebPage waitTitle(final AppContext app, final WebPage before, final String title, long ms) throws Exception {
        // The wait result is ignored. On a timeout the assert below fails and shows the title
        // actually on screen.
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                WebPage p = app.getCurrentPage().getCurrentItem();
                // "before" skips the page shown before the load, even when its title matches.
                return p != null && p != before && title.equals(p.getTitle());
            }
        }, ms);
        WebPage p = app.getCurrentPage().getCurrentItem();
        assertEquals(title, p.getTitle());
        return p;
    }

    /** The page's words in order. */
    static String text(WebPage p) {
        StringBuffer b = new StringBuffer();
        // Words are joined with a trailing space. A page with no word list gives "".
        for (int i = 0; p.wordList != null && i < p.wordList.count; i++) {
            b.append(p.wordList.getWord(i)).append(' ');
        }
        return b.toString();
    }

    /** The page's content painted as the page view paints it. */
    static Image paint(WebPage p) {
        Image img = Image.createImage(p.viewWidth, p.viewHeight);
        Vector regions = new Vector();
        // A single region covering the whole view, so everything is painted.
        regions.addElement(new int[] {0, 0, p.viewWidth, p.viewHeight});
        p.paintContent(new Painter(img.getGraphics()), regions);
        return img;
    }

    static boolean hasColour(Image img, int rgb) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off; rgb is 0xRRGGBB.
            if ((px[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** The keypad's letters in lower-case mode, key 0 to 9. */
    static final String[] KEYPAD = {" 0", "./:@,_?=-%&1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /** Types the text by multi-tap on the keypad, waiting for the pending letter before a key is pressed again. */
    static void typeKeys(String text) throws Exception {
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            int key = 0;
            // A character on no key (an upper-case letter, say) runs key past 9 and throws
            // ArrayIndexOutOfBoundsException.
            while (KEYPAD[key].indexOf(text.charAt(i)) == -1) {
                key++;
            }
            if (key == last) {
                // The same key twice in a row must wait for the pending letter. Otherwise the new
                // presses cycle that letter instead of starting a new one.
                Thread.sleep(1500);
            }
            for (int n = KEYPAD[key].indexOf(text.charAt(i)); n >= 0; n--) {
                // 48 + key is the code of the digit character: key 5 sends '5'.
                Emulator.key(48 + key);
            }
            last = key;
        }
        // The last letter is only taken once its key times out.
        Thread.sleep(1500);
    }

    /** Job 6 and 7: an address typed by keys without http:// loads the XHTML page, lays it out with its CSS and paints it. */
    @Test
    void typedUrlLoadsStyledPage() throws Exception {
        AppContext app = app();
        // Cleared so the contains check below proves this run kept the address.
        Config.typedUrls.removeAllElements();
        final AppContext ui = app;
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return !ui.getCurrentPage().isActive(); }
        }, 10000), "the tab is done loading");
        app.handleEvent((byte) 45, (byte) 0, null);
        assertTrue(TextEntry.isDialogMode() && TextEntry.getInstance().mode == 2, "the in-canvas address box is open");
        TextEntry.getInstance().setText("");
        String typed = Emulator.url("index.html").substring(7);
        typeKeys(typed);
        assertEquals(typed, TextEntry.getInstance().getText());
        Emulator.key(-5);
        WebPage p = waitTitle(app, "Stub home", 10000);
        assertEquals(Emulator.url("index.html"), p.url);
        assertTrue(Config.typedUrls.contains(typed), "the address is kept in the typed URLs: " + Config.typedUrls);
        String words = text(p);
        assertTrue(words.indexOf("Second page") >= 0 && words.indexOf("forms.") >= 0, words);
        assertTrue(p.layoutHeight > p.viewHeight, "laid out taller than the view: " + p.layoutHeight);
        Image img = paint(p);
        Emulator.save(img, "loading-index.png");
        assertTrue(hasColour(img, 0x0000FF), "h1 blue from style.css, its first rule after @charset");
        assertTrue(hasColour(img, 0x008000), "p.note green from the style element");
        assertTrue(hasColour(img, 0xCC0000), "links red from style.css");
        // An array holder, so the anonymous check can hand out the last image painted.
        final Image[] screen = new Image[1];
        // The canvas paints on its own schedule, so the screen is taken again until the green
        // shows.
        boolean shown = Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                screen[0] = Emulator.screen();
                return hasColour(screen[0], 0x008000);
            }
        }, 8000);
        Emulator.save(screen[0], "loading-screen.png");
        assertTrue(shown, "the canvas paints the page");
    }

    /** The bounds {left, top, right, bottom} of the pixels of the colour, or left 9999 when there are none. */
    static int[] bounds(Image img, int rgb) {
        int w = img.getWidth();
        int[] px = new int[w * img.getHeight()];
        img.getRGB(px, 0, w, 0, 0, w, img.getHeight());
        // Right and bottom start at -1. For any colour found, the width is right - left + 1.
        int[] b = {9999, 9999, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == rgb) {
                b[0] = Math.min(b[0], i % w);
                b[1] = Math.min(b[1], i / w);
                b[2] = Math.max(b[2], i % w);
                b[3] = Math.max(b[3], i / w);
            }
        }
        return b;
    }

    /** Job 7 and 12: display:none leaves its element out, margin-left counts once, images are painted at their size side by side. */
    @Test
    void pageStylesAndImages() throws Exception {
        AppContext app = app();
        WebPage before = app.getCurrentPage().getCurrentItem();
        app.openPage(Emulator.url("page.html"));
        final WebPage p = waitTitle(app, before, "Page styles", 10000);
        assertTrue(text(p).indexOf("Hidden") < 0, "the display:none paragraph is left out: " + text(p));
        final Image[] img = new Image[1];
        // The images load after the title. This waits until the red spans 56 pixels (right - left
        // is 55).
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                img[0] = paint(p);
                return bounds(img[0], 0xC81E1E)[2] - bounds(img[0], 0xC81E1E)[0] == 55;
            }
        }, 8000);
        Emulator.save(img[0], "loading-page.png");
        assertTrue(!hasColour(img[0], 0xFF00FF), "nothing of the hidden paragraph is painted");
        int[] logos = bounds(img[0], 0xC81E1E);
        // logo.png (16 x 16) once at width=40 height=20 and once at its own size, next to each other
        assertEquals(56, logos[2] - logos[0] + 1, "the two images side by side, 40 + 16 wide");
        assertEquals(20, logos[3] - logos[1] + 1, "the sized image is 20 high");
        // 40 - 10 = 30 pixels between the two blocks' left edges.
        assertEquals(30, bounds(img[0], 0x0000C0)[0] - bounds(img[0], 0x00C000)[0], "margin-left 40px against 10px");
        assertTrue(bounds(img[0], 0x00C000)[0] <= 12, "margin-left 10px counts once");
    }

    /** Job 8: a WML deck shows its first card, and the card's ontimer goes to the second card with $(vars) filled in. */
    @Test
    void wmlDeckTimerGoesToSecondCard() throws Exception {
        AppContext app = app();
        // Drops any value of "word" left by an earlier test in the same JVM, so the second card
        // shows this deck's value.
        WebPage.pageRegistry.remove("word");
        WebPage before = app.getCurrentPage().getCurrentItem();
        app.openPage(Emulator.url("deck.wml"));
        WebPage first = waitTitle(app, before, "First card", 10000);
        assertTrue(text(first).indexOf("First card.") >= 0, text(first));
        WebPage second = waitTitle(app, "Second card", 15000);
        assertEquals(Emulator.url("deck.wml#second"), second.url);
        assertTrue(text(second).indexOf("Second card: hello") >= 0, "the input's value is the variable: " + text(second));
    }

    /** Focuses the first element of the record type on the current page by down keys; true when found. */
    static boolean focusType(AppContext app, int type) throws Exception {
        // At most 12 DOWN presses. The focused child must be a byte[] record whose first byte is
        // the type.
        for (int i = 0; i < 12; i++) {
            WebPage p = app.getCurrentPage().getCurrentItem();
            if (p.currentBlock != null && p.nodeIndex >= 0 && p.nodeIndex < p.currentBlock.childCount
                    && p.currentBlock.children[p.nodeIndex] instanceof byte[] && ((byte[]) p.currentBlock.children[p.nodeIndex])[0] == type) {
                return true;
            }
            Emulator.key(-2);
        }
        return false;
    }

    /** Job 8: the card's do runs its go (its setvar and the select's variable reach the second card) and prev goes back. */
    @Test
    void wmlDoGoesToCardAndPrevGoesBack() throws Exception {
        AppContext app = app();
        WebPage.pageRegistry.remove("word");
        WebPage.pageRegistry.remove("pick");
        WebPage before = app.getCurrentPage().getCurrentItem();
        app.openPage(Emulator.url("deck.wml"));
        waitTitle(app, before, "First card", 10000);
        assertTrue(focusType(app, 13), "the do's button takes the focus");
        app.getCurrentPage().getCurrentItem().activate();
        WebPage second = waitTitle(app, "Second card", 4000);
        assertTrue(text(second).indexOf("Second card: set x") >= 0, text(second));
        assertTrue(focusType(app, 13), "the prev do's button takes the focus");
        app.getCurrentPage().getCurrentItem().activate();
        waitTitle(app, "First card", 4000);
    }

    /** Job 8: a do's refresh sets its variable and draws the card again; a go to another card of the deck switches to it from the deck kept, its setvar set and not sent. */
    @Test
    void wmlRefreshRedrawsAndGoSwitchesCard() throws Exception {
        AppContext app = app();
        // Drops any "shade" left by an earlier test, so the first card starts without it.
        WebPage.pageRegistry.remove("shade");
        WebPage before = app.getCurrentPage().getCurrentItem();
        app.openPage(Emulator.url("refresh.wml"));
        final WebPage p = waitTitle(app, before, "Refresh card", 10000);
        assertTrue(focusType(app, 13), "the Set do takes the focus");
        p.activate();
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return text(p).indexOf("Colour: blue") >= 0; }
        }, 8000), "the card is drawn again with the variable: " + text(p));
        Emulator.waitFor(new Emulator.Check() {
            // Waits for the redraw to drop the old focus before DOWN is pressed in the new card.
            public boolean ok() { return p.currentBlock == null; }
        }, 2000);
        Emulator.key(-2);
        assertTrue(focusType(app, 13), "the focus is in the card drawn again");
        Emulator.key(-2);
        // Counted before the go, so an unchanged count proves the deck was not fetched again.
        int fetched = Emulator.server.fetched.size();
        p.activate();
        WebPage b = waitTitle(app, "Card b", 8000);
        assertTrue(text(b).indexOf("Card b: green") >= 0, text(b));
        assertEquals(fetched, Emulator.server.fetched.size(), "the deck is not fetched again: " + Emulator.server.fetched);
    }

    /** Job 9: an address opened through the gateway (t:ppff) comes back as the binary page stream and is shown. */
    @Test
    void gatewayStreamPageIsShown() throws Exception {
        final AppContext app = app();
        app.openUrl(Emulator.url("second.html"));
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                WebPage p = app.getCurrentPage().getCurrentItem();
                return p != null && p.isTypeOne() && "Second".equals(p.getTitle());
            }
        }, 10000);
        WebPage p = app.getCurrentPage().getCurrentItem();
        assertTrue(p.isTypeOne(), "a gateway document");
        assertEquals("Second", p.getTitle());
        // The gateway request format is "t:ppff|" + address + "|".
        assertTrue(Emulator.server.gateway.requests.contains("t:ppff|" + Emulator.url("second.html") + "|"), String.valueOf(Emulator.server.gateway.requests));
        assertTrue(text(p).indexOf("The second page.") >= 0, text(p));
        assertTrue(p.layoutHeight > 0, "laid out");
        Emulator.save(paint(p), "loading-gateway.png");
        assertEquals(Emulator.url("second.html"), p.url, "the gateway page is the address's page");
        // Reload asks the gateway for the address again
        int asked = Emulator.server.gateway.requests.size();
        app.openPage("ext:refresh");
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return Emulator.server.gateway.requests.size() > asked; }
        }, 8000), "reloaded");
        assertEquals("t:ppff|" + Emulator.url("second.html") + "|", Emulator.server.gateway.requests.lastElement());
        // the reloaded page holds its text once
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return !app.getCurrentPage().isActive() && text(app.getCurrentPage().getCurrentItem()).indexOf("The second page.") >= 0;
            }
        }, 8000), "loaded again");
        String again = text(app.getCurrentPage().getCurrentItem());
        // The first and last occurrence are the same, so the reload did not append its text to the
        // old text.
        assertEquals(again.indexOf("The second page."), again.lastIndexOf("The second page."), again);
    }

    /** Job 9: the gateway's settings message (t:acp:) sets the header switches. */
    @Test
    void gatewaySettingsMessageSetsSwitches() throws Exception {
        final AppContext app = app();
        // Reset first, so a 1 can only come from this message.
        CardContext.xUaSwitch = 0;
        app.loadRequest("t:acp:", 0, 12, app.getCurrentPage());
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return CardContext.xUaSwitch == 1; }
        }, 10000), "x_ua_switch 1 from the settings message");
        assertTrue(app.getSidebar().resources.containsKey("lp_navi"), "the local pages of the message are kept");
    }

    /** Job 33: the update check from the menu (event 54) leaves the page in view as it was, and the tab's history too. */
    @Test
    void updateCheckKeepsThePageInView() throws Exception {
        final AppContext app = app();
        WebPage before = app.getCurrentPage().getCurrentItem();
        app.openPage(Emulator.url("second.html"));
        final WebPage p = waitTitle(app, before, "Second", 10000);
        // History size and request count are taken before the event, so both can be compared after
        // it.
        final int pages = app.getCurrentPage().items.size();
        final int asked = Emulator.server.gateway.requests.size();
        app.handleEvent((byte) 54, (byte) -128, null);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return Emulator.server.gateway.requests.size() > asked && !app.getCurrentPage().isActive();
            }
        }, 10000), "t:cp: asked: " + Emulator.server.gateway.requests);
        // Gives any late page switch time to happen before the same-page check.
        Thread.sleep(300);
        assertSame(p, app.getCurrentPage().getCurrentItem(), "the page in view");
        assertEquals(pages, app.getCurrentPage().items.size(), "no page added to the tab's history");
    }

    /** Job 6 error path: a missing page (404) tells the user its status, and the tab keeps its page. */
    @Test
    void missingPageReportsHttpStatus() throws Exception {
        final AppContext app = app();
        WebPage before = app.getCurrentPage().getCurrentItem();
        app.openPage(Emulator.url("second.html"));
        waitTitle(app, before, "Second", 10000);
        app.openPage(Emulator.url("missing.html"));
        boolean shown = Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() instanceof Alert && "HTTP 404".equals(((Alert) Emulator.current()).getString());
            }
        }, 10000);
        // Put back before the assert, so the alert never stays in front of the following tests,
        // even when this one fails.
        Display.getDisplay(WebClient.midlet).setCurrent(app);
        assertTrue(shown, "an alert with HTTP 404");
        assertEquals("Second", app.getCurrentPage().getCurrentItem().getTitle());
    }
}
