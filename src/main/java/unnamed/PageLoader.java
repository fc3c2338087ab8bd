/*
 * Turns a server response into the content of a WebPage, along two paths. load sniffs a markup
 * stream through Callback events, picks WmlParser (parseDocument) or WmlTagHandler
 * (parseHtmlDocument), then waits for any sub-request and turns timer or forward events into the
 * next navigation on request. readResponse walks a binary record stream of resources, headers,
 * compressed or nested sub-streams and layout documents, and replays layout commands onto the page
 * in processCommands. A Protocol Buffers wire-format codec over BookmarkEntry schema trees
 * (readMessage, writeMessage) decodes settings responses and stored records. restoreState should
 * supply the expiry and resource-key tables before readResponse, and every path closes the shared
 * streams when it ends.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageLoader {

    /**
     * Page that every parser and command writes into; it is also read for its url, nodeStore and
     * flags during dispatch.
     */
    private WebPage context = null;
    /**
     * Decrypted view of the response that only parseResponse reads; closeStreams closes and clears
     * it together with source.
     */
    private DataInputStream input = null;
    /**
     * Raw counting stream that load, the parsers and readStream consume; inflating and
     * sub-resource wrappers are built on top of it.
     */
    private ByteCountingInputStream source = null;
    /**
     * Length read from the last document record header; scanDocument uses it both for the memory
     * estimate and as the inflater byte limit.
     */
    private int sequence = 1;
    /**
     * Running sum of resource chunk lengths, starting from 1 and grown by readStream for each
     * resource record.
     */
    private int totalBytes = 1;
    /**
     * Number of resource records readStream has started to read.
     */
    private int chunkCount = 0;
    private AppContext ui = null;
    private ItemMenu navigator = null;
    public CardContext request = null;
    /**
     * Eight-slot download description filled key by key in dispatchAction: 0 url, 1 referer, 2
     * cookie, 3 file name, 4 a fixed marker, 5 method, 6 body, 7 headers; created on the first
     * download key.
     */
    private String[] downloadParams = null;
    /**
     * Stays -1 until a download_type action sets 0 or 1; only then does a dwcookie action start
     * the download.
     */
    private int downloadType = -1;
    private WmlParser wmlParser = null;
    private WmlTagHandler htmlParser = null;
    /**
     * Bit set tested with StringUtil.hasFlag: bit 2 keeps show_site_bar from touching navigator
     * history, and bit 4 makes text commands always re-measure their width.
     */
    public int flags = 0;
    /**
     * Maps a resource id string to long[]{cache key, ttl in seconds}; storeResource fills it and
     * readStream reads it to decide whether received bytes are saved through Strings.save.
     */
    private Hashtable expiryTimes = null;
    /**
     * Lazily computed from request.url the first time a cacheable resource is saved, then reused
     * for the rest of the stream.
     */
    private String baseUrl = null;
    /**
     * True when the anchor most recently defined by command 33 equals the request's anchor name;
     * later link-opening commands then record the current node as the page image target.
     */
    private boolean hasAnchor = false;
    /**
     * Maps a resource index string to Object[]{int[]{page slot}, alt bytes}; image commands add
     * entries and readStream looks them up to place arriving resource bytes.
     */
    private Hashtable resourceKeys = null;
    /**
     * Static list of Object[]{Integer mark, value} pairs shared by every loader; processCommands
     * replaces it at the start of each document and findMark searches it.
     */
    private static Vector anchorEntries = null;

    /**
     * Delegates with flags 0, so neither the history bit nor the forced text measuring applies.
     */
    public PageLoader(AppContext ui, ItemMenu navigator, WebPage page, DataInputStream decrypted, ByteCountingInputStream raw) {
        this(ui, navigator, page, decrypted, raw, 0);
    }

    public PageLoader(AppContext ui, ItemMenu navigator, WebPage page, DataInputStream decrypted, ByteCountingInputStream raw, int flags) {
        this.context = page;
        this.input = decrypted;
        this.source = raw;
        this.ui = ui;
        this.navigator = navigator;
        this.flags = flags;
    }

    /**
     * state[0] becomes expiryTimes and state[1] becomes resourceKeys; a null state leaves both
     * fields as they are.
     */
    public final void restoreState(Object[] state) {
        if (state != null) {
            this.expiryTimes = (Hashtable) state[0];
            this.resourceKeys = (Hashtable) state[1];
        }
    }

    /**
     * Releases whichever parser is still held, drops the UI references and closes the streams, so
     * the loader is not usable for another load afterwards.
     */
    public final void release() {
        if (this.wmlParser != null) {
            this.wmlParser.release();
            this.wmlParser = null;
        }
        if (this.htmlParser != null) {
            this.htmlParser.reset();
            this.htmlParser = null;
        }
        this.navigator = null;
        this.ui = null;
        this.downloadParams = null;
        this.baseUrl = null;
        closeStreams();
    }

    /**
     * The decrypted view is closed before the raw stream it reads from, and both fields are
     * cleared afterwards.
     */
    private final void closeStreams() {
        StringUtil.closeQuietly((InputStream) this.input);
        this.input = null;
        StringUtil.closeQuietly(this.source);
        this.source = null;
    }

    /**
     * Returns 1 on success, -1 when no document type could be found, and -2 for a rejected
     * encoding or, with format 6, any runtime exception; formats 3 to 5 always report 1 regardless
     * of what happened.
     */
    public final int load(int format) {
        int outcome = 1;
        Callback cb = null;
        // 0 = unknown, 1 = wml, 2 = xhtml
        int docType = 0;
        // Formats 1 to 5 start as type 2, so a stream without a decisive marker still reaches
        // parseDocument; format 0 or below starts unknown and ends as -1 unless the sniff finds a
        // marker.
        if (format > 0 && format <= 5) {
            docType = 2;
        }
        try {
            if (this.ui != null) {
                // Format 1 asks for 64 KiB of free memory, every other format for 128 KiB, before
                // the parsers allocate.
                this.ui.ensureMemory(format == 1 ? 65536 : 131072);
            }
            cb = new Callback();
            // The request's charset, when a request exists, is the starting charset; an encoding
            // attribute found later may replace it.
            cb.open(this.source, this.request == null ? null : this.request.charset);
            cb.setState(0);
            cb.next();
            // Format 6 skips sniffing completely and, with docType still 0, falls through to
            // parseHtmlDocument below.
            scan:
            while (format != 6) {
                try {
                    int event = cb.eventType;
                    // Event 1 ends the scan, event 2 is the first element and always ends it,
                    // event 3 advances once and ends it, event 998 reads attributes and continues,
                    // and every other event is inspected as text and skipped.
                    switch (event) {
                        case 1:
                            break scan;
                        case 2: {
                            String tag = cb.tagName;
                            if (StringUtil.isNotEmpty(tag) && tag.toLowerCase().equals("wml")) {
                                docType = 1;
                            } else if (StringUtil.isNotEmpty(tag) && tag.toLowerCase().equals("html") && SiteConfig.matchesUrl(SiteConfig.operatorsWhitelist, this.context.url)) {
                                docType = 2;
                            }
                            break scan;
                        }
                        case 3:
                            cb.next();
                            break scan;
                        case 998: {
                            docType = 2;
                            int n = cb.attributeCount;
                            for (int i = 0; i < n; i++) {
                                String k = cb.attributeName(i);
                                String v = cb.attributeValue(i);
                                // The encoding attribute switches the decoder only when no
                                // encoding is set yet, so a second declaration is ignored;
                                // windows-1256 is rejected by throwing, which load turns into -2.
                                if ("encoding".equals(k) && StringUtil.isEmpty(cb.encoding)) {
                                    cb.switchEncoding(this.source, v);
                                    cb.encoding = v;
                                    if (StringUtil.equalsIgnoreCase("windows-1256", cb.encoding)) {
                                        throw new UnsupportedEncodingException();
                                    }
                                }
                            }
                            cb.next();
                            break;
                        }
                        default: {
                            String c = cb.text();
                            if (StringUtil.isNotEmpty(c) && event == 10) {
                                // Both checks run, so text naming wml and also containing
                                // xhtml-mobile10.dtd ends as type 2.
                                if (c.indexOf("wml") != -1) {
                                    docType = 1;
                                }
                                if (c.indexOf("xhtml-mobile10.dtd") != -1) {
                                    docType = 2;
                                }
                            }
                            cb.next();
                            break;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    if (this.ui != null) {
                        this.ui.onOutOfMemory();
                    }
                }
            }
            // Type 2 goes to parseDocument and type 0 yields -1 without parsing; type 1 and format
            // 6 go to parseHtmlDocument.
            if (docType != 1 && format != 6) {
                if (docType == 2) {
                    this.context.setType(2, 3);
                    outcome = parseDocument(null, cb);
                } else if (docType == 0) {
                    outcome = -1;
                }
            } else {
                this.context.setType(2, 2);
                outcome = parseHtmlDocument(cb);
            }
        } catch (Exception e) {
            // Any other exception leaves outcome at 1, so a failed parse is not reported to the
            // caller.
            if ((e instanceof UnsupportedEncodingException) || (format == 6 && (e instanceof RuntimeException))) {
                outcome = -2;
            }
        } catch (OutOfMemoryError e) {
            this.ui.onOutOfMemory();
        } finally {
            // The Callback is closed only when no document type was found or the encoding was
            // rejected; cleanup then runs on every path.
            if (cb != null && (docType == 0 || outcome == -2)) {
                cb.close();
            }
            cleanup();
        }
        // Formats 3 to 5 hide -1 and -2 from the caller.
        if (format >= 3 && format <= 5) {
            return 1;
        }
        return outcome;
    }

    /**
     * flushCaches runs first so the page reloads and focus is restored before the load is stopped;
     * stopLoad is skipped while flag bit 7 is set on the page.
     */
    public final void cleanup() {
        flushCaches();
        if (this.context != null && !this.context.testFlagBit(7)) {
            this.context.stopLoad();
        }
        closeStreams();
    }

    /**
     * Parses source with a new WmlParser and returns 1, or -2 for an encoding failure. When the
     * page reports isTypeTwoSub4 and metadata is given, each metadata node supplies child 0 id, 1
     * image bytes, 2 width and 3 height, and the bytes are added to nodeStore under the UTF-8 id.
     * load always passes null metadata, so this image step only runs for other callers.
     */
    public final int parseDocument(BookmarkEntry metadata, Callback callback) {
        int outcome = 1;
        this.wmlParser = new WmlParser(this.context, this.request, callback, this);
        try {
            this.wmlParser.parse(this.source, this.context.url);
            if (this.context.isTypeTwoSub4() && metadata != null) {
                BookmarkEntry iter = metadata;
                do {
                    BookmarkEntry idNode = getChild(iter, 0);
                    BookmarkEntry dataNode = getChild(iter, 1);
                    BookmarkEntry widthNode = getChild(iter, 2);
                    BookmarkEntry heightNode = getChild(iter, 3);
                    // Nodes whose id value is null are passed over; the loop walks the next chain
                    // until it ends.
                    if (idNode.value == null) {
                        iter = iter.next;
                    } else {
                        String id = (String) idNode.value;
                        byte[] imgBytes = (byte[]) dataNode.value;
                        int w = SiteConfig.intOr(widthNode, 0);
                        int h = SiteConfig.intOr(heightNode, 0);
                        try {
                            // Without both sizes the bytes are decoded once only to check that
                            // they form an image; a decoding exception skips that entry through
                            // the catch below.
                            if (w <= 0 || h <= 0) {
                                Image decoded = StringUtil.createImage(imgBytes, imgBytes.length);
                                decoded.getWidth();
                                decoded.getHeight();
                            }
                            // registerResource is used only when addResource reports false for
                            // this id.
                            if (!this.context.nodeStore.addResource(StringUtil.toUtf8(id), imgBytes)) {
                                this.context.nodeStore.registerResource(StringUtil.toUtf8(id), imgBytes);
                            }
                        } catch (Exception e) {
                            iter = iter.next;
                            continue;
                        }
                        iter = iter.next;
                    }
                } while (iter != null);
                StringUtil.disposeTree(iter);
            }
        } catch (Throwable th) {
            if (th instanceof UnsupportedEncodingException) {
                outcome = -2;
            }
            return outcome;
        } finally {
            // Waits for the sub-request, hands the parser's collected events to the page as
            // logLines and lets applyRefresh turn them into the next navigation; anything thrown
            // here is dropped so the parser is still released.
            try {
                if (this.request != null) {
                    waitForRequest(this.request.subRequest);
                }
                this.context.logLines = this.wmlParser.events;
                applyRefresh(null);
            } catch (Throwable th) {
            }
            if (this.wmlParser != null) {
                this.wmlParser.release();
                this.wmlParser = null;
            }
        }
        return outcome;
    }

    /**
     * Same flow as parseDocument but with WmlTagHandler and the request's wmlCharset, and the
     * handler is passed to applyRefresh so its duration can prefix a timer target.
     */
    private int parseHtmlDocument(Callback callback) {
        int outcome = 1;
        this.htmlParser = new WmlTagHandler(this.context, this.request, callback, this);
        try {
            this.htmlParser.loadDocument(this.source, this.request == null ? null : this.request.wmlCharset);
        } catch (Throwable th) {
            if (th instanceof UnsupportedEncodingException) {
                outcome = -2;
            }
            return outcome;
        } finally {
            try {
                if (this.request != null) {
                    waitForRequest(this.request.subRequest);
                }
                this.context.logLines = this.htmlParser.events;
                applyRefresh(this.htmlParser);
            } catch (Throwable th) {
            }
            if (this.htmlParser != null) {
                this.htmlParser.reset();
                this.htmlParser = null;
            }
        }
        return outcome;
    }

    /**
     * The parameter is the sub-request, while this.request is the main one. A sub-request with a
     * pendingResources list is woken by setting syncState 1 and notifying its lock, then polled
     * until its worker sets syncState 2; afterwards its byte count is added to the main request
     * and it is detached.
     */
    private void waitForRequest(CardContext request) {
        // A main request still in state 2 is finished before waiting, whether or not a sub-request
        // exists.
        if (this.request != null && this.request.state == 2) {
            this.request.finish();
        }
        if (request != null && request.pendingResources != null) {
            // With pending resources and a non-zero image mode, the main request is set to status
            // 3 while they load.
            if (request.pendingResources.size() > 0 && Config.imageMode != 0) {
                this.request.setStatus(3);
            }
            try {
                synchronized (request.lock) {
                    request.syncState = 1;
                    request.lock.notify();
                }
            } catch (Exception e) {
            }
            int lastPercent = -1;
            this.context.lockState[1] = 0;
            // wait until the sub-request signals completion, refreshing while it progresses
            do {
                try {
                    // tickRefresh is only tried after progress changed; if progress is unchanged
                    // or tickRefresh returns false the thread sleeps 50 ms. Example: progress
                    // going 0 then 40 refreshes twice, and a stall at 40 just sleeps.
                    if (lastPercent != request.progress && this.context.tickRefresh()) {
                        lastPercent = request.progress;
                    } else {
                        Thread.sleep(50L);
                    }
                } catch (Throwable th) {
                    // Any Throwable, such as an interrupt during sleep, stops waiting early but
                    // still merges the byte counts below.
                    break;
                }
            } while (request.syncState != 2);
            if (this.request != null && this.request.subRequest != null) {
                this.request.bytesLoaded += this.request.subRequest.bytesLoaded;
                this.request.subRequest = null;
            }
        }
    }

    /**
     * Scans the page's logLines for the first ontimer event, the first onenterforward event with
     * an action, or a "refresh" header entry, and then rewrites request in place so it describes
     * the next navigation: url, method, post fields, timer and forward flags.
     */
    private final void applyRefresh(WmlTagHandler htmlHandler) {
        if (this.context.logLines != null && this.context.logLines.size() != 0) {
            int count = this.context.logLines.size();
            boolean hasOntimer = false;
            boolean hasForward = false;
            WmlEvent ontimerEvent = null;
            String refreshUrl = null;
            for (int i = 0; i < count; i++) {
                Object entry = this.context.logLines.elementAt(i);
                if (entry instanceof WmlEvent) {
                    // ontimerEvent keeps the last WmlEvent examined even when its type matched
                    // neither check, and that event decides the goto target below.
                    ontimerEvent = (WmlEvent) entry;
                    if ("ontimer".equals(ontimerEvent.type)) {
                        hasOntimer = true;
                        break;
                    }
                    if ("onenterforward".equals(ontimerEvent.type) && ontimerEvent.actionId != -1) {
                        hasForward = true;
                        break;
                    }
                } else if (entry instanceof String) {
                    String header = (String) entry;
                    // Header strings have the form key|value; for example "Refresh|5;url=next"
                    // gives key refresh and value "5;url=next".
                    int idx = header.indexOf(124);
                    if (idx != -1) {
                        String key = header.substring(0, idx).toLowerCase();
                        String value = header.substring(idx + 1, header.length());
                        // A refresh header counts as a timer, so it also triggers host tracking
                        // and hiding zone 19 below.
                        if (key.equals("refresh")) {
                            refreshUrl = value;
                            hasOntimer = true;
                        }
                    }
                }
            }
            if (hasOntimer) {
                // Timer pages have the host of the page url tracked with argument 0.
                CardContext.track((Object) new StringUtil(this.context.url).host, 0);
            }
            if (hasOntimer || hasForward) {
                String gotoUrl = null;
                String[] pkeys = null;
                String[] pvalues = null;
                int gotoMethod = 0;
                // An event with an action wins over a refresh header; the action's form is rebuilt
                // from nodeStore and the target resolved against the page's urlParts.
                if (ontimerEvent != null && ontimerEvent.actionId != -1) {
                    PageNavigator nodeStore = this.context.nodeStore;
                    Vector ontimerVec = this.context.nodeStore.getFormAt(ontimerEvent.actionId);
                    if (ontimerVec != null) {
                        // buildForm returns an Object[] in which slot 0 is the raw target, 5 and 6
                        // the post names and values, and 9 an int array whose slot 2 is the
                        // method.
                        Object[] onenterForward = nodeStore.buildForm(ontimerVec);
                        gotoUrl = StringUtil.resolveUrl(this.context.urlParts, (String) onenterForward[0]);
                        // Targets beginning with this fixed address prefix are replaced by the
                        // current request url and marked as a forward.
                        if (gotoUrl != null && gotoUrl.startsWith("http://10.0.0.172")) {
                            gotoUrl = this.request.url;
                            this.request.forward = true;
                        }
                        if (htmlHandler != null && htmlHandler.duration != -1L && gotoUrl != null && hasOntimer) {
                            // A timer target is prefixed with the handler's duration and a
                            // semicolon; for example duration 5 and target "a.wml" give "5;a.wml".
                            gotoUrl = new StringBuffer().append(htmlHandler.duration).append(";").append(gotoUrl).toString();
                        }
                        pkeys = (String[]) onenterForward[5];
                        pvalues = (String[]) onenterForward[6];
                        gotoMethod = ((int[]) onenterForward[9])[2];
                    }
                } else if (refreshUrl != null) {
                    gotoUrl = refreshUrl;
                }
                // The old url is kept in previousUrl before being overwritten; when nothing
                // resolved, url becomes null.
                this.request.previousUrl = this.request.url;
                this.request.url = gotoUrl;
                this.request.timerRefresh = hasOntimer;
                this.request.forward = hasForward;
                this.request.postNames = pkeys;
                this.request.postValues = pvalues;
                this.request.method = (byte) gotoMethod;
                this.request.page = this.context;
                if (hasOntimer) {
                    this.context.hideZone(19);
                }
            }
        }
    }

    /**
     * Reads every record of the raw stream, then lets BookmarkScreen flush collected bookmark data
     * and refreshes favorites when it reports true; any error is dropped and the streams are
     * always closed.
     */
    public final void readResponse() {
        try {
            readStream(this.source); if (BookmarkScreen.flushData()) { this.ui.refreshFavorites(true); }
        } catch (Throwable th) {
        } finally {
            closeStreams();
        }
    }

    /**
     * Reads int-tagged records until -1, end of data or a stopped request. Resource records carry
     * an int length, a UTF id and bytes; types 20008, 20011 and 20012 fall out of the switch into
     * a document header followed by layout commands; 40001 and 40004 wrap source and recurse;
     * 50001 is a header block; any other type is skipped by its length.
     */
    private void readStream(InputStream raw) {
        DataInputStream dis = new DataInputStream(raw);
        try {
            WebClient.appContext.ensureMemory(131072);
            while (true) {
                // The running check is made before each record, so cancelling the request stops
                // reading at the next record boundary.
                if (this.request != null && !this.request.isRunning()) {
                    return;
                }
                int cmdType = dis.readInt();
                switch (cmdType) {
                    case -1:
                        return;
                    case 2:
                    case 10010:
                    case 10011:
                    case 10012:
                    case 10015: {
                        int preByte = 0;
                        int dataLen = 0;
                        try {
                            dataLen = dis.readInt();
                            this.totalBytes += dataLen;
                            this.chunkCount++;
                            // The first resource chunk of a request in phase 2 switches it to
                            // status 3.
                            if (this.request != null && this.request.phase == 2) {
                                this.request.setStatus(3);
                            }
                            String resId = dis.readUTF();
                            // A chunk is skipped only when freeing memory fails and the device
                            // also reports low memory for the chunk plus 5 KiB. Example: a 10000
                            // byte chunk asks ensureMemory for 20000 + 65536 = 85536 bytes.
                            if (!this.ui.ensureMemory((dataLen << 1) + 65536) && DeviceInfo.hasLowMemory(dataLen + 5120)) {
                                dis.skipBytes(dataLen);
                                continue;
                            }
                            try {
                                // The read counter before the body is kept so a failed read can
                                // skip exactly the unread rest of this chunk.
                                preByte = this.request.readCounter[0];
                                // Bytes are read in 8 KiB blocks on network type 2 and 2 KiB
                                // blocks otherwise.
                                byte[] resData = StringUtil.readBlock(dis, dataLen, this.request.networkType == 2 ? 8192 : 2048);
                                // Favicon ids register the bytes as the page's icon and bypass the
                                // slot lookup and caching.
                                if (StringUtil.isNotEmpty(resId) && resId.startsWith("ext:favicon")) {
                                    this.context.imageIndex = (short) this.context.nodeStore.registerResource(StringUtil.toUtf8(resId), resData);
                                    continue;
                                }
                                // Unknown ids still go on to the caching check; type 10015 stores
                                // the bytes as an animation in the slot, every other resource type
                                // as a still resource.
                                Object[] resolved = (Object[]) this.resourceKeys.get(resId);
                                int mediaType = 1;
                                if (resolved != null) {
                                    int slotIdx = ((int[]) resolved[0])[0];
                                    if (cmdType == 10015) {
                                        mediaType = 6;
                                        this.context.nodeStore.setAnimation(slotIdx, resData);
                                    } else {
                                        mediaType = 1;
                                        this.context.nodeStore.setResource(slotIdx, resData);
                                    }
                                }
                                // Bytes are saved only when Strings.isCacheable accepts them and
                                // storeResource recorded an expiry entry for this id; the ttl is
                                // given in seconds, so 3600 becomes 3600000 ms.
                                if (Strings.isCacheable(mediaType, resData) && this.expiryTimes != null) {
                                    if (this.baseUrl == null) {
                                        this.baseUrl = StringUtil.baseUrlOf(this.request.url);
                                    }
                                    long[] cachePolicy = (long[]) this.expiryTimes.get(resId);
                                    if (cachePolicy != null) {
                                        Strings.save(mediaType, new Long(cachePolicy[0]), resData, cachePolicy[1] * 1000L, this.baseUrl);
                                    }
                                }
                                continue;
                            } catch (OutOfMemoryError e) {
                                // On memory exhaustion the loader asks for twice the chunk size
                                // plus 128 KiB and moves on to the next record without reading the
                                // rest of this chunk.
                                this.ui.ensureMemory((dataLen << 1) + 131072);
                                continue;
                            }
                        } catch (OutOfMemoryError e) {
                            this.ui.ensureMemory((dataLen << 1) + 131072);
                            continue;
                        } catch (Throwable th) {
                            // skip whatever remains of the broken chunk
                            try {
                                int skipped;
                                // The unread remainder is start counter plus length minus the
                                // current counter. Example: counter 1000 at the start, length 500
                                // and failure at 1200 skip 300 bytes; nothing is skipped if the
                                // failure came before the body.
                                if (preByte != 0 && dataLen != 0 && (skipped = preByte + dataLen - this.request.readCounter[0]) > 0) {
                                    this.source.skip(skipped);
                                }
                            } catch (Exception e) {
                            }
                            continue;
                        }
                    }
                    // These two types hide zone 2 and then, like 20012, leave the switch to read a
                    // document header.
                    case 20008:
                    case 20011:
                        this.context.hideZone(2);
                        break;
                    case 20012:
                        break;
                    // A compressed block: an inflating stream over source is limited to the
                    // declared length and read recursively as another record stream; errors inside
                    // are dropped and reading continues.
                    case 40001:
                        try {
                            int length = dis.readInt();
                            dis.readUTF();
                            InflaterStream inflater = new InflaterStream(this.source);
                            inflater.limit = length;
                            readStream(inflater);
                        } catch (Exception e) {
                        }
                        continue;
                    // A nested block read recursively through a SubResource wrapper over source;
                    // its declared length is read but not used here.
                    case 40004:
                        try {
                            dis.readInt();
                            dis.readUTF();
                            readStream(new SubResource(this.source));
                        } catch (Exception e) {
                        }
                        continue;
                    case 50001:
                        readHeader(dis);
                        continue;
                    default: {
                        // Unknown types must follow the length and UTF id layout, because that
                        // length is the only way to skip them.
                        int length = dis.readInt();
                        dis.readUTF();
                        dis.skipBytes(length);
                        continue;
                    }
                }
                // Only 20008 marks the document body as compressed; after it, the header holds the
                // byte length and a descriptor whose media:wml or media:xhtml part picks page type
                // 2 or 3, with 1 otherwise.
                boolean compressed = cmdType == 20008;
                this.sequence = dis.readInt();
                String descriptor = dis.readUTF();
                int type = 1;
                if (descriptor.indexOf("media:wml") != -1) {
                    type = 2;
                } else if (descriptor.indexOf("media:xhtml") != -1) {
                    type = 3;
                }
                this.context.setType(1, type);
                // The page is told a load of kind 2 begins and its cache size is set from the
                // document length before any command arrives.
                this.context.beginLoad(2);
                this.context.updateCacheSize((long) this.sequence);
                scanDocument(dis, compressed);
            }
        } catch (OutOfMemoryError e) {
            this.ui.onOutOfMemory();
        } catch (Throwable th) {
        }
    }

    /**
     * Reads the command count, reserves memory for the document, swaps in an inflating stream when
     * compressed, and replays the commands; any Throwable is dropped.
     */
    private void scanDocument(DataInputStream body, boolean compressed) {
        try {
            int count = body.readInt();
            // The estimate is four bytes per document byte plus 64 KiB, plus count times 1280 in
            // full render mode. Example: length 10000 and 50 commands give 40000 + 65536 + 64000 =
            // 169536 bytes.
            int needed = (this.sequence << 2) + 65536;
            if (Config.renderMode == Config.fullRenderMode) {
                needed += count * 80 << 4;
            }
            WebClient.appContext.ensureMemory(needed);
            if (compressed) {
                // The inflater reads source directly, so it must be positioned right after the
                // count, and it is limited to the document length.
                InflaterStream ois = new InflaterStream(this.source);
                ois.limit = this.sequence;
                body = new DataInputStream(ois);
            }
            processCommands(body);
        } catch (Throwable th) {
        }
    }

    /**
     * Reads an int size, an ignored UTF string and that many bytes, splits them into CRLF lines
     * and takes originSize from the first line starting with SiteConfig.originSizeKey; a line such
     * as key=1234 yields 1234.
     */
    private void readHeader(DataInputStream input) {
        try {
            int headerSize = input.readInt();
            input.readUTF();
            byte[] headerData = readSized(input, headerSize);
            // The bytes are decoded with the platform default charset.
            String[] properties = StringUtil.split(new String(headerData), "\r\n");
            for (int i = 0; i < properties.length; i++) {
                if (properties[i].startsWith(SiteConfig.originSizeKey)) {
                    this.request.originSize = StringUtil.parseInt(properties[i].substring(properties[i].indexOf("=") + 1));
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the page, restores focus unless hitMode is -1 and refreshes the navigator's commands
     * when a navigator is still attached.
     */
    public final void flushCaches() {
        this.context.reloadNow();
        if (this.context.hitMode != -1) {
            this.context.nodeStore.restoreFocus();
        }
        if (this.navigator != null) {
            this.navigator.refreshCommands();
        }
    }

    /**
     * Used by command 34; the UTF-8 pair is dispatched without the UI-only actions, and decoding
     * errors are dropped.
     */
    private void loadFromBytes(byte[] keys, byte[] values) {
        try {
            dispatchAction(StringUtil.fromUtf8(keys), StringUtil.fromUtf8(values), false);
        } catch (Exception e) {
        }
    }

    /**
     * Entry for callers outside the command stream; UI actions such as models, ads, prompts and
     * folds are allowed.
     */
    public final void handleAction(String key, String value) {
        dispatchAction(key, value, true);
    }

    /**
     * Keys are compared in lower case while values keep their case. With evalUi, UI keys are
     * handled first; the shared keys are then checked in both modes, sleep_and_jump and
     * show_site_bar return early, and download keys fill downloadParams. Any exception ends
     * handling silently.
     */
    private void dispatchAction(String key, String value, boolean evalUi) {
        try {
            String key2 = key.toLowerCase();
            if (evalUi) {
                if ("show_model".equals(key2)) {
                    this.ui.getExtensions();
                    SiteConfig.renderSpecial(this.context, value);
                } else if ("show_ad2".equals(key2)) {
                    this.ui.getExtensions().showAd(this.context, value);
                } else if (key2.equals("download_prompt")) {
                    // Values are compared exactly and at most one matches, so mode holds a single
                    // bit: prompt 1, install 2, open 4, save 8, transform 16, or 0 for anything
                    // else.
                    int mode = 0;
                    if (value.equals("prompt")) {
                        mode = 1;
                    }
                    if (value.equals("install")) {
                        mode |= 2;
                    }
                    if (value.equals("open")) {
                        mode |= 4;
                    }
                    if (value.equals("save")) {
                        mode |= 8;
                    }
                    if (value.equals("transform")) {
                        mode |= 16;
                    }
                    this.ui.getExtensions();
                    SidebarParamStore.drawHelp(this.context, mode);
                } else if ("foldstart".equals(key2)) {
                    // The value has the form label[:open],a,b; for example "menu:open,x,y" gives
                    // label menu, state 0 and extra parts x and y. Without a comma, parts stays
                    // three nulls and the whole value is the label.
                    String[] parts = new String[3];
                    String label = value.indexOf(",") != -1 ? (parts = StringUtil.split(value, ","))[0] : value;
                    int state = 1;
                    if (label.indexOf(":") != -1) {
                        String[] labelParts = StringUtil.split(label, ":");
                        label = labelParts[0];
                        if ("open".equals(labelParts[1])) {
                            state = 0;
                        }
                    }
                    this.ui.getExtensions();
                    SiteConfig.showTipDetail(this.context, parts[1], parts[2], label, state);
                } else if ("foldend".equals(key2)) {
                    this.context.endFold();
                } else if ("show_lp".equals(key2)) {
                    this.ui.getExtensions().showLandingPage(this.context, value, this.ui);
                } else if (key2.equals("pt")) {
                    this.ui.getExtensions();
                    SiteConfig.handlePt(this.context, value);
                }
            }
            if ("sleep_and_jump".equals(key2)) {
                this.context.scheduleJump(value);
                return;
            }
            // Handled only without a request or when the page url is a trusted host; a found index
            // sets page doc flag 4 and, unless flags bit 2 is set, points history at the current
            // page and replaces or appends this page's navigator item.
            if ("show_site_bar".equals(key2) && (this.request == null || (this.context != null && SidebarParamStore.isTrustedHost(this.context.url)))) {
                int index = this.ui.findSiteBar(value, this.context);
                if (index != -1) {
                    this.context.docFlags |= 4;
                    if (!StringUtil.hasFlag(this.flags, 2)) {
                        WebPage ac = this.ui.currentPage();
                        this.navigator.setHistoryIndex(ac, index);
                        int ack = this.navigator.indexOf(this.context);
                        if (ack == -1) {
                            this.navigator.addItem(ac);
                            return;
                        }
                        this.navigator.setItemAt(ack, ac);
                    }
                }
                return;
            }
            // Each download key fills one slot; dwcookie fills the cookie, marks the source and is
            // the only key that starts a download, so the other download keys and download_type
            // must arrive before it.
            if ("dwurl".equals(key2)) {
                if (this.downloadParams == null) {
                    this.downloadParams = new String[8];
                }
                this.downloadParams[0] = value;
            } else if (key2.equals("dwreferer")) {
                if (this.downloadParams == null) {
                    this.downloadParams = new String[8];
                }
                this.downloadParams[1] = value;
            } else if (key2.equals("dwfilename")) {
                if (this.downloadParams == null) {
                    this.downloadParams = new String[8];
                }
                this.downloadParams[3] = value;
            } else if (key2.equals("dl_method")) {
                if (this.downloadParams == null) {
                    this.downloadParams = new String[8];
                }
                this.downloadParams[5] = value;
            } else if (key2.equals("dl_bodydata")) {
                if (this.downloadParams == null) {
                    this.downloadParams = new String[8];
                }
                this.downloadParams[6] = value;
            } else if (key2.equals("dl_headers")) {
                if (this.downloadParams == null) {
                    this.downloadParams = new String[8];
                }
                this.downloadParams[7] = value;
            } else if (key2.equals("dwcookie")) {
                if (this.downloadParams == null) {
                    this.downloadParams = new String[8];
                }
                this.downloadParams[2] = value;
                this.downloadParams[4] = "down:ser";
                // downloadType 0 and 1 pass the same code as the download mode byte; with no
                // download_type received, nothing starts.
                if (this.downloadType == 0) {
                    this.ui.startDownload(this.navigator, this.downloadParams, (byte) 0);
                } else if (this.downloadType == 1) {
                    this.ui.startDownload(this.navigator, this.downloadParams, (byte) 1);
                }
            } else if (key2.equals("set_para")) {
                String rawPara = value;
                // The whole value is kept as the upload href and the text after its first '=' as
                // the link key; "upload_href=abc" gives key "abc".
                if (value.startsWith("upload_href")) {
                    CardContext.uploadHref = rawPara; CardContext.linkKey = rawPara.substring(rawPara.indexOf('=') + 1);
                }
            } else if (key2.toLowerCase().equals("favorec")) {
                BookmarkScreen.appendData(value);
            } else if ("download_type".equals(key2)) {
                if ("download_by_ucweb".equals(value)) {
                    this.downloadType = 0;
                } else if ("download_by_external_browser".equals(value)) {
                    this.downloadType = 1;
                }
            } else if ("ucfocus".equals(key2) && this.context.hitMode == -1) {
                this.ui.getExtensions();
                SiteConfig.setAlign(this.context, value);
            } else if ("ucweb_ext_param".equals(key2) && this.context != null && this.context.urlParts != null) {
                SiteConfig.initStatics();
                SiteConfig.applyParam(value, this.context.urlParts.host);
                this.request.extParamsApplied = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Zigzag mapping of signed to unsigned values: 0 to 0, -1 to 1, 1 to 2, -2 to 3, so small
     * negatives encode in one varint byte.
     */
    private static int zigzagEncode(int value) {
        return (value << 1) ^ (value >> 31);
    }

    /**
     * Returns the number of bytes writeMessage would produce for the children of node, walking
     * each child's next chain and skipping null values and values of the wrong class; it is used
     * as the length prefix of nested messages.
     */
    private static int computeSize(BookmarkEntry node) {
        int size = 0;
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            BookmarkEntry entry = getChild(node, i);
            if (entry != null) {
                do {
                    Object data = entry.value;
                    if (data != null) {
                        switch (entry.type) {
                            case 1:
                                if (data instanceof Integer) {
                                    int value = ((Integer) data).intValue();
                                    // Negative values count as 5 bytes, matching writeVarint's
                                    // unsigned loop. Example: field 3 with value 300 costs 1 tag
                                    // byte plus 2 value bytes.
                                    size += varintSize(entry.fieldNumber << 3) + (value < 0 ? 5 : varintSize(value));
                                }
                                break;
                            case 2:
                                if (data instanceof Integer) {
                                    int value2 = ((Integer) data).intValue();
                                    size += varintSize(entry.fieldNumber << 3) + varintSize(value2);
                                }
                                break;
                            case 3:
                                if (data instanceof Integer) {
                                    int value3 = ((Integer) data).intValue();
                                    size += varintSize(entry.fieldNumber << 3) + varintSize(zigzagEncode(value3));
                                }
                                break;
                            case 4:
                            case 5:
                                if (data instanceof Integer) {
                                    size += varintSize(entry.fieldNumber << 3);
                                    size += 4;
                                }
                                break;
                            case 9:
                            case 10:
                                if (data instanceof Long) {
                                    size += varintSize(entry.fieldNumber << 3);
                                    size += 8;
                                }
                                break;
                            case 11:
                                if (data instanceof Boolean) {
                                    size += varintSize(entry.fieldNumber << 3);
                                    size++;
                                }
                                break;
                            case 12:
                                if (data instanceof String) {
                                    size += sizeOfBytesField(entry.fieldNumber, StringUtil.toUtf8((String) data));
                                }
                                break;
                            case 13:
                                if (data instanceof byte[]) {
                                    size += sizeOfBytesField(entry.fieldNumber, (byte[]) data);
                                }
                                break;
                            case 14: {
                                int sub = computeSize(entry);
                                // Nested entries cost tag, length varint and body; a 200 byte body
                                // in field 2 costs 1 + 2 + 200 = 203.
                                size += varintSize(entry.fieldNumber << 3) + varintSize(sub) + sub;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    entry = entry.next;
                } while (entry != null);
            }
        }
        return size;
    }

    /**
     * Copies the field descriptor (number, type, flags) and, for type 14, the whole nested schema,
     * but never the value, next link or marked flag, so the result is an empty template for
     * another repeated element.
     */
    private static BookmarkEntry copyNode(BookmarkEntry src) {
        BookmarkEntry dst = new BookmarkEntry();
        dst.fieldNumber = src.fieldNumber;
        dst.type = src.type;
        dst.flags = src.flags;
        if (src.type == 14) {
            Object[] nested = (Object[]) src.value;
            Object[] copies = new Object[nested.length];
            for (int i = 0; i < nested.length; i++) {
                copies[i] = copyNode((BookmarkEntry) nested[i]);
            }
            dst.value = copies;
        }
        return dst;
    }

    /**
     * Builds a new root whose children are empty copies of src's children, letting readRecords
     * decode the next record without overwriting the previous result.
     */
    private static BookmarkEntry copyTree(BookmarkEntry src) {
        BookmarkEntry dst = new BookmarkEntry();
        Object[] nested = (Object[]) src.value;
        Object[] copies = new Object[nested.length];
        for (int i = 0; i < nested.length; i++) {
            copies[i] = copyNode((BookmarkEntry) nested[i]);
        }
        dst.value = copies;
        return dst;
    }

    /**
     * Tag layout is field number shifted left 3 with the wire type in the low bits; field 2 with
     * wire type 2 gives 18.
     */
    private static void writeTag(int fieldNum, int wireType, DataOutputStream output) throws IOException {
        writeVarint((fieldNum << 3) | wireType, output);
    }

    /**
     * Wire type 2 field: tag, varint length, then the raw bytes.
     */
    private static void writeBytesField(int fieldNum, byte[] bytes, DataOutputStream output) throws IOException {
        writeTag(fieldNum, 2, output);
        writeVarint(bytes.length, output);
        output.write(bytes, 0, bytes.length);
    }

    /**
     * Example: field 1 with 5 bytes costs 1 tag byte + 1 length byte + 5 = 7.
     */
    private static int sizeOfBytesField(int fieldNum, byte[] bytes) {
        int len = bytes.length;
        return varintSize(fieldNum << 3) + varintSize(len) + len;
    }

    /**
     * Counts 7 value bits per byte: up to 127 needs 1, 16383 needs 2, 2097151 needs 3 and
     * 268435455 needs 4; anything larger or negative needs 5.
     */
    private static int varintSize(int value) {
        if ((value & ~0x7f) == 0) {
            return 1;
        }
        if ((value & ~0x3fff) == 0) {
            return 2;
        }
        if ((value & ~0x1fffff) == 0) {
            return 3;
        }
        if ((value & 0xf0000000) == 0) {
            return 4;
        }
        return 5;
    }

    /**
     * Non-negative values are built in up to five bytes with the continuation bit set on each, and
     * the bit is cleared on the last one written. Example: 300 gives 0xAC then 0x02. Negative
     * values go through the unsigned loop below and always take five bytes.
     */
    private static void writeVarint(int value, DataOutputStream output) throws IOException {
        if ((value & 0x80000000) == 0) {
            byte[] buf = new byte[5];
            int pos = 0;
            buf[0] = (byte) (value | 0x80);
            pos++;
            if (value >= 128) {
                buf[1] = (byte) (value >> 7 | 0x80);
                pos++;
                if (value >= 16384) {
                    buf[2] = (byte) (value >> 14 | 0x80);
                    pos++;
                    if (value >= 2097152) {
                        buf[3] = (byte) (value >> 21 | 0x80);
                        pos++;
                        if (value >= 268435456) {
                            buf[4] = (byte) (value >> 28);
                            pos++;
                        } else {
                            buf[3] &= 0x7f;
                        }
                    } else {
                        buf[2] &= 0x7f;
                    }
                } else {
                    buf[1] &= 0x7f;
                }
            } else {
                buf[0] &= 0x7f;
            }
            output.write(buf, 0, pos);
            return;
        }
        while (true) {
            if ((value & ~0x7fL) == 0L) {
                output.write(value);
                return;
            }
            output.write(value & 0x7f | 0x80);
            value >>>= 7;
        }
    }

    /**
     * Little-endian: the low byte is written first.
     */
    private static void writeFixed32(DataOutputStream output, int value) throws IOException {
        output.writeByte(value & 255);
        output.writeByte((value >> 8) & 255);
        output.writeByte((value >> 16) & 255);
        output.writeByte(value >>> 24);
    }

    /**
     * Little-endian read that masks each byte, so the result matches what writeFixed32 wrote.
     */
    private static int readFixed32(DataInputStream input) throws IOException {
        return (255 & input.readByte()) | ((255 & input.readByte()) << 8) | ((255 & input.readByte()) << 16) | ((255 & input.readByte()) << 24);
    }

    /**
     * Decodes up to five bytes, seven bits each, low group first; bytes 0xAC 0x02 give 44 + 2*128
     * = 300. When the fifth byte still has its high bit set, the value was written as a 64-bit
     * negative and up to five more bytes are read and dropped.
     */
    private static int readVarint(DataInputStream input) throws IOException {
        byte b0 = input.readByte();
        if (b0 >= 0) {
            return b0;
        }
        int result = b0 & Byte.MAX_VALUE;
        byte b1 = input.readByte();
        if (b1 >= 0) {
            return result | (b1 << 7);
        }
        int result2 = result | ((b1 & Byte.MAX_VALUE) << 7);
        byte b2 = input.readByte();
        if (b2 >= 0) {
            return result2 | (b2 << 14);
        }
        int result3 = result2 | ((b2 & Byte.MAX_VALUE) << 14);
        byte b3 = input.readByte();
        if (b3 >= 0) {
            return result3 | (b3 << 21);
        }
        int result4 = result3 | ((b3 & Byte.MAX_VALUE) << 21);
        byte b4 = input.readByte();
        int result5 = result4 | (b4 << 28);
        if (b4 < 0) {
            for (int i = 0; i < 5; i++) {
                if (input.readByte() >= 0) {
                    return result5;
                }
            }
        }
        return result5;
    }

    private static long readFixed64(DataInputStream input) throws IOException {
        return ((255 & ((long) input.readByte())) << 0) | ((255 & ((long) input.readByte())) << 8) | ((255 & ((long) input.readByte())) << 16) | ((255 & ((long) input.readByte())) << 24) | ((255 & ((long) input.readByte())) << 32) | ((255 & ((long) input.readByte())) << 40) | ((255 & ((long) input.readByte())) << 48) | ((255 & ((long) input.readByte())) << 56);
    }

    /**
     * Throws IOException for a negative length; otherwise reads in pieces of at most 4096 bytes
     * and fails through readFully if the stream ends early.
     */
    private static byte[] readSized(DataInputStream input, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Maps any IOException, including end of stream, to 0, which readMessage treats as the end of
     * the message.
     */
    private static int readVarintQuiet(DataInputStream input) {
        try {
            return readVarint(input);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The node's value must be an Object[]; an index out of range or a slot that does not hold a
     * BookmarkEntry gives null.
     */
    public static BookmarkEntry getChild(BookmarkEntry node, int index) {
        Object[] children = (Object[]) node.value;
        if (index >= children.length || index < 0 || !(children[index] instanceof BookmarkEntry)) {
            return null;
        }
        return (BookmarkEntry) children[index];
    }

    private static int childCount(BookmarkEntry node) {
        return ((Object[]) node.value).length;
    }

    /**
     * Fills the schema tree model in place: each child describes a field by number, type and
     * flags, and decoded values are stored in its value. Reading ends at a zero tag or the end of
     * input. Fields whose number or wire type does not match are skipped by wire type, and wire
     * types 3, 4, 6 and 7 throw IOException.
     */
    public static void readMessage(DataInputStream input, BookmarkEntry model) throws IOException {
        if (input != null && model != null) {
            int tag;
            while ((tag = readVarintQuiet(input)) != 0) {
                int fieldNumber = tag >> 3;
                Object[] children = (Object[]) model.value;
                int length = children.length;
                BookmarkEntry matched = null;
                for (int idx = 0; idx < length; idx++) {
                    if (children[idx] instanceof BookmarkEntry && fieldNumber == ((BookmarkEntry) children[idx]).fieldNumber) {
                        matched = (BookmarkEntry) children[idx];
                        break;
                    }
                }
                if (matched != null) {
                    int expectedWireType;
                    // Types 1-3, 6-8 and 11 are varints, 4 and 5 fixed32, 9 and 10 fixed64, and
                    // 12-14 length-delimited; a field received with another wire type is skipped
                    // like an unknown field.
                    switch (matched.type) {
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                        case 11:
                            expectedWireType = 0;
                            break;
                        case 4:
                        case 5:
                            expectedWireType = 5;
                            break;
                        case 9:
                        case 10:
                            expectedWireType = 1;
                            break;
                        case 12:
                        case 13:
                        case 14:
                            expectedWireType = 2;
                            break;
                        default:
                            expectedWireType = -1;
                            break;
                    }
                    if ((tag & 7) == expectedWireType) {
                        BookmarkEntry temp2 = matched;
                        BookmarkEntry prev = null;
                        // Flags 3 marks a repeated field. A marked descriptor takes the first
                        // value itself and loses the mark; otherwise a fresh template copy is
                        // filled and linked after the last element of the chain.
                        boolean isRepeated = matched.flags == 3;
                        if (isRepeated) {
                            if (!matched.marked) {
                                // append a fresh copy after the last element of the repeated chain
                                BookmarkEntry origin = matched;
                                while (true) {
                                    prev = origin;
                                    if (origin.next == null) {
                                        break;
                                    }
                                    origin = prev.next;
                                }
                                temp2 = copyNode(matched);
                            } else {
                                matched.marked = false;
                            }
                        }
                        switch (temp2.type) {
                            case 1:
                            case 2:
                                temp2.value = new Integer(readVarint(input));
                                break;
                            case 3: {
                                int value = readVarint(input);
                                // Zigzag decoding: 3 becomes -2 and 4 becomes 2.
                                temp2.value = new Integer((value >>> 1) ^ (-(value & 1)));
                                break;
                            }
                            case 4:
                            case 5:
                                temp2.value = new Integer(readFixed32(input));
                                break;
                            case 9:
                            case 10:
                                temp2.value = new Long(readFixed64(input));
                                break;
                            case 11:
                                temp2.value = new Boolean(readVarint(input) != 0);
                                break;
                            case 12:
                            case 13: {
                                // Type 13 keeps the raw bytes; type 12 decodes them as UTF-8 text.
                                byte[] value3 = readSized(input, readVarint(input));
                                if (temp2.type == 13) {
                                    temp2.value = value3;
                                } else {
                                    temp2.value = StringUtil.fromUtf8(value3);
                                }
                                break;
                            }
                            case 14: {
                                // A nested message is read through a stream limited to its length,
                                // and whatever the nested read left unread is skipped, so the
                                // outer stream stays aligned even when the nested schema stopped
                                // early.
                                int nestedLen = readVarint(input);
                                if (nestedLen > 0) {
                                    temp2.status = 0;
                                }
                                ByteCountingInputStream limited = new ByteCountingInputStream(input, nestedLen);
                                readMessage(new DataInputStream(limited), temp2);
                                if (limited.min > 0) {
                                    input.skip(limited.min);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (isRepeated && prev != null) {
                            prev.next = temp2;
                        }
                        continue;
                    }
                }
                // unknown field or unexpected wire type: skip its value
                switch (tag & 7) {
                    case 0:
                        readVarint(input);
                        break;
                    case 1:
                        readFixed64(input);
                        break;
                    case 2:
                        input.skip(readVarint(input));
                        break;
                    case 5:
                        readFixed32(input);
                        break;
                    default:
                        throw new IOException();
                }
            }
        }
    }

    /**
     * Writes every child chain of model in child order, skipping null values and values of the
     * wrong class; types 6 to 8 are never written. Nested type 14 entries get their length from
     * computeSize before their body is written recursively.
     */
    public static void writeMessage(DataOutputStream output, BookmarkEntry model) throws IOException {
        int childCount = childCount(model);
        for (int idx = 0; idx < childCount; idx++) {
            BookmarkEntry entry = getChild(model, idx);
            if (entry != null) {
                do {
                    short fieldNum = entry.fieldNumber;
                    Object data = entry.value;
                    if (data != null) {
                        switch (entry.type) {
                            case 1:
                                if (data instanceof Integer) {
                                    int value = ((Integer) data).intValue();
                                    writeTag(fieldNum, 0, output);
                                    writeVarint(value, output);
                                }
                                break;
                            case 2:
                                if (data instanceof Integer) {
                                    int value2 = ((Integer) data).intValue();
                                    writeTag(fieldNum, 0, output);
                                    writeVarint(value2, output);
                                }
                                break;
                            case 3:
                                if (data instanceof Integer) {
                                    int value3 = ((Integer) data).intValue();
                                    writeTag(fieldNum, 0, output);
                                    writeVarint(zigzagEncode(value3), output);
                                }
                                break;
                            case 4:
                                if (data instanceof Integer) {
                                    int value4 = ((Integer) data).intValue();
                                    writeTag(fieldNum, 5, output);
                                    writeFixed32(output, value4);
                                }
                                break;
                            case 5:
                                if (data instanceof Integer) {
                                    int value5 = ((Integer) data).intValue();
                                    writeTag(fieldNum, 5, output);
                                    writeFixed32(output, value5);
                                }
                                break;
                            case 9:
                            case 10:
                                if (data instanceof Long) {
                                    long value6 = ((Long) data).longValue();
                                    writeTag(fieldNum, 1, output);
                                    // Fixed64 is written inline, low byte first, matching
                                    // readFixed64.
                                    output.write(((int) value6) & 255);
                                    output.write(((int) (value6 >> 8)) & 255);
                                    output.write(((int) (value6 >> 16)) & 255);
                                    output.write(((int) (value6 >> 24)) & 255);
                                    output.write(((int) (value6 >> 32)) & 255);
                                    output.write(((int) (value6 >> 40)) & 255);
                                    output.write(((int) (value6 >> 48)) & 255);
                                    output.write(((int) (value6 >> 56)) & 255);
                                }
                                break;
                            case 11:
                                if (data instanceof Boolean) {
                                    boolean value7 = ((Boolean) data).booleanValue();
                                    writeTag(fieldNum, 0, output);
                                    writeVarint(value7 ? 1 : 0, output);
                                }
                                break;
                            case 12:
                                if (data instanceof String) {
                                    writeBytesField(fieldNum, StringUtil.toUtf8((String) data), output);
                                }
                                break;
                            case 13:
                                if (data instanceof byte[]) {
                                    writeBytesField(fieldNum, (byte[]) data, output);
                                }
                                break;
                            case 14: {
                                int nestedSize = computeSize(entry);
                                writeTag(fieldNum, 2, output);
                                writeVarint(nestedSize, output);
                                writeMessage(output, entry);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    entry = entry.next;
                } while (entry != null);
            }
        }
    }

    /**
     * Reads a four-byte header: byte 0 selects the response kind and byte 3 the command, the
     * middle two are ignored. Kind 92 with command 200 is a settings response and gives the only
     * possible true result; kind 98 stores a package list and returns false. Any exception also
     * gives false.
     */
    public final boolean parseResponse(Hashtable prefs) {
        boolean outcome = false;
        try {
            int version = this.input.readByte() & 255;
            this.input.readByte();
            this.input.readByte();
            int cmd = this.input.readByte() & 255;
            switch (version) {
                case 92:
                    if (200 == cmd) {
                        outcome = parseSettings(this.input, prefs);
                    }
                    break;
                case 98: {
                    DataInputStream dataInputStream = this.input;
                    BookmarkEntry list = null;
                    Audio store = Audio.getInstance();
                    try {
                        // Twelve header bytes precede the message body.
                        dataInputStream.skipBytes(12);
                        list = Audio.newPackageList();
                        readMessage(dataInputStream, list);
                        BookmarkEntry cur = getChild(list, 0);
                        while (cur != null) {
                            // Each package entry carries its name in child 2, its store key in
                            // child 3 and its bytes in child 4; a name equal, ignoring case, to an
                            // Audio.safeTypes item stores with mode 1 unless the bytes are empty,
                            // and every other entry stores with mode 2.
                            String pkgName = String.valueOf(getChild(cur, 2).value);
                            boolean isSafe = false;
                            if (pkgName != null) {
                                pkgName = pkgName.toLowerCase();
                                for (int i = 0; i < Audio.safeTypes.length; i++) {
                                    if (pkgName.equals(Audio.safeTypes[i])) {
                                        isSafe = true;
                                        break;
                                    }
                                }
                            }
                            BookmarkEntry protoBuildEntry = getChild(cur, 3);
                            BookmarkEntry protoFileName = getChild(cur, 4);
                            String protoBuildTime = String.valueOf(protoBuildEntry.value);
                            byte[] buff = (byte[]) protoFileName.value;
                            if (StringUtil.isNotEmpty(protoBuildTime)) {
                                store.save(protoBuildTime, buff, (buff.length == 0 || !isSafe) ? (byte) 2 : (byte) 1);
                                store.commit(protoBuildTime);
                            }
                            cur = cur.next;
                        }
                    } finally {
                        // The decoded list is disposed even when storing throws part way through.
                        StringUtil.disposeTree(list);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return outcome;
    }

    /**
     * After 12 header bytes, decodes a settings message, stores pages into prefs, copies optional
     * strings from children 1 to 5 and the mode from child 6 into global settings, applies
     * key/value switches from child 8, saves Config when anything changed, and finally rebuilds
     * the resource table from a stored reslist. Returns whether storePages changed prefs, false on
     * an exception; root is always disposed.
     */
    private boolean parseSettings(DataInputStream input, Hashtable prefs) {
        boolean result = false;
        BookmarkEntry root = null;
        try {
            input.skipBytes(12);
            this.ui.getExtensions();
            root = SiteConfig.buildStatRequest();
            readMessage(input, root);
            boolean configChanged = storePages(prefs, root);
            String pkgA = SiteConfig.stringOr(getChild(root, 1), (String) null);
            if (StringUtil.isNotEmpty(pkgA)) {
                this.ui.getExtensions().host = pkgA;
            }
            boolean dex2oatNeeded = false;
            String localScript = SiteConfig.stringOr(getChild(root, 2), (String) null);
            if (StringUtil.isNotEmpty(localScript)) {
                AppContext.configUrl = localScript;
                dex2oatNeeded = true;
            }
            String temp = SiteConfig.stringOr(getChild(root, 3), (String) null);
            if (StringUtil.isNotEmpty(temp)) {
                AppContext.configHeader = temp;
                dex2oatNeeded = true;
            }
            String statAsUrl = SiteConfig.stringOr(getChild(root, 4), (String) null);
            if (StringUtil.isNotEmpty(statAsUrl)) {
                SiteConfig.statUrl = statAsUrl;
                dex2oatNeeded = true;
            }
            String statAsHeader = SiteConfig.stringOr(getChild(root, 5), (String) null);
            if (StringUtil.isNotEmpty(statAsHeader)) {
                SiteConfig.statHeader = statAsHeader;
                dex2oatNeeded = true;
            }
            BookmarkEntry modeEntry = getChild(root, 6);
            Integer modeInt = (modeEntry != null && modeEntry.value instanceof Integer) ? (Integer) modeEntry.value : null;
            if (modeInt != null) {
                SiteConfig.serverMode = modeInt.byteValue();
            }
            // A first run or a changed application version marks the version as changed and forces
            // a save.
            if (StringUtil.isEmpty(SiteConfig.lastVersion) || !AppContext.appVersion.equals(SiteConfig.lastVersion)) {
                dex2oatNeeded = true;
                SiteConfig.versionChanged = true;
                SiteConfig.lastVersion = AppContext.appVersion;
            }
            BookmarkEntry header = getChild(root, 8);
            boolean hasStatSw = false;
            do {
                String key = SiteConfig.stringOr(getChild(header, 0), (String) null);
                String value = SiteConfig.stringOr(getChild(header, 1), (String) null);
                // statistic_switch acts only when the value differs; statistics are stored when
                // the new value turns them on, and the change forces a Config save.
                if ("statistic_switch".equals(key)) {
                    byte val = (byte) StringUtil.parseInt(value);
                    if (CardContext.statisticSwitch != val) {
                        CardContext.statisticSwitch = val;
                        if (CardContext.isStatisticOn()) {
                            CardContext.storeStatistics(CardContext.statisticData, true);
                        }
                        hasStatSw = true;
                    }
                }
                if ("x_ua_switch".equals(key)) {
                    byte val2 = (byte) StringUtil.parseInt(value);
                    // Only 0 and 1 are accepted for x_ua_switch; other values are ignored.
                    if (val2 == 1 || val2 == 0) {
                        CardContext.xUaSwitch = val2;
                        hasStatSw = true;
                    }
                } else if ("obua".equals(key)) {
                    // A non-empty obua value becomes the device user agent and is saved
                    // immediately.
                    if (StringUtil.isNotEmpty(value)) {
                        DeviceInfo deviceInfo = DeviceInfo.getInstance();
                        deviceInfo.setUserAgent(value);
                        deviceInfo.userAgentSet = true;
                        Config.save();
                    }
                } else if ("stat_switch".equals(key)) {
                    byte newStatMode = (byte) StringUtil.parseInt(value);
                    if (CardContext.statSwitch != newStatMode) {
                        CardContext.statSwitch = newStatMode;
                        if (CardContext.isStatOn()) {
                            CardContext.resetStat();
                        }
                        hasStatSw = true;
                    }
                }
            } while ((header = header.next) != null);
            if (hasStatSw) {
                dex2oatNeeded = true;
            }
            if (dex2oatNeeded) {
                Config.save();
            }
            // The reslist record, possibly just written by storePages, is decoded through a lookup
            // schema; its child 0 chain lists resources by host.
            if (prefs.containsKey("reslist")) {
                this.ui.getExtensions();
                Vector resComm = readRecords(prefs, "reslist", SiteConfig.buildLookupRequest(), null);
                if (resComm != null && !resComm.isEmpty()) {
                    BookmarkEntry protoReslist = (BookmarkEntry) resComm.elementAt(0);
                    BookmarkEntry cur = getChild(protoReslist, 0);
                    Vector ipCachedResourceUrls = new Vector();
                    // The cached-url list always starts with the request url, so it is never empty
                    // when handed on below.
                    ipCachedResourceUrls.addElement(this.request.url);
                    do {
                        String ip = SiteConfig.stringOr(getChild(cur, 1), (String) null);
                        if (StringUtil.isNotEmpty(ip)) {
                            if (ip.startsWith("http://")) {
                                ip = ip.substring(7);
                            }
                            ipCachedResourceUrls.addElement(ip);
                        }
                        if (StringUtil.isNotEmpty(ip)) {
                            // Only hosts that the extensions do not know yet get a new entry: ttl
                            // from child 2, default 86400, type from child 3, where 1 stores
                            // timestamp 0 and anything else the current time, and extra text from
                            // child 4.
                            if (!this.ui.getExtensions().hasResource(ip)) {
                                BookmarkEntry resName = getChild(cur, 0);
                                BookmarkEntry expires = getChild(cur, 2);
                                BookmarkEntry type = getChild(cur, 3);
                                int millises = SiteConfig.intOr(expires, 86400);
                                String name = (String) resName.value;
                                BookmarkEntry protoResEntry = new BookmarkEntry();
                                protoResEntry.key = "null";
                                protoResEntry.version = "null";
                                int res = SiteConfig.intOr(type, 0);
                                String extra = SiteConfig.stringOr(getChild(cur, 4), "");
                                protoResEntry.meta = new Object[]{ip, new Long(res == 1 ? 0L : System.currentTimeMillis()), extra};
                                protoResEntry.ttl = millises;
                                this.ui.resourceTable().put(name, protoResEntry);
                            }
                        }
                    } while ((cur = cur.next) != null);
                    if (ipCachedResourceUrls.size() > 0) {
                        this.ui.getExtensions().setCachedUrls(ipCachedResourceUrls);
                    }
                    ipCachedResourceUrls.removeAllElements();
                    StringUtil.disposeTree(protoReslist);
                }
            }
            return configChanged;
        } catch (Exception e) {
            return result;
        } finally {
            StringUtil.disposeTree(root);
        }
    }

    /**
     * Walks the child 0 chain of the decoded result and merges each page record into prefs under
     * its key. Version "00000000" deletes; otherwise content bytes create, extend or replace the
     * stored entry. Returns true when anything changed; an entry that throws, for example one
     * missing a child, is skipped.
     */
    private boolean storePages(Hashtable prefs, BookmarkEntry remoteResult) {
        boolean outcome = false;
        BookmarkEntry iter = getChild(remoteResult, 0);
        long timestamp = System.currentTimeMillis();
        do {
            try {
                BookmarkEntry fieldEntry = getChild(iter, 0);
                BookmarkEntry versionEntry = getChild(iter, 1);
                BookmarkEntry ttlEntry = getChild(iter, 2);
                BookmarkEntry typeEntry = getChild(iter, 3);
                BookmarkEntry compressEntry = getChild(iter, 4);
                BookmarkEntry encodeEntry = getChild(iter, 5);
                BookmarkEntry contentEntry = getChild(iter, 7);
                String field = SiteConfig.stringOr(fieldEntry, (String) null);
                String version = SiteConfig.stringOr(versionEntry, (String) null);
                // Missing ttl defaults to 86400.
                int ttl = SiteConfig.intOr(ttlEntry, 86400);
                boolean isCompressed = typeEntry.value instanceof Integer ? ((Integer) typeEntry.value).intValue() == 1 : false;
                boolean isInflated = compressEntry.value instanceof Integer ? ((Integer) compressEntry.value).intValue() == 1 : false;
                boolean isEncoded = encodeEntry.value instanceof Integer ? ((Integer) encodeEntry.value).intValue() == 1 : false;
                byte[] resource = SiteConfig.bytesOf(contentEntry);
                if (StringUtil.isNotEmpty(field)) {
                    if ("00000000".equals(version)) {
                        // this version marks the entry as deleted
                        if (prefs.containsKey(field)) {
                            StringUtil.disposeEntry((BookmarkEntry) prefs.get(field));
                            prefs.remove(field);
                            outcome = true;
                        }
                    } else if (resource != null) {
                        BookmarkEntry replaced = null;
                        BookmarkEntry next;
                        if (prefs.containsKey(field)) {
                            BookmarkEntry noDump = (BookmarkEntry) prefs.get(field);
                            // A stored lp_dialog with real data is kept, takes the new version,
                            // and gets a new entry appended at the end of its chain instead of
                            // being overwritten.
                            if ("lp_dialog".equals(field) && noDump.value != null && ((byte[]) noDump.value).length > 1) {
                                noDump.version = version;
                                while (noDump.next != null) {
                                    noDump = noDump.next;
                                }
                                next = new BookmarkEntry();
                                noDump.next = next;
                            } else if ("iu_url_input".equals(field)) {
                                replaced = noDump;
                                noDump.fieldNumber = -1;
                                next = new BookmarkEntry();
                                prefs.put(field, next);
                            } else {
                                next = noDump;
                            }
                        } else {
                            next = new BookmarkEntry();
                            prefs.put(field, next);
                        }
                        next.key = field;
                        next.version = version;
                        next.meta = new Object[]{this.request.url, new Long(timestamp), ""};
                        next.ttl = ttl;
                        // Type ends up 0 when child 3 was 1 and 1 otherwise; marked holds the
                        // compression bit, which readRecords uses to decide whether to inflate.
                        next.type = isCompressed ? (byte) 0 : (byte) 1;
                        next.marked = isInflated;
                        next.flags = 0;
                        // For encoded content, flags holds the gzip header length computed from
                        // the bytes, or 0 if that fails; readRecords starts reading 8 bytes in
                        // when flags is 10 and shortens the window by flags.
                        if (isEncoded) {
                            int visibility = 0;
                            try {
                                visibility = StringUtil.gzipHeaderLength(resource);
                            } catch (Exception e) {
                            }
                            next.flags = (byte) visibility;
                        }
                        next.value = resource;
                        // Field number -1 marks a stored record; readRecords rejects entries
                        // without it.
                        next.fieldNumber = -1;
                        if ("iu_url_input".equals(field)) {
                            this.ui.urlInput.replace(replaced, next);
                        }
                        outcome = true;
                    }
                }
            } catch (Exception e) {
                iter = iter.next;
                continue;
            }
            iter = iter.next;
        } while (iter != null);
        return outcome;
    }

    /**
     * Decodes every stored record under table into copies of model, without extension lookups.
     */
    public static Vector readRecordList(Hashtable prefs, String table, BookmarkEntry model) {
        return readRecords(prefs, table, model, null);
    }

    /**
     * Returns only the first decoded record, or null, and clears the vector.
     */
    public static BookmarkEntry readFirstRecord(Hashtable prefs, String table, BookmarkEntry model) {
        Vector rows = readRecords(prefs, table, model, null);
        BookmarkEntry temp = null;
        if (rows != null && rows.size() > 0) {
            temp = (BookmarkEntry) rows.elementAt(0);
            rows.removeAllElements();
        }
        return temp;
    }

    /**
     * Decodes each record in the prefs chain under table into the prototype and collects the
     * filled trees. Records of 1 byte or less are reloaded from extensions, only when ui is given,
     * or from Strings; a null reload ends with null. Returns null when table is absent or an entry
     * lacks field number -1, and skips records that fail to decode.
     */
    public static Vector readRecords(Hashtable prefs, String table, BookmarkEntry prototype, AppContext ui) {
        Vector result = null;
        if (prefs.containsKey(table)) {
            BookmarkEntry iter = (BookmarkEntry) prefs.get(table);
            do {
                byte[] iterBuff = (byte[]) iter.value;
                if (iterBuff == null || iterBuff.length <= 1) {
                    if (ui != null) {
                        ui.getExtensions();
                        iter = SiteConfig.getExtItem(table);
                    }
                    if (iter == null || ui == null) {
                        iter = Strings.loadEntry(table);
                    }
                    if (iter == null) {
                        return null;
                    }
                    iterBuff = (byte[]) iter.value;
                    if (iterBuff == null || iterBuff.length <= 1) {
                        iter = iter.next;
                        continue;
                    }
                }
                if (iter.fieldNumber != -1) {
                    return null;
                }
                // Example: a 100 byte buffer with flags 10 is read from offset 8 for 90 bytes;
                // with flags 0 the whole buffer is read.
                int offset = iter.flags == 10 ? 8 : 0;
                ByteArrayInputStream bais = new ByteArrayInputStream(iterBuff, offset, iterBuff.length - iter.flags);
                InflaterStream ais = null;
                DataInputStream dis;
                if (iter.marked) {
                    ais = new InflaterStream(bais);
                    ais.limit = Integer.MAX_VALUE;
                    dis = new DataInputStream(ais);
                } else {
                    dis = new DataInputStream(bais);
                }
                try {
                    readMessage(dis, prototype);
                    if (result == null) {
                        result = new Vector();
                    }
                    result.addElement(prototype);
                } catch (Exception e) {
                    // a broken record is skipped
                } finally {
                    StringUtil.closeQuietly(bais);
                    StringUtil.closeQuietly(ais);
                    StringUtil.closeQuietly((InputStream) dis);
                }
                // The filled prototype is kept in result, so the next record is decoded into a
                // fresh empty copy of its schema.
                if ((iter = iter.next) != null) {
                    prototype = copyTree(prototype);
                }
            } while (iter != null);
            return result;
        }
        return null;
    }

    /**
     * Replays layout commands until command 112, a stopped request, low memory or a read error,
     * and always sets page state bit 1 and finishes the request at the end. Local flags track open
     * state: h for an open link range with lastStyleIdent its mark, lastAnchor for an open select
     * with resoureSize its form index, w for an open fold, and x, y for the scroll target.
     */
    private void processCommands(DataInputStream dis) {
        boolean[] boolArgs = new boolean[4];
        byte[] bytes = new byte[4];
        int[] ints = new int[7];
        short[] shorts = new short[4];
        byte[][] byteArray = new byte[5][];
        int x = -1;
        int y = -1;
        byte[] indices = new byte[5];
        int commandSequence = 0;
        int resoureSize = 0;
        int w = 0;
        int h = 0;
        int lastAnchor = 0;
        short lastStyleIdent = -1;
        byte[] lastAnchorData = null;
        // Marks collected by commands 33 and 35 belong to this document only, so the shared list
        // is replaced here.
        anchorEntries = new Vector(10);
        new Style();
        try {
            commands:
            while (true) {
                byte cmd = readCommandHeader(dis, byteArray, ints, bytes, boolArgs, shorts, indices);
                commandSequence++;
                // Any command other than 12 and 2 ends an open link range, so a link spans only
                // consecutive text and image commands.
                if (h != 0 && cmd != 12 && cmd != 2) {
                    h = 0;
                    lastStyleIdent = -1;
                    this.context.closeNodeRange();
                }
                // Any command other than 7, 37 and 38 closes an open select, passing its form
                // index.
                if (lastAnchor != 0 && cmd != 7 && cmd != 37 && cmd != 38) {
                    lastAnchor = 0;
                    this.context.endSelect(resoureSize);
                    resoureSize = 0;
                }
                if (this.request != null && !this.request.isRunning()) {
                    break;
                }
                // Every 128 commands the thread yields; reading stops when memory is still low
                // after trying to free 128 KiB.
                if ((commandSequence & 127) == 0) {
                    Thread.yield();
                    if (DeviceInfo.hasLowMemory(1024) && !this.ui.ensureMemory(131072) && DeviceInfo.hasLowMemory(1024)) {
                        break;
                    }
                }
                // Every 32 commands a repaint is requested if more than 400 ms passed since the
                // last one.
                if ((commandSequence & 31) == 0 && System.currentTimeMillis() - AppContext.lastRepaintTime > 400L) {
                    this.ui.invalidate(112);
                }
                // positions and sizes are packed as high 12 bits / low 20 bits
                switch (cmd) {
                    case 1:
                    case 12: {
                        // Example: ints[0] = (30 << 20) | 200 gives x 30 and y 200.
                        int x2 = ints[0] >>> 20;
                        int y2 = ints[0] & 1048575;
                        int w2 = ints[1] >>> 20;
                        int h2 = ints[1] & 1048575;
                        byte[] byteArray1 = byteArray[0];
                        String str = null;
                        boolean byte0Null = byteArray1 == null;
                        if (byte0Null) {
                            // Text comes either as UTF-8 in buffer 0 or, when buffer 0 is absent,
                            // as encoded characters in buffer 1.
                            str = new String(StringUtil.decodeChars(byteArray[1]));
                        }
                        // indices[0] holds the presence bits of int arguments and 4 is the bit of
                        // ints[2]; command 1 always uses ints[2], command 12 falls back to colour
                        // 142 without it.
                        int textColor = (cmd != 1 && !StringUtil.hasFlag(indices[0], 4)) ? Config.colors[142] : ints[2];
                        byte style = bytes[0];
                        byte align = bytes[1];
                        if (cmd == 12) {
                            short s2 = shorts[0];
                            // Mark 0 reuses the anchor defined just before by command 33, opening
                            // it only if no range is open; another mark opens the anchor found by
                            // findMark when its first byte is 14 and it is not already the open
                            // one. The anchor's last byte is passed separately and the rest is the
                            // link data.
                            if (s2 == 0 && lastAnchorData != null) {
                                if (h == 0) {
                                    byte[] var55 = new byte[lastAnchorData.length - 1];
                                    System.arraycopy(lastAnchorData, 0, var55, 0, var55.length);
                                    int var56 = lastAnchorData[lastAnchorData.length - 1] & 255;
                                    this.context.openLink(null, var55, var56);
                                    if (this.hasAnchor) {
                                        this.context.imageData = this.context.getLastNode();
                                        this.context.imageNode = this.context.currentNode;
                                    }
                                    h = 1;
                                }
                            } else {
                                byte[] lastAchorData2 = (byte[]) findMark(s2);
                                if (lastAchorData2 != null && lastAchorData2[0] == 14 && lastStyleIdent != s2) {
                                    lastStyleIdent = s2;
                                    this.context.closeNodeRange();
                                    byte[] var55 = new byte[lastAchorData2.length - 1];
                                    System.arraycopy(lastAchorData2, 0, var55, 0, var55.length);
                                    int var56 = lastAchorData2[lastAchorData2.length - 1] & 255;
                                    this.context.openLink(null, var55, var56);
                                    if (this.hasAnchor) {
                                        this.context.imageData = this.context.getLastNode();
                                        this.context.imageNode = this.context.currentNode;
                                    }
                                    h = 1;
                                }
                            }
                        }
                        byte align2 = StringUtil.toFont(style, align & 1);
                        // A zero width, or flags bit 4, measures the text in the chosen font; a
                        // zero height takes the font height.
                        if (w2 == 0 || StringUtil.hasFlag(this.flags, 4)) {
                            String str2 = byte0Null ? str : StringUtil.fromUtf8(byteArray1);
                            w2 = StringUtil.textWidth(align2, str2);
                        }
                        if (h2 == 0) {
                            h2 = StringUtil.fontHeight(align2);
                        }
                        // Align bit 16 centres and bit 32 right-aligns; bit 1 is passed to toFont
                        // with the style.
                        if ((align & 16) != 0) {
                            this.context.alignCenter();
                        } else if ((align & 32) != 0) {
                            this.context.alignRight();
                        }
                        // Empty text adds nothing and sets no bounds, though alignment has already
                        // been applied.
                        if ((byteArray1 != null && byteArray1.length > 0) || !StringUtil.isEmpty(str)) {
                            Style styleClass = new Style();
                            styleClass.set(4, textColor, (byte) 17);
                            styleClass.set(7, align2, (byte) 19);
                            this.context.addStyle(styleClass);
                            if (byteArray1 != null && byteArray1.length > 0) {
                                this.context.appendText(byteArray1);
                            } else {
                                this.context.addText(str);
                            }
                            this.context.setBounds(x2, y2, w2, h2);
                        }
                        break;
                    }
                    case 2: {
                        int x3 = ints[0] >>> 20;
                        int y3 = ints[0] & 1048575;
                        int w3 = ints[1] >>> 20;
                        int h3 = ints[1] & 1048575;
                        short idx = shorts[0];
                        byte[] altText = byteArray[0];
                        byte[] nameText = byteArray[1];
                        int objectLoadFlag = 0;
                        int defaultMark = ints[6];
                        // Without alt text but with a name the image is loaded by name (flag 8),
                        // and page zone 27 is hidden once.
                        if ((altText == null || altText.length == 0) && nameText != null && nameText.length != 0) {
                            objectLoadFlag = 8;
                            if (!this.context.hasFlag(27)) {
                                this.context.hideZone(27);
                            }
                        }
                        short fcId = shorts[1];
                        // Mark -1 means an unlinked image: an open range is closed and flag 4
                        // added.
                        if (fcId == -1) {
                            if (h != 0) {
                                h = 0;
                                lastStyleIdent = -1;
                                this.context.closeNodeRange();
                            }
                            objectLoadFlag |= 4;
                        } else {
                            if (fcId == 0 && lastAnchorData != null) {
                                if (h == 0) {
                                    byte[] var42 = new byte[lastAnchorData.length - 1];
                                    System.arraycopy(lastAnchorData, 0, var42, 0, var42.length);
                                    int var43 = lastAnchorData[lastAnchorData.length - 1] & 255;
                                    this.context.openLink(null, var42, var43);
                                    h = 1;
                                }
                            } else {
                                byte[] lastAchorData2 = (byte[]) findMark(fcId);
                                // An anchor whose string reads "img" is reopened even when it is
                                // already the open one, so each linked image gets its own link
                                // node.
                                if (lastAchorData2 != null && lastAchorData2[0] == 14 && (lastStyleIdent != fcId || LayoutNode.readString(lastAchorData2, WebPage.emptyBytes3, 0).equals("img"))) {
                                    lastStyleIdent = fcId;
                                    this.context.closeNodeRange();
                                    byte[] var42 = new byte[lastAchorData2.length - 1];
                                    System.arraycopy(lastAchorData2, 0, var42, 0, var42.length);
                                    int var43 = lastAchorData2[lastAchorData2.length - 1] & 255;
                                    this.context.openLink(null, var42, var43);
                                    h = 1;
                                }
                            }
                            if (StringUtil.hasFlag(objectLoadFlag, 8) && this.hasAnchor) {
                                this.context.imageData = this.context.getLastNode();
                                this.context.imageNode = this.context.currentNode;
                            }
                        }
                        // ints[6] packs a default width and height the same way as positions; each
                        // is multiplied by 1000 into style properties 42 and 43.
                        if (defaultMark != 0) {
                            int w4 = defaultMark >>> 20;
                            int h4 = defaultMark & 1048575;
                            Style styleClass = new Style();
                            styleClass.set(42, w4 * 1000, (byte) 9);
                            styleClass.set(43, h4 * 1000, (byte) 9);
                            this.context.applyStyleAt(styleClass, -1);
                        }
                        byte[] resId = new byte[4];
                        StringUtil.writeInt(resId, 0, idx);
                        int bitFlag = objectLoadFlag | 2;
                        int id = this.context.addImage(resId, nameText, null, 0, 0, bitFlag);
                        this.context.setBounds(x3, y3, w3, h3);
                        // Images loaded by name skip the cache lookup; all images are registered
                        // in resourceKeys under their index so readStream can place their bytes.
                        if (!StringUtil.hasFlag(bitFlag, 8)) {
                            storeResource(ints[4], ints[5], idx, id, ints[3]);
                        }
                        this.resourceKeys.put(Integer.toString(idx), new Object[]{new int[]{id}, altText});
                        break;
                    }
                    case 3: {
                        int x4 = ints[0] >>> 20;
                        int y4 = ints[0] & 1048575;
                        int w5 = ints[1] >>> 20;
                        int h5 = ints[1] & 1048575;
                        // A background colour is applied only when ints[2] was sent; zero-sized
                        // boxes are dropped.
                        int bgColor = StringUtil.hasFlag(indices[0], 4) ? ints[2] : -1;
                        if (w5 > 0 && h5 > 0) {
                            if (bgColor == -1) {
                                this.context.addBox();
                            } else {
                                Style bgStyle = new Style();
                                bgStyle.set(0, bgColor, (byte) 17);
                                this.context.addStyle(bgStyle);
                                this.context.addBox();
                            }
                            this.context.setBounds(x4, y4, w5, h5);
                        }
                        break;
                    }
                    case 4: {
                        int x5 = ints[0] >>> 20;
                        int y5 = ints[0] & 1048575;
                        int w6 = ints[1] >>> 20;
                        int h6 = ints[1] & 1048575;
                        byte splitter = bytes[0];
                        // The name key is the decimal text of shorts[0], and the form index comes
                        // from the Integer findMark returns for shorts[1], or 0.
                        byte[] key = String.valueOf(shorts[0]).getBytes();
                        byte[] var18 = byteArray[0];
                        byte[] var17 = byteArray[1];
                        byte fl_ax3 = bytes[1];
                        short ordering = shorts[1];
                        boolean double_disabled = (fl_ax3 & 1) != 0;
                        boolean single_disabled = (fl_ax3 & 2) != 0;
                        fl_ax3 = bytes[2];
                        boolean double_checked = (fl_ax3 & 1) != 0;
                        boolean single_checked = (fl_ax3 & 2) != 0;
                        if (splitter > 0 && splitter < 10) {
                            Object labelRaw = findMark(ordering);
                            int selBasedOnZero = (labelRaw != null && labelRaw instanceof Integer) ? ((Integer) labelRaw).intValue() : 0;
                            // Kinds 1, 7 and 8 make button variant 3, kind 2 variant 2 and kinds
                            // 3, 6 and 9 variant 1; 4 is a checkbox and 5 a radio; kinds outside 1
                            // to 9 add nothing.
                            switch (splitter) {
                                case 1:
                                case 7:
                                case 8:
                                    this.context.addButton(selBasedOnZero, var18, key, var17, w6, h6, 3, single_disabled, double_checked, single_checked);
                                    break;
                                case 2:
                                    this.context.addButton(selBasedOnZero, var18, key, var17, w6, h6, 2, single_disabled, double_checked, single_checked);
                                    break;
                                case 3:
                                case 6:
                                case 9:
                                    this.context.addButton(selBasedOnZero, var18, key, var17, w6, h6, 1, single_disabled, double_checked, single_checked);
                                    break;
                                case 4:
                                    this.context.addCheckbox(selBasedOnZero, var18, key, var17, w6, h6, double_disabled, single_disabled, double_checked, single_checked);
                                    break;
                                case 5:
                                    this.context.addRadio(selBasedOnZero, var18, key, var17, w6, h6, double_disabled, single_disabled, double_checked, single_checked);
                                    break;
                                default:
                                    break;
                            }
                            this.context.setBounds(x5, y5, w6, h6);
                        }
                        break;
                    }
                    case 5: {
                        int x6 = ints[0] >>> 20;
                        int y6 = ints[0] & 1048575;
                        int w7 = ints[1] >>> 20;
                        int h7 = ints[1] & 1048575;
                        byte splitter = bytes[0];
                        byte[] key = String.valueOf(shorts[0]).getBytes();
                        byte[] var18 = byteArray[0];
                        byte[] var17 = byteArray[1];
                        short ordering = shorts[1];
                        short groupSign = shorts[2];
                        byte fl_ax3 = bytes[1];
                        boolean double_disabled = (fl_ax3 & 1) != 0;
                        boolean single_disabled = (fl_ax3 & 2) != 0;
                        fl_ax3 = bytes[2];
                        boolean double_checked = (fl_ax3 & 1) != 0;
                        boolean single_checked = (fl_ax3 & 2) != 0;
                        if (splitter > 0 && splitter < 4) {
                            Object labelRaw = findMark(ordering);
                            int selBasedOnZero = (labelRaw != null && labelRaw instanceof Integer) ? ((Integer) labelRaw).intValue() : 0;
                            switch (splitter) {
                                case 1:
                                case 2: {
                                    // Kinds 1 and 2 are one-line fields, kind 2 passing mode 3; a
                                    // value recorded for the pending mode and field name is filled
                                    // in. Except for kind 2 the node is keyed as mode:hash:form,
                                    // for example "m:123:0".
                                    this.context.addTextField(selBasedOnZero, var18, key, var17, w7, h7, groupSign, 1, splitter == 2 ? 3 : 1, single_disabled, double_checked, single_checked, double_disabled);
                                    String spanned = StringUtil.fromUtf8(var18);
                                    String executed = PageNavigator.findRecord(this.context.nodeStore.pendingMode, spanned);
                                    if (StringUtil.isNotEmpty(executed)) {
                                        this.context.nodeStore.setValue(this.context.formList.size() - 1, executed.toCharArray());
                                        if (splitter != 2) {
                                            this.context.nodeStore.putKey(this.context.getLastNode(),
                                                    new StringBuffer().append(this.context.nodeStore.pendingMode).append(":")
                                                    .append(spanned.hashCode()).append(":").append(selBasedOnZero).toString());
                                        }
                                    }
                                    break;
                                }
                                case 3:
                                    // Kind 3 passes field mode 2, and splitter is 3 here, so the
                                    // next argument is always 1.
                                    this.context.addTextField(selBasedOnZero, var18, key, var17, w7, h7, groupSign, 2, splitter == 2 ? 3 : 1, single_disabled, double_checked, single_checked, double_disabled);
                                    break;
                                default:
                                    break;
                            }
                            this.context.setBounds(x6, y6, w7, h7);
                        }
                        break;
                    }
                    case 6: {
                        int x7 = ints[0] >>> 20;
                        int y7 = ints[0] & 1048575;
                        int w8 = ints[1] >>> 20;
                        int h8 = ints[1] & 1048575;
                        byte[] key = String.valueOf(shorts[0]).getBytes();
                        byte[] var18 = byteArray[0];
                        byte[] var13 = byteArray[3];
                        byte[] var17 = byteArray[1];
                        short ordering = shorts[1];
                        boolean camera = byteArray[2] != null && "cameraModel".equals(StringUtil.fromUtf8(byteArray[2]));
                        // The two label buffers are passed only when both are non-empty.
                        boolean hasMarks = var13 != null && var13.length > 0 && var17 != null && var17.length > 0;
                        Object labelRaw = findMark(ordering);
                        int selBasedOnZero = (labelRaw != null && labelRaw instanceof Integer) ? ((Integer) labelRaw).intValue() : 0;
                        byte[] altLabel = byteArray[4];
                        int defIdx = StringUtil.hasFlag(indices[0], 4) ? ints[2] : -1;
                        int bi2 = 0;
                        int bitFlag;
                        // Camera devices with a camera model get 16. Otherwise the value is 8, 24
                        // with a camera, and 32 is added when bytes[0] is 0; bi2 is 1 whenever the
                        // result is not plain 8. Example: no camera and bytes[0] 0 give 40 with
                        // bi2 1.
                        if (DeviceInfo.hasCamera() && camera) {
                            bitFlag = 16;
                        } else {
                            bitFlag = 8;
                            if (DeviceInfo.hasCamera()) {
                                bitFlag = 24;
                            }
                            if (bytes[0] == 0) {
                                bitFlag |= 32;
                            }
                            if (bitFlag != 8) {
                                bi2 = 1;
                            }
                        }
                        this.context.addFileField(selBasedOnZero, var18, key, hasMarks ? var17 : null, var13, altLabel, defIdx, w8, h8, bi2, bitFlag);
                        this.context.setBounds(x7, y7, w8, h8);
                        break;
                    }
                    case 7: {
                        int x8 = ints[0] >>> 20;
                        int y8 = ints[0] & 1048575;
                        int w9 = ints[1] >>> 20;
                        int h9 = ints[1] & 1048575;
                        byte[] key = String.valueOf(shorts[0]).getBytes();
                        boolean potential = bytes[0] == 1;
                        byte fl_ax3 = bytes[1];
                        boolean hasBytes1 = (fl_ax3 & 1) != 0;
                        boolean printable = (fl_ax3 & 2) != 0;
                        byte[] var45 = byteArray[0];
                        Object markRaw = findMark(shorts[2]);
                        int markBasedOnZero = (markRaw != null && markRaw instanceof Integer) ? ((Integer) markRaw).intValue() : 0;
                        // A new select closes the previous one; resoureSize keeps its form index
                        // for the option commands that follow.
                        if (lastAnchor != 0) {
                            this.context.endSelect(resoureSize);
                        }
                        resoureSize = markBasedOnZero;
                        this.context.beginSelect(markBasedOnZero, var45, key, w9, h9, hasBytes1, printable, potential);
                        lastAnchor = 1;
                        this.context.setBounds(x8, y8, w9, h9);
                        break;
                    }
                    case 13: {
                        int x9 = ints[0] >>> 20;
                        int y9 = ints[0] & 1048575;
                        int w10 = ints[1] >>> 20;
                        int h10 = ints[1] & 1048575;
                        byte p1 = bytes[0];
                        byte p2 = bytes[1];
                        short bitMask = shorts[0];
                        byte[] strPtr = byteArray[0];
                        this.context.addMarker(bitMask, p1, p2, strPtr);
                        this.context.setBounds(x9, y9, w10, h10);
                        break;
                    }
                    case 14: {
                        int x10 = ints[0] >>> 20;
                        int y10 = ints[0] & 1048575;
                        int w11 = ints[1] >>> 20;
                        int h11 = ints[1] & 1048575;
                        short bitMask = shorts[0];
                        byte p2 = bytes[1];
                        // A new fold ends the previous one, so folds never nest.
                        if (w != 0) {
                            this.context.endFold();
                        }
                        w = 1;
                        this.context.beginFold(bitMask, p2 & 1);
                        this.context.setRegion(x10, y10, w11, h11);
                        break;
                    }
                    case 32: {
                        int x11 = ints[0] >>> 20;
                        int y11 = ints[0] & 1048575;
                        int iv35 = ints[2];
                        // Page header: view size from ints[0], scroll target from ints[3] kept
                        // until command 112, and ints[2] as selected index only when sent.
                        this.context.setViewSize(x11, y11);
                        if (this.context.needsReset()) {
                            this.context.reset();
                        }
                        x = ints[3] >>> 20;
                        y = ints[3] & 1048575;
                        if (StringUtil.hasFlag(indices[0], 4)) {
                            this.context.selectedIndex = (byte) iv35;
                        }
                        this.context.popNodeAgain();
                        this.context.setRegion(0, 0, x11, y11);
                        break;
                    }
                    case 33: {
                        byte[] userUrl = byteArray[0];
                        short startNode = shorts[0];
                        Object markRaw = findMark(shorts[1]);
                        int bookRef2 = (markRaw != null && markRaw instanceof Integer) ? ((Integer) markRaw).intValue() : 0;
                        // A non-zero form reference replaces the url with "wml:anchor".
                        if (bookRef2 != 0) {
                            userUrl = StringUtil.toUtf8("wml:anchor");
                        }
                        byte[] payBytes = byteArray[2];
                        // hasAnchor compares the raw url with the request's anchor name, length
                        // first, before resolution against the base url.
                        this.hasAnchor = userUrl != null && userUrl.length == this.request.anchorLength && StringUtil.equalBytes(this.request.anchorName, userUrl);
                        byte[] url = StringUtil.resolveUrlBytes(this.context.baseUrl, userUrl);
                        lastAnchorData = this.context.createAnchor(url, payBytes, bookRef2);
                        // Anchors with mark 0 are not listed; commands use mark 0 to refer to the
                        // most recent anchor instead.
                        if (startNode != 0) {
                            anchorEntries.addElement(new Object[]{new Integer(startNode), lastAnchorData});
                        }
                        break;
                    }
                    case 34:
                        loadFromBytes(byteArray[0], byteArray[1]);
                        break;
                    case 35: {
                        short bKey = shorts[0];
                        byte[] dLink = byteArray[0];
                        byte uiKey = bytes[0];
                        byte sValue = bytes[1];
                        byte[] sKey = byteArray[1];
                        if (dLink != null) {
                            dLink = StringUtil.resolveUrlBytes(this.context.baseUrl, dLink);
                        }
                        int screenId = this.context.addAction(dLink, uiKey, sValue, sKey, null);
                        // Maps the key to the new action's screen id; findMark then returns an
                        // Integer, which form commands use as their form index.
                        anchorEntries.addElement(new Integer[]{new Integer(bKey), new Integer(screenId)});
                        break;
                    }
                    case 36: {
                        byte[] linkValue = byteArray[0];
                        byte[] nickName = byteArray[1];
                        short selectOrder = shorts[0];
                        byte[] key = String.valueOf(shorts[0]).getBytes();
                        Object markRaw = findMark(selectOrder);
                        int markBasedOnZero = (markRaw != null && markRaw instanceof Integer) ? ((Integer) markRaw).intValue() : 0;
                        this.context.addHidden(markBasedOnZero, linkValue, nickName);
                        break;
                    }
                    case 37: {
                        byte clribt = bytes[0];
                        byte[] clrSlt = byteArray[0];
                        byte[] clrSlt2 = byteArray[1];
                        // Options attach to the open select through resoureSize; bytes[0] equal to
                        // 1 marks the option as selected.
                        this.context.addOption(resoureSize, clrSlt, clrSlt2, null, clribt == 1);
                        break;
                    }
                    case 39:
                        this.context.setTitleBytes(byteArray[0]);
                        break;
                    case 40: {
                        byte[] goText = byteArray[0];
                        int g_x1 = ints[0] >>> 20;
                        int g_y1 = ints[0] & 1048575;
                        String goTargetString = StringUtil.fromUtf8(goText);
                        this.context.addGo(goTargetString);
                        this.context.setBounds(g_x1, g_y1, 0, 0);
                        break;
                    }
                    case 112:
                        // end of document
                        if (w != 0) {
                            this.context.endFold();
                        }
                        this.context.popNode();
                        this.context.setLayoutHeight(this.context.layoutHeight);
                        // The scroll target from command 32 is applied only when positive; its
                        // initial -1 means none was sent.
                        if (x > 0 || y > 0) {
                            this.context.scrollTo(x, y);
                        }
                        break commands;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Reached on any Throwable, including running out of input before command 112, so the
            // page is still marked done and the request finished.
            this.context.stateFlags |= 1;
            if (this.request != null) {
                this.request.finish();
            }
            return;
        }
        this.context.stateFlags |= 1;
        if (this.request != null) {
            this.request.finish();
        }
    }

    /**
     * Clears all argument arrays, then reads a command byte, an unsigned short payload length and
     * typed arguments until the length runs out or type -1 appears. presence masks go to
     * parasPresent: 0 ints, 1 shorts, 2 bytes, 3 booleans, 4 buffers. Example: type 62 followed by
     * four bytes sets ints[2] and bit 4 of slot 0.
     */
    private static byte readCommandHeader(DataInputStream input, byte[][] bufferArgs, int[] intArgs, byte[] byteArgs, boolean[] boolArgs, short[] shortArgs, byte[] parasPresent) throws IOException {
        for (int i = 0; i < parasPresent.length; i++) {
            parasPresent[i] = 0;
        }
        for (int i2 = 0; i2 < bufferArgs.length; i2++) {
            bufferArgs[i2] = null;
        }
        for (int i3 = 0; i3 < intArgs.length; i3++) {
            intArgs[i3] = 0;
        }
        for (int i4 = 0; i4 < byteArgs.length; i4++) {
            byteArgs[i4] = 0;
        }
        for (int i5 = 0; i5 < boolArgs.length; i5++) {
            boolArgs[i5] = false;
        }
        for (int i6 = 0; i6 < shortArgs.length; i6++) {
            shortArgs[i6] = 0;
        }
        byte byteRead = input.readByte();
        int dataLength = input.readUnsignedShort();
        // each argument starts with a type byte whose range selects the kind and index
        while (dataLength > 0) {
            byte argType = input.readByte();
            dataLength--;
            if (argType == -1) {
                break;
            }
            // Type bytes are signed: 100-127 are shorts, 80-99 length-prefixed buffers counted as
            // length plus 2, 60-79 ints, 40-59 flags with no payload, 20-39 bytes, 0-19 character
            // arrays that are read and dropped. Other negatives consume only the type byte.
            if (argType >= 100) {
                byte inx = (byte) (argType - 100);
                short val = input.readShort();
                dataLength -= 2;
                if (inx >= 0 && inx < shortArgs.length) {
                    shortArgs[inx] = val;
                    parasPresent[1] = (byte) (parasPresent[1] | (1 << inx));
                }
            } else if (argType >= 80) {
                byte inx2 = (byte) (argType - 80);
                byte[] val2 = StringUtil.readBytes((DataInput) input);
                dataLength -= val2.length + 2;
                if (inx2 >= 0 && inx2 < bufferArgs.length) {
                    bufferArgs[inx2] = val2;
                    parasPresent[4] = (byte) (parasPresent[4] | (1 << inx2));
                }
            } else if (argType >= 60) {
                byte inx3 = (byte) (argType - 60);
                int val3 = input.readInt();
                dataLength -= 4;
                if (inx3 >= 0 && inx3 < intArgs.length) {
                    intArgs[inx3] = val3;
                    parasPresent[0] = (byte) (parasPresent[0] | (1 << inx3));
                }
            } else if (argType >= 40) {
                byte inx4 = (byte) (argType - 40);
                if (inx4 >= 0 && inx4 < boolArgs.length) {
                    boolArgs[inx4] = true;
                    parasPresent[3] = (byte) (parasPresent[3] | (1 << inx4));
                }
            } else if (argType >= 20) {
                byte inx5 = (byte) (argType - 20);
                byte val4 = input.readByte();
                dataLength--;
                if (inx5 >= 0 && inx5 < byteArgs.length) {
                    byteArgs[inx5] = val4;
                    parasPresent[2] = (byte) (parasPresent[2] | (1 << inx5));
                }
            } else if (argType >= 0) {
                int charCount = input.readInt();
                dataLength -= 4;
                // A character count larger than a quarter of the remaining payload is rejected
                // before allocating.
                if (charCount < 0 || charCount > dataLength / 4) {
                    throw new IOException();
                }
                int[] charCodes = new int[charCount];
                for (int i7 = 0; i7 < charCodes.length; i7++) {
                    charCodes[i7] = input.readInt();
                    dataLength -= 4;
                }
            }
        }
        return byteRead;
    }

    /**
     * Builds a cache key with cRc in the high 32 bits and zoneId in the low 32, and needs both
     * non-zero; cRc 2 and zoneId 5 give 8589934597. A positive ttl records the key for readStream
     * to save when the bytes arrive; otherwise cached bytes from Strings.lookup are placed at
     * once, the lookup is released in every case.
     */
    private final void storeResource(int zoneId, int cRc, int nodeKey, int anchorKey, int defaultIndex) {
        Long ttlKeys = null;
        try {
            if (zoneId != 0 && cRc != 0) {
                ttlKeys = new Long((((long) cRc) << 32) | (((long) zoneId) & 0xffffffffL));
            }
            if (ttlKeys != null) {
                Object[] pairs = Strings.lookup(ttlKeys);
                long ttl = defaultIndex;
                if (ttl > 0L) {
                    this.expiryTimes.put(Integer.toString(nodeKey), new long[]{ttlKeys, ttl});
                } else if (pairs != null) {
                    // Bits 8 to 15 of the cached descriptor equal to 1 mean a still resource; any
                    // other value is treated as an animation.
                    if (((((long[]) pairs[1])[1] >> 8) & 0xffL) == 1L) {
                        this.context.nodeStore.setResource(anchorKey, (byte[]) pairs[0]);
                    } else {
                        this.context.nodeStore.setAnimation(anchorKey, (byte[]) pairs[0]);
                    }
                }
            }
        } catch (Throwable th) {
            return;
        } finally {
            Strings.release(ttlKeys);
        }
    }

    /**
     * Searches newest first, so a repeated mark returns the value added last; mark -1, no list or
     * no match give null.
     */
    private static Object findMark(int mark) {
        if (mark != -1 && anchorEntries != null) {
            int count = anchorEntries.size();
            if (count == 0) {
                return null;
            }
            for (int i = count - 1; i >= 0; i--) {
                Object[] pairs = (Object[]) anchorEntries.elementAt(i);
                if (((Integer) pairs[0]).intValue() == mark) {
                    return pairs[1];
                }
            }
            return null;
        }
        return null;
    }
}
