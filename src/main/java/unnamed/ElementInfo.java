package unnamed;

/** Geometry of a page element record: where the element sits on its page. */
public final class ElementInfo {
    private ElementInfo() {}

    /**
     * The element's page rectangle {x, y, width, height}, looked up in the page's focused block;
     * null when the element is not a child of that block.
     */
    public static long[] bounds(WebPage page, byte[] data) {
        // Only the focused block is searched, so an element in any other block of the page gives
        // null.
        LayoutNode block = page.currentBlock;
        if (block == null || data == null) {
            return null;
        }
        int index = block.indexOfChild(data);
        if (index < 0) {
            return null;
        }
        // The widths and heights arrays are indexed by child position, the same index that
        // nodePosition takes.
        int[] position = page.nodePosition(block, index);
        return new long[]{position[0], position[1], block.widths[index], block.heights[index]};
    }
}
