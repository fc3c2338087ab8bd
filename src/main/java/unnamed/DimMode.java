package unnamed;

/** Night reading: page images are drawn dimmed when the night option is on and the phone draws translucent images. */
public final class DimMode {

    private DimMode() {
    }

    /**
     * Both must hold: the night option alone does not dim pages on a phone that cannot draw
     * translucent images.
     */
    public static boolean isEnabled() {
        return Config.nightMode != 0 && DeviceInfo.supportsAlpha();
    }
}
