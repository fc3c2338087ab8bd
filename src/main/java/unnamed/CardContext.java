package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/** The network task: loads a page request, a download or a page's images on a thread of its own; also the usage counters. */
public final class CardContext implements Runnable {

    // Counter ids for addStat/getStat.
    public static final int statUploads = 100;
    public static final int statUploadBytes = 101;
    public static final int statDownloadsStarted = 102;
    public static final int statDownloadBytes = 103;
    public static final int statListLoaded = 104;
    public static final int statDownloadSpeed = 105;
    public static final int statUploadSpeed = 106;
    public static final int statListLost = 107;
    public static final int IMAGE_FAILURES = 108;
    public static final int MEMORY_CHECKS = 109;
    public static final int statPages = 110;
    public static final int statPageBytes = 111;
    public static final int statErrors = 112;

    private static final int MAX_REDIRECTS = 5;
    private static final String USER_STORE = "stat";

    /**
     * Ids 100 to 112 fit the 128 slots; updates lock on the array.
     */
    private static long[] stats = new long[128];
    // Keys seen, per kind: 0 hosts left through a timer or pending page, 1 tags of ext:as: links.
    private static Hashtable[] tracked = {new Hashtable(), new Hashtable()};

    /** Serial and options of the file-transfer service, as "serial|options". */
    public static String linkKey = null;
    /** The upload server named by the page's ucweb_upload_href header. */
    public static String uploadHref = null;
    public static byte statisticSwitch = 0;
    public static byte statSwitch = 0;
    public static byte xUaSwitch = 0;
    /** Usage records kept while the statistics switch is on: "title|slot|state" lines. */
    public static Vector statisticData = new Vector();
    /** Notices to show once the page that carried them is on screen. */
    public static Vector pendingNotices = new Vector();
    /** Number of page requests running. */
    public static int activeCount = 0;
    /** Pages laid out since the last screen size change. */
    public static int layoutCounter = 0;

    /** What the thread does: 0 load a page, 1 a download, 2 a page's images and other sub-loads, 7 fetch the gateway's settings. */
    public int task = 0;

    private AppContext app = null;
    private ItemMenu menu = null;
    public WebPage page = null;
    public String url = null;
    public String previousUrl = null;
    public byte method = 0;
    public String[] postNames = null;
    public String[] postValues = null;
    private String[] extraNames = null;
    private String[] extraValues = null;
    // charset, content type and raw post data of a form submission
    private String[] requestInfo = null;
    private int targetMode = 0;
    private WebPage context = null;
    private int flags = 0;
    public String referer = null;
    public byte targetIndex = 0;
    public DownloadPage upload = null;

    /** Charset of the reply, from its content type. */
    public String charset = null;
    /** The card named after '#' in the URL, shown instead of the deck's first card. */
    public String wmlCharset = null;
    /**
     * UTF-8 bytes of the card name, with anchorLength their count, or -1 without a card.
     */
    public byte[] anchorName = null;
    public int anchorLength = -1;
    public boolean forward = false;
    public boolean timerRefresh = false;
    public boolean extParamsApplied = false;
    public int originSize = 0;
    public int networkType = 0;
    /** 0 waiting, 1 connecting, 2 receiving, 3 laying out. */
    public int phase = 0;
    /** 0 new, 1 running, 2 document read, 3 finished. */
    public int state = 0;
    /**
     * An array so the counting stream can add to it while the status shows it.
     */
    public int[] readCounter = new int[1];
    public int bytesLoaded = 0;
    public int progress = 0;
    /** Page state handed back to the page once it is cleared for the new document. */
    public Object pageState = null;
    /** The page the request was made from, for a WML prev. */
    public WebPage history = null;

    // the sub-load request and its queue
    public CardContext subRequest = null;
    /**
     * Guarded by lock; each entry is {job, waiter}.
     */
    public Vector pendingResources = null;
    public final Object lock = new Object();
    public int syncState = 0;
    private CardContext parent = null;

    // download
    private DownloadPage downloads = null;
    private Track track = null;
    public byte deleteFlag = 0;

    // the last WML deck read straight from the web: its address (without the card), content type and bytes
    private static String deckUrl = null;
    private static String deckType = null;
    private static byte[] deckBytes = null;

    /**
     * volatile: stop() on another thread clears it and the reading loops check it.
     */
    private volatile boolean running = false;
    private HttpConnection connection = null;
    private Thread thread = null;

    public CardContext(AppContext app, ItemMenu menu, WebPage target, String url, int method, String[] postNames,
            String[] postValues, String[] extraNames, String[] extraValues, String[] requestInfo, int targetMode,
            WebPage context, int flags) {
        this.app = app;
        this.menu = menu;
        this.page = target;
        if (target != null) {
            // The page points back to the request loading it.
            target.loader = this;
        }
        // no address: fields for the gateway alone (PageNavigator.requestWithParams, such as command=fullimg)
        this.url = url == null ? "" : url;
        this.method = (byte) method;
        this.postNames = postNames;
        this.postValues = postValues;
        this.extraNames = extraNames;
        this.extraValues = extraValues;
        this.requestInfo = requestInfo;
        this.targetMode = targetMode;
        this.context = context;
        this.history = context;
        this.flags = flags;
        this.networkType = Config.networkType;
        this.running = true;
    }

