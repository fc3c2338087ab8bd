package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** The bookmarks list opened by a held press, More > Bookmarks (its own JVM: the run's first open of the list). */
class MenuBookmarksTest {

    /** A held press on the start page, then 1 (More) and 2 (Bookmarks). */
    static void openByMenu(AppContext app) throws Exception {
        // The release comes only after the menu is painted, so the press counts as held rather
        // than as a tap.
        app.onPointerPressed(60, 150);
        ShellTest.paintUntilMenu(app);
        app.onPointerReleased(60, 150);
        Emulator.key('1');
        Emulator.key('2');
        assertEquals("ext:bmk", app.getCurrentPage().getCurrentItem().url, "the bookmarks list shows");
    }

    /**
     * Passes only if the popup is open and its ids include 21. It then closes the popup again with
     * F2.
     */
    static void optionsOpen(AppContext app, String how) throws Exception {
        Menu m = app.getPopup();
        // Any popup that is open and carries item 21 counts as the list's Options.
        assertTrue(m != null && m.open && ShellTest.has(ShellTest.ids(m), 21), how + " opens the list's Options");
        Emulator.key(-7); // closed again
    }

    @Test
    void optionsByF1AndTapFirstTimeAndAfterBack() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        openByMenu(app);
        // F1 right after the list's first open in this JVM, the case this class runs on its own.
        Emulator.key(-6);
        optionsOpen(app, "F1");
        tapOptions(app);
        optionsOpen(app, "a tap on Options");
        Emulator.key(-7); // back to the start page
        assertEquals("ext:lp:lp_navi", app.getCurrentPage().getCurrentItem().url);
        // The second open starts from the start page, as the first did.
        openByMenu(app);
        Emulator.key(-6);
        optionsOpen(app, "F1 on the second open");
        // UP to the header, its Address opens the address box, its Back leaves it; the list's Options again
        for (int i = 0; i < 4 && (app.headerBar.state != 0 || app.headerBar.focusIndex < 0); i++) {
            Emulator.key(-1);
        }
        Emulator.key(-5);
        assertTrue(TextEntry.isDialogMode() && SuggestionList.getInstance().mode == 0, "the address box");
        Emulator.key(-7);
        assertEquals("ext:bmk", app.getCurrentPage().getCurrentItem().url, "the list again");
        Emulator.key(-6);
        optionsOpen(app, "F1 after the address box");
        tapOptions(app);
        optionsOpen(app, "a tap on Options after the address box");
    }

    /** A tap on the tool bar's first cell, Options on the list. */
    static void tapOptions(AppContext app) throws Exception {
        Emulator.screen(); // the list and its soft keys painted, as the user sees them before the tap
        short[] cell = app.bottomBar3.getBounds(0);
        // Press and release both land on the cell's centre (x + w/2, y + h/2). For example, a cell
        // at 0,300 that is 80 by 20 is hit at 40,310.
        app.onPointerPressed(cell[0] + cell[2] / 2, cell[1] + cell[3] / 2);
        Thread.sleep(50);
        app.onPointerReleased(cell[0] + cell[2] / 2, cell[1] + cell[3] / 2);
    }
}
