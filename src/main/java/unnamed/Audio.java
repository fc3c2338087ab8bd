package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/** Store of the packages the gateway sends (version 98 of its settings message), kept in the record store. */
public final class Audio {

    /** Package types that are kept usable; any other type is stored as refused (state 2). */
    public static String[] safeTypes = {"png", "gif", "jpg", "jpeg", "css"};

    private static final String STORE = "packages";
    private static Audio instance = null;

    // name -> Object[]{byte[] data, Byte state}, and the record id of each committed name
    private Hashtable packages = null;
    private Hashtable recordIds = null;

    public static synchronized Audio getInstance() {
        if (instance == null) {
            instance = new Audio();
        }
        return instance;
    }

    /** The message layout of a package list: 1 packages (repeated: 1 id, 2 size, 3 type, 4 build time, 5 data). */
    public static BookmarkEntry newPackageList() {
        BookmarkEntry[] item = new BookmarkEntry[5];
        // Per slot: 12 (string) for id, type and build time, 1 (varint) for size and 13 (bytes)
        // for data. Field numbers run 1 to 5.
        int[] types = {12, 1, 12, 12, 13};
        for (int i = 0; i < item.length; i++) {
            item[i] = new BookmarkEntry();
            item[i].fieldNumber = (short) (i + 1);
            item[i].type = (byte) types[i];
        }
        BookmarkEntry list = new BookmarkEntry();
        list.fieldNumber = 1;
        list.type = 14;
        // Flags 3 marks the slot as repeated, so further packages of one message follow through
        // next.
        list.flags = 3;
        list.value = item;
        BookmarkEntry root = new BookmarkEntry();
        root.type = 14;
        root.value = new Object[]{list};
        return root;
    }

    /** Forgets what was read, so the next use reads the record store again. */
    public final synchronized void reset() {
        this.packages = null;
        this.recordIds = null;
    }

    private void load() {
        if (this.packages != null) {
            return;
        }
        // The maps are set before reading. A failed read keeps whatever was read up to that point,
        // and the store is not read again until reset.
        this.packages = new Hashtable();
        this.recordIds = new Hashtable();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // Record ids start at 1. An id whose getRecord fails, such as a deleted one, is
            // skipped.
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                byte[] rec;
                try {
                    rec = rs.getRecord(id);
                } catch (Exception e) {
                    continue;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
                String name = in.readUTF();
                byte state = in.readByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                this.packages.put(name, new Object[]{data, new Byte(state)});
                this.recordIds.put(name, new Integer(id));
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /** Keeps a package in memory: state 1 usable, 2 refused. commit writes it. */
    public final synchronized void save(String name, byte[] data, byte state) {
        load();
        // Null data is kept as an empty array, and attach never registers an empty array.
        this.packages.put(name, new Object[]{data == null ? new byte[0] : data, new Byte(state)});
    }

    /** Writes the named package to the record store. */
    public final synchronized void commit(String name) {
        load();
        Object[] p = (Object[]) this.packages.get(name);
        if (p == null) {
            return;
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            byte[] data = (byte[]) p[0];
            // Record layout, in the order load reads it: name as UTF, state byte, data length as
            // int, then the data.
            out.writeUTF(name);
            out.writeByte(((Byte) p[1]).byteValue());
            out.writeInt(data.length);
            out.write(data);
            byte[] rec = bos.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            Integer id = (Integer) this.recordIds.get(name);
            // A name that is already stored overwrites its own record. A new name gets a new
            // record, and its id is kept so the next commit overwrites it. When writing fails, the
            // package stays in memory only.
            if (id != null) {
                rs.setRecord(id.intValue(), rec, 0, rec.length);
            } else {
                this.recordIds.put(name, new Integer(rs.addRecord(rec, 0, rec.length)));
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /** Gives an extension page the usable packages as resources it can name. */
    public final synchronized void attach(WebPage page) {
        load();
        if (page == null || page.nodeStore == null) {
            return;
        }
        for (Enumeration e = this.packages.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Object[] p = (Object[]) this.packages.get(name);
            byte[] data = (byte[]) p[0];
            // Only packages in state 1 that have data are registered.
            if (((Byte) p[1]).byteValue() == 1 && data.length > 0) {
                page.nodeStore.registerResource(StringUtil.toUtf8(name), data);
            }
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
