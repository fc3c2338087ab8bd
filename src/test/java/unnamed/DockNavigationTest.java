package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** The dock's navigation page opened in the tab outlives the tab's history (its own JVM: the fresh start page). */
class DockNavigationTest {

    /**
     * Set from WebClient.appContext once the MIDlet runs; the helpers below read it, so they work
     * only after that.
     */
    AppContext app;

    void tap(int x, int y) throws Exception {
        TextToolsTest.tap(app, x, y);
    }

    /** A tap in the middle of a bar's cell. */
    void tap(MenuBar bar, int index) throws Exception {
        // The cell is x, y, width, height, so the tap lands at its centre; e.g. {0, 300, 80, 20}
        // is tapped at (40, 310).
        short[] cell = bar.getBounds(index);
        tap(cell[0] + cell[2] / 2, cell[1] + cell[3] / 2);
    }

    /** A tap on the bookmark list's row of that name, where it is painted. */
    void tapRow(String name, String opens) throws Exception {
        ItemMenu tab = app.getCurrentPage();
        WebPage list = tab.getCurrentItem();
        BookmarksFilesTest.select((BookmarkScreen) list.pageView, name);
        // Painting first lays the list out, so the rectangle read next matches what is on the
        // screen.
        Emulator.screen();
        // Element 1 of the focused row's first entry is its rectangle in page coordinates: x, y,
        // width, height.
        int[] r = (int[]) ((Object[]) list.childRects(list.currentBlock, list.nodeIndex).elementAt(0))[1];
        // Page y becomes screen y by taking off the scroll offset and adding where the tab's
        // content begins; e.g. r[1] 120, offsetY 40, y + contentHeight 30 and r[3] 20 tap at y
        // 120.
        tap(r[0] + r[2] / 2, r[1] - list.offsetY + tab.y + tab.contentHeight + r[3] / 2);
        assertEquals(opens, tab.getCurrentItem().url, "the " + name + " row opens");
    }

    void back(String to) throws Exception {
        Emulator.key(-7);
        assertEquals(to, app.getCurrentPage().getCurrentItem().url, "back reaches " + to);
    }

    /** The navigation page's links (History and Help) painted on the screen's upper left, not a blank page. */
    void linksPainted(final String where) throws Exception {
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                Image screen = Emulator.screen();
                // The left half, from a quarter down to half the height; e.g. a 240x320 screen
                // gives 120x80 pixels read from y 80.
                int y = app.getHeight() / 4, w = app.getWidth() / 2, h = app.getHeight() / 4; // under the tap's toast
                int[] rgb = new int[w * h];
                screen.getRGB(rgb, 0, w, 0, y, w, h);
                java.util.HashSet seen = new java.util.HashSet();
                for (int i = 0; i < rgb.length; i++) {
                    seen.add(new Integer(rgb[i]));
                }
                // More than two distinct colours counts as links drawn; one or two count as a
                // blank page.
                return seen.size() > 2;
            }
        }, 2000), where + " shows its History and Help links");
    }

    @Test
    void navigationPageKeptAfterTheTabDropsIt() throws Exception {
        Emulator.startMidlet();
        app = WebClient.appContext;
        MenuBookmarksTest.openByMenu(app);
        tapRow("Navigation", "ext:lp:lp_navi");
        Emulator.screen(); // the page painted, as the user sees it before the tap
        tap(app.headerBar, 0); // Address
        Emulator.key(-8);
        LoadingTest.typeKeys(Emulator.url("index.html").substring(7));
        tap(app.bottomBar3, 1); // Go
        assertTrue(NavigationTest.waitTitle("Stub home"), "the typed page loads");
        back("ext:lp:lp_navi");
        back("ext:bmk");
        tapRow("History", "ext:lp:lp_history"); // the tab's history drops the navigation page
        back("ext:bmk");
        back("ext:lp:lp_navi");
        // The current item still reads lp_navi while the focused item is the start page; both are
        // checked.
        assertEquals("ext:startpage", app.getCurrentPage().getFocusedItem().url);
        linksPainted("the start page");
        MenuBookmarksTest.openByMenu(app);
        tapRow("Navigation", "ext:lp:lp_navi");
        linksPainted("the navigation page opened again");
        back("ext:bmk");
        back("ext:lp:lp_navi");
    }
}
