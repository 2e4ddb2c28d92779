import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Rules the jobs rest on: the loader's scaling and the drops' displacement of the background.
 */
public class WaterRulesTest
{
    private static final int RED = 0xff0000;
    private static final int GREEN = 0x00ff00;

    @Test
    public void loaderFitsAndCentresWideAndTallSources() throws Exception
    {
        final Canvas canvas = Emu.canvas();
        Emu.loaded();
        Emu.host().pauseApp();

        // 200x100, red left half and green right half, on 176x220: the width fits, rows 66..153.
        load(canvas, source(200, 100, true));
        Image background = (Image)Emu.get("water", "m_Background");
        assertEquals(canvas.getWidth(), background.getWidth());
        assertEquals(canvas.getHeight(), background.getHeight());
        assertEquals(0, WaterTest.pixel(background, 88, 60));
        assertEquals(0, WaterTest.pixel(background, 88, 160));
        assertEquals(RED, WaterTest.pixel(background, 10, 110));
        assertEquals(GREEN, WaterTest.pixel(background, 165, 110));

        // 100x200, red top half and green bottom half: the height fits, columns 33..142.
        load(canvas, source(100, 200, false));
        background = (Image)Emu.get("water", "m_Background");
        assertEquals(0, WaterTest.pixel(background, 20, 110));
        assertEquals(0, WaterTest.pixel(background, 160, 110));
        assertEquals(RED, WaterTest.pixel(background, 88, 10));
        assertEquals(GREEN, WaterTest.pixel(background, 88, 210));
    }

    @Test
    public void dropDisplacesPaintedBackground() throws Exception
    {
        // A background of the canvas's size, taken as it is, whose every pixel has its own colour.
        final Canvas canvas = Emu.canvas();
        Emu.loaded();
        final Image background = Image.createImage(canvas.getWidth(), canvas.getHeight());
        final Graphics gfx = background.getGraphics();
        for (int x = 0; x < canvas.getWidth(); x++)
        {
            for (int y = 0; y < canvas.getHeight(); y++)
            {
                gfx.setColor(x << 16 | y);
                gfx.fillRect(x, y, 1, 1);
            }
        }
        load(canvas, background);
        assertSame(background, Emu.get("water", "m_Background"));
        Emu.host().pauseApp();
        Thread.sleep(200);

        // One drop in the middle, the others expired; four frames later its wave is out. Cells
        // start at frame 0, so the frames lie past it.
        final Object[] particles = (Object[])Emu.get(canvas, "particles");
        for (final Object particle : particles)
        {
            Emu.set(particle, "expired", true);
        }
        final int frame = Emu.frame() + 20;
        particles[0].getClass().getMethod("reset", int.class, int.class, int.class, Random.class)
            .invoke(particles[0], frame, canvas.getWidth(), canvas.getHeight(), new Random()
            {
                public int nextInt(final int bound)
                {
                    return bound / 2;
                }
            });
        Emu.set("WaterCanvas", "frameCount", frame + 4);
        final int[] shifted = paint(canvas, background);
        assertTrue(shifted[1] > 0);

        // Once the drop is gone, the cells it moved are drawn straight from the background.
        Emu.set(particles[0], "expired", true);
        Emu.set("WaterCanvas", "frameCount", frame + 5);
        final int[] restored = paint(canvas, background);
        assertTrue(restored[0] > 0);
        assertEquals(0, restored[1]);
    }

    // Runs a loader for the source on this thread.
    private static void load(final Canvas canvas, final Image source) throws Exception
    {
        final Constructor<?> loader = canvas.getClass().getClassLoader().loadClass("BackgroundLoader")
            .getDeclaredConstructors()[0];
        loader.setAccessible(true);
        ((Runnable)loader.newInstance(canvas, source)).run();
    }

    // Red in the first half and green in the second, split across the width or the height.
    private static Image source(final int width, final int height, final boolean across)
    {
        final Image image = Image.createImage(width, height);
        final Graphics gfx = image.getGraphics();
        gfx.setColor(GREEN);
        gfx.fillRect(0, 0, width, height);
        gfx.setColor(RED);
        gfx.fillRect(0, 0, across ? width / 2 : width, across ? height : height / 2);
        return image;
    }

    // Paints the canvas over magenta; counts the pixels drawn and those that differ from the
    // background.
    private static int[] paint(final Canvas canvas, final Image background) throws Exception
    {
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        final Graphics gfx = image.getGraphics();
        gfx.setColor(0xff00ff);
        gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        Emu.host().getDisplayAccess().paint(image.getGraphics());
        final int[] counts = new int[2];
        for (int y = 0; y < canvas.getHeight(); y++)
        {
            for (int x = 0; x < canvas.getWidth(); x++)
            {
                final int painted = WaterTest.pixel(image, x, y);
                if (painted != 0xff00ff)
                {
                    counts[0]++;
                    counts[1] += painted != WaterTest.pixel(background, x, y) ? 1 : 0;
                }
            }
        }
        return counts;
    }
}