    /** A download of track into its file; downloads reports progress and the end. */
    public CardContext(AppContext app, ItemMenu menu, DownloadPage downloads, Track track) {
        this.app = app;
        this.menu = menu;
        this.downloads = downloads;
        this.track = track;
        this.task = 1;
        this.networkType = Config.networkType;
        this.running = true;
    }

    /** A task with no page: set task before start(). */
    public CardContext(AppContext app) {
        this.app = app == null ? AppContext.getInstance() : app;
        this.running = true;
    }

    private CardContext(CardContext parent) {
        this.parent = parent;
        this.app = parent.app;
        this.page = parent.page;
        this.url = parent.url;
        this.task = 2;
        this.pendingResources = new Vector();
        this.running = true;
    }

    // ---------------------------------------------------------------- the thread

    public final void run() {
        // State 1 while running; the finally sets 3 however the task ends.
        this.state = 1;
        try {
            switch (this.task) {
                case 1:
                    runDownload();
                    break;
                case 2:
                    runSubRequest();
                    break;
                case 7:
                    prefetch();
                    break;
                default:
                    // Every task number other than 1, 2 and 7 loads a page, counted in
                    // activeCount.
                    activeCount++;
                    try {
                        runPage();
                    } finally {
                        activeCount--;
                    }
                    break;
            }
        } catch (Throwable t) {
            // Errors after a stop are not reported: stop() clears running first.
            if (this.task == 0 && this.running) {
                addStat(statErrors, 1L, true);
                reportError(t instanceof OutOfMemoryError ? "Out Of Memory" : t.getMessage() != null ? t.getMessage() : t.toString());
            }
        } finally {
            closeConnection();
            this.state = 3;
            this.running = false;
            // Page tasks end the menu's loading state even after an error.
            if (this.task == 0) {
                advance(2);
            }
        }
    }

    /** Runs the task on a new thread. */
    public final void start() {
        // A second start() does nothing.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final boolean isRunning() {
        return this.running;
    }

    /** Stops the page load: the connection is closed and the reading loops end. */
    public final void stop() {
        // Cleared first so the loops see it before the connection goes; the sub-request stops with
        // it.
        this.running = false;
        if (this.subRequest != null) {
            this.subRequest.stop();
        }
        // Wakes a worker waiting in runSubRequest so it ends at its next check.
        synchronized (this.lock) {
            this.syncState = 1;
            this.lock.notify();
        }
        closeConnection();
    }

    /** Stops the download. */
    public final void cancel() {
        stop();
    }

    public final boolean isForeground() {
        // A load with flag 1 is a background load: no menu state, labels or alerts.
        return !StringUtil.hasFlag(this.flags, 1);
    }

    // ---------------------------------------------------------------- page request

    private void runPage() throws IOException {
        // A form's upload runs before the page request; a stop during it ends here.
        if (this.upload != null) {
            this.upload.upload(this, this.page);
            if (!this.running) {
                return;
            }
        }
        if (this.menu != null && isForeground()) {
            this.menu.setState(1);
        }
        setStatus(1);
        this.url = isGatewayUrl(this.url) ? this.url : StringUtil.normalizeUrl(this.url);
        if (this.targetMode == 7 && !isGatewayUrl(this.url)) {
            // a gateway page loaded again (its address is the page's): through the gateway, as AppContext.openUrl asks
            this.url = StringUtil.join("t:ppff", "|", this.url);
        }
        int redirects = 0;
        while (this.running && this.url != null) {
            String requested = this.url;
            String next = fetch(requested);
            // HTTP redirects and document-driven continuations share this count: five are
            // followed, and the sixth ends the loop where it is.
            if (next != null && redirects++ < MAX_REDIRECTS) {
                // a redirect: the new address is asked for with GET
                this.url = next;
                // A redirect is always followed with GET: the fields and request info go, as the
                // body is not sent again.
                this.method = 0;
                this.postNames = null;
                this.postValues = null;
                this.extraNames = null;
                this.extraValues = null;
                this.requestInfo = null;
                continue;
            }
            // The loader rewrote url when the document asked to go on (refresh, ontimer, onenterforward).
            if (this.url != null && this.url != requested && !this.url.equals(requested) && redirects++ < MAX_REDIRECTS) {
                // the loader set the method and fields of the next address; the form's own fields stay behind
                this.extraNames = null;
                this.extraValues = null;
                this.requestInfo = null;
                String target = this.url;
                int semi = target.indexOf(';');
                int digits = 0;
                while (digits < target.length() && target.charAt(digits) >= '0' && target.charAt(digits) <= '9') {
                    digits++;
                }
                if (this.timerRefresh && semi > 0 && digits == semi) {
                    // "seconds;url": the timer's delay travels with the target
                    long delay = StringUtil.parseInt(target.substring(0, semi));
                    this.url = target.substring(semi + 1);
                    sleepWhileRunning(delay * 1000L);
                }
                continue;
            }
            break;
        }
    }

