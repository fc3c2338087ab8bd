package unnamed;

/** The keyboard profile (keypad or full keyboard) chosen in the settings; choice lists of flag 20 ask before changing it. */
public final class Profile {

    private Profile() {
    }

    /** The chosen keyboard as the settings row "34" shows it: a 0-based index (DeviceChecker.currentMode()). */
    public static int getSelection() {
        return DeviceChecker.currentMode();
    }
}
