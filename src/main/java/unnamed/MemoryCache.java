package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The decoded-image cache, keyed by StringUtil.makeKey keys, oldest use first, plus two slots that hold
 * the pages whose memory must not be released (slot 1: the page in view, slot 2: a second one).
 */
public final class MemoryCache {

    private static MemoryCache instance;

    /** At most this many images are kept; beyond it the least recently used one goes. */
    private static final int MAX_IMAGES = 64;

    private static final Hashtable images = new Hashtable();
    /** Keys in order of use, least recent first. */
    private static final Vector order = new Vector();
    /**
     * Slot 0 is never used: put(int, Object) takes only 1 and 2.
     */
    private static final Object[] slots = new Object[3];

    private MemoryCache() {
    }

    public static synchronized MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    /** The cached image for key, or null. */
    public static synchronized Image get(Object key) {
        if (key == null) {
            return null;
        }
        Image img = (Image) images.get(key);
        if (img != null) {
            order.removeElement(key);
            // Moving the key to the end marks it most recently used.
            order.addElement(key);
        }
        return img;
    }

    public static synchronized void put(Object key, Image image) {
        if (key == null) {
            return;
        }
        // Removed first so that a key put again appears once in the order list.
        order.removeElement(key);
        if (image == null) {
            // A null image drops the key's entry.
            images.remove(key);
            return;
        }
        images.put(key, image);
        order.addElement(key);
        while (order.size() > MAX_IMAGES) {
            // Evicts from the front, the least recent, until 64 remain.
            images.remove(order.elementAt(0));
            order.removeElementAt(0);
        }
    }

    /** Holds value (a page, or null to let go) in slot 1 or 2. */
    public static synchronized void put(int slot, Object value) {
        if (slot > 0 && slot < slots.length) {
            slots[slot] = value;
        }
    }

    /** Drops the keys whose image was removed meanwhile, so the order list matches the table. */
    public static synchronized void sync() {
        for (int i = order.size() - 1; i >= 0; i--) {
            if (!images.containsKey(order.elementAt(i))) {
                order.removeElementAt(i);
            }
        }
    }

    /**
     * Frees memory for page (null: for no page in particular). Level 1, the routine trim on a change of page
     * or tab, keeps the most recently used half of the cache's room, so a page seen again finds its images;
     * level 2 and above keep only the few most recently used; slot pages other than page are let go at level 2.
     */
    public static synchronized void release(int level, WebPage page) {
        // Example: 50 images at level 1 keep the 32 newest and drop 18; at level 2, 4 are kept.
        int keep = level <= 1 ? Math.min(order.size(), MAX_IMAGES / 2) : Math.min(order.size(), 4);
        while (order.size() > keep) {
            images.remove(order.elementAt(0));
            order.removeElementAt(0);
        }
        if (level >= 2) {
            for (int i = 1; i < slots.length; i++) {
                // With page null, every slot is cleared.
                if (slots[i] != page) {
                    slots[i] = null;
                }
            }
        }
        // Collection is asked for only after the references above are gone.
        System.gc();
    }
}
