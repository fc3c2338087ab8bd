/*
 * Runs on the touch device set up by DownloadsTest.start and reuses the NavigationTest and
 * FormsTest helpers. One test logs in with two accounts, then shows that the phone text box's
 * command lists them on the login field only and that a pick fills both fields. The other turns
 * item 42 on and checks that neither a visited page nor a search's words reach Config's history or
 * search terms.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

/** On the touch device: the phone text box's command 526 (stored accounts), and item 42 keeping no history. */
class PasswordsTest {

    /** FIRE on the focused field opens the phone's text box; its command 526 is chosen from the box's commands. */
    static void savedAccounts(AppContext app) throws Exception {
        // FIRE on a text field hands it to the phone's TextBox; the wait gives that box up to 3000
        // ms to become current.
        NavigationTest.select();
        assertTrue(Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() instanceof TextBox;
            }
        }, 3000), "the phone's text box opens");
        // The app's exitCommand is sent with the TextBox as its displayable, which is how the
        // box's command list reaches the stored accounts.
        app.commandAction(app.exitCommand, Emulator.current());
    }

    static boolean picked(ItemMenu list, String name) {
        // Each listed row is an Object[] whose element 0 is the account name.
        Object[] row = (Object[]) list.getCurrentItem().getSelectedData();
        return row != null && name.equals(row[0]);
    }

    @Test
    void storedAccountsListedAndKept() throws Exception {
        AppContext app = DownloadsTest.start();
        Config.securityMode = 1; // accounts are kept without the question
        String[][] accounts = {{"ann", "pw1"}, {"bob", "pw2"}};
        // Each account is sent from its own freshly opened tab, so each login is a separate submit
        // and store.
        for (int i = 0; i < 2; i++) {
            WebPage home = FormsTest.open("index.html", "Stub home");
            NavigationTest.login(home, app.getCurrentPage(), accounts[i][0], accounts[i][1]);
            assertTrue(NavigationTest.waitTitle("Received"), "the login form is sent and its account kept");
        }
        WebPage home = FormsTest.open("index.html", "Stub home");
        ItemMenu tab = app.getCurrentPage();
        // a field with no stored account: nothing is listed, and no account is lost
        NavigationTest.focusOn(home, "q");
        savedAccounts(app);
        assertTrue(app.getCurrentPage() == tab, "no list opens");
        NavigationTest.focusOn(home, "user");
        savedAccounts(app);
        ItemMenu list = app.getCurrentPage();
        assertFalse(list == tab, "the login field's stored accounts are listed");
        String shown = "";
        for (int i = 0; i < list.getCurrentItem().resources.size(); i++) {
            shown += ((Object[]) list.getCurrentItem().resources.elementAt(i))[0] + " ";
        }
        // The row order is the reverse of the login order: bob, sent last, comes first.
        assertEquals("bob ann ", shown, "both accounts, the last one kept first");
        // At most four DOWN presses, stopping once ann's row is selected.
        for (int i = 0; i < 4 && !picked(list, "ann"); i++) {
            Emulator.key(-2);
        }
        assertTrue(picked(list, "ann"), "DOWN reaches the account");
        Emulator.key(-5);
        // focusOn returns the field's node bytes, which nodeStore maps to the value now filled in.
        assertEquals("ann", home.nodeStore.getValue(NavigationTest.focusOn(home, "user")));
        assertEquals("pw1", home.nodeStore.getValue(NavigationTest.focusOn(home, "pass")), "the pick fills the form");
    }

    /** Item 42 on (the main menu's first item): a visited page and a search's words are not kept. */
    @Test
    void itemFortyTwoKeepsNoVisitOrSearch() throws Exception {
        final AppContext app = DownloadsTest.start();
        // Starting from 0 means the F1 then 1 below turns item 42 on, not off.
        Config.sortMode = 0;
        Emulator.key(-6);
        Emulator.key('1');
        assertTrue(AppContext.isAutoMode(), "item 42 is on");
        try {
            FormsTest.open("second.html", "Second");
            // UP at most four times, until the header is in state 0 with a focused cell.
            for (int i = 0; i < 4 && (app.headerBar.state != 0 || app.headerBar.focusIndex < 0); i++) {
                Emulator.key(-1);
            }
            // This key moves along the header from the address box to the search box, as the mode
            // 1 check shows.
            Emulator.key(-4);
            Emulator.key(-5);
            assertTrue(TextEntry.isDialogMode() && SuggestionList.getInstance().mode == 1, "the header's search box");
            TextEntry.getInstance().setText("kept words");
            Emulator.key(-5);
            assertTrue(NavigationTest.waitTitle("Search: kept words"), "the search's results page loads");
            assertFalse(Config.searchTerms.contains("kept words"), "the words are not kept");
            // Every kept visit is checked, so neither second.html nor the search page may appear
            // anywhere in the history.
            for (int i = 0; i < Config.visitHistory.size(); i++) {
                String url = ((BookmarkEntry) Config.visitHistory.elementAt(i)).url;
                assertTrue(url.indexOf("second.html") < 0 && url.indexOf("search") < 0, "a visit is kept: " + url);
            }
        } finally {
            Config.sortMode = 0;
        }
    }
}
