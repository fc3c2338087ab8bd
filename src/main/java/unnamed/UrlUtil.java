package unnamed;

/** Turns the browser's phone-service addresses into the forms MIDlet.platformRequest understands. */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * "wtai://wp/mc;123" and "wtai://wp/sd;123" become "tel:123", "ext:play:URL" becomes URL, "smsto:" becomes "sms:";
     * other addresses stay as they are (trimmed).
     */
    public static String toPlatformUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        if (StringUtil.beginsWith(s, "wtai://wp/mc;") || StringUtil.beginsWith(s, "wtai://wp/sd;")) {
            return StringUtil.concat("tel:", StringUtil.cleanPhoneNumber(s.substring(13)));
        }
        if (StringUtil.beginsWith(s, "wtai://wp/ap;")) {
            String number = s.substring(13);
            // An "ap" address may carry more after the number, split off by ';'. Only the part
            // before the first ';' becomes the tel: number.
            int sep = number.indexOf(';');
            return StringUtil.concat("tel:", StringUtil.cleanPhoneNumber(sep == -1 ? number : number.substring(0, sep)));
        }
        if (StringUtil.beginsWith(s, "ext:play:")) {
            return s.substring(9);
        }
        if (StringUtil.beginsWith(s, "smsto:")) {
            return StringUtil.concat("sms:", s.substring(6));
        }
        if (StringUtil.beginsWith(s, "tel:")) {
            return StringUtil.concat("tel:", StringUtil.cleanPhoneNumber(s.substring(4)));
        }
        return s;
    }
}
