package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.DockDownloadsTest.list;
import static unnamed.DockDownloadsTest.pick;
import static unnamed.DockDownloadsTest.reach;

import org.junit.jupiter.api.Test;

/**
 * The dock's downloads page by keys (DockDownloadsTest), from an empty offline list. Its own JVM: it leaves the
 * offline list synced and a category open, which the rows DockDownloadsTest reaches depend on.
 */
class DockOfflineListTest {

    /**
     * FIRE on an empty "Offline downloads" lists the gateway's offline tasks: none, and no other line (the gateway's
     * stand-in sent a made-up link, "s0", to the address "0"). F1 there offers the offline list's menu; a task the
     * gateway keeps then shows as a row, and Add on the row downloads its file, a row of Completed.
     */
    @Test
    void emptyOfflineListOffersItsMenu() throws Exception {
        // Sets the app that DockDownloadsTest's helpers use, as well as the local.
        AppContext app = DockDownloadsTest.app = DownloadsTest.start();
        list();
        reach(new Byte((byte) 4), 4);
        Emulator.key(-5);
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return DownloadPage.isSynced();
            }
        }, "the offline list is asked for");
        // A short pause after the sync flag, so the page text reflects the reply before it is
        // read.
        Thread.sleep(300);
        WebPage page = app.getCurrentPage().getCurrentItem();
        // Empty text is the rule here: the link at address "0" must add no line under the category
        // rows.
        assertEquals("", LoadingTest.text(page), "no line under the category rows");
        Emulator.key(-6);
        Menu menu = (Menu) ShellTest.field(page.pageView, "menu");
        // The offline list's menu is told apart by exactly seven items, one of them with id 20.
        assertTrue(menu.open && ShellTest.has(ShellTest.ids(menu), 20) && ShellTest.ids(menu).length == 7, "the offline list's menu");
        Emulator.key('4'); // Refresh
        // "?add" keeps this task's url apart from other tests' tasks on file.txt, since remote()
        // matches the url exactly.
        final String url = Emulator.url("file.txt") + "?add";
        // Fields are joined with '|'; the url and referer are encoded first so their own
        // characters cannot split a field.
        app.navigate("ext:dwo_new:0|" + StringUtil.encode(url) + "|file.txt|0||" + StringUtil.encode(Emulator.url("index.html")));
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return DownloadsTest.remote(url) != null;
            }
        }, "the gateway keeps the task");
        Emulator.key(-7);
        list();
        pick('4'); // Refresh
        // Lets the refreshed list arrive before the task's row is sought.
        Thread.sleep(500);
        reach(url, 4);
        pick('2'); // Download
        Emulator.key(-6); // the save form's left soft key
        final Track added = DownloadsTest.taskIn(DownloadPage.downloadDir);
        assertEquals(url, added.url);
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                // Status 2 is the finished state, as the downloads tests wait for it.
                return added.status == 2;
            }
        }, "the added download ends");
        reach(added, 2);
    }
}
