package unnamed;

/** The event hand-over between AppContext events: the payload one event leaves for its follow-up (AppContext.setPendingAction). */
public final class EventHub {

    /** The hub of the running program. */
    public static final EventHub current = new EventHub();

    private EventHub() {
    }

    /** Forgets the payload left by an earlier event, so the next follow-up starts clean. */
    public final void reset() {
        // A null payload means no follow-up action is pending.
        AppContext.setPendingAction(null);
    }
}
