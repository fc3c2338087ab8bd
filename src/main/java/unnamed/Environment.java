package unnamed;

import javax.microedition.midlet.MIDlet;

/** What the installation tells about the program: the MIDlet-Info-URL page of its descriptor. */
public final class Environment {

    private static Environment instance;

    private final String info;

    /**
     * Read once, when the single instance is built; later changes to the descriptor are not seen.
     */
    private Environment() {
        String url = null;
        try {
            MIDlet m = cn.uc.application.app.WebClient.midlet;
            if (m != null) {
                url = m.getAppProperty("MIDlet-Info-URL");
            }
        } catch (Throwable t) {
        }
        info = url == null ? null : url.trim();
    }

    /**
     * Lazily created and synchronized so that concurrent first calls share one instance.
     */
    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    /** The descriptor names an information page. */
    public final boolean hasInfo() {
        return StringUtil.isUrl(info);
    }

    /** The information page's address, made loadable. */
    public final String getInfo() {
        return StringUtil.normalizeUrl(info);
    }
}
