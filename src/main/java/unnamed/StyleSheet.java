package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages CSS stylesheet parsing, rule storage, and query-time matching.
 *
 * Rules are stored in a hierarchical tree keyed by selector components
 * (element, id, class, attribute). During matching, style rules from
 * all applicable branches are collected and merged by specificity.
 */
public final class StyleSheet {

    /** Element-name-keyed sub-sheets (e.g., "div" -> StyleSheet). */
    private Hashtable elementRules;

    /** Pseudo-class sub-sheets (e.g., "hover" -> StyleSheet). */
    private Hashtable pseudoRules;

    /** Attribute names and their branch kinds (7=exists, 8=equals, 9=word list, 10=hyphen prefix). */
    private Vector keys;
    /**
     * This buffer is parallel to keys and values. The char at i is the branch kind of keys[i] and
     * values[i].
     */
    private StringBuffer keyTypes;

    /** Per attribute branch: a sub-sheet (kind 7) or a value-keyed Hashtable of sub-sheets. */
    private Vector values;

    /** Sub-sheet for direct-child combinators (">"). */
    private StyleSheet childBranch;

    /** Sub-sheet for descendant combinators (" "). */
    private StyleSheet descendantBranch;

    /** Property rules stored at the leaf nodes of the sheet tree. */
    private Vector rules;

    /** Total time spent parsing this sheet (accumulated across parses). */
    private long parseTime;

    /** Total length of all parsed stylesheet source text. */
    private int sourceLength;

    /** List of stylesheet URLs that were parsed. */
    private StringBuffer sourceNames;

