/*
 * A lenient pull tokenizer over a byte stream: each call to next() reads one markup construct,
 * sets eventType and fills tagName, the attribute arrays or textValue for the accessors to read.
 * Characters come from read(), which decodes UTF-8 or Latin-1 itself or defers to a Reader, and a
 * LIFO pushback stack lets the scanners look ahead and give characters back. In HTML mode, end
 * tags the input leaves out are supplied on the following call: pendingEnd holds an END_TAG to
 * return without reading, and rawEnd marks a script or style element whose body the next call
 * reads as one text event. open() must come first; close() ends the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/** Lenient XML/HTML pull tokenizer over a byte stream, with event codes as in XmlPullParser. */
public final class Callback {

    /**
     * Codes 5 to 7 are not produced here; XML_DECL is this class's own code for a "<?xml ...?>"
     * declaration.
     */
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;
    public static final int PROCESSING_INSTRUCTION = 8;
    public static final int COMMENT = 9;
    public static final int DOCDECL = 10;
    public static final int XML_DECL = 998;

    // Elements that never have content in HTML: an end tag follows their start tag at once.
    private static final String[] VOID_TAGS = {"br", "img", "input", "meta", "link", "hr", "area", "base", "col",
            "param", "embed", "wbr", "basefont", "frame", "isindex"};
    // Elements whose content is read as plain text up to their end tag.
    private static final String[] RAW_TAGS = {"script", "style"};

