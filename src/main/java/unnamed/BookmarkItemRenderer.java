package unnamed;

/** Adds one row of the bookmark list (element type 59, painted by BookmarkScreen.paintItem) to a page. */
public final class BookmarkItemRenderer {
    private BookmarkItemRenderer() {
    }

    /**
     * Appends the row for bookmarks[index] at the current node. Its data is {index into
     * BookmarkScreen.bookmarks, position of the row in the list}.
     */
    public static void render(WebPage p, int index, int position) {
        // Every row spans the full canvas width at the default row height.
        ItemMenu.addCustomElement(p, 59, AppContext.getInstance().getWidth(), ItemMenu.getDefaultRowHeight(),
                new Object[]{new Integer(index), new Integer(position)});
    }
}
