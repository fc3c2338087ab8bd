package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Background thread for loading images referenced by HTML pages.
 * Decodes images off the main thread and populates the memory cache,
 * then triggers repaints so loaded images appear on screen.
 */
public final class ImageLoader extends Thread {

    /** Queue of pending image load requests. */
    private Vector queue = new Vector();

    /** Synchronization lock for the wait/notify pattern. */
    private Object lock = new Object();

    /** Singleton instance. */
    private static ImageLoader instance = new ImageLoader();

    /**
     * Only two instances are ever created: the eager static one, and the replacement getImage
     * makes if that field is null.
     */
    private ImageLoader() {}

    /** Returns the singleton ImageLoader. */
    public static ImageLoader getInstance() {
        // This returns the instance without starting it. getImage starts the thread when it queues
        // the first request.
        return instance;
    }

    /** Main loop: waits for queued image requests and decodes them. */
    public final void run() {
        // The loop never exits. Each pass works through the whole queue and then clears it.
        while (true) {
            try {
                // Wait for work if the queue is empty
                if (this.queue == null || this.queue.size() == 0) {
                    // The thread waits only on an empty queue. wakeUp notifies only when the queue
                    // is non-empty, so requests added without a later wakeUp stay queued until one
                    // comes.
                    try {
                        Object lk = this.lock;
                        synchronized (lk) {
                            // wait needs the monitor of lk. wakeUp notifies on this same object.
                            lk.wait();
                        }
                    } catch (InterruptedException ignored) {
                        // Interrupted: go on with the queue
                    }
                }

                // Optionally release cached images of the first queued page
                if (DeviceInfo.hasCapability(262144)) {
                    try {
                        // Release is keyed to the page of the first entry. If the queue is still
                        // empty here, elementAt(0) throws and the catch absorbs it.
                        MemoryCache.release(1, (WebPage)
                                ((Object[]) this.queue.elementAt(0))[0]);
                    } catch (Throwable t) {
                        // Memory release is best-effort
                    }
                }

                // Current viewport for visibility checks
                int vpX = -1;
                int vpY = -1;
                int vpW = -1;
                int vpH = -1;
                // The repaint timer starts with the pass, so the first timed redraw comes no
                // sooner than 300 ms after the pass begins.
                long lastRepaintTime = System.currentTimeMillis();

                // The size is re-read on every iteration, so entries getImage appends during the
                // pass are processed in the same pass.
                for (int i = 0; i < this.queue.size(); i++) {
                    try {
                        Object[] entry = (Object[]) this.queue.elementAt(i);

                        // The layout matches getImage's request: page, node, cache key, {node
                        // index, link index}, requested size. Any other shape is skipped.
                        if (entry != null && entry.length == 5) {
                            // Unpack the request tuple
                            WebPage pg = (WebPage) entry[0];
                            LayoutNode node = (LayoutNode) entry[1];
                            int nodeIdx = ((int[]) entry[3])[0];
                            int imgIdx = ((int[]) entry[3])[1];
                            int[] size = (int[]) entry[4];

                            // Stop processing when the page has flag 1 set
                            if (StringUtil.hasFlag(pg.ruleFlags, 1)) {
                                // This ends the pass early. removeAllElements below still discards
                                // the unprocessed entries.
                                break;
                            }

                            // Compute the viewport rectangle (account for scaling)
                            try {
                                // If this throws, vpX..vpH keep the previous entry's values, or -1
                                // for the first entry.
                                boolean scaled = pg.isScaled();
                                vpX = scaled ? WebPage.getZeroA() : (int) pg.offsetX;
                                vpY = scaled
                                        ? pg.scrollOffset : pg.offsetY;
                                vpW = scaled
                                        ? pg.scaleX(pg.viewWidth)
                                        : (int) pg.viewWidth;
                                vpH = scaled
                                        ? pg.scaleY(pg.viewHeight)
                                        : (int) pg.viewHeight;
                            } catch (Exception ignored) {
                                // Keep previous viewport values
                            }

                            // Load the image if it is near the viewport
                            if (pg.hitsRect(node, nodeIdx, vpX, vpY, vpW, vpH, 0)) {
                                // The cache is re-checked because getImage queues a request on
                                // every miss. The same key can appear several times, and only the
                                // first occurrence decodes.
                                MemoryCache.sync();
                                if (MemoryCache.get(entry[2]) == null) {
                                    Image decoded = loadImage(pg, imgIdx, size);
                                    // loadImage never returns null, so a failed decode still
                                    // stores the placeholder and stops that key missing again.
                                    MemoryCache.put(entry[2], decoded);
                                }
                            }

                            // The revision is bumped for every well-formed entry, whether or not
                            // an image was loaded.
                            pg.revision++;

                            // Repaint periodically (every 300ms) as images arrive
                            if (System.currentTimeMillis() - lastRepaintTime >= 300L) {
                                // At most one timed redraw every 300 ms. The last item always gets
                                // one, so the final images are painted even within the interval.
                                AppContext.getInstance().invalidate(112);
                                lastRepaintTime = System.currentTimeMillis();
                            } else if (i == this.queue.size() - 1) {
                                // Always repaint after the last item
                                AppContext.getInstance().invalidate(112);
                            }
                        }
                    } catch (Throwable t) {
                        // Skip this entry and continue with the next
                    }
                }
                // This clears every request, including ones skipped by the flag-1 break or by
                // exceptions.
                this.queue.removeAllElements();
            } catch (Throwable t) {
                // Top-level guard: never let the thread die
            }
        }
    }

