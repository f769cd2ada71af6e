/*
 * Drives the emulated phone to check that flag 3 of MainCanvas gates Backlight.play, with
 * Backlight.tune reading the tune playing, or -1 for none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

// The sound switch: a tune plays only while it is on, and a new tune replaces the one playing
public class SoundTest {
    @BeforeClass
    public static void start() {
        // True answers the sound prompt with sound on, so the main menu's tune 0 is already
        // playing.
        Phone.toMainMenu(true);
    }

    @Test
    public void soundOnPlaysTheMenuTuneAndOffStopsIt() {
        assertEquals(0, Backlight.tune);
        Phone.choose(MainCanvas.texts[3]);
        // Left on the chosen entry flips flag 3; off stops the tune, and play then starts nothing.
        Phone.key(-4);
        assertEquals(0, MainCanvas.getFlag(3));
        assertEquals(-1, Backlight.tune);
        Backlight.play(1);
        assertEquals(-1, Backlight.tune);
        assertFalse(Backlight.held);
        Phone.key(-4);
        assertEquals(1, MainCanvas.getFlag(3));
        assertEquals(0, Backlight.tune);
        Phone.key(-7);
        Phone.await("the main menu", () -> Phone.screen() == Phone.canvas.mainMenu);
    }

    @Test
    public void aNewTuneReplacesTheOnePlaying() {
        MainCanvas.setFlag(3, 1);
        Backlight.play(0);
        Backlight.play(2);
        assertEquals(2, Backlight.tune);
        Backlight.stop();
        assertEquals(-1, Backlight.tune);
        // Tune 0 is left playing, as the main menu had it.
        Backlight.play(0);
    }
}
