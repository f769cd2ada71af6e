import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The story: level 1's three scenes in turn with their pages, the next level, and the progress saved on the way
public class StoryTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
    }

    @Test
    public void storyPlaysLevelOneIntoLevelTwoAndSavesProgress() {
        Phone.choose(MainCanvas.texts[4]);
        // screenState 0 is the first tutorial and screenState 1 is the runner's tutorial.
        Phone.await("the first tutorial", () -> GameScreen.screenState == 0);
        Phone.nextPages();
        Phone.startScene();
        assertEquals(0, GameWorld2.sceneType);
        Phone.playScene0();
        assertTrue(GameScreen.scores[0][0] > 0);
        Phone.key('5');
        Phone.startScene();
        assertEquals(1, GameWorld2.sceneType);
        // Entering scene 1 saves level 0 and mode 1 as the place to resume.
        assertEquals(0, GameScreen.savedLevel);
        assertEquals(1, GameScreen.savedMode);
        // a pause here leaves Back to game focused for the runner's pause below
        Phone.pause();
        Phone.resume();
        Phone.playScene1();
        assertTrue(GameScreen.scores[1][0] > 0);
        Phone.key('5');
        Phone.await("the runner's tutorial", () -> GameScreen.screenState == 1);
        Phone.nextPages();
        Phone.startScene();
        assertEquals(2, GameWorld2.sceneType);
        // scene 1's score page has moved the menus' pointer; in the pause menu it stands beside the entry focused before again
        Phone.pause();
        assertEquals(1, GameScreen.playerSprite.state);
        assertEquals(0, GameScreen.playerSprite.x);
        assertEquals(0, GameScreen.playerSprite.y);
        Phone.resume();
        // Dialogs shown after resuming are closed so the runner can reach the end of its track.
        Phone.dismissDialogs();
        Phone.await("the end of the track", () -> GameWorld2.levelOver);
        Phone.key('5');
        Phone.await("the level complete page", () -> GameScreen.screenState == 4);
        // a finished story level unlocks its three modes and the story goes on at the next level
        assertEquals(1, GameScreen.savedLevel);
        assertEquals(0, GameScreen.savedMode);
        assertTrue(GameScreen.unlocked[0][0] && GameScreen.unlocked[1][0] && GameScreen.unlocked[2][0]);
        // totalScore is the sum of the three scene bests of level 1.
        assertEquals(GameScreen.scores[0][0] + GameScreen.scores[1][0] + GameScreen.scores[2][0], GameScreen.totalScore);
        Phone.nextPages();
        Phone.startScene();
        assertEquals(1, MainCanvas.levelIndex);
        assertEquals(0, GameWorld2.sceneType);

        // falling off restarts at the last checkpoint, with the flags collected before it kept
        Phone.await("the player", () -> GameWorld.player != null && Phone.settled());
        // Three jumps with key 6 pass start node 3 and pick up flag 0.
        for (char move : "666".toCharArray()) {
            Phone.jump(move);
        }
        assertEquals(3, GameWorld.startNode);
        assertTrue(GameWorld.collected[0]);
        Sprite before = GameWorld.player;
        Phone.key('9');
        // A restart creates a new player sprite, so waiting for a different object marks it.
        Phone.await("the restart", () -> GameWorld.player != before && Phone.settled());
        assertEquals(13, Phone.column());
        assertTrue(GameWorld.collected[0]);
        Phone.jump('3');
        // Key 3 jumps three columns, from 13 to 16.
        assertEquals(16, Phone.column());

        // the saved progress comes back when the MIDlet starts again (MainCanvas.loadRecord at start)
        int[][] scores = {GameScreen.scores[0].clone(), GameScreen.scores[1].clone(), GameScreen.scores[2].clone()};
        // Each value is reset to something else, so only loadRecord can bring back the saved ones.
        GameScreen.savedLevel = -1;
        GameScreen.savedMode = -1;
        GameScreen.unlocked[2][0] = false;
        GameScreen.scores = new int[3][14];
        Phone.canvas.loadRecord();
        assertEquals(1, GameScreen.savedLevel);
        assertEquals(0, GameScreen.savedMode);
        assertTrue(GameScreen.unlocked[2][0]);
        assertArrayEquals(scores, GameScreen.scores);
    }
}
