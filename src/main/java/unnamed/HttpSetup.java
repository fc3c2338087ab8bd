package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/** Sets the request headers every connection of the browser sends. */
public final class HttpSetup {

    private HttpSetup() {
    }

    /** User agent (the one the gateway pushed, else the phone's), accepted types and language; x-ua headers while the gateway asks for them. */
    public static void apply(HttpConnection conn) throws IOException {
        DeviceInfo device = DeviceInfo.getInstance();
        // The pushed agent is used only when it is flagged as set and is non-empty.
        String ua = device.userAgentSet && StringUtil.isNotEmpty(device.userAgent) ? device.userAgent : null;
        if (ua == null) {
            String platform = System.getProperty("microedition.platform");
            // With no platform property the agent starts with "MIDP".
            ua = new StringBuffer().append(StringUtil.isEmpty(platform) ? "MIDP" : platform)
                    .append(" Profile/MIDP-2.0 Configuration/CLDC-1.1").toString();
        }
        conn.setRequestProperty("User-Agent", ua);
        conn.setRequestProperty("Accept", "application/xhtml+xml,text/html,text/vnd.wap.wml,image/png,image/gif,image/jpeg,*/*;q=0.5");
        conn.setRequestProperty("Accept-Charset", "utf-8,iso-8859-1;q=0.7,*;q=0.5");
        // Accept-Language is sent only when a language is configured.
        if (StringUtil.isNotEmpty(Config.language)) {
            conn.setRequestProperty("Accept-Language", Config.language);
        }
        if (CardContext.xUaSwitch == 1) {
            // String.valueOf sends an absent platform property as the text "null".
            conn.setRequestProperty("x-ua-platform", String.valueOf(System.getProperty("microedition.platform")));
        }
    }
}
