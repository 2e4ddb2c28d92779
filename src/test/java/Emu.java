import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Boots MicroEmulator in-process and drives the MIDlet water through its own screens, keys and
 * commands. MIDlet classes live in the emulator's class loader, so they are reached by reflection.
 */
final class Emu
{
    static MIDlet midlet;

    // Starts a fresh water MIDlet, with the emulator's options before its name, and returns its
    // first screen.
    static Displayable start(final String... options) throws Exception
    {
        final String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = "water";
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        return until(Emu::current, "first screen");
    }

    // Starts water and returns its canvas, reached through the feature manager's Start.
    static Canvas canvas() throws Exception
    {
        start();
        command("Start");
        return (Canvas)until(() -> current() instanceof Canvas ? current() : null, "canvas");
    }

    // Waits until the canvas has its background and is animating.
    static void loaded() throws Exception
    {
        until(() -> get("water", "m_Background") != null && frame() > -10, "background");
    }

    // Polls until the probe answers neither null nor false.
    static <T> T until(final Callable<T> probe, final String what) throws Exception
    {
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            final T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value))
            {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static MIDletAccess host()
    {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    static boolean ended()
    {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // A static field when target is a class name, else a field of the object.
    static Object get(final Object target, final String name) throws Exception
    {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(final Object target, final String name, final Object value) throws Exception
    {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    // Looks the field up in the class and its superclasses.
    private static Field field(final Object target, final String name) throws Exception
    {
        for (Class<?> type = target instanceof String
                 ? midlet.getClass().getClassLoader().loadClass((String)target)
                 : target.getClass();
             ; type = type.getSuperclass())
        {
            for (final Field field : type.getDeclaredFields())
            {
                if (field.getName().equals(name))
                {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
    }

    static int frame() throws Exception
    {
        return (Integer)get("WaterCanvas", "frameCount");
    }

    // Chooses the command with this label on the current screen.
    static void command(final String label) throws Exception
    {
        final Displayable screen = current();
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (final Object command : (Vector<?>)commands.invoke(screen))
        {
            if (((Command)command).getLabel().equals(label))
            {
                display().commandAction((Command)command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    // Presses and releases the fire key on the current canvas.
    static void fire()
    {
        final int code = ((Canvas)current()).getKeyCode(Canvas.FIRE);
        display().keyPressed(code);
        display().keyReleased(code);
    }

    private static DisplayAccess display()
    {
        return host().getDisplayAccess();
    }

    // The emulator's painted screen.
    static BufferedImage screen()
    {
        final BufferedImage shown = (BufferedImage)((J2SEMutableImage)((J2SEDeviceDisplay)DeviceFactory
            .getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        final BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    static int rgb(final BufferedImage image, final int x, final int y)
    {
        return image.getRGB(x, y) & 0xffffff;
    }
}