    /**
     * Synchronously loads and decodes an image from a WebPage's stored bytes.
     * Releases memory cache units on OutOfMemoryError and retries.
     */
    private static Image loadImage(WebPage pg, int index, int[] size) {
        // The result is never null. Every failure path ends in StringUtil.placeholder.
        Image img = null;
        try {
            img = decodeImage(pg, index, size);
        } catch (OutOfMemoryError oom) {
            // Out-of-memory failures are counted with the same counter as other decode failures.
            CardContext.addStat(CardContext.IMAGE_FAILURES, 1L, true);

            try {
                // After a release, decoding is retried once below. If the release itself throws,
                // the retry happens here and the method returns at once.
                MemoryCache.release(1, pg);
            } catch (Throwable t) {
                try {
                    img = decodeImage(pg, index, size);
                } catch (Throwable inner) {
                    // Give up -- will fall back to placeholder
                }
                return img == null ? StringUtil.placeholder : img;
            }

            try {
                img = decodeImage(pg, index, size);
            } catch (Throwable inner) {
                // Give up -- will fall back to placeholder
            }
        } catch (Throwable t) {
            // Failures other than out-of-memory are not retried.
            CardContext.addStat(CardContext.IMAGE_FAILURES, 1L, true);
        }

        if (img == null) {
            img = StringUtil.placeholder;
        }

        return img;
    }

    /**
     * Decodes a single image from the WebPage's stored byte array at {@code index}.
     * Scales the image if the requested size differs from the decoded size.
     */
    private static Image decodeImage(WebPage pg, int index, int[] size) {
        Image img = null;
        try {
            // pg.links holds raw image bytes per link index. An out-of-range index throws into the
            // outer catch and yields null.
            byte[] data = (byte[]) pg.links.elementAt(index);

            if (data != null) {
                // A decode failure nulls the slot. getImage then stops queuing this link, because
                // it requires a non-null entry.
                try {
                    img = StringUtil.createImage(data, data.length);
                    int srcW = img.getWidth();
                    int srcH = img.getHeight();
                    // The image is rescaled only when a requested dimension differs. For example,
                    // a 100x50 decode with size {50,25} is scaled; a null size keeps the decoded
                    // size.
                    if (size != null && (srcH != size[1] || srcW != size[0])) {
                        img = StringUtil.scaleImage(img, size[0], size[1]);
                    }
                } catch (Exception e) {
                    // Mark as unloadable
                    pg.links.setElementAt(null, index);
                }
            }
        } catch (Exception ignored) {
            // Return null on any error
        }

        return img;
    }

    // -------------------------------------------------------------------
    // section: visibility and cache key logic
    // -------------------------------------------------------------------

