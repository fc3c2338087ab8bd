package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static unnamed.BookmarksFilesTest.fill;
import static unnamed.BookmarksFilesTest.named;

import org.junit.jupiter.api.Test;

/**
 * The dock's bookmarks page by keys from the fresh start page (its own JVM: DOWN from the header reaches the strip only
 * while no other test has moved the start page's focus).
 */
class DockBookmarksKeysTest {

    /**
     * DOWN onto the strip, RIGHT: FIRE on the add form (the strip keeps the focus) and on a folder row after the
     * list's Options menu is the page's, not the header's "Address" entry's: no address box.
     */
    @Test
    void fireOnDockBookmarksOpensNoAddressBox() throws Exception {
        AppContext app = DownloadsTest.start();
        // A second's pause before the first key, so the keys start from the fresh start page's own
        // focus.
        Thread.sleep(1000);
        Emulator.key(-2);
        Emulator.key(-4);
        WebPage p = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:bmk", p.url, "the dock's bookmarks page");
        Emulator.key(-6);
        Emulator.key('7'); // Add folder
        assertEquals("ext:bmk-add-catalog", p.url);
        Emulator.key(-5);
        assertFalse(TextEntry.isDialogMode(), "FIRE on the form opens no address box");
        assertEquals("ext:bmk-add-catalog", p.url, "the form stays");
        fill(p, "n", "T31 folder");
        Emulator.key(-6);
        BookmarkScreen s = (BookmarkScreen) p.pageView;
        // Up to 30 DOWNs, stopping once the new folder's row is selected; a null selection keeps
        // the loop going.
        for (int i = 0; i < 30 && (s.selectedEntry() == null || !"T31 folder".equals(s.selectedEntry().name)); i++) {
            Emulator.key(-2);
        }
        Emulator.key(-6); // its Options menu, closed again
        Emulator.key(-7);
        Emulator.key(-5);
        assertFalse(TextEntry.isDialogMode(), "FIRE on the folder row opens no address box");
        // folderId is read by reflection as a Short. Matching the new folder's id shows that FIRE
        // opened that folder.
        assertEquals(named("T31 folder").id, ((Short) ShellTest.field(s, "folderId")).shortValue(), "but the folder");
    }
}
