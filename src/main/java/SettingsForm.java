import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

// Settings form:
// - allows the user to change the program settings or quit the program.
// - sets the wave parameters with a list of gauges
// - selects the background, that is one of the builtin images, a text string or a user specified image
//
public final class SettingsForm extends Form implements CommandListener
{
    /**
     * Gauges hold offsets from each minimum: wave length 5..15, waves 1..6, speed 1..11, drops
     * 1..8; commandAction adds the offsets back.
     */
    private Gauge waveLengthGauge;
    private Gauge wavesGauge;
    private Gauge speedGauge;
    private Gauge dropsGauge;
    private ChoiceGroup objectChoice;
    private TextField stringField;
    
    private Command applyCommand = new Command("Apply", Command.OK, 1);
    private Command exitCommand;
    private Command cancelCommand;
    
    // 'structors:
    public SettingsForm()
    {
        super("settings");

        addCommand(applyCommand);

        exitCommand = new Command("Exit", Command.EXIT, 4);
        addCommand(exitCommand);

        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        addCommand(cancelCommand);

        // Type ITEM, handled by the final else branch of commandAction.
        addCommand(new Command("File", Command.ITEM, 3));
        
        // Add gauges:
        waveLengthGauge = new Gauge("Wave length", true, 10, water.m_nWaveLength-5);
        wavesGauge      = new Gauge("Waves", true, 5, water.m_nWaves-1);
        speedGauge      = new Gauge("Wave speed", true, 10, water.m_nSpeed-1);
        dropsGauge      = new Gauge("Water drops", true, 7, water.m_nParticles-1);
        append(waveLengthGauge);
        append(wavesGauge);
        append(speedGauge);
        append(dropsGauge);
        
        // Add background choice:
        objectChoice = new ChoiceGroup("Choose object", ChoiceGroup.EXCLUSIVE);

        // Order must match the switch in WaterCanvas: index 7 is the text string and 8 the
        // external image.
        objectChoice.append("sea bottom", null);        
        objectChoice.append("scull", null);
        objectChoice.append("pentagram", null);
        objectChoice.append("smiley", null);
        objectChoice.append("dragon", null);
        objectChoice.append("yinyang", null);
        objectChoice.append("peace", null);
        objectChoice.append("text string", null);
        objectChoice.append("ext. image", null);

        // m_nObject must be in 0..8, or setSelectedIndex throws.
        objectChoice.setSelectedIndex(water.m_nObject, true);
        append(objectChoice);
        
        // Add string entry:
        stringField = new TextField("Enter string:", water.m_String, 32, TextField.ANY);
        // Entries are limited to 32 characters.
        append(stringField);
        
        // Activate and set:
        setCommandListener(this);
        water.setDisplayable(this);
    }
    
    // Methods: control of what happens after some button is pressed.
    public final void commandAction(final Command command, final Displayable displayable)
    {
        if (command == applyCommand)
        {
            // Query background choice and user string:
            final int selected = objectChoice.getSelectedIndex();
            // Only a changed object or text discards the prepared background; gauge changes alone
            // keep it.
            final String text = stringField.getString();
            
            // Background changed?
            if (water.m_nObject != selected || !water.m_String.equals(text))
            {
                // Remove previous background:
                water.m_nObject = selected;
                water.m_String = text; 
                water.m_Background = null;
            }
            
            // Query gauges:
            water.m_nWaveLength = 5 + waveLengthGauge.getValue();            
            water.m_nWaves      = 1 + wavesGauge.getValue();
            water.m_nSpeed      = 1 + speedGauge.getValue();
            water.m_nParticles  = 1 + dropsGauge.getValue();
            
            // An external image is requested only if none was loaded before.
            if (water.m_nObject == 8 && water.m_Image == null)
            {
                // Request file browser:
                new FileBrowser(this);
            }
            else
            {
                // Activate the canvas again:
                new WaterCanvas();                
            }
        }
        else if (command == cancelCommand)
        {                        
            // Cancel keeps the current settings; the new canvas reuses any prepared background.
            new WaterCanvas();
        }
        else if (command == exitCommand)
        {
            water.quitApp();
        }
        else // File command: choose an external image
        {
            // Selects the external image entry and forces the background to be rebuilt.
            objectChoice.setSelectedIndex(water.m_nObject = 8, true);
            water.m_Background = null;
            new FileBrowser(this);
        }
    }
}
