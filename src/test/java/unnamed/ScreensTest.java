package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Confirmation pages, download rows and details paint what they hold; a question closes after its answer. */
class ScreensTest {

    /** The number of pixels of the colour inside the rectangle of the screen. */
    static int pixels(javax.microedition.lcdui.Image screen, int colour, int x, int y, int w, int h) {
        // One int per pixel. With scanlength w, getRGB fills the array row by row.
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so 0xFF112233 matches 0x112233.
            n += (rgb[i] & 0xFFFFFF) == (colour & 0xFFFFFF) ? 1 : 0;
        }
        return n;
    }

    /** The exit dialog paints its line of text inside its pane, under the title. */
    @Test
    void confirmationPageShowsItsText() throws Exception {
        AppContext app = DownloadsTest.start();
        DownloadsTest.openTab(Emulator.url("second.html"));
        // Event 127 opens the exit dialog. Event 24 closes it at the end.
        app.handleEvent((byte) 127, (byte) -128, null);
        ItemMenu pane = app.getCurrentPage();
        assertEquals(1, pane.kind, "the dialog pane is on top");
        assertTrue(pane.height > pane.titleHeight, "the pane has room for its text: " + pane.height);
        javax.microedition.lcdui.Image screen = Emulator.screen();
        int top = pane.y + pane.titleHeight;
        // the first line of text, at the left of the pane (the floating button sits at the right)
        assertTrue(pixels(screen, Config.colors[150], pane.x, top, pane.width / 2, 2 * StringUtil.fontHeight(AppContext.defaultStyle)) > 20,
                "text in the pane");
        app.handleEvent((byte) 24, (byte) -128, null);
    }

    /**
     * Job 28: the row menu's pause item (10) on a download that cannot resume asks first; the question's OK
     * pauses the download and closes the question. The row and the Details page paint text on light ground.
     */
    @Test
    void pauseQuestionClosesAndDetailsShow() throws Exception {
        final AppContext app = DownloadsTest.start();
        app.handleEvent((byte) 7, (byte) -128, null);
        // The new task is expected at index 0 of tasks.
        DownloadPage.instance.addFinished(DownloadsTest.folder("s17"), "run.bin", 4000, (byte) 0);
        final Track t = (Track) DownloadPage.tasks.elementAt(0);
        // Status -1 before the pause. The question's OK must set it to 1.
        t.status = -1;
        t.attachment = new Object();
        // the list of running downloads open (item 62 opens category 1, or closes it when open)
        if (DownloadPage.mode != 1) {
            DownloadPage.instance.handle((byte) 62, null);
        }
        Emulator.Check row = DownloadsTest.row(t);
        DownloadsTest.until(row, "the row of the task");
        ItemMenu list = app.getCurrentPage();
        // More than 8 colours: text painted on the rows' ground, not a blank list.
        assertTrue(Emulator.colours(Emulator.screen()) > 8, "the rows paint text on their ground");
        // the list rebuilds on worker threads holding the DownloadPage, which drops the focus: hold it
        synchronized (DownloadPage.instance) {
            assertTrue(row.ok(), "the task's row is focused");
            // Item 1 opens the task's Details, whose title is string 648.
            DownloadPage.instance.handle((byte) 1, null);
        }
        WebPage details = app.getCurrentPage().getCurrentItem();
        assertEquals(Strings.get(648), details.getTitle());
        assertTrue(details.layoutHeight > 3 * StringUtil.fontHeight(details.encoding), "the details are laid out");
        // Event 24 closes Details, so the list and the row's focus show again.
        app.handleEvent((byte) 24, (byte) -128, null);
        ItemMenu question;
        synchronized (DownloadPage.instance) {
            assertTrue(row.ok(), "the task's row is focused");
            DownloadPage.instance.handle((byte) 10, null);
            question = app.getCurrentPage();
            assertNotSame(list, question, "the question is asked");
            // Answered inside the lock, so no rebuild changes the page between the question and
            // its answer.
            question.commandAction(question.leftSoftkey);
        }
        assertEquals(1, t.status, "paused");
        assertEquals(list, app.getCurrentPage(), "the question is closed, the list shows");
        // Removed, so later tests in this JVM do not find this task at index 0.
        DownloadPage.tasks.removeElement(t);
    }

    /** Job 25: page info counts what the loaded page took: bytes received and sent. */
    @Test
    void pageInfoCountsTraffic() throws Exception {
        AppContext app = DownloadsTest.start();
        DownloadsTest.openTab(Emulator.url("index.html"));
        app.handleEvent((byte) 2, (byte) -128, null);
        assertTrue(DeviceInfo.getReceivedBytes() > 0 && DeviceInfo.getSentBytes() > 0,
                DeviceInfo.getReceivedBytes() + " / " + DeviceInfo.getSentBytes());
        app.handleEvent((byte) 24, (byte) -128, null);
    }

    /** A tap shows no low-memory warning while the browser holds little memory. */
    @Test
    void tapShowsNoMemoryWarning() throws Exception {
        AppContext app = DownloadsTest.start();
        app.onPointerPressed(app.getWidth() / 2, app.getHeight() / 2);
        app.onPointerReleased(app.getWidth() / 2, app.getHeight() / 2);
        assertFalse(DeviceInfo.isMemoryWarningShown());
        assertEquals(app, Emulator.current());
    }

    /** A finger put down and lifted at one point. */
    static void tap(AppContext app, int x, int y) throws Exception {
        app.onPointerPressed(x, y);
        Thread.sleep(50);
        app.onPointerReleased(x, y);
    }

    /** A key pressed once the screen is painted, as the user sees it before the press. */
    static void key(int code) throws Exception {
        Emulator.screen();
        Emulator.key(code);
    }

    /**
     * On a web page, the settings page of the settings list's row (0 General, 2 Language and keys) the user's way: the
     * square and the grid's Menu cell by taps, Sidebar > Settings and the row by DOWN and FIRE; then DOWN until the
     * row of the key has the focus.
     */
    static WebPage settingsRow(AppContext app, int row, String key) throws Exception {
        DownloadsTest.openTab(Emulator.url("second.html"));
        // The square is a sixth of the width, 2 px from the right and bottom edges, above a band
        // of width / 7. At width 240 the size is 40 and the tap lands at x 218, y height - 56.
        int size = app.getWidth() / 6;
        tap(app, app.getWidth() - 2 - size / 2, app.getHeight() - 2 - app.getWidth() / 7 - size / 2);
        // The grid's Menu cell is found by its id, -100.
        short[] cell = app.hintBar.getBounds(app.hintBar.indexOf((byte) -100));
        tap(app, cell[0] + cell[2] / 2, cell[1] + cell[3] / 2);
        for (int i = 0; i < 2; i++) {
            key(-2);
            key(-2);
            key(-5); // Sidebar, then its Settings
        }
        assertEquals(Strings.get(216), app.getCurrentPage().getCurrentItem().getTitle());
        // row + 1 DOWNs, so row 2 takes three.
        for (int i = 0; i <= row; i++) {
            key(-2); // the first DOWN focuses the first row
        }
        key(-5);
        WebPage page = app.getCurrentPage().getCurrentItem();
        shown(page, key);
        return page;
    }

    /** DOWN until the row of the key has the focus; what the row shows: a toggle's tick or a choice's index. */
    static Object shown(WebPage page, String key) throws Exception {
        for (int i = 0; i < 20 && !key.equals(focused(page)); i++) {
            key(-2);
        }
        assertEquals(key, focused(page), "the row has the focus");
        Object[] data = (Object[]) page.getData(page.getFocusedElement());
        // Longer row data holds its shown value at [5], shorter data at [2].
        return data.length > 3 ? data[5] : data[2];
    }

    /** The key of the settings row with the focus. */
    static Object focused(WebPage page) {
        Object data = page.getData(page.getFocusedElement());
        // The row's key sits at [1]. Null when the focused element has no row data.
        return data instanceof Object[] ? ((Object[]) data)[1] : null;
    }

    /** Save (the left soft key) and the alert's OK (the browser's screen again). */
    static void save(AppContext app) throws Exception {
        key(-6);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return Emulator.current() instanceof javax.microedition.lcdui.Alert; }
        }, 3000), "settings saved");
        // The alert is left by making the canvas current again.
        javax.microedition.lcdui.Display.getDisplay(WebClient.midlet).setCurrent(app);
    }

    /** General's colour scheme row, Night by DOWN, OK and Save, is applied and read back at the next start. */
    @Test
    void colourSchemeRowIsAppliedAndKept() throws Exception {
        AppContext app = DownloadsTest.start();
        // The test assumes the default scheme 0 at its start.
        assertEquals(0, Config.colorScheme);
        settingsRow(app, 0, "3");
        key(-5); // the scheme list
        key(-2); // Night
        key(-6); // OK
        try {
            save(app);
            assertEquals(1, Config.colorScheme, "the scheme chosen");
            int[] top = new int[1];
            Emulator.screen().getRGB(top, 0, 1, 1, 1, 1, 1);
            // Pixel 1,1 of the header. Mask 0x808080 tests each channel's top bit, so R, G and B
            // must all be below 128: 0x303030 passes, 0x808080 fails.
            assertTrue((top[0] & 0x808080) == 0, "the header painted in Night's dark colours: " + Integer.toHexString(top[0]));
            // Scheme and palette are reset in memory, so only the load can bring Night back.
            Config.colorScheme = 0;
            Config.setPalette(0);
            Config.load(); // as the next start does
            assertEquals(1, Config.colorScheme, "kept in the record store");
            assertTrue(Config.isDarkTheme(), "and its palette set at start");
        } finally {
            // Back to scheme 0 on every screen for later tests, even when an assert fails.
            app.applyColorSchemeAll(0);
        }
    }

    /** The Show images toggle of Language and keys, by FIRE and Save, turns the page's images off and on. */
    @Test
    void showImagesToggleTurnsImagesOffAndOn() throws Exception {
        final AppContext app = DownloadsTest.start();
        // Two rounds: the first FIRE turns images off (on 0), the second turns them on (on 1).
        for (int on = 0; on < 2; on++) {
            settingsRow(app, 2, "24");
            key(-5);
            save(app);
            settingsRow(app, 0, "11");
            save(app); // General saved after: its text encoding row leaves the images as they are
            assertEquals(on, Config.imageMode, "images " + (on == 1 ? "on" : "off"));
            DownloadsTest.openTab(Emulator.url("index.html"));
            // the red logo, watched while the page's images load
            boolean painted = Emulator.waitFor(new Emulator.Check() {
                public boolean ok() {
                    return pixels(Emulator.screen(), 0xC81E1E, 0, 0, app.getWidth(), app.getHeight()) > 100;
                }
            }, on == 1 ? 5000 : 1500);
            assertEquals(on == 1, painted, "the page's logo painted");
        }
    }

    /**
     * Rows of each of the four settings pages, changed by keys (FIRE ticks a box; FIRE, DOWN and OK pick a
     * choice's next entry) and saved, show what was picked on reopening and after the settings are read back at start.
     */
    @Test
    void settingsRowsKeepWhatWasPicked() throws Exception {
        AppContext app = DownloadsTest.start();
        String[][] keys = {{"6", "7", "36", "2", "10"}, {"25", "20", "14"}, {"34", "37", "22", "26", "23", "39"}, {"38", "40", "28"}};
        // Up to six values per page, the longest page having six rows.
        Object[][] picked = new Object[4][6];
        // The keyboard level before row 34 changes it, put back at the end.
        int keyboard = DeviceChecker.currentMode();
        java.lang.reflect.Field notices = Popups.class.getDeclaredField("items");
        notices.setAccessible(true); // a stored notice, for which General shows the Zoom row (10)
        ((java.util.Vector) notices.get(Popups.get())).addElement(new Object[]{"n", "t", "", "", new byte[]{2, 0, -1, 1}, null});
        try {
            for (int row = 0; row < 4; row++) {
                WebPage page = settingsRow(app, row, keys[row][0]);
                for (int k = 0; k < keys[row].length; k++) {
                    Object was = shown(page, keys[row][k]);
                    key(-5);
                    if ("34".equals(keys[row][k])) { // with the identity (14) on its second entry
                        key(-6);
                        assertEquals(page, app.getCurrentPage().getCurrentItem(), "the keyboard shown, picked again: no question");
                        key(-5);
                    }
                    WebPage list = app.getCurrentPage().getCurrentItem();
                    // An Integer value is a choice: DOWN to its next entry, then OK. A tick is
                    // flipped by FIRE alone.
                    if (was instanceof Integer) {
                        key(-2);
                        key(-6);
                    }
                    if ("34".equals(keys[row][k])) {
                        WebPage question = app.getCurrentPage().getCurrentItem();
                        assertTrue(question != list && question != page, "another keyboard: the question");
                        key(-6); // its answer, then OK on the list again
                        key(-6);
                    }
                    picked[row][k] = shown(page, keys[row][k]);
                    // Each row must show something other than before.
                    assertFalse(was.equals(picked[row][k]), "row " + keys[row][k] + " changed");
                }
                save(app);
                // Starting again closes the tabs, so the next page opens from a fresh tab.
                DownloadsTest.start(); // the tabs closed
            }
            assertFalse(Config.showImages(), "Load images off leaves images out");
            // Values are reset first, so what is checked can only come from the record store.
            Config.resetValues();
            Config.load(); // as the next start does
            assertEquals(2, Config.uiStyle, "the notices list reads the Zoom picked");
            for (int row = 0; row < 4; row++) {
                WebPage page = settingsRow(app, row, keys[row][0]);
                for (int k = 0; k < keys[row].length; k++) {
                    assertEquals(picked[row][k], shown(page, keys[row][k]), "row " + keys[row][k] + " kept");
                }
                DownloadsTest.start();
            }
        } finally {
            // Drops the notice, puts back the keyboard level and saves the default values, so
            // later tests start from defaults.
            Popups.get().dismissAll();
            DeviceChecker.setLevel(keyboard);
            DeviceChecker.apply();
            Config.resetValues();
            Config.save();
            app.refresh();
        }
    }
}
