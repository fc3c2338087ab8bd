package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Job 18: image zoom through the image's context menu, and the overview of a page wider than the view. */
class ZoomTest {

    static AppContext app;

    /** The page at the address, loaded into the current tab. */
    static WebPage open(String path) throws Exception {
        Emulator.startMidlet();
        final String url = Emulator.url(path);
        app = WebClient.appContext;
        // Pages still queued from an earlier test are handled first, so the item read as before is
        // settled and a late load cannot pass the wait below.
        while (AppContext.hasPendingPages()) {
            app.handleEvent((byte) 24, (byte) -128, null);
        }
        final WebPage before = app.getCurrentPage().getCurrentItem();
        app.openPage(url);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                WebPage p = app.getCurrentPage().getCurrentItem();
                // Comparing with before by identity, not only by address, makes reopening the
                // address already shown wait for a fresh item; isActive false means loading has
                // ended.
                return p != null && p != before && url.equals(p.url) && !app.getCurrentPage().isActive();
            }
        }, 10000), "page " + url + " loaded");
        return app.getCurrentPage().getCurrentItem();
    }

    /** Presses the keys, each once the screen is painted, as the user sees it before the press. */
    static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            Emulator.screen();
            Emulator.key(codes[i]);
        }
    }

    /**
     * An image opened by its address is an image page; its context menu's zoom item (61) opens the zoom
     * page with the zoom menu, whose 300% asks the gateway for the image three times as large.
     */
    @Test
    void imagePageZoomedTo300ByItsMenu() throws Exception {
        WebPage page = open("logo.png");
        final String url = page.url;
        assertTrue(page.hasFlag(3), "an image page");
        Emulator.key(-2);
        assertEquals(url, page.getSourceUrl(), "the image has the focus");
        app.showMenu(-1, -1, true);
        // the second entry holds the zoom item: open it, take its first item
        keys(new int[]{-2, -5, -5});
        final ItemMenu zoom = app.getCurrentPage();
        assertEquals(Strings.get(39), zoom.getCurrentItem().getTitle(), "the zoom page");
        assertTrue(app.getPopup() != null && app.getPopup().open, "its menu is open");
        keys(new int[]{-2, -5});
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                byte[] image = zoom.getCurrentItem().nodeStore.getResourceData(0);
                // 48 is three times the source width, so this holds only while logo.png is 16
                // pixels wide.
                return !zoom.isActive() && image != null && StringUtil.readSize(image)[0] == 48;
            }
        }, 10000), "the image at 300%: " + Emulator.server.gateway.requests);
        // The gateway records each request as address|command, so this asserts a fullimg request
        // for the image itself.
        assertTrue(Emulator.server.gateway.requests.contains(url + "|fullimg"));
        assertEquals("300%", zoom.rightSoftkey.getLabel());
        Emulator.screen();
        Thread.sleep(1000);
        Emulator.save(Emulator.screen(), "zoom300.png");
        // Back (107), the zoom page's middle soft key, leaves it for the image page
        zoom.commandAction(zoom.middleSoftkey);
        assertEquals(url, app.getCurrentPage().getCurrentItem().url);
    }

    /**
     * The zoom page takes the soft keys on the touch device: Open and Cancel while its menu is open, F1 opens
     * the menu again; after it (Back is FIRE) a new tab shows its own keys, not the zoom page's Menu/Back/500%.
     */
    @Test
    void zoomPageSoftKeysThenNewTab() throws Exception {
        open("logo.png");
        Emulator.key(-2);
        app.showMenu(-1, -1, true);
        keys(new int[]{-2, -5, -5});
        assertSame(app.cmdOpen, app.getSoftCommand(1), "the zoom menu's Open on the left soft key");
        keys(new int[]{-7, -6});
        assertTrue(app.getPopup() != null && app.getPopup().open, "F1 opens the zoom menu");
        keys(new int[]{-2, -2, -5});
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return app.getSoftCommand(3) != null && "500%".equals(app.getSoftCommand(3).getLabel()) && !app.getCurrentPage().isActive(); }
        }, 10000), "zoomed to 500%");
        Emulator.key(-5);
        app.createTab();
        // The new tab opens the local page lp_navi, the one table entry the stub gateway's
        // settings message carries.
        assertEquals("ext:lp:lp_navi", app.getCurrentPage().getCurrentItem().url);
        assertSame(app.getCurrentPage().getSoftkey(1), app.getSoftCommand(1), "the new tab's own left key");
        assertTrue(app.getSoftCommand(3) == null || !"500%".equals(app.getSoftCommand(3).getLabel()), "not the zoom page's 500%");
    }

    /** A page with a 600px table is laid out that wide and opens as its overview; a tap zooms in where it falls. */
    @Test
    void widePageOverviewAndBack() throws Exception {
        WebPage page = open("wide.html");
        assertTrue(page.layoutWidth >= 600, "laid out " + page.layoutWidth + " wide");
        // scale is in 256ths of full size: a layout twice as wide as the view gives 128, and the
        // integer division rounds down.
        assertTrue(page.isScaled() && page.scale == 256 * page.viewWidth / page.layoutWidth, "the overview");
        // The tap falls 5 px from the left edge, so zooming in where it falls leaves offsetX at 0.
        int y = app.getCurrentPage().y + 3;
        app.onPointerPressed(5, y);
        Thread.sleep(50);
        app.onPointerReleased(5, y);
        // the zoom runs a step each frame
        for (int i = 0; i < 20 && page.isScaled(); i++) {
            Emulator.screen();
        }
        assertTrue(!page.isScaled(), "back to the page itself");
        assertEquals(0, page.offsetX);
        assertTrue(page.canEdit(), "wider than the view: it pans");
    }

    /** The overview paints the whole page scaled down: its text as boxes right across the view, not just the corner. */
    @Test
    void widePageOverviewPaintsThePage() throws Exception {
        final WebPage page = open("wide.html");
        assertTrue(page.isScaled(), "the overview");
        final javax.microedition.lcdui.Image[] screen = new javax.microedition.lcdui.Image[1];
        // the first line's text (16 + 258 px at 75/256) reaches about x 80; the corner alone ends at 15
        boolean painted = Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                screen[0] = Emulator.screen();
                // The bound 60 lies between the corner's 15 and the full line's 80, so a paint of
                // the corner alone keeps waiting.
                return LoadingTest.bounds(screen[0], 0x000000)[2] > 60;
            }
        }, 5000);
        // Saved before the assertion, so the frame is kept even when the check failed.
        Emulator.save(screen[0], "zoom-overview.png");
        assertTrue(painted, "text painted across the overview: " + LoadingTest.bounds(screen[0], 0x000000)[2]);
    }

    /** Once zoomed in, '*' goes back to the overview, and '*' again zooms in. */
    @Test
    void starKeyTogglesOverview() throws Exception {
        final WebPage page = open("wide.html");
        Emulator.key(42);
        // the first '*' of a run also shows the tip on the shortcut keys: it is closed
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return Emulator.current() instanceof javax.microedition.lcdui.Alert; }
        }, 5000), "the tip");
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(app);
        assertTrue(zoomed(page, false), "zoomed in by '*'");
        assertTrue(page.canEdit(), "wider than the view: it pans");
        Emulator.key(42);
        assertTrue(zoomed(page, true), "back to the overview");
        assertEquals(256 * page.viewWidth / page.layoutWidth, page.scale);
    }

    /** Paints frames (the zoom runs a step each) until the page is in the overview or not. */
    static boolean zoomed(final WebPage page, final boolean overview) throws Exception {
        return Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                Emulator.screen();
                // The wait ends only once zoomDirection is 0 as well as the scaling matching, so a
                // frame taken mid-zoom does not end it.
                return page.zoomDirection == 0 && page.isScaled() == overview;
            }
        }, 5000);
    }
}
