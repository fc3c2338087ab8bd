/*
 * Finds a typed string in a WebPage's text and shows the results in a bar drawn across the top of
 * the screen. activate lays out the bar and its text editor. Each text change goes through search,
 * which collects one record per hit into matches, in the order the node walk meets them. paint
 * draws the bar with a current/total counter. paintMatches outlines the hits inside one node's
 * text and marks the selected one. moveSelection and updateHint scroll the page to the selected
 * hit. query, matches, matchCount and selectedIndex are shared by all of these, and hintText is
 * static, so every panel shares it.
 */
package unnamed;

import java.util.Vector;

public final class SearchPanel {

    /**
     * Marks "not found" for word and text searches, and also means "no reference y" when passed to
     * updateHint.
     */
    private static final int HIT_NONE    = -1;

    /**
     * Used by ensureVisible: two rows (40 px) is the margin kept above a hit that is scrolled to.
     */
    private static final int ROW_HEIGHT  = 20;
    private static final int ROW_PAD     = 4;
    private static final int COL_PAD     = 6;

    /**
     * The page being searched: it supplies the words, the node tree, the scroll position and the
     * view height.
     */
    private WebPage owner;

    /**
     * The last string searched for; search uses it to skip repeating the same query.
     */
    private String query;

    public  int matchCount;

    // Each entry is either {node, {childIndex, y}} for the first hit of a node, or {y} for further hits.
    private Object[] matches;

    /**
     * Index into matches of the highlighted hit; search resets it to 0 and moveSelection wraps it
     * within 0..matchCount-1.
     */
    private int selectedIndex = 0;

    private static String hintText;

    /**
     * Stays null until activate(true) runs, so close and paint expect that call to have happened
     * first.
     */
    private TextEntry overlay = null;

    private boolean active = false;

    /**
     * Whole bar as {x, y, width, height}, set by activate; paint clips and fills with it.
     */
    private short[] outerBounds = new short[4];

    /**
     * Editor rectangle as {x, y, width, height}; paint narrows its width to leave room for the
     * counter.
     */
    private short[] innerBounds = new short[4];

    /**
     * Read once when the class loads: outline colour for hits and colour of the counter total.
     */
    private static int colorFirst   = Config.colors[414];
    /**
     * Outline colour of the selected hit and colour of the counter's current index.
     */
    private static int colorSecond  = Config.colors[415];
    /**
     * Colour of the counter separator.
     */
    private static int colorThird   = Config.colors[416];

    public SearchPanel(WebPage owner) {
        this.owner = owner;
    }

    /**
     * With a font height of 16, the bar is 16*2 + 8 + 8 = 48 px tall, and the editor sits at y =
     * 16 + 4 = 20 with height 20, inset 4 px on each side. When debugVar is not empty it is
     * searched at once, so a reopened bar shows its hits straight away. When showOverlay is false,
     * only the editor is shown again, with its second argument set to 0.
     */
    public final void activate(boolean showOverlay, String debugVar) {
        this.active = showOverlay;
        if (this.active) {
            this.overlay = TextEntry.getInstance();

            int rowH = StringUtil.fontHeight(AppContext.defaultStyle);
            this.outerBounds[0] = 0;
            this.outerBounds[1] = 0;
            this.outerBounds[2] = (short) AppContext.getInstance().getWidth();
            this.outerBounds[3] = (short)  ((rowH << 1) + (rowH >> 1) + ROW_PAD * 2);

            AppContext.getInstance();
            this.innerBounds[0] = ROW_PAD;
            this.innerBounds[1] = (short)  (rowH + (rowH >> 2));
            this.innerBounds[2] = (short) (AppContext.getInstance().getWidth() - ROW_PAD * 2);
            this.innerBounds[3] = (short) (rowH + ROW_PAD);

            overlay.setBounds(innerBounds[0], innerBounds[1], innerBounds[2], innerBounds[3]);
            overlay.showEditor((byte) 1,
                    (byte) 1,
                    StringUtil.normalize(debugVar),
                    1024, 0);

            if (StringUtil.isNotEmpty(debugVar)) {
                search(debugVar);
            }
        } else {
            TextEntry.getInstance().showEditor(((byte) (1)),
                    ((byte) (0)),
                    StringUtil.normalize(debugVar),
                    1024,
                    0);
        }
    }

