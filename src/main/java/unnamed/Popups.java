package unnamed;

/** The stored notices ("popups"): a list page of rows (kind 54), a page per notice with its link rows (kind 53), answers to requests. */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;


public final class Popups {

    /** Record store holding the notices, one record for the whole list. */
    private static final String STORE = "popups";

    /** Notice types: 0 a notice with a link, 1 a request to accept or decline, 2 a fixed notice. */
    private static final int TYPE_REQUEST = 1;

    // fields of a notice (an Object[])
    private static final int TITLE = 0;
    private static final int TEXT = 1;
    /** The link of a type 0 notice; the accept address of a request. */
    private static final int URL = 2;
    /** The decline address of a request. */
    private static final int URL2 = 3;
    /** byte[]{type, state (1 unread, 0 read), answer (-1 none, 0 accepted, 1 declined), shown (0/1)}. */
    private static final int FLAGS = 4;
    /** The page open(index) built for the notice, or null. */
    private static final int PAGE = 5;

    private static final int F_TYPE = 0;
    private static final int F_STATE = 1;
    private static final int F_ANSWER = 2;
    private static final int F_SHOWN = 3;

    /** Repaint flags the element activations return (whole view). */
    private static final int REPAINT = 2359418;

    private static Popups instance;

    private final Vector items = new Vector();
    /** The list changed since it was stored. */
    private boolean dirty;
    /** The tab (overlay) showing the list page, or null. */
    private ItemMenu listMenu;
    /** The request the open answer choice list is about, -1 for none. */
    private int pending = -1;

    private Popups() {
        load();
    }

    public static Popups getInstance() {
        if (instance == null) {
            instance = new Popups();
        }
        return instance;
    }

    public static Popups get() {
        return getInstance();
    }

    /** 0 while no notice page is open, 1 while one is. */
    public byte state;
    /** The notice opened last. */
    public int lastIndex;

    /**
     * The notice page shows: the notice it was opened for, or the notice of its focused row (kind 54);
     * -1 when the page is about no notice.
     */
    public static int indexOf(WebPage page) {
        if (page == null) {
            return -1;
        }
        Popups popups = getInstance();
        int count = popups.items.size();
        for (int i = 0; i < count; i++) {
            if (popups.item(i)[PAGE] == page) {
                return i;
            }
        }
        byte[] focused = page.getCursorBytes();
        if (focused != null && focused[0] == 54) {
            Object data = page.getData(focused);
            if (data instanceof Integer) {
                int slot = ((Integer) data).intValue();
                if (slot >= 0 && slot < count) {
                    return slot;
                }
            }
        }
        return -1;
    }

    public final boolean hasItems() {
        return !items.isEmpty();
    }

    public final int getType(int slot) {
        return valid(slot) ? flags(slot)[F_TYPE] : -1;
    }

    /** 1 while the notice is unread, 0 once read. */
    public final byte getState(int slot) {
        return valid(slot) ? flags(slot)[F_STATE] : 0;
    }

    /** Flips the notice between unread and read. */
    public final void toggle(int slot) {
        if (valid(slot)) {
            byte[] f = flags(slot);
            f[F_STATE] = (byte) (f[F_STATE] == 1 ? 0 : 1);
            changed();
        }
    }

    public final String getTitle(int slot) {
        return valid(slot) ? (String) item(slot)[TITLE] : null;
    }

    /** The notice's text. */
    public final String getData(int slot) {
        return valid(slot) ? (String) item(slot)[TEXT] : null;
    }

    /** Remembers that the notice was shown once; rows of notices never shown carry a mark. */
    public final void markShown(int slot) {
        if (valid(slot) && flags(slot)[F_SHOWN] == 0) {
            flags(slot)[F_SHOWN] = 1;
            changed();
        }
    }

    /** Shows the list of notices over the current page; does nothing when there are none. */
    public final void show() {
        if (items.isEmpty()) {
            return;
        }
        AppContext app = AppContext.getInstance();
        listMenu = app.openPage(buildList(0), null, app.backCommand);
        reset();
        app.invalidate(REPAINT);
    }

    /** Moves the notice to the top of the list (where 0) or to its end (where 1). */
    public final void move(int index, int where) {
        if (!valid(index)) {
            return;
        }
        Object[] entry = item(index);
        items.removeElementAt(index);
        if (where == 0) {
            items.insertElementAt(entry, 0);
        } else {
            items.addElement(entry);
        }
        changed();
        refreshList(where == 0 ? 0 : items.size() - 1);
    }

