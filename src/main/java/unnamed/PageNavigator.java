/*
 * Moves focus and a free cursor over one WebPage's LayoutNode tree, scrolls its view and frame,
 * and acts on the focused element according to its leading type byte. Searches walk the tree in
 * document order with a type bitmask through findElement and searchTree, using one-slot node and
 * index arrays as a shared cursor. Activating form elements reads and writes two-slot value
 * entries in page.formList, gathers names and values from the groups in page.docFragments, and
 * packs them into 14-slot request arrays that followLink sends. A static record table keyed by URL
 * and field-name hashes holds saved logins, checked before a one-password form is sent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Keeps almost no state of its own: focus, cursor, scroll offsets, form values and resource tables
 * all live on the WebPage given to the constructor, so each call here reads and changes page
 * fields.
 */
public final class PageNavigator {
    private WebPage page = null;
    public Command2 leftCommand = null;
    public Command2 rightCommand = null;

    // Saved form records: chars 0-1 hold the URL hash, chars 2-3 the field-name hash, the rest the text
    private static Vector recordTable = new Vector(20);
    // URL hashes for which saving credentials is never offered
    public static int[] sizeTable = new int[10];

    public int pendingMode = 0;
    /**
     * Result codes of the saved-record lookup in followLink, which starts from 0 when no record is
     * found: MATCH_EXACT when the stored password text equals the form's, MATCH_PARTIAL when it
     * matches only after skipping records of other user names, and MATCH_MISMATCH when the stored
     * text differs.
     */
    private static byte MATCH_EXACT = 1;
    private static byte MATCH_PARTIAL = 2;
    private static byte MATCH_MISMATCH = 3;

    /**
     * Created on the first putKey call. Keys are element byte arrays, which as Hashtable keys
     * compare by identity because arrays keep Object's equals and hashCode. Each value is a
     * colon-separated string: showRecords reads its first two parts as URL hash and field-name
     * hash, and fillCredentials reads its third as a docFragments index. editText only tests
     * whether the element has an entry.
     */
    private Hashtable pageKeys = null;

    public PageNavigator(WebPage pg) {
        page = pg;
    }

    /**
     * Looks the name up in page.forms and fills that slot's data only if the slot has none yet. A
     * name that is not registered gives -1, which setResource rejects, so nothing is added and
     * false comes back.
     */
    public final boolean addResource(byte[] key, byte[] row) {
        return setResource(findResource(key), row);
    }

    /**
     * page.tables runs parallel to page.forms. Each entry is null for no data, an Integer index
     * into page.links, or a short[] frame list written by setAnimation. Only a null entry is
     * filled: the row is appended to page.links and the slot takes its index. A second call for
     * the same slot therefore returns false and keeps the first data.
     */
    public final boolean setResource(int tableId, byte[] row) {
        if (page.tables == null || tableId < 0 || tableId >= page.tables.size() || row == null) {
            return false;
        }

        boolean added = false;
        if (page.tables.elementAt(tableId) == null) {
            page.links.addElement(row);
            // The index is taken right after addElement, so it is the position of the row just
            // appended; with 4 links already present, the row lands at 4 and the slot stores
            // Integer 4.
            page.tables.setElementAt(new Integer(page.links.size() - 1), tableId);
            added = true;
        }

        return added;
    }

