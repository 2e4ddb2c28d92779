/*
 * Shows an information alert that stays until a command is chosen, then returns to the screen that
 * was showing before it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InfoAlert extends Alert implements CommandListener {

    private Displayable previous;

    public InfoAlert(String title, String message) {
        super(title, message, null, AlertType.INFO);
        super.setTimeout(Alert.FOREVER);
        super.setCommandListener(this);

        // Captured before switching, so nested alerts each return to the screen that was current
        // when they were created.
        this.previous = water.getDisplayable();
        water.setDisplayable(this);
    }

    public final void commandAction(Command command, Displayable form) {
        water.setDisplayable(previous);
    }

}
