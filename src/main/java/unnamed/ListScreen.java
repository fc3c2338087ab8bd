package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/** A phone List screen (bookmarks, typed URLs, saved files) whose first added command also stands for the list's select action. */
public final class ListScreen extends List {

    /** The List type: List.IMPLICIT here; List.MULTIPLE (2) lists keep their select action. */
    public final int mode;

    /** The command a select on the list stands for: the first one added. */
    public Command defaultCommand;

    public ListScreen(String title) {
        super(title, List.IMPLICIT);
        this.mode = List.IMPLICIT;
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        // Only the first command added becomes the default. Later ones never replace it, and
        // nothing here clears it again.
        if (defaultCommand == null) {
            defaultCommand = command;
        }
    }
}