    /** Opens the notice in a page of its own and marks it read; an unanswered request gets accept/decline keys. */
    public final void open(int index) {
        if (!valid(index)) {
            return;
        }
        AppContext app = AppContext.getInstance();
        Object[] entry = item(index);
        byte[] f = flags(index);
        if (f[F_STATE] == 1) {
            f[F_STATE] = 0;
            changed();
        }
        markShown(index);
        state = 1;
        lastIndex = index;
        WebPage page = WebPage.create();
        page.encoding = AppContext.defaultStyle;
        page.startLoad();
        page.addText((String) entry[TEXT]);
        page.pushBd();
        int width = app.getWidth();
        int rowHeight = ItemMenu.getRowHeight(24);
        // a request shows its two addresses only through the answer keys
        if (f[F_TYPE] != TYPE_REQUEST && StringUtil.isNotEmpty((String) entry[URL])) {
            ItemMenu.addCustomElement(page, 53, width, rowHeight, new Object[]{entry[URL], entry[URL]});
            page.pushBd();
        }
        page.stopLoad();
        page.setTitle((String) entry[TITLE]);
        entry[PAGE] = page;
        if (f[F_TYPE] == TYPE_REQUEST && f[F_ANSWER] == -1) {
            app.openPage(page, app.acceptCommand, app.declineCommand);
        } else {
            app.openPage(page, null, app.backCommand);
        }
        app.invalidate(REPAINT);
    }

    /** Deletes the notice. */
    public final void remove(int index) {
        if (!valid(index)) {
            return;
        }
        items.removeElementAt(index);
        changed();
        refreshList(Math.min(index, items.size() - 1));
    }

    /** Deletes every notice of the type of the one at index. */
    public final void clear(int index) {
        if (!valid(index)) {
            return;
        }
        int type = flags(index)[F_TYPE];
        for (int i = items.size() - 1; i >= 0; i--) {
            if (flags(i)[F_TYPE] == type) {
                items.removeElementAt(i);
            }
        }
        changed();
        refreshList(0);
    }

    /** Deletes all notices, stored ones too. */
    public final void dismissAll() {
        items.removeAllElements();
        pending = -1;
        changed();
        save();
        refreshList(0);
    }

    /**
     * Answers the request the page is about: answer 0 accepts, 1 declines. Returns -2 when the page is
     * about no notice, -1 when the notice is no request or was answered already, 0 when the answer was
     * kept (the caller closes the page), 1 when the answer address was opened instead.
     */
    public final int respond(WebPage page, int answer) {
        state = 0;
        return answer(indexOf(page), answer);
    }

    /** The choice made in the answer list activate opened for a request: 0 accept, 1 decline. */
    public final void select(int choice) {
        int index = pending;
        pending = -1;
        if (answer(index, choice) < 0) {
            AppContext.getInstance().invalidate(REPAINT);
        }
    }

