package unnamed;

/** The browser identity (user agent) chosen in the network settings. */
public final class Profile {

    private Profile() {
    }

    /** The chosen identity as the settings list shows it: a 0-based index (Config.uaIndex is 1-based). */
    public static int getSelection() {
        return Config.uaIndex - 1;
    }
}
