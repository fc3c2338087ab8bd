package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Jobs 26, 27, 31: bookmarks, bookmark sync with the gateway, and the file browser. */
class BookmarksFilesTest {

    /** The favourites page (ext:lp:lp_favor) shown in the current tab, with its embedded BookmarkScreen. */
    static WebPage favourites() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        closeOverlays();
        app.navigate("ext:lp:lp_favor", 0);
        WebPage p = app.getCurrentPage().getCurrentItem();
        assertTrue(p.pageView instanceof BookmarkScreen, "the favourites page has its bookmark list");
        return p;
    }

    /** Closes the pages other tests left over the tabs (dialogs, the file browser), as their back keys do. */
    static void closeOverlays() {
        // Loops until no page is pending, one refreshLayout at a time. There is no bound on the
        // number of rounds.
        while (AppContext.hasPendingPages()) {
            WebClient.appContext.refreshLayout();
        }
    }

    static BookmarkEntry named(String name) {
        // The search starts at 1, so element 0 is never matched by name.
        for (int i = 1; i < BookmarkScreen.bookmarks.size(); i++) {
            BookmarkEntry e = (BookmarkEntry) BookmarkScreen.bookmarks.elementAt(i);
            if (name.equals(e.name)) {
                return e;
            }
        }
        return null;
    }

    /** Types a value into the named field of the page's form, as the text editor stores it. */
    static void fill(WebPage p, String name, String value) {
        Vector form = (Vector) p.docFragments.elementAt(0);
        for (int i = 1; i < form.size(); i++) {
            byte[] n = (byte[]) form.elementAt(i);
            // Field 20 holds the offset of the field's name, which is a 16-bit length followed by
            // the bytes. The cast to short makes an all-ones field equal to -1, so fields without
            // a name are skipped.
            int offset = n == null ? -1 : (short) LayoutNode.getField(n, 20);
            if (offset != -1) {
                StringBuffer sb = new StringBuffer();
                StringUtil.decodeInto(n, offset + 2, StringUtil.readShort(n, offset), sb);
                if (name.equals(sb.toString())) {
                    // Field 24 is the slot where the value is stored, as the text editor stores
                    // it.
                    p.nodeStore.storeValue((short) LayoutNode.getField(n, 24), value.toCharArray(), 1);
                    return;
                }
            }
        }
        fail("form field " + name);
    }

    /** Checks the radio button of the named group that has that value, as a tap on it does. */
    static void choose(WebPage p, String name, String value) {
        Vector form = (Vector) p.docFragments.elementAt(0);
        boolean found = false;
        for (int i = 1; i < form.size(); i++) {
            byte[] n = (byte[]) form.elementAt(i);
            // Only records starting with 5 are looked at; these carry the radio values read below.
            int offset = n == null || n[0] != 5 ? -1 : (short) LayoutNode.getField(n, 20);
            if (offset != -1) {
                StringBuffer sb = new StringBuffer();
                StringUtil.decodeInto(n, offset + 2, StringUtil.readShort(n, offset), sb);
                if (name.equals(sb.toString())) {
                    boolean on = value.equals(LayoutNode.readString(n, WebPage.CHECK_ATTRS, 0));
                    found |= on;
                    // Every button of the group is written: '1' for the matching value and '0' for
                    // the rest. A button chosen earlier is cleared this way.
                    p.nodeStore.storeValue((short) LayoutNode.getField(n, 24), new char[] {on ? '1' : '0'}, 1);
                }
            }
        }
        assertTrue(found, "radio " + name + "=" + value);
    }

    /** Puts the focus on the named row, as a tap on it does. */
    static void select(BookmarkScreen s, String name) throws Exception {
        WebPage p = s.hostPage;
        // A row is found by the bookmark's index in the list, which is the first value of that
        // row's resource.
        assertTrue(focus(p, p.rootNode, BookmarkScreen.bookmarks.indexOf(named(name))), "row " + name);
        assertEquals(name, s.selectedEntry().name);
    }

    static boolean focus(WebPage p, LayoutNode n, int index) {
        for (int i = 0; n != null && i < n.childCount; i++) {
            byte[] data = WebPage.sizeOfNode(n, i);
            // Only records of type 59 hold a row resource whose first value is compared with the
            // index.
            if (data[0] == 59 && ((Integer) ((Object[]) p.resources.elementAt(
                    LayoutNode.readAttrValue(data, ItemMenu.CONTROL_ATTRS, 0)))[0]).intValue() == index) {
                // When focusElement declines, the page's current block and index are set directly.
                // The row still counts as focused.
                if (!p.nodeStore.focusElement(n, i, 0)) {
                    p.currentBlock = n;
                    p.nodeIndex = i;
                }
                return true;
            }
            if (n.children[i] instanceof LayoutNode && focus(p, (LayoutNode) n.children[i], index)) {
                return true;
            }
        }
        return false;
    }

    /** Answers yes in the confirmation dialog that is open (its left soft key sends event -120). */
    static void confirm() {
        WebClient.appContext.handleEvent((byte) -120, (byte) -128, null);
    }

    /** By keys: the Options soft key opens the list's own menu, a digit picks "Add bookmark", the form's left soft key adds. */
    @Test
    void bookmarkOptionsAndAddFormBySoftKeys() throws Exception {
        WebPage p = favourites();
        AppContext app = WebClient.appContext;
        Emulator.key(-6);
        Menu options = app.getPopup();
        assertTrue(options != null && options.open && ShellTest.has(ShellTest.ids(options), 21), "Options opens the list's menu");
        // The digit depends on the menu length. For example, with 5 items the key pressed is '3'.
        Emulator.key('0' + ShellTest.ids(options).length - 2);
        assertEquals("ext:bmk-add-bookmark", p.url, "its digit opens the add form");
        fill(p, "n", "T14 keys");
        fill(p, "v", Emulator.url("index.html?keys"));
        Emulator.key(-6);
        assertEquals("ext:bmk", p.url, "Add goes back to the list");
        assertTrue(named("T14 keys") != null, "and the bookmark is added");
    }

    /** On the start page dock's bookmarks page (DOWN onto the strip, RIGHT), F1 on a row offers its items; Delete with OK removes it. */
    @Test
    void dockBookmarkRowMenuByKeys() throws Exception {
        AppContext app = DownloadsTest.start();
        // Up to 12 UPs reach the strip item with loadState 1. If that fails, a single DOWN is
        // tried.
        for (int i = 0; i < 12 && app.getCurrentPage().getFocusedItem().loadState != 1; i++) {
            Emulator.key(-1);
        }
        if (app.getCurrentPage().getFocusedItem().loadState != 1) {
            Emulator.key(-2);
        }
        // Up to 3 RIGHTs, stopping once the page shown is the bookmark list.
        for (int i = 0; i < 3 && !"ext:bmk".equals(app.getCurrentPage().getCurrentItem().url); i++) {
            Emulator.key(-4);
        }
        BookmarkScreen s = (BookmarkScreen) app.getCurrentPage().getCurrentItem().pageView;
        // Up to 4 DOWNs move from the strip onto a bookmark row.
        for (int i = 0; i < 4 && s.selectedEntry() == null; i++) {
            Emulator.key(-2);
        }
        BookmarkEntry row = s.selectedEntry();
        assertNotNull(row, "DOWN reaches a bookmark row");
        menu(12);
        Emulator.key(-6); // the question's OK
        assertEquals(-1, BookmarkScreen.bookmarks.indexOf(row), "Delete from the row's F1 menu removes it");
    }

    @Test
    void bookmarksAddEditReorderMoveDeleteAndKept() throws Exception {
        WebPage p = favourites();
        BookmarkScreen s = (BookmarkScreen) p.pageView;
        AppContext app = WebClient.appContext;
        // add a folder and two bookmarks
        s.handle((byte) 22, null);
        assertEquals("ext:bmk-add-catalog", p.url);
        fill(p, "n", "T4 folder");
        s.onCommand(s.leftCommand);
        BookmarkEntry folder = named("T4 folder");
        // A new folder's flags are 5.
        assertEquals(5, folder.flags, "a folder");
        assertEquals("ext:bmk", p.url, "back to the list");
        for (int i = 1; i <= 2; i++) {
            s.handle((byte) 21, null);
            assertEquals("ext:bmk-add-bookmark", p.url);
            fill(p, "n", "T4 page " + i);
            fill(p, "v", Emulator.url(i == 1 ? "index.html" : "second.html?bookmark"));
            s.onCommand(s.leftCommand);
        }
        BookmarkEntry one = named("T4 page 1");
        BookmarkEntry two = named("T4 page 2");
        assertEquals(Emulator.url("index.html"), one.url);
        assertTrue(one.id != two.id && one.id != folder.id, "new ids");
        // edit the second one
        select(s, "T4 page 2");
        // Event 11 opens the edit form for the focused row.
        s.handle((byte) 11, null);
        assertEquals("ext:bmk-mod-bookmark", p.url);
        fill(p, "n", "T4 second");
        s.onCommand(s.leftCommand);
        assertEquals("T4 second", two.name);
        assertNull(named("T4 page 2"));
        // move it up over the first one
        int before = BookmarkScreen.bookmarks.indexOf(one);
        select(s, "T4 second");
        // Event 13 moves the focused row up one place.
        s.handle((byte) 13, null);
        assertEquals(before, BookmarkScreen.bookmarks.indexOf(two), "moved up");
        assertEquals(before + 1, BookmarkScreen.bookmarks.indexOf(one));
        // move a third one into the folder with the folder picker
        add(s, "T4 moved", Emulator.url("index.html?moved"));
        select(s, "T4 moved");
        // Event 15 opens the folder picker for the focused row.
        s.handle((byte) 15, null);
        assertEquals("ext:bmk-list-catalog", p.url);
        choose(p, "catalog", String.valueOf(folder.id));
        s.onCommand(s.leftCommand);
        assertEquals(folder.id, named("T4 moved").parentId);
        s.onCommand(s.backCommand);
        // another one of that name moved there merges with it once confirmed, and the list kept holds the merged one
        add(s, "T4 moved", Emulator.url("index.html?again"));
        // Focused by position: select by name would find the earlier "T4 moved" first. The new one
        // is the last row.
        assertTrue(focus(p, p.rootNode, BookmarkScreen.bookmarks.size() - 1), "the new row");
        s.handle((byte) 15, null);
        choose(p, "catalog", String.valueOf(folder.id));
        s.onCommand(s.leftCommand);
        confirm();
        // A fresh list read back from the record store shows what was stored, not what was kept in
        // memory.
        BookmarkScreen.bookmarks = new Vector();
        BookmarkScreen.reloadBookmarks();
        assertEquals(Emulator.url("index.html?again"), named("T4 moved").url);
        // The merged entry is now the last row, and named() finds no other.
        assertEquals(BookmarkScreen.bookmarks.size() - 1, BookmarkScreen.bookmarks.indexOf(named("T4 moved")), "one left");
        s.onCommand(s.backCommand);
        // delete the folder with what it holds, once confirmed
        select(s, "T4 folder");
        s.handle((byte) 12, null);
        assertNotNull(named("T4 folder"));
        confirm();
        assertNull(named("T4 folder"));
        assertNull(named("T4 moved"), "the folder's bookmarks go with it");
        // kept across runs: the list read back from the record store
        Vector kept = BookmarkScreen.bookmarks;
        BookmarkScreen.bookmarks = new Vector();
        BookmarkScreen.reloadBookmarks();
        assertEquals(kept.size(), BookmarkScreen.bookmarks.size());
        assertEquals(BookmarkScreen.bookmarks.indexOf(named("T4 second")) + 1, BookmarkScreen.bookmarks.indexOf(named("T4 page 1")), "order kept");
        assertEquals(Emulator.url("index.html"), named("T4 page 1").url);
        assertNull(named("T4 folder"));
    }

    /** The file browser on top, once its listing of the folder is shown. */
    static FileBrowser browser(final String path) throws Exception {
        // Waits up to 10 seconds for the listing of exactly that path, with its nodes built.
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                WebPage page = WebClient.appContext.getCurrentPage().getCurrentItem();
                return page.pageView instanceof FileBrowser && "ext:fls".equals(page.url) && path.equals(page.getTitle())
                        && page.rootNode != null;
            }
        }, 10000), "the browser lists " + path + ": " + WebClient.appContext.getCurrentPage().getCurrentItem().getTitle());
        return (FileBrowser) WebClient.appContext.getCurrentPage().getCurrentItem().pageView;
    }

    /** Moves the focus onto the row of the listing with that name by the arrow keys, as a user does. */
    static void pick(FileBrowser b, String name) throws Exception {
        // Up to 20 DOWNs, then up to 20 UPs, 50 ms apart. This finds a row above the focus as well
        // as below it.
        for (int i = 0; i < 40 && !name.equals(b.selectedName()); i++) {
            Emulator.key(i < 20 ? -2 : -1);
            Thread.sleep(50);
        }
        assertEquals(name, b.selectedName(), "the arrows reach the row");
    }

    /** Opens the named folder of the listing by FIRE on its row. */
    static FileBrowser into(FileBrowser b, String name, String path) throws Exception {
        pick(b, name);
        Emulator.key(-5);
        return browser(path);
    }

    /** Runs an item of the browser's menu as a user does: the left soft key opens it, DOWN reaches the item, FIRE runs it. */
    static void menu(int action) throws Exception {
        Emulator.key(-6);
        Menu m = WebClient.appContext.getPopup();
        assertTrue(m != null && m.open, "the left soft key opens the browser's menu");
        // Up to 10 DOWNs to reach the item with that id.
        for (int i = 0; i < 10 && Menu.getItemId(m.getSelectedItem()) != action; i++) {
            Emulator.key(-2);
        }
        assertEquals(action, Menu.getItemId(m.getSelectedItem()), "the item is offered");
        Emulator.key(-5);
    }

    static void waitFile(final java.io.File f, final boolean there) throws Exception {
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return f.exists() == there;
            }
        }, 10000), f + (there ? " is made" : " is gone"));
    }

    static void write(java.io.File f, String text) throws Exception {
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    void fileBrowserFolderCopyPasteRenameDelete() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        closeOverlays();
        java.io.File dir = new java.io.File(Emulator.root, "c/t4files");
        dir.mkdirs();
        write(new java.io.File(dir, "a.txt"), "hello");
        FileBrowser.currentDir = "/";
        // Event 44 opens the file browser at FileBrowser.currentDir.
        app.handleEvent((byte) 44, (byte) -128, null);
        FileBrowser b = browser("/");
        b = into(b, "c", "/c/");
        b = into(b, "t4files", "/c/t4files/");
        // new folder: its form's OK is the left soft key
        menu(26);
        fill(app.getCurrentPage().getCurrentItem(), "n", "made");
        Emulator.key(-6);
        waitFile(new java.io.File(dir, "made"), true);
        b = browser("/c/t4files/");
        // copy a.txt, paste it into the new folder
        pick(b, "a.txt");
        menu(23);
        b = into(b, "made", "/c/t4files/made/");
        menu(3);
        waitFile(new java.io.File(dir, "made/a.txt"), true);
        b = browser("/c/t4files/made/");
        // rename the copy
        pick(b, "a.txt");
        menu(24);
        assertEquals("ext:fls-rename", app.getCurrentPage().getCurrentItem().url);
        fill(app.getCurrentPage().getCurrentItem(), "n", "b.txt");
        Emulator.key(-6);
        waitFile(new java.io.File(dir, "made/b.txt"), true);
        assertFalse(new java.io.File(dir, "made/a.txt").exists());
        b = browser("/c/t4files/made/");
        // delete it, once confirmed
        pick(b, "b.txt");
        menu(21);
        // The file stays until the question is answered.
        assertTrue(new java.io.File(dir, "made/b.txt").exists(), "not before the answer");
        Emulator.key(-6);
        assertTrue(app.getCurrentPage().kind != 1, "the answered question closes");
        waitFile(new java.io.File(dir, "made/b.txt"), false);
        assertTrue(new java.io.File(dir, "a.txt").exists(), "the original is kept");
    }

    /** By touch: a tap on a row opens its folder, a tap beside the open menu closes it (a press there once threw). */
    @Test
    void fileBrowserByTouch() throws Exception {
        Emulator.startMidlet();
        closeOverlays();
        AppContext app = WebClient.appContext;
        new java.io.File(Emulator.root, "c/t4touch").mkdirs();
        FileBrowser.currentDir = "/c/";
        app.handleEvent((byte) 44, (byte) -128, null);
        FileBrowser b = browser("/c/");
        pick(b, "t4touch");
        WebPage page = b.controller.getCurrentItem();
        int[] rect = (int[]) ((Object[]) page.focusRects().elementAt(0))[1];
        // the row's middle on the screen: the touch handler adds the page's offsets to a point
        int[] at = {rect[0] - page.offsetX, rect[1] - page.offsetY};
        Emulator.key(-1);
        app.onPointerPressed(at[0] + rect[2] / 2, at[1] + rect[3] / 2);
        app.onPointerReleased(at[0] + rect[2] / 2, at[1] + rect[3] / 2);
        browser("/c/t4touch/");
        Emulator.key(-6);
        assertTrue(app.getPopup().open);
        // Two pixels from the right edge, halfway down: beside the open menu.
        app.onPointerPressed(app.getWidth() - 2, app.getHeight() / 2);
        app.onPointerReleased(app.getWidth() - 2, app.getHeight() / 2);
        assertFalse(app.getPopup().open, "the tap beside the menu closes it");
        closeOverlays();
    }

    static void png(java.io.File f, int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, 0xff0000);
        javax.imageio.ImageIO.write(img, "png", f);
    }

    static String words(WebPage p) {
        StringBuffer b = new StringBuffer();
        // The runs are joined with a space after each, including the last.
        for (int i = 0; p.wordList != null && i < p.wordList.count; i++) {
            b.append(p.wordList.getWord(i)).append(' ');
        }
        return b.toString();
    }

    @Test
    void fileBrowserImageViewerAndProperties() throws Exception {
        Emulator.startMidlet();
        closeOverlays();
        AppContext app = WebClient.appContext;
        java.io.File dir = new java.io.File(Emulator.root, "c/t4img");
        dir.mkdirs();
        // The text file sits between the two pictures, so stepping must skip it. With two
        // pictures, Next from p2 wraps to p1.
        png(new java.io.File(dir, "p1.png"), 20, 10);
        write(new java.io.File(dir, "notes.txt"), "not an image");
        png(new java.io.File(dir, "p2.png"), 30, 12);
        FileBrowser.currentDir = "/c/t4img/";
        app.handleEvent((byte) 44, (byte) -128, null);
        FileBrowser b = browser("/c/t4img/");
        // properties of a file: name, folder and size
        pick(b, "notes.txt");
        menu(25);
        WebPage info = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:fls-attribute", info.url);
        String text = words(info);
        assertTrue(text.indexOf("notes.txt") != -1 && text.indexOf("/c/t4img/") != -1, text);
        // its Back is FIRE
        Emulator.key(-5);
        // open the first picture by FIRE, then step to the next one and back, past the text file
        b = browser("/c/t4img/");
        pick(b, "p1.png");
        Emulator.key(-5);
        WebPage view = app.getCurrentPage().getCurrentItem();
        assertEquals("p1.png", view.getTitle());
        ItemMenu viewer = app.getCurrentPage();
        assertEquals("Previous Back Next", viewer.leftSoftkey.getLabel() + " " + viewer.middleSoftkey.getLabel() + " "
                + viewer.rightSoftkey.getLabel(), "the soft keys say what they do");
        // Next is the right soft key, Previous the left one
        Emulator.key(-7);
        assertEquals("p2.png", app.getCurrentPage().getCurrentItem().getTitle(), "next");
        Emulator.key(-7);
        assertEquals("p1.png", app.getCurrentPage().getCurrentItem().getTitle(), "next wraps round");
        Emulator.key(-6);
        assertEquals("p2.png", app.getCurrentPage().getCurrentItem().getTitle(), "previous");
        closeOverlays();
    }

    /** Adds a bookmark through the list's add form. */
    static void add(BookmarkScreen s, String name, String url) {
        WebPage p = s.hostPage;
        s.handle((byte) 21, null);
        fill(p, "n", name);
        fill(p, "v", url);
        s.onCommand(s.leftCommand);
        assertNotNull(named(name));
    }

    static void waitGateway(final String text) throws Exception {
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                // Waits up to 10 seconds for text to show up in any request the gateway received.
                return Emulator.server.gateway.requests.toString().indexOf(text) != -1;
            }
        }, 10000), "the gateway got " + text + ": " + Emulator.server.gateway.requests);
    }

    @Test
    void bookmarkSyncUploadsAndDownloads() throws Exception {
        WebPage p = favourites();
        BookmarkScreen s = (BookmarkScreen) p.pageView;
        add(s, "T4 sync", Emulator.url("index.html?sync"));
        // the list's sync action asks the gateway what it keeps
        s.handle((byte) 5, null);
        waitGateway("favo_fn");
        // upload (the sync page's upload link)
        WebClient.appContext.navigate("ext:upload_favo", 0);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                String kept = Emulator.server.gateway.bookmarks;
                // The gateway keeps bookmarks as "name|url".
                return kept != null && kept.indexOf("T4 sync|" + Emulator.url("index.html?sync")) != -1;
            }
        }, 10000), "the gateway keeps the uploaded bookmark");
        // lose it here, then download the gateway's list
        p = favourites();
        select(s, "T4 sync");
        s.handle((byte) 12, null);
        confirm();
        assertNull(named("T4 sync"));
        WebClient.appContext.navigate("u:bsd", 0);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return named("T4 sync") != null;
            }
        }, 10000), "the downloaded list has the bookmark again");
        assertEquals(Emulator.url("index.html?sync"), named("T4 sync").url);
        BookmarkScreen.bookmarks = new Vector();
        BookmarkScreen.reloadBookmarks();
        assertNotNull(named("T4 sync"), "the downloaded list is stored");
    }

    /** The delete and merge questions take the soft keys; their left soft key (OK) deletes and merges. */
    @Test
    void deleteAndMergeQuestionsAnsweredBySoftKeys() throws Exception {
        WebPage p = favourites();
        BookmarkScreen s = (BookmarkScreen) p.pageView;
        add(s, "T22 gone", Emulator.url("index.html?gone"));
        add(s, "T22 twin", Emulator.url("index.html?old"));
        select(s, "T22 gone");
        menu(12);
        // While the question is open, soft command 1 carries event -120, the same event confirm()
        // sends.
        assertTrue(AppContext.isTransitioning() && WebClient.appContext.getSoftCommand(1).id == -120, "the question's OK is on the left soft key");
        Emulator.key(-6);
        assertNull(named("T22 gone"), "OK deletes the bookmark");
        assertTrue(!AppContext.isTransitioning(), "and closes the question");
        // On the list, menu item 21 opens the add form, like handle((byte) 21).
        menu(21);
        fill(p, "n", "T22 twin");
        fill(p, "v", Emulator.url("second.html?new"));
        Emulator.key(-6);
        assertTrue(AppContext.isTransitioning(), "the same name asks to merge");
        Emulator.key(-6);
        assertEquals(Emulator.url("second.html?new"), named("T22 twin").url, "OK merges");
    }

    @Test
    void duplicateBookmarkMergedAndBookmarkOpensInItsTab() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        closeOverlays();
        if (app.history.size() < 2) {
            app.createTab(); // with one tab, closing it would go unseen
        }
        WebPage p = favourites();
        BookmarkScreen s = (BookmarkScreen) p.pageView;
        add(s, "T4 twice", Emulator.url("index.html?first"));
        // the same name again: the merge question stays open, and yes puts the new one in the old one's place
        int at = BookmarkScreen.bookmarks.indexOf(named("T4 twice"));
        s.handle((byte) 21, null);
        fill(p, "n", "T4 twice");
        fill(p, "v", Emulator.url("second.html?twice"));
        s.onCommand(s.leftCommand);
        assertTrue(AppContext.hasPendingPages(), "the merge question is shown");
        confirm();
        assertEquals(Emulator.url("second.html?twice"), named("T4 twice").url);
        assertEquals(at, BookmarkScreen.bookmarks.indexOf(named("T4 twice")), "in the old one's place");
        int same = 0;
        for (int i = 0; i < BookmarkScreen.bookmarks.size(); i++) {
            same += "T4 twice".equals(((BookmarkEntry) BookmarkScreen.bookmarks.elementAt(i)).name) ? 1 : 0;
        }
        assertEquals(1, same, "no duplicate left");
        // opening it (fire on its row) loads its page in this tab, which stays open
        final ItemMenu tab = app.getCurrentPage();
        int tabs = app.history.size();
        select(s, "T4 twice");
        // Key -2035 on the focused row opens its bookmark.
        s.handleKey(-2035, 0, null);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return "Second".equals(tab.getCurrentItem().getTitle());
            }
        }, 10000), "the bookmark's page in the tab: " + tab.getCurrentItem().url);
        assertTrue(app.history.contains(tab), "the tab is kept");
        assertEquals(tabs, app.history.size());
    }
}
