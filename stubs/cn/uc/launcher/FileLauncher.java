package cn.uc.launcher;

/**
 * Stand-in for the phone's own file launcher (outside code, not part of this project): the
 * handset firmware opened a file with its own viewer or player. This stub only records and
 * prints the request.
 */
public final class FileLauncher {
    /** The last path handed over, and by which call ("launch" or "open"). */
    public static String lastPath;
    public static String lastCall;

    public FileLauncher() {
    }

    /** Opens the file with the handset's launcher. */
    public static void launch(String path) {
        record("launch", path);
    }

    /** Opens the file with the handset's default application for its type. */
    public static void open(String path) {
        record("open", path);
    }

    private static void record(String call, String path) {
        lastCall = call;
        lastPath = path;
        System.out.println("FileLauncher." + call + ": " + path);
    }
}
