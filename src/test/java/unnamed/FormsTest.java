package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** A text field typed in the in-canvas editor, a file field that sends its file, choose-folder, copy by drag. */
class FormsTest {

    /** The stub page in a second tab (no other tab or screen left), once its loads (style sheet, image) are over. */
    static WebPage open(String path, String title) throws Exception {
        // DownloadsTest.start() leaves no other tab or screen, so this tab is the second one.
        AppContext app = DownloadsTest.start();
        app.createTab();
        app.openPage(Emulator.url(path));
        assertTrue(NavigationTest.waitTitle(title), "page " + path + " loads");
        // Final so the check below can read it.
        final ItemMenu tab = WebClient.appContext.getCurrentPage();
        WebPage page = tab.getCurrentItem();
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                // The title shows before the style sheet and image loads end. Tests must not start
                // while the tab is still active.
                return !tab.isActive();
            }
        }, 10000), "the page is loaded");
        return page;
    }

    /** A key-pad phone: the in-canvas editor opens on a text field; the touch bit comes back after. */
    /** The file browser on top once its listing of the folder is built (browse has run to its end). */
    static FileBrowser browser(String path) throws Exception {
        final FileBrowser b = BookmarksFilesTest.browser(path);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                // A positive loadCount means browse has built the listing, so rows can be picked.
                return b.controller.getCurrentItem().loadCount > 0;
            }
        }, 10000), "the listing of " + path + " is built");
        return b;
    }

    /** Opens the folder of the listing by FIRE on its row. */
    static FileBrowser into(FileBrowser b, String name, String path) throws Exception {
        BookmarksFilesTest.pick(b, name);
        Emulator.key(-5);
        return browser(path);
    }

    @Test
    void textFieldTypedByKeysIsSent() throws Exception {
        WebPage home = open("index.html", "Stub home");
        // Clearing the static TOUCH bit makes the app treat the phone as key-pad. It is restored
        // in finally, because later tests in the same JVM see this static too.
        java.lang.reflect.Field f = DeviceInfo.class.getDeclaredField("features");
        f.setAccessible(true);
        long features = f.getLong(null);
        f.setLong(null, features & ~(1L << DeviceInfo.TOUCH));
        TextEntry te = TextEntry.getInstance();
        try {
            NavigationTest.focusOn(home, "q");
            NavigationTest.select();
            assertTrue(te.active && TextEntry.isDialogMode(), "the field opens in the in-canvas editor");
            assertEquals("abc", te.getText());
            for (int i = 0; i < 3; i++) {
                // The field starts as "abc"; three presses of -8 leave it empty before typing.
                Emulator.key(-8);
            }
            // multi-tap: 4 three times is i; each letter is taken once its key times out
            Emulator.key('4');
            Emulator.key('4');
            Emulator.key('4');
            // Each 1500 ms pause outlasts the multi-tap timeout, so the letter is taken. Key 0
            // gives the space.
            Thread.sleep(1500);
            Emulator.key('0');
            Thread.sleep(1500);
            Emulator.key('2');
            Thread.sleep(1500);
            assertEquals("i a", te.getText());
            Emulator.key(-5);
            assertTrue(!te.active, "fire ends the editing");
        } finally {
            f.setLong(null, features);
        }
        NavigationTest.focusOn(home, null, 13);
        NavigationTest.select();
        assertTrue(NavigationTest.waitTitle("Received"), "the form is submitted");
        // The space typed between i and a is sent as "+".
        assertEquals("q=i+a&c=yes&r=2&s=b", Emulator.server.received.get("/form"));
    }

    @Test
    void fileFieldSendsChosenFile() throws Exception {
        final WebPage home = open("index.html", "Stub home");
        java.io.File dir = new java.io.File(Emulator.root, "c/t15");
        dir.mkdirs();
        BookmarksFilesTest.write(new java.io.File(dir, "note.txt"), "file body 15");
        // Sets the browser's starting folder, so it opens at "/".
        DownloadPage.downloadDir = "/";
        assertTrue(NavigationTest.focusOn(home, null, 6) != null, "the file field takes the focus");
        NavigationTest.select();
        FileBrowser b = browser("/");
        b = into(b, "c", "/c/");
        b = into(b, "t15", "/c/t15/");
        BookmarksFilesTest.pick(b, "note.txt");
        // the Attach item of the browser's menu
        BookmarksFilesTest.menu(102);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return WebClient.appContext.getCurrentPage().getCurrentItem() == home;
            }
        }, 5000), "attaching returns to the page");
        // The field keeps the full path of the chosen file.
        assertEquals("/c/t15/note.txt", home.nodeStore.getValue(NavigationTest.focused(home)));
        NavigationTest.focusOn(home, null, 13);
        NavigationTest.select();
        assertTrue(NavigationTest.waitTitle("Received"), "the form is submitted");
        String sent = (String) Emulator.server.received.get("/upload");
        // The file's body lies between the part's blank line and its closing CRLF.
        assertTrue(sent.indexOf("name=\"file\"; filename=\"note.txt\"") > 0 && sent.indexOf("\r\n\r\nfile body 15\r\n") > 0, sent);
    }

    /** The save-download page's folder field opens the file browser; the chosen folder is the download's. */
    @Test
    void downloadFolderChosenInFileBrowser() throws Exception {
        AppContext app = DownloadsTest.start();
        String folder = DownloadsTest.folder("t15dl");
        // The folder browser starts at "/", so it can walk /c/ then t15dl.
        DownloadPage.downloadDir = "/";
        ItemMenu tab = DownloadsTest.openTab(Emulator.url("second.html"));
        app.runAction(tab, new String[]{Emulator.url("file.txt"), Emulator.url("index.html"), null, "file.txt", null, null}, (byte) 0);
        final WebPage form = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:dwsave", form.url);
        assertTrue(NavigationTest.focusOn(form, null, 6) != null, "the folder field takes the focus");
        NavigationTest.select();
        FileBrowser b = browser("/");
        b = into(b, "c", "/c/");
        b = into(b, "t15dl", folder);
        // the browser's "choose this folder" item
        BookmarksFilesTest.menu(100);
        assertEquals(folder, DownloadPage.downloadDir);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return WebClient.appContext.getCurrentPage().getCurrentItem() == form;
            }
        }, 5000), "choosing returns to the save page");
        assertEquals(folder, form.nodeStore.getValue(NavigationTest.focused(form)));
        app.handleEvent((byte) 103, (byte) -1, null);
        final Track task = DownloadsTest.taskIn(folder);
        DownloadsTest.until(new Emulator.Check() {
            public boolean ok() {
                return task.status == 2;
            }
        }, "the download into the chosen folder ends");

        // saving a page: its folder field lists the saved-pages folders, and the page goes into the chosen one
        String pages = DownloadsTest.folder("t15pages");
        // Same for the saved-pages browser.
        DownloadPage.cardDir = "/";
        DownloadsTest.openTab(Emulator.url("second.html"));
        app.handleEvent((byte) 5, (byte) -128, null);
        WebPage save = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:pagesave", save.url);
        NavigationTest.focusOn(save, null, 6);
        NavigationTest.select();
        b = into(browser("/"), "c", "/c/");
        b = into(b, "t15pages", pages);
        BookmarksFilesTest.menu(100);
        assertEquals(pages, save.nodeStore.getValue(NavigationTest.focused(save)));
        app.handleEvent((byte) 108, (byte) -1, null);
        app.handleEvent((byte) 24, (byte) -128, null);
        // The folder must hold exactly one entry afterwards: the saved page.
        assertEquals(1, new java.io.File(Emulator.root, "c/t15pages").list().length, "the page is saved in the chosen folder");
    }

    /**
     * A login form with a stored account on a keypad phone without the on-screen keypad: the editor's Options
     * soft key opens its menu, its item 11 lists the accounts, and the chosen one fills the form.
     */
    @Test
    void storedAccountChosenForLoginForm() throws Exception {
        WebPage home = open("index.html", "Stub home");
        AppContext app = WebClient.appContext;
        byte mode = Config.securityMode;
        // Needed for the login to keep its account. Restored in finally, since later tests share
        // the static.
        Config.securityMode = 1;
        try {
            NavigationTest.login(home, app.getCurrentPage(), "dave", "pw15");
            assertTrue(NavigationTest.waitTitle("Received"), "the login form is sent and its account kept");
        } finally {
            Config.securityMode = mode;
        }
        home = open("index.html", "Stub home");
        java.lang.reflect.Field f = DeviceInfo.class.getDeclaredField("features");
        f.setAccessible(true);
        long features = f.getLong(null);
        // & binds tighter than |, so this is (features without TOUCH) | NO_NATIVE_INPUT: a key-pad
        // phone without the on-screen keypad.
        f.setLong(null, features & ~(1L << DeviceInfo.TOUCH) | 1L << DeviceInfo.NO_NATIVE_INPUT);
        try {
            byte[] user = NavigationTest.focusOn(home, "user");
            assertEquals("dave", home.nodeStore.getValue(user), "the stored user name fills the field");
            NavigationTest.select();
            assertEquals(Strings.get(185), app.getSoftCommand(3).getLabel(), "the editor's Options soft key");
            Emulator.key(-7);
            Menu options = app.getPopup();
            assertTrue(options != null && options.open, "Options opens the editor's menu");
            // At most 8 DOWN presses. If item 11 is never reached, the asserts below fail instead
            // of the loop running forever.
            for (int i = 0; i < 8 && Menu.getItemId(options.getSelectedItem()) != 11; i++) {
                Emulator.key(-2);
            }
            Emulator.key(-5);
        } finally {
            f.setLong(null, features);
        }
        ItemMenu list = app.getCurrentPage();
        list.handleAction(6);
        // The selected entry's first element is the user name.
        assertEquals("dave", ((Object[]) list.getCurrentItem().getSelectedData())[0]);
        list.commandAction(app.okCommand);
        byte[] pass = NavigationTest.focusOn(home, "pass");
        assertEquals("pw15", home.nodeStore.getValue(pass), "the chosen account's password fills the form");
    }
}
