package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The gateway's page extensions: message layouts of the settings, resource and offline-download
 * messages, the helpers that read their fields, host lists, and the extension elements (type 60)
 * of local pages.
 */
public final class SiteConfig {

    // message slot types as PageLoader.readMessage knows them
    private static final int INT = 1;
    private static final int STRING = 12;
    private static final int BYTES = 13;
    private static final int MESSAGE = 14;

    /** Hosts whose plain html root is read as XHTML. */
    public static String[] operatorsWhitelist = new String[0];
    /** Header line of the page stream that gives the original size of the page. */
    public static String originSizeKey = "origin_size";
    /** Where the usage counters are sent, and the header sent with them. */
    public static String statUrl = null;
    public static String statHeader = null;
    /** Mode the gateway runs the browser in. */
    public static byte serverMode = 0;
    /** The browser version the settings were last received for. */
    public static String lastVersion = null;
    /** Set when the settings came for a new version of the browser. */
    public static boolean versionChanged = false;
    /** Host and path of the offline-download service, "host/path". */
    public static String syncServer = null;
    /** The ucweb_ext_param values pages gave, by host. */
    private static Hashtable extParams = null;

    private final AppContext app;
    /** Host the gateway named for its page extensions. */
    public String host = null;
    private Vector cachedUrls = null;

    public SiteConfig(AppContext app) {
        this.app = app;
        syncServer = hostAndPath(Config.gateway()) + "offline";
    }

    private static String hostAndPath(String url) {
        int at = url.indexOf("://");
        return at == -1 ? url : url.substring(at + 3);
    }

    // ---------------------------------------------------------------- message fields

    public static int intOr(BookmarkEntry e, int otherwise) {
        if (e != null && e.value instanceof Integer) {
            return ((Integer) e.value).intValue();
        }
        if (e != null && e.value instanceof Long) {
            return (int) ((Long) e.value).longValue();
        }
        return otherwise;
    }

    public static String stringOr(BookmarkEntry e, String otherwise) {
        if (e != null && e.value instanceof String) {
            return (String) e.value;
        }
        if (e != null && e.value instanceof byte[]) {
            return StringUtil.fromUtf8((byte[]) e.value);
        }
        return otherwise;
    }

    public static byte[] bytesOf(BookmarkEntry e) {
        if (e != null && e.value instanceof byte[]) {
            return (byte[]) e.value;
        }
        if (e != null && e.value instanceof String) {
            return StringUtil.toUtf8((String) e.value);
        }
        return null;
    }

    private static BookmarkEntry slot(int field, int type, boolean repeated) {
        BookmarkEntry e = new BookmarkEntry();
        e.fieldNumber = (short) field;
        e.type = (byte) type;
        e.flags = (byte) (repeated ? 3 : 0);
        return e;
    }

    private static BookmarkEntry message(int field, boolean repeated, BookmarkEntry[] children) {
        BookmarkEntry e = slot(field, MESSAGE, repeated);
        Object[] v = new Object[children.length];
        for (int i = 0; i < children.length; i++) {
            v[i] = children[i];
        }
        e.value = v;
        return e;
    }

    private static BookmarkEntry value(int field, int type, Object v) {
        BookmarkEntry e = slot(field, type, false);
        e.value = v;
        return e;
    }

    /**
     * The settings message: 1 resources (repeated: 1 name, 2 version, 3 lifetime s, 4 compressed,
     * 5 inflate on read, 6 encoded, 7 reserved, 8 content), 2 extension host, 3 settings URL,
     * 4 settings header, 5 statistics URL, 6 statistics header, 7 server mode, 8 reserved,
     * 9 switches (repeated: 1 key, 2 value).
     */
    public static BookmarkEntry buildStatRequest() {
        return message(0, false, new BookmarkEntry[]{
                message(1, true, new BookmarkEntry[]{slot(1, STRING, false), slot(2, STRING, false), slot(3, INT, false),
                        slot(4, INT, false), slot(5, INT, false), slot(6, INT, false), slot(7, STRING, false), slot(8, BYTES, false)}),
                slot(2, STRING, false), slot(3, STRING, false), slot(4, STRING, false), slot(5, STRING, false),
                slot(6, STRING, false), slot(7, INT, false), slot(8, STRING, false),
                message(9, true, new BookmarkEntry[]{slot(1, STRING, false), slot(2, STRING, false)})});
    }

    /** A resource-list record: 1 entries (repeated: 1 name, 2 address, 3 lifetime s, 4 type, 5 extra). */
    public static BookmarkEntry buildLookupRequest() {
        return message(0, false, new BookmarkEntry[]{
                message(1, true, new BookmarkEntry[]{slot(1, STRING, false), slot(2, STRING, false), slot(3, INT, false),
                        slot(4, INT, false), slot(5, STRING, false)})});
    }

