package unnamed;

import org.junit.jupiter.api.Test;
import cn.uc.application.app.WebClient;

class ProbeTest {
    static String c(Command2 x) { return x == null ? "null" : x.getLabel() + "#" + x.id; }
    static String state() {
        AppContext app = WebClient.appContext;
        ItemMenu m = app.getCurrentPage();
        WebPage p = m.getCurrentItem();
        return p.url + " title=" + p.getTitle() + " kind=" + m.kind + " bar1=" + c(app.getSoftCommand(1)) + " bar3=" + c(app.getSoftCommand(3)) + " cd=" + FileBrowser.currentDir;
    }
    @Test
    void probe() throws Exception {
        Emulator.startMidlet();
        AppContext app = WebClient.appContext;
        BookmarksFilesTest.closeOverlays();
        new java.io.File(Emulator.root, "c/probe").mkdirs();
        FileBrowser.currentDir = "/c/probe/";
        app.handleEvent((byte) 44, (byte) -128, null);
        FileBrowser b = BookmarksFilesTest.browser("/c/probe/");
        Emulator.key(-6);
        Emulator.key(-5);
        Thread.sleep(500);
        BookmarksFilesTest.fill(app.getCurrentPage().getCurrentItem(), "n", "made");
        Emulator.key(-6);
        Thread.sleep(1500);
        System.out.println("A " + state() + " " + java.util.Arrays.toString(new java.io.File(Emulator.root, "c/probe").list()));
        Emulator.key(-7);
        Thread.sleep(1000);
        System.out.println("B " + state());
    }
}
