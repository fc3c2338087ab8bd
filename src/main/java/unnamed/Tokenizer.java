/*
 * Splits a CSS string into tokens one at a time, with pos as the only cursor: the constructor
 * reads the first token, and each advance replaces type and text with the next. A caller inspects
 * the current token, then calls advance. Every advance first runs skipSpace, so comments and the
 * HTML comment markers never become tokens. Kinds are tried in a fixed order: quoted strings,
 * numbers, at-keywords and hashes, names and url(...), the two-character operators, then any
 * single character. At the end the token stays -1 with null text on every later call.
 */
package unnamed;

/**
 * CSS tokenizer for StyleSheet and Style. type is -1 at the end, -2 a name, -3 an at-keyword
 * (text without '@'), -4 a quoted string (text without quotes), -5 a number with its unit
 * ("1.2", "5px", "50%"), -6 a hash (text without '#'), -7 url(...) (text the address), -14 white
 * space (only when asked for), -17 "~=", -18 "|=", else the character's code with text the character.
 * Comments and the "<!--" / "-->" markers count as white space.
 */
public final class Tokenizer {

    public int type = -1;
    public String text = null;
    /** Where the sheet came from, for resolving its relative addresses. */
    public String url = null;

    private final String css;
    private int pos = 0;

    public Tokenizer(String url, String css) {
        this.url = url;
        this.css = css == null ? "" : css;
        // Reads the first token at once, so type and text are valid before any call of advance;
        // leading white space is skipped because keepSpace is false.
        advance(false);
    }

    /** Moves to the next token; with keepSpace a run of white space is a token of its own. */
    public final void advance(boolean keepSpace) {
        String s = this.css;
        int n = s.length();
        int start = this.pos;
        skipSpace();
        // A white-space token is made only when space was skipped and input remains, so trailing
        // space gives -1, not -14. For "a  b" with keepSpace, the token after "a" is -14, then
        // "b".
        if (keepSpace && this.pos > start && this.pos < n) {
            this.type = -14;
            this.text = " ";
            return;
        }
        if (this.pos >= n) {
            this.type = -1;
            this.text = null;
            return;
        }
        char c = s.charAt(this.pos);
        char d = this.pos + 1 < n ? s.charAt(this.pos + 1) : 0;
        if (c == '"' || c == '\'') {
            int end = this.pos + 1;
            StringBuffer sb = new StringBuffer();
            while (end < n && s.charAt(end) != c) {
                char e = s.charAt(end);
                // A backslash takes the next character as it is, so 'a\'b' gives the text a'b; an
                // unclosed string runs to the end of the sheet.
                if (e == '\\' && end + 1 < n) {
                    end++;
                    e = s.charAt(end);
                }
                sb.append(e);
                end++;
            }
            this.pos = end < n ? end + 1 : end;
            this.type = -4;
            this.text = sb.toString();
            return;
        }
        // A number starts with a digit, with '.' and a digit, or with a sign before either:
        // "-.5em" passes by the third-character check and gives -5 with the text "-.5em".
        if (isDigit(c) || (c == '.' && isDigit(d)) || ((c == '-' || c == '+') && (isDigit(d) || (d == '.' && this.pos + 2 < n && isDigit(s.charAt(this.pos + 2)))))) {
            int end = this.pos + 1;
            while (end < n && (isDigit(s.charAt(end)) || s.charAt(end) == '.')) {
                end++;
            }
            // The unit stops at '-', so "5px-1" gives "5px" and then the number "-1".
            while (end < n && (isNameChar(s.charAt(end)) || s.charAt(end) == '%') && s.charAt(end) != '-') {
                end++;
            }
            this.type = -5;
            this.text = s.substring(this.pos, end);
            this.pos = end;
            return;
        }
        if (c == '@' || c == '#') {
            int end = nameEnd(this.pos + 1);
            // A bare '@' or '#' with no name after it falls through and ends as a one-character
            // token.
            if (end > this.pos + 1) {
                this.type = c == '@' ? -3 : -6;
                this.text = s.substring(this.pos + 1, end);
                this.pos = end;
                return;
            }
        }
        if (isNameStart(c) || (c == '-' && isNameStart(d))) {
            int end = nameEnd(this.pos + 1);
            String name = s.substring(this.pos, end);
            if (end < n && s.charAt(end) == '(' && "url".equals(name.toLowerCase())) {
                int close = s.indexOf(')', end);
                if (close == -1) {
                    close = n;
                }
                // The inner text is trimmed and one pair of outer quotes is removed: url( "a.png"
                // ) gives a.png. With no ')' the rest of the sheet is taken.
                String inner = s.substring(end + 1, close).trim();
                if (inner.length() > 1 && (inner.charAt(0) == '"' || inner.charAt(0) == '\'')) {
                    inner = inner.substring(1, inner.length() - 1);
                }
                this.type = -7;
                this.text = inner;
                this.pos = close < n ? close + 1 : n;
                return;
            }
            this.type = -2;
            this.text = name;
            this.pos = end;
            return;
        }
        if ((c == '~' || c == '|') && d == '=') {
            this.type = c == '~' ? -17 : -18;
            this.text = s.substring(this.pos, this.pos + 2);
            this.pos += 2;
            return;
        }
        this.type = c;
        this.text = String.valueOf(c);
        this.pos++;
    }

    private void skipSpace() {
        String s = this.css;
        int n = s.length();
        while (this.pos < n) {
            char c = s.charAt(this.pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                this.pos++;
            } else if (c == '/' && this.pos + 1 < n && s.charAt(this.pos + 1) == '*') {
                // An unclosed comment swallows the rest of the sheet.
                int end = s.indexOf("*/", this.pos + 2);
                this.pos = end == -1 ? n : end + 2;
            } else if (s.startsWith("<!--", this.pos)) {
                this.pos += 4;
            } else if (s.startsWith("-->", this.pos)) {
                this.pos += 3;
            } else {
                break;
            }
        }
    }

    private int nameEnd(int from) {
        String s = this.css;
        int end = from;
        while (end < s.length()) {
            char c = s.charAt(end);
            // An escape keeps the backslash and the character after it inside the name text.
            if (c == '\\' && end + 1 < s.length()) {
                end += 2;
            } else if (isNameChar(c)) {
                end++;
            } else {
                break;
            }
        }
        return end;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNameStart(char c) {
        // Every character above 0x7F counts as a name character, so non-ASCII names are read
        // whole.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c > 0x7F;
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || isDigit(c) || c == '-';
    }
}
