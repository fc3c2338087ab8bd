package unnamed;

/** Turns keypad digits into the page-scroll actions (-2031 up, -2032 down, -2033 left, -2034 right) on phones without a full keyboard. */
public final class KeyMapper {

    private KeyMapper() {
    }

    /** Mapping is on for keypad phones: on a QWERTY keyboard the digits are typed. */
    public static boolean isEnabled() {
        return !DeviceChecker.isQwerty();
    }

    /** The action for a key, or the key itself when it has none or a popup menu takes the digits. */
    public static int map(int keyCode) {
        // Mapping off, or a key KeyFilter rejects: the key passes through unchanged.
        if (!isEnabled() || !KeyFilter.accepts(keyCode)) {
            return keyCode;
        }
        Menu popup = AppContext.getInstance().getPopup();
        if (popup != null && popup.open) {
            return keyCode;
        }
        switch (keyCode) {
        case '2':
            return -2031;
        case '8':
            return -2032;
        case '4':
            return -2033;
        // Every other key KeyFilter accepts moves right (-2034), so the filter alone decides which
        // digits map at all.
        default:
            return -2034;
        }
    }
}
