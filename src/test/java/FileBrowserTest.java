/*
 * Before any test runs, an 8x8 green PNG and a text file are written under
 * target/test-fs/pics/sub, and that folder is registered as the emulator's file system root. Each
 * test then opens the settings form from the canvas with the fire key. From there it reaches the
 * "Import image" list, walks the folders entry by entry, and checks what choosing a file does to
 * the settings, to the loaded image and to the next canvas's background. The helpers select
 * entries the way the select key does and read a list back as a string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Importing an image through FileBrowser from MicroEmulator's JSR-75 file system, whose only root
 * here is "pics/": a subdirectory "sub/" with a green PNG and a text file.
 */
public class FileBrowserTest
{
    /**
     * Every pixel of the PNG has this colour, and the imported background must show it.
     */
    private static final int GREEN = 0x00c000;

    @BeforeClass
    public static void roots() throws Exception
    {
        final File folder = new File("target/test-fs");
        final File sub = new File(folder, "pics/sub");
        sub.mkdirs();
        final BufferedImage png = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++)
        {
            // i runs from 0 to 63, giving x = i % 8 and y = i / 8; for example, i = 10 paints (2,
            // 1).
            png.setRGB(i % 8, i / 8, GREEN);
        }
        ImageIO.write(png, "png", new File(sub, "green.png"));
        Files.write(new File(sub, "notes.txt").toPath(), "not an image".getBytes());
        // Chosen once per JVM, before the MIDlet first asks for the roots.
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", folder.getAbsolutePath() + "/"));
    }

    @Test
    public void fileImportsChosenImageAsBackground() throws Exception
    {
        // The first canvas is kept so that newCanvas can prove Apply built a different one.
        final Canvas first = Emu.canvas();
        Emu.fire();
        final Form settings = WaterTest.settings();
        // File is in the emulator's soft-key menu, a screen of its own.
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        // The soft-key menu is a List of its own, and choosing "File" there opens the browser.
        select((List)Emu.until(() -> Emu.current() instanceof List ? Emu.current() : null, "menu"), "File");
        final List browser = browser();
        // The root listing has no ".." entry; a subdirectory's listing starts with one.
        assertEquals("[pics/]", entries(browser));
        select(browser, "pics/");
        assertEquals("[.., sub/]", entries(browser));
        select(browser, "sub/");
        // Only the position of ".." is checked here; the order of the files after it is not
        // asserted.
        assertEquals("..", browser.getString(0));
        select(browser, "..");
        assertEquals("[.., sub/]", entries(browser));
        select(browser, "sub/");
        // Choosing a file returns to the very same settings form.
        select(browser, "green.png");

        assertSame(settings, WaterTest.settings());
        // Width 8 is the PNG's own size, so m_Image holds the imported image before any fitting.
        assertEquals(8, ((Image)Emu.get("water", "m_Image")).getWidth());
        // The import selects entry 8, the entry that the other test sets by hand to ask for an
        // external image.
        assertEquals(8, ((ChoiceGroup)settings.get(4)).getSelectedIndex());
        Emu.command("Apply");
        WaterTest.newCanvas(first);
        Emu.loaded();
        // The fitted square covers the middle of the canvas, so this point must be green.
        assertEquals(GREEN, WaterTest.pixel((Image)Emu.get("water", "m_Background"), 88, 110));
    }

    @Test
    public void backLoadsNothingAndAFileThatIsNoImageShowsErrorAlert() throws Exception
    {
        Emu.canvas();
        Emu.fire();
        final Form settings = WaterTest.settings();
        // Apply with "ext. image" and no image loaded yet opens the browser too.
        ((ChoiceGroup)settings.get(4)).setSelectedIndex(8, true);
        Emu.command("Apply");
        browser();
        // Back from the browser leaves the settings untouched.
        Emu.command("Back");
        assertSame(settings, WaterTest.settings());
        // Nothing was chosen, so no image is loaded.
        assertNull(Emu.get("water", "m_Image"));

        // Here File is taken straight from the current screen's command list, not from the
        // soft-key menu.
        Emu.command("File");
        final List browser = browser();
        select(browser, "pics/");
        select(browser, "sub/");
        select(browser, "notes.txt");
        final Alert alert = (Alert)Emu.until(() -> Emu.current() instanceof Alert ? Emu.current() : null, "alert");
        // A file that does not decode as an image ends in this alert, not in a new background.
        assertEquals("File connection error.", alert.getString());
    }

    private static List browser() throws Exception
    {
        // Matching the title keeps the soft-key menu, which is also a List, from passing for the
        // browser.
        return (List)Emu.until(() -> Emu.current() instanceof List
            && ((List)Emu.current()).getTitle().equals("Import image") ? Emu.current() : null, "browser");
    }

    private static String entries(final List list)
    {
        final String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = list.getString(i);
        }
        return Arrays.toString(names);
    }

    // Selects the entry with this name as the select key does.
    private static void select(final List list, final String name)
    {
        // The search runs backwards from the last entry. The name must be in the list, or the
        // index drops below zero and getString fails.
        int i = list.size() - 1;
        while (!list.getString(i).equals(name))
        {
            i--;
        }
        list.setSelectedIndex(i, true);
        // Selecting the entry and then sending SELECT_COMMAND is the pair of steps that the select
        // key performs.
        Emu.host().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
    }
}