    /**
     * The offline-download reply: 1 list (1 items, repeated: 1 key, 2 state, 3 error, 4 address,
     * 5 url, 6 extra, 7 referer, 8 name, 9 size, 10 start, 11 left, 12 mode, 13 progress,
     * 14-15 reserved, 16 remote size; 2 continuation; 3 session: 1 s, 2 t; 4 next url),
     * 2 results (repeated: 1 request id, 2 result, 3 task id, 4 service link).
     */
    public static BookmarkEntry createRoot() {
        BookmarkEntry[] item = new BookmarkEntry[16];
        for (int i = 0; i < item.length; i++) {
            // DownloadPage.parseResponse reads the address, url, extra, referer and name as UTF-8 bytes.
            int type = i == 1 || i == 2 || (i >= 8 && i <= 12) ? INT : i >= 3 && i <= 7 ? BYTES : STRING;
            item[i] = slot(i + 1, type, false);
        }
        // The session values and the result's service link are read as bytes, the result's fifth field as a number.
        return message(0, false, new BookmarkEntry[]{
                message(1, false, new BookmarkEntry[]{
                        message(1, true, item), slot(2, STRING, false),
                        message(3, false, new BookmarkEntry[]{slot(1, BYTES, false), slot(2, BYTES, false)}),
                        slot(4, STRING, false)}),
                message(2, true, new BookmarkEntry[]{slot(1, STRING, false), slot(2, INT, false), slot(3, STRING, false),
                        slot(4, BYTES, false), slot(5, INT, false)})});
    }

    /** The offline-download request around its first request node (the others follow through next). */
    public final BookmarkEntry wrapRequest(BookmarkEntry first) {
        BookmarkEntry requests = first;
        requests.fieldNumber = 1;
        requests.flags = 3;
        return message(0, false, new BookmarkEntry[]{requests, value(2, STRING, Config.language)});
    }

    private static BookmarkEntry request(String id, int action, BookmarkEntry[] fields) {
        BookmarkEntry[] all = new BookmarkEntry[fields.length + 2];
        all[0] = value(1, STRING, id);
        all[1] = value(2, INT, new Integer(action));
        System.arraycopy(fields, 0, all, 2, fields.length);
        return message(1, true, all);
    }

    /** Asks for the list of offline downloads, continuing at url/extra when given. */
    public final BookmarkEntry listRequest(String id, String url, String extra, int select) {
        return request(id, 1, new BookmarkEntry[]{value(3, STRING, url), value(4, STRING, extra), value(5, INT, new Integer(select))});
    }

    public final BookmarkEntry addRequest(String id, byte[] url, byte[] extra, byte[] referer, byte[] name, int size, long remoteSize,
            int mode) {
        return request(id, 2, new BookmarkEntry[]{value(3, BYTES, url), value(4, BYTES, extra), value(5, BYTES, referer),
                value(6, BYTES, name), value(7, INT, new Integer(size)), value(8, STRING, String.valueOf(remoteSize)),
                value(9, INT, new Integer(mode))});
    }

    public final BookmarkEntry deleteRequest(String id, String key, byte withFile) {
        return request(id, 3, new BookmarkEntry[]{value(3, STRING, key), value(4, INT, new Integer(withFile))});
    }

    public final BookmarkEntry enableRequest(String id, String key) {
        return request(id, 4, new BookmarkEntry[]{value(3, STRING, key)});
    }

    public final BookmarkEntry disableRequest(String id, String key) {
        return request(id, 5, new BookmarkEntry[]{value(3, STRING, key)});
    }

    public final BookmarkEntry renameRequest(String id, String key, byte[] name) {
        return request(id, 6, new BookmarkEntry[]{value(3, STRING, key), value(4, BYTES, name)});
    }

    // ---------------------------------------------------------------- hosts and parameters

    /** The URL's host is one of hosts or below one of them. */
    public static boolean matchesUrl(String[] hosts, String url) {
        return SidebarParamStore.matches(hosts, url);
    }

    /** Makes the per-host parameter table ready. */
    public static void initStatics() {
        if (extParams == null) {
            extParams = new Hashtable();
        }
    }

    /** Keeps the ucweb_ext_param value a page of host gave; an empty value drops it. */
    public static void applyParam(String value, String host) {
        initStatics();
        if (host == null) {
            return;
        }
        if (StringUtil.isEmpty(value)) {
            extParams.remove(host);
        } else {
            extParams.put(host, value);
        }
    }

    /** The ucweb_ext_param value kept for host, or null. */
    public static String paramFor(String host) {
        return extParams == null || host == null ? null : (String) extParams.get(host);
    }

    /** The built-in copy of a pushed table, from the resource of the same name, or null. */
    public static BookmarkEntry getExtItem(String table) {
        byte[] data = StringUtil.readResource("/" + table, null);
        if (data == null || data.length <= 1) {
            return null;
        }
        BookmarkEntry e = new BookmarkEntry();
        e.key = table;
        e.value = data;
        e.type = 1;
        e.marked = false;
        e.fieldNumber = -1;
        return e;
    }

    /** The gateway keeps a copy of the resource at this address. */
    public final boolean hasResource(String address) {
        return this.cachedUrls != null && address != null && this.cachedUrls.contains(address);
    }

