package unnamed;

/** The built-in help page (ext:lp:lp_help). */
public final class HelpScreen {

    private HelpScreen() {
    }

    /** Opens the help page in the current tab. */
    public static void show() {
        AppContext app = AppContext.getInstance();
        // Does nothing while there is no application context.
        if (app != null) {
            app.navigate("ext:lp:lp_help", 0);
        }
    }
}
