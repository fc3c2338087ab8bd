package unnamed;

/** Base of the screens shown inside a WebPage (bookmarks, downloads, file browser): their app, owner menu, host page, soft keys and popup menu. */
public abstract class BaseScreen {

    /** The browser canvas the screen runs in. */
    public final AppContext display;

    /** The tab (ItemMenu) that opened the screen; may be null. */
    public ItemMenu controller;

    /** The page the screen is attached to (set by WebPage.attachView). */
    public WebPage hostPage;

    /** The soft-key commands shown while the screen is current. */
    public Command2 leftCommand;
    /**
     * Either soft-key command may stay null.
     */
    public Command2 rightCommand;

    /** The screen's menu and back soft keys. */
    public Command2 menuCommand;
    public Command2 backCommand;

    /** The popup menu open over the screen, or null. */
    public Menu popup;

    /**
     * The owner may be null. The app stays fixed for the screen's whole life.
     */
    protected BaseScreen(AppContext app, ItemMenu owner) {
        this.display = app;
        this.controller = owner;
    }

    /** Builds the screen's contents into the page it is shown in. */
    public abstract void initPage(WebPage page);

    /** Handles a key or pointer action (action code, key state, extra data) while the screen is current. */
    public abstract void handleKey(int action, int state, int[] data);

    /** Handles a key (code, 0 press / 1 repeat / 2 release) before the page sees it; returns whether it was taken. */
    public abstract boolean handleKey(int keyCode, int type);

    /** Handles a soft-key or menu command. */
    public abstract void onCommand(Command2 command);

    /** Handles an event the canvas forwards to the page's screen. */
    public abstract void handle(byte event, Object data);

    /** Whether the screen still shows (false once it was left or closed). */
    public abstract boolean isVisible();

    /** Leaves the screen. */
    public abstract void hide();

    /** Rebuilds the screen's contents after they changed. */
    public abstract void refresh();

    /** Ends the screen as its soft key does: 0 the left key's command, any other the right key's. */
    public void finish(int key) {
        // onCommand receives null when the chosen soft key was never set, so every subclass must
        // accept a null command.
        onCommand(key == 0 ? leftCommand : rightCommand);
    }
}
