/*
 * Stand-in for the browser's gateway: the server behind the browser's u:, t: and http://command/ requests
 * (start page, page fetch, bookmark sync, cookie clearing, update check with the settings message, zoomed images),
 * the offline-download service ("UCLX" envelope) and the chunked upload endpoint. Every reply is built
 * from the request: pages are fetched from the stub server's own folder and turned into the binary page
 * stream; uploaded bookmarks, offline tasks and uploaded files are kept and sent back. Not part of the browser.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

public final class Gateway {

    /** Content type of every binary reply (the browser takes any non-text type as the gateway's binary stream). */
    public static final String BINARY = "application/octet-stream";

    /**
     * The settings table sent in the settings message: header switches {key, value}. The local pages
     * (lp_navi) are built from the pages in the folder.
     */
    public static final String[][] SETTINGS = {
        {"x_ua_switch", "1"},
        {"stat_switch", "0"},
        {"statistic_switch", "0"},
    };

    /** Page width the stream lays out for, and the estimated text metrics. */
    static final int PAGE_WIDTH = 240;
    static final int LINE_HEIGHT = 16;
    static final int CHAR_WIDTH = 7;

    private final StubServer server;
    private final File root;

    /** Bookmark text the browser uploaded with u:bsu (the favoData fields joined), null before any upload. */
    public String bookmarks = null;
    /** Offline tasks added through the "UCLX" service: each a Hashtable of its fields (key, url, name, referer, extra, size, mode, status). */
    public final Vector tasks = new Vector();
    /** Files assembled from upload chunks, by session: Object[]{String name, byte[] data, Boolean complete}. */
    public final Hashtable uploads = new Hashtable();
    /** Every gateway request seen, as "url|command" (a test reads what the browser sent). */
    public final Vector requests = new Vector();

    private int taskCounter = 0;

    Gateway(StubServer server, File root) {
        this.server = server;
        this.root = root;
    }

    // ---------------------------------------------------------------- routing

    /** Answers ex when it is a gateway request; returns false to leave it to the plain file server. */
    boolean handle(HttpExchange ex, String path, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && body.length >= 6 && body[0] == 'U' && body[1] == 'C' && body[2] == 'L' && body[3] == 'X') {
            offline(ex, body);
            return true;
        }
        if (path.equals("/search")) {
            search(ex);
            return true;
        }
        if (path.equals("/upload") && query(ex).get("session") != null) {
            upload(ex, body);
            return true;
        }
        if (path.startsWith("/offline/")) {
            offlineFile(ex, path.substring(9));
            return true;
        }
        Hashtable form = null;
        if ("POST".equals(method) && (path.equals("/") || path.startsWith("/gw"))) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("multipart/form-data") ? multipart(body, type) : parseForm(new String(body, "ISO-8859-1"));
        } else if (path.startsWith("/gw")) {
            form = query(ex);
        }
        if (form == null || (form.get("url") == null && form.get("command") == null)) {
            return false;
        }
        gateway(ex, form);
        return true;
    }

    private void gateway(HttpExchange ex, Hashtable form) throws IOException {
        String url = str(form, "url");
        String command = str(form, "command");
        this.requests.addElement(url + "|" + command);
        if (command.length() > 0) {
            if (command.equals("favo_fn")) {
                bookmarkStatus(ex);
            } else if (command.equals("uploadfavo_fn")) {
                bookmarkUpload(ex, form);
            } else if (command.equals("downloadfavo_fn")) {
                bookmarkDownload(ex);
            } else if (command.equals("delck")) {
                clearCookies(ex);
            } else if (command.equals("fullimg")) {
                fullImage(ex, str(form, "url"), Integer.parseInt(str(form, "zoom")));
            } else {
                Page p = new Page("Unknown command");
                p.text("The gateway has no command " + command + ".");
                sendPage(ex, p, "media:xhtml");
            }
            return;
        }
        if (url.startsWith("http://command/command=")) {
            String name = url.substring("http://command/command=".length());
            if (name.equals("startpage")) {
                sendPage(ex, startPage(ex), "media:xhtml");
            } else if (name.equals("startpage_search")) {
                String q = str(form, "q").length() > 0 ? str(form, "q") : str(form, "keyword");
                sendPage(ex, searchPage(ex, q), "media:xhtml");
            } else if (name.equals("null")) {
                sendPage(ex, new Page(""), "media:xhtml");
            } else {
                Page p = new Page("Unknown command");
                p.text("The gateway has no command " + name + ".");
                sendPage(ex, p, "media:xhtml");
            }
        } else if (url.startsWith("t:cp:") || url.startsWith("t:acp:")) {
            byte[] msg = settingsMessage(ex);
            StubServer.reply(ex, 200, BINARY, msg);
        } else if (url.startsWith("t:ppff")) {
            // "t:ppff|address": the page at address, through the gateway
            int bar = url.indexOf('|');
            fetchPage(ex, bar == -1 ? "" : url.substring(bar + 1));
        } else if (url.startsWith("t:asb:")) {
            // "t:asb:tag:address" (or "t:asb:address"): the page at address
            String rest = url.substring(6);
            int colon = rest.indexOf(':');
            if (colon != -1 && !rest.startsWith("http") && rest.substring(colon + 1).indexOf("://") != -1) {
                rest = rest.substring(colon + 1);
            }
            fetchPage(ex, rest);
        } else if (url.startsWith("t:slp:")) {
            Page p = new Page("Message");
            p.text(url.substring(6));
            sendPage(ex, p, "media:xhtml");
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            fetchPage(ex, url);
        } else {
            Page p = new Page("Unknown request");
            p.text("The gateway has no answer for " + url + ".");
            sendPage(ex, p, "media:xhtml");
        }
    }

    // ---------------------------------------------------------------- pages

    private String base(HttpExchange ex) {
        return "http://127.0.0.1:" + this.server.port() + "/";
    }

    /** The start page: a link to each page in the folder, under its title, and a search link. */
    private Page startPage(HttpExchange ex) throws IOException {
        Page p = new Page("Start");
        p.text("Pages on this server:");
        p.newLine();
        String[] names = pageNames();
        for (int i = 0; i < names.length; i++) {
            p.link(base(ex) + names[i], titleOf(names[i]));
            p.newLine();
        }
        p.link(base(ex) + "search?q=page", "Search: page");
        p.newLine();
        return p;
    }

    /** Search results as a binary page: the pages whose text holds every word of q. */
    private Page searchPage(HttpExchange ex, String q) throws IOException {
        Page p = new Page("Search: " + q);
        String[] hits = find(q);
        p.text(hits.length + " results for " + q);
        p.newLine();
        for (int i = 0; i < hits.length; i++) {
            p.link(base(ex) + hits[i], titleOf(hits[i]));
            p.newLine();
        }
        return p;
    }

    /** GET /search?q=...: the search engine template's page, as XHTML. */
    private void search(HttpExchange ex) throws IOException {
        String q = str(query(ex), "q");
        String[] hits = find(q);
        StringBuffer b = new StringBuffer();
        b.append("<p id=\"count\">").append(hits.length).append(" results for ").append(StubServer.escape(q)).append("</p>");
        for (int i = 0; i < hits.length; i++) {
            b.append("<p><a href=\"/").append(hits[i]).append("\">").append(StubServer.escape(titleOf(hits[i]))).append("</a></p>");
        }
        StubServer.reply(ex, 200, "text/html; charset=utf-8", StubServer.page("Search: " + StubServer.escape(q), b.toString()));
    }

    private String[] find(String q) throws IOException {
        String[] words = split(q.toLowerCase(), ' ');
        String[] names = pageNames();
        Vector hits = new Vector();
        for (int i = 0; i < names.length; i++) {
            Page p = new Page("");
            parse(new String(read(new File(this.root, names[i])), "UTF-8"), names[i], p);
            String text = p.plainText().toLowerCase();
            boolean all = words.length > 0;
            for (int w = 0; w < words.length; w++) {
                if (text.indexOf(words[w]) == -1) {
                    all = false;
                }
            }
            if (all) {
                hits.addElement(names[i]);
            }
        }
        String[] r = new String[hits.size()];
        hits.copyInto(r);
        return r;
    }

    private String[] pageNames() {
        String[] all = this.root.list();
        Vector v = new Vector();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].endsWith(".html") || all[i].endsWith(".wml")) {
                v.addElement(all[i]);
            }
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        java.util.Arrays.sort(r);
        return r;
    }

    private String titleOf(String name) throws IOException {
        Page p = new Page("");
        parse(new String(read(new File(this.root, name)), "UTF-8"), name, p);
        return p.title.length() > 0 ? p.title : name;
    }

    /** The page at address, when it is one of this server's own pages, as the binary stream; else a page saying so. */
    private void fetchPage(HttpExchange ex, String address) throws IOException {
        File file = null;
        String name = null;
        try {
            URI uri = new URI(address);
            String host = uri.getHost();
            int port = uri.getPort() == -1 ? 80 : uri.getPort();
            if (("127.0.0.1".equals(host) || "localhost".equals(host)) && port == this.server.port()) {
                String path = uri.getPath() == null || uri.getPath().length() <= 1 ? "/index.html" : uri.getPath();
                name = path.substring(1);
                file = new File(this.root, name);
                if (!file.getCanonicalPath().startsWith(this.root.getCanonicalPath()) || !file.isFile()) {
                    file = null;
                }
            }
        } catch (Exception e) {
            file = null;
        }
        if (file == null) {
            Page p = new Page("Not available");
            p.text("The gateway cannot fetch " + address + ".");
            sendPage(ex, p, "media:xhtml");
            return;
        }
        Page p = new Page("");
        p.address = address;
        parse(new String(read(file), "UTF-8"), address, p);
        sendPage(ex, p, name.endsWith(".wml") ? "media:wml" : "media:xhtml");
    }

    // ---------------------------------------------------------------- markup to page

    /** Text runs, links and images of one page, in order. */
    final class Page {
        String title;
        String address;
        /** Items: Object[]{"t", text, Integer link} text run (link -1 for none), {"br"} line break, {"img", src, alt, Integer link}. */
        final Vector items = new Vector();
        final Vector links = new Vector();
        /** Directives {key, value} (command 34). */
        final Vector directives = new Vector();
        int openLink = -1;

        Page(String title) {
            this.title = title;
        }

        void text(String s) {
            if (s.length() > 0) {
                this.items.addElement(new Object[]{"t", s, new Integer(this.openLink)});
            }
        }

        void newLine() {
            this.items.addElement(new Object[]{"br"});
        }

        void link(String href, String text) {
            int id = this.links.size();
            this.links.addElement(href);
            this.items.addElement(new Object[]{"t", text, new Integer(id)});
        }

        void directive(String key, String value) {
            this.directives.addElement(new String[]{key, value});
        }

        String plainText() {
            StringBuffer b = new StringBuffer(this.title).append(' ');
            for (int i = 0; i < this.items.size(); i++) {
                Object[] it = (Object[]) this.items.elementAt(i);
                if (it[0].equals("t")) {
                    b.append(it[1]).append(' ');
                }
            }
            return b.toString();
        }
    }

    /**
     * A plain tag scanner: the title (or a WML card's title), text runs, links (a href, anchor with
     * go href), images and line breaks at block tags; head, script and style content is dropped.
     */
    private void parse(String markup, String address, Page page) {
        int i = 0;
        int n = markup.length();
        boolean inHead = false;
        boolean inScript = false;
        boolean inTitle = false;
        StringBuffer title = new StringBuffer();
        StringBuffer text = new StringBuffer();
        int pendingAnchor = -1;
        while (i < n) {
            char c = markup.charAt(i);
            if (c == '<') {
                int end = markup.indexOf('>', i);
                if (end == -1) {
                    break;
                }
                String tag = markup.substring(i + 1, end);
                i = end + 1;
                if (tag.startsWith("!") || tag.startsWith("?")) {
                    continue;
                }
                boolean closing = tag.startsWith("/");
                String name = tagName(closing ? tag.substring(1) : tag);
                if (name.equals("title")) {
                    inTitle = !closing;
                    continue;
                }
                if (name.equals("head")) {
                    inHead = !closing;
                    continue;
                }
                if (name.equals("script") || name.equals("style")) {
                    inScript = !closing && !tag.endsWith("/");
                    continue;
                }
                flush(page, text);
                if (name.equals("a") || name.equals("anchor")) {
                    if (closing) {
                        page.openLink = -1;
                        pendingAnchor = -1;
                    } else {
                        String href = attr(tag, "href");
                        page.openLink = page.links.size();
                        page.links.addElement(href == null ? "" : resolve(address, href));
                        pendingAnchor = href == null ? page.openLink : -1;
                    }
                } else if (name.equals("go") && pendingAnchor != -1 && attr(tag, "href") != null) {
                    page.links.setElementAt(resolve(address, attr(tag, "href")), pendingAnchor);
                    pendingAnchor = -1;
                } else if (name.equals("card") && !closing) {
                    if (page.title.length() == 0 && attr(tag, "title") != null) {
                        page.title = attr(tag, "title");
                    }
                    page.newLine();
                } else if (name.equals("img") && !closing) {
                    String src = attr(tag, "src");
                    String alt = attr(tag, "alt");
                    if (src != null) {
                        page.items.addElement(new Object[]{"img", resolve(address, src), alt == null ? "" : alt, new Integer(page.openLink)});
                    }
                } else if (isBlock(name)) {
                    page.newLine();
                }
            } else {
                i++;
                if (inTitle) {
                    title.append(c);
                } else if (!inHead && !inScript) {
                    text.append(c);
                }
            }
        }
        flush(page, text);
        if (page.title.length() == 0) {
            page.title = clean(title.toString());
        }
    }

    private static void flush(Page page, StringBuffer text) {
        String s = clean(text.toString());
        text.setLength(0);
        if (s.length() > 0) {
            page.text(s);
        }
    }

    private static boolean isBlock(String name) {
        String[] blocks = {"p", "br", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "tr", "form", "table", "ul", "ol", "hr", "select"};
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String tagName(String tag) {
        int e = 0;
        while (e < tag.length() && !Character.isWhitespace(tag.charAt(e)) && tag.charAt(e) != '/') {
            e++;
        }
        return tag.substring(0, e).toLowerCase();
    }

    private static String attr(String tag, String name) {
        String lower = tag.toLowerCase();
        int at = 0;
        while ((at = lower.indexOf(name + "=", at)) != -1) {
            if (at > 0 && !Character.isWhitespace(lower.charAt(at - 1))) {
                at++;
                continue;
            }
            int v = at + name.length() + 1;
            if (v >= tag.length()) {
                return "";
            }
            char q = tag.charAt(v);
            if (q == '"' || q == '\'') {
                int e = tag.indexOf(q, v + 1);
                return entities(tag.substring(v + 1, e == -1 ? tag.length() : e));
            }
            int e = v;
            while (e < tag.length() && !Character.isWhitespace(tag.charAt(e)) && tag.charAt(e) != '/') {
                e++;
            }
            return entities(tag.substring(v, e));
        }
        return null;
    }

    /** Whitespace collapsed, entities replaced. */
    private static String clean(String s) {
        StringBuffer b = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                space = b.length() > 0;
            } else {
                if (space) {
                    b.append(' ');
                    space = false;
                }
                b.append(c);
            }
        }
        return entities(b.toString());
    }

    private static String entities(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi == -1 || semi - i > 8) {
                b.append(c);
                continue;
            }
            String e = s.substring(i + 1, semi);
            String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\""
                    : e.equals("apos") ? "'" : e.equals("nbsp") ? " " : null;
            if (r == null && e.startsWith("#")) {
                try {
                    r = String.valueOf((char) (e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
                } catch (NumberFormatException x) {
                    r = null;
                }
            }
            if (r == null) {
                b.append(c);
            } else {
                b.append(r);
                i = semi;
            }
        }
        return b.toString();
    }

    private static String resolve(String base, String href) {
        if (href.startsWith("#") || base == null) {
            return base == null ? href : stripFragment(base) + href;
        }
        try {
            URI b = new URI(base.startsWith("http") ? base : "http://127.0.0.1/" + base);
            return b.resolve(href).toString();
        } catch (Exception e) {
            return href;
        }
    }

    private static String stripFragment(String s) {
        int h = s.indexOf('#');
        return h == -1 ? s : s.substring(0, h);
    }

    // ---------------------------------------------------------------- the binary page stream

    /**
     * Writes the page as the binary stream PageLoader.readStream reads: record 20012 (int length,
     * UTF descriptor, int command count, commands), one resource record 2 per image that is one of
     * this server's files, then -1. Commands: 32 body start, 39 title, 33 anchors, 34 directives
     * (always set_para upload_href naming this server's /upload; favorec for u:bsd),
     * 12 text runs (short 0: anchor id, -1 for plain text), 2 images, an empty box 3 where a link
     * ends, 112 end.
     */
    private void sendPage(HttpExchange ex, Page page, String descriptor) throws IOException {
        ByteArrayOutputStream cmds = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(cmds);
        int count = 0;
        // lay out first: one run per item, lines LINE_HEIGHT apart
        int x = 0;
        int y = 0;
        Vector placed = new Vector();
        Vector images = new Vector();
        for (int i = 0; i < page.items.size(); i++) {
            Object[] it = (Object[]) page.items.elementAt(i);
            if (it[0].equals("br")) {
                if (x > 0) {
                    x = 0;
                    y += LINE_HEIGHT;
                }
                continue;
            }
            if (it[0].equals("t")) {
                int w = Math.min(PAGE_WIDTH, ((String) it[1]).length() * CHAR_WIDTH);
                if (x > 0 && x + w > PAGE_WIDTH) {
                    x = 0;
                    y += LINE_HEIGHT;
                }
                placed.addElement(new int[]{i, x, y, w, LINE_HEIGHT});
                x += w + CHAR_WIDTH;
            } else {
                byte[] data = ownFile((String) it[1]);
                int[] size = pngSize(data);
                if (x > 0 && x + size[0] > PAGE_WIDTH) {
                    x = 0;
                    y += LINE_HEIGHT;
                }
                placed.addElement(new int[]{i, x, y, size[0], size[1], images.size()});
                images.addElement(data);
                x += size[0] + 2;
                if (size[1] > LINE_HEIGHT) {
                    y += size[1] - LINE_HEIGHT;
                }
            }
        }
        int height = y + LINE_HEIGHT;

        Command c = new Command(32);
        c.integer(0, (PAGE_WIDTH << 20) | height);
        c.write(out);
        count++;
        if (page.title.length() > 0) {
            c = new Command(39);
            c.bytes(0, utf8(page.title));
            c.write(out);
            count++;
        }
        for (int i = 0; i < page.links.size(); i++) {
            c = new Command(33);
            c.bytes(0, utf8((String) page.links.elementAt(i)));
            c.shortValue(0, i + 1);
            c.shortValue(1, -1);
            c.write(out);
            count++;
        }
        // every gateway page names the upload endpoint: "upload_href=serial|sn|host,port,path"
        page.directive("set_para", "upload_href=1|sn" + this.server.port() + "|127.0.0.1," + this.server.port() + ",/upload");
        for (int i = 0; i < page.directives.size(); i++) {
            String[] d = (String[]) page.directives.elementAt(i);
            c = new Command(34);
            c.bytes(0, utf8(d[0]));
            c.bytes(1, utf8(d[1]));
            c.write(out);
            count++;
        }
        int open = -1;
        for (int i = 0; i < placed.size(); i++) {
            int[] p = (int[]) placed.elementAt(i);
            Object[] it = (Object[]) page.items.elementAt(p[0]);
            int link = ((Integer) it[it.length - 1]).intValue();
            if (open != -1 && link != open) {
                // a text or image command keeps the open link going: an empty box (3) ends it
                new Command(3).write(out);
                count++;
            }
            open = link;
            if (it[0].equals("t")) {
                c = new Command(12);
                c.integer(0, (p[1] << 20) | p[2]);
                c.integer(1, (p[3] << 20) | p[4]);
                c.bytes(0, utf8((String) it[1]));
                c.shortValue(0, link == -1 ? -1 : link + 1);
            } else {
                c = new Command(2);
                c.integer(0, (p[1] << 20) | p[2]);
                c.integer(1, (p[3] << 20) | p[4]);
                c.shortValue(0, p[5]);
                c.shortValue(1, link == -1 ? -1 : link + 1);
                c.bytes(0, utf8(((String) it[2]).length() > 0 ? (String) it[2] : "image"));
                c.bytes(1, utf8((String) it[1]));
            }
            c.write(out);
            count++;
        }
        c = new Command(112);
        c.write(out);
        count++;
        out.flush();
        byte[] body = cmds.toByteArray();

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        o.writeInt(20012);
        o.writeInt(body.length);
        o.writeUTF(descriptor);
        o.writeInt(count);
        o.write(body);
        for (int i = 0; i < images.size(); i++) {
            byte[] data = (byte[]) images.elementAt(i);
            if (data != null) {
                o.writeInt(2);
                o.writeInt(data.length);
                o.writeUTF(String.valueOf(i));
                o.write(data);
            }
        }
        o.writeInt(-1);
        o.flush();
        StubServer.reply(ex, 200, BINARY, all.toByteArray());
    }

    /** One drawing command: byte command, u16 argument length, tagged arguments. */
    static final class Command {
        final int cmd;
        final ByteArrayOutputStream args = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(this.args);

        Command(int cmd) {
            this.cmd = cmd;
        }

        void shortValue(int index, int value) throws IOException {
            this.out.writeByte(100 + index);
            this.out.writeShort(value);
        }

        void bytes(int index, byte[] value) throws IOException {
            this.out.writeByte(80 + index);
            this.out.writeShort(value.length);
            this.out.write(value);
        }

        void integer(int index, int value) throws IOException {
            this.out.writeByte(60 + index);
            this.out.writeInt(value);
        }

        void byteValue(int index, int value) throws IOException {
            this.out.writeByte(20 + index);
            this.out.writeByte(value);
        }

        void write(DataOutputStream to) throws IOException {
            this.out.flush();
            byte[] a = this.args.toByteArray();
            to.writeByte(this.cmd);
            to.writeShort(a.length);
            to.write(a);
        }
    }

    /** The bytes of an image address that is one of this server's files, else null. */
    private byte[] ownFile(String address) {
        try {
            URI uri = new URI(address);
            if (uri.getPort() == this.server.port() && uri.getPath() != null && uri.getPath().length() > 1) {
                File f = new File(this.root, uri.getPath().substring(1));
                if (f.isFile() && f.getCanonicalPath().startsWith(this.root.getCanonicalPath())) {
                    return read(f);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** Width and height from a PNG header; 16 x 16 for anything else. */
    private static int[] pngSize(byte[] d) {
        if (d != null && d.length > 24 && (d[1] & 255) == 'P' && (d[2] & 255) == 'N' && (d[3] & 255) == 'G') {
            int w = (d[16] & 255) << 24 | (d[17] & 255) << 16 | (d[18] & 255) << 8 | (d[19] & 255);
            int h = (d[20] & 255) << 24 | (d[21] & 255) << 16 | (d[22] & 255) << 8 | (d[23] & 255);
            return new int[]{Math.min(w, PAGE_WIDTH), Math.min(h, 4095)};
        }
        return new int[]{16, 16};
    }

    // ---------------------------------------------------------------- bookmarks and cookies

    /**
     * fullimg (url, zoom): the image at url as a PNG, zoom 1, 3 or 5 times its size, 999 fitted to the page
     * width, 99 to a page of PAGE_WIDTH x 320; Content-Location names the image.
     */
    private void fullImage(HttpExchange ex, String url, int zoom) throws IOException {
        byte[] data = ownFile(url);
        java.awt.image.BufferedImage in = data == null ? null : javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
        if (in == null) {
            Page p = new Page("Not available");
            p.text("The gateway cannot fetch " + url + ".");
            sendPage(ex, p, "media:xhtml");
            return;
        }
        double f = zoom == 999 ? (double) PAGE_WIDTH / in.getWidth()
                : zoom == 99 ? Math.min((double) PAGE_WIDTH / in.getWidth(), 320.0 / in.getHeight()) : zoom;
        int w = Math.max(1, (int) Math.round(in.getWidth() * f));
        int h = Math.max(1, (int) Math.round(in.getHeight() * f));
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.drawImage(in, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(out, "png", png);
        ex.getResponseHeaders().add("Content-Location", url);
        StubServer.reply(ex, 200, "image/png", png.toByteArray());
    }

    /** u:bsc (command=favo_fn): what the gateway keeps, with links to download and upload. */
    private void bookmarkStatus(HttpExchange ex) throws IOException {
        String[][] kept = bookmarkRecords(this.bookmarks);
        Page p = new Page("Bookmark sync");
        p.text("The gateway keeps " + kept.length + " bookmarks.");
        p.newLine();
        for (int i = 0; i < kept.length; i++) {
            p.text(kept[i][2]);
            p.newLine();
        }
        p.link("u:bsd", "Download bookmarks");
        p.newLine();
        p.link("ext:upload_favo", "Upload bookmarks");
        p.newLine();
        sendPage(ex, p, "media:xhtml");
    }

    /** u:bsu (command=uploadfavo_fn, protocol, favoData, favoData2...): the records are kept; the page counts them. */
    private void bookmarkUpload(HttpExchange ex, Hashtable form) throws IOException {
        StringBuffer all = new StringBuffer(str(form, "favoData"));
        for (int i = 2; form.get("favoData" + i) != null; i++) {
            all.append(str(form, "favoData" + i));
        }
        this.bookmarks = all.toString();
        String[][] kept = bookmarkRecords(this.bookmarks);
        Page p = new Page("Bookmarks uploaded");
        p.text(kept.length + " bookmarks uploaded (protocol " + str(form, "protocol") + ").");
        p.newLine();
        for (int i = 0; i < kept.length; i++) {
            p.text(kept[i][2]);
            p.newLine();
        }
        sendPage(ex, p, "media:xhtml");
    }

    /**
     * u:bsd (command=downloadfavo_fn): the kept records go back in "favorec" directives, each the
     * base64 of a zlib-deflated piece of the text (BookmarkScreen.appendData joins them).
     */
    private void bookmarkDownload(HttpExchange ex) throws IOException {
        String[][] kept = bookmarkRecords(this.bookmarks);
        Page p = new Page("Bookmarks downloaded");
        if (this.bookmarks == null) {
            p.text("The gateway keeps no bookmarks.");
            sendPage(ex, p, "media:xhtml");
            return;
        }
        String text = this.bookmarks;
        // pieces of at most 4000 characters, cut after a record separator
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + 4000);
            if (end < text.length()) {
                int cut = text.lastIndexOf('`', end - 1);
                if (cut >= start) {
                    end = cut + 1;
                }
            }
            p.directive("favorec", base64(deflate(text.substring(start, end).getBytes("UTF-8"))));
            start = end;
        }
        p.text(kept.length + " bookmarks downloaded.");
        p.newLine();
        for (int i = 0; i < kept.length; i++) {
            p.text(kept[i][2]);
            p.newLine();
        }
        sendPage(ex, p, "media:xhtml");
    }

    /** The records id|parent|name|url|wap of the bookmark text (the header row and bad records left out). */
    static String[][] bookmarkRecords(String text) {
        if (text == null) {
            return new String[0][];
        }
        String[] recs = split(text, '`');
        Vector v = new Vector();
        for (int i = 0; i < recs.length; i++) {
            String[] f = splitString(recs[i], "|");
            String[] r = new String[5];
            for (int k = 0; k < 5; k++) {
                r[k] = k < f.length ? f[k] : "";
            }
            try {
                Short.parseShort(r[0]);
                v.addElement(r);
            } catch (NumberFormatException e) {
            }
        }
        String[][] out = new String[v.size()][];
        v.copyInto(out);
        return out;
    }

    /** u:cc (command=delck): every cookie the request carried is expired. */
    private void clearCookies(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        String[] pairs = header == null ? new String[0] : split(header, ';');
        Page p = new Page("Cookies cleared");
        int n = 0;
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i].trim();
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            if (name.length() > 0) {
                ex.getResponseHeaders().add("Set-Cookie", name + "=; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/");
                names.append(n == 0 ? "" : ", ").append(name);
                n++;
            }
        }
        p.text(n + " cookies deleted" + (n > 0 ? ": " + names : "."));
        sendPage(ex, p, "media:xhtml");
    }

    // ---------------------------------------------------------------- the settings message

    /**
     * The reply to t:cp: and t:acp:, read by PageLoader.parseResponse: byte 92, two zero bytes,
     * byte 200, twelve zero bytes, then the message. Field numbers are the reader's child index + 1:
     * 1 repeated table entry {1 name, 2 version, 3 ttl, 4 compressed, 5 deflated, 6 encoded, 8 content},
     * 2 host (the Host the request was sent to), 9 repeated header {1 key, 2 value} from SETTINGS.
     * The one table entry is the local page lp_navi: {1 title, 2 repeated row {1 text, 2 link}}, a
     * row per page of the folder.
     */
    private byte[] settingsMessage(HttpExchange ex) throws IOException {
        Proto navi = new Proto();
        navi.string(1, "Navigation");
        String[] names = pageNames();
        for (int i = 0; i < names.length; i++) {
            Proto row = new Proto();
            row.string(1, titleOf(names[i]));
            row.string(2, base(ex) + names[i]);
            navi.message(2, row);
        }
        byte[] content = navi.toBytes();
        Proto entry = new Proto();
        entry.string(1, "lp_navi");
        entry.string(2, version(content));
        entry.varint(3, 86400);
        entry.varint(4, 0);
        entry.varint(5, 0);
        entry.varint(6, 0);
        entry.bytes(8, content);

        Proto msg = new Proto();
        msg.message(1, entry);
        String host = ex.getRequestHeaders().getFirst("Host");
        msg.string(2, host == null ? "127.0.0.1:" + this.server.port() : host);
        for (int i = 0; i < SETTINGS.length; i++) {
            Proto h = new Proto();
            h.string(1, SETTINGS[i][0]);
            h.string(2, SETTINGS[i][1]);
            msg.message(9, h);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(92);
        out.write(0);
        out.write(0);
        out.write(200);
        out.write(new byte[12]);
        out.write(msg.toBytes());
        return out.toByteArray();
    }

    /** Eight hex digits from the content, never "00000000" (that version deletes an entry). */
    private static String version(byte[] data) {
        int h = 17;
        for (int i = 0; i < data.length; i++) {
            h = h * 31 + data[i];
        }
        String s = Integer.toHexString(h | 1);
        while (s.length() < 8) {
            s = "0" + s;
        }
        return s;
    }

    /** A protobuf-style message writer: varint (wire 0), bytes/strings/messages (wire 2). */
    static final class Proto {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void varint(int field, long value) {
            writeVarint((field << 3) | 0);
            writeVarint(value);
        }

        void bytes(int field, byte[] value) {
            writeVarint((field << 3) | 2);
            writeVarint(value.length);
            this.out.write(value, 0, value.length);
        }

        void string(int field, String value) throws IOException {
            bytes(field, utf8(value));
        }

        void message(int field, Proto value) {
            bytes(field, value.toBytes());
        }

        private void writeVarint(long v) {
            // Values are cut to 32 bits, so a negative int goes out in five bytes, unlike
            // protobuf's int32, which sign-extends it to ten.
            v &= 0xFFFFFFFFL;
            while ((v & ~0x7FL) != 0) {
                this.out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            this.out.write((int) v);
        }

        byte[] toBytes() {
            return this.out.toByteArray();
        }
    }

    /** A decoded message: field number to a Vector of values (Long for varint and fixed, byte[] for length-delimited). */
    static Hashtable decode(byte[] data) throws IOException {
        Hashtable fields = new Hashtable();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        while (in.available() > 0) {
            long tag = readVarint(in);
            if (tag == 0) {
                break;
            }
            int field = (int) (tag >>> 3);
            Object value;
            switch ((int) (tag & 7)) {
                case 0:
                    value = new Long(readVarint(in));
                    break;
                case 1: {
                    long v = 0;
                    for (int i = 0; i < 8; i++) {
                        v |= ((long) in.readUnsignedByte()) << (8 * i);
                    }
                    value = new Long(v);
                    break;
                }
                case 2: {
                    byte[] b = new byte[(int) readVarint(in)];
                    in.readFully(b);
                    value = b;
                    break;
                }
                case 5: {
                    long v = 0;
                    for (int i = 0; i < 4; i++) {
                        v |= ((long) in.readUnsignedByte()) << (8 * i);
                    }
                    value = new Long(v);
                    break;
                }
                default:
                    throw new IOException("wire type " + (tag & 7));
            }
            Vector v = (Vector) fields.get(new Integer(field));
            if (v == null) {
                v = new Vector();
                fields.put(new Integer(field), v);
            }
            v.addElement(value);
        }
        return fields;
    }

    private static long readVarint(DataInputStream in) throws IOException {
        long v = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.readUnsignedByte();
            v |= ((long) (b & 0x7F)) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return v;
    }

    private static Object first(Hashtable msg, int field) {
        Vector v = (Vector) msg.get(new Integer(field));
        return v == null || v.isEmpty() ? null : v.elementAt(0);
    }

    private static String text(Hashtable msg, int field) {
        Object o = first(msg, field);
        try {
            return o instanceof byte[] ? new String((byte[]) o, "UTF-8") : o == null ? "" : String.valueOf(o);
        } catch (IOException e) {
            return "";
        }
    }

    private static int number(Hashtable msg, int field, int otherwise) {
        Object o = first(msg, field);
        return o instanceof Long ? (int) ((Long) o).longValue() : otherwise;
    }

    // ---------------------------------------------------------------- offline downloads ("UCLX")

    /**
     * The offline-download service (SiteConfig.syncServer; any POST whose body starts with "UCLX").
     * Request: "UCLX", version, byte 1, ten zero bytes, then the message scrambled by the browser's
     * StringUtil.encode, laid out as SiteConfig.wrapRequest: 1 repeated action {1 id, 2 action, then
     * by action: list 3 url, 4 extra, 5 selection; add 3 url, 4 extra, 5 referer, 6 name, 7 size,
     * 8 remote size, 9 mode; delete 3 key, 4 with file; enable/disable 3 key; rename 3 key, 4 name},
     * 2 language. Each action is done on the kept tasks.
     * Reply (application/octet-stream): "UCLX", version 2, byte 1, ten zero bytes, two zero bytes
     * (DownloadPage.parseResponse reads a version 2 body from its third byte), then the message of
     * SiteConfig.createRoot: 1 list {1 repeated task {1 key, 2 state (0 fetched, 3 failed),
     * 3 error, 4 address of the fetched copy, 5 url, 6 extra, 7 referer, 8 name, 9 size, 10 start,
     * 11 left, 12 mode, 13 progress, 16 remote size}, 2 continuation (empty), 4 next url (empty); no 3
     * session {1 text, 2 address}, which the list shows as a link under its tasks: this stand-in has no
     * page for it}; 2 repeated result {1 request id, 2 result (0 done, 4 no such task),
     * 3 request id (DownloadPage takes the queued request off by it)}.
     */
    private void offline(HttpExchange ex, byte[] body) throws IOException {
        byte[] payload = new byte[body.length - 16 > 0 ? body.length - 16 : 0];
        System.arraycopy(body, 16, payload, 0, payload.length);
        Hashtable request = decode(unscramble(payload));
        Vector actions = (Vector) request.get(new Integer(1));
        this.requests.addElement("UCLX|" + text(request, 2));
        Proto reply = new Proto();
        Vector results = new Vector();
        for (int i = 0; actions != null && i < actions.size(); i++) {
            Hashtable a = decode((byte[]) actions.elementAt(i));
            String id = text(a, 1);
            int action = number(a, 2, 1);
            int code = 0;
            Hashtable task = action >= 3 ? findTask(text(a, 3)) : null;
            switch (action) {
                case 2:
                    addTask(a);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    if (task == null) {
                        code = 4;
                    } else if (action == 3) {
                        this.tasks.removeElement(task);
                    } else if (action == 6) {
                        task.put("name", text(a, 4));
                    } else {
                        task.put("enabled", action == 4 ? "1" : "0");
                    }
                    break;
                default:
                    break;
            }
            this.requests.addElement("UCLX|" + action + "|" + id);
            Proto r = new Proto();
            r.string(1, id);
            r.varint(2, code);
            r.string(3, id);
            results.addElement(r);
        }
        Proto list = new Proto();
        for (int i = 0; i < this.tasks.size(); i++) {
            Hashtable t = (Hashtable) this.tasks.elementAt(i);
            boolean done = "done".equals(t.get("state"));
            Proto e = new Proto();
            e.string(1, (String) t.get("key"));
            e.varint(2, done ? 0 : 3);
            e.varint(3, done ? 0 : 2);
            e.string(4, (String) t.get("fetch"));
            e.string(5, (String) t.get("url"));
            e.string(6, (String) t.get("extra"));
            e.string(7, (String) t.get("referer"));
            e.string(8, (String) t.get("name"));
            e.varint(9, Integer.parseInt((String) t.get("size")));
            e.varint(10, 0);
            e.varint(11, 0);
            e.varint(12, Integer.parseInt((String) t.get("mode")));
            e.varint(13, done ? 100 : 0);
            e.string(16, (String) t.get("size"));
            list.message(1, e);
        }
        list.string(2, "");
        list.string(4, "");
        reply.message(1, list);
        for (int i = 0; i < results.size(); i++) {
            reply.message(2, (Proto) results.elementAt(i));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'U', 'C', 'L', 'X', 2, 1});
        out.write(new byte[10]);
        out.write(new byte[2]);
        out.write(reply.toBytes());
        StubServer.reply(ex, 200, BINARY, out.toByteArray());
    }

    /** Keeps an added task; an address of one of this server's files is fetched at once (done), any other fails. */
    private void addTask(Hashtable a) {
        Hashtable t = new Hashtable();
        String key = "task" + (++this.taskCounter);
        String url = text(a, 3);
        byte[] data = ownFile(url);
        String name = text(a, 6);
        if (name.length() == 0) {
            name = url.substring(url.lastIndexOf('/') + 1);
        }
        t.put("key", key);
        t.put("url", url);
        t.put("extra", text(a, 4));
        t.put("referer", text(a, 5));
        t.put("name", name);
        t.put("mode", String.valueOf(number(a, 9, 0)));
        t.put("enabled", "1");
        t.put("size", String.valueOf(data == null ? 0 : data.length));
        t.put("state", data == null ? "failed" : "done");
        t.put("fetch", data == null ? "" : "http://127.0.0.1:" + this.server.port() + "/offline/" + key);
        if (data != null) {
            t.put("data", data);
        }
        this.tasks.addElement(t);
    }

    private Hashtable findTask(String key) {
        for (int i = 0; i < this.tasks.size(); i++) {
            Hashtable t = (Hashtable) this.tasks.elementAt(i);
            if (t.get("key").equals(key)) {
                return t;
            }
        }
        return null;
    }

    /** GET /offline/KEY: the file an offline task fetched. */
    private void offlineFile(HttpExchange ex, String key) throws IOException {
        Hashtable t = findTask(key);
        if (t == null || t.get("data") == null) {
            StubServer.reply(ex, 404, "text/plain", "no such task: " + key);
            return;
        }
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + t.get("name") + "\"");
        StubServer.reply(ex, 200, "application/octet-stream", (byte[]) t.get("data"));
    }

    /** Undoes the browser's StringUtil.encode on the offline request (the browser's own scrambling of its request body). */
    private static byte[] unscramble(byte[] data) {
        byte[] key = {0x5A, 0x13, 0x7C, 0x2E, 0x61, 0x38, 0x0F, 0x44};
        byte[] r = new byte[data.length];
        int k = data.length;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 255;
            r[i] = (byte) (b ^ key[i & 7] ^ k);
            k = (k * 13 + b) & 255;
        }
        return r;
    }

    // ---------------------------------------------------------------- chunked upload

    /**
     * POST /upload?sn=..&session=S&boundary=B&seq=N&end=0|1 (DownloadPage.upload): chunk 0 starts with
     * "\r\n" B "\r\n" and the record (short length, byte 1, UTF "filename", UTF name); the last chunk
     * ends with "\r\n" B "\r\n". The file is assembled per session; the reply header upload_rst is "0"
     * for a chunk taken in order, "1" otherwise. GET /upload?session=S gives the file back.
     */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        Hashtable q = query(ex);
        String session = str(q, "session");
        if (!"POST".equals(ex.getRequestMethod())) {
            Object[] kept = (Object[]) this.uploads.get(session);
            if (kept == null) {
                StubServer.reply(ex, 404, "text/plain", "no upload " + session);
            } else {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + kept[0] + "\"");
                StubServer.reply(ex, 200, "application/octet-stream", (byte[]) kept[1]);
            }
            return;
        }
        byte[] boundary = ("\r\n" + str(q, "boundary") + "\r\n").getBytes("ISO-8859-1");
        int seq;
        try {
            seq = Integer.parseInt(str(q, "seq"));
        } catch (NumberFormatException e) {
            seq = -1;
        }
        boolean end = "1".equals(str(q, "end"));
        Object[] kept = (Object[]) this.uploads.get(session);
        int expected = kept == null ? 0 : ((Integer) kept[3]).intValue();
        if (seq != expected || (kept != null && Boolean.TRUE.equals(kept[2]))) {
            ex.getResponseHeaders().add("upload_rst", seq < expected ? "0" : "1");
            StubServer.reply(ex, 200, "text/plain", "chunk " + seq + " not expected (" + expected + ")");
            return;
        }
        int from = 0;
        int to = body.length;
        String name = kept == null ? "" : (String) kept[0];
        try {
            if (seq == 0) {
                if (startsWith(body, 0, boundary)) {
                    from = boundary.length;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, from, body.length - from));
                int len = in.readUnsignedShort();
                in.readByte();
                String key = in.readUTF();
                String value = in.readUTF();
                if ("filename".equals(key)) {
                    name = value;
                }
                from += len;
            }
            if (end && to - from >= boundary.length && startsWith(body, to - boundary.length, boundary)) {
                to -= boundary.length;
            }
        } catch (IOException e) {
            ex.getResponseHeaders().add("upload_rst", "1");
            StubServer.reply(ex, 200, "text/plain", "bad chunk");
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (kept != null) {
            data.write((byte[]) kept[1]);
        }
        data.write(body, from, Math.max(0, to - from));
        this.uploads.put(session, new Object[]{name, data.toByteArray(), Boolean.valueOf(end), new Integer(seq + 1)});
        ex.getResponseHeaders().add("upload_rst", "0");
        StubServer.reply(ex, 200, "text/plain", "chunk " + seq + " of " + name + ": " + data.size() + " bytes" + (end ? ", complete" : ""));
    }

    private static boolean startsWith(byte[] data, int at, byte[] prefix) {
        if (at < 0 || at + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[at + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- small helpers

    static Hashtable query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return parseForm(q == null ? "" : q);
    }

    /** name=value pairs of a url-encoded form (UTF-8); a repeated name keeps its first value. */
    static Hashtable parseForm(String s) {
        Hashtable h = new Hashtable();
        String[] pairs = split(s, '&');
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String n = eq == -1 ? pairs[i] : pairs[i].substring(0, eq);
            String v = eq == -1 ? "" : pairs[i].substring(eq + 1);
            try {
                n = URLDecoder.decode(n, "UTF-8");
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception e) {
            }
            if (n.length() > 0 && h.get(n) == null) {
                h.put(n, v);
            }
        }
        return h;
    }

    /** The text fields of a multipart/form-data body. */
    static Hashtable multipart(byte[] body, String type) throws IOException {
        Hashtable h = new Hashtable();
        int at = type.indexOf("boundary=");
        if (at == -1) {
            return h;
        }
        String text = new String(body, "UTF-8");
        String[] parts = splitString(text, "--" + type.substring(at + 9).trim());
        for (int i = 0; i < parts.length; i++) {
            int name = parts[i].indexOf("name=\"");
            int blank = parts[i].indexOf("\r\n\r\n");
            if (name == -1 || blank == -1) {
                continue;
            }
            String n = parts[i].substring(name + 6, parts[i].indexOf('"', name + 6));
            String v = parts[i].substring(blank + 4);
            if (v.endsWith("\r\n")) {
                v = v.substring(0, v.length() - 2);
            }
            h.put(n, v);
        }
        return h;
    }

    private static String str(Hashtable h, String key) {
        Object o = h.get(key);
        return o == null ? "" : (String) o;
    }

    static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) {
                    v.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    private static String[] splitString(String s, String sep) {
        Vector v = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(sep, start)) != -1) {
            v.addElement(s.substring(start, at));
            start = at + sep.length();
        }
        v.addElement(s.substring(start));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    static byte[] utf8(String s) throws IOException {
        return s.getBytes("UTF-8");
    }

    private static byte[] read(File f) throws IOException {
        return StubServer.readAll(new FileInputStream(f));
    }

    private static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!d.finished()) {
            int n = d.deflate(buf);
            out.write(buf, 0, n);
        }
        d.end();
        return out.toByteArray();
    }

    private static String base64(byte[] data) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 255) << 16 | (i + 1 < data.length ? (data[i + 1] & 255) << 8 : 0) | (i + 2 < data.length ? data[i + 2] & 255 : 0);
            b.append(abc.charAt(n >> 18 & 63)).append(abc.charAt(n >> 12 & 63));
            b.append(i + 1 < data.length ? abc.charAt(n >> 6 & 63) : '=');
            b.append(i + 2 < data.length ? abc.charAt(n & 63) : '=');
        }
        return b.toString();
    }
}
