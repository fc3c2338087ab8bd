package unnamed;

/** Which raw keys the key mapper may turn into page actions: the scroll digits of a phone keypad. */
public final class KeyFilter {

    private KeyFilter() {
    }

    /** The keypad digits 2, 4, 6 and 8. */
    public static boolean accepts(int keyCode) {
        // Raw keypad codes equal the digit characters, so '2' is 50.
        return keyCode == '2' || keyCode == '4' || keyCode == '6' || keyCode == '8';
    }
}
