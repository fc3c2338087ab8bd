package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.Config;
import unnamed.DeviceInfo;
import unnamed.StatusScreen;
import unnamed.Strings;

/** The MIDlet: creates the browser's AppContext on the first start, opens the start page in a tab, and hands pause and exit to it. */
public final class WebClient extends MIDlet {

    /** The one AppContext. */
    public static AppContext appContext;

    /** The running MIDlet. */
    public static WebClient midlet;

    public Display display;
    /** The canvas runs in full-screen mode. */
    public boolean fullScreen;
    /** The start-up status: load mode, loader and navigation mode of the session being started. */
    public StatusScreen controller;
    /** A screen shown instead of the canvas, such as the status screen. */
    public Displayable screen;

    private boolean destroyed;

    protected final void startApp() {
        // startApp runs again when the MIDlet resumes from pause. A display that is already set
        // means the context exists, so nothing is built twice.
        if (this.display != null) {
            return;
        }
        WebClient.midlet = this;
        this.display = Display.getDisplay(this);
        Config.load();
        // Config.load has to come first, because the language is read from Config.
        Strings.loadLanguage(Config.language);
        this.fullScreen = DeviceInfo.supportsFullScreen();
        this.controller = new StatusScreen(this, 0);
        AppContext context = new AppContext(this);
        WebClient.appContext = context;
        context.initCommands();
        context.initDisplay();
        context.initSession(false, false);
        context.createTab();
        this.display.setCurrent(context);
    }

    protected final void pauseApp() {
        if (WebClient.appContext != null) {
            WebClient.appContext.pause();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        // The flag makes exit run at most once, even when destroyApp is called again.
        if (!this.destroyed && WebClient.appContext != null) {
            this.destroyed = true;
            WebClient.appContext.exit();
        }
    }

    /** Frees record-store space for a write of the given size by dropping the resource cache when space is short. */
    public final void freeStorage(int bytes) {
        // The cache is dropped only when free space is below the requested size. Space is not
        // checked again afterwards.
        if (Config.freeStorage() < bytes) {
            Strings.clearCache();
        }
    }
}
