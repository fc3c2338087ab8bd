/*
 * Runs the address and search overlay drawn over the page: a header box holding a TextEntry
 * editor, with a scrollable list of suggestions below it. show() lays out the box and opens the
 * editor, and paint() draws it; with suggestions enabled, the first paint after opening computes
 * the matching suggestions. After that, handleKey(), handlePointer(), onTextChanged() and filter()
 * move the selection, scroll the list and push completion text into the editor. In mode 0 the
 * candidates come from entries, a Vector of groups (preset URLs, suffixes, and visited, typed and
 * bookmark URLs), each with a {start, end, type} range that recalculate() narrows to the rows
 * matching the typed text. In mode 1 they come from Config.searchTerms, and a tab strip of the
 * sidebar's share pages sits above the editor. All state lives in one shared instance, and close()
 * resets selection, scrolling, the groups and the cached dimming strip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SuggestionList {
    /**
     * Application context used for invalidation, the sidebar, the session and page loading.
     */
    private AppContext canvas;
    private static SuggestionList instance;
    /**
     * Shared TextEntry editor, set by layout(); close(), key handling and completion all call into
     * it, so they need a prior show().
     */
    private TextEntry editor;
    /**
     * True while the overlay is shown; paint() and handlePointer() return at once while it is
     * false.
     */
    private boolean active;
    /**
     * 0 for the address box with URL groups, 1 for the search box with share-page tabs and search
     * terms; show() does nothing for other values.
     */
    public byte mode;
    /**
     * {x, y, width, height} of the header box: two text rows plus 7 px, grown by the tab strip in
     * mode 1.
     */
    private short[] bounds;
    /**
     * {x, y, width, height} of the editor inside the header.
     */
    private short[] textBounds;
    /**
     * {x, y, width, height} of the suggestion list just under the editor; its height stays 0 until
     * drawList() sizes it from the row count.
     */
    private short[] scrollBounds;
    /**
     * Font id for the header and the list, taken from AppContext.defaultStyle by layout(); -1
     * before that.
     */
    private int font;
    /**
     * Query as of the last recalculate(); it labels the search row and is put in front of each
     * suffix row.
     */
    public String prefix;
    /**
     * Current text, plus any completion that applyCandidate() appended.
     */
    public String query;
    /**
     * Text from the previous onTextChanged(); only its length is read, to tell typing from
     * deleting.
     */
    private String previousQuery;
    private int rowHeight;
    /**
     * Set by layout(); with suggestions enabled, the next paint runs the first match pass and
     * clears it.
     */
    private boolean open;
    /**
     * True when every row fits, so no scrollbar is drawn and rows keep the 4 px it would take.
     */
    private boolean allFit;
    /**
     * 0 idle; 1 or 2 makes recalculate() run; with 2 no row is preselected and the list starts
     * scrolled by one.
     */
    private byte pendingRefresh;
    /**
     * Mode 0 groups in display order, each Object[]{values, short[]{start, end, type}}; start and
     * end bound the matching run and are -1 when nothing matches.
     */
    private Vector entries;
    /**
     * Row index: -1 means none; in mode 0 row 0 is the search row and candidates begin at 1; in
     * mode 1 it indexes suggestions.
     */
    public short selected;
    /**
     * First row shown in the list box.
     */
    private short scrollOffset;
    /**
     * Total rows in the list; in mode 0 this includes the search row.
     */
    private short itemCount;
    /**
     * Rows that fit in the list box, set by drawList(); -1 until the first draw, which makes
     * moveSelection() skip its scroll adjustment.
     */
    private byte visibleCount;
    /**
     * Mode 1 tabs, one Object[]{title, second value, icon, hit rect} per share page; paint()
     * replaces the hit rect with {left, top, right, bottom}.
     */
    private Vector items;
    /**
     * Focused tab; paint() and close() pass it back to the sidebar with selectPage().
     */
    private int focusIndex;
    /**
     * {x, y, width, height} of the mode 1 tab strip.
     */
    private int[] listBounds;
    /**
     * Mode 1 search terms currently listed.
     */
    private Vector suggestions;
    /**
     * Height of the focused tab's icon, or 16 when it has none or there are no share pages; it
     * sizes the strip row.
     */
    private int iconHeight;
    /**
     * Y at which the last drag step was taken.
     */
    private int dragY;

    /**
     * Private, so getInstance() hands out the one shared object; it starts with no selection, no
     * visible count and no bounds.
     */
    private SuggestionList() {
        this.canvas = AppContext.getInstance();
        this.editor = null;
        this.active = false;
        this.mode = 0;
        this.font = -1;
        this.prefix = null;
        this.query = null;
        this.previousQuery = null;
        this.open = false;
        this.allFit = true;
        this.pendingRefresh = 0;
        this.entries = null;
        this.selected = -1;
        this.scrollOffset = 0;
        this.itemCount = 0;
        this.visibleCount = -1;
        this.focusIndex = 0;
        this.listBounds = new int[4];
        this.dragY = 0;
    }

    // Singleton getter
    /** The gateway's address-input resource ("iu_url_input") the box uses now. */
    public BookmarkEntry inputResource;

    /** Takes a newly pushed address-input resource in place of the one swapped out. */
    public final void replace(BookmarkEntry old, BookmarkEntry next) {
        // Swaps only when nothing is held yet or the held resource is the one being replaced, so a
        // resource set by some other path is kept.
        if (this.inputResource == null || this.inputResource == old) {
            this.inputResource = next;
        }
    }

    /**
     * Creates the shared instance on first use.
     */
    public static SuggestionList getInstance() {
        if(instance == null) {
            instance = new SuggestionList();
        }
        // The first call comes while AppContext is still being built, before its instance is set.
        if(instance.canvas == null) {
            instance.canvas = AppContext.getInstance();
        }
        return instance;
    }

    /**
     * flag true lays out the full overlay; flag false only opens the editor. aByte picks the mode,
     * and a non-empty s seeds the text. In mode 0 an empty s falls back to AppContext.lastUrl, or
     * to "" if that is empty too. Mode 1 then filters the search terms by s.
     */
    public final void show(boolean flag, byte aByte, String s) {
        this.query = StringUtil.isNotEmpty(s) ? s : "";
        if(aByte == 0) {
            if(StringUtil.isEmpty(this.query)) {
                this.query = StringUtil.isEmpty(AppContext.lastUrl) ? "" : AppContext.lastUrl;
            }
            this.layout(flag, aByte);
        } else if(aByte == 1) {
            this.layout(flag, aByte);
            this.filter(s);
        }
    }

    /**
     * Stores the state and mode, points the editor at mode 2 (address) or 3 (search), and when
     * active builds the mode's data and the three rectangles before opening the editor over
     * textBounds. Any exception is printed and dropped.
     */
    private void layout(boolean active, byte mode) {
        this.active = active;
        this.mode = mode;
        int n4 = 2;
        if(this.mode == 1) {
            n4 = 3;
        }
        try {
            this.editor = TextEntry.getInstance();
            this.editor.mode = (byte) n4;
            if(this.active) {
                this.prefix = "";
                this.previousQuery = "";
                this.font = AppContext.defaultStyle;
                if(this.mode == 1) {
                    this.items = new Vector();
                    // With no share pages no tabs are built and the icon height falls back to 16.
                    if(this.canvas.getSidebar().sharePages == null || this.canvas.getSidebar().sharePages.size() == 0) {
                        this.iconHeight = 16;
                    } else {
                        int n8 = this.canvas.getSidebar().sharePages.size();
                        // all items share one hit-area array until the first paint replaces it
                        int[] array = new int[4];
                        // Starts on the sidebar's current page; -1 (no page) becomes the first
                        // tab.
                        int current = this.canvas.getSidebar().getCurrentIndex();
                        this.focusIndex = (current == -1) ? 0 : current;
                        for(int i = 0; i < n8; ++i) {
                            Object[] array2 = (Object[]) this.canvas.getSidebar().sharePages.elementAt(i);
                            String s = (String) array2[0];
                            String s2 = (String) array2[1];
                            Image image = (Image) array2[2];
                            // Only the focused tab's icon sets iconHeight.
                            if(i == this.focusIndex) {
                                this.iconHeight = ((image != null) ? image.getHeight() : 16);
                            }
                            Object ai2 = new Object[] {
                                s, s2, image, array
                            };
                            this.items.addElement(ai2);
                        }
                    }
                }
                // Candidates are loaded only with suggestions enabled: mode 0 builds the URL
                // groups, and mode 1 starts with every search term listed until filter() narrows
                // it.
                if(Config.suggestionsEnabled) {
                    if(this.mode == 0) {
                        this.buildEntries();
                    } else if(this.mode == 1) {
                        this.itemCount = (short) Config.searchTerms.size();
                        this.suggestions = Config.searchTerms;
                    }
                }
                // Example with font height 16: b3 = b4 = 20, so the box is 47 tall (title row,
                // editor row and 7 px of rule), and the editor sits at y 47 - 7 - 20 = 20 with
                // width screen - 8.
                int b2 = StringUtil.fontHeight(this.font);
                short b3 = (short) (b2 + 4);
                short b4 = (short) (b2 + 4);
                this.bounds = new short[] {
                    0, 0, (short) AppContext.getInstance().getWidth(), (short) (b4 + b3 + 7)
                };
                this.textBounds = new short[] {
                    (short) (this.bounds[0] + 4), (short) (this.bounds[3] - 7 - b3),
                    (short) (AppContext.getInstance().getWidth() - 8), b3
                };
                // Mode 1 inserts the tab strip between the title and the editor. With iconHeight
                // 16 and font 0 of height 16, n9 = 24, the box grows to 71, the strip is {0, 20,
                // width, 24} and the editor moves down to y 46.
                if(this.mode == 1) {
                    int n9 = Math.max(this.iconHeight, StringUtil.fontHeight(0)) + 8;
                    this.bounds[3] = (short) (this.bounds[3] + n9);
                    this.listBounds = new int[] {
                        this.bounds[0], this.bounds[1] + b4, this.bounds[2], n9
                    };
                    this.textBounds[1] = (short) (this.textBounds[1] + n9 + 2);
                    this.editor.yOffset = n9;
                }
                // The list starts 1 px inside the editor's left edge and overlaps the editor's
                // bottom line by 1 px; its height stays 0 until drawList().
                this.scrollBounds = new short[] {
                    (short) (this.textBounds[0] + 1), (short) (this.textBounds[1] + this.textBounds[3] - 1),
                    (short) (this.textBounds[2] - 2), 0
                };
                this.editor.setBounds(this.textBounds[0], this.textBounds[1], this.textBounds[2], this.textBounds[3]);
                this.editor.showEditor((byte) n4, (byte) 1, this.query, 1024, 4);
                // Marks the box as just opened, so the next paint runs the first match pass.
                this.open = true;
                // Uses the same wider invalidation value that filter() and a shrinking
                // recalculate() use.
                this.canvas.invalidate(2359418);
                return;
            }
            // When inactive, no overlay is laid out and only the editor is opened, with flag 0.
            this.editor.showEditor((byte) n4, (byte) 0, this.query, 1024, 4);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tears the overlay down and returns selection, scrolling and visible count to their starting
     * values. It calls the editor and, with suggestions enabled, entries (mode 0) or items (other
     * modes), so it needs a prior active layout in the same mode.
     */
    public final void close() {
        AppContext.overlayState = 0;
        this.active = false;
        this.editor.reset();
        this.scrollBounds = null;
        this.textBounds = null;
        this.bounds = null;
        this.query = null;
        this.prefix = null;
        this.previousQuery = null;
        if(Config.suggestionsEnabled) {
            if(this.mode == 0) {
                this.entries.removeAllElements();
                this.entries = null;
            } else {
                this.items.removeAllElements();
                this.items = null;
                this.suggestions = null;
                // Leaves the sidebar on the tab that had focus when the box closed.
                this.canvas.getSidebar().selectPage(this.focusIndex);
                this.focusIndex = -1;
            }
        }
        // -1 visible count makes moveSelection() skip scroll adjustment until the next draw.
        this.selected = -1;
        this.scrollOffset = 0;
        this.itemCount = 0;
        this.visibleCount = -1;
        this.pendingRefresh = 0;
        // Drops the cached dimming strip, so drawScrollTrack() builds a new one at the width of
        // its next call.
        AppContext.images[6] = null;
    }

    /**
     * Draws the header, the tab strip in mode 1, the dimmed page area when flag is set, and the
     * list, all in screen coordinates. Errors end painting silently. The finally block restores
     * the painter if save() was left unmatched. With suggestions enabled, the first paint after
     * layout also runs the match pass and clears the selection.
     */
    public final void paint(Painter graphics, boolean flag) {
        if(!this.active) {
            return;
        }
        boolean saved = false;
        try {
            // The translation is zeroed so drawing uses screen coordinates; it is put back after
            // drawList() only when nothing threw.
            int translateX = graphics.offsetX;
            int translateY = graphics.offsetY;
            graphics.setTranslation(0, 0);
            graphics.setFont(this.font);
            graphics.setStrokeStyle(29);
            Painter g = graphics;
            g.save();
            saved = true;
            g.clipRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3] + 20);
            g.fillGradient(Config.colors, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 152, 10);
            int h = StringUtil.fontHeight(this.font);
            int titleId;
            if(this.mode != 0) {
                // tab strip with one tab per share page
                int[] array2 = this.listBounds;
                // Padding and gap between tabs: 10 px on large screens, 4 px otherwise.
                int n13 = DeviceInfo.isLargeScreen() ? 10 : 4;
                int n3 = 0;
                int n4 = 1;
                int gap = DeviceInfo.isLargeScreen() ? 10 : 4;
                // Picks the first tab to draw. a starts at the focused label's width plus 8, then
                // adds each tab's icon width (16 without one) plus the gap, walking left from the
                // focused tab until it passes the strip width, so the focused tab stays in view.
                // Example: strip 240, label 60, 16 px icons, gap 4: a runs 68, 88, 108 and so on,
                // first passing 240 at focus - 8, so drawing starts at focus - 7.
                int a = 0 + (StringUtil.stringWidth(0, (String) ((Object[]) this.items.elementAt(this.focusIndex))[0]) + 5 + 3);
                int n14 = 0;
                for(int n6 = this.focusIndex; n6 >= 0; --n6) {
                    Image image = (Image) ((Object[]) this.items.elementAt(n6))[2];
                    if(image != null) {
                        a += image.getWidth();
                    } else {
                        a += 16;
                    }
                    if((a += gap) > this.listBounds[2]) {
                        n14 = n6 + 1;
                        break;
                    }
                }
                // n4 is the x cursor past textBounds[0]; n3 stays 0 until the focused tab and then
                // holds its label width, which shifts every later tab right to make room for the
                // label.
                for(int i = n14; i < this.items.size(); ++i) {
                    Object[] array = (Object[]) this.items.elementAt(i);
                    String s = (String) array[0];
                    Image image2 = (Image) array[2];
                    int[] array3 = new int[4];
                    int n16 = array2[3] - 4;
                    int n17 = array2[1] + 2 + 1;
                    int n18 = n17 + 2;
                    // The focused tab gets a filled, outlined background with icon and label; the
                    // other tabs show only their icon.
                    if(i == this.focusIndex) {
                        n3 = StringUtil.stringWidth(0, s);
                        // Focused tab width: icon plus 5 px (21 when there is no icon) plus the
                        // label width.
                        int n19 = ((image2 != null) ? (image2.getWidth() + 5) : 21) + n3;
                        int n20 = this.textBounds[0] + n4 + 3;
                        int tabX = this.textBounds[0] + n4;
                        int n6 = 436;
                        int n21 = 437;
                        // Colours 434, 435 and 438 mark the tab strip as holding focus (editor not
                        // editing and no row selected); 436, 437 and 439 are used otherwise.
                        if(!this.editor.editing && this.selected == -1) {
                            n6 = 434;
                            n21 = 435;
                        }
                        g.setColor(Config.colors[n6]);
                        g.fillRect(tabX, n17, n19 + 6, n16 - 1);
                        g.setColor(Config.colors[n21]);
                        g.drawRect(tabX, n17, n19 + 6, n16 - 1);
                        int n22 = StringUtil.fontHeight(0);
                        int textY;
                        // When the icon is at least as tall as the font, the icon sits at the top
                        // inset and the label is centred; otherwise the icon is centred and the
                        // label sits at the top inset.
                        if(this.iconHeight >= n22) {
                            if(image2 != null) {
                                g.drawImage(image2, n20, n18, 20);
                            }
                            textY = n17 + (n16 - n22 >> 1);
                        } else {
                            if(image2 != null) {
                                g.drawImage(image2, n20, n17 + (n16 - this.iconHeight >> 1), 20);
                            }
                            textY = n17 + 2;
                        }
                        int textX;
                        if(image2 != null) {
                            // The cursor moves past the focused tab's icon, the padding and 11 px;
                            // the label's width is added later through n3.
                            n4 += image2.getWidth() + n13 + 6 + 5;
                            textX = n20 + image2.getWidth() + 5;
                        } else {
                            n4 += n13 + 16 + 6 + 5;
                            textX = n20 + 16 + 5;
                        }
                        g.setFont(0);
                        if(!this.editor.editing && this.selected == -1) {
                            g.setColor(Config.colors[438]);
                        } else {
                            g.setColor(Config.colors[439]);
                        }
                        g.drawString(s, textX, textY);
                        g.setFont(this.font);
                        // Hit rect is {left, top, right, bottom}, widened by half the padding on
                        // each side; hitTestItem() turns it back into a width and height.
                        array3[0] = tabX - n13 / 2;
                        array3[1] = array2[1];
                        array3[2] = tabX + n19 + 3 + n13 / 2;
                        array3[3] = array2[1] + array2[3];
                    } else {
                        if(image2 != null) {
                            g.drawImage(image2, this.textBounds[0] + n4 + n3, n18, 20);
                        }
                        array3[0] = this.textBounds[0] + n4 + n3 + 1 - n13 / 2;
                        array3[1] = array2[1];
                        array3[3] = array2[1] + array2[3];
                        int width;
                        if(image2 != null) {
                            array3[2] = this.textBounds[0] + n4 + n3 + 1 + image2.getWidth() + n13 / 2;
                            width = image2.getWidth();
                        } else {
                            array3[2] = this.textBounds[0] + n4 + n3 + 1 + 16 + n13 / 2;
                            width = 16;
                        }
                        n4 += width + n13;
                    }
                    // Each drawn tab gets a new Object[] with its own rect; tabs left of n14 keep
                    // the rect they already had.
                    Object ai = new Object[] {
                            array[0], array[1], array[2], array3
                    };
                    this.items.setElementAt(ai, i);
                }
                // Keeps the sidebar's page in step with the focused tab on every paint.
                this.canvas.getSidebar().selectPage(this.focusIndex);
                g.setColor(Config.colors[440]);
                g.drawLine(0, h + 4 - 1, this.bounds[2], h + 4 - 1);
                g.setColor(Config.colors[441]);
                g.drawLine(0, h + 4, this.bounds[2], h + 4);
                g.setColor(Config.colors[442]);
                g.drawLine(0, this.listBounds[1] + this.listBounds[3], this.listBounds[2], this.listBounds[1] + this.listBounds[3]);
                if(Config.drawShadows()) {
                    AppContext.drawShadow(g, this.listBounds[0], this.listBounds[1] - 2, this.listBounds[2], this.listBounds[3] + 3, AppContext.frameColors[3]);
                }
                g.setColor(Config.colors[3]);
                g.fillRect(0, 0, this.bounds[2], h + 4);
                g.setColor(Config.colors[185]);
                titleId = 274;
            } else {
                // Mode 0 draws a two-line top rule in colours 162 and 163 in place of tabs.
                for(int n4 = 0; Config.colors != null && n4 < 2; ++n4) {
                    g.setColor(Config.colors[n4 + 162]);
                    g.drawLine(this.bounds[0], this.bounds[1] + n4, this.bounds[0] + this.bounds[2] - 1, this.bounds[1] + n4);
                }
                g.setColor(Config.colors[185]);
                titleId = 36;
            }
            // Title text is string 274 in mode 1 and 36 in mode 0.
            g.drawString(Strings.get(titleId), this.textBounds[0] + 15, this.bounds[1] + 2, this.textBounds[2], this.bounds[1] + 2 + h, 1, 2);
            // Three-line bottom rule in colours 164 to 166 across the last three rows of the box.
            for(int n4 = 0; Config.colors != null && n4 < 3; ++n4) {
                g.setColor(Config.colors[n4 + 164]);
                g.drawLine(this.bounds[0], this.bounds[1] + this.bounds[3] - 3 + n4, this.bounds[0] + this.bounds[2] - 1, this.bounds[1] + this.bounds[3] - 3 + n4);
            }
            AppContext.getInstance();
            AppContext.drawBorder(g, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
            g.restore();
            // saved goes false once restore() has run, so finally does not restore a second time.
            saved = false;
            // With flag set, drawScrollTrack() dims the page from the box bottom down to
            // contentHeight; clip true lets devices without translucency get a solid fill.
            if(flag) {
                AppContext.getInstance();
                int top = this.bounds[1] + this.bounds[3];
                int width = AppContext.getInstance().getWidth();
                AppContext.getInstance();
                drawScrollTrack(graphics, top, width, 0 + AppContext.getInstance().contentHeight - (this.bounds[1] + this.bounds[3]), true);
            }
            this.drawList(graphics);
            graphics.setTranslation(translateX, translateY);
        } catch(Throwable t) {
            return;
        } finally {
            if(saved) {
                graphics.restore();
            }
            // Runs the mode 0 match pass so rows exist before any key is pressed, clears the
            // selection recalculate() picked, and flushes a repaint to show the new rows.
            if(Config.suggestionsEnabled && this.open) {
                this.pendingRefresh = 1;
                if(this.mode == 0) {
                    this.recalculate();
                }
                this.selected = -1;
                this.open = false;
                this.canvas.flushRepaint();
            }
        }
    }

    /**
     * Sizes and draws the list box under the editor and does nothing when there are no rows.
     * visibleCount is set here and then read by the key, pointer and scrolling code, so those act
     * on the sizes from the last paint.
     */
    private void drawList(Painter g) {
        if(this.itemCount > 0) {
            // Rows are 4 px shorter than ItemMenu's row height for 24.
            this.rowHeight = ItemMenu.getRowHeight(24) - 4;
            int n6;
            int n3;
            // With native input active, the space is measured from the screen height and 184 px
            // are reserved; otherwise it is measured from contentHeight with 6 px reserved.
            // Example: contentHeight 300, list top 50, rows 20: (250 - 6) / 20 = 12 rows.
            if(NativeInput.isActive()) {
                n6 = AppContext.getInstance().getHeight() - this.scrollBounds[1] - 4;
                n3 = 184;
            } else {
                AppContext.getInstance();
                n6 = 0 + AppContext.getInstance().contentHeight - this.scrollBounds[1];
                n3 = 6;
            }
            this.visibleCount = (byte) ((n6 - n3) / this.rowHeight);
            // Box height is min(rows, visible) rows plus 4; for example 3 rows of 20 give 64.
            this.scrollBounds[3] = (short) (Math.min(this.itemCount, this.visibleCount) * this.rowHeight + 4);
            this.allFit = (this.itemCount <= this.visibleCount);
            g.save();
            g.clipRect(this.scrollBounds[0], this.scrollBounds[1], this.scrollBounds[2], this.scrollBounds[3]);
            g.setColor(Config.colors[176]);
            g.fillRect(this.scrollBounds[0], this.scrollBounds[1] + 1, this.scrollBounds[2], this.scrollBounds[3] - 2);
            g.drawLine(this.scrollBounds[0] + 1, this.scrollBounds[1] + this.scrollBounds[3] - 1, this.scrollBounds[0] + this.scrollBounds[2] - 2,
                    this.scrollBounds[1] + this.scrollBounds[3] - 1);
            // n22 counts rows across all groups, so it lines up with selected and scrollOffset;
            // rows before scrollOffset are counted but not drawn.
            if(this.mode == 0) {
                int n22 = 0;
                int n24 = this.scrollBounds[0] + 2;
                int n12 = this.scrollBounds[2] - 4;
                int n29 = this.scrollBounds[1] + 2;
                int n32 = this.rowHeight;
                if(!this.allFit) {
                    // The text area narrows by 4 px for the scrollbar.
                    n12 -= 4;
                }
                Image image2 = Strings.icon(8);
                for(int n33 = 0; n33 < this.entries.size(); ++n33) {
                    Object[] array4 = (Object[]) this.entries.elementAt(n33);
                    short[] array5 = (short[]) array4[1];
                    String[] array6 = null;
                    String[][] array7 = null;
                    // types 3 and 4 hold {text, source} pairs, the others plain strings
                    if(array5[2] != 3 && array5[2] != 4) {
                        array6 = (String[]) array4[0];
                    } else {
                        array7 = (String[][]) array4[0];
                    }
                    // A group has end - start rows when its run is valid, else 0; the search row
                    // group (type -2) counts as one row.
                    int n10 = (array5[0] != -1 && array5[1] > array5[0]) ? array5[1] - array5[0] : 0;
                    if(array5[2] == -2) {
                        n10 = 1;
                    }
                    if(n10 > 0) {
                        // A group that ends before scrollOffset is skipped in one step.
                        if(n22 + n10 > this.scrollOffset) {
                            // The search row shows Strings.get(274) with ":", then the prefix in
                            // quotes when one is set, with the sidebar's icon.
                            if(array5[2] == -2) {
                                SidebarParamStore bj = AppContext.getInstance().getSidebar();
                                String string = StringUtil.concat(Strings.get(274), ":");
                                if(StringUtil.isNotEmpty(this.prefix)) {
                                    string = StringUtil.concat(string, "\"", this.prefix, "\"");
                                }
                                Image p = bj.getIcon();
                                this.drawRow(g, this.selected == n22, n24, n29, n12, n32, string, p, null);
                                n29 += this.rowHeight;
                                ++n22;
                            } else {
                                for(int n17 = array5[0]; n17 < array5[1]; ++n17) {
                                    // A row is drawn only from scrollOffset on, and only while its
                                    // bottom stays above the bottom of the list box.
                                    if(n22 >= this.scrollOffset && n29 + this.rowHeight < this.scrollBounds[1] + this.scrollBounds[3]) {
                                        String string;
                                        if(array6 == null) {
                                            string = array7[n17][0];
                                        } else {
                                            string = array6[n17];
                                        }
                                        // Suffix rows (type 2) read as prefix plus suffix; for
                                        // example prefix "abc." with suffix "xy" shows "abc.xy".
                                        String label = (array5[2] == 2) ? new StringBuffer().append(this.prefix).append(string).toString()
                                                : string;
                                        // Right-hand icon is 55 for pairs whose source id is "7",
                                        // which buildEntries() gives to URLs from
                                        // BookmarkScreen.collectUrls(), and 56 for every other
                                        // row.
                                        Image div2 = Strings.icon((array7 != null && array7[n17][1].equals("7")) ? 55 : 56);
                                        this.drawRow(g, this.selected == n22, n24, n29, n12, n32, label, image2, div2);
                                        n29 += this.rowHeight;
                                    }
                                    ++n22;
                                }
                            }
                        } else {
                            n22 += n10;
                        }
                    }
                }
            } else if(this.mode == 1) {
                this.drawEntries(g);
            }
            // Scrollbar only when the rows overflow; a negative scrollOffset is passed as 0.
            if(!this.allFit) {
                WebPage.drawScrollbar(g, this.scrollBounds[0] + this.scrollBounds[2] - 4, this.scrollBounds[1] + 3, 4, this.scrollBounds[3] - 6, this.itemCount, this.visibleCount, (this.scrollOffset < 0) ? 0 : (int) this.scrollOffset, Config.colors[57], 0);
            }
            AppContext.getInstance();
            AppContext.drawBorder(g, this.scrollBounds[0], this.scrollBounds[1] + 1, this.scrollBounds[2], this.scrollBounds[3] - 1);
            g.restore();
        }
    }

    /**
     * Draws the mode 1 rows from scrollOffset on: visibleCount rows, or fewer near the end (10
     * terms, offset 7 and 5 visible draw 3). Each row has the sidebar icon on the left and icon 56
     * on the right.
     */
    private void drawEntries(Painter g) {
        int n3 = this.scrollBounds[0] + 2;
        int n5 = this.scrollBounds[2] - 4;
        int n2 = this.scrollBounds[1];
        int n4 = this.rowHeight;
        if(!this.allFit) {
            n5 -= 4;
        }
        int n = (this.scrollOffset + this.visibleCount > this.itemCount) ? this.itemCount - this.scrollOffset : (int) this.visibleCount;
        Image image = Strings.icon(56);
        Image p = AppContext.getInstance().getSidebar().getIcon();
        for(int i = 0; i < n; ++i) {
            boolean flag = (this.selected == i + this.scrollOffset);
            String s = (String) this.suggestions.elementAt(i + this.scrollOffset);
            this.drawRow(g, flag, n3, n2, n5, n4, s, p, image);
            n2 += this.rowHeight;
        }
    }

    /**
     * Draws one row at (x, y). A selected row gets a gradient with lines on its top and bottom
     * edges. The left icon is centred vertically (row 20, icon 16 gives y + 2), the text is
     * clipped and cut with "...", the right icon sits 14 px in from the right edge, and a
     * separator line runs near the row's bottom; save/restore undoes the clip changes.
     */
    private void drawRow(Painter g, boolean flag, int x, int y, int width, int height, String s, Image image, Image div) {
        g.setColor(Config.colors[174]);
        if(flag) {
            g.fillGradient(Config.colors, x, y + 1, width, height - 2, 177, 7);
            g.setColor(Config.colors[176]);
            g.drawLine(x + 1, y, x + width - 2, y);
            g.setColor(Config.colors[176]);
            g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
            g.setColor(Config.colors[175]);
        }
        g.save();
        int textX = x;
        if(image != null) {
            int imageY = y + (height - image.getHeight() >> 1);
            g.drawImage(image, AppContext.getImageTransform(), textX, imageY, 20);
            textX += image.getWidth();
        }
        int textWidth = width - 12 - textX;
        g.clipRect(x, y, textWidth, height);
        g.drawString(s, textX + 2, y, textWidth, height, 1, 2, "...", false, 0);
        g.clipRect(x, y, width - 2, height);
        if(div != null) {
            int divY = y + (height - div.getHeight() >> 1);
            g.drawImage(div, AppContext.getImageTransform(), x + width - 14, divY, 20);
        }
        g.setColor(Config.colors[483]);
        g.setStrokeStyle(29);
        g.drawLine(this.scrollBounds[0], y - 2 + height, this.scrollBounds[2], y - 2 + height);
        g.restore();
    }

    /**
     * Dims a band n3 px tall starting at y = n, across width n2. With translucency, a 5 px strip
     * of colour 151 at alpha 166 is built once, cached in AppContext.images[6] and tiled down the
     * band; a 100 px band takes 21 tiles, and the last falls past the clip. Without translucency
     * the band is filled solid only when clip is true. Errors in the translucent path end the call
     * quietly.
     */
    public static void drawScrollTrack(Painter graphics, int n, int n2, int n3, boolean clip) {
        int colour = Config.colors[151];
        if(DeviceInfo.supportsTranslucency()) {
            try {
                if(AppContext.images[6] == null) {
                    Image image = Image.createImage(n2, 5);
                    Graphics g = image.getGraphics();
                    g.setColor(colour);
                    g.fillRect(0, 0, n2, 5);
                    AppContext.images[6] = StringUtil.withAlpha(166, image);
                }
                int i = n;
                graphics.save();
                graphics.clipRect(0, n, n2, n3);
                for(; i <= n + n3; i += AppContext.images[6].getHeight()) {
                    graphics.drawImage(AppContext.images[6], 0, i, 20);
                }
                graphics.restore();
                return;
            } catch(Throwable t) {
                return;
            }
        }
        if(clip) {
            graphics.save();
            graphics.clipRect(0, n, n2, n3);
            graphics.setColor(colour);
            graphics.fillRect(0, n, n2, n3);
            graphics.restore();
        }
    }

    /**
     * Returns false when the box is inactive or the point is in the editor, leaving it to the
     * editor; otherwise returns true, so every other point is consumed while the box is open. Case
     * 0 picks a row and records dragY, case 1 scrolls from dragY, and case 2 acts on the search
     * row.
     */
    public final boolean handlePointer(int x, int y, int mode) {
        SuggestionList list;
        if(!this.active) {
            return false;
        }
        if(StringUtil.inRect(x, y, this.textBounds[0], this.textBounds[1], this.textBounds[2], this.textBounds[3])) {
            return false;
        }
        // In mode 1, cases 0 and 1 also test the tab strip, which can move tab focus.
        if(this.mode == 1) {
            list = this;
            switch(mode) {
                case 0:
                    list.hitTestItem(x, y);
                    break;
                case 1:
                    list.hitTestItem(x, y);
                    break;
                default:
                    break;
            }
        }
        // The list cases apply only inside the list box and only when there are rows.
        if(this.itemCount > 0 && StringUtil.inRect(x, y, this.scrollBounds[0], this.scrollBounds[1],
                this.scrollBounds[2], this.scrollBounds[3])) {
            switch(mode) {
                case 0: {
                    list = this;
                    list.dragY = y;
                    short n2 = -1;
                    // Rows are hit-tested from 2 px under the list top; the index found is on
                    // screen, and scrollOffset is added to get the row.
                    int n3 = list.scrollBounds[1] + 2;
                    for(int i = 0; i < list.visibleCount; ++i) {
                        if(StringUtil.inRect(x, y, list.scrollBounds[0], n3, list.scrollBounds[2], list.rowHeight)) {
                            n2 = (short) i;
                            break;
                        }
                        n3 += list.rowHeight;
                    }
                    if(n2 != -1) {
                        list.selected = (short) (list.scrollOffset + n2);
                        if(list.mode == 0) {
                            // In mode 0 a tap on the first visible row leaves the completion as it
                            // is, while other rows complete the editor text to their candidate.
                            if(n2 != 0) {
                                this.refreshSelection();
                            }
                            break;
                        }
                        if(list.mode == 1) {
                            this.applySelection();
                        }
                    }
                    break;
                }
                case 1: {
                    list = this;
                    // Drag scrolls only when the rows overflow. Each move of 6 px or more from
                    // dragY scrolls one row and resets dragY, so smaller moves add up; for example
                    // dragY 100 and y 107 scroll down one row when more rows lie below.
                    if(list.itemCount <= list.visibleCount) {
                        break;
                    }
                    boolean down = y - list.dragY > 0;
                    if(Math.abs(y - list.dragY) >= 6) {
                        if(down && list.scrollOffset + list.visibleCount < list.itemCount) {
                            ++list.scrollOffset;
                        }
                        if(!down && list.scrollOffset > 0) {
                            --list.scrollOffset;
                        }
                        // After scrolling, the selection is pulled back into the visible window
                        // and the editor completion follows it.
                        if(list.selected < list.scrollOffset) {
                            list.selected = list.scrollOffset;
                            if(list.mode == 0) {
                                this.refreshSelection();
                            } else if(list.mode == 1) {
                                this.applySelection();
                            }
                        } else if(list.selected >= list.scrollOffset + list.visibleCount) {
                            list.selected = (short) (list.scrollOffset + list.visibleCount - 1);
                            if(list.mode == 0) {
                                this.refreshSelection();
                            } else if(list.mode == 1) {
                                this.applySelection();
                            }
                        }
                        list.dragY = y;
                    }
                    break;
                }
                case 2: {
                    list = this;
                    String s;
                    // Opens the typed prefix as an address when the search row (0) is selected in
                    // mode 0, then closes the box.
                    if(list.mode == 0 && list.selected == 0 && StringUtil.isNotEmpty(s = list.prefix)) {
                        list.canvas.openUrl(s);
                        list.close();
                    }
                    break;
                }
                default:
                    break;
            }
            AppContext.getInstance().invalidate(2359296);
        }
        return true;
    }

    /**
     * Shows the selected search term as a completion: the part after the typed text's length, so
     * typed "wea" and term "weather" give "ther". The term must be at least as long as the typed
     * text. Also puts the editor into editing.
     */
    private void applySelection() {
        String s = (String) this.suggestions.elementAt(this.selected);
        String s2 = this.editor.getText();
        s = s.substring(s2.length());
        this.editor.editing = true;
        TextEntry textEntry = this.editor;

        textEntry.setSuggestion(s);
    }

    /**
     * Returns -1 for a point outside the tab strip. Otherwise it returns the index of the first
     * tab whose stored rect holds the point, or items.size() when none does. Any point in the
     * strip clears the row selection and takes focus off the editor; focus moves, with a repaint,
     * only when a different tab was hit.
     */
    private short hitTestItem(int pointerX, int pointerY) {
        int i = 1;
        if(StringUtil.inRect(pointerX, pointerY, this.listBounds[0], this.listBounds[1], this.listBounds[2], this.listBounds[3])) {
            this.selected = -1;
            short n = 0;
            // i drops to 0 at the first hit and ends the loop, so n stops on that tab.
            for(int j = 0; i != 0 && j < this.items.size(); ++j) {

                int[] array = (int[]) ((Object[]) this.items.elementAt(n))[3];
                if(StringUtil.inRect(pointerX, pointerY, array[0], array[1], array[2] - array[0], array[3] - array[1])) {
                    i = 0;
                }
                if(i != 0) {
                    ++n;
                }
            }
            this.editor.editing = false;
            // n equal to items.size() means no tab was hit.
            if(this.focusIndex != n && n != this.items.size()) {
                this.focusIndex = n;
                AppContext.getInstance().invalidate(2359296);
            }
            return n;
        }
        return -1;
    }

    /**
     * 1, 2, 5 and 6 are the values of Canvas.UP, LEFT, RIGHT and DOWN. Mode 0 only moves the row
     * selection. In mode 1 focus is either in the editor (editing, with an optional row selected)
     * or on the tab strip. Up with no row selected, or down from the last row, moves focus to the
     * strip; from the strip, up goes to the last row and down goes to the editor with nothing
     * selected.
     */
    public final void handleKey(int n) {
        if(this.mode == 0) {
            if(n == 6) {
                this.moveSelection(false);

                return;
            } else if(n == 1) {
                this.moveSelection(true);
            }
        } else if(this.mode == 1) {
            TextEntry textEntry;
            switch(n) {
                case 1:
                    if(this.editor.editing) {
                        if(this.itemCount == 0 || this.selected == -1) {
                            this.editor.editing = false;
                            this.editor.setSuggestion("");
                            this.selected = -1;
                        } else {
                            // Moving up from row 0 reaches -1 and clears the completion.
                            this.moveSelection(true);
                            if(this.selected >= 0) {
                                String s = (String) this.suggestions.elementAt(this.selected);
                                String s2 = this.editor.getText();
                                s = s.substring(s2.length());
                                textEntry = this.editor;
                                textEntry.setSuggestion(s);
                            } else {
                                textEntry = this.editor;
                                textEntry.setSuggestion("");
                            }
                        }
                    } else {
                        this.editor.editing = true;
                        // Entering from the strip selects the last term and scrolls so it is the
                        // bottom visible row; for example 10 terms with 4 visible give offset 6.
                        this.selected =
                                (short) ((this.itemCount > 0) ? (this.itemCount - 1) : 0);
                        this.scrollOffset =
                                (short) ((this.itemCount > 0 && this.itemCount > this.visibleCount) ? (this.itemCount - this.visibleCount) : 0);
                        if(this.suggestions.size() > 0) {
                            String s = (String) this.suggestions.elementAt(this.selected);
                            String s2 = this.editor.getText();
                            s = s.substring(s2.length());
                            textEntry = this.editor;
                            textEntry.setSuggestion(s);
                        }
                    }
                    break;
                case 2:
                    if(this.editor.editing) {
                        this.selected = -1;
                        break;
                    }
                    // Left and right cycle tab focus with wrap-around, so left from tab 0 of 5
                    // goes to tab 4; while editing they only drop the row selection.
                    if(n == 2) {
                        int n2;
                        if(this.focusIndex == 0) {
                            n2 = this.items.size();
                        } else {
                            n2 = this.focusIndex;
                        }
                        this.focusIndex = n2 - 1;
                        AppContext.getInstance().invalidate(2359296);
                        break;
                    }
                    break;
                case 5:
                    if(this.editor.editing) {
                        this.selected = -1;
                        break;
                    }
                    if(n == 5) {
                        // Right from the last tab wraps to tab 0.
                        this.focusIndex = ((this.focusIndex == this.items.size() - 1) ? 0 : (this.focusIndex + 1));
                        AppContext.getInstance().invalidate(2359296);
                        break;
                    }
                    break;
                case 6:
                    if(this.editor.editing) {
                        // Down from the last row, or with no rows, returns focus to the strip and
                        // clears selection, scroll and completion.
                        if(this.itemCount == 0 || this.selected == this.itemCount - 1) {
                            this.editor.editing = false;
                            this.selected = -1;
                            this.scrollOffset = 0;
                            this.editor.setSuggestion("");
                        } else {
                            this.moveSelection(false);
                            String s = (String) this.suggestions.elementAt(this.selected);
                            String s2 = this.editor.getText();
                            s = s.substring(s2.length());
                            textEntry = this.editor;
                            textEntry.setSuggestion(s);
                        }
                    } else {
                        // Down from the strip enters the editor with no row selected.
                        this.editor.editing = true;
                        this.selected = -1;
                        this.scrollOffset = 0;
                        this.editor.refreshState();
                    }

                    break;
                default:
                    break;
            }
            AppContext.getInstance().invalidate(2359296);
        }
    }

    /**
     * Steps the selection through the cycle -1, 0, ..., itemCount - 1 and back to -1 in either
     * direction; with 3 rows, down from 2 gives -1 and up from -1 gives 2. With no rows and
     * nothing selected it only marks the list for recalculation.
     */
    private void moveSelection(boolean up) {
        if(up) {
            if(this.selected == -1 && this.itemCount == 0) {
                this.pendingRefresh = 1;
            } else {
                SuggestionList list = this;
                --list.selected;
                if(this.selected == -2) {
                    this.selected = (short) (this.itemCount - 1);
                }
            }
        } else if(this.selected == -1 && this.itemCount == 0) {
            this.pendingRefresh = 1;
        } else {
            SuggestionList list2 = this;
            ++list2.selected;
            if(this.selected == this.itemCount) {
                this.selected = -1;
            }
        }
        // Once drawList() has set visibleCount, the window scrolls just enough to keep the row
        // visible: with 5 visible, row 7 at offset 2 moves the offset to 3, and row 1 at offset 3
        // moves it to 1. No selection puts the offset back to 0.
        if(this.visibleCount != -1 && this.selected != -1) {
            if(this.selected - this.scrollOffset > this.visibleCount - 1) {
                this.scrollOffset = (short) (this.selected - (this.visibleCount - 1));
            }
            if(this.selected < this.scrollOffset) {
                SuggestionList list3 = this;
                short n = this.selected;

                list3.scrollOffset = n;
            }
        } else if(this.selected == -1) {
            SuggestionList list3 = this;
            short n = 0;

            list3.scrollOffset = n;
        }
        // Mode 0 refreshes the completion for the new row; mode 1 callers set the completion
        // themselves.
        if(this.mode == 0) {
            this.refreshSelection();
        }
        AppContext.getInstance().invalidate(2359296);
    }

    /**
     * Replaces the mode 1 list with the search terms that StringUtil.matchesPrefix accepts for
     * prefix, keeping their order, and resets selection and scroll; it does nothing when
     * suggestions are disabled.
     */
    public final void filter(String prefix) {
        if(!Config.suggestionsEnabled) {

            return;
        }
        // A new Vector each time, so Config.searchTerms itself is never changed.
        this.suggestions = new Vector();
        for(int j = 0; j < Config.searchTerms.size(); ++j) {

            String key = (String) Config.searchTerms.elementAt(j);
            if(StringUtil.matchesPrefix(key, prefix)) {
                this.suggestions.addElement(key);
            }
        }
        this.selected = -1;
        this.scrollOffset = 0;
        this.itemCount = (short) this.suggestions.size();
        this.canvas.invalidate(2359418);
    }

    /**
     * Takes the editor's new text and reruns the mode 0 match pass. It completes to the first
     * candidate only when the text got longer, so deleting a character does not bring the
     * completion back: "exa" to "exam" completes, "exam" to "exa" does not. recalculate() reads
     * entries, so this path needs the mode 0 groups.
     */
    public final void onTextChanged(String text) {
        // The old length must be read before previousQuery is overwritten.
        int n3 = this.previousQuery.length();
        this.previousQuery = text;
        this.query = text;
        if(Config.suggestionsEnabled) {
            this.pendingRefresh = 1;
            this.editor.setSuggestion("");
            this.recalculate();
            if(this.query.length() > n3) {
                this.applyCandidate(text);
            }
            // No completion means no row counts as chosen.
            if(this.editor.suggestion == null || this.editor.suggestion.length() == 0) {
                this.selected = -1;
            }
        }
        this.canvas.invalidate(2359296);
    }

    /**
     * Completes the editor text to the candidate at selected. The walk skips groups with no run
     * and subtracts each run's length until the index lands in one; selected 4 with runs of 2 and
     * 5 lands on the second item of the second run. Row 0, no selection, or an index past the end
     * clears the completion instead.
     */
    private void applyCandidate(String text) {
        if(this.selected > 0 && this.selected < this.itemCount) {
            // row 0 is the search row, so entries start at index 1
            int n3 = this.selected - 1;
            SuggestionList list = this;
            Object[] array = null;
            for(int i = 0; list.entries != null && i < list.entries.size(); ++i) {
                short[] array4 = (short[]) ((Object[]) list.entries.elementAt(i))[1];
                int n2 = (array4[0] != -1 && array4[1] > array4[0]) ? array4[1] - array4[0] : 0;
                if(n2 > 0) {
                    if(n3 <= n2 - 1) {
                        if(array4[2] != 3 && array4[2] != 4) {
                            String[] values = (String[]) ((Object[]) list.entries.elementAt(i))[0];
                            array = new Object[] {
                                    values[array4[0] + n3], new int[] {
                                    array4[2], array4[2]
                            }
                            };
                            break;
                        }
                        String[][] pairs = (String[][]) ((Object[]) list.entries.elementAt(i))[0];
                        array = new Object[] {
                                pairs[array4[0] + n3][0], new int[] {
                                Integer.parseInt(pairs[array4[0] + n3][1]), array4[2]
                        }
                        };
                        break;
                    }
                    n3 -= n2;
                }
            }
            String s = (String) array[0];
            int n5 = ((int[]) array[1])[1];
            int start = text.length() + ((n5 == 4) ? 4 : 0);
            String substring = null;
            if(n5 == 2) {
                substring = s;
            } else {
                substring = s.substring(start, s.length());
            }
            this.editor.setSuggestion(substring);

            String s3 = this.editor.getText();

            // query becomes the typed text plus the completion.
            this.query = new StringBuffer().append(s3).append(substring).toString();
            this.canvas.invalidate(262144);
        } else {
            TextEntry textEntry = this.editor;
            textEntry.setSuggestion("");
        }
    }

    /**
     * Recomputes the completion from the editor's current text.
     */
    private void refreshSelection() {
        String text = this.editor.getText();
        this.applyCandidate(text);
    }

    /**
     * Loads url in the current page (target 0) or a new one (target 1); any other target passes a
     * null menu, and a blank url does nothing. StringUtil.isSearchTerm picks request mode 1 or 0.
     */
    public final void submit(String url, int target) {
        url = url.trim();
        if(StringUtil.isEmpty(url)) {
            return;
        }
        if(!AppContext.isPrivateMode() && !StringUtil.isEmpty(url)) {
            String value = url;
            // Only the history copy loses the scheme; the load uses url as trimmed.
            if(value.startsWith("http://")) {
                value = value.substring(7);
            }
            if(value.startsWith("https://")) {
                value = value.substring(8);
            }
            if(StringUtil.isNotEmpty(value)) {
                AppContext.addToHistory(value, Config.typedUrls);
            }
        }
        ItemMenu menu = null;
        if(target == 0) {
            menu = this.canvas.getCurrentPage();
        } else if(target == 1) {
            menu = this.canvas.getNewMenu();
            // at the limit of 8 tabs no tab is made (the limit's message shows): nothing is loaded
            if(menu == null) {
                return;
            }
        }
        boolean force = false;
        if(url != null) {
            force = StringUtil.isSearchTerm(url);
        }
        this.canvas.loadRequest(url, (force ? 1 : 0), -1, menu);
    }

    /**
     * Builds {text, source id} pairs for the elements of v, reading the ranges on rows idx, idx +
     * 2 and so on. buildEntries() gives each side disjoint ranges that together cover v, so each
     * slot is filled once. Example: ranges {0, 3, 8} and {3, 5, 5} give slots 0 to 2 the id "8"
     * and slots 3 to 4 the id "5".
     */
    private static String[][] collectEntries(Vector v, int[][] ranges, int idx) {
        String[][] result = new String[v.size()][2];
        int start = idx;
        while(true) {
            if(start >= ranges.length) break;
            if(ranges[start][0] != ranges[start][1]) {
                for(int j = ranges[start][0]; j < ranges[start][1]; j++) {
                    result[j][0] = (String) v.elementAt(j);
                    result[j][1] = String.valueOf(ranges[start][2]);
                }
            }
            start += 2;
        }
        return result;
    }

    /**
     * Mode 0 match pass, run when pendingRefresh is 1 or 2. For groups of type 1, 3 and 4 it finds
     * the contiguous run of values that start with the query (type 4 from char 4) and stores it as
     * {start, end}; this needs each array sorted on that column, which buildEntries() does for
     * types 3 and 4. Types 2 and 5, and type 1 with a query under two chars, are shown whole or
     * hidden.
     */
    private void recalculate() {
        if(this.pendingRefresh == 1 || this.pendingRefresh == 2) {
            this.prefix = this.query;
            int queryLength = this.query.length();
            for(int i = 0; i < this.entries.size(); ++i) {

                Object[] entry = (Object[]) this.entries.elementAt(i);
                short[] range = (short[]) entry[1];
                switch(range[2]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        String s3 = this.query;
                        int n5 = -1;
                        int n4 = -1;
                        short matchMode = range[2];
                        String[] values = null;
                        String[][] pairs = null;
                        Object[] array4;
                        if(matchMode != 3 && matchMode != 4) {
                            values = (String[]) entry[0];
                            array4 = values;
                        } else {
                            pairs = (String[][]) entry[0];
                            array4 = pairs;
                        }
                        int n3 = array4.length;
                        // n5 is the first match and n4 the first non-match after it; query "ab"
                        // over {"aa", "ab1", "ab2", "b"} gives {1, 3}. An empty query or no match
                        // leaves {-1, -1}.
                        if(matchMode != 2 && matchMode != 5 && (matchMode != 1 || queryLength >= 2)) {
                            // entries of type 4 are compared after their first four characters
                            int n = (matchMode == 4) ? 4 : 0;
                            for(int j = 0; j < n3; j++) {
                                String s4;
                                if(values == null) {
                                    s4 = pairs[j][0];
                                } else {
                                    s4 = values[j];
                                }
                                if(n5 == -1 && s4.length() - n >= queryLength && queryLength != 0 && s4.startsWith(s3, n)
                                        && (matchMode != 4 || (queryLength < n && !s4.startsWith(s3)))) {
                                    n5 = j;
                                }
                                if(n5 != -1 && (s4.length() - n < queryLength ||
                                        !s4.startsWith(s3, n))) {
                                    n4 = j;

                                    break;
                                }
                            }
                            // A run that reaches the end of the array ends at its length.
                            if(n5 != -1 && n4 == -1) {
                                n4 = n3;
                            }
                            range[0] = (short) n5;
                            range[1] = (short) n4;

                            break;
                        }
                        boolean showAll = false;
                        // Suffix rows all show when the query ends in '.' and, once trimmed, is
                        // not sameText to any string of group 0; otherwise they are hidden. Typed
                        // URLs (type 5) all show only on an empty query, and type 1 with a query
                        // under two chars is hidden.
                        if(matchMode == 2 && StringUtil.isNotEmpty(s3) && s3.charAt(queryLength - 1) == '.') {
                            String[] labels = (String[]) ((Object[]) this.entries.elementAt(0))[0];
                            boolean found = false;
                            if(!StringUtil.isEmpty(s3)) {
                                for(int k = 0; k < labels.length; ++k) {
                                    if(StringUtil.sameText(labels[k], s3.trim())) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            showAll = !found;
                        }
                        if(!showAll && (matchMode != 5 || queryLength != 0)) {
                            range[0] = -1;
                            range[1] = -1;
                        } else {
                            range[0] = 0;
                            range[1] = (short) n3;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // oldCount keeps the row count from before this pass.
            short oldCount = this.itemCount;
            int matchCount = 0;
            for(int l = 0; this.entries != null && l < this.entries.size(); ++l) {

                short[] range = (short[]) ((Object[]) this.entries.elementAt(l))[1];
                if(range[0] != -1 && range[1] > range[0]) {
                    matchCount += range[1] - range[0];
                }
            }
            // The row count includes the search row, so 2 matches give itemCount 3; with any match
            // the first candidate (row 1) is selected unless pendingRefresh is 2.
            this.itemCount = (short) (matchCount + 1);
            if(this.itemCount > 1) {
                if(this.pendingRefresh == 2) {
                    this.selected = -1;
                    this.scrollOffset = 1;
                } else {
                    this.selected = 1;
                }
                this.canvas.invalidate(2359296);
            }
            if(this.itemCount == 0) {
                this.selected = -1;
            }
            // A shrinking list asks for the same wider invalidation that layout() uses.
            if(this.itemCount < oldCount) {
                this.canvas.invalidate(2359418);
            }
            this.pendingRefresh = 0;
        }
    }

    /**
     * Builds the mode 0 groups in display order: the search row (type -2), preset URLs (1), URL
     * suffixes (2), all collected URLs as pairs (3), those with '.' at index 3 as pairs (4), and
     * typed URLs (5). URLs are collected from visited, typed, bookmark and then
     * BookmarkScreen.collectUrls() sources, and each is kept once per side under the source where
     * it was first seen.
     */
    private void buildEntries() {
        if(this.entries != null) {
            this.entries.removeAllElements();
            this.entries = null;
        }
        this.entries = new Vector(8);
        this.entries.addElement(new Object[] {
                new String[] {
                StringUtil.concat(Strings.get(274), ":")
        }, new short[] {
                -1, -1, -2
        }
        });
        this.entries.addElement(new Object[] {
                SidebarParamStore.presetUrls, new short[] {
                -1, -1, 1
        }
        });
        this.entries.addElement(new Object[] {
                SidebarParamStore.urlSuffixes, new short[] {
                -1, -1, 2
        }
        });
        Vector ds = new Vector();
        Vector dd = new Vector();
        // per source: {start, end, source id}; even rows index ds, odd rows index dd
        int[][] rg = {
                {0, 0, 5},
                {0, 0, 5},
                {0, 0, 6},
                {0, 0, 6},
                {0, 0, 7},
                {0, 0, 7},
                {0, 0, 8},
                {0, 0, 8},
        };
        // Visited URLs go first and fill rows 6 and 7.
        collectGroup(this.canvas.session.visitedUrls, ds, dd, rg, 6);
        collectGroup(Config.typedUrls, ds, dd, rg, 0);
        // The bookmark ranges are set here, not by collectGroup(), because this loop reads .url
        // from each BookmarkEntry.
        rg[2][0] = ds.size();
        rg[3][0] = dd.size();
        for(int i = 0; BookmarkScreen.bookmarks != null && i < BookmarkScreen.bookmarks.size(); ++i) {

            addCandidate(((BookmarkEntry) BookmarkScreen.bookmarks.elementAt(i)).url, ds, dd);
        }
        rg[2][1] = ds.size();
        rg[3][1] = dd.size();
        collectGroup(BookmarkScreen.collectUrls(), ds, dd, rg, 4);
        // Pairs for all URLs read the even rows of rg; pairs for dotted URLs read the odd rows.
        String[][] se = collectEntries(ds, rg, 0);
        this.entries.addElement(
                new Object[] {
                        se, new short[] {
                        -1, -1, 3
                }
                });
        String[][] xe = collectEntries(dd, rg, 1);
        this.entries.addElement(new Object[] {xe, new short[] {-1, -1, 4}});
        // Typed URLs are also kept as plain strings in their own group, not sorted here.
        String[] pe = new String[Config.typedUrls.size()];
        Config.typedUrls.copyInto(pe);
        this.entries.addElement(new Object[] {pe, new short[] {-1, -1, 5}});
        // dh and dv are scratch copies. The sort leaves the arrays held by groups 3 and 4 ordered
        // by the whole string and from char 4, the offsets recalculate() compares at, so matches
        // lie in one run. Rows move as pairs, so each source id stays with its text.
        String[][] ph = (String[][]) ((Object[]) this.entries.elementAt(3))[0];
        String[][] pv = (String[][]) ((Object[]) this.entries.elementAt(4))[0];
        String[][] dh = new String[ph.length][2];
        String[][] dv = new String[pv.length][2];
        System.arraycopy(ph, 0, dh, 0, dh.length);
        System.arraycopy(pv, 0, dv, 0, dv.length);
        sortEntries(dh, ph, 0, dh.length, 0, 0);
        sortEntries(dv, pv, 0, dv.length, 0, 4);
    }

    /**
     * Adds one source's strings and records on rows idx and idx + 1 the [start, end) stretches of
     * ds and dd that were new; an empty or null source leaves those rows at {0, 0}.
     */
    private static void collectGroup(Vector source, Vector ds, Vector dd,
                                     int[][] rg, int idx) {
        if(source == null || source.size() == 0) return;
        rg[idx][0]     = ds.size();
        rg[idx + 1][0] = dd.size();
        for(int i = 0; i < source.size(); i++) {
            addCandidate((String) source.elementAt(i), ds, dd);
        }
        rg[idx][1]     = ds.size();
        rg[idx + 1][1] = dd.size();
    }

    private static void addCandidate(String raw, Vector ds, Vector dd) {
        if(StringUtil.isEmpty(raw) || raw.length() <= 2 || raw.length() > 2048) return;
        String prefix = (raw.length() >= 7) ? raw.substring(0, 7).toLowerCase() : null;
        if("http://".equals(prefix)) {
            raw = raw.substring(7, raw.length());
        }
        if(StringUtil.isEmpty(raw)) return;
        if(!ds.contains(raw)) {
            ds.addElement(raw);
        }
        if(raw.length() > 5 && raw.charAt(3) == '.' && !dd.contains(raw)) {
            dd.addElement(raw);
        }
    }

    // merge sort from src into dest, with insertion sort for short runs
    private static void sortEntries(String[][] src, String[][] dest,
                                    int first, int last, int offset, int colIdx) {
        // Sorts dest[first, last) while src holds the same rows. Runs under 7 are insertion-sorted
        // in dest; longer runs are split, each half is sorted into src by the swapped recursive
        // calls, and the halves are merged back into dest. offset is 0 from buildEntries(), so
        // both arrays share indices, and ties take the left row first, keeping equal keys in
        // order.
        int n = last - first;
        if(n < 7) {
            for(int i = first; i < last; ++i) {
                for(int j = i; j > first && compareFrom(dest[j - 1][0], dest[j][0], colIdx) > 0; --j) {
                    String[] swap = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = swap;
                }
            }
            return;
        }
        int lo = first, hi = last;
        int p   = lo + offset;
        int q   = hi + offset;
        int m   = (p + q) >> 1;
        sortEntries(dest, src, p, m, -offset, colIdx);
        sortEntries(dest, src, m, q, -offset, colIdx);
        // Halves that are already in order are copied across without merging.
        if(compareFrom(src[m - 1][0], src[m][0], colIdx) <= 0) {
            System.arraycopy(src, p, dest, lo, n);
            return;
        }
        int r = m;
        for(int i = lo; i < hi; ++i) {
            if(r < q && (p >= m || compareFrom(src[p][0], src[r][0], colIdx) > 0)) {
                dest[i] = src[r++];
            } else {
                dest[i] = src[p++];
            }
        }
    }

    private static int compareFrom(String a, String b, int offset) {
        int la = a.length(), lb = b.length();
        int len = Math.min(la, lb);
        for(int i = offset; i < len; ++i) {
            char ca = a.charAt(i), cb = b.charAt(i);
            if(ca != cb) return ca - cb;
        }
        return la - lb;
    }
}