    /** Marks the list changed (its notices or its look): it is stored by reset, and rebuilt now when it is shown. */
    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty && listMenu != null) {
            refreshList(indexOf(listMenu.getCurrentItem()));
        }
    }

    /** Stores the list when it changed since it was last stored (on pause and exit). */
    public final void reset() {
        if (dirty) {
            save();
        }
    }

    // ------------------------------------------------------------ the rows

    /** Paints a link row of a notice page (kind 53): data {label, address}. */
    public static boolean paintItem(Painter painter, int[] rect, Object data) {
        Object[] row = (Object[]) data;
        WebPage page = AppContext.getInstance().getCurrentPage().getCurrentItem();
        boolean selected = page != null && page.isSelected(data);
        return ItemMenu.paintListRow(painter, rect, Config.colors[250], null, null, (String) row[0], selected);
    }

    /** Follows a link row (kind 53): the notice page closes and the address opens in the tab below. */
    public static int activateItem(WebPage page, Object data) {
        String url = (String) ((Object[]) data)[1];
        if (StringUtil.isEmpty(url)) {
            return 0;
        }
        AppContext app = AppContext.getInstance();
        app.refreshLayout();
        app.navigate(url, 0);
        return REPAINT;
    }

    /**
     * Paints a row of the list (kind 54): data is the notice's index. Unread notices use the link
     * colour; with the large list style (uiStyle 2 and up) a second line shows the start of the text.
     */
    public final boolean paint(Painter painter, int[] rect, Object data) {
        int slot = ((Integer) data).intValue();
        if (!valid(slot)) {
            return false;
        }
        WebPage page = AppContext.getInstance().getCurrentPage().getCurrentItem();
        boolean selected = page != null && page.isSelected(data);
        byte[] f = flags(slot);
        int color = Config.colors[f[F_STATE] == 1 ? 403 : 250];
        String title = getTitle(slot);
        if (f[F_SHOWN] == 0) {
            title = "* " + title;
        }
        if (Config.uiStyle < 2) {
            return ItemMenu.paintListRow(painter, rect, color, null, null, title, selected);
        }
        int left = rect[0];
        int top = rect[1];
        int w = rect[2];
        int h = rect[3];
        int line = StringUtil.getFontHeight(AppContext.defaultStyle);
        painter.save();
        if (selected) {
            ItemMenu.paintHighlight(painter, left, top, w, h);
            color = Config.colors[326];
        }
        painter.setFont(AppContext.defaultStyle);
        painter.setColor(color);
        painter.drawString(title, left + 4, top + 2, w - 8, line, 1, 1, "...", true, 0);
        painter.setColor(selected ? color : Config.colors[141]);
        painter.drawString(getData(slot), left + 4, top + 4 + line, w - 8, line, 1, 1, "...", true, 0);
        painter.restore();
        return true;
    }

    /** Opens the notice of a list row (kind 54); an unanswered request first asks for the answer. */
    public final int activate(Object data) {
        int slot = ((Integer) data).intValue();
        if (!valid(slot)) {
            return 0;
        }
        byte[] f = flags(slot);
        if (f[F_TYPE] == TYPE_REQUEST && f[F_ANSWER] == -1) {
            if (f[F_STATE] == 1) {
                f[F_STATE] = 0;
                changed();
            }
            markShown(slot);
            pending = slot;
            Vector choices = new Vector(2);
            choices.addElement(new Object[]{Strings.get(137), null, new int[]{0}});
            choices.addElement(new Object[]{Strings.get(138), null, new int[]{0}});
            ItemMenu.showChoiceList(choices, 16);
        } else {
            open(slot);
        }
        return REPAINT;
    }

    // ------------------------------------------------------------ inside

    private Object[] item(int index) {
        return (Object[]) items.elementAt(index);
    }

    private byte[] flags(int index) {
        return (byte[]) item(index)[FLAGS];
    }

    private boolean valid(int index) {
        return index >= 0 && index < items.size();
    }

    private void changed() {
        dirty = true;
    }

    /** Keeps the answer of a request and opens its address for that answer; see respond for the results. */
    private int answer(int index, int answer) {
        if (!valid(index)) {
            return -2;
        }
        byte[] f = flags(index);
        if (f[F_TYPE] != TYPE_REQUEST || f[F_ANSWER] != -1 || (answer != 0 && answer != 1)) {
            return -1;
        }
        f[F_ANSWER] = (byte) answer;
        f[F_STATE] = 0;
        changed();
        save();
        String url = (String) item(index)[answer == 0 ? URL : URL2];
        if (StringUtil.isEmpty(url)) {
            return 0;
        }
        AppContext app = AppContext.getInstance();
        // the notice page (or the answer list) is closed first so the address opens in the tab below
        if (item(index)[PAGE] != null && app.getCurrentPage().getCurrentItem() == item(index)[PAGE]) {
            app.refreshLayout();
        }
        app.navigate(url, 0);
        return 1;
    }

    /** The list page: one row (kind 54) per notice, its index as data; focus on row focus. */
    private WebPage buildList(int focus) {
        WebPage page = WebPage.create();
        page.encoding = AppContext.defaultStyle;
        page.docFlags |= 8;
        page.startLoad();
        int width = AppContext.getInstance().getWidth();
        int line = StringUtil.getFontHeight(AppContext.defaultStyle);
        int rowHeight = Config.uiStyle < 2 ? ItemMenu.getRowHeight(24) : (line << 1) + 8;
        if (focus < 0 || focus >= items.size()) {
            focus = 0;
        }
        LayoutNode block = page.currentNode;
        int focusIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            ItemMenu.addCustomElement(page, 54, width, rowHeight, new Integer(i));
            if (i == focus) {
                focusIndex = block.childCount - 1;
            }
            page.pushBd();
        }
        page.stopLoad();
        page.nodeStore.focusElement(block, focusIndex, 0);
        return page;
    }

    /** Rebuilds the list page in place when it is the page shown, so row indexes follow the list. */
    private void refreshList(int focus) {
        AppContext app = AppContext.getInstance();
        if (listMenu == null || app.getCurrentPage() != listMenu) {
            listMenu = null;
            return;
        }
        if (items.isEmpty()) {
            listMenu = null;
            app.refreshLayout();
        } else {
            listMenu.disposeItems();
            listMenu.addItem(buildList(focus));
        }
        app.invalidate(REPAINT);
    }

    private void load() {
        byte[] record = Config.readRecord(STORE);
        if (record == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Object[] entry = new Object[6];
                entry[TITLE] = in.readUTF();
                entry[TEXT] = in.readUTF();
                entry[URL] = in.readUTF();
                entry[URL2] = in.readUTF();
                byte[] f = new byte[4];
                in.readFully(f);
                entry[FLAGS] = f;
                items.addElement(entry);
            }
        } catch (Exception e) {
            // a damaged store: the notices read so far are kept
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(items.size());
            for (int i = 0; i < items.size(); i++) {
                Object[] entry = item(i);
                for (int k = TITLE; k <= URL2; k++) {
                    out.writeUTF(entry[k] == null ? "" : (String) entry[k]);
                }
                out.write(flags(i));
            }
            out.flush();
            if (Config.writeRecord(STORE, bytes.toByteArray())) {
                dirty = false;
            }
        } catch (Exception e) {
        }
    }
}
