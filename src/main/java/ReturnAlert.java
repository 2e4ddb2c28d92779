/*
 * Shows an informational alert over the current screen. Any command that dismisses it puts back
 * whichever screen was current when the alert was built.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ReturnAlert extends Alert implements CommandListener
{
    private Displayable previous;
    
    // 'structors:
    public ReturnAlert(final String title, final String message)
    {
        super(title, message, null, AlertType.INFO);
        
        setTimeout(Alert.FOREVER);
        setCommandListener(this);

        // This must be read before setDisplayable below replaces the current screen.
        previous = water.getDisplayable();
        water.setDisplayable(this);
    }
    
    // Methods:
    public final void commandAction(final Command command, final Displayable displayable)
    {
        water.setDisplayable(previous);
    }
}
