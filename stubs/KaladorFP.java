import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the third-party wrapper KaladorFP, which no registry serves: it shows no screen of
 * its own and has only the three members that water calls.
 */
public final class KaladorFP
{
    // The MIDlet that has had its first start:
    private static MIDlet started;

    // Returns 0 on the MIDlet's first start and 2 on every later start (resume).
    public static int fp_startApp(final MIDlet midlet)
    {
        if (started == midlet)
        {
            return 2;
        }
        started = midlet;
        return 0;
    }

    // Never refuses destruction.
    public static boolean fp_destroyApp(final boolean cond)
    {
        return false;
    }

    // False lets the MIDlet call notifyDestroyed itself.
    public static boolean fp_notifyDestroyed()
    {
        return false;
    }
}
