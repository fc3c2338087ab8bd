package unnamed;

/** A WML card event (ontimer, onenterforward, onenterbackward, onevent) and the page action it runs. */
public final class WmlEvent {

    /** The event name, such as "ontimer". */
    public String type = null;
    /** The page action (form row) the event goes to, -1 for none. */
    public int actionId = -1;
    /** 1 while the event holds a refresh task, whose setvars go to the page registry. */
    public int state = 0;

    /**
     * Only the name is set here. actionId stays -1 and state stays 0 until a handler fills them
     * in.
     */
    public WmlEvent(String type) {
        this.type = type;
    }
}
