package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Delayed jobs of the page view on one timer thread. A job is {Byte type, Object[] args}:
 * 0 {WebPage, LayoutNode, Integer node}: show the next frame of an animated image;
 * 1 (no args): the key-repeat state ends; 2 {BottomBar button}: scroll while a scroll button is held.
 */
public final class Timer2 {

    /**
     * Single instance; every job runs on its one Timer thread.
     */
    private static Timer2 instance;

    /** Interval of a repeating job (type 2), in milliseconds. */
    private static final long REPEAT = 150L;

    private Timer timer;
    /** Pending jobs as {job, its TimerTask}. */
    private final Vector pending = new Vector();

    private Timer2() {
    }

    public static synchronized Timer2 getInstance() {
        if (instance == null) {
            instance = new Timer2();
        }
        return instance;
    }

    /**
     * The type is boxed as a Byte; type() reads it back.
     */
    public static Object[] createTask(byte type, Object[] args) {
        return new Object[]{new Byte(type), args};
    }

    /** Runs job after delay milliseconds; a type 2 job then repeats until cancel. */
    public final synchronized void schedule(Object[] job, long delay) {
        if (job == null) {
            return;
        }
        if (timer == null) {
            // The Timer thread is created on the first schedule.
            timer = new Timer();
        }
        // The task slot is filled after the task exists, because the task itself refers to this
        // entry.
        final Object[] entry = new Object[]{job, null};
        final boolean repeat = type(job) == 2;
        TimerTask task = new TimerTask() {
            public void run() {
                // A one-shot job leaves pending before it runs, so isScheduled is already false
                // while its frame is shown.
                if (!repeat) {
                    remove(entry);
                }
                fire((Object[]) entry[0]);
            }
        };
        entry[1] = task;
        pending.addElement(entry);
        if (repeat) {
            // A negative delay counts as 0. Repeating jobs then fire every REPEAT (150) ms until
            // cancel.
            timer.schedule(task, Math.max(0L, delay), REPEAT);
        } else {
            timer.schedule(task, Math.max(0L, delay));
        }
    }

    /** Stops the jobs started by input (types 1 and 2); image animations go on. */
    public final synchronized void cancel() {
        // Walks backwards so removing an entry does not skip the next one.
        for (int i = pending.size() - 1; i >= 0; i--) {
            Object[] entry = (Object[]) pending.elementAt(i);
            if (type((Object[]) entry[0]) != 0) {
                ((TimerTask) entry[1]).cancel();
                pending.removeElementAt(i);
            }
        }
    }

    /** True while a frame job for node nodeIdx of the given layout node waits. */
    public final synchronized boolean isScheduled(LayoutNode node, int nodeIdx) {
        for (int i = 0; i < pending.size(); i++) {
            Object[] job = (Object[]) ((Object[]) pending.elementAt(i))[0];
            if (type(job) == 0) {
                Object[] args = (Object[]) job[1];
                // The node is compared by identity, the index by value.
                if (args[1] == node && ((Integer) args[2]).intValue() == nodeIdx) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized because the timer thread calls it while other threads schedule and cancel.
     */
    private synchronized void remove(Object[] entry) {
        pending.removeElement(entry);
    }

    private static int type(Object[] job) {
        return ((Byte) job[0]).byteValue();
    }

    /**
     * Runs on the timer thread outside the lock. Errors are swallowed so the Timer thread keeps
     * running for later jobs.
     */
    private static void fire(Object[] job) {
        try {
            Object[] args = (Object[]) job[1];
            AppContext app = AppContext.getInstance();
            switch (type(job)) {
                case 0: {
                    WebPage page = (WebPage) args[0];
                    // Repaints only when advanceFrame reports a change.
                    if (page.advanceFrame((LayoutNode) args[1], ((Integer) args[2]).intValue()) && app != null) {
                        app.repaint();
                    }
                    break;
                }
                case 1:
                    if (app != null) {
                        app.keyState = 0;
                        app.repaint();
                    }
                    break;
                case 2:
                    if (app != null) {
                        app.isNavButton((BottomBar) args[0]);
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
        }
    }
}
