package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Issue 33: the tab bar of a key-pad phone by keys (its own JVM: the bars are laid out for keys once the touch bit is gone). */
class TabsKeysTest {

    /**
     * Three windows from ext:wo: links. UP past the page's top focuses the tab bar, LEFT and RIGHT switch windows, FIRE
     * opens its menu (and its one-time notice), whose "Close window" closes the window; DOWN gives the page its keys.
     */
    @Test
    void tabBarSwitchesAndClosesWindows() throws Exception {
        AppContext app = DownloadsTest.start();
        java.lang.reflect.Field f = DeviceInfo.class.getDeclaredField("features");
        f.setAccessible(true);
        f.setLong(null, f.getLong(null) & ~(1L << DeviceInfo.TOUCH));
        ShellTest.call(app, "applyDisplaySettings", new Class[0], new Object[0]);
        app.openPage("ext:wo:" + Emulator.url("index.html"));
        assertTrue(NavigationTest.waitTitle("Stub home"), "a second window");
        app.openPage("ext:wo:" + Emulator.url("second.html"));
        assertTrue(NavigationTest.waitTitle("Second"), "a third window");
        ItemMenu home = app.getPage(1);
        ItemMenu second = app.getPage(2);
        for (int i = 0; i < 3; i++) {
            Emulator.key(-1);
        }
        Emulator.key(-3);
        assertSame(home, app.getCurrentPage(), "LEFT on the tab bar shows the window before");
        Emulator.key(-4);
        assertSame(second, app.getCurrentPage(), "RIGHT the one after");
        Emulator.key(-3);
        Emulator.key(-5);
        Menu menu = app.choiceList;
        assertTrue(menu != null && menu.open, "FIRE opens the tab bar's menu");
        assertTrue(Emulator.current() instanceof javax.microedition.lcdui.Alert, "with its notice");
        for (int i = 0; i < 5 && !(menu.getSelectedItem() instanceof Object[]
                && "Close window".equals(((Object[]) menu.getSelectedItem())[1])); i++) {
            Emulator.key(-2);
        }
        assertEquals(24, Menu.getItemId(menu.getSelectedItem()), "Close window is item 24");
        Emulator.key(-5);
        assertEquals(2, app.history.size());
        assertFalse(app.history.contains(home), "it closes the window");
        assertSame(second, app.getCurrentPage());
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue(NavigationTest.waitTitle("Stub home"), "after DOWN, FIRE follows the page's link");
    }
}
