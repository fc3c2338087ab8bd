package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/** Base of the markup handlers: drives the pull tokenizer, keeps the open elements and their CSS styles. */
public abstract class TagHandler {

    public WebPage page = null;
    public CardContext request = null;
    // The request that queues the page's images and other sub-loads while the markup is read.
    public CardContext dispatcher = null;
    public Style currentStyle = null;
    public Object currentLink = null;
    public boolean finished = false;
    // Hashes of the tags whose style is worked out from the style sheets; null means every tag.
    public int[] tagKeys = null;

    protected Callback parser = null;
    protected PageLoader loader = null;

    private StyleSheet sheet = null;
    private StyleSheet extraSheet = null;
    // Hashes of the tags that take no style of their own.
    private int[] plainKeys = null;
    // Open elements: names, hashes, the style before each one and the descendant branches matched.
    private String[] openNames = new String[32];
    /**
     * openNames, openHashes, savedStyles and savedBranches are parallel: index i describes the
     * same open element, and they always grow together.
     */
    private int[] openHashes = new int[32];
    private Style[] savedStyles = new Style[32];
    private Vector[] savedBranches = new Vector[32];
    private int open = 0;
    private Vector branches = null;
    // Index of the open element styled display: none; it and all inside it reach no handler. -1: none.
    private int hiddenAt = -1;

    public TagHandler(WebPage page, CardContext request, Callback parser, PageLoader loader) {
        this.page = page;
        this.request = request;
        this.parser = parser;
        this.loader = loader;
        // The dispatcher starts as the request itself.
        this.dispatcher = request;
        this.currentStyle = new Style();
    }

    public abstract void startTag(String name, int hash);

    public abstract void endTag(String name, int hash);

    public abstract void onText(String text);

    /** Called for comments; the default ignores them. */
    public void onComment(String text) {
    }

    /** The value of the attribute of the current start tag, or null. */
    public final String attr(String name) {
        return this.parser == null ? null : this.parser.attributeValue(name);
    }

    public final boolean hasAttr(String name) {
        return attr(name) != null;
    }

    /** Number of elements open around the current one (the current start tag included). */
    public final int depth() {
        return this.open;
    }

    /**
     * Takes the style sheet the tags are matched against, the tags that get no style, and extra
     * rules (parsed into the sheet).
     */
    public final void applyStyles(StyleSheet styleSheet, int[] plain, String css) {
        // A null sheet becomes an empty one, so styleFor can always match against it and the extra
        // rules still apply.
        this.sheet = styleSheet == null ? new StyleSheet() : styleSheet;
        // The extra rules go to a sheet of their own, so a shared sheet does not grow on every page.
        this.extraSheet = StringUtil.isNotEmpty(css) ? new StyleSheet().parse(null, css, 1) : null;
        this.plainKeys = plain;
    }

    /** Adds the rules of a style element or a linked sheet of the document. */
    protected final void addStyleSheet(String css) {
        // Created on first use. The rules of every style element collect in one sheet, after any
        // extra rules from applyStyles.
        if (this.extraSheet == null) {
            this.extraSheet = new StyleSheet();
        }
        this.extraSheet.parse(null, css, 2);
    }

