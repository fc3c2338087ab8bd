package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import cn.uc.application.app.WebClient;

/**
 * Jobs 28, 29, 30, 33: downloads, offline downloads kept by the gateway, upload, update check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DownloadsTest {

    static AppContext app;

    /** The running browser with no dialog pane open and only its first tab. */
    static AppContext start() throws Exception {
        Emulator.startMidlet();
        app = WebClient.appContext;
        while (AppContext.hasPendingPages()) {
            app.handleEvent((byte) 24, (byte) -128, null);
        }
        while (app.history.size() > 1) {
            app.removePageAt(app.history.size() - 1);
        }
        return app;
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static String served() throws Exception {
        return new String(read(new File("stubs/www/file.txt")), "UTF-8");
    }

    /** A new empty folder under the card root, as the browser names it ("/c/name/"). */
    static String folder(String name) {
        File dir = new File(Emulator.root, "c/" + name);
        dir.mkdirs();
        return "/c/" + name + "/";
    }

    static void until(final Emulator.Check check, String what) throws Exception {
        assertTrue(Emulator.waitFor(check, 10000), what);
    }

    /** Focuses the downloads list's row of the task, as the arrow keys move the focus; ok() is whether it is there. */
    static Emulator.Check row(final Track t) {
        return new Emulator.Check() {
            public boolean ok() {
                WebPage p = WebClient.appContext.mainView.getPage();
                for (int i = 0; i < p.rootNode.childCount; i++) {
                    p.nodeStore.select(p.rootNode, i, 0);
                    if (DownloadPage.instance.selectedTask() == t) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** The task that saves into the folder. */
    static Track taskIn(String folder) {
        for (int i = 0; i < DownloadPage.tasks.size(); i++) {
            Track t = (Track) DownloadPage.tasks.elementAt(i);
            if (folder.equals(t.savePath)) {
                return t;
            }
        }
        throw new AssertionError("no task saves into " + folder);
    }

    /** A fresh tab with the given page loaded. */
    static ItemMenu openTab(final String url) throws Exception {
        final ItemMenu tab = app.createTab();
        assertNotNull(tab);
        app.openPage(url);
        until(new Emulator.Check() {
            public boolean ok() {
                WebPage p = tab.getCurrentItem();
                return p != null && url.equals(p.url) && !tab.isActive();
            }
        }, "page " + url + " loaded");
        return tab;
    }

    // ---------------------------------------------------------------- job 28

    /** Job 28 by keys: FIRE on a link to a file that is no page offers the file; "Add to downloads" opens the save form. */
    @Test
    void downloadLinkOffersTheFile() throws Exception {
        start();
        final ItemMenu tab = openTab(Emulator.url("index.html"));
        final WebPage home = tab.getCurrentItem();
        for (int i = 0; i < 3; i++) {
            Emulator.key(-2);
        }
        assertEquals(Emulator.url("file.txt"), home.getLinkText(), "the download link is focused");
        Emulator.key(-5);
        until(new Emulator.Check() {
            public boolean ok() {
                return tab.getCurrentItem() != home && !tab.isActive();
            }
        }, "a page follows the link");
        WebPage offer = tab.getCurrentItem();
        assertTrue(LoadingTest.text(offer).indexOf("file.txt") >= 0, "the file is offered: " + offer.url + " " + LoadingTest.text(offer));
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals("ext:dwsave", app.getCurrentPage().getCurrentItem().url, "Add to downloads opens the save form");
    }


    /**
     * Job 28: a download link's save form (what ext:add_dl/ runs), saved with event 103, runs the task,
     * writes the served file, and the list comes back from the record store in a new downloads view.
     */
    @Test
    @Order(1)
    void downloadFromLinkWritesFileAndIsKept() throws Exception {
        start();
        DownloadPage.downloadDir = folder("dl1");
        ItemMenu tab = app.createTab();
        // AppContext.parseDownloadParams does not undo encodeDownloadParams (request T5.txt), so the
        // fields go in as the link handler should hand them on.
        app.runAction(tab, new String[]{Emulator.url("file.txt"), Emulator.url("index.html"), null, "file.txt", null, null}, (byte) 0);
        assertEquals("ext:dwsave", app.getCurrentPage().getCurrentItem().url);
        app.handleEvent((byte) 103, (byte) -1, null);
        final Track t = taskIn("/c/dl1/");
        until(new Emulator.Check() {
            public boolean ok() {
                return t.status == 2;
            }
        }, "the task finishes: " + dump(DownloadPage.instance));
        closeFinishedAlert();
        File f = new File(Emulator.root, "c/dl1/file.txt");
        assertEquals(served(), new String(read(f), "UTF-8"));
        assertEquals(f.length(), t.downloaded);
        DownloadPage.saveTasks(DownloadPage.tasks, true);
        DownloadPage.tasks.removeAllElements();
        new DownloadPage(app, (byte) 0);
        Track back = taskIn("/c/dl1/");
        assertEquals(2, back.status);
        assertEquals(Emulator.url("file.txt"), back.url);
        assertEquals("file.txt", back.saveName);
    }

    /** The alert a finished download shows, closed by its OK, which goes back to the browser. */
    static void closeFinishedAlert() throws Exception {
        until(new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() instanceof javax.microedition.lcdui.Alert
                        && "The download has finished".equals(((javax.microedition.lcdui.Alert) Emulator.current()).getString());
            }
        }, "the alert says the download has finished");
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, Emulator.current());
        until(new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() == app;
            }
        }, "its OK goes back to the browser");
    }

    static String dump(DownloadPage dp) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < DownloadPage.tasks.size(); i++) {
            Track x = (Track) DownloadPage.tasks.elementAt(i);
            b.append(x.id).append(':').append(x.kind).append('/').append(x.status).append(' ').append(x.savePath).append(x.saveName).append("; ");
        }
        return b.toString();
    }

    /** Job 28: a page saved as .uhtml (event 5, then the save form's event 108) opens again from the file. */
    @Test
    void savedPageOpensAgain() throws Exception {
        start();
        DownloadPage.cardDir = folder("pages");
        ItemMenu tab = openTab(Emulator.url("second.html"));
        String title = tab.getCurrentItem().getTitle();
        app.handleEvent((byte) 5, (byte) -128, null);
        until(new Emulator.Check() {
            public boolean ok() {
                return "ext:pagesave".equals(app.getCurrentPage().getCurrentItem().url);
            }
        }, "the save form is shown");
        app.handleEvent((byte) 108, (byte) -1, null);
        app.handleEvent((byte) 24, (byte) -128, null);
        File[] files = new File(Emulator.root, "c/pages").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".uhtml"), files[0].getName());
        final ItemMenu other = app.createTab();
        app.openLocal("/c/pages/" + files[0].getName());
        WebPage p = other.getCurrentItem();
        assertEquals(title, p.getTitle());
    }

    // ---------------------------------------------------------------- job 29

    static Track remote(String url) {
        for (int i = 0; i < DownloadPage.tasks.size(); i++) {
            Track t = (Track) DownloadPage.tasks.elementAt(i);
            if (t.kind == 1 && url.equals(t.url) && t.getKey() != null) {
                return t;
            }
        }
        return null;
    }

    static java.util.Hashtable kept(String url) {
        for (int i = 0; i < Emulator.server.gateway.tasks.size(); i++) {
            java.util.Hashtable t = (java.util.Hashtable) Emulator.server.gateway.tasks.elementAt(i);
            if (url.equals(t.get("url"))) {
                return t;
            }
        }
        return null;
    }

    /** Waits until the list has no request left to send (the reply to the last one was read). */
    static void idle(final DownloadPage dp) throws Exception {
        final java.lang.reflect.Field queue = DownloadPage.class.getDeclaredField("pendingQueue");
        queue.setAccessible(true);
        until(new Emulator.Check() {
            public boolean ok() throws Exception {
                java.util.Vector v = (java.util.Vector) queue.get(dp);
                return v != null && v.isEmpty();
            }
        }, "the requests are answered");
    }

    /** Job 29: an offline download (ext:dwo_new:) is sent in the UCLX envelope, kept by the gateway, listed, renamed,
     * disabled, enabled and deleted (the requests the list's menu items 6, 5, 13 queue for the selected row).
     */
    @Test
    void offlineDownloadAddRenameDelete() throws Exception {
        start();
        final String url = Emulator.url("file.txt") + "?offline";
        app.navigate("ext:dwo_new:0|" + StringUtil.encode(url) + "|file.txt|0||" + StringUtil.encode(Emulator.url("index.html")));
        until(new Emulator.Check() {
            public boolean ok() {
                return kept(url) != null && remote(url) != null;
            }
        }, "the gateway keeps the task and lists it: " + Emulator.server.gateway.requests + " " + SiteConfig.syncServer);
        final Track t = remote(url);
        assertEquals(kept(url).get("key"), t.getKey());
        assertEquals(Emulator.url("index.html"), kept(url).get("referer"));
        DownloadPage dp = DownloadPage.instance;
        java.lang.reflect.Method enqueue = DownloadPage.class.getDeclaredMethod("enqueue", Track.class, byte.class, byte.class);
        enqueue.setAccessible(true);
        t.fileName = "renamed.txt";
        idle(dp);
        enqueue.invoke(dp, t, (byte) 6, (byte) 9);
        until(new Emulator.Check() {
            public boolean ok() {
                return "renamed.txt".equals(kept(url).get("name"));
            }
        }, "the gateway renames the task");
        idle(dp);
        enqueue.invoke(dp, t, (byte) 5, (byte) 12);
        until(new Emulator.Check() {
            public boolean ok() {
                return "0".equals(kept(url).get("enabled"));
            }
        }, "the gateway disables the task");
        idle(dp);
        enqueue.invoke(dp, t, (byte) 4, (byte) 13);
        until(new Emulator.Check() {
            public boolean ok() {
                return "1".equals(kept(url).get("enabled"));
            }
        }, "the gateway enables the task again");
        idle(dp);
        enqueue.invoke(dp, t, (byte) 3, (byte) 11);
        until(new Emulator.Check() {
            public boolean ok() {
                return kept(url) == null && remote(url) == null;
            }
        }, "the gateway deletes the task and the list drops it: " + (kept(url) == null) + " " + dump(dp) + Emulator.server.gateway.requests);
    }

    // ---------------------------------------------------------------- job 30

    /**
     * Job 30: a file picked in a form's file field goes to the upload server set by the page's
     * upload_href (set_para), in chunks of DownloadPage.chunkSize, and arrives whole under its name.
     */
    @Test
    void uploadSendsFileInChunks() throws Exception {
        start();
        byte[] data = new byte[DownloadPage.chunkSize * 2 + 777];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        folder("up");
        Files.write(new File(Emulator.root, "c/up/notes.txt").toPath(), data);
        String old = CardContext.linkKey;
        CardContext.linkKey = "upload_href|SN7|127.0.0.1," + Emulator.server.port() + ",/upload";
        try {
            DownloadPage dp = new DownloadPage(app, (WebPage) null);
            String value = dp.addUpload("/c/up/notes.txt");
            assertTrue(dp.isUploadPending());
            assertTrue(value.startsWith("file|upload://SN7:"), value);
            String session = value.substring("file|upload://SN7:".length(), value.lastIndexOf(':'));
            dp.upload(new CardContext(app), null);
            Object[] kept = (Object[]) Emulator.server.gateway.uploads.get(session);
            assertNotNull(kept, "the server got the upload");
            assertEquals("notes.txt", kept[0]);
            assertEquals(Boolean.TRUE, kept[2], "the last chunk was marked end=1");
            assertTrue(((Integer) kept[3]).intValue() >= 3, "sent in chunks");
            assertTrue(java.util.Arrays.equals(data, (byte[]) kept[1]), "the file arrived whole");
        } finally {
            CardContext.linkKey = old;
        }
    }

    // ---------------------------------------------------------------- job 33

    static int count(String request) {
        int n = 0;
        for (int i = 0; i < Emulator.server.gateway.requests.size(); i++) {
            if (request.equals(Emulator.server.gateway.requests.elementAt(i))) {
                n++;
            }
        }
        return n;
    }

    /** Job 33: the update check (event 54) sends t:cp: and stores the settings message: the local page and the header switches. */
    @Test
    void updateCheckStoresSettings() throws Exception {
        start();
        final int before = count("t:cp:|");
        app.getSidebar().resources.remove("lp_navi");
        CardContext.xUaSwitch = 0;
        app.handleEvent((byte) 54, (byte) -128, null);
        until(new Emulator.Check() {
            public boolean ok() {
                return count("t:cp:|") == before + 1 && app.getSidebar().resources.get("lp_navi") != null && CardContext.xUaSwitch == 1;
            }
        }, "t:cp: sent, lp_navi and x_ua_switch stored");
    }

    /** Job 33: the automatic check sends t:acp: once the interval has passed, and only once a run. */
    @Test
    void automaticUpdateCheckAfterInterval() throws Exception {
        start();
        java.lang.reflect.Field started = AppContext.class.getDeclaredField("autoRefreshStarted");
        started.setAccessible(true);
        boolean wasStarted = started.getBoolean(null);
        long last = Config.lastRefreshTime;
        long interval = Config.refreshInterval;
        boolean custom = Config.useCustomInterval;
        try {
            started.setBoolean(null, false);
            Config.useCustomInterval = false;
            Config.refreshInterval = 60000L;
            Config.lastRefreshTime = System.currentTimeMillis() - 1000L;
            assertTrue(!app.checkTimedRefresh(1), "not before the interval");
            final int before = count("t:acp:|");
            Config.lastRefreshTime = System.currentTimeMillis() - 61000L;
            assertTrue(app.checkTimedRefresh(1), "after the interval");
            until(new Emulator.Check() {
                public boolean ok() {
                    return count("t:acp:|") == before + 1;
                }
            }, "t:acp: sent");
            Config.lastRefreshTime = System.currentTimeMillis() - 61000L;
            assertTrue(!app.checkTimedRefresh(1), "once a run");
        } finally {
            started.setBoolean(null, wasStarted);
            Config.lastRefreshTime = last;
            Config.refreshInterval = interval;
            Config.useCustomInterval = custom;
        }
    }

    /**
     * Job 28: in the downloads list (event 7, then 61 for the finished list), a finished task's row is
     * focused as the list focuses rows (nodeStore.select) and deleted with its file by keys: the left soft
     * key opens the row menu, its item 13 asks, DOWN and FIRE tick the box, the left soft key (OK) answers
     * (the question takes the soft keys); another finished task stays.
     */
    @Test
    void finishedRowDeletedWithFile() throws Exception {
        start();
        String dir = folder("del");
        final File f = new File(Emulator.root, "c/del/gone.txt");
        Files.write(f.toPath(), "gone".getBytes("UTF-8"));
        final File other = new File(Emulator.root, "c/del/kept.txt");
        Files.write(other.toPath(), "kept".getBytes("UTF-8"));
        app.handleEvent((byte) 7, (byte) -128, null);
        DownloadPage.instance.addFinished(dir, "kept.txt", 4, (byte) 0);
        final Track keptTask = (Track) DownloadPage.tasks.elementAt(0);
        DownloadPage.instance.addFinished(dir, "gone.txt", 4, (byte) 0);
        final Track t = (Track) DownloadPage.tasks.elementAt(0);
        if (DownloadPage.mode != 2) {
            DownloadPage.instance.handle((byte) 61, null);
        }
        Emulator.Check row = row(t);
        until(row, "the finished list shows the task's row");
        // The list rebuilds on worker threads (refreshAsync) holding the DownloadPage; hold it so no
        // rebuild replaces the page between focusing the row and the delete.
        synchronized (DownloadPage.instance) {
            assertTrue(row.ok(), "the task's row is focused");
            BookmarksFilesTest.menu(13);
            assertTrue(AppContext.isTransitioning() && app.getSoftCommand(1).id == -21, "the question's OK is on the left soft key");
            Emulator.key(-2);
            Emulator.key(-5);
            assertTrue(AppContext.isTransitioning(), "FIRE ticks the box and leaves the question open");
            Emulator.key(-6);
            assertTrue(!AppContext.isTransitioning(), "OK closes the question");
        }
        until(new Emulator.Check() {
            public boolean ok() {
                return !f.exists() && DownloadPage.tasks.indexOf(t) < 0;
            }
        }, "the task and its file are gone: " + dump(DownloadPage.instance));
        assertTrue(other.exists() && DownloadPage.tasks.indexOf(keptTask) >= 0, "the other finished task stays");
        DownloadPage.tasks.removeElement(keptTask);
    }
    /** Focuses the task's row in the downloads list, as the list focuses rows (nodeStore.select). */
    static boolean focusRow(Track t) {
        WebPage p = app.mainView.getPage();
        for (int i = 0; p != null && i < p.rootNode.childCount; i++) {
            p.nodeStore.select(p.rootNode, i, 0);
            if (DownloadPage.instance.selectedTask() == t) {
                return true;
            }
        }
        return false;
    }

    /**
     * Job 28: a download served slowly is stopped from its row (item 10): it shows as paused and frees
     * its slot; resumed (item 11) it asks for the rest with a Range request and the file ends whole.
     */
    @Test
    void pausedDownloadResumesWhole() throws Exception {
        start();
        DownloadPage.downloadDir = folder("pause");
        app.handleEvent((byte) 7, (byte) -128, null);
        ItemMenu tab = app.createTab();
        app.runAction(tab, new String[]{Emulator.url("file.txt?slow"), Emulator.url("index.html"), null, "file.txt", null, null}, (byte) 0);
        app.handleEvent((byte) 103, (byte) -1, null);
        final Track t = taskIn("/c/pause/");
        until(new Emulator.Check() {
            public boolean ok() {
                return t.status == 0 && t.downloaded > 0;
            }
        }, "the task is running");
        app.handleEvent((byte) 7, (byte) -128, null);
        synchronized (DownloadPage.instance) {
            assertTrue(focusRow(t), "the task's row is focused: " + dump(DownloadPage.instance));
            DownloadPage.instance.handle((byte) 10, null);
        }
        until(new Emulator.Check() {
            public boolean ok() {
                return t.status == 1 && t.attachment == null;
            }
        }, "the task is paused: " + dump(DownloadPage.instance));
        int done = t.downloaded;
        assertTrue(done > 0 && done < served().length(), "stopped halfway: " + done);
        File f = new File(Emulator.root, "c/pause/file.txt");
        assertEquals(done, f.length());
        synchronized (DownloadPage.instance) {
            assertTrue(focusRow(t), "the task's row is focused again");
            DownloadPage.instance.handle((byte) 11, null);
        }
        until(new Emulator.Check() {
            public boolean ok() {
                return t.status == 2;
            }
        }, "the resumed task finishes: " + dump(DownloadPage.instance));
        closeFinishedAlert(); // before the next test starts
        assertEquals("bytes=" + done + "-", Emulator.server.received.get("range"));
        assertEquals(served(), new String(read(f), "UTF-8"));
    }
}
