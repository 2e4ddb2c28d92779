/*
 * Each test reaches water's canvas through the feature manager and then drives it. The fire key
 * opens the settings form, whose commands (Apply, Cancel, Exit) lead to a new canvas or to the
 * MIDlet's end. Results are read in three ways: as static fields of the water class and fields of
 * the canvas, by reflection through Emu, and as pixels of the emulator's painted screen. The
 * static helpers settings, newCanvas and pixel are shared with the other test classes, and so is
 * each test's habit of waiting on a probe rather than on fixed delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The jobs of water, each driven through its own screens in MicroEmulator.
 */
public class WaterTest
{
    // Colour of the placeholder /bottom.png and /smiley.png:
    private static final int BOTTOM = 0x2060a0;
    /**
     * Likewise the colour that the smiley placeholder is expected to show at the background's
     * centre.
     */
    private static final int SMILEY = 0xffd000;

    @Test
    public void startPaintsProgressThenBackgroundThenAnimates() throws Exception
    {
        // Reached through the feature manager's Start command.
        final Canvas canvas = Emu.canvas();
        // While loading, red shows in column 1 near the bottom of the screen, where the progress
        // bar is drawn.
        Emu.until(() -> Emu.rgb(Emu.screen(), 1, canvas.getHeight() - 10) == 0xff0000, "progress bar");
        Emu.loaded();
        // The square placeholder is fitted to the width and centred between black bars.
        Emu.until(() -> Emu.rgb(Emu.screen(), 88, 110) == BOTTOM, "background");
        // Row 2 lies in the black bar above the fitted square.
        assertEquals(0, Emu.rgb(Emu.screen(), 88, 2));
        final int frame = Emu.frame();
        // More than three frames beyond the sample means the timer keeps animating.
        Emu.until(() -> Emu.frame() > frame + 3, "frames");
    }

    @Test
    public void fireOpensSettingsAndStopsLoaderAndTimer() throws Exception
    {
        // While loading: the loader stops and leaves neither background nor timer.
        Canvas canvas = Emu.canvas();
        // The loader is still running here, so the fire key arrives while loading.
        assertNotNull(Emu.get(canvas, "loader"));
        Emu.fire();
        final Form settings = settings();
        assertNull(Emu.get(canvas, "loader"));
        // The pause gives a loader that had not stopped time to leave a background or start a
        // timer.
        Thread.sleep(300);
        assertNull(Emu.get("water", "m_Background"));
        assertNull(Emu.get(canvas, "timer"));
        // -10 is the count before any frame, the value that loaded() waits to see exceeded.
        assertEquals(-10, Emu.frame());
        // The form shows the current values as offsets from each minimum.
        assertEquals(5, ((Gauge)settings.get(0)).getValue());
        assertEquals(2, ((Gauge)settings.get(1)).getValue());
        assertEquals(4, ((Gauge)settings.get(2)).getValue());
        assertEquals(2, ((Gauge)settings.get(3)).getValue());
        // Index 0 is the choice selected before any change.
        assertEquals(0, ((ChoiceGroup)settings.get(4)).getSelectedIndex());
        assertEquals("WAVES.EXAMPLE", ((TextField)settings.get(5)).getString());

        // While animating: the timer stops.
        canvas = Emu.canvas();
        Emu.loaded();
        Emu.fire();
        settings();
        assertNull(Emu.get(canvas, "timer"));
        final int frame = Emu.frame();
        // With the timer gone, the frame count must not move during the pause.
        Thread.sleep(300);
        assertEquals(frame, Emu.frame());
    }

