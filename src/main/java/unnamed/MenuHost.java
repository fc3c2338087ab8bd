package unnamed;

/** What a popup Menu calls back on the screen that shows it. */
public interface MenuHost {

    void showMenu(Menu menu);

    /**
     * Takes no menu, unlike the other calls.
     */
    void closeMenus();

    void handleSelect(Menu menu, int keyCode);

    void openItem(Menu menu, Object item);
}
