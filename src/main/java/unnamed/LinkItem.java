package unnamed;

/** A link row on a local list page (element 42): its title, its address and its kind (0 opens as "ext:e:", others as "ext:a:"). */
public final class LinkItem {
    public String title;
    public String url;
    public int kind;

    /**
     * Stores the three values as given; nothing is checked here.
     */
    public LinkItem(String title, String url, int kind) {
        this.title = title;
        this.url = url;
        this.kind = kind;
    }
}
