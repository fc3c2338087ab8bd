package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Job 2 by keys, in its own JVM since it ends the MIDlet: menu, turn cookies off, OK to exit now, OK on the exit dialog exits. */
class ExitKeysTest {

    @Test
    void leftSoftKeyOnExitDialogExits() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        Config.sortMode = Config.autoSortMode; // cookies on: the menu's first item turns them off and asks whether to exit
        // The left soft key opens the menu, and '1' picks its first item.
        Emulator.key(-6);
        Emulator.key('1');
        assertTrue(AppContext.isTransitioning(), "the question is shown");
        Emulator.key(-6);
        // The exit dialog is an ext:msg page titled with string 64.
        assertTrue(AppContext.isTransitioning() && "ext:msg".equals(app.getCurrentPage().getCurrentItem().url)
                && app.getCurrentPage().getCurrentItem().getTitle().equals(Strings.get(64)), "its OK opens the exit dialog");
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                // The app's exiting flag is read through ShellTest.field. The app may still be
                // unwinding, hence the wait.
                return ((Boolean) ShellTest.field(WebClient.appContext, "exiting")).booleanValue();
            }
        }, 5000), "OK leaves the browser");
    }
}
