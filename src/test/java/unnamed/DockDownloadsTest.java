package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import cn.uc.launcher.FileLauncher;

/**
 * The downloads list a user reaches, the start page dock's third page, by keys. Its own JVM: once the
 * dock's list opens a menu it is DownloadPage.instance, which the other downloads tests take for event 7's list.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DockDownloadsTest {

    /**
     * Shared by the static helpers below; each test sets it again from DownloadsTest.start().
     */
    static AppContext app;

    /** The dock's downloads page, reached as a user does on the start page: onto the strip, RIGHT to its third page. */
    static WebPage list() throws Exception {
        // loadState 1 marks the strip. Up to 12 UPs climb from a list row, but the header keeps
        // UP, so they never climb past it.
        for (int i = 0; i < 12 && app.getCurrentPage().getFocusedItem().loadState != 1; i++) {
            Emulator.key(-1);
        }
        // Still not on the strip means the focus is on the header.
        if (app.getCurrentPage().getFocusedItem().loadState != 1) {
            Emulator.key(-2); // from the header onto the strip
        }
        // At most three RIGHTs, stopping early when the downloads page is already shown.
        for (int i = 0; i < 3 && !"ext:lp:lp_dw_manager".equals(app.getCurrentPage().getCurrentItem().url); i++) {
            Emulator.key(-4);
        }
        Emulator.key(-2); // from the strip into the list
        WebPage page = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:lp:lp_dw_manager", page.url);
        return page;
    }

    /** The focused row: a task (Track) or a category header (Byte of its tag: 1, 2, 4, 3 from the top). */
    static Object focused() {
        WebPage page = app.getCurrentPage().getCurrentItem();
        byte[] data = page.getClickedData();
        // Only a task row (node 55) and a category header (node 56) count as rows; anything else
        // is no row.
        if (data == null || data[0] != 55 && data[0] != 56) {
            return null;
        }
        Object entry = page.resources.elementAt(LayoutNode.readAttrValue(data, ItemMenu.CONTROL_ATTRS, 0));
        // A header's resource is a byte[] led by its tag, wrapped in a Byte so that equals()
        // against new Byte(tag) works. A task comes from the view's selection, not from the
        // resource.
        return data[0] == 56 ? (Object) new Byte(((byte[]) entry)[0]) : ((DownloadPage) page.pageView).selectedTask();
    }

    /** Whether the focused row is the row: a task, a task's address, or a category's tag. */
    static boolean at(Object row) {
        Object f = focused();
        // A row may be given as the Track itself or as its address.
        return row.equals(f) || f instanceof Track && row.equals(((Track) f).url);
    }

    /** The tasks (and their addresses) of the rows right under the focused category, as the list shows them. */
    static java.util.Vector rowsUnder() {
        WebPage page = app.getCurrentPage().getCurrentItem();
        java.util.Vector rows = new java.util.Vector();
        // Walks from the node after the focused header and stops at the first node that is not a
        // task, which is the next category. A null block gives no rows.
        for (int i = page.nodeIndex + 1; page.currentBlock != null && i < page.currentBlock.childCount; i++) {
            byte[] data = WebPage.sizeOfNode(page.currentBlock, i);
            if (data == null || data[0] != 55) {
                break;
            }
            // A task node's resource is an int[] led by the task id, which is looked up in
            // DownloadPage.tasks.
            int id = ((int[]) page.resources.elementAt(LayoutNode.readAttrValue(data, ItemMenu.CONTROL_ATTRS, 0)))[0];
            for (int j = 0; j < DownloadPage.tasks.size(); j++) {
                Track t = (Track) DownloadPage.tasks.elementAt(j);
                if (t.id == id) {
                    rows.addElement(t);
                    // Both the task and String.valueOf(url) go in, so contains() matches either
                    // form that reach() is given.
                    rows.addElement(String.valueOf(t.url));
                }
            }
        }
        return rows;
    }

    /**
     * Moves the focus by DOWN onto the row (from the top, where UP brings it), each frame painted as the canvas does;
     * FIRE on its category where the row is not shown under it opens it (or first closes a category the list showed
     * open before the task came).
     */
    static void reach(Object row, int category) throws Exception {
        // Each round starts from the top, with tag 1 focused, and walks DOWN. FIRE on a header
        // toggles it, so when it closes a category that was already open, the next round's FIRE
        // opens it again; hence three rounds.
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 12 && !new Byte((byte) 1).equals(focused()); i++) {
                press(-1);
            }
            for (int i = 0; i < 24; i++) {
                if (at(row)) {
                    return;
                }
                if (new Byte((byte) category).equals(focused()) && !rowsUnder().contains(row)) {
                    press(-5);
                    // Waits before the next round reads the list again.
                    Thread.sleep(500);
                    break;
                }
                press(-2);
            }
        }
        assertTrue(at(row), "the row is reached by keys: " + focused());
    }

    static Track finished(String dir, String name) throws Exception {
        app = DownloadsTest.start();
        String path = DownloadsTest.folder(dir);
        // The file holds its own name, so its length equals the name.length() passed to
        // addFinished.
        Files.write(new File(Emulator.root, "c/" + dir + "/" + name).toPath(), name.getBytes("UTF-8"));
        DownloadPage.instance.addFinished(path, name, name.length(), (byte) 0);
        // The test expects the new task at index 0.
        return (Track) DownloadPage.tasks.elementAt(0);
    }

    /** FIRE on "Completed" shows the finished task's row; FIRE on the row opens its menu, whose Details show the task. */
    @Test
    void dockListShowsTaskRowsAndTheirMenu() throws Exception {
        Track t = finished("dock1", "a.txt");
        WebPage page = list();
        // Tags from the top are 1, 2, 4, 3; tag 2 is Completed.
        reach(t, 2);
        // FIRE on the row opens its menu; '3' picks Details.
        Emulator.key(-5);
        Emulator.key('3');
        WebPage details = app.getCurrentPage().getCurrentItem();
        assertEquals(Strings.get(648), details.getTitle(), "the row menu's Details");
        assertTrue(LoadingTest.text(details).indexOf("/c/dock1/a.txt") >= 0, LoadingTest.text(details));
        Emulator.key(-5); // Back, the page's second command, on the middle soft key
        assertEquals(page.url, app.getCurrentPage().getCurrentItem().url, "Back comes to the list");
    }

    /** F1 > Open on a finished download's row hands the file to the phone's file launcher, as the file browser does. */
    @Test
    void openHandsTheFileToTheLauncher() throws Exception {
        Track t = finished("dock2", "b.txt");
        list();
        reach(t, 2);
        // Cleared so the assertion sees only this Open.
        FileLauncher.lastPath = null;
        Emulator.key(-6);
        Emulator.key('1');
        assertEquals("/c/dock2/b.txt", FileLauncher.lastPath);
    }

    /** Picks the item of the list's F1 menu by its digit. */
    static void pick(char digit) throws Exception {
        Emulator.key(-6);
        Emulator.key(digit);
    }

    /** The labels of the open menu's items that the keys reach, from the first, by DOWN; Cancel closes it. */
    static String labels(int count) throws Exception {
        StringBuffer b = new StringBuffer();
        // The increment presses DOWN after each read, so count items are read; index 1 of the
        // selected item is its label.
        for (int i = 0; i < count; i++, Emulator.key(-2)) {
            b.append(i == 0 ? "" : " ").append(((Object[]) app.getPopup().getSelectedItem())[1]);
        }
        Emulator.key(-7);
        return b.toString();
    }

    /**
     * The offline list's F1 menu (Play, Download, Enable, Refresh, Disable, Rename, Delete; Play only for a media
     * file) by keys: its items read what they do; Disable and Enable reach the gateway, Rename brings its form, whose
     * OK (left soft key) renames the task there and gives the list back.
     */
    @Test
    void offlineMenuItemsDoTheirWork() throws Exception {
        app = DownloadsTest.start();
        // The "?dock" query gives this task an address of its own, so kept() and remote() find it
        // alone.
        final String url = Emulator.url("file.txt") + "?dock";
        app.navigate("ext:dwo_new:0|" + StringUtil.encode(url) + "|file.txt|0||" + StringUtil.encode(Emulator.url("index.html")));
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return DownloadsTest.kept(url) != null && DownloadsTest.remote(url) != null;
            }
        }, "the gateway keeps the task");
        Emulator.key(-7); // Back from the list the new task is shown in, to the start page
        list();
        reach(url, 4);
        Emulator.key(-6);
        // Six labels and no Play, since file.txt is not a media file.
        assertEquals("Download Enable Refresh Disable Rename Delete", labels(6));
        // The digits keep Play's slot even while Play is hidden: Download 2, Enable 3, Refresh 4,
        // Disable 5, Rename 6, Delete 7.
        pick('5');
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return "0".equals(DownloadsTest.kept(url).get("enabled"));
            }
        }, "Disable reaches the gateway");
        // Each pick starts again from the row, since the focus may have moved after the last item.
        reach(url, 4);
        pick('3');
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return "1".equals(DownloadsTest.kept(url).get("enabled"));
            }
        }, "Enable reaches the gateway");
        reach(url, 4);
        pick('6');
        WebPage form = app.getCurrentPage().getCurrentItem();
        assertEquals(Strings.get(690), form.getTitle(), "the rename form comes up");
        BookmarksFilesTest.fill(form, "fn", "dock.txt");
        Emulator.key(-6); // the form's OK, its left soft key
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return "dock.txt".equals(DownloadsTest.kept(url).get("name"));
            }
        }, "the gateway renames the task");
        assertEquals("ext:lp:lp_dw_manager", app.getCurrentPage().getCurrentItem().url, "after its OK the form gives the list back");
    }

    /** A key, and the frame the canvas paints after it. */
    static void press(int key) throws Exception {
        Emulator.key(key);
        Emulator.screen();
    }

    /**
     * From a row UP to the strip, DOWN through the list to its last row ("Saved") and UP back to the strip: each way
     * passes the row of every task still downloading or paused; the strip, not the header, takes UP from the top row,
     * FIRE there opens no address box, and the header takes UP from the strip and keeps it.
     */
    static void passEveryRow(Track[] tasks) throws Exception {
        java.util.Vector rows = new java.util.Vector();
        for (int i = 0; i < tasks.length; i++) {
            // Status 2 is finished; those tasks sit under Completed and are not passed. Rows are
            // compared as strings because down and up record String.valueOf(focused()).
            if (tasks[i].status != 2) {
                rows.addElement(tasks[i].toString());
            }
        }
        java.util.Vector down = new java.util.Vector();
        java.util.Vector up = new java.util.Vector();
        for (int i = 0; i < 16 && app.getCurrentPage().getFocusedItem().loadState != 1; i++) {
            press(-1);
        }
        // focusIndex -1 means the header holds no focus.
        assertTrue(app.headerBar.focusIndex == -1, "UP from a row reaches the strip, not the header too");
        // Tag 3 is Saved, the last row.
        for (int i = 0; i < 16 && !new Byte((byte) 3).equals(focused()); i++) {
            press(-2);
            down.addElement(String.valueOf(focused()));
        }
        for (int i = 0; i < 16 && app.getCurrentPage().getFocusedItem().loadState != 1; i++) {
            up.addElement(String.valueOf(focused()));
            press(-1);
        }
        // Expects at least two rows: after one of three tasks finishes, two remain.
        assertTrue(rows.size() >= 2 && down.containsAll(rows) && up.containsAll(rows), rows + ": DOWN " + down + ", UP " + up);
        assertTrue(app.getCurrentPage().getFocusedItem().loadState == 1 && app.headerBar.focusIndex == -1, "UP from the top row: the strip");
        press(-5);
        assertFalse(TextEntry.isDialogMode(), "FIRE on the strip opens no address box");
        press(-1);
        press(-1);
        assertTrue(app.headerBar.focusIndex == 0 && focused() == null, "UP from the strip: the header, which keeps UP");
        // reach() only presses UP, which the header keeps, so these DOWNs bring the focus back
        // below it.
        press(-2);
        press(-2);
    }

    /**
     * Three downloads on the dock's list, each paused from its row (F1 > Pause): every row is reached by DOWN and UP;
     * again once one started again (F1 > Start) has finished.
     */
    @Test
    void everyRowReachedAfterPauseAndFinish() throws Exception {
        app = DownloadsTest.start();
        final Track[] tasks = {slow("rows1"), slow("rows2"), slow("rows3")};
        list();
        for (int i = 0; i < tasks.length; i++) {
            // Downloading and paused tasks sit under tag 1.
            reach(tasks[i], 1);
            pick('1'); // Pause
        }
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                // Status 1 is paused.
                return tasks[0].status == 1 && tasks[1].status == 1 && tasks[2].status == 1;
            }
        }, "the three are paused");
        passEveryRow(tasks);
        reach(tasks[1], 1);
        pick('2'); // Start
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return tasks[1].status == 2;
            }
        }, "it finishes");
        Thread.sleep(500); // the list is built again for the finish
        passEveryRow(tasks);
    }

    /** Saves the page shown (event 5: page.html has no link whose menu holds it) by its form's Save, the left soft key. */
    static void savePage(final String page) throws Exception {
        app.openPage(Emulator.url(page));
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return app.getCurrentPage().getCurrentItem().url.endsWith(page) && !app.getCurrentPage().isActive();
            }
        }, page + " loaded");
        app.handleEvent((byte) 5, (byte) -128, null);
        Emulator.key(-6);
    }

    /**
     * "Second" saved, then "Page styles" opened over its save form (which stays) and saved: its task is listed under
     * Saved, and Open on that row shows "Page styles" again (the save had written the page kept on the tab, or none).
     * Saved again from there (into another folder), it is as long as the first file and opens with its title.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void savedPageListedAndOpenedFromItsRow() throws Exception {
        // @Order(Integer.MAX_VALUE) runs this after the unannotated tests, which JUnit orders at
        // Integer.MAX_VALUE / 2.
        app = DownloadsTest.start();
        DownloadPage.cardDir = DownloadsTest.folder("pages32");
        savePage("second.html");
        savePage("page.html");
        // Index 0 holds the latest save, page.html, named by its title.
        Track t = (Track) DownloadPage.tasks.elementAt(0);
        assertEquals("Page styles.uhtml", t.saveName, "a Saved task");
        openSaved(t, "the saved page opens again");
        DownloadPage.cardDir = DownloadsTest.folder("pagesagain"); // saved again, elsewhere (the name is taken here)
        app.handleEvent((byte) 5, (byte) -128, null);
        Emulator.key(-6);
        Track again = (Track) DownloadPage.tasks.elementAt(0);
        assertEquals("/c/pagesagain/", again.savePath, "saved again");
        // Equal lengths show the second save was not cut off.
        assertEquals(new File(Emulator.root, "c/pages32/" + t.saveName).length(),
                new File(Emulator.root, "c/pagesagain/" + again.saveName).length(), "not cut off");
        openSaved(again, "the page saved again opens with its title");
        home();
    }

    /** From the start page: the list, the task's Saved row, FIRE and Open: the page shows with its title "Page styles". */
    static void openSaved(Track task, String what) throws Exception {
        home();
        list();
        reach(task, 3);
        Emulator.key(-5);
        Emulator.key('1'); // Open
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return "Page styles".equals(app.getCurrentPage().getCurrentItem().getTitle());
            }
        }, what + ": " + app.getCurrentPage().getCurrentItem().getTitle());
    }

    /** Back to the start page (one of its dock's pages): a save form's Cancel is FIRE, a page's Back the right soft key. */
    static void home() throws Exception {
        // Up to eight presses, stopping on any dock page (ext:lp:lp_). On the save form FIRE is
        // Cancel; elsewhere the right soft key is Back.
        for (int i = 0; i < 8 && !app.getCurrentPage().getCurrentItem().url.startsWith("ext:lp:lp_"); i++) {
            Emulator.key("ext:pagesave".equals(app.getCurrentPage().getCurrentItem().url) ? -5 : -7);
        }
    }

    /** A slow download started from its save form by the left soft key. */
    static Track slow(String dir) throws Exception {
        // Each download gets its own folder, since taskIn() finds the task by that folder.
        DownloadPage.downloadDir = DownloadsTest.folder(dir);
        app.runAction(app.createTab(), new String[]{Emulator.url("file.txt?slow"), Emulator.url("index.html"), null, "file.txt", null, null}, (byte) 0);
        Emulator.key(-6);
        return DownloadsTest.taskIn("/c/" + dir + "/");
    }

    /**
     * Two slow downloads run at once against the stub server; one paused from its row (F1 > Pause) closes its
     * connection, and the server stops sending its body.
     */
    @Test
    void slowDownloadsRunSideBySide() throws Exception {
        app = DownloadsTest.start();
        final Track a = slow("slow1");
        final Track b = slow("slow2");
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return a.status == 0 && b.status == 0 && a.downloaded > 0 && b.downloaded > 0;
            }
        }, "both download at once: " + a.downloaded + " " + b.downloaded);
        // Cleared so only this pause's stop counts.
        Emulator.server.received.remove("stopped");
        list();
        reach(a, 1);
        pick('1');
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return a.status == 1 && Emulator.server.received.get("stopped") != null;
            }
        }, "paused, and the server stops sending");
        // Fewer bytes than served shows the stop came before the end of the body.
        assertTrue(a.downloaded < DownloadsTest.served().length(), "stopped halfway: " + a.downloaded);
    }
}
