import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// Sprites animate and hand their events to the scene; layers answer the tile under a pixel; a level's nodes and flags
public class SpriteLayerTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
    }

    @Test
    public void animationRunsItsFramesAndHandsItsEndToTheScene() {
        // sceneType is set before the world is built. Sprites reach the scene through current,
        // which is cleared at the end.
        GameWorld2.sceneType = 1;
        GameWorld2 game = new GameWorld2((GameScreen) Phone.canvas);
        GameWorld2.current = game;
        // SceneOne's mallet: animation 1 does not loop, its end goes to SceneOne.handleSceneInput, which sets 0 again
        SceneOne.mallet = GameWorld2.spawnActor(GameWorld2.headerByte3);
        SceneOne.mallet.setAnim(1);
        int top = SceneOne.mallet.boundTop();
        SceneOne.mallet.update();
        assertEquals(1, SceneOne.mallet.frame);
        // Frame 1 of the animation has different bounds from frame 0.
        assertTrue(top != SceneOne.mallet.boundTop());
        SceneOne.mallet.update();
        SceneOne.mallet.update();
        // Three updates run animation 1 to its end.
        assertEquals(0, SceneOne.mallet.state);
        // with no handler to start another, a finished animation reads -1; a still frame does not advance
        Sprite effect = GameWorld2.spawnActor(GameWorld2.headerByte29);
        effect.velX = 3;
        for (int i = 0; i < 3; i++) {
            effect.update();
        }
        assertEquals(-1, effect.frame);
        // x starts at 0 and moves by velX each update: 0 + 3 × 3 = 9.
        assertEquals(9, effect.x);
        effect.setFrame(0, 1);
        int bottom = effect.boundBottom();
        effect.update();
        assertEquals(bottom, effect.boundBottom());
        GameWorld2.current = null;
    }

    @Test
    public void tileAttributeUnderAPixel() throws Exception {
        Layer layer = new Layer(176, 176);
        layer.load(new DataInputStream(getClass().getResourceAsStream("/b1")));
        // Map b1 is 64 cells wide.
        assertEquals(64 * Layer.cellSize, layer.width);
        // Coordinates are in pixels, with 16 pixels to a cell. 10*16+15 is the last pixel row of
        // cell row 10, and 10*16-1 is the row above it.
        assertEquals(1, layer.cellTypeAt(24, 13 * 16));
        assertEquals(1, layer.cellTypeAt(20 * 16, 10 * 16 + 15));
        assertEquals(0, layer.cellTypeAt(20 * 16, 10 * 16 - 1));
        assertEquals(0, layer.cellTypeAt(7 * 16, 14 * 16));
        // Points left of, right of or below the map read 0.
        assertEquals(0, layer.cellTypeAt(-1, 14 * 16));
        assertEquals(0, layer.cellTypeAt(layer.width, 14 * 16));
        assertEquals(0, layer.cellTypeAt(24, layer.height));
        // The map now holds two copies side by side: 128 cells wide, and x 64*16+24 reads like x
        // 24.
        layer.setTileRange(0, 0, 2, 1);
        assertEquals(128 * Layer.cellSize, layer.width);
        assertEquals(1, layer.cellTypeAt(64 * 16 + 24, 14 * 16));
        assertEquals(0, layer.cellTypeAt(64 * 16 + 7 * 16, 14 * 16));
    }

    @Test
    public void levelNodesAndFlagsReadBackAsTheScenesUseThem() {
        MainCanvas.levelIndex = 0;
        GameWorld2.exitState = 0;
        GameWorld2.sceneType = 0;
        GameWorld2 game = new GameWorld2((GameScreen) Phone.canvas);
        game.initGame();
        Sprite2 checkpoint = GameWorld2.sprites[3];
        assertEquals(Sprite2.KIND_START, checkpoint.kind);
        // The node stands at the centre of cell column 13, x = 13*16+8 = 216, on the top edge of
        // row 13, y = 208.
        assertEquals(13 * 16 + 8, checkpoint.x);
        assertEquals(13 * 16, checkpoint.y);
        assertEquals(15, GameWorld2.sprites[14].neighbors[0]);
        assertEquals(Sprite2.KIND_TELEPORT, GameWorld2.sprites[14].kind);
        assertTrue(GameWorld2.sprites[4].blocking);
        assertFalse(GameWorld2.sprites[3].blocking);
        assertEquals(32, GameWorld2.sprites[13].halfWidth);
        // a flag: script, row and column of the spot that starts it
        assertEquals(3 << 24 | 13 << 12 | 9, GameWorld2.flags[0]);
        game.stop();

        // the runner: every obstacle and pickup stands on one of the five lanes (GameLevel's row arithmetic)
        GameWorld2.sceneType = 2;
        game = new GameWorld2((GameScreen) Phone.canvas);
        game.initGame();
        for (int i = 0; i < GameLevel.spriteNodes.length; i++) {
            // Lane = cell row − originRow of layer 1 + 6.
            int lane = GameWorld2.sprites[GameLevel.spriteNodes[i]].y / Layer.cellSize - GameWorld2.layers[1].originRow + 6;
            assertTrue(lane >= 0 && lane <= 4);
        }
        int next = GameWorld2.sprites[GameLevel.tileNodes[2]].neighbors[0];
        // The first neighbour of this tile node is at the same x.
        assertEquals(GameWorld2.sprites[GameLevel.tileNodes[2]].x, GameWorld2.sprites[next].x);
        game.stop();
    }
}