    /** name when it is a charset this phone can encode with, else fallback. */
    private static String charsetOf(String name, String fallback) {
        // An empty name falls back; otherwise getBytes throws for a name the platform does not
        // know, and the bytes are not used.
        if (StringUtil.isEmpty(name)) {
            return fallback;
        }
        try {
            "".getBytes(name);
            return name;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Sleeps in 100 ms steps so a stop ends the wait within about 0.1 s; an interrupt ends it at
     * once.
     */
    private void sleepWhileRunning(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (this.running && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** True for the addresses the gateway answers: u:, t: and http://command/ requests. */
    public static boolean isGatewayUrl(String url) {
        // null and "" count as gateway addresses, so a request with fields only goes to the
        // gateway.
        return url == null || url.length() == 0 || url.startsWith("u:") || url.startsWith("t:") || url.startsWith("http://command/");
    }

    /** Loads one address into the page; returns the address of a redirect, or null. */
    private String fetch(String address) throws IOException {
        boolean gateway = isGatewayUrl(address);
        String fragment = null;
        String target = address;
        // The card name is cut only from web addresses; a gateway address is sent whole.
        int hash = gateway ? -1 : address.indexOf('#');
        if (hash != -1) {
            fragment = address.substring(hash + 1);
            target = address.substring(0, hash);
        }
        this.wmlCharset = fragment;
        this.anchorName = fragment == null ? null : StringUtil.toUtf8(fragment);
        this.anchorLength = this.anchorName == null ? -1 : this.anchorName.length;

        // AppContext.sendRequest hands on request slot 10 (the page's own address) as requestInfo[0] and slot 2
        // (the form's accept-charset) as requestInfo[2]: the charset is whichever of them names one.
        String charsetOut = this.requestInfo == null ? "utf-8" : charsetOf(this.requestInfo[2], charsetOf(this.requestInfo[0], "utf-8"));
        String contentTypeOut = this.requestInfo != null ? this.requestInfo[1] : null;
        String rawPost = null; // no request slot carries a raw body
        Vector names = new Vector();
        Vector values = new Vector();
        // The gateway gets the address as field "url", ahead of the form and extra fields.
        if (gateway && StringUtil.isNotEmpty(address)) {
            names.addElement("url");
            values.addElement(address);
        }
        addFields(names, values, this.postNames, this.postValues);
        addFields(names, values, this.extraNames, this.extraValues);
        // Gateway requests are always POSTs to the gateway itself.
        boolean post = gateway || this.method == 1 || (rawPost != null && rawPost.length() > 0);
        String fullUrl = gateway ? Config.gateway() : target;
        byte[] body = null;
        String bodyType = null;
        if (post) {
            if (contentTypeOut != null && contentTypeOut.startsWith("multipart/form-data")) {
                // The boundary is the current time in hex after "----form", so it changes with
                // every request.
                String boundary = "----form" + Long.toString(System.currentTimeMillis(), 16);
                body = multipart(names, values, boundary, charsetOut, this.upload);
                bodyType = "multipart/form-data; boundary=" + boundary;
            } else {
                String encoded = urlEncode(names, values, charsetOut);
                if (rawPost != null && rawPost.length() > 0) {
                    encoded = encoded.length() == 0 ? rawPost : encoded + "&" + rawPost;
                }
                body = encoded.getBytes(charsetOut);
                bodyType = "application/x-www-form-urlencoded";
            }
        } else if (names.size() > 0) {
            // For GET the fields go into the query, after '&' when the address already has one.
            fullUrl = fullUrl + (fullUrl.indexOf('?') == -1 ? '?' : '&') + urlEncode(names, values, charsetOut);
        }

        this.phase = 1;
        this.readCounter[0] = 0;
        // deckUrl, deckType and deckBytes are set together, so a match means the kept deck is all
        // there. Only a GET without fields and with a card name uses it; the same deck without '#'
        // is fetched again.
        if (!post && names.size() == 0 && fragment != null && target.equals(deckUrl)) {
            // another card of the WML deck in view (go href="#card"): read from the deck kept, not fetched again
            this.charset = charsetOf(deckType);
            return load(new java.io.ByteArrayInputStream(deckBytes), deckType, 200, false, address);
        }
        // The third argument asks for timeout exceptions.
        HttpConnection conn = (HttpConnection) Connector.open(fullUrl, Connector.READ_WRITE, true);
        this.connection = conn;
        conn.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
        HttpSetup.apply(conn);
        // An explicit referer wins; the page the request came from is sent only to web addresses.
        if (StringUtil.isNotEmpty(this.referer)) {
            conn.setRequestProperty("Referer", this.referer);
        } else if (this.context != null && StringUtil.isNotEmpty(this.context.url) && !gateway) {
            conn.setRequestProperty("Referer", this.context.url);
        }
        String cookie = CacheManager.encode(fullUrl);
        if (StringUtil.isNotEmpty(cookie)) {
            conn.setRequestProperty("Cookie", cookie);
        }
        // Headers go before the body: once the request is sent the connection takes no more
        // request properties.
        if (body != null) {
            conn.setRequestProperty("Content-Type", bodyType);
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream out = conn.openOutputStream();
            out.write(body);
            out.close();
        }
        // traffic for the page info: what was sent is the address and the body
        SidebarParamStore.statCounters[3] += fullUrl.length() + (body != null ? body.length : 0);
        // A stop during sending returns null, which ends the loop in runPage.
        if (!this.running) {
            return null;
        }
        int code = conn.getResponseCode();
        // Cookies are stored before a redirect is followed, so the next address gets those the
        // redirecting reply set.
        storeCookies(conn, fullUrl);
        // A 3xx without Location is read as a page.
        if (code >= 300 && code < 400) {
            String location = conn.getHeaderField("Location");
            if (StringUtil.isNotEmpty(location)) {
                closeConnection();
                // Relative locations resolve against the address without its card.
                return StringUtil.resolveUrl(new StringUtil(target), location);
            }
        }
        String type = conn.getType();
        type = type == null ? "" : type.toLowerCase();
        // The type is lower-cased first: charsetOf(String) looks for "charset=" in lower case
        // only.
        this.charset = charsetOf(type);
        // Error statuses with a text body are shown as pages; others only as "HTTP <code>".
        if (code >= 400 && !type.startsWith("text/")) {
            closeConnection();
            reportError("HTTP " + code);
            return null;
        }
        this.phase = 2;
        setStatus(2);
        ResponseStream response;
        try {
            response = openResponse(conn, new int[1]);
        } catch (IOException e) {
            // an error status whose page the connection will not hand over: the status is the message
            if (code < 400) {
                throw e;
            }
            closeConnection();
            reportError("HTTP " + code);
            return null;
        }
        InputStream in = response;
        // A WML deck from the web is read whole and kept so that later "#card" addresses need no
        // fetch; it is parsed from the copy.
        if (!gateway && !post && type.startsWith("text/vnd.wap.wml")) {
            deckBytes = StringUtil.readAll(response, -1, 2048);
            deckUrl = target;
            deckType = type;
            in = new java.io.ByteArrayInputStream(deckBytes);
        }
        return load(in, type, code, gateway, address);
    }

    /** Reads the document (of the content type) into the page; code is the HTTP status. */
    private String load(InputStream response, String type, int code, boolean gateway, String address) throws IOException {
        BufferedInput buffered = new BufferedInput(response);
        ByteCountingInputStream raw = new ByteCountingInputStream(buffered);
        // readCounter is shared with the counting stream, so setStatus sees the bytes as they are
        // read.
        raw.stat = this.readCounter;
        // flag 2: closing the stream adds what it read to the received-bytes counter
        raw.xstat |= 2;
        DataInputStream data = new DataInputStream(raw);

        if (this.page != null && (!gateway || address.startsWith("t:ppff|"))) {
            // a page the gateway brings for an address ("t:ppff|address") is that address's page
            this.page.setUrl(gateway ? address.substring(7) : address);
        }
        if (type.startsWith("image/") && this.page != null) {
            // an image by itself goes on an image page (flag 3), as FileBrowser.createImageScreen builds one;
            // its name is the image's address, which the gateway gives as Content-Location for a zoomed image
            byte[] image = StringUtil.readAll(raw, -1, 4096);
            // Read before closeConnection: the headers are gone once the connection is closed.
            String name = this.connection.getHeaderField("Content-Location");
            int[] size = StringUtil.readSize(image);
            closeConnection();
            this.page.hideZone(3);
            this.page.startLoad();
            this.page.addLink("img", null);
            this.page.addImage(StringUtil.toBytes(StringUtil.isNotEmpty(name) ? name : address), null, image);
            this.page.closeNodeRange();
            this.page.stopLoad();
            this.page.layoutWidth = (short) size[0];
            this.page.prepare();
            this.state = 2;
            finish();
            return null;
        }
        int format = formatOf(type);
        // A non-markup reply through the gateway is no download: it goes to the branch below that
        // reads the gateway's reply.
        if (format < 0 && !gateway && this.page != null) {
            // a file that is no page (a download link) is offered for download, as the gateway's download command offers it
            closeConnection();
            this.app.startDownload(this.menu, new String[]{address, this.referer, null, null, null, null}, (byte) 0);
            return null;
        }
        PageLoader loader = new PageLoader(this.app, this.menu, this.page, data, raw, this.flags);
        loader.request = this;
        loader.restoreState(new Object[]{new Hashtable(), new Hashtable()});
        try {
            if (format >= 0 && this.page != null) {
                this.page.startLoad();
                int outcome = loader.load(format);
                // A stopped load reports nothing; -2 is the parser's encoding failure.
                if (outcome < 0 && this.running) {
                    reportError(outcome == -2 ? "Unsupported encoding" : "Unknown document type");
                }
            } else {
                // Marked before the peek so reset hands the byte back to the parser.
                buffered.mark(4);
                int first = buffered.read();
                buffered.reset();
                // The first byte tells the gateway's settings message from a page reply; an empty
                // body (-1) is reported with the status.
                if (first == 92 || first == 98) {
                    loader.parseResponse(this.app.getSidebar().resources);
                    // the settings message (t:cp:, t:acp:) is no page: the tab keeps the page in view
                    this.page = null;
                } else if (first != -1 && this.page != null) {
                    // a page loaded again (a reload) starts empty, as WmlParser.parse starts a web page
                    this.page.reinit();
                    this.page.startLoad();
                    loader.readResponse();
                } else {
                    reportError("HTTP " + code);
                }
            }
            if (this.page != null) {
                loader.cleanup();
            }
        } finally {
            loader.release();
            closeConnection();
        }
        // The page counters take whatever was read, also when the parser reported an error.
        this.bytesLoaded += this.readCounter[0];
        addStat(statPages, 1L, true);
        addStat(statPageBytes, this.readCounter[0], true);
        this.state = 2;
        finish();
        return null;
    }

    /** -1 for the gateway's binary replies, else the load format for the markup types (0 sniffs the type). */
    private static int formatOf(String type) {
        if (type.startsWith("text/vnd.wap.wml")) {
            return 0;
        }
        if (type.startsWith("application/xhtml") || type.startsWith("application/vnd.wap.xhtml") || type.startsWith("text/html")) {
            return 1;
        }
        // "text/html" and WML are tested first; other text types and a missing type (empty string)
        // get 0.
        if (type.startsWith("text/") || type.length() == 0) {
            return 0;
        }
        return -1;
    }

    private static String charsetOf(String type) {
        // Example: "text/html; charset=\"utf-8\"; x=y" gives utf-8. Only the first "charset="
        // counts; null when it names nothing.
        int at = type.indexOf("charset=");
        if (at == -1) {
            return null;
        }
        String cs = type.substring(at + 8).trim();
        int end = cs.indexOf(';');
        if (end != -1) {
            cs = cs.substring(0, end).trim();
        }
        if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) {
            cs = cs.substring(1, cs.length() - 1);
        }
        return cs.length() == 0 ? null : cs;
    }

    private static void addFields(Vector names, Vector values, String[] n, String[] v) {
        // Pairs run to the shorter array; a null name is skipped and a null value sent as "".
        if (n == null || v == null) {
            return;
        }
        for (int i = 0; i < n.length && i < v.length; i++) {
            if (n[i] != null) {
                names.addElement(n[i]);
                values.addElement(v[i] == null ? "" : v[i]);
            }
        }
    }

    private static String urlEncode(Vector names, Vector values, String charset) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append('&');
            }
            sb.append(encode((String) names.elementAt(i), charset)).append('=').append(encode((String) values.elementAt(i), charset));
        }
        return sb.toString();
    }