    /**
     * Parses a CSS stylesheet from a string.
     * Builds the rule tree by processing @media, @import, and rules.
     */
    public final StyleSheet parse(String url, String css, int nodeIdx) {
        // Elapsed time is added to parseTime only on a normal finish. The early return inside a
        // skipped @media block records nothing.
        long startTime = System.currentTimeMillis();
        Tokenizer tk = new Tokenizer(url, css);
        // idx counts rules and @imports. With nodeIdx it forms the order: nodeIdx 2 and idx 5 give
        // 2005, and order rises with nodeIdx while a sheet has fewer than 1000 counted items.
        int idx = 0;

        // Token type -1 ends the stream; every loop in this class stops on it.
        while (tk.type != -1) {
            if (tk.type == -3) {
                if ("media".equals(tk.text)) {
                    tk.advance(false);
                    int tokenType = 0;

                    do {
                        // 44 is ',' and is skipped between media types.
                        if (tk.type != 44) {
                            int evaluated;
                            // Check if the media query is all, screen, or handheld
                            evaluated = (tk.text != null && tk.text.trim().length() != 0
                                    ? (tk.text.toLowerCase().indexOf("all") != -1
                                    || tk.text.toLowerCase().indexOf("screen") != -1
                                    || tk.text.toLowerCase().indexOf("handheld") != -1 ? 1 : 0) : 1);

                            // The block is kept if any query contains "all", "screen" or
                            // "handheld" as a substring. An empty query also counts, so "print,
                            // screen" gives 1.
                            tokenType |= evaluated;
                        }
                        tk.advance(false);
                    } while (tk.type != 123 && tk.type != -1);
                    // This consumes '{'. A kept block's rules are parsed at top level, and its
                    // closing '}' is eaten by the 125 branch below.
                    tk.advance(false);

                    // If the media query is irrelevant, skip the block
                    if (tokenType == 0) {
                        // depth starts at 1 for the '{' already consumed. Nested braces are
                        // counted, so skipping stops after the matching '}'.
                        int depth = 1;
                        do {
                            switch (tk.type) {
                                case -1:
                                    return this;
                                case 123:
                                    depth++;
                                    break;
                                case 125:
                                    depth--;
                                    break;
                                default:
                                    break;
                            }
                            tk.advance(false);
                        } while (depth > 0);
                    }
                    continue;
                } else if ("import".equals(tk.text)) {
                    tk.advance(false);
                    tk.advance(false);
                    StringBuffer importUrl = new StringBuffer();

                    // Collect the URL from the semicolon-terminated string
                    while (tk.type != 59 && tk.type != -1) {
                        // The URL tokens are gathered up to ';' (59).
                        importUrl.append(tk.text);
                        tk.advance(false);
                    }
                    tk.advance(false);
                    // @import counts toward idx like a rule.
                    idx++;
                    continue;
                }

                // Unsupported @-rule - skip
                new StringBuffer().append("unsupported @").append(tk.text);
                // The at-keyword, its prelude and its terminating ';' or whole block are skipped.
                tk.advance(false);
                while (tk.type != 59 && tk.type != 123 && tk.type != 125 && tk.type != -1) {
                    tk.advance(false);
                }
                if (tk.type == 123) {
                    int depth = 0;
                    do {
                        if (tk.type == 123) {
                            depth++;
                        } else if (tk.type == 125) {
                            depth--;
                        }
                        tk.advance(false);
                    } while (depth > 0 && tk.type != -1);
                } else if (tk.type == 59) {
                    tk.advance(false);
                }
                continue;
            }

            // 125 is '}', here the end of a kept @media block.
            if (tk.type == 125) {
                tk.advance(false);
                continue;
            }

            // Tokens -19 and -20 are not consumed here
            if (tk.type == -19 || tk.type == -20) {
                continue;
            }

            // Parse comma-separated selector list: s1 [, s2 ...]
            Vector sels = new Vector();

            while (true) {
                // An unusable selector yields null and is skipped when merging, without discarding
                // the other selectors in the list.
                sels.addElement(parseSelector(tk));
                if (tk.type != 44) {
                    break;
                }
                tk.advance(false);
            }

            // Parse the declaration block: { prop: value; ... }
            Style decls = new Style();
            // Without '{', the declarations stay empty and nothing is merged.
            if (tk.type == 123) {
                tk.advance(false);
                decls.readBlock(tk);
            }

            // Merge the declarations into all matching selector styles
            for (int i = 0; i < sels.size(); i++) {
                Style st = (Style) sels.elementAt(i);
                if (st != null) {
                    // Every selector in the list gets the same order value.
                    st.order = nodeIdx * 1000 + idx;
                    st.merge(decls);
                }
            }

            tk.advance(false); // Skip closing '}'
            idx++;
        }

        // Record parse statistics
        this.parseTime += System.currentTimeMillis() - startTime;
        // Parse time, length and source names accumulate over all parses into this sheet.
        this.sourceLength += css.length();

        if (sourceNames == null) {
            sourceNames = new StringBuffer();
        }
        sourceNames.append(url).append(',');
        return this;
    }

