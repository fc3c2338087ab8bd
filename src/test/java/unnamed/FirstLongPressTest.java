package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Job 4: the first press of a run, held on a link, is a long press (in its own JVM: no press may come before it). */
class FirstLongPressTest {

    @Test
    void firstHeldPressOpensContextMenu() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        // The page shown before the press. The last assert proves the release did not navigate
        // away from it.
        WebPage navigation = app.getCurrentPage().getCurrentItem();
        int x = 20, y = 58; // the start page's first link ("History")
        app.onPointerPressed(x, y);
        // The press is still held while painting goes on, so the long press is decided before the
        // release.
        ShellTest.paintUntilMenu(app);
        app.onPointerReleased(x, y);
        assertTrue(app.choiceList != null && app.choiceList.open, "the context menu opens");
        // Gives any navigation the release might start time to happen before the check.
        Thread.sleep(300);
        assertEquals(navigation, app.getCurrentPage().getCurrentItem(), "and the link under the finger is not opened");
    }
}
