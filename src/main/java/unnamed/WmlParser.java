/*
 * Turns an XHTML or HTML document into a WebPage by acting as a TagHandler. parse(InputStream,
 * String) resets the page, applies a built-in default sheet, and runs the markup through the
 * inherited parse. The startTag, onText and endTag callbacks then add styled text, links, images,
 * form controls and style sheets to the page. The flags inTitle, inStyle, inScript, inSelect,
 * inOption and inTextArea send the text between tags to buffers or drop it instead of adding it to
 * the page. formId ties each control to the action of the enclosing form. Images are posted to the
 * dispatcher for loading, and unsized images are remembered for release() to revisit.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** The XHTML/HTML handler: builds the page's text, links, images, forms and styles from the markup. */
public final class WmlParser extends TagHandler {

    // Tags that take no style of their own.
    private static final int[] PLAIN_TAGS = {
            "html".hashCode(), "head".hashCode(), "title".hashCode(), "meta".hashCode(), "link".hashCode(),
            "style".hashCode(), "script".hashCode(), "br".hashCode(), "option".hashCode()
    };
    /**
     * Matched exactly by isBlock, so a tag name counts as a block only in this lowercase form.
     */
    private static final String[] BLOCK_TAGS = {"p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "dl", "dt",
            "dd", "table", "tr", "blockquote", "pre", "center", "address", "form", "fieldset", "section", "article",
            "header", "footer", "nav", "aside", "main", "figure", "caption", "noscript"};

    /**
     * Parsed by the first constructor and shared by every parser made after it.
     */
    private static StyleSheet baseStyle = null;

    /** Refresh headers ("refresh|seconds;url") for the loader, as WmlTagHandler's events. */
    public Vector events = null;

    /**
     * The id addAction returned for the open form; 0 outside a form, and set back to 0 at </form>
     * and in release.
     */
    private int formId = 0;
    private boolean inTitle = false;
    private boolean inStyle = false;
    private boolean inScript = false;
    /**
     * A counter rather than a flag, so nested pre elements keep line breaks until the outermost
     * one closes.
     */
    private int preDepth = 0;
    private StringBuffer titleText = null;
    private boolean inSelect = false;
    private boolean selectMultiple = false;
    private boolean inOption = false;
    private String optionValue = null;
    private boolean optionSelected = false;
    private StringBuffer optionText = null;
    private boolean inTextArea = false;
    private String textAreaName = null;
    /**
     * The fallbacks parseSize uses when rows or cols is missing: 3 rows, and -1 for no column
     * count.
     */
    private int textAreaRows = 3;
    private int textAreaCols = -1;
    private StringBuffer textAreaText = null;
    private boolean inLink = false;
    /**
     * Nesting depth of ul and ol, used to pick the marker of each li.
     */
    private int listDepth = 0;
    /**
     * The document address, or the resolved <base> href once one is seen; it is the target of a
     * form with no action and of a refresh with no url.
     */
    private String baseHref = null;
    // {node, image id} of the images that came without a width and height
    private Vector unsized = new Vector();

    public WmlParser(WebPage page, CardContext request, Callback callback, PageLoader loader) {
        super(page, request, callback, loader);
        // The default sheet is built only once; later parsers reuse baseStyle.
        if (baseStyle == null) {
            StringBuffer css = new StringBuffer();
            css.append("h1{font-size:large;font-weight:bold}h2,h3{font-weight:bold}");
            css.append("h4,h5,h6,b,strong,th{font-weight:bold}i,em,cite,var{font-style:italic}");
            css.append("u,ins{text-decoration:underline}s,strike,del{text-decoration:line-through}");
            css.append("small{font-size:small}big{font-size:large}center{text-align:center}");
            css.append("p,ul,ol,dl,blockquote{margin:4px 0px}");
            css.append("a{text-decoration:underline}");
            baseStyle = new StyleSheet().parse(null, css.toString(), 0);
        }
    }