    /**
     * Reads a frame list from data: a short count, then for each frame an int length, the frame
     * bytes read through StringUtil.readBlock with 8192 as its third argument, and a short stored
     * beside the frame. The slot's entry becomes the short[], and a {tableId, 0} pair is added to
     * page.tableCursors, which getResourceData consults through page.tableCursor.
     */
    public final void setAnimation(int tableId, byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            short rowCount = dis.readShort();

            // pairs of (resource index, frame duration)
            short[] rowIds = new short[rowCount << 1];
            for (int i = 0; i < rowCount; i++) {
                byte[] cellBytes = StringUtil.readBlock(dis, dis.readInt(), 8192);
                // Frame bytes go into the link list of the page reached through page.nodeStore,
                // and the stored indices point into that list. getImageAt also reads through
                // page.nodeStore, so both sides use the same list.
                PageNavigator store = page.nodeStore;
                store.page.links.addElement(cellBytes);
                rowIds[i << 1] = (short) (store.page.links.size() - 1);
                rowIds[(i << 1) + 1] = dis.readShort();
            }

            // setElementAt needs tableId inside page.tables; otherwise it throws
            // ArrayIndexOutOfBoundsException, a runtime exception that sneakyThrow passes on
            // unchanged.
            page.tables.setElementAt(rowIds, tableId);
            page.tableCursors.addElement(new int[] {
                    tableId, 0
            });
        } catch (Throwable thrown) {
            // sneakyThrow throws runtime exceptions and errors itself. Only a checked exception,
            // such as an IOException from a truncated stream, comes back wrapped in a new
            // RuntimeException for this throw statement.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replaces the name at formId in page.forms while the slot's data in page.tables stays, so the
     * new name maps to the old data. A null list or an out-of-range id makes the call do nothing.
     */
    public final void replaceKey(int formId, byte[] controlData) {
        if (page.forms == null || formId < 0 || formId >= page.forms.size()) {
            return;
        }

        page.forms.setElementAt(controlData, formId);
    }

    /**
     * Returns the existing index when the name is already registered, ignoring value in that case.
     * Otherwise it appends the name and a parallel page.tables entry: an Integer link index when
     * value is given, or null so a later setResource can fill it. With 3 names registered, a new
     * name gets index 3. A null or empty name gives -1 without touching the lists.
     */
    public final int registerResource(byte[] name, byte[] value) {
        if (name == null || name.length == 0) {
            return -1;
        }
        int formId = findResource(name);
        if (formId == -1) {
            page.forms.addElement(name);
            formId = page.forms.size() - 1;
            if (value != null) {
                page.links.addElement(value);
                page.tables.addElement(new Integer(page.links.size() - 1));
            } else {
                page.tables.addElement(null);
            }
        }

        return formId;
    }

    /**
     * Scans page.forms in order, comparing contents with StringUtil.equalBytes. The first equal
     * name wins, so a duplicate stored later through replaceKey is never reached. A null or empty
     * key returns -1 before the scan.
     */
    private int findResource(byte[] key) {
        if (key == null || key.length == 0) {
            return -1;
        }

        int id = -1;
        for (int i = 0, size = page.forms.size(); i < size; i++) {
            byte[] item = (byte[]) page.forms.elementAt(i);
            if (StringUtil.equalBytes(key, item)) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Converts the name with StringUtil.toBytes, finds its slot and decodes the slot's current
     * bytes. An unknown name yields -1, which getResourceData answers with null, so the result is
     * null too.
     */
    public final Image getImage(String icon) {
        return getImageAt(findResource(StringUtil.toBytes(icon)));
    }

    public final Image getImageAt(int formId) {
        byte[] fd;
        // The bytes come from page.nodeStore's getResourceData, so an animated slot returns the
        // frame its cursor currently selects.
        if ((fd = page.nodeStore.getResourceData(formId)) == null) {
            return null;
        }
        return StringUtil.createImage(fd, fd.length);
    }

    /**
     * Resolves a slot to bytes in page.links. An Integer entry is the link index itself, while a
     * short[] frame list yields the link of the frame chosen by page.tableCursor(tableId). An
     * out-of-range id or an empty slot gives null.
     */
    public final byte[] getResourceData(int tableId) {
        if (tableId < 0 || tableId >= page.tables.size()) {
            return null;
        }
        Object value = page.tables.elementAt(tableId);
        if (value == null) {
            return null;
        }
        int linkIndex = 0;
        if (value instanceof Integer) {
            linkIndex = ((Integer) value).intValue();
        } else if (value instanceof short[]) {
            int idx = page.tableCursor(tableId);
            short[] linkIndices = (short[]) value;
            // % binds tighter than <<, so the expression is (idx % length) << 1, which lands on an
            // even slot holding a link index. Frames {7, 100, 8, 100} with cursor 1 give (1 % 4)
            // << 1 = 2, which is link 8.
            linkIndex = linkIndices[idx % linkIndices.length << 1];
        }
        return (byte[]) page.links.elementAt(linkIndex);
    }

    /**
     * Searches on from the element at returnNode[0]/returnIndex[0] for the next one whose type bit
     * is set in bundleMask, and moves the cursor arrays onto it. node limits the upward climb only
     * when the cursor already sits in node itself, as searchTree shows.
     */
    public final byte[] findNext(LayoutNode node, long bundleMask, LayoutNode[] returnNode, int[] returnIndex) {
        return findElement(node, bundleMask, null, returnNode, returnIndex, 1);
    }

    /** The element before the one at returnNode[0]/returnIndex[0], in document order; the cursor moves onto it. */
    public final byte[] findPrevious(LayoutNode[] returnNode, int[] returnIndex) {
        return findElement(page.rootNode, -1L, null, returnNode, returnIndex, -1);
    }

    /** The element after the one at returnNode[0]/returnIndex[0], in document order; the cursor moves onto it. */
    public final byte[] findNext(LayoutNode[] returnNode, int[] returnIndex) {
        return findElement(page.rootNode, -1L, null, returnNode, returnIndex, 1);
    }

    /**
     * Starts the search next to the cursor. With returnIndex[0] at -1 and dir -1 it begins at the
     * block's last child; otherwise it begins at returnIndex[0] + dir, so -1 going forward begins
     * at child 0. offset, when given, is a rectangle {x, y, width, height} that each candidate
     * must hit; the walk adjusts it and restores it before returning. Null cursor arrays or an
     * empty returnNode slot give null.
     */
    public final byte[] findElement(LayoutNode node, long bundleMask, int[] offset, LayoutNode[] returnNode, int[] returnIndex,
            int dir) {
        if (returnNode != null && returnNode[0] != null && returnIndex != null) {
            return searchTree(returnNode[0],
                    returnIndex[0] == -1 && dir == -1 ? returnNode[0].childCount - 1 : returnIndex[0] + dir,
                    bundleMask, offset, node, null, returnNode, returnIndex, dir);
        }
        return null;
    }

    /**
     * Walks in document order. It scans the children of node from index in direction dir, and
     * descends into child blocks through a recursive call whose scope is that child. When a block
     * is used up, it climbs to the parent and continues beside the block. Only the start block can
     * stop the climb, by being scope itself. After one climb scope becomes page.rootNode, so the
     * walk runs on to the document's start or end. A child equal to skip is passed over, and a
     * match writes returnNode and returnIndex.
     */
    private byte[] searchTree(LayoutNode node, int index, long bundleMask, int[] offset, LayoutNode scope, LayoutNode skip,
            LayoutNode[] returnNode, int[] returnIndex, int dir) {
        while (true) {
            boolean forward = dir == 1;
            int[] parentOffset = null;
            byte[] outBundle = null;

            // make the search rectangle relative to this block
            if (offset != null && node != page.rootNode) {
                if (scope == page.rootNode) {
                    parentOffset = WebPage.relativeOffset(scope, node);
                } else {
                    parentOffset = new int[2];
                    parentOffset[0] = LayoutNode.getParentXPosition(node);
                    parentOffset[1] = LayoutNode.getParentYPosition(node);
                }
                offset[0] -= parentOffset[0];
                offset[1] -= parentOffset[1];
            }

            // The bounds hold in both directions, so a start index of childCount or -1 skips the
            // scan and goes straight to the climb.
            while (index <= node.childCount - 1 && index >= 0) {
                if (node.children[index] != skip && (offset == null
                        || page.hitsRect(node, index, offset[0], offset[1], offset[2], offset[3], 1))) {
                    // The first byte of the data sizeOfNode returns is the element type, which is
                    // tested against the mask.
                    outBundle = WebPage.sizeOfNode(node, index);
                    // Shift binds tighter than &, so this is (1L << type) & bundleMask. Java takes
                    // a long shift distance modulo 64, so type 7 tests bit 7, and -1L, with every
                    // bit set, accepts every type.
                    if ((1L << outBundle[0] & bundleMask) != 0L) {
                        returnNode[0] = node;
                        returnIndex[0] = index;
                        break;
                    }
                    // A child block that does not match is searched from its first child going
                    // forward or from its last going back. A block of type 25 is entered only when
                    // LayoutNode.isHidden is false for its data; otherwise its children are passed
                    // over.
                    if (node.children[index] instanceof LayoutNode && (outBundle[0] != 25 || !LayoutNode.isHidden(outBundle))
                            && (outBundle = searchTree((LayoutNode) node.children[index],
                                    dir == 1 ? 0 : ((LayoutNode) node.children[index]).childCount - 1, bundleMask, offset,
                                    (LayoutNode) node.children[index], skip, returnNode, returnIndex, dir)) != null) {
                        break;
                    }
                    // Clears the data of a child that neither matched nor held a match, so the
                    // check after the scan does not report it.
                    outBundle = null;
                }
                if (forward) {
                    index++;
                } else {
                    index--;
                }
            }

            // Puts the rectangle back into the caller's coordinates on every exit, including after
            // a match, so a caller reusing the array sees it unchanged.
            if (offset != null && node != page.rootNode) {
                offset[0] += parentOffset[0];
                offset[1] += parentOffset[1];
            }

            if (outBundle != null) {
                return outBundle;
            }
            // The climb resumes at this block's neighbour in its parent. A block at parent index 2
            // resumes at 3 going forward or at 1 going back. The search ends with null at scope or
            // at a block without a parent.
            if (node != scope && node.parent != null) {
                int next = node.parent.indexOfChild((Object) node) + (dir == 1 ? 1 : -1);
                LayoutNode parent = node.parent;
                scope = page.rootNode;
                index = next;
                node = parent;
                continue;
            }
            return null;
        }
    }

    /**
     * Scrolls by whole views less one line height of overlap. A viewHeight of 300 with a line
     * height of 20 moves 280 pixels per page, so the last line of one view is still seen at the
     * top of the next.
     */
    public final boolean scrollPage(int pagesX, int pagesY) {
        int overlap = StringUtil.lineHeight(page.encoding);
        return scrollWithFrame(pagesX * (page.viewWidth - overlap), pagesY * (page.viewHeight - overlap), false);
    }

    /**
     * Switches a page taller than its view between its two ends. Shift binds looser than
     * subtraction, so the test is offsetY >= (layoutHeight - viewHeight) / 2. With layoutHeight
     * 1000 and viewHeight 200, an offsetY of 400 or more scrolls to the top, and anything less
     * scrolls to the bottom.
     */
    public final void toggleScrollEnd() {
        if (page.layoutHeight <= page.viewHeight) {
            return;
        }
        if (page.offsetY >= page.layoutHeight - page.viewHeight >> 1) {
            page.scrollBy(0, 0 - page.scrollY);
            return;
        }
        page.scrollBy(0, page.layoutHeight - page.viewHeight - page.scrollY);
    }

    /**
     * Turns an absolute target into a relative step, and pans the frame only when the page has
     * one.
     */
    public final boolean scrollTo(int dX, int dY) {
        return scrollWithFrame(dX - page.scrollX, dY - page.scrollY, page.hasFrame());
    }

    private boolean scrollBy(int dX, int dY) {
        return scrollWithFrame(dX, dY, false);
    }

    /**
     * Always treats the step as global, so scroll may call AppContext's revealNext or
     * revealPrevious.
     */
    private boolean scrollWithFrame(int dX, int dY, boolean iframePanning) {
        return scroll(dX, dY, iframePanning, true);
    }

    /**
     * Applies a scroll step, clamping each axis to [0, layout size - view size]. The lower bound
     * is tested last, so a layout narrower than the view pins that axis at 0. Returns whether the
     * view moved. With iframePanning it returns whether the frame target moved, which is false
     * when the page has no frame.
     */
    public final boolean scroll(int dX, int dY, boolean iframePanning, boolean globalScroll) {
        boolean moved = false;
        short pX = page.scrollX;
        int pY = page.scrollY;
        page.scrollX += dX;

        // With layoutWidth 480 and viewWidth 240, a scrollX of 200 stepped by 100 clamps to 240,
        // and a step of -300 clamps to 0.
        short merX = (short) page.viewWidth;
        short px;
        if (page.scrollX > (px = (short) (page.layoutWidth - merX)))
            page.scrollX = px;
        if (page.scrollX < 0)
            page.scrollX = 0;
        int old = page.scrollY;
        page.scrollY += dY;
        short merY = page.viewHeight;
        int py;
        if (page.scrollY > (py = page.layoutHeight - merY))
            page.scrollY = py;
        if (page.scrollY < 0)
            page.scrollY = 0;

        if (iframePanning) {
            // The clamped change, not dY, drives the frame. Its size is applied upward when the
            // view top is at or above scrollOffset, and downward when the view bottom passes
            // scrollOffset plus the frame height. Between the two, the frame target stays.
            int deltaY = page.scrollY - old;

            if (page.hasFrame()) {
                int pageHeight = page.frameHeight(page.viewHeight);
                int addr = page.scrollY + page.viewHeight;
                int distance = Math.abs(deltaY), deltaIfr = 0;
                if (page.scrollY <= page.scrollOffset) {
                    deltaIfr = 0 - distance;
                } else if (addr > page.scrollOffset + pageHeight) {
                    deltaIfr = distance;
                }

                moved = scrollFrame(deltaIfr);
            }
        } else {
            moved = pX != page.scrollX || pY != page.scrollY;
        }

        // Runs only in AppContext.activeMode 0, when AppContext is not busy, and for global steps.
        // A downward step that moved calls revealNext and adds its result to scrollY without
        // clamping. An upward step at the top calls revealPrevious.
        if (AppContext.activeMode == 0 && !AppContext.isBusy() && globalScroll) {
            if (moved && dY > 0) {
                int i = AppContext.getInstance().revealNext();
                page.scrollY += i;
            } else if (page.scrollY == 0 && dY < 0) {
                AppContext.getInstance().revealPrevious();
            }
        }

        return moved;
    }

    /**
     * Moves focus one element in direction dir, where 1 goes down the page and -1 up. It starts
     * from the current focus or from the first match, and falls back to the first match inside the
     * view when that start is off screen. It then steps element by element; mode 1 follows a
     * column and picks the element nearest the old left edge in the next row. Focus is set only
     * when the target is in view; otherwise the view scrolls toward it or by a quarter page.
     * flags[0] is read and rewritten for the up-from-top case.
     */
    public final int moveFocus(int dir, int mode, int[] flags) {
        LayoutNode[] nodeArray = new LayoutNode[1];
        int[] idxArray = new int[1];
        boolean justWrapped = false;
        boolean wrapped = false;
        int step = 0;
        byte[] n;
        if (page.currentBlock != null && page.nodeIndex != -1) {
            nodeArray[0] = page.currentBlock;
            idxArray[0] = page.nodeIndex;
            n = WebPage.sizeOfNode(nodeArray[0], idxArray[0]);
        } else {
            nodeArray[0] = page.rootNode;
            idxArray[0] = -1;
            // With no focus, the search starts before the root's first child, or after its last
            // when going up. step 1 marks that the starting element came from a search rather than
            // from the focus.
            n = findElement(page.rootNode, -2312743543367376144L, null, nodeArray, idxArray, dir);
            step = 1;
        }
        int target = 0;
        if (n != null) {
            Vector d = page.childRects(nodeArray[0], idxArray[0]);
            if (d.size() > 0) {
                // target is the start element's first rectangle height, capped at one line height,
                // minus 1. The visibility test below ignores that many pixels at the edge the move
                // leaves, so an element showing only a sliver there counts as hidden. A 50-pixel
                // element with a 20-pixel line height gives 19.
                target = Math.min(((int[]) ((Object[]) d.elementAt(0))[1])[3], StringUtil.lineHeight(page.encoding)) - 1;
            }
            d.removeAllElements();
        }
        boolean hidden = !page.hitsRect(nodeArray[0], idxArray[0], page.offsetX,
                page.offsetY + (dir == 1 ? target : 0), page.viewWidth, page.viewHeight - target, 0);

        // When the start is missing or hidden, the walk restarts. first stays true when the start
        // element lies beyond the edge the move leaves: above the view going down, or below it
        // going up. Only then does the search go on from that element instead of from the root.
        if (n == null || hidden) {
            step = 2;
            boolean first = false;
            Vector d;
            int[] coordsArray;
            if (n != null && (d = page.childRects(nodeArray[0], idxArray[0])).size() > 0
                    && ((coordsArray = (int[]) ((Object[]) d.elementAt(0))[1])[1] <= page.offsetY && dir == 1
                    || dir == -1 && coordsArray[1] + coordsArray[3] >= page.offsetY + page.viewHeight)) {
                first = true;
            }
            if (!first) {
                nodeArray[0] = page.rootNode;
                idxArray[0] = -1;
            }
            // Looks for the first match, in document order, that touches the view and passes the
            // stricter visibility test with the line-height margin. n ends null when the view
            // holds none.
            while ((n = findElement(page.rootNode, -2312743543367376144L, new int[] {
                    page.offsetX, page.offsetY, page.viewWidth, page.viewHeight
            }, nodeArray, idxArray, dir)) != null) {
                int dis = Math.min(((int[]) ((Object[]) page.childRects(nodeArray[0], idxArray[0]).elementAt(0))[1])[3],
                        StringUtil.lineHeight(page.encoding));
                if (page.hitsRect(nodeArray[0], idxArray[0], page.offsetX, page.offsetY + (dir == 1 ? dis : 0),
                        page.viewWidth, page.viewHeight - dis, 0)) {
                    break;
                }
            }
        } else {
            // Makes step 1 when the visible start is the focus and 2 when it came from the search.
            // The loop accepts an element only when step exceeds 1, so the focused element is
            // never chosen again, while a freshly found first element can be taken at once.
            step++;
        }

        int savedEdgeY = 0;
        int savedEdgeX = 0;
        // Column mode remembers the edge of the current element that faces the move (its bottom
        // going down, its top going up) and its left x; candidates are measured against these.
        if (mode == 1 && n != null) {
            Vector links = page.childRects(nodeArray[0], idxArray[0]);
            if (links.size() > 0) {
                int[] coordsArray = (int[]) ((Object[]) links.elementAt(0))[1];
                savedEdgeY = coordsArray[1] + (dir == 1 ? coordsArray[3] : 0);
                savedEdgeX = coordsArray[0];
            }
            links.removeAllElements();
        }
        int bestIndex = -1;
        LayoutNode bestNode = null;
        int bestY = -1;
        int bestDist = -1;
        // Walks on one element per pass. An element that passes WebPage.isEmptyTag and has
        // rectangles ends the walk in mode 0 or right after a wrap. In mode 1 it must lie beyond
        // the saved edge, and it is judged by its horizontal distance from the saved left x.
        while (true) {
            if (n != null) {
                Vector links;
                if (step > 1 && WebPage.isEmptyTag(n[0]) && (links = page.childRects(nodeArray[0], idxArray[0])).size() > 0) {
                    if (mode == 0 || justWrapped || links.size() <= 0) {
                        break;
                    }
                    int[] vcoordsArray = (int[]) ((Object[]) links.elementAt(0))[1];
                    int newPointX = vcoordsArray[0];
                    int newPointY = dir == 1 ? vcoordsArray[1] : vcoordsArray[1] + vcoordsArray[3];
                    if (newPointY >= savedEdgeY && dir == 1 || newPointY <= savedEdgeY && dir == -1) {
                        int distX = Math.abs(newPointX - savedEdgeX);
                        // A candidate within 4 pixels of the saved left edge counts as the same
                        // column and is taken at once.
                        if (distX < 5) {
                            break;
                        }
                        // once past the nearest row, fall back to the best candidate seen
                        if (newPointY != bestY && bestY != -1 || distX >= bestDist && bestDist != -1) {
                            idxArray[0] = bestIndex;
                            nodeArray[0] = bestNode;
                            n = (byte[]) nodeArray[0].children[idxArray[0]];
                            break;
                        }
                        // Records the nearest candidate of the first row reached. A later
                        // candidate on a row with another y, or one not nearer, ends the walk with
                        // the recorded best. With saved x 10, candidates at x 60 and then x 30 on
                        // one row keep 30, and a candidate on the next row then returns it.
                        bestDist = distX;
                        bestY = newPointY;
                        bestIndex = idxArray[0];
                        bestNode = nodeArray[0];
                    }
                }
                // Moving the cursor into a child block at -1 makes the next search look at that
                // block's children first, since a matched block may itself hold matching elements.
                if (nodeArray[0].children[idxArray[0]] instanceof LayoutNode) {
                    nodeArray[0] = (LayoutNode) nodeArray[0].children[idxArray[0]];
                    idxArray[0] = -1;
                }
                n = findElement(page.rootNode, -2312743543367376144L, null, nodeArray, idxArray, dir);
                step++;
                justWrapped = false;
                // a list wraps round, but UP from its top goes to what takes it above (flag 1: the dock's strip, the header)
                if ((page.offsetY == 0 && dir == -1 || page.offsetY + page.viewHeight >= page.layoutHeight && dir == 1)
                        && n == null && page.wrapsAround() && !(dir == -1 && StringUtil.hasFlag(flags[0], 1))) {
                    // The wrap scrolls to the opposite end of the page before restarting from the
                    // root, so the next element is searched at that end.
                    scrollWithFrame(0, dir == -1 ? page.layoutHeight - page.viewHeight - page.scrollY : -page.scrollY,
                            false);
                    nodeArray[0] = page.rootNode;
                    idxArray[0] = -1;
                    n = findElement(page.rootNode, -2312743543367376144L, null, nodeArray, idxArray, dir);
                    justWrapped = true;
                    wrapped = true;
                }
                continue;
            }
            // When the walk runs out in column mode, the best candidate is used; if none was seen,
            // index and node are -1 and null.
            if (mode == 1) {
                idxArray[0] = bestIndex;
                nodeArray[0] = bestNode;
                n = WebPage.sizeOfNode(nodeArray[0], idxArray[0]);
            }
            break;
        }
        // After a wrap, the found element is focused without a visibility check, because the view
        // has already jumped to its end of the page.
        if (wrapped) {
            page.currentBlock = nodeArray[0];
            page.nodeIndex = idxArray[0];
            return 112;
        }
        int rc;
        if (n != null) {
            int[] c = (int[]) ((Object[]) page.childRects(nodeArray[0], idxArray[0]).elementAt(0))[1];
            // Here the ignored strip lies on the side the move approaches (the bottom going down,
            // the top going up), so an element only just entering the view is not yet focused.
            target = Math.min(c[3], StringUtil.lineHeight(page.encoding)) - 1;
            boolean contains = page.hitsRect(nodeArray[0], idxArray[0], page.offsetX,
                    page.offsetY + (dir == -1 ? target : 0), page.viewWidth, page.viewHeight - target, 0);
            if (contains) {
                page.currentBlock = nodeArray[0];
                page.nodeIndex = idxArray[0];
                byte[] o = WebPage.sizeOfNode(page.lastBlock, page.lastIndex);
                // 258 replaces 256 when either the new element or the one at
                // page.lastBlock/lastIndex has type 54.
                rc = n[0] != 54 && (o == null || o[0] != 54) ? 256 : 258;
            } else {
                // An element beyond the edge the move leaves is brought in with focusElement:
                // aligned to the top going down, centred going up. Otherwise the view scrolls a
                // quarter page toward it, which is 80 pixels for a 320-pixel view.
                if (dir == -1 && c[1] + c[3] >= page.offsetY + page.viewHeight || dir == 1 && c[1] < page.offsetY) {
                    focusElement(nodeArray[0], idxArray[0], dir == -1 ? 2 : 1);
                } else {
                    scrollWithFrame(0, (page.viewHeight >> 2) * dir, false);
                }
                rc = 112;
            }
            flags[0] = 0;
        } else {
            // With nothing left to focus, the view scrolls a quarter page. An upward move that
            // cannot scroll while flags[0] has flag 1 drops focus, adds flag 6, removes flag 1 and
            // returns 256.
            if (!scrollWithFrame(0, (page.viewHeight >> 2) * dir, false) && StringUtil.hasFlag(flags[0], 1) && dir == -1) {
                page.currentBlock = null;
                page.nodeIndex = -1;
                flags[0] = StringUtil.addFlag(flags[0], 6);
                flags[0] = StringUtil.removeFlag(flags[0], 1);
                rc = 256;
            } else {
                flags[0] = 0;
                rc = 112;
            }
        }
        // WebPage.focusMask adds bits to the result for the element landed on, and any such bits
        // also bump page.revision.
        int p = WebPage.focusMask(n);
        if (p != -1) {
            rc |= p;
            page.revision++;
        }
        return rc;
    }

    /**
     * Acts on the focused element when its position is valid and page.isVisibleAt confirms it,
     * dispatching on its type byte. The element's data is the child itself when that is a byte
     * array, or the data of a child block. Returns 0 when nothing happened or the element is
     * blocked, and otherwise a code chosen per type.
     */
    public final int activate() {
        LayoutNode n = page.currentBlock;
        int i = page.nodeIndex;
        if (n != null && i >= 0 && i < n.childCount && page.isVisibleAt(n, i)) {
            if (n == null || i == -1) {
                return 0;
            }
            byte[] o;
            Object placeholder = n.children[i];
            if (placeholder instanceof byte[]) {
                o = (byte[]) placeholder;
            } else {
                o = ((LayoutNode) n.children[i]).data;
            }

            switch (o[0]) {
                case 4: {
                    byte[] attributes = o;
                    // Flag 1 of field 22 is the flag that makes editText open a field uneditable
                    // and makes collectWithNodes leave the field out in modes 1 and 2; here it
                    // makes activation do nothing.
                    if (StringUtil.hasFlag(LayoutNode.getField(attributes, 22), 1)) {
                        return 0;
                    }
                    // Field 24 is the element's entry in page.formList, which holds the default
                    // value in slot 0 and an edit in slot 1.
                    short nodeId = (short) LayoutNode.getField(attributes, 24);
                    // copyValue hands back the stored edit array itself, or a fresh copy of the
                    // default, so flipping value[0] never changes the default. storeValue then
                    // drops the edit again when the new text equals the default.
                    char[] value = copyValue(page.formList, nodeId);
                    value[0] = value[0] == '1' ? '0' : '1';
                    storeValue(nodeId, value, 1);
                    autoSubmit(attributes);
                    page.revision++;
                    return 256;
                }
                case 5: {
                    byte[] attributes = o;
                    if (StringUtil.hasFlag(LayoutNode.getField(attributes, 22), 1)) {
                        return 0;
                    }
                    short nodeId = (short) LayoutNode.getField(attributes, 24);
                    char[] value = copyValue(page.formList, nodeId);
                    // A selected member of the group cannot be cleared by activating it again, so
                    // the call returns 0 with nothing changed.
                    if (value[0] == '1') {
                        return 0;
                    }
                    value[0] = value[0] == '1' ? '0' : '1';
                    storeValue(nodeId, value, 1);

                    // clear the other radio buttons of the same group
                    String name1 = readName(attributes, 0);
                    Vector vc = getForm(attributes);
                    int k = vc.size();
                    // Index 0 of a form group holds the header, so members start at 1. Every other
                    // type-5 element with the same name gets '0' stored, which storeValue turns
                    // into no edit when '0' is its default.
                    for (int j = 1; j < k; j++) {
                        byte[] o2 = (byte[]) vc.elementAt(j);
                        if (o2[0] == 5 && o2 != attributes && name1.equals(readName(o2, 0))) {
                            storeValue((short) LayoutNode.getField(o2, 24), new char[] {
                                    '0'
                            }, 1);
                        }
                    }
                    autoSubmit(attributes);
                    page.revision++;
                    return 112;
                }
                case 6: {
                    byte[] attributes = o;
                    // Acts only when the element is not blocked and autoSubmit has not already
                    // followed its link. Image attribute 1 selects the action and attribute 0
                    // holds option flags, of which flag 1 disables it.
                    if (!StringUtil.hasFlag(LayoutNode.getField(attributes, 22), 1) && !autoSubmit(attributes)) {
                        int linkType = LayoutNode.getIntAttr(attributes, WebPage.imageAttrs, 1);
                        int options;
                        if (StringUtil.hasFlag(options = LayoutNode.getIntAttr(attributes, WebPage.imageAttrs, 0), 1)) {
                            return 0;
                        }
                        AppContext context = AppContext.getInstance();
                        switch (linkType) {
                            case 0:
                                if (StringUtil.hasFlag(options, 32)) {
                                    AppContext.getInstance().launcher.open();
                                    break;
                                }
                                if (StringUtil.hasFlag(options, 16)) {
                                    HelpScreen.show();
                                    break;
                                }
                                // flag 8 alone: straight to the file browser that attaches a file
                                context.openPreferences();
                                break;
                            case 1: {
                                Vector menu2 = new Vector(3);
                                // Builds a choice list of up to three entries, each {label, null,
                                // {value}}, for option flags 8, 16 and 32, and
                                // ItemMenu.showChoiceList shows it with menu flags 6.
                                if (StringUtil.hasFlag(options, 8)) {
                                    menu2.addElement(new Object[] {
                                            Strings.get(135), null, new int[] {
                                                    1
                                            }
                                    });
                                }
                                if (StringUtil.hasFlag(options, 16)) {
                                    menu2.addElement(new Object[] {
                                            Strings.get(136), null, new int[] {
                                                    0
                                            }
                                    });
                                }
                                if (StringUtil.hasFlag(options, 32)) {
                                    menu2.addElement(new Object[] {
                                            Strings.get(384), null, new int[] {
                                                    0
                                            }
                                    });
                                }
                                ItemMenu.showChoiceList(menu2, 6);
                                break;
                            }
                            case 2:
                                context.showPageInfo(page);
                                break;
                            default:
                                break;
                        }
                        // openSelect returns the same code 2359418 after it shows its choice list.
                        return 2359418;
                    }
                    return 0;
                }
                case 7: {
                    byte[] attr = o;
                    // Opens the editor through editText, then picks TextEntry's mode. showCursorAt
                    // is used only when input attribute 1 is not 2, the current page is neither
                    // locked nor active, and the device has inline input or is not legacy with
                    // TextEntry available. In that case touch devices with non-native entry get
                    // mode 0 and the rest mode 1; every other case gets mode 0.
                    if (!StringUtil.hasFlag(LayoutNode.getField(attr, 22), 1) && !autoSubmit(attr)) {
                        editText(attr);
                        ItemMenu inputPanel = AppContext.getInstance().getCurrentPage();
                        if (LayoutNode.getIntAttr(attr, WebPage.INPUT_ATTRS, 1) != 2 && !inputPanel.isLocked()
                                && !inputPanel.isActive() && (DeviceInfo.hasInlineInput()
                                        || !DeviceChecker.isLegacy() && TextEntry.getInstance().isAvailable())) {
                            AppContext.getInstance().showCursorAt(attr);
                            if (DeviceInfo.isTouch() && !TextEntry.getInstance().isNative()) {
                                TextEntry.getInstance().setMode((byte) 0);
                            } else {
                                TextEntry.getInstance().setMode((byte) 1);
                            }
                        } else {
                            TextEntry.getInstance().setMode((byte) 0);
                        }
                        return 0;
                    }
                    return 0;
                }
                case 9:
                    return openSelect(o);
                case 13:
                case 14:
                case 17:
                    // Buttons and links go through openControl with the current page as the menu,
                    // and 112 is returned whatever it did.
                    openControl(AppContext.getInstance().getCurrentPage(), o);
                    return 112;
                case 24: {
                    // Runs up to three linked actions named in the element's entry list. The 'h'
                    // target is collapsed and everything after it shifted up by its height, the
                    // 'e' target is expanded and shifted down, and the 'f' target is focused. Each
                    // search gets fresh copies of block and index, because findLinked reads the
                    // entry list at the given position and then moves the arrays onto its target.
                    LayoutNode block = n;
                    int index = i;

                    LayoutNode[] hideNode = {
                            block
                    };
                    int[] hideIndex = {
                            index
                    };
                    byte[] section;
                    if ((section = findCollapseTarget(hideNode, hideIndex)) != null) {
                        // The height is read from the parent's heights array before collapsing. A
                        // 120-pixel section on a 900-pixel page leaves layoutHeight at 780 and
                        // moves later siblings, and later siblings of its ancestors, up by 120.
                        int height = hideNode[0].heights[hideIndex[0]];
                        LayoutNode.collapse(section);
                        shiftFollowing(hideNode[0], hideIndex[0], -height);
                        page.layoutHeight -= height;
                    }

                    LayoutNode[] showNode = {
                            block
                    };
                    int[] showIndex = {
                            index
                    };
                    if ((section = findExpandTarget(showNode, showIndex)) != null) {
                        int height = showNode[0].heights[showIndex[0]];
                        LayoutNode.expand(section);
                        shiftFollowing(showNode[0], showIndex[0], height);
                        page.layoutHeight += height;
                    }

                    LayoutNode[] focusNode = {
                            block
                    };
                    int[] focusIndex = {
                            index
                    };
                    if (findLinked(focusNode, focusIndex, 'f') != null) {
                        page.currentBlock = focusNode[0];
                        page.nodeIndex = focusIndex[0];
                    }
                    // Scrolls, as far as clamping allows, so that the focused element, changed or
                    // not, sits 4 pixels below the top of the view with its left edge at the
                    // view's left.
                    int[] position = page.nodePosition(page.currentBlock, page.nodeIndex);
                    scrollTo(position[0], position[1] - 4);
                    page.revision++;
                    return 112;
                }
                case 28:
                    return openLinkTarget(o);
                default:
                    // Types without a case here are handed to the current page's activateElement.
                    return AppContext.getInstance().getCurrentPage().activateElement(o, page);
            }
        }
        return 0;
    }

    /**
     * Acts on a button, a link or a type-54 element. Returns true for those types even when
     * nothing else happens, and false for any other type or null. A button blocked by flag 1 does
     * nothing.
     */
    public final boolean openControl(ItemMenu menu, byte[] n) {
        if (n == null) {
            return false;
        }
        boolean rc = true;
        switch (n[0]) {
            case 13:
            case 17: {
                byte[] attr = n;
                ItemMenu inputPanel = menu;

                if (!StringUtil.hasFlag(LayoutNode.getField(attr, 22), 1)) {
                    boolean follow = false;
                    switch (attr[0]) {
                        case 13: {
                            // Button attribute 0 picks the behaviour: 1 or 3 follows the link, 2
                            // clears every edit in the button's form through clearEdits mode 0,
                            // and anything else does nothing.
                            int val = LayoutNode.getIntAttr(attr, WebPage.BUTTON_ATTRS, 0);
                            follow = val == 1 || val == 3;
                            break;
                        }
                        case 17:
                            follow = true;
                            break;
                        default:
                            break;
                    }
                    if (follow) {
                        followLink(attr, AppContext.getInstance(), inputPanel);
                        break;
                    }
                    boolean reset = false;
                    if (attr[0] == 13) {
                        reset = LayoutNode.getIntAttr(attr, WebPage.BUTTON_ATTRS, 0) == 2;
                    }
                    if (reset) {
                        clearEdits(attr, 0);
                    }
                }
                break;
            }
            case 14: {
                byte[] attr = n;
                ItemMenu inputPanel = menu;
                // setAnchorState(attr, 1) marks the link before it is followed, rewriting its
                // attribute 3 and bumping page.revision.
                setAnchorState(attr, (byte) 1);
                followLink(attr, AppContext.getInstance(), inputPanel);
                break;
            }
            case 54: {
                Popups popups = Popups.getInstance();
                // The state is read before toggle, and that value is what CardContext.record and
                // showPopup receive. State 0 shows with 6 and any other state with 7; the slot is
                // passed on as slot + 1.
                int slot = Popups.indexOf(page);
                byte state;
                if ((state = popups.getState(slot)) == 1) {
                    popups.toggle(slot);
                }
                CardContext.record(popups.getTitle(slot), (byte) (slot + 1), (byte) state);
                popups.markShown(slot);
                AppContext.getInstance().showPopup(popups.getTitle(slot), popups.getData(slot), state == 0 ? 6 : 7,
                        menu);
                break;
            }
            default:
                rc = false;
                break;
        }
        return rc;
    }

    /**
     * Focuses an element that passes WebPage.isEmptyTag, scrolling first when it is not visible or
     * when order asks for alignment. Orders 0 and 1 put its top at the view top, 2 centres it, 3
     * puts its bottom at the view bottom, and other values leave the view alone. Returns false for
     * an invalid position, another element type, or an element without rectangles.
     */
    public final boolean focusElement(LayoutNode block, int index, int order) {
        if (block != null && index >= 0 && index < block.childCount) {
            if (!WebPage.isEmptyTag(WebPage.sizeOfNode(block, index)[0])) {
                return false;
            }
            if (!page.isVisibleAt(block, index) || order != 0) {
                Vector addr = page.childRects(block, index);
                if (addr == null || addr.size() <= 0) {
                    return false;
                }
                int[] bundle = (int[]) ((Object[]) addr.elementAt(0))[1];
                if (order != 0 && order != 1) {
                    if (order == 2) {
                        // Shift binds looser than subtraction, so the centring offset is (height -
                        // viewHeight) / 2. A 40-pixel element at y 500 in a 300-pixel view gives
                        // scrollY 500 - 130 = 370, which places it at 130 to 170.
                        scrollWithFrame(0, bundle[1] + (bundle[3] - page.viewHeight >> 1) - page.scrollY, false);
                    } else if (order == 3) {
                        // With the same element, order 3 gives 500 + 40 - 300 = 240, so the
                        // element's bottom meets the view bottom.
                        scrollWithFrame(0, bundle[1] + bundle[3] - page.viewHeight - page.scrollY, false);
                    }
                } else {
                    scrollWithFrame(0, bundle[1] - page.scrollY, false);
                }
            }

            page.currentBlock = block;
            page.nodeIndex = index;
            return true;
        }
        return false;
    }

    /**
     * Builds a request for the element, picks the target page from its method slot and sends it
     * with AppContext.sendRequest. Before sending a form with exactly one password field, it looks
     * for a saved login. A new or different password is then either stored without asking
     * (securityMode 1) or turns the request URL into a confirmation dialog. Returns false only
     * when no request could be built; an invalid URL shows error 102 and still returns true.
     */
    public final boolean followLink(byte[] linkData, AppContext target, ItemMenu inputPanel) {
        Object[] go;
        if ((go = buildRequest(linkData, 0)) == null) {
            return false;
        }
        // Slot 9 of the request holds {method, mode, flags, enctype}. pageForTarget maps method 0
        // to target 1, 3 to 2, and anything else to 0.
        WebPage targetPage = pageForTarget(((int[]) go[9])[0]);
        Object[] context = packContext(inputPanel, this.page, 0, targetPage);
        if (!StringUtil.isValidUrl((String) go[0])) {
            target.showError((byte) 102);
        } else {
            if (!AppContext.isRestricted()) {
                WebPage current = this.page;
                if (Config.securityMode != 2) {
                    Object[] form = go;
                    // For a page whose elementSubtype is 2, the credentials come from the first
                    // form group collected in mode 2, with the page URL as its address. The
                    // request sent stays the one built above.
                    if (current.elementSubtype == 2) {
                        form = current.nodeStore.buildFormRequestAs((Vector) current.docFragments.elementAt(0), null, 0,
                                (byte) 2);
                        form[0] = current.pageUrl;
                    }
                    // only forms with exactly one password field are handled
                    byte[] types = (byte[]) form[12];
                    int row = 0;
                    if (types != null) {
                        // The loop counts -1 entries in the input type list and stops at the
                        // second, so row ends as 0, 1 or 2, and only 1 lets the check go on.
                        for (int i = 0; i < types.length && (types[i] != -1 || ++row <= 1); i++) {
                        }
                    }
                    if (row == 1) {
                        // The never-offer list in sizeTable is checked against the request's URL
                        // hash, while the record lookup below hashes the credential form's URL.
                        int urlHash = hashUrl((String) go[0]);
                        if (StringUtil.indexOf(PageNavigator.sizeTable, urlHash) == -1) {
                            boolean trusted = SidebarParamStore.matches(SidebarParamStore.trustedHosts, (String) form[0]);
                            // Goes on for addresses that are not https, or for https addresses
                            // matching SidebarParamStore.trustedHosts.
                            if (!((String) form[0]).toLowerCase().startsWith("https://") || trusted) {
                                String[] insurance = getCredentials(form);
                                String url;
                                // Pages with feature 12 need a user value, and other pages need a
                                // user or a password value. The form must also have field names
                                // and a non-empty URL.
                                if ((current.hasFeature(12) ? !StringUtil.isEmpty(insurance[1])
                                        : !StringUtil.isEmpty(insurance[1]) || !StringUtil.isEmpty(insurance[3]))
                                        && (String[]) form[5] != null && !StringUtil.isEmpty(url = (String) form[0])) {
                                    byte operationResult = 0;
                                    int uuid = hashUrl(url);
                                    int mismatches = 0;
                                    int stackIndex = 0;
                                    // Finds the first password record of this URL with the same
                                    // password field name. storeCredentials inserts its user
                                    // record and then its password record at the front of the
                                    // table, so the user record of the same save sits right after
                                    // the password record. Without such a record, operationResult
                                    // stays 0.
                                    while (true) {
                                        if (stackIndex < recordTable.size()) {
                                            char[] entry = (char[]) recordTable.elementAt(stackIndex);
                                            if (uuid != StringUtil.readInt(entry, 0)
                                                    || insurance[2].hashCode() != StringUtil.readInt(entry, 2)) {
                                                stackIndex++;
                                                continue;
                                            }
                                            char[] next = stackIndex < recordTable.size() - 1
                                                    ? (char[]) recordTable.elementAt(stackIndex + 1)
                                                    : null;
                                            // Only a following record of the same URL counts as
                                            // the paired user record; otherwise next is dropped
                                            // and the password is compared alone.
                                            if (next != null) {
                                                if (uuid == StringUtil.readInt(next, 0)) {
                                                    stackIndex++;
                                                } else {
                                                    next = null;
                                                }
                                            }
                                            if (next == null || StringUtil.isEmpty(insurance[0])) {
                                                if (insurance[3].equals(recordText(entry))) {
                                                    operationResult = MATCH_EXACT;
                                                } else {
                                                    operationResult = MATCH_MISMATCH;
                                                }
                                            } else {
                                                // A paired user record with another user value
                                                // belongs to a different account, so mismatches
                                                // grows and the scan goes on past the pair; a later
                                                // password hit then counts as MATCH_PARTIAL.
                                                if (!recordText(next).equals(insurance[1])) {
                                                    mismatches++;
                                                    stackIndex++;
                                                    continue;
                                                }
                                                if (recordText(entry).equals(insurance[3])) {
                                                    operationResult = mismatches == 0 ? MATCH_EXACT : MATCH_PARTIAL;
                                                } else {
                                                    operationResult = MATCH_MISMATCH;
                                                }
                                            }
                                        }
                                        // MATCH_PARTIAL stores at once with action "2", and
                                        // MATCH_EXACT sends unchanged. 0 and MATCH_MISMATCH are
                                        // stored without asking in securityMode 1, and prompt the
                                        // user otherwise.
                                        if (operationResult == MATCH_PARTIAL) {
                                            storeCredentials(form, "2");
                                            break;
                                        }
                                        if (operationResult != MATCH_EXACT) {
                                            if (Config.securityMode == 1) {
                                                storeCredentials(form, operationResult == MATCH_MISMATCH ? "2" : "1");
                                                break;
                                            }
                                            boolean isHttps = ((String) form[0]).toLowerCase().startsWith("https://");
                                            String s = Strings.get(operationResult == MATCH_MISMATCH ? 155 : 154);
                                            // The request address becomes the
                                            // SidebarParamStore.buildDialog string, then
                                            // "ext:cf:", then the original URL. The choices carry
                                            // ext:param: values "1" or "2" and "3", the action
                                            // strings storeCredentials takes. go[13] keeps the
                                            // credential form.
                                            go[0] = StringUtil.concat(SidebarParamStore.buildDialog(
                                                    isHttps ? StringUtil.concat(Strings.get(565), "\\n", s) : s,
                                                    Strings.get(137),
                                                    new StringBuffer().append("ext:param:")
                                                            .append(operationResult == MATCH_MISMATCH ? "2" : "1")
                                                            .toString(),
                                                    Strings.get(564), StringUtil.concat("ext:param:", "3"), Strings.get(138)),
                                                    "ext:cf:", (String) go[0]);
                                            go[13] = form;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Every request that passes the URL check is sent, with the target context built at
            // the start.
            target.sendRequest(go, context);
        }
        return true;
    }

    /**
     * Writes enabled into attribute 3 of the element (attribute table emptyBytes3) and bumps
     * page.revision.
     */
    public final void setAnchorState(byte[] block, byte enabled) {
        LayoutNode.writeAttrValue(block, WebPage.emptyBytes3, 3, enabled);
        page.revision++;
    }

    /**
     * Moves a free cursor point (page.scrollX2, page.scrollY2). Direction 1 is up, 6 down, 2 left
     * and 5 right; the point focuses any element it reaches, and the view scrolls when the point
     * nears its edges. Mode 0 searches a strip ahead of the point, mode 2 only the point itself,
     * and mode 1 skips the search and just steps the point. Any exception inside the movement is
     * swallowed, leaving state as far as it got.
     */
    public final int moveCursor(int focused, int mode, int[] cursorFlags) {
        int rc = 0;
        boolean scrolled = false;
        // A cursor outside the view is reset to the view's centre: viewWidth 240 and viewHeight
        // 320 put it at offsetX + 120 and offsetY + 160.
        if (!StringUtil.contains(page.scrollX2, page.scrollY2, page.offsetX, page.offsetY, page.viewWidth,
                page.viewHeight)) {
            page.scrollX2 = (short) (page.offsetX + (page.viewWidth >>> 1));
            page.scrollY2 = page.offsetY + (page.viewHeight >>> 1);
        }
        // pointX and pointY keep the starting point, used later to see whether the cursor moved
        // and in which direction.
        short pointX = page.scrollX2;
        int pointY = page.scrollY2;
        LayoutNode[] nodeArray = new LayoutNode[1];
        int[] idxArray = new int[1];
        try {
            // Horizontal steps are a sixteenth of the view width and vertical steps are
            // AppContext.scrollStep(). The strip searched is half the view wide to the side, or a
            // quarter of the view high above or below, and 2 pixels thick.
            int moveX = page.viewWidth >>> 4;
            int moveY = AppContext.getInstance().scrollStep();
            // With a key repeat pending in mode 1, keyState becomes 1 and a timer task of type 1
            // is scheduled after 800 ms.
            if (mode == 1 && AppContext.getInstance().isRepeatPending()) {
                AppContext.getInstance().keyState = 1;
                Timer2.getInstance().schedule(Timer2.createTask((byte) 1, null), 800L);
            }
            // gridX and gridY are an eighth of the view, the edge band in which the view follows
            // the cursor.
            int gridX = page.viewWidth >>> 3;
            int gridY = page.viewHeight >>> 3;
            int pX = page.viewWidth >>> 1;
            int pY = page.viewHeight >>> 2;
            boolean releaseShortcut = false;
            page.nodeIndex2 = -1;
            boolean vertical = false;

            if (mode != 1) {
                int[] s = new int[4];
                Vector items = new Vector(10);

                // A cursor at (100, 400) moving up with viewHeight 320 searches the rectangle at x
                // 100, y 320, 2 wide and 80 high.
                if (mode == 0) {
                    switch (focused) {
                        case 1:
                        case 6:
                            s[0] = page.scrollX2;
                            s[1] = page.scrollY2 + (focused == 1 ? -pY : 0);
                            s[2] = 2;
                            s[3] = pY;
                            vertical = true;
                            break;
                        case 2:
                        case 5:
                            s[0] = page.scrollX2 - (focused == 2 ? pX : 0);
                            s[1] = page.scrollY2;
                            s[2] = pX;
                            s[3] = 2;
                            break;
                        default:
                            break;
                    }
                } else if (mode == 2) {
                    s[0] = page.scrollX2;
                    s[1] = page.scrollY2;
                    s[2] = 1;
                    s[3] = 1;
                }

                nodeArray[0] = page.rootNode;
                idxArray[0] = -1;
                byte[] n2;
                // Collects every rectangle of every matching element that touches the strip, in
                // document order, each stored as {rectangle entry, block, index}.
                do {
                    if ((n2 = findElement(page.rootNode, -2312743543367376144L, s, nodeArray, idxArray, 1)) != null) {
                        Vector items2 = page.childRects(nodeArray[0], idxArray[0]);
                        for (int i = 0; i < items2.size(); i++) {
                            items.addElement(new Object[] {
                                    items2.elementAt(i), nodeArray[0], new Integer(idxArray[0])
                            });
                        }
                    }
                } while (n2 != null);

                boolean stayed = false;
                int minDistance = Integer.MAX_VALUE;
                int leftIdx = -1;
                int masterRight = items.size();

                if (mode == 2) {
                    // In point mode the last item, the latest in document order under the point,
                    // becomes the focus, and an empty list clears it. cursorState is 101 with
                    // focus set and 100 without.
                    if (masterRight > 0) {
                        Object[] resultItem = (Object[]) items.elementAt(masterRight - 1);
                        page.currentBlock = (LayoutNode) resultItem[1];
                        page.nodeIndex = ((Integer) resultItem[2]).intValue();
                        page.cursorState = 101;
                    } else {
                        page.currentBlock = null;
                        page.nodeIndex = -1;
                        page.cursorState = 100;
                    }
                    stayed = true;
                } else if (mode == 0) {
                    // Items are scanned from last to first. An item under the cursor is preferred;
                    // otherwise the one nearest the cursor base along the move wins.
                    for (int addr = masterRight - 1; addr >= 0; addr--) {
                        Object[] resultItem = (Object[]) items.elementAt(addr);
                        byte[] linkNode = (byte[]) ((Object[]) resultItem[0])[0];
                        int[] coordsItem = (int[]) ((Object[]) resultItem[0])[1];
                        int masterX = coordsItem[0];
                        int masterY = coordsItem[1];
                        int masterWidth = coordsItem[2];
                        int masterHeight = coordsItem[3];

                        if (StringUtil.intersects(masterX, masterY, masterWidth, masterHeight, s[0], s[1], s[2], s[3])) {
                            if (StringUtil.contains(pointX, pointY, masterX, masterY, masterWidth, masterHeight)) {
                                // An item under the cursor is taken when none has been picked yet
                                // and the move is sideways, the element has type 32, or it is the
                                // only item. An unfocused item becomes the focus at once.
                                if (leftIdx == -1 && (!vertical || linkNode[0] == 32 || masterRight <= 1)) {
                                    if (page.currentBlock == null || !page.currentBlock.equals(resultItem[1])
                                            || page.nodeIndex != ((Integer) resultItem[2]).intValue()) {
                                        page.currentBlock = (LayoutNode) resultItem[1];
                                        page.nodeIndex = ((Integer) resultItem[2]).intValue();
                                        page.cursorState = 101;
                                        leftIdx = addr;
                                        break;
                                    }
                                    // already focused: move the cursor inside the element
                                    stayed = false;
                                    int scrollPixels;
                                    // The cursor steps inside the focused element and stays only
                                    // while the step keeps it within that element's edges. Moving
                                    // down 16 pixels from y 200 in an element ending at y 210
                                    // fails, so the scan goes on.
                                    switch (focused) {
                                        case 1:
                                            if ((scrollPixels = page.scrollY2 - moveY) >= masterY) {
                                                page.scrollY2 = (short) scrollPixels;
                                                stayed = true;
                                            }
                                            break;
                                        case 2:
                                            if ((scrollPixels = page.scrollX2 - moveX) >= masterX) {
                                                page.scrollX2 = (short) scrollPixels;
                                                stayed = true;
                                            }
                                            break;
                                        case 5:
                                            if ((scrollPixels = page.scrollX2 + moveX) <= masterX + masterWidth) {
                                                page.scrollX2 = (short) scrollPixels;
                                                stayed = true;
                                            }
                                            break;
                                        case 6:
                                            if ((scrollPixels = page.scrollY2 + moveY) <= masterY + masterHeight) {
                                                page.scrollY2 = scrollPixels;
                                                stayed = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (stayed) {
                                        page.cursorState = 101;
                                        break;
                                    }
                                }
                            } else {
                                int distance;
                                // The distance runs from page.cursorBaseX or cursorBaseY to the
                                // element edge facing the cursor, so the nearest edge along the
                                // move wins.
                                switch (focused) {
                                    case 1:
                                        distance = page.cursorBaseY - masterY;
                                        break;
                                    case 2:
                                        distance = page.cursorBaseX - (masterX + masterWidth);
                                        break;
                                    case 5:
                                        distance = masterX - page.cursorBaseX;
                                        break;
                                    case 6:
                                        distance = masterY - page.cursorBaseY;
                                        break;
                                    default:
                                        continue;
                                }
                                if (distance < minDistance) {
                                    leftIdx = addr;
                                    minDistance = distance;
                                }
                            }
                        }
                    }
                }

                // The chosen item gets focus and the cursor enters it. The cursor goes to the far
                // end of the search strip if that point lies inside the element. Otherwise it goes
                // just inside the element's edge furthest along the move (2 pixels, or 3 at the
                // bottom), pulled into the element's span on the other axis.
                if (!stayed && leftIdx != -1 && leftIdx < items.size()) {
                    Object[] found = (Object[]) items.elementAt(leftIdx);
                    int[] coordsItem = (int[]) ((Object[]) found[0])[1];
                    int masterX = coordsItem[0];
                    int masterY = coordsItem[1];
                    int masterWidth = coordsItem[2];
                    int masterHeight = coordsItem[3];

                    page.currentBlock = (LayoutNode) found[1];
                    page.nodeIndex = ((Integer) found[2]).intValue();
                    page.cursorState = 101;

                    switch (focused) {
                        case 1: {
                            int scrollY4 = s[1];
                            if (StringUtil.contains(page.scrollX2, scrollY4, masterX, masterY, masterWidth, masterHeight)) {
                                page.scrollY2 = scrollY4;
                                break;
                            }
                            page.scrollY2 = masterY + 2;
                            if (masterX > page.scrollX2)
                                page.scrollX2 = (short) (masterX + 2);
                            if (masterX + masterWidth < page.scrollX2)
                                page.scrollX2 = (short) (masterX + masterWidth - 2);
                            break;
                        }
                        case 2: {
                            int scrollX6 = s[0];
                            if (StringUtil.contains(scrollX6, page.scrollY2, masterX, masterY, masterWidth, masterHeight)) {
                                page.scrollX2 = (short) scrollX6;
                                break;
                            }
                            page.scrollX2 = (short) (masterX + 2);
                            if (masterY > page.scrollY2)
                                page.scrollY2 = masterY;
                            if (masterY + masterHeight < page.scrollY2)
                                page.scrollY2 = masterY + masterHeight;
                            break;
                        }
                        case 5: {
                            int scrollX5 = s[0] + s[2];
                            if (StringUtil.contains(scrollX5, page.scrollY2, masterX, masterY, masterWidth, masterHeight)) {
                                page.scrollX2 = (short) scrollX5;
                                break;
                            }
                            page.scrollX2 = (short) (masterX + masterWidth - 2);
                            if (masterY > page.scrollY2)
                                page.scrollY2 = masterY;
                            if (masterY + masterHeight < page.scrollY2)
                                page.scrollY2 = masterY + masterHeight;
                            break;
                        }
                        case 6: {
                            int scrollY3 = s[1] + s[3];
                            if (StringUtil.contains(page.scrollX2, scrollY3, masterX, masterY, masterWidth, masterHeight)) {
                                page.scrollY2 = scrollY3;
                                break;
                            }
                            page.scrollY2 = masterY + masterHeight - 3;
                            if (masterX > page.scrollX2)
                                page.scrollX2 = (short) (masterX + 2);
                            if (masterX + masterWidth < page.scrollX2)
                                page.scrollX2 = (short) (masterX + masterWidth - 2);
                            break;
                        }
                        default:
                            break;
                    }
                }

                if (stayed || leftIdx != -1) {
                    releaseShortcut = true;
                }
                items.removeAllElements();
            }
            // The cursor falls back to free movement when nothing was picked, when it did not
            // move, or when it moved against the key's direction. Focus clears, and the point
            // steps on from the further of its old and new positions.
            if (mode != 2
                    && (!releaseShortcut
                    || page.scrollX2 == pointX && page.scrollY2 == pointY
                    || focused == 1 && page.scrollY2 >= pointY || focused == 6 && page.scrollY2 <= pointY
                    || focused == 2 && page.scrollX2 >= pointX || focused == 5 && page.scrollX2 <= pointX)) {
                page.currentBlock = null;
                page.nodeIndex = -1;
                page.cursorState = 100;
                if (focused == 2) {
                    page.scrollX2 = (short) Math.min(page.scrollX2, pointX);
                    page.scrollX2 -= moveX;
                } else if (focused == 5) {
                    page.scrollX2 = (short) Math.max(page.scrollX2, pointX);
                    page.scrollX2 += moveX;
                } else if (focused == 1) {
                    page.scrollY2 = Math.min(page.scrollY2, pointY);
                    page.scrollY2 -= moveY;
                } else if (focused == 6) {
                    page.scrollY2 = Math.max(page.scrollY2, pointY);
                    page.scrollY2 += moveY;
                }
            }
            // Clamps the point to 4 pixels inside the layout's right edge and inside the larger of
            // layout and view height, and to 0 on the left and top.
            int maxX;
            if (page.scrollX2 > (maxX = page.layoutWidth - 4)) {
                page.scrollX2 = (short) maxX;
            } else if (page.scrollX2 < 0) {
                page.scrollX2 = 0;
            }
            int maxY;
            if (page.scrollY2 > (maxY = Math.max(page.layoutHeight, page.viewHeight) - 4)) {
                page.scrollY2 = maxY;
            } else if (page.scrollY2 < 0) {
                page.scrollY2 = 0;
            }
            // The view follows when the point leaves the view or enters the edge band, except in
            // the band at the very start or end of the page, and it scrolls by the distance the
            // point moved. With viewHeight 320, gridY is 40, so moving up to within 40 pixels of
            // offsetY scrolls, unless the point is in the page's first 40 pixels.
            switch (focused) {
                case 1:
                    if (page.scrollY2 > page.offsetY
                            && (page.scrollY2 <= gridY || page.scrollY2 >= page.offsetY + gridY))
                        break;
                    scrolled = scrollBy(0, page.scrollY2 - pointY);
                    break;
                case 2:
                    if (page.scrollX2 >= page.offsetX
                            && (page.scrollX2 <= gridX || page.scrollX2 >= page.offsetX + gridX))
                        break;
                    scrolled = scrollBy(page.scrollX2 - pointX, 0);
                    break;
                case 5:
                    if (page.scrollX2 < page.offsetX + page.viewWidth
                            && (page.scrollX2 >= Math.max(page.layoutWidth, page.viewWidth) - gridX
                            || page.scrollX2 <= page.offsetX + page.viewWidth - gridX))
                        break;
                    scrolled = scrollBy(page.scrollX2 - pointX, 0);
                    break;
                case 6:
                    if (page.scrollY2 < page.offsetY + page.viewHeight
                            && (page.scrollY2 >= Math.max(page.layoutHeight, page.viewHeight) - gridY
                            || page.scrollY2 <= page.offsetY + page.viewHeight - gridY))
                        break;
                    scrolled = scrollBy(0, page.scrollY2 - pointY);
                    break;
                default:
                    break;
            }
            // In layout mode 1 the view also pans sideways for type-23 elements, bit 23 being
            // 8388608L, found in the view going backward.
            if (mode != 1 && page.layoutMode == 1) {
                short x = page.scrollX;
                int y = page.scrollY;
                short w = page.viewWidth;
                short h = page.viewHeight;
                nodeArray[0] = page.rootNode;
                idxArray[0] = -1;
                int[] s = new int[4];
                s[0] = x;
                s[1] = y;
                s[2] = w;
                s[3] = h;

                byte[] n2;
                do {
                    if ((n2 = findElement(page.rootNode, 8388608L, s, nodeArray, idxArray, -1)) != null) {
                        int[] coords = page.nodePosition(nodeArray[0], idxArray[0]);
                        int masterX = coords[0];
                        int masterY = coords[1];
                        int objWidth = LayoutNode.resolveWidth(page, nodeArray[0], idxArray[0]);
                        int objHeight = LayoutNode.sumYValues(page, nodeArray[0], idxArray[0]);
                        if (StringUtil.contains(page.scrollX2, page.scrollY2, masterX, masterY, objWidth, objHeight)) {
                            // keep the wide element's visible part under the cursor
                            if ((focused == 1 || focused == 6 || focused == 2)
                                    && page.scrollX2 <= masterX + objWidth - (objWidth >> 2)
                                    && !StringUtil.contains(masterX, masterY, x, y, w, h)) {
                                scrolled = scrollTo(masterX, page.scrollY);
                            }
                            if (focused != 1 && focused != 6 && focused != 5
                                    || page.scrollX2 < masterX + (objWidth >> 2)
                                    || StringUtil.contains(masterX + objWidth, masterY, x, y, w, h)) {
                                break;
                            }
                            scrolled = scrollTo(masterX + objWidth - w + 1, page.scrollY);
                            break;
                        }
                    }
                } while (n2 != null);
            }
        } catch (Exception e) {
        }
        // After the movement, rc starts at 2 when the new or the last focused element has type 54,
        // and then focusMask bits are added.
        byte[] n = WebPage.sizeOfNode(page.currentBlock, page.nodeIndex);
        byte[] focusedElement = WebPage.sizeOfNode(page.lastBlock, page.lastIndex);
        if (n != null && n[0] == 54 || focusedElement != null && focusedElement[0] == 54) {
            rc = 2;
        }

        int action = WebPage.focusMask(n);
        if (action != -1) {
            rc |= action;
            page.revision++;
        }

        // When the view did not scroll, an up move at the page top with flag 1 in cursorFlags
        // returns plain 256 in mode 1. In other modes it clears focus with cursorState 104, adds
        // flag 6 and drops flag 1. Every other case resets the flags.
        if (!scrolled) {
            if (page.scrollY2 == 0 && focused == 1 && mode == 1 && StringUtil.hasFlag(cursorFlags[0], 1)) {
                return 256;
            }
            if (page.scrollY2 == 0 && StringUtil.hasFlag(cursorFlags[0], 1) && focused == 1) {
                page.currentBlock = null;
                page.nodeIndex = -1;
                page.cursorState = 104;
                cursorFlags[0] = StringUtil.addFlag(cursorFlags[0], 6);
                cursorFlags[0] = StringUtil.removeFlag(cursorFlags[0], 1);
                return rc | 256;
            }
            cursorFlags[0] = 0;
            return rc | 256;
        }
        return rc | 112;
    }

    /**
     * Moves the frame's target offset page.pageTarget within [0, max(layoutHeight, frame height) -
     * frame height] and reports whether it changed. With layoutHeight 1200 and frame height 400, a
     * target of 700 stepped by 200 clamps to 800.
     */
    private boolean scrollFrame(int deltaY) {
        if (page.hasFrame()) {
            int previousValue = page.pageTarget;
            int interval = page.frameHeight(page.viewHeight);
            int max = Math.max(page.layoutHeight, page.frameHeight(page.viewHeight));
            page.pageTarget += deltaY;
            int limit;
            if (page.pageTarget > (limit = max - interval)) {
                page.pageTarget = limit;
            } else if (page.pageTarget < 0) {
                page.pageTarget = 0;
            }
            if (previousValue != page.pageTarget)
                return true;
            return false;
        }
        return false;
    }

    /**
     * The step is counted in frame heights, so -1 moves one frame up.
     */
    public final boolean scrollFramePages(int deltaY) {
        return scrollFrame(deltaY * page.frameHeight(page.viewHeight));
    }

    /**
     * Handles a key inside a page's scroll frame and returns 0, 112 or 256; without a scroll frame
     * it returns 0. The first down key (6) only marks the frame entered. A view above or below the
     * frame is snapped back to it; otherwise the view pans with frame panning. An up key at the
     * top with flag 1 leaves the frame, resetting frameEntered and trading flag 1 for flag 6.
     */
    public final int scrollInFrame(int mode, int key, int dX, int dY, int[] cursorFlags) {
        int rc = 0;
        if (page.hasScrollFrame()) {
            if (page.offsetY == 0 && key == 1 && mode == 1 && StringUtil.hasFlag(cursorFlags[0], 1)) {
                return 0;
            }
            if (page.frameEntered == 0 && key == 6) {
                page.frameEntered = 1;
                return 0;
            }
            if (page.offsetY < page.scrollOffset) {
                page.scrollY = page.scrollOffset + Math.abs(dY);
                return 112;
            }
            if (page.offsetY + page.viewHeight > page.scrollOffset + page.frameHeight(page.viewHeight)) {
                page.scrollY = page.toPageY(page.viewHeight - (page.viewHeight >>> 4) - page.frameMargin(page.viewHeight));
                return 112;
            }
            boolean moved;
            if (!(moved = scrollWithFrame(dX, dY, true)) && page.offsetY == 0 && StringUtil.hasFlag(cursorFlags[0], 1)
                    && key == 1) {
                page.frameEntered = 0;
                cursorFlags[0] = StringUtil.addFlag(cursorFlags[0], 6);
                cursorFlags[0] = StringUtil.removeFlag(cursorFlags[0], 1);
                rc = 256;
            } else if (!moved) {
                rc = 256;
            } else {
                rc = 112;
                cursorFlags[0] = 0;
            }
        }
        return rc;
    }

    /**
     * Opens TextEntry on the field's current value, trimmed to the maximum length after
     * DeviceInfo.clampLength. A non-positive input attribute 0 means the field sets no limit, so
     * only the device limit applies.
     */
    public final void editText(byte[] n) {
        int maxLength = LayoutNode.getIntAttr(n, WebPage.INPUT_ATTRS, 0);
        if (maxLength <= 0) {
            maxLength = DeviceInfo.getInstance().clampLength(Integer.MAX_VALUE);
        }

        int inputConstraints = DeviceInfo.getInstance().clampLength(maxLength);
        String input = getValue(n);
        if (input.length() > inputConstraints) {
            input = input.substring(0, inputConstraints);
        }

        // MIDP TextField constraints: NUMERIC, PASSWORD, PHONENUMBER
        int b0 = 0;
        // Input attribute 2 maps 2, 3 and 4 to those constants (2, 0x10000, 3); every other value
        // keeps 0, TextField.ANY.
        switch (LayoutNode.getIntAttr(n, WebPage.INPUT_ATTRS, 2)) {
            case 2:
                b0 = 2;
                break;
            case 3:
                b0 = 65536;
                break;
            case 4:
                b0 = 3;
                break;
            default:
                break;
        }
        // 0x20000 is TextField.UNEDITABLE, added when field flag 16 or the blocking flag 1 is set.
        int attributes = LayoutNode.getField(n, 22);
        if (StringUtil.hasFlag(attributes, 16) || StringUtil.hasFlag(attributes, 1)) {
            b0 |= 0x20000;
        }

        TextEntry.getInstance().resetCharMode();
        // The last argument tells TextEntry whether putKey registered an entry for this element.
        TextEntry.getInstance().open((byte) 0, input, b0, inputConstraints,
                pageKeys != null && pageKeys.containsKey(n));
    }

    /**
     * Shows a choice list of the select's options, each {label, value, {selected}}. Options are
     * the optCount form-group entries from SELECT_ATTRS 0 on; entries that are not type 10 are
     * skipped but still count toward the index. The stored value is a char array of option
     * indices: a multiple select marks every listed index, a single one only its first char. With
     * startIdx 5, a stored char 2 marks the entry at group index 7.
     */
    private int openSelect(byte[] node) {
        if (StringUtil.hasFlag(LayoutNode.getField(node, 22), 1)) {
            return 0;
        }

        Vector linked = getForm(node);
        char[] selectedOptions = getCharsOf(page.formList, node, 1);
        byte flags = (byte) LayoutNode.getField(node, 22);
        int startIdx = LayoutNode.getIntAttr(node, WebPage.SELECT_ATTRS, 0);
        int optCount = LayoutNode.getIntAttr(node, WebPage.SELECT_ATTRS, 1);
        boolean isMultiple = StringUtil.hasFlag(flags, 8);
        // Menu flags are 5 for a multiple select and 4 otherwise. A field named "34" adds 0x14,
        // giving 21 or 20.
        int menuFlags = isMultiple ? 5 : 4;
        StringBuffer sb = new StringBuffer();
        Vector options = new Vector(optCount);
        for (int i = 0; i < optCount; i++) {
            byte[] option = (byte[]) linked.elementAt(startIdx + i);

            if (option[0] == 10) {
                boolean isSelected = false;
                if (isMultiple) {
                    for (int j = 0; j < selectedOptions.length; j++) {
                        if (selectedOptions[j] == i) {
                            isSelected = true;
                            break;
                        }
                    }
                } else {
                    isSelected = (i == selectedOptions[0]);
                }

                LayoutNode.readStringInto(option, WebPage.OPTION_ATTRS, 0, sb);
                String label = sb.toString();
                sb.setLength(0);

                LayoutNode.readStringInto(option, WebPage.OPTION_ATTRS, 2, sb);
                String value = sb.toString();
                sb.setLength(0);

                options.addElement(new Object[] {
                        label, value, new int[] {
                                isSelected ? 1 : 0
                        }
                });
            }
        }

        if ("34".equals(readName(node, 0))) {
            menuFlags |= 0x14;
        }

        ItemMenu.showChoiceList(options, menuFlags);

        return 2359418;
    }

    /**
     * Follows the element's link through followLink with the current page when flag 2 of field 22
     * is set, and returns followLink's result. The callers here go on with their own action only
     * when this is false.
     */
    public final boolean autoSubmit(byte[] node) {
        boolean inlineLinking = false;

        if (StringUtil.hasFlag(LayoutNode.getField(node, 22), 2)) {
            inlineLinking = followLink(node, AppContext.getInstance(), AppContext.getInstance().getCurrentPage());
        }

        return inlineLinking;
    }

    /**
     * 33554432L is 1L << 25, so only type-25 elements are candidates; the first whose constTwoOne
     * attribute 0 equals kind is returned.
     */
    public final byte[] findByTarget(LayoutNode[] placeholder, int[] token, int kind) {
        return findByAttribute(placeholder, token, kind, 33554432L, WebPage.constTwoOne);
    }

    /**
     * Steps forward with the cursor arrays until an element of a masked type has attribute 0 equal
     * to kind, and leaves the arrays on it. Returns null once the document end is reached.
     */
    private byte[] findByAttribute(LayoutNode[] placeholder, int[] token, int kind, long mask, byte[] attrs) {
        byte[] currentNode;
        while ((currentNode = findElement(page.rootNode, mask, null, placeholder, token, 1)) != null
                && (currentNode == null || LayoutNode.getIntAttr(currentNode, attrs, 0) != kind)) {
        }

        return currentNode;
    }

    public final byte[] findExpandTarget(LayoutNode[] placeholder, int[] token) {
        return findLinked(placeholder, token, 'e');
    }

    public final byte[] findCollapseTarget(LayoutNode[] placeholder, int[] token) {
        return findLinked(placeholder, token, 'h');
    }

    /**
     * Reads the entry list of the element at the cursor. TOGGLE_ATTRS 3 gives its offset, where a
     * short length comes before entries made of a type char, a size byte and size bytes of data
     * starting with a short target id. Only the first entry of the requested kind is used: the
     * cursor is reset to the root and the target is searched. 'f' looks among type-24 elements
     * (16777216L is 1L << 24) by TOGGLE_ATTRS 0, and other kinds look among type-25 elements
     * through findByTarget.
     */
    private byte[] findLinked(LayoutNode[] placeholder, int[] token, char kind) {
        byte[] currentNode = WebPage.sizeOfNode(placeholder[0], token[0]);
        int offset = LayoutNode.getIntAttr(currentNode, WebPage.TOGGLE_ATTRS, 3);
        int mediaLength = StringUtil.readShort(currentNode, offset);
        offset += 2;
        int end = offset + mediaLength;
        byte entrySize;
        // entries: type, size, then the target id
        for (; offset < end; offset += entrySize) {
            byte schemaType = currentNode[offset++];
            // The size counts only the data after the two header bytes, so offset += entrySize
            // lands on the next entry; an entry of 'h', 2 and a two-byte id advances 4 bytes in
            // all.
            entrySize = currentNode[offset++];
            if (schemaType == kind) {
                int j = StringUtil.readShort(currentNode, offset);
                placeholder[0] = page.rootNode;
                token[0] = -1;
                if (kind == 'f') {
                    return findByAttribute(placeholder, token, j, 16777216L, WebPage.TOGGLE_ATTRS);
                }
                return findByTarget(placeholder, token, j);
            }
        }
        return null;
    }

    /**
     * Adds dH to the y of every later sibling, then to the height the parent records for this
     * block, and repeats one level up with the parent's later children, up to the root. dH -120 on
     * a section at index 3 moves siblings 4 onward up 120, shrinks the parent by 120, and moves
     * the parent's later siblings up too.
     */
    private static void shiftFollowing(LayoutNode node, int childIndex, int dH) {
        while (true) {
            childIndex++;
            if (childIndex < node.childCount) {
                node.setExtent(childIndex, node.xPositions[childIndex], node.yPositions[childIndex] + dH);
                continue;
            }
            if (node.parent == null) {
                return;
            }
            int parentIndex = node.parent.indexOfChild((Object) node);
            node.parent.setSpacing(parentIndex, node.parent.widths[parentIndex], node.parent.heights[parentIndex] + dH);
            LayoutNode parent = node.parent;
            childIndex = parentIndex;
            node = parent;
        }
    }

    /**
     * Resolves the string at LINK_ATTRS 0 against page.baseUrl and opens it with
     * AppContext.openUrl. Any exception, such as a bad offset, gives 0 instead of 112.
     */
    private int openLinkTarget(byte[] node) {
        try {
            int offset = LayoutNode.getIntAttr(node, WebPage.LINK_ATTRS, 0);
            String boundString = StringUtil.resolveUrl(page.baseUrl, StringUtil.readString(node, offset));

            AppContext.getInstance().openUrl(boundString);

            return 112;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Passes each group's first element after the header, which clearEdits uses only to find the
     * group, so password edits are dropped group by group. Groups holding only a header are
     * skipped.
     */
    public final void clearFormEdits() {
        int count = page.docFragments.size();
        for (int i = 0; i < count; i++) {
            Vector v = (Vector) page.docFragments.elementAt(i);
            if (v.size() > 1) {
                clearEdits((byte[]) v.elementAt(1), 1);
            }
        }
    }

    /**
     * Mode 0 drops every field's edit in the element's group; mode 1 drops only password fields'
     * edits (type 7 with input attribute 2 equal to 3). A dropped edit falls back to the default.
     * Entry 0, the header, is skipped, and slot ids outside page.formList are ignored. Returns
     * true in every case.
     */
    private boolean clearEdits(byte[] node, int mode) {
        Vector linked = getForm(node);
        int lSize = linked.size();
        int fSize = page.formList.size();
        boolean restoreDefaults = mode == 0;
        boolean passwordsOnly = mode == 1;

        for (int i = 1; i < lSize; i++) {
            byte[] n = (byte[]) linked.elementAt(i);
            short nodeId = (short) LayoutNode.getField(n, 24);
            if (nodeId >= 0 && nodeId < fSize) {
                char[][] values = getSlot(page.formList, nodeId);
                if (restoreDefaults || passwordsOnly && n[0] == 7 && LayoutNode.getIntAttr(n, WebPage.INPUT_ATTRS, 2) == 3) {
                    values[1] = null;
                }
            }
        }

        return true;
    }

    /**
     * Packs a group without a pressed element, so no button value is sent in modes 1 and 2 and no
     * clientAction pair is added.
     */
    public final Object[] buildForm(Vector linked) {
        return buildFormRequest(linked, null, 0);
    }

    public final Object[] requestFor(byte[] node, int m) {
        return buildRequest(node, m);
    }

    /**
     * An element in a form group is packed by buildFormRequest. Otherwise only type 14 builds a
     * request, from its URL (attribute 0, normalized and resolved against page.baseUrl) and its
     * title (attribute 1); other types give null. Local pages use method 0, app pages use method 0
     * with the changed values of all groups attached, and other pages use method 1. Variables are
     * expanded for variable and template pages.
     */
    public final Object[] buildRequest(byte[] node, int m) {
        Vector linked = getForm(node);
        Object[] request = null;
        Object[] result;
        if (linked != null) {
            result = buildFormRequest(linked, node, m);
        } else {
            if (node[0] != 14) {
                return request;
            }
            String url = StringUtil.normalizeUrl(LayoutNode.readString(node, WebPage.emptyBytes3, 0));
            String title = LayoutNode.readString(node, WebPage.emptyBytes3, 1);
            String[][] params = new String[2][];
            if (StringUtil.isRelative(url)) {
                url = StringUtil.resolveUrl(page.baseUrl, url);
            }
            int method;
            if (page.isLocalPage()) {
                method = 0;
            } else if (page.isAppPage()) {
                method = 0;
                params = collectAll(page.docFragments, node);
            } else {
                method = 1;
            }
            if (page.usesVariables() || page.isTemplatePage()) {
                url = expandUrl(url, node);
            }
            result = createRequest(url, 0, null, title, method, m, null, null, params[0], params[1], page.pageUrl);
        }
        request = result;
        return request;
    }

    /**
     * override -1 lets buildFormRequestAs choose the collect mode from the page type.
     */
    private Object[] buildFormRequest(Vector linked, byte[] node, int m) {
        return buildFormRequestAs(linked, node, m, (byte) -1);
    }

    /**
     * Packs a form group into a request. A type-16 header supplies the action (resolved against
     * baseUrl), name, default destination, enctype and flags, and resolveTarget picks the method.
     * Method 1 sends the group's fields as names and values, collected in the override mode or
     * else in mode 3 for extended forms and 2 otherwise. Other methods send the changed values of
     * all groups as options and sel, plus this group's fields in mode 1, or in mode 3 for template
     * pages. Slot 12 gets each sent field's type, with -1 for passwords.
     */
    private Object[] buildFormRequestAs(Vector linked, byte[] node, int m, byte override) {
        if (linked == null) {
            return null;
        }
        DownloadPage dp = null;
        byte[] header = (byte[]) linked.elementAt(0);
        String action = null;
        String name = null;
        String defDest = null;
        int enctype = 0;
        int flags = 0;
        if (header != null && header[0] == 16) {
            String rawAction = LayoutNode.readString(header, WebPage.FORM_ATTRS, 0);
            action = StringUtil.resolveUrl(page.baseUrl, rawAction);
            name = LayoutNode.readString(header, WebPage.FORM_ATTRS, 1);
            defDest = LayoutNode.readString(header, WebPage.FORM_ATTRS, 2);
            enctype = LayoutNode.getIntAttr(header, WebPage.FORM_ATTRS, 3);
            flags = LayoutNode.getIntAttr(header, WebPage.FORM_ATTRS, 4);
        }
        String[] options = null;
        String[] sel = null;
        Vector names = new Vector();
        Vector values = new Vector();
        Vector selNodes = new Vector();
        int method;
        String[] selNames;
        String[] selValues;
        if ((method = resolveTarget(!page.isLocalPage() && !page.isAppPage() ? 1 : 0, action, page.usesVariables(),
                (byte) flags)) == 1) {
            collectWithNodes(linked, node, override == -1 ? page.isExtendedForm() ? 3 : 2 : (int) override, names,
                    values, selNodes);
            selNames = new String[names.size()];
            names.copyInto(selNames);
            selValues = new String[values.size()];
            values.copyInto(selValues);
        } else {
            // A download page is attached for any non-empty action except the lookfileList command
            // address.
            if (StringUtil.isNotEmpty(action) && !action.startsWith("http://command/command=lookfileList")) {
                dp = new DownloadPage(AppContext.getInstance(), page);
            }
            Vector forms = page.docFragments;
            String clientAction;
            // A clicked element with an id (readName 1), or failing that a name (readName 0), adds
            // a leading clientAction pair with ".click" appended. That pair has no element, so
            // names runs one longer than the type list, which getCredentials allows for.
            if (node != null && !page.isTemplatePage() && (StringUtil.isNotEmpty(clientAction = readName(node, 1))
                    || StringUtil.isNotEmpty(clientAction = readName(node, 0)))) {
                names.addElement("clientAction");
                values.addElement(StringUtil.concat(clientAction, ".click"));
            }
            String[][] all = collectAll(forms, node);
            options = all[0];
            sel = all[1];
            if (header != null) {
                // a WML task sends its postfields only: its setvars go to the variables (expandAll below)
                collectWithNodes(linked, node, page.isTemplatePage() ? 3 : 1, names, values, selNodes);
            }
            selNames = new String[names.size()];
            names.copyInto(selNames);
            selValues = new String[values.size()];
            values.copyInto(selValues);
            names.removeAllElements();
            values.removeAllElements();
        }

        // password fields are marked with -1
        byte[] inputData = new byte[selNodes.size()];
        for (int k = 0; k < inputData.length; k++) {
            byte[] n = (byte[]) selNodes.elementAt(k);
            if (n[0] == 7 && LayoutNode.getIntAttr(n, WebPage.INPUT_ATTRS, 2) == 3) {
                inputData[k] = -1;
            } else {
                inputData[k] = n[0];
            }
        }
        names.removeAllElements();
        values.removeAllElements();
        // Expands variables in the values in place after loading them from the page's fields.
        if (page.isExtendedForm() || page.isTemplatePage()) {
            expandAll(selValues, linked, node);
        }

        return packRequest(action, flags, defDest, enctype, name, null, method, m, selNames, selValues, options, sel,
                page.pageUrl, dp, inputData);
    }

    /**
     * Handles each type-6 field in every group. A value starting with
     * SidebarParamStore.localPrefix is kept, any other non-empty value is replaced by the string
     * dp.addUpload returns for it, and an empty value becomes an empty array. The result replaces
     * the default in slot 0 and leaves the edit slot as it was.
     */
    public final void resolveFiles(DownloadPage dp) {
        Vector v = page.docFragments;
        for (int i = 0; i < v.size(); i++) {
            Vector linked = (Vector) v.elementAt(i);
            for (int j = 0; j < linked.size(); j++) {
                byte[] n = (byte[]) linked.elementAt(j);
                if (n == null || n[0] != 6) {
                    continue;
                }
                String name = getValue(n);
                short nodeId = (short) LayoutNode.getField(n, 24);
                char[] value;
                if (StringUtil.isNotEmpty(name)) {
                    value = name.startsWith(SidebarParamStore.localPrefix) ? name.toCharArray()
                            : dp.addUpload(name).toCharArray();
                } else {
                    value = new char[0];
                }

                storeValue(nodeId, value, 0);
            }
        }
    }

    /**
     * Gathers changed values (mode 0) from every group, with baseNode as the pressed element, into
     * parallel name and value arrays.
     */
    private String[][] collectAll(Vector vector, byte[] baseNode) {
        int count = vector.size();
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < count; i++) {
            collect((Vector) vector.elementAt(i), baseNode, 0, names, values);
        }
        String[] selNames = new String[names.size()];
        String[] selValues = new String[values.size()];
        names.copyInto(selNames);
        values.copyInto(selValues);
        return new String[][] {
                selNames, selValues
        };
    }

    /**
     * Shortcut for requests without a default destination, enctype (-1), download page or input
     * types.
     */
    public static Object[] createRequest(String action, int flags, String name, String title, int method, int mode,
            String[] names, String[] values, String[] options, String[] sel, String fullAction) {
        return packRequest(action, flags, null, -1, name, title, method, mode, names, values, options, sel,
                fullAction, null, null);
    }

    /**
     * Request layout read by followLink and getCredentials: 0 action, 1 default destination, 2
     * name, 3 title, 4 null, 5 names, 6 values, 7 options, 8 sel, 9 {method, mode, flags,
     * enctype}, 10 full action, 11 download page, 12 input types. Slot 13 starts null, and
     * followLink may store the credential form there.
     */
    private static Object[] packRequest(String action, int flags, String defDest, int enctype, String name,
            String title, int method, int mode, String[] names, String[] values, String[] options, String[] sel,
            String fullAction, DownloadPage download, byte[] inputTypes) {
        Object[] formData = new Object[14];
        formData[0] = action;
        formData[1] = defDest;
        formData[2] = name;
        formData[3] = title;
        formData[4] = null;
        formData[5] = names;
        formData[6] = values;
        formData[7] = options;
        formData[8] = sel;
        formData[9] = new int[] {
                method, mode, flags, enctype
        };
        formData[10] = fullAction;
        formData[11] = download;
        formData[12] = inputTypes;
        return formData;
    }

    public static Object[] createContext(ItemMenu menu, WebPage allCards, WebPage invokingCard) {
        return packContext(menu, allCards, 0, invokingCard);
    }

    public static Object[] createMenuContext(ItemMenu menu, int areaId, WebPage invokingCard) {
        return packContext(menu, menu.getCurrentItem(), areaId, invokingCard);
    }

    /**
     * Request context layout: 0 menu, 1 page, 2 a one-element int array, 3 invoking page.
     * createMenuContext fills slot 1 from the menu's current item and slot 2 with areaId.
     */
    public static Object[] packContext(ItemMenu menu, WebPage allCards, int resourceSavings, WebPage invokingCard) {
        Object[] n = new Object[4];
        n[0] = menu;
        n[1] = allCards;
        n[2] = new int[] {
                resourceSavings
        };
        n[3] = invokingCard;
        return n;
    }

    /**
     * Starts from associationType and applies overrides in order, with a later one winning. An
     * empty src returns associationType at once. Disabled inline links turn 1 into 0, media 1 with
     * defEnable gives 1, a 0 whose src CardContext.lookup finds gives 1, and type 3 gives 1. Under
     * type 1, command and mailto: sources give 0, and a SidebarParamStore.externalHosts match
     * gives 1 last. Type 1 with a mailto: source therefore ends at 0 unless externalHosts matches
     * it.
     */
    public static int resolveTarget(int associationType, String src, boolean defEnable, byte media) {
        int result = associationType;

        if (StringUtil.isEmpty(src))
            return associationType;

        if (!Config.inlineLinks && associationType == 1)
            result = 0;

        if (1 == media && defEnable)
            result = 1;

        if (result == 0 && CardContext.lookup(src, 1) != null)
            result = 1;

        if (associationType == 3)
            result = 1;

        if (associationType == 1 && src.startsWith("http://command/command="))
            result = 0;

        if (associationType == 1 && StringUtil.beginsWith(src, "mailto:"))
            result = 0;

        AppContext.getInstance().updateState();
        if (SidebarParamStore.matches(SidebarParamStore.externalHosts, src)) {
            result = 1;
        }

        return result;
    }

    public static WebPage pageForTarget(int option) {
        return WebPage.forTarget(option == 0 ? 1 : option != 0 && option != 3 ? 0 : 2);
    }

    public static Object[] requestFor(String action) {
        return requestWithMethod(action, 0);
    }

    /**
     * A request with only an action and a method; every other field is null or 0.
     */
    public static Object[] requestWithMethod(String action, int method) {
        return createRequest(action, 0, null, null, method, 0, null, null, null, null, null);
    }

    public static Object[] requestWithParams(String[] names, String[] values, String fullAction) {
        return createRequest(null, 0, null, null, 0, 0, names, values, null, null, fullAction);
    }

    /**
     * Returns the value paired with the first equal name. Returns null for arrays of different
     * lengths, a null argument, or no match.
     */
    public static String findValue(String[] inputs, String[] strings, String inputName) {
        if (inputs == null || strings == null || inputs.length != strings.length || inputName == null) {
            return null;
        }

        int length = inputs.length;
        for (int i = 0; i < length; i++) {
            if (inputName.equals(inputs[i])) {
                return strings[i];
            }
        }
        return null;
    }

    /**
     * Collects in mode 6, which matches none of collectWithNodes's named modes, so every named
     * field with a value is taken, and readValue escapes the values of type-4 elements.
     */
    public final String[][] collectValues() {
        Vector vector = page.docFragments;
        Vector names = new Vector();
        Vector values = new Vector();
        int count = vector.size();
        for (int i = 0; i < count; i++) {
            collect((Vector) vector.elementAt(i), null, 6, names, values);
        }
        String[][] options = new String[2][];
        options[0] = new String[names.size()];
        options[1] = new String[values.size()];
        names.copyInto(options[0]);
        values.copyInto(options[1]);
        return options;
    }

    private void collect(Vector vector, byte[] baseNode, int mode, Vector names, Vector values) {
        collectWithNodes(vector, baseNode, mode, names, values, null);
    }

    /**
     * The mode filters and names fields. Mode 0 takes only changed fields, named by their id in
     * field 21. Modes 1 and 2 leave out blocked fields and every button except baseNode. Mode 3
     * takes only type 18, mode 4 only types 9 and 7, and mode 5 only type 26; other modes take
     * all. The mode is also passed on to readValue and getSelection. richNames, when given,
     * receives the element for each pair added.
     */
    private void collectWithNodes(Vector vector, byte[] baseNode, int mode, Vector names, Vector values,
            Vector richNames) {
        if (vector == null || vector.isEmpty()) {
            return;
        }
        int vSize = vector.size();
        boolean changedOnly = mode == 0;
        boolean exportMode = mode == 1;
        boolean submitMode = mode == 2;
        boolean hiddenOnly = mode == 3;
        boolean variableMode = mode == 4;
        boolean paramMode = mode == 5;
        for (int i = 0; i < vSize; i++) {
            byte[] n = (byte[]) vector.elementAt(i);
            if (n == null) {
                continue;
            }
            int formAttrs = LayoutNode.getField(n, 22);
            if ((exportMode || submitMode) && StringUtil.hasFlag(formAttrs, 1)) {
                continue;
            }
            if (exportMode || submitMode) {
                // only the pressed submit button is sent
                if (n != null && (n[0] == 13 || n[0] == 17) && baseNode != n) {
                    continue;
                }
            }
            String label;
            if (n[0] != 46 && n[0] != 43) {
                label = readName(n, changedOnly ? 1 : 0);
            } else {
                // Types 46 and 43 take their label from slot 1 of their page.resources entry.
                // Their value comes from slot 2 as "1" or "", or from slot 5 as a number.
                int control = LayoutNode.getIntAttr(n, ItemMenu.CONTROL_ATTRS, 0);
                label = (String) ((Object[]) page.resources.elementAt(control))[1];
            }
            if (StringUtil.isEmpty(label)) {
                continue;
            }
            if (changedOnly) {
                short nodeId = (short) LayoutNode.getField(n, 24);
                char[][] values2 = getSlot(page.formList, nodeId);
                // In mode 0 a field without an edit, or with an edit equal to its default, is
                // skipped, except type 6, which is always sent.
                if ((values2[1] == null || StringUtil.equalChars(values2[0], values2[1])) && n[0] != 6) {
                    continue;
                }
            }
            if ((!hiddenOnly || n[0] == 18) && (!variableMode || n[0] == 9 || n[0] == 7) && (!paramMode || n[0] == 26)) {
                if (n[0] == 9) {
                    // A select adds one pair per selected option; mode 4 joins several into one
                    // value with ";", as in "a;b".
                    Vector properValues = getSelection(page.formList, vector, n, 2, mode);
                    int proSize = properValues.size();
                    if (variableMode && proSize > 1) {
                        StringBuffer buffer = new StringBuffer();
                        for (int j = 0; j < proSize; j++) {
                            buffer.append(properValues.elementAt(j));
                            if (j < proSize - 1) {
                                buffer.append(";");
                            }
                        }
                        properValues.removeAllElements();
                        properValues.addElement(buffer.toString());
                        proSize = properValues.size();
                    }
                    for (int j = 0; j < proSize; j++) {
                        names.addElement(label);
                        values.addElement(properValues.elementAt(j));
                        if (richNames != null) {
                            richNames.addElement(n);
                        }
                    }
                } else {
                    String value;
                    if (n[0] == 46) {
                        int control = LayoutNode.getIntAttr(n, ItemMenu.CONTROL_ATTRS, 0);
                        value = ((Boolean) ((Object[]) page.resources.elementAt(control))[2]).booleanValue() ? "1" : "";
                    } else if (n[0] == 43) {
                        int control = LayoutNode.getIntAttr(n, ItemMenu.CONTROL_ATTRS, 0);
                        value = ((Integer) ((Object[]) page.resources.elementAt(control))[5]).toString();
                    } else {
                        value = readValue(page.formList, n, mode);
                    }
                    // A null value, such as an unchecked box or a missing default, adds no pair.
                    if (value != null) {
                        names.addElement(label);
                        values.addElement(value);
                        if (richNames != null) {
                            richNames.addElement(n);
                        }
                    }
                }
            }
        }
    }

    public final Vector getForm(byte[] baseNode) {
        return getFormAt(indexOfForm(baseNode));
    }

    public final Vector getFormAt(int index) {
        Vector v = null;

        if (index >= 0 && index < page.docFragments.size()) {
            v = (Vector) page.docFragments.elementAt(index);
        }

        return v;
    }

    /**
     * Finds the group that holds this exact array, searching the last group first. Returns -1 when
     * no group holds it, and getFormAt then returns null.
     */
    public final int indexOfForm(byte[] node) {
        Vector vector = null;
        int vOffset = 0;

        for (int i = page.docFragments.size() - 1; i >= 0; --i) {
            vector = (Vector) page.docFragments.elementAt(i);
            for (vOffset = vector.size() - 1; vOffset >= 0; --vOffset) {
                if ((byte[]) vector.elementAt(vOffset) == node) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Searches by identity from the end, giving node's last position, or -1.
     */
    public static int indexOfNode(Vector vector, byte[] node) {

        int index = -1;

        if (vector != null && !vector.isEmpty()) {
            int vOffset;
            for (vOffset = vector.size() - 1; vOffset >= 0; --vOffset) {
                if ((byte[]) vector.elementAt(vOffset) == node) {
                    index = vOffset;
                    break;
                }
            }
        }

        return index;
    }

    public final String getValue(byte[] node) {
        return readValue(page.formList, node, 2);
    }

    public static String getValueIn(Vector formList, byte[] node) {
        return readValue(formList, node, 2);
    }

    /**
     * attribIndex is the collect mode. For types 4 and 5, mode 0 gives "check" or "uncheck"; other
     * modes give the CHECK_ATTRS 0 string when on and null when off, escaped in mode 6 for type 4.
     * Types 6, 13, 17 and 18 give their default in modes 0 and 1 and their current value
     * otherwise. Types 7 and 26 always give the current value, and other types give null.
     */
    private static String readValue(Vector formList, byte[] node, int attribIndex) {
        getCharsOf(formList, node, 1);
        String strVal = null;
        char[] chars;

        switch (node[0]) {
            case 4:
            case 5:
                chars = getCharsOf(formList, node, 1);
                if (attribIndex == 0) {
                    return chars[0] == '1' ? "check" : "uncheck";
                }
                if (chars[0] == '1') {
                    strVal = LayoutNode.readString(node, WebPage.CHECK_ATTRS, 0);
                }
                if (attribIndex == 6 && node[0] == 4) {
                    return StringUtil.escape(strVal);
                }
                return strVal;
            case 6:
            case 13:
            case 17:
            case 18:
                if (attribIndex != 0 && attribIndex != 1) {
                    chars = getCharsOf(formList, node, 1);
                    return new String(chars);
                }
                if ((chars = getCharsOf(formList, node, 0)) != null) {
                    return new String(chars);
                }
                return strVal;
            case 7:
            case 26:
                chars = getCharsOf(formList, node, 1);
                return new String(chars);
            default:
                return strVal;
        }
    }

    /**
     * Returns the edit array itself when there is one, so callers that change it change the stored
     * edit. Otherwise it returns a copy of the default, which leaves the default untouched.
     */
    private static char[] copyValue(Vector formList, int index) {
        char[][] value = getSlot(formList, index);
        char[] chars;
        if (value[1] == null) {
            chars = new char[value[0].length];
            System.arraycopy(value[0], 0, chars, 0, value[0].length);
        } else {
            chars = value[1];
        }
        return chars;
    }

    public static char[] getChars(Vector formList, byte[] node) {
        return getCharsOf(formList, node, 1);
    }

    /**
     * Index 1 gives the edit, or the default when there is none; index 2 gives only the edit,
     * possibly null; any other index gives the default. An empty formList gives null.
     */
    public static char[] getCharsOf(Vector formList, byte[] node, int index) {
        if (formList.size() == 0) {
            return null;
        }

        char[][] value = getSlot(formList, (short) LayoutNode.getField(node, 24));

        if (index == 1) {
            return (value[1] != null) ? value[1] : value[0];
        }
        if (index == 2) {
            return value[1];
        }
        return value[0];
    }

    /**
     * Each entry is a two-slot char array; an index outside the list makes Vector.elementAt throw.
     */
    private static char[][] getSlot(Vector formList, int index) {
        return (char[][]) formList.elementAt(index);
    }

    public static String getId(byte[] node) {
        return readName(node, 1);
    }

    /**
     * which 0 reads the offset in field 20, and any other value reads field 21, the one getId
     * uses. An offset of -1 means no name. At the offset, a short byte length comes before the
     * encoded text that StringUtil.decodeInto reads.
     */
    private static String readName(byte[] node, int which) {
        short offset = (short) LayoutNode.getField(node, which == 0 ? 20 : 21);
        if (offset == -1) {
            return null;
        }
        int mediaLength = StringUtil.readShort(node, offset);

        StringBuffer sb = new StringBuffer(mediaLength >> 1);
        StringUtil.decodeInto(node, offset + 2, StringUtil.readShort(node, offset), sb);
        return sb.toString();
    }

    /**
     * Joins the OPTION_ATTRS 0 strings of the selected options with ";", as in "red;blue", and
     * gives null when none is selected.
     */
    public static String getSelectedValues(Vector formList, Vector docNodes, byte[] node) {
        Vector values = getSelection(formList, docNodes, node, 0, 2);

        int numVals = values.size();
        if (numVals > 0) {
            StringBuffer result = new StringBuffer();

            for (int i = 0; i < numVals; i++) {
                result.append(values.elementAt(i));
                if (numVals > 1 && i < numVals - 1) {
                    result.append(";");
                }
            }

            return result.toString();
        }

        return null;
    }

    /**
     * fixupMode 0 returns option indices as decimal strings, padded for a multiple select with ""
     * up to the option count: stored {1, 3} with 4 options gives "1", "3", "", "". Other modes
     * read each selected option's string (OPTION_ATTRS 1 for field 2, else field itself) at group
     * index SELECT_ATTRS 0 plus the stored index, skipping entries that are not options. Any
     * exception ends the loop with the results gathered so far.
     */
    private static Vector getSelection(Vector formList, Vector docNodes, byte[] node, int field, int fixupMode) {
        char[] nodeValue = getCharsOf(formList, node, 1);
        int numValues = nodeValue.length;
        Vector result = new Vector();

        int sNum = LayoutNode.getIntAttr(node, WebPage.SELECT_ATTRS, 0);
        int optionCount = LayoutNode.getIntAttr(node, WebPage.SELECT_ATTRS, 1);
        boolean isMultiple = StringUtil.hasFlag((byte) getFlags(node), 8);

        try {
            if (fixupMode == 0) {
                if (isMultiple) {
                    for (int i = 0; i < numValues; i++) {
                        result.addElement(Integer.toString(nodeValue[i]));
                    }

                    for (int i = 0; i < optionCount - numValues; i++) {
                        result.addElement("");
                    }
                } else {
                    result.addElement(Integer.toString(nodeValue[0]));
                }
            } else {
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < numValues; i++) {
                    int index = nodeValue[i] + sNum;
                    byte[] nodeOption;
                    if (index != -1 && (nodeOption = (byte[]) docNodes.elementAt(index))[0] == 10) {
                        LayoutNode.readStringInto(nodeOption, WebPage.OPTION_ATTRS, field == 2 ? 1 : field, sb);
                        result.addElement(sb.toString());
                        sb.setLength(0);
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static int getFlags(byte[] node) {
        return LayoutNode.getField(node, 22);
    }

    /**
     * Searches entries from index 1 on by id (field 21) and stores value as the edit of the first
     * match.
     */
    public final boolean setNamedValue(Vector formList, String name, String value) {
        if (formList == null || formList.isEmpty() || StringUtil.isEmpty(name)) {
            return false;
        }

        int fSize = formList.size();
        for (int i = 1; i < fSize; i++) {
            byte[] n = (byte[]) formList.elementAt(i);
            if (name.equals(readName(n, 1))) {
                storeValue((short) LayoutNode.getField(n, 24), value == null ? null : value.toCharArray(), 1);
                return true;
            }
        }

        return false;
    }

    public final void setValue(int nodeId, char[] value) {
        storeValue(nodeId, value, 1);
    }

    /**
     * With i 1 the value becomes the edit, or clears the edit when it equals the default, so
     * typing "abc" over a default "abc" leaves no edit. Any other i replaces the default. Negative
     * ids are ignored.
     */
    public final void storeValue(int nodeId, char[] value, int i) {
        if (nodeId < 0) {
            return;
        }
        // slot 0 holds the default value, slot 1 the edited one
        char[][] values = (char[][]) page.formList.elementAt(nodeId);
        char[] chars = values[0];

        if (i == 1) {
            values[1] = StringUtil.equalChars(value, chars) ? null : value;
        } else {
            values[0] = value;
        }
    }

    public static int getSlotId(byte[] node) {
        return LayoutNode.getField(node, 24);
    }

    /**
     * Replaces $name and $(name) references from fromIndex on. Mode 1 puts in the value from
     * WebPage.variables, keyed by the part before any ':', or "" when missing; other modes rewrite
     * the reference as $(name). Scanning resumes after each replacement, so inserted text is not
     * expanded again. "a$x b" with x set to 1 gives "a1 b", and "$$" gives a single "$".
     */
    public static String expandVariables(String value, int mode, int fromIndex) {
        String next;
        for (; !StringUtil.isEmpty(value); value = next) {
            int slot;
            // 36 is the char code of '$'.
            if ((slot = value.indexOf(36, fromIndex)) == -1) {
                return value;
            }
            int[] cursor = new int[1];
            Hashtable functions = WebPage.variables;
            int length = value.length();
            int nameStart = slot + 1;
            int nameEnd = nameStart;
            int end = length;
            // the name may be written as $name or $(name)
            for (int k = nameStart; k < length; k++) {
                char c = value.charAt(k);
                // A ')' ends the name and is consumed with it, so "$(ab)c" replaces five chars and
                // keeps "c".
                if (c == ')') {
                    end = nameEnd + 1;
                    break;
                }
                if (c == '(') {
                    nameStart++;
                } else {
                    // A '$' right after another ends an empty name and pushes the resume point one
                    // further, so the second '$' stays as text.
                    if (c == '$') {
                        end = nameEnd;
                        if (nameStart == nameEnd) {
                            cursor[0]++;
                        }
                        break;
                    }
                    if (!StringUtil.isNameChar(c)) {
                        end = nameEnd;
                        break;
                    }
                }
                nameEnd++;
            }
            String functionName = value.substring(nameStart, nameEnd);
            String replacement = "";
            if (mode == 1) {
                int delimiter;
                // 58 is ':', so "$(x:y)" looks up x.
                if ((delimiter = functionName.indexOf(58)) != -1) {
                    functionName = functionName.substring(0, delimiter);
                }
                if (functions.get(functionName) != null) {
                    replacement = (String) functions.get(functionName);
                }
            } else {
                replacement = StringUtil.concat("$(", functionName, ")");
            }
            cursor[0] += slot + replacement.length();
            // A reference filling the whole string is replaced by the value alone.
            next = slot == 0 && end == length ? replacement
                    : StringUtil.concat(value.substring(0, slot), replacement, value.substring(end)).toString();
            fromIndex = cursor[0];
        }
        return value;
    }

    private void expandAll(String[] attachments, Vector docNodes, byte[] paramElement) {
        loadVariables(docNodes, paramElement);
        int numUrls = attachments.length;
        for (int i = 0; i < numUrls; i++) {
            attachments[i] = expandVariables(attachments[i], 1, 0);
        }
    }

    /**
     * Returns url unchanged when it is empty or has no '$' (char 36). Otherwise it loads the
     * variables from every group and expands in mode 1.
     */
    public final String expandUrl(String url, byte[] paramElement) {
        if (StringUtil.isEmpty(url)) {
            return url;
        }
        if (url.indexOf(36) == -1) {
            return url;
        }
        loadVariables(null, paramElement);

        return expandVariables(url, 1, 0);
    }

    /**
     * Fills the static WebPage.variables: first select and text fields (mode 4) from every group
     * except docNodes, then type-26 fields (mode 5) of docNodes, so the latter are set last and
     * win on equal names. Values are expanded before storing, except those of type-7 fields.
     * Mode-5 pairs have no element recorded, so they are always expanded.
     */
    private void loadVariables(Vector docNodes, byte[] paramElement) {
        Vector v = page.docFragments;
        Vector nameParams = new Vector();
        Vector valParams = new Vector();
        Vector nodeParams = new Vector();
        int vSize = v.size();
        for (int i = 0; i < vSize; i++) {
            Vector vector = (Vector) v.elementAt(i);
            if (docNodes != vector) {
                collectWithNodes(vector, paramElement, 4, nameParams, valParams, nodeParams);
            }
        }
        collect(docNodes, paramElement, 5, nameParams, valParams);
        int dataSize = nameParams.size();
        for (int i = 0; i < dataSize; i++) {
            byte[] n = null;
            if (i < nodeParams.size()) {
                n = (byte[]) nodeParams.elementAt(i);
            }
            String name = (String) nameParams.elementAt(i);
            String value = (String) valParams.elementAt(i);
            if (n == null || n[0] != 7) {
                value = expandVariables(value, 1, 0);
            }
            WebPage.variables.put(name, value);
        }
        nameParams.removeAllElements();
        valParams.removeAllElements();
    }

    /**
     * Does nothing while page.pendingLoads is above 0. Unless hitMode is -1, it searches the next
     * matching element after focusNode/focusIndex and records it in hitNode/hitIndex. hitMode 0
     * focuses it, and also sets it as the last focus, only when it is visible; other hitModes are
     * passed to focusElement as its order.
     */
    public final void restoreFocus() {
        if (page.pendingLoads > 0) {
            return;
        }
        if (page.hitMode != -1) {
            LayoutNode[] nodeArray = {
                    page.focusNode
            };
            int[] idxArray = {
                    page.focusIndex
            };
            byte[] n = findElement(page.rootNode, -2312743543367376144L, null, nodeArray, idxArray, 1);
            page.hitNode = nodeArray[0];
            page.hitIndex = idxArray[0];
            if (n == null) {
                return;
            }
            if (page.hitMode == 0) {
                if (page.isVisibleAt(nodeArray[0], idxArray[0])) {
                    page.currentBlock = page.lastBlock = nodeArray[0];
                    page.nodeIndex = page.lastIndex = idxArray[0];
                }
            } else {
                focusElement(nodeArray[0], idxArray[0], page.hitMode);
            }
        }
    }

    /**
     * The first four chars hold the two hashes, two chars each, so the text starts at char 4.
     */
    private static String recordText(char[] chars) {
        return new String(chars, 4, chars.length - 4);
    }

    /**
     * Returns the text of the first record carrying both hashes. addRecord inserts at the front,
     * so this is the most recently added one. An empty name gives null.
     */
    public static String findRecord(int urlHash, String name) {
        if (StringUtil.isNotEmpty(name)) {
            int hash = name.hashCode();
            for (int i = 0; i < recordTable.size(); i++) {
                char[] chars = (char[]) recordTable.elementAt(i);
                if (StringUtil.readInt(chars, 0) == urlHash && StringUtil.readInt(chars, 2) == hash) {
                    return recordText(chars);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Builds the key, then the hash, then the text chars, and inserts the record at index 0, so
     * the table runs newest first. A null text stores only the 4-char header, which recordText
     * reads back as "".
     */
    private static void addRecord(int key, int hash, String url) {
        char[] data = url == null ? new char[0] : url.toCharArray();
        char[] chars = new char[4 + data.length];
        StringUtil.writeInt(chars, 0, key);
        StringUtil.writeInt(chars, 2, hash);
        for (int i = 4; i < chars.length; i++) {
            chars[i] = data[i - 4];
        }
        recordTable.insertElementAt(chars, 0);
    }

    public static void clearRecords() {
        recordTable.removeAllElements();
    }

    /**
     * Serializes the table as a short count, then for each record a short char count and its
     * chars, and scrambles the result with StringUtil.scramble. securityMode 2 or any exception
     * gives null. Before writing, records beyond the size limit are removed from the table itself.
     */
    public static byte[] saveRecords() {
        if (Config.securityMode == 2) {
            return null;
        }

        int dSize = 0;
        int lastMatch = 0;
        int bSize = 0;
        int maxData = Config.storageLimit();
        // The limit is the smaller of Config.storageLimit() and 5120 bytes, with each char
        // counting 2. With records of 600 chars (1200 bytes), the fifth record passes the limit,
        // and it is removed along with the rest of its URL group and everything after.
        maxData = (maxData < 5120) ? maxData : 5120;

        // drop whole URL groups from the end once the size limit is reached
        for (int i = 0; i < recordTable.size(); i++) {
            char[] record = (char[]) recordTable.elementAt(i);
            int index = StringUtil.readInt(record, 0);

            // bSize marks where the current run of records sharing a URL hash begins, so trimming
            // starts at a group boundary.
            if (lastMatch != index) {
                bSize = i;
                lastMatch = index;
            }

            dSize += record.length << 1;

            if (dSize > maxData) {
                for (int j = recordTable.size() - 1; j >= bSize; j--) {
                    recordTable.removeElementAt(j);
                }
                break;
            }
        }

        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            int rSize = recordTable.size();

            dos.writeShort(rSize);
            for (int i = 0; i < rSize; i++) {
                char[] record = (char[]) recordTable.elementAt(i);
                dos.writeShort(record.length);

                for (int j = 0; j < record.length; j++) {
                    dos.writeChar(record[j]);
                }
            }

            return StringUtil.scramble(bos.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            StringUtil.closeOutput(bos);
            StringUtil.closeOutput(dos);
        }
    }

    /**
     * Unscrambles data in place and appends the records it holds to the current table without
     * clearing it. A truncated or bad stream stops the loop and keeps the records read so far.
     * Null data does nothing.
     */
    public static void loadRecords(byte[] data) {
        if (data == null) {
            return;
        }

        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            StringUtil.unscramble(data);
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            short dataSize = dis.readShort();
            for (int i = 0; i < dataSize; i++) {
                char[] chars = new char[dis.readShort()];
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = dis.readChar();
                }

                recordTable.addElement(chars);
            }
        } catch (Exception e) {
            return;
        } finally {
            StringUtil.closeInput(bis);
            StringUtil.closeInput((InputStream) dis);
        }
    }

    // returns user name field, user value, password field, password value
    private static String[] getCredentials(Object[] values) {
        // In slot 12, type 7 marks text fields and -1 marks passwords. The scan stops at the first
        // password, so the user entries come from the last text field before it; with no password,
        // slots 2 and 3 stay null. When names has one more entry than types, because of the
        // leading clientAction pair, the index is shifted by one.
        String[] names = (String[]) values[5];
        String[] urls = (String[]) values[6];
        byte[] types = (byte[]) values[12];
        String[] results = new String[4];

        for (int i = 0; i < types.length; i++) {
            if (types[i] == 7 || types[i] == -1) {
                int index = (types.length == names.length) ? i : i + 1;

                if (types[i] == -1) {
                    results[2] = names[index];
                    results[3] = urls[index];
                    return results;
                }

                results[0] = names[index];
                results[1] = urls[index];
            }
        }

        return results;
    }

    /**
     * Applies a choice for the form's URL. "3" adds the URL hash to the never-offer list. "2"
     * removes the stored pair being replaced, and any other action trims the URL's records. Both
     * of these then add the user record, when the form has a user field, and the password record
     * at the front.
     */
    public static void storeCredentials(Object[] values, String action) {
        int uuid = hashUrl((String) values[0]);

        if (action.equals("3")) {
            StringUtil.appendValue(PageNavigator.sizeTable, uuid);
            return;
        }

        String[] insurance = getCredentials(values);
        int key;
        if (action.equals("2")) {
            key = uuid;
            int hashCode = insurance[2].hashCode();
            if (StringUtil.isEmpty(insurance[0])) {
                // Without a user field, the oldest password record for this field name is removed,
                // since the scan runs from the end.
                for (int i = recordTable.size() - 1; i >= 0; i--) {
                    char[] chars = (char[]) recordTable.elementAt(i);
                    if (StringUtil.readInt(chars, 0) == key && hashCode == StringUtil.readInt(chars, 2)) {
                        recordTable.removeElementAt(i);
                        break;
                    }
                }
            } else {
                boolean removedUser = false;
                int userHash = insurance[0].hashCode();
                // Scanning from the end, a matching user record is removed first. The password
                // record of the same save, which addRecord put just before it, is reached next and
                // removed too.
                for (int i = recordTable.size() - 1; i >= 0; i--) {
                    char[] chars = (char[]) recordTable.elementAt(i);
                    int recordKey = StringUtil.readInt(chars, 0);
                    if (recordKey == key && userHash == StringUtil.readInt(chars, 2)
                            && recordText(chars).equals(insurance[1])) {
                        recordTable.removeElementAt(i);
                        removedUser = true;
                    }
                    if (recordKey == key && hashCode == StringUtil.readInt(chars, 2) && removedUser) {
                        recordTable.removeElementAt(i);
                        break;
                    }
                }
            }
        } else {
            key = uuid;
            // Counts this URL's records that carry the field hash of the first one met, which is
            // the newest. At the fifth, all of this URL's records from there on are removed, so
            // the newest four remain before the new pair is added.
            int firstHash = 0;
            boolean seen = false;
            int seriesCount = 0;
            int cutIndex = -1;
            // keep at most five entries per URL
            for (int i = 0; i < recordTable.size(); i++) {
                char[] chars = (char[]) recordTable.elementAt(i);
                int recordKey = StringUtil.readInt(chars, 0);
                if (seen && recordKey == key && firstHash == StringUtil.readInt(chars, 2)) {
                    seriesCount++;
                }
                if (recordKey == key && !seen) {
                    seen = true;
                    firstHash = StringUtil.readInt(chars, 2);
                    seriesCount++;
                }
                if (seriesCount == 5) {
                    cutIndex = i;
                    break;
                }
            }
            if (cutIndex > 0) {
                for (int i = recordTable.size() - 1; i >= cutIndex; i--) {
                    if (StringUtil.readInt((char[]) recordTable.elementAt(i), 0) == key) {
                        recordTable.removeElementAt(i);
                    }
                }
            }
        }
        if (!StringUtil.isEmpty(insurance[0])) {
            addRecord(key, insurance[0].hashCode(), insurance[1]);
        }
        // The password text is stored empty for https URLs outside trustedHosts, keeping only the
        // field's hash.
        boolean isHttps = ((String) values[0]).toLowerCase().startsWith("https://");
        boolean trusted = SidebarParamStore.matches(SidebarParamStore.trustedHosts, (String) values[0]);
        addRecord(uuid, insurance[2].hashCode(), isHttps && !trusted ? "" : insurance[3]);
    }

    /**
     * Hashes the URL only up to '?', char 63, so addresses that differ only in their query share
     * records. Input that StringUtil.isNotEmpty rejects gives 0.
     */
    public static int hashUrl(String s2) {
        int hashCode = 0;

        if (StringUtil.isNotEmpty(s2)) {
            int queryIndex = s2.indexOf(63);
            if (queryIndex >= 0) {
                s2 = s2.substring(0, queryIndex);
            }

            hashCode = s2.hashCode();
        }

        return hashCode;
    }

    /**
     * Creates the table on first use; a later put for the same element array replaces its key.
     */
    public final void putKey(byte[] node, String key) {
        if (pageKeys == null) {
            pageKeys = new Hashtable(4);
        }

        pageKeys.put(node, key);
    }

    /**
     * Reads the focused element's key "urlHash:fieldHash:..." and lists every record carrying both
     * hashes as {text, other, {0}}, shown with menu flags 24. other is the text of the last
     * non-matching record before it; for user records, that is the password record of the same
     * save, which addRecord placed just before.
     */
    public final void showRecords() {
        String key = (String) pageKeys.get(page.getActiveElement());
        if (StringUtil.isEmpty(key)) {
            return;
        }

        String[] entries = StringUtil.split(key, ":");
        int uuid = StringUtil.parseInt(entries[0]);
        int hashCode = StringUtil.parseInt(entries[1]);
        int size = recordTable.size();

        Vector menu = new Vector();
        String lastString = null;
        for (int i = 0; i < size; i++) {
            char[] chars = (char[]) recordTable.elementAt(i);
            if (StringUtil.readInt(chars, 0) == uuid && StringUtil.readInt(chars, 2) == hashCode) {
                menu.addElement(new Object[] {
                        recordText(chars), lastString, new int[] {
                                0
                        }
                });
            } else {
                lastString = recordText(chars);
            }
        }

        ItemMenu.showChoiceList(menu, 24);
    }

    /**
     * Puts url into the focused element with page.setInputText, and stores data as the edit of the
     * first password field in the form group named by the third part of the element's key. Then it
     * bumps page.revision.
     */
    public final void fillCredentials(String url, String data) {
        byte[] key = page.getActiveElement();
        int formId = StringUtil.parseInt(StringUtil.split((String) pageKeys.get(key), ":")[2]);
        Vector linked = (Vector) page.docFragments.elementAt(formId);

        page.setInputText(url.toCharArray());
        int size = linked.size();
        for (int i = 0; i < size; i++) {
            byte[] n = (byte[]) linked.elementAt(i);
            if (n != null && n[0] == 7 && LayoutNode.getIntAttr(n, WebPage.INPUT_ATTRS, 2) == 3) {
                short nodeId = (short) LayoutNode.getField(n, 24);
                page.nodeStore.storeValue(nodeId, data.toCharArray(), 1);
                break;
            }
        }

        page.revision++;
    }

    /**
     * Throws runtime exceptions and errors as they are; any other throwable comes back wrapped,
     * with its toString as the message, for the caller to throw.
     */
    private static RuntimeException sneakyThrow(Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /* Names other classes call these members by. */

    /** The editor's item 11, offered while the field has stored records (TextEntry soundHint): the stored accounts to choose, as showRecords. */
    public final void clear() {
        showRecords();
    }

    /** Names and values of every form field, as collectValues. */
    public final String[][] getFormValues() {
        return collectValues();
    }

    /** Request context for a menu, as createMenuContext. */
    public static Object[] newFrameAt(ItemMenu menu, int areaId, WebPage invokingCard) {
        return createMenuContext(menu, areaId, invokingCard);
    }

    /** Fill the file fields with the uploads of a download page, as resolveFiles. */
    public final void setListener(DownloadPage dp) {
        resolveFiles(dp);
    }

    /**
     * Request a node's link again. The context names the menu that shows the given page, or the
     * active menu when the page has none.
     */
    public final boolean reload(byte[] node, AppContext target, WebPage shown) {
        ItemMenu menu = shown == null ? null : shown.ownerMenu;
        return followLink(node, target, menu == null ? target.getCurrentPage() : menu);
    }

    /** Focus a node, as focusElement. */
    public final boolean select(LayoutNode block, int index, int order) {
        return focusElement(block, index, order);
    }

    /** Focus a node, as focusElement. */
    public final boolean focus(LayoutNode block, int index, int order) {
        return focusElement(block, index, order);
    }

    /** Names and values of every form field, as collectValues. */
    public final String[][] getValues() {
        return collectValues();
    }

    /** A page resource image by name, as getImage. */
    public final Image loadImage(String icon) {
        return getImage(icon);
    }

    /** The phone text box's command 526, as the editor's item 11: the focused field's stored accounts to choose, as showRecords. */
    public final void reset() {
        showRecords();
    }

    /** Fill the focused login form with a chosen stored record, as fillCredentials. */
    public final void submit(String text, String data) {
        fillCredentials(text, data);
    }

    /** Submit a select's form after a pick when it asks for that, as autoSubmit. */
    public final boolean activate(byte[] node) {
        return autoSubmit(node);
    }

    /** Focus a node just added to the page, as focusElement. */
    public final boolean bind(LayoutNode block, int index, int order) {
        return focusElement(block, index, order);
    }
}