    @Test
    public void applyTakesGaugesTextAndBuiltInImage() throws Exception
    {
        final Canvas first = Emu.canvas();
        Emu.loaded();
        Emu.fire();
        Form settings = settings();
        ((Gauge)settings.get(0)).setValue(0);
        ((Gauge)settings.get(1)).setValue(5);
        ((Gauge)settings.get(2)).setValue(10);
        ((Gauge)settings.get(3)).setValue(7);
        ((ChoiceGroup)settings.get(4)).setSelectedIndex(7, true);
        ((TextField)settings.get(5)).setString("HELLO");
        Emu.command("Apply");
        final Canvas text = newCanvas(first);
        // Each field is the gauge's value plus its minimum: wave length 0 + 5 = 5 (the default
        // gauge 5 gives 10), waves 5 + 1 = 6, speed 10 + 1 = 11, particles 7 + 1 = 8.
        assertEquals(5, Emu.get("water", "m_nWaveLength"));
        assertEquals(6, Emu.get("water", "m_nWaves"));
        assertEquals(11, Emu.get("water", "m_nSpeed"));
        assertEquals(8, Emu.get("water", "m_nParticles"));
        // The new canvas sizes its particle array from m_nParticles.
        assertEquals(8, ((Object[])Emu.get(text, "particles")).length);
        assertEquals("HELLO", Emu.get("water", "m_String"));
        Emu.loaded();
        // White letters on black, and the waves move them from frame to frame.
        assertTrue(count((Image)Emu.get("water", "m_Background"), 0xffffff) > 0);
        Emu.until(() -> Emu.frame() > 20, "waves");
        final BufferedImage[] last = {Emu.screen()};
        // The probe is polled until two screens taken in turn differ in some pixel.
        Emu.until(() -> changed(last), "a changed frame");

        // An empty string gives a black background.
        Emu.fire();
        ((TextField)settings().get(5)).setString("");
        Emu.command("Apply");
        // Each Apply must build a canvas other than the one before it.
        final Canvas empty = newCanvas(text);
        Emu.loaded();
        // With no text, not one pixel of the background is white.
        assertEquals(0, count((Image)Emu.get("water", "m_Background"), 0xffffff));

        Emu.fire();
        settings = settings();
        ((ChoiceGroup)settings.get(4)).setSelectedIndex(3, true);
        Emu.command("Apply");
        newCanvas(empty);
        Emu.loaded();
        // Index 3 is a built-in image, and its colour fills the centre.
        assertEquals(SMILEY, pixel((Image)Emu.get("water", "m_Background"), 88, 110));
        final int frame = Emu.frame();
        Emu.until(() -> Emu.frame() > frame + 3, "frames");
    }

    @Test
    public void cancelReusesPreparedBackground() throws Exception
    {
        final Canvas first = Emu.canvas();
        Emu.loaded();
        final Object background = Emu.get("water", "m_Background");
        Emu.fire();
        ((Gauge)settings().get(0)).setValue(0);
        Emu.command("Cancel");
        final Canvas canvas = newCanvas(first);
        // Cancel reuses the prepared background, so no loader starts.
        assertNull(Emu.get(canvas, "loader"));
        assertSame(background, Emu.get("water", "m_Background"));
        // The gauge change is thrown away: the wave length keeps its default of 10.
        assertEquals(10, Emu.get("water", "m_nWaveLength"));
        final int frame = Emu.frame();
        Emu.until(() -> Emu.frame() > frame + 3, "frames");
    }

    @Test
    public void exitEndsMidlet() throws Exception
    {
        Emu.canvas();
        Emu.fire();
        settings();
        Emu.command("Exit");
        // Exit on the settings form ends the MIDlet.
        Emu.until(Emu::ended, "the end");
    }

    @Test
    public void hostPausesResumesAndDestroys() throws Exception
    {
        final Canvas canvas = Emu.canvas();
        Emu.loaded();
        final Object background = Emu.get("water", "m_Background");
        Emu.host().pauseApp();
        assertNull(Emu.get(canvas, "timer"));
        // A second startApp is a resume: the same canvas gets a new timer.
        Emu.host().startApp();
        assertNotNull(Emu.get(canvas, "timer"));
        // The same canvas runs again and the feature manager does not come back.
        Thread.sleep(300);
        // The canvas, not the feature manager, is shown again after the resume.
        assertSame(canvas, Emu.current());
        assertSame(background, Emu.get("water", "m_Background"));
        final int frame = Emu.frame();
        Emu.until(() -> Emu.frame() > frame + 3, "frames");
        // destroyApp(true) ends the MIDlet without asking it first.
        Emu.host().destroyApp(true);
        Emu.until(Emu::ended, "the end");
    }

    static Form settings() throws Exception
    {
        // The settings form is told apart by its type and title.
        final Form form = (Form)Emu.until(() -> Emu.current() instanceof Form ? Emu.current() : null, "settings");
        assertEquals("settings", form.getTitle());
        return form;
    }

    static Canvas newCanvas(final Canvas old) throws Exception
    {
        final Displayable shown = Emu.until(() -> Emu.current() instanceof Canvas ? Emu.current() : null, "canvas");
        // Reusing the old canvas would mean Apply or Cancel built nothing new.
        assertNotSame(old, shown);
        return (Canvas)shown;
    }

    private static boolean changed(final BufferedImage[] last)
    {
        final BufferedImage now = Emu.screen();
        for (int y = 0; y < now.getHeight(); y++)
        {
            for (int x = 0; x < now.getWidth(); x++)
            {
                // The first differing pixel is enough to return true.
                if (now.getRGB(x, y) != last[0].getRGB(x, y))
                {
                    return true;
                }
            }
        }
        // With no change, the newest screen becomes the reference for the next poll.
        last[0] = now;
        return false;
    }

    static int pixel(final Image image, final int x, final int y)
    {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // One pixel is read into a one-element array, and masking drops the alpha, so results
        // compare with plain 0xRRGGBB colours.
        return rgb[0] & 0xffffff;
    }

    private static int count(final Image image, final int colour)
    {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                // Counts the pixels whose colour, without alpha, equals the given colour exactly.
                n += pixel(image, x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }
}
