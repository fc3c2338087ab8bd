package unnamed;

/** UI texts and icons by number, the language and colour-scheme tables, and the cache of page resources. */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The whole class is static. Texts, icons and cached resources live for the run, and clearCache
 * and reset are the only ways to drop them.
 */
public final class Strings {

    /** Folder of the text tables: one file per language code, one text per line, line n = text n. */
    private static final String TEXT_PATH = "/lang/";
    /** The language every other one falls back to. */
    public static final String DEFAULT_LANGUAGE = "en-US";
    /** The language table: three lines per language: code, name, direction ("rtl" or "ltr"). */
    private static final String LANGUAGES_PATH = "/lang/languages.txt";

    /** Number of colour schemes (see Config.setPalette). */
    private static final int SCHEME_COUNT = 5;

    /** Record store of the resource cache: one record per cached resource. */
    private static final String CACHE_STORE = "rescache";
    /** Largest resource kept in the cache. */
    private static final int MAX_CACHED = 16384;
    /** Most resources kept in the cache. */
    private static final int MAX_ENTRIES = 64;

    private static String[] texts;
    /**
     * The English table, read once. texts may be this same array, so load copies before writing
     * and the fallback never changes.
     */
    private static String[] fallback;
    /**
     * Null until a language is loaded. get and load then load with null, which picks
     * DEFAULT_LANGUAGE.
     */
    private static String current;
    private static String[] languageTable;

    /** Icons made so far, by number. */
    private static final Hashtable icons = new Hashtable();

    /** Cached resources read in this run: key (Long) to {byte[] data, long[] {expiry, type << 8}}. */
    private static final Hashtable cache = new Hashtable();
    /** Keys of looked-up resources still in use. */
    private static final Vector inUse = new Vector();

    private Strings() {
    }

    // ---------------------------------------------------------------- texts

    /** The text of the given number in the current language, or "" when there is none. */
    public static String get(int id) {
        if (texts == null) {
            // Lazy first load. If no table can be read, texts stays null and every call tries
            // again.
            loadLanguage(current);
        }
        // An id past the end, or a null entry, falls through to English. It then falls through to
        // "", never to null.
        if (texts != null && id >= 0 && id < texts.length && texts[id] != null) {
            return texts[id];
        }
        if (fallback != null && id >= 0 && id < fallback.length && fallback[id] != null) {
            return fallback[id];
        }
        return "";
    }

    /** Same as get: the text of the given number. */
    public static String text(int id) {
        return get(id);
    }

    /** Loads the text table of a language; a language without a table falls back to English. */
    public static void loadLanguage(String code) {
        // If the English file is missing, fallback stays null and is read again on the next call.
        if (fallback == null) {
            fallback = readTable(DEFAULT_LANGUAGE);
        }
        String[] table = null;
        if (code != null && code.length() > 0) {
            table = readTable(code);
            if (table == null) {
                // "en-us" finds "en-US", "ar-sa" finds "ar"
                String[] langs = getLanguages();
                // Steps over the code entries only (every third line), and stops at the first
                // listed code whose table loads. The table's order decides between several
                // matches.
                for (int i = 0; langs != null && table == null && i < langs.length; i += 3) {
                    String c = langs[i];
                    if (c.equalsIgnoreCase(code) || code.toLowerCase().startsWith(c.toLowerCase())) {
                        table = readTable(c);
                        if (table != null) {
                            // The table's own spelling becomes the current code, so
                            // AppContext.locale gets it in that form.
                            code = c;
                        }
                    }
                }
            }
        }
        if (table == null) {
            table = fallback;
            // A non-empty code is kept even when its texts fall back to English.
            if (code == null || code.length() == 0) {
                code = DEFAULT_LANGUAGE;
            }
        }
        texts = table;
        current = code;
        // code is never null here: it is non-empty or DEFAULT_LANGUAGE.
        AppContext.locale = code.toLowerCase();
    }

    /** Switches the texts to another language (the rest of the UI follows after a restart). */
    public static void setLanguage(String code) {
        loadLanguage(code);
    }

