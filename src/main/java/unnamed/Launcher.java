package unnamed;

/** Hands the chosen address (the selected bookmark, else the current page's) to the phone's own handler. */
public final class Launcher {

    private static Launcher instance;

    private Launcher() {
    }

    public static Launcher getInstance() {
        if (instance == null) {
            instance = new Launcher();
        }
        return instance;
    }

    /**
     * In the bookmark list the selected bookmark (not a folder) is handed over; elsewhere the current
     * page's address. Local addresses (ext:) have no handler on the phone and are left alone.
     */
    public final void open() {
        run();
    }

    public final void run() {
        AppContext app = AppContext.getInstance();
        WebPage page = app.getCurrentPage().getCurrentItem();
        if (page == null) {
            return;
        }
        String url = page.url;
        if (page.pageView instanceof BookmarkScreen) {
            BookmarkEntry entry = ((BookmarkScreen) page.pageView).selectedEntry();
            // Nothing selected, or an entry with flag 1 or 2 set, opens nothing at all; the page's
            // own address is not used in its place.
            if (entry == null || StringUtil.hasFlag(entry.flags, 1) || StringUtil.hasFlag(entry.flags, 2)) {
                return;
            }
            url = entry.url;
        }
        // Checked after the bookmark swap, so it covers a bookmark's address too.
        if (StringUtil.isEmpty(url) || url.startsWith("ext:")) {
            return;
        }
        app.openLink(url, false);
    }
}