    private static String encode(String s, String charset) throws IOException {
        // Form encoding of the bytes in charset: letters, digits and "-_.*" stay, space becomes
        // '+', the rest %XX in upper-case hex. "a b&" gives "a+b%26"; "é" in UTF-8 gives "%C3%A9".
        byte[] bytes = s.getBytes(charset);
        StringBuffer sb = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /** The fields as form-data parts; a file field's upload reference (files.addUpload) sends the chosen file itself. */
    private static byte[] multipart(Vector names, Vector values, String boundary, String charset, DownloadPage files)
            throws IOException {
        // The whole body, files included, is built in memory before anything is sent.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < names.size(); i++) {
            String value = (String) values.elementAt(i);
            // A value that files knows as an upload reference is replaced by that file's content,
            // named by the last part of its path.
            String path = files == null ? null : files.pathOf(value);
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names.elementAt(i) + "\""
                    + (path != null ? "; filename=\"" + path.substring(path.lastIndexOf('/') + 1)
                            + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n").getBytes(charset));
            if (path != null) {
                FileHandle f = FileHandle.open(path, 1);
                InputStream in = f.openInput();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                f.close();
            } else {
                out.write(value.getBytes(charset));
            }
            out.write("\r\n".getBytes());
        }
        out.write(("--" + boundary + "--\r\n").getBytes());
        return out.toByteArray();
    }

    private static void storeCookies(HttpConnection conn, String url) {
        try {
            // Header 0 may be the status line, which has no name: the list ends at the first missing value.
            for (int i = 0; i < 128; i++) {
                // At most 128 headers are looked at; an IOException keeps the cookies stored so
                // far.
                String value = conn.getHeaderField(i);
                if (value == null) {
                    break;
                }
                String key = conn.getHeaderFieldKey(i);
                if (key != null && "set-cookie".equals(key.toLowerCase())) {
                    CacheManager.get().store(url, value);
                }
            }
        } catch (IOException e) {
        }
    }

    private void reportError(final String message) {
        // Only a page task still running in the foreground shows an alert: a stopped or background
        // load fails quietly.
        if (this.task == 0 && this.app != null && this.running && isForeground()) {
            // Shown once the event in hand is done: a command that asks for a page (the address box's Go) puts the
            // canvas back as it ends, and an alert shown before that, when the answer comes quickly, was gone at once.
            final AppContext ui = this.app;
            ui.display.callSerially(new Runnable() {
                public void run() {
                    ui.showMessage(message);
                }
            });
        }
    }

    private void closeConnection() {
        // The field is cleared first so a later call, from this thread or from stop(), finds
        // nothing to close.
        HttpConnection c = this.connection;
        this.connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Steps of showing the loaded page: 1 puts the page into its menu (a background load leaves it
     * pending there), 2 ends the menu's loading state and repaints.
     */
    public final void advance(int step) {
        if (step == 1) {
            // A page already in the menu is not added again.
            if (this.menu != null && this.page != null && this.menu.indexOf(this.page) == -1) {
                if (isForeground()) {
                    this.menu.addItem(this.page);
                    if (!AppContext.isAutoMode()) {
                        AppContext.recordVisit(this.page, null);
                    }
                } else {
                    // a background load waits under its address until the page is asked for
                    this.menu.addPendingItem(this.page, this.url);
                }
            }
        } else if (step == 2) {
            // Only the request the menu is waiting on ends its loading state, so an older request
            // that ends late leaves a newer one's state alone.
            if (this.menu != null && isForeground() && this.menu.transition == this) {
                this.menu.setState(0);
            }
            if (this.app != null) {
                this.app.invalidate(2359418);
            }
        }
    }

    /** The document is read: the page goes on screen while its images may still load. */
    public final void finish() {
        // Runs once: load calls it when the document is read, and run() sets state 3 afterwards so
        // a later call does nothing.
        if (this.state >= 3) {
            return;
        }
        this.state = 3;
        advance(1);
        if (this.app != null) {
            this.app.invalidate(2359418);
        }
    }

    /** Shows a loading stage (1 connecting, 2 receiving, 3 images) with the kilobytes read so far. */
    public final void setStatus(int stage) {
        if (this.menu != null && isForeground()) {
            // Example: 5000 bytes read shows "4k". Image bytes of the sub-request count too.
            int bytes = this.readCounter[0] + (this.subRequest != null ? this.subRequest.bytesLoaded : 0);
            this.menu.setLabel((bytes >> 10) + "k", stage);
            if (this.app != null) {
                this.app.invalidate(2359418);
            }
        }
    }

    /** Shows a status text (upload or file transfer progress). */
    public final void setStatus(String text) {
        if (this.menu != null) {
            this.menu.setLabel(text, this.phase);
        }
    }

    // ---------------------------------------------------------------- sub-loads

    /**
     * Queues a sub-load for the page being parsed: job[0] is {1, image id} with job[1] the image
     * URL, or {3} with job[1] an ad reference. waiter, when given, is notified once the job is done.
     */
    public final void post(Object[] job, Object waiter, boolean start) {
        // The sub-request is made on the first job and shares this request's page and app.
        if (this.subRequest == null) {
            this.subRequest = new CardContext(this);
        }
        CardContext sub = this.subRequest;
        synchronized (sub.lock) {
            sub.pendingResources.addElement(new Object[]{job, waiter});
            // Without start the job is picked up within the worker's 500 ms wait.
            if (start) {
                sub.lock.notify();
            }
        }
        // The thread runs from the first job on: the loader waits for it to drain the queue.
        if (sub.thread == null) {
            sub.start();
        }
    }

    /** Gets the request ready for a new document: the page state to keep, and no sub-loads yet. */
    public final void prepare() {
        // The next post makes a new sub-request.
        this.pageState = this.page == null ? null : this.page.attributes;
        this.subRequest = null;
    }

    private void runSubRequest() {
        int done = 0;
        try {
            while (this.running) {
                Object[] entry = null;
                synchronized (this.lock) {
                    // Jobs run one at a time in the order posted.
                    if (this.pendingResources.size() > 0) {
                        entry = (Object[]) this.pendingResources.elementAt(0);
                        this.pendingResources.removeElementAt(0);
                    } else if (this.syncState >= 1) {
                        // The queue is empty and a stop was asked: the worker ends.
                        break;
                    } else {
                        try {
                            // wait releases the lock, so post can add jobs meanwhile; the timeout
                            // lets a job posted without notify start.
                            this.lock.wait(500L);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }
                Object[] job = (Object[]) entry[0];
                Object waiter = entry[1];
                try {
                    int[] kind = (int[]) job[0];
                    // Only image jobs load anything, and none while Config.imageMode is 0; other
                    // jobs are taken off the queue and their waiters notified.
                    if (kind[0] == 1 && Config.imageMode != 0) {
                        loadImage(kind[1], (String) job[1]);
                    }
                } catch (Throwable t) {
                    addStat(IMAGE_FAILURES, 1L, true);
                } finally {
                    // A waiter is notified even when the job failed. The parent request, as
                    // waiter, is not notified from here.
                    if (waiter != null && waiter != this.parent) {
                        synchronized (waiter) {
                            waiter.notifyAll();
                        }
                    }
                }
                // Failed jobs count in progress too.
                done++;
                this.progress = done;
            }
        } finally {
            // 2 marks the worker finished however the loop ended.
            this.syncState = 2;
        }
    }

    private void loadImage(int slot, String src) throws IOException {
        // Relative sources resolve against the page address; only http and https addresses are
        // fetched.
        String address = this.page.urlParts == null ? src : StringUtil.resolveUrl(this.page.urlParts, src);
        if (StringUtil.isEmpty(address) || !address.startsWith("http")) {
            return;
        }
        HttpConnection conn = (HttpConnection) Connector.open(address, Connector.READ, true);
        this.connection = conn;
        InputStream in = null;
        try {
            applyHeaders(conn, address);
            // A reply other than 200 leaves the image slot empty.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return;
            }
            in = openResponse(conn, new int[1]);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            // bytesLoaded grows per chunk so the status shows image bytes as they come.
            while (this.running && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                this.bytesLoaded += n;
            }
            byte[] data = out.toByteArray();
            if (data.length > 0) {
                this.page.nodeStore.setResource(slot, data);
                if (this.app != null) {
                    this.app.invalidate(2359418);
                }
            }
        } finally {
            StringUtil.closeQuietly(in);
            closeConnection();
        }
    }

    private static void applyHeaders(HttpConnection conn, String url) throws IOException {
        HttpSetup.apply(conn);
        String cookie = CacheManager.encode(url);
        if (StringUtil.isNotEmpty(cookie)) {
            conn.setRequestProperty("Cookie", cookie);
        }
    }

    // ---------------------------------------------------------------- download

    private void runDownload() {
        OutputStream out = null;
        InputStream in = null;
        Track t = this.track;
        try {
            HttpConnection conn = (HttpConnection) Connector.open(t.url, Connector.READ_WRITE, true);
            this.connection = conn;
            conn.setRequestMethod(t.postData != null ? HttpConnection.POST : HttpConnection.GET);
            applyHeaders(conn, t.url);
            if (StringUtil.isNotEmpty(t.referer)) {
                conn.setRequestProperty("Referer", t.referer);
            }
            // Resume: "bytes=1000-" asks for everything from byte 1000 on.
            if (t.downloaded > 0) {
                conn.setRequestProperty("Range", "bytes=" + t.downloaded + "-");
            }
            if (t.postData != null) {
                byte[] body = t.postData;
                conn.setRequestProperty("Content-Type", StringUtil.isNotEmpty(t.contentType) ? t.contentType : "application/x-www-form-urlencoded");
                OutputStream o = conn.openOutputStream();
                o.write(body);
                o.close();
            }
            int code = conn.getResponseCode();
            // Any other status marks the track 3, as an exception does.
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                this.downloads.setStatus(t, (byte) 3);
                return;
            }
            if (code == HttpConnection.HTTP_PARTIAL || "bytes".equals(conn.getHeaderField("Accept-Ranges"))) {
                // resumable: a stop keeps what is written, without asking (the info page shows it)
                t.options = (byte) StringUtil.setFlag(t.options, 1);
            }
            // A 200 to a range request is the whole file: downloaded goes back to 0 before the
            // file is opened, so writing starts at the beginning.
            if (code == HttpConnection.HTTP_OK && t.downloaded > 0) {
                // the server ignored the range: start over
                t.downloaded = 0;
            }
            long length = conn.getLength();
            // Total size only when not known yet: resuming at 1000 with a 206 of length 4000 gives
            // 5000. An unknown length (-1) leaves it.
            if (length > 0 && t.totalSize <= 0) {
                t.totalSize = (int) (length + t.downloaded);
            }
            t.startTime = System.currentTimeMillis();
            in = openResponse(conn, new int[1]);
            out = t.file.openOutput(t.downloaded);
            this.downloads.transfer(in, out, t, this);
            if (this.running) {
                this.downloads.setStatus(t, (byte) 2);
            }
        } catch (Throwable e) {
            if (this.running) {
                this.downloads.setStatus(t, (byte) 3);
            }
        } finally {
            StringUtil.closeQuietly(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            closeConnection();
            // Read before running is cleared below, to tell a stop from a normal end.
            boolean stopped = !this.running;
            this.running = false;
            this.downloads.onTaskFinished(t);
            // A track whose status was already set keeps it.
            if (stopped && t.status == 0) {
                // stopped from the list: the task is paused, frees its slot and goes on later from t.downloaded
                this.downloads.setStatus(t, (byte) 1);
                this.downloads.schedule((Track) null);
            }
        }
    }

    /** Closes the connection a finished or stopped download still holds. */
    public static void finish(Track task) {
        // The track's request is stopped so its loops end, and its connection closed.
        if (task != null && task.attachment instanceof CardContext) {
            CardContext c = (CardContext) task.attachment;
            c.running = false;
            c.closeConnection();
        }
    }

    // ---------------------------------------------------------------- settings

    /** The gateway address whose reply is the settings message (parameters, resources, switches). */
    public static final String SETTINGS_URL = "t:acp:";

    /** Fetches the gateway's settings message into the pushed resource table. */
    private void prefetch() throws IOException {
        // With page null the reply goes to the gateway-reply branch of load; a redirect returned
        // by fetch is not followed.
        this.url = SETTINGS_URL;
        fetch(this.url);
    }

    // ---------------------------------------------------------------- connections

    /** Opens an HTTP connection to scheme + host + path, or returns null when it cannot be opened. */
    public static HttpConnection openConnection(String scheme, String host, String path) {
        try {
            // Any failure gives null, so callers check for it.
            return (HttpConnection) Connector.open(scheme + host + (path == null ? "" : path), Connector.READ_WRITE, true);
        } catch (Exception e) {
            return null;
        }
    }

    /** The reply body of conn, unpacked when gzip-encoded; length[0] gets the announced length. */
    public static ResponseStream openResponse(HttpConnection conn, int[] length) throws IOException {
        // getLength gives -1 when the reply announces no length.
        length[0] = (int) conn.getLength();
        return new ResponseStream(conn.openInputStream(), conn.getEncoding());
    }

    // ---------------------------------------------------------------- counters

    public static void addStat(int id, long value, boolean accumulate) {
        // Ids outside the table are ignored. accumulate adds value; otherwise value replaces the
        // counter.
        if (id < 0 || id >= stats.length) {
            return;
        }
        synchronized (stats) {
            stats[id] = accumulate ? stats[id] + value : value;
        }
    }

    public static long getStat(int id) {
        return id < 0 || id >= stats.length ? 0L : stats[id];
    }

    public static boolean isStatOn() {
        return statSwitch == 1;
    }

    public static boolean isStatisticOn() {
        return statisticSwitch == 1;
    }

    public static void resetStat() {
        synchronized (stats) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0L;
            }
        }
    }

    /** Records a usage event (a popup shown and its state) while the statistics switch is on. */
    public static void record(String title, byte slot, byte state) {
        if (isStatisticOn()) {
            // record("Menu", 2, 1) stores "Menu|2|1"; a null title is written as "null".
            statisticData.addElement(StringUtil.concat(String.valueOf(title), "|" + slot, "|" + state));
        }
    }

    /** Writes the usage records to the record store; replace drops what was stored before. */
    public static void storeStatistics(Vector data, boolean replace) {
        RecordStore rs = null;
        try {
            // A missing store makes deleteRecordStore throw; that is ignored.
            if (replace) {
                try {
                    RecordStore.deleteRecordStore(USER_STORE);
                } catch (Exception e) {
                }
            }
            rs = RecordStore.openRecordStore(USER_STORE, true);
            for (int i = 0; i < data.size(); i++) {
                // Each line is one UTF-8 record; on any error the records added so far stay.
                byte[] b = ((String) data.elementAt(i)).getBytes("utf-8");
                rs.addRecord(b, 0, b.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Remembers key under kind (0 hosts, 1 link tags). */
    public static void track(Object key, int kind) {
        if (key != null && kind >= 0 && kind < tracked.length) {
            // A key tracked again gets the new time.
            tracked[kind].put(key, new Long(System.currentTimeMillis()));
        }
    }

    /** The time key was tracked under kind (an address also matches a tracked prefix of it), or null. */
    public static Object lookup(String key, int kind) {
        if (key == null || kind < 0 || kind >= tracked.length) {
            return null;
        }
        Object hit = tracked[kind].get(key);
        if (hit == null) {
            // No exact key: the first stored key that starts the address matches; with several
            // such keys, which one is found depends on the table's order. Empty keys never match.
            java.util.Enumeration e = tracked[kind].keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                if (k instanceof String && ((String) k).length() > 0 && key.startsWith((String) k)) {
                    return tracked[kind].get(k);
                }
            }
        }
        return hit;
    }
}
