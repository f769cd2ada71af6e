import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Scene 1 from Level select: stage after stage of targets cleared with the keys, then the score
public class SceneOneTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
        // Scene 1 of level 1 is unlocked before the Play menu screen is created.
        GameScreen.unlocked[1][0] = true;
        GameScreen.hasUnlocked = true;
        GameScreen.menu = ((GameScreen) Phone.canvas).createScreen(10, Phone.canvas.mainMenu);
    }

    static void playLevelOne() {
        // The second run starts from the Play menu that the first run returns to, so the main menu
        // entry is chosen only when the main menu is showing.
        if (Phone.screen() == Phone.canvas.mainMenu) {
            Phone.choose(MainCanvas.texts[4]);
        }
        Phone.choose(GameScreen.labels[0]);
        Phone.choose(GameScreen.labels[3]);
        Phone.choose(MainCanvas.texts[41] + " 1");
        Phone.startScene();
        Phone.await("the targets", () -> SceneOne.stageCount > 0);
    }

    @Test
    public void clearingTheStagesRecordsTheScore() {
        playLevelOne();
        // Each entry of type1Ops[0] gives one stage's target count.
        assertEquals(GameWorld2.type1Ops[0].length, SceneOne.stageCount);
        assertEquals(GameWorld2.type1Ops[0][0], count());
        afterHop();
        Phone.key(Phone.keyOf(SceneOne.targets[0]));
        assertEquals(SceneOne.hitPoints, GameWorld2.score);
        Phone.await("the second stage", () -> SceneOne.stage == 1);
        assertEquals(GameWorld2.type1Ops[0][1], count());
        // a key on a cell with no target costs points
        afterHop();
        int empty = 0;
        // Takes the lowest cell index that is neither of the first two targets.
        while (empty == SceneOne.targets[0] || empty == SceneOne.targets[1]) {
            empty++;
        }
        Phone.key(Phone.keyOf(empty));
        // The score drops from hitPoints by missPenalty.
        assertEquals(SceneOne.hitPoints - SceneOne.missPenalty, GameWorld2.score);
        Phone.playScene1();
        assertEquals(SceneOne.stageCount, SceneOne.stage);
        int best = GameWorld2.score;
        assertEquals(best, GameScreen.scores[1][0]);
        assertTrue(GameWorld2.newHighScore);
        Phone.key('5');

        // a lower score leaves the higher best in place
        playLevelOne();
        Phone.type("#000*");
        Phone.type("#56*");
        Phone.await("the level's end", () -> GameWorld2.levelOver);
        // A final score of 0 is below the stored best.
        assertEquals(0, GameWorld2.score);
        assertEquals(best, GameScreen.scores[1][0]);
        assertTrue(!GameWorld2.newHighScore);
        Phone.key('5');
        Phone.await("the Play menu", () -> Phone.screen() == GameScreen.menu);
    }

    // waits until the targets have just hopped, so that they stand still while a key is pressed
    static void afterHop() {
        // More than half of sceneDelay must remain before nextHop. For example, with a delay of
        // 1000 ms, over 500 ms are left.
        Phone.await("a hop", () -> (Integer) Phone.field(SceneOne.class, "nextHop") - GameScreen.currentTimeMs() > SceneOne.sceneDelay / 2);
    }

    static int count() {
        int n = 0;
        // There are eight cells, and a negative entry marks a cell without a target.
        for (int t = 0; t < 8; t++) {
            n += SceneOne.targets[t] >= 0 ? 1 : 0;
        }
        return n;
    }
}
