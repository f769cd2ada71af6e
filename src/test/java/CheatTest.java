/*
 * Drives the game with typed cheat codes from the main menu. It first checks that a code does
 * nothing until cheats are on, then plays scene 1's level 14 to its end by cheats. After that it
 * runs the saved story from its last level through the ending pages back to the main menu, and
 * finally switches cheats off again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The cheats typed as # and a code, and the ending after the last level that they reach
public class CheatTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
    }

    @Test
    public void cheatsUnlockSkipAndReachTheEnding() {
        Phone.type("#1983*");
        // Cheats start off, so the unlock code leaves the last level of mode 0 locked.
        assertFalse(GameScreen.unlocked[0][13]);
        Phone.type("#000*");
        assertTrue(MainCanvas.cheatsEnabled);
        Phone.type("#1983*");
        assertTrue(GameScreen.unlocked[0][13] && GameScreen.unlocked[1][13] && GameScreen.unlocked[2][13]);

        // scene 1, level 14: 666* clears the stage's targets, 2037* skips to the last stage, 56* ends it
        Phone.choose(MainCanvas.texts[4]);
        Phone.choose(GameScreen.labels[0]);
        Phone.choose(GameScreen.labels[3]);
        Phone.choose(MainCanvas.texts[41] + " 14");
        Phone.startScene();
        // levelIndex counts from 0, so level 14 is index 13.
        assertEquals(13, MainCanvas.levelIndex);
        Phone.type("#666*");
        // Clearing the targets only sets a flag, and the next stage starts on a later update, so
        // the test waits here instead of asserting at once.
        Phone.await("the second stage", () -> SceneOne.stage == 1);
        Phone.type("#2037*");
        assertEquals(SceneOne.stageCount - 1, SceneOne.stage);
        Phone.type("#666*");
        Phone.await("the level's end", () -> GameWorld2.levelOver);
        Phone.key('5');
        Phone.await("the Play menu", () -> Phone.screen() == GameScreen.menu);

        // the story's runner: 363* jumps to the last level and ends it; then the ending pages and the main menu
        GameScreen.savedLevel = 0;
        GameScreen.savedMode = 2;
        // The menu is rebuilt after the saved level and mode are set, so that it is built from
        // them.
        Phone.canvas.setScreen(GameScreen.menu = ((GameScreen) Phone.canvas).createScreen(10, Phone.canvas.mainMenu));
        Phone.choose(MainCanvas.texts[6]);
        Phone.nextPages();
        Phone.startScene();
        assertEquals(2, GameWorld2.sceneType);
        Phone.dismissDialogs();
        Phone.type("#363*");
        assertEquals(13, MainCanvas.levelIndex);
        Phone.await("the level's end", () -> GameWorld2.levelOver);
        Phone.key('5');
        Phone.await("the level complete page", () -> GameScreen.screenState == 4);
        Phone.key(-6);
        Phone.await("the ending", () -> GameScreen.screenState == 3 || GameScreen.screenState == 5);
        // After the last level the index has moved one past it, to 14.
        assertEquals(14, MainCanvas.levelIndex);
        // Each press of -6 turns a page while the left command carries action 59, and the loop
        // stops on the first page without it.
        while (Phone.screen().leftCommand.action == 59) {
            Phone.key(-6);
        }
        assertTrue(((GameScreen) Phone.canvas).messages[16].startsWith(((DialogEntry) Phone.screen().items.elementAt(0)).getText()));
        // Finishing the story clears the saved level to -1.
        assertEquals(-1, GameScreen.savedLevel);
        Phone.key(-6);
        Phone.await("the main menu", () -> Phone.screen() == Phone.canvas.mainMenu);
        Phone.type("#000*");
        // The same code that switched cheats on switches them off.
        assertFalse(MainCanvas.cheatsEnabled);
    }
}
