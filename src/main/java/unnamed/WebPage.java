/*
 * Holds one page as a tree of LayoutNode containers whose children are nested nodes or byte
 * records, with side tables for form values, form fragments, links, resources, tables and a word
 * list. Building runs between beginLoad and endLoad: attribute setters queue values, allocRecord
 * packs them into the next record's header, and addPending appends the record or node to
 * currentNode, where a pushed node stays open until popNode closes it. endLoad lays the tree out,
 * frees the build state and works out the scale, a fixed-point factor where 256 means 1:1.
 * paintContent and paintOverlay draw the tree and its focus, and writeState and readState must
 * keep one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WebPage {
    public boolean marked = false;
    public boolean enabled = true;
    public String url = null;
    public StringUtil urlParts = null;
    public String baseUrl = null;
    public Object[] attributes = null;
    public byte elementType = 0;
    public byte elementSubtype = 0;
    /**
     * Bit set read by hasFlag and written by hideZone and clearOption, each taking a bit index; it
     * is distinct from stateFlags, whose bit methods are flag, clearFlagBit and testFlagBit.
     */
    private int bitFlags = 0;
    /**
     * Value 0x20 (bit 5) is set from beginLoad to endLoad and gates every builder step; value 4
     * locks the zoomed-out overview (lockZoom, toggleZoom, isScaled).
     */
    public int stateFlags = 0;
    public byte encoding = StringUtil.defaultFont();
    public LayoutNode rootNode = null;
    public WordList wordList = null;
    public Vector childList = null;
    public Vector styleList = null;
    public Vector scriptList = null;
    public PageNavigator nodeStore = null;
    public Vector forms = null;
    public Vector links = null;
    public Vector tables = null;
    public Vector tableCursors = null;
    public Vector resources = null;
    public short layoutWidth = 0;
    public int layoutHeight = 0;
    public short scrollX = 0;
    public int scrollY = 0;
    public short offsetX = 0;
    public int offsetY = 0;
    public int scrollOffset = 0;
    public int pageTarget = 0;
    public int pageBase = 0;
    public short pageX = 0;
    /**
     * Fixed-point view-to-document factor, 256 meaning 1:1; refreshLayout sets 256 * viewWidth /
     * layoutWidth, so 128 shows a page twice the view's width.
     */
    public short scale = 256;
    public byte zoomDirection = 0;
    /**
     * Factor handed to the style cache with each added style; initFields sets it from the view
     * width.
     */
    public short scaleCache = 256;
    public byte selectedIndex = 1;
    public Vector marks = null;
    public short cursorBaseX = 20;
    public int cursorBaseY = 0;
    public short scrollX2 = 20;
    public int scrollY2 = 0;
    public byte renderer = 104;
    /**
     * paintOverlay copies this into renderer before drawing; 104 and -1 mean no mode indicator.
     */
    public byte cursorState = 104;
    private char[] titleChars = null;
    public short savedX = -1;
    public int savedY = -1;
    public LayoutNode currentNode = null;
    /**
     * Child index in currentNode of the anchor record opened by openLink, -1 when none;
     * closeNodeRange reads it to write the span.
     */
    private short lastNodeIndex = -1;
    /**
     * Fragment index of the first option of the open select, -1 when none; addChoice sets it and
     * endSelect clears it.
     */
    private short choiceStart = -1;
    public Vector formList = null;
    public Vector docFragments = null;
    public Vector attachments = null;
    /**
     * Static, so one table is shared by every page in the process.
     */
    public static final Hashtable pageRegistry = new Hashtable<>();
    public Vector pendingOps = null;
    public Vector pendingNodes = null;
    /**
     * Build-time state: [0] is the payload offset allocRecord hands out, [1] the current refresh
     * interval in ms and [3] the time of the last refresh (tickRefresh); null outside a build.
     */
    public int[] lockState = null;
    public LayoutNode currentBlock = null;
    public int nodeIndex = -1;
    public LayoutNode lastBlock = null;
    public int lastIndex = -1;
    public byte ruleFlags = 0;
    public byte docFlags = 0;
    public Vector messages = null;
    public byte navMode = 0;
    public byte navStep = 0;
    public byte navLevel = 0;
    public int backgroundColor = -1;
    public byte clickState = 0;
    public byte nodeFlags = 0;
    public short imageIndex = -1;
    public byte[] imageData = null;
    public LayoutNode imageNode = null;
    public String[] linkParts = null;
    public boolean saved = false;
    public Vector logLines = null;
    public byte hitMode = -1;
    public LayoutNode focusNode = null;
    public int focusIndex = -1;
    public LayoutNode hitNode = null;
    public int hitIndex = -1;
    public BaseScreen pageView = null;
    public LayoutCache styles = new LayoutCache();
    public int revision = 0;
    public PageRecord record;
    /**
     * Pending attributes for the next record, indexed by attribute id; allocRecord drains them, so
     * each record takes all attributes set since the record before it.
     */
    private byte[][] attrValues = null;
    /**
     * One presence bit per attribute id: id >> 3 picks the byte and id & 7 the bit.
     */
    private byte[] attrPresence = null;
    /**
     * Bytes the pending attributes take in a record header: one id byte plus the value's width, or
     * plus 2 and the length for variable values.
     */
    private int attrCount = 0;
    // attribute value widths by attribute id (1-4 bytes, 5 = u16 length + bytes): 0 style, 20 name, 21 label, 22 flags, 24 form slot
    public static final byte[] emptyBytes = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 1, 0, 2};
    /**
     * Shared one-byte records with no attribute header; addRule and pushBd append the same arrays
     * each time, so they must never be written to, and pending attributes stay queued for the next
     * allocated record.
     */
    private static byte[] ruleRecord = {30};
    private static byte[] breakRecord = {2};
    // record payload layouts (1, 2, 4 = value widths, 5 = u16 length + bytes)
    public static final byte[] twoBytes = {2, 2};
    /**
     * Image record (type 3) payload: resource index, extra bytes, flags byte; addImage writes it
     * and readTag reads the flags of type 3 with it.
     */
    public static final byte[] emptyBytes2 = {2, 5, 1};
    /**
     * Anchor record (type 14) payload as createAnchor writes it: href, title, two bytes, and a
     * kind byte when one was given.
     */
    public static final byte[] emptyBytes3 = {5, 5, 1, 1, 1};
    public static final byte[] SELECT_ATTRS;
    public static final byte[] OPTION_ATTRS;
    public static final byte[] FORM_ATTRS;
    public static final byte[] INPUT_ATTRS;
    public static final byte[] BUTTON_ATTRS;
    public static final byte[] tagAttrs;
    public static final byte[] TOGGLE_ATTRS;
    public static final byte[] imageAttrs;
    public static final byte[] constTwoOne;
    public static final byte[] objectLayout;
    public static final byte[] CHECK_ATTRS;
    public static final byte[] LINK_ATTRS;
    public static final byte[] constOneB;
    public short viewWidth;
    /** The width content of a fixed width wider than the view needs (LayoutNode.layoutChildren); 0 when it fits. */
    public short fullWidth = 0;
    public short viewHeight;

    static {
        (new byte[1])[0] = 1;
        // Choice record (type 9): first option index, then the option count that endSelect writes
        // into the last two bytes.
        SELECT_ATTRS = new byte[]{2, 2};
        // Option record (type 10): label, value, extra bytes, flags; endSelect reads the flags' 32
        // bit as selected.
        OPTION_ATTRS = new byte[]{5, 5, 5, 1};
        // Form action record (type 16) as buildFormData writes it: action, name, target, encoding,
        // method.
        FORM_ATTRS = new byte[]{5, 5, 5, 1, 1};
        (new byte[1])[0] = 1;
        (new byte[1])[0] = 5;
        // Text field record (type 7): font index, maximum length, input mode, format bytes.
        INPUT_ATTRS = new byte[]{2, 1, 1, 5};
        // Button record (type 13): a single kind byte.
        BUTTON_ATTRS = new byte[]{1};
        // Image button record (type 17): resource id, extra bytes, flags byte; readTag and
        // markAttr use this layout for form tags other than 3.
        tagAttrs = new byte[]{2, 5, 1};
        TOGGLE_ATTRS = new byte[]{2, 1, 1, 5};
        // File field record (type 6): kind, rows, two byte strings and a four-byte selected value;
        // getSelectLabel and getSelectValue read fields 3 and 4.
        imageAttrs = new byte[]{1, 1, 5, 5, 4};
        constTwoOne = new byte[]{2, 1};
        // A single short at the start of the payload: objectIndex reads it as the resource index
        // of record types above 33.
        objectLayout = new byte[]{2};
        // Checkbox and radio records (types 4 and 5): a single value string.
        CHECK_ATTRS = new byte[]{5};
        // Named position record (type 27): a single name string.
        LINK_ATTRS = new byte[]{5};
        byte[] spare = {};
        constOneB = new byte[]{1};
    }

    public final int[] indicatorBounds() {
        // the 20x20 mode indicator sits in the view's bottom right corner
        return new int[]{viewWidth - 22, viewHeight - 22, 20, 20};
    }

    public final boolean isBookmarked() {
        return StringUtil.hasBits(docFlags, 4);
    }

    /**
     * The page's own colour wins only when one was set (not -1) and the config does not force
     * default colours.
     */
    public final int getBackgroundColor() {
        if (backgroundColor != -1 && !Config.useDefaultColors()) {
            return backgroundColor;
        }
        return AppContext.backgroundColor;
    }

    public static final WebPage create() {
        return create(0, 0);
    }

    public static final WebPage create(int type) {
        return create(type, 0);
    }

    /**
     * Every factory goes through initFields, so a new page gets fresh collections, a navigator and
     * a view size taken from the screen.
     */
    public static final WebPage create(int type, int subtype) {
        return new WebPage().initFields(type, subtype);
    }

    private WebPage() {}

    /** Takes over the attributes (address parts, counters) the request kept for this page. */
    public final void restore(Object state) {
        if (state instanceof Object[]) {
            attributes = (Object[]) state;
        }
    }

    public final void reinit() {
        // Rebuilds the per-page collections for the current type; anything laid out before is
        // dropped with the old vectors.
        initFields(elementType, elementSubtype);
    }

    private WebPage initFields(int type, int subtype) {
        // This clears stateFlags bit 8, while setType's pushFlag2 sets bitFlags bit 8, a different
        // field that updateNodes needs before it lays anything out.
        clearFlagBit(8);
        setType(type, subtype);
        nodeStore = new PageNavigator(this);
        // The three aliases and nodeStore must name one navigator; releaseAll nulls all four
        // together.
        controller = navigator = form = nodeStore;
        wordList = new WordList();
        childList = new Vector<>();
        styleList = new Vector<>();
        scriptList = new Vector<>();
        resources = new Vector<>();
        // items aliases resources, so whenever resources gets a new vector items must follow.
        items = resources;
        forms = new Vector<>();
        links = new Vector<>();
        tables = new Vector<>();
        tableCursors = new Vector<>();
        marks = new Vector<>();
        formList = new Vector<>();
        docFragments = new Vector<>();
        Vector fragment;
        (fragment = new Vector<>()).addElement(null);
        // Fragment 0 starts with a null in slot 0: slot 0 of every fragment is kept for its form
        // action record, so controls added to fragment 0 get positions from 1.
        docFragments.addElement(fragment);
        // View and layout start at the screen size; endLoad, popNode and setViewSize change the
        // layout size later.
        viewWidth = (short) AppContext.getInstance().screenWidth;
        viewHeight = (short) AppContext.getInstance().screenHeight;
        layoutWidth = (short) viewWidth;
        layoutHeight = viewHeight;
        encoding = StringUtil.defaultFont();
        this.stateFlags |= 0x10;
        // Views wider than 240 px scale styles up in proportion: a 360 px screen gives (360 << 8)
        // / 240 = 384, that is 1.5; 240 px or less keeps 256.
        scaleCache = (short) (viewWidth > 240 ? (viewWidth << 8) / 240 : 256);
        ruleFlags = 0;
        styles = new LayoutCache();
        return this;
    }

    public final void pushFlag2(int type) {
        // Also sets bitFlags bit 8, which updateNodes requires; every page passes here through
        // initFields.
        elementType = (byte) type;
        hideZone(8);
    }

    public final void attachView(BaseScreen screen) {
        // docFlags 2 together with a view makes hasFocusFrame true; the view gets a back link to
        // this page and takes the keys.
        docFlags |= 2;
        pageView = screen;
        pageView.hostPage = this;
        focusHandler = screen;
    }

    public final void addFlag(int flag) {
        nodeFlags |= flag;
    }

    public final void markDirty() {
        // Bit 15 hides the mode indicator (canEdit) and is what isRedrawNeeded reports.
        hideZone(15);
    }

    public final void hideZone(int bit) {
        // bit is a shift count, so 0 to 31 each name their own bit; Java takes the count modulo
        // 32.
        bitFlags |= 1 << bit;
    }

    public final void clearOption(int bit) {
        bitFlags = StringUtil.clearBits(bitFlags, 1 << bit);
    }

    public final boolean hasFlag(int bit) {
        return StringUtil.hasBits(bitFlags, 1 << bit);
    }

    public final void flag(int bit) {
        this.stateFlags |= 1 << bit;
    }

    public final void clearFlagBit(int bit) {
        this.stateFlags = StringUtil.clearBits(this.stateFlags, 1 << bit);
    }

    public final boolean testFlagBit(int bit) {
        return StringUtil.hasBits(this.stateFlags, 1 << bit);
    }

    public final void setType(int type, int subtype) {
        pushFlag2(type);
        elementSubtype = (byte) subtype;
    }

    public final void updateCacheSize(long size) {
        long total;
        long divisor;
        // Type-one pages reckon one word per 20 bytes, WML parsed locally one per 6 and the rest
        // one per 7; 1000 bytes on a type-one page give capacity 50.
        if (isTypeOne()) {
            total = size;
            divisor = 20L;
        } else if (isTypeTwoSub2()) {
            total = size;
            divisor = 6L;
        } else {
            total = size;
            divisor = 7L;
        }
        int capacity = (int) (total / divisor);
        // Only while building (0x20) and only when the list was made with no capacity: a list
        // sized once keeps its size, and the last test then just asks for a positive capacity.
        if (StringUtil.hasBits(this.stateFlags, 32) && this.wordList != null && this.wordList.capacity == 0 && this.wordList.capacity < capacity) {
            this.wordList = new WordList(capacity);
        }
    }

    public final boolean hasContent() {
        // The page can be reloaded from its request attributes unless it carries bit 14 or was
        // cancelled (bit 21).
        if (attributes != null && !hasFlag(14) && !hasFlag(21)) {
            return true;
        }
        return false;
    }

    public final void setViewSize(int width, int height) {
        // Zero or negative values leave that side as it was, so a caller may set only one of them.
        if (width > 0) {
            layoutWidth = (short) width;
        }
        if (height > 0) {
            this.layoutHeight = height;
        }
    }

    public final boolean canScroll() {
        // Overview mode is offered only after endLoad set bit 2, with bit 3 clear, a page scaled
        // below 1:1 and wider than twice the view: a 600 px page on a 240 px view qualifies (600 >
        // 480, scale 102), a 400 px one does not.
        if (!hasFlag(3) && hasFlag(2) && scale < 256 && layoutWidth > viewWidth << 1) {
            return true;
        }
        return false;
    }

    public final boolean hasTypeFlagX() {
        // True while the overview is not locked; the paint code then translates by the scroll
        // offsets instead of by scrollOffset.
        if (!StringUtil.hasBits(stateFlags, 4)) {
            return true;
        }
        return false;
    }

    public final boolean isScaled() {
        // Scaled drawing holds while the overview is locked or a zoom step is still under way
        // (zoomDirection not 0).
        if (!StringUtil.hasBits(stateFlags, 4) && zoomDirection == 0) {
            return false;
        }
        return true;
    }

    public final void lockZoom() {
        // Only a page shown below 1:1 can lock into the overview.
        if (scale < 256) {
            stateFlags |= 4;
        }
    }

    public final void toggleZoom() {
        if (scale < 256) {
            // Leaving the locked overview sets direction 1, entering it -1; pageBase keeps the
            // anchor the zoom starts from, and revision tells the paint code that something
            // changed.
            zoomDirection = (byte) (StringUtil.hasBits(stateFlags, 4) ? 1 : -1);
            pageBase = scrollOffset;
            stateFlags ^= 4;
            revision++;
        }
        // The repaint is asked for even when the page is not scaled and nothing changed.
        AppContext.getInstance().repaint();
    }

    public final boolean refreshLayout() {
        // Integer fixed point: a 240 px view over a 480 px layout gives 128, and a layout no wider
        // than the view gives 256 or more; layoutWidth must be positive, as prepare checks.
        scale = (short) (256 * viewWidth / layoutWidth);
        // The layout is made at least as tall as the view measured in document units, so a short
        // scaled page still fills the screen: with scale 128 a 320 px view needs 640.
        layoutHeight = Math.max(layoutHeight, unscaleHeight(viewHeight));
        return canScroll();
    }

    public final int toDocX(int value) {
        return (value << 8) / scale;
    }

    public final int toDocY(int value) {
        return scrollOffset + (value << 8) / scale;
    }

    public final int scaleDelta(int value) {
        return (value << 8) / scale;
    }

    public final int unscaleHeight(int value) {
        return (value << 8) / scale;
    }

    public final int scaleX(int value) {
        // Document to view: multiply by the scale; scaleX(200) with scale 128 is 100.
        return value * scale >> 8;
    }

    public final int scaleY(int value) {
        // Scales the distance from scrollOffset and keeps the anchor: with scrollOffset 1000 and
        // scale 128, 1100 maps to 1050, and subtracting scrollOffset, as the scaled paint
        // translation does, leaves view y 50.
        return scrollOffset + ((value - scrollOffset) * scale >> 8);
    }

    public final int scaleValue(int value) {
        return value * scale >> 8;
    }

    public final int scaleHeight(int value) {
        return value * scale >> 8;
    }

    public final int scaleLength(int value) {
        return value * scale >> 8;
    }

    public final boolean canEdit() {
        // The indicator shows when indicators are on, bit 15 is clear, and either no overview is
        // offered and the zoom mode is 1, or an overview is offered and not locked, or no overview
        // is offered but the page is wider than the view.
        if (AppContext.showIndicators && !hasFlag(15) && (!canScroll() && Config.zoomMode == 1 || canScroll() && hasTypeFlagX() || !canScroll() && (layoutWidth > viewWidth ? 1 : 0) != 0)) {
            return true;
        }
        return false;
    }

    public final void startLoad() {
        beginLoad(1);
    }

    public final void beginLoad(int mode) {
        // A second call during a build does nothing, so a nested start cannot reset the pending
        // attributes or the tree under construction.
        if (StringUtil.hasBits(this.stateFlags, 32)) {
            return;
        }
        // emptyBytes has one width per attribute id, so its length sizes both buffers: 25 ids need
        // (25 + 7) >> 3 = 4 presence bytes.
        attrValues = new byte[emptyBytes.length][];
        attrPresence = new byte[emptyBytes.length + 7 >> 3];
        attrCount = 0;
        // a page loaded again (a reload, a WML refresh) takes the focus in its new tree, not the old one
        currentBlock = lastBlock = null;
        nodeIndex = lastIndex = -1;
        wordList.open();
        // lockState[1] and [3] start at 0, so the first tickRefresh always runs.
        lockState = new int[4];
        pendingNodes = new Vector<>();
        pendingOps = new Vector<>();
        // From here every builder call is accepted; addPending drops entries while this bit is
        // clear.
        this.stateFlags |= 0x20;
        loadStart = System.currentTimeMillis();
        // Mode 1 queues a base style that becomes attribute 0 of the root section record opened at
        // the end of the method; bit 11 leaves out the 38 entry.
        if (mode == 1) {
            Style style = new Style();
            if (hasFlag(11)) {
                style.set(41, 1000, (byte) 9);
                style.set(39, 1000, (byte) 9);
            } else {
                style.set(38, 2000, (byte) 9);
                style.set(41, 1000, (byte) 9);
                style.set(39, 1000, (byte) 9);
            }
            addStyle(style);
        } else {
            // Modes other than 1 and 2, and mode 2 without bit 14, open no section, though the
            // page stays in build state until endLoad.
            if (mode != 2 || !hasFlag(14)) {
                return;
            }
            Object unusedRef = null;
            // Mode 2 opens two sections with the audio attached between them; endLoad(2) pops
            // both.
            openSection();
            Audio.getInstance().attach(this);
        }
        openSection();
    }

    public final void stopLoad() {
        endLoad(1);
    }

    public final void endLoad(int mode) {
        if (!StringUtil.hasBits(this.stateFlags, 32)) {
            return;
        }
        // Each mode pops what the same mode of beginLoad pushed: one section for mode 1, two
        // around the extension's finish for mode 2 with bit 14.
        if (mode != 1) {
            if (mode == 2 && hasFlag(14)) {
                popNode();
                AppContext.getInstance().getExtensions().finish(this);
                popNode();
            }
        } else {
            popNode();
        }
        // Both layout passes must run before the 0x20 bit is cleared below, since updateNodes does
        // nothing outside a build; the full pass also re-measures the elements its search finds.
        updateNodes(false);
        updateNodes(true);
        // The build-only state goes here; a builder call after this point would find null buffers
        // and no lockState.
        lockState = null;
        pendingNodes.removeAllElements();
        pendingNodes = null;
        pendingOps.removeAllElements();
        pendingOps = null;
        this.stateFlags = StringUtil.clearBits(this.stateFlags, 32);
        loadTime = (int) (System.currentTimeMillis() - loadStart);
        // Bit 2 marks the build as finished; canScroll, reached through refreshLayout, needs it.
        hideZone(2);
        if (refreshLayout()) {
            // more than twice the view's width: the page opens as its overview, a tap zooms in (TouchInput)
            lockZoom();
        }
        WebPage page = this;
        // Vectors are trimmed to their size because nothing more is added to them after the build.
        if (docFragments != null) {
            page.docFragments.trimToSize();
        }
        if (page.formList != null) {
            page.formList.trimToSize();
        }
        if (page.resources != null) {
            page.resources.trimToSize();
        }
        if (page.childList != null) {
            page.childList.trimToSize();
        }
        if (page.styleList != null) {
            page.styleList.trimToSize();
        }
        if (page.scriptList != null) {
            page.scriptList.trimToSize();
        }
        if (page.forms != null) {
            page.forms.trimToSize();
        }
        if (page.links != null) {
            page.links.trimToSize();
        }
        if (page.tables != null) {
            page.tables.trimToSize();
        }
        if (page.marks != null) {
            page.marks.trimToSize();
        }
        if (page.wordList != null) {
            WordList list = page.wordList;
            WordList words = list;
            // The word list's data becomes the buffer's bytes unless data was already set, and its
            // streams are closed, so no words are added after the build.
            list.data = list.data != null ? words.data : words.buffer.toByteArray();
            StringUtil.closeQuietly(words.buffer);
            StringUtil.closeQuietly(words.index);
            words.buffer = null;
            words.index = null;
        }
        currentNode = null;
        // Pending attribute buffers are dropped; beginLoad makes new ones for the next build.
        attrValues = null;
        attrPresence = null;
        attrCount = 0;
    }

    public final void reloadNow() {
        updateNodes(false);
    }

    private void updateNodes(boolean full) {
        // Layout runs only during a build and while the style cache exists; bitFlags bit 8 comes
        // from pushFlag2.
        if (StringUtil.hasBits(this.stateFlags, 32) && styles != null) {
            if (this.rootNode != null && hasFlag(8)) {
                this.rootNode.setOffsets(0, 0);
                LayoutNode root;
                short width;
                int pass;
                // Pass 0 lays out with what is cached; pass 1 first invalidates every element
                // findElement matches, walking on from each hit, so those elements are measured
                // again.
                if (!full) {
                    root = this.rootNode;
                    width = this.viewWidth;
                    pass = 0;
                } else {
                    LayoutNode[] nodes = {this.rootNode};
                    int[] indices = {-1};
                    while (nodeStore.findElement(this.rootNode, 524288L, null, nodes, indices, 1) != null) {
                        ((LayoutNode) nodes[0].children[indices[0]]).invalidate();
                        nodes[0] = (LayoutNode) nodes[0].children[indices[0]];
                        indices[0] = -1;
                    }
                    root = this.rootNode;
                    width = this.viewWidth;
                    pass = 1;
                }
                // A width found wider than the view in an earlier pass is used from the start.
                if (this.fullWidth > width) {
                    width = this.fullWidth;
                }
                root.layoutChildren(width, pass, this);
                if (this.fullWidth > width) {
                    // the pass found content wider than the view: all of it again at that width
                    root.invalidate();
                    root.layoutChildren(this.fullWidth, pass, this);
                }
                // The page height is read back from the laid out root.
                layoutHeight = LayoutNode.getParentHeight(this.rootNode, this);
            }
            // revision counts changes the paint code can watch; it moves on even when there was no
            // root to lay out.
            revision++;
        }
    }

    public final boolean tickRefresh() {
        try {
            int now;
            // Skips the step unless a build is running and the interval since the last refresh has
            // passed; Math.abs keeps a wrapped int clock from blocking it.
            if (!StringUtil.hasBits(this.stateFlags, 32) || Math.abs((now = (int) System.currentTimeMillis()) - lockState[3]) <= lockState[1]) {
                return false;
            }
            // A partial layout and repaint lets the page show while it is still arriving;
            // addPending calls this after each renderable record.
            updateNodes(false);
            AppContext.getInstance().invalidate(112);
            int[] state;
            int slot;
            int value;
            // the refresh interval starts at 50 ms and doubles up to 32767 ms
            if (lockState[1] == 0) {
                state = lockState;
                slot = 1;
                value = 50;
            } else {
                state = lockState;
                slot = 1;
                value = state[slot] << 1;
            }
            state[slot] = value;
            // So intervals run 50, 100, 200 up to 25600, then 51200 is cut to 32767, and each
            // later doubling is cut back to 32767 again.
            if (lockState[1] > 32767) {
                lockState[1] = 32767;
            }
            lockState[3] = now;
            return true;
        } catch (Exception e) {
            // lockState is null outside a build; that case ends here with false.
            return false;
        }
    }

    public final void paintContent(Painter painter, Vector regions) {
        painter.save();
        // All drawing, the spinner included, stays inside the view.
        painter.clipRect(0, 0, viewWidth, viewHeight);
        // No root, no root record or a hidden root: the view is cleared, and while the current
        // page has stateFlags set a loading spinner is drawn.
        if (!hasRenderableRoot()) {
            Painter target = painter;
            WebPage page = this;
            target.setColor(AppContext.backgroundColor);
            target.fillRect(page.offsetX, page.offsetY, page.viewWidth, page.viewHeight);
            // With stateFlags 0 on the current page only the cleared background is flushed.
            if (AppContext.getInstance().currentPage().stateFlags == 0) {
                AppContext.getInstance();
                AppContext.flushRegion(target, page.offsetX, page.offsetY, page.viewWidth, page.viewHeight);
            } else {
                // eight blobs on a ring, drawn light to dark so the newest one is darkest
                int[] colors = {0xE0E0E0, 0xCCCCCC, 0xB4B4B4, 0x9C9C9C, 0x848484, 0x6C6C6C, 0x545454, 0x3C3C3C};
                int[] dx = {-3, 3, 6, 3, -3, -9, -12, -9};
                int[] dy = {0, 3, 9, 15, 18, 15, 9, 3};
                String label = Strings.get(191);
                // The label's size is measured once and kept in AppContext for later frames.
                if (AppContext.loadingTextWidth == -1) {
                    byte font;
                    AppContext.loadingTextWidth = (short) StringUtil.stringWidth(font = AppContext.smallFont, label);
                    AppContext.loadingTextHeight = (short) StringUtil.fontHeight(font);
                }
                int spare = 0;
                int frame = AppContext.spinnerFrame;
                int centerX = page.offsetX + (page.viewWidth >> 1);
                // The ring, about 14 px high, and the label are centred together vertically.
                int top = page.viewHeight - 14 - AppContext.loadingTextHeight >> 1;
                byte startFrame;
                // offset runs 0 to 7, so the colour index never reaches the guard value
                // colors.length.
                for (int step = startFrame = AppContext.spinnerFrame; step < startFrame + colors.length; step++) {
                    int offset;
                    target.setColor(StringUtil.toColor(colors[(offset = step - startFrame) < colors.length ? offset : colors.length]));
                    // frame is stepped before use, so the first blob drawn sits one ring position
                    // after spinnerFrame; each blob is two crossed rectangles, 6x4 and 4x6, which
                    // make a rounded 6 px square.
                    frame++;
                    frame %= colors.length;
                    target.fillRect(centerX + dx[frame], top + dy[frame] + 1, 6, 4);
                    target.fillRect(centerX + dx[frame] + 1, top + dy[frame], 4, 6);
                }
                int textX = page.offsetX + (page.viewWidth - AppContext.loadingTextWidth >> 1);
                target.setColor(2763318);
                target.setFont(AppContext.smallFont);
                target.drawString(label, textX, top + 25 + 14);
                // Advancing the shared frame once per paint turns the ring by one position per
                // call.
                AppContext.spinnerFrame = (byte) (++AppContext.spinnerFrame % colors.length);
                AppContext.getInstance();
                AppContext.flushRegion(target, page.offsetX, page.offsetY, page.viewWidth, page.viewHeight);
            }
        } else {
            int originX = painter.offsetX;
            int originY = painter.offsetY;
            // The page paints from the caller's origin: the top left of its view (0, 0 in the offscreen buffer).
            Painter target;
            int shiftX;
            int shiftY;
            // Unlocked pages translate by the scroll offsets; the locked overview translates by
            // scrollOffset only, since the scaled coordinates keep that anchor.
            if (hasTypeFlagX()) {
                target = painter;
                shiftX = -offsetX;
                shiftY = offsetY;
            } else {
                target = painter;
                shiftX = 0;
                shiftY = scrollOffset;
            }
            target.translate(shiftX, -shiftY);
            // Only the listed dirty rectangles are painted, each in document coordinates; null
            // entries and zero-height ones are skipped.
            if (regions != null && regions.size() != 0) {
                boolean scaled = isScaled();
                painter.setFont(this.encoding);
                painter.save();
                for (int index = 0; index < regions.size(); index++) {
                    int[] rect;
                    if ((rect = (int[]) regions.elementAt(index)) != null && rect[3] != 0) {
                        Painter fillTarget;
                        int fillX;
                        int fillY;
                        int width;
                        int height;
                        // Scaled: the clip is the rectangle mapped to the view, one pixel larger
                        // each way for rounding, and a whole screen is cleared from pageX and
                        // scrollOffset, which the clip cuts back.
                        if (scaled) {
                            painter.clipRect(scaleX(rect[0]), scaleY(rect[1]), scaleLength(rect[2]) + 1, scaleLength(rect[3]) + 1);
                            painter.setColor(getBackgroundColor());
                            fillTarget = painter;
                            fillX = pageX;
                            fillY = scrollOffset;
                            width = AppContext.getInstance().getWidth();
                            height = AppContext.getInstance().getHeight();
                        } else {
                            // Unscaled: clip and clear exactly the dirty rectangle.
                            painter.clipRect(rect[0], rect[1], rect[2], rect[3]);
                            painter.setColor(getBackgroundColor());
                            fillTarget = painter;
                            fillX = rect[0];
                            fillY = rect[1];
                            width = rect[2];
                            height = rect[3];
                        }
                        fillTarget.fillRect(fillX, fillY, width, height);
                        // clickState is reset before each region is painted.
                        clickState = 0;
                        LayoutNode root;
                        Painter paintTarget;
                        WebPage page;
                        int paintX;
                        int paintY;
                        int paintWidth;
                        int paintHeight;
                        if (!scaled) {
                            root = this.rootNode;
                            paintTarget = painter;
                            page = this;
                            paintX = rect[0];
                            paintY = rect[1];
                            // Unscaled paints clamp the area to the view size; scaled ones pass
                            // the rectangle as it is.
                            paintWidth = Math.min(rect[2], viewWidth);
                            paintHeight = Math.min(rect[3], viewHeight);
                        } else {
                            root = this.rootNode;
                            paintTarget = painter;
                            page = this;
                            paintX = rect[0];
                            paintY = rect[1];
                            paintWidth = rect[2];
                            paintHeight = rect[3];
                        }
                        root.paint(paintTarget, page, paintX, paintY, paintWidth, paintHeight, 2);
                        AppContext.getInstance();
                        // The flushed area matches what was cleared: the whole screen from the
                        // anchor when scaled, the rectangle otherwise.
                        AppContext.flushRegion(painter, scaled ? (int) pageX : rect[0], scaled ? scrollOffset : rect[1], scaled ? AppContext.getInstance().getWidth() : rect[2],
                                scaled ? AppContext.getInstance().getHeight() : rect[3]);
                    }
                }
                painter.restore();
            }
            // Puts back the origin read on entry, undoing the translate above.
            painter.setTranslation(originX, originY);
        }
        painter.restore();
    }

    private void paintFocusFrame(Painter painter, int widthOverride) {
        int[] rect = new int[4];
        Vector edges = new Vector<>();
        int top = Integer.MAX_VALUE;
        int showObjectLabel = 0;
        // Rectangles wider than 40 px and taller than two text lines plus 2 px get the translucent
        // tint; smaller ones only the outline.
        int minHeight = 2 + (StringUtil.fontHeight(encoding) << 1);
        Vector rects;
        int size;
        // A single rectangle is padded by 2 px, several by 3.
        int inset = (size = (rects = childRects(currentBlock, nodeIndex)).size()) == 1 ? 2 : 3;
        for (int index = 0; index < size; index++) {
            Object[] entry;
            byte[] data = (byte[]) (entry = (Object[]) rects.elementAt(index))[0];
            rect = (int[]) entry[1];
            // A positive widthOverride replaces each rectangle's width; paintOverlay passes a
            // label's width here.
            if (widthOverride > 0) {
                rect[2] = widthOverride;
            }
            // A lone form-tag rectangle wider than the screen whose resource data is present gets
            // the label drawn at the end of the method.
            if (isFormTag(data[0]) && rect[2] > AppContext.getInstance().screenWidth && size == 1) {
                int resourceIndex = LayoutNode.readAttrValue(data, data[0] == 3 ? emptyBytes2 : tagAttrs, 0);
                showObjectLabel = nodeStore.getResourceData(resourceIndex) != null ? 1 : 0;
            }
            int[] target;
            int slot;
            int base;
            int delta;
            // Record types in this mask are only moved one pixel up and left; all other types are
            // padded by the inset.
            if (((1L << data[0] & 0x40000000000030L) != 0L ? 1 : 0) != 0) {
                rect[0]--;
                target = rect;
                slot = 1;
                base = target[slot];
                delta = 1;
            } else {
                int[] xTarget;
                int xSlot;
                int xValue;
                // With room on the left the box grows by inset on the left and by inset - 2 on the
                // right: inset 3, x 10, width 50 becomes x 7, width 54; without room it starts at
                // 0 and its width changes by 2x - 2.
                if (rect[0] >= inset) {
                    rect[0] -= inset;
                    xTarget = rect;
                    xSlot = 2;
                    xValue = xTarget[xSlot] + ((inset << 1) - 2);
                } else {
                    rect[2] += 2 * rect[0] - 2;
                    xTarget = rect;
                    xSlot = 0;
                    xValue = 0;
                }
                xTarget[xSlot] = xValue;
                int[] yTarget;
                int ySlot;
                int yValue;
                if (rect[1] >= inset) {
                    rect[1] -= inset;
                    yTarget = rect;
                    ySlot = 3;
                    yValue = yTarget[ySlot] + ((inset << 1) - 2);
                } else {
                    rect[3] += 2 * rect[1] - 2;
                    yTarget = rect;
                    ySlot = 1;
                    yValue = 0;
                }
                yTarget[ySlot] = yValue;
                // Boxes ending inside the view less the inset are done; others are cut so that
                // their right edge is offsetX + viewWidth - inset.
                if (rect[0] + rect[2] <= offsetX + viewWidth - inset) {
                    continue;
                }
                target = rect;
                slot = 2;
                base = offsetX + viewWidth - inset;
                delta = rect[0];
            }
            target[slot] = base - delta;
        }
        // the focus box (union of the focused rectangles) for ItemMenu's scroll steps and pointer origin
        for (int i = 0; i < size; i++) {
            int[] box = (int[]) ((Object[]) rects.elementAt(i))[1];
            focusLeft = i == 0 ? box[0] : Math.min(focusLeft, box[0]);
            focusTop = i == 0 ? box[1] : Math.min(focusTop, box[1]);
            focusRight = i == 0 ? box[0] + box[2] : Math.max(focusRight, box[0] + box[2]);
            focusBottom = i == 0 ? box[1] + box[3] : Math.max(focusBottom, box[1] + box[3]);
        }
        // edges holds sorted groups of five values: x, top, bottom, direction, fill
        int index = 0;
        while (index < size) {
            rect = (int[]) ((Object[]) rects.elementAt(index))[1];
            top = Math.min(top, rect[1]);
            int left;
            int right = (left = rect[0]) + rect[2];
            int position = 0;
            while (true) {
                // Past the end of the list edgeX takes a value above any real x, so both edges of
                // the rectangle go to the end.
                int edgeX = 2147483646;
                if (position < edges.size()) {
                    edgeX = (Integer) edges.elementAt(position);
                }
                // The left edge, direction 1, goes before the first group whose x is at or past
                // it; the right edge, direction -1, before the first group whose x is past the
                // right side, so the list stays sorted by x.
                if (edgeX >= left) {
                    edges.insertElementAt(new Integer(left), position++);
                    edges.insertElementAt(new Integer(rect[1]), position++);
                    edges.insertElementAt(new Integer(rect[1] + rect[3]), position++);
                    edges.insertElementAt(new Integer(1), position++);
                    edges.insertElementAt(new Integer(rect[2] > 40 && rect[3] > minHeight ? 1 : 0), position++);
                    left = Integer.MAX_VALUE;
                }
                if (edgeX > right) {
                    edges.insertElementAt(new Integer(rect[2] > 40 && rect[3] > minHeight ? -1 : 0), position);
                    edges.insertElementAt(new Integer(-1), position);
                    edges.insertElementAt(new Integer(rect[1] + rect[3]), position);
                    edges.insertElementAt(new Integer(rect[1]), position);
                    edges.insertElementAt(new Integer(right), position);
                    // A rectangle counts as consumed once its right edge is in.
                    index++;
                    break;
                }
                position += 5;
            }
        }
        int rowTop = top;
        int nextTop;
        // Horizontal bands run from each y where an edge starts or ends to the next such y; top
        // becomes Integer.MAX_VALUE once no later y exists, which ends the scan.
        for (; top != Integer.MAX_VALUE; top = nextTop) {
            nextTop = Integer.MAX_VALUE;
            int segmentStart = 0;
            int openCount = 0;
            int closeCount = 0;
            int depth = 0;
            int fillDelta = 0;
            int cursor = 0;
            while (cursor < edges.size()) {
                int previousOpen = openCount;
                int previousClose = closeCount;
                // Edges within one pixel of the group's x are merged into one vertical line.
                int segmentEnd = ((Integer) edges.elementAt(cursor)).intValue() + 1;
                depth += fillDelta;
                fillDelta = 0;
                do {
                    cursor++;
                    int edgeTop = (Integer) edges.elementAt(cursor++);
                    int edgeBottom = (Integer) edges.elementAt(cursor++);
                    int direction = (Integer) edges.elementAt(cursor++);
                    int fill = (Integer) edges.elementAt(cursor++);
                    if (edgeTop > top) {
                        nextTop = Math.min(nextTop, edgeTop);
                    }
                    if (edgeBottom > top) {
                        nextTop = Math.min(nextTop, edgeBottom);
                    }
                    // openCount sums the directions of rectangles spanning the band above this y,
                    // closeCount those spanning the band below; a positive sum means the point
                    // lies inside the union of the boxes.
                    if (edgeTop < top && edgeBottom >= top) {
                        openCount += direction;
                        fillDelta += fill;
                    }
                    if (edgeTop <= top && edgeBottom > top) {
                        closeCount += direction;
                    }
                } while (cursor < edges.size() && ((Integer) edges.elementAt(cursor)).intValue() <= segmentEnd);
                segmentEnd--;
                if (depth == 0 && previousOpen > 0) {
                    Image pattern = null;
                    // The tint tile is made once from config colour 21 with StringUtil.withAlpha
                    // and cached in imageCache[15]; without alpha support no tint is drawn.
                    if (DeviceInfo.supportsAlpha() && (pattern = AppContext.imageCache[15]) == null) {
                        Image tile;
                        Graphics graphics;
                        (graphics = (tile = Image.createImage(16, 16)).getGraphics()).setColor(Config.colors[21]);
                        graphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
                        pattern = StringUtil.withAlpha(20, tile);
                        AppContext.imageCache[15] = pattern;
                    }
                    if (pattern != null) {
                        painter.save();
                        painter.clipRect(segmentStart + 1, rowTop + 1, segmentEnd - segmentStart, top - rowTop);
                        int rowY = rowTop;
                        while (true) {
                            int tileY = rowY;
                            if (rowY > top) {
                                break;
                            }
                            int columnX = segmentStart;
                            while (true) {
                                int tileX = columnX;
                                if (columnX > segmentEnd) {
                                    break;
                                }
                                painter.drawImage(pattern, tileX, tileY, 20);
                                columnX = tileX + pattern.getWidth();
                            }
                            rowY = tileY + pattern.getHeight();
                        }
                        painter.restore();
                    }
                }
                painter.setColor(StringUtil.toColor(Config.colors[25]));
                // (n | -n) >>> 31 is 1 for any nonzero n, so with ^1 each side is 1 when its count
                // is zero; the XOR is nonzero when exactly one is zero, which is where being
                // inside changes across this x, so a vertical outline goes here.
                if (((previousOpen | -previousOpen) >>> 31 ^ 1 ^ ((openCount | -openCount) >>> 31 ^ 1)) != 0) {
                    painter.fillRect(segmentEnd, rowTop + 1, 2, top - rowTop);
                }
                // Horizontal outline along this y where the band above and the band below disagree
                // about being inside.
                if (((previousOpen | -previousOpen) >>> 31 ^ 1 ^ ((previousClose | -previousClose) >>> 31 ^ 1)) != 0) {
                    painter.fillRect(segmentStart + 1, top, segmentEnd - segmentStart, 2);
                }
                segmentStart = segmentEnd;
            }
            rowTop = top;
        }
        // Drawn into the last rectangle handled, and only on pages of type 2 without bit 3.
        if (showObjectLabel != 0 && !hasFlag(3) && elementType == 2) {
            painter.save();
            painter.clipRect(rect[0], rect[1], rect[2], rect[3]);
            String label = Strings.get(119);
            painter.setColor(Config.colors[298]);
            painter.fillRect(rect[0] + 3, rect[1] + 3, StringUtil.stringWidth(0, label) + 2, StringUtil.fontHeight(0) + 4);
            painter.setColor(16777215);
            painter.setFont(StringUtil.makeFont(0, 8));
            painter.drawString(label, rect[0] + 4, rect[1] + 4);
            painter.restore();
        }
    }

    public final int[] nodePosition(LayoutNode node, int index, int line) {
        // A child node gives its own origin; a record gives its stored position added to its
        // node's origin, both in page coordinates.
        if (node.children[index] instanceof LayoutNode) {
            return nodeOrigin((LayoutNode) node.children[index]);
        }
        int[] position = nodeOrigin(node);
        int[] target;
        int slot;
        int base;
        int delta;
        // Type 32 records keep one position per line, so line picks the row; other records keep a
        // single position.
        if (((byte[]) node.children[index])[0] == 32) {
            short[] xs = node.getXValues(index, this);
            int[] ys = node.getYValues(index, this);
            position[0] += xs[line];
            target = position;
            slot = 1;
            base = target[slot];
            delta = ys[line];
        } else {
            position[0] += node.xPositions[index];
            target = position;
            slot = 1;
            base = target[slot];
            delta = node.yPositions[index];
        }
        target[slot] = base + delta;
        return position;
    }

    public final int[] nodePosition(LayoutNode node, int index) {
        return nodePosition(node, index, 0);
    }

    /** Takes the tree being painted without a parent as the page's root when the page has none yet. */
    public final void attachRoot(LayoutNode root) {
        if (rootNode == null) {
            rootNode = root;
        }
    }

    public final int[] nodeOrigin(LayoutNode node) {
        return relativeOffset(rootNode, node);
    }

    public static int[] relativeOffset(LayoutNode root, LayoutNode node) {
        int[] position = new int[2];
        // Sums each node's position inside its parent up to, but not counting, root; root itself,
        // a node without a parent or null gives (0, 0).
        for (; node != null && node.parent != null && node != root; node = node.parent) {
            position[0] += LayoutNode.getParentXPosition(node);
            position[1] += LayoutNode.getParentYPosition(node);
        }
        return position;
    }

    public final Vector childRects(LayoutNode node, int index) {
        return collectRects(node, index, 0);
    }

    private Vector collectRects(LayoutNode node, int index, int mode) {
        // Null when the node is missing or the index is out of range; otherwise a vector of
        // {record, {x, y, width, height}} pairs.
        if (node != null && index >= 0 && index < node.childCount) {
            byte[] first = sizeOfNode(node, index);
            int grouped = 0;
            // an anchor collects every following record up to its end marker
            if (first[0] == 14) {
                // The anchor record itself adds no rectangle; the loop then runs until the end
                // marker (type 15) has been taken or the node has no more children.
                index++;
                grouped = 1;
            }
            Vector rects = new Vector<>();
            int[] origin = new int[2];
            // Mode 0 places the rectangles in page coordinates; any other mode leaves them
            // relative to the node.
            if (mode == 0) {
                origin = nodeOrigin(node);
            }
            byte[] data;
            do {
                if ((data = sizeOfNode(node, index)) == null) {
                    return rects;
                }
                // A type 32 record gives one rectangle per line from its per-line arrays.
                if (data[0] == 32) {
                    short[] xs = node.getXValues(index, this);
                    int[] ys = node.getYValues(index, this);
                    short[] widths = node.getWidthValues(index, this);
                    int[] heights = node.getHeightValues(index, this);
                    for (int line = 0; line < xs.length; line++) {
                        int[] rect;
                        (rect = new int[4])[0] = xs[line] + origin[0];
                        rect[1] = ys[line] + origin[1];
                        rect[2] = widths[line];
                        rect[3] = heights[line];
                        // Only renderable records and types 24 and 25 add rectangles; the others
                        // are still walked past.
                        if (isRenderable(data[0]) || data[0] == 24 || data[0] == 25) {
                            rects.addElement(new Object[]{data, rect});
                        }
                    }
                } else {
                    int[] rect;
                    int[] alias = rect = new int[4];
                    int position = index;
                    Object unusedRef = null;
                    alias[0] = node.xPositions[position] + origin[0];
                    rect[1] = node.yPositions[index] + origin[1];
                    rect[2] = node.widths[index];
                    rect[3] = node.heights[index];
                    if (isRenderable(data[0]) || data[0] == 24 || data[0] == 25) {
                        rects.addElement(new Object[]{data, rect});
                    }
                }
                index++;
            } while (grouped != 0 && data[0] != 15 && index < node.childCount);
            return rects;
        }
        return null;
    }

    public final String getSourceUrl() {
        return decode(focusResource(0));
    }

    public final String decode(byte[] data) {
        String text;
        // Relative addresses are resolved against baseUrl; empty or absolute ones come back as
        // read.
        if (StringUtil.notEmpty(text = StringUtil.toText(data)) && StringUtil.isRelative(text)) {
            text = StringUtil.resolve(baseUrl, text);
        }
        return text;
    }

    public final byte[] getBytesAtCursor() {
        return focusResource(1);
    }

    private byte[] focusResource(int mode) {
        // Needs a focused record that shows in the view and is an anchor; anything else gives
        // null.
        if (currentBlock != null && nodeIndex != -1) {
            if (!isVisibleAt(currentBlock, nodeIndex)) {
                return null;
            }
            if (getCursorBytes()[0] == 14) {
                LayoutNode[] nodes = {currentBlock};
                int[] indices = {nodeIndex};
                byte[] data;
                // The first record after the anchor that findNext matches must be an image (type
                // 3); its resource index picks the forms entry for mode 0, an address, or the
                // resource bytes for mode 1.
                if ((data = nodeStore.findNext(rootNode, 32776L, nodes, indices)) != null && data[0] == 3) {
                    int resourceIndex = LayoutNode.readAttrValue(data, emptyBytes2, 0);
                    if (mode == 0) {
                        return (byte[]) forms.elementAt(resourceIndex);
                    }
                    return nodeStore.getResourceData(resourceIndex);
                }
            }
            return null;
        }
        return null;
    }

    public final boolean isSelected(Object candidate) {
        // candidate must not be null; with nothing focused getSelectedData gives null and the
        // answer is false.
        return candidate.equals(getSelectedData());
    }

    public final int getSelectedIndex() {
        return objectIndex(getCursorBytes());
    }

    private static int objectIndex(byte[] data) {
        // Only record types above 33 keep a resource index at the start of the payload; any other
        // type, a null record or one too short gives -1.
        int index = -1;
        if (data != null) {
            try {
                if (isPlainTag(data)) {
                    index = LayoutNode.readAttrValue(data, objectLayout, 0);
                }
            } catch (Exception e) {}
        }
        return index;
    }

    /** The bytes of the focused element's resource, such as an image's data, or null. */
    public final byte[] getData() {
        return getBytesAtCursor();
    }

    public final Object getSelectedData() {
        return getData(getCursorBytes());
    }

    public final Object getData(byte[] data) {
        int index = objectIndex(data);
        Object found = null;
        // Indexes outside resources give null instead of throwing.
        if (index >= 0 && index < resources.size()) {
            found = resources.elementAt(index);
        }
        return found;
    }

    public final Vector focusRects() {
        return collectRects(currentBlock, nodeIndex, 0);
    }

    public final String getLinkText() {
        // An off-screen focus gives an empty string; a visible focus of another type gives null.
        if (!isVisibleAt(currentBlock, nodeIndex)) {
            return "";
        }
        byte[] data;
        if ((data = getCursorBytes()) != null) {
            if (data[0] == 14) {
                String text;
                // The anchor's href is the first payload field; relative ones are resolved against
                // baseUrl.
                if (StringUtil.isRelative(text = LayoutNode.readString(data, emptyBytes3, 0))) {
                    return StringUtil.resolve(baseUrl, text);
                }
                return text;
            }
            // Type 60 records take their text from the extensions' describe, at slot 1.
            if (data[0] == 60) {
                Object[] info;
                if ((info = AppContext.getInstance().getExtensions().describe(this, data)) == null) {
                    return null;
                }
                return (String) info[1];
            }
        }
        return null;
    }

    public final String getTitleText() {
        byte[] data;
        if ((data = getCursorBytes()) == null) {
            return null;
        }
        // For an anchor, the text records (type 0) that follow it are joined until findNext
        // returns nothing or a record of another type.
        if (data[0] == 14) {
            LayoutNode block = this.currentBlock;
            int index = this.nodeIndex;
            LayoutNode start = block;
            WebPage page = this;
            StringBuffer buffer = new StringBuffer();
            LayoutNode[] nodes = {start};
            int[] indices = {index};
            Object unusedRef = null;
            byte[] textData;
            while ((textData = page.nodeStore.findNext(start, 4295000065L, nodes, indices)) != null && textData[0] == 0) {
                buffer.append(LayoutNode.getTextString(textData, page));
            }
            return buffer.toString();
        }
        // Text fields (7) and type 8 records give their stored form value; other types give null.
        if (data[0] != 8 && data[0] != 7) {
            return null;
        }
        return nodeStore.getValue(data);
    }

    public final String resolveString(short id) {
        return wordList.getWord(id);
    }

    public final byte[] getLastNode() {
        // currentNode must not be null; an empty node gives null.
        return sizeOfNode(currentNode, currentNode.childCount - 1);
    }

    public static byte[] sizeOfNode(LayoutNode node, int index) {
        if (node != null && index >= 0 && index < node.childCount) {
            // A child node stands for its own record, so callers see a record whether a child is a
            // node or a plain record.
            if (node.children[index] instanceof LayoutNode) {
                return ((LayoutNode) node.children[index]).data;
            }
            return (byte[]) node.children[index];
        }
        return null;
    }

    public final boolean isVisibleAt(LayoutNode node, int index) {
        // Visible means one of the element's rectangles meets the view at the current offsets.
        return hitsRect(node, index, offsetX, offsetY, viewWidth, viewHeight, 0);
    }

    public final boolean hitsRect(LayoutNode node, int index, int x, int y, int width, int height, int mode) {
        if (node != null && index <= node.childCount - 1 && index >= 0) {
            Vector rects;
            if ((rects = collectRects(node, index, mode)) != null && rects.size() > 0) {
                for (int i = 0; i < rects.size(); i++) {
                    int[] rect;
                    // The first rectangle meeting the area ends the search with true.
                    if (StringUtil.intersects((rect = (int[]) ((Object[]) rects.elementAt(i))[1])[0], rect[1], rect[2], rect[3], x, y, width, height)) {
                        return true;
                    }
                    // The rectangles are new arrays made by collectRects, so clearing them touches
                    // no stored position.
                    rect[3] = 0;
                    rect[2] = 0;
                    rect[1] = 0;
                    rect[0] = 0;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final boolean isImageOnly(LayoutNode node, int index) {
        // True when the element has at least one image record and neither text (type 0) nor an
        // inline image: an anchor around a single image qualifies, one that also holds a word does
        // not.
        boolean imageOnly = false;
        Vector rects;
        int size = (rects = collectRects(node, index, 0)).size();
        for (int i = 0; i < size; i++) {
            byte[] data;
            if ((data = (byte[]) ((Object[]) rects.elementAt(i))[0])[0] == 0 || isInlineImage(data)) {
                imageOnly = false;
                break;
            }
            if (data[0] == 3) {
                imageOnly = true;
            }
        }
        return imageOnly;
    }

    public static boolean isInlineImage(byte[] data) {
        boolean inline = false;
        // Inline images are image records (type 3) whose flags field has bit 8.
        if (data != null && data[0] == 3) {
            inline = StringUtil.hasBits(readTag(data), 8);
        }
        return inline;
    }

    public final void popNodeAgain() {
        openSection();
    }

    public final void popNode() {
        // Popping with no open node does nothing, so a pop after the root is closed is harmless.
        if (currentNode == null) {
            return;
        }
        // On type-two pages an empty node with attribute 42 or 43 gets dirtyLimit -32768.
        if (currentNode.childCount == 0 && isTypeTwo() && (LayoutNode.lookupAttr(42, LayoutNode.getOwnerIndex(currentNode.data), this, 0) != 0 || LayoutNode.lookupAttr(43, LayoutNode.getOwnerIndex(currentNode.data), this, 0) != 0)) {
            currentNode.dirtyLimit = -32768;
        }
        // Type-one pages drop empty nodes: an open node takes its own children, so it is still its
        // parent's last child, and removing the last slot removes it.
        if (isTypeOne() && currentNode.childCount == 0) {
            if (currentNode.parent != null) {
                currentNode.parent.children[currentNode.parent.childCount - 1] = null;
                currentNode.parent.childCount--;
            }
        } else {
            // On type-one pages closing a node other than the root grows the page to the node's
            // bottom plus 2 px, unless the node is a hidden fold (type 25).
            if (elementType == 1 && currentNode != rootNode && (currentNode.data[0] != 25 || !LayoutNode.isHidden(currentNode.data))) {
                int y = LayoutNode.getParentYPosition(currentNode);
                int height = LayoutNode.getParentHeight(currentNode, this);
                int rootHeight = LayoutNode.getParentHeight(rootNode, this);
                setViewSize(LayoutNode.getParentWidth(rootNode, this), Math.max(rootHeight, y + height + 2));
            }
            LayoutNode node;
            Object[] children = (node = currentNode).children;
            // Arrays grown by addPending are cut to childCount so the finished tree keeps no spare
            // slots.
            if (node.children.length != node.childCount) {
                Object[] trimmed = new Object[node.childCount];
                System.arraycopy(node.children, 0, trimmed, 0, node.childCount);
                node.children = null;
                node.children = trimmed;
                node.xPositions = StringUtil.trimShorts(node.xPositions, (int) node.childCount);
                node.yPositions = StringUtil.trimInts(node.yPositions, node.childCount);
                node.widths = StringUtil.trimShorts(node.widths, (int) node.childCount);
                node.heights = StringUtil.trimInts(node.heights, node.childCount);
            }
            short count = node.childCount;
        }
        // The parent becomes current; closing the root leaves currentNode null.
        currentNode = currentNode.parent;
    }

    public final void addLogLine(String line) {
        if (logLines == null) {
            logLines = new Vector<>();
        }
        logLines.addElement(line);
    }

    private void addToPending(Object entry) {
        // 4095 and 1048575 mean no size given: addPending then leaves the width and height at the
        // values the grown arrays were filled with.
        addPending(entry, 4095, 1048575);
    }

    public final synchronized void addPending(Object entry, int width, int height) {
        // Entries are dropped outside a build.
        if (!StringUtil.hasBits(this.stateFlags, 32)) {
            return;
        }
        if (currentNode != null) {
            LayoutNode node = currentNode;
            int heightValue = height;
            int widthValue = width;
            Object item = entry;
            LayoutNode parent = node;
            int childHeight = heightValue;
            int childWidth = widthValue;
            Object child = item;
            LayoutNode target = node;
            // Full arrays grow to length + 2 * childCount, for example from 4 to 12 slots, and the
            // four parallel arrays grow with them, filled with the no-size values.
            if (node.children.length <= target.childCount) {
                int capacity;
                Object[] grown = new Object[capacity = target.children.length + (target.childCount << 1)];
                System.arraycopy(target.children, 0, grown, 0, target.childCount);
                target.children = null;
                target.children = grown;
                target.xPositions = StringUtil.growShorts(target.xPositions, capacity, 4095);
                target.yPositions = StringUtil.growInts(target.yPositions, capacity, 1048575);
                target.widths = StringUtil.growShorts(target.widths, capacity, 4095);
                target.heights = StringUtil.growInts(target.heights, capacity, 1048575);
            }
            target.children[target.childCount] = child;
            // Only a given size is stored; otherwise the layout measures the entry.
            if (childWidth != 4095) {
                target.widths[target.childCount] = (short) childWidth;
            }
            if (childHeight != 1048575) {
                target.heights[target.childCount] = childHeight;
            }
            target.childCount++;
            // The new child is marked dirty by index so the next layout pass measures it.
            parent.markDirty(parent.childCount - 1);
            if (item instanceof LayoutNode) {
                ((LayoutNode) item).parent = parent;
            }
        }
        // A node becomes current, so every node added must later be closed by popNode; with no
        // current node it becomes the root, replacing any earlier one.
        if (entry instanceof LayoutNode) {
            if (currentNode == null) {
                rootNode = (LayoutNode) entry;
                rootNode.updateSize(this, viewWidth, viewHeight);
            }
            currentNode = (LayoutNode) entry;
            return;
        }
        // A record added with no current node is not stored anywhere; a renderable one may still
        // trigger a progressive refresh.
        if (isRenderable(((byte[]) entry)[0])) {
            tickRefresh();
        }
    }

    public final void addText(String text) {
        if (text != null && text.length() != 0) {
            // Payload: word id (u16) then -1; with no pending attributes the record is 7 bytes and
            // its payload starts at 3.
            byte[] data = allocRecord(4, lockState);
            int offset = lockState[0];
            data[0] = 0;
            // The text is stored once in the word list and the record keeps only its id, cast to a
            // short.
            StringUtil.writeShort(data, offset, (short) wordList.add(StringUtil.getBytes(text, "UTF-8")));
            offset += 2;
            StringUtil.writeShort(data, offset, (short) -1);
            addToPending((Object) data);
            return;
        }
    }

    public final void appendText(String text) {
        addText(text);
    }

    public final void appendText(byte[] text) {
        if (text != null && text.length != 0) {
            byte[] data = allocRecord(4, lockState);
            int offset = lockState[0];
            data[0] = 0;
            StringUtil.writeShort(data, offset, (short) wordList.add(text));
            offset += 2;
            StringUtil.writeShort(data, offset, (short) -1);
            addToPending((Object) data);
            return;
        }
    }

    public final void openSection() {
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 1;
        // The section record takes every attribute queued before it, such as the style from
        // addStyle or beginLoad.
        LayoutNode node;
        (node = new LayoutNode()).data = data;
        addToPending((Object) node);
    }

    public final void openSpan() {
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 33;
        LayoutNode node;
        (node = new LayoutNode()).data = data;
        addToPending((Object) node);
    }

    public final void pushBd() {
        addToPending((Object) breakRecord);
    }

    public final void addRule() {
        addToPending((Object) ruleRecord);
    }

    public final int addImage(byte[] source, byte[] extra, byte[] mime) {
        return addImage(source, extra, mime, 0, 0, 0);
    }

    public final int addImage(byte[] source, byte[] extra, byte[] mime, int width, int height, int flags) {
        byte[] data;
        (data = allocRecord((extra == null ? 0 : extra.length) + 5, lockState))[0] = 3;
        int index = nodeStore.registerResource(source, mime);
        StringUtil.writeShort(data, lockState[0], (short) index);
        lockState[0] += 2;
        StringUtil.writeBytes(data, lockState[0], extra);
        data[data.length - 1] = (byte) flags;
        // A fixed size is used only when both sides are given and flags has bit 2; otherwise the
        // layout measures the image.
        if (width != 0 && height != 0 && StringUtil.hasBits(flags, 2)) {
            addPending((Object) data, width, height);
        } else {
            addToPending((Object) data);
        }
        // The resource index lets the caller feed the image's data in later.
        return index;
    }

    private static int packFlags(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth) {
        // Argument n sets bit n - 1: (false, true, true, false, false, false) gives 6.
        int flags = 0;
        if (first) {
            flags = 1;
        }
        if (second) {
            flags |= 2;
        }
        if (third) {
            flags |= 4;
        }
        if (fourth) {
            flags |= 8;
        }
        if (fifth) {
            flags |= 0x10;
        }
        if (sixth) {
            flags |= 0x20;
        }
        return flags;
    }

    public final void addTextField(int fragment, byte[] name, byte[] label, byte[] value, int width, int height, int font, int maxLength, int inputMode, boolean multiline,
            boolean password, boolean readOnly, boolean disabled) {
        // multiline is bit 1, password 2, readOnly 4 and disabled 16.
        addTextField(fragment, name, label, value, null, width, height, font, maxLength, inputMode, packFlags(multiline, password, readOnly, false, disabled, false));
    }

    public final void addInput(int fragment, String name, String label, String value, String format, int metricsFont, int rows, int font, int columns, int maxLength,
            int inputMode, boolean multiline) {
        // Without a column count the field takes the longer screen side; with one it is (columns +
        // 1) widths of 'a', so 20 columns of a 6 px font give 126 px; each row is a line plus 4
        // px.
        int width = Math.max(AppContext.getInstance().getHeight(), AppContext.getInstance().getWidth());
        if (columns > 0) {
            width = StringUtil.charWidth(metricsFont, 'a') * (columns + 1);
        }
        int height = rows * (StringUtil.fontHeight(metricsFont) + 4);
        addTextField(fragment, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(value), StringUtil.toBytes(format), width, height, font, maxLength, inputMode,
                packFlags(multiline, false, false, false, false, false));
    }

    public final void addInput(String name, String label, String value, int width, int metricsFont) {
        // Two rows tall; the font, maximum length and input mode are fixed values.
        int height = 2 * (StringUtil.fontHeight(metricsFont) + 4);
        addTextField(0, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(value), StringUtil.toBytes((String) null), width, height, 512, 2, 1,
                packFlags(false, false, false, false, false, false));
    }

    public final void addTextField(int fragment, byte[] name, byte[] label, byte[] value, byte[] format, int width, int height, int font, int maxLength, int inputMode,
            int flags) {
        // Order matters: the form slot attribute is formList.size(), the index pushChars is about
        // to fill, so the record finds its value there; allocRecord then consumes the four
        // attributes.
        setRecordAttrs(name, label, flags, formList.size());
        pushChars(value);
        byte[] data;
        (data = allocRecord(6 + (format == null ? 0 : format.length), lockState))[0] = 7;
        int fontIndex = DeviceInfo.getInstance().fontIndex(font);
        StringUtil.writeShort(data, lockState[0], (short) fontIndex);
        lockState[0] += 2;
        data[lockState[0]++] = (byte) maxLength;
        data[lockState[0]++] = (byte) inputMode;
        StringUtil.writeBytes(data, lockState[0], format);
        // The record goes both into the tree and into the form's fragment.
        addPending((Object) data, width, height);
        addToForm(fragment, data);
    }

    public final void beginSelect(int fragment, byte[] name, byte[] label, int width, int height, boolean multiple, boolean popup, boolean disabled) {
        // multiple is bit 2, popup 4 and disabled 8.
        addChoice(fragment, name, label, width, height, packFlags(false, multiple, popup, disabled, false, false));
    }

    public final void addChoice(int fragment, String name, int font, boolean disabled) {
        int height = StringUtil.fontHeight(font);
        height += 4;
        addChoice(fragment, StringUtil.toBytes(name), StringUtil.toBytes((String) null), 100, height, packFlags(false, false, false, disabled, false, false));
    }

    public final void addChoice(String name, int font) {
        int height = StringUtil.fontHeight(font);
        height += 4;
        addChoice(0, StringUtil.toBytes(name), StringUtil.toBytes((String) null), 170, height, packFlags(false, false, false, false, false, false));
    }

    private void addChoice(int fragment, byte[] name, byte[] label, int width, int height, int flags) {
        setRecordAttrs(name, label, flags, formList.size());
        byte[] data;
        (data = allocRecord(4, lockState))[0] = 9;
        // The choice record's position in the fragment plus one is where its options begin; it is
        // written as the first payload short, and endSelect fills the second.
        choiceStart = (short) (addToForm(fragment, data) + 1);
        StringUtil.writeShort(data, lockState[0], choiceStart);
        lockState[0] += 2;
        addPending((Object) data, width, height);
        // An empty value is queued for the choice; endSelect stores the real selection under the
        // record's slot.
        pushCharsArray(new char[0]);
    }

    public final void addOption(int fragment, byte[] label, byte[] value, byte[] extra, boolean selected) {
        // The selected state is set in both bit 8 and bit 32; endSelect reads bit 32.
        int flags = packFlags(false, false, false, selected, false, selected);
        byte[] extraData = extra;
        byte[] valueData = value;
        byte[] labelData = label;
        int fragmentIndex = fragment;
        WebPage page = this;
        // Each string costs its length plus a u16 length; the flags byte makes the + 1.
        int labelLength = (labelData == null ? 0 : labelData.length) + 2;
        int valueLength = (valueData == null ? 0 : valueData.length) + 2;
        int extraLength = (extraData == null ? 0 : extraData.length) + 2;
        byte[] data;
        (data = page.allocRecord(labelLength + valueLength + extraLength + 1, page.lockState))[0] = 10;
        StringUtil.writeBytes(data, page.lockState[0], labelData);
        page.lockState[0] += labelLength;
        StringUtil.writeBytes(data, page.lockState[0], valueData);
        page.lockState[0] += valueLength;
        StringUtil.writeBytes(data, page.lockState[0], extraData);
        page.lockState[0] += extraLength;
        data[page.lockState[0]++] = (byte) flags;
        // Options go only into the fragment, not into the tree; the choice record finds them by
        // position.
        page.addToForm(fragmentIndex, data);
    }

    public final void addOption(String label, String value, boolean selected) {
        addOption(0, StringUtil.toBytes(label), StringUtil.toBytes(value), null, selected);
    }

    public final void endSelect(int fragment) {
        if (choiceStart != -1) {
            Vector options;
            // count covers every record added to the fragment since the choice: choiceStart 3 and
            // fragment size 7 give 4.
            int count = (options = nodeStore.getFormAt(fragment)).size() - choiceStart;
            byte[] data;
            // The choice record must still be the current node's last child; otherwise nothing is
            // written and choiceStart stays as it is.
            if ((data = (byte[]) currentNode.children[currentNode.childCount - 1])[0] != 9) {
                return;
            }
            StringUtil.writeShort(data, data.length - 2, (short) count);
            boolean multiple;
            // When the flags read by PageNavigator.getFlags have the 8 bit, every selected option
            // gets a slot; otherwise one.
            char[] selection = new char[(multiple = StringUtil.hasBits((byte) PageNavigator.getFlags(data), 8)) ? count : 1];
            int position = options.size() - 1;
            int found = 0;
            // The scan runs backwards, so a single selection keeps the highest selected index, and
            // with none selected slot 0 keeps 0; with options at 3 to 6 and 4 and 6 selected,
            // single mode stores 3, multiple mode stores 3 then 1.
            for (; position >= choiceStart; position--) {
                byte[] option;
                if ((option = (byte[]) options.elementAt(position))[0] == 10 && StringUtil.hasBits((byte) LayoutNode.readAttrValue(option, OPTION_ATTRS, 3), 32)) {
                    if (!multiple) {
                        selection[0] = (char) (position - choiceStart);
                        break;
                    }
                    selection[found++] = (char) (position - choiceStart);
                }
            }
            if (multiple) {
                char[] trimmed = new char[found];
                System.arraycopy(selection, 0, trimmed, 0, found);
                selection = trimmed;
            }
            // The selection is stored under the slot id read from the choice record.
            short id = (short) PageNavigator.getSlotId(data);
            nodeStore.storeValue(id, selection, 0);
            choiceStart = -1;
            return;
        }
    }

    public final void addButton(int fragment, byte[] name, byte[] label, byte[] value, int width, int height, int kind, boolean first, boolean second, boolean third) {
        addButton(fragment, name, label, value, width, height, kind, packFlags(first, second, third, false, false, false));
    }

    public final void setLabel(int fragment, String name, String label, int font) {
        // Width is the label's text, or string 35's when the label is empty, plus 10 px; height is
        // a line plus 6 px; the button kind is 1.
        int width = StringUtil.stringWidth(font, label);
        int height = StringUtil.fontHeight(font);
        height += 6;
        if (width == 0) {
            width = StringUtil.stringWidth(font, Strings.get(35));
        }
        width += 10;
        addButton(fragment, StringUtil.toBytes(name), StringUtil.toBytes((String) null), StringUtil.toBytes(label), width, height, 1, packFlags(false, false, false, false, false, false));
    }

    public final void addButton(int fragment, int width, int height, String name, String label, String value, int kind, boolean first) {
        addButton(fragment, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(value), width, height, kind, packFlags(first, false, false, false, false, false));
    }

    private void addButton(int fragment, byte[] name, byte[] label, byte[] value, int width, int height, int kind, int flags) {
        // Same order as addTextField: attributes first, the value into formList, then the record.
        setRecordAttrs(name, label, flags, formList.size());
        pushChars(value);
        byte[] data;
        (data = allocRecord(1, lockState))[0] = 13;
        data[lockState[0]++] = (byte) kind;
        addPending((Object) data, width, height);
        addToForm(fragment, data);
    }

    public final int addImageButton(int fragment, byte[] name, byte[] label, byte[] type, byte[] extra, boolean first) {
        int flags = packFlags(first, false, false, false, false, false);
        byte[] extraData = extra;
        byte[] typeData = type;
        byte[] labelData = label;
        byte[] nameData = name;
        int fragmentIndex = fragment;
        WebPage page = this;
        setRecordAttrs(nameData, labelData, flags, page.formList.size());
        page.pushChars((byte[]) null);
        byte[] data;
        (data = page.allocRecord((extraData != null ? extraData.length : 0) + 5, page.lockState))[0] = 17;
        // The resource registered for the type bytes has no mime; its id goes into the record and
        // back to the caller, and the record gets no fixed size.
        short id = (short) page.nodeStore.registerResource(typeData, null);
        StringUtil.writeShort(data, page.lockState[0], id);
        page.lockState[0] += 2;
        StringUtil.writeBytes(data, page.lockState[0], extraData);
        page.addToPending((Object) data);
        page.addToForm(fragmentIndex, data);
        return id;
    }

    public final void addCheckbox(int fragment, String name, String label, String value) {
        // 18 x 18 px and checked.
        addCheckbox(fragment, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(value), 18, 18, true, false, false, false);
    }

    public final void addCheckbox(int fragment, byte[] name, byte[] label, byte[] value, int width, int height, boolean checked, boolean first, boolean second, boolean third) {
        int flags = packFlags(first, second, third, false, false, false);
        boolean state = checked;
        int heightValue = height;
        int widthValue = width;
        byte[] valueData = value;
        byte[] labelData = label;
        byte[] nameData = name;
        int fragmentIndex = fragment;
        WebPage page = this;
        // A missing or empty value becomes the empty string, so the record always has its value
        // field.
        if (valueData == null || valueData.length == 0) {
            valueData = StringUtil.toBytes("");
        }
        page.setRecordAttrs(nameData, labelData, flags, page.formList.size());
        // The form value is '1' for checked and '0' otherwise.
        page.pushCharsArray(new char[]{state ? '1' : '0'});
        int length = (valueData == null ? 0 : valueData.length) + 2;
        byte[] data;
        (data = page.allocRecord(length, page.lockState))[0] = 4;
        StringUtil.writeBytes(data, page.lockState[0], valueData);
        page.lockState[0] += length;
        page.addPending((Object) data, widthValue, heightValue);
        page.addToForm(fragmentIndex, data);
    }

    public final void addRadio(String name, String value, boolean checked) {
        addRadio(0, StringUtil.toBytes(name), StringUtil.toBytes((String) null), StringUtil.toBytes(value), 18, 18, checked, false, false, false);
    }

    public final void addRadio(int fragment, byte[] name, byte[] label, byte[] value, int width, int height, boolean checked, boolean first, boolean second, boolean third) {
        int flags = packFlags(first, second, third, false, false, false);
        boolean state = checked;
        int heightValue = height;
        int widthValue = width;
        byte[] valueData = value;
        byte[] labelData = label;
        byte[] nameData = name;
        int fragmentIndex = fragment;
        WebPage page = this;
        if (valueData == null || valueData.length == 0) {
            valueData = StringUtil.toBytes("");
        }
        page.setRecordAttrs(nameData, labelData, flags, page.formList.size());
        page.pushCharsArray(new char[]{state ? '1' : '0'});
        int length = (valueData == null ? 0 : valueData.length) + 2;
        byte[] data;
        (data = page.allocRecord(length, page.lockState))[0] = 5;
        StringUtil.writeBytes(data, page.lockState[0], valueData);
        page.lockState[0] += length;
        page.addPending((Object) data, widthValue, heightValue);
        page.addToForm(fragmentIndex, data);
    }

    public final void addHidden(int fragment, byte[] name, byte[] value) {
        // A type 26 hidden value lives only in the fragment: it gets no tree entry and no flags.
        setRecordAttrs(name, null, 0, formList.size());
        pushChars(value);
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 26;
        addToForm(fragment, data);
    }

    public final void addHidden(String name, String label, String value) {
        addHidden(StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(value), 0);
    }

    public final void addHidden(byte[] name, byte[] label, byte[] value, int fragment) {
        // Like the other addHidden, but with record type 18 and a label.
        setRecordAttrs(name, label, 0, formList.size());
        pushChars(value);
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 18;
        addToForm(fragment, data);
    }

    public final void addFileField(int fragment, String name, String label, String value, String options, int selected, int font, int rows, int kind) {
        // Takes the longer screen side for width and a line plus 4 px for height.
        int width = Math.max(AppContext.getInstance().getHeight(), AppContext.getInstance().getWidth());
        int height = StringUtil.fontHeight(font);
        height += 4;
        addFileField(fragment, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(value), null, StringUtil.toBytes(options), selected, width, height, rows, kind);
    }

    public final void addFileField(int fragment, byte[] name, byte[] label, byte[] value, byte[] first, byte[] second, int selected, int width, int height, int rows, int kind) {
        setRecordAttrs(name, label, 0, formList.size());
        pushChars(value);
        int firstLength = (first != null ? first.length : 0) + 2;
        int secondLength = (second != null ? second.length : 0) + 2;
        byte[] data;
        (data = allocRecord(firstLength + secondLength + 6, lockState))[0] = 6;
        data[lockState[0]++] = (byte) kind;
        data[lockState[0]++] = (byte) rows;
        StringUtil.writeBytes(data, lockState[0], first);
        lockState[0] += firstLength;
        StringUtil.writeBytes(data, lockState[0], second);
        lockState[0] += secondLength;
        StringUtil.writeInt(data, lockState[0], selected);
        lockState[0] += 4;
        addPending((Object) data, width, height);
        addToForm(fragment, data);
    }

    public final int addAction(String action, int method, int encoding, String name, String target) {
        // A target is put in front of the action text; the byte form then gets no separate target.
        if (StringUtil.notEmpty(target)) {
            action = StringUtil.join("", target, "", action);
        }
        return addAction(StringUtil.toBytes(action), method, encoding, StringUtil.toBytes(name), StringUtil.toBytes((String) null));
    }

    public final int addAction(byte[] action, int method, int encoding, byte[] name, byte[] target) {
        byte[] data = buildFormData(action, method, encoding, name, target);
        // A null action adds no fragment and answers 0, the default fragment.
        if (action == null) {
            return 0;
        }
        Vector fragment;
        (fragment = new Vector<>()).addElement(data);
        // Each form gets a new fragment whose slot 0 holds its action record; the returned index
        // is what its controls pass to addToForm.
        int index = docFragments.size();
        docFragments.addElement(fragment);
        // Except on WML parsed locally, the resolved action address is hashed into the navigator's
        // pendingMode.
        if (elementSubtype != 2) {
            String text = StringUtil.toText(action);
            String resolved = StringUtil.resolve(baseUrl, text);
            nodeStore.pendingMode = action == null ? 0 : PageNavigator.hashUrl(resolved);
        }
        return index;
    }

    public final void setNavigation(byte[] action, int method, byte[] name, int fragment) {
        byte[] data = buildFormData(action, method, 0, name, null);
        // Replaces slot 0 of an existing fragment; with a null action that slot becomes null.
        if (action == null && fragment == -1) {
            return;
        }
        ((Vector) docFragments.elementAt(fragment)).setElementAt(data, 0);
    }

    private byte[] buildFormData(byte[] action, int method, int encoding, byte[] name, byte[] target) {
        if (action == null) {
            return null;
        }
        int actionLength = action.length + 2;
        int nameLength = (name != null ? name.length : 0) + 2;
        int targetLength = (target != null ? target.length : 0) + 2;
        byte[] data;
        (data = allocRecord(actionLength + nameLength + targetLength + 2, lockState))[0] = 16;
        StringUtil.writeBytes(data, lockState[0], action);
        lockState[0] += actionLength;
        StringUtil.writeBytes(data, lockState[0], name);
        lockState[0] += nameLength;
        StringUtil.writeBytes(data, lockState[0], target);
        lockState[0] += targetLength;
        data[lockState[0]++] = (byte) encoding;
        data[lockState[0]++] = (byte) method;
        return data;
    }

    public final int addToForm(int fragment, byte[] data) {
        // Negative fragment ids fall back to fragment 0; the answer is the record's position in
        // its fragment.
        if (fragment < 0) {
            fragment = 0;
        }
        Vector list;
        int size = (list = (Vector) docFragments.elementAt(fragment)).size();
        list.addElement(data);
        return size;
    }

    public final void addLink(String href, String target) {
        if (StringUtil.notEmpty(target)) {
            href = StringUtil.join("", target, "", href);
        }
        openLink(StringUtil.toBytes(href), null, -1);
    }

    public final void openLink(byte[] href, byte[] prepared, int fragment) {
        // A prepared record longer than one byte is used as given; otherwise a plain anchor
        // without a kind byte is built.
        byte[] data = prepared != null && prepared.length > 1 ? prepared : createAnchor(href, null, -2);
        addToPending((Object) data);
        // The anchor's child index is kept for closeNodeRange; records added until then make up
        // the link.
        lastNodeIndex = (short) (currentNode.childCount - 1);
        // Only fragments above 0 get the anchor.
        if (fragment > 0) {
            addToForm(fragment, data);
        }
    }

    public final byte[] createAnchor(byte[] href, byte[] title, int kind) {
        byte[] data;
        (data = allocRecord((href == null ? 0 : href.length) + (title == null ? 0 : title.length) + 6 + (kind == -2 ? 0 : 1), lockState))[0] = 14;
        StringUtil.writeBytes(data, lockState[0], href);
        lockState[0] += (href == null ? 0 : href.length) + 2;
        StringUtil.writeBytes(data, lockState[0], title);
        lockState[0] += (title == null ? 0 : title.length) + 2;
        data[lockState[0]++] = 0;
        data[lockState[0]++] = 0;
        if (kind != -2) {
            data[lockState[0]++] = (byte) kind;
        }
        return data;
    }

    public final void closeNodeRange() {
        if (lastNodeIndex != -1) {
            byte[] data;
            (data = allocRecord(1, lockState))[0] = 15;
            addToPending((Object) data);
            // span counts the records between the anchor and its end marker: an anchor at index 5
            // and a marker at 9 give 3; the marker must land in the same node as the anchor.
            int span = currentNode.childCount - 1 - lastNodeIndex;
            byte[] anchor = (byte[]) currentNode.children[lastNodeIndex];
            // both the anchor start and its end marker store the number of records in between
            data[data.length - 1] = anchor[anchor.length - 2] = (byte) span;
            lastNodeIndex = -1;
        }
    }

    public final void pushNode19() {
        byte[] data;
        (data = allocRecord(1, lockState))[0] = 19;
        LayoutNode node;
        (node = new LayoutNode()).data = data;
        addToPending((Object) node);
    }

    public final void pushNode20() {
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 20;
        LayoutNode node;
        (node = new LayoutNode()).data = data;
        addToPending((Object) node);
    }

    public final void pushNode0() {
        pushByteCode((byte) 0);
    }

    private void pushByteCode(byte code) {
        byte[] data;
        (data = allocRecord(1, lockState))[0] = 21;
        // A type 21 node whose single payload byte carries the code.
        data[data.length - 1] = code;
        LayoutNode node;
        (node = new LayoutNode()).data = data;
        addToPending((Object) node);
    }

    /** The focused element's record, as getCursorBytes. */
    public final byte[] getClickedData() {
        return getCursorBytes();
    }

    /** A plain row break, as pushNodeTag(0, 0). */
    public final void pushNodeTag() {
        pushNodeTag(0, 0);
    }

    public final void pushNodeTag(int first, int second) {
        byte code = 0;
        int value;
        // first above 1 is stored with bit 7 set, so 3 becomes 0x83; otherwise second above 1 as
        // it is; otherwise 0.
        if (first > 1) {
            value = first | 0x80;
            code = (byte) value;
        } else if (second > 1) {
            value = second;
            code = (byte) value;
        }
        pushByteCode(code);
    }

    public final void addPlaceholder() {
        int color = Config.colors[484];
        WebPage page = this;
        Style style;
        (style = new Style()).set(42, 100000, (byte) 1);
        style.set(60, 115, (byte) 16);
        style.set(4, color, (byte) 17);
        page.addStyle(style);
        page.addBox();
    }

    public final void addBox() {
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 12;
        addPending((Object) data, 100, 1);
    }

    public final void addEmbed(byte[] source) {
        byte[] data;
        (data = allocRecord(source == null ? 0 : source.length + 2, lockState))[0] = 28;
        // The embed takes 7/8 of the screen width and 3/4 of the view height: a 240 px screen
        // gives 210 px.
        int width = AppContext.getInstance().screenWidth - (AppContext.getInstance().screenWidth >> 3);
        int height = viewHeight - (viewHeight >> 2);
        StringUtil.writeBytes(data, lockState[0], source);
        addPending((Object) data, width, height);
    }

    public final byte[] allocRecord(int extra, int[] cursor) {
        int attrBytes;
        // Layout: byte 0 is the type, set by the caller, bytes 1 and 2 the header length as a u16,
        // then the attributes, then the payload from attrCount + 3, handed back in cursor[0]; one
        // attribute 22 of width 1 gives header length 2, record[3] = 22, record[4] its value and
        // the payload at 5.
        int headerEnd = (attrBytes = attrCount + 2) + 1;
        if (cursor != null) {
            cursor[0] = headerEnd;
        }
        byte[] record = new byte[headerEnd + extra];
        attrBytes -= 2;
        byte[] buffer = record;
        WebPage page = this;
        StringUtil.writeShort(buffer, 1, (short) attrBytes);
        byte[] out = buffer;
        WebPage owner = page;
        int position = 3;
        // Attributes are written in ascending id order, whatever order they were set in, each as
        // id byte then value.
        for (int group = 0; group < owner.attrPresence.length; group++) {
            if (owner.attrPresence[group] != 0) {
                for (int bit = 0; bit < 8; bit++) {
                    int attr = (group << 3) + bit;
                    if (StringUtil.hasBits(owner.attrPresence[group], 1 << bit)) {
                        out[position++] = (byte) attr;
                        switch (emptyBytes[(group << 3) + bit]) {
                            // Variable values: a u16 length and the bytes, copied, so the caller
                            // may reuse its array after this call.
                            case 5:
                                StringUtil.writeShort(out, position, (short) owner.attrValues[attr].length);
                                position += 2;
                                System.arraycopy(owner.attrValues[attr], 0, out, position, owner.attrValues[attr].length);
                                position += owner.attrValues[attr].length;
                                break;
                            // Fixed values: as many bytes as the width table gives, 1 to 4.
                            default:
                                out[position++] = owner.attrValues[attr][0];
                                if (1 != emptyBytes[attr]) {
                                    out[position++] = owner.attrValues[attr][1];
                                    if (2 != emptyBytes[attr]) {
                                        out[position++] = owner.attrValues[attr][2];
                                        if (3 != emptyBytes[attr]) {
                                            out[position++] = owner.attrValues[attr][3];
                                            if (4 == emptyBytes[attr]) {}
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Presence and count are cleared so the next record starts with no attributes; attrValues
        // keeps its arrays for reuse.
        for (int group = 0; group < owner.attrPresence.length; group++) {
            owner.attrPresence[group] = 0;
        }
        owner.attrCount = 0;
        return record;
    }

    private void setRecordAttrs(byte[] name, byte[] label, int flags, int formIndex) {
        // Name and label are set only when given; flags and the form slot always, so every control
        // carries its formList index.
        setAttrBytes(20, name);
        setAttrBytes(21, label);
        setAttr(22, flags, (byte[]) null);
        setAttr(24, formIndex, (byte[]) null);
    }

    private void setAttrBytes(int attr, byte[] value) {
        if (value != null) {
            setAttr(attr, 0, value);
        }
    }

    private void setAttr(int attr, int value, byte[] bytes) {
        // The id picks byte id >> 3 and bit id & 7.
        attrPresence[attr >> 3] |= 1 << (attr & 7);
        // One byte for the id; the value's width is added below.
        this.attrCount++;
        WebPage page;
        int count;
        int size;
        switch (emptyBytes[attr]) {
            case 1:
                if (attrValues[attr] == null) {
                    attrValues[attr] = new byte[1];
                }
                attrValues[attr][0] = (byte) value;
                page = this;
                count = page.attrCount;
                size = 1;
                break;
            case 2:
                if (attrValues[attr] == null) {
                    attrValues[attr] = new byte[2];
                }
                // Values are big-endian: attribute 24 of width 2 with 300 stores 0x01, 0x2C and
                // adds 3 to the count.
                attrValues[attr][0] = (byte) (value >> 8);
                attrValues[attr][1] = (byte) value;
                page = this;
                count = page.attrCount;
                size = 2;
                break;
            case 3:
                if (attrValues[attr] == null) {
                    attrValues[attr] = new byte[3];
                }
                attrValues[attr][0] = (byte) (value >> 16);
                attrValues[attr][1] = (byte) (value >> 8);
                attrValues[attr][2] = (byte) value;
                page = this;
                count = page.attrCount;
                size = 3;
                break;
            case 4:
                if (attrValues[attr] == null) {
                    attrValues[attr] = new byte[4];
                }
                attrValues[attr][0] = (byte) (value >> 24);
                attrValues[attr][1] = (byte) (value >> 16);
                attrValues[attr][2] = (byte) (value >> 8);
                attrValues[attr][3] = (byte) value;
                page = this;
                count = page.attrCount;
                size = 4;
                break;
            case 5:
                // Variable values keep the caller's array until allocRecord copies it, so it must
                // not change in between; the count grows by 2 plus its length.
                attrValues[attr] = bytes;
                page = this;
                count = page.attrCount;
                size = 2 + bytes.length;
                break;
            default:
                return;
        }
        page.attrCount = count + size;
    }

    public final boolean scrollTo(int first, int second) {
        return nodeStore.scrollTo(first, second);
    }

    public final void resetStore() {
        nodeStore.toggleScrollEnd();
    }

    public final int moveFocus(boolean byKey, int direction) {
        int result = 0;
        byte[] data;
        // Answer 2 tells the caller that the element focused last was of type 54.
        if ((data = sizeOfNode(lastBlock, lastIndex)) != null && data[0] == 54) {
            result = 2;
        }
        WebPage page;
        int index;
        // A key move searches from the root for the next element in the view along -direction and
        // focuses it.
        if (byKey && direction != 0) {
            LayoutNode[] nodes = {rootNode};
            int[] indices = {-1};
            nodeStore.findElement(rootNode, -2312743543367376144L, new int[]{offsetX, offsetY, viewWidth, viewHeight}, nodes, indices, -direction);
            currentBlock = nodes[0];
            page = this;
            index = indices[0];
        } else if (hitMode == 0) {
            if (!hitsRect(hitNode, hitIndex, scrollX, scrollY, viewWidth, viewHeight, 0)) {
                return result;
            }
            currentBlock = lastBlock = hitNode;
            page = this;
            lastIndex = index = hitIndex;
        } else {
            // Otherwise the remembered image record is looked up in its node and focused when
            // visible.
            if (imageNode == null || imageData == null) {
                return result;
            }
            int position = imageNode.indexOfChild((Object) imageData);
            if (!hitsRect(imageNode, position, scrollX, scrollY, viewWidth, viewHeight, 0)) {
                return result;
            }
            currentBlock = imageNode;
            page = this;
            index = position;
        }
        page.nodeIndex = index;
        // The 0x70 bits report that focus was set; early returns carry only the 2 bit.
        result |= 0x70;
        return result;
    }

    public final boolean storeContains(int first, int second) {
        return nodeStore.scrollPage(first, second);
    }

    public final boolean scrollBy(int first, int second) {
        return moveBy(first, second, true);
    }

    public final boolean moveBy(int first, int second) {
        return moveBy(first, second, true);
    }

    public final boolean moveBy(int first, int second, boolean strict) {
        return nodeStore.scroll(first, second, false, strict);
    }

    public final int navigateFocus(int first, int second, int[] result) {
        return nodeStore.moveFocus(first, second, result);
    }

    public final int activate() {
        return nodeStore.activate();
    }

    public final int navigate(int first, int second, int[] result) {
        return nodeStore.moveCursor(first, second, result);
    }

    public final boolean pageBy(int index) {
        return nodeStore.scrollFramePages(index);
    }

    public final int scrollPage(int first, int second, int third, int fourth, int[] result) {
        return nodeStore.scrollInFrame(first, second, third, fourth, result);
    }

    public final String getTitle() {
        if (titleChars != null && titleChars.length > 0) {
            return new String(titleChars);
        }
        return null;
    }

    public final void setTitle(String text) {
        // An empty title leaves the old one.
        if (StringUtil.notEmpty(text)) {
            titleChars = text.toCharArray();
        }
    }

    public final void setTitleBytes(byte[] data) {
        if (data != null) {
            setTitle(StringUtil.toText(data));
        }
    }

    public final void setRegion(int x, int y, int width, int height) {
        // Does nothing when no node is open.
        if (currentNode == null) {
            return;
        }
        currentNode.setCursorBounds(this, x, y, width, height);
    }

    public final void setBounds(int x, int y, int width, int height) {
        // Places the last child of the open node; with no open node or no children it does
        // nothing.
        if (currentNode != null && currentNode.childCount != 0) {
            currentNode.setMetrics(currentNode.childCount - 1, x, y, width, height);
            return;
        }
    }

    public final void setLayoutHeight(int height) {
        if (rootNode != null) {
            // Keeps the root's width and changes only its height.
            rootNode.updateSize(this, LayoutNode.getParentWidth(rootNode, this), height);
        }
    }

    public final void alignRight() {
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 23;
        addToPending((Object) data);
    }

    public final void alignCenter() {
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 22;
        addToPending((Object) data);
    }

    public final void addMarker(int id, int first, int second, byte[] value) {
        // Payload: id (u16), two bytes, then the value with a u16 length.
        byte[] data;
        (data = allocRecord(4 + (value != null ? value.length : 0) + 2, lockState))[0] = 24;
        int offset = lockState[0];
        StringUtil.writeShort(data, offset, (short) id);
        offset += 2;
        data[offset++] = (byte) first;
        data[offset++] = (byte) second;
        StringUtil.writeBytes(data, offset, value);
        addToPending((Object) data);
    }

    public static boolean isRenderable(int type) {
        // A type is in the set when bit type of the 64-bit mask is set; Java uses the shift count
        // modulo 64, so type 64 tests the same bit as type 0. The other mask tests below work the
        // same way.
        if ((1L << type & 0xdfef7c03b17b32fbL) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isBlockTag(int type) {
        if ((1L << type & 0xdfef7c03b23a33ffL) != 0L) {
            return true;
        }
        return false;
    }

    public static int focusMask(byte[] data) {
        // Block types get this fixed mask; any other type or a null record gets -1, all bits.
        if (data != null && isBlockType(data[0])) {
            return 2359418;
        }
        return -1;
    }

    public static boolean isEmptyTag(int type) {
        if ((1L << type & 0xdfe77c00310262f0L) != 0L) {
            return true;
        }
        return false;
    }

    public final boolean isCurrentVisible() {
        boolean visible = false;
        if (currentBlock != null && nodeIndex >= 0 && nodeIndex < currentBlock.childCount) {
            visible = isVisibleAt(currentBlock, nodeIndex);
        }
        return visible;
    }

    private static boolean isBlockType(int type) {
        if ((1L << type & 0xdb00040000000000L) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isFormTag(int type) {
        if ((1L << type & 0x20008L) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isZero(int type) {
        // True for types 0 and 32 only.
        if (type != 0 && type != 32) {
            return false;
        }
        return true;
    }

    public static boolean isSpecialTag(int type) {
        if ((1L << type & 0x100000001L) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isPlainTag(byte[] data) {
        // Types above 33 hold a resource index first (objectIndex).
        if (data[0] > 33) {
            return true;
        }
        return false;
    }

    public static void markAttr(byte[] data) {
        if (data != null && isFormTag(data[0])) {
            // Sets bit 2 in the flags field; & 0xff first turns the signed byte into 0 to 255.
            LayoutNode.writeAttrValue(data, data[0] == 3 ? emptyBytes2 : tagAttrs, 2, LayoutNode.readAttrValue(data, data[0] == 3 ? emptyBytes2 : tagAttrs, 2) & 0xff | 2);
            return;
        }
    }

    public static int readTag(byte[] data) {
        try {
            // A record too short for the field throws and gives 0.
            return LayoutNode.readAttrValue(data, data[0] == 3 ? emptyBytes2 : tagAttrs, 2);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isSelectTag(int type) {
        if ((1L << type & 0x1040000000026000L) != 0L) {
            return true;
        }
        return false;
    }

    private static boolean isPrivateTag(int type) {
        if ((1L << type & 0x26bf0L) != 0L) {
            return true;
        }
        return false;
    }

    public final boolean hasTypeFlag() {
        return StringUtil.hasBits(docFlags, 1);
    }

    public final boolean hasMessages() {
        // More than one message is needed.
        if (messages != null && messages.size() > 1) {
            return true;
        }
        return false;
    }

    public final boolean hasFocusFrame() {
        if (StringUtil.hasBits(docFlags, 2) && pageView != null) {
            return true;
        }
        return false;
    }

    public final boolean hasRenderableRoot() {
        if (rootNode != null && rootNode.data != null && !LayoutNode.isHidden(rootNode.data)) {
            return true;
        }
        return false;
    }

    public final void setText(char[] text) {
        // The focused record's slot id picks the form value to replace.
        short id = (short) PageNavigator.getSlotId(getCursorBytes());
        nodeStore.setValue(id, text);
    }

    private void pushChars(byte[] value) {
        pushCharsArray(StringUtil.toText(value).toCharArray());
    }

    private void pushCharsArray(char[] chars) {
        char[][] entry;
        (entry = new char[2][])[0] = chars;
        formList.addElement(entry);
    }

    public final byte[] getCursorBytes() {
        // Null unless the focus index lies inside its block.
        if (currentBlock != null && nodeIndex >= 0 && nodeIndex < currentBlock.childCount) {
            return sizeOfNode(currentBlock, nodeIndex);
        }
        return null;
    }

    public final boolean clearImages() {
        // Runs once per page (ruleFlags bit 1) and never on a page with bitFlags bit 9.
        if (!StringUtil.hasBits(ruleFlags, 1) && !hasFlag(9)) {
            ruleFlags |= 1;
            imageIndex = -1;
            boolean changed = false;
            if (links != null) {
                int size;
                if ((size = links.size()) > 0) {
                    changed = true;
                }
                // links is emptied, while tables keeps its length with each entry null, so table
                // indexes stay in range and isTableEntryMissing reports each entry as missing.
                for (int i = 0; i < size; i++) {
                    links.setElementAt(null, i);
                }
                links.removeAllElements();
            }
            if (tables != null) {
                int size;
                if ((size = tables.size()) > 0) {
                    changed = true;
                }
                for (int i = 0; i < size; i++) {
                    tables.setElementAt(null, i);
                }
            }
            if (marks != null) {
                marks.removeAllElements();
                marks = null;
                changed = true;
            }
            // True when there was something to drop.
            return changed;
        }
        return false;
    }

    public final boolean releaseLayout(boolean force) {
        // Once per page (ruleFlags bit 2); bitFlags bit 9 blocks it unless force is set.
        if (!StringUtil.hasBits(ruleFlags, 2) && (!hasFlag(9) || force)) {
            ruleFlags |= 2;
            return releaseAll();
        }
        return false;
    }

    private boolean releaseAll() {
        // Every collection is dropped and every position and scale reset; nodeStore goes too, so
        // calls that delegate to it need initFields (reinit) first.
        releaseNode(rootNode);
        rootNode = null;
        encoding = StringUtil.defaultFont();
        wordList = null;
        if (childList != null) {
            childList.removeAllElements();
            childList = null;
        }
        if (styleList != null) {
            styleList.removeAllElements();
            styleList = null;
        }
        if (scriptList != null) {
            scriptList.removeAllElements();
            scriptList = null;
        }
        if (nodeStore != null) {
            nodeStore = null;
        }
        controller = navigator = form = null;
        if (forms != null) {
            forms.removeAllElements();
            forms = null;
        }
        if (links != null) {
            links.removeAllElements();
            links = null;
        }
        if (tables != null) {
            tables.removeAllElements();
            tables = null;
        }
        if (tableCursors != null) {
            tableCursors.removeAllElements();
            tableCursors = null;
        }
        if (resources != null) {
            resources.removeAllElements();
            resources = null;
            items = null;
        }
        scrollX = 0;
        scrollY = 0;
        offsetX = 0;
        offsetY = 0;
        cursorBaseX = 20;
        cursorBaseY = 0;
        scrollX2 = 20;
        scrollY2 = 0;
        renderer = 104;
        cursorState = 104;
        scrollOffset = 0;
        pageTarget = 0;
        pageBase = 0;
        pageX = 0;
        scale = 256;
        scaleCache = 256;
        zoomDirection = 0;
        selectedIndex = 1;
        selectedIndex = 1;
        if (marks != null) {
            marks.removeAllElements();
            marks = null;
        }
        // Clearing stateFlags ends any build; ruleFlags is kept, so the once-only guards stay in
        // force until initFields resets them.
        stateFlags = 0;
        titleChars = null;
        currentNode = null;
        lastNodeIndex = -1;
        choiceStart = -1;
        if (formList != null) {
            formList.removeAllElements();
            formList = null;
        }
        if (docFragments != null) {
            docFragments.removeAllElements();
            docFragments = null;
        }
        if (pendingOps != null) {
            pendingOps.removeAllElements();
            pendingOps = null;
        }
        if (pendingNodes != null) {
            pendingNodes.removeAllElements();
            pendingNodes = null;
        }
        lockState = null;
        currentBlock = null;
        nodeIndex = -1;
        lastBlock = null;
        lastIndex = -1;
        docFlags = 0;
        if (messages != null) {
            messages.removeAllElements();
            messages = null;
        }
        navMode = 0;
        navStep = 3;
        navLevel = 0;
        historyList = null;
        pendingFlags = 0;
        pendingType = 0;
        loadState = 0;
        backgroundColor = -1;
        nodeFlags = 0;
        imageIndex = -1;
        if (attachments != null) {
            attachments.removeAllElements();
            attachments = null;
        }
        saved = false;
        imageData = null;
        imageNode = null;
        linkParts = null;
        focusIndex = -1;
        focusNode = null;
        hitMode = -1;
        // With styles null, addStyle and updateNodes do nothing until initFields makes a new
        // cache.
        if (styles != null) {
            styles.clear();
            styles = null;
        }
        return true;
    }

    private void releaseNode(LayoutNode node) {
        if (node == null) {
            return;
        }
        // Depth-first: record references are cleared and nodes emptied; the shared break and rule
        // arrays are only unlinked, not changed.
        node.data = null;
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] instanceof LayoutNode) {
                releaseNode((LayoutNode) node.children[i]);
            } else {
                node.children[i] = null;
            }
        }
        node.childCount = 0;
        node.children = null;
    }

    public final boolean release() {
        return releaseLayout(false);
    }

    public final boolean dispose() {
        return disposeAll();
    }

    public final boolean disposeAll() {
        // Once per page (ruleFlags bit 4) and blocked by bit 9; the request attributes and address
        // fields go as well.
        if (!StringUtil.hasBits(ruleFlags, 4) && !hasFlag(9)) {
            ruleFlags |= 4;
            attributes = null;
            url = null;
            pageUrl = address = null;
            return releaseAll();
        }
        return false;
    }

    public final void setUrl(String url) {
        // Null leaves every field as it was.
        if (url == null) {
            return;
        }
        this.url = url;
        pageUrl = address = url;
        // The text after the first '#', or null when the address has none.
        anchor = url.indexOf('#') >= 0 ? url.substring(url.indexOf('#') + 1) : null;
        urlParts = new StringUtil(url);
        baseUrl = url; // the whole address: links resolve against its port and folder
        // bitFlags bit 12 follows the scheme: set for https, cleared otherwise.
        if (url != null && url.startsWith("https://")) {
            hideZone(12);
            return;
        }
        clearOption(12);
    }

    public final void beginFold(int id, int kind) {
        byte[] data;
        (data = allocRecord(3, lockState))[0] = 25;
        int offset = lockState[0];
        StringUtil.writeShort(data, offset, (short) id);
        offset += 2;
        data[offset] = (byte) kind;
        LayoutNode node;
        (node = new LayoutNode()).data = data;
        addToPending((Object) node);
    }

    public final void endFold() {
        popNode();
    }

    public final boolean hasNodeFlag1() {
        return StringUtil.hasBits(nodeFlags, 1);
    }

    public final boolean hasNodeFlag2() {
        return StringUtil.hasBits(nodeFlags, 2);
    }

    public final boolean hasNodeFlag4() {
        return StringUtil.hasBits(nodeFlags, 4);
    }

    public final boolean isEmptyTagType() {
        if (elementType == 0) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOne() {
        if (elementType == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwo() {
        if (elementType == 2) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOneSub1() {
        if (elementType == 1 && elementSubtype == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOneSub2() {
        if (elementType == 1 && elementSubtype == 2) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwoSub3() {
        if (elementType == 2 && elementSubtype == 3) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwoSub2() {
        if (elementType == 2 && elementSubtype == 2) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwoSub4() {
        if (elementType == 2 && elementSubtype == 4) {
            return true;
        }
        return false;
    }

    public final boolean hasDocFlag8() {
        return StringUtil.hasBits(docFlags, 8);
    }

    public final void setPageCounter(int value) {
        // attributes[9] must hold an int[]; getDocType reads the same slot.
        if (attributes != null) {
            ((int[]) attributes[9])[0] = value;
        }
    }

    public final int getPageCounter() {
        int value = 0;
        try {
            // A missing or mistyped slot gives 0.
            if (attributes != null) {
                value = ((int[]) attributes[9])[0];
            }
        } catch (Exception e) {}
        return value;
    }

    public final int linkCount() {
        if (links != null) {
            return links.size();
        }
        return 0;
    }

    public final void addFocusMarker(String text) {
        if (StringUtil.notEmpty(text)) {
            // Markers with the ucfocus| prefix are not recorded.
            if (text.startsWith("ucfocus|")) {
                return;
            }
            byte[] bytes = StringUtil.toBytes(text);
            byte[] data;
            (data = allocRecord(bytes.length + 2, lockState))[0] = 27;
            StringUtil.writeBytes(data, lockState[0], bytes);
            addToPending((Object) data);
        }
    }

    public final void pushNode31() {
        Style style;
        (style = new Style()).set(7, 115, (byte) 16);
        addStyle(style);
        byte[] data;
        (data = allocRecord(0, lockState))[0] = 31;
        addPending((Object) data, 12, 12);
    }

    public final void save(DataOutputStream stream) {
        writeState(stream);
    }

    public final boolean load(DataInputStream stream) {
        return readState(stream);
    }

    private boolean writeState(DataOutputStream stream) {
        boolean written = false;
        try {
            // Header: empty string, format byte 3 (readState accepts only 3), byte 1, the app
            // version and ten 0xFF bytes; readState skips all but the format byte.
            stream.writeUTF("");
            stream.writeByte(3);
            stream.writeByte(1);
            stream.writeUTF(AppContext.version);
            for (int i = 0; i < 10; i++) {
                stream.writeByte(-1);
            }
            // writeUTF throws on a null url, so a page without an address is not saved and the
            // method answers false after a partial write.
            stream.writeUTF(url);
            DataOutputStream out = stream;
            WebPage page = this;
            int[] counter = null;
            // The counter in attributes[9] is the only request attribute written.
            if (page.attributes != null && page.attributes[9] != null && page.attributes[9] instanceof int[]) {
                counter = (int[]) page.attributes[9];
            }
            writeInts(out, counter);
            stream.writeByte(elementType);
            stream.writeByte(elementSubtype);
            stream.writeInt(bitFlags);
            stream.writeByte(encoding);
            WordList list = this.wordList;
            DataOutputStream listOut = stream;
            WordList words = list;
            // The word list is written as capacity, count, the offsets and the bytes, taking the
            // buffer's bytes while data is not yet set.
            byte[] data = list.data == null ? words.buffer.toByteArray() : words.data;
            listOut.writeInt(words.capacity);
            listOut.writeShort(words.count);
            int[] offsets = words.offsets;
            DataOutputStream offsetOut = listOut;
            Object unusedRef = null;
            short count = words.count;
            for (int i = 0; i < count; i++) {
                offsetOut.writeInt(offsets[i]);
            }
            listOut.writeInt(data.length);
            listOut.write(data);
            writeShortVector(stream, childList);
            writeShortVector(stream, styleList);
            Vector scripts = this.scriptList;
            DataOutputStream scriptOut = stream;
            int scriptCount = scripts == null ? 0 : scripts.size();
            scriptOut.writeInt(scriptCount);
            if (scriptCount > 0) {
                // Each block of entries is tagged with a kind byte (6 here, 7 shorts, 1 bytes, 5
                // fragments, 4 form values) that the reader checks before reading entries.
                scriptOut.writeByte(6);
                for (int i = 0; i < scriptCount; i++) {
                    Object item;
                    DataOutputStream itemOut;
                    int[] values;
                    if ((item = scripts.elementAt(i)) != null && item instanceof int[]) {
                        itemOut = scriptOut;
                        values = (int[]) item;
                    } else {
                        itemOut = scriptOut;
                        values = null;
                    }
                    writeInts(itemOut, values);
                }
            }
            writeByteVector(stream, forms);
            writeByteVector(stream, links);
            Vector fragments = docFragments;
            DataOutputStream fragmentOut = stream;
            int fragmentCount = fragments == null ? 0 : fragments.size();
            Vector copies = new Vector<>(fragmentCount);
            for (int i = 0; i < fragmentCount; i++) {
                Vector copy = new Vector<>();
                Vector fragment = (Vector) fragments.elementAt(i);
                for (int j = 0; fragment != null && j < fragment.size(); j++) {
                    byte[] item;
                    Vector targetList;
                    byte[] kept;
                    // Only action (16) and option (10) records are copied; other slots are written
                    // as null to keep positions, and writeNode saves where each form record
                    // belongs so readNode can put it back.
                    if ((item = (byte[]) fragment.elementAt(j)) != null && (item[0] == 16 || item[0] == 10)) {
                        targetList = copy;
                        kept = item;
                    } else {
                        targetList = copy;
                        kept = null;
                    }
                    targetList.addElement(kept);
                }
                copies.addElement(copy);
            }
            writeFragments(fragmentOut, copies);
            writeCharVectors(stream, formList);
            // The tree goes after the tables its records refer to.
            writeNode(stream, rootNode);
            stream.writeInt(layoutWidth);
            stream.writeInt(layoutHeight);
            writeChars(stream, titleChars);
            stream.writeByte(ruleFlags);
            stream.writeByte(docFlags);
            stream.writeInt(backgroundColor);
            stream.writeByte(nodeFlags);
            stream.writeBoolean(saved);
            stream.writeShort(imageIndex);
            styles.write(stream);
            writeNodePath(stream, imageNode, imageData);
            writeTables(stream, tables);
            written = true;
        } catch (Exception e) {}
        // False when anything threw on the way; the stream may then hold a partial record.
        return written;
    }

    private boolean readState(DataInputStream stream) {
        boolean read = false;
        try {
            // Starts from fresh collections for type 0, 0; the stream then overwrites type, flags
            // and tables.
            initFields(0, 0);
            int spare = 0;
            byte version;
            try {
                stream.readUTF();
                version = stream.readByte();
                // The root exists before the header is checked, so readNode can fill it later.
                rootNode = new LayoutNode();
                stream.readByte();
                stream.readUTF();
                for (int i = 0; i < 10; i++) {
                    stream.readByte();
                }
                setUrl(stream.readUTF());
            } catch (Exception e) {
                version = -1;
            }
            if (version == -1 || version != 3) {
                // an unreadable record becomes a page with a single link to its address
                WebPage page = this;
                Object unusedRef = null;
                // The fallback page is built like any other: a section, text 638, a break, a link
                // whose text is the address, then the build is closed.
                beginLoad(1);
                page.popNodeAgain();
                page.addText(Strings.get(638));
                page.addToPending((Object) breakRecord);
                page.addLink(page.url, null);
                page.addText(page.url);
                page.closeNodeRange();
                page.popNode();
                page.endLoad(1);
                return false;
            }
            DataInputStream in = stream;
            WebPage page = this;
            // A fresh page gets 12 request slots; [0] takes the address and [9] the saved counter.
            if (attributes == null) {
                page.attributes = new Object[12];
            }
            page.attributes[0] = page.url;
            page.attributes[9] = readInts(in);
            // From here the fields come in exactly the order writeState wrote them.
            elementType = stream.readByte();
            elementSubtype = stream.readByte();
            bitFlags = stream.readInt();
            encoding = stream.readByte();
            WordList list = this.wordList;
            DataInputStream listIn = stream;
            WordList words = list;
            if (listIn != null) {
                words.capacity = listIn.readInt();
                words.count = listIn.readShort();
                short count = words.count;
                DataInputStream offsetIn = listIn;
                WordList target = words;
                int[] offsets = new int[count];
                short total = target.count;
                for (int i = 0; i < total; i++) {
                    offsets[i] = offsetIn.readInt();
                }
                words.offsets = offsets;
                words.data = new byte[listIn.readInt()];
                listIn.read(words.data);
            }
            childList = readShortVector(stream);
            styleList = readShortVector(stream);
            DataInputStream scriptIn = stream;
            int scriptCount;
            Vector scripts;
            if ((scriptCount = stream.readInt()) <= 0) {
                scripts = new Vector<>();
            } else {
                Vector loaded = new Vector<>(scriptCount);
                Object unusedRef = null;
                if (scriptIn.readByte() == 6) {
                    for (int i = 0; i < scriptCount; i++) {
                        loaded.addElement(readInts(scriptIn));
                    }
                }
                scripts = loaded;
            }
            scriptList = scripts;
            forms = readByteVector(stream);
            links = readByteVector(stream);
            docFragments = readFragments(stream);
            formList = readCharVectors(stream);
            readNode(stream, rootNode);
            layoutWidth = (short) stream.readInt();
            layoutHeight = stream.readInt();
            titleChars = readChars(stream);
            ruleFlags = stream.readByte();
            docFlags = stream.readByte();
            backgroundColor = stream.readInt();
            nodeFlags = stream.readByte();
            saved = stream.readBoolean();
            imageIndex = stream.readShort();
            styles.read(stream);
            LayoutNode[] nodes = new LayoutNode[1];
            byte[][] datas = new byte[1][];
            readNodePath(stream, nodes, datas);
            imageNode = nodes[0];
            imageData = datas[0];
            this.tables = readTables(stream);
            read = true;
        } catch (Exception e) {}
        // Any exception on the way ends with false; the fields read so far stay on the page.
        return read;
    }

    private void writeNode(DataOutputStream stream, LayoutNode node) throws IOException {
        if (node == null) {
            // A -1 count stands for no node; readNode returns at once on it.
            stream.writeShort(-1);
            return;
        }
        stream.writeShort(node.childCount);
        writeBytes(stream, node.data);
        writeShorts(stream, node.xPositions);
        writeInts(stream, node.yPositions);
        writeShorts(stream, node.widths);
        writeInts(stream, node.heights);
        // Each child starts with a kind byte: 0 for a record, 1 for a nested node.
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] instanceof byte[]) {
                Object unusedRef = null;
                stream.writeByte(0);
                writeBytes(stream, (byte[]) node.children[i]);
                // Form records also save their place as [fragment, index]: index 0 for action
                // records (16), -1 when the record is in no fragment.
                if (isPrivateTag(((byte[]) node.children[i])[0])) {
                    byte[] data = (byte[]) node.children[i];
                    WebPage page = this;
                    int[] location = {-1, -1};
                    int fragment = page.nodeStore.indexOfForm(data);
                    location[0] = fragment;
                    int[] target;
                    int slot;
                    int value;
                    if (data[0] == 16) {
                        target = location;
                        slot = 1;
                        value = 0;
                        target[slot] = value;
                    } else if (fragment >= 0) {
                        Vector list = (Vector) page.docFragments.elementAt(fragment);
                        target = location;
                        slot = 1;
                        value = PageNavigator.indexOfNode(list, data);
                        target[slot] = value;
                    }
                    writeInts(stream, location);
                }
            } else {
                Object unusedRef = null;
                stream.writeByte(1);
                writeNode(stream, (LayoutNode) node.children[i]);
            }
        }
    }

    private void readNode(DataInputStream stream, LayoutNode node) throws IOException {
        short count;
        if ((count = stream.readShort()) == -1) {
            return;
        }
        // Arrays are sized to exactly the saved child count.
        node.children = new Object[count];
        node.childCount = (short) count;
        node.data = readBytes(stream);
        node.xPositions = readShorts(stream);
        node.yPositions = readInts(stream);
        node.widths = readShorts(stream);
        node.heights = readInts(stream);
        for (int i = 0; i < count; i++) {
            byte kind;
            if ((kind = stream.readByte()) == 0) {
                byte[] data = readBytes(stream);
                node.children[i] = data;
                int[] location;
                // A record saved with a place past slot 0 is put back into its fragment, replacing
                // the null writeState left there.
                if (isPrivateTag(data[0]) && (location = readInts(stream)) != null && location[0] >= 0 && location[1] > 0) {
                    ((Vector) docFragments.elementAt(location[0])).setElementAt(data, location[1]);
                }
                int resourceIndex;
                if (data[0] == 62 && ((resourceIndex = LayoutNode.readAttrValue(data, objectLayout, 0)) >= 0 && resourceIndex < resources.size())) {
                    ((Object[]) resources.elementAt(resourceIndex))[0] = node;
                }
            } else if (kind == 1) {
                LayoutNode child = new LayoutNode();
                node.children[i] = child;
                child.parent = node;
                readNode(stream, child);
            }
        }
    }

    private static void writeNodePath(DataOutputStream stream, LayoutNode node, byte[] data) throws IOException {
        // The path is the child index at each level from the node up to the top, then reversed so
        // it runs from the root down.
        Vector path = new Vector<>();
        if (node != null && data != null) {
            try {
                LayoutNode cursor = node;
                while (true) {
                    LayoutNode current = cursor;
                    if (cursor.parent == null) {
                        break;
                    }
                    path.addElement(new Integer(current.parent.indexOfChild((Object) current)));
                    cursor = current.parent;
                }
            } catch (Exception e) {}
        }
        int size;
        int[] indices = new int[size = path.size()];
        for (int i = 0; i < size; i++) {
            indices[i] = (Integer) path.elementAt(size - i - 1);
        }
        writeInts(stream, indices);
        writeBytes(stream, data);
    }

    private void readNodePath(DataInputStream stream, LayoutNode[] nodes, byte[][] datas) throws IOException {
        int[] indices;
        int length;
        if ((length = (indices = readInts(stream)).length) > 0) {
            nodes[0] = rootNode;
            for (int i = 0; i < length - 1; i++) {
                nodes[0] = (LayoutNode) nodes[0].children[indices[i]];
            }
        }
        datas[0] = readBytes(stream);
    }

    public final String getSelectLabel() {
        try {
            byte[] data;
            // Only file field records (6) answer; with no focus the null record throws and gives
            // null.
            if ((data = getCursorBytes())[0] != 6) {
                return null;
            }
            return LayoutNode.readString(data, imageAttrs, 3);
        } catch (Exception e) {
            return null;
        }
    }

    public final int getSelectValue() {
        try {
            byte[] data;
            if ((data = getCursorBytes())[0] != 6) {
                return -1;
            }
            return LayoutNode.readAttrValue(data, imageAttrs, 4);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void writeChars(DataOutputStream stream, char[] chars) throws IOException {
        // -1 marks null, so readChars can tell null from an empty array.
        int length = chars == null ? -1 : chars.length;
        stream.writeInt(length);
        for (int i = 0; chars != null && i < length; i++) {
            stream.writeChar(chars[i]);
        }
    }

    private static char[] readChars(DataInputStream stream) throws IOException {
        int length;
        if ((length = stream.readInt()) < 0) {
            return null;
        }
        if (length <= 0) {
            return new char[0];
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = stream.readChar();
        }
        return chars;
    }

    private static char[][] readCharArrays(DataInputStream stream) throws IOException {
        int length;
        if ((length = stream.readInt()) <= 0) {
            return new char[0][];
        }
        char[][] arrays = new char[length][];
        for (int i = 0; i < length; i++) {
            arrays[i] = readChars(stream);
        }
        return arrays;
    }

    private static void writeCharVectors(DataOutputStream stream, Vector vector) throws IOException {
        int count = vector == null ? 0 : vector.size();
        stream.writeInt(count);
        if (count <= 0) {
            return;
        }
        Object unusedRef = null;
        stream.writeByte(4);
        for (int i = 0; i < count; i++) {
            Object item;
            DataOutputStream out;
            char[][] chars;
            if ((item = vector.elementAt(i)) != null && item instanceof char[][]) {
                out = stream;
                chars = (char[][]) item;
            } else {
                out = stream;
                chars = null;
            }
            char[][] entry = (char[][]) chars;
            DataOutputStream entryOut = out;
            entryOut.writeInt(entry == null ? 0 : entry.length);
            for (int j = 0; j < entry.length; j++) {
                writeChars(entryOut, entry[j]);
            }
        }
    }

    private static Vector readCharVectors(DataInputStream stream) throws IOException {
        int count;
        if ((count = stream.readInt()) <= 0) {
            return null;
        }
        Vector vector = new Vector<>(count);
        // Entries are read only when the tag byte is 4; count 0 gives null, not an empty vector.
        if (stream.readByte() == 4) {
            for (int i = 0; i < count; i++) {
                vector.addElement(readCharArrays(stream));
            }
        }
        return vector;
    }

    public static void writeByteVector(DataOutputStream stream, Vector vector) throws IOException {
        int count = vector == null ? 0 : vector.size();
        stream.writeInt(count);
        if (count <= 0) {
            return;
        }
        Object unusedRef = null;
        stream.writeByte(1);
        for (int i = 0; i < count; i++) {
            Object item;
            DataOutputStream out;
            byte[] bytes;
            // Anything that is not a byte array is written as null, length 0.
            if ((item = vector.elementAt(i)) != null && item instanceof byte[]) {
                out = stream;
                bytes = (byte[]) item;
            } else {
                out = stream;
                bytes = null;
            }
            writeBytes(out, bytes);
        }
    }

    public static Vector readByteVector(DataInputStream stream) throws IOException {
        int count;
        // A zero count gives an empty vector; a wrong tag byte gives an empty vector of that
        // capacity.
        if ((count = stream.readInt()) <= 0) {
            return new Vector<>();
        }
        Vector vector = new Vector<>(count);
        Object unusedRef = null;
        if (stream.readByte() == 1) {
            for (int i = 0; i < count; i++) {
                vector.addElement(readBytes(stream));
            }
        }
        return vector;
    }

    private static void writeFragments(DataOutputStream stream, Vector vector) throws IOException {
        int count = vector == null ? 0 : vector.size();
        stream.writeInt(count);
        if (count <= 0) {
            return;
        }
        stream.writeByte(5);
        for (int i = 0; i < count; i++) {
            writeByteVector(stream, (Vector) vector.elementAt(i));
        }
    }

    private static Vector readFragments(DataInputStream stream) throws IOException {
        int count;
        // No fragments give null.
        if ((count = stream.readInt()) <= 0) {
            return null;
        }
        Vector vector = new Vector<>(count);
        if (stream.readByte() == 5) {
            for (int i = 0; i < count; i++) {
                vector.addElement(readByteVector(stream));
            }
        }
        return vector;
    }

    private static void writeShortVector(DataOutputStream stream, Vector vector) throws IOException {
        int count = vector == null ? 0 : vector.size();
        stream.writeInt(count);
        if (count <= 0) {
            return;
        }
        Object unusedRef = null;
        stream.writeByte(7);
        for (int i = 0; i < count; i++) {
            Object item;
            DataOutputStream out;
            short[] values;
            if ((item = vector.elementAt(i)) != null && item instanceof short[]) {
                out = stream;
                values = (short[]) item;
            } else {
                out = stream;
                values = null;
            }
            writeShorts(out, values);
        }
    }

    private static Vector readShortVector(DataInputStream stream) throws IOException {
        int count;
        if ((count = stream.readInt()) <= 0) {
            return new Vector<>();
        }
        Vector vector = new Vector<>(count);
        Object unusedRef = null;
        if (stream.readByte() == 7) {
            for (int i = 0; i < count; i++) {
                vector.addElement(readShorts(stream));
            }
        }
        return vector;
    }

    private static void writeTables(DataOutputStream stream, Vector vector) throws IOException {
        int count = vector == null ? 0 : vector.size();
        stream.writeInt(count);
        if (count <= 0) {
            return;
        }
        Object unusedRef = null;
        // Each entry is tagged: 7 then its shorts, or 8 then an Integer.
        for (int i = 0; i < count; i++) {
            Object item;
            if ((item = vector.elementAt(i)) != null && item instanceof short[]) {
                stream.writeByte(7);
                writeShorts(stream, (short[]) item);
            } else if (item instanceof Integer) {
                stream.writeByte(8);
                stream.writeInt((Integer) item);
            }
        }
    }

    private static Vector readTables(DataInputStream stream) throws IOException {
        int count;
        if ((count = stream.readInt()) <= 0) {
            return new Vector<>();
        }
        Vector vector = new Vector<>(count);
        for (int i = 0; i < count; i++) {
            Vector target;
            Object item;
            // Any tag other than 7 is read as an Integer.
            if (stream.readByte() == 7) {
                short[] values = readShorts(stream);
                target = vector;
                item = values;
            } else {
                int value = stream.readInt();
                target = vector;
                item = new Integer(value);
            }
            target.addElement(item);
        }
        return vector;
    }

    private static void writeBytes(DataOutputStream stream, byte[] bytes) throws IOException {
        // Null and empty arrays both write length 0.
        int length = bytes == null ? 0 : bytes.length;
        stream.writeInt(length);
        if (length <= 0) {
            return;
        }
        stream.write(bytes);
    }

    private static byte[] readBytes(DataInputStream stream) throws IOException {
        int length = stream.readInt(); // writeBytes writes a null as length 0: read it back as null
        return length == 0 ? null : StringUtil.readBlock(stream, length, 2048);
    }

    private static void writeInts(DataOutputStream stream, int[] values) throws IOException {
        // Null writes length 0 and comes back from readInts as an empty array.
        int length = values == null ? 0 : values.length;
        stream.writeInt(length);
        for (int i = 0; values != null && i < length; i++) {
            stream.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream stream) throws IOException {
        int length;
        if ((length = stream.readInt()) <= 0) {
            return new int[0];
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = stream.readInt();
        }
        return values;
    }

    private static void writeShorts(DataOutputStream stream, short[] values) throws IOException {
        int length = values == null ? 0 : values.length;
        stream.writeInt(length);
        for (int i = 0; values != null && i < length; i++) {
            stream.writeShort(values[i]);
        }
    }

    private static short[] readShorts(DataInputStream stream) throws IOException {
        int length;
        if ((length = stream.readInt()) <= 0) {
            return new short[0];
        }
        short[] values = new short[length];
        for (int i = 0; i < length; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    public final int estimateSize() {
        // A rough byte size: the tree, each link and form entry plus 4, two bytes per word-list
        // character, the style cache's size and a fixed 5120.
        int size = 0 + nodeCountOf(rootNode);
        WebPage page = this;
        int linkBytes;
        if (links != null && !page.links.isEmpty()) {
            int sum = 0;
            for (int i = 0; i < page.links.size(); i++) {
                byte[] data;
                if ((data = (byte[]) page.links.elementAt(i)) != null) {
                    sum += data.length;
                    sum += 4;
                }
            }
            linkBytes = sum;
        } else {
            linkBytes = 0;
        }
        int total = size + linkBytes;
        if (forms != null) {
            for (int i = 0; i < forms.size(); i++) {
                byte[] data;
                if ((data = (byte[]) forms.elementAt(i)) != null) {
                    total += data.length;
                    total += 4;
                }
            }
        }
        String text;
        if ((text = wordList != null ? wordList.toString() : null) != null) {
            total += text.length() << 1;
        }
        if (styles != null) {
            total += styles.size();
        }
        total += 5120;
        return total;
    }

    private int nodeCountOf(LayoutNode node) {
        // Sums a byte estimate over the subtree: a child node costs its record, 4 per child slot
        // and 52 more; a record its length plus 12, so a 7-byte record counts 19.
        if (node == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] instanceof LayoutNode) {
                LayoutNode child = (LayoutNode) node.children[i];
                int size = total + child.data.length + (child.children != null ? child.children.length << 2 : 0);
                size += 20;
                size += 24;
                size += 8;
                total = size + nodeCountOf(child);
            } else {
                total += ((byte[]) node.children[i]).length;
                total += 12;
            }
        }
        return total;
    }

    public static void writeShort(byte[] data, int offset, short value) {
        StringUtil.writeShort(data, offset, value);
    }

    public static int readShort(byte[] data, int offset) {
        return StringUtil.readShort(data, offset);
    }

    public static final void writeInt(byte[] data, int offset, int value) {
        StringUtil.writeInt(data, offset, value);
    }

    public static final int readInt(byte[] data, int offset) {
        return StringUtil.readInt(data, offset);
    }

    public final void addStyle(Style style) {
        // Styles are scaled by scaleCache, set from the view width in initFields.
        applyStyleAt(style, scaleCache);
    }

    public final void applyStyleAt(Style style, int factor) {
        // Null, empty styles and a released cache add nothing; otherwise the cache's index becomes
        // attribute 0 of the next record.
        if (style != null && !style.isEmpty() && styles != null) {
            setAttr(0, styles.add(style, factor), (byte[]) null);
        }
    }

    public final int currentTableValue(int table) {
        // A table entry is either a short[] of (value, second) pairs, one pair per row, or an
        // Integer naming one link; this gives the first value of the cursor's row.
        int cursor = tableCursor(table);
        short[] values;
        if ((values = (short[]) tables.elementAt(table)).length <= 0) {
            return -1;
        }
        return values[cursor << 1];
    }

    public final int nextTableIndex(int[] position, int table) {
        // Steps back one row and wraps: with 3 rows position 0 becomes 2; with no rows -1 comes
        // back, the position already lowered.
        position[0]--;
        int rows;
        if ((rows = countRows(table)) <= 0) {
            return -1;
        }
        position[0] %= rows;
        if (position[0] < 0) {
            position[0] += rows;
        }
        return ((short[]) tables.elementAt(table))[position[0] << 1];
    }

    public final int tableCursor(int table) {
        // Row 0 when the table has no cursor; the first matching cursor wins.
        int size = tableCursors.size();
        int row = 0;
        Object unusedRef = null;
        for (int i = 0; i < size; i++) {
            int[] entry;
            if ((entry = (int[]) tableCursors.elementAt(i))[0] == table) {
                row = entry[1];
                break;
            }
        }
        return row;
    }

    public final short getTableValue(int table) {
        if (table < tables.size() && table >= 0) {
            int cursor = tableCursor(table);
            short[] values;
            if ((values = (short[]) tables.elementAt(table)).length <= 0) {
                return -1;
            }
            // The second value of the cursor's row.
            return values[(cursor << 1) + 1];
        }
        return -1;
    }

    public final void advanceTable(int table) {
        int size = tableCursors.size();
        Object unusedRef = null;
        int rows = countRows(table);
        for (int i = 0; i < size; i++) {
            int[] entry;
            if ((entry = (int[]) tableCursors.elementAt(i))[0] == table) {
                // Wraps at the row count: with 3 rows the cursor goes 0, 1, 2, 0.
                entry[1] = (entry[1] + 1) % rows;
                return;
            }
        }
    }

    private int countRows(int table) {
        if (table >= 0 && table < tables.size()) {
            int rows = 0;
            Object entry;
            if ((entry = tables.elementAt(table)) instanceof short[]) {
                // Two shorts per row; Integer entries have no rows.
                rows = ((short[]) entry).length / 2;
            }
            return rows;
        }
        return 0;
    }

    public final boolean isTable(int table) {
        if (table >= 0 && table < tables.size()) {
            return tables.elementAt(table) instanceof short[];
        }
        return false;
    }

    public final void buildTableCursors() {
        int size = tables.size();
        // One cursor at row 0 per short[] table; a second call adds a second set that tableCursor
        // never reaches.
        for (int i = 0; i < size; i++) {
            if (tables.elementAt(i) instanceof short[]) {
                tableCursors.addElement(new int[]{i, 0});
            }
        }
    }

    public final void buildTableRows() {
        int linkTotal = links.size();
        int tableTotal = tables.size();
        // Only when there are links but no tables: each link gets an Integer entry pointing at
        // itself.
        if (linkTotal != 0 && tableTotal == 0) {
            for (int i = 0; i < linkTotal; i++) {
                tables.addElement(new Integer(i));
            }
        }
    }

    public final Image getImage() {
        Image image;
        if ((image = nodeStore.getImageAt(imageIndex)) == null) {
            // Falls back to icon 8 when the navigator has no image at imageIndex.
            image = Config.icon(8);
        }
        return image;
    }

    /**
     * As LayoutNode.paintImage reads it: true while the image's slot holds no data (not come yet, or its decode
     * failed), so there is nothing to fetch and the alt box stands in; false once the bytes are there.
     */
    public final boolean isValidImage(int table) {
        return isTableEntryMissing(table);
    }

    public final boolean isTableEntryMissing(int table) {
        Object entry = tables.elementAt(table);
        int row = -1;
        boolean missing = true;
        // The entry names a link row, through the table's cursor or directly as an Integer; a null
        // entry, a row outside links or a null link counts as missing.
        if (entry != null) {
            row = isTable(table) ? currentTableValue(table) : ((Integer) entry).intValue();
        }
        if (row >= 0 && row < links.size() && links.elementAt(row) != null) {
            missing = false;
        }
        return missing;
    }

    public final void refreshFocus() {
        // Bit 14 pages also refresh the menu, stateFlags value 2 asks AppContext to update the
        // page, and a repaint follows in every case.
        if (hasFlag(14)) {
            AppContext.getInstance().refreshMenu();
        }
        if (StringUtil.hasBits(stateFlags, 2)) {
            AppContext.getInstance().updatePage(this);
        }
        AppContext.getInstance().repaint();
    }

    public final void reloadImages() {
        // Only when an image record is remembered and bit 18 is clear; its anchor state is set to
        // 1 before the reload.
        if (imageData != null && !hasFlag(18)) {
            nodeStore.setAnchorState(imageData, (byte) 1);
            nodeStore.reload(imageData, AppContext.getInstance(), AppContext.getInstance().currentPage());
        }
    }

    public static int getZeroB() {
        return 0;
    }

    public static int getZeroA() {
        return 0;
    }

    /** The laid out page is wider than the view, so it can scroll sideways. */
    public final boolean scrollsHorizontally() {
        return layoutWidth > viewWidth;
    }

    /** The laid out page is taller than the view, so it can scroll up and down. */
    public final boolean scrollsVertically() {
        return layoutHeight > viewHeight;
    }

    /** Scrolls to x at once: the painted position follows without animation. */
    public final void setScrollX(int x) {
        scrollX = (short) x;
        offsetX = scrollX;
    }

    /** Scrolls to y at once: the painted position follows without animation. */
    public final void setScrollY(int y) {
        scrollY = y;
        offsetY = y;
    }

    public final void setViewWidth(int width) {
        viewWidth = (short) width;
    }

    public final void setViewHeight(int height) {
        viewHeight = (short) height;
    }

    public final void paintOverlay(Painter painter, int reason) {
        // Runs only for repaint reasons with bit 256, 64 or 2048.
        if (!StringUtil.hasBits(reason, 256) && !StringUtil.hasBits(reason, 64) && !StringUtil.hasBits(reason, 2048)) {
            return;
        }
        painter.save();
        painter.clipRect(0, 0, viewWidth, viewHeight);
        int originX = painter.offsetX;
        int originY = painter.offsetY;
        // The focus and cursor base painted now become the last ones; moveFocus reads lastBlock
        // and lastIndex.
        lastBlock = this.currentBlock;
        lastIndex = this.nodeIndex;
        cursorBaseX = scrollX2;
        cursorBaseY = scrollY2;
        Painter shifted;
        int shiftX;
        int shiftY;
        // Same translation as paintContent, so the focus frame lines up with the painted content.
        if (hasTypeFlagX()) {
            shifted = painter;
            shiftX = -offsetX;
            shiftY = offsetY;
        } else {
            shifted = painter;
            shiftX = 0;
            shiftY = scrollOffset;
        }
        shifted.translate(shiftX, -shiftY);
        Painter focusPainter = painter;
        WebPage page = this;
        // The focus frame is skipped while a mode-1 text dialog shows, while scaled, while a text
        // selection is active, when nothing visible is focused or while the app is busy.
        if ((!TextEntry.isDialogMode() || TextEntry.getInstance().mode != 1) && !page.isScaled() && !TextSelector.getInstance().isActive() && page.nodeIndex != -1
                && page.isVisibleAt(page.currentBlock, page.nodeIndex) && !AppContext.isBusy()) {
            focusPainter.save();
            byte[] data;
            // Among block types only type 60 draws a frame, narrowed to its label and icon when
            // those need less than the element's width.
            if (isBlockType((data = (byte[]) page.currentBlock.children[page.nodeIndex])[0])) {
                Painter blockPainter = focusPainter;
                WebPage owner = page;
                int width = -1;
                switch (data[0]) {
                    case 60:
                        {
                            long[] bounds = ElementInfo.bounds(owner, data);
                            Object[] info = AppContext.getInstance().elementRenderer.describe(true, owner, data, bounds);
                            LayoutNode block = owner.currentBlock;
                            int index = owner.nodeIndex;
                            short available = block.widths[index];
                            String label = (String) info[0];
                            Image icon = (Image) info[3];
                            // Label width plus 2 px, plus the icon's width when there is one.
                            int needed = StringUtil.stringWidth(owner.encoding, label) + 2;
                            if (icon != null) {
                                needed += icon.getWidth();
                            }
                            if (available > needed) {
                                width = needed;
                            }
                            owner.paintFocusFrame(blockPainter, width);
                            break;
                        }
                    default:
                        break;
                }
            } else if (!StringUtil.hasBits(reason, 256) && !StringUtil.hasBits(reason, 64)) {
                Vector regions = AppContext.getInstance().dirtyRegions;
                Object unusedRef = null;
                for (int i = 0; i < regions.size(); i++) {
                    int[] rect = (int[]) regions.elementAt(i);
                    focusPainter.save();
                    focusPainter.clipRect(rect[0], rect[1], rect[2], rect[3]);
                    page.paintFocusFrame(focusPainter, -1);
                    focusPainter.restore();
                }
            } else {
                page.paintFocusFrame(focusPainter, -1);
            }
            focusPainter.restore();
        }
        // With no selection drawn and no dialog, the zoom frame and the mode indicator follow.
        if (!TextSelector.getInstance().paintSelection(painter, this) && !TextEntry.isDialogMode()) {
            if (isScaled()) {
                // While scaled the painted offsets follow the scroll position at once.
                offsetX = scrollX;
                offsetY = scrollY;
            }
            Painter framePainter = painter;
            WebPage owner = this;
            // The frame marks where the 1:1 view lies, drawn only while that view's span lies
            // within the document span the scaled view shows, from scrollOffset down one view
            // height in document units.
            if (AppContext.showFocusFrame && owner.isScaled() && owner.selectedIndex != 0 && owner.offsetY >= owner.scrollOffset
                    && owner.offsetY + owner.viewHeight <= owner.scrollOffset + owner.unscaleHeight(owner.viewHeight)) {
                // Document to view: with scale 128 and offsetX 200, left is 101; the width is the
                // view's width scaled, less 2.
                int left = owner.scaleX(owner.offsetX) + 1;
                int top = owner.scaleY(owner.offsetY) + 1;
                int width = owner.scaleValue(owner.viewWidth) - 2;
                int height = owner.scaleHeight(owner.viewHeight) - 2;
                framePainter.save();
                Painter boxPainter = framePainter;
                // zoom viewport frame: fill/edge, outer, inner, outer line, inner line
                int[] colors = {0x3C78D8, 0x1E50A0, 0x6EA0E8, 0x1E50A0, 0x6EA0E8};
                Object unusedRef = null;
                try {
                    // The tint tile is made once and cached in imageCache[8]; an Error while
                    // making or drawing it only drops the tint, and the lines below still draw.
                    if (DeviceInfo.supportsAlpha()) {
                        Image pattern;
                        if ((pattern = AppContext.imageCache[8]) == null) {
                            Image tile;
                            Graphics graphics;
                            (graphics = (tile = Image.createImage(16, 16)).getGraphics()).setColor(colors[0]);
                            graphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
                            pattern = StringUtil.withAlpha(100, tile);
                            AppContext.imageCache[8] = pattern;
                        }
                        if (pattern != null) {
                            boxPainter.save();
                            boxPainter.clipRect(left + 1, top + 2, width - 2, height - 4);
                            int stepY = 1;
                            int rowY;
                            // Tiles step by one pixel first, then by the tile's size.
                            for (int y = top; (rowY = y + stepY) < top + 1 + height - 2; y = rowY, stepY = pattern.getHeight()) {
                                int stepX = 1;
                                int columnX;
                                for (int x = left; (columnX = x + stepX) < left + 1 + width - 2; x = columnX, stepX = pattern.getWidth()) {
                                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                    boxPainter.drawImage(pattern, columnX, rowY, 20);
                                }
                            }
                            boxPainter.restore();
                        }
                    }
                } catch (Error e) {} catch (Throwable e) {
                    throw e;
                }
                // Two outlines, outer and inner, stop 3 px short of each corner, where drawCorner
                // fills in.
                boxPainter.setColor(colors[3]);
                boxPainter.drawLine(left + 3, top, left + width - 4, top);
                boxPainter.drawLine(left + 3, top + height - 1, left + width - 4, top + height - 1);
                boxPainter.drawLine(left, top + 3, left, top + height - 4);
                boxPainter.drawLine(left + width - 1, top + 3, left + width - 1, top + height - 4);
                boxPainter.setColor(colors[4]);
                boxPainter.drawLine(left + 3, top + 1, left + width - 4, top + 1);
                boxPainter.drawLine(left + 3, top + height - 2, left + width - 4, top + height - 2);
                boxPainter.drawLine(left + 1, top + 3, left + 1, top + height - 4);
                boxPainter.drawLine(left + width - 2, top + 3, left + width - 2, top + height - 4);
                // The 3 x 3 corner for the top left, -1 in the outermost cell; the copies below
                // flip rows for the bottom left, columns for the top right and both for the bottom
                // right.
                int[][] corner = {{-1, colors[0], colors[1]}, {colors[0], colors[1], colors[2]}, {colors[1], colors[2], colors[0]}};
                int[][] cornerTile = new int[3][3];
                for (int row = 0; row < corner.length; row++) {
                    for (int column = 0; column < corner[row].length; column++) {
                        cornerTile[row][column] = corner[row][column];
                    }
                }
                boxPainter.drawCorner(left, top, cornerTile);
                for (int row = 0; row < corner.length; row++) {
                    for (int column = 0; column < corner[row].length; column++) {
                        cornerTile[row][column] = corner[2 - row][column];
                    }
                }
                boxPainter.drawCorner(left, top + height - 3, cornerTile);
                for (int row = 0; row < corner.length; row++) {
                    for (int column = 0; column < corner[row].length; column++) {
                        cornerTile[row][column] = corner[row][2 - column];
                    }
                }
                boxPainter.drawCorner(left + width - 3, top, cornerTile);
                for (int row = 0; row < corner.length; row++) {
                    for (int column = 0; column < corner[row].length; column++) {
                        cornerTile[row][column] = corner[2 - row][2 - column];
                    }
                }
                boxPainter.drawCorner(left + width - 3, top + height - 3, cornerTile);
                Image icon;
                // The icon is centred as if it were 20 px wide and high, and drawn only when
                // smaller than the frame.
                if ((icon = Strings.image(24)) != null && icon.getWidth() < width && icon.getHeight() < height) {
                    framePainter.drawImage(icon, left + (owner.scaleValue(owner.viewWidth) - 20 >> 1), top + (owner.scaleHeight(owner.viewHeight) - 20 >> 1), 20);
                }
                framePainter.restore();
            }
            Painter indicatorPainter = painter;
            WebPage indicatorPage = this;
            if (AppContext.showIndicators && (!TextEntry.isDialogMode() || TextEntry.getInstance().mode != 1)) {
                // renderer takes the latest cursor state before the checks.
                indicatorPage.renderer = indicatorPage.cursorState;
                // 104 and -1 mean no indicator.
                if (indicatorPage.canEdit() && (indicatorPage.renderer != 104 && indicatorPage.renderer != -1)) {
                    int[] bounds = indicatorPage.indicatorBounds();
                    // Drawn on a full repaint or when its box is dirty.
                    if (StringUtil.hasBits(reason, 256) || StringUtil.hasBits(reason, 64) || AppContext.getInstance().isDirty(bounds[0], bounds[1], bounds[2], bounds[3])) {
                        // States 100 and 101 use cached, possibly rotated icons in slots 21 and
                        // 22; other states map to image renderer - 78.
                        indicatorPainter.drawImage(indicatorPage.renderer == 100 ? cachedIcon(21, 22, Config.rotation != 0)
                                : indicatorPage.renderer == 101 ? cachedIcon(22, 23, Config.rotation != 0) : Strings.image(indicatorPage.renderer - 78), bounds[0], bounds[1], 20);
                    }
                }
            }
        }
        painter.setTranslation(originX, originY);
        painter.restore();
    }

    private static Image cachedIcon(int slot, int icon, boolean rotate) {
        Image image;
        // The icon is loaded and rotated once per slot; a later rotation change does not redo a
        // cached icon.
        if (AppContext.imageCache[slot] == null) {
            image = Strings.image(icon);
            if (rotate) {
                image = StringUtil.shifted(image, -Config.rotation << 1);
            }
            AppContext.imageCache[slot] = image;
        } else {
            image = AppContext.imageCache[slot];
        }
        return image;
    }

    public final void paintScrollbars(Painter painter) {
        // nodeFlags bit 8 turns the scrollbars off.
        if (StringUtil.hasBits(nodeFlags, 8)) {
            return;
        }
        Painter target = painter;
        WebPage page = this;
        int x = AppContext.getInstance().getWidth() - 3 - 1;
        short height = page.viewHeight;
        // A bookmarked page shorter than the view counts as exactly one view tall.
        int total = page.layoutHeight < height && page.isBookmarked() ? (int) height : page.layoutHeight;
        int position = page.offsetY;
        // Scaled: position and length are measured in view pixels.
        if (page.isScaled()) {
            position = page.scrollOffset * page.scale >> 8;
            total = page.scaleHeight(page.layoutHeight);
        }
        paintScrollbar(target, x, 0, 3, height, total, height, position, Config.colors[57], 0);
        Painter bottom = painter;
        WebPage owner = this;
        // The horizontal bar appears only unscaled and when the page is wider than the view.
        if (layoutWidth > owner.viewWidth && !owner.isScaled()) {
            paintScrollbar(bottom, 0, 0 + owner.viewHeight - 3, owner.viewWidth, 3, owner.layoutWidth, owner.viewWidth, owner.offsetX, Config.colors[57], 1);
            return;
        }
    }

    public static int paintScrollbar(Painter painter, int x, int y, int width, int height, int total, int visible, int position, int color, int orientation) {
        // Nothing is drawn when the width is not positive or the total is below what is visible,
        // and 0 comes back.
        if (width > 0 && total >= visible) {
            // Thumb length is the visible share of the track, at least 10; its offset is the
            // scroll share of the rest: track 300, total 1200, visible 300 give thumb 75, and
            // position 450 gives 450 * 225 / 900 = 112.
            int thumb = Math.max(10, visible * (orientation == 0 ? height : width) / total);
            int thumbOffset = position * ((orientation == 0 ? height : width) - thumb) / (total - visible == 0 ? 1 : total - visible);
            int barX = x;
            y++;
            int barWidth = 0;
            int barHeight = 0;
            if (orientation == 0) {
                y += thumbOffset;
                barWidth = width;
                // A vertical thumb as long as the total draws nothing.
                if ((barHeight = total == thumb ? 0 : thumb) == 0) {
                    return 0;
                }
            } else if (orientation == 1) {
                barX = x + thumbOffset;
                barHeight = height;
                barWidth = total == thumb ? 0 : thumb;
            }
            // Hit areas for dragging are recorded unless the device is touch-driven with no text
            // selection active.
            if ((DeviceInfo.isTouchScreen() && !TextSelector.getInstance().isActive() ? 1 : 0) == 0) {
                int[] area;
                int areaSlot;
                int areaValue;
                if (orientation == 0) {
                    if (AppContext.verticalScrollbar == null) {
                        AppContext.verticalScrollbar = new int[4];
                    }
                    AppContext.verticalScrollbar[0] = barX;
                    AppContext.verticalScrollbar[1] = y + position - 1;
                    AppContext.verticalScrollbar[2] = barWidth;
                    area = AppContext.verticalScrollbar;
                    areaSlot = 3;
                    areaValue = barHeight + 2;
                    area[areaSlot] = areaValue;
                } else if (orientation == 1) {
                    if (AppContext.horizontalScrollbar == null) {
                        AppContext.horizontalScrollbar = new int[4];
                    }
                    AppContext.horizontalScrollbar[0] = barX + position - 1;
                    AppContext.horizontalScrollbar[1] = y;
                    AppContext.horizontalScrollbar[2] = barWidth + 2;
                    area = AppContext.horizontalScrollbar;
                    areaSlot = 3;
                    areaValue = barHeight;
                    area[areaSlot] = areaValue;
                }
            }
            // A 3 x 3 half-transparent pattern tile: vertical bars get edge, fill, edge columns;
            // horizontal ones edge rows above and below a fill row.
            int[] pattern = new int[9];
            int edgeColor = Config.colors[61] | 0x7f000000;
            int fillColor = color | 0x7f000000;
            int phase = 0;
            for (int i = 0; i < pattern.length; i++) {
                if (orientation == 0) {
                    int[] cells;
                    int cell;
                    int value;
                    if (phase != 0 && phase != 2) {
                        cells = pattern;
                        cell = i;
                        value = fillColor;
                    } else {
                        cells = pattern;
                        cell = i;
                        value = edgeColor;
                    }
                    cells[cell] = value;
                    if (phase == 2) {
                        phase = 0;
                    } else {
                        phase++;
                    }
                } else if (orientation == 1) {
                    int[] cells;
                    int cell;
                    int value;
                    if (i >= 3 && i < pattern.length - 3) {
                        cells = pattern;
                        cell = i;
                        value = fillColor;
                    } else {
                        cells = pattern;
                        cell = i;
                        value = edgeColor;
                    }
                    cells[cell] = value;
                }
            }
            painter.save();
            painter.save();
            painter.clipRect(barX, y, barWidth, barHeight);
            for (int px = barX; px < barX + barWidth; px += 3) {
                for (int py = y; py < y + barHeight; py += 3) {
                    painter.drawRGB(pattern, 3, px, py, 3, 3);
                }
            }
            // End caps are one pixel row or column, edge colour in the middle and a fainter colour
            // at the ends.
            int[] cap = new int[3];
            for (int i = 0; i < cap.length; i++) {
                int[] cells;
                int cell;
                int value;
                if (i == 1) {
                    cells = cap;
                    cell = i;
                    value = edgeColor;
                } else {
                    cells = cap;
                    cell = i;
                    value = Config.colors[61] | 0x30000000;
                }
                cells[cell] = value;
            }
            Painter flushTarget;
            int flushX;
            int flushY;
            int flushWidth;
            int flushHeight;
            if (orientation == 0) {
                painter.drawRGB(cap, 3, barX, y - 1, 3, 1);
                painter.drawRGB(cap, 3, barX, y + barHeight, 3, 1);
                AppContext.getInstance();
                flushTarget = painter;
                flushX = barX;
                flushY = y - 1;
                flushWidth = 3;
                flushHeight = barHeight + 2;
            } else {
                painter.drawRGB(cap, 1, barX - 1, y, 1, 3);
                painter.drawRGB(cap, 1, barX + barWidth, y, 1, 3);
                AppContext.getInstance();
                flushTarget = painter;
                flushX = barX - 1;
                flushY = y;
                flushWidth = barWidth + 2;
                flushHeight = 3;
            }
            AppContext.flushRegion(flushTarget, flushX, flushY, flushWidth, flushHeight);
            painter.restore();
            painter.restore();
            // The thumb length is returned.
            return thumb;
        }
        return 0;
    }

    public final boolean isEmptyDocument() {
        // Not empty when it has words (capacity above 0) or links, unless the single link is the
        // one whose forms entry 0 is an ext:favicon address.
        if (links != null && links.size() != 0 && (links.size() != 1 || !StringUtil.toText((byte[]) forms.elementAt(0)).startsWith("ext:favicon"))
                || wordList != null && wordList.capacity > 0) {
            return false;
        }
        return true;
    }

    /* ---- members other classes call under their own names ---- */

    /** The layout of a named position record (27: one name string, see addFocusMarker/addGo), as readString takes it. */
    public static final byte[] ANCHOR_KEY = LINK_ATTRS;
    /** The WML variables: the same table WmlTagHandler fills. */
    public static final Hashtable variables = pageRegistry;
    /** Pages kept for quick return; AppContext empties it when memory runs low. */
    public static final Hashtable pageCache = new Hashtable();
    /** The page's navigator under the names ItemMenu, AppContext and FileBrowser use. */
    public PageNavigator controller = null;
    public PageNavigator navigator = null;
    public PageNavigator form = null;
    /** The custom elements' values (resources) and the address (url) under the names FileBrowser, TouchInput, PageNavigator and DownloadPage use. */
    public Vector items = null;
    public String pageUrl = null;
    public String address = null;
    /** The pageView under the name AppContext gives it: it takes the keys while it is attached. */
    public BaseScreen focusHandler = null;
    /** The loader that fills this page, stopped by stopLoading. */
    public CardContext loader = null;
    /** The menu the page was added to. */
    public ItemMenu ownerMenu = null;
    /** Pages with a negative id are not added to a menu. */
    public int pageId = 0;
    /** Bit 2: the page sits in a kind-2 menu (ItemMenu.appendItem). */
    public int menuFlags = 0;
    /** The fragment the address points at; only such pages keep a saved position (savedX/savedY, -1: none). */
    public String anchor = null;
    /** The dock's history entries (Object[]{key, title, WebPage}), the shown index, the first shown one and the load icon state. */
    public Vector historyList = null;
    public byte pendingFlags = 0;
    public byte pendingType = 0;
    public byte loadState = 0;
    public boolean shown = false;
    public boolean needsPaint = false;
    public boolean forceLoad = false;
    public boolean keepAlive = false;
    public byte displayMode = 0;
    public byte layoutMode = 0;
    public String charset = null;
    public String origin = null;
    public Object forwardLink = null;
    public int linkIndex = -1;
    public int loadCount = 0;
    public int nodeIndex2 = -1;
    public int pendingLoads = 0;
    public byte frameEntered = 0;
    public byte frameTouched = 0;
    public int changeCount = 0;
    public int caretOffset = 0;
    public int focusStart = 0;
    /** The focus box in page coordinates, kept by paintFocusFrame. */
    public int focusLeft = 0;
    public int focusTop = 0;
    public int focusRight = 0;
    public int focusBottom = 0;
    /** When the page was started (startLoad) and how long the load took in ms. */
    private long loadStart = 0L;
    private int loadTime = 0;

    public final int activateFocus() {
        return activate();
    }

    /** A go target (command 40): a named position record (27, as addFocusMarker writes) that the loader then places with setBounds. */
    public final void addGo(String target) {
        byte[] bytes = StringUtil.toBytes(target == null ? "" : target);
        byte[] data;
        (data = allocRecord(bytes.length + 2, lockState))[0] = 27;
        StringUtil.writeBytes(data, lockState[0], bytes);
        addToPending((Object) data);
    }

    /** sleep_and_jump: a "refresh|delay;url" header line, which PageLoader.applyRefresh turns into the timed load. */
    public final void scheduleJump(String value) {
        if (StringUtil.notEmpty(value)) {
            addLogLine(StringUtil.join("refresh|", value));
        }
    }

    /** Steps the animation of the image at node/index; true when it needs a repaint. */
    public final boolean advanceFrame(LayoutNode node, int index) {
        byte[] data = sizeOfNode(node, index);
        // Only form tags animate: their first payload field names a table, which must be a short[]
        // one; its cursor moves one row and revision is bumped.
        if (data == null || !isFormTag(data[0])) {
            return false;
        }
        int table = LayoutNode.readAttrValue(data, data[0] == 3 ? emptyBytes2 : tagAttrs, 0);
        if (!isTable(table)) {
            return false;
        }
        advanceTable(table);
        revision++;
        return true;
    }

    /**
     * A label starts on a line of its own; the style added just before applies to its text. No node is
     * opened, as the callers close none (they end the label with a line break).
     */
    public final void beginLabel() {
        pushBd();
    }

    public final void beginLayout() {
        startLoad();
    }

    public final void beginList() {
        popNodeAgain();
    }

    public final void endList() {
        popNode();
    }

    public final void endLayout() {
        popNode();
    }

    public final void beginNode(String name, byte font) {
        addChoice(name, font);
    }

    public final void beginRight() {
        alignRight();
    }

    public final void openForm() {
        popNodeAgain();
    }

    public final void openTable() {
        popNodeAgain();
    }

    public final void closeForm() {
        popNode();
    }

    public final void flushState() {
        popNodeAgain();
    }

    public final void pushBody() {
        popNodeAgain();
    }

    public final void pushBlock() {
        popNodeAgain();
    }

    public final void pushStyledNode() {
        popNodeAgain();
    }

    public final void finishNodes() {
        stopLoad();
    }

    public final boolean closeWith(boolean force) {
        return releaseLayout(force);
    }

    public final boolean closeWith(boolean force, int index) {
        // index is not used.
        return releaseLayout(force);
    }

    public final void mark_dirty() {
        markDirty();
    }

    /** Builds an empty document for a page that shows no content of its own. */
    public final void complete() {
        startLoad();
        stopLoad();
    }

    /** Bit 27 keeps the page's images and layout when ItemMenu frees memory. */
    public final void freeze() {
        hideZone(27);
    }

    public final void markLoaded() {
        hideZone(2);
    }

    /** Works the view's scale out for the page's layout width. */
    public final void prepare() {
        if (layoutWidth > 0) {
            refreshLayout();
        }
    }

    /** The page's type (1 gateway document, 2 direct or local page), as setType sets it. */
    public final void setKind(int kind) {
        pushFlag2(kind);
    }

    public final boolean destroy() {
        return dispose();
    }

    public final boolean discard() {
        return clearImages();
    }

    public final boolean unload() {
        return disposeAll();
    }

    public final boolean releaseCache() {
        return release();
    }

    public static int drawScrollbar(Painter painter, int x, int y, int width, int height, short total, byte visible, int position, int color, int orientation) {
        // Widens the short and byte arguments.
        return paintScrollbar(painter, x, y, width, height, total, visible, position, color, orientation);
    }

    /** The page a request for the target type (0 same, 1 new, 2 popup) goes to. */
    public static WebPage forTarget(int type) {
        return create(type);
    }

    public final int frameHeight(short height) {
        return scaleHeight(height);
    }

    public final int frameMargin(short height) {
        return scaleHeight(height);
    }

    public final boolean hasFrame() {
        return isScaled();
    }

    public final boolean hasScrollFrame() {
        return isScaled();
    }

    public final boolean isPaged() {
        return isScaled();
    }

    public final boolean isPlain() {
        return !isScaled();
    }

    public final boolean isNotLocked() {
        return hasTypeFlagX();
    }

    /** A page still being built takes no commands. */
    public final boolean isLocked() {
        return testFlagBit(5);
    }

    public final boolean isReady() {
        // Ready once the build is over and a root exists.
        return !testFlagBit(5) && rootNode != null;
    }

    public final boolean hasFramesLoaded() {
        return hasFlag(2);
    }

    public final byte[] getActiveElement() {
        return getCursorBytes();
    }

    public final byte[] getFocusedElement() {
        return getCursorBytes();
    }

    public final byte[] getDocument() {
        return getCursorBytes();
    }

    public final String getAllowedTypes() {
        return getSelectLabel();
    }

    public final int getMaxSize() {
        return getSelectValue();
    }

    /** The target type the page was requested with (request options[0]). */
    public final int getDocType() {
        // Reads the same slot that getPageCounter and setPageCounter use.
        if (attributes != null && attributes[9] instanceof int[]) {
            return ((int[]) attributes[9])[0];
        }
        return 0;
    }

    public final String getReferrer() {
        // attributes[3] when it holds a string.
        if (attributes != null && attributes[3] instanceof String) {
            return (String) attributes[3];
        }
        return null;
    }

    /** The address of the focused element's resource, such as an image's (AppContext's name for getSourceUrl). */
    public final String getUrl() {
        return getSourceUrl();
    }

    public final String getSummary() {
        return url;
    }

    public final void setAddress(String address) {
        setUrl(address);
    }

    public final int getElementCount() {
        return nodeCountOf(rootNode);
    }

    public final int getNodeCount() {
        return nodeCountOf(rootNode);
    }

    public final int getLoadTime() {
        return loadTime;
    }

    public static int getOriginX() {
        return getZeroA();
    }

    public static int getOriginY() {
        return getZeroB();
    }

    public final int originX() {
        return getZeroA();
    }

    public final int originY() {
        return getZeroB();
    }

    public final Object getStyle() {
        return styles;
    }

    /** The focused link's address (getLinkText gives its text). */
    public final String getTextValue() {
        return getSourceUrl();
    }

    /** The mode indicator's box in page coordinates. */
    public final int[] getZoomRect() {
        int[] bounds = indicatorBounds();
        // Moves the indicator's view box by the scroll offsets into page coordinates.
        bounds[0] += offsetX;
        bounds[1] += offsetY;
        return bounds;
    }

    public final boolean hasBit(LayoutNode node, int index) {
        return isImageOnly(node, index);
    }

    public final boolean hasValue(LayoutNode node, int index) {
        return isImageOnly(node, index);
    }

    public final boolean pushFlag(LayoutNode node, int index) {
        // Bounds come first so isVisibleAt never sees an index outside the node.
        return node != null && index >= 0 && index < node.childCount && isVisibleAt(node, index);
    }

    public final boolean isFocusable(LayoutNode node, int index) {
        byte[] data = sizeOfNode(node, index);
        return data != null && isFocusable(data[0]);
    }

    public static boolean isFocusable(byte type) {
        // Focusable types are those of the isEmptyTag mask.
        return isEmptyTag(type);
    }

    public final boolean isSelectable(LayoutNode node, int index) {
        byte[] data = sizeOfNode(node, index);
        return data != null && isSelectable(data[0]);
    }

    public static boolean isSelectable(byte type) {
        return isSelectTag(type);
    }

    /** Text fields (record 7) take typed text. */
    public static boolean isEditableType(byte type) {
        return type == 7;
    }

    public final boolean hasFeature(int bit) {
        return hasFlag(bit);
    }

    public final boolean hasMode(int bit) {
        return hasFlag(bit);
    }

    public final boolean hasFocusHandler() {
        return hasFocusFrame() && focusHandler != null;
    }

    /** A page of the start page's dock (docFlags 4) shows the dock's strip above it. */
    public final boolean hasTabs() {
        return StringUtil.hasBits(docFlags, 4);
    }

    public final boolean showsHistoryBar() {
        return hasTypeFlag();
    }

    public final boolean isHistoryScrollable() {
        return historyList != null && historyList.size() > 1;
    }

    public final boolean hasVerticalScroll() {
        return canScroll();
    }

    public final boolean isHidden() {
        return hasFlag(9);
    }

    public final boolean isRedrawNeeded() {
        return hasFlag(15);
    }

    public final boolean isReloadable() {
        return hasContent();
    }

    public final boolean isClosed() {
        return url == null && rootNode == null;
    }

    public final boolean isCancelled() {
        return hasFlag(21);
    }

    public final boolean isLocalPage() {
        return isTypeTwo();
    }

    /** A gateway document of no known markup (setType(1, 1)). */
    public final boolean isAppPage() {
        return isTypeOneSub1();
    }

    /** WML from the gateway (setType(1, 2)). */
    public final boolean usesVariables() {
        return isTypeOneSub2();
    }

    /** WML parsed on the phone (PageLoader.load: setType(2, 2); XHTML is setType(2, 3)). */
    public final boolean isTemplatePage() {
        return isTypeTwoSub2();
    }

    /** XHTML from the gateway (setType(1, 3)). */
    public final boolean isExtendedForm() {
        return elementType == 1 && elementSubtype == 3;
    }

    /** Choice lists (docFlags 8) move the focus round from the last row to the first. */
    public final boolean wrapsAround() {
        return StringUtil.hasBits(docFlags, 8);
    }

    /** The document's width differs from the view: the scale must be worked out again. */
    public final boolean needsReset() {
        return layoutWidth != viewWidth;
    }

    public final void reset() {
        prepare();
    }

    public final void onFocus() {
        refreshFocus();
    }

    public final void resetState(int bit) {
        clearOption(bit);
    }

    public final void setFocusMode(int mode) {
        hitMode = (byte) mode;
    }

    public final void setInput(char[] text) {
        setText(text);
    }

    public final void setInputText(char[] text) {
        setText(text);
    }

    public final void setValue(char[] text) {
        setText(text);
    }

    public final void submitInput(char[] text) {
        setText(text);
    }

    public final void insertChars(char[] text) {
        setText(text);
    }

    public final void setLayoutSize(int width, int height) {
        setViewSize(width, height);
    }

    public final void setMinOffset(int width) {
        setViewWidth(width);
    }

    public final void stopLoading() {
        if (loader != null) {
            loader.stop();
        }
    }

    public final boolean read(DataInputStream stream) {
        return load(stream);
    }

    public final void writeTo(DataOutputStream stream) {
        save(stream);
    }

    /** Lays the page out again for its view; FileBrowser passes (true, -1) after building a listing. */
    public final void layout(boolean full, int height) {
        // A positive height is applied first; updateNodes then lays out only during a build, and
        // prepare works the scale out again.
        if (height > 0) {
            setLayoutHeight(height);
        }
        updateNodes(full);
        prepare();
    }

    public final void layout() {
        layout(true, -1);
    }

    public final int toPageY(int value) {
        return toDocY(value);
    }

    /** Where record index of the current block sits in the page (line 0 of a text run). */
    public final int[] positionOf(int index, int offset) {
        // Outside the current block it answers the scroll offsets.
        if (currentBlock == null || index < 0 || index >= currentBlock.childCount) {
            return new int[]{offsetX, offsetY};
        }
        return nodePosition(currentBlock, index);
    }
}
