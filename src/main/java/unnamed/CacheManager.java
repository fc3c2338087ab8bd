/*
 * Keeps cookies in memory in arrival order. store parses each Set-Cookie header and replaces any
 * cookie with the same name, domain and path. cookieHeader builds the request header from the
 * newest cookie to the oldest and prunes expired ones as it goes. flushAll writes only the cookies
 * with an expiry time, scrambled, under one record through Config. The private constructor reloads
 * them once for the single instance. Every public path is a no-op while the manager is disabled or
 * Config.cookiesFlag is 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;


/** The cookie jar: cookies kept per site from Set-Cookie headers, sent back with requests, stored across runs, clearable. */
public final class CacheManager {

    private static final String STORE = "cookies";
    /** At most this many cookies are kept; the oldest go first. */
    private static final int MAX_COOKIES = 200;

    private static CacheManager instance;

    /** Cookies, oldest first, as {name, value, domain, path, Long expires (-1: session), Boolean secure}. */
    private final Vector cookies = new Vector();
    /** Starts from the stored choice of main-menu item 42 (Config.sortMode), off by default. */
    private boolean enabled = AppContext.isAutoMode();
    /**
     * Set by every change; flushAll writes only when it is set and clears it only after
     * Config.writeRecord reports success, so a failed write is tried again on the next flush.
     */
    private boolean dirty;

    private CacheManager() {
        load();
    }

    public static synchronized CacheManager get() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** Cookies are kept and sent again. */
    public final void enable() {
        enabled = true;
    }

    /** Cookies are neither kept nor sent. */
    public final void disable() {
        enabled = false;
    }

    /** Cookies are used: this manager is enabled and the cookie setting (Config.cookiesFlag) is on. */
    private boolean isOn() {
        return enabled && Config.cookiesFlag != 0;
    }

    /** Forgets every cookie, also the stored ones. */
    public final synchronized void clear() {
        cookies.removeAllElements();
        // Forcing dirty makes flushAll write an empty list with count 0 over the stored record.
        dirty = true;
        flushAll();
    }

    /** The Cookie header value to send with a request to url; "" when there is none. */
    public static String encode(String url) {
        return get().cookieHeader(url);
    }