    /**
     * Parallel to ENTITY_CHARS: the name at index k decodes to the char at index k (for example
     * "amp" at 0 gives '&'), so both arrays must keep the same length and order. Lookup is
     * case-sensitive.
     */
    private static final String[] ENTITY_NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "trade",
            "middot", "raquo", "laquo", "hellip", "mdash", "ndash", "bull", "yen", "euro", "pound", "cent", "sect",
            "deg", "plusmn", "times", "divide", "lsquo", "rsquo", "ldquo", "rdquo", "shy", "ensp", "emsp", "thinsp",
            "larr", "rarr", "uarr", "darr", "frac12", "frac14", "frac34", "sup2", "sup3", "para", "iexcl", "iquest",
            "agrave", "aacute", "eacute", "egrave", "ouml", "uuml", "auml", "szlig", "ccedil"};
    private static final char[] ENTITY_CHARS = {'&', '<', '>', '"', '\'', '\u00a0', '\u00a9', '\u00ae', '\u2122',
            '\u00b7', '\u00bb', '\u00ab', '\u2026', '\u2014', '\u2013', '\u2022', '\u00a5', '\u20ac', '\u00a3', '\u00a2', '\u00a7',
            '\u00b0', '\u00b1', '\u00d7', '\u00f7', '\u2018', '\u2019', '\u201c', '\u201d', '\u00ad', '\u2002', '\u2003', '\u2009',
            '\u2190', '\u2192', '\u2191', '\u2193', '\u00bd', '\u00bc', '\u00be', '\u00b2', '\u00b3', '\u00b6', '\u00a1', '\u00bf',
            '\u00e0', '\u00e1', '\u00e9', '\u00e8', '\u00f6', '\u00fc', '\u00e4', '\u00df', '\u00e7'};

    /**
     * Public state of the current event; next() resets attributeCount to 0 on every call.
     */
    public int eventType = START_DOCUMENT;
    public String tagName = null;
    public int attributeCount = 0;
    // The charset the bytes are decoded in; null until a transport header or declaration sets one.
    public String encoding = null;

    /**
     * Slots past attributeCount may hold values from earlier tags, which is why the accessors
     * check attributeCount.
     */
    private String[] attrNames = new String[8];
    private String[] attrValues = new String[8];
    private String textValue = null;

    /**
     * While both in and reader are null (before open or after close), next() returns END_DOCUMENT.
     */
    private InputStream in = null;
    private Reader reader = null;
    // 0: bytes decoded here as UTF-8 (Latin-1 for stray bytes), 1: ISO-8859-1, 2: through reader
    private int decoder = 0;
    /**
     * Works as a stack: read() pops the last value unread, so a caller that pushes back several
     * characters must push them in reverse order.
     */
    private int[] pushback = new int[16];
    private int pushed = 0;
    // 0 = lenient HTML rules (void and raw-text elements, lower-case names), other = plain XML
    private int state = 0;
    /**
     * Name of an END_TAG that the next call returns without reading input: set for "/>" tags, HTML
     * void tags and the end of a raw-text element.
     */
    private String pendingEnd = null;
    /**
     * A raw-text element just opened; the next call reads its content up to the matching end tag.
     */
    private String rawEnd = null;
    /**
     * Shared scratch buffer for all the scanners; each clears it first, so its content must be
     * turned into a String before another scanner runs.
     */
    private final StringBuffer buf = new StringBuffer();

    /**
     * Resets the per-document state but not the HTML/XML mode set by setState. A null or empty
     * charset leaves encoding null and selects the built-in UTF-8 decoding.
     */
    public final void open(InputStream input, String charset) throws UnsupportedEncodingException {
        this.in = input;
        this.reader = null;
        this.pushed = 0;
        this.pendingEnd = null;
        this.rawEnd = null;
        this.eventType = START_DOCUMENT;
        this.tagName = null;
        this.attributeCount = 0;
        this.encoding = StringUtil.isEmpty(charset) ? null : charset;
        selectDecoder(input, this.encoding);
    }

    /** Reads the rest of the stream in another charset, from the current position on. */
    public final void switchEncoding(InputStream input, String charset) throws UnsupportedEncodingException {
        this.in = input;
        selectDecoder(input, charset);
    }

    /**
     * The name is compared trimmed and lower-cased, e.g. " UTF-8" selects decoder 0, but
     * InputStreamReader receives it as given. For an unknown name, InputStreamReader throws
     * UnsupportedEncodingException before decoder is changed.
     */
    private void selectDecoder(InputStream input, String charset) throws UnsupportedEncodingException {
        String cs = charset == null ? "" : charset.trim().toLowerCase();
        if (cs.length() == 0 || cs.equals("utf-8") || cs.equals("utf8")) {
            this.decoder = 0;
        } else if (cs.equals("iso-8859-1") || cs.equals("latin1") || cs.equals("us-ascii") || cs.equals("ascii")) {
            this.decoder = 1;
        } else {
            this.reader = new InputStreamReader(input, charset);
            this.decoder = 2;
        }
    }

    /**
     * The mode is applied to names as they are read, so it should be set before parsing begins;
     * open() leaves it as it is.
     */
    public final void setState(int mode) {
        this.state = mode;
    }

    /**
     * next() checks pendingEnd before the stream, so an END_TAG that was already pending is still
     * returned once after close.
     */
    public final void close() {
        StringUtil.closeQuietly(this.in);
        this.in = null;
        if (this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException e) {
            }
            this.reader = null;
        }
        this.eventType = END_DOCUMENT;
    }

    public final String attributeName(int i) {
        return i < this.attributeCount ? this.attrNames[i] : null;
    }

    public final String attributeValue(int i) {
        return i < this.attributeCount ? this.attrValues[i] : null;
    }

    /** The value of the named attribute of the current tag, or null. */
    public final String attributeValue(String name) {
        // Exact, case-sensitive match and the first of duplicate names wins; in HTML mode readName
        // has already lower-cased names.
        for (int i = 0; i < this.attributeCount; i++) {
            if (this.attrNames[i].equals(name)) {
                return this.attrValues[i];
            }
        }
        return null;
    }

    /** Text of a text, comment or doctype event; the tag name for a tag. */
    public final String text() {
        if (this.eventType == START_TAG || this.eventType == END_TAG) {
            return this.tagName;
        }
        return this.textValue;
    }

    public final int next() throws IOException {
        // tagName is not cleared here, so a pending END_TAG or raw text can set it first.
        this.attributeCount = 0;
        this.textValue = null;
        if (this.pendingEnd != null) {
            this.tagName = this.pendingEnd;
            this.pendingEnd = null;
            return this.eventType = END_TAG;
        }
        if (this.in == null && this.reader == null) {
            return this.eventType = END_DOCUMENT;
        }
        // rawEnd is cleared before reading, so if the stream ends without content (readRaw returns
        // false) parsing goes on normally and reaches END_DOCUMENT. For example,
        // "<script>a<b</script>" yields START_TAG script, TEXT "a<b", END_TAG script.
        if (this.rawEnd != null) {
            String end = this.rawEnd;
            this.rawEnd = null;
            if (readRaw(end)) {
                return this.eventType = TEXT;
            }
        }
        this.tagName = null;
        int c = read();
        if (c == -1) {
            return this.eventType = END_DOCUMENT;
        }
        if (c != '<') {
            unread(c);
            this.textValue = readText();
            return this.eventType = TEXT;
        }
        int c2 = read();
        // Anything after an end tag's name, up to '>', is skipped.
        if (c2 == '/') {
            this.tagName = readName();
            skipTo('>');
            return this.eventType = END_TAG;
        }
        if (c2 == '!') {
            return readDeclaration();
        }
        // The declaration's pseudo-attributes (such as version="1.0") are read into the attribute
        // arrays, and readAttributes stops at "?>". It returns false there, so no end tag is
        // queued, and text() gives the target.
        if (c2 == '?') {
            String target = readName();
            readAttributes();
            this.textValue = target;
            if ("xml".equals(target)) {
                return this.eventType = XML_DECL;
            }
            return this.eventType = PROCESSING_INSTRUCTION;
        }
        // For example, in "a < b" the '<' is followed by a space, so the event is TEXT "< b"; the
        // "<" added here is not entity-decoded.
        if (!isNameStart(c2)) {
            // A lone '<' is text.
            unread(c2);
            this.textValue = "<" + readText();
            return this.eventType = TEXT;
        }
        unread(c2);
        this.tagName = readName();
        // "<br>" in HTML mode gives START_TAG br and then END_TAG br; in XML mode only "/>" queues
        // an end tag.
        boolean empty = readAttributes();
        if (empty) {
            this.pendingEnd = this.tagName;
        } else if (this.state == 0) {
            if (contains(VOID_TAGS, this.tagName)) {
                this.pendingEnd = this.tagName;
            } else if (contains(RAW_TAGS, this.tagName)) {
                this.rawEnd = this.tagName;
            }
        }
        return this.eventType = START_TAG;
    }

    private int readDeclaration() throws IOException {
        int c = read();
        // The next character is consumed as the second dash of "<!--". Text is gathered until its
        // tail reads "-->"; an unclosed comment takes the rest of the stream.
        if (c == '-') {
            read();
            // comment up to "-->"
            this.buf.setLength(0);
            while ((c = read()) != -1) {
                this.buf.append((char) c);
                int n = this.buf.length();
                if (n >= 3 && this.buf.charAt(n - 1) == '>' && this.buf.charAt(n - 2) == '-' && this.buf.charAt(n - 3) == '-') {
                    this.buf.setLength(n - 3);
                    break;
                }
            }
            this.textValue = this.buf.toString();
            return this.eventType = COMMENT;
        }
        // Skips to the '[' that ends "CDATA[" and returns the content up to "]]>" as TEXT, with
        // entities left undecoded.
        if (c == '[') {
            // <![CDATA[ ... ]]>
            this.buf.setLength(0);
            while ((c = read()) != -1 && c != '[') {
            }
            while ((c = read()) != -1) {
                this.buf.append((char) c);
                int n = this.buf.length();
                if (n >= 3 && this.buf.charAt(n - 1) == '>' && this.buf.charAt(n - 2) == ']' && this.buf.charAt(n - 3) == ']') {
                    this.buf.setLength(n - 3);
                    break;
                }
            }
            this.textValue = this.buf.toString();
            return this.eventType = TEXT;
        }
        // Any other declaration: "<!DOCTYPE html>" gives DOCDECL with text "html" whatever the
        // keyword's case. Inner <...> pairs, such as an internal DTD subset, raise nest so their
        // '>' does not end the body. Other keywords become COMMENT.
        unread(c);
        String word = readName();
        this.buf.setLength(0);
        int nest = 0;
        while ((c = read()) != -1) {
            if (c == '<') {
                nest++;
            } else if (c == '>') {
                if (nest == 0) {
                    break;
                }
                nest--;
            }
            this.buf.append((char) c);
        }
        this.textValue = this.buf.toString().trim();
        return this.eventType = "doctype".equals(word.toLowerCase()) ? DOCDECL : COMMENT;
    }

    /** Reads attributes up to the tag's end; true when the tag closes itself with "/>". */
    private boolean readAttributes() throws IOException {
        while (true) {
            int c = skipSpace();
            if (c == -1 || c == '>') {
                return false;
            }
            // A '/' or '?' that is not followed by '>' is skipped, so "<a / href=x>" still gets
            // href.
            if (c == '/' || c == '?') {
                int c2 = read();
                if (c2 == '>') {
                    return c == '/';
                }
                unread(c2);
                continue;
            }
            if (c == '<') {
                // an unclosed tag: the next one starts here
                unread(c);
                return false;
            }
            unread(c);
            String name = readName();
            // A character that cannot start a name, such as a stray '=', gives an empty name;
            // consuming it prevents an endless loop.
            if (name.length() == 0) {
                read();
                continue;
            }
            // An attribute without '=' takes its own name as its value, e.g. checked becomes
            // checked="checked".
            String value = name;
            c = skipSpace();
            if (c == '=') {
                c = skipSpace();
                this.buf.setLength(0);
                // A quoted value runs to the matching quote, across '>' and newlines; if the quote
                // is never closed, it takes the rest of the stream.
                if (c == '"' || c == '\'') {
                    int quote = c;
                    while ((c = read()) != -1 && c != quote) {
                        this.buf.append((char) c);
                    }
                } else {
                    // An unquoted value ends at whitespace or '>'; the '>' is pushed back for the
                    // loop to see, and at end of stream unread(-1) does nothing.
                    while (c != -1 && c != '>' && !isSpace(c)) {
                        this.buf.append((char) c);
                        c = read();
                    }
                    unread(c);
                }
                // Values are entity-decoded but names are not; duplicate names are both kept.
                value = decodeEntities(this.buf.toString());
            } else {
                unread(c);
            }
            // Capacity doubles when full: 8, 16, 32 and so on.
            if (this.attributeCount == this.attrNames.length) {
                String[] n = new String[this.attributeCount * 2];
                String[] v = new String[this.attributeCount * 2];
                System.arraycopy(this.attrNames, 0, n, 0, this.attributeCount);
                System.arraycopy(this.attrValues, 0, v, 0, this.attributeCount);
                this.attrNames = n;
                this.attrValues = v;
            }
            this.attrNames[this.attributeCount] = name;
            this.attrValues[this.attributeCount] = value;
            this.attributeCount++;
        }
    }

    private String readText() throws IOException {
        this.buf.setLength(0);
        int c;
        while ((c = read()) != -1) {
            // A '<' ends the text only when the next character could start markup; c2 is pushed
            // back first so that '<' comes out of the stack first.
            if (c == '<') {
                int c2 = read();
                unread(c2);
                if (isNameStart(c2) || c2 == '/' || c2 == '!' || c2 == '?') {
                    unread(c);
                    break;
                }
            }
            this.buf.append((char) c);
        }
        return decodeEntities(this.buf.toString());
    }

    /** Reads the content of a raw-text element up to its end tag, which is left for the next event. */
    private boolean readRaw(String name) throws IOException {
        this.buf.setLength(0);
        // At each '>' or whitespace, the characters just before it are compared with "</name",
        // ignoring case. For example, for "x</script>" with end "</script" (length 8): n=10 and
        // at=1, substring(1,9) matches, and the buffer is cut to "x".
        String end = "</" + name;
        int c;
        while ((c = read()) != -1) {
            this.buf.append((char) c);
            int n = this.buf.length();
            if (c == '>' || isSpace(c)) {
                int at = n - 1 - end.length();
                if (at >= 0 && this.buf.toString().substring(at, n - 1).toLowerCase().equals(end)) {
                    this.buf.setLength(at);
                    this.textValue = this.buf.toString();
                    this.tagName = name;
                    // With "</script >" the match is found at the space, and the rest of the tag
                    // is consumed.
                    if (c != '>') {
                        skipTo('>');
                    }
                    this.pendingEnd = name;
                    return true;
                }
            }
        }
        // End of stream without the end tag: the text read so far is the event if there is any.
        this.textValue = this.buf.toString();
        return this.textValue.length() > 0;
    }

    private String readName() throws IOException {
        this.buf.setLength(0);
        int c;
        // A '?' ends the name only after the first character, so "<?xml?>" yields target "xml".
        // Input such as "</>" gives an empty name.
        while ((c = read()) != -1 && !isSpace(c) && c != '>' && c != '/' && c != '=' && c != '<' && !(c == '?' && this.buf.length() > 0)) {
            this.buf.append((char) c);
        }
        // The character that ended the name is pushed back for the caller to see.
        unread(c);
        String name = this.buf.toString();
        return this.state == 0 ? name.toLowerCase() : name;
    }

    /**
     * The first non-space character is consumed, not pushed back, and returned; -1 at end of
     * stream.
     */
    private int skipSpace() throws IOException {
        int c;
        while ((c = read()) != -1 && isSpace(c)) {
        }
        return c;
    }

    private void skipTo(int ch) throws IOException {
        int c;
        while ((c = read()) != -1 && c != ch) {
        }
    }

    /** Replaces character and entity references; unknown ones are left as written. */
    public static String decodeEntities(String s) {
        // With no '&', the input string itself is returned.
        int amp = s.indexOf('&');
        if (amp == -1) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        out.append(s.substring(0, amp));
        int i = amp;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c != '&') {
                out.append(c);
                i++;
                continue;
            }
            int semi = s.indexOf(';', i);
            // The ';' must be within 10 characters of the '&': "&hellip;" (distance 7) qualifies.
            if (semi == -1 || semi - i > 10) {
                out.append(c);
                i++;
                continue;
            }
            String ref = s.substring(i + 1, semi);
            int ch = -1;
            // "&#65;" and "&#x41;" both give 'A'. A bad number such as "&#x;" makes ch -1.
            if (ref.length() > 1 && ref.charAt(0) == '#') {
                try {
                    if (ref.charAt(1) == 'x' || ref.charAt(1) == 'X') {
                        ch = Integer.parseInt(ref.substring(2), 16);
                    } else {
                        ch = Integer.parseInt(ref.substring(1));
                    }
                } catch (NumberFormatException e) {
                    ch = -1;
                }
            } else {
                for (int k = 0; k < ENTITY_NAMES.length; k++) {
                    if (ENTITY_NAMES[k].equals(ref)) {
                        ch = ENTITY_CHARS[k];
                        break;
                    }
                }
            }
            // For an unknown or non-BMP reference, only the '&' is copied and scanning continues
            // from the next character, so the rest appears as written.
            if (ch < 0 || ch > 0xFFFF) {
                out.append(c);
                i++;
            } else {
                out.append((char) ch);
                i = semi + 1;
            }
        }
        return out.toString();
    }

    private void unread(int c) {
        // End of stream is never pushed back, so each later read() asks the source again.
        if (c == -1) {
            return;
        }
        if (this.pushed == this.pushback.length) {
            int[] p = new int[this.pushed * 2];
            System.arraycopy(this.pushback, 0, p, 0, this.pushed);
            this.pushback = p;
        }
        this.pushback[this.pushed++] = c;
    }

    private int read() throws IOException {
        if (this.pushed > 0) {
            return this.pushback[--this.pushed];
        }
        if (this.decoder == 2) {
            return this.reader == null ? -1 : this.reader.read();
        }
        if (this.in == null) {
            return -1;
        }
        int b = this.in.read();
        // In Latin-1 mode, each byte is returned as its own code point.
        if (b < 0x80 || this.decoder == 1) {
            return b;
        }
        // UTF-8 sequence; a byte that does not fit one is taken as Latin-1
        int extra = (b & 0xE0) == 0xC0 ? 1 : (b & 0xF0) == 0xE0 ? 2 : (b & 0xF8) == 0xF0 ? 3 : 0;
        if (extra == 0) {
            return b;
        }
        int value = b & (0x3F >> extra);
        for (int i = 0; i < extra; i++) {
            int nb = this.in.read();
            // A byte that does not continue the sequence is pushed back and the lead byte is
            // returned as Latin-1. Continuation bytes already taken before it are not returned.
            if (nb == -1 || (nb & 0xC0) != 0x80) {
                unread(nb);
                return b;
            }
            value = (value << 6) | (nb & 0x3F);
        }
        // Code points above the BMP do not fit in one char and become '?'.
        return value > 0xFFFF ? '?' : value;
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }

    private static boolean isNameStart(int c) {
        // Any non-ASCII character may start a name.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' || c > 0x7F;
    }

    private static boolean contains(String[] list, String s) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return true;
            }
        }
        return false;
    }
}
