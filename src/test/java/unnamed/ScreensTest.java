package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Issue 17: confirmation pages, download rows and details paint what they hold; a question closes after its answer. */
class ScreensTest {

    /** The number of pixels of the colour inside the rectangle of the screen. */
    static int pixels(javax.microedition.lcdui.Image screen, int colour, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xFFFFFF) == (colour & 0xFFFFFF) ? 1 : 0;
        }
        return n;
    }

    /** The exit dialog paints its line of text inside its pane, under the title. */
    @Test
    void confirmationPageShowsItsText() throws Exception {
        AppContext app = DownloadsTest.start();
        DownloadsTest.openTab(Emulator.url("second.html"));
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
        DownloadPage.instance.addFinished(DownloadsTest.folder("s17"), "run.bin", 4000, (byte) 0);
        final Track t = (Track) DownloadPage.tasks.elementAt(0);
        t.status = -1;
        t.attachment = new Object();
        // the list of running downloads open (item 62 opens category 1, or closes it when open)
        if (DownloadPage.mode != 1) {
            DownloadPage.instance.handle((byte) 62, null);
        }
        Emulator.Check row = DownloadsTest.row(t);
        DownloadsTest.until(row, "the row of the task");
        ItemMenu list = app.getCurrentPage();
        assertTrue(Emulator.colours(Emulator.screen()) > 8, "the rows paint text on their ground");
        // the list rebuilds on worker threads holding the DownloadPage, which drops the focus: hold it
        synchronized (DownloadPage.instance) {
            assertTrue(row.ok(), "the task's row is focused");
            DownloadPage.instance.handle((byte) 1, null);
        }
        WebPage details = app.getCurrentPage().getCurrentItem();
        assertEquals(Strings.get(648), details.getTitle());
        assertTrue(details.layoutHeight > 3 * StringUtil.fontHeight(details.encoding), "the details are laid out");
        app.handleEvent((byte) 24, (byte) -128, null);
        ItemMenu question;
        synchronized (DownloadPage.instance) {
            assertTrue(row.ok(), "the task's row is focused");
            DownloadPage.instance.handle((byte) 10, null);
            question = app.getCurrentPage();
            assertNotSame(list, question, "the question is asked");
            question.commandAction(question.leftSoftkey);
        }
        assertEquals(1, t.status, "paused");
        assertEquals(list, app.getCurrentPage(), "the question is closed, the list shows");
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
}
