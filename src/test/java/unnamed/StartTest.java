/*
 * Checks start-up through the emulator: each test starts the midlet and takes the AppContext held
 * by WebClient. The first test drives it with key codes, reads back its history, focused items and
 * painted screen, and compares pixels before and after a link takes focus. The second leaves the
 * menu steps to MenuBookmarksTest and checks which view the opened page shows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Job 1: WebClient starts AppContext and shows the canvas with the start page in a tab. */
class StartTest {

    @Test
    void startShowsCanvasWithStartPage() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        assertSame(app, Emulator.current());
        // History holds one entry per window, so start-up opens exactly one.
        assertEquals(1, app.history.size());
        assertEquals("ext:startpage", app.getCurrentPage().getFocusedItem().url);
        WebPage navigation = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:lp:lp_navi", navigation.url, "the start page shows the navigation page of its dock");
        Image screen = Emulator.screen();
        Emulator.save(screen, "start.png");
        assertTrue(Emulator.colours(screen) > 1, "the canvas paints more than one colour");
        // Key code -2 is DOWN, as the assertion messages say.
        Emulator.key(-2);
        assertEquals(1, app.getCurrentPage().getFocusedItem().loadState, "DOWN from the header focuses the dock's strip");
        // This screen, with only the strip focused, is the before-picture for the pixel comparison
        // below.
        Image strip = Emulator.screen();
        Emulator.key(-2);
        assertEquals("ext:lp:lp_history", navigation.getLinkText(), "the next DOWN focuses the navigation page's first link");
        ItemMenu menu = app.getCurrentPage();
        // The focus box is relative to the page, so it is shifted to screen coordinates by the
        // menu origin plus contentHeight.
        int left = menu.x + navigation.focusLeft, top = menu.y + menu.contentHeight + navigation.focusTop;
        int w = navigation.focusRight - navigation.focusLeft, h = navigation.focusBottom - navigation.focusTop;
        int[] was = new int[w * h], now = new int[w * h];
        // Reading the same rectangle from both screens means any pixel change there comes from the
        // link's focus box.
        strip.getRGB(was, 0, w, left, top, w, h);
        Emulator.screen().getRGB(now, 0, w, left, top, w, h);
        assertFalse(java.util.Arrays.equals(was, now), "the focus box is painted around the link");
    }

    /** Job 26 from the start page: a held press opens the context menu, whose "More > Bookmarks" (event 91) opens the dock's favourites. */
    @Test
    void favouritesOpenFromTheMenu() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        MenuBookmarksTest.openByMenu(app);
        WebPage page = app.getCurrentPage().getCurrentItem();
        assertTrue(page.pageView instanceof BookmarkScreen, "the favourites list shows: " + page.url);
    }
}
