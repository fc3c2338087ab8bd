package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/** Static helpers (strings, URLs, UTF-8, fonts by id, geometry, images, flags, streams); an instance is a parsed URL. */
public final class StringUtil {

    // ------------------------------------------------------------------ parsed URL (instance)

    /** Scheme without "://", e.g. "http"; "http" when the URL has none. */
    public String scheme;
    /** Host name without port, lower case. */
    public String host;
    /** Port number, -1 when the URL gives none. */
    public int port = -1;
    /** Path starting with '/', never null ("/" when empty). */
    public String path;
    /** Query without '?', or null. */
    public String query;
    /** Fragment without '#', or null. */
    public String fragment;

    public StringUtil(String url) {
        this(url, true);
    }

    /** Parses url; keepFragment false drops the "#..." part. */
    public StringUtil(String url, boolean keepFragment) {
        // A null address parses like "" would: scheme http, empty host, path "/".
        if (url == null) {
            url = "";
        }
        url = url.trim();
        // The fragment is cut before the query, so a '?' inside the fragment stays part of the
        // fragment.
        int hash = url.indexOf('#');
        if (hash != -1) {
            if (keepFragment) {
                fragment = url.substring(hash + 1);
            }
            url = url.substring(0, hash);
        }
        int q = url.indexOf('?');
        if (q != -1) {
            query = url.substring(q + 1);
            url = url.substring(0, q);
        }
        // "://" marks a scheme only when the text before it is a valid scheme name. A bare ':'
        // starts an opaque address unless only digits follow up to the next '/'. So "h:8080/x" is
        // host h with port 8080, unless the prefix is tel:, sms:, smsto: or mailto:, where digits
        // are the normal content.
        int sep = url.indexOf("://");
        int colon = url.indexOf(':');
        if (sep > 0 && isScheme(url.substring(0, sep))) {
            scheme = url.substring(0, sep).toLowerCase();
            url = url.substring(sep + 3);
        } else if (colon > 0 && colon != sep && isScheme(url.substring(0, colon))
                && (!isDigits(url, colon + 1) || "tel:sms:smsto:mailto:".indexOf(url.substring(0, colon + 1).toLowerCase()) != -1)) {
            // an opaque address such as "ext:startpage" or "tel:123": no host, the rest is the path
            scheme = url.substring(0, colon).toLowerCase();
            host = "";
            path = url.substring(colon + 1);
            return;
        } else {
            scheme = "http";
        }
        int slash = url.indexOf('/');
        String authority = slash == -1 ? url : url.substring(0, slash);
        path = slash == -1 ? "/" : url.substring(slash);
        // User info up to the last '@' is dropped, so host and port come from what follows it.
        int at = authority.lastIndexOf('@');
        if (at != -1) {
            authority = authority.substring(at + 1);
        }
        // The last ':' separates the port. A port that is not a number gives -1, and the host is
        // still cut before the ':'.
        int portAt = authority.lastIndexOf(':');
        if (portAt != -1) {
            port = parseInt(authority.substring(portAt + 1), -1);
            authority = authority.substring(0, portAt);
        }
        host = authority.toLowerCase();
    }