    /** Reads the document at url (its base for relative addresses) from in into the page. */
    public final void parse(InputStream in, String url) throws IOException {
        // prepare and restore run only when a dispatcher is attached; without one the page starts
        // from reinit alone.
        if (this.dispatcher != null) {
            this.dispatcher.prepare();
        }
        this.page.reinit();
        if (this.dispatcher != null) {
            this.page.restore(this.dispatcher.pageState);
        }
        this.baseHref = url;
        // The defaults are applied before any <style> or <link> sheet of the document is read.
        applyStyles(baseStyle, PLAIN_TAGS, null);
        // style 0 is the root record's: an empty one, so the first block's margins are not the whole page's
        if (this.page.styles != null) {
            this.page.styles.add(new Style(), 256);
        }
        parse(in);
        // Runs of white space in the title are collapsed and the ends trimmed; a title that ends
        // up empty leaves the page title unchanged.
        if (this.titleText != null) {
            String title = collapse(this.titleText.toString()).trim();
            if (title.length() > 0) {
                this.page.setTitle(title);
            }
        }
    }

    /**
     * null stays null; when the page has no parsed address, the href comes back trimmed but
     * unresolved.
     */
    private String resolve(String href) {
        if (href == null) {
            return null;
        }
        href = href.trim();
        if (this.page.urlParts == null) {
            return href;
        }
        return StringUtil.resolveUrl(this.page.urlParts, href);
    }

