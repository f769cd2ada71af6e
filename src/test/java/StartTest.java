import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// The MIDlet starts in the emulator: splash, loading bar, language menu and sound prompt, then the main menu
public class StartTest {
    @Test
    public void startReachesTheMainMenu() {
        Phone.start();
        // two languages and nothing saved yet: the language pictures come first
        assertEquals(2, MainCanvas.languageCount);
        // Flag 0x10000 marks the language picture screen.
        assertEquals(0x10000, Phone.screen().flags & 0x10000);
        Phone.key(-5);
        // Action 61 on the left command marks the sound prompt.
        Phone.await("the sound prompt", () -> Phone.screen().leftCommand.action == 61);
        assertEquals(MainCanvas.texts[47], ((DialogEntry) Phone.screen().items.elementAt(0)).getText());
        // On these prompts, -6 answers yes and -7 goes back.
        Phone.key(-6);
        Phone.await("the main menu", () -> Phone.screen() == Phone.canvas.mainMenu);
        assertSame(Phone.canvas.mainMenu, Phone.canvas.currentScreen);
        assertEquals(MainCanvas.texts[4], Phone.focusedText());
        // Exit asks first: Back returns, Yes ends the MIDlet
        Phone.choose(MainCanvas.texts[1]);
        assertEquals(MainCanvas.texts[50], ((DialogEntry) Phone.screen().items.elementAt(0)).getText());
        // Back from the exit prompt returns to the main menu.
        Phone.key(-7);
        Phone.await("the main menu", () -> Phone.screen() == Phone.canvas.mainMenu);
        Phone.choose(MainCanvas.texts[1]);
        Phone.key(-6);
        // Once the MIDlet ends, the loop thread has stopped and runPhase reads -1.
        Phone.await("the end of the MIDlet", () -> !MainCanvas.loopThread.isAlive());
        assertEquals(-1, Phone.canvas.runPhase);
    }
}
