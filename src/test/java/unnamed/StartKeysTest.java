package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Keys on the start page, whose header stays shown (in its own JVM: it leaves the start page). */
class StartKeysTest {

    /** Job 10 on the start page, whose header stays shown: once DOWN has left the header, FIRE follows the focused link. */
    @Test
    void fireFollowsStartPageLink() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        // The first DOWN leaves the header for the dock's strip and the second reaches the
        // navigation page's first link, the same steps StartTest checks.
        Emulator.key(-2);
        Emulator.key(-2);
        final String link = app.getCurrentPage().getCurrentItem().getLinkText();
        assertTrue(link != null && link.startsWith("ext:lp:"), "a link of the navigation page is focused: " + link);
        Emulator.key(-5);
        final AppContext ui = app;
        // Opening the link is polled for up to 5 s rather than read right after FIRE. Comparing
        // with the link text shows that the focused link was followed and not the header's entry.
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() { return link.equals(ui.getCurrentPage().getCurrentItem().url); }
        }, 5000), "FIRE opens the focused link, not the header's entry: " + app.getCurrentPage().getCurrentItem().url);
    }
}
