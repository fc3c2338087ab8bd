package unnamed;

import javax.microedition.lcdui.Command;

/** A soft-key command carrying a short id and an optional argument. */
public final class Command2 extends Command {

    public final short id;
    public final Object argument;

    public Command2(String label, short id) {
        this(label, id, null);
    }

    public Command2(String label, short id, Object argument) {
        super(label, Command.SCREEN, 1);
        this.id = id;
        this.argument = argument;
    }

    public Command2(String label, short id, int type, int priority) {
        super(label, type, priority);
        this.id = id;
        this.argument = null;
    }
}
