package unnamed;

/** The stored record a page was restored from (WebPage.record); nothing reads its contents yet. */
public final class PageRecord {
}
