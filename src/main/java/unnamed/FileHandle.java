package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** A file or folder of the phone's file system (JSR-75 FileConnection), named by a path such as "/c/folder/name". */
public final class FileHandle implements Connection {
    private static final String SCHEME = "file://";
    /** Characters a file name cannot hold. */
    private static final String BAD_CHARS = "\\/:*?\"<>|";

    /** The open connection; null for the handle that lists the roots. */
    private FileConnection conn;

    private FileHandle(FileConnection conn) {
        this.conn = conn;
    }

    /**
     * Opens a path with a Connector mode (1 read, 2 write, 3 read and write). A null path gives the
     * handle that lists the roots. Returns null when the path cannot be opened.
     */
    public static FileHandle open(String path, int mode) {
        if (path == null) {
            return new FileHandle(null);
        }
        try {
            return new FileHandle((FileConnection) Connector.open(toUrl(path), mode));
        } catch (Exception e) {
            return null;
        }
    }

    private static String toUrl(String path) {
        if (path.startsWith(SCHEME)) {
            return path;
        }
        return path.startsWith("/") ? SCHEME + path : SCHEME + "/" + path;
    }

    /** The roots of the file system, such as "c/" and "e/". */
    public final String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    /** The names in this folder; folder names end with '/'. */
    public final String[] list() throws IOException {
        return toArray(this.conn.list("*", true));
    }

    private static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public final boolean exists() {
        return this.conn != null && this.conn.exists();
    }

    public final boolean isDirectory() {
        return this.conn != null && this.conn.isDirectory();
    }

    public final boolean canRead() {
        return this.conn != null && this.conn.canRead();
    }

    public final boolean canWrite() {
        return this.conn != null && this.conn.canWrite();
    }

    public final boolean isHidden() {
        return this.conn != null && this.conn.isHidden();
    }

    public final long lastModified() {
        return this.conn == null ? 0L : this.conn.lastModified();
    }

    /** The size of the file, or of everything in the folder; -1 when it cannot be read. */
    public final long size() {
        try {
            return this.conn.isDirectory() ? this.conn.directorySize(true) : this.conn.fileSize();
        } catch (Exception e) {
            return -1L;
        }
    }

    /** Creates the empty file; false when it cannot be made. */
    public final boolean create() {
        try {
            this.conn.create();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void mkdir() throws IOException {
        this.conn.mkdir();
    }

    public final void delete() throws IOException {
        this.conn.delete();
    }

    /** Deletes the file at a path; false when it could not be deleted. */
    public static boolean delete(String path) {
        FileHandle f = open(path, 3);
        if (f == null) {
            return false;
        }
        try {
            f.delete();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            f.close();
        }
    }

    /** Renames the file or folder in place; the new name holds no path. */
    public final void rename(String newName) throws IOException {
        this.conn.rename(newName);
    }

    public final InputStream openInput() throws IOException {
        return this.conn.openInputStream();
    }

    public final OutputStream openOutput() throws IOException {
        return this.conn.openOutputStream();
    }

    /** An output stream that writes from the given byte offset on, to go on with a file written before. */
    public final OutputStream openOutput(long offset) throws IOException {
        return this.conn.openOutputStream(offset);
    }

    public final boolean isClosed() {
        return this.conn == null || !this.conn.isOpen();
    }

    public final void close() {
        if (this.conn != null) {
            try {
                this.conn.close();
            } catch (IOException e) {
            }
        }
    }

    /** The extension of a name with its dot, such as ".png"; "" when there is none. */
    public static String extension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot);
    }

    /**
     * Makes a file name fit to be written in a folder. Characters a name cannot hold are replaced
     * by '_', or, when strict, the name is refused. A name that is empty or refused becomes
     * "unknow_file_" and a number. When numbered, " (1)", " (2)" ... is put before the extension
     * until no file of that name is in the folder. A task given gets the folder as its savePath.
     */
    public static String uniqueName(String dir, String name, boolean numbered, boolean strict, Track task) {
        // The save path is set before any check, even when dir is null.
        if (task != null) {
            task.savePath = dir;
        }
        String clean = name == null ? "" : name.trim();
        StringBuffer sb = new StringBuffer(clean.length());
        boolean refused = false;
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            // Control characters below a space are handled like the reserved characters.
            if (c < ' ' || BAD_CHARS.indexOf(c) >= 0) {
                refused = true;
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        clean = sb.toString();
        if (clean.length() == 0 || strict && refused) {
            // The number is the milliseconds modulo 100000, so 0..99999.
            clean = "unknow_file_" + (System.currentTimeMillis() % 100000L);
        }
        // Long names are cut to 128 characters while the extension is kept. A 200-character name
        // ending in ".txt" keeps its first 124 characters plus ".txt". An extension longer than
        // 128 is dropped.
        if (clean.length() > 128) {
            String ext = extension(clean);
            if (ext.length() > 128) {
                ext = "";
            }
            clean = clean.substring(0, 128 - ext.length()) + ext;
        }
        // dir is joined to the name with nothing in between, so it has to end with a separator.
        if (!numbered || dir == null) {
            return clean;
        }
        String ext = extension(clean);
        String base = clean.substring(0, clean.length() - ext.length());
        String candidate = clean;
        // At most 999 numbered names are tried. After that the last candidate is returned whether
        // or not a file of that name exists.
        for (int n = 1; exists(dir + candidate) && n < 1000; n++) {
            candidate = base + " (" + n + ")" + ext;
        }
        return candidate;
    }

    /**
     * A path that cannot be opened counts as free.
     */
    private static boolean exists(String path) {
        FileHandle f = open(path, 1);
        if (f == null) {
            return false;
        }
        try {
            return f.exists();
        } finally {
            f.close();
        }
    }
}