    /**
     * Reads the markup up to its end, or until a handler sets finished or the request stops. A
     * read error (an UnsupportedEncodingException among them) reaches the caller unchanged.
     */
    public final void parse(InputStream in) {
        try {
            // IOException leaves through rethrow unchanged, so parse needs no throws clause.
            readAll(in);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    private void readAll(InputStream in) throws IOException {
        Callback p = this.parser;
        if (p == null) {
            p = this.parser = new Callback();
        }
        // The stream is opened only at document start. A parser that has already started is read
        // on from its current event.
        if (p.eventType == Callback.START_DOCUMENT) {
            p.open(in, this.request == null ? null : this.request.charset);
            p.next();
        }
        int event = p.eventType;
        while (event != Callback.END_DOCUMENT && !this.finished) {
            // A stopped request ends the reading; the elements still open are closed below.
            if (this.request != null && !this.request.isRunning()) {
                break;
            }
            switch (event) {
                case Callback.START_TAG:
                    openTag(p.tagName);
                    break;
                case Callback.END_TAG:
                    closeTag(p.tagName);
                    break;
                case Callback.TEXT: {
                    String text = collapse(p.text());
                    // Text inside a hidden element, and text that collapsed to nothing, reaches no
                    // handler.
                    if (text.length() > 0 && this.hiddenAt < 0) {
                        onText(text);
                    }
                    break;
                }
                case Callback.COMMENT:
                    onComment(p.text());
                    break;
                default:
                    break;
            }
            event = p.next();
        }
        // Elements left open at the end get their endTag, innermost first, unless a handler has
        // set finished.
        while (this.open > 0 && !this.finished) {
            closeTag(this.openNames[this.open - 1]);
        }
        p.close();
    }

    /** Closes the open elements a new start tag ends in HTML: an option, list item, cell or paragraph left open. */
    private void closeImplied(String name) {
        // Several implied ends can close in a row. For example, a new "tr" closes an open "td" and
        // then the "tr" around it.
        while (this.open > 0) {
            String last = this.openNames[this.open - 1];
            boolean ends;
            if ("option".equals(name) || "li".equals(name)) {
                ends = last.equals(name);
            } else if ("dt".equals(name) || "dd".equals(name)) {
                ends = "dt".equals(last) || "dd".equals(last);
            } else if ("tr".equals(name)) {
                ends = "tr".equals(last) || "td".equals(last) || "th".equals(last);
            } else if ("td".equals(name) || "th".equals(name)) {
                ends = "td".equals(last) || "th".equals(last);
            } else {
                // Any block start ends an open paragraph, a new "p" included.
                ends = "p".equals(last) && contains(BLOCKS, name);
            }
            if (!ends) {
                return;
            }
            closeTag(last);
        }
    }

    private static final String[] BLOCKS = {"p", "div", "ul", "ol", "dl", "table", "h1", "h2", "h3", "h4", "h5", "h6", "form",
            "pre", "blockquote", "hr", "center", "address", "fieldset"};

    private static boolean contains(String[] list, String s) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    private void openTag(String name) {
        // Implied ends are closed before the push, so the new element becomes a sibling rather
        // than a child.
        closeImplied(name);
        int hash = name.hashCode();
        // All four arrays double together, e.g. 32 to 64 slots.
        if (this.open == this.openNames.length) {
            int n = this.open * 2;
            String[] names = new String[n];
            int[] hashes = new int[n];
            Style[] styles = new Style[n];
            Vector[] br = new Vector[n];
            System.arraycopy(this.openNames, 0, names, 0, this.open);
            System.arraycopy(this.openHashes, 0, hashes, 0, this.open);
            System.arraycopy(this.savedStyles, 0, styles, 0, this.open);
            System.arraycopy(this.savedBranches, 0, br, 0, this.open);
            this.openNames = names;
            this.openHashes = hashes;
            this.savedStyles = styles;
            this.savedBranches = br;
        }
        this.openNames[this.open] = name;
        this.openHashes[this.open] = hash;
        // The parent's style and branches are saved here and restored by closeTag.
        this.savedStyles[this.open] = this.currentStyle;
        this.savedBranches[this.open] = this.branches;
        this.open++;
        // A plain tag, or one outside tagKeys, shares the parent's Style object and keeps the
        // parent's branches.
        if (this.sheet != null && !contains(this.plainKeys, hash) && (this.tagKeys == null || contains(this.tagKeys, hash))) {
            this.currentStyle = styleFor(name);
        }
        // Only the outermost hidden element is recorded; hidden elements inside it do not move
        // hiddenAt.
        if (this.hiddenAt < 0 && this.currentStyle.isHidden()) {
            this.hiddenAt = this.open - 1;
        }
        // startTag is skipped for the hidden element itself and for everything inside it.
        if (this.hiddenAt < 0) {
            startTag(name, hash);
        }
    }

    /** Closes the named element and every element left open inside it; a stray end tag is dropped. */
    private void closeTag(String name) {
        int at = this.open - 1;
        // Searches from the innermost element, so the nearest open element with that name is the
        // one closed.
        while (at >= 0 && !this.openNames[at].equals(name)) {
            at--;
        }
        if (at < 0) {
            return;
        }
        // Pops down to and including index at, calling endTag innermost first.
        while (this.open > at) {
            if (this.hiddenAt < 0) {
                endTag(this.openNames[this.open - 1], this.openHashes[this.open - 1]);
            }
            this.open--;
            // hiddenAt is checked before this, so the hidden element gets no endTag, matching its
            // skipped startTag. Its ancestors get theirs again.
            if (this.open == this.hiddenAt) {
                this.hiddenAt = -1;
            }
            this.currentStyle = this.savedStyles[this.open];
            this.branches = this.savedBranches[this.open];
            // Cleared slots let the popped names, styles and branches be collected.
            this.savedStyles[this.open] = null;
            this.savedBranches[this.open] = null;
            this.openNames[this.open] = null;
        }
    }

    /** The style of the current start tag: the parent's style with the matching rules merged in. */
    private Style styleFor(String name) {
        Hashtable attrs = new Hashtable();
        // Attribute names are lowercased for matching; values are kept as they are.
        for (int i = 0; i < this.parser.attributeCount; i++) {
            attrs.put(this.parser.attributeName(i).toLowerCase(), this.parser.attributeValue(i));
        }
        Vector rules = new Vector();
        Vector children = new Vector();
        Vector descendants = new Vector();
        String id = (String) attrs.get("id");
        this.sheet.match(name, null, attrs, rules, children, descendants);
        if (this.extraSheet != null) {
            this.extraSheet.match(name, null, attrs, rules, children, descendants);
        }
        // A Vector entry is the parent's group of child-combinator sheets and applies only at this
        // level. A bare StyleSheet entry is a descendant branch and applies at every deeper level.
        if (this.branches != null) {
            for (int i = 0; i < this.branches.size(); i++) {
                Object branch = this.branches.elementAt(i);
                if (branch instanceof Vector) {
                    Vector kids = (Vector) branch;
                    for (int j = 0; j < kids.size(); j++) {
                        ((StyleSheet) kids.elementAt(j)).match(name, null, attrs, rules, children, descendants);
                    }
                } else {
                    ((StyleSheet) branch).match(name, null, attrs, rules, children, descendants);
                }
            }
        }
        // The branches passed down keep the inherited descendant sheets, drop the parent's child
        // group, and add this element's new descendants and its own child group.
        Vector next = new Vector();
        if (this.branches != null) {
            for (int i = 0; i < this.branches.size(); i++) {
                if (!(this.branches.elementAt(i) instanceof Vector)) {
                    next.addElement(this.branches.elementAt(i));
                }
            }
        }
        for (int i = 0; i < descendants.size(); i++) {
            next.addElement(descendants.elementAt(i));
        }
        // Child branches are kept together so that they reach only the next level.
        if (children.size() > 0) {
            next.addElement(children);
        }
        // null when nothing is carried down, which lets the loops above skip quickly.
        this.branches = next.size() == 0 ? null : next;
        Style style = new Style();
        // Starts from the parent's inherited properties. Rules are merged in the order collected
        // (main sheet, extra sheet, branches), and the inline style is merged last.
        style.copyFrom(this.currentStyle.inherited());
        for (int i = 0; i < rules.size(); i++) {
            style.merge((Style) rules.elementAt(i));
        }
        String inline = (String) attrs.get("style");
        if (StringUtil.isNotEmpty(inline)) {
            // Inline declarations are wrapped in a dummy "x" selector so the sheet parser can read
            // them; they are then matched with the element's id.
            StyleSheet own = new StyleSheet().parse(null, "x{" + inline + "}", 9);
            Vector ownRules = new Vector();
            own.match("x", id, null, ownRules, null, null);
            for (int i = 0; i < ownRules.size(); i++) {
                style.merge((Style) ownRules.elementAt(i));
            }
        }
        return style;
    }

    /** Folds runs of white space into one space and drops text that is only white space. */
    protected static String collapse(String text) {
        if (text == null) {
            return "";
        }
        // Example: "  a \n b  " becomes " a b ". Each run of white space becomes one space,
        // including the leading and trailing runs.
        StringBuffer out = new StringBuffer(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                space = true;
            } else {
                // Leading white space is not emitted here; it is restored as one space below.
                if (space && out.length() > 0) {
                    out.append(' ');
                }
                space = false;
                out.append(c);
            }
        }
        if (space && out.length() > 0) {
            out.append(' ');
        }
        // The leading space is added only when some non-space text is left, so white-space-only
        // text returns "".
        if (out.length() > 0 && (text.charAt(0) == ' ' || text.charAt(0) == '\n' || text.charAt(0) == '\r' || text.charAt(0) == '\t')) {
            out.insert(0, ' ');
        }
        return out.toString();
    }

    private static boolean contains(int[] list, int value) {
        // A null list contains nothing. With no plainKeys, every tag can take a style.
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the open elements and the styles; the handler can read another document afterwards. */
    public void reset() {
        // Only the used slots are cleared; the arrays keep their grown size.
        for (int i = 0; i < this.open; i++) {
            this.openNames[i] = null;
            this.savedStyles[i] = null;
            this.savedBranches[i] = null;
        }
        this.open = 0;
        this.hiddenAt = -1;
        this.branches = null;
        this.currentLink = null;
        this.finished = false;
        // With the sheets dropped, no style is worked out until applyStyles is called again.
        this.sheet = null;
        this.extraSheet = null;
        this.plainKeys = null;
        this.tagKeys = null;
        this.currentStyle = new Style();
    }

    // Lets a checked exception pass through a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original Throwable is thrown as it is.
        throw (T) thrown;
    }
}
