package unnamed;

/** One record shared by the protobuf-style message tree (PageLoader), the cached resource table and the bookmark list. */
public final class BookmarkEntry {
    /** Message node: field number of the slot; -1 marks a cached resource as ready to read. */
    public short fieldNumber;
    /** Message node: value type (1-3 varint, 4-5 fixed32, 9-10 fixed64, 11 bool, 12 string, 13 bytes, 14 nested);
     *  cached resource: 0 compressed, 1 plain. */
    public byte type;
    /** Message node: 3 for a repeated slot; cached resource: trailer length; bookmark: 1 folder, 2 fixed, 8 read-only, 16 WAP page. */
    public byte flags;
    /** Message node: the value, or the Object[] of child slots of a nested node; cached resource: its bytes. */
    public Object value;
    /** Next element of a repeated field, or next entry of a resource chain. */
    public BookmarkEntry next;
    /** Nested node: 0 once it was read from a message, -1 while absent. */
    public int status = -1;
    /** Repeated slot: true until its first occurrence fills the slot itself; cached resource: inflate on read. */
    public boolean marked = true;

    /** Cached resource: its name in the table. */
    public String key;
    /** Cached resource: the version the gateway gave it. */
    public String version;
    /** Cached resource: {source url or host, Long stored-at time, extra}. */
    public Object[] meta;
    /** Cached resource: lifetime in seconds. */
    public int ttl;

    /** Bookmark: its id, and the id of its folder (-1 at the top). */
    public short id;
    /**
     * A new entry sits at the top level until parentId is set to a folder's id.
     */
    public short parentId = -1;
    /** Bookmark: title and address. */
    public String name;
    public String url;
}
