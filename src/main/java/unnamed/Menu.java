/*
 * Implements nested pop-up menus that are laid out, painted and driven by key and pointer input.
 * Items are small arrays held in a Vector. A root menu owns the child menus that addSubMenu
 * creates, and each child links back through parent. setExpanded marks the menu that has focus,
 * and getActiveMenu follows the unexpanded chain down to the deepest open child, which handleKey
 * and handlePointer then act on. Every paint runs layout first and writes each visible row's
 * screen position into the row's attribute array, so hitTest, selectMatching and openSubMenu
 * depend on an earlier paint. updateItemStates sets each item's enabled flag from application
 * state, chosen by the menu's inputType.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Menu
{
    /**
     * Chooses which rule set updateItemStates applies. When it is -125, rows get no number prefix
     * and digit keys count from 0. addSubMenu passes it on to each child.
     */
    public int inputType;
    /**
     * Each element is an Object[] in the form built by addItemWithIcon. Slot 0 of each element is
     * the int[] of attributes that paint, hitTest and updateItemStates write.
     */
    private Vector items;
    /**
     * Created on the first addSubMenu call. Slot 4 of an item's attributes is an index into this
     * Vector.
     */
    private Vector children;
    /**
     * paint returns at once and input handling ignores the menu unless this is set, so a menu that
     * is not open is invisible.
     */
    public boolean open;
    /**
     * Marks the focused menu. It picks the colour set in paint and stops getActiveMenu from
     * descending further.
     */
    private boolean expanded;
    /**
     * Holds -1 when nothing is selected. layout then selects the first enabled item.
     */
    public int selectedIndex;
    /**
     * The index of the first visible row. Rows from here to scrollOffset + visibleCount - 1 are
     * painted and hit-tested.
     */
    private int scrollOffset;
    /**
     * Equals the item count unless layout found the menu taller than the screen.
     */
    private int visibleCount;
    /**
     * The top-left corner after layout has applied alignMode and clamped to screenBounds.
     */
    private int originX;
    private int originY;
    /**
     * The requested position. alignMode decides which corner of the menu lands on it.
     */
    private int anchorX;
    private int anchorY;
    public int width;
    private int height;
    /**
     * Compared with its previous value in layout, so it only grows across calls. It is capped at
     * the screen width.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * The width of the widest side label, used for every row so the label boxes line up. It is
     * never reduced.
     */
    private int labelWidth;
    /**
     * A font id passed to Painter.setFont and to StringUtil width and height queries.
     */
    public int font;
    private int padding;
    private int paddingY;
    /**
     * Each arrow is an int[] of {marker, x, y}, created on the first scrolled paint. paint
     * refreshes x and y on every scrolled paint, and hitTest compares against them.
     */
    private int[] upArrow;
    private int[] downArrow;
    private boolean scrollable;
    /**
     * The height of each arrow strip above and below the rows. layout raises it to 20 in touch
     * mode.
     */
    private int scrollBarHeight;
    /**
     * The value 0 to 3 picks which corner the anchor is: top-left, top-right, bottom-left or
     * bottom-right.
     */
    private int alignMode;
    /**
     * When set, paint draws a small pointer triangle above the top edge and extends the clip 5
     * pixels upward to fit it.
     */
    public boolean hasAlign;
    /**
     * Picks where the pointer drawn above the menu sits: 0 is 10 pixels in from the left, 1 is
     * centred and 2 is near the right edge.
     */
    public byte textAlign;
    public Menu parent;
    /**
     * Holds {x, y, width, height} shared by every menu. layout reads it for capping and clamping.
     */
    private static int[] screenBounds;
    /**
     * Shared by all menus. When set, layout enlarges padding and arrow strips for finger input.
     */
    public static boolean touchMode;
    /**
     * A phase-0 pointer event outside every menu sets this. A later phase-2 event outside closes
     * the tree.
     */
    private boolean backPending;
    
    /**
     * Creates an empty menu with inputType -1, 4 by 3 pixels of padding, 10-pixel arrow strips and
     * no selection.
     */
    public Menu() {
        this.inputType = -1;
        this.items = new Vector();
        this.open = false;
        this.expanded = false;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.visibleCount = 0;
        this.originX = 0;
        this.originY = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.labelWidth = 0;
        this.font = 0;
        this.padding = 4;
        this.paddingY = 3;
        this.upArrow = null;
        this.downArrow = null;
        this.scrollBarHeight = 10;
        this.alignMode = 0;
        this.hasAlign = false;
        this.textAlign = 0;
        this.parent = null;
        this.backPending = false;
    }
    
    /**
     * Uses the same defaults as the no-argument constructor, then stores the given input type.
     */
    public Menu(final int n) {
        this.inputType = -1;
        this.items = new Vector();
        this.open = false;
        this.expanded = false;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.visibleCount = 0;
        this.originX = 0;
        this.originY = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.labelWidth = 0;
        this.font = 0;
        this.padding = 4;
        this.paddingY = 3;
        this.upArrow = null;
        this.downArrow = null;
        this.scrollBarHeight = 10;
        this.alignMode = 0;
        this.hasAlign = false;
        this.textAlign = 0;
        this.parent = null;
        this.backPending = false;
        this.inputType = n;
    }
    
    /**
     * Adds an enabled item with no icon. It returns the stored item array, which getItemId,
     * hasSubMenu and isEnabledItem accept.
     */
    public final Object addItem(final String s, final int actionId) {
        return this.addItemWithIcon(s, actionId, null);
    }
    
    /**
     * Behaves the same as addItem: an enabled, icon-less item carrying the given id.
     */
    public final Object addTextItem(final String s, final int n) {
        return this.addItemWithIcon(s, n, null);
    }
    
    /**
     * The returned array is the one stored in items, so changes made through it show in the menu.
     * x and y stay 0 until a paint writes the row's position.
     */
    public final Object addItemWithIcon(final String s, final int n, final Image image) {
        // attributes: id, x, y, enabled flag, child menu index (-1 = none)
        final int[] attributes = { n, 0, 0, 1, -1 };
        // item: attributes, text, side label, icon
        final Object[] element = { attributes, s, null, image };
        this.items.addElement(element);
        return element;
    }
    
    /**
     * Adds an item with the given id, creates a child menu with this menu's inputType and links
     * the two. The item's slot 4 gets the child's position in children, and the child's parent
     * becomes this menu. Example: the second submenu added gets child index 1, so activating its
     * item opens children.elementAt(1). The new child is returned so the caller can fill it.
     */
    public final Menu addSubMenu(final String s, final int submenuIndex) {
        this.addItemWithIcon(s, submenuIndex, null);
        final Menu m = new Menu(this.inputType);
        final int childIndex = this.items.size() - 1;
        final Menu menu = m;
        // childIndex is the item just appended, so this range check passes whenever the add above
        // succeeded.
        if (childIndex >= 0 && childIndex <= this.items.size() - 1) {
            if (this.children == null) {
                this.children = new Vector();
            }
            ((int[])((Object[])this.items.elementAt(childIndex))[0])[4] = this.children.size();
            menu.parent = this;
            this.children.addElement(menu);
        }
        return m;
    }
    
    /**
     * Items and children are cleared together, so no remaining item's slot 4 can refer to an
     * earlier child.
     */
    public final void clearItems() {
        this.items.removeAllElements();
        if (this.children != null) {
            this.children.removeAllElements();
        }
    }
    
    /**
     * Returns -1, the value selectedIndex holds when nothing is selected and slot 4 holds for an
     * item with no child.
     */
    public static int noIndex() {
        return -1;
    }
    
    /**
     * Returns true only for menus linked under another by addSubMenu.
     */
    public final boolean hasParent() {
        boolean b = false;
        Label_0020: {
            if (this.parent != null) {
                b = true;
                break Label_0020;
            }
            b = false;
            break Label_0020;
        }
        return b;
    }
    
    /**
     * Setting expanded also clears the flag on the parent and direct children, so focus moves to
     * this menu before AppContext shows it.
     */
    private void show() {
        this.open = true;
        this.setExpanded(true);
        AppContext.instance().showMenu(this);
    }
    
    /**
     * Anchor mode 0 puts the top-left corner at (x, y). The next layout clamps it inside
     * screenBounds.
     */
    public final void showAt(final int x, final int y) {
        this.show();
        this.setAnchor(x, y, 0);
    }
    
    /**
     * Anchor mode 2 places the bottom edge at y with the left edge at x = 1, so the menu opens
     * upward. Example: height 60 and n = 300 give originY 240, before clamping.
     */
    public final void showRelative(final int n) {
        this.show();
        this.setAnchor(1, n, 2);
    }
    
    /**
     * Resets selection and scroll so the next opening starts at the top. The call to hideChildren
     * recurses through every descendant.
     */
    public final void hide() {
        this.open = false;
        this.expanded = false;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.hideChildren();
    }
    
    /**
     * Acts only while this menu is open. It climbs parent links to the top menu, hides the whole
     * tree from there, then tells AppContext to close menus.
     */
    public final void closeRoot() {
        if (this.open) {
            Menu root = this;
            while (root.parent != null) {
                root = root.parent;
            }
            if (root != null) {
                root.hide();
            }
            AppContext.instance().closeMenus();
        }
    }
    
    /**
     * Each child's hide calls hideChildren in turn, so the whole subtree is closed.
     */
    private void hideChildren() {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                ((Menu)this.children.elementAt(i)).hide();
            }
        }
    }
    
    /**
     * Selects the first enabled item whose id, x and y all equal those of the given item array.
     * Because position is compared, two items sharing an id are told apart by where they were
     * painted. If nothing matches, the selection stays as it was.
     */
    private void selectMatching(final Object o) {
        final Object[] array = (Object[])o;
        if (array != null && array.length > 0) {
            final int[] array2 = (int[])array[0];
            if (array2 != null && array2.length > 0) {
                for (int selectedIndex = 0; selectedIndex < this.items.size(); ++selectedIndex) {
                    final int[] array3 = (int[])((Object[])this.items.elementAt(selectedIndex))[0];
                    if (array3[0] == array2[0] && array3[1] == array2[1] && array3[2] == array2[2] && array3[3] > 0) {
                        this.selectedIndex = selectedIndex;
                        return;
                    }
                }
            }
        }
    }
    
    private void setAnchor(final int anchorX, final int anchorY, final int alignMode) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.alignMode = alignMode;
    }
    
    public final boolean isExpanded() {
        return this.expanded;
    }

    /** Opens the menu (as a tool bar opens). */
    public final void activate() {
        this.show();
    }

    /** Brings the items' enabled states up to date. */
    public final void update() {
        Menu.updateItemStates(this);
    }

    /** Opens the start page. */
    public final void openHome() {
        this.closeRoot();
        AppContext.instance().goStartPage();
    }

    /**
     * Setting true clears the flag on the direct parent and on each direct child. Those calls pass
     * false, so they stop at once, and grandparents or deeper children keep their flag. Setting
     * false changes only this menu.
     */
    public final void setExpanded(final boolean expanded) {
        this.expanded = expanded;
        if (this.expanded) {
            if (this.parent != null) {
                this.parent.setExpanded(false);
            }
            if (this.children != null) {
                for (int i = 0; i < this.children.size(); ++i) {
                    ((Menu)this.children.elementAt(i)).setExpanded(false);
                }
            }
        }
    }
    
    /**
     * Returns this menu when it is expanded or has no children. Otherwise it asks each child in
     * turn and returns the first open result, so input reaches the deepest open menu below an
     * unexpanded one. If no child yields an open menu, this menu is returned.
     */
    private Menu getActiveMenu() {
        if (!this.expanded && this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                final Menu currentMenu = ((Menu)this.children.elementAt(i)).getActiveMenu();
                if (currentMenu != null && currentMenu.open) {
                    return currentMenu;
                }
            }
        }
        return this;
    }
    
    /**
     * Wraps around at both ends. Below zero, it selects the last item and scrolls so that item is
     * the bottom visible row. Past the end, it selects item 0 and scrolls to the top. Example: 12
     * items with 5 visible, stepping up from 0, gives selectedIndex 11 and scrollOffset 11 - 5 + 1
     * = 7, showing rows 7 to 11. In-range moves leave scrolling to moveSelection.
     */
    private void setSelectedIndex(final int selectedIndex) {
        if (selectedIndex == this.selectedIndex) {
            return;
        }
        if (selectedIndex < 0) {
            this.selectedIndex = this.items.size() - 1;
            this.scrollOffset = this.selectedIndex - this.visibleCount + 1;
            return;
        }
        if (selectedIndex > this.items.size() - 1) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            return;
        }
        this.selectedIndex = selectedIndex;
    }
    
    /**
     * The guard matters because moveSelection repeats until an enabled item is selected, and with
     * none enabled it would never stop.
     */
    private void selectPrevious() {
        if (!this.hasEnabledItem()) {
            this.selectedIndex = -1;
            return;
        }
        this.moveSelection(true);
    }
    
    private void selectNext() {
        if (!this.hasEnabledItem()) {
            this.selectedIndex = -1;
            return;
        }
        this.moveSelection(false);
    }
    
    // Moves up (b == true) or down, scrolling at the visible edges, until an enabled item is selected.
    private void moveSelection(final boolean b) {
        do {
            if (b) {
                // On the top visible row with rows above, the view scrolls up one and the
                // selection moves with it. continue jumps to the loop test, which checks the new
                // item.
                if (this.selectedIndex == this.scrollOffset && this.scrollOffset > 0) {
                    --this.scrollOffset;
                    --this.selectedIndex;
                    continue;
                }
                this.setSelectedIndex(this.selectedIndex - 1);
            }
            else {
                // On the bottom visible row with more items below, the view scrolls down one.
                // Example: offset 3, 5 visible, 10 items, selected 7: 7 - 3 = 4 = visibleCount - 1
                // and 3 + 5 < 10, so offset becomes 4 and selection 8.
                if (this.selectedIndex - this.scrollOffset == this.visibleCount - 1 && this.scrollOffset + this.visibleCount < this.items.size()) {
                    ++this.scrollOffset;
                    ++this.selectedIndex;
                    continue;
                }
                this.setSelectedIndex(this.selectedIndex + 1);
            }
        } while (!isEnabledItem(this.getSelectedItem()));
    }
    
    /**
     * An item counts as enabled when attribute slot 3 is above zero, the same test isEnabledItem
     * and selectMatching use.
     */
    private boolean hasEnabledItem() {
        for (int i = 0; i < this.items.size(); ++i) {
            if (((int[])((Object[])this.items.elementAt(i))[0])[3] > 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null when the index is -1 or past the end, which activate treats as nothing to do.
     */
    public final Object getSelectedItem() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            return this.items.elementAt(this.selectedIndex);
        }
        return null;
    }
    
    private Object getItem(final int n) {
        if (n >= 0 && n < this.items.size()) {
            return this.items.elementAt(n);
        }
        return null;
    }
    
    /**
     * Uses the positions the last paint stored, testing the arrow strips first and then each
     * visible row. Bounds are strict on all sides, so a point exactly on an edge hits nothing. It
     * returns the arrow int[], the item Object[] or null.
     */
    private Object hitTest(final int n, final int n2) {
        if (this.scrollable) {
            if (n > this.upArrow[1] && n < this.upArrow[1] + this.itemWidth && n2 > this.upArrow[2] && n2 < this.upArrow[2] + this.scrollBarHeight) {
                return this.upArrow;
            }
            if (n > this.downArrow[1] && n < this.downArrow[1] + this.itemWidth && n2 > this.downArrow[2] && n2 < this.downArrow[2] + this.scrollBarHeight) {
                return this.downArrow;
            }
        }
        // Only visible rows have current positions, because paint writes x and y just for them.
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; ++i) {
            final Object[] array = (Object[])this.items.elementAt(i);
            final int[] array2 = (int[])array[0];
            if (n > array2[1] && n < array2[1] + this.itemWidth && n2 > array2[2] && n2 < array2[2] + this.itemHeight) {
                return array;
            }
        }
        return null;
    }
    
    /**
     * Does nothing unless open. layout runs first, so size and origin follow any item change. It
     * then clips to the menu box and draws, in order: the fill, two borders, the optional pointer,
     * the up strip, each visible row and the down strip. Colours come from Config.colors, with
     * different indices for the focused and unfocused state. Child menus are painted last, after
     * the clip is restored.
     */
    public final void paint(final Painter painter) {
        if (!this.open) {
            return;
        }
        int textAlign = 0;
        painter.setFont(this.font);
        this.layout();
        final int fontId = StringUtil.fontIdOf(painter.getFont());
        painter.pushClip();
        // The clip starts 5 pixels higher so the pointer drawn above the top edge is not cut off.
        if (this.hasAlign) {
            painter.clip(this.originX, this.originY - 5, this.width, this.height + 5);
        }
        else {
            painter.clip(this.originX, this.originY, this.width, this.height);
        }
        final int[] colors = Config.colors;
        if (this.expanded) {
            textAlign = 26;
        }
        else {
            textAlign = 30;
        }
        painter.setColor(colors[textAlign]);
        painter.fillRect(this.originX + 1, this.originY + 1, this.width - 2, this.height - 2);
        int n = 0;
        if (this.expanded) {
            n = 27;
        }
        else {
            n = 37;
        }
        painter.setColor(colors[n]);
        painter.drawRect(this.originX + 1, this.originY + 1, this.width - 3, this.height - 3);
        int n2 = 0;
        if (this.expanded) {
            n2 = 28;
        }
        else {
            n2 = 38;
        }
        painter.setColor(colors[n2]);
        painter.drawRect(this.originX, this.originY, this.width, this.height, 0);
        // Draws the pointer as five rows stacked upward from the top edge. Each row is one pixel
        // higher and one pixel shorter at each end: the first spans x to x + 9, the next x + 1 to
        // x + 8, and so on.
        if (this.hasAlign) {
            int n3 = this.originX;
            int n4 = this.originY;
            // Example with width 100: case 1 gives originX + (100 - 10 + 1) / 2 = originX + 45,
            // case 2 gives originX + 81, and case 0 gives originX + 10.
            switch (this.textAlign) {
                case 1: {
                    n3 += (this.width - 10 + 1) / 2;
                    break;
                }
                case 2: {
                    n3 += this.width - 10 - 10 + 1;
                    break;
                }
                case 0: {
                    n3 += 10;
                    break;
                }
            }
            for (int i = 5; i > 0; --i) {
                painter.setColor(colors[this.expanded ? 26 : 30]);
                painter.drawLine(n3, n4, n3 + (i << 1) - 1, n4);
                ++n3;
                --n4;
            }
        }
        int n5 = this.originY;
        // The arrow arrays are created on the first scrolled paint and repositioned on every
        // scrolled paint, since hitTest reads their x and y.
        if (this.scrollable) {
            if (this.upArrow == null) {
                this.upArrow = new int[] { -65530, 0, 0 };
            }
            if (this.downArrow == null) {
                this.downArrow = new int[] { -65531, 0, 0 };
            }
            painter.setColor(colors[this.expanded ? 33 : 34]);
            painter.drawIcon(this.originX + (this.width - 10) / 2, n5 + 2 + (this.scrollBarHeight - 10) / 2, 10, 10, 16);
            this.upArrow[1] = this.originX;
            this.upArrow[2] = n5;
            // Rows begin below the up strip when the menu scrolls.
            n5 += this.scrollBarHeight;
        }
        // shortcut characters already highlighted in earlier items
        String s = "";
        // Each visible row's x and y are written into its attributes here, which is how hitTest,
        // selectMatching and openSubMenu later find it on screen.
        for (int j = this.scrollOffset; j < this.scrollOffset + this.visibleCount; ++j) {
            final Object[] array = (Object[])this.items.elementAt(j);
            final int[] array2 = (int[])array[0];
            array2[1] = this.originX;
            array2[2] = n5;
            final boolean hasHighlight = this.selectedIndex == j;
            if (hasHighlight) {
                painter.save();
                // The highlight is inset by half the padding on the left and 2 pixels top and
                // bottom, and drawn between save and restore so its colour changes do not leak.
                painter.fillSkin(this.originX + this.padding / 2, n5 + 2, this.itemWidth - this.padding, this.itemHeight - 4, new int[] { colors[29], colors[53], colors[54], colors[55], colors[56] }, 0, 5, true);
                painter.restore();
            }
            // The text colour is the normal colour, replaced by the disabled colour and then by
            // the selected colour, so a selected disabled row uses the selected colour.
            int n6 = this.expanded ? colors[33] : colors[34];
            if (array2[3] == 0) {
                n6 = (this.expanded ? colors[31] : colors[39]);
            }
            if (hasHighlight) {
                n6 = (this.expanded ? colors[32] : colors[52]);
            }
            // Text space is item width less padding on both sides, less 8 for a submenu arrow,
            // less labelWidth when a side label exists. Example: itemWidth 120, padding 4, submenu
            // and 20-pixel label leave 120 - 8 - 8 - 20 = 84.
            final int n7 = this.itemWidth - 2 * this.padding;
            int n8;
            if (array2[4] >= 0) {
                n8 = n7 - 8;
            }
            else {
                n8 = n7;
            }
            int n9;
            if (array.length > 2 && array[2] != null) {
                n9 = n8 - this.labelWidth;
            }
            else {
                n9 = n8;
            }
            String stringUtil = (String)array[1];
            // Without touch mode, and unless inputType is -125, the text is joined with the item's
            // 1-based position and ".", matching the digit shortcuts in handleKey.
            if (!DeviceInfo.isTouchMode() && this.inputType != -125) {
                stringUtil = StringUtil.join(new StringBuffer().append(j + 1).toString(), ".", stringUtil);
            }
            int x = this.originX;
            // In touch mode, StringUtil.indexOfPrefix gets the text and the characters already
            // taken by earlier rows in s. When it returns a position, the text before it, that
            // single character and the remainder are drawn in turn. The character is drawn in
            // Config.colors[445], and each piece is shifted right by the measured width of what
            // came before.
            if (DeviceInfo.isTouchMode()) {
                painter.setColor(n6);
                final int indexOfPrefix = StringUtil.indexOfPrefix(stringUtil, s);
                if (indexOfPrefix != -1) {
                    final String substring = stringUtil.substring(0, indexOfPrefix);
                    painter.setColor(n6);
                    painter.drawString(substring, x + this.padding, n5, n9, this.itemHeight, 1, 2, "...", false, 0);
                    final int n10 = x + StringUtil.textWidth(fontId, substring);
                    final String substring2 = stringUtil.substring(indexOfPrefix, indexOfPrefix + 1);
                    painter.setColor(Config.colors[445]);
                    painter.drawString(substring2, n10 + this.padding, n5, n9, this.itemHeight, 1, 2, "...", false, 0);
                    // The highlighted character is added to s, which is passed on to the following
                    // rows of this paint.
                    s = new StringBuffer().append(s).append(substring2).toString();
                    x = n10 + StringUtil.textWidth(fontId, substring2);
                    stringUtil = stringUtil.substring(indexOfPrefix + 1);
                    painter.setColor(n6);
                }
                else {
                    painter.setColor(n6);
                }
                painter.drawString(stringUtil, x + this.padding, n5, n9, this.itemHeight, 1, 2, "...", false, 0);
            }
            else {
                painter.setColor(n6);
                painter.drawString(stringUtil, x + this.padding, n5, n9, this.itemHeight, 1, 2, "...", false, 0);
            }
            // The 8 by 8 submenu arrow sits at the row's right edge inside the padding, vertically
            // centred.
            if (array2[4] >= 0) {
                painter.drawIcon(this.originX + this.itemWidth - this.padding - 8, n5 + this.itemHeight / 2 - 4, 8, 8, 8);
            }
            // The side label box fills, outlines and top-highlights a font-high rectangle at the
            // right end, then centres the label text in it. Its three colours come from the
            // disabled, selected or normal set, in that order of priority.
            if (array.length > 2 && array[2] != null) {
                final int[] array3 = { 0, 0, 0 };
                if (array2[3] == 0) {
                    array3[0] = colors[49];
                    array3[1] = colors[50];
                    array3[2] = colors[51];
                }
                else if (hasHighlight) {
                    array3[0] = colors[46];
                    array3[1] = colors[47];
                    array3[2] = colors[48];
                }
                else {
                    array3[0] = colors[43];
                    array3[1] = colors[44];
                    array3[2] = colors[45];
                }
                final int labelWidth = this.labelWidth;
                final int fontHeight2 = StringUtil.fontHeight(fontId);
                final int n11 = this.originX + this.itemWidth - this.padding - labelWidth;
                final int n12 = n5 + this.paddingY;
                final String s2 = (String)array[2];
                painter.setColor(array3[0]);
                painter.fillRect(n11 + 1, n12 + 1, labelWidth - 2, fontHeight2 - 2);
                painter.drawRect(n11, n12, labelWidth, fontHeight2, 0);
                painter.setColor(array3[1]);
                painter.drawLine(n11 + 1, n12 + 1, n11 + labelWidth - 2, n12 + 1);
                painter.setColor(array3[2]);
                painter.drawString(s2, n11 + (labelWidth - StringUtil.textWidth(fontId, s2)) / 2, n5 + this.paddingY);
            }
            // The icon is right-aligned 4 pixels from the row's right edge, with its top at
            // paddingY below the row top.
            final Image image = (Image)array[3];
            if (image != null) {
                painter.drawImage(image, AppContext.getImageTransform(), this.originX + this.itemWidth - image.getWidth() - 4, n5 + this.paddingY, 20);
            }
            n5 += this.itemHeight;
        }
        // The down strip sits directly below the last visible row, and its stored y is where
        // hitTest looks for it.
        if (this.scrollable) {
            painter.setColor(colors[this.expanded ? 33 : 34]);
            painter.drawIcon(this.originX + (this.width - 10) / 2, n5 - 2 + (this.scrollBarHeight - 10) / 2, 10, 10, 32);
            this.downArrow[1] = this.originX;
            this.downArrow[2] = n5;
        }
        AppContext.instance();
        AppContext.drawTiled(painter, this.originX, this.originY, this.width + 1, this.height + 1);
        painter.popClip();
        // Children paint after popClip so a submenu placed beside this menu is not cut by this
        // menu's clip.
        this.paintChildren(painter);
    }
    
    /**
     * Each child's paint returns at once unless that child is open, so only opened submenus
     * appear.
     */
    private void paintChildren(final Painter painter) {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                ((Menu)this.children.elementAt(i)).paint(painter);
            }
        }
    }
    
    /**
     * Recomputes label width, item width and height, total size, visible count and origin from the
     * items, font, anchor and screenBounds. paint calls it on every frame.
     */
    public final void layout() {
        boolean scrollable = false;
        // Once touchMode is seen, the larger padding and strip height are written into this menu's
        // fields and stay there.
        if (Menu.touchMode) {
            this.paddingY = 6;
            this.padding = 6;
            this.scrollBarHeight = 20;
        }
        // The widest side label text plus 2 pixels is kept as a running maximum, and every row
        // reserves that width.
        for (int i = 0; i < this.items.size(); ++i) {
            final Object[] array = (Object[])this.items.elementAt(i);
            if (array.length > 2 && array[2] != null) {
                final int n = StringUtil.textWidth(this.font, (String)array[2]) + 2;
                this.labelWidth = Math.max(this.labelWidth, n);
            }
        }
        int n2 = 0;
        for (int j = 0; j < this.items.size(); ++j) {
            final Object[] array2 = (Object[])this.items.elementAt(j);
            // Item width is text plus padding on both sides plus labelWidth plus 8, with 16 more
            // for a submenu arrow. Example: 60-pixel text, padding 4, no label, no submenu gives
            // 60 + 8 + 0 + 8 = 76 before the prefix and icon terms below.
            int n3 = StringUtil.textWidth(this.font, (String)array2[1]) + (this.padding << 1) + this.labelWidth + 8;
            if (((int[])array2[0])[4] >= 0) {
                n3 += 16;
            }
            // With no selection yet, the first enabled item becomes selected here, so opening a
            // menu starts on a usable row.
            if (this.selectedIndex == -1 && ((int[])array2[0])[3] > 0) {
                this.selectedIndex = j;
            }
            if (!DeviceInfo.isTouchMode() && this.inputType != -125) {
                // Reserves the width of "8." for the number prefix paint adds in the same mode.
                n3 += StringUtil.textWidth(this.font, "8.");
            }
            final Image image = (Image)array2[3];
            if (image != null) {
                n3 += image.getWidth() + 8;
                // A row must fit its icon plus vertical padding, so an icon can make every row
                // taller than the font requires.
                n2 = Math.max(n2, image.getHeight() + 2 * this.paddingY);
            }
            this.itemWidth = Math.max(this.itemWidth, n3);
        }
        if (this.itemWidth > Menu.screenBounds[2]) {
            this.itemWidth = Menu.screenBounds[2];
        }
        this.itemHeight = StringUtil.fontHeight(this.font) + 2 * this.paddingY;
        this.itemHeight = Math.max(n2, this.itemHeight);
        this.width = this.itemWidth;
        this.height = this.itemHeight * this.items.size();
        // When all rows do not fit, only as many rows as fit between the two arrow strips are
        // shown. Example: screen height 320, strips 10, rows 20 gives (320 - 20) / 20 = 15 visible
        // rows and height 15 * 20 + 20 = 320.
        if (this.height > Menu.screenBounds[3]) {
            this.visibleCount = (Menu.screenBounds[3] - 2 * this.scrollBarHeight) / this.itemHeight;
            this.height = this.itemHeight * this.visibleCount + 2 * this.scrollBarHeight;
            scrollable = true;
        }
        else {
            this.visibleCount = this.items.size();
            scrollable = false;
        }
        this.scrollable = scrollable;
        // The anchor becomes the top-left (0), top-right (1), bottom-left (2) or bottom-right (3)
        // corner of the menu.
        switch (this.alignMode) {
            case 0: {
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                break;
            }
            case 1: {
                this.originX = this.anchorX - this.width;
                this.originY = this.anchorY;
                break;
            }
            case 2: {
                this.originX = this.anchorX;
                this.originY = this.anchorY - this.height;
                break;
            }
            case 3: {
                this.originX = this.anchorX - this.width;
                this.originY = this.anchorY - this.height;
                break;
            }
        }
        // Clamps the box into screenBounds, left and top first, then right and bottom. Example:
        // anchorX 200, width 80 and a 240-wide screen give originX 240 - 80 = 160.
        if (this.originX < Menu.screenBounds[0]) {
            this.originX = Menu.screenBounds[0];
        }
        if (this.originX > Menu.screenBounds[0] + Menu.screenBounds[2] - this.width) {
            this.originX = Menu.screenBounds[0] + Menu.screenBounds[2] - this.width;
        }
        if (this.originY < Menu.screenBounds[1]) {
            this.originY = Menu.screenBounds[1];
        }
        if (this.originY > Menu.screenBounds[1] + Menu.screenBounds[3] - this.height) {
            this.originY = Menu.screenBounds[1] + Menu.screenBounds[3] - this.height;
        }
    }
    
    /**
     * The origin is fixed at (0, 0); only the size changes.
     */
    public static void setScreenSize(final int screenWidth, final int screenHeight) {
        Menu.screenBounds[0] = 0;
        Menu.screenBounds[1] = 0;
        Menu.screenBounds[2] = screenWidth;
        Menu.screenBounds[3] = screenHeight;
    }
    
    /**
     * Returns false for null, for the arrow int[] arrays and for arrays without a five-slot
     * attribute array. Otherwise it reads the enabled slot.
     */
    private static boolean isEnabledItem(final Object o) {
        if (o instanceof Object[]) {
            final Object[] array = (Object[])o;
            if (array != null && array.length > 1) {
                final int[] array2 = (int[])array[0];
                if (array2 != null && array2.length > 4) {
                    return array2[3] > 0;
                }
            }
        }
        return false;
    }
    
    /**
     * True when attribute slot 4 holds a child index, that is, the item was added by addSubMenu.
     */
    public static boolean hasSubMenu(final Object o) {
        if (o instanceof Object[]) {
            final Object[] array = (Object[])o;
            if (array != null && array.length > 1) {
                final int[] array2 = (int[])array[0];
                if (array2 != null && array2.length > 4) {
                    return array2[4] >= 0;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns -1 for anything that is not an item array, including the arrow arrays hitTest can
     * return.
     */
    public static int getItemId(final Object o) {
        if (o instanceof Object[]) {
            final Object[] array = (Object[])o;
            if (array != null && array.length > 1) {
                final int[] array2 = (int[])array[0];
                if (array2 != null && array2.length > 4) {
                    return array2[0];
                }
            }
        }
        return -1;
    }
    
    /**
     * The arrow arrays are recognised by the marker value paint stores in their first slot.
     */
    private static boolean isUpArrow(final Object o) {
        if (o instanceof int[]) {
            final int[] array = (int[])o;
            if (array != null && array.length > 0) {
                return array[0] == -65530;
            }
        }
        return false;
    }
    
    private static boolean isDownArrow(final Object o) {
        if (o instanceof int[]) {
            final int[] array = (int[])o;
            if (array != null && array.length > 0) {
                return array[0] == -65531;
            }
        }
        return false;
    }
    
    /**
     * Sends a key to the active menu. It returns false without acting when that menu is not open.
     * Otherwise it consumes the key and asks AppContext to repaint. With a second argument of 2,
     * -7 closes the tree and -6 or 8 activates the selection. With 0, 1 and 6 move the selection,
     * 2 and 5 go to AppContext.handleSelect with 0 or 1, and other codes act as shortcuts.
     */
    public final boolean handleKey(final int n, final int n2) {
        final Menu activeMenu = this.getActiveMenu();
        if (activeMenu != null && activeMenu.open) {
            if (n2 == 2) {
                switch (n) {
                    case -7: {
                        // closeRoot climbs to the top menu anyway, so calling it on this menu
                        // closes the tree that holds the active submenu.
                        this.closeRoot();
                        break;
                    }
                    case -6:
                    case 8: {
                        activeMenu.activate(activeMenu.getSelectedItem());
                        break;
                    }
                }
            }
            else if (n2 == 0) {
                final Menu menu = activeMenu;
                switch (n) {
                    case 1: {
                        menu.selectPrevious();
                        break;
                    }
                    case 2: {
                        AppContext.instance().handleSelect(menu, 0);
                        break;
                    }
                    case 5: {
                        AppContext.instance().handleSelect(menu, 1);
                        break;
                    }
                    case 6: {
                        menu.selectNext();
                        break;
                    }
                    default: {
                        if (n2 == 0) {
                            // The table is rebuilt on every key from all items. It maps each
                            // item's picked character to the item's index.
                            if (DeviceInfo.isTouchMode()) {
                                // each item gets a shortcut character; the pressed key picks the matching item
                                if (menu != null && menu.items != null) {
                                    final Hashtable table = new Hashtable();
                                    final Vector items = menu.items;
                                    String s2 = "";
                                    for (int n6 = 0; n6 < items.size(); ++n6) {
                                        // StringUtil.pickChar receives the characters picked for
                                        // earlier items, and a returned space means the item gets
                                        // no shortcut.
                                        final char c = StringUtil.pickChar((String)((Object[])items.elementAt(n6))[1], s2);
                                        s2 = new StringBuffer().append(s2).append(c).toString();
                                        if (c != ' ') {
                                            table.put(new Character(c), new Integer(n6));
                                        }
                                    }
                                    // The key code is looked up as a character, so only codes
                                    // equal to a picked character match.
                                    final Integer n5 = (Integer)table.get(new Character((char)n));
                                    if (n5 != null) {
                                        this.activateItem(menu, n5.intValue());
                                    }
                                    table.clear();
                                }
                                break;
                            }
                            // The key's position in the string is the item index, so '1' picks
                            // item 0 and '0' picks item 9. With inputType -125 the string starts
                            // at '0', so '0' picks item 0. A code not in the string gives -1,
                            // which getItem turns into null and activateItem ignores.
                            if (KeyCodes.isDigitKey(n)) {
                                String s = "1234567890*#";
                                if (menu.inputType == -125) {
                                    s = "0123456789*#";
                                }
                                this.activateItem(menu, s.indexOf(n));
                            }
                        }
                        break;
                    }
                }
            }
            AppContext.instance().invalidate(128);
            return true;
        }
        return false;
    }
    
    /**
     * Acts only for an existing, enabled item. The index is selected before activating because
     * openSubMenu reads selectedIndex to find the child.
     */
    private void activateItem(final Menu menu, final int selectedIndex) {
        final Object item = menu.getItem(selectedIndex);
        if (item != null && isEnabledItem(item)) {
            menu.setSelectedIndex(selectedIndex);
            menu.activate(item);
        }
    }
    
    /**
     * Returns false when no menu is open; otherwise it consumes the event. It builds the chain
     * from the active menu up to the root and hands the event to the first menu in that chain,
     * deepest first, whose box strictly contains the point. The third argument is the phase. Phase
     * 0 focuses that menu, closes its submenus and selects an enabled item under the point. Phase
     * 1 does the same but also steps on the arrows. Phase 2 activates what was hit.
     */
    public final boolean handlePointer(final int n, final int n2, final int n3) {
        final Menu activeMenu = this.getActiveMenu();
        if (activeMenu != null && activeMenu.open) {
            final Vector vector = new Vector();
            Menu menu = activeMenu;
            while (true) {
                vector.addElement(menu);
                if (menu.parent == null) {
                    break;
                }
                menu = menu.parent;
            }
            boolean b = false;
            int n4 = 0;
            while (n4 < vector.size()) {
                final Menu menu2 = (Menu)vector.elementAt(n4);
                // The box comes from the width and height of the last layout, so it matches what
                // was painted.
                final boolean b2 = n > menu2.originX && n < menu2.originX + menu2.width && n2 > menu2.originY && n2 < menu2.originY + menu2.height;
                if (!b2) {
                    ++n4;
                    continue;
                }
                final Object hitTest = menu2.hitTest(n, n2);
                switch (n3) {
                    case 0: {
                        menu2.hideChildren();
                        menu2.setExpanded(true);
                        AppContext.instance().invalidate(112);
                        // Phase 0 does not step on the arrows, so a press on an arrow strip only
                        // focuses the menu.
                        if (!isDownArrow(hitTest) && !isUpArrow(hitTest) && isEnabledItem(hitTest)) {
                            menu2.selectMatching(hitTest);
                        }
                        break;
                    }
                    case 1: {
                        menu2.hideChildren();
                        menu2.setExpanded(true);
                        if (isDownArrow(hitTest)) {
                            menu2.selectNext();
                            break;
                        }
                        if (isUpArrow(hitTest)) {
                            menu2.selectPrevious();
                            break;
                        }
                        if (isEnabledItem(hitTest)) {
                            menu2.selectMatching(hitTest);
                        }
                        break;
                    }
                    case 2: {
                        // activate handles every kind of hit: null, an arrow, a disabled item, a
                        // submenu item or a plain item.
                        menu2.activate(hitTest);
                        break;
                    }
                }
                b = true;
                break;
            }
            // A phase-0 event outside all menus arms backPending, and a later phase-2 event
            // outside closes the whole tree. A phase-2 event outside with nothing armed does
            // nothing.
            if (!b) {
                if (n3 == 0) {
                    this.backPending = true;
                }
                if (this.backPending && n3 == 2) {
                    this.closeRoot();
                    this.backPending = false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Opens the child linked from the selected item, so selectedIndex must point at a valid item.
     * The child is placed with its left edge 2 pixels inside this menu's right edge and its top 2
     * pixels above the row's painted y. Example: originX 10, width 80 and row y 50 give showAt(88,
     * 48). Nothing opens when children is null or not larger than the stored index.
     */
    public final void openSubMenu() {
        final int n = this.selectedIndex;
        final int[] array = (int[])((Object[])this.items.elementAt(n))[0];
        final Menu element = (this.children != null && this.children.size() > array[4]) ? (Menu)this.children.elementAt(array[4]) : null;
        if (element != null) {
            final int n2 = this.originX + this.width - 2;
            int y = 0;
            if (n >= 0 && n < this.items.size()) {
                y = ((int[])((Object[])this.items.elementAt(n))[0])[2];
            }
            element.showAt(n2, y - 2);
        }
    }
    
    /**
     * Checks in order: null is ignored, arrows step the selection, disabled items are ignored,
     * submenu items open their child, and any other item goes to AppContext.openItem with this
     * menu.
     */
    private void activate(final Object o) {
        if (o == null) {
            return;
        }
        if (isUpArrow(o)) {
            this.selectPrevious();
            return;
        }
        if (isDownArrow(o)) {
            this.selectNext();
            return;
        }
        if (!isEnabledItem(o)) {
            return;
        }
        if (hasSubMenu(o)) {
            this.openSubMenu();
            return;
        }
        AppContext.instance().openItem(this, o);
    }
    
    /**
     * Sets each item's side label from DeviceChecker.labelFor with the item id. A null label means
     * paint draws no box for that row, but layout keeps any labelWidth already reached.
     */
    public static void setItemLabels(final Menu menu) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.items.size(); ++i) {
            final Object[] array = (Object[])menu.items.elementAt(i);
            array[2] = DeviceChecker.labelFor(((int[])array[0])[0]);
        }
    }
    
    /**
     * For every item, computes enabled from the menu's inputType and the item id, then writes 1 or
     * 0 into slot 3. Every item starts enabled. An inputType with no case, and any id not listed
     * in the -121 and -120 groups, stays enabled. In the group for inputTypes 0, 1, 3, 4 and -125,
     * ids not listed are decided by the default branch.
     */
    public static void updateItemStates(final Menu menu) {
        for (int i = 0; i < menu.items.size(); ++i) {
            final Object item = menu.getItem(i);
            final int itemId = getItemId(item);
            boolean enabled = true;
            switch (menu.inputType) {
                case -126: {
                    enabled = TextEntry.getInstance().isCommandEnabled(itemId);
                    break;
                }
                case -125:
                case 0:
                case 1:
                case 3:
                case 4: {
                    // These cases read the current page state and its current WebPage. data holds
                    // the bytes WebPage.sizeOfNode returns for the focused node, and case 47 tests
                    // their first byte.
                    final ItemMenu menuState = AppContext.instance().getCurrentPage();
                    final WebPage page = menuState.getCurrentItem();
                    final byte[] data = WebPage.sizeOfNode(page.currentBlock, page.nodeIndex);
                    switch (itemId) {
                        // These ids are always enabled in this group.
                        case -127:
                        case -103:
                        case 0:
                        case 1:
                        case 5:
                        case 23:
                        case 33:
                        case 38:
                        case 66:
                        case 82:
                        case 83:
                        case 84:
                        case 85:
                        case 86:
                        case 87:
                        case 98:
                        case 99:
                        case 102:
                        case 122: {
                            break;
                        }
                        case -13:
                        case -12: {
                            // Disabled on pages whose url starts with "ext:lp:".
                            if (page.url != null && page.url.startsWith("ext:lp:")) {
                                enabled = false;
                            }
                            break;
                        }
                        case 8: {
                            // Enabled only when Config.savedItems is non-empty and the page state
                            // is not active.
                            if (!(Config.savedItems.size() > 0 && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 11: {
                            if (!(!menuState.isLocked() && (page.getReferrer() != null || !menuState.hasNext()) && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 12: {
                            if (!(!menuState.isLocked() && !menuState.hasPrevious() && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 13:
                        case 64: {
                            if (!(page.url != null && !StringUtil.isLocalUrl(page.url) && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 14: {
                            if (!(!menuState.isLocked() && page != null && page.getSourceUrl() != null && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 21:
                        case 22:
                        case 24:
                        case 25: {
                            // These ids need more than one entry in AppContext.instance().screens.
                            if (AppContext.instance().screens.size() <= 1) {
                                enabled = false;
                            }
                            break;
                        }
                        case 28: {
                            final String linkText = page.getLinkText();
                            if (!(linkText != null && StringUtil.isValidUrl(linkText) && linkText.length() != 0)) {
                                enabled = false;
                            }
                            break;
                        }
                        case 36: {
                            final ItemMenu current = AppContext.instance().getCurrentPage();
                            enabled = false;
                            if (page != null && page.currentBlock != null && page.nodeIndex != -1 && !current.isActive() && page.getDocument() != null) {
                                final Vector elements = page.childRects(page.currentBlock, page.nodeIndex);
                                if (elements != null && elements.size() > 0) {
                                    final byte[] element = (byte[])((Object[])elements.elementAt(0))[0];
                                    // The && terms bind tighter than ||, so the size test alone is
                                    // enough to enable the item. That happens whenever the
                                    // element's size in the current block exceeds
                                    // AppContext.instance().maxContentSize, whatever the other
                                    // terms say.
                                    enabled = WebPage.isEditableType(element[0]) && !page.hasFlag(3) && Config.inputMode != 0 && (page.isTypeOne() || !current.isActive())
                                            || page.currentBlock.sizeAt(page.currentBlock.indexOfChild((Object)element)) > AppContext.instance().maxContentSize;
                                }
                            }
                            break;
                        }
                        case 47: {
                            // Needs a focused node whose first sizeOfNode byte is 14, a page state
                            // that is not active, no flag 14, and the node visible.
                            if (!(page != null && page.currentBlock != null && page.nodeIndex != -1 && data[0] == 14 && !menuState.isActive()
                                    && !page.hasFlag(14) && page.isVisibleAt(page.currentBlock, page.nodeIndex))) {
                                enabled = false;
                            }
                            break;
                        }
                        case 48: {
                            if (!(page.url != null && page.currentBlock != null && page.nodeIndex != -1 && !StringUtil.isLocalUrl(page.url) && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 53: {
                            if (Strings.count() < 2) {
                                enabled = false;
                            }
                            break;
                        }
                        case 56: {
                            if (!(Config.viewMode != 2 && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 57: {
                            if (!(Config.viewMode != 1 && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 58: {
                            if (!(Config.viewMode != 0 && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 61: {
                            if (Config.inputMode != 0 && page != null && page.currentBlock != null && page.nodeIndex != -1 && !menuState.isActive()
                                    && page.isVisibleAt(page.currentBlock, page.nodeIndex)) {
                                // Inside the visible-node branch, the item stays enabled only if
                                // the node's first byte is 14 and the node has a value. Otherwise
                                // it ends disabled.
                                if (!(WebPage.sizeOfNode(page.currentBlock, page.nodeIndex)[0] == 14 && page.hasValue(page.currentBlock, page.nodeIndex))) {
                                    enabled = false;
                                }
                                break;
                            }
                            enabled = false;
                            break;
                        }
                        case 63: {
                            final String url = page.url;
                            if (!(url != null && !StringUtil.isInternalUrl(url) && !menuState.isActive())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 67: {
                            // Ids 67 and 68 are enabled for every sort order except 0 and 1
                            // respectively.
                            if (Config.sortOrder == 0) {
                                enabled = false;
                            }
                            break;
                        }
                        case 68: {
                            if (Config.sortOrder == 1) {
                                enabled = false;
                            }
                            break;
                        }
                        case 75: {
                            if (Config.fontIndex == 0) {
                                enabled = false;
                            }
                            break;
                        }
                        case 89: {
                            if (!(TextSelector.getInstance().hasContent() && !menuState.isActive() && menuState.isActionAllowed(false) && !page.hasFlag(27))) {
                                enabled = false;
                            }
                            break;
                        }
                        case 91: {
                            if (menuState.isActive()) {
                                enabled = false;
                            }
                            break;
                        }
                        case 94: {
                            // The length TextSelector reports is held in freeMemory and compared
                            // with AppContext.memoryThreshold(). The item is disabled when the
                            // length is above the threshold.
                            final int freeMemory = TextSelector.getInstance().getLength();
                            AppContext.instance();
                            if (freeMemory > AppContext.memoryThreshold()) {
                                enabled = false;
                            }
                            break;
                        }
                        default: {
                            // Any other id is enabled only when the page state is not active and
                            // allows the action.
                            if (!(!menuState.isActive() && menuState.isActionAllowed(false))) {
                                enabled = false;
                            }
                            break;
                        }
                    }
                    break;
                }
                case -122:
                case -115: {
                    enabled = isActionEnabled(itemId);
                    break;
                }
                case -121: {
                    // In this group the current page's subMenu is treated as a FileBrowser, and
                    // most ids also need that browser's current page to be ready.
                    final FileBrowser fileBrowser = (FileBrowser)AppContext.instance().getCurrentPage().subMenu;
                    final WebPage currentPage = fileBrowser.controller.currentPage();
                    switch (itemId) {
                        case 0:
                        case 24:
                        case 25:
                        case 102: {
                            if (!(currentPage.isReady() && fileBrowser.canModify())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 3: {
                            if (!(currentPage.isReady() && fileBrowser.hasClipboard())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 21:
                        case 23: {
                            if (!(currentPage.isReady() && fileBrowser.canRead())) {
                                enabled = false;
                            }
                            break;
                        }
                        case 103: {
                            final WebPage current = AppContext.instance().getCurrentPage().getCurrentItem();
                            final byte[] currentBytes = (byte[])current.getCursorBytes();
                            if (currentBytes == null) {
                                enabled = false;
                            }
                            // Disabled when the cursor bytes are null or when
                            // PageNavigator.getCharsOf returns null for them.
                            if (PageNavigator.getCharsOf(current.formList, currentBytes, 2) == null) {
                                enabled = false;
                            }
                            break;
                        }
                        case 104: {
                            final String name = fileBrowser.selectedName();
                            // Needs a selected name that is a media file, an image file or has the
                            // ".uhtml" extension.
                            if (!(name != null && (DownloadPage.isMediaFile(name) || DownloadPage.isImageFile(name) || FileHandle.extension(name).equals(".uhtml")))) {
                                enabled = false;
                            }
                            break;
                        }
                        case 105:
                        case 117: {
                            final String name = fileBrowser.selectedName();
                            if (!(name != null && DownloadPage.isMediaFile(name))) {
                                enabled = false;
                            }
                            break;
                        }
                    }
                    break;
                }
                case -120: {
                    final ItemMenu menuState = AppContext.instance().getCurrentPage();
                    final WebPage currentItem = menuState.getCurrentItem();
                    BookmarkEntry bookmarkEntry = null;
                    // A selected bookmark entry with flag 2 is treated as no entry, which disables
                    // every id that requires one.
                    if (currentItem.pageView instanceof BookmarkScreen && (bookmarkEntry = ((BookmarkScreen)currentItem.pageView).selectedEntry()) != null
                            && StringUtil.hasFlag(bookmarkEntry.flags, 2)) {
                        bookmarkEntry = null;
                    }
                    switch (itemId) {
                        case -35:
                        case 11:
                        case 12:
                        case 15: {
                            if (bookmarkEntry == null) {
                                enabled = false;
                            }
                            break;
                        }
                        case 2:
                        case 13: {
                            // Ids 2 and 13 need an entry with a neighbour found by findNext in
                            // direction -1. Ids 3 and 14 do the same with direction 1.
                            if (!(bookmarkEntry != null && BookmarkScreen.findNext(bookmarkEntry, -1) != null)) {
                                enabled = false;
                            }
                            break;
                        }
                        case 3:
                        case 14: {
                            if (!(bookmarkEntry != null && BookmarkScreen.findNext(bookmarkEntry, 1) != null)) {
                                enabled = false;
                            }
                            break;
                        }
                        case 4: {
                            // Needs at least two bookmarks.
                            if (BookmarkScreen.bookmarks.size() < 2) {
                                enabled = false;
                            }
                            break;
                        }
                        case 6: {
                            if (!(bookmarkEntry != null && !StringUtil.hasFlag(bookmarkEntry.flags, 1))) {
                                enabled = false;
                            }
                            break;
                        }
                        case 7: {
                            if (!(!menuState.isLocked() && !menuState.hasPrevious())) {
                                enabled = false;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    enabled = isCommandEnabled(itemId);
                    break;
                }
            }
            // Writes the flag back only into a well-formed item array, the same shape
            // isEnabledItem checks before reading it.
            if (item instanceof Object[]) {
                final Object[] array = (Object[])item;
                if (array != null && array.length > 1) {
                    final int[] array2 = (int[])array[0];
                    if (array2 != null && array2.length > 4) {
                        array2[3] = enabled ? 1 : 0;
                    }
                }
            }
        }
    }
    
    /**
     * Enables items for inputType 5 from the current WebPage. Id 61 needs forms and an inactive
     * page state, and ids not listed are enabled.
     */
    private static boolean isCommandEnabled(final int n) {
        final ItemMenu menuState = AppContext.instance().getCurrentPage();
        final WebPage currentItem = menuState.getCurrentItem();
        switch (n) {
            case 61: {
                return !menuState.isActive() && currentItem.forms.size() > 0;
            }
            case 111:
            case 112:
            case 113:
            case 114:
            case 115: {
                // a gateway page, or an image page (flag 3) that names its image: setZoom asks the gateway for it
                return currentItem.forms.size() > 0 && (currentItem.isTypeOne() || currentItem.hasFlag(3));
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Enables items for the download list from the selected task. Here state holds the task's
     * status field and status its kind field. With no task selected they stay -2 and 0, which fail
     * the state == 2 test and every kind == 1 test. So case 34 returns false before it reads
     * selectedItem.saveName.
     */
    private static boolean isActionEnabled(final int n) {
        final ItemMenu menuState = AppContext.instance().getCurrentPage();
        final DownloadPage instance = DownloadPage.instance;
        final Track selectedItem = instance.selectedTask();
        byte state = -2;
        byte status = 0;
        if (selectedItem != null) {
            state = selectedItem.status;
            status = selectedItem.kind;
        }
        switch (n) {
            case -99:
            case 4: {
                return selectedItem != null && status == 1 && state == 4 && DownloadPage.isSynced();
            }
            case 1:
            case 3:
            case 19: {
                return selectedItem != null;
            }
            case 5:
            case 6: {
                return selectedItem != null && status == 1 && state == 4 && selectedItem.progress != 0 && DownloadPage.isSynced();
            }
            case 10: {
                return selectedItem != null && state != 1 && state != 3;
            }
            case 11: {
                return selectedItem != null && state != -1 && state != 0;
            }
            case 13: {
                if (selectedItem != null) {
                    // With a task selected, kind 1 tasks need a state of 4 to 8 and
                    // DownloadPage.isSynced(). Tasks of any other kind are always enabled here.
                    if (status == 1 && (state != 6 && state != 5 && state != 7 && state != 4 && state != 8 || !DownloadPage.isSynced())) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            case 14: {
                return DownloadPage.hasTaskOfType(DownloadPage.mode);
            }
            case 17:
            case 18: {
                return DownloadPage.hasTaskOfType(1);
            }
            case 32:
            case 33: {
                return selectedItem != null && state != -1 && state != 0;
            }
            case 34: {
                // a phone that opens files (DownloadPage.openFile hands them to its launcher) opens any
                return state == 2 && (DownloadPage.instance.isUctTask((Track)null) || DownloadPage.isMediaFile(selectedItem.saveName) || DeviceInfo.hasKeyboard() || DeviceInfo.canLaunch());
            }
            case 63: {
                boolean b = true;
                // Id 63 needs SidebarParamStore.downloadSafeFlag to be 1 and
                // AppContext.isSupported to accept the selected task's url, or null when no task
                // is selected.
                if (SidebarParamStore.downloadSafeFlag != 1) {
                    b = false;
                }
                if (!AppContext.isSupported(DownloadPage.instance.selectedTask() == null ? null : DownloadPage.instance.selectedTask().url)) {
                    b = false;
                }
                return b;
            }
            case 64: {
                return !menuState.isLocked() && !menuState.hasPrevious();
            }
            case 65:
            case 68: {
                return selectedItem != null;
            }
            case 106: {
                return instance.isPlayableSelected();
            }
            default: {
                return true;
            }
        }
    }
    
    static {
        // Every bound stays zero until setScreenSize runs, and layout caps and clamps to these
        // values.
        Menu.screenBounds = new int[4];
        Menu.touchMode = false;
    }
}
