/*
 * Runs a feature-activation screen. It loads a saved state from record 1 of the "features" record
 * store and shows progress toward the next feature. It also accepts numeric feature codes. The
 * state is kept in the static fields level, step and lastCode. encodeState packs them into six
 * bytes with a trailing shift-XOR checksum, then applies a bitwise mask pass that decodeState
 * reverses. itemStateChanged decodes an entered code, checks the day number inside it against
 * today, and advances step and level. commandAction writes the record only when saved is set,
 * closes the store on any command, then quits or opens the canvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class FeatureForm extends Form implements CommandListener, ItemStateListener {

    // XOR key placeholder
    private static final byte[] checkMask = new byte[]{0, 0, 0};
    /**
     * featureName reads only the first two entries, through ids 1 and 2.
     */
    private static final String[] featureNames = new String[]{
            "Wave settings",
            "Background import",
            "Line waves",
            "Time machine",
            "Screenshot"
    };

    /**
     * When true, commandAction writes the current state back to record 1.
     */
    private boolean saved;
    private Gauge progressGauge;
    /**
     * Item index returned by append; the gauge is deleted by this index once level reaches 2.
     */
    private int progressIndex;
    private TextField codeField;
    private Ticker ticker;
    private Command exitCommand;

    /**
     * Number of activated features, from 0 to 2; reaching level+1 accepted codes raises it.
     */
    private static byte level;
    private static byte step;
    /**
     * Day number of the last accepted code; a new code must carry a later day.
     */
    private static int lastCode;

    private RecordStore recordStore;

    public FeatureForm() {
        super("Feature manager");
        this.saved = false;

        try {
            // Stays 2 when the record is missing or fails its checksum, so no activation alert is
            // shown; encodeState writes 2 here, so only a smaller stored value triggers the alert.
            byte returned = 2;
            byte[] bytes;

            this.recordStore = RecordStore.openRecordStore("features", true);

            try {
                // A null result means the checksum did not match, and the state is reset in
                // memory.
                if ((bytes = decodeState(this.recordStore.getRecord(1))) != null) {
                    level = bytes[0];
                    returned = bytes[1];
                    step = bytes[2];
                    // Big-endian 16-bit value; the masks stop sign extension, so bytes 0x01 and
                    // 0x90 give 400.
                    lastCode = (bytes[3] << 8 & 0xFF00) | (bytes[4] & 0x00FF);
                } else {
                    resetState();
                }
            } catch (InvalidRecordIDException e) {
                // No record 1 exists yet, so the fresh state is added as the first record. saved
                // is cleared because the state was just written.
                resetState();
                bytes = encodeState();
                this.recordStore.addRecord(bytes, 0, bytes.length);
                this.saved = false;
            }

            try {
                super.append(new ImageItem(null, Image.createImage("/splash.png"), ImageItem.LAYOUT_CENTER, "splash"));
            } catch (IOException ioex) {
            }

            this.ticker = new Ticker("Features may be activated! Find activation codes at WAP.FEATURECODES.EXAMPLE!");
            super.setTicker(ticker);

            if (level < 2) {
                // The maximum is the number of codes that level needs, and the value is the codes
                // accepted so far.
                this.progressGauge = new Gauge("New feature % done:", false, (byte) (level + 1), step);
                this.progressIndex = super.append(this.progressGauge);
            } else
                this.ticker.setString("All features active!");

            // Constraint 2 is TextField.NUMERIC, with up to 8 digits.
            this.codeField = new TextField("Enter feature code:", null, 8, 2);
            super.append(this.codeField);

            this.exitCommand = new Command("Exit", Command.EXIT, 1);
            super.addCommand(this.exitCommand);
            super.addCommand(new Command("Start", Command.OK, 1));
            super.setCommandListener(this);
            super.setItemStateListener(this);

            // Shown before any alert, so InfoAlert stores this form as the screen to return to.
            water.setDisplayable(this);

            if (returned < 2) {
                String message = "";

                // Lists the features from the stored returned value up to level, capped at 2; for
                // example, returned 1 and level 2 list features 1 and 2.
                for (byte returned2 = returned; returned2 <= level && returned2 < 2; returned2++) {
                    message = message + featureName(returned2) + "\n";
                }
                new InfoAlert("Activated:", message);
                this.saved = true;
            }
        } catch (RecordStoreFullException withmessage) {
            new ErrorAlert("error", "record store full.");
        } catch (RecordStoreNotFoundException withmessage) {
            new ErrorAlert("error", "record store not found.");
        } catch (InvalidRecordIDException withmessage) {
            new ErrorAlert("error", "invalid record id.");
        } catch (RecordStoreNotOpenException withmessage) {
            new ErrorAlert("error", "exception opening the record store.");
        } catch (RecordStoreException withmessage) {
            new ErrorAlert("error", "record store exception.");
        }
    }

    public final void itemStateChanged(final Item item) {
        if (item == codeField) {
            // The number is split into three bytes, low byte first; for example, 65538 gives 2, 0,
            // 1. After unmasking, the third byte must equal the checksum of the first two.
            int n = Integer.parseInt(this.codeField.getString());
            final byte[] input;

            (input = new byte[3])[0] = (byte) n;
            input[1] = (byte) (n >> 8);
            input[2] = (byte) (n >> 16);
            final byte[] decodeState;

            if ((decodeState = decodeState(input)) != null) {
                // A 12-bit day: the low nibble of byte 0 supplies the high bits. For example, 0x01
                // and 0x2C give 300.
                final int codeDay = (decodeState[0] << 8 & 0xF00) | (decodeState[1] & 0xFF);
                // Days since the epoch, minus 14000, on the same scale as codeDay.
                final int today = (int) (System.currentTimeMillis() / 1000L / 86400L - 14000L);

                // For codeDay 300, a code is accepted when today is 299 to 302, today is not
                // before lastCode, and 300 is greater than lastCode, so no code is accepted twice.
                if (today >= lastCode && today >= codeDay - 1 && today - codeDay < 3 && codeDay > lastCode) {
                    this.codeField.setString(null);
                    lastCode = codeDay;
                    // Level 0 needs one code and level 1 needs two; step restarts at zero on each
                    // level-up.
                    if (++step >= (byte) (level + 1)) {
                        step = 0;
                        if (++level >= 2) {
                            if (this.progressGauge != null) {
                                super.delete(this.progressIndex);
                                this.progressGauge = null;
                            }
                            this.ticker.setString("All features active!");
                        }
                        if (level <= 2) {
                            new InfoAlert("Feature activated:", featureName(level));
                        }
                    } else {
                        this.ticker.setString("Feature activation level updated!");
                    }
                    if ((byte) (decodeState[0] >> 4 & 240) > 0) {
                        this.ticker.setString("New version is available at WAP.FEATURECODES.EXAMPLE!");
                    }
                    if (this.progressGauge != null) {
                        // Rescales the gauge to the code count of the new level.
                        this.progressGauge.setMaxValue((byte) (level + 1));
                        this.progressGauge.setValue(step);
                    }
                    this.saved = true;
                    return;
                }
            }
            new ErrorAlert("error", "The entered code is wrong or has expired.");
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        try {
            // The state is written before the store is closed; a failure only shows an alert, and
            // the command still proceeds.
            if (this.saved) {
                final byte[] encodeState = encodeState();
                this.recordStore.setRecord(1, encodeState, 0, encodeState.length);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            new ErrorAlert("error", "Record store exception when saving/closing.");
        }

        if (command == this.exitCommand) {
            water.quitApp();
        } else {
            new WaterCanvas();
        }
    }

    /**
     * Used when the record is missing or corrupt. It sets all features active and marks the state
     * for saving on the next command.
     */
    private void resetState() {
        level = 2;
        step = 1;
        lastCode = 0;
        this.saved = true;
    }

    /**
     * Valid ids are 1 and 2; anything else gives null.
     */
    private static String featureName(byte featureNameId) {
        if (featureNameId > 0 && featureNameId <= 2) {
            return FeatureForm.featureNames[featureNameId - 1];
        } else {
            return null;
        }
    }

    /**
     * Shifts left and XORs each of the first n bytes; for example, {3, 1} gives (3<<1)^1 = 7.
     */
    private static byte checksum(final byte[] array, final int n) {
        byte length = 0;
        for (int i = 0; i < n; ++i) {
            length = (byte) ((byte) (length << 1) ^ array[i]);
        }
        return length;
    }

    /**
     * Layout: level, the constant 2, step, the lastCode high byte, the lastCode low byte, then the
     * checksum of those five bytes. The mask pass then walks each byte's bits, least significant
     * first, in ascending byte order.
     */
    private static byte[] encodeState() {
        byte[] array = new byte[6];

        array[0] = level;
        array[1] = 2;
        array[2] = step;
        array[3] = (byte) (lastCode >> 8);
        array[4] = (byte) lastCode;
        array[5] = checksum(array, array.length - 1);

        int bitCount = array.length << 3;
        int bits = 0;
        for (int i = 0; i < bitCount; ++i) {
            int index = i / 8;
            if (i % 8 == 0) {
                bits = array[index];
            }
            if ((bits & 0x1) != 0x0) {
                array[(index + 1) % array.length] ^= checkMask[i % checkMask.length];
            }
            bits >>= 1;
        }
        return array;
    }

    /**
     * Works on a copy, so the caller's array is untouched. Any length works, as with the
     * three-byte codes. It walks the same bit positions as encodeState in reverse, so each byte is
     * read in the form the encoder read it.
     */
    private static byte[] decodeState(final byte[] array) {
        byte[] array2 = new byte[array.length];

        System.arraycopy(array, 0, array2, 0, array.length);

        int bits = 0;
        for (int i = (array2.length << 3) - 1; i >= 0; --i) {
            int index = i / 8;
            if (i % 8 == 7) {
                bits = array2[index];
            }
            if ((bits & 0x80) != 0x0) {
                array2[(index + 1) % array2.length] ^= checkMask[i % checkMask.length];
            }
            bits <<= 1;
        }
        // Returns null on a checksum mismatch.
        if (array2[array2.length - 1] == checksum(array2, array2.length - 1)) {
            return array2;
        }
        return null;
    }

}
