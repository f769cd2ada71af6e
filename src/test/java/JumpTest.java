import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Scene 0's jumps, level 1 from Level select: the arc of a jump and what the player touches on the way
public class JumpTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
    }

    // the highest point of the arc (most negative bounce offset) while a jump runs
    static int arc(char key) {
        Phone.await("the player to stand", Phone::settled);
        Phone.dismissDialogs();
        int arc = 0;
        Phone.canvas.keyPressed(key);
        // settled() is already true before the jump begins, so sampling runs at least 300 ms and
        // then until the player stands.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end || !Phone.settled()) {
            // Upward offsets are negative, so the minimum is the highest point.
            arc = Math.min(arc, (Integer) Phone.field(GameWorld.class, "bounceOffset"));
            Phone.sleep(5);
        }
        Phone.canvas.keyReleased(key);
        return arc;
    }

    @Test
    public void sidewaysJumpsArcAndTouchWhatThePlayerPassesMidAir() {
        Phone.choose(MainCanvas.texts[4]);
        Phone.await("the first tutorial", () -> GameScreen.screenState == 0);
        // Unlocking level 1 of scene 0 and building the Play menu again makes it offer Level
        // select.
        GameScreen.unlocked[0][0] = true;
        GameScreen.hasUnlocked = true;
        Phone.canvas.setScreen(GameScreen.menu = ((GameScreen) Phone.canvas).createScreen(10, Phone.canvas.mainMenu));
        Phone.choose(GameScreen.labels[0]);
        Phone.choose(GameScreen.labels[2]);
        Phone.choose(MainCanvas.texts[41] + " 1");
        Phone.startScene();
        Phone.await("the player", () -> GameWorld.player != null);
        // straight up and back down: no arc on top of the jump
        assertEquals(0, arc('2'));
        assertEquals(1, Phone.column());
        assertTrue(arc('3') < 0);
        // Key 3 moves three columns, from 1 to 4, along an arc.
        assertEquals(4, Phone.column());
        // over the gem on column 5 to column 9: the gem is taken mid-air
        int score = GameWorld2.score;
        arc('6');
        // The score rises by exactly the gem's points, so nothing else may be touched on the way.
        assertEquals(score + 314, GameWorld2.score);
    }
}
