/*
 * Starts water with MicroEmulator's file-backed record stores ("--rms file"), so the "features"
 * store survives from one start to the next, and checks what the feature manager form does with
 * it. A start with an empty home first deletes the emulator's home folder, so the store begins
 * empty. Later starts leave that folder in place and reuse the record. The form's own recordStore
 * and saved fields are read by reflection through Emu.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/**
 * The feature manager at the start, with its record store "features" kept in files between starts.
 */
public class FeatureFormTest
{
    @Test
    public void startOpensFeatureManagerAndReadsItsRecordBack() throws Exception
    {
        // Starting from an empty home, the first start must create exactly one record.
        Form form = features(true);
        assertEquals("All features active!", form.getTicker().getString());
        assertEquals("Enter feature code:", ((TextField)form.get(form.size() - 1)).getLabel());
        RecordStore store = (RecordStore)Emu.get(form, "recordStore");
        assertEquals(1, store.getNumRecords());
        final byte[] record = store.getRecord(1);

        // A later start reads the record back and changes nothing.
        form = features(false);
        store = (RecordStore)Emu.get(form, "recordStore");
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(record, store.getRecord(1));
        // The record read back is valid, so nothing is marked for saving.
        assertFalse((Boolean)Emu.get(form, "saved"));
    }

    @Test
    public void wrongCodeShowsErrorThatEndsMidlet() throws Exception
    {
        final Form form = features(true);
        final TextField code = (TextField)form.get(form.size() - 1);
        // A programmatic setString does not notify the form's item listener in MIDP, so
        // notifyStateChanged is what makes the form check the code.
        code.setString("12345");
        code.notifyStateChanged();
        final Alert alert = (Alert)Emu.until(() -> Emu.current() instanceof Alert ? Emu.current() : null, "alert");
        assertEquals("The entered code is wrong or has expired.", alert.getString());
        // Dismissing goes through the display access, the same path a user's key takes.
        Emu.host().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        Emu.until(Emu::ended, "the end");
    }

    @Test
    public void exitSavesChangedStateClosesStoreAndEnds() throws Exception
    {
        // A record that fails its checksum is reset, and Exit writes the reset state.
        Form form = features(true);
        // The good record is kept so it can be compared with what Exit writes after the reset.
        final byte[] record = ((RecordStore)Emu.get(form, "recordStore")).getRecord(1);
        ((RecordStore)Emu.get(form, "recordStore")).setRecord(1, new byte[] {1, 1, 1, 1, 1, 1}, 0, 6);
        form = features(false);
        final RecordStore store = (RecordStore)Emu.get(form, "recordStore");
        // The six-byte record failed its check, so the form reset its state and marked it as
        // changed.
        assertTrue((Boolean)Emu.get(form, "saved"));
        Emu.command("Exit");
        Emu.until(Emu::ended, "the end");
        // The handle held from before the end must be closed. Reaching the throw means it still
        // answered.
        try
        {
            store.getNumRecords();
            throw new AssertionError("store still open");
        }
        catch (final RecordStoreNotOpenException e)
        {
        }
        // A fresh start reads the record Exit wrote, and it must equal the record written by the
        // first start.
        assertArrayEquals(record, ((RecordStore)Emu.get(features(false), "recordStore")).getRecord(1));
    }

    // Starts water with its record stores in files, the first time on an empty home.
    private static Form features(final boolean empty) throws Exception
    {
        final File home = new File(System.getProperty("user.home"), ".microemulator");
        if (empty && home.exists())
        {
            // Reverse order puts each path after everything inside it, so every folder is already
            // empty when it is deleted.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
        }
        // Emu.start puts these options before the MIDlet's name.
        final Form form = (Form)Emu.start("--rms", "file");
        assertEquals("Feature manager", form.getTitle());
        return form;
    }
}
