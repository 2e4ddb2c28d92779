/*
 * MIDlet entry point that keeps the settings and shared images as static fields read by every
 * screen. It also offers static helpers that switch the current screen and quit. startApp and
 * destroyApp call old_con, old_sa and old_da depending on the KaladorFP results. quitApp reaches
 * old_da through destroyApp2, which does not call fp_destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class water extends MIDlet
{    
    private static water instance;
    private static FeatureForm features = null;
        
    /**
     * Distances are compared as squares against WAVE_AMP_SQ, so a drop affects pixels closer than
     * 350 without a square root.
     */
    public static final int WAVE_AMP = 350;
    public static final int WAVE_AMP_SQ = WAVE_AMP * WAVE_AMP;
    /**
     * Number of entries in the wave table.
     */
    public static final int WAVEFORM_SIZE = 128;
    
    // Program parameters:
    public static int m_nWaveLength, m_nSpeed, m_nWaves, m_nParticles, m_nObject;
    /**
     * m_Image holds the image picked in the file browser. m_Background is the screen-sized image
     * WaterCanvas draws, and it stays null until prepared.
     */
    public static Image m_Image, m_Background;
    public static String m_String;
    
    // Initialises the instance and the program parameters.
    public void old_con()
    { 
        // quitApp and both display helpers depend on instance being set here.
        instance = this;
        
        // Init program parameters:
        m_nWaveLength = 10;
        m_nSpeed = 5;
        m_nWaves = 3;
        m_nParticles = 3;
        m_nObject = 0;
        m_Image = null;
        m_Background = null;
        m_String = "WAVES.EXAMPLE";
    }
    
    // Begins execution of such an application.
    public void old_sa()
    {
        // The feature manager opens only on the first start and its Start command builds the
        // canvas; on resume a visible canvas restarts its timer.
        if (features == null)
        {
            features = new FeatureForm();
        }        
        else if (water.getDisplayable() instanceof WaterCanvas)
        {
            ((WaterCanvas)getDisplayable()).startTimer();            
        }
    }
    
    // Suspends application:
    public void pauseApp()
    { 
        if (water.getDisplayable() instanceof WaterCanvas)
        {
            ((WaterCanvas)getDisplayable()).stopTimer();
        }
    }
    // Destroys application:
    public void old_da(final boolean cond)
    {
        // Stops the animation timer before signalling destruction.
        pauseApp();
        notifyDestroyed2();
    }
    
    // Quits application:
    public static void quitApp()
    {
        instance.destroyApp2(false);
    }
    
    // Sets display...
    public static void setDisplayable(final Displayable displayable)
    {
        Display.getDisplay(instance).setCurrent(displayable);
    }
    // Returns display...
    public static Displayable getDisplayable()
    {
        return Display.getDisplay(instance).getCurrent();
    }

    // Methods:
    
    public final void startApp() throws MIDletStateChangeException
    {
            final int i;
            
            // Code 0 runs full initialisation and then start, code 2 runs only start, and any
            // other value does neither.
            i = KaladorFP.fp_startApp(this);
            
            if (i == 0)
            {
                old_con();
                old_sa();
            }            
            else if (i == 2)
            {
                old_sa();            
            }
    }
    
    public final void destroyApp(final boolean cond) throws MIDletStateChangeException
    {
        old_da(cond);
        
        // A true result makes destroyApp throw MIDletStateChangeException after old_da has run.
        if (KaladorFP.fp_destroyApp(cond))
        {            
            throw new MIDletStateChangeException();
        }
    }
    
    public final void destroyApp2(final boolean cond)
    {
        old_da(cond);
    }
        
    public final void notifyDestroyed2()
    {
        if (!KaladorFP.fp_notifyDestroyed())
        {
            // The platform's notifyDestroyed is called only when fp_notifyDestroyed returns false.
            super.notifyDestroyed();  
        }
    }
}
