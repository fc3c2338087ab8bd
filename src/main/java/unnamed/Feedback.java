package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The phone's touch feedback: vibration while a key is held. */
public final class Feedback {

    private static Feedback instance;

    private Feedback() {
    }

    public static synchronized Feedback getInstance() {
        if (instance == null) {
            instance = new Feedback();
        }
        return instance;
    }

    /** Stops any vibration going on. */
    public final void stop() {
        try {
            MIDlet m = cn.uc.application.app.WebClient.midlet;
            if (m != null) {
                Display.getDisplay(m).vibrate(0);
            }
        } catch (Throwable t) {
        }
    }
}