    private synchronized String cookieHeader(String url) {
        if (!isOn() || StringUtil.isEmpty(url) || !StringUtil.isWebUrl(url)) {
            return "";
        }
        StringUtil parts = new StringUtil(url, false);
        long now = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer();
        // Walks backwards so removeElementAt does not skip the next cookie; newer cookies
        // therefore come first in the header.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            Object[] c = (Object[]) cookies.elementAt(i);
            long expires = ((Long) c[4]).longValue();
            if (expires != -1 && expires <= now) {
                cookies.removeElementAt(i);
                dirty = true;
                continue;
            }
            // A cookie is sent when the host lies in its domain, the request path starts with its
            // path, and, for a secure cookie, only over https.
            if (!domainMatches(parts.host, (String) c[2]) || !parts.path.startsWith((String) c[3])
                    || (((Boolean) c[5]).booleanValue() && !"https".equals(parts.scheme))) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append((String) c[0]).append('=').append((String) c[1]);
        }
        return sb.toString();
    }

    /** Keeps the cookie of one Set-Cookie header received from url. */
    public final synchronized void store(String url, String header) {
        if (!isOn() || StringUtil.isBlank(header) || StringUtil.isEmpty(url)) {
            return;
        }
        StringUtil parts = new StringUtil(url, false);
        String[] fields = StringUtil.split(header, ";", true);
        int eq = fields[0].indexOf('=');
        // An eq of -1 (no '=') or 0 (empty name) drops the header.
        if (eq <= 0) {
            return;
        }
        String name = fields[0].substring(0, eq).trim();
        String value = fields[0].substring(eq + 1).trim();
        String domain = parts.host;
        // The default path is the request path's directory: "/a/b/c.html" gives "/a/b". "/x" gives
        // "/", because lastIndexOf is 0 and is raised to 1.
        String path = parts.path.substring(0, Math.max(1, parts.path.lastIndexOf('/')));
        long expires = -1;
        boolean secure = false;
        for (int i = 1; i < fields.length; i++) {
            String f = fields[i];
            int e = f.indexOf('=');
            String key = (e == -1 ? f : f.substring(0, e)).trim().toLowerCase();
            String v = e == -1 ? "" : f.substring(e + 1).trim();
            if (key.equals("domain") && v.length() > 0) {
                String d = (v.startsWith(".") ? v.substring(1) : v).toLowerCase();
                if (d.indexOf('.') > 0 && domainMatches(parts.host, d)) {
                    domain = d;
                }
            } else if (key.equals("path") && v.startsWith("/")) {
                path = v;
            } else if (key.equals("max-age")) {
                // Max-Age wins over Expires in either order, because Expires is read only while
                // expires is still -1. A Max-Age of 0 or less gives a past time, so the cookie is
                // deleted rather than kept.
                expires = System.currentTimeMillis() + StringUtil.parseLong(v) * 1000L;
            } else if (key.equals("expires") && expires == -1) {
                long t = parseDate(v);
                if (t != -1) {
                    expires = t;
                }
            } else if (key.equals("secure")) {
                secure = true;
            }
        }
        for (int i = 0; i < cookies.size(); i++) {
            Object[] c = (Object[]) cookies.elementAt(i);
            if (name.equals(c[0]) && domain.equals(c[2]) && path.equals(c[3])) {
                cookies.removeElementAt(i);
                break;
            }
        }
        // An already-expired cookie only removes the old copy above; dirty is still set so the
        // removal reaches the store.
        if (expires == -1 || expires > System.currentTimeMillis()) {
            cookies.addElement(new Object[]{name, value, domain, path, new Long(expires), new Boolean(secure)});
            if (cookies.size() > MAX_COOKIES) {
                // Over 200 cookies, the oldest (index 0) goes.
                cookies.removeElementAt(0);
            }
        }
        dirty = true;
    }

    /** Writes the lasting cookies (those with an expiry date) to the record store. */
    public final synchronized void flushAll() {
        if (!dirty) {
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            long now = System.currentTimeMillis();
            Vector keep = new Vector();
            for (int i = 0; i < cookies.size(); i++) {
                Object[] c = (Object[]) cookies.elementAt(i);
                long expires = ((Long) c[4]).longValue();
                // Session cookies (-1) and expired ones fail this test, so only lasting cookies
                // survive a restart.
                if (expires > now) {
                    keep.addElement(c);
                }
            }
            dos.writeShort(keep.size());
            for (int i = 0; i < keep.size(); i++) {
                Object[] c = (Object[]) keep.elementAt(i);
                dos.writeUTF((String) c[0]);
                dos.writeUTF((String) c[1]);
                dos.writeUTF((String) c[2]);
                dos.writeUTF((String) c[3]);
                dos.writeLong(((Long) c[4]).longValue());
                dos.writeBoolean(((Boolean) c[5]).booleanValue());
            }
            dos.flush();
            if (Config.writeRecord(STORE, StringUtil.scramble(bos.toByteArray()))) {
                dirty = false;
            }
        } catch (Exception e) {
        }
    }

    private void load() {
        byte[] record = Config.readRecord(STORE);
        if (record == null) {
            return;
        }
        try {
            byte[] data = StringUtil.unscramble(record);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Reads the layout flushAll writes and skips cookies that expired while stored. A read
            // error keeps the cookies read before it.
            int n = dis.readShort();
            long now = System.currentTimeMillis();
            for (int i = 0; i < n; i++) {
                Object[] c = {dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF(), new Long(dis.readLong()),
                        new Boolean(dis.readBoolean())};
                if (((Long) c[4]).longValue() > now) {
                    cookies.addElement(c);
                }
            }
        } catch (Exception e) {
        }
    }

    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        // The suffix must end on a label boundary: "a.site.org" matches "site.org" because a '.'
        // precedes it, while "xsite.org" does not.
        return host.equals(domain) || (host.endsWith(domain) && host.charAt(host.length() - domain.length() - 1) == '.');
    }

    /**
     * Three letters per month, so a match at index m gives the 0-based month m / 3 that
     * Calendar.MONTH expects. A match that straddles two names, such as "anf" at index 1, fails m
     * % 3 == 0 and is ignored.
     */
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

    /** An HTTP date ("Wdy, DD-Mon-YYYY HH:MM:SS GMT", also with spaces) in milliseconds; -1 when unreadable. */
    private static long parseDate(String s) {
        try {
            // Dashes and commas become spaces so the day, month and year split apart; the empty
            // tokens this leaves are dropped below.
            String t = s.replace('-', ' ').replace(',', ' ');
            String[] p = StringUtil.split(t, " ");
            Vector f = new Vector();
            for (int i = 0; i < p.length; i++) {
                if (p[i].length() > 0) {
                    f.addElement(p[i]);
                }
            }
            int day = -1;
            int month = -1;
            int year = -1;
            int[] hms = null;
            for (int i = 0; i < f.size(); i++) {
                String w = (String) f.elementAt(i);
                // A token with ':' is the time, a letter token may be the month, and the first
                // number of up to two digits is the day. Any other number is the year, where 69
                // means 2069 and 70 means 1970. Weekday and zone tokens match nothing and are
                // skipped.
                if (w.indexOf(':') != -1) {
                    String[] h = StringUtil.split(w, ":");
                    hms = new int[]{Integer.parseInt(h[0]), Integer.parseInt(h[1]), h.length > 2 ? Integer.parseInt(h[2]) : 0};
                } else if (w.length() >= 3 && MONTHS.indexOf(w.substring(0, 3).toLowerCase()) != -1 && !Character.isDigit(w.charAt(0))) {
                    int m = MONTHS.indexOf(w.substring(0, 3).toLowerCase());
                    if (m % 3 == 0) {
                        month = m / 3;
                    }
                } else if (Character.isDigit(w.charAt(0))) {
                    int v = Integer.parseInt(w);
                    if (day == -1 && w.length() <= 2) {
                        day = v;
                    } else {
                        year = v < 100 ? (v < 70 ? 2000 + v : 1900 + v) : v;
                    }
                }
            }
            if (day == -1 || month == -1 || year == -1) {
                return -1;
            }
            // The time is taken as GMT with milliseconds zeroed. Any number that fails to parse
            // returns -1, so store ignores the Expires attribute.
            java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
            c.set(java.util.Calendar.YEAR, year);
            c.set(java.util.Calendar.MONTH, month);
            c.set(java.util.Calendar.DAY_OF_MONTH, day);
            c.set(java.util.Calendar.HOUR_OF_DAY, hms == null ? 0 : hms[0]);
            c.set(java.util.Calendar.MINUTE, hms == null ? 0 : hms[1]);
            c.set(java.util.Calendar.SECOND, hms == null ? 0 : hms[2]);
            c.set(java.util.Calendar.MILLISECOND, 0);
            return c.getTime().getTime();
        } catch (Exception e) {
            return -1;
        }
    }
}