    /**
     * Builds a Hashtable of cache keys for all visible images in the page.
     * Used to identify which images need to be preserved in memory.
     */
    public static Hashtable buildKeyTable(WebPage pg) {
        // Returns null for a null page, no nodeStore, or a page with flag 1, which is the same
        // flag that stops the loader loop.
        if (pg != null && pg.nodeStore != null
                && !StringUtil.hasFlag(pg.ruleFlags, 1)) {

            Hashtable keys = new Hashtable(32);
            int nodeCount = -1;
            int prevCount = -1;
            int imgWidth = -1;
            int imgHeight = -1;

            // Calculate the viewport rectangle
            boolean scaled = pg.isScaled();
            // This matches the viewport computed in run(). Both must stay in step so the collected
            // keys cover the images the loader brings in.
            int[] viewport = new int[4];
            viewport[0] = scaled ? WebPage.getZeroA() : (int) pg.offsetX;
            viewport[1] = scaled ? pg.scrollOffset : pg.offsetY;
            viewport[2] = scaled ? pg.scaleX(pg.viewWidth) : (int) pg.viewWidth;
            viewport[3] = scaled ? pg.scaleY(pg.viewHeight) : (int) pg.viewHeight;

            // Walk the DOM tree looking for image-like elements
            LayoutNode[] walker = new LayoutNode[1];
            // walker and walkIdx are one-element holders so nextMatch can move the cursor. An
            // index of -1 is before the first child.
            walker[0] = pg.rootNode;
            int[] walkIdx = new int[1];
            walkIdx[0] = -1;
            int[] imgSize = null;

            byte[] elemBytes;
            while ((elemBytes = pg.nodeStore.findElement(
                    pg.rootNode, -2310491728513387781L,
                    viewport, walker, walkIdx, 1)) != null) {

                // prevCount holds the owner index of the matched element, or -1 when there is
                // none.
                prevCount = LayoutNode.getOwnerIndex(elemBytes);

                if (WebPage.isFormTag(elemBytes[0])) {
                    // Form-type element: size comes from the node's layout
                    nodeCount = LayoutNode.readAttrValue(elemBytes,
                            elemBytes[0] == 3 ? WebPage.emptyBytes2 : WebPage.tagAttrs, 0);
                    // Form-type elements take their size from layout measurement, not from stored
                    // image data.
                    imgWidth = walker[0].measureWidth(pg, walkIdx[0]);
                    imgHeight = walker[0].measureHeight(pg, walkIdx[0]);
                } else if (prevCount != -1) {
                    // Element with owner: check for an image link
                    nodeCount = pg.styles.getValue(prevCount, 51);

                    // -1 means no image link for this owner, and then no key is generated.
                    if (nodeCount != -1) {
                        imgSize = StringUtil.readSize(pg.nodeStore.getResourceData(nodeCount));
                        imgWidth = imgSize[0];
                        imgHeight = imgSize[1];
                        // Apply scale if needed
                        if (pg.scaleCache > 256) {
                            // scaleCache is in 1/256 units: 384 turns a width of 100 into
                            // (100*384)>>8 = 150. Values at or below 256 leave sizes unscaled.
                            imgWidth = (imgSize[0] * pg.scaleCache) >> 8;
                            imgHeight = (imgSize[1] * pg.scaleCache) >> 8;
                        }
                    }
                }

                // Advance the walker
                if (walker[0].children[walkIdx[0]] instanceof LayoutNode) {
                    // The cursor descends into a child node and restarts before its first child.
                    walker[0] = (LayoutNode) walker[0].children[walkIdx[0]];
                    walkIdx[0] = -1;
                }

                // Generate a cache key for this image
                byte[] linkBytes;
                if (nodeCount != -1 && pg.nodeStore.getResourceData(nodeCount) != null
                        && (linkBytes = pg.nodeStore.getResourceData(nodeCount)) != null) {
                    // This resolves the link index the same way getImage does, so keys built here
                    // equal the ones used for cache lookups.
                    int linkIdx = pg.isTable(nodeCount)
                            ? pg.currentTableValue(nodeCount)
                            : ((Integer) pg.tables.elementAt(nodeCount)).intValue();
                    int[] dims = buildSizes(pg, elemBytes, linkIdx, imgWidth, imgHeight);
                    // This uses the same key function as decodeFrame, so a key built here equals
                    // the key under which getImage looks up and the loader stores the image.
                    Long key = StringUtil.makeKey(linkBytes, linkIdx, dims[0], dims[1]);
                    // The Hashtable serves as a set: each key maps to itself, and duplicates
                    // collapse.
                    keys.put(key, key);
                }
            }
            return keys;
        }
        return null;
    }

    /**
     * Builds a two-element int array [width, height] for an image.
     * If the page is of type one, uses attributes 42/43 or the stored image's
     * own size (scaled for scaled pages); otherwise the supplied defaults.
     */
    public static int[] buildSizes(WebPage pg, byte[] elemBytes,
            int linkIdx,
            int defaultWidth,
            int defaultHeight) {

        int[] result;

        if (pg.isTypeOne()) {
            // Try attribute-based dimensions first
            int elemPtr = LayoutNode.getOwnerIndex(elemBytes);
            int attrWidth = 0;
            int attrHeight = 0;

            if (elemPtr != -1) {
                attrWidth = LayoutNode.lookupAttr(42, elemPtr, pg, 0);
                attrHeight = LayoutNode.lookupAttr(43, elemPtr, pg, 0);
            }

            // Both attributes must be positive. If only one is set, it is ignored and the size
            // stored in the image bytes is used instead.
            if (attrWidth > 0 && attrHeight > 0) {
                result = new int[]{attrWidth, attrHeight};
            } else {
                // Fall back to the size stored in the image data
                result = StringUtil.readSize((byte[]) pg.links.elementAt(linkIdx));
            }

            // Apply page scale if active
            if (pg.isScaled()) {
                // Results are clamped to 1 so scaling a tiny image never yields a zero dimension.
                result[0] = Math.max(pg.scaleValue(result[0]), 1);
                result[1] = Math.max(pg.scaleValue(result[1]), 1);
            }
        } else {
            // The defaults are returned as given and are not scaled here.
            result = new int[]{defaultWidth, defaultHeight};
        }
        return result;
    }