    /**
     * Parses a single CSS selector, building the rule tree path.
     * Each selector component (tag, .class, #id, [attr], :pseudo, combinator)
     * becomes a branch in the tree.
     *
     * Returns the leaf Style that will hold property declarations,
     * or null if the selector cannot be parsed.
     */
    private Style parseSelector(Tokenizer tk) {
        // Set when the selector cannot be parsed
        boolean pseudo = false;
        // Weights: id 10000; class, attribute value and pseudo-class 100; element and
        // pseudo-element 1. For example, "div.a#b" gives 10101; [attr] alone adds nothing.
        int specificity = 0;
        StyleSheet node = this;

        // Each component either continues with the next token or breaks out to the leaf check.
        while (true) {
            selector:
            switch (tk.type) {
                case -14:  // separator before a combinator or the next compound selector
                    tk.advance(false);
                    // '{', ',' or the end of the stream after a separator ends the selector;
                    // anything else is a combinator.
                    if (tk.type != 123 && tk.type != 44 && tk.type != -1) {
                        if (tk.type == 62) {  // '>' child combinator
                            if (node.childBranch == null) {
                                node.childBranch = new StyleSheet();
                            }
                            node = node.childBranch;
                            tk.advance(false);
                            continue;
                        }
                        // descendant combinator
                        if (node.descendantBranch == null) {
                            node.descendantBranch = new StyleSheet();
                        }
                        node = node.descendantBranch;
                        // No advance here: the current token begins the next compound selector.
                        continue;
                    }
                    break;
                case -6:  // #id
                    // '\b' is kind 8. getBranch maps "id" with a value to 8 regardless.
                    node = node.getBranch('\b', "id", tk.text);
                    specificity += 10000;
                    tk.advance(true);
                    continue;
                case -2:  // element name
                    if (node.elementRules == null) {
                        node.elementRules = new Hashtable();
                    }
                    // Element names are stored lowercased. match() looks up tagName unchanged, so
                    // callers must pass it lowercase.
                    node = getOrCreate(node.elementRules, tk.text.toLowerCase());
                    specificity++;
                    tk.advance(true);
                    continue;
                case 42:  // '*'
                    tk.advance(true);
                    continue;
                case 46:  // '.' class
                    tk.advance(false);
                    // The class name must be token -2. Otherwise the selector is dropped, but the
                    // branch below is still created.
                    pseudo = tk.type != -2;
                    node = node.getBranch('\t', "class", tk.text);
                    specificity += 100;
                    tk.advance(true);
                    continue;
                case 58:  // ':' pseudo-class
                    tk.advance(false);
                    pseudo = tk.type != -2;
                    if (node.pseudoRules == null) {
                        node.pseudoRules = new Hashtable();
                    }
                    // Pseudo-class names are stored as written, not lowercased.
                    node = getOrCreate(node.pseudoRules, tk.text);

                    // Pseudo-elements (first-line, first-letter, before, after)
                    // get low specificity
                    if (!"first-line".equals(tk.text) && !"first-letter".equals(tk.text)
                            && !"before".equals(tk.text) && !"after".equals(tk.text)) {
                        // Pseudo-elements weigh like element names; pseudo-classes weigh like
                        // classes.
                        specificity += 100;
                    } else {
                        specificity++;
                    }
                    tk.advance(true);
                    continue;
                case 62:  // '>' child combinator
                    if (node.childBranch == null) {
                        node.childBranch = new StyleSheet();
                    }
                    node = node.childBranch;
                    tk.advance(false);
                    continue;
                case 91: {  // '[' attribute selector
                    tk.advance(false);
                    String attrName = tk.text.toLowerCase();
                    tk.advance(false);
                    String attrValue = null;
                    int opType;

                    // 93 is ']'.
                    if (tk.type == 93) {  // ']' - [attribute] exists
                        opType = 7;
                    } else {
                        switch (tk.type) {
                            case -18:  // '|='
                                opType = 10;
                                break;
                            case -17:  // '~='
                                opType = 9;
                                break;
                            case 61:  // '='
                                opType = 8;
                                break;
                            default:
                                // Invalid attribute operator
                                pseudo = true;
                                break selector;
                        }
                        tk.advance(false);
                        if (tk.type != -4) {  // value must follow
                            pseudo = true;
                            break selector;
                        }
                        attrValue = tk.text;
                        tk.advance(false);
                        specificity += 100;
                    }

                    // getBranch's remapping also applies here, so [class=x] is stored as word-list
                    // kind 9 and [id~=x] as exact kind 8.
                    node = node.getBranch((char) opType, attrName, attrValue);
                    tk.advance(true);
                    continue;
                }
                default:
                    break;
            }

            if (!pseudo && (tk.type == 44 || tk.type == 123)) {
                // Create the leaf Style for declarations
                Style leaf = new Style();
                // A leaf is made only when the selector ends cleanly at ',' or '{'.
                leaf.specificity = specificity;
                if (node.rules == null) {
                    node.rules = new Vector();
                }
                // Each parsed selector adds its own leaf, even when an identical selector already
                // exists.
                node.rules.addElement(leaf);
                return leaf;
            }

            // Skip the rest of an unusable selector
            while (tk.type != 44 && tk.type != -1 && tk.type != 123) {
                // The rest of the selector is skipped so the caller sees ',', '{' or the end of
                // the stream.
                tk.advance(false);
            }
            return null;
        }
    }

