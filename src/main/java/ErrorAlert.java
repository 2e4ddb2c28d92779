/*
 * Shows an error alert that stays up until it is dismissed. It makes itself the current screen
 * when built, and any command on it quits the whole application.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ErrorAlert extends Alert implements CommandListener
{    
    // 'structors:
    public ErrorAlert(final String message, final String alertTxt)
    {
        super(message, alertTxt, null, AlertType.ERROR);
        
        setTimeout(Alert.FOREVER);
        setCommandListener(this);
        
        water.setDisplayable(this);
    }

    // Methods:
    public final void commandAction(final Command command, final Displayable displayable)
    {
        // Every command, including the alert's default dismiss command, ends the application.
        water.quitApp();
    }
}
