package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import cn.uc.launcher.FileLauncher;

/**
 * Issue 23: the downloads list a user reaches, the start page dock's third page, by keys. Its own JVM: the
 * start page's focus begins at the header, and once the dock's list opens a menu it is DownloadPage.instance.
 */
class DockDownloadsTest {

    static AppContext app;

    /** The dock's downloads page, reached as a user does from the start page: DOWN onto the strip, RIGHT twice. */
    static WebPage list() throws Exception {
        app = DownloadsTest.start();
        if (!"ext:lp:lp_dw_manager".equals(app.getCurrentPage().getCurrentItem().url)) {
            Emulator.key(-2);
            Emulator.key(-4);
            Emulator.key(-4);
        }
        WebPage page = app.getCurrentPage().getCurrentItem();
        assertEquals("ext:lp:lp_dw_manager", page.url);
        return page;
    }

    /** The focused row: a task (Track) or a category header (Byte of its tag: 1, 2, 4, 3 from the top). */
    static Object focused() {
        WebPage page = app.getCurrentPage().getCurrentItem();
        byte[] data = page.getClickedData();
        if (data == null || data[0] != 55 && data[0] != 56) {
            return null;
        }
        Object entry = page.resources.elementAt(LayoutNode.readAttrValue(data, ItemMenu.CONTROL_ATTRS, 0));
        return data[0] == 56 ? (Object) new Byte(((byte[]) entry)[0]) : ((DownloadPage) page.pageView).selectedTask();
    }

    /** Moves the focus by DOWN onto the row (from the top, where UP brings it), opening its category by FIRE when closed. */
    static void reach(Object row, int category) throws Exception {
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 12 && !new Byte((byte) 1).equals(focused()); i++) {
                Emulator.key(-1);
            }
            for (int i = 0; i < 12; i++) {
                if (row.equals(focused())) {
                    return;
                }
                if (round == 0 && new Byte((byte) category).equals(focused())) {
                    Emulator.key(-2);
                    if (row.equals(focused())) {
                        return;
                    }
                    Emulator.key(-1);
                    Emulator.key(-5); // the category is closed: FIRE opens it
                    Thread.sleep(500);
                    break;
                }
                Emulator.key(-2);
            }
        }
        assertTrue(row.equals(focused()), "the row is reached by keys: " + focused());
    }

    static Track finished(String dir, String name) throws Exception {
        app = DownloadsTest.start();
        String path = DownloadsTest.folder(dir);
        Files.write(new File(Emulator.root, "c/" + dir + "/" + name).toPath(), name.getBytes("UTF-8"));
        DownloadPage.instance.addFinished(path, name, name.length(), (byte) 0);
        return (Track) DownloadPage.tasks.elementAt(0);
    }

    /** FIRE on "Completed" shows the finished task's row; FIRE on the row opens its menu, whose Details show the task. */
    @Test
    void dockListShowsTaskRowsAndTheirMenu() throws Exception {
        Track t = finished("dock1", "a.txt");
        WebPage page = list();
        reach(t, 2);
        Emulator.save(Emulator.screen(), "dock-list.png");
        Emulator.key(-5);
        Emulator.save(Emulator.screen(), "dock-m.png");
        Emulator.key('3');
        Emulator.save(Emulator.screen(), "dock-d.png");
        WebPage details = app.getCurrentPage().getCurrentItem();
        assertEquals(Strings.get(648), details.getTitle(), "the row menu's Details");
        assertTrue(LoadingTest.text(details).indexOf("/c/dock1/a.txt") >= 0, LoadingTest.text(details));
        Emulator.key(-7);
        assertEquals(page.url, app.getCurrentPage().getCurrentItem().url, "Back comes to the list");
    }

    /** F1 > Open on a finished download's row hands the file to the phone's file launcher, as the file browser does. */
    @Test
    void openHandsTheFileToTheLauncher() throws Exception {
        Track t = finished("dock2", "b.txt");
        list();
        reach(t, 2);
        FileLauncher.lastPath = null;
        Emulator.key(-6);
        Emulator.key('1');
        assertEquals("/c/dock2/b.txt", FileLauncher.lastPath);
    }
}