    /**
     * Returns or creates the sub-branch for a specific selector component.
     *
     * Key type (kind parameter):
     *   1, or "id" with a value = exact match (stored as 8)
     *   2, or "class" with a value = whitespace-separated word match (stored as 9)
     *   7 = attribute existence only (sub-sheet branch)
     *   8 = exact attribute value match
     *   9 = attribute value contains the word
     *   10 = attribute value equals or starts with value + '-'
     */
    private StyleSheet getBranch(char kind, String key, String value) {
        // An empty value counts as no value, so "id" or "class" with "" is not remapped.
        boolean hasVal = value != null && value.length() > 0;

        // Remap the kind for special attributes
        if (kind == 1 || ("id".equals(key) && hasVal)) {
            kind = 8;     // ID match
        } else if (kind == 2 || ("class".equals(key) && hasVal)) {
            kind = 9;     // class match
        }

        // Search for an existing branch with matching kind+key
        int index = -1;
        if (keyTypes == null) {
            keyTypes = new StringBuffer();
            this.keys = new Vector();
            values = new Vector();
        } else {
            // Kind and key pairs are unique, because an entry is appended only when no match is
            // found.
            for (int i = 0; i < keyTypes.length(); i++) {
                if (keyTypes.charAt(i) == kind) {
                    Object existingKey = keys.elementAt(i);
                    if (existingKey.equals(key)) {
                        index = i;
                    }
                }
            }
        }

        // For attribute existence (kind 7), use a sub-sheet branch
        if (kind == 7) {  // [attr] exists
            // Kind 7 stores a StyleSheet in values; every other kind stores a Hashtable keyed by
            // value. match() casts by kind.
            if (index == -1) {
                index = keyTypes.length();
                keyTypes.append(kind);
                keys.addElement(key);
                values.addElement(new StyleSheet());
            }
            return (StyleSheet) values.elementAt(index);
        }

        // For ID/class/attr matches, use a Hashtable sub-tree
        if (index == -1) {
            index = keyTypes.length();
            keyTypes.append(kind);
            keys.addElement(key);
            values.addElement(new Hashtable());
        }

        return getOrCreate((Hashtable) values.elementAt(index), value);
    }

    /** Returns or creates a StyleSheet entry in the given Hashtable. */
    private static StyleSheet getOrCreate(Hashtable table, String key) {
        StyleSheet sheet = (StyleSheet) table.get(key);
        if (sheet == null) {
            sheet = new StyleSheet();
            table.put(key, sheet);
        }
        return sheet;
    }

    // section: query-time matching against DOM nodes

    /**
     * Matches a single hashtable-based branch: looks up the key in the
     * hashtable and recursively matches the resulting sub-sheet.
     */
    private static void matchKey(String tagName, String id, Hashtable attrs,
            Hashtable table, String key,
            Vector activeRules, Vector pseudoBranches,
            Vector descendantBranches) {
        // A null key or table matches nothing.
        if (key == null || table == null) {
            return;
        }
        StyleSheet sheet = (StyleSheet) table.get(key);
        if (sheet != null) {
            sheet.match(tagName, id, attrs, activeRules, pseudoBranches, descendantBranches);
        }
    }

