package unnamed;

import java.io.ByteArrayOutputStream;

/** A download task: a local download, a saved page, an upload, or an item of the gateway's offline list. */
public final class Track {
    /** Task number, unique in the list (DownloadPage.fileCount). */
    public int id;
    /** 0 local download, 1 offline item kept by the gateway, 2 saved page or file, 3 upload. */
    public byte kind;
    /** Local: -1 waiting, 0 running, 1 stopped, 2 finished, 3 failed; offline items: 4 and up (the gateway's state + 4). */
    public byte status = -1;
    /** Flags: 1 resumable range refused, 2 link download, 8 sent by POST. */
    public byte options;

    public String url;
    public String referer;
    public String extra;
    /** The name the link or the gateway gave the file. */
    public String fileName;
    /** The name and folder the file is written under. */
    public String saveName;
    public String savePath;

    /** Bytes written so far, and the whole size (0 or less when unknown). */
    public int downloaded;
    public int totalSize;
    /** Offline item: the size the gateway reports. */
    public long remoteSize;
    /** Offline item: percent done. */
    public int progress;

    /** Body and content type of a POST download. */
    public byte[] postData;
    public String contentType;

    /** Speed in bytes per millisecond, seconds left, bytes of this run and when the run started. */
    public int speed;
    public int remaining;
    public long received;
    public long startTime;

    /** The open file while it is written. */
    public FileHandle file;
    /** Upload: the server's reply. */
    public ByteArrayOutputStream buffer;
    /** Running task: its CardContext request. Offline item: {int[]{expiry seconds}, byte[]{action, retries, delete flag, error},
     *  String, String key}. */
    public Object attachment;

    private byte mode;

    /** An offline item (kind 1) with its request slots. */
    public Track() {
        this.kind = 1;
        // Slots: [0] int[1] expiry, [1] byte[4] action, retries, delete flag and error, [2] and
        // [3] unset until filled, [3] the key.
        this.attachment = new Object[]{new int[1], new byte[4], null, null};
    }

    /** A local task of the given kind. */
    public Track(byte kind) {
        // attachment stays null here; the offline getters need the array made by the no-argument
        // constructor.
        this.kind = kind;
    }

    /** Offline item: the request to send for it (1 list, 2 add, 3 delete, 4 enable, 5 disable, 6 rename). */
    public final int getAction() {
        // The action is read from byte slot 0 of the second attachment slot.
        return ((byte[]) ((Object[]) this.attachment)[1])[0];
    }

    public final int getRetries() {
        return ((byte[]) ((Object[]) this.attachment)[1])[1];
    }

    public final void setRetries(int retries) {
        ((byte[]) ((Object[]) this.attachment)[1])[1] = (byte) retries;
    }

    /** Offline item: the gateway's key for it. */
    public final String getKey() {
        return (String) ((Object[]) this.attachment)[3];
    }

    /** Offline item: 0 kept until fetched, 1 kept for a limited time. */
    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode) {
        // Also cut to a byte, like the retries.
        this.mode = (byte) mode;
    }
}
