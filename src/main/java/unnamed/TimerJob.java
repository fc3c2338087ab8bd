package unnamed;

import java.util.TimerTask;

/** A java.util.Timer task that runs one timed job of its target, chosen by a small id. */
public final class TimerJob extends TimerTask {

    private final int id;
    private final Object target;

    public TimerJob(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    /**
     * Errors are swallowed so the shared Timer thread survives the job.
     */
    public void run() {
        try {
            switch (id) {
                case 1:
                    // the toast has been shown long enough: fade it out
                    ((AppContext) target).cancelToast();
                    break;
                case 3:
                    // poll the offline download list
                    ((DownloadPage) target).onTimer();
                    break;
                default:
                    // An unknown id cancels the task, so a repeating schedule stops.
                    cancel();
                    break;
            }
        } catch (Throwable t) {
        }
    }
}