    /** Releases 1 unit of memory cache for images. */
    public static void releaseImages() {
        MemoryCache.release(1, null);
    }

    // -------------------------------------------------------------------
    // section: image retrieval and rendering integration
    // -------------------------------------------------------------------

    /**
     * Retrieves an image for rendering.
     * If the image is not in cache, queues it for background loading.
     */
    public static Image getImage(WebPage pg, LayoutNode node,
            int index, int vpState,
            int elemRef, int[] storeRef,
            boolean exactSize) {

        // Flag 1 selects the icon path. It is resolved directly and never queued.
        if (StringUtil.hasFlag(vpState, 1)) {
            // Load an icon referenced by an "ext:li:" source
            String src = StringUtil.toText(
                    (byte[]) pg.forms.elementAt(elemRef));
            if (!StringUtil.isEmpty(src) && src.startsWith("ext:li:")) {
                // For example, "ext:li:abc" passes the decoded "abc" to loadIcon.
                return Strings.loadIcon(
                        StringUtil.decode(src.substring("ext:li:".length())));
            }
            return null;
        }

        // Resolve the link index from the component reference
        int linkIdx = -1;
        Object rawRef;
        // A null tableRows entry leaves linkIdx at -1, and the method returns null.
        if ((rawRef = pg.tables.elementAt(elemRef)) != null) {
            linkIdx = pg.isTable(elemRef)
                    ? pg.currentTableValue(elemRef)
                    : ((Integer) rawRef).intValue();
        }

        // A null links slot means no data, or a decode that failed earlier. Such links are not
        // queued again.
        if (linkIdx >= 0 && linkIdx < pg.links.size()
                && pg.links.elementAt(linkIdx) != null) {

            // Compute dimensions if not already known
            if (!exactSize) {
                // When exactSize is false, storeRef supplies only the default width and height for
                // buildSizes. When it is true, it is used as is and must hold two values.
                byte[] imgBytes = WebPage.sizeOfNode(node, index);
                storeRef = buildSizes(pg, imgBytes, linkIdx,
                        storeRef[0], storeRef[1]);
            }

            // decodeFrame only builds the cache key; nothing is decoded here.
            Object cacheKey = decodeFrame(pg, linkIdx, storeRef);
            MemoryCache.sync();
            Image cached = MemoryCache.get(cacheKey);

            // Queue the image for background loading if not cached
            try {
                // On a miss the caller gets null now. The image appears on a later call, after the
                // loader fills the cache and requests a redraw.
                if (cached == null && cacheKey != null) {
                    // Copies of the request fields
                    int li = linkIdx;
                    int[] ms = storeRef;
                    Object ck = cacheKey;
                    int ni = index;
                    LayoutNode cn = node;
                    WebPage cp = pg;

                    if (ck != null) {
                        try {
                            if (instance == null) {
                                instance = new ImageLoader();
                            }
                            if (!instance.isAlive()) {
                                // A Thread can be started only once. Because run never returns,
                                // the isAlive check keeps start from being called twice.
                                instance.start();
                            }
                        } catch (Exception e) {
                            // Ignored
                        }

                        // The element order here must match the unpacking in run. Queuing does not
                        // notify; the loader resumes on the next wakeUp or during a running pass.
                        instance.queue.addElement(new Object[]{
                            cp, cn, ck,
                            new int[]{ni, li},
                            ms
                        });
                    }
                }
            } catch (Exception e) {
                // Ignored
            }

            return cached;
        }

        return null;
    }

    /**
     * Generates the cache key for an image from its stored bytes,
     * link index and requested size.
     */
    public static Object decodeFrame(WebPage pg, int linkIdx, int[] size) {
        // Throws if linkIdx is outside pg.links.
        return StringUtil.makeKey((byte[]) pg.links.elementAt(linkIdx), linkIdx, size[0], size[1]);
    }

    /** Signals the ImageLoader thread to resume processing. */
    public static void wakeUp() {
        // Notifies only when work is pending. notify must hold the same monitor the loader waits
        // on.
        if (instance != null && instance.queue != null
                && instance.queue.size() > 0) {
            Object lk = instance.lock;
            synchronized (lk) {
                instance.lock.notify();
            }
        }
    }

    /** Cache key for an image, as decodeFrame. */
    public static Object buildKey(WebPage pg, int linkIdx, int[] size) {
        return decodeFrame(pg, linkIdx, size);
    }
}
