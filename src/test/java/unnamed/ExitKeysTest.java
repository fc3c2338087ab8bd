package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.uc.application.app.WebClient;

/** Job 2 by keys, in its own JVM since it ends the MIDlet: OK (left soft key) on the exit dialog exits. */
class ExitKeysTest {

    @Test
    void leftSoftKeyOnExitDialogExits() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        app.handleEvent((byte) 127, (byte) -128, null);
        assertTrue(AppContext.isTransitioning(), "the exit dialog is shown");
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) ShellTest.field(WebClient.appContext, "exiting")).booleanValue();
            }
        }, 5000), "OK leaves the browser");
    }
}