    /**
     * Traverses the rule tree matching an element's tag, pseudo-class
     * and attributes. Collects matched rules into {@code activeRules}.
     *
     * @param tagName           element tag name (lowercase)
     * @param id                pseudo-class matched against pseudo-class rules (may be null)
     * @param attrs             all element attribute name-value pairs
     * @param activeRules       Vector to receive matched Style objects
     * @param pseudoBranches    Vector receiving child-combinator branches
     * @param descendantBranches Vector receiving descendant-combinator branches
     */
    public final void match(String tagName, String id, Hashtable attrs,
            Vector activeRules, Vector pseudoBranches,
            Vector descendantBranches) {

        // Merge rules at this tree node into the active ruleset
        if (rules != null && activeRules != null) {
            int i = rules.size();

            // Insertion sort: each style goes after every entry that does not compare greater, so
            // equal entries keep arrival order.
            for (int rule = 0; rule < i; rule++) {
                Style style = (Style) rules.elementAt(rule);
                int insertPedanticIfNeeded;
                Style compareRule;

                // Find the insertion point based on specificity order
                for (insertPedanticIfNeeded = activeRules.size();
                        insertPedanticIfNeeded > 0
                        && (compareRule = (Style) activeRules.elementAt(insertPedanticIfNeeded - 1)).compare(style) > 0;
                        insertPedanticIfNeeded--) {
                    // The identity check runs only on entries that compare greater than the new
                    // style.
                    if (compareRule == style) {
                        insertPedanticIfNeeded = -1;  // Already exists
                        break;
                    }
                }

                if (insertPedanticIfNeeded != -1) {
                    activeRules.insertElementAt(style, insertPedanticIfNeeded);
                }
            }
        }

        // Match against attribute branches
        if (keyTypes != null) {
            for (int k = 0; k < keyTypes.length(); k++) {
                char branchType = keyTypes.charAt(k);
                String storedKey = (String) keys.elementAt(k);
                String branchKeyValue = null;

                // keys hold "id", "class" or the lowercased attribute name, so attrs must use
                // those names.
                if (attrs != null) {
                    branchKeyValue = (String) attrs.get(storedKey);
                }

                // A missing or empty attribute matches no branch, including [attr].
                if (branchKeyValue == null || branchKeyValue.length() == 0) continue;

                switch (branchType) {
                    case 7:  // Attribute existence check ([attr])
                        StyleSheet sub = (StyleSheet) values.elementAt(k);
                        sub.match(tagName, id, attrs, activeRules, pseudoBranches, descendantBranches);
                        break;

                    case 8:  // Exact value (#id, [attr=value])
                        Hashtable idTable = (Hashtable) values.elementAt(k);
                        matchKey(tagName, id, attrs, idTable, branchKeyValue,
                                activeRules, pseudoBranches, descendantBranches);
                        break;

                    case 9:  // Space-separated list (.class, [attr~=value])
                        Hashtable listTable = (Hashtable) values.elementAt(k);
                        // The split is on single spaces, so consecutive spaces produce empty
                        // tokens, which simply find no entry.
                        String[] tokens = splitSpaces(branchKeyValue);
                        for (int j = 0; j < tokens.length; j++) {
                            matchKey(tagName, id, attrs, listTable, tokens[j],
                                    activeRules, pseudoBranches, descendantBranches);
                        }
                        break;

                    case 10:  // [attr|=value] exact or hyphen-prefixed match
                        Hashtable attrTable = (Hashtable) values.elementAt(k);
                        // Kind 10 cannot use a lookup, so every stored value is scanned. Stored
                        // "en" matches both "en" and "en-US".
                        Enumeration e = attrTable.keys();
                        while (e.hasMoreElements()) {
                            String sv = (String) e.nextElement();
                            if (branchKeyValue.equals(sv)
                                    || branchKeyValue.startsWith(sv + '-')) {
                                StyleSheet subSheet = (StyleSheet) attrTable.get(sv);
                                subSheet.match(tagName, id, attrs, activeRules, pseudoBranches, descendantBranches);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Match element-name branch
        if (elementRules != null) {
            matchKey(tagName, id, attrs, elementRules, tagName,
                    activeRules, pseudoBranches, descendantBranches);
        }

        // Collect child-combinator branch
        if (childBranch != null && pseudoBranches != null) {
            // The child branch is handed back rather than matched against this element.
            pseudoBranches.addElement(childBranch);
        }

        // Match pseudo-class branch
        if (pseudoRules != null && id != null && id.length() > 0) {
            // The id parameter is the key for the pseudo-class table.
            matchKey(tagName, id, attrs, pseudoRules, id,
                    activeRules, pseudoBranches, descendantBranches);
        }

        // Collect descendant-combinator branch
        if (descendantBranches != null && descendantBranch != null) {
            descendantBranches.addElement(descendantBranch);
        }
    }

    /** Splits a string at each space. */
    private static String[] splitSpaces(String value) {
        // For example, "a b  c" has three spaces and gives {"a","b","","c"}. A trailing space
        // gives an empty last part.
        int spaceCount = 0;
        int length = value.length();
        int from = 0;
        int pos;

        // Count the number of spaces
        while ((pos = value.indexOf(' ', from)) != -1 && pos < length) {
            spaceCount++;
            from = pos + 1;
        }

        String[] parts = new String[spaceCount + 1];
        int prevSpace = 0;

        for (int i = 0; i < spaceCount; i++) {
            int spaceIdx = value.indexOf(' ', prevSpace);
            parts[i] = value.substring(prevSpace, spaceIdx);
            prevSpace = spaceIdx + 1;
        }

        parts[spaceCount] = value.substring(prevSpace);
        return parts;
    }

    // -------------------------------------------------------------------
    // section: URL resolution
    // -------------------------------------------------------------------

    /**
     * Resolves a possibly relative URL against a base URL.
     *
     * Handles:
     *   - Fully qualified URLs (has scheme) - returned as-is
     *   - Protocol-relative ("//host/...") - prepends base scheme
     *   - Absolute paths ("/path/...") - prepends base origin
     *   - Relative paths - resolved against base directory
     *
     * @param base base URL (may have a fragment/query that is stripped)
     * @param url  URL to resolve
     * @return absolute URL
     */
    public static String resolveUrl(String base, String url) {
        // A null or empty base returns url unchanged. url must be non-null.
        if (base == null || base.length() == 0) {
            return url;
        }

        // Check if URL already has a scheme (scheme://...)
        int colonPos;
        if ((colonPos = url.indexOf(':')) > 1 && colonPos < 7) {
            return url;
        }

        // Protocol-relative URL (//host/path)
        if (url.startsWith("//")) {
            int dotDot = base.indexOf("//");
            String scheme = dotDot == -1 ? base : base.substring(0, dotDot);
            return new StringBuffer().append(scheme).append(url).toString();
        }

        // Strip fragment and query from the base
        int hash = base.indexOf('#');
        int question = base.indexOf('?');

        if (hash != -1 || question != -1) {
            int cut = hash != -1 && question != -1
                    ? Math.min(hash, question)
                    : (hash != -1 ? hash : question);
            base = base.substring(0, cut);
        }

        // Find the scheme position
        int schemeEnd = base.indexOf(':');

        // Absolute path (/path/resource)
        if (url.startsWith("/")) {
            int slashAfterScheme = base.indexOf('/', schemeEnd + 3);
            String origin = slashAfterScheme == -1 ? base : base.substring(0, slashAfterScheme);
            return new StringBuffer().append(origin).append(url).toString();
        }

        // Relative path: resolve against the base directory
        int lastSlash;
        if ((lastSlash = base.lastIndexOf('/')) > schemeEnd + 2) {
            // Keep the base up to and including its last slash
            return new StringBuffer()
                    .append(base.substring(0, lastSlash + 1))
                    .append(url)
                    .toString();
        }

        // Base has no path: append with a separator
        return new StringBuffer()
                .append(base)
                .append('/')
                .append(url)
                .toString();
    }
}