    /** The find text changed in the editor: search for it. */
    public final void setText(String text) {
        search(text);
    }

    /** The editor closed: a confirmed search (1) keeps its matches shown, a cancelled one (-1) closes the panel. */
    public final void finish(byte result) {
        if (result < 0) {
            close();
        }
    }

    /**
     * Clears the shared hint only when one is set, so closing a panel that has no hint leaves the
     * editor's hint item alone.
     */
    public final void close() {
        this.active = false;
        overlay.reset();

        if (hintText != null) {
            hintText = null;
            setHintItem(null);
        }
    }

    // Any point outside the text field is consumed while the panel is active.
    public final boolean hitTest(int x, int y) {
        if (this.active && !StringUtil.inRect(x, y, innerBounds[0], innerBounds[1],
                innerBounds[2], innerBounds[3])) {
            if (StringUtil.inRect(x, y, outerBounds[0], outerBounds[1],
                    outerBounds[2], outerBounds[3])) {
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Key 6 moves to the next hit and key 1 to the previous one; every other key is ignored.
     */
    public final void handleKey(int key) {
        byte delta;
        if (key == 6) {
            delta = 1;
        } else if (key == 1) {
            delta = -1;
        } else {
            return;
        }
        this.moveSelection(delta);
    }

    private void setHintItem(Command2 hint) {
        this.overlay.hintItem = hint;
    }

    /**
     * When the query is unchanged, the existing matches are kept and only the region is flushed,
     * though the selection still goes back to the first hit. The outer loop walks the page's word
     * list in increasing index order. For each word that contains the text, the inner loop steps
     * through the node elements until one has that word's id.
     */
    public final void search(String text) {
        selectedIndex = 0;

        if (StringUtil.equals(text, this.query)) {
            AppContext.getInstance().flushRegion(2359418);
            return;
        }

        this.query   = text;
        matchCount   = 0;

        // The array is allocated once and reused; old entries beyond matchCount are not cleared,
        // so only the first matchCount entries are valid.
        if (matches == null) {
            matches = new Object[16];
        }

        if (!StringUtil.isEmpty(text)) {
            int searchStart = 0;
            // One-element arrays carry the walk position in and out of findElement, so each call
            // continues from the point where the last one stopped.
            LayoutNode[] cursor = new LayoutNode[1];
            int[] cursorOffset  = new int[1];
            boolean firstPass   = true;
            int prevHintY       = 0;

            while (true) {
                int matchId = SearchPanel.firstMatchingWord(
                        owner.wordList, text, searchStart);

                if (matchId == HIT_NONE) {
                    this.updateHint(HIT_NONE);
                    break;
                }

                // Restart the node walk from the root until the first hit has been found.
                if (firstPass) {
                    cursor[0] = owner.rootNode;
                    cursorOffset[0] = -1;
                }

                // After the first hit the walk is never restarted, so later words are only looked
                // for ahead of the current position. This relies on elements coming in increasing
                // id order.
                byte[] header = owner.nodeStore.findElement(
                        owner.rootNode, 0x100000001L,
                        null, cursor, cursorOffset, 1);

                while (header != null) {
                    int nodeId = LayoutNode.readAttrValue(
                            header, WebPage.twoBytes, 0);

                    if (nodeId == matchId) {
                        firstPass = false;
                        Vector hits = findMatches(
                                cursor[0], cursorOffset[0]);

                        // The element has the right id, but its text does not contain the query as
                        // it is displayed, so the walk moves on to the next element.
                        if (hits == null) {
                            header = owner.nodeStore.findElement(
                                    owner.rootNode, 0x100000001L,
                                    null, cursor, cursorOffset, 1);
                            continue;
                        }

                        // Hit coordinates are relative to their node; adding the node's origin y
                        // gives a page y that getRowY and ensureVisible can compare with scrollY.
                        int[] yShift = owner.nodeOrigin(cursor[0]);

                        for (int h = 0; h < hits.size(); h++) {
                            int[] coord = (int[]) hits.elementAt(h);

                            // Doubling keeps appends cheap: 16 slots grow to 32 and then to 64 as
                            // hits arrive.
                            if (matches.length <= matchCount) {
                                Object[] bigger = new Object[matches.length << 1];
                                System.arraycopy(matches, 0,
                                        bigger, 0, matches.length);
                                matches = bigger;
                            }

                            Object rec;
                            int recY = coord[1] + yShift[1];

                            // Only a node's first hit stores the node and child index.
                            // paintMatches finds that record and counts later hits from it.
                            if (h == 0) {
                                rec = new Object[]{
                                        cursor[0],
                                        new int[]{cursorOffset[0], recY}};
                            } else {
                                rec = new int[]{recY};
                            }

                            matches[matchCount] = rec;

                            // Once a hit lies at least one view height from the previous reference
                            // y, updateHint gets a chance to scroll while the search is still
                            // running.
                            if (matchCount > 0 &&
                                    Math.abs(recY - prevHintY) >= owner.viewHeight) {
                                updateHint(prevHintY);
                                prevHintY = recY;
                            }

                            matchCount++;
                        }
                        break;
                    } else if (nodeId > matchId) {
                        cursorOffset[0] = Math.max(0, cursorOffset[0] - 1);
                        break;
                    }

                    header = owner.nodeStore.findElement(
                            owner.rootNode, 0x100000001L,
                            null, cursor, cursorOffset, 1);
                }

                // The walk ran off the end of the elements, so no later word can be found either.
                if (header == null) {
                    break;
                }

                searchStart = matchId + 1;
            }
        }

        // Runs even for an empty query; with matchCount 0 this removes the hint and repaints.
        this.updateHint(HIT_NONE);
        AppContext.getInstance().flushRegion(2359418);
    }

    /**
     * Linear scan from offset that returns the first word index whose text contains pattern. An
     * empty pattern, or an offset at or past count, gives -1, and null words are skipped.
     */
    private static int firstMatchingWord(WordList cache, String pattern, int offset) {
        if (!StringUtil.isEmpty(pattern)) {
            short total = cache.count;
            if (total > offset) {
                for (int i = offset; i < total; i++) {
                    String candidate;
                    if ((candidate = cache.getWord(i)) != null &&
                            StringUtil.indexOf(candidate, pattern, 0) >= 0) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Wraps at both ends: with 3 hits, moving back from 0 gives -1, which becomes 2, and moving
     * forward from 2 gives 3, which becomes 0. With one hit or none, nothing moves.
     */
    public final void moveSelection(byte direction) {
        if (matchCount > 1) {
            selectedIndex += direction;

            if (selectedIndex < 0) {
                selectedIndex = matchCount - 1;
            }
            if (selectedIndex > matchCount - 1) {
                selectedIndex = 0;
            }

            ensureVisible(this.getRowY(this.selectedIndex));
        }
    }

    /**
     * Scrolls when y lies in the lower half of the view or less than 40 px below its top. With
     * scrollY 100, viewHeight 300 and y 300, relY is 200, which is at least 150, so the page
     * scrolls by 160. A repaint is requested whether or not it scrolls.
     */
    private void ensureVisible(int y) {
        int relY = y - owner.scrollY;
        if (relY >= owner.viewHeight >> 1 || y - ROW_HEIGHT * 2 < owner.scrollY) {
            int scrollTo = y - owner.scrollY - ROW_HEIGHT * 2;
            owner.scrollBy(0, scrollTo);
        }
        this.requestRepaint();
    }

    /**
     * Bumping the owner's revision comes before the repaint request.
     */
    private void requestRepaint() {
        owner.revision++;
        AppContext.getInstance().repaintRegion(2359418);
    }

    /**
     * The bar's hint text is created when the first hit exists and removed when there are none;
     * each change triggers a full refresh. scrollY is either a reference y from search or
     * HIT_NONE. HIT_NONE always scrolls to the selected hit. Otherwise the page only scrolls while
     * the first hit is selected, and not when the reference y is more than a view away while the
     * selection is already within a view.
     */
    private void updateHint(int scrollY) {
        if (matchCount > 0) {
            if (hintText == null) {
                hintText = Strings.get(448);
                setHintItem(new Command2(hintText, (short) -1));
                AppContext.getInstance().refreshAll();
            }

            int selY = getRowY(this.selectedIndex);

            if (((this.selectedIndex == 0 ? 1 : 0) & (
                    Math.abs(scrollY - owner.scrollY) > owner.viewHeight
                    && Math.abs(selY - owner.scrollY) < owner.viewHeight ?
                    0 : 1 ) | (scrollY == HIT_NONE ?
                    1 : 0)) != 0) {
                this.ensureVisible(selY);
            }
        } else {
            if (hintText != null) {
                hintText = null;
                setHintItem(null);
                AppContext.getInstance().refreshAll();
            }
            this.requestRepaint();
        }
    }

    /**
     * A 1-based current index, such as 2, "/", 5 for the second of five hits. With no hits it
     * shows selectedIndex as it is, which gives "0/0" after a search.
     */
    private String[] buildCounter() {
        String currentDisplay = String.valueOf(matchCount > 0 ? selectedIndex + 1 : selectedIndex);
        String totalDisplay   = String.valueOf(matchCount);
        return new String[]{currentDisplay, "/", totalDisplay};
    }

    /**
     * Draws with the translation reset to 0,0 so the bar stays fixed on screen, and puts the saved
     * offset back afterwards. The editor is narrowed each time by the counter width: its width is
     * COL_PAD plus, for each piece, the piece's width plus COL_PAD. Palette entries 162 and 163
     * give the two top lines, and 164 to 166 give the three lines at the bottom edge.
     */
    public final void paint(Painter g) {
        if (!active) {
            return;
        }
        try {
            int[] palette = Config.colors;
            int originX = g.offsetX, originY = g.offsetY;
            g.setTranslation(0, 0);

            byte font;
            int rowH = StringUtil.fontHeight(font = AppContext.defaultStyle);

            String[] countText;
            if ((countText = buildCounter()) != null) {
                int countW = COL_PAD;
                for (int i = 0; i < countText.length; i++) {
                    countW += StringUtil.stringWidth(font, countText[i]) + COL_PAD;
                }
                innerBounds[2] = (short) (AppContext.getInstance().getWidth() - ROW_PAD * 2 - countW);
                overlay.setBounds(innerBounds[0], innerBounds[1], innerBounds[2], innerBounds[3]);
            }

            g.setFont(font);
            g.setStrokeStyle(29);
            g.pushClip();
            // The clip reaches 20 px under the bar, as the address box's (SuggestionList) does; the page shows there.
            g.clipRect(outerBounds[0], outerBounds[1], outerBounds[2], outerBounds[3] + 20);

            g.fillGradient(palette, outerBounds[0], outerBounds[1],
                    outerBounds[2], outerBounds[3],
                    152, 10);

            int i;
            for (i = 0; palette != null && i < 2; i++) {
                g.setColor(palette[i + 162]);
                g.drawLine(outerBounds[0], outerBounds[1] + i,
                        outerBounds[0] + outerBounds[2] - 1, outerBounds[1] + i);
            }

            for (i = 0; palette != null && i < 3; i++) {
                g.setColor(palette[i + 164]);
                g.drawLine(outerBounds[0], outerBounds[1] + outerBounds[3] - 3 + i,
                        outerBounds[0] + outerBounds[2] - 1, outerBounds[1] + outerBounds[3] - 3 + i);
            }

            g.setColor(palette[185]);
            int textPad = ROW_PAD + StringUtil.fontGap(font);
            g.drawString(Strings.get(447), innerBounds[0] + textPad,
                    outerBounds[1] + (rowH >> 2) - 2,
                    innerBounds[2] - (textPad << 1), innerBounds[3] - 4,
                    1, 2);

            // Passes the bar's right edge and the editor's top y, so the counter is right-aligned
            // on the same row as the editor.
            this.drawCountLabel(g,
                    outerBounds[0] + outerBounds[2],
                    innerBounds[1],
                    buildCounter());

            AppContext.getInstance();
            AppContext.drawPanel(g, outerBounds[0], outerBounds[1], outerBounds[2], outerBounds[3]);
            g.setTranslation(originX, originY);
        } catch (Throwable skip) {
            // painting errors are ignored
        } finally {
            g.popClip();
        }
    }

    /**
     * Called once for each text child while it is painted. Hits are numbered from the index of the
     * node's first record in matches, so the hit whose number equals selectedIndex gets the
     * selected colour. When no record is found, numbering starts from -1.
     */
    public final void paintMatches(LayoutNode node, int childIndex, Painter g) {
        if (StringUtil.isEmpty(query)) {
            return;
        }

        Vector hits = findMatches(node, childIndex);
        if (hits == null) {
            return;
        }

        int total = hits.size();
        g.setColor(colorFirst);

        for (int i = 0; i < total; i++) {
            int[] coord = (int[]) hits.elementAt(i);

            SearchPanel self = this;
            LayoutNode target = node;
            int childIdx = childIndex;
            int globalIdx = -1;

            // Find the index of this node's first hit in the match list.
            if (target.children[childIdx] instanceof byte[] &&
                    WebPage.isZero(((byte[]) target.children[childIdx])[0])) {
                for (int m = 0; m < self.matchCount; m++) {
                    if (!(self.matches[m] instanceof Object[])) {
                        continue;
                    }
                    LayoutNode mNode  = (LayoutNode) ((Object[]) self.matches[m])[0];
                    int[] mOffset     = (int[]) ((Object[]) self.matches[m])[1];
                    if (mNode == target && childIdx == mOffset[0]) {
                        globalIdx = m;
                        break;
                    }
                }
            }

            if (globalIdx + i == this.selectedIndex) {
                g.save();
                g.setColor(colorSecond);
                g.drawRect(coord[0], coord[1], coord[2], coord[3]);
                g.restore();
            } else {
                g.setColor(colorFirst);
                g.drawRect(coord[0], coord[1], coord[2], coord[3]);
            }
        }

        g.restore();
    }

    /**
     * Needs all three pieces and measures them with font 0. Each width includes COL_PAD, and one
     * more pad is reserved, so the label ends COL_PAD left of origin. With text widths 7, 5 and 7,
     * the pieces take 13, 11 and 13, the total is 43, and from origin 240 the label runs from 197
     * to 234.
     */
    private void drawCountLabel(Painter g, int origin, int shiftIndex, String[] countText) {
        if (countText.length <= 2) {
            return;
        }

        int textSpace;
        g.save();
        int firstW  = StringUtil.stringWidth(0, countText[0]) + COL_PAD;
        int sepW    = StringUtil.stringWidth(0, countText[1]) + COL_PAD;
        int lastW   = StringUtil.stringWidth(0, countText[2]) + COL_PAD;
        int lineHeight = StringUtil.fontHeight(0);

        textSpace = firstW + sepW + lastW + COL_PAD;
        int startX = origin - textSpace;

        int width;
        g.setColor(colorSecond);
        g.drawString(countText[0], startX, shiftIndex, width = firstW,
                lineHeight, 2, 2);
        startX += width;

        g.setColor(colorThird);
        g.drawString(countText[1], startX, shiftIndex, width = sepW,
                lineHeight, 2, 2);
        startX += width;

        g.setColor(colorFirst);
        g.drawString(countText[2], startX, shiftIndex, width = lastW,
                lineHeight, 2, 2);
        g.restore();
    }

    /**
     * Reads y from either record form and returns -1 for an index out of range or a bad record.
     */
    private int getRowY(int row) {
        try {
            if (row < 0 || row >= matchCount) {
                return -1;
            }
            if (matches[row] instanceof Object[]) {
                return ((int[]) ((Object[]) matches[row])[1])[1];
            } else {
                return ((int[]) matches[row])[0];
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only byte[] children whose first byte passes isZero are text. A first byte of exactly 0
     * means a single line at the stored x, y and height; any other passing value means wrapped
     * text, which is searched line by line. Any exception gives null, just as no hit does.
     */
    private Vector findMatches(LayoutNode node, int index) {
        try {
            if (!(node.children[index] instanceof byte[])) {
                return null;
            }

            byte[] data = (byte[]) node.children[index];

            if (!WebPage.isZero(data[0])) {
                return null;
            }

            String text = LayoutNode.getTextString(data, owner);
            int offset = StringUtil.indexOf(text, query, 0);

            if (offset == HIT_NONE) {
                return null;
            }

            Vector result = new Vector();
            int taId = LayoutNode.getOwnerIndex(data);
            int minX = LayoutNode.lookupAttr(41, taId, owner,
                    0);
            int col = LayoutNode.getBackgroundColor(owner, taId);

            if (data[0] == 0) {
                int x = node.xPositions[index];
                int y = node.yPositions[index];
                SearchPanel.collectMatches(text, query, x, y,
                        node.heights[index], minX, col, result);
                return result;
            }

            // Wrapped text: search each displayed line separately.
            int childIdx = LayoutNode.readAttrValue(data, WebPage.twoBytes, 1);
            // Each entry is the end offset of a line. Breaks {10, 22} give the lines [0, 10) and
            // [10, 22), so a match that spans a break is not found.
            short[] lineBreaks = (short[]) owner.childList.elementAt(childIdx);
            short[] xs = node.getXValues(index, owner);
            int[] ys = node.getYValues(index, owner);
            int[] hs = node.getHeightValues(index, owner);

            for (int line = 0; line < lineBreaks.length; line++) {
                String displayed = text.substring(
                        line == 0 ? 0 : (int) lineBreaks[line - 1],
                        lineBreaks[line]);
                SearchPanel.collectMatches(displayed, query, xs[line],
                        ys[line], hs[line], minX, col, result);
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each hit becomes {x, y, width, height}, and x is the width of the text before the hit
     * measured with bgColor. Moving the search one character past each hit finds overlapping
     * matches: "aa" in "aaa" gives hits at 0 and 1. The loop ends when indexOf returns -1.
     */
    private static void collectMatches(String text, String pattern, int lineX, int lineY,
                                        int lineH, int minX, int bgColor, Vector out) {
        int hit = 0;
        do {
            int[] rect = new int[4];
            if ((hit = StringUtil.indexOf(text, pattern, hit)) != HIT_NONE) {
                int x = lineX + StringUtil.stringWidth(bgColor,
                        text.substring(0, hit));
                // minX is added only when it is positive, so zero or negative values leave x
                // unchanged.
                if (minX > 0) {
                    x += minX;
                }
                rect[0] = x;
                rect[1] = lineY;
                rect[2] = StringUtil.stringWidth(bgColor,
                        text.substring(hit, hit + pattern.length()));
                rect[3] = lineH;
                hit++;
                out.addElement(rect);
            }
        } while (hit != HIT_NONE);
    }
}