    /**
     * Replaces texts with the ones in data: lines "number=text" (the texts the gateway sends
     * with the start page); other lines are skipped.
     */
    public static void load(String data) {
        if (data == null) {
            return;
        }
        if (texts == null) {
            loadLanguage(current);
        }
        Vector lines = splitLines(data);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // Skips lines with no '=' and lines whose number is empty. The text is everything
            // after the first '=', so it may hold more '='.
            if (eq <= 0) {
                continue;
            }
            try {
                int id = Integer.parseInt(line.substring(0, eq).trim());
                // Caps growth of the table at 4097 entries.
                if (id < 0 || id > 4096) {
                    continue;
                }
                // Copy-on-write, so a server text never lands in the English fallback. For
                // example, a length of 120 and id 200 give 201 entries, and the gaps stay null and
                // fall back.
                if (texts == fallback || id >= texts.length) {
                    String[] copy = new String[Math.max(texts.length, id + 1)];
                    System.arraycopy(texts, 0, copy, 0, texts.length);
                    texts = copy;
                }
                texts[id] = unescape(line.substring(eq + 1));
            } catch (NumberFormatException e) {
            }
        }
    }

    /** The language table: code, name and direction of each language, three entries each. */
    public static String[] getLanguages() {
        // Kept only after a read succeeds. A missing file returns null and is read again next
        // time.
        if (languageTable == null) {
            byte[] data = readResource(LANGUAGES_PATH);
            if (data == null) {
                return null;
            }
            Vector lines = splitLines(utf8(data));
            // An unfinished last group is dropped: 10 lines give 9 entries.
            int n = lines.size() / 3 * 3;
            String[] table = new String[n];
            for (int i = 0; i < n; i++) {
                table[i] = ((String) lines.elementAt(i)).trim();
            }
            languageTable = table;
        }
        return languageTable;
    }

    private static String[] readTable(String code) {
        byte[] data = readResource(TEXT_PATH + code + ".txt");
        if (data == null) {
            return null;
        }
        Vector lines = splitLines(utf8(data));
        // One entry per line, empty lines included, so the numbering holds.
        String[] table = new String[lines.size()];
        for (int i = 0; i < table.length; i++) {
            table[i] = unescape((String) lines.elementAt(i));
        }
        return table;
    }

    private static byte[] readResource(String path) {
        InputStream in = null;
        try {
            in = Strings.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static String utf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Platform default encoding, used only if UTF-8 is not supported.
            return new String(data);
        }
    }

    private static Vector splitLines(String s) {
        Vector v = new Vector();
        int start = 0;
        int len = s.length();
        // Skips a leading byte-order mark, so the first code or text does not start with it.
        if (len > 0 && s.charAt(0) == '\uFEFF') {
            start = 1;
        }
        for (int i = start; i < len; i++) {
            if (s.charAt(i) == '\n') {
                // Strips the '\r' of CRLF endings. A lone '\r' is not a line break.
                int end = i > start && s.charAt(i - 1) == '\r' ? i - 1 : i;
                v.addElement(s.substring(start, end));
                start = i + 1;
            }
        }
        // A final line without a newline is kept. A trailing newline adds no empty entry.
        if (start < len) {
            v.addElement(s.substring(start));
        }
        return v;
    }

    /** Turns the escapes of the text table ("\n" for a line break, "\\" for a backslash) into characters. */
    private static String unescape(String s) {
        // No backslash: the same string comes back as it is.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the end is kept. "\t" becomes a tab, and any other escaped
            // character stands for itself: "\=" gives "=".
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- colour schemes

    /** Number of colour schemes. */
    public static int count() {
        return SCHEME_COUNT;
    }

    /** Finds colour scheme i: its index (also made the palette to build), or -1 when there is none. */
    public static int indexOf(int i) {
        if (i < 0 || i >= SCHEME_COUNT) {
            return -1;
        }
        // Side effect: the scheme found becomes the palette to build.
        Config.paletteId = i;
        return i;
    }

    // ---------------------------------------------------------------- icons

    /** The icon of the given number: a blank (transparent) placeholder of the icon's size. */
    public static Image getImage(int id) {
        if (id < 0) {
            return null;
        }
        Integer key = new Integer(id);
        // One Image per id, shared by every caller until clearCache empties the table.
        Image img = (Image) icons.get(key);
        if (img == null) {
            int w = 16;
            int h = 16;
            switch (id) {
                case 11:
                case 37:
                    // tiles of the bars, repeated across
                    w = 8;
                    h = 24;
                    break;
                case 39:
                case 40:
                case 41:
                    // left, middle and right piece of a tab
                    w = 8;
                    h = 24;
                    break;
                case 59:
                case 61:
                    // the two halves of a switch
                    w = 40;
                    h = 20;
                    break;
                case 53:
                    // the grab handle of the text selection
                    w = 12;
                    h = 20;
                    break;
                case 78:
                case 82:
                case 87:
                case 101:
                    // on-screen soft key and scroll button arrows
                    w = 20;
                    h = 20;
                    break;
                default:
                    break;
            }
            // Pixels of 0 with alpha processing on are fully transparent.
            img = Image.createRGBImage(new int[w * h], w, h, true);
            icons.put(key, img);
        }
        return img;
    }

    public static Image icon(int id) {
        return getImage(id);
    }

    public static Image image(int id) {
        return getImage(id);
    }

    public static Image getIcon(int id) {
        return getImage(id);
    }

    /** The image resource of the given name ("ext:li:" addresses), or null when there is none. */
    public static Image loadIcon(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            // Numeric names go to the numbered icons. A negative number gives null.
            return getImage(Integer.parseInt(name));
        } catch (NumberFormatException e) {
        }
        try {
            // createImage needs an absolute resource path, so a leading '/' is added.
            return Image.createImage(name.startsWith("/") ? name : "/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- resource cache

    /** A resource of this media type and size is kept in the cache (images, 1, and composite images, 6). */
    public static boolean isCacheable(int mediaType, byte[] data) {
        // Besides type and size (1 to MAX_CACHED bytes), caching must be switched on and private
        // browsing off.
        return (mediaType == 1 || mediaType == 6) && data != null && data.length > 0 && data.length <= MAX_CACHED
                && Config.cacheMode == 1 && Config.privateBrowsing != 1;
    }

    /** Keeps a resource for ttl milliseconds under key; baseUrl is the site it came from. */
    public static void save(int mediaType, Long key, byte[] data, long ttl, String baseUrl) {
        if (key == null || data == null) {
            return;
        }
        // A ttl of 0 or less gives an entry that lookup already treats as expired.
        long expiry = System.currentTimeMillis() + ttl;
        // Only the low 8 bits of the type are kept, shifted: type 6 gives 1536.
        long[] policy = new long[]{expiry, ((long) (mediaType & 255)) << 8};
        // The memory copy goes in first, so lookup finds it even if the storage write fails.
        cache.put(key, new Object[]{data, policy});
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(CACHE_STORE, true);
            int id = findRecord(rs, key.longValue());
            // Record layout: key, expiry, type << 8 as longs, base URL as UTF, data length, data.
            // findRecord, lookup and dropExpired read the fields in this order.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeLong(key.longValue());
            out.writeLong(expiry);
            out.writeLong(policy[1]);
            out.writeUTF(baseUrl == null ? "" : baseUrl);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            byte[] rec = bos.toByteArray();
            // Leaves 1 KB of slack before writing. If nothing has expired, half of the records go.
            if (rs.getSizeAvailable() < rec.length + 1024) {
                dropExpired(rs, true);
            }
            // Record ids start at 1. An update keeps the record's id and so its place in age
            // order.
            if (id > 0) {
                rs.setRecord(id, rec, 0, rec.length);
            } else {
                // The entry limit is checked only when a record is added.
                if (rs.getNumRecords() >= MAX_ENTRIES) {
                    dropExpired(rs, true);
                }
                rs.addRecord(rec, 0, rec.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        trimMemory();
    }

    /**
     * The cached resource of key: {byte[] data, long[] {expiry, media type << 8}}, or null when it
     * is not cached or has expired. The key stays in use until release.
     */
    public static Object[] lookup(Long key) {
        if (key == null) {
            return null;
        }
        // Added even when nothing is found. Every lookup needs a matching release, and a key
        // looked up twice stays in use until it is released twice.
        inUse.addElement(key);
        long now = System.currentTimeMillis();
        Object[] found = (Object[]) cache.get(key);
        if (found == null) {
            RecordStore rs = null;
            try {
                // false: without a store, opening throws and the lookup counts as a miss.
                rs = RecordStore.openRecordStore(CACHE_STORE, false);
                int id = findRecord(rs, key.longValue());
                if (id > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                    in.readLong();
                    long expiry = in.readLong();
                    long type = in.readLong();
                    in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    found = new Object[]{data, new long[]{expiry, type}};
                    cache.put(key, found);
                }
            } catch (Exception e) {
            } finally {
                close(rs);
            }
        }
        // Expired means expiry strictly before now. The stored record stays until dropExpired.
        if (found != null && ((long[]) found[1])[0] < now) {
            cache.remove(key);
            return null;
        }
        return found;
    }

    /** Ends the use of a looked-up key; its bytes leave memory when nothing else uses them. */
    public static void release(Long key) {
        if (key == null) {
            return;
        }
        // Removes one use only. The bytes leave memory after the last one, and the stored copy
        // stays for a later lookup.
        inUse.removeElement(key);
        if (!inUse.contains(key)) {
            cache.remove(key);
        }
    }

    /** Empties the resource cache, in memory and in storage. */
    public static void clearCache() {
        cache.clear();
        inUse.removeAllElements();
        // Also drops the shared icon images, so later getImage calls make new ones.
        icons.clear();
        try {
            RecordStore.deleteRecordStore(CACHE_STORE);
        } catch (Exception e) {
        }
    }

    /** Drops the cache's memory copies and the expired resources from storage. */
    public static void reset() {
        // Stored resources that have not expired are kept, and lookup reads them back.
        cache.clear();
        inUse.removeAllElements();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(CACHE_STORE, false);
            dropExpired(rs, false);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /** The stored copy of a server-pushed parameter table, read back when its bytes were dropped. */
    public static BookmarkEntry loadEntry(String table) {
        return SidebarParamStore.readStoredTable(table);
    }

    /**
     * Linear scan over every id below the next one. Deleted ids throw and are skipped. Returns -1
     * when absent, which callers test with id > 0.
     */
    private static int findRecord(RecordStore rs, long key) {
        try {
            int n = rs.getNextRecordID();
            for (int id = 1; id < n; id++) {
                try {
                    byte[] rec = rs.getRecord(id);
                    // A record shorter than one long cannot hold a key.
                    if (rec != null && rec.length >= 8
                            && new DataInputStream(new ByteArrayInputStream(rec)).readLong() == key) {
                        return id;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /** Deletes the expired records; with all, also the oldest half when nothing has expired. */
    private static void dropExpired(RecordStore rs, boolean all) {
        try {
            long now = System.currentTimeMillis();
            int n = rs.getNextRecordID();
            int dropped = 0;
            for (int id = 1; id < n; id++) {
                try {
                    byte[] rec = rs.getRecord(id);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
                    in.readLong();
                    // The second long of a record is its expiry.
                    if (in.readLong() < now) {
                        rs.deleteRecord(id);
                        dropped++;
                    }
                } catch (Exception e) {
                }
            }
            // Nothing expired: deletes the lowest ids first, which are the records added earliest.
            // For example, 64 live records lose the 32 lowest ids. Only successful deletes count.
            if (all && dropped == 0) {
                int half = rs.getNumRecords() / 2;
                for (int id = 1; id < n && half > 0; id++) {
                    try {
                        rs.deleteRecord(id);
                        half--;
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private static void trimMemory() {
        // Above 16 entries, cuts down toward 8, never removing keys in use. Hashtable order
        // decides which ones go, and the size may stay above 8.
        if (cache.size() > 16) {
            java.util.Enumeration keys = cache.keys();
            while (keys.hasMoreElements() && cache.size() > 8) {
                Object k = keys.nextElement();
                if (!inUse.contains(k)) {
                    cache.remove(k);
                }
            }
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
