package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Issue 15: a text field typed in the in-canvas editor, a file field that sends its file, choose-folder, copy by drag. */
class FormsTest {

    /** A key-pad phone: the in-canvas editor opens on a text field; the touch bit comes back after. */
    @Test
    void textFieldTypedByKeysIsSent() throws Exception {
        WebPage home = NavigationTest.open("index.html", "Stub home");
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
                Emulator.key(-8);
            }
            // 4 4 (h... i), a pause, 0 (space), 2 (a)
            Emulator.key('4');
            Emulator.key('4');
            Emulator.key('4');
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
        assertEquals("q=i+a&c=yes&r=2&s=b", Emulator.server.received.get("/form"));
    }

    @Test
    void fileFieldSendsChosenFile() throws Exception {
        WebPage home = NavigationTest.open("index.html", "Stub home");
        AppContext app = WebClient.appContext;
        java.io.File dir = new java.io.File(Emulator.root, "c/t15");
        dir.mkdirs();
        BookmarksFilesTest.write(new java.io.File(dir, "note.txt"), "file body 15");
        DownloadPage.downloadDir = "/";
        assertTrue(NavigationTest.focusOn(home, null, 6) != null, "the file field takes the focus");
        NavigationTest.select();
        FileBrowser b = BookmarksFilesTest.browser("/");
        b = BookmarksFilesTest.into(b, "c", "/c/");
        b = BookmarksFilesTest.into(b, "t15", "/c/t15/");
        BookmarksFilesTest.pick(b, "note.txt");
        // the Attach item of the browser's menu
        b.handle((byte) 102, null);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return WebClient.appContext.getCurrentPage().getCurrentItem() == home;
            }
        }, 5000), "attaching returns to the page");
        assertEquals("/c/t15/note.txt", home.nodeStore.getValue(NavigationTest.focused(home)));
        NavigationTest.focusOn(home, null, 13);
        NavigationTest.select();
        assertTrue(NavigationTest.waitTitle("Received"), "the form is submitted");
        String sent = (String) Emulator.server.received.get("/upload");
        assertTrue(sent.indexOf("name=\"file\"; filename=\"note.txt\"") > 0 && sent.indexOf("\r\n\r\nfile body 15\r\n") > 0, sent);
    }
}
