/*
 * Runs the browser MIDlet inside a windowless MicroEmulator for the tests, beside a stub HTTP
 * server and a fresh card file system under target/home. start builds the emulator context,
 * device, in-memory record stores and file system once per JVM. startMidlet calls start, writes a
 * JAD whose Gateway-URL points at the stub server, and launches the MIDlet once. Tests then drive
 * the app through key, read it through current and screen, and poll with waitFor, so these all
 * assume startMidlet has run and set WebClient.appContext.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import stub.StubServer;

/** Test harness: MicroEmulator without a window, the stub server on 127.0.0.1, and the real MIDlet started in it. */
final class Emulator {

    /**
     * Classpath resource of the device description, used both to create the device and in the
     * DeviceEntry handed to initParams.
     */
    static final String DEVICE = "org/microemu/device/default/device.xml";
    static NoUiDisplayComponent display;
    static Common common;
    static StubServer server;
    static File root;
    /**
     * Guards against a second launch; a non-null common only says the emulator itself is built.
     */
    private static boolean midletStarted;

    /** The emulator, its file system and the stub server, once per test JVM. */
    static synchronized void start() throws Exception {
        // A built Common marks the setup as done; later calls reuse the same root, server and
        // record stores, so state carries from test to test within one JVM.
        if (common != null) {
            return;
        }
        // nanoTime gives each JVM a new card root, so files from earlier runs never show up; the
        // "c" folder under it is what the browser names /c/.
        root = new File("target/home/fs-" + System.nanoTime());
        new File(root, "c").mkdirs();
        // Port 0 lets the stub server take a free port, which url reads back through
        // server.port().
        server = new StubServer(0, new File("stubs/www"));
        EmulatorContext context = new EmulatorContext() {
            final NoUiDisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public org.microemu.DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display = (NoUiDisplayComponent) context.getDisplayComponent();
        common = new Common(context);
        common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DEVICE, J2SEDevice.class));
        // Record stores live in memory, so saved lists last only as long as this JVM.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        Map fs = new HashMap();
        // fsRoot maps the file connection root onto the temporary root, so a browser path such as
        // /c/dl1/ lands in root/c/dl1.
        fs.put("fsRoot", root.getAbsolutePath());
        new FileSystem().registerImplementation(fs);
    }

    /** The base address of the stub server. */
    static String url(String path) {
        return "http://127.0.0.1:" + server.port() + "/" + path;
    }

    /** Starts WebClient in the emulator once, with a JAD that points the gateway at the stub server. */
    static synchronized void startMidlet() throws Exception {
        start();
        if (midletStarted) {
            return;
        }
        File jad = new File(root, "webclient.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: WebClient\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n"
                + "MIDlet-1: WebClient,,cn.uc.application.app.WebClient\n"
                + "Gateway-URL: " + url("") + "\n");
        w.close();
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                jad.getAbsolutePath(), "cn.uc.application.app.WebClient"})),
                new DeviceEntry("Default device", null, DEVICE, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Set before waiting, so a slow start that outlasts the wait is not launched again by the
        // next test.
        midletStarted = true;
        // Waits up to 20 seconds for the app context to exist and be the shown displayable; the
        // outcome is not checked, so callers go on either way.
        waitFor(new Check() {
            public boolean ok() {
                return cn.uc.application.app.WebClient.appContext != null && current() == cn.uc.application.app.WebClient.appContext;
            }
        }, 20000);
    }

    static Displayable current() {
        return Display.getDisplay(cn.uc.application.app.WebClient.midlet).getCurrent();
    }

    /** A key press and release, as the canvas hands them on. */
    static void key(int code) throws InterruptedException {
        // Press then release make one tap; the 50 ms pause gives work the key starts on other
        // threads time before the next key.
        cn.uc.application.app.WebClient.appContext.onKeyPressed(code);
        cn.uc.application.app.WebClient.appContext.onKeyReleased(code);
        Thread.sleep(50);
    }

    /** The browser's screen painted into an image, as the canvas paints it. */
    static javax.microedition.lcdui.Image screen() {
        AppContext app = cn.uc.application.app.WebClient.appContext;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(app.getWidth(), app.getHeight());
        app.invalidate(2359418);
        app.paintScreen(new Painter(image.getGraphics()));
        return image;
    }

    /** The number of distinct colours in the image. */
    static int colours(javax.microedition.lcdui.Image image) {
        // Every pixel is read as an ARGB int; a 240×320 image gives 76800 entries, and the set
        // keeps only distinct values, so a one-colour screen gives 1.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        java.util.HashSet seen = new java.util.HashSet();
        for (int i = 0; i < rgb.length; i++) {
            seen.add(new Integer(rgb[i]));
        }
        return seen.size();
    }

    /** Keeps the image under target/screens for a look. */
    static void save(javax.microedition.lcdui.Image image, String name) throws java.io.IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // TYPE_INT_RGB drops the alpha byte of each pixel, so the PNG holds only the colours.
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        File dir = new File("target/screens");
        dir.mkdirs();
        javax.imageio.ImageIO.write(out, "png", new File(dir, name));
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 50 ms until the deadline; a RuntimeException inside the loop counts as not
     * ready, while the one last call to ok after the deadline decides the answer and lets its
     * exceptions through.
     */
    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            Thread.sleep(50);
        }
        return check.ok();
    }
}
