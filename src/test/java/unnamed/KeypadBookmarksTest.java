package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The bookmarks lists on a key-pad phone (its own JVM: the run's first open of the list, keys laid out once). */
class KeypadBookmarksTest {

    static String keys(AppContext app) {
        Command2 left = app.getSoftCommand(1);
        Command2 right = app.getSoftCommand(3);
        // Left/right soft key labels, e.g. "Options/Back". A missing command shows as "null", as
        // in "null/Back".
        return (left == null ? null : left.getLabel()) + "/" + (right == null ? null : right.getLabel());
    }

    /**
     * F1 on the start page, More > Bookmarks: its add form keeps Add/Back after DOWN and FIRE on the strip;
     * DOWN and UP keep the list's Options/Back and F1 opens its menu; back on the start page, UP onto the strip, RIGHT:
     * the dock's list opens its menu by F1 too, and a folder name is typed into its add form by keys (DOWN onto the
     * field, FIRE, multi-tap, FIRE) and added by F1.
     */
    @Test
    void listKeepsSoftKeysAndDockFormTakesATypedName() throws Exception {
        AppContext app = TabsKeysTest.keyPad();
        Emulator.key(-6);
        Emulator.key('3'); // More
        Emulator.key('2'); // Bookmarks
        assertEquals("ext:bmk", app.getCurrentPage().getCurrentItem().url, "the bookmarks list shows");
        // The list's own keys. Every step below must keep them.
        String options = Strings.text(4) + "/" + Strings.text(5);
        assertEquals(options, keys(app));
        Emulator.key(-6);
        Emulator.key('7'); // Add folder: its form opens under the focused header
        String add = keys(app);
        Emulator.key(-2); // onto the strip
        Emulator.key(-5);
        assertEquals(add, keys(app), "FIRE on the form's strip keeps its keys");
        Emulator.key(-7); // the list again
        // DOWN, DOWN, UP.
        int[] moves = {-2, -2, -1};
        for (int i = 0; i < moves.length; i++) {
            Emulator.key(moves[i]);
            assertEquals(options, keys(app), "after " + (moves[i] == -2 ? "DOWN" : "UP"));
        }
        Emulator.key(-6);
        MenuBookmarksTest.optionsOpen(app, "F1");
        Emulator.key(-7); // back to the start page
        assertEquals("ext:lp:lp_navi", app.getCurrentPage().getCurrentItem().url);
        // At most 6 UP presses, to reach the strip (focused item with loadState 1) from wherever
        // the focus is.
        for (int i = 0; i < 6 && app.getCurrentPage().getFocusedItem().loadState != 1; i++) {
            Emulator.key(-1);
        }
        // RIGHT on the strip opens the dock's bookmarks.
        Emulator.key(-4);
        WebPage p = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:bmk", p.url, "the dock's bookmarks page");
        Emulator.key(-6);
        assertTrue(app.getPopup() != null && app.getPopup().open, "F1 opens the dock list's menu");
        Emulator.key('7'); // Add folder
        assertEquals("ext:bmk-add-catalog", p.url);
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue(TextEntry.isDialogMode(), "FIRE on the name field opens the editor");
        // Two different keys (8 for t, 5 for k twice), so no wait is needed between the letters.
        LoadingTest.typeKeys("tk");
        Emulator.key(-5);
        Emulator.key(-6); // Add
        assertEquals("ext:bmk", p.url, "the list again");
        assertNotNull(BookmarksFilesTest.named("tk"), "with the folder typed by keys");
    }
}