    /** The URL rebuilt in normal form: lower-case scheme and host, default port left out. */
    public final String toUrl() {
        StringBuffer sb = new StringBuffer();
        // Opaque form: a host-less address whose path does not start with '/' comes back as
        // "scheme:path", as in "tel:123".
        if (host.length() == 0 && !path.startsWith("/")) {
            sb.append(scheme).append(':').append(path);
            if (query != null) {
                sb.append('?').append(query);
            }
            if (fragment != null) {
                sb.append('#').append(fragment);
            }
            return sb.toString();
        }
        sb.append(scheme).append("://").append(host);
        if (port != -1 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme))) {
            sb.append(':').append(port);
        }
        sb.append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    /** Origin plus directory of the path, ending with '/'. */
    private String directory() {
        // Everything up to and including the path's last '/': "/a/b.html" gives "/a/".
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        return origin() + dir;
    }

    private String origin() {
        StringBuffer sb = new StringBuffer();
        sb.append(scheme).append("://").append(host);
        // Unlike toUrl, any parsed port is kept, even a default one. resolveRelative compares
        // against this form.
        if (port != -1) {
            sb.append(':').append(port);
        }
        return sb.toString();
    }

    public String toString() {
        return toUrl();
    }

    private static boolean isScheme(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The first character must be a letter. Digits, '+', '-' and '.' may follow.
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')))) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ shared state

    /** Font id of the normal text size (follows Config.fontSize). */
    public static byte platform = Font.SIZE_MEDIUM;
    /** Font id of the small text (toasts, hints). */
    public static byte fontSize = Font.SIZE_SMALL;
    /** Phone number and body handed to the SMS thread (TickThread 10). */
    public static String number;
    public static String text;
    /** A pair held while shared by two owners; released by releaseShared. */
    public static Object sharedKey;
    public static Object sharedValue;
    /** Fling speed in pixels per second, computed from the pointer samples. */
    public static int velocityX;
    public static int velocityY;
    /** Blank image returned when an image cannot be had. */
    public static Image placeholder;
    /** Marker image stored for an image whose loading failed. */
    public static Image failedImage;

    /**
     * One slot per font id from 0 to 127, filled on first use and emptied by clearCaches.
     */
    private static final Font[] fonts = new Font[128];
    private static AppContext screen;

    /**
     * Only the last five pointer samples are kept, oldest first.
     */
    private static final int SAMPLES = 5;
    private static final int[] sampleX = new int[SAMPLES];
    private static final int[] sampleY = new int[SAMPLES];
    private static final long[] sampleTime = new long[SAMPLES];
    private static int sampleCount;

    static {
        // If image creation fails, both images stay null.
        try {
            placeholder = Image.createImage(1, 1);
            failedImage = Image.createImage(1, 1);
        } catch (Throwable t) {
        }
    }

    // ------------------------------------------------------------------ emptiness and comparison

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() != 0;
    }

    public static boolean notEmpty(String s) {
        return s != null && s.length() != 0;
    }

    /** True when s holds at least one non-blank character. */
    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    /** True when s is null or only white space. */
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        // Every character up to ' ', control characters included, counts as blank.
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }

    /** True when s is a usable label: not blank and without control characters. */
    public static boolean isValid(String s) {
        if (isBlank(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Tab, newline and carriage return are allowed. Any other control character makes the
            // label unusable.
            if (c < ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    public static boolean isBufferEmpty(StringBuffer sb) {
        return sb == null || sb.length() == 0;
    }

    /** A title with control characters or the replacement character was decoded in the wrong charset. */
    public static boolean isMalformed(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // U+FFFD is what a failed decode leaves behind.
            if (c == 0xFFFD || (c < ' ' && c != '\t' && c != '\n' && c != '\r')) {
                return true;
            }
        }
        return false;
    }

    public static String safe(String s) {
        return s == null ? "" : s;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Equal ignoring case and surrounding blanks; null only equals null. */
    public static boolean sameText(String a, String b) {
        if (a == null || b == null) {
            // Two nulls are equal. A null and a string never are.
            return a == b;
        }
        return a.trim().equalsIgnoreCase(b.trim());
    }

    public static boolean equalBytes(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean equalChars(char[] a, char[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    /** Case-insensitive startsWith. */
    public static boolean beginsWith(String s, String prefix) {
        return s != null && prefix != null && s.length() >= prefix.length()
                && s.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.length() >= suffix.length()
                && s.substring(s.length() - suffix.length()).equalsIgnoreCase(suffix);
    }

    /** True when key starts with prefix (ignoring case) and is longer than it. */
    public static boolean matchesPrefix(String key, String prefix) {
        // Equal to the prefix is not enough: "ab" matches prefix "a", but "a" does not.
        return key != null && !isEmpty(prefix) && key.length() > prefix.length() && beginsWith(key, prefix);
    }

    // ------------------------------------------------------------------ building strings

    public static String concat(String a, String b) {
        // A null part is taken as "", so no "null" text appears.
        return new StringBuffer().append(safe(a)).append(safe(b)).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer().append(safe(a)).append(safe(b)).append(safe(c)).toString();
    }

    public static String concat(String a, String b, String c, String d) {
        return new StringBuffer().append(safe(a)).append(safe(b)).append(safe(c)).append(safe(d)).toString();
    }

    public static String concat(String a, String b, String c, String d, String e) {
        return new StringBuffer().append(safe(a)).append(safe(b)).append(safe(c)).append(safe(d)).append(safe(e)).toString();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // A null array counts as empty, so the result is never null.
        if (a == null) {
            a = new byte[0];
        }
        if (b == null) {
            b = new byte[0];
        }
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static String join(String a, String b) {
        return concat(a, b);
    }

    public static String join(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static String join(String a, String b, String c, String d) {
        return concat(a, b, c, d);
    }

    public static String join(String a, String b, String c, String d, String e) {
        return concat(a, b, c, d, e);
    }

    public static String join(String a, String b, String c, String d, String e, String f) {
        // Only five parts are concatenated at once, so the sixth is appended separately.
        return concat(a, b, c, d, e) + safe(f);
    }

    /**
     * A download request of eight fields {url, referer, extra, file name, options, method, post data,
     * headers} from the first seven; a missing file name is taken from the url's last path part.
     */
    public static String[] buildParams(String url, String referer, String extra, String fileName, String options, String method, String postData) {
        // The eighth field, the headers, always starts null.
        String[] r = {url, referer, extra, fileName, options, method, postData, null};
        if (isBlank(r[3]) && url != null) {
            String u = url;
            int cut = u.indexOf('?');
            if (cut != -1) {
                u = u.substring(0, cut);
            }
            cut = u.indexOf('#');
            if (cut != -1) {
                u = u.substring(0, cut);
            }
            int sep = u.indexOf("://");
            String name = displayName(sep == -1 ? u : u.substring(sep + 3));
            // An address with no '/' after the host gives no file name, rather than the host name.
            if (sep != -1 && u.indexOf('/', sep + 3) == -1) {
                name = "";
            }
            r[3] = isEmpty(name) ? null : toFileName(name);
        }
        return r;
    }

    /** A download request from just a url and its referer (see buildParams). */
    public static String[] buildPair(String url, String referer) {
        return buildParams(url, referer, null, null, null, null, null);
    }

    /** Replaces the first "%s" (or "%1") in pattern with arg; appends arg when there is none. */
    public static String format(String pattern, String arg) {
        if (pattern == null) {
            return safe(arg);
        }
        // Only the first marker is replaced. "%s" is tried before "%1", and both are two
        // characters long.
        int i = pattern.indexOf("%s");
        if (i == -1) {
            i = pattern.indexOf("%1");
        }
        if (i == -1) {
            // Without a marker, arg is appended directly, with no space between.
            return concat(pattern, arg);
        }
        return concat(pattern.substring(0, i), arg, pattern.substring(i + 2));
    }

    /** Replaces every occurrence of from in s with to. */
    public static String replace(String s, String from, String to) {
        // An empty from returns s unchanged, since searching for "" would never advance.
        if (s == null || isEmpty(from)) {
            return s;
        }
        int i = s.indexOf(from);
        if (i == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        int last = 0;
        while (i != -1) {
            sb.append(s.substring(last, i)).append(safe(to));
            last = i + from.length();
            // The search resumes after the replaced text in s, so a to that contains from is not
            // replaced again.
            i = s.indexOf(from, last);
        }
        return sb.append(s.substring(last)).toString();
    }

    /** Appends suffix unless s already ends with it (ignoring case). */
    public static String appendSuffix(String s, String suffix) {
        if (s == null) {
            // A null s gives the suffix alone.
            return suffix;
        }
        return endsWithIgnoreCase(s, suffix) ? s : concat(s, suffix);
    }

    /** Trims s and folds runs of white space and control characters into one space; null gives "". */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Leading blanks are dropped because the pending space is only set once text has been
            // written. Trailing blanks are dropped because it is only written before the next
            // character. "  a \n b  " gives "a b".
            if (c <= ' ') {
                space = sb.length() > 0;
            } else {
                if (space) {
                    sb.append(' ');
                    space = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Splits s at every sep; empty fields are kept. Null for a null s. */
    public static String[] split(String s, String sep) {
        return split(s, sep, false);
    }

    /** Splits s at every sep; with trim each field is trimmed. Null for a null s. */
    public static String[] split(String s, String sep, boolean trim) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        // Without a separator the whole s is the single field.
        if (isEmpty(sep)) {
            parts.addElement(s);
        } else {
            int last = 0;
            int i;
            while ((i = s.indexOf(sep, last)) != -1) {
                parts.addElement(s.substring(last, i));
                last = i + sep.length();
            }
            // The rest after the last separator is always added: "a,,b" gives {"a", "", "b"}, "a,"
            // gives {"a", ""}, and "" gives {""}.
            parts.addElement(s.substring(last));
        }
        String[] r = new String[parts.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = (String) parts.elementAt(i);
            if (trim) {
                r[i] = r[i].trim();
            }
        }
        return r;
    }

    /** Splits "scheme://host:port/path" into {host[:port], path}; the path is "/" when missing. */
    public static String[] splitHost(String url) {
        String s = safe(url).trim();
        int sep = s.indexOf("://");
        if (sep != -1) {
            s = s.substring(sep + 3);
        }
        // User info and port stay in the first part. An address without '/' gets the path "/".
        int slash = s.indexOf('/');
        if (slash == -1) {
            return new String[]{s, "/"};
        }
        return new String[]{s.substring(0, slash), s.substring(slash)};
    }

    /** Case-insensitive indexOf of pattern in text from index from; -1 when absent. */
    public static int indexOf(String text, String pattern, int from) {
        if (text == null || pattern == null) {
            return -1;
        }
        int n = pattern.length();
        int last = text.length() - n;
        // A negative from counts as 0, and an empty pattern matches at from.
        for (int i = Math.max(0, from); i <= last; i++) {
            if (text.regionMatches(true, i, pattern, 0, n)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of value in table, -1 when absent. */
    public static int indexOf(int[] table, int value) {
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                if (table[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Adds value to the end of the fixed table, dropping the oldest entry; a value already present is moved to the end. */
    public static void appendValue(int[] table, int value) {
        if (table == null || table.length == 0) {
            return;
        }
        int at = indexOf(table, value);
        // When the value is absent the oldest entry at index 0 is dropped. {1, 2, 3} plus 4 gives
        // {2, 3, 4}, and {1, 2, 3} plus 2 gives {1, 3, 2}.
        if (at == -1) {
            at = 0;
        }
        System.arraycopy(table, at + 1, table, at, table.length - at - 1);
        table[table.length - 1] = value;
    }

    /** Index step places from index in list, wrapping round when wrap is set; -1 when it falls outside. */
    public static int nextIndex(Vector list, int index, int step, boolean wrap) {
        int size = list == null ? 0 : list.size();
        if (size == 0) {
            return -1;
        }
        int next = index + step;
        if (next < 0 || next >= size) {
            if (!wrap) {
                return -1;
            }
            // The double modulo also wraps negative results: size 5, index 0, step -1 gives 4.
            next = ((next % size) + size) % size;
        }
        return next;
    }

    /**
     * Index in label of the first letter or digit not yet in used (ignoring case): the menu's shortcut
     * character. -1 when every character is taken.
     */
    public static int indexOfPrefix(String label, String used) {
        if (label == null) {
            return -1;
        }
        String taken = safe(used).toLowerCase();
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            // Comparison is in lower case, and only word characters (see isWordChar) can be
            // picked: label "Open" with "o" used gives 1.
            if (isWordChar(c) && taken.indexOf(Character.toLowerCase(c)) == -1) {
                return i;
            }
        }
        return -1;
    }

    /** The shortcut character indexOfPrefix finds, lower case; ' ' when there is none. */
    public static char pickChar(String label, String used) {
        int i = indexOfPrefix(label, used);
        return i == -1 ? ' ' : Character.toLowerCase(label.charAt(i));
    }

    /** Finds item in a list such as "jpg,png|gif" (separators ',', ';', '|' or space), ignoring case; index of the match or -1. */
    public static int find(String list, String item, int from) {
        if (list == null || isEmpty(item)) {
            return -1;
        }
        String l = list.toLowerCase();
        String it = item.toLowerCase();
        int i = from;
        while ((i = l.indexOf(it, i)) != -1) {
            int end = i + it.length();
            // Only whole items count. The match must be bounded by a separator or the list's ends,
            // so "pn" is not found in "png". Note that '.' and '/' also separate items.
            boolean startOk = i == 0 || isListSeparator(l.charAt(i - 1));
            boolean endOk = end == l.length() || isListSeparator(l.charAt(end));
            if (startOk && endOk) {
                return i;
            }
            // Moves one character on, so an item found inside a longer item does not stop the
            // search.
            i++;
        }
        return -1;
    }

    private static boolean isListSeparator(char c) {
        return c == ',' || c == ';' || c == '|' || c == ' ' || c == '.' || c == '/';
    }

    public static boolean isWordChar(char c) {
        // Every character above 127 counts as a word character.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c > 127;
    }

    /** A character that may stand in a WML variable name. */
    public static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    // ------------------------------------------------------------------ numbers

    public static int parseInt(String s) {
        // Trimmed first. Anything that is not a number, null included, gives 0.
        return parseInt(s, 0);
    }

    private static int parseInt(String s, int fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static long parseLong(String s) {
        if (s == null) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Parses s; -1 when it is not a number. */
    public static int toInt(String s) {
        // An input of "-1" cannot be told apart from a failed parse.
        return parseInt(s, -1);
    }

    public static char[] toHex(byte[] data) {
        // Lower-case digits, high nibble first: two characters per byte.
        final String digits = "0123456789abcdef";
        if (data == null) {
            return new char[0];
        }
        char[] r = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            r[i * 2] = digits.charAt((data[i] >> 4) & 15);
            r[i * 2 + 1] = digits.charAt(data[i] & 15);
        }
        return r;
    }

    /** A byte count as "512B", "1.5K", "2.25M". */
    public static String formatSize(long size) {
        if (size < 0) {
            size = 0;
        }
        if (size < 1024) {
            return new StringBuffer().append(size).append('B').toString();
        }
        // The unit is the largest of K, M and G that the size reaches. Below 1024 the plain byte
        // count is shown.
        long unit = 1024;
        char suffix = 'K';
        if (size >= 1024L * 1024L * 1024L) {
            unit = 1024L * 1024L * 1024L;
            suffix = 'G';
        } else if (size >= 1024L * 1024L) {
            unit = 1024L * 1024L;
            suffix = 'M';
        }
        long whole = size / unit;
        // Hundredths are truncated, not rounded: 2047 gives "1.99K".
        long hundredths = (size % unit) * 100 / unit;
        StringBuffer sb = new StringBuffer().append(whole);
        if (hundredths != 0) {
            sb.append('.');
            if (hundredths < 10) {
                sb.append('0');
            }
            // A trailing zero digit is dropped and a leading one kept: 1536 gives "1.5K", 1075
            // gives "1.04K".
            sb.append(hundredths % 10 == 0 ? hundredths / 10 : hundredths);
        }
        return sb.append(suffix).toString();
    }

    /**
     * A time as "yyyy-MM-dd HH:mm". offsetMinutes is the zone offset; -1 uses the phone's default zone.
     */
    public static String formatDate(int offsetMinutes, long time) {
        // With an explicit offset, the time is shifted and read as GMT. So -1 cannot stand for a
        // real offset of one minute west.
        java.util.Calendar c = java.util.Calendar.getInstance(offsetMinutes == -1
                ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone("GMT"));
        c.setTime(new java.util.Date(offsetMinutes == -1 ? time : time + offsetMinutes * 60000L));
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(java.util.Calendar.YEAR)).append('-');
        pad2(sb, c.get(java.util.Calendar.MONTH) + 1).append('-');
        pad2(sb, c.get(java.util.Calendar.DAY_OF_MONTH)).append(' ');
        pad2(sb, c.get(java.util.Calendar.HOUR_OF_DAY)).append(':');
        pad2(sb, c.get(java.util.Calendar.MINUTE));
        return sb.toString();
    }

    private static StringBuffer pad2(StringBuffer sb, int v) {
        if (v < 10) {
            sb.append('0');
        }
        return sb.append(v);
    }

    /** Seconds split into {days, hours, minutes, seconds}; {-1, 0, 0, 0} for a negative time. */
    public static int[] splitTime(long seconds) {
        if (seconds < 0) {
            return new int[]{-1, 0, 0, 0};
        }
        // 90061 seconds gives {1, 1, 1, 1}.
        return new int[]{(int) (seconds / 86400), (int) (seconds / 3600 % 24), (int) (seconds / 60 % 60), (int) (seconds % 60)};
    }

    /** Sorts the columns of table (row 0 indexes, row 1 keys) by row 1 ascending; returns table. */
    public static int[][] sortColumns(int[][] table) {
        if (table == null || table.length < 2) {
            return table;
        }
        int n = table[1].length;
        for (int i = 1; i < n; i++) {
            // An insertion sort that is stable for equal keys. Whole columns are swapped across
            // every row, so row 0 stays with its key.
            for (int j = i; j > 0 && table[1][j - 1] > table[1][j]; j--) {
                for (int r = 0; r < table.length; r++) {
                    int t = table[r][j];
                    table[r][j] = table[r][j - 1];
                    table[r][j - 1] = t;
                }
            }
        }
        return table;
    }

    /** An image cache key from the image link, its index and the wanted size. */
    public static Long makeKey(byte[] link, int index, int width, int height) {
        long h = 17;
        if (link != null) {
            for (int i = 0; i < link.length; i++) {
                // A running 31-multiplier hash of the link bytes, cut to 32 bits together with the
                // index.
                h = h * 31 + link[i];
            }
        }
        h = (h * 31 + index) & 0xFFFFFFFFL;
        // The hash fills the high 32 bits. Width and height take 16 bits each below it, so sizes
        // above 65535 wrap.
        return new Long((h << 32) | ((long) (width & 0xFFFF) << 16) | (height & 0xFFFF));
    }

    // ------------------------------------------------------------------ flags

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    /** True when every bit of bits is set. */
    public static boolean hasBits(int flags, int bits) {
        // Unlike hasFlag, every bit of bits must be set.
        return (flags & bits) == bits;
    }

    public static int setFlag(int flags, int flag) {
        return flags | flag;
    }

    public static int addFlag(int flags, int flag) {
        return flags | flag;
    }

    public static int clearFlag(int flags, int flag) {
        return flags & ~flag;
    }

    public static int removeFlag(int flags, int flag) {
        return flags & ~flag;
    }

    public static int clearBits(int flags, int bits) {
        return flags & ~bits;
    }

    /**
     * Option groups, one int of bits each. Group 1: what clearing the pages does to each tab
     * (1 drop its pages, 2 drop its pending loads, 4 move its focus back); all on by default.
     */
    public static int[] options = {0, 7};

    public static boolean hasOption(int group, int bit) {
        // A group outside the table counts as no bits set.
        return group >= 0 && group < options.length && (options[group] & bit) != 0;
    }

    // ------------------------------------------------------------------ geometry

    /** Point (px, py) inside the rectangle at (x, y) of size w by h. */
    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are outside the rectangle.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** Two rectangles given as (x, y, width, height) overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Two points are within a finger's width (8 pixels) of each other. */
    public static boolean isNear(int x1, int y1, int x2, int y2) {
        // Both distances are inclusive: exactly 8 pixels apart is still near.
        return Math.abs(x1 - x2) <= 8 && Math.abs(y1 - y2) <= 8;
    }

    // ------------------------------------------------------------------ pointer samples (fling)

    public static void resetSamples() {
        sampleCount = 0;
    }

    public static void addSample(int x, int y, long time) {
        // When full, the oldest sample is shifted out, so the window always ends at the newest
        // one.
        if (sampleCount == SAMPLES) {
            System.arraycopy(sampleX, 1, sampleX, 0, SAMPLES - 1);
            System.arraycopy(sampleY, 1, sampleY, 0, SAMPLES - 1);
            System.arraycopy(sampleTime, 1, sampleTime, 0, SAMPLES - 1);
            sampleCount--;
        }
        sampleX[sampleCount] = x;
        sampleY[sampleCount] = y;
        sampleTime[sampleCount] = time;
        sampleCount++;
    }

    /** Sets velocityX/velocityY: the finger's speed in pixels per second over the last 300 ms of samples (the fling scrolls against it). */
    public static void computeVelocity() {
        velocityX = 0;
        velocityY = 0;
        if (sampleCount < 2) {
            return;
        }
        int last = sampleCount - 1;
        int first = last;
        // The start moves back while the older sample is still within 300 ms of the last. For
        // samples at 0, 100, 200, 350 and 400 ms, the start is the one at 100 ms.
        while (first > 0 && sampleTime[last] - sampleTime[first - 1] <= 300) {
            first--;
        }
        long dt = sampleTime[last] - sampleTime[first];
        // No fling when the sample before the last is over 300 ms older, as when the finger rests
        // before lifting.
        if (first == last || dt <= 0) {
            return;
        }
        // 150 pixels over 300 ms gives 500 pixels per second.
        velocityX = (int) ((sampleX[last] - sampleX[first]) * 1000L / dt);
        velocityY = (int) ((sampleY[last] - sampleY[first]) * 1000L / dt);
        // Speeds under 100 pixels per second count as a plain drag, not a fling.
        if (Math.abs(velocityX) < 100) {
            velocityX = 0;
        }
        if (Math.abs(velocityY) < 100) {
            velocityY = 0;
        }
    }

    /** Drops pending pointer input: the samples and any fling speed. */
    public static void resetInput() {
        resetSamples();
        velocityX = 0;
        velocityY = 0;
    }

    // ------------------------------------------------------------------ fonts by id
    // A font id is Font face | style | size: style bits 1 bold, 2 italic, 4 underlined; size 0 medium,
    // 8 small, 16 large; face 32 monospace, 64 proportional. -1 means the current normal font.

    public static void bindScreen(AppContext canvas, boolean force) {
        // force drops every cached Font. Otherwise only the sizes are taken from the settings
        // again.
        screen = canvas;
        if (force) {
            clearCaches();
        } else {
            applyFontSize();
        }
    }

    /** Drops the font cache and takes the text size from the settings again. */
    public static void clearCaches() {
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = null;
        }
        applyFontSize();
    }

    private static void applyFontSize() {
        int size = Config.fontSize;
        // Config.fontSize 0 makes both sizes small. 2 makes the normal text large and the small
        // text medium. Any other value gives medium and small.
        if (size == 0) {
            platform = Font.SIZE_SMALL;
            fontSize = Font.SIZE_SMALL;
        } else if (size == 2) {
            platform = Font.SIZE_LARGE;
            fontSize = Font.SIZE_MEDIUM;
        } else {
            platform = Font.SIZE_MEDIUM;
            fontSize = Font.SIZE_SMALL;
        }
    }

    public static byte defaultFont() {
        return platform;
    }

    public static byte makeFont(int style, int size) {
        // Only style and size bits are kept, so the face is always the system one.
        return (byte) ((style & 7) | (size & 24));
    }

    /** Font id for the gateway's text style byte (bits 1 bold, 2 italic, 4 underlined); large selects the large size. */
    public static byte toFont(int style, int large) {
        // Without large, the current normal size is used.
        return (byte) ((style & 7) | (large != 0 ? Font.SIZE_LARGE : platform & 24));
    }

    public static Font getFont(int id) {
        // An id outside 0..127, including -1, uses the current normal font.
        if (id < 0 || id > 127) {
            id = platform;
        }
        Font f = fonts[id];
        if (f == null) {
            // The id bits are MIDP's own Font constants (bold 1, italic 2, underlined 4, small 8,
            // large 16, monospace 32, proportional 64), so style passes through unchanged.
            int face = (id & 64) != 0 ? Font.FACE_PROPORTIONAL : (id & 32) != 0 ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM;
            // Both size bits together (24) are read as large.
            int size = (id & 24) == 24 ? Font.SIZE_LARGE : id & 24;
            f = Font.getFont(face, id & 7, size);
            fonts[id] = f;
        }
        return f;
    }

    /**
     * The inverse of getFont: a null font gives the normal font's id.
     */
    public static int fontIdOf(Font f) {
        if (f == null) {
            return platform;
        }
        int face = f.getFace() == Font.FACE_PROPORTIONAL ? 64 : f.getFace() == Font.FACE_MONOSPACE ? 32 : 0;
        return face | (f.getStyle() & 7) | (f.getSize() & 24);
    }

    public static byte fontOf(Graphics g) {
        return (byte) fontIdOf(g == null ? null : g.getFont());
    }

    public static int fontHeight(int id) {
        return getFont(id).getHeight();
    }

    public static int getFontHeight(int id) {
        return getFont(id).getHeight();
    }

    /** Height of one text line: the font height plus 2 pixels of leading. */
    public static int lineHeight(int id) {
        // A 14-pixel font gives 16-pixel lines.
        return getFont(id).getHeight() + 2;
    }

    /** A length given in hundredths of the normal font's height, in pixels. */
    public static int toPixels(int hundredths) {
        // Rounded to the nearest pixel: 150 with a 14-pixel font gives 21.
        return (hundredths * fontHeight(platform) + 50) / 100;
    }

    /** Space to leave above text of the font so it sits centred in a line. */
    public static int fontGap(int id) {
        // One eighth of the font height, at least 1: a 16-pixel font gives 2.
        return Math.max(1, getFont(id).getHeight() / 8);
    }

    public static int stringWidth(int id, String s) {
        return s == null ? 0 : getFont(id).stringWidth(s);
    }

    public static int textWidth(int id, String s) {
        return s == null ? 0 : getFont(id).stringWidth(s);
    }

    public static int charWidth(int id, char c) {
        return getFont(id).charWidth(c);
    }

    /** Width of an average character ('n') of the font. */
    public static int charWidth(int id) {
        return getFont(id).charWidth('n');
    }

    /** Width of the widest common character ('W') of the font. */
    public static int maxCharWidth(int id) {
        return getFont(id).charWidth('W');
    }

    public static int charsWidth(int id, char[] chars, int offset, int length) {
        return chars == null ? 0 : getFont(id).charsWidth(chars, offset, length);
    }

    public static int charsWidth(int id, char[] chars) {
        return chars == null ? 0 : getFont(id).charsWidth(chars, 0, chars.length);
    }

    /**
     * The index in chars, between start and end, where a line no wider than width should end: after the
     * last space that fits, else after the last character that fits (at least one character).
     */
    public static int findBreak(char[] chars, int start, int end, int width, int id) {
        Font f = getFont(id);
        int w = 0;
        int lastSpace = -1;
        int i = start;
        for (; i < end; i++) {
            char c = chars[i];
            // A newline ends the line after it, even when more would fit.
            if (c == '\n') {
                return i + 1;
            }
            w += f.charWidth(c);
            if (w > width) {
                break;
            }
            // Besides space, tab and '-', every character from U+2E80 up, the CJK blocks among
            // them, allows a break after it.
            if (c == ' ' || c == '\t' || c == '-' || c > 0x2e80) {
                lastSpace = i;
            }
        }
        if (i >= end) {
            return end;
        }
        // The break falls after the last break character that fit, so that character stays on this
        // line.
        if (lastSpace >= start) {
            return lastSpace + 1;
        }
        // At least one character per line, so a width narrower than one glyph still moves on.
        return i > start ? i : start + 1;
    }

    /** s wrapped into lines no wider than width; lines is filled (with Strings) when given. */
    public static char[][] wrapText(String s, int width, Vector lines, int id) {
        if (lines == null) {
            lines = new Vector();
        }
        if (s != null) {
            char[] chars = s.toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int end = findBreak(chars, pos, chars.length, width, id);
                int stop = end;
                // Trailing spaces and newlines are cut from the line's text. pos still moves past
                // them, so they start no new line.
                while (stop > pos && (chars[stop - 1] == '\n' || chars[stop - 1] == ' ')) {
                    stop--;
                }
                lines.addElement(new String(chars, pos, stop - pos));
                pos = end;
            }
        }
        // The result also holds any Strings lines already had before this call.
        char[][] r = new char[lines.size()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = ((String) lines.elementAt(i)).toCharArray();
        }
        return r;
    }

    public static int countLines(String s, int width, int id) {
        if (isEmpty(s)) {
            // Empty text still takes one line.
            return 1;
        }
        return Math.max(1, wrapText(s, width, null, id).length);
    }

    /** s cut to fit width with the font, ending in "..." followed by tail. */
    public static String ellipsize(String s, int width, int id, String tail) {
        if (s == null) {
            return null;
        }
        Font f = getFont(id);
        tail = safe(tail);
        // When the whole text and the tail fit, no "..." is added.
        if (f.stringWidth(s) + f.stringWidth(tail) <= width) {
            return concat(s, tail);
        }
        int room = width - f.stringWidth("...") - f.stringWidth(tail);
        int n = s.length();
        // The room can be zero or less. Then the result is only "..." and the tail.
        while (n > 0 && f.substringWidth(s, 0, n) > room) {
            n--;
        }
        return concat(s.substring(0, n), "...", tail);
    }

    // ------------------------------------------------------------------ colours and images

    /** color with its alpha byte replaced by that of alpha (e.g. 0x28000000). */
    public static int withAlpha(int color, int alpha) {
        // The top byte of alpha is taken as it is, with no shifting.
        return (color & 0xFFFFFF) | (alpha & 0xFF000000);
    }

    /** A copy of image with every pixel's opacity scaled by alpha (0..255). */
    public static Image withAlpha(int alpha, Image image) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // alpha 255 keeps each pixel, and 128 halves it: an opaque pixel ends at 128.
            int a = (rgb[i] >>> 24) * alpha / 255;
            rgb[i] = (a << 24) | (rgb[i] & 0xFFFFFF);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** A colour as this display can show it: grey on a grey-scale screen, black or white on a two-colour one. */
    public static int toColor(int color) {
        color &= 0xFFFFFF;
        Display d = currentDisplay();
        if (d == null || d.isColor()) {
            return color;
        }
        // A weighted sum of 30% red, 59% green and 11% blue: pure red gives 76.
        int grey = (((color >> 16) & 255) * 30 + ((color >> 8) & 255) * 59 + (color & 255) * 11) / 100;
        // On a two-colour screen, grey under 128 becomes black. So pure red draws black.
        if (d.numColors() <= 2) {
            return grey < 128 ? 0 : 0xFFFFFF;
        }
        return (grey << 16) | (grey << 8) | grey;
    }

    private static Display currentDisplay() {
        try {
            // Any failure, including a missing MIDlet, counts as no display, and the colour is
            // kept as given.
            MIDlet m = cn.uc.application.app.WebClient.midlet;
            return m == null ? null : Display.getDisplay(m);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Decodes image data; null when it is not an image. */
    public static Image createImage(byte[] data, int length) {
        if (data == null || length <= 0) {
            return null;
        }
        // Throwable is caught, so data the phone cannot decode gives null instead of ending the
        // caller.
        try {
            return Image.createImage(data, 0, length);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The icon of the given number (a theme entry names it); placeholder when there is none. */
    public static Image loadImage(int id) {
        Image img = null;
        try {
            img = Strings.getImage(id);
        } catch (Throwable t) {
        }
        return img == null ? placeholder : img;
    }

    /** image scaled to width by height (nearest pixel, keeping transparency). */
    public static Image scaleImage(Image image, int width, int height) {
        if (image == null || width <= 0 || height <= 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (w == width && h == height) {
            return image;
        }
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Nearest source pixel: scaling 10 to 20 pixels wide repeats every source pixel twice.
            int row = (y * h / height) * w;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[row + x * w / width];
            }
        }
        return Image.createRGBImage(dst, width, height, true);
    }

    /** image mirrored left to right. */
    public static Image flipImage(Image image) {
        if (image == null) {
            return null;
        }
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
    }

    /** image mirrored top to bottom. */
    public static Image flipVertical(Image image) {
        if (image == null) {
            return null;
        }
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180);
    }

    /** image turned by steps eighths of a full turn (clockwise when positive); odd steps round down to quarter turns. */
    public static Image shifted(Image image, int steps) {
        if (image == null) {
            return null;
        }
        // Two steps make a quarter turn, with the remainder cut toward zero. 2 gives 90 degrees, 3
        // also 90, and -2 gives 270.
        int quarters = ((steps / 2) % 4 + 4) % 4;
        int transform = quarters == 1 ? Sprite.TRANS_ROT90 : quarters == 2 ? Sprite.TRANS_ROT180 : quarters == 3 ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;
        if (transform == Sprite.TRANS_NONE) {
            return image;
        }
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
    }

    public static boolean isPng(byte[] d) {
        // Only the first four signature bytes are checked.
        return d != null && d.length > 8 && (d[0] & 255) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
    }

    public static boolean isGif(byte[] d) {
        return d != null && d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F';
    }

    public static boolean isJpeg(byte[] d) {
        return d != null && d.length > 4 && (d[0] & 255) == 0xFF && (d[1] & 255) == 0xD8;
    }

    /** Width and height read from PNG, GIF, JPEG or BMP data; {0, 0} when unknown. */
    public static int[] readSize(byte[] d) {
        int[] r = new int[2];
        if (d == null) {
            return r;
        }
        try {
            // A PNG keeps its width and height big-endian at 16 and 20, in the header chunk after
            // the 8-byte signature.
            if (isPng(d) && d.length >= 24) {
                r[0] = readInt32(d, 16);
                r[1] = readInt32(d, 20);
            } else if (isGif(d) && d.length >= 10) {
                // GIF sizes are little-endian 16-bit values at 6 and 8.
                r[0] = (d[6] & 255) | (d[7] & 255) << 8;
                r[1] = (d[8] & 255) | (d[9] & 255) << 8;
            } else if (d.length > 26 && d[0] == 'B' && d[1] == 'M') {
                // BMP width: three of its four little-endian bytes are read.
                r[0] = (d[18] & 255) | (d[19] & 255) << 8 | (d[20] & 255) << 16;
                // A negative BMP height marks a top-down image, so the absolute value is the size.
                r[1] = Math.abs((d[22] & 255) | (d[23] & 255) << 8 | (d[24] & 255) << 16 | d[25] << 24);
            } else if (isJpeg(d)) {
                int i = 2;
                // Stops 9 bytes before the end, so a frame header's reads up to i + 8 stay inside
                // the data.
                while (i + 9 < d.length) {
                    if ((d[i] & 255) != 0xFF) {
                        i++;
                        continue;
                    }
                    int marker = d[i + 1] & 255;
                    // Start-of-frame markers are C0-CF except C4, C8 and CC. Height comes before
                    // width after the length and precision bytes.
                    if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                        r[1] = (d[i + 5] & 255) << 8 | (d[i + 6] & 255);
                        r[0] = (d[i + 7] & 255) << 8 | (d[i + 8] & 255);
                        break;
                    }
                    // Markers with no length field are skipped by their two bytes. A fill byte FF
                    // is skipped by one.
                    if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0xFF) {
                        i += marker == 0xFF ? 1 : 2;
                        continue;
                    }
                    // Every other segment is skipped by its big-endian length, which counts its
                    // own two bytes.
                    i += 2 + ((d[i + 2] & 255) << 8 | (d[i + 3] & 255));
                }
            }
        } catch (RuntimeException e) {
            // Truncated or malformed data that reads past the end gives {0, 0}.
            r[0] = 0;
            r[1] = 0;
        }
        return r;
    }

    private static int readInt32(byte[] d, int off) {
        return (d[off] & 255) << 24 | (d[off + 1] & 255) << 16 | (d[off + 2] & 255) << 8 | (d[off + 3] & 255);
    }

    // ------------------------------------------------------------------ bytes, UTF-8 and binary records

    public static byte[] toBytes(String s) {
        return getBytes(s, "UTF-8");
    }

    /** The characters as UTF-8 bytes. */
    public static byte[] toBytes(char[] chars) {
        return chars == null ? new byte[0] : toBytes(new String(chars));
    }

    public static byte[] toUtf8(String s) {
        return getBytes(s, "UTF-8");
    }

    public static byte[] getBytes(String s, String encoding) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            // A phone without the named charset falls back to its default encoding.
            return s.getBytes();
        }
    }

    public static String fromUtf8(byte[] b) {
        if (b == null) {
            return null;
        }
        return new String(decodeChars(b));
    }

    public static String toText(byte[] b) {
        return fromUtf8(b);
    }

    /** UTF-8 bytes as characters; malformed bytes are taken as Latin-1. */
    public static char[] decodeChars(byte[] b) {
        if (b == null) {
            return new char[0];
        }
        StringBuffer sb = new StringBuffer(b.length);
        decodeInto(b, 0, b.length, sb);
        char[] r = new char[sb.length()];
        sb.getChars(0, r.length, r, 0);
        return r;
    }

    /** Appends length UTF-8 bytes of data from offset to sb. */
    public static void decodeInto(byte[] data, int offset, int length, StringBuffer sb) {
        // A length past the end of data is clipped, not thrown on.
        int end = Math.min(data.length, offset + length);
        int i = offset;
        while (i < end) {
            int c = data[i] & 255;
            if (c < 0x80) {
                sb.append((char) c);
                i++;
            } else if ((c & 0xE0) == 0xC0 && i + 1 < end && (data[i + 1] & 0xC0) == 0x80) {
                // Two-byte sequence: C3 A9 gives U+00E9.
                sb.append((char) ((c & 0x1F) << 6 | (data[i + 1] & 0x3F)));
                i += 2;
            } else if ((c & 0xF0) == 0xE0 && i + 2 < end && (data[i + 1] & 0xC0) == 0x80 && (data[i + 2] & 0xC0) == 0x80) {
                sb.append((char) ((c & 0x0F) << 12 | (data[i + 1] & 0x3F) << 6 | (data[i + 2] & 0x3F)));
                i += 3;
            } else if ((c & 0xF8) == 0xF0 && i + 3 < end) {
                // Four-byte sequences cannot fit in one char. They become one U+FFFD, and their
                // continuation bytes are not checked.
                sb.append('\uFFFD');
                i += 4;
            } else {
                // Stray or malformed bytes are taken one by one as Latin-1 characters.
                sb.append((char) c);
                i++;
            }
        }
    }

    /** The length-prefixed (2 bytes) UTF-8 string at offset in data. */
    public static String decodeString(byte[] data, int offset) {
        StringBuffer sb = new StringBuffer();
        // The length is an unsigned big-endian 16-bit count of bytes, not characters.
        decodeInto(data, offset + 2, readLength(data, offset), sb);
        return sb.toString();
    }

    public static String readString(byte[] data, int offset) {
        return decodeString(data, offset);
    }

    /** Big-endian unsigned 16-bit value at offset. */
    public static int readLength(byte[] data, int offset) {
        return (data[offset] & 255) << 8 | (data[offset + 1] & 255);
    }

    /** Big-endian signed 16-bit value at offset. */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 255) << 8 | (data[offset + 1] & 255));
    }

    public static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static int readInt(byte[] data, int offset) {
        return readInt32(data, offset);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** An int kept in two chars (high half first) at offset. */
    public static int readInt(char[] data, int offset) {
        // char is unsigned, so the low half needs no mask.
        return data[offset] << 16 | data[offset + 1];
    }

    public static void writeInt(char[] data, int offset, int value) {
        data[offset] = (char) (value >>> 16);
        data[offset + 1] = (char) value;
    }

    /** Writes bytes at offset as a 2-byte length followed by the bytes. */
    public static void writeBytes(byte[] data, int offset, byte[] bytes) {
        int n = bytes == null ? 0 : bytes.length;
        // Needs room for 2 + length bytes at offset. A null array writes only a zero length.
        writeShort(data, offset, n);
        if (n > 0) {
            System.arraycopy(bytes, 0, data, offset + 2, n);
        }
    }

    /** Resolves url (UTF-8 bytes) against base; null stays null. */
    public static byte[] resolveUrlBytes(String base, byte[] url) {
        if (url == null) {
            return null;
        }
        return toBytes(resolve(base, fromUtf8(url)));
    }

    public static void fill(short[] a, short value) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                a[i] = value;
            }
        }
    }

    public static void fill(int[] a, int value) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                a[i] = value;
            }
        }
    }

    public static String[] grow(String[] a, int size) {
        String[] r = new String[size];
        if (a != null) {
            System.arraycopy(a, 0, r, 0, Math.min(a.length, size));
        }
        return r;
    }

    /** a enlarged to capacity; new slots hold fillValue. a itself when already large enough. */
    public static short[] growShorts(short[] a, int capacity, int fillValue) {
        int n = a == null ? 0 : a.length;
        // a itself comes back when it is already large enough, so callers must use the returned
        // array.
        if (n >= capacity) {
            return a;
        }
        short[] r = new short[capacity];
        if (n > 0) {
            System.arraycopy(a, 0, r, 0, n);
        }
        for (int i = n; i < capacity; i++) {
            r[i] = (short) fillValue;
        }
        return r;
    }

    public static int[] growInts(int[] a, int capacity, int fillValue) {
        int n = a == null ? 0 : a.length;
        if (n >= capacity) {
            return a;
        }
        int[] r = new int[capacity];
        if (n > 0) {
            System.arraycopy(a, 0, r, 0, n);
        }
        for (int i = n; i < capacity; i++) {
            r[i] = fillValue;
        }
        return r;
    }

    /** a cut to its first count entries. */
    public static short[] trimShorts(short[] a, int count) {
        if (a == null || a.length == count) {
            return a;
        }
        short[] r = new short[count];
        // A count larger than a pads with zeros.
        System.arraycopy(a, 0, r, 0, Math.min(count, a.length));
        return r;
    }

    public static int[] trimInts(int[] a, int count) {
        if (a == null || a.length == count) {
            return a;
        }
        int[] r = new int[count];
        System.arraycopy(a, 0, r, 0, Math.min(count, a.length));
        return r;
    }

    public static void copyInto(Vector from, Vector to) {
        if (from != null) {
            for (int i = 0; i < from.size(); i++) {
                to.addElement(from.elementAt(i));
            }
        }
    }

    // ------------------------------------------------------------------ stored data

    private static final byte[] SCRAMBLE_KEY = {0x5A, 0x13, 0x7C, 0x2E, 0x61, 0x38, 0x0F, 0x44};

    /** Scrambles data in place for storage and returns it; unscramble undoes it. */
    public static byte[] scramble(byte[] data) {
        if (data != null) {
            // XOR with the 8-byte key repeated, and with a running value that starts at the data
            // length. That value advances on each scrambled byte.
            int k = data.length;
            for (int i = 0; i < data.length; i++) {
                int b = (data[i] ^ SCRAMBLE_KEY[i & 7] ^ k) & 255;
                data[i] = (byte) b;
                // The running value follows the scrambled byte, so unscramble can retrace it from
                // its input. The data must keep its exact length to unscramble.
                k = (k * 13 + b) & 255;
            }
        }
        return data;
    }

    public static byte[] unscramble(byte[] data) {
        if (data != null) {
            int k = data.length;
            for (int i = 0; i < data.length; i++) {
                int b = data[i] & 255;
                data[i] = (byte) (b ^ SCRAMBLE_KEY[i & 7] ^ k);
                // b is the scrambled input byte, the same value scramble advanced on.
                k = (k * 13 + b) & 255;
            }
        }
        return data;
    }

    /** A scrambled copy of data (data itself is left alone). */
    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] copy = new byte[data.length];
        // Copied first, because scramble works in place.
        System.arraycopy(data, 0, copy, 0, data.length);
        return scramble(copy);
    }

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Base64 text (line breaks and padding allowed) as bytes. */
    public static byte[] decode(char[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length * 3 / 4);
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            // '-' and '_' are also taken as 62 and 63, so the URL-safe alphabet decodes too.
            int v = c == '-' ? 62 : c == '_' ? 63 : BASE64.indexOf(c);
            if (v < 0) {
                // The first '=' ends the data. Other characters outside the alphabet, such as line
                // breaks, are skipped.
                if (c == '=') {
                    break;
                }
                continue;
            }
            acc = (acc << 6) | v;
            bits += 6;
            // Each full 8 bits give a byte. Bits left over at the end are dropped: four characters
            // give three bytes, and "xx==" gives one.
            if (bits >= 8) {
                bits -= 8;
                out.write((acc >> bits) & 255);
            }
        }
        return out.toByteArray();
    }

    /** Length of the gzip header at the start of data (10 plus the optional fields); 0 when data is not gzip. */
    public static int gzipHeaderLength(byte[] d) {
        if (d == null || d.length < 10 || (d[0] & 255) != 0x1F || (d[1] & 255) != 0x8B) {
            return 0;
        }
        // The flags byte decides which optional fields follow the 10 fixed bytes: 4 an extra
        // field, 8 a file name, 16 a comment, 2 a header checksum.
        int flags = d[3] & 255;
        int pos = 10;
        // The extra field is a 2-byte little-endian length and that many bytes.
        if ((flags & 4) != 0) {
            pos += 2 + ((d[pos] & 255) | (d[pos + 1] & 255) << 8);
        }
        if ((flags & 8) != 0) {
            // Name and comment each end after their zero byte. Their order here is the order gzip
            // stores them.
            while (pos < d.length && d[pos++] != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (pos < d.length && d[pos++] != 0) {
            }
        }
        // The header checksum comes last, after name and comment.
        if ((flags & 2) != 0) {
            pos += 2;
        }
        return pos;
    }

    /** Lets go of every entry of the message chain starting at e, and of the entries nested in them. */
    public static void disposeTree(BookmarkEntry e) {
        while (e != null) {
            // next is saved before the entry is released and its link cut.
            BookmarkEntry next = e.next;
            disposeEntry(e);
            e.next = null;
            e = next;
        }
    }

    /** Lets go of e's value, and of the message nested in it. */
    public static void disposeEntry(BookmarkEntry e) {
        if (e != null) {
            if (e.value instanceof BookmarkEntry) {
                disposeTree((BookmarkEntry) e.value);
            }
            e.value = null;
        }
    }

    /** Lets go of a pair that was shared: a message chain, a stream or a connection, whichever each is. */
    public static void releaseShared(Object key, Object value) {
        Object[] both = {key, value};
        for (int i = 0; i < 2; i++) {
            Object o = both[i];
            if (o instanceof BookmarkEntry) {
                disposeTree((BookmarkEntry) o);
            } else if (o instanceof Hashtable) {
                ((Hashtable) o).clear();
            } else if (o instanceof Vector) {
                ((Vector) o).removeAllElements();
            } else {
                // Anything else is closed as a stream or connection. Unknown types and null are
                // left alone.
                closeQuietly(o);
            }
        }
    }

    // ------------------------------------------------------------------ streams

    public static void close(Object o) {
        closeQuietly(o);
    }

    public static void closeInput(InputStream in) {
        closeQuietly(in);
    }

    public static void closeOutput(OutputStream out) {
        closeQuietly(out);
    }

    /** Closes a stream, connection or file, ignoring any error; null is fine. */
    public static void closeQuietly(Object o) {
        try {
            // Every error is swallowed, including failures of the close itself.
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            } else if (o instanceof java.io.Reader) {
                ((java.io.Reader) o).close();
            } else if (o instanceof java.io.Writer) {
                ((java.io.Writer) o).close();
            } else if (o instanceof FileHandle) {
                ((FileHandle) o).close();
            }
        } catch (Throwable t) {
        }
    }

    /** Reads in to its end (or max bytes when max is not -1) in chunks of chunk bytes. */
    public static byte[] readAll(InputStream in, int max, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        // A chunk of zero or less reads 512 bytes at a time.
        byte[] buf = new byte[chunk > 0 ? chunk : 512];
        int total = 0;
        // max -1 reads until the stream ends. Otherwise it stops at exactly max bytes, or earlier
        // if the stream ends.
        while (max == -1 || total < max) {
            int want = max == -1 ? buf.length : Math.min(buf.length, max - total);
            int n = in.read(buf, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }
        return out.toByteArray();
    }

    /** Reads exactly length bytes, chunk bytes at a time. */
    public static byte[] readBlock(DataInputStream in, int length, int chunk) throws IOException {
        if (length < 0) {
            throw new IOException("bad length");
        }
        byte[] data = new byte[length];
        int pos = 0;
        // Without a chunk size, each read asks for all the bytes still missing.
        int step = chunk > 0 ? chunk : length;
        while (pos < length) {
            int n = in.read(data, pos, Math.min(step, length - pos));
            // An early end throws, so a short block is never returned.
            if (n < 0) {
                throw new IOException("unexpected end");
            }
            pos += n;
        }
        return data;
    }

    /** Reads a 2-byte length and that many bytes. */
    public static byte[] readBytes(DataInput in) throws IOException {
        // At most 65535 bytes, since the length is unsigned.
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }

    /** A resource of the MIDlet's jar; null when it is missing. */
    public static byte[] readResource(String name, Object owner) {
        InputStream in = null;
        try {
            in = (owner == null ? StringUtil.class : owner.getClass()).getResourceAsStream(name);
            // The owner's class is tried first. A name without a leading '/' is resolved against
            // the package of whichever class finds it.
            if (in == null) {
                in = StringUtil.class.getResourceAsStream(name);
            }
            return in == null ? null : readAll(in, -1, 1024);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void sleep(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            // An interrupt ends the sleep early without any error.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ------------------------------------------------------------------ URLs

    public static boolean isRelative(String url) {
        // Null is not relative, so resolve returns it unchanged.
        if (url == null) {
            return false;
        }
        int colon = url.indexOf(':');
        // No ':', or one at the start, is relative: "img.png".
        if (colon <= 0) {
            return true;
        }
        int slash = url.indexOf('/');
        // A '/' before the ':' ("a/b:c") or an invalid scheme name also makes the address
        // relative.
        return (slash != -1 && slash < colon) || !isScheme(url.substring(0, colon));
    }

    /** url resolved against base (an absolute URL or an origin). */
    public static String resolve(String base, String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        // Without a base the address is returned as it is.
        if (!isRelative(url) || isEmpty(base)) {
            return url;
        }
        return resolveAgainst(new StringUtil(base), url);
    }

    public static String resolveUrl(String base, String url) {
        return resolve(base, url);
    }

    /** url resolved against the parsed page address parts, or against base when parts is null. */
    public static String resolve(StringUtil parts, String base, String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (!isRelative(url)) {
            return url;
        }
        if (parts == null) {
            return resolve(base, url);
        }
        return resolveAgainst(parts, url);
    }

    public static String resolveUrl(StringUtil parts, String url) {
        return resolve(parts, null, url);
    }

    /** url made relative to the site root: a path-relative url gets the page's directory; absolute and root-relative urls stay. */
    public static String resolveRelative(StringUtil parts, String url) {
        if (url == null || parts == null) {
            return url;
        }
        url = url.trim();
        if (!isRelative(url) || url.startsWith("/") || url.startsWith("#")) {
            return url;
        }
        String full = resolveAgainst(parts, url);
        String origin = parts.origin();
        return full.startsWith(origin) ? full.substring(origin.length()) : full;
    }

    private static String resolveAgainst(StringUtil b, String url) {
        // An opaque base such as "tel:" has nothing to resolve against.
        if (b.host.length() == 0) {
            return url;
        }
        // An empty link names the base page itself.
        if (url.length() == 0) {
            return b.toUrl();
        }
        // A link starting with "//" keeps only the base's scheme.
        if (url.startsWith("//")) {
            return concat(b.scheme, ":", url);
        }
        // A fragment replaces the base's fragment and keeps the rest of the base.
        if (url.startsWith("#")) {
            return concat(new StringUtil(b.toUrl(), false).toUrl(), url);
        }
        // A query keeps the base's path and replaces its query.
        if (url.startsWith("?")) {
            return concat(b.origin(), b.path, url);
        }
        String path = url.startsWith("/") ? url : b.path.substring(0, b.path.lastIndexOf('/') + 1) + url;
        return b.origin() + removeDots(path);
    }

    /** Removes "." and ".." segments from a path (before any query). */
    private static String removeDots(String path) {
        int q = path.indexOf('?');
        int h = path.indexOf('#');
        int cut = q == -1 ? h : (h == -1 ? q : Math.min(q, h));
        String tail = cut == -1 ? "" : path.substring(cut);
        String p = cut == -1 ? path : path.substring(0, cut);
        // The fast path leaves paths without dot segments untouched.
        if (p.indexOf("./") == -1 && !p.endsWith("/.") && !p.endsWith("/..")) {
            return path;
        }
        String[] segs = split(p, "/");
        Vector out = new Vector();
        // segs[0] is the empty text before the leading '/' and is skipped.
        for (int i = 1; i < segs.length; i++) {
            String s = segs[i];
            if (s.equals(".")) {
                // A trailing "." keeps the path ending in '/'.
                if (i == segs.length - 1) {
                    out.addElement("");
                }
            } else if (s.equals("..")) {
                // A ".." above the root is ignored: "/../a" gives "/a".
                if (out.size() > 0) {
                    out.removeElementAt(out.size() - 1);
                }
                // A trailing ".." also ends in '/': "/a/b/.." gives "/a/".
                if (i == segs.length - 1) {
                    out.addElement("");
                }
            } else {
                out.addElement(s);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < out.size(); i++) {
            sb.append('/').append((String) out.elementAt(i));
        }
        // Everything removed gives the root "/".
        if (sb.length() == 0) {
            sb.append('/');
        }
        return sb.append(tail).toString();
    }

    /** The address a page's relative links resolve against: url without query and fragment, cut after the last '/' of its path. */
    public static String baseUrlOf(String url) {
        if (url == null) {
            return null;
        }
        return new StringUtil(url, false).directory();
    }

    /** A typed address made loadable: trimmed, "http://" added when it has no scheme. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        // Relative forms are left for the caller to resolve.
        if (url.length() == 0 || url.startsWith("/") || url.startsWith("#") || url.startsWith("?")) {
            return url;
        }
        int colon = url.indexOf(':');
        if (colon > 0 && isScheme(url.substring(0, colon)) && (url.startsWith("://", colon) || !isDigits(url, colon + 1))) {
            return url;
        }
        return concat("http://", url);
    }

    private static boolean isDigits(String s, int from) {
        int end = s.indexOf('/', from);
        if (end == -1) {
            end = s.length();
        }
        // An empty run after the ':' is not a port.
        if (end == from) {
            return false;
        }
        for (int i = from; i < end; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** An address to share: internal pages give "", web addresses lose their fragment. */
    public static String cleanUrl(String url) {
        // Internal pages and non-web addresses give "", never null.
        if (url == null || isInternalUrl(url) || !isWebUrl(url)) {
            return "";
        }
        int hash = url.indexOf('#');
        return (hash == -1 ? url : url.substring(0, hash)).trim();
    }

    public static boolean isWebUrl(String url) {
        return beginsWith(url, "http://") || beginsWith(url, "https://");
    }

    /** A text that looks like a loadable address: a scheme, or a host name with a dot and no spaces. */
    public static boolean isUrl(String s) {
        if (isBlank(s)) {
            return false;
        }
        s = s.trim();
        // Any space makes the text a non-address.
        if (s.indexOf(' ') != -1) {
            return false;
        }
        int sep = s.indexOf("://");
        if (sep > 0 && isScheme(s.substring(0, sep))) {
            return s.length() > sep + 3;
        }
        int slash = s.indexOf('/');
        String hostPart = slash == -1 ? s : s.substring(0, slash);
        int dot = hostPart.indexOf('.');
        // The host needs a dot that is neither first nor last: "a.b" is an address, "a." and
        // "localhost" are not.
        return dot > 0 && dot < hostPart.length() - 1;
    }

    /** A URL that may be loaded: a web address (or one that becomes one), or one of the browser's own schemes. */
    public static boolean isValidUrl(String url) {
        if (isBlank(url)) {
            return false;
        }
        url = url.trim();
        return isUrl(url) || isSpecialUrl(url);
    }

    /** An address a text without spaces or quotes: safe to store as typed. */
    public static boolean isSafe(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '\\' || c == 127) {
                return false;
            }
        }
        return true;
    }

    /** Typed text that is a search rather than an address. */
    public static boolean isSearchTerm(String s) {
        if (isBlank(s)) {
            return false;
        }
        s = s.trim();
        if (isSpecialUrl(s)) {
            return false;
        }
        // Text with a space, or anything isUrl rejects, goes to the search.
        return s.indexOf(' ') != -1 || !isUrl(s);
    }

    /** One of the browser's own pages or commands: "ext:", "t:", "u:", "lp:" or "file:". */
    public static boolean isInternalUrl(String url) {
        return beginsWith(url, "ext:") || beginsWith(url, "t:") || beginsWith(url, "u:") || beginsWith(url, "lp:")
                || beginsWith(url, "file:");
    }

    /** A page made on the phone, not loaded from the web: "ext:" pages and local files. */
    public static boolean isLocalUrl(String url) {
        return beginsWith(url, "ext:") || beginsWith(url, "file:") || beginsWith(url, "lp:");
    }

    /** An address that is not a web page: the browser's own schemes and the phone's (tel, sms, mailto, wtai, rtsp). */
    public static boolean isSpecialUrl(String url) {
        return isInternalUrl(url) || beginsWith(url, "tel:") || beginsWith(url, "wtai:") || beginsWith(url, "sms:")
                || beginsWith(url, "smsto:") || beginsWith(url, "mailto:") || beginsWith(url, "rtsp:")
                || beginsWith(url, "javascript:");
    }

    /** An address kept out of WML history and variables: the browser's own pages and waiting placeholders. */
    public static boolean isReserved(String url) {
        // An empty address counts as reserved too.
        return isInternalUrl(url) || isEmpty(url);
    }

    /** An address that leads somewhere: not empty, not a bare fragment, not script. */
    public static boolean isNavigable(String url) {
        if (url == null) {
            // a request with fields only, for the gateway (PageNavigator.requestWithParams)
            return true;
        }
        if (isBlank(url)) {
            return false;
        }
        url = url.trim();
        return !url.equals("#") && !beginsWith(url, "javascript:");
    }

    /** True when s holds characters that cannot stand in a file name (as URLs do). */
    public static boolean containsUrl(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if ("/\\:*?\"<>|".indexOf(s.charAt(i)) != -1) {
                return true;
            }
        }
        return false;
    }

    /** A file name made from name: characters not allowed in file names become '_', trimmed, at most 64 characters. */
    public static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        String s = name.trim();
        // The 64-character limit is applied before the final trim, so the result can be shorter.
        for (int i = 0; i < s.length() && sb.length() < 64; i++) {
            char c = s.charAt(i);
            sb.append(c < ' ' || "/\\:*?\"<>|".indexOf(c) != -1 ? '_' : c);
        }
        return sb.toString().trim();
    }

    /** The last part of a path or address, percent-decoded. */
    public static String displayName(String path) {
        if (path == null) {
            return "";
        }
        String p = path;
        // One trailing '/' is dropped, so "h/dir/" gives "dir".
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        int slash = p.lastIndexOf('/');
        return decode(slash == -1 ? p : p.substring(slash + 1));
    }

    /** Only the characters a phone number may hold: digits, '+', '*', '#', 'p', 'w'. */
    public static String cleanPhoneNumber(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only lower-case 'p' and 'w' are kept. Every other letter is dropped.
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#' || c == 'p' || c == 'w') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Percent-encodes s as UTF-8 for a query value (space as "+"). */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        // "a b&é" gives "a+b%26%C3%A9".
        return percentEncode(s, "-_.!~*'()", true);
    }

    /** Percent-encodes the characters that break an address or a form value, keeping '/' and ':'. */
    public static String escape(String s) {
        if (s == null) {
            return null;
        }
        // Space becomes "%20" here, not '+'.
        return percentEncode(s, "-_.!~*'()/:@", false);
    }

    private static String percentEncode(String s, String keep, boolean plus) {
        byte[] b = toBytes(s);
        StringBuffer sb = new StringBuffer(b.length + 16);
        final String hex = "0123456789ABCDEF";
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 255;
            // The c < 128 test keeps keep from matching a UTF-8 byte of a non-ASCII character.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 128 && keep.indexOf(c) != -1)) {
                sb.append((char) c);
            } else if (c == ' ' && plus) {
                // Only encode turns spaces into '+'.
                sb.append('+');
            } else {
                // Upper-case hex, one escape per UTF-8 byte.
                sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Percent-decodes s as UTF-8 ('+' becomes a space). */
    public static String decode(String s) {
        return decode(s, "UTF-8");
    }

    /** Percent-decodes s, reading the bytes in encoding (UTF-8 when the phone does not know it). */
    public static String decode(String s, String encoding) {
        // Text with neither '%' nor '+' comes back as the same object.
        if (s == null || (s.indexOf('%') == -1 && s.indexOf('+') == -1)) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                // '+' always becomes a space, including in paths.
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() + 0 && hexValue(s.charAt(i + 1)) >= 0 && hexValue(s.charAt(i + 2)) >= 0) {
                // Only a '%' followed by two hex digits is decoded. "%zz" and a trailing "%2" stay
                // as they are.
                out.write(hexValue(s.charAt(i + 1)) << 4 | hexValue(s.charAt(i + 2)));
                i += 2;
            } else if (c < 128) {
                out.write(c);
            } else {
                // A character outside ASCII goes in as its UTF-8 bytes and is then read in
                // encoding with the rest.
                byte[] b = toBytes(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        byte[] b = out.toByteArray();
        // An unknown encoding falls through to the UTF-8 decoder below.
        if (!"UTF-8".equalsIgnoreCase(encoding) && !"utf8".equalsIgnoreCase(encoding)) {
            try {
                return new String(b, encoding);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return new String(decodeChars(b));
    }

    private static int hexValue(char c) {
        return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
    }


    // ------------------------------------------------------------------ phone and display

    /** Hands url to the phone (browser, dialer, player). mode 2 asks to close this program first when the phone needs it. */
    public static boolean openLink(Display display, String url, AppContext app, int mode) {
        try {
            MIDlet m = cn.uc.application.app.WebClient.midlet;
            if (m == null || url == null) {
                return false;
            }
            // MIDP's platformRequest returns true when the program must end before the phone can
            // handle the request.
            boolean mustExit = m.platformRequest(UrlUtil.toPlatformUrl(url));
            // The program only exits when both the phone asks for it and the caller passed mode 2.
            if (mustExit && mode == 2 && app != null) {
                app.exit();
            }
            return true;
        } catch (Exception e) {
            // Any failure is shown to the user as a toast and reported as false.
            if (app != null) {
                app.showToast(e.getMessage());
            }
            return false;
        }
    }

    /** Shows message in an alert that returns to next (or to the current screen when next is null). */
    public static void showAlert(Display display, String message, Displayable next) {
        if (display == null) {
            return;
        }
        Alert alert = new Alert(null, message, null, AlertType.INFO);
        // The alert stays until it is dismissed.
        alert.setTimeout(Alert.FOREVER);
        if (next instanceof Alert) {
            // over another alert (a save's, then its download's) it returns to the browser: not from one to the other
            next = AppContext.getInstance();
        }
        if (next == null) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    /**
     * Asks message with command and Cancel. command goes to the program's command handler (AppContext);
     * Cancel returns to back. timeout in milliseconds (0: until answered); type 1 makes it a warning.
     */
    public static void showConfirm(final Display display, String message, final Displayable back, int timeout, int type, final Command command) {
        if (display == null) {
            return;
        }
        // type 1 warns. Any other type asks for confirmation.
        final Alert alert = new Alert(null, message, null, type == 1 ? AlertType.WARNING : AlertType.CONFIRMATION);
        // A timeout of zero or less keeps the alert until it is answered.
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        final Command cancel = new Command(Strings.get(324), Command.CANCEL, 2);
        if (command != null) {
            alert.addCommand(command);
        }
        alert.addCommand(cancel);
        // Setting a listener replaces the alert's default dismissal, so each command must choose
        // the next screen itself.
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // The chosen command is handed on with the alert as its source screen.
                if (c == command && AppContext.getInstance() != null) {
                    AppContext.getInstance().commandAction(command, alert);
                } else if (back != null) {
                    display.setCurrent(back);
                }
            }
        });
        display.setCurrent(alert);
    }

    /** How many pages one tab keeps in its back history, by the memory the phone gives. */
    public static int maxPages() {
        // totalMemory is the current heap size, which can grow over time.
        long total = Runtime.getRuntime().totalMemory();
        // Under 1 MiB keeps 3 pages, under 2 MiB keeps 5, and anything more keeps 10.
        if (total < 1024L * 1024L) {
            return 3;
        }
        if (total < 2L * 1024L * 1024L) {
            return 5;
        }
        return 10;
    }
}