    private static boolean isBlock(String name) {
        for (int i = 0; i < BLOCK_TAGS.length; i++) {
            if (BLOCK_TAGS[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final void startTag(String name, int hash) {
        // Block tags are fully handled in this branch, and the return below skips the inline
        // cases.
        if (isBlock(name)) {
            this.page.addStyle(this.currentStyle);
            // the block's box is its own: its text and inline children do not count its margins again
            this.currentStyle = this.currentStyle.inherited();
            // endTag makes two popNode calls for every block end, so these two calls must stay
            // paired with them.
            this.page.popNodeAgain();
            this.page.popNodeAgain();
            if ("pre".equals(name)) {
                this.preDepth++;
            } else if ("ul".equals(name) || "ol".equals(name)) {
                this.listDepth++;
            } else if ("li".equals(name)) {
                // The depth is counted at ul or ol before any li, so a top-level item gets a
                // bullet and deeper items get "- ".
                this.page.addText(this.listDepth > 1 ? "- " : "\u2022 ");
            } else if ("form".equals(name)) {
                startForm();
            }
            return;
        }
        if ("title".equals(name)) {
            this.inTitle = true;
            this.titleText = new StringBuffer();
        } else if ("style".equals(name)) {
            this.inStyle = true;
        } else if ("script".equals(name)) {
            this.inScript = true;
        } else if ("base".equals(name)) {
            String href = attr("href");
            if (StringUtil.isNotEmpty(href)) {
                // relative addresses now resolve against the base; the page keeps its own url
                String base = resolve(href);
                this.page.urlParts = new StringUtil(base);
                this.page.baseUrl = base;
                this.baseHref = base;
            }
        } else if ("link".equals(name)) {
            String rel = attr("rel");
            String href = attr("href");
            // rel is compared in lowercase, but media is a case-sensitive substring test; a sheet
            // with no media attribute is always loaded.
            if (rel != null && rel.toLowerCase().indexOf("stylesheet") != -1 && StringUtil.isNotEmpty(href)) {
                String media = attr("media");
                if (media == null || media.indexOf("all") != -1 || media.indexOf("screen") != -1 || media.indexOf("handheld") != -1) {
                    // The sheet is downloaded right here inside the tag callback, so parsing waits
                    // for it; a failed fetch gives null, which addStyles ignores.
                    addStyles(fetchText(resolve(href)));
                }
            }
        } else if ("meta".equals(name)) {
            String equiv = attr("http-equiv");
            String content = attr("content");
            if (equiv != null && content != null && "refresh".equals(equiv.toLowerCase())) {
                addRefresh(content);
            }
        } else if ("br".equals(name)) {
            this.page.pushBd();
        } else if ("hr".equals(name)) {
            this.page.addStyle(this.currentStyle);
            this.page.addRule();
        } else if ("a".equals(name)) {
            // An anchor with no href adds nothing, and because inLink stays false its end tag is
            // ignored too.
            String href = attr("href");
            if (StringUtil.isNotEmpty(href)) {
                this.page.addStyle(this.currentStyle);
                this.page.addLink(resolve(href), attr("target"));
                // The link node just added becomes currentLink until </a>.
                this.currentLink = this.page.getLastNode();
                this.inLink = true;
            }
        } else if ("img".equals(name)) {
            addImage();
        } else if ("input".equals(name)) {
            addInput();
        } else if ("select".equals(name)) {
            String sel = attr("name");
            this.inSelect = true;
            this.selectMultiple = hasAttr("multiple");
            this.page.addStyle(this.currentStyle);
            // A multiple select becomes a list box, 100 wide and one font line plus 4 high; a
            // single select becomes a choice. A missing name becomes "".
            if (this.selectMultiple) {
                this.page.beginSelect(this.formId, StringUtil.toBytes(sel == null ? "" : sel), null, 100,
                        StringUtil.fontHeight(this.page.encoding) + 4, true, false, hasAttr("disabled"));
            } else {
                this.page.addChoice(this.formId, sel == null ? "" : sel, this.page.encoding, hasAttr("disabled"));
            }
        } else if ("option".equals(name)) {
            // The option's text is gathered by onText and the option itself is added at </option>.
            this.inOption = true;
            this.optionValue = attr("value");
            this.optionSelected = hasAttr("selected");
            this.optionText = new StringBuffer();
        } else if ("textarea".equals(name)) {
            this.inTextArea = true;
            this.textAreaName = attr("name");
            this.textAreaRows = parseSize(attr("rows"), 3);
            this.textAreaCols = parseSize(attr("cols"), -1);
            this.textAreaText = new StringBuffer();
        } else if ("button".equals(name)) {
            // The label comes from the value attribute; text inside the button is still added to
            // the page by onText as ordinary text.
            String label = attr("value");
            this.page.addStyle(this.currentStyle);
            this.page.setLabel(this.formId, attr("name"), label == null ? "" : label, this.page.encoding);
        }
    }

    public final void endTag(String name, int hash) {
        if (isBlock(name)) {
            // Counters go down only while positive, so a stray </pre> or </ul> cannot make them
            // negative.
            if ("pre".equals(name) && this.preDepth > 0) {
                this.preDepth--;
            } else if (("ul".equals(name) || "ol".equals(name)) && this.listDepth > 0) {
                this.listDepth--;
            } else if ("form".equals(name)) {
                // Later controls get form id 0 instead of the closed form's id.
                this.formId = 0;
            }
            this.page.popNode();
            this.page.popNode();
            return;
        }
        if ("title".equals(name)) {
            this.inTitle = false;
        } else if ("style".equals(name)) {
            this.inStyle = false;
        } else if ("script".equals(name)) {
            this.inScript = false;
        } else if ("a".equals(name)) {
            // inLink guards against an </a> whose start tag added no link.
            if (this.inLink) {
                this.page.closeNodeRange();
                this.currentLink = null;
                this.inLink = false;
            }
        } else if ("option".equals(name)) {
            if (this.inOption) {
                String text = collapse(this.optionText.toString()).trim();
                // With no value attribute the shown text is submitted: <option>Red</option> has
                // value "Red".
                String value = this.optionValue == null ? text : this.optionValue;
                this.page.addOption(this.formId, StringUtil.toBytes(text), StringUtil.toBytes(value), null, this.optionSelected);
                this.inOption = false;
            }
        } else if ("select".equals(name)) {
            if (this.inSelect) {
                this.page.endSelect(this.formId);
                this.inSelect = false;
            }
        } else if ("textarea".equals(name)) {
            if (this.inTextArea) {
                this.inTextArea = false;
                this.page.addStyle(this.currentStyle);
                // The textarea is added only at its end tag, as a multi-line field holding the
                // collected text, the parsed rows and cols.
                this.page.addInput(this.formId, this.textAreaName, null, this.textAreaText.toString(), null, this.page.encoding,
                        this.textAreaRows, 0, this.textAreaCols, 0, 0, true);
            }
        }
    }

    /**
     * The order of the checks matters: script text is always dropped first, and text between
     * options of a select is dropped.
     */
    public final void onText(String text) {
        if (this.inScript) {
            return;
        }
        if (this.inStyle) {
            // Each chunk of style text is added as a separate sheet.
            addStyles(this.parser.text());
            return;
        }
        if (this.inTitle) {
            this.titleText.append(text);
            return;
        }
        if (this.inOption) {
            this.optionText.append(text);
            return;
        }
        if (this.inSelect) {
            return;
        }
        if (this.inTextArea) {
            this.textAreaText.append(this.parser.text());
            return;
        }
        this.page.addStyle(this.currentStyle);
        if (this.preDepth > 0) {
            // preformatted text keeps its line breaks
            String raw = this.parser.text();
            int from = 0;
            int nl;
            while ((nl = raw.indexOf('\n', from)) != -1) {
                if (nl > from) {
                    this.page.addText(raw.substring(from, nl));
                }
                this.page.pushBd();
                from = nl + 1;
            }
            if (from < raw.length()) {
                this.page.addText(raw.substring(from));
            }
            return;
        }
        this.page.addText(text);
    }

    private void startForm() {
        String action = attr("action");
        String method = attr("method");
        String enctype = attr("enctype");
        String charset = attr("accept-charset");
        // With no accept-charset, the charset of the request that loaded the page is used.
        if (StringUtil.isEmpty(charset) && this.request != null) {
            charset = this.request.charset;
        }
        // Only "post" in any case gives method 1, and only an enctype starting with "multipart"
        // gives 1; anything else gives 0.
        int m = method != null && "post".equals(method.toLowerCase()) ? 1 : 0;
        int enc = enctype != null && enctype.toLowerCase().startsWith("multipart") ? 1 : 0;
        String target = StringUtil.isEmpty(action) ? this.baseHref : resolve(action);
        this.formId = this.page.addAction(target, m, enc, charset, attr("target"));
    }

    private void addInput() {
        String type = attr("type");
        // A missing type means a text field; the type is compared in lowercase.
        type = type == null ? "text" : type.toLowerCase();
        String name = attr("name");
        String value = attr("value");
        boolean disabled = hasAttr("disabled");
        this.page.addStyle(this.currentStyle);
        if ("hidden".equals(type)) {
            // A hidden field with no value submits "".
            this.page.addHidden(this.formId, StringUtil.toBytes(name), StringUtil.toBytes(value == null ? "" : value));
        } else if ("checkbox".equals(type)) {
            // Checkboxes and radios default to the value "on" and take an 18 by 18 box.
            this.page.addCheckbox(this.formId, StringUtil.toBytes(name), null, StringUtil.toBytes(value == null ? "on" : value),
                    18, 18, hasAttr("checked"), false, false, false);
        } else if ("radio".equals(type)) {
            this.page.addRadio(this.formId, StringUtil.toBytes(name), null, StringUtil.toBytes(value == null ? "on" : value),
                    18, 18, hasAttr("checked"), false, false, false);
        } else if ("submit".equals(type) || "button".equals(type) || "reset".equals(type)) {
            // submit, button and reset all become the same kind of label, with nothing else to
            // tell them apart.
            this.page.setLabel(this.formId, name, value == null ? "" : value, this.page.encoding);
        } else if ("image".equals(type)) {
            String src = attr("src");
            if (StringUtil.isNotEmpty(src)) {
                // The image button's address is resolved for the page, while the queued load gets
                // src as written.
                int id = this.page.addImageButton(this.formId, StringUtil.toBytes(name), StringUtil.toBytes(attr("alt")),
                        StringUtil.toBytes(resolve(src)), null, false);
                queueImage(id, src);
            }
        } else if ("file".equals(type)) {
            // kind 8 (choose a file) alone, rows 0 (its single choice) and no size limit (-1), as PageLoader gives them
            this.page.addFileField(this.formId, name, null, "", null, -1, this.page.encoding, 0, 8);
        } else {
            // Password gives mode 3; number and tel give 2 only on devices without a qwerty
            // keyboard; everything else gives 0.
            int mode = "password".equals(type) ? 3 : ("number".equals(type) || "tel".equals(type)) && !DeviceInfo.hasQwertyKeyboard() ? 2 : 0;
            // a value stored for this form field fills it in (as WmlTagHandler does for WML inputs)
            PageNavigator navi = this.page.nodeStore;
            // A pendingMode of 0 is replaced by the hash of the page url, which then keys the
            // saved-value lookups of every later field on the page.
            if (navi.pendingMode == 0) {
                navi.pendingMode = PageNavigator.hashUrl(this.page.url);
            }
            // Fields with no name never get a saved value.
            String saved = name == null ? null : PageNavigator.findRecord(navi.pendingMode, name);
            if (StringUtil.isNotEmpty(saved)) {
                value = saved;
            }
            // after rows come the record's maximum length, the columns, its lines (1) and its type, as the other callers pass them
            this.page.addInput(this.formId, name, null, value == null ? "" : value, null, this.page.encoding, 1, parseSize(attr("maxlength"), 0),
                    parseSize(attr("size"), -1), 1, mode, false);
            // Password fields are never registered, and name is non-null here because saved can
            // only be non-empty for a named field. For the name "q" in form 2, the key is the page
            // hash, then ":113:2".
            if (mode != 3 && StringUtil.isNotEmpty(saved)) {
                navi.putKey(this.page.getLastNode(), navi.pendingMode + ":" + name.hashCode() + ":" + this.formId);
            }
        }
    }

    private void addImage() {
        // An img with no src adds nothing, and no load is queued for it.
        String src = attr("src");
        if (StringUtil.isEmpty(src)) {
            return;
        }
        String alt = attr("alt");
        // Only leading digits count, so width="50%" gives 50 and width="auto" gives 0.
        int w = parseSize(attr("width"), 0);
        int h = parseSize(attr("height"), 0);
        this.page.addStyle(this.currentStyle);
        // flag 2: sized by its width and height; without them the layout takes the decoded size
        int id = this.page.addImage(StringUtil.toBytes(resolve(src)), StringUtil.toBytes(alt), null, w, h, w > 0 && h > 0 ? 2 : 0);
        if ((w <= 0 || h <= 0) && this.page.currentNode != null) {
            // Records the node and its current last child index, the position release later checks
            // for the image record.
            this.unsized.addElement(new Object[]{this.page.currentNode, new Integer(this.page.currentNode.childCount - 1)});
        }
        queueImage(id, src);
    }

    private void queueImage(int id, String src) {
        // Without a dispatcher no image load is queued. The job is {int[]{1, id}, src}, posted
        // with this handler.
        if (this.dispatcher != null) {
            Object[] job = new Object[2];
            job[0] = new int[]{1, id};
            job[1] = src;
            this.dispatcher.post(job, this, true);
        }
    }

    /** content is "seconds" or "seconds;url=address"; kept as "refresh|seconds;address" for the loader. */
    private void addRefresh(String content) {
        // With no ';' the whole content is the seconds and the target is baseHref; "5;
        // url='next.html'" gives seconds "5" and the resolved next.html.
        String seconds = content.trim();
        String target = this.baseHref;
        int semi = content.indexOf(';');
        if (semi != -1) {
            seconds = content.substring(0, semi).trim();
            String rest = content.substring(semi + 1).trim();
            if (rest.toLowerCase().startsWith("url=")) {
                rest = rest.substring(4).trim();
            }
            if (rest.length() > 1 && (rest.charAt(0) == '\'' || rest.charAt(0) == '"')) {
                rest = rest.substring(1, rest.length() - 1);
            }
            if (rest.length() > 0) {
                target = resolve(rest);
            }
        }
        // Only reached when baseHref is null and the content named no address.
        if (target == null) {
            return;
        }
        if (this.events == null) {
            this.events = new Vector();
        }
        this.events.addElement("refresh|" + StringUtil.parseInt(seconds) + ";" + target);
    }

    private void addStyles(String css) {
        if (StringUtil.isNotEmpty(css)) {
            addStyleSheet(css);
        }
    }

    /** The body of a small text resource (a linked style sheet), or null. */
    private String fetchText(String address) {
        // Only addresses starting with "http" are fetched; anything else gives null.
        if (address == null || !address.startsWith("http")) {
            return null;
        }
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(address, Connector.READ, true);
            HttpSetup.apply(conn);
            // Any status other than 200 gives null and nothing is read.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = CardContext.openResponse(conn, new int[1]);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The size is checked before each write, so the body can run up to 1023 bytes past 64
            // KiB: at 65000 bytes one more full buffer makes 66024, and then the loop stops.
            while ((n = in.read(buf)) != -1 && out.size() < 65536) {
                out.write(buf, 0, n);
            }
            // Always decoded as UTF-8, whatever the response declares.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Both the stream and the connection are closed on every path, and errors while
            // closing are ignored.
            StringUtil.closeQuietly(in);
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads leading digits only: "120px" gives 120, while "px" and "-5" give the fallback because
     * they start with no digit.
     */
    private static int parseSize(String s, int otherwise) {
        if (StringUtil.isEmpty(s)) {
            return otherwise;
        }
        int v = 0;
        int i = 0;
        s = s.trim();
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
            v = v * 10 + (s.charAt(i) - '0');
            i++;
        }
        return i == 0 ? otherwise : v;
    }

    /**
     * Lets the handler go: parser state, styles and collected events. The images are in by now: those without a
     * width and height lost the placeholder size they were laid out with, and take their decoded size.
     */
    public final void release() {
        for (int i = 0; i < this.unsized.size(); i++) {
            LayoutNode node = (LayoutNode) ((Object[]) this.unsized.elementAt(i))[0];
            int c = ((Integer) ((Object[]) this.unsized.elementAt(i))[1]).intValue();
            // The recorded index is checked again, since the node's children may differ from when
            // it was recorded; out-of-range indexes and non-record children are skipped.
            byte[] rec = c >= 0 && c < node.childCount && node.children[c] instanceof byte[] ? (byte[]) node.children[c] : null;
            // Only a record whose first byte is 3 and whose resource data the node store now holds
            // is changed.
            if (rec != null && rec[0] == 3 && this.page.nodeStore.getResourceData(LayoutNode.readAttrValue(rec, WebPage.emptyBytes2, 0)) != null) {
                // Clears bit 2, the sized-by-attributes flag set in addImage, and marks the child
                // dirty so it is laid out again at its decoded size.
                LayoutNode.writeAttrValue(rec, WebPage.emptyBytes2, 2, WebPage.readTag(rec) & ~2);
                node.markDirty(c);
            }
        }
        // The list is emptied, so a second release changes no image.
        this.unsized.removeAllElements();
        reset();
        this.events = null;
        this.titleText = null;
        this.optionText = null;
        this.textAreaText = null;
        // With the dispatcher gone, queueImage posts nothing until a dispatcher is set again.
        this.dispatcher = null;
        this.formId = 0;
    }
}
