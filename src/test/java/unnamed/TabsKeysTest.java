package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The tab bar of a key-pad phone by keys (its own JVM: the bars are laid out for keys once the touch bit is gone). */
class TabsKeysTest {

    /**
     * Three windows from ext:wo: links. UP from the header focuses the tab bar, LEFT and RIGHT switch windows, FIRE
     * opens its menu (and its one-time notice), whose "Close window" closes the window; DOWN, DOWN give the page its keys.
     */
    @Test
    void tabBarSwitchesAndClosesWindows() throws Exception {
        // Cleared touch bit: the tab bar and header take keys, not taps.
        AppContext app = keyPad();
        app.openPage("ext:wo:" + Emulator.url("index.html"));
        assertTrue(NavigationTest.waitTitle("Stub home"), "a second window");
        app.openPage("ext:wo:" + Emulator.url("second.html"));
        assertTrue(NavigationTest.waitTitle("Second"), "a third window");
        // Both windows are held before switching, so assertSame can tell which window each key
        // shows.
        ItemMenu home = app.getPage(1);
        ItemMenu second = app.getPage(2);
        // Three UPs go page, header, tab bar.
        for (int i = 0; i < 3; i++) {
            Emulator.key(-1);
        }
        Emulator.key(-3);
        assertSame(home, app.getCurrentPage(), "LEFT on the tab bar shows the window before");
        Emulator.key(-4);
        assertSame(second, app.getCurrentPage(), "RIGHT the one after");
        // Back on the home window, so "Close window" removes it and leaves the second window
        // shown.
        Emulator.key(-3);
        Emulator.key(-5);
        Menu menu = app.choiceList;
        assertTrue(menu != null && menu.open, "FIRE opens the tab bar's menu");
        // The one-time notice is an Alert over the canvas. The DOWNs below still move the menu's
        // selection.
        assertTrue(Emulator.current() instanceof javax.microedition.lcdui.Alert, "with its notice");
        // Steps down until the selected entry's caption, element 1 of its Object[], is "Close
        // window". Five presses bound the loop, so a missing entry fails at the id assertion
        // instead of looping forever.
        for (int i = 0; i < 5 && !(menu.getSelectedItem() instanceof Object[]
                && "Close window".equals(((Object[]) menu.getSelectedItem())[1])); i++) {
            Emulator.key(-2);
        }
        assertEquals(24, Menu.getItemId(menu.getSelectedItem()), "Close window is item 24");
        Emulator.key(-5);
        // Three windows less the closed one.
        assertEquals(2, app.history.size());
        assertFalse(app.history.contains(home), "it closes the window");
        assertSame(second, app.getCurrentPage());
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue(NavigationTest.waitTitle("Stub home"), "after DOWN to the header and DOWN, FIRE follows the page's link");
    }

    /**
     * UP goes page, header, strip. With one window and with two, UP from a long page's first link focuses the
     * header; one more UP the strip, whose "Close window" leaves one window, and the header is reached again.
     */
    @Test
    void upReachesTheHeaderBeforeTheTabBar() throws Exception {
        final AppContext app = keyPad();
        app.openPage(Emulator.url("index.html"));
        assertTrue(NavigationTest.waitTitle("Stub home"));
        headerByUp(app, "one window");
        app.openPage("ext:wo:" + Emulator.url("index.html"));
        // The first window already shows "Stub home". The wait therefore also needs the second
        // history entry to be the current one before the title means anything.
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return app.history.size() == 2 && app.getCurrentPage() == app.getPage(1);
            }
        }, 10000) && NavigationTest.waitTitle("Stub home"), "a second window");
        headerByUp(app, "two windows");
        // From the header, UP moves to the tab bar.
        Emulator.key(-1);
        Emulator.key(-5);
        Menu menu = app.choiceList;
        assertTrue(menu != null && menu.open, "UP from the header focuses the tab bar: FIRE opens its menu");
        // Selects by item id 24, not by caption, with at most five DOWNs.
        for (int i = 0; i < 5 && Menu.getItemId(menu.getSelectedItem()) != 24; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        assertEquals(1, app.history.size(), "Close window leaves one window");
        // With one window left, FIRE lands on the header's Address, not on a tab bar.
        fireOnAddress("the header under the closed tab bar");
        headerByUp(app, "after Close window");
    }

    /** The key-pad phone: the bars are laid out again with the touch bit cleared. */
    static AppContext keyPad() throws Exception {
        AppContext app = DownloadsTest.start();
        // "features" is a private static field; setLong on null writes it. The cleared bit stays
        // for the rest of the JVM, which is why these tests need their own.
        java.lang.reflect.Field f = DeviceInfo.class.getDeclaredField("features");
        f.setAccessible(true);
        f.setLong(null, f.getLong(null) & ~(1L << DeviceInfo.TOUCH));
        // Reflection calls "applyDisplaySettings" so that the bars are laid out again with the
        // cleared bit.
        ShellTest.call(app, "applyDisplaySettings", new Class[0], new Object[0]);
        return app;
    }

    /** From the header DOWN into the page (scrolling it), UP past its first link to the header: FIRE on Address opens the address box. */
    static void headerByUp(AppContext app, String what) throws Exception {
        upToHeader(app);
        // Twelve DOWNs go far enough into the page to scroll it. The UPs that follow must scroll
        // back past the first link before the header is reached.
        for (int i = 0; i < 12; i++) {
            Emulator.key(-2);
        }
        // A focusIndex of -1 means the header holds no focus while the page does.
        assertTrue(app.headerBar.focusIndex == -1 && app.getCurrentPage().getCurrentItem().scrollY > 0, what + ": in the page");
        upToHeader(app);
        fireOnAddress(what);
    }

    /** FIRE on the focused header's Address opens the address box; the right soft key closes it. */
    static void fireOnAddress(String what) throws Exception {
        Emulator.key(-5);
        // Mode 0 is the address box; the search box opened by event 47 shows mode 1.
        assertTrue(TextEntry.isDialogMode() && SuggestionList.getInstance().mode == 0, what + ": FIRE on the header's Address");
        Emulator.key(-7);
        assertFalse(TextEntry.isDialogMode(), what + ": the right soft key closes the address box");
    }

    /** UP until the shown header holds the focus and the page none. */
    static void upToHeader(AppContext app) throws Exception {
        // Bounded at 20 UPs. The loop stops once the header is shown (state 0) with its first
        // entry focused and the page has no focused node (nodeIndex -1).
        for (int i = 0; i < 20 && (app.headerBar.state != 0 || app.headerBar.focusIndex != 0
                || app.getCurrentPage().getCurrentItem().nodeIndex != -1); i++) {
            Emulator.key(-1);
        }
    }
}
