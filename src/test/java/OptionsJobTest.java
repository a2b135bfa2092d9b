/*
 * Opens the options screen and cycles the sound setting with fire. Visits the language screen,
 * then backs out twice to the menu. Finally reads the store's first record directly to confirm the
 * last sound state was written.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11: the options screen cycles the sound, opens the language, and back stores them. */
public class OptionsJobTest extends GameHost {

    @Test
    public void soundCyclesAndBackStoresTheSettings() throws Exception {
        toMenu();
        choose(3);
        waitFor(10);
        assertTrue(screen.soundOn);
        assertEquals(1, screen.soundState);
        // Each fire steps the cycle: state 1, then 2, then sound off, then on again at 1, and then
        // 2.
        press(FIRE);
        assertEquals(2, screen.soundState);
        press(FIRE);
        assertFalse(screen.soundOn);
        press(FIRE);
        assertTrue(screen.soundOn);
        assertEquals(1, screen.soundState);
        press(FIRE);
        assertEquals(2, screen.soundState);
        press(DOWN);
        press(FIRE);
        waitFor(2);
        // The first right soft key leaves the language screen for options, and the second leaves
        // options for the menu, where the settings are stored.
        press(SOFT_RIGHT);
        waitFor(10);
        press(SOFT_RIGHT);
        waitFor(8);
        assertEquals(2, storedSlot(3));
    }

    /** A slot as the record store holds it. */
    static int storedSlot(int slot) throws Exception {
        // The record holds consecutive four-byte ints, so slot 3 starts 12 bytes in.
        RecordStore store = RecordStore.openRecordStore("game", false);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        input.skipBytes(slot * 4);
        return input.readInt();
    }
}