    public final void setCachedUrls(Vector urls) {
        Vector copy = new Vector();
        for (int i = 0; i < urls.size(); i++) {
            copy.addElement(urls.elementAt(i));
        }
        this.cachedUrls = copy;
    }

    // ---------------------------------------------------------------- page directives

    /** show_model: the page is shown in the named model: "zoom" opens it as an overview, "fit" fits it to the screen. */
    public static void renderSpecial(WebPage page, String model) {
        if (page == null || model == null) {
            return;
        }
        if ("zoom".equals(model) && !page.isScaled()) {
            page.toggleZoom();
        } else if ("fit".equals(model)) {
            page.flag(11);
        }
    }

    /** pt: the page's title as the gateway gives it. */
    public static void handlePt(WebPage page, String title) {
        if (page != null && StringUtil.isNotEmpty(title)) {
            page.setTitle(title);
        }
    }

    /** ucfocus: marks where the page's focus starts; the navigator moves there once the page is read. */
    public static void setAlign(WebPage page, String name) {
        if (page != null) {
            page.addFocusMarker(name);
        }
    }

    /** foldstart: a folding section with a label; state 0 starts it open. */
    public static void showTipDetail(WebPage page, String first, String second, String label, int state) {
        if (page == null) {
            return;
        }
        page.beginFold(0, state == 0 ? 1 : 0);
        if (StringUtil.isNotEmpty(label)) {
            page.addText(label);
            page.pushBd();
        }
    }

    /** show_ad2: an in-page notice: "text|address" becomes a link line. */
    public final void showAd(WebPage page, String value) {
        if (page == null || StringUtil.isEmpty(value)) {
            return;
        }
        int bar = value.indexOf('|');
        String text = bar == -1 ? value : value.substring(0, bar);
        String url = bar == -1 ? null : value.substring(bar + 1);
        if (StringUtil.isNotEmpty(url)) {
            addLink(page, url, null, text, 1);
        } else {
            page.addText(text);
            page.pushBd();
        }
    }

    /** show_lp: appends the named local page section to the page. */
    public final void showLandingPage(WebPage page, String name, AppContext ui) {
        appendSection(page, name, ui == null ? this.app : ui);
    }

    /** A link line: label links to url (in target); kind 1 ends the line after it. */
    public static void addLink(WebPage page, String url, String target, String label, int kind) {
        page.addLink(url, target);
        page.addText(label == null ? url : label);
        page.closeNodeRange();
        if (kind == 1) {
            page.pushBd();
        }
    }

    /**
     * Appends a local page section: the pushed resource named name holds a page stream, which is
     * read into page without making it a page of its own.
     */
    public final void appendSection(WebPage page, String name, AppContext ui) {
        Hashtable table = ui.getPreferences();
        BookmarkEntry e = (BookmarkEntry) table.get(name);
        if (e == null) {
            e = getExtItem(name);
        }
        byte[] data = e == null ? null : (byte[]) e.value;
        if (data == null || data.length <= 1) {
            return;
        }
        ByteCountingInputStream raw = new ByteCountingInputStream(new ByteArrayInputStream(data));
        PageLoader loader = new PageLoader(ui, null, page, new DataInputStream(raw), raw, 2);
        loader.restoreState(new Object[]{new Hashtable(), new Hashtable()});
        loader.readResponse();
    }

    /** The end of a local page: the sections every such page closes with. */
    public final void finish(WebPage page) {
        appendSection(page, "lp_footer", this.app);
    }

    /** An extension element's {label, address}, or null. */
    public final Object[] describe(WebPage page, byte[] data) {
        Object entry = page.getData(data);
        if (entry instanceof Object[] && ((Object[]) entry).length >= 2) {
            return (Object[]) entry;
        }
        return null;
    }

    /** Activating an extension element opens its address. */
    public final void onButton(WebPage page, byte[] data, Object entry) {
        if (entry instanceof Object[] && ((Object[]) entry).length >= 2 && ((Object[]) entry)[1] instanceof String) {
            this.app.openPage((String) ((Object[]) entry)[1]);
        }
    }

    /** Draws an extension element of a page; it is always drawn. */
    public final boolean paintElement(Painter painter, WebPage page, byte[] data, int[] coord, Object entry) {
        paintButton(painter, page, data, coord, entry);
        return true;
    }

    /** Activates an extension element of a page; the whole screen is repainted. */
    public final int activateElement(WebPage page, byte[] data, Object entry) {
        onButton(page, data, entry);
        return 2359418;
    }

    /** Draws an extension element: its label in a frame at coord {x, y, width, height}. */
    public final void paintButton(Painter painter, WebPage page, byte[] data, int[] coord, Object entry) {
        String label = entry instanceof Object[] && ((Object[]) entry).length > 0 ? String.valueOf(((Object[]) entry)[0]) : "";
        painter.setColor(StringUtil.toColor(Config.colors[487]));
        painter.drawRect(coord[0], coord[1], coord[2] - 1, coord[3] - 1);
        painter.drawString(label, coord[0] + 2, coord[1], coord[2] - 4, coord[3], 1, 2);
    }
}
